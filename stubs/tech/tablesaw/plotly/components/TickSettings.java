package tech.tablesaw.plotly.components;

import java.util.Arrays;
import java.util.Map;

/**
 * Stands in for the Tablesaw fork's TickSettings: the tick attributes of an axis.
 */
public class TickSettings extends Component {
	private Font font;
	private Mirror mirror;
	private TickPlacement placement;
	private TickMode tickMode;
	private Boolean autoMargin;
	private Boolean showTickLabels;
	private String tickFormat;
	private Object[] tickValues;

	public static TickSettingsBuilder builder() {
		return new TickSettingsBuilder();
	}

	@Override
	public Map<String, Object> attributes() {
		return map("tickfont", font, "mirror", (mirror == Mirror.TRUE) ? true : null, "ticks", placement,
				"tickmode", tickMode, "tickvals", tickValues, "tickformat", tickFormat, "automargin", autoMargin,
				"showticklabels", showTickLabels);
	}

	/** Whether the axis line and ticks are mirrored on the opposite side. */
	public enum Mirror {
		TRUE
	}

	/** Where the ticks are drawn; the string is plotly's name. */
	public enum TickPlacement {
		INSIDE, OUTSIDE;

		@Override
		public String toString() { return name().toLowerCase(); }
	}

	/** Whether ticks are placed by plotly or at given values; the string is plotly's name. */
	public enum TickMode {
		AUTO, ARRAY;

		@Override
		public String toString() { return name().toLowerCase(); }
	}

	public static class TickSettingsBuilder {
		private final TickSettings ticks = new TickSettings();

		public TickSettingsBuilder font(Font font) {
			ticks.font = font;
			return this;
		}

		public TickSettingsBuilder mirror(Mirror mirror) {
			ticks.mirror = mirror;
			return this;
		}

		public TickSettingsBuilder placement(TickPlacement placement) {
			ticks.placement = placement;
			return this;
		}

		public TickSettingsBuilder tickMode(TickMode tickMode) {
			ticks.tickMode = tickMode;
			return this;
		}

		public TickSettingsBuilder autoMargin(boolean autoMargin) {
			ticks.autoMargin = autoMargin;
			return this;
		}

		public TickSettingsBuilder showTickLabels(boolean showTickLabels) {
			ticks.showTickLabels = showTickLabels;
			return this;
		}

		/**
		 * Sets the tick label format.
		 *
		 * @param tickFormat d3 format, e.g. ".3f" or ".2e"; empty for plotly's own
		 * @return this builder
		 */
		public TickSettingsBuilder tickFormat(String tickFormat) {
			ticks.tickFormat = tickFormat;
			return this;
		}

		/**
		 * Places the ticks at given values, used with {@link TickMode#ARRAY}.
		 *
		 * @param tickValues comma-separated axis values, e.g. "0, 10, 20"
		 * @return this builder
		 */
		public TickSettingsBuilder arrayTicks(String tickValues) {
			ticks.tickValues = Arrays.stream(tickValues.split(",")).map(String::trim).filter(v -> !v.isEmpty()).toArray();
			return this;
		}

		public TickSettings build() {
			return ticks;
		}
	}
}
