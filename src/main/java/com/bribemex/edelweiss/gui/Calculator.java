/*
 * Runs a modal SWT calculator dialog with three tabs: an operator-based calculator that carries
 * units, a two-field unit converter, and a correlator between electrochemical potential scales.
 * Every calculator and converter value lives in row 0 of a private one-row DataFrame with seven
 * double columns (result, input, left, right, alpha, beta, gamma), each carrying a unit, and all
 * reads and writes go through getValue and setValue. Arithmetic runs through one shared
 * ColumnFunction over the result and input columns, and performFunction writes its output back
 * into the result. The potential tab keeps its own float state (low, current and high potential on
 * scale 1, plus the offset to scale 2) and a static list of scales shared by every instance.
 * createContents must run before any handler touches a widget, and open blocks until the shell is
 * disposed.
 */
package com.bribemex.edelweiss.gui;

import com.bribemex.edelweiss.core.ColumnMetaData;
import com.bribemex.edelweiss.core.ColumnSelection;
import com.bribemex.edelweiss.core.Constant;
import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.Unit;
import com.bribemex.edelweiss.core.Utils;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.exception.MathsException;
import com.bribemex.edelweiss.exception.ParseException;
import com.bribemex.edelweiss.exception.UnitException;
import com.bribemex.edelweiss.exception.UnknownTypeError;
import com.bribemex.edelweiss.gui.dialog.ButtonDialog;
import com.bribemex.edelweiss.gui.dialog.ListDialog;
import com.bribemex.edelweiss.gui.dialog.PeriodicTableDialog;
import com.bribemex.edelweiss.gui.dialog.StringDialog;
import com.bribemex.edelweiss.workflow.data.ColumnFunction;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.wb.swt.SWTResourceManager;

import tech.tablesaw.api.DoubleColumn;

/**
 * A calculator dialog.
 */
public class Calculator extends Dialog implements SelectionListener {

	/**
	 * Built in createContents and used as the parent of every dialog this class opens; open()
	 * pumps events until this shell is disposed.
	 */
	protected Shell shell; // Main window
	private Text txtResultValue;
	private Text txtInputValue;
	private Text txtResultUnit;
	private Text txtInputUnit;
	private Label lblOperator;
	private Label lblAlphaValue;
	private Label lblBetaValue;
	private Label lblGammaValue;
	private Button btnResultUnit;
	private Button btnInputUnit;
	private Button btnCopyUnit;
	private Button btnCopyResult;
	private Button btnClearResult;
	private Button btnClearOperation;
	private Button btnClearInput;
	private Button btnPhysicalConstant;
	private Button btnClearAll;
	private Button btnSimplifyResultUnit;

	private Button btnPlus;
	private Button btnMinus;
	private Button btnMultiply;
	private Button btnDivide;
	private Button btnEquals;

	private Button btnPower;
	private Button btnInvert;
	private Button btnLogarithm;
	private Button btnExponent;
	private Button btnSquareRoot;
	private Button btnAbsolute;
	private Button btnNaturalLog;
	private Button btnTrigonometry;
	private Button btnSquare;
	private Button btnPlusMinus;
	private Button btnCircularArea;
	private Button btnElementProperty;
	private Button btnPointX;
	private Button btnPointY;

	private Button btnStoreResult;
	private Button btnRecallToInput;
	private Button btnAlpha;
	private Button btnBeta;
	private Button btnGamma;

	private Text txtLeftValue;
	private Text txtRightValue;
	private Text txtLeftUnit;
	private Text txtRightUnit;
	private Button btnLeftUnit;
	private Button btnRightUnit;
	private Button btnConvertLeft;
	private Button btnConvertRight;
	private Button btnClearConversion;
	private Label lblEquals;
	
	private Text txtLowPotential1;
	private Text txtCenterPotential1;
	private Text txtHighPotential1;
	private Text txtLowPotential2;
	private Text txtCenterPotential2;
	private Text txtHighPotential2;
	private Label lblLeftSpacer1;
	private Label lblRightSpacer1;
	private Label lblVVsShe1;
	private Label lblLeftSpacer2;
	private Label lblRightSpacer2;
	private Label lblVVsShe2;
	private Label lblVVs1;
	private Label lblVVs2;
	private Scale sclPot1;
	private Scale sclPot2;
	private Combo cmbPotScale1;
	private Combo cmbPotScale2;
	private Button btnAddScale;
	private Button btnRemoveScale;
	private Button btnEditScale;
	private Button btnResetScales;
	private Composite cmpPotential;
	
	/**
	 * Lower end of the slider range, in scale-1 volts; setPotLow, setPot and setPotHigh keep
	 * pot1Low <= pot1 <= pot1High after each change.
	 */
	private float pot1Low;
	/**
	 * Upper end of the slider range, in scale-1 volts.
	 */
	private float pot1High;
	/**
	 * Current potential in scale-1 volts, shown in the centre field of scale 1 and mapped to the
	 * slider position.
	 */
	private float pot1;
	/**
	 * Derived as scale1.potential - scale2.potential, and every scale-2 field shows the scale-1
	 * value plus this offset; with SHE (0.000) and Ag/AgCl KCl sat (0.197), the offset is -0.197,
	 * so 0.500 on scale 1 shows as 0.303 on scale 2.
	 */
	private float pot2Offset; // Offset between potential scale 2 and 1
	/**
	 * Number of slider steps: a slider position p maps to pot1Low + p/1000 * (pot1High - pot1Low),
	 * so position 500 is the middle of the range.
	 */
	private static final int scaleGrain = 1000;
	/**
	 * Static, so custom scales persist across every Calculator opened in the process; it stays
	 * null until initPotentialCombos first fills it with defaults, and resetPotentialScales sets
	 * it back to null to force that refill.
	 */
	public static ArrayList<PotentialScale> scales;
	
	private DataFrame df;
	private ColumnFunction function;

	/**
	 * Static decimal count used to format the result and the converter values; the input field
	 * does not use it and shows full precision instead.
	 */
	public static int resultDecimals = 6;

	/**
	 * Operator still waiting for the next input; performOperation applies it, and setNextOperator
	 * replaces it and its icon.
	 */
	private Operator operator; // Next operator
	private enum Operator {NONE, ADD, SUBTRACT, MULTIPLY, DIVIDE}

	/**
	 * Column names in df; their insertion order in the constructor fixes their indices, with
	 * result at 0 and input at 1.
	 */
	private final String INPUT = "input";
	private final String RESULT = "result";
	private final String LEFT = "left";
	private final String RIGHT = "right";
	private final String ALPHA = "alpha";
	private final String BETA = "beta";
	private final String GAMMA = "gamma";
	

	/**
	 * Create the dialog.
	 * @param parent The parent shell.
	 */
	public Calculator(Shell parent) {
		super(parent, SWT.DIALOG_TRIM | SWT.RESIZE);
		setText("Calculator");

		// Each column holds exactly one row, starting at 0, and every value in the dialog is read
		// from or written to index 0.
		df = new DataFrame();
		df.addColumn(DoubleColumn.create(RESULT, new double[]{0}));
		df.addColumn(DoubleColumn.create(INPUT, new double[]{0}));
		df.addColumn(DoubleColumn.create(LEFT, new double[]{0}));
		df.addColumn(DoubleColumn.create(RIGHT, new double[]{0}));
		df.addColumn(DoubleColumn.create(ALPHA, new double[]{0}));
		df.addColumn(DoubleColumn.create(BETA, new double[]{0}));
		df.addColumn(DoubleColumn.create(GAMMA, new double[]{0}));
		// The indices 0 and 1 match the order in which the result and input columns were added
		// above, so the function always operates on those two.
		function = new ColumnFunction(ColumnFunction.Target.NONE, df, 0, 1);

		// Starting with ADD means the first value entered is added to the zero result, so it
		// simply becomes the result.
		operator = Operator.ADD;
	}

	/**
	 * Open the dialog.
	 * @return The calculated value.
	 */
	public Constant open() {
		// Widgets only exist after createContents, so every handler depends on this call having
		// run first.
		createContents();
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		while (!shell.isDisposed())
			if (!display.readAndDispatch()) display.sleep();

		// Reads the result from df rather than from a widget, which still works after the shell
		// and its widgets are disposed.
		return getValue(RESULT);
	}

	/**
	 * Create contents of the dialog.
	 */
	private void createContents() {
		// Only a starting size; shell.pack() at the end of createContents recomputes it from the
		// contents.
		int height = 336;
		shell = new Shell(getParent(), getStyle());
		shell.setSize(651, height);
		shell.setText(getText());
		shell.setImage(Icons.get(Icons.ID.CALCULATOR));
		shell.setLayout(new GridLayout(1, false));
		// One font taken from SWTResourceManager is shared by all large value and unit fields on
		// every tab.
		Font font = SWTResourceManager.getFont("Arial", 18, SWT.NORMAL);

		TabFolder tabFolder = new TabFolder(shell, SWT.NONE);
		tabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		{ // Calculator tab
			TabItem titmCalculator = new TabItem(tabFolder, SWT.NONE);
			titmCalculator.setText("Calculator");
			titmCalculator.setImage(Icons.get(Icons.ID.CALCULATOR));

			Composite cmpCalculator = new Composite(tabFolder, SWT.NONE);
			titmCalculator.setControl(cmpCalculator);
			cmpCalculator.setLayout(new GridLayout(4, false));

			{ // Result value
				txtResultValue = new Text(cmpCalculator, SWT.READ_ONLY | SWT.BORDER | SWT.RIGHT);
				txtResultValue.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));
				txtResultValue.setFont(font);
				txtResultValue.setMessage("Result");
			}

			{ // Result unit
				txtResultUnit = new Text(cmpCalculator, SWT.BORDER | SWT.READ_ONLY);
				txtResultUnit.setFont(font);
				txtResultUnit.setMessage("(no unit)");

				btnResultUnit = new Button(cmpCalculator, SWT.NONE);
				// Binds the result column to its unit text so that unit edits land in the df
				// column that getValue(RESULT) reads.
				ColumnSelection resultColumnSelection = new ColumnSelection(df, RESULT);
				UnitFields.initializeUnitText(shell, resultColumnSelection, txtResultUnit);
				txtResultUnit.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));
				// Unlike the input, the result unit button is also given the result value text.
				UnitFields.initializeEditUnitButtonWithConversion(shell, resultColumnSelection, txtResultValue, txtResultUnit, btnResultUnit);
			}

			{ // Clear result button
				btnClearResult = new Button(cmpCalculator, SWT.NONE);
				btnClearResult.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
				btnClearResult.setText("Clear result");
				btnClearResult.setImage(Icons.get(Icons.ID.RESULT_CLEAR));
				btnClearResult.addSelectionListener(this);
			}

			{ // Operator symbol between result and input (+,-,*,/)
				// Shows no text, only the icon of the pending operator, which setNextOperator sets
				// or clears.
				lblOperator = new Label(cmpCalculator, 0);
				lblOperator.setAlignment(SWT.RIGHT);
				lblOperator.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
			}

			{ // Copy result to clipboard button
				btnCopyResult = new Button(cmpCalculator, SWT.NONE);
				btnCopyResult.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
				btnCopyResult.setText("Copy result");
				btnCopyResult.setImage(Icons.get(Icons.ID.COPY));
				btnCopyResult.addSelectionListener(this);
			}

			{ // Simplify result unit button
				btnSimplifyResultUnit = new Button(cmpCalculator, SWT.NONE);
				btnSimplifyResultUnit.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
				btnSimplifyResultUnit.setText("Simplify result");
				btnSimplifyResultUnit.setImage(Icons.get(Icons.ID.EINSTEIN));
				btnSimplifyResultUnit.addSelectionListener(this);
			}

			{ // Clear operation button
				btnClearOperation = new Button(cmpCalculator, SWT.NONE);
				btnClearOperation.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
				btnClearOperation.setText("Clear operation");
				btnClearOperation.setImage(Icons.get(Icons.ID.PLUS_MINUS_CLEAR));
				btnClearOperation.addSelectionListener(this);
			}

			{ // Input value
				txtInputValue = new Text(cmpCalculator, SWT.BORDER | SWT.RIGHT);
				txtInputValue.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
				txtInputValue.setFont(font);
				// Focus starts in the input so a number can be typed right away.
				txtInputValue.setFocus();
				// Operator keys typed into the input commit the typed value, apply the pending
				// operator and queue the new one. '-' counts as subtraction only when the text is
				// non-empty, the caret is at the end and nothing is selected, and not right after
				// 'e' or 'E'. Otherwise control falls through to default and returns without
				// clearing doit, so the minus is typed normally: on an empty field it starts a
				// negative number, and after "1.5e" it becomes the exponent sign.
				txtInputValue.addKeyListener(new KeyAdapter() {
					@Override
					public void keyPressed(KeyEvent event) {
						try {
							Message.log(Message.Type.VERBOSE, "Input value - Key pressed: [" + event.character + "]");
							switch (event.character) {
								case ('\r'):
								case ('\n'):
									updateInputPerformOperationAndSetNext(Operator.NONE);
									break;
								case ('*'):
									updateInputPerformOperationAndSetNext(Operator.MULTIPLY);
									break;
								case ('/'):
									updateInputPerformOperationAndSetNext(Operator.DIVIDE);
									break;
								case ('+'):
									updateInputPerformOperationAndSetNext(Operator.ADD);
									break;
								case ('-'):
									String inputString = txtInputValue.getText();
									if (!inputString.isEmpty() && txtInputValue.getCaretPosition() == inputString.length() && txtInputValue.getSelectionCount() <= 0) {
										char lastChar = inputString.charAt(inputString.length() - 1);
										if (lastChar == 'e' || lastChar == 'E') // In case of exponent
											return;
										updateInputPerformOperationAndSetNext(Operator.SUBTRACT);
										break;
									}
								default:
									return;
							}
							// Selecting the whole input lets the next number typed replace the
							// value that was just used.
							txtInputValue.selectAll();
						} catch (Exception e) {
							Message.showAndLogError(shell, e, "An error occurred while processing the key press.");
						}
						// Stops the operator character from being inserted into the field; this is
						// also reached after an error, but the early returns above skip it so
						// ordinary characters are still typed.
						event.doit = false;
					}
				});
				// Button handlers read the input from df and not from the text, so this listener
				// is what moves a typed value into the input column; a parse error is only logged
				// and the previous value stays.
				txtInputValue.addFocusListener(new FocusAdapter() {
					@Override
					public void focusLost(FocusEvent event) {
						try {
							updateValue(INPUT, txtInputValue);
						} catch (Exception e) {
							Message.logError(e, "Couldn't parse input value.");
						}
					}
				});
				txtInputValue.setMessage("Input value");
			}

			{ // Input unit
				txtInputUnit = new Text(cmpCalculator, SWT.BORDER);
				txtInputUnit.setFont(font);
				txtInputUnit.setMessage("Input unit");
				// Enter in the unit field returns focus and selection to the value field and
				// applies the pending operator with nothing queued afterwards, like pressing
				// equals.
				txtInputUnit.addKeyListener(new KeyAdapter() {
					@Override
					public void keyPressed(KeyEvent event) {
						try {
							if (event.character == '\r' || event.character == '\n') {
								txtInputValue.forceFocus();
								txtInputValue.selectAll();
								updateInputPerformOperationAndSetNext(Operator.NONE);
								event.doit = false;
							}
						} catch (Exception e) {
							Message.showAndLogError(shell, e, "An error occurred while processing the key press.");
						}
					}
				});
				// Registered on the value field, so tabbing out of the value selects the whole
				// unit text, ready to be overtyped.
				txtInputValue.addTraverseListener(new TraverseListener() {
					@Override
					public void keyTraversed(TraverseEvent e) {
						try {
							txtInputUnit.selectAll();
						} catch (Exception e1) {
							Message.logError(e1, "Couldn't select input unit text.");
						}
					}
				});

				btnInputUnit = new Button(cmpCalculator, SWT.NONE);
				// Binds the input column to its unit text and edit button, the same way the result
				// is bound above.
				ColumnSelection inputColumnSelection = new ColumnSelection(df, INPUT);
				UnitFields.initializeUnitText(shell, inputColumnSelection, txtInputUnit);
				txtInputUnit.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));
				UnitFields.initializeEditUnitButton(shell, inputColumnSelection, txtInputUnit, btnInputUnit);
			}

			{ // Clear all fields button
				btnClearAll = new Button(cmpCalculator, SWT.NONE);
				btnClearAll.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
				btnClearAll.setText("Clear all");
				btnClearAll.setImage(Icons.get(Icons.ID.CANCEL));
				btnClearAll.addSelectionListener(this);
			}
			{ // Operation buttons
				Group grpOperations = new Group(cmpCalculator, SWT.NONE);
				grpOperations.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
				grpOperations.setLayout(new GridLayout(4, true));
				{ // Plus
					btnPlus = new Button(grpOperations, SWT.NONE);
					btnPlus.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
					btnPlus.setImage(Icons.get(Icons.ID.PLUS));
					btnPlus.addSelectionListener(this);
				}
				{ // Minus
					btnMinus = new Button(grpOperations, SWT.NONE);
					btnMinus.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
					btnMinus.setImage(Icons.get(Icons.ID.MINUS));
					btnMinus.addSelectionListener(this);
				}
				{ // Multiply
					btnMultiply = new Button(grpOperations, SWT.NONE);
					btnMultiply.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
					btnMultiply.setImage(Icons.get(Icons.ID.MULTIPLY));
					btnMultiply.addSelectionListener(this);
				}
				{ // Divide
					btnDivide = new Button(grpOperations, SWT.NONE);
					btnDivide.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
					btnDivide.setImage(Icons.get(Icons.ID.DIVIDE));
					btnDivide.addSelectionListener(this);
				}
				{ // To the power of input (does NOT include units on input)
					btnPower = new Button(grpOperations, SWT.NONE);
					btnPower.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
					btnPower.setImage(Icons.get(Icons.ID.POWER));
					btnPower.setToolTipText("Raise the result to the power of the input (ignores input unit)");
					btnPower.addSelectionListener(this);
				}
				{ // Take input as exponent (does NOT include units on result)
					btnExponent = new Button(grpOperations, SWT.NONE);
					btnExponent.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
					btnExponent.setImage(Icons.get(Icons.ID.EXPONENT));
					btnExponent.setToolTipText("Raise the input to the power of the result (ignores result unit)");
					btnExponent.addSelectionListener(this);
				}
				{ // Absolute value
					btnAbsolute = new Button(grpOperations, SWT.NONE);
					btnAbsolute.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
					btnAbsolute.setImage(Icons.get(Icons.ID.ABSOLUTE));
					btnAbsolute.setToolTipText("Absolute value of the result");
					btnAbsolute.addSelectionListener(this);
				}
				{ // Plus/minus
					btnPlusMinus = new Button(grpOperations, SWT.NONE);
					btnPlusMinus.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
					btnPlusMinus.setImage(Icons.get(Icons.ID.PLUS_MINUS));
					btnPlusMinus.setToolTipText("Negate the result");
					btnPlusMinus.addSelectionListener(this);
				}
				{ // Square root
					btnSquareRoot = new Button(grpOperations, SWT.NONE);
					btnSquareRoot.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
					btnSquareRoot.setImage(Icons.get(Icons.ID.SQUARE_ROOT));
					btnSquareRoot.setToolTipText("Square root of the result");
					btnSquareRoot.addSelectionListener(this);
				}
				{ // Square
					btnSquare = new Button(grpOperations, SWT.NONE);
					btnSquare.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
					btnSquare.setImage(Icons.get(Icons.ID.SQUARE));
					btnSquare.setToolTipText("Square the result");
					btnSquare.addSelectionListener(this);
				}
				{ // Invert
					btnInvert = new Button(grpOperations, SWT.NONE);
					btnInvert.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
					btnInvert.setImage(Icons.get(Icons.ID.INVERSE));
					btnInvert.setToolTipText("Invert the result");
					btnInvert.addSelectionListener(this);
				}
				{ // Equals sign
					btnEquals = new Button(grpOperations, SWT.NONE);
					btnEquals.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 2));
					btnEquals.setImage(Icons.get(Icons.ID.EQUALS));
					btnEquals.setToolTipText("Carry out the current operator");
					btnEquals.addSelectionListener(this);
				}
				{ // Logarithm base 10
					btnLogarithm = new Button(grpOperations, SWT.NONE);
					btnLogarithm.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
					btnLogarithm.setImage(Icons.get(Icons.ID.LOGARITHM));
					btnLogarithm.setToolTipText("Base 10 logarithm of the result (ignores unit)");
					btnLogarithm.addSelectionListener(this);
				}
				{ // Natural logarithm
					btnNaturalLog = new Button(grpOperations, SWT.NONE);
					btnNaturalLog.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
					btnNaturalLog.setImage(Icons.get(Icons.ID.NATURAL_LOG));
					btnNaturalLog.setToolTipText("Natural logarithm of the result (ignores unit)");
					btnNaturalLog.addSelectionListener(this);
				}
				{ // Trigonometry
					btnTrigonometry = new Button(grpOperations, SWT.NONE);
					btnTrigonometry.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
					btnTrigonometry.setImage(Icons.get(Icons.ID.TRIGONOMETRY));
					btnTrigonometry.setToolTipText("Trigonometry functions");
					btnTrigonometry.addSelectionListener(this);
				}
			}
			{ // Functions on input value (right group)
				Group grpInputValue = new Group(cmpCalculator, SWT.NONE);
				grpInputValue.setText("Input value");
				grpInputValue.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
				grpInputValue.setLayout(new GridLayout(2, false));
				{ // Physical constant
					btnPhysicalConstant = new Button(grpInputValue, SWT.NONE);
					btnPhysicalConstant.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
					btnPhysicalConstant.setText("Physical constant");
					btnPhysicalConstant.setImage(Icons.get(Icons.ID.PI));
					btnPhysicalConstant.addSelectionListener(this);
				}
				{ // Element property
					btnElementProperty = new Button(grpInputValue, SWT.NONE);
					btnElementProperty.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
					btnElementProperty.setText("Element property");
					btnElementProperty.setImage(Icons.get(Icons.ID.ATOM));
					btnElementProperty.addSelectionListener(this);
				}
				{ // Circular area
					btnCircularArea = new Button(grpInputValue, SWT.NONE);
					btnCircularArea.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
					btnCircularArea.setText("Circular area");
					btnCircularArea.setImage(Icons.get(Icons.ID.CIRCLE));
					btnCircularArea.addSelectionListener(this);
				}
				{ // Insert plot point X value
					btnPointX = new Button(grpInputValue, SWT.NONE);
					btnPointX.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
					btnPointX.setImage(Icons.get(Icons.ID.X_AXIS));
					btnPointX.setToolTipText("X value of the last data point clicked in a plot");
					btnPointX.addSelectionListener(this);
				}
				{ // Insert plot point Y value
					btnPointY = new Button(grpInputValue, SWT.NONE);
					btnPointY.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
					btnPointY.setImage(Icons.get(Icons.ID.Y_AXIS));
					btnPointY.setToolTipText("Y value of the last data point clicked in a plot");
					btnPointY.addSelectionListener(this);
				}
			}
			{ // Store/recall functions
				Group grpMemory = new Group(cmpCalculator, SWT.NONE);
				grpMemory.setText("Memory");
				grpMemory.setLayout(new GridLayout(3, false));
				grpMemory.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));
				{ // Store result in...
					// The pair of radio buttons decides what storeOrRecall does: storing the
					// result into a variable when this one is selected, and recalling into the
					// input otherwise.
					btnStoreResult = new Button(grpMemory, SWT.RADIO);
					btnStoreResult.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, true, 2, 1));
					btnStoreResult.setSelection(true);
					btnStoreResult.setText("Store result");
				}
				{ // Recall in...
					btnRecallToInput = new Button(grpMemory, SWT.RADIO);
					btnRecallToInput.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, true, 1, 1));
					btnRecallToInput.setText("Recall to input");
				}
				{ // Alpha variable
					btnAlpha = new Button(grpMemory, SWT.NONE);
					btnAlpha.setImage(Icons.get(Icons.ID.ALPHA));
					btnAlpha.addSelectionListener(this);
					btnAlpha.setToolTipText("Click to store/recall variable");
				}
				{ // Alpha value
					lblAlphaValue = new Label(grpMemory, SWT.NONE);
					lblAlphaValue.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
				}
				{ // Beta variable
					btnBeta = new Button(grpMemory, SWT.NONE);
					btnBeta.setImage(Icons.get(Icons.ID.BETA));
					btnBeta.addSelectionListener(this);
					btnBeta.setToolTipText("Click to store/recall variable");
				}
				{ // Beta value
					lblBetaValue = new Label(grpMemory, SWT.NONE);
					lblBetaValue.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
				}
				{ // Gamma variable
					btnGamma = new Button(grpMemory, SWT.NONE);
					btnGamma.setImage(Icons.get(Icons.ID.GAMMA));
					btnGamma.addSelectionListener(this);
					btnGamma.setToolTipText("Click to store/recall variable");
				}
				{ // Gamma value
					lblGammaValue = new Label(grpMemory, SWT.NONE);
					lblGammaValue.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
				}
			}
		}
		{ // Unit converter tab
			TabItem titmConverter = new TabItem(tabFolder, SWT.NONE);
			titmConverter.setText("Unit converter");
			titmConverter.setImage(Icons.get(Icons.ID.UNIT));
			// This tab has two values to be converted between units, stored in the "left" and "right" columns of the data frame
			Composite cmpConverter = new Composite(tabFolder, SWT.NONE);
			titmConverter.setControl(cmpConverter);
			cmpConverter.setLayout(new GridLayout(4, false));
			{ // Conversion controls and buttons
				ColumnSelection leftColumnSelection = new ColumnSelection(df, LEFT);
				ColumnSelection rightColumnSelection = new ColumnSelection(df, RIGHT);
				// Leaving the left value field converts left into right; the right field's
				// listener below does the reverse.
				FocusAdapter leftFocusLostListener = new FocusAdapter() {
					public void focusLost(FocusEvent event) {
						try {
							performUnitConversionAndUpdateGUI(true);
						} catch (Exception e) {
							Message.logError(e, "Couldn't parse left value.");
						}
					}
				};
				// Shared by both unit fields: leaving either one blanks the = / ≠ sign until the
				// next conversion sets it again.
				FocusAdapter unitTextFocusLostListener = new FocusAdapter() {
					public void focusLost(FocusEvent event) {
						try {
							lblEquals.setText("");
						} catch (Exception e) {
							Message.logError(e, "Couldn't change label text.");
						}
					}
				};
				FocusAdapter rightFocusLostListener = new FocusAdapter() {
					public void focusLost(FocusEvent event) {
						try {
							performUnitConversionAndUpdateGUI(false);
						} catch (Exception e) {
							Message.logError(e, "Couldn't parse right value.");
						}
					}
				};
				{
					Label lblSpacer1 = new Label(cmpConverter, SWT.NONE);
					lblSpacer1.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, true, 4, 1));
				}
				{ // Left value
					txtLeftValue = new Text(cmpConverter, SWT.BORDER | SWT.RIGHT);
					txtLeftValue.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
					txtLeftValue.setFont(font);
					txtLeftValue.setMessage("Value");
					// Converts on every key release, so the right side follows the left side while
					// the user types; failures are logged and do not interrupt typing.
					txtLeftValue.addKeyListener(new KeyAdapter() {
						@Override
						public void keyReleased(KeyEvent event) {
							try {
								super.keyReleased(event);
								event.doit = false;
								performUnitConversionAndUpdateGUI(true);
							} catch (Exception e) {
								Message.logError(e, "Couldn't parse left value.");
							}
						}
					});
					txtLeftValue.addFocusListener(leftFocusLostListener);
				}
				// Empty label that fills a grid cell so the following controls line up in the
				// four-column layout.
				new Label(cmpConverter, SWT.NONE);
				{ // Left unit text
					txtLeftUnit = new Text(cmpConverter, SWT.BORDER);
					txtLeftUnit.setFont(font);
					txtLeftUnit.setMessage("Unit");
					txtLeftUnit.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
					txtLeftUnit.addFocusListener(unitTextFocusLostListener);
				}
				{ // Left unit button
					btnLeftUnit = new Button(cmpConverter, SWT.NONE);
					btnLeftUnit.setImage(Icons.get(Icons.ID.EDIT));
					btnLeftUnit.addSelectionListener(this);
					UnitFields.initializeUnitText(shell, leftColumnSelection, txtLeftUnit);
					UnitFields.initializeEditUnitButton(shell, leftColumnSelection, txtLeftUnit, btnLeftUnit);
					btnLeftUnit.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
				}
				{ // Convert right to left
					btnConvertLeft = new Button(cmpConverter, SWT.NONE);
					btnConvertLeft.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
					btnConvertLeft.setText("Convert");
					btnConvertLeft.setImage(Icons.get(Icons.ID.UP));
					btnConvertLeft.addSelectionListener(this);
				}
				{ // Equals sign
					lblEquals = new Label(cmpConverter, SWT.CENTER);
					lblEquals.setText("=");
					lblEquals.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
					lblEquals.setFont(font);
				}
				{ // Convert left to right
					btnConvertRight = new Button(cmpConverter, SWT.NONE);
					btnConvertRight.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
					btnConvertRight.setText("Convert");
					btnConvertRight.setImage(Icons.get(Icons.ID.DOWN));
					btnConvertRight.addSelectionListener(this);
				}
				{ // Clear conversion values button
					btnClearConversion = new Button(cmpConverter, SWT.NONE);
					btnClearConversion.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
					btnClearConversion.setText("Clear");
					btnClearConversion.setImage(Icons.get(Icons.ID.CANCEL));
					btnClearConversion.addSelectionListener(this);
				}
				{ // Right value
					txtRightValue = new Text(cmpConverter, SWT.BORDER | SWT.RIGHT);
					txtRightValue.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
					txtRightValue.setFont(font);
					txtRightValue.setMessage("Value");
					txtRightValue.addKeyListener(new KeyAdapter() {
						@Override
						public void keyReleased(KeyEvent event) {
							try {
								super.keyReleased(event);
								event.doit = false;
								performUnitConversionAndUpdateGUI(false);
							} catch (Exception e) {
								Message.logError(e, "Couldn't parse right value.");
							}
						}
					});
					txtRightValue.addFocusListener(rightFocusLostListener);
				}
				new Label(cmpConverter, SWT.NONE);
				{ // Right unit text
					txtRightUnit = new Text(cmpConverter, SWT.BORDER);
					txtRightUnit.setFont(font);
					txtRightUnit.setMessage("Unit");
					txtRightUnit.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
					txtRightUnit.addFocusListener(unitTextFocusLostListener);
				}
				{ // Right unit button
					btnRightUnit = new Button(cmpConverter, SWT.NONE);
					btnRightUnit.setImage(Icons.get(Icons.ID.EDIT));
					btnRightUnit.addSelectionListener(this);
					UnitFields.initializeUnitText(shell, rightColumnSelection, txtRightUnit);
					UnitFields.initializeEditUnitButton(shell, rightColumnSelection, txtRightUnit, btnRightUnit);
					btnRightUnit.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
				}
				{
					Label lblSpacer2 = new Label(cmpConverter, SWT.NONE);
					lblSpacer2.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, true, 4, 1));
				}
			}
		}
		{ // Potential scale correlations tab
			TabItem titmPotential = new TabItem(tabFolder, SWT.NONE);
			titmPotential.setText("Potential scales");
			titmPotential.setImage(Icons.get(Icons.ID.ENERGY));
			cmpPotential = new Composite(tabFolder, SWT.NONE);
			titmPotential.setControl(cmpPotential);
			cmpPotential.setLayout(new GridLayout(6, false));
			// Base column span in the six-column potential grid; the widgets below use colSpan
			// plus 1, 3 or 4 so that rows line up.
			int colSpan = 2;
			{ // Potential scale 1
				{ // Scale 1 label
					final Label lblScale1 = new Label(cmpPotential, SWT.NONE);
					lblScale1.setText("Scale 1:");
				}
				{ // Electrode combo 1
					cmbPotScale1 = new Combo(cmpPotential, SWT.READ_ONLY);
					cmbPotScale1.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, colSpan + 1, 1));
					cmbPotScale1.addSelectionListener(new PotentialScaleListener(this, 0));
				}
				new Label(cmpPotential, SWT.NONE);

				new Label(cmpPotential, SWT.NONE);
				{ // Potential text fields 1
					txtLowPotential1 = new Text(cmpPotential, SWT.BORDER);
					txtLowPotential1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
					txtLowPotential1.setFont(font);
					txtLowPotential1.addModifyListener(new PotentialTextListener(this, PotentialTextListener.Type.LOW, 0));

					lblLeftSpacer1 = new Label(cmpPotential, SWT.NONE);
					lblLeftSpacer1.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1));

					txtCenterPotential1 = new Text(cmpPotential, SWT.BORDER);
					txtCenterPotential1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
					txtCenterPotential1.setFont(font);
					txtCenterPotential1.addModifyListener(new PotentialTextListener(this, PotentialTextListener.Type.CENTER, 0));

					lblRightSpacer1 = new Label(cmpPotential, SWT.NONE);
					lblRightSpacer1.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1));

					txtHighPotential1 = new Text(cmpPotential, SWT.BORDER);
					txtHighPotential1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
					txtHighPotential1.setFont(font);
					txtHighPotential1.addModifyListener(new PotentialTextListener(this, PotentialTextListener.Type.HIGH, 0));

					{ // Volt vs SHE label
						lblVVs1 = new Label(cmpPotential, SWT.NONE);
						lblVVs1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
						lblVVs1.setFont(font);
					}
				}
				{ // Potential scale 1 sliders
					// Maps the slider position linearly into the current range: with low -1, high
					// 1 and position 750, pot1 = 0.75 * 2 - 1 = 0.5. The slider is passed as skip
					// so updatePotentialScales does not move it under the user's pointer.
					SelectionAdapter scaleListener = new SelectionAdapter() {
						@Override
						public void widgetSelected(SelectionEvent event) {
							try {
								Scale scale = (Scale) event.widget;
								pot1 = scale.getSelection() / (float) scaleGrain * (pot1High - pot1Low) + pot1Low;
								updatePotentialScales(scale);
							} catch (Exception e) {
								Message.logError(e, "Error modifying potential scale selection.");
							}
						}
					};
					{
						sclPot1 = new Scale(cmpPotential, SWT.NONE);
						sclPot1.setIncrement(10);
						sclPot1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, colSpan + 3, 1));
						sclPot1.setPageIncrement(50);
						sclPot1.setMaximum(scaleGrain);
						sclPot1.addSelectionListener(scaleListener);
					}
					{ // Standard potential label 1
						lblVVsShe1 = new Label(cmpPotential, SWT.RIGHT);
						lblVVsShe1.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, false, false, 1, 1));
					}
				}
			}
			{ // Potential scale 2
				{
					Label lblSeparator1 = new Label(cmpPotential, SWT.SEPARATOR | SWT.HORIZONTAL); // Horizontal separator
					GridData gd_lblSeparator = new GridData(SWT.FILL, SWT.CENTER, false, false, colSpan + 4, 1);
					gd_lblSeparator.heightHint = 20;
					lblSeparator1.setLayoutData(gd_lblSeparator);
				}
				{ // Scale 2 label
					final Label lblScale2 = new Label(cmpPotential, SWT.NONE);
					lblScale2.setText("Scale 2:");
				}
				{ // Electrode combo 2
					cmbPotScale2 = new Combo(cmpPotential, SWT.READ_ONLY);
					cmbPotScale2.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, colSpan + 1, 1));
					cmbPotScale2.addSelectionListener(new PotentialScaleListener(this, 1));
				}
				new Label(cmpPotential, SWT.NONE);
				new Label(cmpPotential, SWT.NONE);

				{ // Potential text fields 2
					txtLowPotential2 = new Text(cmpPotential, SWT.BORDER);
					txtLowPotential2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
					txtLowPotential2.setFont(font);
					txtLowPotential2.addModifyListener(new PotentialTextListener(this, PotentialTextListener.Type.LOW, 1));

					lblLeftSpacer2 = new Label(cmpPotential, SWT.NONE);
					lblLeftSpacer2.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1));

					txtCenterPotential2 = new Text(cmpPotential, SWT.BORDER);
					txtCenterPotential2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
					txtCenterPotential2.setFont(font);
					txtCenterPotential2.addModifyListener(new PotentialTextListener(this, PotentialTextListener.Type.CENTER, 1));

					lblRightSpacer2 = new Label(cmpPotential, SWT.NONE);
					lblRightSpacer2.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1));

					txtHighPotential2 = new Text(cmpPotential, SWT.BORDER);
					txtHighPotential2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
					txtHighPotential2.setFont(font);
					txtHighPotential2.addModifyListener(new PotentialTextListener(this, PotentialTextListener.Type.HIGH, 1));

					{ // Volt vs SHE label
						lblVVs2 = new Label(cmpPotential, SWT.NONE);
						lblVVs1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
						lblVVs2.setFont(font);
					}
				}
				{ // Potential scale 2 sliders
					// Uses the same scale-1 formula as the first slider because both sliders share
					// one position; scale 2 differs only by the offset added when its fields are
					// displayed.
					SelectionAdapter scaleListener = new SelectionAdapter() {
						@Override
						public void widgetSelected(SelectionEvent event) {
							try {
								Scale scale = (Scale) event.widget;
								pot1 = scale.getSelection() / (float) scaleGrain * (pot1High - pot1Low) + pot1Low;
								updatePotentialScales(scale);
							} catch (Exception e) {
								Message.logError(e, "Error modifying potential scale selection.");
							}
						}
					};
					{
						sclPot2 = new Scale(cmpPotential, SWT.NONE);
						sclPot2.setIncrement(10);
						sclPot2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, colSpan + 3, 1));
						sclPot2.setPageIncrement(50);
						sclPot2.setMaximum(scaleGrain);
						sclPot2.addSelectionListener(scaleListener);
					}
					{ // Standard potential label 2
						lblVVsShe2 = new Label(cmpPotential, SWT.RIGHT);
						lblVVsShe2.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, false, false, 1, 1));
					}
				}
			}
			{ // Potential scale customization buttons
				{
					Group grpCustomizePotentialScales = new Group(cmpPotential, SWT.NONE);
					grpCustomizePotentialScales.setLayout(new GridLayout(4, true));
					grpCustomizePotentialScales.setLayoutData(new GridData(SWT.RIGHT, SWT.BOTTOM, false, true, colSpan + 4, 1));
					grpCustomizePotentialScales.setText("Customize potential scales");
					{ // Add scale
						btnAddScale = new Button(grpCustomizePotentialScales, SWT.NONE);
						btnAddScale.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
						btnAddScale.setImage(Icons.get(Icons.ID.ADD));
						btnAddScale.setText("Add");
						btnAddScale.addSelectionListener(this);
					}
					{ // Remove scale
						btnRemoveScale = new Button(grpCustomizePotentialScales, SWT.NONE);
						btnRemoveScale.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
						btnRemoveScale.setImage(Icons.get(Icons.ID.CANCEL));
						btnRemoveScale.setText("Remove");
						btnRemoveScale.addSelectionListener(this);
					}

					{ // Edit scale
						btnEditScale = new Button(grpCustomizePotentialScales, SWT.NONE);
						btnEditScale.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
						btnEditScale.setImage(Icons.get(Icons.ID.EDIT));
						btnEditScale.setText("Edit");
						btnEditScale.addSelectionListener(this);
					}
					{ // Reset scales
						btnResetScales = new Button(grpCustomizePotentialScales, SWT.NONE);
						btnResetScales.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
						btnResetScales.setImage(Icons.get(Icons.ID.RESET_DEFAULT));
						btnResetScales.setText("Reset");
						btnResetScales.addSelectionListener(this);
					}
				}
			}
			 { // Potential scale initialization
				 // Default range of -1 V to 1 V with the slider centred; the zero offset set here
				 // is replaced by initPotentialCombos.
				 pot1 = 0.0f;
				 pot1Low = -1.000f;
				 pot1High = 1.000f;
				 pot2Offset = 0.000f;

				 // Must run before updatePotentialScales, because it fills the combos and sets
				 // pot2Offset, which the update reads.
				 initPotentialCombos();
				 updatePotentialScales(null);
			 }
		}

		shell.pack(); // So that contents aren't cut off and size is good
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		try {
			Message.readWarningMessages(); // Clear warning messages
			// Handle the corresponding event
			Button button = (Button) e.widget;
			if (button == btnCopyUnit) {
				setValue(INPUT, new Constant(getValue(INPUT).getValue(), getValue(RESULT).getUnit()));
				updateInputGUI();
			} else if (button == btnSimplifyResultUnit) {
				simplifyResultUnit();
			} else if (button == btnCopyResult) {
				copyResult();
			} else if (button == btnClearResult) {
				clearResult();
				updateResultGUI();
			} else if (button == btnClearOperation) {
				setNextOperator(Operator.NONE);
			} else if (button == btnClearInput) {
				clearInput();
				updateInputGUI();
			} else if (button == btnClearAll) {
				clearResult();
				clearInput();
				setNextOperator(Operator.ADD);
				updateResultGUI();
				updateInputGUI();
			} else if (button == btnPhysicalConstant) {
				insertPhysicalConstant();
			} else if (button == btnCircularArea) {
				insertCircularArea();
			} else if (button == btnElementProperty) {
				insertElementProperty();
			} else if (button == btnPointX) {
				insertDataPoint("x");
			} else if (button == btnPointY) {
				insertDataPoint("y");
			} else if (button == btnAlpha) {
				storeOrRecall(ALPHA, lblAlphaValue);
			} else if (button == btnBeta) {
				storeOrRecall(BETA, lblBetaValue);
			} else if (button == btnGamma) {
				storeOrRecall(GAMMA, lblGammaValue);
			} else if (button == btnPlus) {
				// Each operator button first applies the pending operator and then queues its own.
				// With result 2, pending ADD and input 3, pressing × gives 5 and queues MULTIPLY;
				// entering 4 and pressing = then gives 20. If the pending operation throws, the
				// new operator is not queued.
				performOperation();
				setNextOperator(Operator.ADD);
			} else if (button == btnMinus) {
				performOperation();
				setNextOperator(Operator.SUBTRACT);
			} else if (button == btnMultiply) {
				performOperation();
				setNextOperator(Operator.MULTIPLY);
			} else if (button == btnDivide) {
				performOperation();
				setNextOperator(Operator.DIVIDE);
			} else if (button == btnEquals) {
				performOperation();
				setNextOperator(Operator.NONE);
			} else if (button == btnPlusMinus) {
				// Negates the result directly without going through the ColumnFunction, and leaves
				// the pending operator unchanged, unlike the other single-value functions.
				setValue(RESULT, getValue(RESULT).multiply(-1.0));
				updateResultGUI();
			} else if (button == btnPower) {
				// The input becomes the function's constant, so the result is raised to the
				// input's number and the input's unit is not used.
				function.setConstantC(getValue(INPUT));
				performFunction(ColumnFunction.Function.EXPONENT_CONST);
				setNextOperator(Operator.NONE);
			} else if (button == btnExponent) { // Inverse of power
				// Swaps the roles: the old result becomes the constant and the input moves into
				// the result before the same function runs. Result 2 with input 10 ends as 10 to
				// the power 2, which is 100.
				function.setConstantC(getValue(RESULT));
				setValue(RESULT, getValue(INPUT));
				performFunction(ColumnFunction.Function.EXPONENT_CONST);
				setNextOperator(Operator.NONE);
			} else if (button == btnInvert) {
				performFunction(ColumnFunction.Function.INVERT);
				setNextOperator(Operator.NONE);
			} else if (button == btnLogarithm) {
				// Only negative results are refused here; a result of exactly zero is still passed
				// to the logarithm function.
				if (getValue(RESULT).getValue() < 0)
					throw new MathsException("Cannot take logarithm of a negative number!");
				performFunction(ColumnFunction.Function.LOG10);
				setNextOperator(Operator.NONE);
			} else if (button == btnNaturalLog) {
				if (getValue(RESULT).getValue() < 0)
					throw new MathsException("Cannot take logarithm of a negative number!");
				performFunction(ColumnFunction.Function.LOGN);
				setNextOperator(Operator.NONE);
			} else if (button == btnAbsolute) {
				performFunction(ColumnFunction.Function.ABS);
				setNextOperator(Operator.NONE);
			} else if (button == btnSquareRoot) {
				performFunction(ColumnFunction.Function.SQUARE_ROOT);
				setNextOperator(Operator.NONE);
			} else if (button == btnSquare) {
				performFunction(ColumnFunction.Function.SQUARE);
				setNextOperator(Operator.NONE);
			} else if (button == btnTrigonometry) {
				performTrigonometryFunction();
			} else if (button == btnLeftUnit || button == btnConvertLeft) { // Conversion buttons
				performUnitConversionAndUpdateGUI(false);
			} else if (button == btnRightUnit || button == btnConvertRight) {
				performUnitConversionAndUpdateGUI(true);
			} else if (button == btnClearConversion) {
				// Clearing replaces both the value and the unit of each side with a fresh Constant
				// before refreshing both sides of the GUI.
				setValue(LEFT, new Constant());
				setValue(RIGHT, new Constant());
				updateConverterValueGUI(LEFT, txtLeftValue, txtLeftUnit);
				updateConverterValueGUI(RIGHT, txtRightValue, txtRightUnit);
			} else if (button == btnAddScale) {
				addPotentialScale();
			} else if (button == btnRemoveScale) {
				removePotentialScale();
			} else if (button == btnEditScale) {
				editPotentialScale();
			} else if (button == btnResetScales) {
				resetPotentialScales();
			} else if (button == null) {
				// Reached only if the event's widget is null, since every other button registered
				// here matches a branch above.
				throw new NullPointerException("Null button selected!");
			} else {
				throw new UnknownTypeError("Unknown button selected: " + button.getText());
			}
			GUIUtils.checkForWarningMessages(shell);
		} catch (Exception exception) {
			Message.showAndLogError(shell, exception);
		}
	}
	private void performTrigonometryFunction() throws EdelweissException {
		// Shows the trigonometry functions as a choice list; a null choice means the dialog was
		// cancelled and nothing changes.
		List<ColumnFunction.Function> functions = List.copyOf(ColumnFunction.Function.TRIGONOMETRY);
		ColumnFunction.Function choice = ButtonDialog.getListItem(shell, "Trigonometry", "Perform a trigonometry function on the result:", functions, 1);
		if (choice == null)
			return;
		performFunction(choice);
		setNextOperator(Operator.NONE);
	}
	/**
	 * Reads the clipboard as text and expects exactly three lines, "x = …", "y = …" and "index =
	 * N", each ending in one CR or LF character. The argument "x" or "y" picks the named group,
	 * which is then parsed as a Constant. Any failure, including a clipboard without text, is
	 * shown to the user here rather than passed to widgetSelected.
	 */
	private void insertDataPoint(String s) {
		try {
			// Get the requested coordinate of the last clicked point in a plot, stored in the clipboard
			Clipboard clip = Toolkit.getDefaultToolkit().getSystemClipboard();
			String clipString = (String) clip.getData(DataFlavor.stringFlavor);
			Pattern r = Pattern.compile("^x = (?<x>[^\\r\\n]*)[\\r\\n]y = (?<y>[^\\r\\n]*)[\\r\\n]index = (?<idx>[0-9]*)[\\r\\n]$");
			Matcher m = r.matcher(clipString);
			if (!m.find())
				throw new ParseException("Click on a data point in a plot first.");
			Constant value = new Constant(m.group(s));
			// Writes only the number into the input column and leaves that column's unit as it
			// was, unlike setValue, which would also copy the parsed unit.
			df.getTable().doubleColumn(INPUT).set(0, value.getValue());
			updateInputGUI();
			Message.log(Message.Type.INFO, "Inserted plot data point " + s +" coordinate: " + value.print());
		} catch (Exception e) {
			Message.showAndLogError(shell, e, "Couldn't insert plot data point coordinate.");
		}
	}
	private void insertElementProperty() {
		// Null means the periodic table dialog closed without a choice, and the input is left
		// unchanged.
		Constant elementProperty = PeriodicTableDialog.getElementProperty(shell);
		if (elementProperty == null)
			return;
		setValue(INPUT, elementProperty);
		updateInputGUI();
		Message.log(Message.Type.INFO, "Element property value: " + elementProperty.print());
	}

	/**
	 * Sets the input to the area of a circle whose diameter is entered by the user.
	 * @throws ParseException 
	 */
	private void insertCircularArea() throws ParseException {
		// Starting diameter shown in the prompt; a null return means the prompt was cancelled.
		Constant value = new Constant(1.2, new Unit(Unit.SimpleUnit.CM));
		value = StringDialog.getConstant(shell, "Circular area", "Diameter:", value);
		if (value == null)
			return;
		value.divide(2.0).multiply(value).multiply(Math.PI);
		setValue(INPUT, value);
		updateInputGUI();
		Message.log(Message.Type.INFO, "Input circular area: " + value.print());
	}

	/**
	 * Inserts the specified physical constant into the input.
	 */
	private void insertPhysicalConstant() {
		// The chosen enum entry carries its value and unit in the field c, and both are copied
		// into the input.
		Constant.PhysicalConstant choice = ButtonDialog.getListItem(shell, "Physical constant", "Choose a physical constant", Constant.PhysicalConstant.values(), 1);
		if (choice == null)
			return;
		setValue(INPUT, choice.c);
		updateInputGUI();
	}

	/**
	 * Recomputes the result column in its simplified unit, then adjusts the prefix of the single
	 * value before storing it back and refreshing the display; errors are shown here and leave the
	 * result unchanged.
	 */
	private void simplifyResultUnit() {
		try {
			ColumnMetaData resultColumn = df.getColumn(RESULT);
			ColumnMetaData simplifiedColumn = ColumnFunction.convertColumnUnitWithRecalculation(resultColumn, resultColumn.getUnit().simplified(), false);
			Constant simple = simplifiedColumn.getElement(0);
			simple.makePrefixNice();
			setValue(RESULT, simple);
			updateResultGUI();
			Message.log(Message.Type.INFO, "Simplified result unit.");
		} catch (EdelweissException e) {
			Message.showAndLogError(shell, e, "Couldn't simplify unit.");
		}
	}

	/**
	 * Copies the result to the clipboard.
	 */
	private void copyResult() {
		// Copies Constant.print() text, which includes the unit, and not the rounded text shown in
		// the result field.
		String resultText = getValue(RESULT).print();
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		clipboard.setContents(new StringSelection(resultText), null);
		Message.log(Message.Type.INFO, "Copied result to clipboard! (" + resultText + ")");
	}

	/**
	 * Clears the result value.
	 */
	private void clearResult() {
		// Clearing also queues ADD, so the next value entered starts again as 0 plus input; the
		// caller still has to call updateResultGUI to refresh the number field.
		setValue(RESULT, new Constant());
		UnitFields.updateUnitField(getValue(RESULT).getUnit(), txtResultUnit);
		setNextOperator(Operator.ADD);
	}

	/**
	 * Clears the input value.
	 */
	private void clearInput() {
		// Resets the input value and unit but updates only the unit field; callers refresh the
		// value text.
		setValue(INPUT, new Constant());
		UnitFields.updateUnitField(getValue(INPUT).getUnit(), txtInputUnit);
	}

	/**
	 * Carries out the current operation.
	 * 
	 * @throws EdelweissException
	 */
	private void performOperation() throws EdelweissException {
		// NONE does nothing, so pressing equals twice does not repeat the last operation.
		switch (operator) {
			case NONE:
				break;
			case ADD:
				// Adding to or subtracting from a zero result first gives the result the input's
				// unit, so 5 m added to a cleared result gives 5 m and does not mix the input's
				// unit with the result's.
				changeResultUnitIfZero();
				performFunction(ColumnFunction.Function.ADD_COL);
				break;
			case SUBTRACT:
				changeResultUnitIfZero();
				performFunction(ColumnFunction.Function.SUBTRACT_COL);
				break;
			case MULTIPLY:
				performFunction(ColumnFunction.Function.MULTIPLY_COL);
				break;
			case DIVIDE:
				// Refuses an input number that is exactly zero before dividing; the input's unit
				// plays no part in this check.
				if (getValue(INPUT).getValue() == 0)
					throw new MathsException("Cannot divide by zero!");
				performFunction(ColumnFunction.Function.DIVIDE_COL);
				break;
			default:
				throw new UnknownTypeError("Unknown operator: " + operator);
		}
	}

	/**
	 * Sets the next operator.
	 * 
	 * @param next The next operator.
	 */
	private void setNextOperator(Operator next) {
		// The field and the icon always change together, and NONE removes the icon so no operator
		// shows between result and input.
		operator = next;
		switch (operator) {
			case NONE:
				lblOperator.setImage(null);
				break;
			case ADD:
				lblOperator.setImage(Icons.get(Icons.ID.PLUS));
				break;
			case SUBTRACT:
				lblOperator.setImage(Icons.get(Icons.ID.MINUS));
				break;
			case MULTIPLY:
				lblOperator.setImage(Icons.get(Icons.ID.MULTIPLY));
				break;
			case DIVIDE:
				lblOperator.setImage(Icons.get(Icons.ID.DIVIDE));
				break;
			default:
				throw new UnknownTypeError("Unknown operator: " + operator);
		}
	}

	/**
	 * Performs the given function on the result using the input value.
	 * @param f The function.
	 * @throws EdelweissException 
	 */
	private void performFunction(ColumnFunction.Function f) throws EdelweissException {
		// The shared function keeps the constant set by the last setConstantC, so callers that
		// need a constant set it before calling this. Only element 0 of the returned column is
		// written back into the result.
		function.setFunction(f);
		ColumnMetaData temp = function.perform();
		setValue(RESULT, temp.getElement(0));
		updateResultGUI();
	}

	/**
	 * Changes the unit of the result to the input unit if the result is zero (so that adding and subtracting give a sensible unit).
	 */
	private void changeResultUnitIfZero() {
		// A zero result keeps its number but takes the input's unit, and the unit field is updated
		// at once.
		Constant result = getValue(RESULT);
		Constant input = getValue(INPUT);
		if (result.getValue() == 0) {
			setValue(RESULT, new Constant(result.getValue(), input.getUnit()));
			UnitFields.updateUnitField(input.getUnit(), txtResultUnit);
		}
	}

	/**
	 * Updates the value of the constant variable whose name matches the
	 * specified column name in {@link #df} using the value in the specified text field.
	 * 
	 * @param name The name of the constant whose value is to be updated.
	 * @param text The value text field to be read.
	 * @throws ParseException
	 */
	private void updateValue(String name, Text text) throws ParseException {
		// Only the number comes from the text field; the column keeps its current unit.
		setValue(name, new Constant(parseValue(text), getValue(name).getUnit()));
	}

	/**
	 * Parses the value in the given text field and returns it as a double.
	 * 
	 * @param text The text.
	 * @return The value.
	 * @throws ParseException 
	 */
	private double parseValue(Text text) throws ParseException {
		// Blank text counts as 0. Commas become dots, so "1,5" parses as 1.5, but "1,000.5"
		// becomes "1.000.5" and is rejected as a ParseException.
		String string = text.getText();
		if (string.isBlank())
			return 0;
		try {
			return Double.parseDouble(text.getText().replace(',', '.'));
		} catch (NumberFormatException e) {
			throw new ParseException("Error parsing text field value: " + e.getMessage());
		}
	}

	/**
	 * Returns the constant value of the specified column of {@link #df}.
	 * 
	 * @param name The name of the column.
	 * @return The constant value.
	 */
	private Constant getValue(String name) {
		// Reads row 0 of the named column as a Constant that carries both the number and the
		// column's unit.
		return df.getColumn(name).getElement(0);
	}

	/**
	 * Sets the constant value of the specified column of {@link #df}.
	 * 
	 * @param name  The name of the column.
	 * @param value The value.
	 */
	private void setValue(String name, Constant value) {
		// The number goes into the tablesaw column and the unit into the column metadata; both
		// writes are needed for a later getValue to return the same Constant.
		df.getTable().doubleColumn(name).set(0, value.getValue());
		df.getColumn(name).setUnit(value.getUnit());
	}

	/**
	 * Stores the result in the specified variable, or recalls the variable into
	 * the input, depending on the selected memory mode.
	 * 
	 * @param variable   The name of the variable.
	 * @param label      A label that displays the value, if any.
	 */
	private void storeOrRecall(String variable, Label label) {
		// Storing shows the stored value next to the variable button; recalling copies the
		// variable's value and unit into the input and refreshes the input fields.
		if (btnStoreResult.getSelection()) { // If the result needs to be stored
			Constant res = storeResult(variable);
			label.setText("= " + res.print());
			return;
		} // Otherwise, it means a variable needs to be recalled
		recallVariable(variable);
		updateInputGUI();
	}

	/**
	 * Stores the result in the specified variable.
	 * 
	 * @param variable The name of the variable in which to store the result.
	 * @return The stored result value.
	 */
	private Constant storeResult(String variable) {
		// Copies both number and unit into the variable's column, so the variable keeps its value
		// until the next store, even after the result changes.
		Constant res = getValue(RESULT);
		setValue(variable, res);
		return res;
	}

	/**
	 * Recalls a variable into the input.
	 * 
	 * @param variable The name of the variable to recall.
	 */
	private void recallVariable(String variable) {
		// Overwrites both the input's number and its unit with the variable's.
		Constant var = getValue(variable);
		setValue(INPUT, var);
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
		// Nothing to do
	}

	/**
	 * Updates the GUI of the result value and unit.
	 */
	private void updateResultGUI() {
		Constant res = getValue(RESULT);
		// The result is rounded to resultDecimals for display only; df keeps full precision.
		txtResultValue.setText(Utils.formatValue(res.getValue(), resultDecimals));
		UnitFields.updateUnitField(res.getUnit(), txtResultUnit);
	}

	/**
	 * Updates the GUI of the input value and unit.
	 */
	private void updateInputGUI() {
		// Uses Double.toString, so the input shows every digit, for example 0.1 stays "0.1" and
		// one third shows sixteen digits.
		txtInputValue.setText(Double.toString(getValue(INPUT).getValue()));
		UnitFields.updateUnitField(getValue(INPUT).getUnit(), txtInputUnit);
	}

	/**
	 * Updates the converter GUI.
	 * @param isLeft Whether to perform the conversion from left to right (or right to left).
	 */
	private void performUnitConversionAndUpdateGUI(boolean isLeft) {
		// isLeft true means the left field is the source; the target side's GUI is refreshed only
		// when the conversion succeeded, so a failed attempt leaves the target text as it was.
		if (isLeft) {
			if (performUnitConversion(LEFT, RIGHT, txtLeftValue))
				updateConverterValueGUI(RIGHT, txtRightValue, txtRightUnit); // Convert left to right
		} else {
			if (performUnitConversion(RIGHT, LEFT, txtRightValue))
				updateConverterValueGUI(LEFT, txtLeftValue, txtLeftUnit); // Convert right to left
		}
	}

	/**
	 * Converts the value in fromValueText from the unit of the value in fromName to the unit of the value in toName. 
	 * 
	 * @param fromValueText The text field from where the value to convert comes.
	 * @param fromName The name of the column from where the value to convert comes.
	 * @param toName The name of the column of the value to fill with the converted value.
	 * @return Whether the unit conversion succeeded.
	 */
	private boolean performUnitConversion(String fromName, String toName, Text fromValueText) {
		// The target's Constant is saved first so that its value and unit can be restored on
		// failure. The source text is parsed into the source column, the source value and unit are
		// copied into the target column, and that column is converted back to the target's old
		// unit; a null result is treated as incompatible units.
		Constant toValue = getValue(toName);
		try {
			updateValue(fromName, fromValueText);
			Constant fromValue = getValue(fromName);
			Message.log(Message.Type.VERBOSE, "Trying to convert from [" + fromValue.getUnit().print() + "] to [" + toValue.getUnit().print() + "]...");
			setValue(toName, fromValue); // Set new unit
			ColumnMetaData converted = ColumnFunction.convertColumnUnitWithRecalculation(df.getColumn(toName), toValue.getUnit(), true);
			if (converted == null)
				throw new UnitException("Incompatible units");
			converted.setName(toName);
			// A successful conversion shows "=" between the two fields; a failed one shows "≠".
			setEquals(true);
			return true;
		} catch (EdelweissException e) {
			setEquals(false);
			// The target column already holds the source's unit at this point, so the saved
			// Constant is written back to undo that.
			setValue(toName, toValue); // Unit conversion failed, so restore old unit
			Message.logError(Message.Type.VERBOSE, e, "Could not convert between units!");
		}
		return false;
	}
	
	/**
	 * Sets the conversion sign to "=" if the conversion succeeded or "≠" otherwise.
	 * @param equals Whether the conversion succeeded.
	 */
	private void setEquals(boolean equals) {
		// Shows "=" after a successful conversion and "≠" after a failed one; the unit fields'
		// focus listener blanks it.
		lblEquals.setText(equals ? "=" : "≠");
	}

	/**
	 * Updates the GUI of the specified name.
	 * 
	 * @param name      The name of the constant whose GUI values to update.
	 * @param valueText The text control whose contents will display the value.
	 * @param unitText The text control whose contents will display the unit.
	 */
	private void updateConverterValueGUI(String name, Text valueText, Text unitText) {
		// Converter values use the same rounding as the result field, and the unit text is
		// refreshed from the column's unit.
		Constant value = getValue(name);
		valueText.setText(Utils.formatValue(value.getValue(), resultDecimals));
		UnitFields.updateUnitField(value.getUnit(), unitText);
	}

	/**
	 * Updates the input from the GUI then performs the current operation and, if
	 * successful, sets the next operator.
	 * 
	 * @param operator The next operator.
	 * @throws EdelweissException 
	 */
	private void updateInputPerformOperationAndSetNext(Operator operator) throws EdelweissException {
		// The text is read first because the key handler runs before the field loses focus; if
		// parsing or the operation throws, the next operator is not set and the pending one stays.
		updateValue(INPUT, txtInputValue);
		performOperation();
		setNextOperator(operator);
	}
	
	/**
	 * Shows a dialog that prompts for the new potential scale values and then adds them to the scale combos and updates the values of the scale labels.
	 */
	private void addPotentialScale() {
		// Cancelling either prompt adds nothing. New scales get an empty abbreviation, so their
		// label reads "V vs " followed by nothing.
		String name = StringDialog.getString(shell, "Add potential scale", "Reference electrode name:", "");
		if (name == null)
			return;
		Double potential = StringDialog.getDouble(shell, "Add potential scale", "Reference electrode potential vs SHE:", 0.0);
		if (potential == null)
			return;
		scales.add(new PotentialScale(name, "", potential.floatValue()));
		// Rebuilding the combos resets both selections to their start entries and recomputes
		// pot2Offset, while the scale-1 potentials keep their values.
		initPotentialCombos();
		updatePotentialScales(null);
		Message.showPopupAndLog(shell, Message.Type.INFO, "Added new potential scale!", name);
	}
	
	
	/**
	 * Shows a list dialog that allows the user to select a potential scale to remove.
	 */
	private void removePotentialScale() {
		// A negative index means the list dialog was cancelled; if the last scale is removed,
		// initPotentialCombos refills the default list.
		int idx = ListDialog.getListItem(shell, "Remove potential scale", "Choose potential scale to remove:", scales, 0);
		if (idx < 0)
			return;
		PotentialScale scale = scales.remove(idx);
		initPotentialCombos();
		updatePotentialScales(null);
		Message.showPopupAndLog(shell, Message.Type.INFO, "Removed potential scale!", scale.name);
	}
	
	
	/**
	 * Shows a list dialog that allows the user to select a potential scale to edit, then shows a dialog that prompts for the new potential scale values and then updates the values of the scale value fields.
	 */
	private void editPotentialScale() {
		// Only the name and the potential can be edited here; the abbreviation keeps its old
		// value, and cancelling either prompt keeps the scale unchanged.
		int idx = ListDialog.getListItem(shell, "Edit potential scale", "Choose potential scale to edit:", scales, 0);
		if (idx < 0)
			return;
		PotentialScale scale = scales.get(idx);
		String name = StringDialog.getString(shell, "Edit potential scale", "Reference electrode name:", scale.name);
		if (name == null)
			return;
		Double potential = StringDialog.getDouble(shell, "Edit potential scale", "Reference electrode potential vs SHE:", scale.potential);
		if (potential == null)
			return;
		scale.name = name;
		scale.potential = potential.floatValue();
		initPotentialCombos();
		updatePotentialScales(null);
		Message.showPopupAndLog(shell, Message.Type.INFO, "Edited potential scale!", scale.name);
	}
	

	/**
	 * Asks the user for confirmation to remove all customized potential scales and reset them to the default values.
	 */
	private void resetPotentialScales() {
		if (!Message.showWarningConfirmation(shell, "Reset potential scales", "This will reset the list of potential scales to the default values. All customized reference electrodes will be removed. This action cannot be undone!\n\nAre you sure you want to continue?"))
			return;
		// Null makes initPotentialCombos rebuild the default list, which replaces every custom
		// scale.
		scales = null;
		initPotentialCombos();
		updatePotentialScales(null);
		Message.showPopupAndLog(shell, Message.Type.INFO, "Potential scales reset!", "");
	}
	

	/**
	 * Initializes the potential scale combos with the supported scales.
	 */
	private void initPotentialCombos() {
		// Both combos are emptied first so that repeated calls after add, remove or edit do not
		// duplicate entries.
		cmbPotScale1.removeAll();
		cmbPotScale2.removeAll();
		if (scales == null || scales.isEmpty()) {
			resetPotentialScalesListToDefault();
		}
		for (PotentialScale scale : scales) {
			cmbPotScale1.add(scale.name);
			cmbPotScale2.add(scale.name);
		}
		// Picks the fourth entry when there is one: with the 17 defaults it is index 3, and with a
		// custom list of two scales it is index 1. A list with one scale gives index 0, so both
		// combos show the same scale.
		int scale2Idx = Math.min(3, scales.size() - 1);
		cmbPotScale1.select(0); // Start with SHE
		cmbPotScale2.select(scale2Idx); // Start with Ag/AgCl (KCl sat)
		PotentialScale scale1 = scales.get(0);
		PotentialScale scale2 = scales.get(scale2Idx);
		// The offset is set directly and pot1 values are not shifted, unlike changePotentialScale;
		// with the defaults it is 0.000 - 0.197 = -0.197.
		pot2Offset = scale1.potential - scale2.potential; // Get initial offset between scale 1 and 2
		updateVvsLabel(0, scale1);
		updateVvsLabel(1, scale2);
	}

	/**
	 * Updates the potential text fields, the slider positions and the position of the center potential fields.
	 * @param skip A widget that is skipped and not updated (e.g. the one currently being modified).
	 */
	protected void updatePotentialScales(Widget skip) {
		// Update potential text boxes
		if (skip != txtLowPotential1)
			txtLowPotential1.setText(String.format(Locale.US, "%.3f", pot1Low));
		// Three decimals with Locale.US always use a dot, which Float.parseFloat in
		// recalculatePotential can read back. The skipped widget keeps the text the user is
		// typing.
		if (skip != txtCenterPotential1)
			txtCenterPotential1.setText(String.format(Locale.US, "%.3f", pot1));
		if (skip != txtHighPotential1)
			txtHighPotential1.setText(String.format(Locale.US, "%.3f", pot1High));
		// Scale-2 fields show the scale-1 values plus the offset.
		if (skip != txtLowPotential2)
			txtLowPotential2.setText(String.format(Locale.US, "%.3f", pot1Low + pot2Offset));
		if (skip != txtCenterPotential2)
			txtCenterPotential2.setText(String.format(Locale.US, "%.3f", pot1 + pot2Offset));
		if (skip != txtHighPotential2)
			txtHighPotential2.setText(String.format(Locale.US, "%.3f", pot1High + pot2Offset));
		// Update slider positions
		float frac = (pot1 - pot1Low) / (pot1High - pot1Low);
		// Both sliders get the same position: with low -1, high 1 and pot1 0.5, frac is 0.75 and
		// the position is 750.
		int scaleValue = (int) (frac * scaleGrain);
		if (skip != sclPot1)
			sclPot1.setSelection(scaleValue);
		if (skip != sclPot2)
			sclPot2.setSelection(scaleValue);
		// Offset potential label
		Rectangle bounds1 = txtCenterPotential1.getBounds();
		Rectangle bounds2 = txtCenterPotential2.getBounds();
		Rectangle boundsLeft = txtLowPotential1.getBounds();
		Rectangle boundsRight = txtHighPotential1.getBounds();
		final int margin = 5;
		// Places the centre fields in proportion along the row of potential fields, clamped
		// between the low and high fields. With the low field at x=100 (width 80), the high field
		// at x=500 (width 80), a centre width of 80 and frac 0.75: span 480 gives 360, minus 40
		// gives 320, which lies between 185 and 415 and is kept.
		int potPos = (int) (frac * (boundsRight.x + boundsRight.width - boundsLeft.x)) - bounds1.width / 2;
		int minPos = boundsLeft.x + boundsLeft.width + margin;
		int maxPos = boundsRight.x - bounds1.width - margin;
		potPos = Math.max(minPos, Math.min(potPos, maxPos)); // Dynamically offset depending on value in slider
		// Both centre fields share one x position, so scale 1 and scale 2 stay vertically aligned.
		bounds2.x = potPos; // Shift the center potential text box across the slider's width
		bounds1.x = potPos; // Shift the center potential text box across the slider's width
		txtCenterPotential1.setBounds(bounds1);
		txtCenterPotential2.setBounds(bounds2);
		// Update panel
		cmpPotential.update();
	}
	
	/**
	 * Mutable entry of the scales list: name is what combos and list dialogs show through
	 * toString, abbr feeds the "V vs" label, and potential is in volts versus SHE.
	 */
	public static class PotentialScale {
		public String name;
		public String abbr;
		public float potential;
		public PotentialScale(String name, String abbr, float potential) {
			this.name = name;
			this.abbr = abbr;
			this.potential = potential;
		}
		@Override
		public String toString() {
			return name;
		}
	}

	/**
	 * Replaces the static list with the defaults, all in volts versus SHE; initPotentialCombos
	 * picks index 0 (SHE) for scale 1 and index 3 (Ag/AgCl, KCl sat) for scale 2.
	 */
	public void resetPotentialScalesListToDefault() {
		scales = new ArrayList<>();
		scales.add(new PotentialScale("Standard hydrogen electrode (SHE)", "SHE", 0.000f));
		scales.add(new PotentialScale("Normal hydrogen electrode (NHE)", "NHE", 0.000f));
		scales.add(new PotentialScale("Reversible hydrogen electrode (RHE, pH 7)", "RHE", -0.414f));
		scales.add(new PotentialScale("Silver choride (Ag/AgCl, KCl sat)", "Ag/AgCl", 0.197f));
		scales.add(new PotentialScale("Silver choride (Ag/AgCl, 3M KCl)", "Ag/AgCl", 0.208f));
		scales.add(new PotentialScale("Silver choride (Ag/AgCl, 1M KCl)", "Ag/AgCl", 0.235f));
		scales.add(new PotentialScale("Saturated calomel electrode (SCE, KCl sat)", "SCE", 0.244f));
		scales.add(new PotentialScale("Calomel (1M KCl)", "CE", 0.28f));
		scales.add(new PotentialScale("Mercury sulfate electrode (MSE, K2SO4 sat)", "MSE", 0.640f));
		scales.add(new PotentialScale("Mercury sulfate electrode (MSE, 0.5M H2SO4)", "MSE", 0.682f));
		scales.add(new PotentialScale("Mercury oxide electrode (MOE, 1M NaOH)", "MOE", 0.114f));
		scales.add(new PotentialScale("Silver sulfate electrode (SSE, K2SO4 sat)", "SSE", 0.686f));
		scales.add(new PotentialScale("Copper sulfate electrode (CSE, CuSO4 sat)", "CSE", 0.318f));
		scales.add(new PotentialScale("Lithium (Li+/0, 1M, MeCN)", "Li", -2.730f));
		scales.add(new PotentialScale("Sodium (Na+/0, 1M, MeCN)", "Na", -2.560f));
		scales.add(new PotentialScale("Silver (Ag+/0, 1M, MeCN)", "Ag", 0.560f));
		scales.add(new PotentialScale("Ferrocene (1M, MeCN)", "Fc", 0.626f));
	}
	
	/**
	 * Changes the internal values for each potential text field depending on the scale selected and updates the slider and other text field positions accordingly.
	 */
	protected void recalculatePotential(Text text, PotentialTextListener.Type type, int scaleNo) {
		// Typed text is parsed as a float, and a partial entry such as "-" makes parseFloat throw,
		// which this method passes to its caller. Scale-2 text is turned back into scale-1 units
		// by subtracting the offset: with offset -0.197, typing 0.303 in the centre field of scale
		// 2 sets pot1 to 0.5.
		if (scaleNo == 0) {
			switch (type) {
				case LOW:
					setPotLow(Float.parseFloat(text.getText()));
					break;
				case CENTER:
					setPot(Float.parseFloat(text.getText()));
					break;
				case HIGH:
					setPotHigh(Float.parseFloat(text.getText()));
					break;
				default:
					throw new UnknownTypeError("Unknown potential scale listener type: " + type);
			}
		} else {
			switch (type) {
				case LOW:
					setPotLow(Float.parseFloat(text.getText()) - pot2Offset);
					break;
				case CENTER:
					setPot(Float.parseFloat(text.getText()) - pot2Offset);
					break;
				case HIGH:
					setPotHigh(Float.parseFloat(text.getText()) - pot2Offset);
					break;
				default:
					throw new UnknownTypeError("Unknown potential scale listener type: " + type);
			}
		}
		// Passing the edited field as skip keeps the user's text and caret as they are while every
		// other field and both sliders follow.
		updatePotentialScales(text);
	}

	/**
	 * Raising the low end pushes the current value and the high end up with it. With pot1 0.5 and
	 * high 1, setting low to 0.6 makes pot1 0.6; setting low to 1.2 makes pot1 1.2 and high 1.21,
	 * which keeps the range from collapsing.
	 */
	private void setPotLow(float pot) {
		pot1Low = pot;
		if (pot1 < pot)
			pot1 = pot;
		if (pot1High < pot)
			pot1High = pot + 0.01f;
	}

	/**
	 * Moving the current value outside the range widens the range to meet it, so pot1 5 with high
	 * 1 makes high 5.
	 */
	private void setPot(float pot) {
		pot1 = pot;
		if (pot1Low > pot)
			pot1Low = pot;
		if (pot1High < pot)
			pot1High = pot;
	}

	/**
	 * Lowering the high end pulls the current value and the low end down with it, keeping the low
	 * end 0.01 below when it has to move.
	 */
	private void setPotHigh(float pot) {
		pot1High = pot;
		if (pot1 > pot)
			pot1 = pot;
		if (pot1Low > pot)
			pot1Low = pot - 0.01f;
	}
	/**
	 * Changes the internal potential scale offset and the labels of the specified potential scale value.
	 * @param scaleNo The selected scale combo.
	 */
	protected void changePotentialScale(int scaleNo) {
		// When scale 1 changes, the stored potentials shift by the change in offset, so the
		// scale-2 readings stay the same and the scale-1 readings are re-expressed. From SHE to
		// Ag/AgCl KCl sat with scale 2 on the same electrode, the offset goes from -0.197 to 0,
		// and pot1 goes from 0.5 to 0.303, which matches the 0.303 scale 2 already showed. When
		// scale 2 changes, nothing shifts, so its readings move instead.
		PotentialScale scale1 = scales.get(cmbPotScale1.getSelectionIndex());
		PotentialScale scale2 = scales.get(cmbPotScale2.getSelectionIndex());
		float oldOffset = pot2Offset;
		pot2Offset = scale1.potential - scale2.potential;
		if (scaleNo == 0) { // Scale for electrode 1 changed
			float deltaOffset = pot2Offset - oldOffset;
			pot1Low -= deltaOffset;
			pot1 -= deltaOffset;
			pot1High -= deltaOffset;
		}
		updateVvsLabel(scaleNo, scaleNo == 0 ? scale1 : scale2);
		updatePotentialScales(null);
	}

	/**
	 * Sets both labels of the given scale; the potential comes from float string concatenation, so
	 * 0.197f shows as "(0.197 V vs SHE)".
	 */
	private void updateVvsLabel(int scaleNo, PotentialScale scale) {
		String scaleText = "V vs " + scale.abbr;
		String potentialText = "(" + scale.potential + " V vs SHE)";
		if (scaleNo == 0) {
			lblVVs1.setText(scaleText);
			lblVVsShe1.setText(potentialText);
		} else {
			lblVVs2.setText(scaleText);
			lblVVsShe2.setText(potentialText);
		}
	}

	/**
	 * Opens the calculator dialog.
	 * 
	 * @param shell The parent shell.
	 */
	public static void open(Shell shell) {
		// Opens a fresh calculator, each with its own zeroed df, and ignores the result; only the
		// static list of scales carries over between instances.
		new Calculator(shell).open();
	}

	/**
	 * Opens a dialog asking for a {@link Constant}.
	 * 
	 * @param shell The parent shell.
	 * @return The result value when the dialog is closed.
	 */
	public static Constant getConstant(Shell shell) {
		// Returns the result Constant that is left when the user closes the dialog.
		return new Calculator(shell).open();
	}
}
