package tech.tablesaw.plotly.components;

import java.util.Map;

/**
 * Stands in for the Tablesaw fork's Marker: the markers of a trace, in one colour or coloured by values.
 */
public class Marker extends Component {
	private Symbol symbol;
	private double[] size;
	private Object color;
	private Palette colorScale;
	private ColorBar colorBar;
	private Line line;

	public static MarkerBuilder builder() {
		return new MarkerBuilder();
	}

	/**
	 * Gets the attributes; a colour bar, when given, is also shown.
	 */
	@Override
	public Map<String, Object> attributes() {
		return map("symbol", symbol, "size", (size != null && size.length == 1) ? size[0] : size, "color", color,
				"colorscale", colorScale, "colorbar", colorBar, "showscale", (colorBar != null) ? true : null,
				"line", line);
	}

	/** Plotly's named colour scales, in plotly's order; the string is plotly's name. */
	public enum Palette {
		GREYS("Greys"), YL_GN_BU("YlGnBu"), GREENS("Greens"), YL_OR_RD("YlOrRd"), BLUERED("Bluered"), RD_BU("RdBu"),
		REDS("Reds"), BLUES("Blues"), PICNIC("Picnic"), RAINBOW("Rainbow"), PORTLAND("Portland"), JET("Jet"),
		HOT("Hot"), BLACKBODY("Blackbody"), EARTH("Earth"), ELECTRIC("Electric"), VIRIDIS("Viridis"),
		CIVIDIS("Cividis");

		private final String value;

		Palette(String value) { this.value = value; }

		@Override
		public String toString() { return value; }
	}

	public static class MarkerBuilder {
		private final Marker marker = new Marker();

		public MarkerBuilder symbol(Symbol symbol) {
			marker.symbol = symbol;
			return this;
		}

		/**
		 * Sets the marker size, one for all markers or one for each.
		 *
		 * @param size size(s) in pixels
		 * @return this builder
		 */
		public MarkerBuilder size(double... size) {
			marker.size = size;
			return this;
		}

		public MarkerBuilder color(String color) {
			marker.color = color;
			return this;
		}

		/**
		 * Colours the markers by values, mapped through the colour scale.
		 *
		 * @param values one value for each marker
		 * @return this builder
		 */
		public MarkerBuilder color(double[] values) {
			marker.color = values;
			return this;
		}

		public MarkerBuilder colorScale(Palette colorScale) {
			marker.colorScale = colorScale;
			return this;
		}

		public MarkerBuilder colorBar(ColorBar colorBar) {
			marker.colorBar = colorBar;
			return this;
		}

		/**
		 * Sets the marker border.
		 *
		 * @param line border colour and width
		 * @return this builder
		 */
		public MarkerBuilder line(Line line) {
			marker.line = line;
			return this;
		}

		public Marker build() {
			return marker;
		}
	}
}
