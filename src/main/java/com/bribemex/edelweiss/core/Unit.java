/*
 * Models a physical unit as an ordered list of simple units, each with a float exponent, under one
 * power-of-ten prefix for the whole product. Units come from constructors, from strings or column
 * headers parsed with regular expressions, or from multiplying, dividing and exponentiating other
 * units. Comparison and conversion first reduce units to SI base units, using the conversion
 * factors that the SimpleUnit static initializer assigns once at class load; Quantity default
 * units are filled lazily on the first request. Exponents are compared with a small tolerance.
 * simplified greedily divides named units out of the SI form to find a compact equivalent.
 */
package com.bribemex.edelweiss.core;

import com.bribemex.edelweiss.exception.ParseException;
import com.bribemex.edelweiss.exception.UnitException;
import com.bribemex.edelweiss.gui.Message;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Instances are mutable. The setters, addUnit, removeUnit, swapOrder, copyFrom and the setFrom
 * methods change this object, and where they return a Unit it is this one, for chaining.
 * multipliedBy, dividedBy and toThePowerOf work on a copy and leave this unit unchanged.
 */
public class Unit implements Serializable
{
	// Serialization:
	private static final long serialVersionUID = 235935053035459244L;
	
	// Units and their exponents:
	private ArrayList<SimpleUnit> units;
	/**
	 * Parallel to units: the list fixes print order and the map holds each unit's exponent.
	 * addUnit keeps every listed unit as a key here, never stores NONE, and drops a unit once its
	 * summed exponent comes within expThreshold of zero. getExponent reports 0 for absent units.
	 */
	private HashMap<SimpleUnit, Float> exponents;
	
	// Prefix (magnitude):
	private Prefix prefix;
	
	// Value thresholds:
	private static final float expThreshold = 1e-6F;
	/**
	 * Absolute tolerance on the difference of the two SI values compared in isEqualTo.
	 */
	private static final double valThreshold = 1e-200;
	
	/**
	 * Each constant carries a display name, the symbol used for both parsing and printing, a
	 * default quantity, and an SI conversion factor assigned in the static block. Declaration
	 * order matters: getFromString and the parse regex take the first symbol that fits, and
	 * simplified keeps the earliest constant on ties. Alias constants such as OHM_STR get the same
	 * conversion factor as their main unit.
	 */
	public static enum SimpleUnit 
	{
		// SI units:
		NONE		(		"(No unit)",			"",		Quantity.NA),
		A			(		"Ampere",				"A",	Quantity.CURRENT),
		V			(		"Volt",					"V",	Quantity.POTENTIAL),
		C			(		"Coulomb",				"C",	Quantity.CHARGE),
		F			(		"Farad",				"F",	Quantity.CAPACITANCE),
		HZ			(		"Hertz",				"Hz",	Quantity.FREQUENCY),
		OHM			(		"Ohm",					"\u03A9",Quantity.RESISTANCE),
		S			(		"Siemens",				"S",	Quantity.CONDUCTANCE),
		DEG_C		(		"Degree Celcius",		"\u00B0C",Quantity.TEMPERATURE),
		K			(		"Kelvin",				"K",	Quantity.TEMPERATURE),
		MOL			(		"Mole", 				"mol",	Quantity.AMOUNT_OF_SUBSTANCE),
		
		// Mass and volume units:
		G			(		"Gram",					"g",	Quantity.MASS),
		TON			(		"Ton",					"ton",  Quantity.MASS),
		LB			(		"Pound",				"lb",  	Quantity.MASS),
		L			(		"Liter",				"l",	Quantity.VOLUME),
		
		// Derived and other units:
		N			(		"Newton",				"N",	Quantity.FORCE),
		PA			(		"Pascal",				"Pa",	Quantity.PRESSURE),
		BAR			(		"Bar",					"bar",	Quantity.PRESSURE),
		ATM			(		"Atmosphere",			"atm",	Quantity.PRESSURE),
		PSI			(		"Pound/sq.in (psi)",	"psi",	Quantity.PRESSURE),
		W			(		"Watt",					"W",	Quantity.POWER),
		J			(		"Joule",				"J",	Quantity.ENERGY),
		EV			(		"Electron volt",		"eV",	Quantity.ENERGY),
		CAL			(		"Calorie",				"cal",	Quantity.ENERGY),
		H			(		"Henry", 				"H",	Quantity.INDUCTANCE),
		CD			(		"Candela", 				"cd",	Quantity.LUMINOUS_INTENSITY),
		PCT			(		"Percent",				"%",	Quantity.NA),
		
		// Alternative/confusing names, or slightly wrong:
		OHM_STR		(		"Ohm",					"ohm",	Quantity.RESISTANCE),
		OHM_STR_CAP	(		"Ohm",					"Ohm",	Quantity.RESISTANCE),
		DEG_C_STR	(		"Degree Celcius",		"degC",	Quantity.TEMPERATURE),
		DEG_STR		(		"Degree",				"deg",	Quantity.ANGLE),
		
		// Other units:
		SEC			(		"Second",				"s",	Quantity.TIME),
		MIN			(		"Minute",				"min",	Quantity.TIME),
		HOUR		(		"Hour",					"h",	Quantity.TIME),
		
		// Length units:
		CM			(		"Centimeter",			"cm",	Quantity.LENGTH),
		DM			(		"Decimeter",			"dm",	Quantity.LENGTH),
		M			(		"Meter",				"m",	Quantity.LENGTH),
		ANGSTROM	(		"\u00C5ngstr\u00F6m",	"\u00C5",Quantity.LENGTH),
		INCH		(		"Inch", 				"\"",	Quantity.LENGTH),
		
		// Angle units:
		DEG			(		"Degree",				"\u00B0",Quantity.ANGLE),
		RAD			(		"Radian",				"rad",	Quantity.ANGLE),
		DAY			(		"Day",					"d",	Quantity.TIME);
		
		public String name;
		public String symbol;
		public Quantity defaultQuantity;
		/**
		 * Multiplier to SI. The Constant's value scales a number given in this unit, and its Unit
		 * is built only from G (with a KILO prefix for kilograms), M, SEC, A, K, MOL, CD and RAD.
		 * It is null until the static block runs.
		 */
		public Constant conversionFactorSI;
		
		SimpleUnit(String name, String symbol, Quantity defaultQuantity)
		{
			this.name = name;
			this.symbol = symbol;
			this.defaultQuantity = defaultQuantity;
			// Left null here because factors refer to other constants, which can only be used once
			// every constant exists; the static block below fills them in.
			this.conversionFactorSI	 = null;
		}
		private void setConversionFactorSI(Constant factor)
		{
			this.conversionFactorSI = factor;
		}
		public Unit asUnit()
		{
			return new Unit(this);
		}
		/**
		 * Exact, case-sensitive symbol match, so "ohm", "Ohm" and the omega sign map to three
		 * separate constants. Unmatched text gives NONE rather than null.
		 */
		public static SimpleUnit getFromString(String text)
		{
			for (SimpleUnit unit : SimpleUnit.values())
			{
				if (text.equals(unit.symbol))
					return unit;
			}
			return SimpleUnit.NONE;
		}
		// Relies on NONE (empty symbol) being first, so the leading "||" is cut off:
		public static String regex()
		{
			StringBuilder regex = new StringBuilder();
			for (SimpleUnit unit : SimpleUnit.values())
			{
				regex.append('|');
				regex.append(unit.symbol);
			}
			return regex.substring(2);
		}
		/**
		 * Runs once, after all constants are built, and assigns a factor to every constant; toSI
		 * and simplified dereference these factors without null checks. Base units map to
		 * themselves with factor 1, so they are fixed points of toSI. Kilograms are written as
		 * KILO on G, so a factor such as the Volt's keeps value 1 and carries the power of ten in
		 * its prefix.
		 */
		static
		{
			// Define base units for conversions:
			// Metric SI base units:
			SimpleUnit MassU = G;
			SimpleUnit LengthU = M;
			SimpleUnit TempU = K;
			SimpleUnit MolU = MOL;
			SimpleUnit LumIntU = CD;
			float p = 1.0F; // dummy multiplication variable
			
			// Define conversion factors relative to base SI units:
			NONE.setConversionFactorSI(new Constant(1)); // dimensionless
			A.setConversionFactorSI(new Constant(1, A));
			V.setConversionFactorSI(new Constant(1, new Unit(Prefix.KILO, MassU)
				.addUnit(A,-1*p).addUnit(LengthU, 2*p).addUnit(SEC, -3*p)));
			SEC.setConversionFactorSI(new Constant(1, SEC));
			MIN.setConversionFactorSI(new Constant(60, SEC));
			HOUR.setConversionFactorSI(new Constant(3600, SEC));
			DAY.setConversionFactorSI(new Constant(86400, SEC));
			C.setConversionFactorSI(new Constant(1, A.asUnit().addUnit(SEC)));
			// kg^-1 equals (1000 g)^-1, which is 1e-3 g^-1. That is why the inverse mass uses
			// MILLI rather than KILO; the Siemens below does the same.
			F.setConversionFactorSI(new Constant(1, new Unit(Prefix.MILLI, MassU, -1*p).addUnit(A,2*p)
				.addUnit(LengthU, -2*p).addUnit(SEC, 4*p)));
			HZ.setConversionFactorSI(new Constant(1, new Unit(SEC, -1*p)));
			OHM.setConversionFactorSI(new Constant(1, new Unit(Prefix.KILO, MassU).addUnit(A,-2*p)
				.addUnit(LengthU, 2*p).addUnit(SEC, -3*p)));
			OHM_STR.setConversionFactorSI(new Constant(1, new Unit(Prefix.KILO, MassU).addUnit(A,-2*p)
				.addUnit(LengthU, 2*p).addUnit(SEC, -3*p)));
			OHM_STR_CAP.setConversionFactorSI(new Constant(1, new Unit(Prefix.KILO, MassU).addUnit(A,-2*p)
				.addUnit(LengthU, 2*p).addUnit(SEC, -3*p)));
			S.setConversionFactorSI(new Constant(1, new Unit(Prefix.MILLI, MassU, -1*p).addUnit(A,2*p)
				.addUnit(LengthU, -2*p).addUnit(SEC, 3*p)));
			// One degree is pi/180 rad, about 0.01745 rad; DEG_STR gets the same factor.
			DEG.setConversionFactorSI(new Constant(Math.PI/180, RAD));
			DEG_STR.setConversionFactorSI(new Constant(Math.PI/180, RAD));
			RAD.setConversionFactorSI(new Constant(1, RAD));
			DEG_C.setConversionFactorSI(new Constant(1, TempU));
			DEG_C_STR.setConversionFactorSI(new Constant(1, TempU));
			K.setConversionFactorSI(new Constant(1, TempU));
			CM.setConversionFactorSI(new Constant(0.01, LengthU));
			DM.setConversionFactorSI(new Constant(0.1, LengthU));
			M.setConversionFactorSI(new Constant(1, LengthU));
			ANGSTROM.setConversionFactorSI(new Constant(1e-10, LengthU));
			INCH.setConversionFactorSI(new Constant(0.0254, LengthU));
			// One liter is 0.001 m^3, written as value 0.001 on metre cubed.
			L.setConversionFactorSI(new Constant(0.001, new Unit(LengthU, 3*p)));
			G.setConversionFactorSI(new Constant(1, MassU));
			// A ton is 1000 kg, written as value 1000 on KILO-prefixed grams.
			TON.setConversionFactorSI(new Constant(1000, new Unit(Prefix.KILO, MassU)));
			LB.setConversionFactorSI(new Constant(0.4536, new Unit(Prefix.KILO, MassU)));
			N.setConversionFactorSI(new Constant(1, new Unit(Prefix.KILO,MassU)
				.addUnit(LengthU).addUnit(SEC, -2*p)));
			PA.setConversionFactorSI(new Constant(1, new Unit(Prefix.KILO,MassU)
				.addUnit(LengthU,-1*p).addUnit(SEC, -2*p)));
			BAR.setConversionFactorSI(new Constant(1e5, new Unit(Prefix.KILO,MassU)
				.addUnit(LengthU,-1*p).addUnit(SEC, -2*p)));
			PSI.setConversionFactorSI(new Constant(6894.757, new Unit(Prefix.KILO,MassU)
				.addUnit(LengthU,-1*p).addUnit(SEC, -2*p)));
			ATM.setConversionFactorSI(new Constant(101325, new Unit(Prefix.KILO,MassU)
				.addUnit(LengthU,-1*p).addUnit(SEC, -2*p)));
			W.setConversionFactorSI(new Constant(1, new Unit(Prefix.KILO,MassU)
				.addUnit(LengthU,2*p).addUnit(SEC, -3*p)));
			J.setConversionFactorSI(new Constant(1, new Unit(Prefix.KILO,MassU)
				.addUnit(LengthU,2*p).addUnit(SEC, -2*p)));
			EV.setConversionFactorSI(new Constant(1.602e-19, new Unit(Prefix.KILO,MassU)
				.addUnit(LengthU,2*p).addUnit(SEC, -2*p)));
			CAL.setConversionFactorSI(new Constant(4.184, new Unit(Prefix.KILO,MassU)
				.addUnit(LengthU,2*p).addUnit(SEC, -2*p)));
			H.setConversionFactorSI(new Constant(1, new Unit(Prefix.KILO,MassU)
			.addUnit(A,-2*p).addUnit(LengthU, 2*p).addUnit(SEC, -2*p)));
			MOL.setConversionFactorSI(new Constant(1, MolU));
			CD.setConversionFactorSI(new Constant(1, LumIntU));
			// Percent is the plain number 0.01 with no unit, so 50 % converts to 0.5.
			PCT.setConversionFactorSI(new Constant(0.01));
		}
	}

	/**
	 * Each quantity has a display name, a symbol, and lowercase keywords that fromText uses to
	 * recognise column headers. NA has no keywords, so it is only ever reached as the fallback.
	 */
	public static enum Quantity
	{
		NA					("", ""),
		CURRENT				("Current", "I",				"current", "i/ma", "<i>"),
		POTENTIAL			("Potential", "E",				"potential", "voltage", "ewe", "ece"),
		TIME				("Time", "t",					"time", "t/s", "day", "date", "started"),
		SCANRATE			("Scan rate", "\u03BD",			"scan rate", "v/s"),
		CHARGE				("Charge", "Q",					"charge"),
		CAPACITANCE			("Capacitance", "C",			"capacitance", "dqdv"),
		RESISTANCE			("Resistance", "R",				"resistance", "r/ohm"),
		CONDUCTANCE			("Conductance", "G",			"conductance"),
		POWER				("Power", "P",					"power", "p/w"),
		ENERGY				("Energy", "E",					"energy", "mwh"),
		DIFF_CAP			("Differential capacity", "dq",	"dq"),
		CAPACITY			("Capacity", "Capacity",		"capacity", "mah", "q-qo"),
		EFFICIENCY			("Efficiency", "Efficiency",	"efficiency"),
		FREQUENCY			("Frequency", "f",				"freq"),
		PHASEANGLE			("Phase angle", "\u03C6",		"phase"),
		IMPEDANCE			("Impedance", "Z",				"impedance", "z'", "z\"", "re(z)", "im(z)", "abs(z)", "|z|", "zwe", "zce", "re[z", "im[z"),
		ANGLE				("Angle", "\u03C9",				"angle"),
		LENGTH				("Length", "d",					"length", "height", "width", "distance", "thickness", "position"),
		AREA				("Area", "A",					"area"),
		VOLUME				("Volume", "V",					"volume"),
		MASS				("Mass", "m",					"mass", "weight"),
		TEMPERATURE			("Temperature", "T",			"temp"),
		FORCE				("Force", "F",					"force"),
		PRESSURE			("Pressure", "p",				"pressure"),
		INDUCTANCE			("Inductance", "L",				"inductance"),
		AMOUNT_OF_SUBSTANCE	("Amount of substance", "n",	"amount of substance"),
		LUMINOUS_INTENSITY	("Luminous intensity", "Iv",	"luminous intensity"),
		INDEX				("Index", "Index",				"index", "idx"),
		CYCLE				("Cycle", "Cycle",				"cycle", "scan"),
		STEP				("Step", "Step",				"step", "group");
		
		public String name;
		public String symbol;
		public String[] keywords;
		private Unit defaultUnit;
		
		Quantity(String name, String symbol, String... keywords)
		{
			this.name = name;
			this.symbol = symbol;
			this.keywords = keywords;
			this.defaultUnit = null;
		}
		private void setDefaultUnit(Unit defaultUnit)
		{
			this.defaultUnit = defaultUnit;
		}
		/**
		 * The first call on any quantity fills the default units of all quantities at once.
		 * setDefaultUnits assigns every constant, so the result is never null afterwards. The
		 * returned object is shared; setStandardUnit copies from it rather than keeping it.
		 */
		public Unit getDefaultUnit()
		{
			if (this.defaultUnit == null)
				setDefaultUnits();
			return this.defaultUnit;
		}
		@Override
		public String toString()
		{
			return this.name;
		}
		private boolean hasKeyword(String text)
		{
			return Utils.existsInString(text, keywords, 0);
		}
		/**
		 * Lowercases the text, then returns the first quantity in declaration order whose keyword
		 * check succeeds. Earlier constants therefore win when several keywords fit. Returns NA
		 * when none match.
		 */
		public static Quantity fromText(String text)
		{
			text = text.toLowerCase();
			for (Quantity quantity : Quantity.values())
			{
				if (quantity.hasKeyword(text))
					return quantity;
			}
			return Quantity.NA;
		}
		private static void setDefaultUnits()
		{
			// Default units:
			Message.log(Message.Type.VERBOSE, "Quantity.setDefaultUnits");
			NA				.setDefaultUnit(new Unit());
			INDEX			.setDefaultUnit(new Unit());
			CYCLE			.setDefaultUnit(new Unit());
			STEP			.setDefaultUnit(new Unit());
			CURRENT			.setDefaultUnit(SimpleUnit.A.asUnit());
			POTENTIAL		.setDefaultUnit(SimpleUnit.V.asUnit());
			TIME			.setDefaultUnit(SimpleUnit.SEC.asUnit());
			SCANRATE		.setDefaultUnit(SimpleUnit.V.asUnit().addUnit(SimpleUnit.SEC,-1F));
			CHARGE			.setDefaultUnit(SimpleUnit.C.asUnit());
			CAPACITANCE		.setDefaultUnit(SimpleUnit.F.asUnit());
			RESISTANCE		.setDefaultUnit(SimpleUnit.OHM.asUnit());
			CONDUCTANCE		.setDefaultUnit(SimpleUnit.S.asUnit());
			POWER			.setDefaultUnit(SimpleUnit.W.asUnit());
			ENERGY			.setDefaultUnit(SimpleUnit.J.asUnit());
			// Milliampere-hour is built as a MILLI prefix on A, then HOUR added with exponent 1;
			// it prints as "mA*h".
			DIFF_CAP		.setDefaultUnit(new Unit(Prefix.MILLI, SimpleUnit.A).addUnit(SimpleUnit.HOUR));
			CAPACITY		.setDefaultUnit(new Unit(Prefix.MILLI, SimpleUnit.A).addUnit(SimpleUnit.HOUR));
			EFFICIENCY		.setDefaultUnit(SimpleUnit.PCT.asUnit());
			FREQUENCY		.setDefaultUnit(SimpleUnit.HZ.asUnit());
			IMPEDANCE		.setDefaultUnit(SimpleUnit.OHM.asUnit());
			PHASEANGLE		.setDefaultUnit(SimpleUnit.DEG.asUnit());
			ANGLE				.setDefaultUnit(SimpleUnit.DEG.asUnit());
			LENGTH				.setDefaultUnit(SimpleUnit.M.asUnit());
			AREA				.setDefaultUnit(new Unit(SimpleUnit.M, 2F));
			VOLUME				.setDefaultUnit(SimpleUnit.L.asUnit());
			MASS				.setDefaultUnit(SimpleUnit.G.asUnit());
			TEMPERATURE			.setDefaultUnit(SimpleUnit.DEG_C.asUnit());
			FORCE				.setDefaultUnit(SimpleUnit.N.asUnit());
			PRESSURE			.setDefaultUnit(SimpleUnit.PA.asUnit());
			INDUCTANCE			.setDefaultUnit(SimpleUnit.H.asUnit());
			AMOUNT_OF_SUBSTANCE.setDefaultUnit(SimpleUnit.MOL.asUnit());
			LUMINOUS_INTENSITY	.setDefaultUnit(SimpleUnit.CD.asUnit());
		}
	}
	
	/**
	 * Decimal prefixes by power of ten. MU and MICRO_U are parse aliases of MICRO: getFromExponent
	 * returns the first match, so -6 always maps back to MICRO. properValues omits the aliases.
	 */
	public static enum Prefix
	{
		ATTO		("a",		-18),
		FEMTO		("f",		-15),
		PICO		("p",		-12),
		NANO		("n",		-9),
		MICRO		("\u00B5",	-6),
		MILLI		("m",		-3),
		UNITY		("", 		0),
		KILO		("k",		3),
		MEGA		("M",		6),
		GIGA		("G",		9),
		TERA		("T",		12),
		PETA		("P",		15),
		EXA			("E",		18),
		MU			("\u03BC",	-6),
		MICRO_U		("u",		-6); // letter 'u' instead of 'mu' char
		
		public String name;
		public int exponent;
		
		Prefix(String name, int exponent)
		{
			this.name = name;
			this.exponent = exponent;
		}
		public double getMultiplier()
		{
			return Math.pow(10, exponent);
		}
		/**
		 * Exact match on the prefix symbol; unknown text yields UNITY.
		 */
		public static Prefix getFromString(String text)
		{
			for (Prefix prefix : Prefix.values())
			{
				if (text.equals(prefix.name))
					return prefix;
			}
			return Prefix.UNITY;
		}
		/**
		 * Only exponents in the table resolve. KILO.multipliedBy(KILO) gives 6 and so MEGA, and
		 * MILLI.dividedBy(KILO) gives -6 and so MICRO. EXA times KILO gives 21 and throws.
		 */
		public static Prefix getFromExponent(int exp) throws UnitException
		{
			for (Prefix prefix : Prefix.values())
			{
				if (prefix.exponent == exp)
					return prefix;
			}
			throw new UnitException("Prefix exponent out of range!");
		}
		public Prefix multipliedBy(Prefix other) throws UnitException
		{
			return Prefix.getFromExponent(this.exponent + other.exponent);
		}
		public Prefix dividedBy(Prefix other) throws UnitException
		{
			return Prefix.getFromExponent(this.exponent - other.exponent);
		}
		public static Prefix[] properValues()
		{
			return new Prefix[]
			{
				ATTO, FEMTO, PICO, NANO, MICRO, MILLI,
				UNITY, KILO, MEGA, GIGA, TERA, PETA, EXA
			};
		}
		/**
		 * Builds a character class from every prefix symbol, with UNITY adding nothing. Each
		 * prefix must therefore be a single character.
		 */
		public static String regex()
		{
			StringBuilder regex = new StringBuilder("[");
			for (Prefix prefix : values())
				{ regex.append(prefix.name); }
			regex.append("]");
			return regex.toString();
		}
	}
	
	// SI unit: dimensionless
	public static final Unit DIMENSIONLESS = new Unit();
	
	
	//---------------------------------------- Constructors -----------------------------------------//
	public Unit()
	{ this(SimpleUnit.NONE);}
	
	/**
	 * Uses prefix UNITY and exponent 1. NONE gives an empty unit because addUnit ignores NONE.
	 */
	public Unit(SimpleUnit simple)
	{ setToSimpleUnit(simple); }
	
	public Unit(Prefix unitPrefix, SimpleUnit simple)
	{ setToSimpleUnit(unitPrefix, simple); }
	
	public Unit(Prefix unitPrefix, SimpleUnit simple, float exponent)
	{ setToSimpleUnit(unitPrefix, simple, exponent); }
	
	public Unit(SimpleUnit simple, float exponent)
	{ setToSimpleUnit(Prefix.UNITY, simple, exponent); }
	
	// Copy constructor:
	public Unit(Unit otherUnit)
	{ copyFrom(otherUnit); }
	
	// Construct from column metadata:
	public Unit(ColumnMetaData column, Quantity quantity)
	{
		// Non-numeric columns get no unit. Numeric ones take a unit from the header, or, if none
		// parses, the default unit of the given quantity.
		if (!column.isNumeric())
		 	{ setToSimpleUnit(SimpleUnit.NONE); }
		else if (!setFromColumnName(column.getName()))
			{ setStandardUnit(quantity); }
	}
	// Construct unit from string:
	public Unit(String text)
	{
		// An unparsable string yields the dimensionless unit, the same result as "-".
		if(!setFromString(text))
			{ setToSimpleUnit(SimpleUnit.NONE); }
	}
	

	//---------------------------------------- Get/Set fields -----------------------------------------//
	public Unit copy()
	{ return new Unit(this); }
	
	public Prefix getPrefix()
	{ return this.prefix; }
	
	public void setPrefix(Prefix unitPrefix)
	{	this.prefix = unitPrefix; }
	
	public int getNumUnits()
	{ return this.units.size(); }
	
	public SimpleUnit getSimpleUnit(int idx)
	{
		if (indexOutOfRange(idx))
			{ return null; }
		return this.units.get(idx);
	}
	
	public float getExponent(SimpleUnit simple)
	{
		Float exp = this.exponents.get(simple);
		if (exp == null)
			{ return 0F; }
		else 
			{ return (float)exp; }
	}
	
	/**
	 * A bare prefix with no units, which prints as "k(-)", is not unity.
	 */
	public boolean isUnity()
	{
		if(this.units.isEmpty() && this.prefix == Prefix.UNITY)
			{ return true; }
		return false;
	}
	
	/**
	 * True for an empty unit, or for exactly one unit with exponent about 1. The prefix is
	 * ignored, so mA is simple while m^2 and m/s are not.
	 */
	public boolean isSimple()
	{
		if (!this.units.isEmpty()
			&& (this.units.size() != 1 
				|| !sameExponents(this.exponents.get(this.units.get(0)), 1F)))	
		{ return false; }
		return true;
	}
	
	public boolean hasUnits()
	{ return !this.units.isEmpty(); }
	
	/**
	 * Returns NONE for no units, the single unit when the unit is simple, and null when it is
	 * compound. The prefix is dropped, so mA yields A.
	 */
	public SimpleUnit asSimple()
	{
		if (this.units.isEmpty())
			{ return SimpleUnit.NONE; }
		else if (isSimple())
			{ return this.units.get(0); }
		return null;
	}


	//----------------------------- Editing fields ---------------------------------//
	// Put new units into this unit object, overwriting all existing fields:
	public Unit copyFrom(Unit otherUnit)
	{
		// A fresh list and map, so later edits to either unit don't reach the other. Enum
		// constants and Float values are immutable, so they can be shared.
		this.units = new ArrayList<SimpleUnit>();
		this.exponents = new HashMap<SimpleUnit, Float>();
		for (SimpleUnit simple : otherUnit.units)
		{
			this.units.add(simple);
			this.exponents.put(simple, otherUnit.exponents.get(simple));
		}
		this.prefix = otherUnit.prefix;
		return this;
	}
	
	public Unit setToSimpleUnit(SimpleUnit simple)
	{ return setToSimpleUnit(Prefix.UNITY, simple); }
	
	public Unit setToSimpleUnit(Prefix unitPrefix, SimpleUnit simple)
	{ return setToSimpleUnit(unitPrefix, simple, 1F); }
	
	/**
	 * The collections must be recreated before addUnit, which reads them; the prefix is set
	 * afterwards.
	 */
	public Unit setToSimpleUnit(Prefix unitPrefix, SimpleUnit simple, float exponent)
	{
		this.units = new ArrayList<SimpleUnit>();
		this.exponents = new HashMap<SimpleUnit, Float>();
		addUnit(simple, exponent);
		this.prefix = unitPrefix;
		return this;
	}
	
	public Unit setStandardUnit(Quantity quantity)
	{ 
		this.copyFrom(quantity.getDefaultUnit());
		return this;
	}


	//----------------------------- Editing units --------------------------------//
	public Unit addUnit(SimpleUnit simple)
	{ return addUnit(simple, 1F); }
	
	/**
	 * For a unit already present, the exponents are summed and the unit is removed when the sum is
	 * about zero. For example, m^2 plus m^-2 removes m, and m plus m^0.5 gives m^1.5. A new unit
	 * is appended at the end. Null is ignored and NONE is never stored.
	 */
	public Unit addUnit(SimpleUnit simple, float exponent)
	{
		if (simple == null)
			{ return this; }
		else if (this.units.contains(simple))
		{
			this.exponents.replace(simple, this.exponents.get(simple)+exponent);
			if (sameExponents(this.exponents.get(simple), 0F))
			{
				this.units.remove(simple);
				this.exponents.remove(simple);
			}
		}
		else if (simple != SimpleUnit.NONE)
		{
			this.units.add(simple);
			this.exponents.put(simple, exponent);
		}
		return this;
	}
	
	/**
	 * Adds the negated exponent, so removing s from m yields m*s^-1 rather than failing.
	 */
	public Unit removeUnit(SimpleUnit simple, float exponent)
	{ return addUnit(simple, -exponent); } 

	/**
	 * Removes the unit at the index together with its whole exponent; returns null for a bad
	 * index.
	 */
	public SimpleUnit removeUnit(int idx)
	{
		if (indexOutOfRange(idx))
			{ return null; }
		SimpleUnit simple = this.units.remove(idx);
		this.exponents.remove(simple);
		return simple;
	}

	/**
	 * Only the list changes; the map is keyed by unit, so exponents follow automatically.
	 */
	public boolean swapOrder(int idx1, int idx2)
	{
		if (indexOutOfRange(idx1) || indexOutOfRange(idx2))
			{ return false; }
		SimpleUnit simple = this.units.get(idx1);
		this.units.set(idx1, units.get(idx2));
		this.units.set(idx2, simple);
		return true;
	}
	
	public boolean indexOutOfRange(int idx)
	{
		if (idx < 0 || idx >= getNumUnits())
			{ return true; }
		return false;
	}
	
	
	//------------------------------ Unit operations ------------------------------//
	// Multiply by another unit:
	public Unit multipliedBy(Unit other)
	{
		// Returns a new unit that adds other's units through addUnit, in other's order, and sums
		// the prefix exponents. For example, km times kg gives MEGA on m*g. If the sum has no
		// matching prefix, the error is logged and UNITY is used, so the result drops that power
		// of ten.
		if (other == null)
			{ return null; }
		Unit unit = copy();
		for (SimpleUnit simple : other.units)
			{ unit.addUnit(simple, other.exponents.get(simple)); }
		
		try { unit.prefix = unit.prefix.multipliedBy(other.prefix); }
		catch (Exception e)
		{
			Message.logError(e, "Couldn't set prefix after multiplication.");
			unit.prefix = Prefix.UNITY;
		}
		return unit;
	}
	// Divide by another unit:
	public Unit dividedBy(Unit other)
	{
		// Works like multiplication but with negated exponents and the prefix difference; ms
		// divided by ks gives -6, which is MICRO.
		if (other == null)
			{ return null; }
		Unit unit = copy();
		for (SimpleUnit simple : other.units)
			{ unit.removeUnit(simple, other.exponents.get(simple)); }
		
		try { unit.prefix = unit.prefix.dividedBy(other.prefix);}
		catch (UnitException e)
		{
			Message.logError(e, "Couldn't set prefix after division.");
			unit.prefix = Prefix.UNITY;
		}
		return unit;
	}
	
	// Raise all units in list to a power:
	public Unit toThePowerOf(float exp) throws UnitException
	{
		// The prefix exponent is multiplied by the exponent and must land in the table: km^2
		// becomes MEGA m^2, while km^7 throws. A fractional exponent is only allowed without a
		// prefix, so m^0.5 works and ms^0.5 throws. Exponents are replaced in place, so unit order
		// is kept.
		Unit unit = copy();
		Integer roundedExp = Unit.exponentToInteger(exp);
		if (unit.prefix != Prefix.UNITY)
		{
			if (roundedExp == null)
				throw new UnitException("Cannot exponentiate with prefix and fractional exponent!"
						+ " Please remove unit prefix first.");
			unit.prefix = Prefix.getFromExponent(unit.prefix.exponent*roundedExp);
		}
		for (SimpleUnit simple : this.units)
			{ unit.exponents.replace(simple, exp*this.exponents.get(simple)); }
		return unit;
	}
	
	// Unit comparison:
	public boolean isEqualTo(Unit other)
	{
		// Reduces both units to SI and applies movePrefixToValue. They are equal only when their
		// SI units divide to unity and their values differ by less than valThreshold. Any
		// exception is logged and reported as not equal.
		try
		{
			// Look at units first:
			Constant thisSI = this.toSI().movePrefixToValue();
			Constant otherSI = other.toSI().movePrefixToValue();
			if (thisSI.getUnit().dividedBy(otherSI.getUnit()).isUnity()
					&& Math.abs(thisSI.getValue()-otherSI.getValue()) < valThreshold)
				{ return true; }
			else
				{ return false; }
		}
		catch (Exception e)
		{
			Message.logError(e, "Error checking if units are equal.");
			return false;
		}
	}
	
	// Checks if the two units are exactly the same:
	public boolean isIdenticalTo(Unit other)
	{
		// Order-sensitive, with no conversion: m*s^-1 and s^-1*m differ, as do km and 1000 m.
		// Exponents are compared within the tolerance.
		if (this.prefix != other.prefix
				|| this.getNumUnits() != other.getNumUnits()) 
			{ return false; }
		for (int i = 0; i < this.getNumUnits(); i++)
		{
			if (this	.units.get(i) != other.units.get(i)
					|| !sameExponents(this		.exponents.get(this.units.get(i)),
									  other		.exponents.get(other.units.get(i))))
				{ return false; }
		}
		return true;
	}
	
	/**
	 * Unlike isSimple, this also requires prefix UNITY and one particular unit, so mA is not the
	 * simple unit A.
	 */
	public boolean isSimpleUnit(SimpleUnit simple)
	{
		if (this.prefix == Prefix.UNITY
				&& this.getNumUnits() == 1
				&& this.units.get(0) == simple
				&& sameExponents(this.exponents.get(simple),1F))
			{ return true; }
		return false;
	}


	//------------------------------ Generate unit -------------------------------//
	public boolean setFromColumnName(String text)
	{
		// Tries three header styles in turn and stops at the first that parses: the text inside
		// the last parentheses, the text after the first '/', then the text inside the last
		// brackets. "I (mA)" gives mA, "Ewe/V" gives V and "Time [s]" gives s. On failure this
		// unit is left unchanged, because setFromString only writes on success.
		int start, end;
		
		// Search for unit with delimiters:
		start = text.lastIndexOf('(');
		if (start != -1)
		{
			end = text.indexOf(')', start);
			if (end != -1)
			{
				if (setFromString(text.substring(start+1, end)))
					{ return true; }
			}
		}
		start = text.indexOf('/');
		if (start != -1)
		{
			if (setFromString(text.substring(start+1)))
				{ return true; }
		}		
		start = text.lastIndexOf('[');
		if (start != -1)
		{
			end = text.indexOf(']', start);
			if (end != -1)
			{
				if (setFromString(text.substring(start+1, end)))
					{ return true; }
			}
		}
		return false;
	}
	
	public boolean setFromString(String text)
	{
		try 
		{
			// Every failure either throws one of the caught exceptions or returns false before
			// copyFrom, so this unit changes only on success.
			if (text == null || text.isBlank())
				throw new ParseException("String is null or blank.");
			
			if (text.equals("-"))
			{
				this.copyFrom(DIMENSIONLESS);
				return true;
			}
			
			// Setup regex strings:
			String OPERATOR = "operator";
			String PREFIX = "prefix";
			String UNIT = "unit";
			String EXPONENT = "exponent";
			String PARENTHESIS = "parenthesis";
			
			// Matches an optional leading "1", whitespace, then at most one operator: '.', the
			// middle dot, '*' or '/'. The group always takes part in the match and is empty when
			// there is no operator, so "1/s" yields "/".
			String operatorRegex = "1?\\s*(?<"+OPERATOR+">[\\.\u00B7\\*\\/]?)\\s*";
			String prefixRegex = "(?<"+PREFIX+">"+Prefix.regex()+"?)" ;
			// Only locates the leftmost opening parenthesis with its operator and prefix. The end
			// of the greedy ".*" is not used; the closing parenthesis is found with
			// Utils.getClosingParenthesis instead.
			String parenthesisRegex = operatorRegex+prefixRegex+"\\((?<"+PARENTHESIS+">.*)\\)";
			// A unit is an optional operator, an optional single-character prefix, a symbol not
			// followed by 'i', and an optional exponent. The exponent may come with or without
			// '^', and may have a minus sign and a decimal comma, as in "m^2", "s-1" or "m2,5".
			// The prefix is tried first, so "ms" reads as millisecond. "mol" falls back to mole
			// because no symbol "ol" exists. The "(?!i)" check stops "psi" being read as
			// picosecond followed by "i".
			String unitRegex = operatorRegex+prefixRegex+"(?<"+UNIT+">"+SimpleUnit.regex()+")(?!i)"
					+ "(?:\\^?(?<"+EXPONENT+">\\-?\\d*[\\.,]?\\d+))?";
		 
			Matcher matcher;
			
			// Parse units/exponents one by one. Throw exceptions if string couldn't be parsed:
			Unit newUnit = new Unit();
			int matchIdx = 0;
			int prefixExponent = 0;
			
			// Parse the parenthesis in the string first:
			matcher = Pattern.compile(parenthesisRegex).matcher(text);
			if (matcher.find())
			{
				// The prefix written before the parenthesis applies to the whole group; for
				// "k(m^2)" it contributes 3, added to the group's own prefix exponent.
				prefixExponent = Prefix.getFromString(matcher.group(PREFIX)).exponent;
				
				Unit parenthesisUnit = new Unit();
				int start = matcher.start(PARENTHESIS);
				int end = Utils.getClosingParenthesis(text, start-1);
				if (end < 0)
					{ return false; }
				if (!parenthesisUnit.setFromString(text.substring(start, end)))
					{ return false; }
				
				if (matcher.group(OPERATOR) != null && matcher.group(OPERATOR).equals("/"))
				{
					// newUnit is still dimensionless here, so dividing yields the group's inverse,
					// and the outer prefix flips sign. For "1/(ms)" the result is s^-1 with inner
					// prefix KILO, a total of 0+3=3, giving k*s^-1, since 1/ms equals 1000/s.
					newUnit = newUnit.dividedBy(parenthesisUnit);
					prefixExponent = -prefixExponent;
				}
				else
					{ newUnit = parenthesisUnit; }
				prefixExponent += newUnit.prefix.exponent;
				
				// Remove parenthesis from text:
				text = text.substring(0, matcher.start()) + " " + text.substring(end+1);
			}
			text = text.strip();
			
			// Parse units and exponents:
			matcher = Pattern.compile(unitRegex).matcher(text);
			// Each match must begin where the last one ended, so every character is consumed;
			// whitespace is accepted only through operatorRegex. Units written side by side with
			// no operator, like "Wh", are multiplied.
			while(matcher.find())
			{
				if (matcher.start() != matchIdx)
					{ throw new ParseException("Unmatched characters in string at position "+matchIdx); }
				
				// Get simple unit:
				SimpleUnit simpleunit = SimpleUnit.getFromString(matcher.group(UNIT));
				
				// Get exponent:
				float exponent = getExponentFromStrings(
						matcher.group(OPERATOR), matcher.group(EXPONENT));
				
				// Add unit with exponent to new unit:
				newUnit.addUnit(simpleunit, exponent);
				
				// Get prefix to future exponent value:
				Prefix rawPrefix = Prefix.getFromString(matcher.group(PREFIX));
				// A prefix scales with its unit's exponent: "km^2" gives 6, and "/ms" gives -3
				// times -1, which is 3. "km^0.5" gives 1.5 and throws. Prefixes of all units are
				// summed, so "mA*ks" ends with UNITY.
				float prefixExp = rawPrefix.exponent*exponent;
				// The cast truncates toward zero; sameExponents then rejects any value that is not
				// integral within the tolerance.
				int roundedExp = (int) prefixExp;
				
				// Add rounded prefix exponent to prefix, throw exception if rounding error:
				if (!sameExponents(prefixExp, roundedExp))
					{ throw new UnitException("Cannot parse fractional prefix: "+prefixExp); }
				prefixExponent += roundedExp;
				
				matchIdx = matcher.end();
			}
			if (matchIdx != text.length())
				{ throw new ParseException("Unmatched characters at the end of string, at position "+matchIdx); }
			
			// All units are matched and have succesfully been added to new unit.
			// Try to determine prefix from the sum of the prefix 10-exponents:
			newUnit.prefix = Prefix.getFromExponent(prefixExponent);
			
			// Replace units in this unit with new unit:
			copyFrom(newUnit);
			
			return true;
		} 
		catch (ParseException | UnitException | NumberFormatException e) 
		{
			// Logged at INFO level only; the caller gets false and this unit is unchanged.
			Message.log(Message.Type.INFO, "Couldn't parse string \""+text+"\" into unit: "+e.getMessage());
		}
		return false;
	}
	
	/**
	 * '/' negates only the unit it precedes, so "m/s*A" gives m*s^-1*A, not A^-1. A decimal comma
	 * is converted to a point before parsing.
	 */
	private static float getExponentFromStrings(String operator, String exponent) 
			throws NumberFormatException
	{
		float exp = 1F;
		
		if (exponent != null && !exponent.isBlank())
			{ exp = Float.parseFloat(exponent.replace(',', '.')); }
		if(operator != null && operator.equals("/"))
			{ return -exp; }
		return exp;
	}
	
	
	//------------------------------ Print ------------------------------//
	public double getMultiplier()
	{ return this.prefix.getMultiplier(); }
	
	@Override
	public String toString()
	{ return print(); }
	
	public String print()
	{ return this.print(false); }
	
	/**
	 * An empty unit prints "" or the prefix plus "(-)", such as "k(-)". Otherwise the prefix comes
	 * first, then positive units joined by '*', and negative ones written after '/', with a
	 * leading "1" when the first unit is negative. So kg*m^2*s^-2 prints "kg*m^2/s^2" and s^-1
	 * prints "1/s". The short form omits '*' and writes exponents as "^{2}^", giving
	 * "kgm^{2}^/s^{2}^".
	 */
	public String print(boolean shortVersion)
	{	
		if (!hasUnits())
		{
			if (this.prefix == Prefix.UNITY)
				return "";
			else
				return this.prefix.name+"(-)";
		}
		StringBuilder unitStr = new StringBuilder(this.prefix.name);
		boolean firstUnit = true;
		boolean encloseUnit = false;
		for (SimpleUnit simple : this.units)
		{
			float exp = this.exponents.get(simple);
			// With a prefix and a first exponent other than 1, the prefix would appear raised too,
			// so the units are wrapped: KILO m^2 prints "k(m^2)" and KILO s^-1 prints "k(1/s)".
			// setFromString reads such a group back with the prefix outside it.
			if (firstUnit && this.prefix != Prefix.UNITY && !sameExponents(exp, 1F))
			{
				unitStr.append('(');
				encloseUnit = true;
			}
			if (exp > 0F)
			{
				if (!firstUnit && !shortVersion)
					{ unitStr.append('*'); }
				unitStr.append(simple.symbol)
					   .append(Unit.printExponent(exp, shortVersion));
			}
			else
			{
				if(firstUnit)
					{ unitStr.append('1'); }
				unitStr.append('/')
					   .append(simple.symbol)
					   .append(Unit.printExponent(-exp, shortVersion));
			}
			firstUnit = false;
		}
		if (encloseUnit)
			{ unitStr.append(')'); }
		return unitStr.toString();
	}
	
	/**
	 * Long-form symbol and exponent of one entry; idx must be in range, as ArrayList.get throws
	 * otherwise.
	 */
	public String printUnit(int idx)
	{
		SimpleUnit simple = this.units.get(idx);
		return simple.symbol + Unit.printExponent(this.exponents.get(simple), false);
	}
	
	/**
	 * Returns "" for an exponent of about 1, an integer when the exponent is near one (2.0000001
	 * gives "^2"), and the float otherwise ("^0.5"). The superscript form wraps the value as
	 * "^{...}^".
	 */
	private static String printExponent(float exp, boolean superscript)
	{
		if (sameExponents(exp, 1F))
			return "";
		String str = "^";
		if (superscript)
			str+="{";
		Integer expInt = exponentToInteger(exp);
		if (expInt == null)
			str+= Float.toString(exp);
		else
			str+= expInt.toString();
		if (superscript)
			str+="}^";
		return str;
	}
	
	/**
	 * Math.round(float) gives the nearest int. The result is null when that int is further away
	 * than the tolerance, so 1.5 rounds to 2 and returns null.
	 */
	public static Integer exponentToInteger(float exp)
	{
		Integer roundedExp = Math.round(exp);
		if (Unit.sameExponents(exp, roundedExp))
			return roundedExp;
		else
			return null;
	}
	
	//-------------------------------- Unit conversions -------------------------------//
	// Converts to SI-units, but remember prefix:
	public Constant toSI() throws UnitException
	{
		// Starts from a dimensionless unit carrying this prefix. For each unit it multiplies the
		// numeric factor by value^exp and the unit by factorUnit^exp. For km/h, the prefix is
		// KILO, m contributes 1 and m, and h contributes 3600^-1 and s^-1, giving 1/3600 on
		// k*m*s^-1. KILO-prefixed gram factors pass through toThePowerOf, so a fractional power
		// like N^0.5 throws.
		double factor = 1D;
		Unit unit = new Unit(this.prefix, SimpleUnit.NONE);
		for (SimpleUnit simple : this.units)
		{
			float exp = this.exponents.get(simple);
			factor *= Math.pow(simple.conversionFactorSI.getValue(), exp);
			unit = unit.multipliedBy(simple.conversionFactorSI.getUnit().toThePowerOf(exp));
		}
		return new Constant(factor, unit);
	}
	
	// Check if unit can be converted to another unit keeping prefixes:
	public boolean possibleToConvert(Unit convertToUnit)
	{
		try
		{
			// Compares dimensions only, and hasUnits ignores prefixes, so mA can be converted to
			// kA but not to V.
			return !this.toSI().getUnit().dividedBy(convertToUnit.toSI().getUnit()).hasUnits();
		}
		catch (Exception e)
		{
			Message.logError(e,"Not possible to check if it's possible to convert to a new unit.");
			return false;
		}
	}
	
	// Get conversion factor to another unit:
	public double getConversionFactor(Unit convertToUnit) throws UnitException
	{
		// Puts both sides into SI and throws when their dimensions differ. Otherwise it returns
		// the ratio of the other unit's SI value to this one's.
		Constant thisSI = this.toSI().movePrefixToValue();
		Constant otherSI = convertToUnit.toSI().movePrefixToValue();
		if (thisSI.getUnit().dividedBy(otherSI.getUnit()).hasUnits())
			throw new UnitException("Not possible to convert unit from \""+print()+"\" to \""+convertToUnit.print()+"\"!");
		return otherSI.getValue() / thisSI.getValue();
	}
	
	/**
	 * Sum of absolute exponents, ignoring the prefix; kg*m^2*s^-2 has degree 5.
	 */
	public float getDegree()
	{
		float degree = 0F;
		for (SimpleUnit simple : this.units)
			{ degree += Math.abs(this.exponents.get(simple)); }
		return degree;
	}

	/**
	 * Greedy search. Each round divides the remaining SI form by every constant's SI factor unit
	 * and keeps the constant that leaves the lowest degree; that degree must be below the current
	 * degree minus one, and ties go to the earliest constant. For J (kg*m^2*s^-2, degree 5), W
	 * leaves s (degree 1) and J leaves 0, so J wins; EV and CAL tie at 0 and lose. The next round
	 * cannot get below -1, so it stops. A lone A (degree 1) stays as remainder, because no
	 * candidate gets below 0.
	 */
	public Unit simplified() throws UnitException
	{
		Unit simplified = new Unit();
		SimpleUnit bestCandidate = null;
		Unit bestRemaining = toSI().getUnit();
		Unit remaining;
		Message.log(Message.Type.VERBOSE, "Start simplification...");
		do 
		{
			// The first pass adds null, which addUnit ignores. Later passes add the previous
			// round's winner and adopt its remainder.
			simplified.addUnit(bestCandidate);
			remaining = bestRemaining;
			bestCandidate = null;
			if (simplified != null)
				Message.log(Message.Type.VERBOSE, "Simplified: "+simplified.print());
			if (remaining != null)
				Message.log(Message.Type.VERBOSE, "Remaining: "+remaining.print());
			
			float minDegree = remaining.getDegree()-1F;
			for (SimpleUnit simple : SimpleUnit.values())
			{
				Unit candidate = simple.conversionFactorSI.getUnit();
				Unit candRemaining = remaining.dividedBy(candidate);
				float degree = candRemaining.getDegree();
				
				if (degree-minDegree < -Unit.expThreshold)
				{
					minDegree = degree;
					bestCandidate = simple;
					bestRemaining = candRemaining;
				}
			}
			if (bestCandidate != null)
				Message.log(Message.Type.VERBOSE, "Best: "+bestCandidate.symbol);
		}
		while (bestCandidate != null);
		
		// Multiplies in the base units and the net prefix that are left after the divisions.
		simplified = simplified.multipliedBy(remaining);
		
		// Put first unit with positive exponent first
		int firstUnitWithPositiveExponent = -1;
		// The do-while starts at index 0 and stops at the first positive exponent, or at the size
		// when there is none. Swapping that unit to the front lets print avoid a leading "1/":
		// s^-1*C prints "C/s" instead of "1/s*C".
		do	{ firstUnitWithPositiveExponent++; }
		while (firstUnitWithPositiveExponent<simplified.getNumUnits()
				&& simplified.exponents.get(simplified.units.get(firstUnitWithPositiveExponent)) < 0F);

		
		if (firstUnitWithPositiveExponent > 0 
				&& firstUnitWithPositiveExponent < simplified.getNumUnits())
			simplified.swapOrder(firstUnitWithPositiveExponent, 0);
		
		Message.log(Message.Type.VERBOSE, "Done!");
		return simplified;
	}

	//------------------------------ Utility functions ------------------------------//
	private static boolean sameExponents(float exp1, float exp2)
	{
		if (Math.abs(exp1-exp2) < Unit.expThreshold)
			{ return true; }
		return false;
	}
	
	//----------------------------- Simple unit functions ---------------------------------//
	// Gives a "Quantity" of a particular unit if it's a simple unit:
	public Quantity getQuantity()
	{ 
		// Returns null for a dimensionless or compound unit. Otherwise it returns the first unit's
		// default quantity, ignoring the prefix, so mA gives CURRENT.
		if (this.units.isEmpty() || !isSimple())
			return null;
		return this.units.get(0).defaultQuantity;
	}
	
	//---------------------- Regex substitution -------------------------//
	public String getSubstitutedString(String text)
	{
		try
		{
			// Get matches to substitute string
			Pattern pattern = Pattern.compile("%U(?<version>T|S)");
			Matcher matcher = pattern.matcher(text);
			
			// Iterate matches and replace
			while (matcher.find())
			{
				String substituteString = matcher.group();
				String version = matcher.group("version");
				String substituteWith = print(version.equals("S"));
				Message.log(Message.Type.VERBOSE, "Interpret unit - Substitute: "
						+ "\""+substituteString+"\" with: \""+substituteWith+"\"");
				text = text.replace(substituteString, substituteWith);
			}
		}
		catch (Exception e)
		{ Message.logError(e, "Not possible to create substituted unit name."); }
		return text;
	}
}
