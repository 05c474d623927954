package tech.tablesaw.plotly.components;

import java.util.Map;

import tech.tablesaw.plotly.traces.ScatterTrace;

/**
 * Stands in for the Tablesaw fork's Axis: a plotly axis of a 2D plot or a 3D scene.
 */
public class Axis extends Component {
	private String title;
	private Font titleFont;
	private TickSettings tickSettings;
	private Boolean showLine;
	private String lineColor;
	private Boolean showZeroLine;
	private String zeroLineColor;
	private Boolean showGrid;
	private ScaleAnchor scaleAnchor;
	private Double scaleRatio;
	private AutoRange autoRange;
	private Type type;
	private Object[] range;
	private ScatterTrace.YAxis overlaying;
	private Side side;

	public static AxisBuilder builder() {
		return new AxisBuilder();
	}

	/**
	 * Gets the attributes; the tick settings are attributes of the axis itself, and the scale ratio is only
	 * written with a scale anchor.
	 */
	@Override
	public Map<String, Object> attributes() {
		Map<String, Object> attributes = map("title", map("text", title, "font", titleFont), "type", type,
				"autorange", (autoRange == null) ? null : autoRange.value, "range", range, "showline", showLine,
				"linecolor", lineColor, "zeroline", showZeroLine, "zerolinecolor", zeroLineColor, "showgrid", showGrid,
				"overlaying", overlaying, "side", side);
		if (scaleAnchor != null && scaleAnchor != ScaleAnchor.NONE) {
			attributes.put("scaleanchor", scaleAnchor);
			attributes.put("scaleratio", scaleRatio);
		}
		if (tickSettings != null)
			attributes.putAll(tickSettings.attributes());
		return attributes;
	}

	/** The axis whose scale this axis follows; the string is plotly's axis id. */
	public enum ScaleAnchor {
		NONE("None"), X("x-axis"), Y("y-axis"), Y2("right y-axis");

		private final String longName;

		ScaleAnchor(String longName) { this.longName = longName; }

		/**
		 * Gets the name shown to the user.
		 *
		 * @return e.g. "right y-axis"
		 */
		public String getLongName() { return longName; }

		@Override
		public String toString() { return name().toLowerCase(); }
	}

	/** The side an overlaying axis is drawn on. */
	public enum Side {
		right
	}

	/** The scale type; the string is plotly's name, "-" to let plotly choose it from the data. */
	public enum Type {
		LOG("log"), DEFAULT("-");

		private final String value;

		Type(String value) { this.value = value; }

		@Override
		public String toString() { return value; }
	}

	/** Whether the range follows the data, and in which direction. */
	public enum AutoRange {
		TRUE(true), FALSE(false), REVERSED("reversed");

		private final Object value;

		AutoRange(Object value) { this.value = value; }
	}

	public static class AxisBuilder {
		private final Axis axis = new Axis();

		public AxisBuilder title(String title) {
			axis.title = title;
			return this;
		}

		public AxisBuilder titleFont(Font titleFont) {
			axis.titleFont = titleFont;
			return this;
		}

		public AxisBuilder tickSettings(TickSettings tickSettings) {
			axis.tickSettings = tickSettings;
			return this;
		}

		public AxisBuilder showLine(boolean showLine) {
			axis.showLine = showLine;
			return this;
		}

		public AxisBuilder lineColor(String lineColor) {
			axis.lineColor = lineColor;
			return this;
		}

		public AxisBuilder showZeroLine(boolean showZeroLine) {
			axis.showZeroLine = showZeroLine;
			return this;
		}

		public AxisBuilder zeroLineColor(String zeroLineColor) {
			axis.zeroLineColor = zeroLineColor;
			return this;
		}

		public AxisBuilder showGrid(boolean showGrid) {
			axis.showGrid = showGrid;
			return this;
		}

		/**
		 * Links the scale of this axis to another axis.
		 *
		 * @param scaleAnchor the other axis, or {@link ScaleAnchor#NONE}
		 * @return this builder
		 */
		public AxisBuilder scaleAnchor(ScaleAnchor scaleAnchor) {
			axis.scaleAnchor = scaleAnchor;
			return this;
		}

		public AxisBuilder scaleRatio(double scaleRatio) {
			axis.scaleRatio = scaleRatio;
			return this;
		}

		public AxisBuilder autoRange(AutoRange autoRange) {
			axis.autoRange = autoRange;
			return this;
		}

		public AxisBuilder type(Type type) {
			axis.type = type;
			return this;
		}

		/**
		 * Sets the axis range.
		 *
		 * @param min lower end, a number or a number as text
		 * @param max upper end, a number or a number as text
		 * @return this builder
		 */
		public AxisBuilder range(Object min, Object max) {
			axis.range = new Object[] {min, max};
			return this;
		}

		/**
		 * Draws this axis over another one, as a second y-axis.
		 *
		 * @param overlaying the axis drawn over
		 * @return this builder
		 */
		public AxisBuilder overlaying(ScatterTrace.YAxis overlaying) {
			axis.overlaying = overlaying;
			return this;
		}

		public AxisBuilder side(Side side) {
			axis.side = side;
			return this;
		}

		public Axis build() {
			return axis;
		}
	}
}
