package tech.tablesaw.plotly.components;

import java.util.Map;

import tech.tablesaw.plotly.components.threeD.Scene;

/**
 * Stands in for the Tablesaw fork's Layout: plotly's layout of a 2D, 3D or map plot.
 */
public class Layout extends Component {
	private Integer height;
	private Integer width;
	private Boolean autosize;
	private HoverMode hoverMode;
	private Margin margin;
	private Font font;
	private String title;
	private Font titleFont;
	private boolean showTitle = true;
	private String legend;
	private Axis xAxis, yAxis, yAxis2;
	private Scene scene;
	private MapLayout map;

	public static LayoutBuilder builder() {
		return new LayoutBuilder();
	}

	@Override
	public Map<String, Object> attributes() {
		return map("height", height, "width", width, "autosize", autosize, "hovermode", hoverMode,
				"margin", margin, "font", font, "title", (showTitle && title != null) ? map("text", title, "font", titleFont) : null,
				"legend", (legend == null) ? null : new Raw(legend), "xaxis", xAxis, "yaxis", yAxis, "yaxis2", yAxis2,
				"scene", scene, "map", map);
	}

	/** How hovering picks the points shown; the string is plotly's name. */
	public enum HoverMode {
		CLOSEST;

		@Override
		public String toString() { return name().toLowerCase(); }
	}

	public static class LayoutBuilder {
		private final Layout layout = new Layout();

		public LayoutBuilder height(int height) {
			layout.height = height;
			return this;
		}

		public LayoutBuilder width(int width) {
			layout.width = width;
			return this;
		}

		public LayoutBuilder autosize(boolean autosize) {
			layout.autosize = autosize;
			return this;
		}

		public LayoutBuilder hoverMode(HoverMode hoverMode) {
			layout.hoverMode = hoverMode;
			return this;
		}

		public LayoutBuilder margin(Margin margin) {
			layout.margin = margin;
			return this;
		}

		/**
		 * Sets the font of all text that has no font of its own, such as the legend.
		 *
		 * @param font the font
		 * @return this builder
		 */
		public LayoutBuilder font(Font font) {
			layout.font = font;
			return this;
		}

		public LayoutBuilder title(String title) {
			layout.title = title;
			return this;
		}

		public LayoutBuilder titleFont(Font titleFont) {
			layout.titleFont = titleFont;
			return this;
		}

		/**
		 * Sets whether the title is drawn.
		 *
		 * @param showTitle false to leave the title out
		 * @return this builder
		 */
		public LayoutBuilder showTitle(boolean showTitle) {
			layout.showTitle = showTitle;
			return this;
		}

		/**
		 * Sets the legend.
		 *
		 * @param legend a JavaScript object literal with plotly's legend attributes, written as it is
		 * @return this builder
		 */
		public LayoutBuilder legend(String legend) {
			layout.legend = legend;
			return this;
		}

		public LayoutBuilder xAxis(Axis xAxis) {
			layout.xAxis = xAxis;
			return this;
		}

		public LayoutBuilder yAxis(Axis yAxis) {
			layout.yAxis = yAxis;
			return this;
		}

		public LayoutBuilder yAxis2(Axis yAxis2) {
			layout.yAxis2 = yAxis2;
			return this;
		}

		public LayoutBuilder scene(Scene scene) {
			layout.scene = scene;
			return this;
		}

		/**
		 * Makes the plot a tile map.
		 *
		 * @param map the map subplot
		 * @return this builder
		 */
		public LayoutBuilder map(MapLayout map) {
			layout.map = map;
			return this;
		}

		public Layout build() {
			return layout;
		}
	}
}
