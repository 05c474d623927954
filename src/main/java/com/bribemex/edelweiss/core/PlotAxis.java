package com.bribemex.edelweiss.core;

import com.bribemex.edelweiss.exception.MathsException;
import com.bribemex.edelweiss.exception.UnknownTypeError;

import java.io.Serializable;

import tech.tablesaw.plotly.components.Axis;
import tech.tablesaw.plotly.components.Axis.AxisBuilder;
import tech.tablesaw.plotly.components.Axis.ScaleAnchor;
import tech.tablesaw.plotly.components.Axis.Side;
import tech.tablesaw.plotly.components.Font;
import tech.tablesaw.plotly.components.Font.FontBuilder;
import tech.tablesaw.plotly.components.TickSettings;
import tech.tablesaw.plotly.components.TickSettings.Mirror;
import tech.tablesaw.plotly.components.TickSettings.TickMode;
import tech.tablesaw.plotly.components.TickSettings.TickPlacement;
import tech.tablesaw.plotly.components.TickSettings.TickSettingsBuilder;
import tech.tablesaw.plotly.traces.ScatterTrace;

/**
 * Axis settings for one plot axis, kept as plain fields and turned into a Tablesaw plotly Axis by
 * buildAxis. The title may hold substitution symbols such as %QY, %US and %NM.
 */
public class PlotAxis implements Serializable
{
   
   private static final long serialVersionUID = 5557355916064226950L;
   
   private String title;
   private boolean yAxis;
   private boolean secondaryAxis;
   private boolean colorByTrace;
   private boolean autoTicks;
   private boolean insideTicks;
   private boolean logScale;
   private boolean autoScale;
   private boolean reversedScale;
   private boolean gridLines;
   private boolean zeroLine;
   private String scaleMin;
   private String scaleMax;
   private String tickPositions;
   private String tickFormat;
   private Axis.ScaleAnchor scaleAnchor;
   private double scaleRatio;
   private UnitMode unitMode;
   private Unit customUnit;
   
   private Font titleFont;
   private Font tickFont;
   private FontBuilder titleFontBuilder;
   private FontBuilder tickFontBuilder;
   
   public static final FontBuilder defaultTitleFont = Font.builder().size(20);
   public static final FontBuilder defaultTickFont = Font.builder().size(18);
   
   public PlotAxis(boolean yAxis, boolean secondaryAxis)
   {
      // Defaults: auto scale and auto ticks, inside ticks, zero line on, grid off, no anchor,
      // ratio 1. Colouring by trace is on only for a secondary Y axis.
      this("%QY (%US)", yAxis, secondaryAxis, yAxis && secondaryAxis, false, true,
         false, false, true, true, true, "", "", "", "",
         ScaleAnchor.NONE, 1, UnitMode.TRACE, null,
         defaultTitleFont, defaultTickFont);
   }
   
   /**
    * Values are stored as given. scaleRatio does not get the at-least-1 check that setScaleRatio
    * applies. A null font builder leaves that font to be created on first use.
    */
   public PlotAxis(String title, boolean yAxis, boolean secondaryAxis, boolean colorByTrace, boolean logScale, boolean autoScale,
         boolean reversedScale, boolean gridLines, boolean zeroLine, boolean autoTicks, boolean insideTicks, String scaleMin, String scaleMax,
         String tickPositions, String tickFormat, ScaleAnchor scaleAnchor, double scaleRatio, UnitMode unitMode, Unit customUnit,
         FontBuilder titleFontBuilder, FontBuilder tickFontBuilder)
   {
      this.title = title;
      this.yAxis = yAxis;
      this.secondaryAxis = secondaryAxis;
      this.colorByTrace = colorByTrace;
      this.logScale = logScale;
      this.autoScale = autoScale;
      this.reversedScale = reversedScale;
      this.gridLines = gridLines;
      this.zeroLine = zeroLine;
      this.autoTicks = autoTicks;
      this.insideTicks = insideTicks;
      this.scaleMin = scaleMin;
      this.scaleMax = scaleMax;
      this.tickPositions = tickPositions;
      this.tickFormat = tickFormat;
      this.scaleAnchor = scaleAnchor;
      this.scaleRatio = scaleRatio;
      this.unitMode = unitMode;
      this.customUnit = customUnit;
      setTitleFont(titleFontBuilder);
      setTickFont(tickFontBuilder);
   }
   
   public PlotAxis(PlotAxis that)
   {
      copyFrom(that);
   }

   /**
    * Overwrites every setting of this axis with those of that.
    */
   public void copyFrom(PlotAxis that)
   {
      this.title = that.title;
      this.yAxis = that.yAxis;
      this.secondaryAxis = that.secondaryAxis;
      this.colorByTrace = that.colorByTrace;
      this.logScale = that.logScale;
      this.autoScale = that.autoScale;
      this.reversedScale = that.reversedScale;
      this.gridLines = that.gridLines;
      this.zeroLine = that.zeroLine;
      this.autoTicks = that.autoTicks;
      this.insideTicks = that.insideTicks;
      this.scaleMin = that.scaleMin;
      this.scaleMax = that.scaleMax;
      this.tickPositions = that.tickPositions;
      this.tickFormat = that.tickFormat;
      this.scaleAnchor = that.scaleAnchor;
      this.scaleRatio = that.scaleRatio;
      // The getter is used so that a null mode in that becomes TRACE, both here and in that.
      this.unitMode = that.getUnitMode();
      this.customUnit = that.customUnit;
      // A null builder in that leaves this axis with its previous builder, or with none in the
      // copy constructor.
      setTitleFont(that.titleFontBuilder);
      setTickFont(that.tickFontBuilder);
   }
   
   public void tryToSetTitleFromColumn(ColumnMetaData column)
   {
      // A column without a quantity gets its name. A unity unit drops the bracketed unit, so no
      // empty "()" is shown.
      if (!column.hasQuantity())
         setTitle("%NM");
      else if (column.getUnit().isUnity())
         setTitle("%QY");
      else
         setTitle("%QY (%US)");
   }
   
   /**
    * Gets the title, checking for substitution symbols
    *
    * @return String title
    */
   public String getTitle(ColumnMetaData column)
   {
      // The custom unit substitutes first, so any symbol it replaces is gone before the column
      // substitutes. With a null column, only the custom unit substitution is applied.
      String substituted = title;
      if (getUnitMode() == UnitMode.CUSTOM && customUnit != null)
         substituted = customUnit.getSubstitutedString(substituted);
      if (column == null)
         return substituted;
      return column.getSubstitutedString(substituted);
   }
   
   /**
    * Gets the raw title, without substituting units or quantity name
    *
    * @return String title
    */
   public String getRawTitle()
   {
      return title;
   }
   
   /**
    * Sets the axis title
    *
    * @param title String to be the title, with optional substitution
    */
   public void setTitle(String title)
   {
      this.title = title;
   }
   
   /**
    * Returns current scale mode on the axis
    *
    * @return boolean true if logarithmic scale, false if linear
    */
   public boolean isLog()
   {
      return logScale;
   }
   
   /**
    * Sets the mode of the axis scale
    *
    * @param logScale true for logarithmic, false for linear
    */
   public void setLogScale(boolean logScale)
   {
      this.logScale = logScale;
   }
   
   /**
    * Gets the enumerated axis type
    *
    * @return Axis.Type enumerated value
    */
   private Axis.Type getScaleType()
   {
      return logScale ? Axis.Type.LOG : Axis.Type.DEFAULT;
   }

   /**
    * Reversal only takes effect with auto scaling. For example, autoScale false with reversedScale
    * true still gives FALSE, and the manual range alone sets the direction.
    */
   private Axis.AutoRange getAutoRangeMode()
   {
      return autoScale ? (reversedScale ? Axis.AutoRange.REVERSED : Axis.AutoRange.TRUE) : Axis.AutoRange.FALSE;
   }
   
   /**
    * Manual ticks use ARRAY mode, taking their positions from tickPositions in buildAxis.
    */
   private TickMode getTickMode()
   {
      return autoTicks ? TickMode.AUTO : TickMode.ARRAY;
   }
   
   /**
    * Checks for visible grid
    *
    * @return boolean true if grid is visible, false if not visible
    */
   public boolean showsGrid()
   {
      return gridLines;
   }
   
   /**
    * Sets the visibility of the axis grid
    *
    * @param grid boolean true for visible, false for not visible
    */
   public void setShowGrid(boolean grid)
   {
      this.gridLines = grid;
   }
   
   /**
    * Check for reversed axis flag
    *
    * @return boolean true if reversed, false if not
    */
   public boolean isReversed()
   {
      return reversedScale;
   }
   
   /**
    * Sets the flag for axis to be reversed
    *
    * @param reversed boolean to make true for reverse, false for normal direction
    */
   public void setReversed(boolean reversed)
   {
      this.reversedScale = reversed;
   }
   
   /**
    * Returns a boolean to indicate whether this axis should be given a zero line or not.
    */
   public boolean showsZeroLine()
   {
      return zeroLine;
   }
   
   /**
    * Sets whether the axis has a zero line
    *
    * @param zeroLine set to true to show zero line, false to not
    */
   public void setShowZeroLine(boolean zeroLine)
   {
      this.zeroLine = zeroLine;
   }
   
   /**
    * Returns a flag that this is a secondary axis.
    */
   public boolean isSecondaryAxis()
   {
      return secondaryAxis;
   }
   
   /**
    * Returns a flag that this is the Y axis.
    *
    * @return boolean flag is this is the Y axis (could be secondary too)
    */
   public boolean isYaxis()
   {
      return yAxis;
   }
   
   /**
    * Returns a flag that this is a Z axis.
    *
    * @return boolean flag is this is a Z axis
    */
   public boolean isZaxis()
   {
      // A Z axis is marked by secondaryAxis being true while yAxis is false.
      if (!yAxis && secondaryAxis)
         return true;
      return false;
   }
   
   /**
    * Returns a boolean to indicate whether this axis should be coloured by traces or not.
    *
    * @return true if this axis should be coloured by each trace, false if not
    */
   public boolean isColorByTrace()
   {
      return colorByTrace;
   }
   
   /**
    * Sets the coloured-by-trace flag for the axis
    *
    * @param colorByTrace true for coloured by trace
    */
   public void setColorByTrace(boolean colorByTrace)
   {
      this.colorByTrace = colorByTrace;
   }
   
   /**
    * Gets the scale anchor for this axis
    *
    * @return Axis.ScaleAnchor enumerated type
    */
   public ScaleAnchor getScaleAnchor()
   {
      return scaleAnchor;
   }
   
   /**
    * Sets the scale anchor for this axis
    *
    * @param scaleAnchor Axis.ScaleAnchor enumerated type, including NONE
    */
   public void setScaleAnchor(ScaleAnchor scaleAnchor)
   {
      this.scaleAnchor = scaleAnchor;
   }
   
   /**
    * Gets ratio of this axis' scale to the anchoring axis
    *
    * @return double ratio
    */
   public double getScaleRatio()
   {
      return scaleRatio;
   }
   
   /**
    * Sets the ratio of the scale to the anchor axis
    *
    * @param scaleRatio value for ratio, at least 1
    * @throws MathsException if scale ratio is less than 1.
    */
   public void setScaleRatio(double scaleRatio) throws MathsException
   {
      // For example, 0.5 is rejected and the stored ratio is kept, while 1 is accepted.
      if (scaleRatio < 1)
         throw new MathsException("Scale ratio cannot be less than 1.");
      this.scaleRatio = scaleRatio;
   }
   
   /**
    * Gets font info for axis title font
    *
    * @return FontBuilder font info
    */
   public FontBuilder getTitleFont()
   {
      // The builder is created on first request and then reused. It comes from titleFont if one is
      // set, otherwise from the default title font.
      if (titleFontBuilder == null)
      {
         if (titleFont == null)
            titleFontBuilder = Font.builder(defaultTitleFont);
         else
            titleFontBuilder = Font.builder().family(titleFont.getFontFamily()).color(titleFont.getColor()).size(titleFont.getSize());
      }
      return titleFontBuilder;
   }

   /**
    * Sets the axis title font
    *
    * @param titleFontBuiler FontBuilder font info
    */
   public void setTitleFont(FontBuilder titleFontBuiler)
   {
      // A null argument is ignored and the current builder is kept. Otherwise the argument is
      // stored through Font.builder(...), not as the passed object.
      if (titleFontBuiler == null)
         return;
      else
         this.titleFontBuilder = Font.builder(titleFontBuiler);
   }
   
   /**
    * Gets font info for tick label font
    *
    * @return FontBuilder font info
    */
   public FontBuilder getTickFont()
   {
      // Same lazy creation as getTitleFont, using tickFont or the default tick font.
      if (tickFontBuilder == null)
      {
         if (tickFont == null)
            tickFontBuilder = Font.builder(defaultTickFont);
         else
            tickFontBuilder = Font.builder().family(tickFont.getFontFamily()).color(tickFont.getColor()).size(tickFont.getSize());
      }
      return tickFontBuilder;
   }

   /**
    * Sets the axis tick label font
    *
    * @param tickFontBuilder FontBuilder font info
    */
   public void setTickFont(FontBuilder tickFontBuilder)
   {
      if (tickFontBuilder == null)
         return;
      else
         this.tickFontBuilder = Font.builder(tickFontBuilder);
   }
   
   /**
    * Returns whether axis is set to be automatic scaling or not
    *
    * @return true for auto scaling, false if not
    */
   public boolean isAutoScale()
   {
      return autoScale;
   }
   
   /**
    * Sets the auto scaling flag for the axis
    *
    * @param autoScale true for auto scaling
    */
   public void setAutoScale(boolean autoScale)
   {
      this.autoScale = autoScale;
   }
   
   /**
    * Returns whether axis is set to be automatic ticks or not
    *
    * @return true for auto ticks, false if not
    */
   public boolean isAutoTicks()
   {
      return autoTicks;
   }
   
   /**
    * Sets the auto ticking flag for the axis
    *
    * @param autoTicks true for auto ticks
    */
   public void setAutoTicks(boolean autoTicks)
   {
      this.autoTicks = autoTicks;
   }
   
   /**
    * Gets the minimum value for axis scale
    *
    * @return String min value to display on axis as string, e.g., "-10.5e3"
    */
   public String getScaleMin()
   {
      return scaleMin;
   }
   
   /**
    * Gets the maximum value for axis scale
    *
    * @return String max value to display on axis as string, e.g., "410e-3"
    */
   public String getScaleMax()
   {
      return scaleMax;
   }
   
   /**
    * Sets the minimum value for axis scale
    *
    * @param scaleMin String min value
    */
   public void setScaleMin(String scaleMin)
   {
      this.scaleMin = scaleMin;
   }
   
   public void setScaleMax(String scaleMax)
   {
      this.scaleMax = scaleMax;
   }

   /**
    * Gets the vector of tick positions, as a comma-separated String.
    *
    * @return String presentation of array, e.g., "0, 10, 20, 30, 40.5, 50"
    */
   public String getTickPositions()
   {
      return tickPositions;
   }
   
   /**
    * Sets the positions of manual ticks on this axis.
    *
    * @param tickPositions String comma separated list of numbers for positions on axis
    */
   public void setTickPositions(String tickPositions)
   {
      this.tickPositions = tickPositions;
   }
   
   /**
    * Gets the tick formatting as a string.
    *
    * @return String tick format, e.g., ".3f" or ".2e"
    */
   public String getTickFormat()
   {
      return tickFormat;
   }
   
   /**
    * Sets the tick formatting as a string.
    *
    * @param tickFormat String tick format specify
    */
   public void setTickFormat(String tickFormat)
   {
      this.tickFormat = tickFormat;
   }
   
   /**
    * Builds a new Axis from the current settings. The trace gives the font colour when colouring
    * by trace, so it must be non-null in that case. The column feeds title substitution and may be
    * null.
    */
   public Axis buildAxis(PlotDataSeries trace, ColumnMetaData column)
   {
      // This must run before the builders are read below, because it creates them if they are null
      // and applies the trace colour.
      updateFonts(trace);
      TickSettingsBuilder tickBuilder = TickSettings.builder().font(tickFontBuilder.build())
         .mirror(Mirror.TRUE).placement(getTickPlacement())
         .tickMode(getTickMode()).autoMargin(true).showTickLabels(true)
         .tickFormat(tickFormat);

      // Tick positions are passed only for manual ticks. With auto ticks, tickPositions is
      // ignored.
      if (!autoTicks)
      {
         tickBuilder.arrayTicks(tickPositions);
      }
      
      TickSettings ticks = tickBuilder.build();   

      AxisBuilder builder = Axis.builder()
         .title(getTitle(column)).titleFont(titleFontBuilder.build())
         .tickSettings(ticks)
         .showLine(true).lineColor("black")
         .showZeroLine(zeroLine).zeroLineColor("grey")
         .showGrid(gridLines)
         .scaleAnchor(scaleAnchor).scaleRatio(scaleRatio)
         .autoRange(getAutoRangeMode())
         .type(getScaleType());

      // The manual range is passed only when auto scaling is off. scaleMin and scaleMax are then
      // taken as given.
      if (!autoScale)
      {
         builder.range(scaleMin, scaleMax);
      }
      
      if (yAxis && secondaryAxis)
      {
         // A secondary Y axis is drawn over the primary Y axis, with its ticks and labels on the
         // right side.
         builder.overlaying(ScatterTrace.YAxis.Y).side(Side.right);
      }
      
      return builder.build();
   }
   
   /**
    * Ensures both font builders exist, then sets their colour to the trace colour when
    * colorByTrace is on. The colour is written into this axis's builders and stays there after the
    * call.
    */
   private void updateFonts(PlotDataSeries trace)
   {
      getTitleFont();
      getTickFont();
      if (colorByTrace)
      {
         String color = trace.getColor();
         titleFontBuilder.color(color);
         tickFontBuilder.color(color);         
      }
   }
   
   /**
    * Checks whether axis ticks are inside axis
    *
    * @return true if inside, false if outside
    */
   public boolean isInsideTicks()
   {
      return insideTicks;
   }
    
   /**
    * Sets the in-out flag of the ticks
    *
    * @param insideTicks boolean true for the ticks inside the graph, otherwise false
    */
   public void setInsideTicks(boolean insideTicks)
   {
      this.insideTicks = insideTicks;
   }
   
   private TickPlacement getTickPlacement()
   {
      return insideTicks ? TickPlacement.INSIDE : TickPlacement.OUTSIDE;
   }

   /**
    * A null mode is treated as TRACE and stored, so later reads of the field see TRACE.
    */
   public UnitMode getUnitMode()
   {
      if (unitMode == null)
         unitMode = UnitMode.TRACE;
      return unitMode;
   }

   /**
    * A null mode may be stored here. getUnitMode later reads it as TRACE.
    */
   public void setUnitMode(UnitMode unitMode)
   {
      this.unitMode = unitMode;
   }
   
   /**
    * NONE always gives null. TRACE gives null when there is no column. CUSTOM gives customUnit,
    * which may itself be null.
    */
   public Unit getUnit(ColumnMetaData column)
   {
      switch (getUnitMode())
      {
      case NONE:
         return null;
      case TRACE:
         if (column == null)
            return null;
         return column.getUnit();
      case CUSTOM:
         return customUnit;
      default:
         throw new UnknownTypeError("Unknown plot axis unit mode: " + unitMode);
      }
   }

   /**
    * Used only when the unit mode is CUSTOM, both for title substitution and by getUnit.
    */
   public void setCustomUnit(Unit customUnit)
   {
      this.customUnit = customUnit;
   }

   public enum UnitMode
   {
      NONE, TRACE, CUSTOM;
   }

}
