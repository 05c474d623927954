package tech.tablesaw.plotly.traces;

import java.util.Map;

import tech.tablesaw.api.NumericColumn;
import tech.tablesaw.plotly.components.Line;
import tech.tablesaw.plotly.components.Marker;

/**
 * Stands in for the Tablesaw fork's Scatter3DTrace: a 3D series drawn as markers and/or lines.
 */
public class Scatter3DTrace extends Trace {
	private Object[] x, y, z;
	private String name;
	private Mode mode;
	private Marker marker;
	private Line line;
	private Double opacity;

	public static Scatter3DBuilder builder(NumericColumn<?> x, NumericColumn<?> y, NumericColumn<?> z) {
		Scatter3DBuilder builder = new Scatter3DBuilder();
		builder.trace.x = values(x);
		builder.trace.y = values(y);
		builder.trace.z = values(z);
		return builder;
	}

	@Override
	public Map<String, Object> attributes() {
		return map("type", "scatter3d", "name", name, "mode", mode, "x", x, "y", y, "z", z, "opacity", opacity,
				"marker", marker, "line", line);
	}

	/** What the series is drawn with; the string is plotly's name. */
	public enum Mode {
		MARKERS("markers"), LINE("lines"), LINE_AND_MARKERS("lines+markers");

		private final String value;

		Mode(String value) { this.value = value; }

		@Override
		public String toString() { return value; }
	}

	public static class Scatter3DBuilder {
		private final Scatter3DTrace trace = new Scatter3DTrace();

		public Scatter3DBuilder name(String name) {
			trace.name = name;
			return this;
		}

		public Scatter3DBuilder mode(Mode mode) {
			trace.mode = mode;
			return this;
		}

		public Scatter3DBuilder marker(Marker marker) {
			trace.marker = marker;
			return this;
		}

		/**
		 * Sets the line joining the points.
		 *
		 * @param line colour, width and dash of the line
		 * @return this builder
		 */
		public Scatter3DBuilder line(Line line) {
			trace.line = line;
			return this;
		}

		public Scatter3DBuilder opacity(double opacity) {
			trace.opacity = opacity;
			return this;
		}

		/**
		 * Hands back the builder's own trace, so later setters still change it, unlike Tablesaw,
		 * which builds a new trace.
		 */
		public Scatter3DTrace build() {
			return trace;
		}
	}
}
