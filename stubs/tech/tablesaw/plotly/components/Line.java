package tech.tablesaw.plotly.components;

import java.util.Map;

/**
 * Stands in for the Tablesaw fork's Line: the line of a trace or the border of a marker.
 */
public class Line extends Component {
	private String color;
	private Double width;
	private Dash dash;

	public static LineBuilder builder() {
		return new LineBuilder();
	}

	@Override
	public Map<String, Object> attributes() {
		return map("color", color, "width", width, "dash", dash);
	}

	/** Line patterns; the string is plotly's name. */
	public enum Dash {
		SOLID("solid"), DASH("dash"), DOT("dot"), DASH_DOT("dashdot"), LONG_DASH("longdash"), LONG_DASH_DOT("longdashdot");

		private final String value;

		Dash(String value) { this.value = value; }

		@Override
		public String toString() { return value; }
	}

	public static class LineBuilder {
		private final Line line = new Line();

		public LineBuilder color(String color) {
			line.color = color;
			return this;
		}

		public LineBuilder width(double width) {
			line.width = width;
			return this;
		}

		public LineBuilder dash(Dash dash) {
			line.dash = dash;
			return this;
		}

		public Line build() {
			return line;
		}
	}
}
