/*
 * Holds the x, y and z axes of a 3D plot, set by its builder and given to plotly as xaxis, yaxis
 * and zaxis.
 */
package tech.tablesaw.plotly.components.threeD;

import java.util.Map;

import tech.tablesaw.plotly.components.Axis;
import tech.tablesaw.plotly.components.Component;

/**
 * Stands in for the Tablesaw fork's Scene: the axes of a 3D plot.
 */
public class Scene extends Component {
	private Axis xAxis, yAxis, zAxis;

	public static SceneBuilder sceneBuilder() {
		return new SceneBuilder();
	}

	@Override
	public Map<String, Object> attributes() {
		return map("xaxis", xAxis, "yaxis", yAxis, "zaxis", zAxis);
	}

	public static class SceneBuilder {
		private final Scene scene = new Scene();

		public SceneBuilder xAxis(Axis xAxis) {
			scene.xAxis = xAxis;
			return this;
		}

		public SceneBuilder yAxis(Axis yAxis) {
			scene.yAxis = yAxis;
			return this;
		}

		public SceneBuilder zAxis(Axis zAxis) {
			scene.zAxis = zAxis;
			return this;
		}

		public Scene build() {
			return scene;
		}
	}
}
