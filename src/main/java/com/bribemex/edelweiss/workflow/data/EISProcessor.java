/*
 * Converts time-domain electrochemical impedance data (time, potential and current series, plus an
 * optional group series) into frequency-domain results using zero-padded FFTs. perform builds the
 * output headers for the chosen CalculationType and computes unit conversion factors. It then
 * splits the input by the group series if one is set, and hands each group to performOneGroup,
 * which transforms potential and current and appends rows or row blocks. performOne runs perform
 * on a worker thread behind a progress dialog. The column selections are shared state that gets
 * rebound to each data frame, so the order in which they are rebound matters.
 */
package com.bribemex.edelweiss.workflow.data;

import com.bribemex.edelweiss.core.ColumnMetaData;
import com.bribemex.edelweiss.core.ColumnSelection;
import com.bribemex.edelweiss.core.Constant;
import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Unit;
import com.bribemex.edelweiss.core.Utils;
import com.bribemex.edelweiss.exception.ActionException;
import com.bribemex.edelweiss.exception.ColumnException;
import com.bribemex.edelweiss.exception.DataTypeException;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.exception.MathsException;
import com.bribemex.edelweiss.exception.NonCriticalException;
import com.bribemex.edelweiss.exception.UnknownTypeError;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.gui.dialog.ProcessingDialog;
import com.bribemex.edelweiss.gui.dialog.data.EISDialog;
import com.bribemex.edelweiss.workflow.Workflow;

import java.util.ArrayList;

import org.apache.commons.math3.complex.Complex;
import org.apache.commons.math3.transform.DftNormalization;
import org.apache.commons.math3.transform.FastFourierTransformer;
import org.apache.commons.math3.transform.TransformType;

import tech.tablesaw.api.DoubleColumn;
import tech.tablesaw.api.IntColumn;
import tech.tablesaw.api.NumericColumn;
import tech.tablesaw.api.Row;
import tech.tablesaw.api.Table;
import tech.tablesaw.columns.Column;

/**
 * Column slots are positional: 0 time, 1 potential, 2 current, 3 optional group series. The
 * getters index the inherited columns list by these positions, so copyFrom, initDefault and the
 * setters must keep this order.
 */
public class EISProcessor extends MultiColumnAction
{
	private static final long serialVersionUID = 4326585859294924575L;
	
	private CalculationType calcType;
	/**
	 * Highest harmonic order whose power counts toward THD in QUALITY mode; the default is 7.
	 */
	private int qualityN;
	/**
	 * Number of harmonic orders, starting at 1, written as Re/-Im column pairs in the PEIS and
	 * GEIS harmonic modes; the default is 2.
	 */
	private int harmonicN;
	/**
	 * Factor from the reciprocal of the time column's unit to Hz. calculateUnitConversionFactors
	 * recomputes it on every perform call and falls back to 1.0 when the unit can't be converted.
	 */
	private double toHz;
	/**
	 * Factor from potential unit over current unit to ohms. It is recomputed on every perform
	 * call, with the same 1.0 fallback.
	 */
	private double toOhms;
	
	public EISProcessor(Workflow workflow, DataTreeNode dfNode)
	{
		super(workflow, Icons.ID.SPECTRUM, dfNode);
		initDefault(dfNode);
	}
	
	public EISProcessor(EISProcessor other)
	{
		super(other);
		copyFrom(other);
	}
	
	@Override
	public EISProcessor copy()
	{
		return new EISProcessor(this);
	}
	
	protected void copyFrom(EISProcessor other)
	{
		super.copyFrom(other);
		
		// A null source resets this processor to defaults instead of copying from it.
		if (other == null)
		{
			initDefault();
			return;
		}
		
		// Clears the list, then adds copies of the other processor's selections in slot order.
		initColumns();
		addColumn(ColumnSelection.copy(other.getColT()));
		addColumn(ColumnSelection.copy(other.getColE()));
		addColumn(ColumnSelection.copy(other.getColI()));
		addColumn(ColumnSelection.copy(other.getSplitCol()));
		
		calcType = other.calcType;
		qualityN = other.qualityN;
		harmonicN = other.harmonicN;
		toHz = other.toHz;
		toOhms = other.toOhms;
	}
	
	protected void initDefault(DataTreeNode dfNode)
	{
		DataFrame df = getDataFrame(dfNode);
		
		initColumns();
		// Default selections are picked by physical quantity, then selectColumnsByName may refine
		// them; the STEP selection fills the optional group slot.
		addColumn(new ColumnSelection(df, Unit.Quantity.TIME));
		addColumn(new ColumnSelection(df, Unit.Quantity.POTENTIAL));
		addColumn(new ColumnSelection(df, Unit.Quantity.CURRENT));
		addColumn(new ColumnSelection(df, Unit.Quantity.STEP));
		selectColumnsByName();
		
		calcType = CalculationType.QUALITY;
		qualityN = 7;
		harmonicN = 2;
		toHz = 1;
		toOhms = 1;
	}
	
	@Override
	public void initDefault()
	{
		// Delegates with no node, so the data frame lookup receives null.
		initDefault(null);
	}
	
	public DataFrame perform(DataFrame inputDF) throws NullPointerException, EdelweissException
	{
		// Only time, potential and current are required; a fourth selection, if present, is the
		// group series.
		if (columns.size() < 3)
			throw new ActionException("EIS data selection incomplete!");
		
		DataFrame outputDF = new DataFrame();

		DataFrame inputMeta = inputDF.getTableMetaData();
		if (inputMeta != null)
			outputDF.setTableMetaData(new DataFrame(inputMeta));

		String unit;
		// Rows are later filled by column name, so every header created here must match exactly
		// the names used in performOneGroup.
		switch (calcType)
		{
		case QUALITY:
			outputDF.setTitle("EIS quality indicators - " + inputDF.getTitle());

			outputDF.addColumn(IntColumn.create("Group"));
			outputDF.addColumn(DoubleColumn.create("Frequency (Hz)"));
			outputDF.addColumn(DoubleColumn.create("THD (E) (%)"));
			outputDF.addColumn(DoubleColumn.create("THD (I) (%)"));
			outputDF.addColumn(DoubleColumn.create("NSD (E) (%)"));
			outputDF.addColumn(DoubleColumn.create("NSD (I) (%)"));
			outputDF.addColumn(DoubleColumn.create("NSR (E) (%)"));
			outputDF.addColumn(DoubleColumn.create("NSR (I) (%)"));
			break;

		case PEIS_HARMONIC:
			outputDF.setTitle("Higher harmonic PEIS - " + inputDF.getTitle());

			outputDF.addColumn(IntColumn.create("Group"));
			outputDF.addColumn(DoubleColumn.create("Frequency (Hz)"));
			// Adds one Re/-Im pair per order; harmonicN 2 gives four impedance columns after Group
			// and Frequency.
			for (int n = 1; n <= this.harmonicN; n++)
			{
				unit = getUnitForHarmonic(n, true);
				outputDF.addColumn(DoubleColumn.create("Re[Z,N=" + n + "] (" + unit + ")"));
				outputDF.addColumn(DoubleColumn.create("-Im[Z,N=" + n + "] (" + unit + ")"));
			}
			break;

		case GEIS_HARMONIC:
			outputDF.setTitle("Higher harmonic GEIS - " + inputDF.getTitle());

			outputDF.addColumn(IntColumn.create("Group"));
			outputDF.addColumn(DoubleColumn.create("Frequency (Hz)"));
			for (int n = 1; n <= this.harmonicN; n++)
			{
				unit = getUnitForHarmonic(n, false);
				outputDF.addColumn(DoubleColumn.create("Re[Z,N=" + n + "] (" + unit + ")"));
				outputDF.addColumn(DoubleColumn.create("-Im[Z,N=" + n + "] (" + unit + ")"));
			}
			break;

		case SPECTRUM:
			outputDF.setTitle("FT spectra - " + inputDF.getTitle());

			outputDF.addColumn(IntColumn.create("Group"));
			outputDF.addColumn(IntColumn.create("Index"));
			outputDF.addColumn(DoubleColumn.create("Frequency (Hz)"));
			outputDF.addColumn(DoubleColumn.create("Magnitude [E]"));
			outputDF.addColumn(DoubleColumn.create("Magnitude [I]"));
			break;

		// EIS_FULL has no Group column, so blocks from several groups are stacked without a group
		// marker.
		case EIS_FULL:
			outputDF.setTitle("FT-EIS - " + inputDF.getTitle());

			outputDF.addColumn(DoubleColumn.create("Frequency (Hz)"));
			outputDF.addColumn(DoubleColumn.create("Re[Z] (\u03A9)"));
			outputDF.addColumn(DoubleColumn.create("-Im[Z] (\u03A9)"));
			outputDF.addColumn(DoubleColumn.create("|Z| (\u03A9)"));
			outputDF.addColumn(DoubleColumn.create("Phase angle [Z] (rad)"));
			break;

		default:
			throw new UnknownTypeError("Unknown calculation type: " + calcType);
		}

		// Runs before any split, so units are read from whatever frames the selections are bound
		// to at this point, and the same factors apply to every group.
		calculateUnitConversionFactors();

		if (getSplitCol() != null)
		{
			// Each sub-frame is one group. Time, potential and current are rebound to it so
			// getColumn returns that group's data, and the group number written is the sub-frame's
			// position in the list. After the loop the selections stay bound to the last group.
			ArrayList<DataFrame> splitDataFrames = inputDF.splitByColumn(getSplitCol());
			for (int i = 0; i < splitDataFrames.size(); i++)
			{
				DataFrame df = splitDataFrames.get(i);
				this.getColT().setDataFrame(df);
				this.getColE().setDataFrame(df);
				this.getColI().setDataFrame(df);
				this.performOneGroup(outputDF, i, this.getColT().getColumn(),
						this.getColE().getColumn(), this.getColI().getColumn());
			}
		}
		else
		{
			this.performOneGroup(outputDF, 0, this.getColT().getColumn(),
					this.getColE().getColumn(), this.getColI().getColumn());
		}
		return outputDF;
	}
	
	private void calculateUnitConversionFactors()
	{
		try
		{
			// Inverting the time unit gives a frequency unit (for example s becomes 1/s), whose
			// factor to Hz is then looked up.
			Unit freqUnit = this.getColT().getColumn().getUnit().toThePowerOf(-1.0F);
			this.toHz = freqUnit.getConversionFactor(Unit.SimpleUnit.HZ.asUnit());
		}
		catch (Exception e)
		{
			Message.logError(e, "Error while converting frequency unit to Hz, likely due to invalid time data series unit.");
			this.toHz = 1.0;
		}
		
		try
		{
			// Potential unit divided by current unit, for example V/A, is then converted to ohms.
			Unit impUnit = this.getColE().getColumn().getUnit().dividedBy(this.getColI().getColumn().getUnit());
			Message.log(Message.Type.VERBOSE, "Raw impedance unit: " + impUnit.print());
			this.toOhms = impUnit.getConversionFactor(Unit.SimpleUnit.OHM.asUnit());
		}
		catch (Exception e)
		{
			Message.logError(e, "Error while converting impedance unit to ohms, likely due to invalid potential or current data series unit.");
			this.toOhms = 1.0;
		}

		Message.log(Message.Type.VERBOSE, "Conversion factor to ohms: " + this.toOhms);
	}
	
	private void performOneGroup(DataFrame df, int groupIndex, ColumnMetaData cmdT, ColumnMetaData cmdE, ColumnMetaData cmdI) throws EdelweissException
	{
		if (cmdT == null || cmdE == null || cmdI == null)
			throw new ColumnException("Data series could not be located.");

		if (this.calcType == CalculationType.EIS_FULL)
		{
			ColumnMetaData[] windowed = applyWindowFunction(cmdT, cmdE, cmdI);
			cmdE = windowed[0];
			cmdI = windowed[1];
		}

		NumericColumn<?> dataT = cmdT.getNumColumn();
		NumericColumn<?> dataE = cmdE.getNumColumn();
		NumericColumn<?> dataI = cmdI.getNumColumn();
		if (dataT == null || dataE == null || dataI == null)
			throw new DataTypeException("Data series must be numeric.");
		
		// Sample spacing is the absolute mean time step, and the spread of the steps may not
		// exceed it. Example: steps 0.001, 0.001, 0.003 give a mean of about 0.00167 and a range
		// of 0.002, so the data is rejected. Perfectly even steps have a range of 0.
		DoubleColumn dT = dataT.difference();
		double sampleSpacing = Math.abs(dT.mean());
		
		double sampleSpacingThreshold = 1;
		if (dT.range() > sampleSpacing * sampleSpacingThreshold)
			throw new MathsException("Cannot perform Fourier transform due to uneven sample spacing!"
					+ " All samples must have equal spacing in time."
					+ " If the data contains several frequency sweeps, use the group data series"
					+ " to separate them.");
		
		// Both signals share the padded length so their bins line up; outputSize keeps the lower
		// half of the spectrum.
		final int paddedSize = getPaddedSize(dataT);
		final int outputSize = paddedSize / 2;

		Complex[] ftE = calculateFFT(dataE, paddedSize);
		Complex[] ftI = calculateFFT(dataI, paddedSize);
		int[] index = Utils.createIntArray(outputSize, 1, true);
		double[] freq = new double[outputSize];
		double[] ftEabs = new double[outputSize];
		double[] ftIabs = new double[outputSize];

		// The new array is zero-filled, so maxEabs starts at 0. The fundamental is the first bin
		// holding the largest potential magnitude, and stays at bin 0 if every magnitude is 0.
		int fundamentalIdx = 0;
		double maxEabs = ftEabs[0];
		for (int i = 0; i < outputSize; i++)
		{
			// Bin frequency is index[i] / (paddedSize × spacing), then divided by toHz. Example:
			// index 10, paddedSize 1024, spacing 0.001 gives about 9.77 before the division.
			freq[i] = (double) index[i] / paddedSize / sampleSpacing / this.toHz;
			ftEabs[i] = ftE[i].abs();
			ftIabs[i] = ftI[i].abs();
			if (ftEabs[i] > maxEabs)
			{
				maxEabs = ftEabs[i];
				fundamentalIdx = i;
			}
		}
		
		double fundamental = freq[fundamentalIdx];
		Message.log(Message.Type.VERBOSE, "Fundamental frequency: " + fundamental + " Hz (idx " + fundamentalIdx + ")");

		switch (this.calcType)
		{
		case QUALITY:
			// The two bins next to the fundamental are read below, so the fundamental can't be the
			// first or last bin.
			if (fundamentalIdx == 0 || fundamentalIdx == outputSize - 1)
				throw new MathsException("Invalid fundamental frequency: " + fundamental
						+ " Hz (idx " + fundamentalIdx + ")!");

			double thdE = 0, nsdE = 0, nsrE = 0;
			double thdI = 0, nsdI = 0, nsrI = 0;

			// NSR starts as the power of every bin except the fundamental; harmonic and neighbour
			// power is subtracted afterwards, leaving the remainder as noise.
			for (int idx = 0; idx < outputSize; idx++)
			{
				if (idx == fundamentalIdx)
					continue; // ignore fundamental wave

				// initially, assume that everything except the fundamental = noise
				nsrE += Math.pow(ftEabs[idx], 2);
				nsrI += Math.pow(ftIabs[idx], 2);
			}

			// Harmonic n sits at bin n × fundamentalIdx. Example: fundamental at bin 10 with
			// qualityN 7 uses bins 20 to 70; with outputSize 50 the loop stops at n = 5 (bin 50)
			// and the warning reports that n.
			for (int n = 2; n <= this.qualityN; n++)
			{
				int idx = n * fundamentalIdx;

				if (idx >= outputSize)
				{
					Message.logWarning(
							"Not enough data points to include all overtones. Calculation performed with N=" + n);
					break;
				}

				double eabs2 = Math.pow(ftEabs[idx], 2);
				double iabs2 = Math.pow(ftIabs[idx], 2);

				thdE += eabs2;
				thdI += iabs2;

				nsrE -= eabs2;
				nsrI -= iabs2;
			}

			// i takes only -1 and 1, meaning the two bins beside the fundamental; their power
			// counts as NSD and is removed from NSR.
			for (int i = -1; i <= 1; i += 2)
			{
				int idx = fundamentalIdx + i;
				double eabs2 = Math.pow(ftEabs[idx], 2);
				double iabs2 = Math.pow(ftIabs[idx], 2);

				nsdE += eabs2;
				nsdI += iabs2;

				nsrE -= eabs2;
				nsrI -= iabs2;
			}

			// Each indicator is the square root of its summed power relative to the fundamental
			// magnitude, in percent. Example: summed harmonic power 4 and fundamental magnitude
			// 100 give THD 2%.
			thdE = Math.sqrt(thdE) / ftEabs[fundamentalIdx] * 100;
			thdI = Math.sqrt(thdI) / ftIabs[fundamentalIdx] * 100;

			nsdE = Math.sqrt(nsdE) / ftEabs[fundamentalIdx] * 100;
			nsdI = Math.sqrt(nsdI) / ftIabs[fundamentalIdx] * 100;

			nsrE = Math.sqrt(nsrE) / ftEabs[fundamentalIdx] * 100;
			nsrI = Math.sqrt(nsrI) / ftIabs[fundamentalIdx] * 100;

			Row newRow = df.getTable().appendRow();
			newRow.setInt("Group", groupIndex);
			newRow.setDouble("Frequency (Hz)", fundamental);
			newRow.setDouble("THD (E) (%)", thdE);
			newRow.setDouble("THD (I) (%)", thdI);
			newRow.setDouble("NSD (E) (%)", nsdE);
			newRow.setDouble("NSD (I) (%)", nsdI);
			newRow.setDouble("NSR (E) (%)", nsrE);
			newRow.setDouble("NSR (I) (%)", nsrI);
			break;

		case PEIS_HARMONIC:
			newRow = df.getTable().appendRow();
			newRow.setInt("Group", groupIndex);
			newRow.setDouble("Frequency (Hz)", fundamental);
			for (int n = 1; n <= this.harmonicN; n++)
			{
				int idx = n * fundamentalIdx;
				Complex ftE1N = ftE[fundamentalIdx].pow(n);
				Complex z1n = ftE1N.divide(ftI[idx]).divide(this.toOhms);
				String unit = getUnitForHarmonic(n, true);
				newRow.setDouble("Re[Z,N=" + n + "] (" + unit + ")", z1n.getReal());
				newRow.setDouble("-Im[Z,N=" + n + "] (" + unit + ")", -z1n.getImaginary());
			}
			break;

		case GEIS_HARMONIC:
			newRow = df.getTable().appendRow();
			newRow.setInt("Group", groupIndex);
			newRow.setDouble("Frequency (Hz)", fundamental);
			for (int n = 1; n <= this.harmonicN; n++)
			{
				int idx = n * fundamentalIdx;
				Complex ftI1N = ftI[fundamentalIdx].pow(n);
				Complex z1n = ftE[idx].divide(ftI1N).divide(this.toOhms);
				String unit = getUnitForHarmonic(n, false);
				newRow.setDouble("Re[Z,N=" + n + "] (" + unit + ")", z1n.getReal());
				newRow.setDouble("-Im[Z,N=" + n + "] (" + unit + ")", -z1n.getImaginary());
			}
			break;

		case SPECTRUM:
			// One row per bin, so outputSize rows per group, each tagged with the group index and
			// appended below earlier groups.
			Table newTable = Table.create();
			newTable.addColumns(IntColumn.create("Group", Utils.createIntArray(outputSize,
					groupIndex, false)));
			newTable.addColumns(IntColumn.create("Index", index));
			newTable.addColumns(DoubleColumn.create("Frequency (Hz)", freq));
			newTable.addColumns(DoubleColumn.create("Magnitude [E]", ftEabs));
			newTable.addColumns(DoubleColumn.create("Magnitude [I]", ftIabs));
			df.getTable().append(newTable);
			break;

		case EIS_FULL:
			// ti and tf are the first and last time values, in the time column's own unit.
			int inputsize = dataT.size();
			double ti = dataT.getDouble(0);
			double tf = dataT.getDouble(inputsize - 1);
			// magic numbers for frequency range
			double fmax = 0.07 / Math.max(ti, sampleSpacing);
			// Example: ti 0.001, spacing 0.0005 and tf 2 give fmax 70 and fmin 2, so only bins
			// from 2 to 70 are kept.
			double fmin = 4.0 / tf;
			if (fmax < fmin)
			{
				// When the range is empty, fewer than 60 points is reported as a point-count
				// problem; otherwise the time start is blamed.
				if (inputsize < 60)
					throw new MathsException("Too few data points.");
				else
					throw new MathsException("No valid frequency range found. Please ensure that the"
							+ " time data series starts at the beginning of this step.");
			}

			double[] ftZre = new double[outputSize];
			double[] ftZimNeg = new double[outputSize];
			double[] ftZabs = new double[outputSize];
			double[] ftZarg = new double[outputSize];
			for (int i = 0; i < outputSize; i++)
			{
				// Out-of-range bins get NaN in every array, including freq, so removeMissing drops
				// the same positions from each column and the rows stay aligned.
				if (freq[i] >= fmin && freq[i] <= fmax)
				{
					Complex ftZ = ftE[i].divide(ftI[i]).divide(this.toOhms);
					ftZre[i] = ftZ.getReal();
					ftZimNeg[i] = -ftZ.getImaginary();
					ftZabs[i] = ftZ.abs();
					ftZarg[i] = ftZ.getArgument();
				}
				else
				{
					freq[i] = Double.NaN;
					ftZre[i] = Double.NaN;
					ftZimNeg[i] = Double.NaN;
					ftZabs[i] = Double.NaN;
					ftZarg[i] = Double.NaN;
				}
			}

			newTable = Table.create();
			newTable.addColumns(DoubleColumn.create("Frequency (Hz)", freq).removeMissing());
			newTable.addColumns(DoubleColumn.create("Re[Z] (\u03A9)", ftZre).removeMissing());
			newTable.addColumns(DoubleColumn.create("-Im[Z] (\u03A9)", ftZimNeg).removeMissing());
			newTable.addColumns(DoubleColumn.create("|Z| (\u03A9)", ftZabs).removeMissing());
			newTable.addColumns(DoubleColumn.create("Phase angle [Z] (rad)", ftZarg).removeMissing());
			df.getTable().append(newTable);
			break;

		default:
			throw new UnknownTypeError("Unknown calculation type: " + this.calcType);
		}
	}
	
	private static ColumnMetaData[] applyWindowFunction(ColumnMetaData cmdT, ColumnMetaData cmdE, ColumnMetaData cmdI) throws EdelweissException
	{
		// The weight column is built step by step: time squared, times -2π/tf² where tf is the
		// last time value, then passed to POWER with Euler's number as the constant. Potential and
		// current are then multiplied element-wise by it.
		ColumnMetaData t2 = new ColumnFunction(ColumnFunction.Function.SQUARE).perform(cmdT, null, null);
		double tf = cmdT.getElementValue(cmdT.size() - 1);
		Constant scale = new Constant(Constant.PhysicalConstant.PI.c).multiply(-2.0 / tf / tf);
		ColumnMetaData at2 = new ColumnFunction(ColumnFunction.Function.MULTIPLY_CONST).perform(t2, null, scale);
		ColumnMetaData gaussian = new ColumnFunction(ColumnFunction.Function.POWER).perform(at2, null, Constant.PhysicalConstant.E.c);
		
		ColumnFunction window = new ColumnFunction(ColumnFunction.Function.MULTIPLY_COL);
		cmdE = window.perform(cmdE, gaussian, null);
		cmdI = window.perform(cmdI, gaussian, null);
		
		return new ColumnMetaData[] { cmdE, cmdI };
	}
	
	/**
	 * Labels order n: "-" below 1 and Ω for 1. Higher orders give Ω times (PEIS) or divided by
	 * (GEIS) the potential or current unit to the power n-1; for example PEIS n = 3 with unit V
	 * gives "ΩV^2". Header and row code both call this, so the names match only while the units
	 * stay unchanged between the calls.
	 */
	private String getUnitForHarmonic(int n, boolean peis)
	{
		if (n < 1)
			return "-";
		if (n == 1)
			return "\u03A9";
		
		if (peis)
		{
			String eUnit = this.getColE().getColumn().getUnit().print();
			if (n == 2)
				return "\u03A9" + eUnit;
			else
				return "\u03A9" + eUnit + "^" + (n - 1);
		}
		else
		{
			String iUnit = this.getColI().getColumn().getUnit().print();
			if (n == 2)
				return "\u03A9/" + iUnit;
			else
				return "\u03A9/" + iUnit + "^" + (n - 1);
		}
	}
	
	private static Complex[] calculateFFT(NumericColumn<?> inputCol, int inputSize) throws MathsException
	{
		// Any missing value aborts the transform instead of being treated as zero.
		if (inputCol.countMissing() > 0)
			throw new MathsException("Cannot Fourier transform data with missing values.");
		
		// The data is padded to inputSize with 0, because the Commons Math FFT accepts only
		// power-of-two lengths; getPaddedSize supplies such a length.
		final double[] input = Utils.padDoubleArray(inputSize, 0, inputCol.asDoubleArray());
		
		FastFourierTransformer fft = new FastFourierTransformer(DftNormalization.UNITARY);
		Complex[] output = fft.transform(input, TransformType.FORWARD);
		
		return output;
	}
	
	/**
	 * Public entry point that pads to the size getPaddedSize picks for the column.
	 */
	public static Complex[] calculateFFT(NumericColumn<?> inputCol) throws MathsException
	{
		return calculateFFT(inputCol, getPaddedSize(inputCol));
	}
	
	private static int getPaddedSize(Column<?> column)
	{
		final int inputSize = column.size();
		
		// Starts at 1024 points and doubles until the data fits; for example 3000 samples give
		// 4096, and 500 give 1024.
		int paddedSize = 128 * 8;
		while (paddedSize < inputSize)
			paddedSize *= 2; // smallest power of 2 in which the data fits
		
		return paddedSize;
	}
	
	public ColumnSelection getSplitCol()
	{
		// Returns null when the optional fourth slot is absent.
		if (this.columns.size() <= 3)
			return null;
		return this.columns.get(3);
	}
	
	public void setSplitCol(ColumnSelection splitCol)
	{
		// null drops slot 3, which turns splitting off in perform.
		if (splitCol == null)
			this.removeColumn(3);
		else
			this.setColumn(3, new ColumnSelection(splitCol));
	}
	
	public ColumnSelection getColT()
	{
		return getColumn(0);
	}
	
	public void setColT(ColumnSelection colT)
	{
		// Stores a new ColumnSelection built from the argument rather than the argument itself.
		this.setColumn(0, new ColumnSelection(colT));
	}
	
	public ColumnSelection getColE()
	{
		return getColumn(1);
	}
	
	public void setColE(ColumnSelection colE)
	{
		this.setColumn(1, new ColumnSelection(colE));
	}
	
	public ColumnSelection getColI()
	{
		return getColumn(2);
	}
	
	public void setColI(ColumnSelection colI)
	{
		this.setColumn(2, new ColumnSelection(colI));
	}
	
	public CalculationType getCalculationType()
	{
		return this.calcType;
	}
	
	public void setCalculationType(CalculationType calcType)
	{
		this.calcType = calcType;
	}
	
	public int getQualityN()
	{
		return this.qualityN;
	}
	
	public void setQualityN(int n)
	{
		this.qualityN = n;
	}
	
	public int getHarmonicN()
	{
		return this.harmonicN;
	}
	
	public void setHarmonicN(int n)
	{
		this.harmonicN = n;
	}
	
	@Override
	public boolean edit() throws EdelweissException
	{
		// The dialog returns an edited processor, or null when cancelled; on success its settings
		// are copied here before the base edit step.
		EISProcessor processor = EISDialog.getEISProcessor(shell, workflow.getProject(), this);
		if (processor == null)
			return false;
		copyFrom(processor);
		return super.edit();
	}
	
	@Override
	protected ArrayList<DataTreeNode> performOne(DataTreeNode inputNode) throws NonCriticalException
	{
		if (!isDataFrame(inputNode))
			return null;
		
		final DataFrame inputDF = inputNode.getDataFrame();
		final DataFrame outputDF = new DataFrame();
		
		// perform runs on a worker thread while this dialog is open. After success or error the
		// worker closes the dialog with closeAsync, and errors are shown asynchronously.
		ProcessingDialog pd = new ProcessingDialog(shell, "Processing", "Processing EIS time domain data...", Icons.ID.EIS);
		Thread t = new Thread()
		{
			public void run()
			{
				try
				{
					// Rebinds every selection to this input before perform, since an earlier call
					// may have left them bound to a split sub-frame.
					ColumnSelection splitCol = EISProcessor.this.getSplitCol();
					if (splitCol != null)
						splitCol.setDataFrame(inputDF);
					
					EISProcessor.this.getColT().setDataFrame(inputDF);
					EISProcessor.this.getColE().setDataFrame(inputDF);
					EISProcessor.this.getColI().setDataFrame(inputDF);
					// The result is copied into the final outputDF captured by the thread, and
					// read after the dialog returns.
					outputDF.copyFrom(EISProcessor.this.perform(inputDF));
				}
				catch (Exception e)
				{
					Message.showAndLogErrorAsync(display, shell, e,
							"Couldn't process EIS time domain data.");
				}
				pd.closeAsync(display);
			}
		};
		t.start();
		// A true result from open is treated as an abort: the worker is interrupted and a
		// NonCriticalException ends processing of this input.
		if (pd.open())
		{
			t.interrupt();
			throw new NonCriticalException("Data processing aborted!");
		}
		
		// An empty output, as after a logged error, adds no node.
		if (outputDF.isEmpty())
			return null;
		return toList(workflow.getProject().addDataFrame(outputDF, inputNode.getParentNode()));
	}

	@Override
	public String print()
	{
		return "Process time domain EIS data";
	}
	
	@Override
	public String inputDescription()
	{
		return "Perform EIS processing for all input tables.";
	}
	
	@Override
	public String columnDescription()
	{
		return "Time, potential, current, and optionally group data series.";
	}
	
	/**
	 * QUALITY and the two harmonic modes write one row per group; SPECTRUM writes one row per bin;
	 * EIS_FULL writes one row per bin inside its frequency range.
	 */
	public enum CalculationType
	{
		QUALITY, PEIS_HARMONIC, GEIS_HARMONIC, SPECTRUM, EIS_FULL;
	}
}
