package tech.tablesaw.plotly.components;

import java.util.Map;

/**
 * Stands in for the Tablesaw fork's Margin: the plot margins in pixels; those not set keep plotly's defaults.
 */
public class Margin extends Component {
	private Integer top, right, bottom, left;

	public static MarginBuilder builder() {
		return new MarginBuilder();
	}

	@Override
	public Map<String, Object> attributes() {
		return map("t", top, "r", right, "b", bottom, "l", left);
	}

	public static class MarginBuilder {
		private final Margin margin = new Margin();

		public MarginBuilder top(int top) {
			margin.top = top;
			return this;
		}

		public MarginBuilder right(int right) {
			margin.right = right;
			return this;
		}

		public MarginBuilder bottom(int bottom) {
			margin.bottom = bottom;
			return this;
		}

		public MarginBuilder left(int left) {
			margin.left = left;
			return this;
		}

		public Margin build() {
			return margin;
		}
	}
}
