package tech.tablesaw.plotly.components;

import java.util.Map;

/**
 * Stands in for the Tablesaw fork's Config: plotly's configuration of a plot in the browser.
 */
public class Config extends Component {
	private Boolean scrollZoom;
	private Boolean displayLogo;
	private Boolean editable;
	private Boolean responsive;
	private Object[] removedButtons;

	public static Builder builder() {
		return new Builder();
	}

	@Override
	public Map<String, Object> attributes() {
		return map("scrollZoom", scrollZoom, "displaylogo", displayLogo, "editable", editable,
				"responsive", responsive, "modeBarButtonsToRemove", removedButtons);
	}

	public static class Builder {
		private final Config config = new Config();

		public Builder scrollZoom(boolean scrollZoom) {
			config.scrollZoom = scrollZoom;
			return this;
		}

		public Builder displayLogo(boolean displayLogo) {
			config.displayLogo = displayLogo;
			return this;
		}

		/**
		 * Lets the user edit titles, legend and annotations in the browser.
		 *
		 * @param editable true for editable
		 * @return this builder
		 */
		public Builder editable(boolean editable) {
			config.editable = editable;
			return this;
		}

		public Builder responsive(boolean responsive) {
			config.responsive = responsive;
			return this;
		}

		/**
		 * Removes plotly's "download as png" button; the program exports images itself.
		 *
		 * @return this builder
		 */
		public Builder removeImageButton() {
			config.removedButtons = new Object[] {"toImage"};
			return this;
		}

		public Config build() {
			return config;
		}
	}
}
