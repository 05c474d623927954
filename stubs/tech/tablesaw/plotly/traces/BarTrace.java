package tech.tablesaw.plotly.traces;

import java.util.Map;

import tech.tablesaw.api.CategoricalColumn;
import tech.tablesaw.api.NumericColumn;
import tech.tablesaw.plotly.components.Marker;

/**
 * Stands in for the Tablesaw fork's BarTrace: a series drawn as bars, one for each category.
 */
public class BarTrace extends Trace {
	private Object[] x, y;
	private String name;
	private Orientation orientation;
	private Marker marker;
	private Double opacity;
	private ScatterTrace.YAxis yAxis;

	public static BarBuilder builder(CategoricalColumn<?> x, NumericColumn<?> y) {
		BarBuilder builder = new BarBuilder();
		builder.trace.x = values(x);
		builder.trace.y = values(y);
		return builder;
	}

	@Override
	public Map<String, Object> attributes() {
		return map("type", "bar", "name", name, "orientation", orientation, "x", x, "y", y, "yaxis", yAxis,
				"opacity", opacity, "marker", marker);
	}

	/** Direction of the bars; the string is plotly's name. */
	public enum Orientation {
		/**
		 * Only vertical bars in this stub; Tablesaw's Orientation also has HORIZONTAL, written
		 * "h".
		 */
		VERTICAL;

		@Override
		public String toString() { return "v"; }
	}

	public static class BarBuilder {
		private final BarTrace trace = new BarTrace();

		public BarBuilder name(String name) {
			trace.name = name;
			return this;
		}

		public BarBuilder orientation(Orientation orientation) {
			trace.orientation = orientation;
			return this;
		}

		public BarBuilder marker(Marker marker) {
			trace.marker = marker;
			return this;
		}

		public BarBuilder opacity(double opacity) {
			trace.opacity = opacity;
			return this;
		}

		/**
		 * Sets the y-axis the bars are drawn against.
		 *
		 * @param yAxis primary or second y-axis
		 * @return this builder
		 */
		public BarBuilder yAxis(ScatterTrace.YAxis yAxis) {
			trace.yAxis = yAxis;
			return this;
		}

		public BarTrace build() {
			return trace;
		}
	}
}
