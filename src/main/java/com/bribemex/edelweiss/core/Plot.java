/*
 * Stores an ordered list of data series together with axis, title, font, legend and optional map
 * settings, and renders them as Plotly HTML through tablesaw. getPlotlyDiv calls getFigure, which
 * builds a Config and a Layout and then lets each series add its trace. getLayout takes the first
 * series on each axis to build the axes and to substitute the title. The figure's JavaScript is
 * then rewritten to turn markup markers into sup/sub tags. Series order matters: copyFrom and
 * updateDataSeriesFromPrevious hand each series its predecessor for styling. Plot size is static
 * and shared by every plot.
 */
package com.bribemex.edelweiss.core;

import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.gui.PlotDataSelectFunction;
import com.bribemex.edelweiss.workflow.project.CreateReport;

import java.util.ArrayList;
import java.util.Iterator;

import tech.tablesaw.plotly.components.Config;
import tech.tablesaw.plotly.components.Figure;
import tech.tablesaw.plotly.components.Font;
import tech.tablesaw.plotly.components.Layout;
import tech.tablesaw.plotly.components.MapLayout;
import tech.tablesaw.plotly.components.Margin;
import tech.tablesaw.plotly.components.threeD.Scene;
import tech.tablesaw.plotly.traces.ScatterTrace;

public class Plot extends WindowContent {
	private static final long serialVersionUID = -9197336437126964353L;

	
	////////////////////////////////////////////////////////////////////////////////////////////
	// Members

	protected ArrayList<PlotDataSeries> dataSeries;
	
	/**
	 * Static, so setPlotSize changes the size of every plot built afterwards. The width is used
	 * only when the layout is not responsive.
	 */
	public static int plotWidth = 800;
	public static int plotHeight = 600;
	protected static final String defaultTitle = "New plot";
	protected PlotAxis xAxis;
	protected PlotAxis yAxis;
	protected PlotAxis yAxis2;
	protected PlotAxis zAxis;
	protected String title;
	protected boolean drawTitle;  // Whether the title actually be drawn on the plot
	protected boolean editable;  // Make cartesian plots editable in the browser
	protected boolean speedMode;  // Skip certain checks in favor of speed when updating plots to reflect dataframe changes
	protected Font titleFont;
	protected Font legendFont;
	/**
	 * Shared instances. New plots and copies hold references to these objects, not copies of them.
	 */
	public static final Font defaultTitleFont = Font.builder().size(22).build();
	public static final Font defaultLegendFont = Font.builder().size(18).build();
	protected Legend legend;
	/**
	 * Null means a cartesian or 3D plot. Non-null makes getLayout produce a map layout with no
	 * margins.
	 */
	private MapLayout mapLayout;

	
	////////////////////////////////////////////////////////////////////////////////////////////
	// Constructors
	
	public Plot() {
		this(defaultTitle);
	}
	
	public Plot(String t) {
		super();
		dataSeries = new ArrayList<PlotDataSeries>();
		xAxis = new PlotAxis(false, false);
		yAxis = new PlotAxis(true, false);
		yAxis2 = new PlotAxis(true, true);
		zAxis = new PlotAxis(false, true);
		title = t;
		drawTitle = true;
		editable = false;
		speedMode = false;
		titleFont = defaultTitleFont;
		legendFont = defaultLegendFont;
		legend = new Legend();
		mapLayout = null;
	}
	
	public Plot(Plot p) {
		super();
		copyFrom(p);
	}
	
	/**
	 * Any existing series are discarded first. A null source copies a fresh default plot. Axes and
	 * the legend are deep-copied through their copy constructors, while the fonts and the map
	 * layout are shared by reference.
	 */
	public void copyFrom(Plot q) {
		dataSeries = new ArrayList<PlotDataSeries>();
		if (q == null) q = new Plot();
		xAxis = new PlotAxis(q.xAxis);
		yAxis = new PlotAxis(q.yAxis);
		yAxis2 = new PlotAxis(q.yAxis2);
		zAxis = new PlotAxis(q.zAxis);
		title = q.title;
		drawTitle = q.drawTitle;
		editable = q.editable;
		speedMode = q.speedMode;
		titleFont = q.titleFont;
		legendFont = q.legendFont;
		legend = new Legend(q.legend);
		PlotDataSeries prev = null;
		for (PlotDataSeries d : q.dataSeries)
			prev = addDataSeries(new PlotDataSeries().copyFrom(d, prev));
		mapLayout = q.mapLayout;
	}
	
	
	////////////////////////////////////////////////////////////////////////////////////////////
	// Methods
	
	public static void setPlotSize(int w, int h) {
		plotWidth = w;
		plotHeight = h;
	}
	
	public PlotDataSeries addDataSeries(PlotDataSeries d) {
		if (d != null) dataSeries.add(d);
		return d;
	}
	
	/**
	 * The index follows ArrayList.add rules, so a value outside 0..size throws
	 * IndexOutOfBoundsException.
	 */
	public PlotDataSeries addDataSeries(PlotDataSeries d, int index) {
		if (d != null) dataSeries.add(index, d);
		return d;
	}
	
	/**
	 * Each non-null series is copied with the copy constructor. No predecessor is passed, unlike
	 * copyFrom.
	 */
	public void addDataSeries(ArrayList<PlotDataSeries> ds) {
		for (PlotDataSeries d : ds)
			if (d != null) dataSeries.add(new PlotDataSeries(d));
	}
	
	/**
	 * Returns false for an out-of-range index instead of throwing.
	 */
	public boolean removeDataSeries(int i) {
		if (i >= 0 && i < dataSeries.size()) {
			dataSeries.remove(i);
			return true;
		}
		return false;
	}
	
	/**
	 * Returns the live list, so changes made by callers change this plot.
	 */
	public ArrayList<PlotDataSeries> getAllDataSeries() {
		return dataSeries;
	}
	
	public PlotDataSeries getDataSeries(int index) {
		if (index >= 0 && index < dataSeries.size())
			return dataSeries.get(index);
		return null;
	}
	
	public PlotDataSeries getLastDataSeries() {
		int size = dataSeries.size();
		if (size > 0) return dataSeries.get(size - 1);
		return null;
	}
	
	public int getNumDataSeries() { return dataSeries.size(); }
	
	/**
	 * getFirst throws on an empty list. getFigure catches that, so a plot without series renders
	 * as an empty string.
	 */
	private Layout getLayout(boolean responsive) {
		PlotDataSeries firstDataSeries = dataSeries.getFirst();
		PlotDataSeries firstTraceOnYAxis = getFirstTraceOnYAxis(ScatterTrace.YAxis.Y);
		// Whether any series uses Y2 decides both whether a second y-axis is laid out and whether
		// an outside legend shifts to x = 1.15.
		PlotDataSeries firstTraceOnY2Axis = getFirstTraceOnYAxis(ScatterTrace.YAxis.Y2);
		PlotDataSeries firstTraceOnZAxis = getFirstTraceOnZAxis();
		ColumnMetaData firstXColumn = (firstDataSeries == null) ? null : firstDataSeries.getXColumn();
		ColumnMetaData firstYColumn = (firstTraceOnYAxis == null) ? null : firstTraceOnYAxis.getYColumn();
		ColumnMetaData firstY2Column = (firstTraceOnY2Axis == null) ? null : firstTraceOnY2Axis.getYColumn();
		ColumnMetaData firstZColumn = (firstTraceOnZAxis == null) ? null : firstTraceOnZAxis.getZColumn();
		// The title is substituted using the column of the first primary-y series. If there is
		// none, the raw title is used.
		String substitutedTitle = (firstYColumn == null) ? title : firstYColumn.getSubstitutedString(title);
		Layout.LayoutBuilder lb = Layout.builder()
				.height(plotHeight)
				.font(legendFont)
				.legend(getLegend().build(firstY2Column != null))
				.hoverMode(Layout.HoverMode.CLOSEST);
		// Height is always fixed. Width is fixed only in non-responsive mode; otherwise the layout
		// autosizes.
		if (responsive) lb.autosize(true);
		else lb.width(plotWidth);
		// Map layouts use no margin and skip the axis and title setup
		if (mapLayout != null)
			return lb.map(mapLayout)
				.margin(Margin.builder().top(0).right(0).bottom(0).left(0).build())
				.build();
		// The layout is 2D unless some series has a z selection. In the 3D scene branch, any Y2
		// series gets no separate axis.
		if (firstZColumn == null) {
			lb.xAxis(xAxis.buildAxis(firstDataSeries, firstXColumn))
				.yAxis(yAxis.buildAxis(firstTraceOnYAxis, firstYColumn));
			if (firstY2Column != null)
				lb.yAxis2(yAxis2.buildAxis(firstTraceOnY2Axis, firstY2Column));
		} else {
			lb.scene(Scene.sceneBuilder()
					.xAxis(xAxis.buildAxis(firstDataSeries, firstXColumn))
					.yAxis(yAxis.buildAxis(firstTraceOnYAxis, firstYColumn))
					.zAxis(zAxis.buildAxis(firstTraceOnZAxis, firstZColumn))
					.build());
		}
		
		// A hidden title also replaces the margins with top 30 and right 10.
		if (drawTitle)
			lb.title(substitutedTitle).titleFont(titleFont);
		else
			lb.showTitle(false)
				.margin(Margin.builder().top(30).right(10).build());
		return lb.build();
	}
	
	@Override
	public String getTitle() {
		// Uses the first series regardless of its y-axis, unlike getLayout. An empty list or a
		// failed substitution is logged and the raw title is returned.
		try {
			return dataSeries.get(0).getYColumn().getSubstitutedString(title);
		} catch (Exception e) {
			Message.logError(e, "Couldn't substitute plot title: " + title);
		}
		return title;
		
	}
	
	public String getRawTitle() {
		return title;
	}
	
	@Override
	public void setTitle(String title) { this.title = title; }
	
	public void setxAxis(PlotAxis xAxis) {
		this.xAxis = xAxis;
	}

	public void setyAxis(PlotAxis yAxis) {
		this.yAxis = yAxis;
	}

	public void setyAxis2(PlotAxis yAxis2) {
		this.yAxis2 = yAxis2;
	}
	
	public PlotAxis getxAxis() {
		return xAxis;
	}

	public PlotAxis getyAxis() {
		return yAxis;
	}

	public PlotAxis getyAxis2() {
		return yAxis2;
	}

	public PlotAxis getzAxis() {
		return zAxis;
	}

	/**
	 * Any value other than Y2 maps to the primary axis.
	 */
	public PlotAxis getyAxis(ScatterTrace.YAxis type) {
		return (type == ScatterTrace.YAxis.Y2) ? yAxis2 : yAxis;
	}
	
	public Unit getFirstYUnit(ScatterTrace.YAxis axis) {
		ColumnMetaData column = getFirstYColumn(axis);
		return (column == null) ? null : column.getUnit();
	}
	
	public ColumnMetaData getFirstYColumn(ScatterTrace.YAxis axis) {
		PlotDataSeries firstTrace = getFirstTraceOnYAxis(axis);
		return (firstTrace == null) ? null : firstTrace.getYColumn();
	}
	
	/**
	 * Scans in list order and returns the first match, or null if no series uses the axis.
	 */
	public PlotDataSeries getFirstTraceOnYAxis(ScatterTrace.YAxis axis) {
		Iterator<PlotDataSeries> iterator = dataSeries.iterator();
		while (iterator.hasNext()) {
			PlotDataSeries s = iterator.next();
			if (s.getyAxisType() == axis)
				return s;
		}
		return null;
	}
	
	public ColumnMetaData getFirstZColumn() {
		PlotDataSeries firstTrace = getFirstTraceOnZAxis();
		return (firstTrace == null) ? null : firstTrace.getZColumn();
	}
	
	/**
	 * A series counts as 3D when it has a z column selection.
	 */
	public PlotDataSeries getFirstTraceOnZAxis() {
		for (PlotDataSeries s : dataSeries)
			if (s.getZColumnSelection() != null)
				return s;
		return null;
	}

	public Font getTitleFont() {
		return titleFont;
	}

	public void setTitleFont(Font titleFont) {
		this.titleFont = titleFont;
	}

	public Font getLegendFont() {
		return legendFont;
	}

	public void setLegendFont(Font legendFont) {
		this.legendFont = legendFont;
	}
	
	public boolean doDrawTitle() { return drawTitle; }

	public void setDrawTitle(boolean drawTitle) { this.drawTitle = drawTitle; }

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public boolean isSpeedMode() {
		return speedMode;
	}

	public void setSpeedMode(boolean speedMode) {
		this.speedMode = speedMode;
	}
	
	/**
	 * Recreates a default legend if it was set to null, so getLayout always gets a legend.
	 */
	public Legend getLegend() {
		if (legend == null) legend = new Legend();
		return legend;
	}

	public void setLegend(Legend legend) {
		this.legend = legend;
	}
	
	/**
	 * Turning the map on keeps an existing map layout; turning it off discards it.
	 */
	public void setIsMap(boolean isMap) {
		if (!isMap)
			mapLayout = null;
		else if (mapLayout == null)
			mapLayout = MapLayout.builder().build();
	}
	
	public boolean isMap() {
		if (mapLayout != null) return true;
		return false;
	}
	
	public MapLayout getMapLayout() {
		return mapLayout;
	}
	
	public void setMapLayout(MapLayout map) {
		mapLayout = map;
	}
	
	/**
	 * Any failure while building, including in a series, is logged and yields null.
	 */
	private Figure getFigure(boolean scrollZoom, boolean responsive) {
		Figure figure = null;
		try {
			Message.log(Message.Type.VERBOSE, "Building plot figure \"" + title + "\"...");
			Config config = Config.builder()
					.scrollZoom(scrollZoom)
					.displayLogo(false)
					.editable(editable)
					.responsive(responsive)
					.removeImageButton()
					.build();
			Figure.FigureBuilder fb = Figure.builder().config(config).layout(getLayout(responsive));
			// The static colorBarPosition is reset before the series are added, so every figure
			// starts from the same value.
			PlotDataSeries.colorBarPosition = 1.3;
			for (PlotDataSeries s : dataSeries)
				s.addToFigureBuilder(fb, this);
			figure = fb.build();
		} catch (Exception e) {
			Message.logError(e, "Couldn't build figure for plot " + title);
			figure = null;
		}
		return figure;
	}
	
	
	protected String getPlotlyHTML(String htmlTitle, String figureDivHTML, boolean localScript) {
		return getPlotlyHTML(htmlTitle, figureDivHTML, localScript, isMap());
	}
	
	/**
	 * The static form takes the map flag explicitly, so callers without a Plot instance can wrap a
	 * div.
	 */
	protected static String getPlotlyHTML(String htmlTitle, String figureDivHTML, boolean localScript, boolean isMap) {
		return CreateReport.getHTMLHeader(htmlTitle, localScript, isMap) + "<body>\r\n" + figureDivHTML + "</body>\r\n</html>";
	}
	
	public String getPlotlyHTML(boolean localScript, boolean scrollZoom, boolean enableDataSelection, boolean responsive) {
		return getPlotlyHTML(getTitle(), getPlotlyDiv(scrollZoom, enableDataSelection, responsive), localScript);
	}
		
	public String getPlotlyDiv(boolean scrollZoom, boolean enableDataSelection, boolean responsive) {
		return getPlotlyDiv(getPlotlyDivName(), scrollZoom, enableDataSelection, responsive);
	}
	
	/**
	 * The name is built from the id inherited from WindowContent, so it matches the id used for
	 * the div.
	 */
	public String getPlotlyDivName() {
		return "plot" + id;
	}

	public String getPlotlyDiv(String divID, boolean scrollZoom, boolean enableDataSelection, boolean responsive) {
		Figure figure = getFigure(scrollZoom, responsive);
		// When the figure could not be built, no div is emitted at all.
		if (figure == null) return "";
		StringBuilder div = new StringBuilder();
		div.append("<div id=" + divID + "></div>\r\n");
		div.append(Plot.getMassagedFigureJS(figure, divID) + "\r\n");
		if (enableDataSelection)
			div.append(PlotDataSelectFunction.getDataSelectionJSFunction(divID));
		return div.toString();
	}
	
	
	/**
	 * Converts the markers used in titles and labels, for example "m^{2}^" becomes "m<sup>2</sup>"
	 * and "x_{i}_" becomes "x<sub>i</sub>". It also replaces &quot; with the numeric entity &#34;.
	 */
	private static String getMassagedFigureJS(Figure figure, String divID) {
		StringBuilder masseur = new StringBuilder(figure.asJavascript(divID));
		Utils.replaceAll(masseur, "&quot;", "&#34;");
		Utils.replaceAll(masseur, "^{", "<sup>");
		Utils.replaceAll(masseur, "}^", "</sup>");
		Utils.replaceAll(masseur, "_{", "<sub>");
		Utils.replaceAll(masseur, "}_", "</sub>");
		Utils.replaceAll(masseur, "\\", "\\\\");  // Escape backslashes so they survive inside the JS strings
		return masseur.toString();
	}
	
	/**
	 * Rebinds each series to the dataframe matching the ID stored in its x selection. This assumes
	 * every series has an x selection.
	 */
	public void updateColumnSelections(ArrayList<DataFrame> dataframes) {
		for (PlotDataSeries s : dataSeries) {
			ColumnSelection xSelection = s.getXColumnSelection();
			xSelection.updateDataframeFromID(dataframes);
			s.setDataFrame(xSelection.getDataFrame());
		}
	}
	
	/**
	 * The reverse of updateColumnSelections: it records each x selection's ID from its current
	 * dataframe.
	 */
	public void updateDataFrameIDs() {
		for (PlotDataSeries s : dataSeries)
			s.getXColumnSelection().updateIDFromDataframe();
	}
	
	/**
	 * An out-of-range start does nothing. With startAt 0, getDataSeries(-1) returns null, so the
	 * first series is restyled with no predecessor. Each call's return value becomes the next
	 * series' predecessor.
	 */
	public void updateDataSeriesFromPrevious(int startAt) {
		if (startAt < 0 || startAt >= dataSeries.size()) return;
		PlotDataSeries prev = getDataSeries(startAt - 1);
		for (int i = startAt; i < getNumDataSeries(); ++i) {
			PlotDataSeries current = dataSeries.get(i);
			prev = current.updateStyleFromPreviousDataSeries(prev);
		}
	}
	
	
	////////////////////////////////////////////////////////////////////////////////////////////
	// WindowContent Overrides

	@Override
	public String createHTMLBody() {
		StringBuilder sb = new StringBuilder("<h3>");
		sb.append(getTitle());
		sb.append("</h3>\r\n");
		// The report body embeds a responsive div with scroll zoom and data selection turned off.
		sb.append(getPlotlyDiv(false, false, true));
		return sb.toString();
	}
	
	@Override
	public String print() { 
		// Produces the substituted title followed by one series name per line.
		String text = getTitle();
		for (PlotDataSeries dataSeries : dataSeries)
			text += "\r\n" + dataSeries.getName();
		return text;
	}
	
	/**
	 * Sums getNumDataPoints over all series; an empty plot gives 0.
	 */
	public int getNumDataPoints() {
		int nDataPoints = 0;
		for (PlotDataSeries series : this.dataSeries)
			nDataPoints += series.getNumDataPoints();
		return nDataPoints;
	}
	
	// Check for duplicate or blank series names
	public boolean traceNamesUnique() {
		ArrayList<String> names = new ArrayList<String>();
		for (PlotDataSeries trace : dataSeries) {
			String name = trace.getName();
			// Names are compared as exact strings. The pattern rejects "", " - " and "()", but
			// accepts "(a)".
			if (names.contains(name) || !name.matches(".*[^\\(\\)\\- ].*"))  // Must have a character that isn't parens, spaces, or dashes
				return false;
			names.add(name);
		}
		return true;
	}
}
