package tech.tablesaw.plotly.components;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tech.tablesaw.plotly.traces.Trace;

/**
 * Stands in for the Tablesaw fork's Figure: a plot's traces, layout and configuration, written as the script
 * that draws them.
 */
public class Figure {
	private Layout layout;
	private Config config;
	private final List<Trace> traces = new ArrayList<>();

	public static FigureBuilder builder() {
		return new FigureBuilder();
	}

	/**
	 * Writes the script that draws this figure into the element with the given id, which must come before it.
	 * It declares only {@code var}s named layout, config and data, so several figures can share a page, and
	 * none named like the element, which later scripts reach by its id.
	 *
	 * @param divName id of the element to draw in
	 * @return HTML script element
	 */
	public String asJavascript(String divName) {
		return "<script>\r\n"
				+ "var layout = " + Component.js(layout, "") + ";\r\n"
				+ "var config = " + Component.js(config, "") + ";\r\n"
				+ "var data = " + Component.js(traces.toArray(), "") + ";\r\n"
				+ "Plotly.newPlot(" + Component.js(divName, "") + ", data, layout, config);\r\n"
				+ "</script>";
	}

	public static class FigureBuilder {
		private final Figure figure = new Figure();

		public FigureBuilder layout(Layout layout) {
			figure.layout = layout;
			return this;
		}

		public FigureBuilder config(Config config) {
			figure.config = config;
			return this;
		}

		public FigureBuilder addTraces(Trace... traces) {
			figure.traces.addAll(Arrays.asList(traces));
			return this;
		}

		public Figure build() {
			return figure;
		}
	}
}
