/*
 * Runs a modal SWT dialog that edits the font family and four text sizes of a Plot, then writes
 * them back into that same Plot object. open builds the widgets, loads the current sizes from the
 * plot and spins the event loop until the shell is disposed. It returns the plot only if OK ran
 * updateResult, and null otherwise. The larger/smaller buttons scale all four sizes through
 * changeSizes, which keeps fractional sizes in double fields alongside the integer spinners. The
 * preview text shows only the chosen family at the plot-title size.
 */
package com.bribemex.edelweiss.gui.dialog.plot;

import com.bribemex.edelweiss.core.Plot;
import com.bribemex.edelweiss.core.PlotAxis;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;

import java.awt.GraphicsEnvironment;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

import tech.tablesaw.plotly.components.Font;

public class PlotFontDialog extends Dialog {

	/**
	 * Plot passed in by the caller; updateResult changes its fonts in place instead of working on
	 * a copy.
	 */
	protected Plot editing;
	/**
	 * Stays null unless OK completes updateResult, so open returns null after Cancel or after
	 * closing the window frame.
	 */
	protected Plot result;
	protected Shell shell;
	private Spinner spnSizePlotTitle;
	private Spinner spnSizeAxisTitles;
	private Spinner spnSizeAxisTicks;
	private Spinner spnSizeLegend;
	private Combo comboFont;
	private Text txtPreview;
	
	/**
	 * Unrounded sizes kept beside the integer spinners so that repeated scaling compounds on the
	 * exact value; changeSizes resyncs each one from its spinner when the user has typed a
	 * different number.
	 */
	private double plotTitleSize;
	private double axisTitleSize;
	private double axisTickSize;
	private double legendSize;
	
	private final static double sizeFactor = 1.1; // the increase (or inverse of the
	                                              // decrease) in font size when the
	                                              // "larger"/"smaller" buttons are
	                                              // pressed

	/**
	 * Create the dialog.
	 * @param parent
	 * @param plot
	 */
	public PlotFontDialog(Shell parent, Plot plot) {
		super(parent, SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
		setText("Edit font");
		editing = plot;
	}

	/**
	 * Open the dialog.
	 * @return the result
	 */
	public Plot open() {
		createContents();
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		// Blocks until the shell is disposed by OK, Cancel or the window frame; only the OK
		// handler sets result.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result;
	}

	/**
	 * Create contents of the dialog.
	 */
	private void createContents() {
		shell = new Shell(getParent(), getStyle());
		shell.setText(getText());
		shell.setImage(Icons.get(Icons.ID.FONT));
		shell.setLayout(new GridLayout(3, true));
		
		Group grpFont = new Group(shell, SWT.NONE);
		grpFont.setLayout(new GridLayout(1, false));
		grpFont.setText("Font");
		grpFont.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 3, 1));
		
		comboFont = new Combo(grpFont, SWT.NONE);
		comboFont.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// The starting family is taken from the plot title font only; the axis and legend families
		// are not read.
		String fontFamily = editing.getTitleFont().getFontFamily();
		String[] fonts = getAllSystemFonts();
		for ( int i = 0; i < fonts.length; i++ ) {
			comboFont.add(fonts[i]);
			// Matches case-insensitively; if several names match, the last one stays selected.
			if ( fonts[i].equalsIgnoreCase(fontFamily) ) {
				comboFont.select(i);
			}
		}
		// When the plot's family is not among the installed fonts, it is kept as free text, which
		// this editable combo (no READ_ONLY style) allows, so it carries through to updateResult.
		if ( comboFont.getSelectionIndex() == -1 ) {
			comboFont.setText(fontFamily);
		}
		// Shared by the font combo and the plot-title spinner, the only two controls the preview
		// depends on.
		SelectionAdapter titleFontChangedListener = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					updateFontPreview();
				} catch ( Exception e ) {
					Message.showAndLogError(shell, e, "Couldn't change font type.");
				}
			}
		};
		comboFont.addSelectionListener(titleFontChangedListener);
		
		Group grpFontSizes = new Group(shell, SWT.NONE);
		grpFontSizes.setText("Text size");
		grpFontSizes.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 3, 1));
		grpFontSizes.setLayout(new GridLayout(3, false));

		Label lblPlotTitle = new Label(grpFontSizes, SWT.NONE);
		lblPlotTitle.setAlignment(SWT.RIGHT);
		lblPlotTitle.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		lblPlotTitle.setText("Plot title:");

		spnSizePlotTitle = new Spinner(grpFontSizes, SWT.BORDER);
		spnSizePlotTitle.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		// Spinner setSelection clamps to the range, so scaling down never shows a size below 1.
		spnSizePlotTitle.setMinimum(1);
		spnSizePlotTitle.addSelectionListener(titleFontChangedListener);

		Button btnLarger = new Button(grpFontSizes, SWT.NONE);
		btnLarger.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					changeSizes(sizeFactor);
					updateFontPreview();
				} catch ( Exception e ) {
					Message.showAndLogError(shell, e, "Couldn't change font size.");
				}
			}
		});
		// Spans two rows so that the larger and smaller buttons stand as a pair beside the four
		// size spinners.
		btnLarger.setLayoutData(new GridData(SWT.LEFT, SWT.BOTTOM, true, false, 1, 2));
		btnLarger.setImage(Icons.get(Icons.ID.FONT_INCREASE));

		Label lblAxisTitles = new Label(grpFontSizes, SWT.NONE);
		lblAxisTitles.setAlignment(SWT.RIGHT);
		lblAxisTitles.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		lblAxisTitles.setText("Axis titles:");

		spnSizeAxisTitles = new Spinner(grpFontSizes, SWT.BORDER);
		spnSizeAxisTitles.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		spnSizeAxisTitles.setMinimum(1);

		Label lblAxisTicks = new Label(grpFontSizes, SWT.NONE);
		lblAxisTicks.setAlignment(SWT.RIGHT);
		lblAxisTicks.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		lblAxisTicks.setText("Axis tick labels:");

		spnSizeAxisTicks = new Spinner(grpFontSizes, SWT.BORDER);
		spnSizeAxisTicks.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		spnSizeAxisTicks.setMinimum(1);

		Button btnSmaller = new Button(grpFontSizes, SWT.NONE);
		btnSmaller.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					// Dividing by the same factor makes smaller the inverse step of larger,
					// applied to the double fields rather than to the truncated integers shown.
					changeSizes(1.0 / sizeFactor);
					updateFontPreview();
				} catch ( Exception e ) {
					Message.showAndLogError(shell, e, "Couldn't change font size.");
				}
			}
		});
		btnSmaller.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, false, 1, 2));
		btnSmaller.setImage(Icons.get(Icons.ID.FONT_DECREASE));

		Label lblLegend = new Label(grpFontSizes, SWT.NONE);
		lblLegend.setAlignment(SWT.RIGHT);
		lblLegend.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		lblLegend.setText("Legend:");

		spnSizeLegend = new Spinner(grpFontSizes, SWT.BORDER);
		spnSizeLegend.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		spnSizeLegend.setMinimum(1);
		
		Group grpPreview = new Group(shell, SWT.NONE);
		grpPreview.setLayout(new GridLayout(1, false));
		grpPreview.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
		grpPreview.setText("Preview");
		
		// The preview uses the plot's own title as its sample text.
		txtPreview = new Text(grpPreview, SWT.CENTER | SWT.BORDER);
		txtPreview.setText(editing.getTitle());
		GridData gd_txtPreview = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		gd_txtPreview.widthHint = 200;
		gd_txtPreview.heightHint = 60;
		txtPreview.setLayoutData(gd_txtPreview);
		
		Button btnOk = new Button(shell, SWT.NONE);
		btnOk.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnOk.setText("OK");
		btnOk.setImage(Icons.get(Icons.ID.OK));
		btnOk.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					// If updateResult throws, the error is shown and shell.close is skipped, so
					// the dialog stays open.
					updateResult();
					shell.close();
				} catch ( Exception e ) {
					Message.showAndLogError(shell, e, "Couldn't update the plot font.");
				}
			}
		});

		Button btnResetToDefault = new Button(shell, SWT.NONE);
		btnResetToDefault.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					resetToDefault();
					updateFontPreview();
				} catch ( Exception e ) {
					Message.showAndLogError(shell, e, "Couldn't reset font to default.");
				}
			}
		});
		btnResetToDefault.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnResetToDefault.setText("&Reset to default");
		btnResetToDefault.setImage(Icons.get(Icons.ID.RESET_DEFAULT));

		Button btnCancel = new Button(shell, SWT.NONE);
		btnCancel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnCancel.setText("Cancel");
		btnCancel.setImage(Icons.get(Icons.ID.CANCEL));
		btnCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					shell.close();
				} catch (Exception e) {
					Message.showAndLogError(shell, e, "An error occurred while closing the window.");
				}
			}
		});

		// Sizes must be loaded before the first preview, because the preview reads the plot-title
		// spinner.
		initializeSizes();
		updateFontPreview();
		shell.setDefaultButton(btnOk);
		shell.pack();
	}

	/**
	 * Axis sizes come from the x axis only, and each double is read back from its spinner so that
	 * it holds the clamped value actually shown.
	 */
	private void initializeSizes() {
		spnSizePlotTitle.setSelection(editing.getTitleFont().getSize());
		plotTitleSize = spnSizePlotTitle.getSelection();
		spnSizeAxisTitles.setSelection(editing.getxAxis().getTitleFont().getSize());
		axisTitleSize = spnSizeAxisTitles.getSelection();
		spnSizeAxisTicks.setSelection(editing.getxAxis().getTickFont().getSize());
		axisTickSize = spnSizeAxisTicks.getSelection();
		spnSizeLegend.setSelection(editing.getLegendFont().getSize());
		legendSize = spnSizeLegend.getSelection();
	}
	
	/**
	 * A spinner whose value differs from its truncated double was edited by hand, so that value
	 * replaces the double before scaling. Example with factor 1.1 and a size of 5: the first press
	 * gives 5.5 and shows 5, the next gives 6.05 and shows 6. Scaling the shown integer instead
	 * would give 5.5 truncated to 5 on every press.
	 */
	private void changeSizes(double factor) {
		if ( spnSizePlotTitle.getSelection() != (int)plotTitleSize ) plotTitleSize = spnSizePlotTitle.getSelection();
		if ( spnSizeAxisTitles.getSelection() != (int)axisTitleSize ) axisTitleSize = spnSizeAxisTitles.getSelection();
		if ( spnSizeAxisTicks.getSelection() != (int)axisTickSize ) axisTickSize = spnSizeAxisTicks.getSelection();
		if ( spnSizeLegend.getSelection() != (int)legendSize ) legendSize = spnSizeLegend.getSelection();
		// The compound assignment updates the double and hands its truncated value to the spinner
		// in one step.
		spnSizePlotTitle.setSelection((int)(plotTitleSize *= factor));
		spnSizeAxisTitles.setSelection((int)(axisTitleSize *= factor));
		spnSizeAxisTicks.setSelection((int)(axisTickSize *= factor));
		spnSizeLegend.setSelection((int)(legendSize *= factor));
	}
	
	/**
	 * Only the family and the plot-title size reach the preview; the other spinners do not change
	 * it.
	 */
	private void updateFontPreview() {
		txtPreview.setFont(SWTResourceManager.getFont(comboFont.getText(),
				spnSizePlotTitle.getSelection(), SWT.NORMAL));
	}

	/**
	 * Takes the family and sizes from the static defaults of Plot and PlotAxis and resyncs the
	 * doubles so that later scaling starts from them; nothing reaches the plot until OK.
	 */
	private void resetToDefault() {
		comboFont.setText(Plot.defaultTitleFont.getFontFamily());
		spnSizePlotTitle.setSelection(Plot.defaultTitleFont.getSize());
		plotTitleSize = spnSizePlotTitle.getSelection();
		spnSizeAxisTitles.setSelection(PlotAxis.defaultTitleFont.getSize());
		axisTitleSize = spnSizeAxisTitles.getSelection();
		spnSizeAxisTicks.setSelection(PlotAxis.defaultTickFont.getSize());
		axisTickSize = spnSizeAxisTicks.getSelection();
		spnSizeLegend.setSelection(Plot.defaultLegendFont.getSize());
		legendSize = spnSizeLegend.getSelection();
	}

	private void updateResult() {
		if ( editing == null ) {
			return;
		}

		// One family is applied to every text element, including all four axes.
		String fontFamily = comboFont.getText();
		editing.setTitleFont(Font.builder().family(fontFamily)
				.size(spnSizePlotTitle.getSelection()).build());
		editing.setLegendFont(Font.builder().family(fontFamily)
				.size(spnSizeLegend.getSelection()).build());

		final int axisTitleSize = spnSizeAxisTitles.getSelection();
		final int axisTickSize = spnSizeAxisTicks.getSelection();
		// The same title and tick sizes go to the x, y, second y and z axes, although only the x
		// axis supplied the initial values.
		for ( PlotAxis axis: new PlotAxis[] {editing.getxAxis(), editing.getyAxis(),
				editing.getyAxis2(), editing.getzAxis()} ) {
			axis.getTitleFont().family(fontFamily).size(axisTitleSize);
			axis.getTickFont().family(fontFamily).size(axisTickSize);
		}
		result = editing;
	}

	/**
	 * Lists all font families available on the current system (does not include font styles: 
	 * "Helvetica" will only appear once, and not as "Helvetica Bold", "Helvetica Italic", 
	 * etc).
	 * @return an array of Strings of font names
	 */
	public static String[] getAllSystemFonts() {
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		String fonts[] = ge.getAvailableFontFamilyNames();
		return fonts;
	}
	
	/**
	 * Convenience entry point that returns the edited plot after OK, or null otherwise.
	 */
	public static Plot editFonts(Shell shell, Plot plot) {
		PlotFontDialog dialog = new PlotFontDialog(shell, plot);
		return dialog.open();
	}
}
