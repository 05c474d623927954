/*
 * Holds how one plotted series is drawn: the x, y and optional z column selections, plot type,
 * color, palette, symbol, dash, size, opacity, row filter and color-scale column, and turns them
 * into a Tablesaw Plotly trace. Each style element is an index into one of the static standard
 * lists, and a per-element StyleMode decides whether updateStyleFromPreviousDataSeries copies,
 * advances or keeps that index when a series follows another. addToFigureBuilder is the drawing
 * entry point: while a split column is set it splits the y-column's data frame, builds one chained
 * child series per part and recurses, and otherwise buildTrace converts units, filters, optionally
 * thins rows and builds a bar, 3D, map or 2D scatter trace. Series names may hold tokens that
 * getName and getSubstitutedName replace from column data. The static colorBarPosition is shared
 * by every instance and moves right each time a marker gets a color bar.
 */
package com.bribemex.edelweiss.core;

import com.bribemex.edelweiss.exception.ColumnException;
import com.bribemex.edelweiss.exception.UnknownTypeError;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.gui.Settings;
import com.bribemex.edelweiss.workflow.data.ColumnFilter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tech.tablesaw.api.NumericColumn;
import tech.tablesaw.columns.Column;
import tech.tablesaw.plotly.components.ColorBar;
import tech.tablesaw.plotly.components.Figure;
import tech.tablesaw.plotly.components.Line;
import tech.tablesaw.plotly.components.Marker;
import tech.tablesaw.plotly.components.Symbol;
import tech.tablesaw.plotly.traces.BarTrace;
import tech.tablesaw.plotly.traces.Scatter3DTrace;
import tech.tablesaw.plotly.traces.ScatterMapTrace;
import tech.tablesaw.plotly.traces.ScatterTrace;
import tech.tablesaw.plotly.traces.Trace;
import tech.tablesaw.selection.Selection;

/**
 * Stores information about how a plot data series is shown. Data series refer to columns in a data table.
 */
public class PlotDataSeries implements Serializable {
    /**
     * Serialization version; changing it makes previously serialized instances fail to
     * deserialize.
     */
    private static final long serialVersionUID = -7784377632145699449L;

    /**
     * Column selected for the x-axis.
     */
    private ColumnSelection xCol;

    /**
     * Column selected for the y-axis.
     */
    private ColumnSelection yCol;

    /**
     * Column selected for the z-axis.
     */
    private ColumnSelection zCol;

    /**
     * Whether the series belongs to the primary or secondary axis.
     */
    private ScatterTrace.YAxis yAxisType;

    /**
     * Plot style of the series, e.g. Scatter plot, line plot, line with symbols.
     */
    private PlotType type;

    /**
     * Name assigned to the series to be shown in the plot.
     */
    private String name;

    /**
     * Whether the series should be shown in the legend.
     */
    private boolean showInLegend;

    /**
     * One mode per style element, read by updateStyleFromPreviousDataSeries: SAME_AS_PREVIOUS
     * copies the previous series' value, INCREMENT_PREVIOUS advances it by one with wrap-around,
     * and SPECIFIED keeps this series' own index. getStyleMode and setStyleMode reach them through
     * StyleElement.
     */
    private StyleMode plotTypeMode, colorMode, paletteMode, symbolMode, symbolTypeMode, dashMode, sizeMode;

    /**
     * All currently available plot types (scatter plot, line plot, ...).
     */
    public static final List<PlotType> stdPlotTypeList = Arrays.asList(PlotType.values());

    /**
     * The 56 color names, indices 0 to 55. buildTrace lower-cases the chosen name before handing
     * it to the trace. The seven palettes below are consecutive 8-entry slices of this list (0–7,
     * 8–15, up to 48–55), so reordering or inserting entries here changes every palette.
     */
    public static final List<String> stdColorList = Arrays.asList("Blue", "Red", "Orange", "Green", "Turquoise",
            "Indigo", "Brown", "Grey", "Skyblue", "Palevioletred", "Sandybrown", "Chartreuse", "Aquamarine", "Plum",
            "Salmon", "Lightgrey", "Royalblue", "Magenta", "Gold", "Lime", "Cyan", "Darkviolet", "Hotpink", "Black",
            "Navy", "Firebrick", "Goldenrod", "Seagreen", "Slategrey", "Darkorchid", "Maroon", "Darkgrey", "Powderblue",
            "Pink", "Khaki", "Palegreen", "Paleturquoise", "Lavender", "Lightsalmon", "Whitesmoke", "Darkblue",
            "Darkred", "Darkgoldenrod", "Darkgreen", "Darkslategrey", "Darkmagenta", "Saddlebrown", "Dimgrey",
            "Cornflowerblue", "Orchid", "Tan", "Yellowgreen", "Mediumaquamarine", "Mediumslateblue", "Tomato",
            "Lightslategrey");
    /**
     * Each palette copies its eight names out of stdColorList by index when the class is
     * initialized; the static initializers run in source order, so stdColorList must stay declared
     * above these.
     */
    public static final List<String> palettePlain = Arrays.asList(PlotDataSeries.stdColorList.get(0),
            PlotDataSeries.stdColorList.get(1), PlotDataSeries.stdColorList.get(2), PlotDataSeries.stdColorList.get(3),
            PlotDataSeries.stdColorList.get(4), PlotDataSeries.stdColorList.get(5), PlotDataSeries.stdColorList.get(6),
            PlotDataSeries.stdColorList.get(7));
    public static final List<String> paletteLight = Arrays.asList(PlotDataSeries.stdColorList.get(8),
            PlotDataSeries.stdColorList.get(9), PlotDataSeries.stdColorList.get(10),
            PlotDataSeries.stdColorList.get(11), PlotDataSeries.stdColorList.get(12),
            PlotDataSeries.stdColorList.get(13), PlotDataSeries.stdColorList.get(14),
            PlotDataSeries.stdColorList.get(15));
    public static final List<String> paletteBright = Arrays.asList(PlotDataSeries.stdColorList.get(16),
            PlotDataSeries.stdColorList.get(17), PlotDataSeries.stdColorList.get(18),
            PlotDataSeries.stdColorList.get(19), PlotDataSeries.stdColorList.get(20),
            PlotDataSeries.stdColorList.get(21), PlotDataSeries.stdColorList.get(22),
            PlotDataSeries.stdColorList.get(23));
    public static final List<String> paletteDeep = Arrays.asList(PlotDataSeries.stdColorList.get(24),
            PlotDataSeries.stdColorList.get(25), PlotDataSeries.stdColorList.get(26),
            PlotDataSeries.stdColorList.get(27), PlotDataSeries.stdColorList.get(28),
            PlotDataSeries.stdColorList.get(29), PlotDataSeries.stdColorList.get(30),
            PlotDataSeries.stdColorList.get(31));
    public static final List<String> palettePastel = Arrays.asList(PlotDataSeries.stdColorList.get(32),
            PlotDataSeries.stdColorList.get(33), PlotDataSeries.stdColorList.get(34),
            PlotDataSeries.stdColorList.get(35), PlotDataSeries.stdColorList.get(36),
            PlotDataSeries.stdColorList.get(37), PlotDataSeries.stdColorList.get(38),
            PlotDataSeries.stdColorList.get(39));
    public static final List<String> paletteDark = Arrays.asList(PlotDataSeries.stdColorList.get(40),
            PlotDataSeries.stdColorList.get(41), PlotDataSeries.stdColorList.get(42),
            PlotDataSeries.stdColorList.get(43), PlotDataSeries.stdColorList.get(44),
            PlotDataSeries.stdColorList.get(45), PlotDataSeries.stdColorList.get(46),
            PlotDataSeries.stdColorList.get(47));
    public static final List<String> palettePale = Arrays.asList(PlotDataSeries.stdColorList.get(48),
            PlotDataSeries.stdColorList.get(49), PlotDataSeries.stdColorList.get(50),
            PlotDataSeries.stdColorList.get(51), PlotDataSeries.stdColorList.get(52),
            PlotDataSeries.stdColorList.get(53), PlotDataSeries.stdColorList.get(54),
            PlotDataSeries.stdColorList.get(55));
    /**
     * Indexed by paletteIdx: position 0 is the full 56-color list and positions 1 to 7 are the
     * 8-color slices, so the palette size a series cycles through is either 56 or 8.
     */
    public static final List<List<String>> stdPaletteList = Arrays.asList(PlotDataSeries.stdColorList,
            PlotDataSeries.palettePlain, PlotDataSeries.paletteLight, PlotDataSeries.paletteBright,
            PlotDataSeries.paletteDeep, PlotDataSeries.palettePastel, PlotDataSeries.paletteDark,
            PlotDataSeries.palettePale);
    /**
     * Display names matched to stdPaletteList by position; both lists must keep the same order and
     * length.
     */
    public static final List<String> stdPaletteNames = Arrays.asList("All colors", "Plain", "Light", "Bright", "Deep",
            "Pastel", "Dark", "Pale");

    /**
     * The 22 marker symbols indexed by symbolIdx; incrementing past index 21 wraps back to CIRCLE
     * at 0.
     */
    public static final List<Symbol> stdSymbolList = Arrays.asList(Symbol.CIRCLE, Symbol.SQUARE, Symbol.DIAMOND,
            Symbol.TRIANGLE_UP, Symbol.CROSS, Symbol.HEXAGON, Symbol.BOWTIE, Symbol.STAR, Symbol.STAR_SQUARE,
            Symbol.TRIANGLE_DOWN, Symbol.X, Symbol.PENTAGON, Symbol.HOURGLASS, Symbol.HEXAGRAM, Symbol.STAR_DIAMOND,
            Symbol.TRIANGLE_LEFT, Symbol.DIAMOND_TALL, Symbol.OCTAGON, Symbol.STAR_TRIANGLE_UP, Symbol.TRIANGLE_RIGHT,
            Symbol.DIAMOND_WIDE, Symbol.STAR_TRIANGLE_DOWN);

    /**
     * Symbol types in enum declaration order (CLOSED, OPEN, BORDER, INTERIOR), so symbolTypeIdx 0
     * means CLOSED.
     */
    public static final List<PlotDataSeries.SymbolType> stdSymbolTypeList = Arrays
            .asList(PlotDataSeries.SymbolType.values());

    /**
     * The six dash patterns indexed by dashIdx; incrementing past LONG_DASH_DOT at 5 wraps to
     * SOLID.
     */
    public static final List<Line.Dash> stdDashList = Arrays.asList(Line.Dash.SOLID, Line.Dash.DASH, Line.Dash.DOT,
            Line.Dash.DASH_DOT, Line.Dash.LONG_DASH, Line.Dash.LONG_DASH_DOT);

    /**
     * Sizes in enum declaration order, so sizeIdx 0 is SMALLEST and 3 is LARGEST.
     */
    public static final List<PlotDataSeries.Size> stdSizeList = Arrays.asList(PlotDataSeries.Size.values());

    /**
     * Index of the color in the color palette used for the data series. Only used if
     * {@code PlotDataSeries.color} is {@code null}.
     */
    public int colorIdx;

    /**
     * Index to list of color palettes.
     */
    public int paletteIdx;

    /**
     * Index to list of symbols.
     */
    public int symbolIdx;

    /**
     * Index to list of symbol types (closed, open, ...)
     */
    public int symbolTypeIdx;

    /**
     * Index to list of dash styles.
     */
    public int dashIdx;

    /**
     * Index to list of available sizes.
     */
    public int sizeIdx;

    /**
     * Specific color for the series.
     */
    private String color;

    /**
     * Specific color opacity for the series.
     */
    private double opacity;

    /**
     * Custom size settings for the series.
     * <p>
     * Array contains up to three elements:
     * <ol>
     * <li>Line width</li>
     * <li>Marker size</li>
     * <li>Marker border width</li>
     * </ol>
     * </p>
     */
    private double[] customSize;

    /**
     * Column used to split the data series into multiple sub-series. The style of each sub-series will be varied based
     * on the unique values contained in this column.
     */
    private ColumnSelection splitTypeCol, splitColorCol, splitPaletteCol, splitSymbolCol, splitSymbolTypeCol,
            splitDashCol, splitSizeCol;

    /**
     * Column used to apply color scale to markers.
     */
    private ColumnSelection colorCol;

    /**
     * Color scale for color scale plots.
     */
    private Marker.Palette colorscale;
    /**
     * getMarker uses it as the x position of each new color bar and then adds 0.15, so successive
     * color-scaled series place their bars side by side; being static, the offset accumulates
     * across every series that builds one.
     */
    protected static double colorBarPosition;

    /**
     * Filter applied to the data series to select only certain rows.
     */
    private ColumnFilter filter;

    /**
     * The casts pick the two-ColumnSelection constructor, because a bare null pair would also
     * match the (PlotDataSeries, PlotDataSeries) constructor. With no y-selection, the delegated
     * constructor ends with an empty name.
     */
    public PlotDataSeries() {
        this((ColumnSelection) null, (ColumnSelection) null);
    }

    /**
     * Creates the plot data series
     *
     * @param xCol the x-column selection
     * @param yCol the y-column selection
     */
    public PlotDataSeries(final ColumnSelection xCol, final ColumnSelection yCol) {
        // Starts with an empty title and LINE_SYMBOL, then replaces the name with a token derived
        // from the y-column if one can be found.
        this(xCol, yCol, "", PlotType.LINE_SYMBOL);
        trySetNameFromYCol();
    }

    /**
     * Creates the plot data series
     *
     * @param xCol the x-column selection
     * @param yCol the y-column selection
     */
    public PlotDataSeries(final ColumnSelection xCol, final ColumnSelection yCol, final String title,
            final PlotType type) {
        // Primary y-axis and index 0 for every style element.
        this(xCol, yCol, title, ScatterTrace.YAxis.Y, type, 0, 0, 0, 0, 0, 0);
    }

    public PlotDataSeries(final ColumnSelection xCol, final ColumnSelection yCol, final String name,
            final ScatterTrace.YAxis yAxisType, final PlotType type, final int colorIdx, final int paletteIdx,
            final int symbolIdx, final int symbolTypeIdx, final int dashIdx, final int sizeIdx) {
        // Every mode is SPECIFIED and there is no previous series, so the given indices are used
        // as they are.
        this(xCol, yCol, name, yAxisType, type, colorIdx, paletteIdx, symbolIdx, symbolTypeIdx, dashIdx, sizeIdx, null,
                StyleMode.SPECIFIED, StyleMode.SPECIFIED, StyleMode.SPECIFIED, StyleMode.SPECIFIED,
                StyleMode.SPECIFIED, StyleMode.SPECIFIED, StyleMode.SPECIFIED);
    }

    public PlotDataSeries(final ColumnSelection xCol, final ColumnSelection yCol,
            final PlotDataSeries previousDataSeries) {
        // Default chaining for a following series: the color index advances by one while type,
        // palette, symbol, symbol type, dash and size are taken over from the previous series.
        this(xCol, yCol, previousDataSeries, StyleMode.SAME_AS_PREVIOUS, StyleMode.INCREMENT_PREVIOUS,
                StyleMode.SAME_AS_PREVIOUS, StyleMode.SAME_AS_PREVIOUS, StyleMode.SAME_AS_PREVIOUS,
                StyleMode.SAME_AS_PREVIOUS, StyleMode.SAME_AS_PREVIOUS);
    }

    public PlotDataSeries(final ColumnSelection xCol, final ColumnSelection yCol,
            final PlotDataSeries previousDataSeries, final StyleMode plotTypeMode, final StyleMode colorMode,
            final StyleMode paletteMode, final StyleMode symbolMode, final StyleMode symbolTypeMode,
            final StyleMode dashMode, final StyleMode sizeMode) {
        // previousDataSeries must be non-null, because its raw name (tokens kept) is read before
        // delegating. The LINE_SYMBOL type and zero indices passed here remain only for elements
        // whose mode is SPECIFIED; every other element is overwritten from previousDataSeries.
        this(xCol, yCol, previousDataSeries.getRawName(), ScatterTrace.YAxis.Y, PlotType.LINE_SYMBOL, 0, 0, 0, 0, 0, 0,
                previousDataSeries, plotTypeMode, colorMode, paletteMode, symbolMode, symbolTypeMode, dashMode,
                sizeMode);
    }

    public PlotDataSeries(final ColumnSelection xCol, final ColumnSelection yCol, final String name,
            final ScatterTrace.YAxis yAxisType, final PlotType type, final int colorIdx, final int paletteIdx,
            final int symbolIdx, final int symbolTypeIdx, final int dashIdx, final int sizeIdx,
            final PlotDataSeries previousDataSeries, final StyleMode plotTypeMode, final StyleMode colorMode,
            final StyleMode paletteMode, final StyleMode symbolMode, final StyleMode symbolTypeMode,
            final StyleMode dashMode, final StyleMode sizeMode) {
        // Fills the remaining settings: no z-column, shown in the legend, no split columns, filter
        // or color column, PORTLAND color scale, no explicit color, full opacity and no custom
        // size.
        this(xCol, yCol, null, name, true, yAxisType, type, colorIdx, paletteIdx, symbolIdx, symbolTypeIdx, dashIdx,
                sizeIdx, previousDataSeries, plotTypeMode, colorMode, paletteMode, symbolMode, symbolTypeMode,
                dashMode, sizeMode, null, null, null, null, null, null, null, null, null, Marker.Palette.PORTLAND,
                null, 1.0, null);
    }

    public PlotDataSeries(final ColumnSelection xCol, ColumnSelection yCol, ColumnSelection zCol, final String name,
            final boolean showInLegend, final ScatterTrace.YAxis yAxisType, final PlotType type, final int colorIdx,
            final int paletteIdx, final int symbolIdx, final int symbolTypeIdx, final int dashIdx, final int sizeIdx,
            final PlotDataSeries previousDataSeries, final StyleMode plotTypeMode, final StyleMode colorMode,
            final StyleMode paletteMode, final StyleMode symbolMode, final StyleMode symbolTypeMode,
            final StyleMode dashMode, final StyleMode sizeMode, final ColumnSelection splitTypeCol,
            final ColumnSelection splitColorCol, final ColumnSelection splitPaletteCol,
            final ColumnSelection splitSymbolCol, final ColumnSelection splitSymbolTypeCol,
            final ColumnSelection splitDashCol, final ColumnSelection splitSizeCol, final ColumnFilter filter,
            final ColumnSelection colorCol, final Marker.Palette colorscale, final String rawColor,
            final double opacity, final double[] customSize) {
        // Column selections, filter and customSize are stored by reference as passed; copyFrom is
        // the path that duplicates them.
        this.xCol = xCol;
        this.yCol = yCol;
        this.zCol = zCol;
        this.splitTypeCol = splitTypeCol;
        this.splitColorCol = splitColorCol;
        this.splitPaletteCol = splitPaletteCol;
        this.splitSymbolCol = splitSymbolCol;
        this.splitSymbolTypeCol = splitSymbolTypeCol;
        this.splitDashCol = splitDashCol;
        this.splitSizeCol = splitSizeCol;
        this.yAxisType = yAxisType;
        this.type = type;
        this.colorIdx = colorIdx;
        this.paletteIdx = paletteIdx;
        this.symbolIdx = symbolIdx;
        this.symbolTypeIdx = symbolTypeIdx;
        this.dashIdx = dashIdx;
        this.sizeIdx = sizeIdx;
        this.color = rawColor;
        // setOpacity clamps into [0.01, 1.0], so an opacity of 0 is stored as 0.01.
        setOpacity(opacity);
        this.customSize = customSize;

        this.plotTypeMode = plotTypeMode;
        this.colorMode = colorMode;
        this.paletteMode = paletteMode;
        this.symbolMode = symbolMode;
        this.symbolTypeMode = symbolTypeMode;
        this.dashMode = dashMode;
        this.sizeMode = sizeMode;
        this.filter = filter;
        this.colorCol = colorCol;
        this.colorscale = colorscale;
        this.name = name;
        this.showInLegend = showInLegend;

        // Runs after every field is set because the style transfer reads this series' modes and
        // indices; with a null previous series nothing changes.
        updateStyleFromPreviousDataSeries(previousDataSeries);
    }

    /**
     * Every field starts at its Java default and is then overwritten by copyFrom.
     */
    public PlotDataSeries(final PlotDataSeries other) {
        copyFrom(other);
    }

    public PlotDataSeries(final PlotDataSeries other, final PlotDataSeries previous) {
        // Copies other, then restyles the copy relative to previous according to the copied modes.
        copyFrom(other, previous);
    }

    /**
     * Overwrites this series from another data series, transferring over style by style mode.
     * <p>
     * 
     * @param other    other data series
     * @param previous previous data series
     * @return this
     */
    public PlotDataSeries copyFrom(final PlotDataSeries other, final PlotDataSeries previous) {
        // The copy happens first so that the style transfer uses other's modes; a null previous
        // returns the plain copy.
        copyFrom(other);
        return updateStyleFromPreviousDataSeries(previous);
    }

    /**
     * Column selections go through ColumnSelection.copy and the filter through the ColumnFilter
     * copy constructor, while the customSize array is assigned by reference, so writing into its
     * elements affects both series.
     */
    protected PlotDataSeries copyFrom(final PlotDataSeries other) {
        this.xCol = ColumnSelection.copy(other.xCol);
        this.yCol = ColumnSelection.copy(other.yCol);
        this.zCol = ColumnSelection.copy(other.zCol);
        this.splitTypeCol = ColumnSelection.copy(other.splitTypeCol);
        this.splitColorCol = ColumnSelection.copy(other.splitColorCol);
        this.splitPaletteCol = ColumnSelection.copy(other.splitPaletteCol);
        this.splitSymbolCol = ColumnSelection.copy(other.splitSymbolCol);
        this.splitSymbolTypeCol = ColumnSelection.copy(other.splitSymbolTypeCol);
        this.splitDashCol = ColumnSelection.copy(other.splitDashCol);
        this.splitSizeCol = ColumnSelection.copy(other.splitSizeCol);
        this.yAxisType = other.yAxisType;

        this.name = other.name;
        this.showInLegend = other.showInLegend;

        this.type = other.type;

        this.plotTypeMode = other.plotTypeMode;
        this.colorMode = other.colorMode;
        // A null palette mode is turned into SAME_AS_PREVIOUS; the other modes are copied as they
        // are, null included.
        this.paletteMode = other.paletteMode == null ? StyleMode.SAME_AS_PREVIOUS : other.paletteMode;
        this.symbolMode = other.symbolMode;
        this.symbolTypeMode = other.symbolTypeMode;
        this.dashMode = other.dashMode;
        this.sizeMode = other.sizeMode;

        this.colorIdx = other.colorIdx;
        this.paletteIdx = other.paletteIdx;
        this.symbolIdx = other.symbolIdx;
        this.symbolTypeIdx = other.symbolTypeIdx;
        this.dashIdx = other.dashIdx;
        this.sizeIdx = other.sizeIdx;
        this.color = other.color;
        // Goes through the getter and setter, so a stored 0.0 on other arrives here as 1.0.
        setOpacity(other.getOpacity());
        this.customSize = other.customSize;
        this.filter = other.filter == null ? null : new ColumnFilter(other.filter);
        this.colorCol = ColumnSelection.copy(other.colorCol);
        this.colorscale = other.colorscale;
        return this;
    }

    /**
     * Transfers style information from another data series. Style is transferred based on the style mode (same style as
     * previous, incremented style of previous, ...)
     * <p>
     * 
     * @param previousDataSeries data series to transfer the style from
     * @return this
     */
    public PlotDataSeries updateStyleFromPreviousDataSeries(final PlotDataSeries previousDataSeries) {
        // Without a previous series this series keeps all its own style values.
        if (previousDataSeries == null) {
            return this;
        }

        // transfer plot type and style from previous series (depending on mode)
        if (this.plotTypeMode == StyleMode.SAME_AS_PREVIOUS) {
            // Plot type is handled here rather than through getIncrementedIndex because it is
            // stored as an enum, not an index.
            this.type = previousDataSeries.type;
        } else if (this.plotTypeMode == StyleMode.INCREMENT_PREVIOUS) {
            // Wraps in the order SCATTER, LINE, LINE_SYMBOL, BAR: after BAR comes SCATTER. A null
            // previous type gives indexOf -1, so the result is index 0, SCATTER.
            int typeIdx = stdPlotTypeList.indexOf(previousDataSeries.type) + 1;
            if (typeIdx == stdPlotTypeList.size()) {
                typeIdx = 0;
            }
            this.type = stdPlotTypeList.get(typeIdx);
        }

        // The color index wraps against the 56-entry stdColorList, not against the active palette;
        // getColor later maps any index outside the palette back to 0, e.g. with palette Plain an
        // index advanced from 7 to 8 is drawn as index 0.
        this.colorIdx = getIncrementedIndex(this.colorMode, previousDataSeries.colorIdx, this.colorIdx, stdColorList);
        this.paletteIdx = getIncrementedIndex(this.paletteMode, previousDataSeries.paletteIdx, this.paletteIdx,
                stdPaletteList);
        this.sizeIdx = getIncrementedIndex(this.sizeMode, previousDataSeries.sizeIdx, this.sizeIdx, stdSizeList);

        // unless the color is specified for this series, take over the previous series' direct color and opacity
        if (this.colorMode != StyleMode.SPECIFIED) {
            // Any mode other than SPECIFIED also takes over the previous series' explicit color,
            // which may be null, and its opacity.
            setColor(previousDataSeries.color);
            setOpacity(previousDataSeries.getOpacity());
        }

        // Custom sizes follow the size mode: SAME_AS_PREVIOUS clones the previous array,
        // INCREMENT_PREVIOUS scales it by 1.5, and SPECIFIED leaves this series' own array.
        if (this.sizeMode == StyleMode.SAME_AS_PREVIOUS) {
            setCustomSize(previousDataSeries.customSize);
        } else if (this.sizeMode == StyleMode.INCREMENT_PREVIOUS) {
            setIncrementCustomSize(previousDataSeries.customSize);
        }

        // Uses this.type as just updated above, so the plot-type step must come first; symbol
        // indices are transferred only for types that draw markers.
        if (this.type == PlotType.SCATTER || this.type == PlotType.LINE_SYMBOL) {
            this.symbolIdx = getIncrementedIndex(this.symbolMode, previousDataSeries.symbolIdx, this.symbolIdx,
                    stdSymbolList);
            this.symbolTypeIdx = getIncrementedIndex(this.symbolTypeMode, previousDataSeries.symbolTypeIdx,
                    this.symbolTypeIdx, stdSymbolTypeList);
        }
        // Dash indices are transferred only for types that draw lines; for SCATTER and BAR the
        // dash index stays as it was.
        if (this.type == PlotType.LINE || this.type == PlotType.LINE_SYMBOL) {
            this.dashIdx = getIncrementedIndex(this.dashMode, previousDataSeries.dashIdx, this.dashIdx, stdDashList);
        }

        return this;
    }

    /**
     * Tries to set the series' default name from the y-column name. This is done with a magic string.
     */
    protected void trySetNameFromYCol() {
        // Sets a name token that getName later resolves through the y-column's
        // getSubstitutedString; which token is chosen depends on whether the column has a
        // quantity. Any exception leaves an empty name and is logged.
        try {
            if (this.yCol == null) {
                this.name = "";
            } else {
                final ColumnMetaData col = this.yCol.getColumn();
                if (col == null) {
                    this.name = "";
                } else if (col.hasQuantity()) {
                    this.name = "%QY";
                } else if (col.getColumn() == null) {
                    this.name = "";
                } else {
                    this.name = "%NM";
                }
            }
        } catch (final Exception e) {
            this.name = "";
            Message.logError(e, "Couldn't set data series name from y-column.");
        }
    }

    /**
     * Returns the x-column.
     *
     * @return x-column
     */
    public ColumnMetaData getXColumn() {
        // Returns null when no selection is set; otherwise the selection resolves the column,
        // which may itself be null.
        if (this.xCol == null) {
            return null;
        }
        return this.xCol.getColumn();
    }

    /**
     * Returns the y-column.
     *
     * @return y-column
     */
    public ColumnMetaData getYColumn() {
        if (this.yCol == null) {
            return null;
        }
        return this.yCol.getColumn();
    }

    /**
     * Returns the z-column.
     *
     * @return z-column
     */
    public ColumnMetaData getZColumn() {
        if (this.zCol == null) {
            return null;
        }
        return this.zCol.getColumn();
    }

    /**
     * Returns the x-column selection.
     *
     * @return column selection
     */
    public ColumnSelection getXColumnSelection() {
        return this.xCol;
    }

    /**
     * Sets a new x-column selection.
     *
     * @param col column selection for the x-axis
     */
    public void setXColumnSelection(final ColumnSelection col) {
        this.xCol = col;
    }

    /**
     * Returns the y-column selection.
     *
     * @return column selection
     */
    public ColumnSelection getYColumnSelection() {
        return this.yCol;
    }

    /**
     * Sets a new y-column selection.
     *
     * @param col column selection for the y-axis
     */
    public void setYColumnSelection(final ColumnSelection col) {
        this.yCol = col;
    }

    /**
     * Returns the z-column selection.
     *
     * @return column selection
     */
    public ColumnSelection getZColumnSelection() {
        return this.zCol;
    }

    /**
     * Sets a new z-column selection.
     *
     * @param col column selection for the z-axis
     */
    public void setZColumnSelection(final ColumnSelection col) {
        this.zCol = col;
    }

    /**
     * No current StyleElement constant reaches the default branch; a null argument throws
     * NullPointerException from the switch itself.
     */
    public StyleMode getStyleMode(final StyleElement styleElement) {
        switch (styleElement) {
        case PLOT_TYPE:
            return this.plotTypeMode;
        case COLOR:
            return this.colorMode;
        case PALETTE:
            return this.paletteMode;
        case SYMBOL:
            return this.symbolMode;
        case SYMBOL_TYPE:
            return this.symbolTypeMode;
        case DASH:
            return this.dashMode;
        case SIZE:
            return this.sizeMode;
        default:
            throw new UnknownTypeError("Unknown style element: " + styleElement);
        }
    }

    public void setStyleMode(final StyleElement styleElement, final StyleMode mode) {
        switch (styleElement) {
        case PLOT_TYPE:
            this.plotTypeMode = mode;
            break;
        case COLOR:
            this.colorMode = mode;
            // Leaving SPECIFIED clears the explicit color so that getColor falls back to the
            // palette and colorIdx.
            if (this.colorMode != StyleMode.SPECIFIED) {
                this.color = null;
            }
            break;
        case PALETTE:
            this.paletteMode = mode;
            break;
        case SYMBOL:
            this.symbolMode = mode;
            break;
        case SYMBOL_TYPE:
            this.symbolTypeMode = mode;
            break;
        case DASH:
            this.dashMode = mode;
            break;
        case SIZE:
            this.sizeMode = mode;
            break;
        default:
            throw new UnknownTypeError("Unknown style element: " + styleElement);
        }
    }

    public void setStyleIdx(final StyleElement styleElement, final int idx) {
        switch (styleElement) {
        case PLOT_TYPE:
            // The index is read against PlotType.values(), which has the same order as
            // stdPlotTypeList; an index outside 0 to 3 throws ArrayIndexOutOfBoundsException.
            setType(PlotType.values()[idx]);
            break;
        case COLOR:
            this.colorIdx = idx;
            break;
        case PALETTE:
            this.paletteIdx = idx;
            break;
        case SYMBOL:
            this.symbolIdx = idx;
            break;
        case SYMBOL_TYPE:
            this.symbolTypeIdx = idx;
            break;
        case DASH:
            this.dashIdx = idx;
            break;
        case SIZE:
            this.sizeIdx = idx;
            break;
        default:
            throw new UnknownTypeError("Unknown style element: " + styleElement);
        }
    }

    /**
     * Returns the selection that splits this series by the given element, or null when that
     * element is not split; used by checkForNonDiscreteSplitColumns and getSubstitutedName.
     */
    public ColumnSelection getSplitColumn(final StyleElement styleElement) {
        switch (styleElement) {
        case PLOT_TYPE:
            return this.splitTypeCol;
        case COLOR:
            return this.splitColorCol;
        case PALETTE:
            return this.splitPaletteCol;
        case SYMBOL:
            return this.splitSymbolCol;
        case SYMBOL_TYPE:
            return this.splitSymbolTypeCol;
        case DASH:
            return this.splitDashCol;
        case SIZE:
            return this.splitSizeCol;
        default:
            throw new UnknownTypeError("Unknown style element: " + styleElement);
        }
    }

    public void setSplitColumn(final StyleElement styleElement, final ColumnSelection col) {
        switch (styleElement) {
        case PLOT_TYPE:
            this.splitTypeCol = col;
            break;
        case COLOR:
            this.splitColorCol = col;
            break;
        case PALETTE:
            this.splitPaletteCol = col;
            break;
        case SYMBOL:
            this.splitSymbolCol = col;
            break;
        case SYMBOL_TYPE:
            this.splitSymbolTypeCol = col;
            break;
        case DASH:
            this.splitDashCol = col;
            break;
        case SIZE:
            this.splitSizeCol = col;
            break;
        default:
            throw new UnknownTypeError("Unknown style element: " + styleElement);
        }
    }

    /**
     * Checks if the data series contains a split column that is not discrete typed.
     *
     * @return the {@link StyleElement} this split column contains or {@code null} if all split columns contain a column
     *         with discrete values
     */
    public StyleElement checkForNonDiscreteSplitColumns() {
        // Checks elements in enum declaration order and returns the first non-discrete one; split
        // selections that resolve to no column are skipped.
        for (final StyleElement style : StyleElement.values()) {
            final ColumnSelection colSel = getSplitColumn(style);
            if (colSel != null) {
                final ColumnMetaData col = colSel.getColumn();
                if (col != null && !col.isDiscrete()) {
                    return style;
                }
            }
        }
        return null;
    }

    /**
     * Returns the name of the series.
     *
     * @return name of the series
     */
    public String getName() {
        // Placeholder tokens in the stored name are resolved by the y-column. Without a y-column
        // the call throws, the error is logged, and the raw name is returned.
        try {
            return getYColumn().getSubstitutedString(this.name);
        } catch (final Exception e) {
            Message.logError(e, "Couldn't substitute plot data series name: " + this.name);
            return this.name;
        }
    }

    /**
     * Keeps unresolved tokens; the constructor that follows a previous series copies this value so
     * that each new series resolves its tokens against its own y-column.
     */
    public String getRawName() {
        return this.name;
    }

    /**
     * Sets a new name for the series.
     *
     * @param name plot data series name
     */
    public void setName(final String name) {
        this.name = name;
    }

    /**
     * Returns the plot type.
     *
     * @return type of the plot (bar, line + symbols, ...)
     */
    public PlotType getType() {
        return this.type;
    }

    /**
     * Returns whether the series belongs to the primary or secondary axis.
     *
     * @return {@code ScatterTrace.YAxis.Y} to the primary or {@code ScatterTrace.YAxis.Y2} to the secondary y-axis
     */
    public ScatterTrace.YAxis getyAxisType() {
        return this.yAxisType;
    }

    /**
     * Takes ScatterTrace.YAxis.Y for the primary axis or Y2 for the secondary one; buildTrace
     * passes it to bar and 2D traces and uses it to pick the axis whose unit applies.
     */
    public void setyAxisType(final ScatterTrace.YAxis y) {
        this.yAxisType = y;
    }

    /**
     * Sets a new plot type
     *
     * @param pt new plot type
     */
    public void setType(final PlotType pt) {
        this.type = pt;
    }

    /**
     * Returns -1 when the type is null, because indexOf does not find it.
     */
    public int getTypeIdx() {
        return stdPlotTypeList.indexOf(this.type);
    }

    public int getStyleIdx(final StyleElement style) {
        switch (style) {
        case PLOT_TYPE:
            return getTypeIdx();
        case COLOR:
            return this.colorIdx;
        case PALETTE:
            return this.paletteIdx;
        case SYMBOL:
            return this.symbolIdx;
        case SYMBOL_TYPE:
            return this.symbolTypeIdx;
        case DASH:
            return this.dashIdx;
        case SIZE:
            return this.sizeIdx;
        default:
            throw new UnknownTypeError("Unknown style element: " + style);
        }
    }

    /**
     * Each element wraps at the size of its own list, except color, which wraps at the active
     * palette's size: with palette Plain (8 entries) a colorIdx of 7 gives 0, while with the full
     * list it gives 8.
     */
    public int getStyleIdxIncremented(final StyleElement style) {
        switch (style) {
        case PLOT_TYPE:
            return getIncrementedIndex(StyleMode.INCREMENT_PREVIOUS, getTypeIdx(), getTypeIdx(), stdPlotTypeList);
        case COLOR:
            return getIncrementedIndex(StyleMode.INCREMENT_PREVIOUS, this.colorIdx, this.colorIdx, getColorPalette());
        case PALETTE:
            return getIncrementedIndex(StyleMode.INCREMENT_PREVIOUS, this.paletteIdx, this.paletteIdx, stdPaletteList);
        case SYMBOL:
            return getIncrementedIndex(StyleMode.INCREMENT_PREVIOUS, this.symbolIdx, this.symbolIdx, stdSymbolList);
        case SYMBOL_TYPE:
            return getIncrementedIndex(StyleMode.INCREMENT_PREVIOUS, this.symbolTypeIdx, this.symbolTypeIdx,
                    stdSymbolTypeList);
        case DASH:
            return getIncrementedIndex(StyleMode.INCREMENT_PREVIOUS, this.dashIdx, this.dashIdx, stdDashList);
        case SIZE:
            return getIncrementedIndex(StyleMode.INCREMENT_PREVIOUS, this.sizeIdx, this.sizeIdx, stdSizeList);
        default:
            throw new UnknownTypeError("Unknown style element: " + style);
        }
    }

    /**
     * Works out the index a new series would get for one element under the given mode; with no
     * previous series both copy modes give 0, and SPECIFIED returns specifiedIdx unchanged.
     */
    public static int getStyleIdx(final StyleElement style, final StyleMode mode, final PlotDataSeries previous,
            final int specifiedIdx) {
        switch (mode) {
        case SAME_AS_PREVIOUS:
            if (previous == null) {
                return 0;
            }
            return previous.getStyleIdx(style);
        case INCREMENT_PREVIOUS:
            if (previous == null) {
                return 0;
            }
            return previous.getStyleIdxIncremented(style);
        case SPECIFIED:
            return specifiedIdx;
        default:
            throw new UnknownTypeError("Unknown style element: " + style);
        }
    }

    /**
     * Computes the new index for one element. SAME_AS_PREVIOUS returns previousIndex;
     * INCREMENT_PREVIOUS adds one and wraps to 0 at the list size, e.g. previous 5 on the six
     * dashes gives 0; SPECIFIED or a null mode returns specificIndex. Negative results become 0,
     * but a copied or specified index is not checked against the list size.
     */
    public static int getIncrementedIndex(final StyleMode mode, int previousIndex, int specificIndex,
            final List<?> list) {
        int index;
        if (mode == StyleMode.SAME_AS_PREVIOUS) {
            index = previousIndex;
        } else if (mode == StyleMode.INCREMENT_PREVIOUS) {
            index = previousIndex + 1;
            if (index >= list.size()) {
                return 0;
            }
        } else {
            index = specificIndex;
        }

        if (index < 0) {
            return 0;
        } else {
            return index;
        }
    }

    /**
     * Sets up the marker used for the series.
     *
     * @param color color string
     *
     * @return marker element
     */
    private Marker getMarker(final String color, final NumericColumn<?> colorByCol) {
        // Math.max only guards against negative indices; the list lookups still require the
        // indices to be below the list sizes.
        final Symbol markerSymbol = stdSymbolList.get(Math.max(0, symbolIdx));
        final SymbolType symbolType = stdSymbolTypeList.get(Math.max(0, symbolTypeIdx));

        final Marker.MarkerBuilder builder = Marker.builder().symbol(markerSymbol).size(getMarkerSize());

        final Line border;

        // CLOSED and BORDER fill the marker with the series color or color scale; OPEN and
        // INTERIOR fill it with the type's own fill color and draw the series color as the outline
        // instead.
        if (symbolType == SymbolType.CLOSED || symbolType == SymbolType.BORDER) {
            if (colorByCol == null) {
                builder.color(color);
            } else {
                try {
                    // Each color-scaled marker takes the shared bar position and moves it 0.15 to
                    // the right for the next one.
                    final ColorBar colorBar = ColorBar.builder().x(colorBarPosition).build();
                    colorBarPosition += 0.15;
                    builder.color(colorByCol.asDoubleArray()).colorScale(this.colorscale).colorBar(colorBar);
                } catch (final Exception e) {
                    // If the color column cannot be turned into values, the marker falls back to
                    // the plain series color and only a verbose message is logged.
                    Message.log(Message.Type.VERBOSE, "Couldn't color by column: " + e.getMessage());
                    builder.color(color);
                }
            }

            if (symbolType == SymbolType.BORDER) {
                // The BORDER type always gets a black outline whose width comes from
                // getBorderWidth.
                border = Line.builder().color("black").width(getBorderWidth()).build();
            } else {
                border = null;
            }
        } else // SymbolType.OPEN or INTERIOR
        {
            // fill symbol interior with the symbol type's fill color
            builder.color(symbolType.fillColor);

            final Line.LineBuilder lineBuilder = Line.builder().width(getBorderWidth());
            lineBuilder.color(color);
            border = lineBuilder.build();
        }

        // CLOSED markers get no outline at all; every other type attaches the border built above.
        if (symbolType != SymbolType.CLOSED) {
            builder.line(border);
        }

        return builder.build();
    }

    /**
     * A custom array of length 1 or more overrides only the line width; otherwise the size preset
     * applies, e.g. SMALL gives 2.
     */
    private double getLineWidth() {
        // use user-specified line width if available
        if (this.customSize != null && this.customSize.length > 0) {
            return this.customSize[0];
        }

        return stdSizeList.get(Math.max(0, sizeIdx)).line;
    }

    /**
     * The marker size needs a custom array of at least two entries; otherwise the preset applies,
     * e.g. LARGE gives 12.
     */
    private double getMarkerSize() {
        // use user-specified marker size if available
        if (this.customSize != null && this.customSize.length > 1) {
            return this.customSize[1];
        }

        return stdSizeList.get(Math.max(0, sizeIdx)).marker;
    }

    /**
     * The border width needs a third custom entry; otherwise it is derived from the symbol type
     * and the size preset.
     */
    private double getBorderWidth() {
        // use user-specified border width if available
        if (this.customSize != null && this.customSize.length > 2) {
            return this.customSize[2];
        }

        final SymbolType symbolType = stdSymbolTypeList.get(Math.max(0, symbolTypeIdx));
        return getBorderWidth(symbolType, stdSizeList.get(Math.max(0, this.sizeIdx)));
    }

    /**
     * A black border is thinner than an outline: marker size divided by 6 for BORDER and by 4 for
     * the other types, e.g. LARGE (12) gives 2.0 or 3.0.
     */
    public static double getBorderWidth(final SymbolType symbolType, final Size size) {
        if (symbolType == SymbolType.BORDER) {
            return size.marker / 6.0;
        } else {
            return size.marker / 4.0;
        }
    }

    /**
     * Sets up the line used for plotting the series.
     *
     * @return line element
     */
    private Line getLine(final String color) {
        // The line takes the series color and width; only the dash index is looked up here.
        final Line.Dash linePattern = stdDashList.get(Math.max(0, dashIdx));
        return Line.builder().dash(linePattern).color(color).width(getLineWidth()).build();
    }

    /**
     * Adds this plot data series as a trace to a {@link Figure.FigureBuilder}.
     *
     * @param figureBuilder figure builder to which the series should be added
     * @param plot          plot this data series belongs to
     */
    public void addToFigureBuilder(final Figure.FigureBuilder figureBuilder, final Plot plot) {
        // Split columns are handled in the fixed order type, color, palette, symbol, symbol type,
        // dash, size. Only the first one set is processed here; each child gets null for it and
        // for those before it, so its own recursion handles the next split. Nested splits
        // therefore yield one trace per combination of parts.
        if (this.splitTypeCol != null) {
            // The y-column's data frame is the one split, so every split column must belong to
            // that frame; x, z and the filter are rebound to each part.
            final ArrayList<DataFrame> dataframes = this.yCol.getDataFrame().splitByColumn(this.splitTypeCol);
            PlotDataSeries series = this;
            StyleMode mode = StyleMode.SAME_AS_PREVIOUS;
            // The first child copies this series' plot type (SAME_AS_PREVIOUS from this), and each
            // later child advances from the child before it. With three parts and type LINE the
            // children become LINE, LINE_SYMBOL and BAR; all other elements are SPECIFIED and keep
            // this series' indices.
            for (final DataFrame df : dataframes) {
                series = new PlotDataSeries(new ColumnSelection(df, this.xCol), new ColumnSelection(df, this.yCol),
                        this.zCol == null ? null : new ColumnSelection(df, this.zCol),
                        getSubstitutedName(StyleElement.PLOT_TYPE, df), this.showInLegend, this.yAxisType, this.type,
                        this.colorIdx, this.paletteIdx, this.symbolIdx, this.symbolTypeIdx, this.dashIdx, this.sizeIdx,
                        series, mode, StyleMode.SPECIFIED, StyleMode.SPECIFIED, StyleMode.SPECIFIED,
                        StyleMode.SPECIFIED, StyleMode.SPECIFIED, StyleMode.SPECIFIED, null, this.splitColorCol,
                        this.splitPaletteCol, this.splitSymbolCol, this.splitSymbolTypeCol, this.splitDashCol,
                        this.splitSizeCol, this.filter == null ? null : new ColumnFilter(this.filter).setColumnDataFrame(df),
                        this.colorCol, this.colorscale, this.color, getOpacity(), this.customSize);
                series.addToFigureBuilder(figureBuilder, plot);
                mode = StyleMode.INCREMENT_PREVIOUS;
            }
        } else if (this.splitColorCol != null) {
            final ArrayList<DataFrame> dataframes = this.yCol.getDataFrame().splitByColumn(this.splitColorCol);
            PlotDataSeries series = this;
            StyleMode mode = StyleMode.SAME_AS_PREVIOUS;
            for (final DataFrame df : dataframes) {
                series = new PlotDataSeries(new ColumnSelection(df, this.xCol), new ColumnSelection(df, this.yCol),
                        this.zCol == null ? null : new ColumnSelection(df, this.zCol),
                        getSubstitutedName(StyleElement.COLOR, df), this.showInLegend, this.yAxisType, this.type,
                        this.colorIdx, this.paletteIdx, this.symbolIdx, this.symbolTypeIdx, this.dashIdx, this.sizeIdx,
                        series, StyleMode.SPECIFIED, mode, StyleMode.SPECIFIED, StyleMode.SPECIFIED,
                        StyleMode.SPECIFIED, StyleMode.SPECIFIED, StyleMode.SPECIFIED, null, null, this.splitPaletteCol,
                        this.splitSymbolCol, this.splitSymbolTypeCol, this.splitDashCol, this.splitSizeCol,
                        this.filter == null ? null : new ColumnFilter(this.filter).setColumnDataFrame(df), this.colorCol,
                        this.colorscale, this.color, getOpacity(), this.customSize);
                series.addToFigureBuilder(figureBuilder, plot);
                mode = StyleMode.INCREMENT_PREVIOUS;
            }
        } else if (this.splitPaletteCol != null) {
            final ArrayList<DataFrame> dataframes = this.yCol.getDataFrame().splitByColumn(this.splitPaletteCol);
            PlotDataSeries series = this;
            StyleMode mode = StyleMode.SAME_AS_PREVIOUS;
            for (final DataFrame df : dataframes) {
                series = new PlotDataSeries(new ColumnSelection(df, this.xCol), new ColumnSelection(df, this.yCol),
                        this.zCol == null ? null : new ColumnSelection(df, this.zCol),
                        getSubstitutedName(StyleElement.PALETTE, df), this.showInLegend, this.yAxisType, this.type,
                        this.colorIdx, this.paletteIdx, this.symbolIdx, this.symbolTypeIdx, this.dashIdx, this.sizeIdx,
                        series, StyleMode.SPECIFIED, StyleMode.SPECIFIED, mode, StyleMode.SPECIFIED,
                        StyleMode.SPECIFIED, StyleMode.SPECIFIED, StyleMode.SPECIFIED, null, null, null,
                        this.splitSymbolCol, this.splitSymbolTypeCol, this.splitDashCol, this.splitSizeCol,
                        this.filter == null ? null : new ColumnFilter(this.filter).setColumnDataFrame(df), this.colorCol,
                        this.colorscale, this.color, getOpacity(), this.customSize);
                series.addToFigureBuilder(figureBuilder, plot);
                mode = StyleMode.INCREMENT_PREVIOUS;
            }
        } else if (this.splitSymbolCol != null) {
            final ArrayList<DataFrame> dataframes = this.yCol.getDataFrame().splitByColumn(this.splitSymbolCol);
            PlotDataSeries series = this;
            StyleMode mode = StyleMode.SAME_AS_PREVIOUS;
            for (final DataFrame df : dataframes) {
                series = new PlotDataSeries(new ColumnSelection(df, this.xCol), new ColumnSelection(df, this.yCol),
                        this.zCol == null ? null : new ColumnSelection(df, this.zCol),
                        getSubstitutedName(StyleElement.SYMBOL, df), this.showInLegend, this.yAxisType, this.type,
                        this.colorIdx, this.paletteIdx, this.symbolIdx, this.symbolTypeIdx, this.dashIdx, this.sizeIdx,
                        series, StyleMode.SPECIFIED, StyleMode.SPECIFIED, StyleMode.SPECIFIED, mode,
                        StyleMode.SPECIFIED, StyleMode.SPECIFIED, StyleMode.SPECIFIED, null, null, null, null,
                        this.splitSymbolTypeCol, this.splitDashCol, this.splitSizeCol,
                        this.filter == null ? null : new ColumnFilter(this.filter).setColumnDataFrame(df), this.colorCol,
                        this.colorscale, this.color, getOpacity(), this.customSize);
                series.addToFigureBuilder(figureBuilder, plot);
                mode = StyleMode.INCREMENT_PREVIOUS;
            }
        } else if (this.splitSymbolTypeCol != null) {
            final ArrayList<DataFrame> dataframes = this.yCol.getDataFrame().splitByColumn(this.splitSymbolTypeCol);
            PlotDataSeries series = this;
            StyleMode mode = StyleMode.SAME_AS_PREVIOUS;
            for (final DataFrame df : dataframes) {
                series = new PlotDataSeries(new ColumnSelection(df, this.xCol), new ColumnSelection(df, this.yCol),
                        this.zCol == null ? null : new ColumnSelection(df, this.zCol),
                        getSubstitutedName(StyleElement.SYMBOL_TYPE, df), this.showInLegend, this.yAxisType, this.type,
                        this.colorIdx, this.paletteIdx, this.symbolIdx, this.symbolTypeIdx, this.dashIdx, this.sizeIdx,
                        series, StyleMode.SPECIFIED, StyleMode.SPECIFIED, StyleMode.SPECIFIED, StyleMode.SPECIFIED, mode,
                        StyleMode.SPECIFIED, StyleMode.SPECIFIED, null, null, null, null, null, this.splitDashCol,
                        this.splitSizeCol, this.filter == null ? null : new ColumnFilter(this.filter).setColumnDataFrame(df),
                        this.colorCol, this.colorscale, this.color, getOpacity(), this.customSize);
                series.addToFigureBuilder(figureBuilder, plot);
                mode = StyleMode.INCREMENT_PREVIOUS;
            }
        } else if (this.splitDashCol != null) {
            final ArrayList<DataFrame> dataframes = this.yCol.getDataFrame().splitByColumn(this.splitDashCol);
            PlotDataSeries series = this;
            StyleMode mode = StyleMode.SAME_AS_PREVIOUS;
            for (final DataFrame df : dataframes) {
                series = new PlotDataSeries(new ColumnSelection(df, this.xCol), new ColumnSelection(df, this.yCol),
                        this.zCol == null ? null : new ColumnSelection(df, this.zCol),
                        getSubstitutedName(StyleElement.DASH, df), this.showInLegend, this.yAxisType, this.type,
                        this.colorIdx, this.paletteIdx, this.symbolIdx, this.symbolTypeIdx, this.dashIdx, this.sizeIdx,
                        series, StyleMode.SPECIFIED, StyleMode.SPECIFIED, StyleMode.SPECIFIED, StyleMode.SPECIFIED,
                        StyleMode.SPECIFIED, mode, StyleMode.SPECIFIED, null, null, null, null, null, null,
                        this.splitSizeCol, this.filter == null ? null : new ColumnFilter(this.filter).setColumnDataFrame(df),
                        this.colorCol, this.colorscale, this.color, getOpacity(), this.customSize);
                series.addToFigureBuilder(figureBuilder, plot);
                mode = StyleMode.INCREMENT_PREVIOUS;
            }
        } else if (this.splitSizeCol != null) {
            final ArrayList<DataFrame> dataframes = this.yCol.getDataFrame().splitByColumn(this.splitSizeCol);
            PlotDataSeries series = this;
            StyleMode mode = StyleMode.SAME_AS_PREVIOUS;
            for (final DataFrame df : dataframes) {
                series = new PlotDataSeries(new ColumnSelection(df, this.xCol), new ColumnSelection(df, this.yCol),
                        this.zCol == null ? null : new ColumnSelection(df, this.zCol),
                        getSubstitutedName(StyleElement.SIZE, df), this.showInLegend, this.yAxisType, this.type,
                        this.colorIdx, this.paletteIdx, this.symbolIdx, this.symbolTypeIdx, this.dashIdx, this.sizeIdx,
                        series, StyleMode.SPECIFIED, StyleMode.SPECIFIED, StyleMode.SPECIFIED, StyleMode.SPECIFIED,
                        StyleMode.SPECIFIED, StyleMode.SPECIFIED, mode, null, null, null, null, null, null, null,
                        this.filter == null ? null : new ColumnFilter(this.filter).setColumnDataFrame(df), this.colorCol,
                        this.colorscale, this.color, getOpacity(), this.customSize);
                series.addToFigureBuilder(figureBuilder, plot);
                mode = StyleMode.INCREMENT_PREVIOUS;
            }
        } else {
            try {
                // With no split column left the series becomes one trace; a failure is logged and
                // that trace is skipped so that the remaining series still reach the figure.
                figureBuilder.addTraces(buildTrace(plot));
            } catch (final Exception e) {
                Message.logError(e, "Couldn't add trace to plot data series " + this.name + ".");
            }
        }
    }

    /**
     * Builds a plot trace from the data series.
     *
     * @return plot trace
     * @throws ColumnException if the x or y column is not set or the data column cannot be accessed, e.g. if the column
     *                         does not exist or the x or y column are missing or not compatible
     */
    private Trace buildTrace(final Plot plot) throws ColumnException {
        // Both x and y selections are required; z, color column and filter are optional.
        if ((this.xCol == null) || (this.yCol == null)) {
            throw new ColumnException("Cannot build trace: X or Y column not set!");
        }
        final ColumnMetaData xColMetaData = this.xCol.getColumn();
        final ColumnMetaData yColMetaData = this.yCol.getColumn();

        if (xColMetaData == null || yColMetaData == null) {
            throw new ColumnException("Cannot build trace: Could not select X or Y column!");
        }

        // The x data is converted into the unit found for the plot's first series' x-column on the
        // x-axis, so that every series shares the same x unit; y uses the first y-column of this
        // series' axis.
        Column<?> xData = getColumnData(xColMetaData, plot.getDataSeries(0).getXColumn(), plot.getxAxis());
        Column<?> yData = getColumnData(yColMetaData, plot.getFirstYColumn(this.yAxisType), plot.getyAxis(this.yAxisType));
        Column<?> zData = null;
        NumericColumn<?> colorData = null;

        if (this.zCol != null && this.zCol.getColumn() != null) {
            // The z-column is read only if its selection resolves to a column; otherwise zData
            // stays null.
            zData = getColumnData(this.zCol.getColumn(), plot.getFirstZColumn(), plot.getxAxis());
        }

        if (this.colorCol != null && this.colorCol.getColumn() != null) {
            colorData = this.colorCol.getColumn().getNumColumn();
        }

        // The filter runs before thinning, so speed mode reduces the already filtered rows; the
        // same selection is applied to every column so that rows stay aligned.
        final Selection rowSelection = getFilterSelection();
        if (rowSelection != null) {
            xData = xData.where(rowSelection);
            yData = yData.where(rowSelection);
            if (zData != null) {
                zData = zData.where(rowSelection);
            }
            if (colorData != null) {
                colorData = colorData.where(rowSelection);
            }
        }

        // speed mode: reduce data size
        final int nRows = yData.size();
        if (plot.isSpeedMode() && Settings.enablePlotSpeedMode && nRows > Settings.speedModeTraceLimit) {
            // The step is the row count divided by the target size, rounded down, e.g. 10000 rows
            // with a target of 1000 gives 10.
            final int increment = Math.floorDiv(nRows, Settings.speedModeReducedSize);
            final Selection reducedSelection = Selection
                    .with(Utils.createIntArray(Settings.speedModeReducedSize, increment, true));
            xData = xData.where(reducedSelection);
            yData = yData.where(reducedSelection);
            if (zData != null) {
                zData = zData.where(reducedSelection);
            }
            if (colorData != null) {
                colorData = colorData.where(reducedSelection);
            }
        }

        // create trace
        final String color = getColor().toLowerCase();
        if (this.type == PlotType.BAR) {
            // Bars use x as string categories and y as numbers; the plot type's 2D and 3D modes
            // are not read for BAR.
            return BarTrace.builder(ColumnMetaData.getStringColumn(xData), ColumnMetaData.getNumColumn(yData))
                    .name(yColMetaData.getSubstitutedString(this.name)).orientation(BarTrace.Orientation.VERTICAL)
                    .marker(getMarker(color, colorData)).opacity(getOpacity()).yAxis(this.yAxisType).build();
        } else {
            // Any z-selection makes a 3D trace; it gets marker and line for every type and sets
            // neither a y-axis nor legend visibility.
            if (this.zCol != null) {
                return Scatter3DTrace.builder(ColumnMetaData.getNumColumn(xData), ColumnMetaData.getNumColumn(yData),
                        ColumnMetaData.getNumColumn(zData)).name(yColMetaData.getSubstitutedString(this.name))
                        .mode(this.type.mode3d).marker(getMarker(color, colorData)).line(getLine(color))
                        .opacity(getOpacity()).build();
            } else {
                final ScatterTrace.ScatterBuilder builder = ScatterTrace.builder(xData, yData)
                        .name(yColMetaData.getSubstitutedString(this.name)).mode(this.type.mode2d).opacity(getOpacity())
                        .yAxis(this.yAxisType);

                // Markers only for types that draw symbols, so a pure LINE trace carries no marker
                // settings.
                if ((this.type == PlotType.SCATTER) || (this.type == PlotType.LINE_SYMBOL)) {
                    builder.marker(getMarker(color, colorData));
                }
                // Map plots return before the line and legend settings below are applied.
                if (plot.isMap()) {
                    return ScatterMapTrace.build(builder);
                }

                if ((this.type == PlotType.LINE) || (this.type == PlotType.LINE_SYMBOL)) {
                    builder.line(getLine(color));
                }
                // The legend flag is set only on this 2D path; bar, 3D and map traces keep the
                // library default.
                builder.showLegend(this.showInLegend);
                return builder.build();
            }
        }
    }

    /**
     * Returns a column for the to-be-shown data from a column. If there is a {@link Unit} defined the column is
     * converted to that unit.
     *
     * @param dataColumn data column
     * @param unitColumn unit column
     * @param axis       the axis whose unit may apply
     * @return column containing the data in the unit of the plot axis
     */
    private Column<?> getColumnData(final ColumnMetaData dataColumn, final ColumnMetaData unitColumn,
            final PlotAxis axis) {
        // The unit is looked up for the reference column on the axis, not for the data column;
        // when the axis yields no unit, or the data is not numeric, the column is returned
        // unconverted.
        final Unit unit = axis.getUnit(unitColumn);

        if (dataColumn.isNumeric() && (unit != null)) {
            final Unit temporaryUnit = unit;
            Message.log(Message.Type.VERBOSE, "Recalculating plot trace unit to " + temporaryUnit.print());
            // The data column is converted into the axis unit and the converted column's data is
            // returned.
            final ColumnMetaData convertedColumn = dataColumn.convertUnit(unit, false, true);
            return convertedColumn.getColumn();
        } else {
            return dataColumn.getColumn();
        }
    }

    /**
     * Returns a selection which points to the rows in the column accepted by the filter. If there is no filter set,
     * returns {@code null}.
     *
     * @return selection of rows
     */
    private Selection getFilterSelection() {
        // No filter means no row selection, which buildTrace and getNumDataPoints read as all
        // rows.
        if (this.filter == null) {
            return null;
        }

        try {
            // A failing filter is logged at verbose level and treated as no filter, so the series
            // is drawn unfiltered instead of being dropped.
            return this.filter.getFilterSelection();
        } catch (final Exception e) {
            Message.logError(Message.Type.VERBOSE, e, "Couldn't apply column filter.");
            return null;
        }
    }

    /**
     * Returns an array of colors based on which the series color is chosen. The array is chosen by a color palette
     * index.
     *
     * @return color array
     */
    public List<String> getColorPalette() {
        // Negative indices select the full color list at 0; the upper bound is not checked.
        return stdPaletteList.get(Math.max(0, this.paletteIdx));
    }

    public String getRawColorString() {
        return this.color;
    }

    /**
     * Returns the color of the series. If {@code PlotDataSeries.color} is not {@code null} this color is returned,
     * otherwise the color which the color palette brings up at {@code PlotDataSeries.colorIdx}.
     *
     * @return color string
     */
    public String getColor() {
        // An explicit color always wins over the palette; colorIdx is used only when it is null.
        if (this.color != null) {
            return this.color;
        } else {
            final List<String> palette = getColorPalette();
            // Reading has a side effect: an out-of-range index is reset to 0 and stays 0, e.g.
            // colorIdx 10 with an 8-color palette becomes 0.
            if (this.colorIdx < 0 || this.colorIdx >= palette.size()) {
                this.colorIdx = 0;
            }
            return palette.get(this.colorIdx);
        }
    }

    /**
     * Overrides the currently selected color with a new one.
     *
     * @param color color string which overrides the color palette selection
     */
    public void setColor(final String color) {
        this.color = color;
    }

    public double getOpacity() {
        // A stored 0.0, the field's Java default, reads as fully opaque; setOpacity never stores
        // 0.0 itself.
        if (this.opacity == 0.0) {
            return 1.0;
        } else {
            return this.opacity;
        }
    }

    public void setOpacity(final double opacity) {
        // Clamped into [0.01, 1.0]: 1.5 becomes 1.0, while 0 and -3 become 0.01.
        this.opacity = Math.max(0.01, Math.min(opacity, 1.0));
    }

    public double[] getCustomSize() {
        return this.customSize;
    }

    public void setCustomSize(final double[] customSize) {
        // The array is cloned so that later changes to the caller's array do not reach this
        // series.
        if (customSize == null) {
            this.customSize = null;
        } else {
            this.customSize = customSize.clone();
        }
    }

    public void setIncrementCustomSize(final double[] previousSize) {
        if (previousSize != null) {
            this.customSize = previousSize.clone();
            for (int i = 0; i < this.customSize.length; i++) {
                this.customSize[i] *= PlotDataSeries.Size.customIncrementFactor;
                if (this.customSize[i] > PlotDataSeries.Size.customIncrementMax) {
                    this.customSize = new double[] { Size.SMALLEST.line, Size.SMALLEST.marker,
                            getBorderWidth(stdSymbolTypeList.get(Math.max(0, symbolTypeIdx)), Size.SMALLEST) };
                    return;
                }
            }
        } else {
            // Without a previous custom size this series falls back to its size preset.
            this.customSize = null;
        }
    }

    /**
     * Rebinds every selection this series holds to one data frame. setDataFrame, selectByName,
     * updateColumnName and addAllTables cover the same set of selections, so a new column field
     * has to be added to all four.
     */
    public void setDataFrame(final DataFrame df) {
        if (this.xCol != null) {
            this.xCol.setDataFrame(df);
        }
        if (this.yCol != null) {
            this.yCol.setDataFrame(df);
        }
        if (this.zCol != null) {
            this.zCol.setDataFrame(df);
        }
        if (this.splitTypeCol != null) {
            this.splitTypeCol.setDataFrame(df);
        }
        if (this.splitColorCol != null) {
            this.splitColorCol.setDataFrame(df);
        }
        if (this.splitPaletteCol != null) {
            this.splitPaletteCol.setDataFrame(df);
        }
        if (this.splitSymbolCol != null) {
            this.splitSymbolCol.setDataFrame(df);
        }
        if (this.splitSymbolTypeCol != null) {
            this.splitSymbolTypeCol.setDataFrame(df);
        }
        if (this.splitDashCol != null) {
            this.splitDashCol.setDataFrame(df);
        }
        if (this.splitSizeCol != null) {
            this.splitSizeCol.setDataFrame(df);
        }
        if (this.filter != null && this.filter.getColumn() != null) {
            this.filter.getColumn().setDataFrame(df);
        }
        if (this.colorCol != null) {
            this.colorCol.setDataFrame(df);
        }
    }

    /**
     * Switches every held selection, including the filter's column and the color column, to
     * name-based selection.
     */
    public void selectByName() {
        if (this.xCol != null) {
            this.xCol.changeSelectionMode(ColumnSelection.SelectionMode.NAME);
        }
        if (this.yCol != null) {
            this.yCol.changeSelectionMode(ColumnSelection.SelectionMode.NAME);
        }
        if (this.zCol != null) {
            this.zCol.changeSelectionMode(ColumnSelection.SelectionMode.NAME);
        }
        if (this.splitTypeCol != null) {
            this.splitTypeCol.changeSelectionMode(ColumnSelection.SelectionMode.NAME);
        }
        if (this.splitColorCol != null) {
            this.splitColorCol.changeSelectionMode(ColumnSelection.SelectionMode.NAME);
        }
        if (this.splitPaletteCol != null) {
            this.splitPaletteCol.changeSelectionMode(ColumnSelection.SelectionMode.NAME);
        }
        if (this.splitSymbolCol != null) {
            this.splitSymbolCol.changeSelectionMode(ColumnSelection.SelectionMode.NAME);
        }
        if (this.splitSymbolTypeCol != null) {
            this.splitSymbolTypeCol.changeSelectionMode(ColumnSelection.SelectionMode.NAME);
        }
        if (this.splitDashCol != null) {
            this.splitDashCol.changeSelectionMode(ColumnSelection.SelectionMode.NAME);
        }
        if (this.splitSizeCol != null) {
            this.splitSizeCol.changeSelectionMode(ColumnSelection.SelectionMode.NAME);
        }
        if (this.filter != null && this.filter.getColumn() != null) {
            this.filter.getColumn().changeSelectionMode(ColumnSelection.SelectionMode.NAME);
        }
        if (this.colorCol != null) {
            this.colorCol.changeSelectionMode(ColumnSelection.SelectionMode.NAME);
        }
    }

    /**
     * Passes the rename to every held selection; each selection decides whether the old name
     * concerns it.
     */
    public void updateColumnName(final String oldColumnName, final String newColumnName) {
        if (this.xCol != null) {
            this.xCol.updateColumnName(oldColumnName, newColumnName);
        }
        if (this.yCol != null) {
            this.yCol.updateColumnName(oldColumnName, newColumnName);
        }
        if (this.zCol != null) {
            this.zCol.updateColumnName(oldColumnName, newColumnName);
        }
        if (this.splitTypeCol != null) {
            this.splitTypeCol.updateColumnName(oldColumnName, newColumnName);
        }
        if (this.splitColorCol != null) {
            this.splitColorCol.updateColumnName(oldColumnName, newColumnName);
        }
        if (this.splitPaletteCol != null) {
            this.splitPaletteCol.updateColumnName(oldColumnName, newColumnName);
        }
        if (this.splitSymbolCol != null) {
            this.splitSymbolCol.updateColumnName(oldColumnName, newColumnName);
        }
        if (this.splitSymbolTypeCol != null) {
            this.splitSymbolTypeCol.updateColumnName(oldColumnName, newColumnName);
        }
        if (this.splitDashCol != null) {
            this.splitDashCol.updateColumnName(oldColumnName, newColumnName);
        }
        if (this.splitSizeCol != null) {
            this.splitSizeCol.updateColumnName(oldColumnName, newColumnName);
        }
        if (this.filter != null && this.filter.getColumn() != null) {
            this.filter.getColumn().updateColumnName(oldColumnName, newColumnName);
        }
        if (this.colorCol != null) {
            this.colorCol.updateColumnName(oldColumnName, newColumnName);
        }
    }

    /**
     * Builds one "column-name token " fragment per split column in the fixed element order, e.g. a
     * color split on a column named "Batch" gives "Batch %CL " with a trailing space. Each set
     * split selection must resolve to a column.
     */
    public String createNameSuggestionFromSplitColumns() {
        final StringBuilder name = new StringBuilder();
        if (this.splitTypeCol != null) {
            name.append(this.splitTypeCol.getColumn().getName() + " " + StyleElement.PLOT_TYPE.magicString + " ");
        }
        if (this.splitColorCol != null) {
            name.append(this.splitColorCol.getColumn().getName() + " " + StyleElement.COLOR.magicString + " ");
        }
        if (this.splitPaletteCol != null) {
            name.append(this.splitPaletteCol.getColumn().getName() + " " + StyleElement.PALETTE.magicString + " ");
        }
        if (this.splitSymbolCol != null) {
            name.append(this.splitSymbolCol.getColumn().getName() + " " + StyleElement.SYMBOL.magicString + " ");
        }
        if (this.splitSymbolTypeCol != null) {
            name.append(this.splitSymbolTypeCol.getColumn().getName() + " " + StyleElement.SYMBOL_TYPE.magicString + " ");
        }
        if (this.splitDashCol != null) {
            name.append(this.splitDashCol.getColumn().getName() + " " + StyleElement.DASH.magicString + " ");
        }
        if (this.splitSizeCol != null) {
            name.append(this.splitSizeCol.getColumn().getName() + " " + StyleElement.SIZE.magicString + " ");
        }

        return name.toString();
    }

    protected String getSubstitutedName(final StyleElement styleToSubstitute, final DataFrame df) {
        try {
            // The split column is looked up by name in the part's data frame; the value in the
            // part's first row stands for the whole part.
            final ColumnMetaData columnInDF = df
                    .getColumn(getSplitColumn(styleToSubstitute).getColumn().getName());

            // Matches the element's token followed by a bracketed, semicolon-separated list such
            // as "%CL-[low;high]"; the list lets a numeric part value pick a label instead of
            // being printed.
            final Pattern pattern = Pattern.compile(styleToSubstitute.magicString + "-\\[(?<arg>[^\\]]+)\\]");
            final Matcher matcher = pattern.matcher(this.name);
            final String substituteString;
            final String substituteWith;
            // With a list, the part value selects an entry, e.g. "Run %CL-[low;high]" with value 1
            // becomes "Run high". Without one, the bare token is replaced by the value as text,
            // e.g. "Run %CL" with "A" gives "Run A". String.replace replaces every occurrence of
            // the matched text.
            if (matcher.find()) {
                substituteString = matcher.group();
                substituteWith = getNameSubstituteFromArray(matcher.group("arg"), columnInDF);
            } else {
                substituteString = styleToSubstitute.magicString;
                substituteWith = columnInDF.getElementValueString(0);
            }
            Message.log(Message.Type.VERBOSE,
                    "Substitute: \"" + substituteString + "\" with: \"" + substituteWith + "\"");
            return this.name.replace(substituteString, substituteWith);

        } catch (final Exception e) {
            // Any lookup or index error is logged and the unsubstituted name is returned, so the
            // trace still gets a name.
            Message.logError(e, "Not possible to create substituted name from split column.");
            return this.name;
        }
    }

    private static String getNameSubstituteFromArray(final String arrayString, final ColumnMetaData column) {
        final String[] names = arrayString.split(";");
        // The value is truncated to int, so 1.9 selects entry 1; it must be between 0 and the
        // entry count minus one.
        final int index = (int) column.getElementValue(0);
        return names[index];
    }

    /**
     * The returned filter is the stored instance, so changes to it affect this series directly.
     */
    public ColumnFilter getFilter() {
        return this.filter;
    }

    public void setFilter(final ColumnFilter f) {
        this.filter = f;
    }

    public ColumnSelection getColorCol() {
        return this.colorCol;
    }

    public void setColorCol(final ColumnSelection colorCol) {
        this.colorCol = colorCol;
    }

    public Marker.Palette getColorscale() {
        return this.colorscale;
    }

    public void setColorscale(final Marker.Palette colorscale) {
        this.colorscale = colorscale;
    }

    public boolean showInLegend() {
        return this.showInLegend;
    }

    public void setShowInLegend(final boolean showInLegend) {
        this.showInLegend = showInLegend;
    }

    /**
     * With a filter, the count is the number of selected rows; otherwise the y-column's
     * non-missing elements are counted.
     */
    public int getNumDataPoints() {
        if (this.yCol == null) {
            return 0;
        }
        final ColumnMetaData column = this.yCol.getColumn();
        if (column == null) {
            return 0;
        }

        final Selection selection = getFilterSelection();
        if (selection != null) {
            return selection.size();
        }

        return column.getNumNonMissingElements();
    }

    /**
     * Creates an empty z-selection on first use and keeps it, so that later calls return the same
     * instance.
     */
    public ColumnSelection getOrCreateZColumnSelection() {
        if (this.zCol == null) {
            this.zCol = new ColumnSelection();
        }
        return this.zCol;
    }

    /**
     * Collects the data frames behind every held selection into dfs; addToArrayList decides how
     * repeated frames are handled.
     */
    public void addAllTables(final ArrayList<DataFrame> dfs) {
        if (this.xCol != null && this.xCol.getDataFrame() != null) {
            this.xCol.getDataFrame().addToArrayList(dfs, false, true);
        }
        if (this.yCol != null && this.yCol.getDataFrame() != null) {
            this.yCol.getDataFrame().addToArrayList(dfs, false, true);
        }
        if (this.zCol != null && this.zCol.getDataFrame() != null) {
            this.zCol.getDataFrame().addToArrayList(dfs, false, true);
        }
        if (this.splitTypeCol != null && this.splitTypeCol.getDataFrame() != null) {
            this.splitTypeCol.getDataFrame().addToArrayList(dfs, false, true);
        }
        if (this.splitColorCol != null && this.splitColorCol.getDataFrame() != null) {
            this.splitColorCol.getDataFrame().addToArrayList(dfs, false, true);
        }
        if (this.splitPaletteCol != null && this.splitPaletteCol.getDataFrame() != null) {
            this.splitPaletteCol.getDataFrame().addToArrayList(dfs, false, true);
        }
        if (this.splitSymbolCol != null && this.splitSymbolCol.getDataFrame() != null) {
            this.splitSymbolCol.getDataFrame().addToArrayList(dfs, false, true);
        }
        if (this.splitSymbolTypeCol != null && this.splitSymbolTypeCol.getDataFrame() != null) {
            this.splitSymbolTypeCol.getDataFrame().addToArrayList(dfs, false, true);
        }
        if (this.splitDashCol != null && this.splitDashCol.getDataFrame() != null) {
            this.splitDashCol.getDataFrame().addToArrayList(dfs, false, true);
        }
        if (this.splitSizeCol != null && this.splitSizeCol.getDataFrame() != null) {
            this.splitSizeCol.getDataFrame().addToArrayList(dfs, false, true);
        }

        if (this.filter != null && this.filter.getColumn() != null
                && this.filter.getColumn().getDataFrame() != null) {
            this.filter.getColumn().getDataFrame().addToArrayList(dfs, false, true);
        }
        if (this.colorCol != null && this.colorCol.getDataFrame() != null) {
            this.colorCol.getDataFrame().addToArrayList(dfs, false, true);
        }
    }

    public enum PlotType {
        /**
         * Declaration order is the cycling order for incremented plot types and the meaning of
         * PLOT_TYPE indices. BAR has no 2D or 3D scatter mode because buildTrace builds a bar
         * trace for it instead.
         */
        SCATTER("Scatter", ScatterTrace.Mode.MARKERS, Scatter3DTrace.Mode.MARKERS), LINE("Line",
                ScatterTrace.Mode.LINE,
                Scatter3DTrace.Mode.LINE), LINE_SYMBOL("Line + Symbols", ScatterTrace.Mode.LINE_AND_MARKERS,
                        Scatter3DTrace.Mode.LINE_AND_MARKERS), BAR("Bar", null, null);

        /**
         * Shown text, returned by toString.
         */
        public String name;
        public ScatterTrace.Mode mode2d;
        public Scatter3DTrace.Mode mode3d;

        PlotType(final String name, final ScatterTrace.Mode mode2d, final Scatter3DTrace.Mode mode3d) {
            this.name = name;
            this.mode2d = mode2d;
            this.mode3d = mode3d;
        }

        @Override
        public String toString() {
            return this.name;
        }

    }

    public enum SymbolType {
        /**
         * getMarker reads fillColor only for OPEN and INTERIOR; CLOSED and BORDER are filled with
         * the series color.
         */
        CLOSED("Closed", ""), OPEN("Open", "white"), BORDER("Black border", ""), INTERIOR("Black interior", "black");

        public String name;
        public String fillColor;

        SymbolType(final String name, final String fillColor) {
            this.name = name;
            this.fillColor = fillColor;
        }

        @Override
        public String toString() {
            return this.name;
        }
    }

    public enum Size {
        SMALLEST("Smallest", 1, 4), SMALL("Small", 2, 8), LARGE("Large", 4, 12), LARGEST("Largest", 6, 16);

        public String name;
        public double line;
        public double marker;

        /**
         * Used by setIncrementCustomSize: each chained step multiplies custom sizes by 1.5, and
         * any value above 100 restarts the array at the SMALLEST preset.
         */
        private static final double customIncrementFactor = 1.5;
        private static final double customIncrementMax = 100;

        Size(final String name, final double line, final double marker) {
            this.name = name;
            this.line = line;
            this.marker = marker;
        }

        @Override
        public String toString() {
            return this.name;
        }

    }

    /**
     * SAME_AS_PREVIOUS copies, INCREMENT_PREVIOUS advances by one with wrap-around, and SPECIFIED
     * keeps this series' own value.
     */
    public enum StyleMode {
        SAME_AS_PREVIOUS, INCREMENT_PREVIOUS, SPECIFIED
    }

    public enum StyleElement {
        /**
         * The second value is the token placed in series names; getSubstitutedName replaces it
         * with the split part's value, and createNameSuggestionFromSplitColumns inserts it after
         * the split column's name.
         */
        PLOT_TYPE("Plot type", "%PT"), COLOR("Color", "%CL"), PALETTE("Color palette", "%CP"),
        SYMBOL("Marker style", "%MS"), SYMBOL_TYPE("Marker type", "%MT"), DASH("Line style", "%LS"),
        SIZE("Size", "%SZ");

        public String name;
        public String magicString;

        /**
         * The token also becomes a regular expression prefix in getSubstitutedName, so it must not
         * contain regex metacharacters.
         */
        StyleElement(final String name, final String magicString) {
            this.name = name;
            this.magicString = magicString;
        }
    }

}
