/*
 * Applies one chosen operation to one or two data series of a table (A and B), with an optional
 * constant c, and puts the result back into a table according to an output target. The nested
 * Function enum describes each operation: which of A, B and c it uses and what input type it
 * needs. perform() validates the inputs, then computes a new column and its unit metadata in one
 * large switch. It hands both to outputToTarget, which inserts, replaces or returns the column
 * detached. Additive operations first convert c or B into A's unit, multiplicative ones combine
 * units, and operations that cannot use a unit only log a warning. performOne points both
 * selections at each input table before calling perform, and convertColumnUnitWithRecalculation
 * reuses the same machinery to rescale a single column.
 */
package com.bribemex.edelweiss.workflow.data;

import com.bribemex.edelweiss.core.Bool;
import com.bribemex.edelweiss.core.ColumnMetaData;
import com.bribemex.edelweiss.core.ColumnSelection;
import com.bribemex.edelweiss.core.Constant;
import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Unit;
import com.bribemex.edelweiss.core.Utils;
import com.bribemex.edelweiss.exception.ActionException;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.exception.IncompatibleItemException;
import com.bribemex.edelweiss.exception.MathsException;
import com.bribemex.edelweiss.exception.ParseException;
import com.bribemex.edelweiss.exception.UnknownTypeError;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.gui.dialog.data.ColumnFunctionDialog;
import com.bribemex.edelweiss.workflow.Workflow;
import com.bribemex.edelweiss.workflow.data.smoothing.Smoother;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.stream.IntStream;

import org.apache.commons.math3.complex.Complex;

import tech.tablesaw.api.BooleanColumn;
import tech.tablesaw.api.DoubleColumn;
import tech.tablesaw.api.IntColumn;
import tech.tablesaw.api.NumericColumn;
import tech.tablesaw.columns.Column;
import tech.tablesaw.selection.Selection;

/**
 * Workflow action that holds one Function, a constant expression kept as text, and an output
 * Target; column 0 of the inherited selection list is A and column 1 is B.
 */
public class ColumnFunction extends MultiColumnAction {
    
    /**
     * Where the computed column ends up; outputToTarget maps each constant to an insert, a
     * replace, or a detached result.
     */
    public static enum Target {
        AFTER_A                 ("After first variable", "After"),
        /**
         * The B-relative targets dereference column B, so they only work for functions that have B
         * enabled or when a B selection is supplied.
         */
        AFTER_B                 ("After last variable", "After last"),
        REPLACE_A               ("Replace first variable", "Replace"),
        REPLACE_B               ("Replace last variable", "Replace last"),
        LAST_IN_TABLE           ("Last in table", "Last"),
        /**
         * NONE leaves the result out of every table; outputToTarget returns it with index -1.
         */
        NONE                    ("None", "None");
        
        /**
         * Full list offered for selection; NONE is left out, so a table-bound choice is always
         * made.
         */
        public static final Target [] choices = new Target[] {
                AFTER_A, AFTER_B, REPLACE_A, REPLACE_B, LAST_IN_TABLE };
        /**
         * Reduced list without the B-relative targets, for contexts where only column A matters.
         */
        public static final Target [] shortChoices = new Target[] {
                AFTER_A, REPLACE_A, LAST_IN_TABLE };
        
        /**
         * Long label, also returned by toString, e.g. "After first variable".
         */
        public String name;
        /**
         * Compact label, e.g. "After" for AFTER_A.
         */
        public String shortName;
        Target(String name, String shortName) {
            this.name = name;
            this.shortName = shortName;
        }
        /**
         * String conversion yields the long label rather than the constant name.
         */
        public String toString() { return name; }
    }
    
    /**
     * Each constant is built from a display name, a formula-style description, a function
     * abbreviation (null for plain operators), the index positions of A, B and c (negative means
     * unused), and the input type perform checks. For example, ADD_COL passes 0, 1, -1, so it uses
     * A and B and no constant.
     */
    public static enum Function {
        // Modify data with constant value
        ADD_CONST           ("Add value", "A + c", null, 0, -1, 1, DataType.NUMERIC),
        SUBTRACT_CONST      ("Subtract value", "A - c", null, 0, -1, 1, DataType.NUMERIC),
        /**
         * aIdx 1 and cIdx 0 put the constant ahead of A in index order, matching the written form
         * "c - A"; A and c are both still enabled.
         */
        CONST_SUBTRACT_COL  ("Subtract data series from value", "c - A", null, 1, -1, 0, DataType.NUMERIC),
        MULTIPLY_CONST      ("Multiply by value", "A * c", null, 0, -1, 1, DataType.NUMERIC),
        DIVIDE_CONST        ("Divide by value", "A / c", null, 0, -1, 1, DataType.NUMERIC),
        CONST_DIVIDE_COL    ("Divide value by data series", "c / A", null, 1, -1, 0, DataType.NUMERIC),
        EXPONENT_CONST      ("Raise to exponent", "A ^ c", null, 0, -1, 1, DataType.NUMERIC),
        /**
         * Same ordering as CONST_SUBTRACT_COL: the constant is the base and A is the exponent.
         */
        POWER               ("Exponentiate constant by data series", "c ^ A", null, 1, -1, 0, DataType.NUMERIC),
        // Modify data with data series
        ADD_COL             ("Add data series", "A + B", null, 0, 1, -1, DataType.NUMERIC),
        SUBTRACT_COL        ("Subtract data series", "A - B", null, 0, 1, -1, DataType.NUMERIC),
        MULTIPLY_COL        ("Multiply by data series", "A * B", null, 0, 1, -1, DataType.NUMERIC),
        DIVIDE_COL          ("Divide by data series", "A / B", null, 0, 1, -1, DataType.NUMERIC),
        EXPONENT_COL        ("Exponentiate by data series element-wise", "A ^ B", null, 0, 1, -1, DataType.NUMERIC),
        // Exponents
        SQUARE              ("Square", "sq(x) = x^2", "sq", 0, -1, -1, DataType.NUMERIC),
        SQUARE_ROOT         ("Square root", "sqrt(x) = x^0.5", "sqrt", 0, -1, -1, DataType.NUMERIC),
        INVERT              ("Invert", "inv(x) = 1/x", "inv", 0, -1, -1, DataType.NUMERIC),
        EXP                 ("Exponentiate e by data series", "exp(x) = e^x", "exp", 0, -1, -1, DataType.NUMERIC),
        // Differentiate/Integrate
        INTEGRATE           ("Integrate", "int(x, y): ∫y dx (Integral of y with respect to x)", 
                             "int", 0, 1, -1, DataType.NUMERIC),
        DIFFERENTIATE       ("First derivative", "dydx(x, y): Differentiate y with respect to x",
                             "dydx", 0, 1, -1, DataType.NUMERIC),
        /**
         * Uses all three inputs: x in A, y in B, and the window size in c, which perform rounds to
         * an integer.
         */
        DIFFERENTIATE_SG    ("First derivative (SG)",
                             "dydxsg(x, y, n): dy/dx (Savitzky-Golay smoothing with window size n)",
                             "dydxsg", 0, 1, 2, DataType.NUMERIC),
        DIFFERENTIATE_SG2   ("Second derivative (SG)",
                             "d2ydx2(x, y, n): d2y/dx2 (Savitzky-Golay smoothing with window size n)",
                             "d2ydx2", 0, 1, 2, DataType.NUMERIC),
        // Trigonometric functions
        COSINE              ("Cosine", "cos(x): Cosine", "cos", 0, -1, -1, DataType.NUMERIC),
        SINE                ("Sine", "sin(x): Sine", "sin", 0, -1, -1, DataType.NUMERIC),
        TANGENT             ("Tangent", "tan(x): Tangent", "tan", 0, -1, -1, DataType.NUMERIC),
        ARCCOSINE           ("Arccosine", "acos(x): Arccosine", "acos", 0, -1, -1, DataType.NUMERIC),
        ARCSINE             ("Arcsine", "asin(x): Arcsine", "asin", 0, -1, -1, DataType.NUMERIC),
        ARCTANGENT          ("Arctangent", "atan(x): Arctangent", "atan", 0, -1, -1, DataType.NUMERIC),
        /**
         * A supplies the x component and B the y component of the vector.
         */
        ARCTANGENT2 ("Arctangent 2", "atan2(x, y): Angle of vector (x,y)", "atan2", 0, 1, -1, DataType.NUMERIC),
        // Other math functions
        LOG10               ("Logarithm", "log10(x): Base 10 logarithm", "log10", 0, -1, -1, DataType.NUMERIC),
        LOGN                ("Natural logarithm", "ln(x): Natural logarithm", "ln", 0, -1, -1, DataType.NUMERIC),
        ABS                 ("Absolute", "abs(x): Absolute value of x", "abs", 0, -1, -1, DataType.NUMERIC),
        AVERAGE ("Average of two data series", "avg(x, y) = (x + y) / 2", "avg", 0, 1, -1, DataType.NUMERIC),
        FOURIER             ("Fourier transform", "ft(x): Magnitude of the Fourier transform of x", 
                             "ft", 0, -1, -1, DataType.NUMERIC),
        NORMALIZE_STD       ("Normalize around 0", 
                             "norm0(x): Normalize x to mean=0 and standard deviation=1", 
                             "norm0", 0, -1, -1, DataType.NUMERIC),
        NORMALIZE_INT       ("Normalize to (0,1)", 
                             "norm1(x): Normalize x to the interval 0-1", 
                             "norm1", 0, -1, -1, DataType.NUMERIC),
        /**
         * The divisor comes from the constant c, not from a second series.
         */
        MODULUS             ("Modulus", "mod(x, a): Remainder of x after division with a",
                             "mod", 0, -1, 1, DataType.NUMERIC),
        MAGNITUDE           ("Magnitude (hypothenuse)", "mag(x, y) = (x^2 + y^2) ^ (1/2)",
                             "mag", 0, 1, -1, DataType.NUMERIC),
        ROUND               ("Round", "round(x): Round x to the nearest integer", 
                             "round", 0, -1, -1, DataType.NUMERIC),
        // Element-to-element functions
        CUMULATIVE          ("Cumulative sum", 
                             "cumsum(x): Cumulative sum of x (x(0), x(0)+x(1), x(0)+x(1)+x(2), ...)",
                             "cumsum", 0, -1, -1, DataType.NUMERIC),
        DIFFERENCE          ("Element-to-element difference", 
                             "diff(x): Element-to-element difference (NaN, x(1)-x(0), x(2)-x(1), ...)",
                             "diff", 0, -1,-1, DataType.NUMERIC),
        PERCENT_CHANGE      ("Element-to-element percental change", "pct(x): Percental change in x", "pct",
                             0, -1, -1, DataType.NUMERIC),
        /**
         * Input type ANY means perform does no type check and shifts the raw column, so text
         * series can be shifted too.
         */
        SHIFT               ("Shift", "shift(x, n): x shifted by n places and padded with NaN", 
                             "shift", 0, -1, 1, DataType.ANY),
        RESET               ("Reset data series", "reset(x): x offset to start with 0 (x - x(0))", "reset",
                             0, -1, -1, DataType.NUMERIC),
        // Smoothing algorithms
        SMOOTH_RA           ("Rolling average", "ra(x, n): Rolling average of x with window size n", "ra",
                             0, -1, 1, DataType.NUMERIC),
        SMOOTH_SG           ("Savitzky-Golay", 
                             "sg3(x, n): Savitzky-Golay cubic smoothing of x with window size n", "sg3",
                             0, -1, 1, DataType.NUMERIC),
        SMOOTH_SGW          ("Weighted Savitzky-Golay", 
                             "wsg3(x, n): Savitzky-Golay cubic smoothing of x with Hann-square fitting weights and window size n", 
                             "wsg3", 0, -1, 1, DataType.NUMERIC),
        SMOOTH_WH           ("Whittaker-Henderson", 
                             "wh3(x, lambda): Whittaker Henderson 3rd order smoothing of x", "wh3",
                             0, -1, 1, DataType.NUMERIC),
        SMOOTH_MS           ("Modified sinc", 
                             "ms4(x, n): Modified sinc smoothing of x with degree 4 and window size n",
                             "ms4", 0, -1, 1, DataType.NUMERIC),
        // Creating data series
        INDEX               ("Index data series", "index(x): 0, 1, 2, 3, 4, 5, 6, 7, 8, ... (x can be any data series)", 
                             "index", 0, -1, -1, DataType.ANY),
        INCREMENT           ("Constant increment", 
                             "incr(x, a): 0, a, 2a, 3a, 4a, 5a, ... (x can be any data series)", 
                             "incr", 0, -1, 1, DataType.ANY),
        CONSTANT            ("Constant value", 
                             "const(x, a): Data series with constant value a (x can be any data series)", 
                             "const", 0, -1, 1, DataType.ANY),
        // Grouping
        GROUP_FIXED         ("Fixed size", 
                             "grpfxd(x, n): Group indices with fixed window size n (x can be any data series), e.g. for n=3: 0, 0, 0, 1, 1, 1, 2, 2, 2, ...", 
                             "grpfxd", 0, -1, 1, DataType.ANY),
        /**
         * The interval in c is converted to A's unit before grouping.
         */
        GROUP_INTERVAL      ("Fixed interval", 
                             "grpint(x, a): Group indices with fixed intervals (a) of data series (x) values",
                             "grpint", 0, -1, 1, DataType.NUMERIC),
        GROUP_BINS          ("Number of bins", 
                             "grpbin(x, n): Group indices for n groups with fixed intervals of data series (x) values",
                             "grpbin", 0, -1, 1, DataType.NUMERIC),
        /**
         * c is a fraction of the largest step in x, not an absolute threshold.
         */
        GROUP_CHANGE        ("Increment on change",
                             "grpchg(x, a): Group indices, incrementing when x changes (by more than a * max(dx))",
                             "grpchg", 0, -1, 1, DataType.NUMERIC),
        GROUP_RESET         ("Increment on reset", "grprst(x): Group indices, incrementing when x decreases",
                             "grprst", 0, -1, -1, DataType.NUMERIC),
        GROUP_SCAN          ("Scan",
                             "grpscn(x): Group indices, incrementing when x loops back, e.g. for CV potential",
                             "grpscn", 0, -1, -1, DataType.NUMERIC),
        // Comparison
        LESS_THAN           ("Less than", "x < y", null, 0, 1, -1, DataType.NUMERIC),
        LESS_EQUALS         ("Less than or equals", "x <= y", null, 0, 1, -1, DataType.NUMERIC),
        LESS_THAN_CONST     ("Less than", "x < a", null, 0, -1, 1, DataType.NUMERIC),
        LESS_EQUALS_CONST   ("Less than or equals", "x <= a", null, 0, -1, 1, DataType.NUMERIC),
        GREATER_THAN        ("Greater than", "x > y", null, 0, 1, -1, DataType.NUMERIC),
        GREATER_EQUALS      ("Greater than or equals", "x >= y", null, 0, 1, -1, DataType.NUMERIC),
        GREATER_THAN_CONST  ("Greater than", "x > a", null, 0, -1, 1, DataType.NUMERIC),
        GREATER_EQUALS_CONST("Greater than or equals", "x >= a", null, 0, -1, 1, DataType.NUMERIC),
        /**
         * Accepts any type because perform compares the raw columns, converting B's unit only when
         * B is numeric.
         */
        EQUALS              ("Equals", "x = y", null, 0, 1, -1, DataType.ANY),
        NOT_EQUALS          ("Not equals", "x != y", null, 0, 1, -1, DataType.ANY),
        /**
         * Unlike EQUALS, the constant form requires a numeric A.
         */
        EQUALS_CONST        ("Equals", "x = a", null, 0, -1, 1, DataType.NUMERIC),
        NOT_EQUALS_CONST    ("Not equals", "x != a", null, 0, -1, 1, DataType.NUMERIC),
        // Boolean operations
        AND                 ("And", "and(x, y): true when both x and y are true", "and",
                             0, 1, -1, DataType.BOOLEAN),
        NAND                ("Not and", "nand(x, y): false when both x and y are true", "nand",
                             0, 1, -1, DataType.BOOLEAN),
        OR                  ("Or", "or(x, y): true when either x or y is true", "or",
                             0, 1, -1, DataType.BOOLEAN),
        NOR                 ("Not or", "nor(x, y): false when either x or y is true", "nor",
                             0, 1, -1, DataType.BOOLEAN),
        XOR                 ("Exclusive or", "xor(x, y): true when either x or y is true, but not both",
                             "xor", 0, 1, -1, DataType.BOOLEAN),
        XNOR                ("Not exclusive or", "xnor(x, y): false when either x or y is true, but not both",
                             "xnor", 0, 1, -1, DataType.BOOLEAN),
        /**
         * Only A is used; B is disabled for the one unary boolean operation.
         */
        NOT                 ("Not", "not(x): true when x is false", "not",
                             0, -1, -1, DataType.BOOLEAN);
        
        /**
         * Drives validation in perform. Only NUMERIC fills the numeric views of A and B; for ANY
         * and BOOLEAN those views stay null, so the cases with those types work on the raw column,
         * its size, or its boolean view.
         */
        public static enum DataType {
            ANY, NUMERIC, BOOLEAN
        }
        
        /**
         * Category sets used to group functions; the by-value, by-column and comparison sets are
         * not part of GROUPS.
         */
        public static final EnumSet<Function> MODIFY_BY_VALUE = EnumSet.of(ADD_CONST, SUBTRACT_CONST,
                CONST_SUBTRACT_COL, MULTIPLY_CONST, DIVIDE_CONST, CONST_DIVIDE_COL, EXPONENT_CONST, POWER);
        public static final EnumSet<Function> MODIFY_BY_COLUMN = EnumSet.of(ADD_COL, SUBTRACT_COL, 
                MULTIPLY_COL, DIVIDE_COL, EXPONENT_COL);
        public static final EnumSet<Function> EXPONENTS = EnumSet.of(SQUARE, SQUARE_ROOT, INVERT, EXP);
        public static final EnumSet<Function> DIFF_INTEGRATE = EnumSet.of(INTEGRATE, DIFFERENTIATE,
                DIFFERENTIATE_SG, DIFFERENTIATE_SG2);
        public static final EnumSet<Function> TRIGONOMETRY = EnumSet.of(COSINE, SINE, TANGENT,
                ARCCOSINE, ARCSINE, ARCTANGENT, ARCTANGENT2);
        public static final EnumSet<Function> COLUMN_MATH = EnumSet.of(LOG10, LOGN, ABS, AVERAGE,
                FOURIER, NORMALIZE_STD, NORMALIZE_INT, MODULUS, MAGNITUDE, ROUND);
        public static final EnumSet<Function> ELEMENT_WISE = EnumSet.of(CUMULATIVE, DIFFERENCE,
                PERCENT_CHANGE, SHIFT, RESET);
        public static final EnumSet<Function> SMOOTHING = EnumSet.of(SMOOTH_RA, SMOOTH_SG,
                SMOOTH_SGW, SMOOTH_WH, SMOOTH_MS);
        public static final EnumSet<Function> CREATE_COLUMN = EnumSet.of(INDEX, INCREMENT, CONSTANT);
        public static final EnumSet<Function> GROUP_INDEX = EnumSet.of(GROUP_FIXED, GROUP_INTERVAL,
                GROUP_BINS, GROUP_CHANGE, GROUP_RESET, GROUP_SCAN);
        /**
         * Comparisons of A against the constant c.
         */
        public static final EnumSet<Function> COMPARISON_VALUE = EnumSet.of(LESS_THAN_CONST, 
                LESS_EQUALS_CONST, GREATER_THAN_CONST, GREATER_EQUALS_CONST, EQUALS_CONST, NOT_EQUALS_CONST);
        /**
         * Comparisons of A against series B.
         */
        public static final EnumSet<Function> COMPARISON_COLUMN = EnumSet.of(LESS_THAN, LESS_EQUALS,
                GREATER_THAN, GREATER_EQUALS, EQUALS, NOT_EQUALS);
        public static final EnumSet<Function> BOOLEAN = EnumSet.of(
                AND, OR, XOR, NAND, NOR, XNOR, NOT);
        /**
         * Nine category sets paired by position with the nine labels in GROUP_NAMES; both arrays
         * must keep the same order and length.
         */
        public static final EnumSet<?>[] GROUPS = {
                EXPONENTS, DIFF_INTEGRATE, TRIGONOMETRY, COLUMN_MATH,
                ELEMENT_WISE, SMOOTHING, CREATE_COLUMN, GROUP_INDEX, BOOLEAN
        };
        /**
         * Labels for GROUPS; entry i names set i.
         */
        public static final String[] GROUP_NAMES = {
                "Exponentiation", "Differentiation & integration", "Trigonometry",
                "Other data series math", "Element-wise operations", "Smoothing",
                "Create new data series", "Create group index data series", "Boolean operations"
        };
        /**
         * Display name; withName searches on this, and toString returns it.
         */
        public String name;
        /**
         * Human-readable formula shown with the function.
         */
        public String description;
        /**
         * Short function-style name looked up by withAbbr; null for operators such as "A + c".
         */
        public String abbreviation;
        /**
         * Derived flags: true exactly when the matching index is zero or more.
         */
        public boolean enableA;
        public boolean enableB;
        public boolean enableC;
        /**
         * Index positions of A, B and c in the function's argument order; a negative value
         * disables that input.
         */
        public int aIdx;
        public int bIdx;
        public int cIdx;
        /**
         * Selects the type check perform applies before computing.
         */
        public DataType inputType;
        
        /**
         * The enable flags are computed from the indices here, so they can never disagree with
         * them.
         */
        Function(String name, String description, String abbreviation, int aIdx, int bIdx, int cIdx, DataType inputType) {
            this.name = name;
            this.description = description;
            this.abbreviation = abbreviation;
            this.aIdx = aIdx;
            this.bIdx = bIdx;
            this.cIdx = cIdx;
            enableA = aIdx >= 0;
            enableB = bIdx >= 0;
            enableC = cIdx >= 0;
            this.inputType = inputType;
        }
        
        public String toString() { return name; }
        
        /**
         * Linear search by display name, returning null when nothing matches. Display names repeat
         * (for example "Less than" belongs to both LESS_THAN and LESS_THAN_CONST), so the first
         * constant in declaration order wins.
         */
        public static Function withName(String name) {
            for (Function f : Function.values()) {
                if (f.name.equals(name))
                    return f;
            }
            return null;
        }
        
        /**
         * Compares the argument against each abbreviation, so constants whose abbreviation is null
         * never match; a null argument throws NullPointerException.
         */
        public static Function withAbbr(String abbr) {
            for (Function f : Function.values()) {
                if (abbr.equals(f.abbreviation))
                    return f;
            }
            return null;
        }
    }
    
    /**
     * Serialization stamp for this action class.
     */
    private static final long serialVersionUID = 7718235633038874831L;

    /**
     * Operation applied by perform; null makes perform throw ActionException.
     */
    protected Function function;
    /**
     * Constant expression as raw text; it is parsed only when evaluateConstantC runs, so invalid
     * text fails at perform time.
     */
    private String constC;
    
    /**
     * Where perform places the result; a null value makes the switch in outputToTarget throw
     * NullPointerException.
     */
    private Target outputTarget;

    /**
     * Defaults to adding a value and replacing A, with no workflow or data node.
     */
    public ColumnFunction() {
        this(Function.ADD_CONST, Target.REPLACE_A);
    }
    
    /**
     * With target NONE, perform returns the result without touching any table.
     */
    public ColumnFunction(Function f) {
        this(f, Target.NONE);
    }

    public ColumnFunction(Function f, Target outputTarget) {
        this(null, f, outputTarget, null, null, null, null);
    }

    /**
     * Workflow-free constructor for running a function programmatically on given selections.
     */
    public ColumnFunction(Function f, Target outputTarget, 
            ColumnSelection colA, ColumnSelection colB, String c) {
        this(null, f, outputTarget, colA, colB, c, null);
    }
    
    public ColumnFunction(final Workflow workflow) {
        this(workflow, Function.ADD_CONST, Target.AFTER_A, null, null, null, null);
    }

    /**
     * Main constructor that the others chain to. The two addColumn calls must stay in this order
     * because getColumnA and getColumnB read list positions 0 and 1. Each selection is wrapped in
     * a new ColumnSelection, so the action does not share the caller's selection objects.
     */
    public ColumnFunction(final Workflow workflow, final Function f, final Target outputTarget, 
            final ColumnSelection colA, final ColumnSelection colB, final String c,
            final DataTreeNode dfNode) {
        super(workflow, Icons.ID.MATH, dfNode);
        setFunction(f);
        addColumn(new ColumnSelection(colA));
        addColumn(new ColumnSelection(colB));
        setConstantC(c);
        setOutputTarget(outputTarget);
        storeInput(dfNode);
    }
    
    /**
     * Builds selections from column positions in one data frame.
     */
    public ColumnFunction(Target outputTarget, DataFrame df, int colAidx, int colBidx) {
        this(null, Function.ADD_CONST, outputTarget, new ColumnSelection(df, colAidx),
                new ColumnSelection(df, colBidx), null, null);
    }
    
    public ColumnFunction(Target outputTarget, ColumnSelection colA) {
        this(null, Function.ADD_CONST, outputTarget, colA, null, null, null);
    }
    
    /**
     * Uses the index-based superclass constructor instead of adding A and B explicitly, and starts
     * with an empty constant text rather than null.
     */
    public ColumnFunction(Workflow workflow, DataTreeNode dfNode, int[] indices) {
        super(workflow, Icons.ID.MATH, dfNode, indices);
        setFunction(Function.ADD_CONST);
        setConstantC("");
        setOutputTarget(Target.AFTER_A);
    }
    
    /**
     * Like the main constructor, but builds selections from column positions in df.
     */
    public ColumnFunction(Workflow workflow, Function f, Target outputTarget, 
            DataTreeNode dfNode, DataFrame df, int colAidx, int colBidx) {
        this(workflow, f, outputTarget, new ColumnSelection(df, colAidx), new ColumnSelection(df, colBidx),
                null, dfNode);
    }
    
    /**
     * Copy constructor: the superclass copies the shared state, then copyFrom copies function,
     * constant and target.
     */
    public ColumnFunction(ColumnFunction action) {
        super(action);
        copyFrom(action);
    }
    
    @Override
    public ColumnFunction copy() {
        return new ColumnFunction(this);
    }
    
    /**
     * A null source resets everything to defaults after the superclass copy; otherwise the
     * function, constant text and target are copied over.
     */
    protected void copyFrom(ColumnFunction action) {
        super.copyFrom(action);
        if (action == null) {
            initDefault();
            return;
        }
        setFunction(action.function);
        setConstantC(action.constC);
        setOutputTarget(action.outputTarget);
    }
    
    /**
     * Resets to adding a value, in place on A, with empty selections and an empty constant text.
     */
    @Override
    @SuppressWarnings("deprecation")
    public void initDefault() {
        setFunction(Function.ADD_CONST);
        initColumns();
        setConstantC("");
        setOutputTarget(Target.REPLACE_A);
    }

    public Function getFunction() {
        return function;
    }

    public void setFunction(Function f) {
        function = f;
    }
    
    /**
     * Position of the function among Function.values(); throws NullPointerException when no
     * function is set.
     */
    public int getFunctionIdx() {
        return function.ordinal();
    }
    
    /**
     * Out-of-range indices are ignored silently, leaving the current function unchanged.
     */
    public void setFunctionIdx(int idx) {
        if (idx < 0 || idx >= Function.values().length)
            return;
        function = Function.values()[idx];
    }
    
    /**
     * A is always list position 0, matching the constructor's insertion order.
     */
    public ColumnSelection getColumnA() {
        return getColumn(0);
    }
    
    /**
     * Stores a copy of the given selection, not the caller's object.
     */
    public void setColumnA(ColumnSelection colA) {
        setColumn(0, new ColumnSelection(colA));
    }
    
    /**
     * B is list position 1.
     */
    public ColumnSelection getColumnB() {
        return getColumn(1);
    }
    
    public void setColumnB(ColumnSelection colB) {
        setColumn(1, new ColumnSelection(colB));
    }

    public Target getOutputTarget() {
        return outputTarget;
    }

    public void setOutputTarget(Target outputTarget) {
        this.outputTarget = outputTarget;
    }
    
    /**
     * Out-of-range indices leave the current target untouched.
     */
    public void setOutputTargetIdx(int outputTargetIdx) {
        if (outputTargetIdx < 0 || outputTargetIdx >= Target.values().length)
            return;
        this.outputTarget = Target.values()[outputTargetIdx];
    }

    public String getConstantC() {
        return constC;
    }
    
    /**
     * Null text gives a default Constant. With no columns configured the text is parsed as given.
     * Otherwise it first goes through A's data frame substitution, so the constant is resolved in
     * the context of the table being processed. A parse failure propagates as ParseException.
     */
    protected Constant evaluateConstantC() throws ParseException {
        if (constC == null)
            return new Constant();
        if (columns == null || columns.isEmpty())
            return new Constant(constC);
        // Substitute and parse
        return new Constant(getColumnA().getDataFrame().getSubstitutedString(constC));
    }

    public void setConstantC(String c) {
        this.constC = c;
    }
    
    /**
     * Stores the printed form, so the constant is parsed again from text on the next evaluation.
     */
    public void setConstantC(Constant c) {
        this.constC = c.print();
    }
    
    /**
     * Resolves A and B from the current selections and evaluates the constant each time, so
     * changes to the table or the constant text are picked up on every run.
     */
    public ColumnMetaData perform() throws EdelweissException {
        return perform(getColumnA().getColumn(), getColumnB().getColumn(), evaluateConstantC());
    }
    
    /**
     * Core computation. It validates the inputs, computes a column in the switch, assigns the
     * result unit, and delegates placement to outputToTarget. The parameter c may be replaced
     * inside a case by its unit-converted version.
     */
    public ColumnMetaData perform(ColumnMetaData a, ColumnMetaData b, Constant c) 
            throws EdelweissException {
        if (function == null)
            throw new ActionException("No function specified.");
        if (a == null)
            throw new ActionException("No input data for function specified.");
        NumericColumn<?> aDat = null;
        NumericColumn<?> bDat = null;
        Column<?> data = null;
        // The result starts with A's quantity, electrode and unit; cases that never call setUnit
        // (ABS, ROUND, CUMULATIVE, the smoothers and others) therefore keep A's unit.
        ColumnMetaData meta = new ColumnMetaData(a.getQuantity(), a.getElectrode(), a.getUnit());
        // Numeric functions reject text series. B is checked only when the function enables it, so
        // a null B is fine for single-input functions.
        if (function.inputType == Function.DataType.NUMERIC) {
            if (a.isString() || (function.enableB && (b == null || b.isString())))
                throw new IncompatibleItemException(
                        "Data series must be numeric, boolean, or temporal for function "
                                + function.name);
            // The numeric views are filled only in this branch; every NUMERIC case below relies on
            // aDat (and on bDat when B is enabled) being non-null.
            aDat = a.getNumColumn();
            if (function.enableB)
                bDat = b.getNumColumn();
        }
        else if (function.inputType == Function.DataType.BOOLEAN) {
            // Boolean functions need boolean A, and boolean B when B is enabled; no numeric views
            // are created.
            if (!a.isBoolean() || (function.enableB && (b == null || !b.isBoolean())))
                throw new IncompatibleItemException(
                        "Data series must be boolean for function " + function.name);
        }
        switch (function) {
        // Data math
            case ADD_CONST:
                // The constant is converted to A's unit before adding, so a value given in a
                // different but compatible unit is rescaled first; if conversion is impossible the
                // raw value is used and a warning is logged.
                c = convertConstantCToColumnAUnit(a.getUnit(), c);
                data = aDat.add(Double.valueOf(c.getValue()));
                break;
            case SUBTRACT_CONST:
                c = convertConstantCToColumnAUnit(a.getUnit(), c);
                data = aDat.subtract(Double.valueOf(c.getValue()));
                break;
            case CONST_SUBTRACT_COL: { // c - A
                c = convertConstantCToColumnAUnit(a.getUnit(), c);
                // Negating A and then adding c gives c - A; for A = 3 and c = 10 this is -3 + 10 =
                // 7.
                data = aDat.neg().add(Double.valueOf(c.getValue()));
                data.setName(c.print() + " - " + aDat.name());
                break;
            }
            case MULTIPLY_CONST:
                // No unit conversion: the units multiply instead, so a column in V times a
                // constant in A gives V·A.
                data = aDat.multiply(Double.valueOf(c.getValue()));
                meta.setUnit(a.getUnit().multipliedBy(c.getUnit()));
                break;
            case DIVIDE_CONST:
                data = aDat.divide(Double.valueOf(c.getValue()));
                meta.setUnit(a.getUnit().dividedBy(c.getUnit()));
                break;
            case CONST_DIVIDE_COL: { // c / A
                // Computes c / A as the reciprocal of A times c; for A = 4 and c = 2, 0.25 * 2 =
                // 0.5.
                data = aDat.reciprocal().multiply(Double.valueOf(c.getValue()));
                data.setName(c.print() + " / " + aDat.name());
                meta.setUnit(c.getUnit().dividedBy(a.getUnit()));
                break;
            }
            case EXPONENT_CONST: {
                // The exponent's unit is ignored with a warning. The result unit is A's unit
                // raised to the exponent as a float, so a column in m squared gives m^2.
                checkUnity(c);
                data = aDat.power(c.getValue());
                float exponent = (float) c.getValue();
                data.setName(aDat.name() + " ^ " + Float.toString(exponent));
                meta.setUnit(a.getUnit().toThePowerOf(exponent));
                break;
            }
            case POWER: { // c ^ A
                // Fills a column with c and raises it element-wise to A. Both units are ignored
                // with warnings because an exponent must be a plain number, and the result is
                // dimensionless.
                checkUnity(a);
                checkUnity(c);
                data = DoubleColumn.create("", Utils.createDoubleArray(a.size(), c.getValue()))
                        .power(aDat);
                data.setName(c.getValue() + " ^ " + aDat.name());
                meta.setUnit(Unit.DIMENSIONLESS);
                break;
            }
            case ADD_COL:
                // B is converted into A's unit so the sum is in A's unit, which is also the unit
                // kept from the initial metadata.
                bDat = convertColumnToUnit(b, a.getUnit());
                data = aDat.add(bDat);
                break;
            case SUBTRACT_COL:
                bDat = convertColumnToUnit(b, a.getUnit());
                data = aDat.subtract(bDat);
                break;
            case MULTIPLY_COL:
                // Element-wise product without conversion; the unit is the product of both units.
                data = aDat.multiply(bDat);
                meta.setUnit(a.getUnit().multipliedBy(b.getUnit()));
                break;
            case DIVIDE_COL:
                data = aDat.divide(bDat);
                meta.setUnit(a.getUnit().dividedBy(b.getUnit()));
                break;
            case EXPONENT_COL:
                // Both units are dropped with warnings, and the result is dimensionless.
                checkUnity(a);
                checkUnity(b);
                data = aDat.power(bDat);
                meta.setUnit(Unit.DIMENSIONLESS);
                break;
            // Exponents
            case SQUARE: {
                data = aDat.square();
                data.setName(aDat.name() + " ^ 2");
                // Unit follows the operation: A's unit squared, e.g. V becomes V^2.
                meta.setUnit(a.getUnit().toThePowerOf(2f));
                break;
            }
            case SQUARE_ROOT: {
                data = aDat.sqrt();
                data.setName("Square root of " + aDat.name());
                meta.setUnit(a.getUnit().toThePowerOf(0.5f));
                break;
            }
            case INVERT: {
                // 1/x element-wise, with A's unit raised to -1.
                data = aDat.reciprocal();
                data.setName("Inverse of " + aDat.name());
                meta.setUnit(a.getUnit().toThePowerOf(-1f));
                break;
            }
            case EXP: {
                // Builds a column filled with Euler's number and raises it element-wise to A,
                // giving e^x; A's unit is ignored with a warning.
                checkUnity(a);
                data = DoubleColumn.create("",
                        Utils.createDoubleArray(a.size(), Constant.PhysicalConstant.E.c.getValue()))
                        .power(aDat);
                data.setName("exp(" + aDat.name() + ")");
                meta.setUnit(Unit.DIMENSIONLESS);
                break;
            }
            // Differentiation and integration
            case INTEGRATE: {
                // Trapezoidal rule. rolling(2).mean averages each y with its predecessor,
                // difference gives each x step, and cumSum accumulates the strips. For x = [0, 1,
                // 3] and y = [2, 4, 6], the strips are 3·1 = 3 and 5·2 = 10, so the running
                // integral reaches 3 and then 13. The first row has no preceding strip.
                DoubleColumn yMean = bDat.rolling(2).mean();
                data =  yMean.multiply(aDat.difference()).cumSum();
                data.setName("Integral of " + bDat.name() + " with respect to " + aDat.name());
                meta.setUnit(a.getUnit().multipliedBy(b.getUnit()));
                break;
            }
            case DIFFERENTIATE: {
                // Finite difference Δy/Δx per row; for x = [0, 2] and y = [1, 5] the second row is
                // 4/2 = 2. The first row has no predecessor to difference against.
                data = bDat.difference().divide(aDat.difference());
                data.setName("Derivative of " + bDat.name() + " with respect to " + aDat.name());
                meta.setUnit(b.getUnit().dividedBy(a.getUnit()));
                break;
            }
            case DIFFERENTIATE_SG: {
                // The window size comes from c rounded to an integer, with c's unit ignored; the
                // result unit is B per A.
                data = Smoother.dYdXSavitzkyGolay(aDat, bDat, getIntFromConstant(c));
                meta.setUnit(b.getUnit().dividedBy(a.getUnit()));
                break;
            }
            case DIFFERENTIATE_SG2: {
                data = Smoother.d2YdX2SavitzkyGolay(aDat, bDat, getIntFromConstant(c));
                // Second derivative, so the unit is B divided by A twice.
                meta.setUnit(b.getUnit().dividedBy(a.getUnit()).dividedBy(a.getUnit()));
                break;
            }
            // Trigonometry
            case COSINE:
                // A is converted to radians before Math.cos, so a series in degrees is rescaled
                // first; the result is dimensionless.
                aDat = convertColumnToUnit(a, Unit.SimpleUnit.RAD.asUnit());
                data = aDat.asDoubleColumn().map(Math::cos).setName("cos(" + a.getName() + ")");
                meta.setUnit(Unit.DIMENSIONLESS);
                break;
            case SINE:
                aDat = convertColumnToUnit(a, Unit.SimpleUnit.RAD.asUnit());
                data = aDat.asDoubleColumn().map(Math::sin).setName("sin(" + a.getName() + ")");
                meta.setUnit(Unit.DIMENSIONLESS);
                break;
            case TANGENT:
                aDat = convertColumnToUnit(a, Unit.SimpleUnit.RAD.asUnit());
                data = aDat.asDoubleColumn().map(Math::tan).setName("tan(" + a.getName() + ")");
                meta.setUnit(Unit.DIMENSIONLESS);
                break;
            case ARCCOSINE:
                // Inverse functions take a dimensionless input and return radians, the reverse of
                // the cosine, sine and tangent cases.
                aDat = convertColumnToUnit(a, Unit.DIMENSIONLESS);
                data = aDat.asDoubleColumn().map(Math::acos).setName("acos(" + a.getName() + ")");
                meta.setUnit(Unit.SimpleUnit.RAD.asUnit());
                break;
            case ARCSINE:
                aDat = convertColumnToUnit(a, Unit.DIMENSIONLESS);
                data = aDat.asDoubleColumn().map(Math::asin).setName("asin(" + a.getName() + ")");
                meta.setUnit(Unit.SimpleUnit.RAD.asUnit());
                break;
            case ARCTANGENT:
                aDat = convertColumnToUnit(a, Unit.DIMENSIONLESS);
                data = aDat.asDoubleColumn().map(Math::atan).setName("atan(" + a.getName() + ")");
                meta.setUnit(Unit.SimpleUnit.RAD.asUnit());
                break;
            case ARCTANGENT2:
                // B is converted to A's unit so the ratio of components is consistent. Math.atan2
                // takes y first, so B is the y component and A the x component. The loop length
                // comes from A, so B must be at least as long.
                bDat = convertColumnToUnit(b, a.getUnit());
                double[] x = aDat.asDoubleArray(), y = bDat.asDoubleArray(); // atan2(x, y): angle of vector (x,y)
                data = DoubleColumn.create("atan2(" + a.getName() + ", " + b.getName() + ")",
                        IntStream.range(0, x.length).mapToDouble(i -> Math.atan2(y[i], x[i])));
                meta.setUnit(Unit.SimpleUnit.RAD.asUnit());
                break;
            case LOG10:
                // Logarithms drop the unit, as do the natural logarithm below.
                data = aDat.log10();
                meta.setUnit(Unit.DIMENSIONLESS);
                break;
            case LOGN:
                data = aDat.logN();
                meta.setUnit(Unit.DIMENSIONLESS);
                break;
            case ABS:
                // Absolute value keeps A's unit from the initial metadata.
                data = aDat.abs();
                break;
            case AVERAGE: {
                bDat = convertColumnToUnit(b, a.getUnit());
                // B is converted to A's unit before averaging: (A + B) / 2, e.g. 2 and 4 give 3.
                data = aDat.add(bDat).divide(Integer.valueOf(2));
                data.setName("Average of " + aDat.name() + " and " + bDat.name());
                break;
            }
            case FOURIER: {
                // Takes the magnitude of each complex coefficient from EISProcessor.calculateFFT.
                // Only the first aDat.size() entries are read, so the transform must have at least
                // that many; the result is dimensionless.
                Complex[] transform = EISProcessor.calculateFFT(aDat);
                double[] output = new double[aDat.size()];
                for (int i = 0; i < output.length; i++) {
                    output[i] = transform[i].abs();
                }
                data = DoubleColumn.create("Fourier transform of " + aDat.name() + " (magnitude)", 
                        output);
                meta.setUnit(Unit.DIMENSIONLESS);
                break;
            }
            case NORMALIZE_STD: {
                // Tablesaw normalize rescales A to mean 0 and standard deviation 1, and the unit
                // is dropped.
                data = aDat.normalize();
                data.setName(aDat.name() + " (normalized)");
                meta.setUnit(Unit.DIMENSIONLESS);
                break;
            }
            case NORMALIZE_INT: {
                // Min-max scaling (x - min) / (max - min); [2, 4, 6] becomes [0, 0.5, 1]. A series
                // with a single repeated value makes the divisor zero.
                double min = aDat.min();
                data = aDat.subtract(Double.valueOf(min))
                        .divide(Double.valueOf(aDat.max() - min));
                data.setName(aDat.name() + " (normalized to 0-1)");
                meta.setUnit(Unit.DIMENSIONLESS);
                break;
            }
            case MODULUS:
                // The divisor is converted to A's unit first; for A = 7 and c = 3 the remainder is
                // 1.
                c = convertConstantCToColumnAUnit(a.getUnit(), c);
                data = aDat.remainder(c.getValue());
                break;
            case MAGNITUDE: {
                bDat = convertColumnToUnit(b, a.getUnit());
                // sqrt(A² + B²) with B in A's unit, so 3 and 4 give 5, in A's unit.
                data = aDat.square().add(bDat.square()).sqrt();
                data.setName("Magnitude");
                meta.setUnit(a.getUnit());
                break;
            }
            case ROUND:
                // Rounds to whole numbers and keeps A's unit.
                data = aDat.roundInt();
                break;
            // Element-to-element functions
            case CUMULATIVE:
                data = aDat.cumSum();
                break;
            case DIFFERENCE: {
                data = aDat.difference();
                data.setName("Diff. " + aDat.name());
                break;
            }
            case PERCENT_CHANGE:
                // pctChange gives the fractional change from the previous row; multiplying by 100
                // gives percent, so 50 followed by 60 gives 20 %.
                data = aDat.pctChange().multiply(Integer.valueOf(100));
                meta.setUnit(Unit.SimpleUnit.PCT.asUnit());
                break;
            case SHIFT: {
                // Uses the raw column rather than aDat, because SHIFT accepts any type. The shift
                // count is c rounded to an integer, and the freed rows are left empty.
                int shift = getIntFromConstant(c);
                data = a.getColumn().lag(shift);
                data.setName(a.getName() + " (shifted by " + shift + ")");
                break;
            } case RESET:
                data = aDat.subtract((Number) aDat.get(0));
                break;
            // Smoothing
            case SMOOTH_RA:
                // Smoothers that take a window use c rounded to an integer; the output keeps A's
                // unit.
                data = Smoother.rollingAverage(aDat, getIntFromConstant(c));
                break;
            case SMOOTH_SG:
                data = Smoother.savitzkyGolay(aDat, getIntFromConstant(c));
                break;
            case SMOOTH_SGW:
                data = Smoother.weightedSavitzkyGolay(aDat, getIntFromConstant(c));
                break;
            case SMOOTH_WH:
                // Whittaker-Henderson uses c's value directly as the smoothing parameter, without
                // rounding and without a unit warning.
                data = Smoother.whittakerHenderson(aDat, c.getValue());
                break;
            case SMOOTH_MS:
                data = Smoother.modifiedSinc(aDat, getIntFromConstant(c));
                break;
            // Creating data series
            case INDEX:
                // Consecutive integers from 0 with the same length as A; A's values are never
                // read.
                data = IntColumn.indexColumn("Index", a.size(), 0);
                meta.setUnit(Unit.DIMENSIONLESS);
                break;
            case INCREMENT:
                // Creates the sequence 0, c, 2c and so on, with A's length and c's unit.
                data = DoubleColumn.create("Increment by " + c.getValue(),
                        Utils.createDoubleArray(a.size(), 0.0, c.getValue()));
                meta.setUnit(c.getUnit());
                break;
            case CONSTANT:
                // The name embeds the constant's string form; the values are c repeated for A's
                // length.
                data = DoubleColumn.create("Constant = " + c, 
                        Utils.createDoubleArray(a.size(), c.getValue()));
                meta.setUnit(c.getUnit());
                break;
            // Grouping
            case GROUP_FIXED: {
                // Group ids come from a helper; as the enum description states, n = 3 gives 0, 0,
                // 0, 1, 1, 1 and so on.
                int groupSize = getIntFromConstant(c);
                data = IntColumn.create("Group (size=" + groupSize + ")",
                        Utils.createGroupIntArray(a.size(), groupSize));
                meta.setUnit(Unit.DIMENSIONLESS);
                break;
            }
            case GROUP_INTERVAL: {
                // Divides A by the interval, shifts it so the minimum is 0, and truncates to int.
                // For A = [0.0, 0.4, 1.1, 2.5] and c = 1 this gives groups 0, 0, 1, 2.
                c = convertConstantCToColumnAUnit(a.getUnit(), c);
                DoubleColumn aNorm = aDat.divide(Double.valueOf(c.getValue()));
                data = aNorm.subtract(Double.valueOf(aNorm.min())).asIntColumn();
                data.setName("Group (interval=" + c.print() + " for " + aDat.name() + ")");
                meta.setUnit(Unit.DIMENSIONLESS);
                break;
            }
            case GROUP_BINS: {
                // Bin width is the value range divided by the rounded bin count; values 0 to 10
                // with n = 5 give width 2, so the value 3 falls in group 1.
                int nGroups = getIntFromConstant(c);
                double interval = aDat.range() / nGroups;
                DoubleColumn aNorm = aDat.divide(Double.valueOf(interval));
                data = aNorm.subtract(Double.valueOf(aNorm.min())).asIntColumn();
                data.setName("Group (" + nGroups + " bins of " + aDat.name() + ")");
                meta.setUnit(Unit.DIMENSIONLESS);
                break;
            }
            case GROUP_CHANGE: {
                // c's unit is ignored because c is a fraction. The threshold is c times the
                // largest absolute step, and each step above it starts a new group, counted with a
                // cumulative sum of the trigger flags. For A = [0, 0.1, 5, 5.1] and c = 0.5, the
                // steps are 0.1, 4.9 and 0.1, the threshold is 2.45, and the groups are 0, 0, 1,
                // 1.
                checkUnity(c);
                DoubleColumn absDiff = aDat.difference().abs();
                double treshold = c.getValue() * absDiff.max();
                Selection triggerSelection = absDiff.isGreaterThan(treshold);
                BooleanColumn trigger = BooleanColumn.create("Trigger", triggerSelection, aDat.size());
                data = trigger.asDoubleColumn().cumSum().asIntColumn();
                data.setName("Group (Change in " + aDat.name() + ")");
                meta.setUnit(Unit.DIMENSIONLESS);
                break;
            }
            case GROUP_RESET: {
                // Each decrease in A starts a new group: [1, 2, 3, 1, 2] has one negative step, at
                // the fourth row, giving groups 0, 0, 0, 1, 1.
                BooleanColumn groupIncrement = BooleanColumn.create("Group increment",
                        aDat.difference().isNegative(), aDat.size());
                data = groupIncrement.asDoubleColumn().cumSum().asIntColumn();
                data.setName("Group (Reset of " + aDat.name() + ")");
                meta.setUnit(Unit.DIMENSIONLESS);
                break;
            }
            case GROUP_SCAN: {
                // The first two values set the start value and the scan direction, so at least two
                // rows are required.
                if (aDat.size() < 2)
                    throw new MathsException("Data size must be more than one to identify scan groups.");
                double limitValue = ((Number) aDat.get(0)).doubleValue();
                boolean direction = limitValue < ((Number) aDat.get(1)).doubleValue();
                // Marks rows at or beyond the start value in the starting direction; each rising
                // edge of that mark, where the series returns past its start, increments the
                // group. For A = [0, 1, 2, 0, -1, -2, -1, 0, 1] the mark is true, true, true,
                // true, false, false, false, true, true. The only rising edge is at the eighth
                // row, so the group becomes 1 from there on.
                Selection triggerSelection = direction ?
                        aDat.isGreaterThanOrEqualTo(limitValue) : aDat.isLessThanOrEqualTo(limitValue);
                BooleanColumn trigger = BooleanColumn.create("Trigger", triggerSelection, aDat.size());
                BooleanColumn groupIncrement = BooleanColumn.create("Group increment",
                        trigger.asDoubleColumn().difference().asIntColumn().isPositive(), aDat.size());
                data = groupIncrement.asDoubleColumn().cumSum().asIntColumn();
                data.setName("Group (Scan of " + aDat.name() + ")");
                meta.setUnit(Unit.DIMENSIONLESS);
                break;
            }
        // Comparison
        case LESS_THAN: // x < y
            // Comparisons against B convert B to A's unit first and give a dimensionless boolean
            // column with A's length.
            bDat = convertColumnToUnit(b, a.getUnit());
            data = BooleanColumn.create(a.getName() + " < " + b.getName(),
                    aDat.isLessThan(bDat), aDat.size());
            meta.setUnit(Unit.DIMENSIONLESS);
            break;
        case LESS_EQUALS: // x <= y
            bDat = convertColumnToUnit(b, a.getUnit());
            data = BooleanColumn.create(a.getName() + " <= " + b.getName(),
                    aDat.isLessThanOrEqualTo(bDat), aDat.size());
            meta.setUnit(Unit.DIMENSIONLESS);
            break;
        case LESS_THAN_CONST: // x < c
            // Comparisons against c convert c to A's unit first, so the constant may be given in
            // any compatible unit.
            c = convertConstantCToColumnAUnit(a.getUnit(), c);
            data = BooleanColumn.create(a.getName() + " < " + c.print(),
                    aDat.isLessThan(c.getValue()), aDat.size());
            meta.setUnit(Unit.DIMENSIONLESS);
            break;
        case LESS_EQUALS_CONST: // x <= c
            c = convertConstantCToColumnAUnit(a.getUnit(), c);
            data = BooleanColumn.create(a.getName() + " <= " + c.print(),
                    aDat.isLessThanOrEqualTo(c.getValue()), aDat.size());
            meta.setUnit(Unit.DIMENSIONLESS);
            break;
        case GREATER_THAN: // x > y
            bDat = convertColumnToUnit(b, a.getUnit());
            data = BooleanColumn.create(a.getName() + " > " + b.getName(),
                    aDat.isGreaterThan(bDat), aDat.size());
            meta.setUnit(Unit.DIMENSIONLESS);
            break;
        case GREATER_EQUALS: // x >= y
            bDat = convertColumnToUnit(b, a.getUnit());
            data = BooleanColumn.create(a.getName() + " >= " + b.getName(),
                    aDat.isGreaterThanOrEqualTo(bDat), aDat.size());
            meta.setUnit(Unit.DIMENSIONLESS);
            break;
        case GREATER_THAN_CONST: // x > c
            c = convertConstantCToColumnAUnit(a.getUnit(), c);
            data = BooleanColumn.create(a.getName() + " > " + c.print(),
                    aDat.isGreaterThan(c.getValue()), aDat.size());
            meta.setUnit(Unit.DIMENSIONLESS);
            break;
        case GREATER_EQUALS_CONST: // x >= c
            c = convertConstantCToColumnAUnit(a.getUnit(), c);
            data = BooleanColumn.create(a.getName() + " >= " + c.print(),
                    aDat.isGreaterThanOrEqualTo(c.getValue()), aDat.size());
            meta.setUnit(Unit.DIMENSIONLESS);
            break;
        case EQUALS: // x == y
            // Only a numeric B is unit-converted. The comparison itself is ColumnMetaData's
            // column-returning equals overload, not Object.equals, which is why any input type is
            // allowed.
            if (b.isNumeric())
                b = b.convertUnit(a.getUnit(), false, true);
            data = a.equals(b);
            meta.setUnit(Unit.DIMENSIONLESS);
            break;
        case NOT_EQUALS: // x != y
            if (b.isNumeric())
                b = b.convertUnit(a.getUnit(), false, true);
            data = a.notEquals(b);
            meta.setUnit(Unit.DIMENSIONLESS);
            break;
        case EQUALS_CONST: // x == c
            // Exact double equality after unit conversion, so converted values that differ only by
            // rounding do not count as equal.
            c = convertConstantCToColumnAUnit(a.getUnit(), c);
            data = BooleanColumn.create(a.getName() + " = " + c.print(),
                    aDat.isEqualTo(c.getValue()), aDat.size());
            meta.setUnit(Unit.DIMENSIONLESS);
            break;
        case NOT_EQUALS_CONST: // x != c
            c = convertConstantCToColumnAUnit(a.getUnit(), c);
            data = BooleanColumn.create(a.getName() + " != " + c.print(),
                    aDat.isNotEqualTo(c.getValue()), aDat.size());
            meta.setUnit(Unit.DIMENSIONLESS);
            break;
            // Boolean operations
            case AND:
                // The boolean cases work on the boolean views of A and B; AND and OR keep A's unit
                // from the initial metadata.
                data = a.getBooleanColumn().and(b.getBooleanColumn());
                break;
            case NAND:
                data = BooleanColumn.create(a.getName() + " nand: " + b.getName(),
                        a.getBooleanColumn().and(b.getBooleanColumn()).isFalse(), a.size());
                break;
            case OR:
                data = a.getBooleanColumn().or(b.getBooleanColumn());
                break;
            case NOR:
                data = BooleanColumn.create(a.getName() + " nor: " + b.getName(),
                        a.getBooleanColumn().or(b.getBooleanColumn()).isFalse(), a.size());
                break;
            case XOR:
                data = BooleanColumn.create(a.getName() + " xor: " + b.getName(),
                        a.getBooleanColumn().or(b.getBooleanColumn()).isTrue().and(a.getBooleanColumn().and(b.getBooleanColumn()).isFalse()), a.size());
                break;
            case XNOR:
                data = BooleanColumn.create(a.getName() + " xnor: " + b.getName(),
                        a.getBooleanColumn().and(b.getBooleanColumn()).isTrue().or(a.getBooleanColumn().or(b.getBooleanColumn()).isFalse()), a.size());
                break;
            case NOT:
                data = Bool.not(a.getBooleanColumn());
                break;
            default:
                throw new UnknownTypeError("Unknown function: " + function.name);
        }
        // Runs after the switch so the quantity is derived from whatever unit the case set.
        meta.setQuantityFromUnit();
        return outputToTarget(meta, data, a, b);
    }
    
    /**
     * AFTER_A and AFTER_B insert just after the reference column. REPLACE_A and REPLACE_B
     * overwrite it at the same position. LAST_IN_TABLE adds to A's table without setting an index.
     * NONE returns the metadata with index -1 and no table change.
     */
    protected ColumnMetaData outputToTarget(ColumnMetaData meta, Column<?> data, 
            ColumnMetaData a, ColumnMetaData b) throws UnknownTypeError {
        switch (outputTarget) {
            case AFTER_A:
                meta.setIndexInDataFrame(a.getIndexInDataFrame() + 1);
                return a.getDataFrame().addColumn(data, meta);
            case AFTER_B:
                meta.setIndexInDataFrame(b.getIndexInDataFrame() + 1);
                return b.getDataFrame().addColumn(data, meta);
            case REPLACE_A:
                meta.setColumn(data, a.getIndexInDataFrame());
                return a.getDataFrame().replaceColumn(meta);
            case REPLACE_B:
                meta.setColumn(data, b.getIndexInDataFrame());
                return b.getDataFrame().replaceColumn(meta);
            case LAST_IN_TABLE:
                return a.getDataFrame().addColumn(data, meta);
            case NONE:
                meta.setColumn(data, -1);
                return meta;
            default:
                throw new UnknownTypeError("Unknown output target option: " + outputTarget);
        }
    }
    
    /**
     * Converts a series' metadata to the target unit and returns its numeric view; the flags
     * passed to convertUnit are kept as they are in every caller.
     */
    private static NumericColumn<?> convertColumnToUnit(ColumnMetaData column, Unit toUnit) 
            throws EdelweissException {
        return column.convertUnit(toUnit, false, true).getNumColumn();
    }
    
    /**
     * Only logs a warning; the calculation then goes on with the raw numbers.
     */
    private static void checkUnity(ColumnMetaData column) {
        if (!column.getUnit().isUnity())
            Message.logWarning("The unit of data series \"" + column.getName()
                    + "\" will be ignored.");
    }
    
    private static void checkUnity(Constant constant) {
        if (!constant.getUnit().isUnity())
            Message.logWarning("The unit of the constant \"" + constant.print()
                    + "\" will be ignored.");
    }
    
    // Convert C → A
    private static Constant convertConstantCToColumnAUnit(Unit colAUnit, Constant constantC) {
        // Returns the constant unchanged when the units already match. If converted returns null,
        // the units are incompatible: a warning is logged and the original value is used as if it
        // were in A's unit.
        if (colAUnit.isEqualTo(constantC.getUnit()))
            return constantC;
        Constant converted = constantC.converted(colAUnit);
        if (converted == null) { // C not convertible into A.
            Message.logWarning("The constant \"" + constantC.print() + "\" cannot be converted to \""
                    + colAUnit.print() + "\"! The calculation will be performed with the value \""
                            + constantC.getValue() + " " + colAUnit.print() + "\".");
            return constantC;
        }
        return converted;
    }
    
    /**
     * Warns about any unit, then rounds half up, so 4.5 becomes 5 and 4.4 becomes 4; the long from
     * Math.round is cast to int, so very large values wrap.
     */
    private static int getIntFromConstant(Constant constant) {
        checkUnity(constant);
        return (int)Math.round(constant.getValue());
    }
    
    /**
     * Rescales a column by running a one-off ColumnFunction. Celsius to kelvin adds the ice-point
     * constant, kelvin to Celsius subtracts it, and every other pair divides by the factor that
     * oldUnit reports for newUnit. Any failure is logged and yields null instead of an exception.
     */
    @SuppressWarnings("deprecation")
    public static ColumnMetaData convertColumnUnitWithRecalculation(
            ColumnMetaData column, Unit newUnit, boolean inPlace) {
        try {
            Unit oldUnit = column.getUnit();
            Function conversionOperation;
            Constant conversionFactor;
            if ((oldUnit.isSimpleUnit(Unit.SimpleUnit.DEG_C)
                    || oldUnit.isSimpleUnit(Unit.SimpleUnit.DEG_C_STR))
                            && newUnit.isSimpleUnit(Unit.SimpleUnit.K)) {
                conversionOperation = Function.ADD_CONST;
                conversionFactor = Constant.PhysicalConstant.ICE_POINT.c;
            } else if ((newUnit.isSimpleUnit(Unit.SimpleUnit.DEG_C)
                    || newUnit.isSimpleUnit(Unit.SimpleUnit.DEG_C_STR))
                            && oldUnit.isSimpleUnit(Unit.SimpleUnit.K)) {
                conversionOperation = Function.SUBTRACT_CONST;
                conversionFactor = Constant.PhysicalConstant.ICE_POINT.c;
            } else {
                conversionOperation = Function.DIVIDE_CONST;
                conversionFactor = new Constant(oldUnit.getConversionFactor(newUnit));
            }
            // In place replaces the column in its table; otherwise the result is returned detached
            // through target NONE.
            Target target = inPlace ? Target.REPLACE_A : Target.NONE;
            ColumnFunction conversionFunction = new ColumnFunction(conversionOperation, target);
            // B is null here; none of the three operations chosen above enables B, so validation
            // passes.
            ColumnMetaData result = conversionFunction.perform(column, null, conversionFactor);
            // Overwrites the unit perform derived, for example the divided unit from DIVIDE_CONST,
            // so the result carries exactly the requested unit.
            result.setUnit(newUnit);
            return result;
        } catch (Exception e) {
            Message.logError(e, "Couldn't convert data series unit.");
            return null;
        }
    }
    
    
    /**
     * Opens the dialog, which returns a configured action or null on cancel. A null result leaves
     * this action unchanged and returns false; otherwise its settings are copied in before the
     * superclass edit runs.
     */
    @Override
    @Deprecated
    public boolean edit() throws EdelweissException {
        ColumnFunction function = 
                ColumnFunctionDialog.getFunction(shell, workflow.getProject(), this);
        if (function == null)
            return false;
        copyFrom(function);
        return super.edit();
    }
    
    
    /* Action implementation */
    
    @Override
    protected ArrayList<DataTreeNode> performOne(DataTreeNode inputNode) throws EdelweissException {
        // Skips the node, returning null, if its data frame buffer is not ready.
        if (!waitForDataFrameBuffer(inputNode))
            return null;
        DataFrame df = inputNode.getDataFrame();
        Message.log(Message.Type.VERBOSE, "Performing function on dataframe \""
                + df.getTitle() + "\"...");
        // Both selections are pointed at this node's table before perform, so A and B are looked
        // up again in every input table processed.
        getColumnA().setDataFrame(df);
        getColumnB().setDataFrame(df);
        // The result goes into the table through outputToTarget; this method returns null instead
        // of a list of new nodes.
        perform();
        return null;
    }
    
    
    @Override
    public String print() {
        // Falls back to a fixed label when no function is set, so printing never dereferences
        // null.
        return function == null ? "Unspecified function" : function.name;
    }
    
    
    /* MultiColumnAction implementation */
    
    @Override
    protected String verb() {
        // Verb for this action in text built by the superclass.
        return "function";
    }

    @Override
    public String inputDescription() {
        // Explains that the function is applied to every input table.
        return "Perform function for all input tables.";
    }
    
    @Override
    public String columnDescription() {
        // Describes the two column inputs, A and B.
        return "Data series A and B.";
    }
}
