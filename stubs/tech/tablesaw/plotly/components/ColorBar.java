package tech.tablesaw.plotly.components;

import java.util.Map;

/**
 * Stands in for the Tablesaw fork's ColorBar: the colour bar of a marker coloured by values.
 */
public class ColorBar extends Component {
	private Double x;

	public static ColorBarBuilder builder() {
		return new ColorBarBuilder();
	}

	@Override
	public Map<String, Object> attributes() {
		return map("x", x);
	}

	public static class ColorBarBuilder {
		private final ColorBar colorBar = new ColorBar();

		/**
		 * Sets the horizontal position of the bar.
		 *
		 * @param x position in plot fractions
		 * @return this builder
		 */
		public ColorBarBuilder x(double x) {
			colorBar.x = x;
			return this;
		}

		public ColorBar build() {
			return colorBar;
		}
	}
}
