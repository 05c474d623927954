package tech.tablesaw.plotly.traces;

import java.util.Map;

import tech.tablesaw.columns.Column;
import tech.tablesaw.plotly.components.Line;
import tech.tablesaw.plotly.components.Marker;

/**
 * Stands in for the Tablesaw fork's ScatterTrace: a 2D series drawn as markers and/or lines.
 */
public class ScatterTrace extends Trace {
	Object[] x, y;
	String name;
	Mode mode;
	Double opacity;
	YAxis yAxis;
	Marker marker;
	Line line;
	Boolean showLegend;

	/**
	 * Makes a builder for a series.
	 *
	 * @param x x values: numbers, dates or text
	 * @param y y values: numbers, dates or text
	 * @return the builder
	 */
	public static ScatterBuilder builder(Column<?> x, Column<?> y) {
		ScatterBuilder builder = new ScatterBuilder();
		builder.trace.x = values(x);
		builder.trace.y = values(y);
		return builder;
	}

	@Override
	public Map<String, Object> attributes() {
		return map("type", "scatter", "name", name, "mode", mode, "x", x, "y", y, "yaxis", yAxis, "opacity", opacity,
				"marker", marker, "line", line, "showlegend", showLegend);
	}

	/** What the series is drawn with; the string is plotly's name. */
	public enum Mode {
		MARKERS("markers"), LINE("lines"), LINE_AND_MARKERS("lines+markers");

		private final String value;

		Mode(String value) { this.value = value; }

		@Override
		public String toString() { return value; }
	}

	/** The y-axis a series is drawn against; the string is plotly's axis id. */
	public enum YAxis {
		/**
		 * Just two axes in this stub; Tablesaw's YAxis also has Y3 and Y4.
		 */
		Y, Y2;

		@Override
		public String toString() { return name().toLowerCase(); }
	}

	public static class ScatterBuilder {
		final ScatterTrace trace = new ScatterTrace();

		public ScatterBuilder name(String name) {
			trace.name = name;
			return this;
		}

		public ScatterBuilder mode(Mode mode) {
			trace.mode = mode;
			return this;
		}

		public ScatterBuilder opacity(double opacity) {
			trace.opacity = opacity;
			return this;
		}

		public ScatterBuilder yAxis(YAxis yAxis) {
			trace.yAxis = yAxis;
			return this;
		}

		public ScatterBuilder marker(Marker marker) {
			trace.marker = marker;
			return this;
		}

		public ScatterBuilder line(Line line) {
			trace.line = line;
			return this;
		}

		public ScatterBuilder showLegend(boolean showLegend) {
			trace.showLegend = showLegend;
			return this;
		}

		public ScatterTrace build() {
			return trace;
		}
	}
}
