package tech.tablesaw.plotly.traces;

import java.util.Map;

/**
 * Stands in for the Tablesaw fork's ScatterMapTrace: a series drawn on a tile map as plotly's scattermap trace,
 * with longitudes as x and latitudes as y.
 */
public class ScatterMapTrace extends Trace {
	private final ScatterTrace points;

	private ScatterMapTrace(ScatterTrace points) {
		this.points = points;
	}

	/**
	 * Makes a map series from a 2D one: its name, mode, opacity and marker colour and size. The map draws all
	 * markers as circles, without borders.
	 *
	 * @param builder 2D series with x longitudes and y latitudes
	 * @return the map series
	 */
	public static Trace build(ScatterTrace.ScatterBuilder builder) {
		return new ScatterMapTrace(builder.trace);
	}

	@Override
	public Map<String, Object> attributes() {
		Map<String, Object> marker = (points.marker == null) ? null : points.marker.attributes();
		if (marker != null) {
			marker.remove("symbol");
			marker.remove("line");
		}
		return map("type", "scattermap", "name", points.name, "mode", points.mode, "lon", points.x, "lat", points.y,
				"opacity", points.opacity, "marker", marker);
	}
}
