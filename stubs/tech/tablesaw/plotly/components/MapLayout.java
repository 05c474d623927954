package tech.tablesaw.plotly.components;

import java.io.Serializable;
import java.util.Map;

/**
 * Stands in for the Tablesaw fork's MapLayout: the {@code layout.map} subplot of plotly's tile maps, saved
 * with plots by Java serialization.
 */
public class MapLayout extends Component implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Plotly's base map styles that need no access token. */
	public static final String[] STYLES = {"basic", "streets", "outdoors", "light", "dark", "satellite",
			"satellite-streets", "open-street-map", "carto-positron", "carto-darkmatter", "carto-voyager",
			"carto-positron-nolabels", "carto-darkmatter-nolabels", "carto-voyager-nolabels", "white-bg"};

	/** Names of the {@link #STYLES} shown to the user, in the same order. */
	public static final String[] STYLE_NAMES = {"Basic", "Streets", "Outdoors", "Light", "Dark", "Satellite",
			"Satellite with streets", "OpenStreetMap", "Carto Positron", "Carto Dark Matter", "Carto Voyager",
			"Carto Positron without labels", "Carto Dark Matter without labels", "Carto Voyager without labels",
			"White background"};

	/** One of the {@link #STYLES}. */
	public final String style;
	/** Latitude of the map centre in degrees north. */
	public final double centerLat;
	/** Longitude of the map centre in degrees east. */
	public final double centerLong;
	/** Zoom level, 0 for the whole world. */
	public final int zoom;

	private MapLayout(MapLayoutBuilder builder) {
		style = builder.style;
		centerLat = builder.centerLat;
		centerLong = builder.centerLong;
		zoom = builder.zoom;
	}

	/**
	 * Makes a builder starting from plotly's defaults: basic style, centred on 0° N 0° E, zoom 1.
	 *
	 * @return the builder
	 */
	public static MapLayoutBuilder builder() {
		return new MapLayoutBuilder();
	}

	@Override
	public Map<String, Object> attributes() {
		return map("style", style, "center", map("lat", centerLat, "lon", centerLong), "zoom", zoom);
	}

	public static class MapLayoutBuilder {
		private String style = STYLES[0];
		private double centerLat, centerLong;
		private int zoom = 1;

		public MapLayoutBuilder style(String style) {
			this.style = style;
			return this;
		}

		/**
		 * Sets the map centre.
		 *
		 * @param lat latitude in degrees north
		 * @param lon longitude in degrees east
		 * @return this builder
		 */
		public MapLayoutBuilder center(double lat, double lon) {
			centerLat = lat;
			centerLong = lon;
			return this;
		}

		public MapLayoutBuilder zoom(int zoom) {
			this.zoom = zoom;
			return this;
		}

		public MapLayout build() {
			return new MapLayout(this);
		}
	}
}
