package com.bribemex.edelweiss.core;

import com.bribemex.edelweiss.exception.MathsException;
import com.bribemex.edelweiss.exception.ParseException;
import com.bribemex.edelweiss.exception.UnitException;
import com.bribemex.edelweiss.exception.UnknownTypeError;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.gui.Settings;
import com.bribemex.edelweiss.workflow.data.ColumnFunction;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

/**
 * A numeric constant with a unit.
 * Can not be named.
 */
public class Constant implements Serializable, FunctionResult {
	private static final long serialVersionUID = 4078746668828768426L;

	/**
	 * Predefined constants to use when actually using them.
	 */
	public enum PhysicalConstant {
		/**
		 * Each entry holds one shared Constant instance. Arithmetic and prefix methods change
		 * their receiver in place, so copy it with new Constant(c) before using it.
		 */
		NA("Avogadros number [N]", new Constant(6.02214076e23, new Unit(Unit.SimpleUnit.MOL, -1))),
		F("Faraday constant [F]", new Constant(96485.33212, Unit.SimpleUnit.C.asUnit().addUnit(Unit.SimpleUnit.MOL, -1))),
		QE("Charge of electron [e]", new Constant(1.602176634e-19, Unit.SimpleUnit.C.asUnit())),
		MU("Atomic mass constant [mu] (1 u)", new Constant(1.66053906893e-27, new Unit(Unit.Prefix.KILO, Unit.SimpleUnit.G))),
		KB("Boltzmann constant [kB] (J/K)", new Constant(1.380649e-23, Unit.SimpleUnit.J.asUnit().addUnit(Unit.SimpleUnit.K, -1))),
		KB_EV("Boltzmann constant [kB] (eV/K)", new Constant(8.617333262e-05, Unit.SimpleUnit.EV.asUnit().addUnit(Unit.SimpleUnit.K, -1))),
		R("Gas constant [R]", new Constant(8.314462618, Unit.SimpleUnit.J.asUnit().addUnit(Unit.SimpleUnit.MOL, -1).addUnit(Unit.SimpleUnit.K, -1))),
		PI("Pi [π]", new Constant(3.141592654)),
		E("Euler's number [e]", new Constant(2.718281828)),
		H("Planck constant [h]", new Constant(6.62607015e-34, Unit.SimpleUnit.J.asUnit().addUnit(Unit.SimpleUnit.SEC))),
		ICE_POINT("Ice point (0 °C)", new Constant(273.15, Unit.SimpleUnit.K)),
		G("Standard gravity [g]", new Constant(9.80665, Unit.SimpleUnit.M.asUnit().addUnit(Unit.SimpleUnit.SEC, -2))),
		C("Speed of light [c]", new Constant(299792458, Unit.SimpleUnit.M.asUnit().addUnit(Unit.SimpleUnit.SEC, -1))),
		EPS0("Permittivity of vacuum [ε]", new Constant(8.8541878188e-12, Unit.SimpleUnit.A.asUnit().addUnit(Unit.SimpleUnit.SEC).addUnit(Unit.SimpleUnit.V, -1).addUnit(Unit.SimpleUnit.M, -1))),
		A0("Bohr radius [a0]", new Constant(5.291772105448e-11, Unit.SimpleUnit.M.asUnit()));
		
		public String name;
		public Constant c;
		
		private PhysicalConstant(String name, Constant c) {
			this.name = name;
			this.c = c;
		}
		
		public String toString() {
			return name;
		}
	}
	
	private double value;
	private Unit unit;
	
	//////////////////
	/* CONSTRUCTORS */
	//////////////////
	
	public Constant() {
		this(0, new Unit());
	}
	
	public Constant(double value) {
		this(value, new Unit());
	}
	
	public Constant(double value, Unit.SimpleUnit simple) {
		this(value, simple.asUnit());
	}
	
	/**
	 * The given unit is stored as is, not copied.
	 */
	public Constant(double value, Unit unit) {
		setValue(value);
		setUnit(unit);
	}
	
	/**
	 * Parse a string such as "1.23456" or "1.23456 m/s" as constant.
	 * @param string
	 * @throws ParseException If the string could not be parsed.
	 */
	public Constant(String string) throws ParseException {
		if (string == null) {
			// Null input gives 0 with no unit rather than an error.
			initDefault();
			return;
		}
		
		try {
			string = string.trim();
			
			// Commas become decimal points, and only the first space splits value from unit. For
			// example, "1,5 kg m" gives 1.5 with unit "kg m".
			String[] splitString = string.replaceAll(",", ".").split(" ", 2);
			if (splitString.length > 0 && !splitString[0].isEmpty()) {
				setValue(Double.parseDouble(splitString[0]));
			} else {
				setValue(0);
			}
			
			if (splitString.length > 1 && !splitString[1].isEmpty()) {
				setUnit(new Unit(splitString[1]));
			} else {
				setUnit(new Unit());
			}
			
		} catch (Exception e) {
			// Any failure to parse the value or the unit ends up here. The date patterns get the
			// trimmed text with its commas intact, because the comma replacement was never stored.
			Message.logError(Message.Type.VERBOSE, e, "Couldn't parse constant string \"" + string + "\" as value+unit, trying as date/time...");
			if (!parseDateTime(string)) {
				throw new ParseException("Couldn't parse \"" + string + "\" as a value.");
			}
		}
	}
	
	public Constant(Constant other) {
		copyFrom(other);
	}
	
	public void copyFrom(Constant other) {
		if (other == null) {
			initDefault();
		} else {
			this.setValue(other.value);
			// The unit is copied because the prefix methods modify the unit object in place.
			// Sharing it would change the source constant too.
			setUnit(new Unit(other.unit));
		}
	}
	
	public void initDefault() {
		setValue(0.0);
		setUnit(new Unit());
	}
	
	
	//////////////////////////
	/* GETTERS AND SETTERS */
	//////////////////////////
	
	public double getValue() {
		return value;
	}

	public void setValue(double value) {
		this.value = value;
	}

	public Unit getUnit() {
		return unit;
	}

	public void setUnit(Unit unit) {
		this.unit = unit;
	}
	
	////////////////////
	/* DATA CHANGING */
	///////////////////
	
	/**
	 * Factors out the multiplier from the unit, and applies it to the value instead.
	 * Example: changes milli-Newton to Newton.
	 * Note that this only affects the visual representation, the actual (SI) value stays exactly the same.
	 * Example: 12.34 mN -> 0.01234 N.
	 * @return
	 */
	public Constant movePrefixToValue() {
		value = value * unit.getMultiplier();
		unit.setPrefix(Unit.Prefix.UNITY);
		
		return this;
	}
	
	/**
	 * Changes the prefix of the unit so that the visual value is a "nice" number, between 1 and 1000.
	 * Note that this only affects the visual representation, the actual (SI) value stays exactly the same.
	 * Example: 0.1234 m -> 123.4 mm.
	 * @return
	 */
	public Constant makePrefixNice() {
		movePrefixToValue();
		
		// The int cast of floor(log10) picks the decade. For 0.1234, log10 is about -0.91, floor
		// gives -1, and the target is -4, so a prefix of exponent -3 is chosen and the value
		// becomes 123.4. For zero, log10 gives -Infinity, the cast gives Integer.MIN_VALUE, and
		// subtracting 3 wraps to a large positive target.
		int exponentTarget = (int) Math.floor(Math.log10(Math.abs(value))) - 3;
		
		Unit.Prefix prefix = Unit.Prefix.EXA;
		// This takes the first prefix whose exponent exceeds the target, so it expects Unit.Prefix
		// to be declared from smallest to largest exponent. If no prefix matches, EXA is kept,
		// which is what happens for zero.
		for (Unit.Prefix p : Unit.Prefix.values()) {
			if (exponentTarget < p.exponent) {
				prefix = p;
				break;
			}
		}
		
		unit.setPrefix(prefix);
		
		//Move back
		value = value / prefix.getMultiplier();
		
		return this;
	}
	
	/**
	 * Converts and returns the unit of the constant, adjusting the actual (SI) value.
	 * @param convertToUnit
	 * @return The converted constant, or null if the units are incompatible.
	 */
	public Constant converted(Unit convertToUnit) {
		try {
			// This returns a new constant and leaves this one unchanged. Any exception, including
			// one from incompatible units, yields null.
			return new Constant(value / unit.getConversionFactor(convertToUnit), convertToUnit);
		} catch (Exception e) {
			Message.logError(Message.Type.WARNING, e, "Couldn't convert unit of constant.");
			return null;
		}
	}
	
	public Constant add(Constant other) throws UnitException {
		return add(other, false);
	}
	
	public Constant subtract(Constant other) throws UnitException {
		return subtract(other, false);
	}
	
	/**
	 * Add and overwrite the same constant. Will adjust units so that they match.
	 * @param other
	 * @return This object (modified).
	 * @throws UnitException If units are incompatible.
	 */
	public Constant add(Constant other, boolean ignoreIncompatibleUnits) throws UnitException {
		return addOrSubtract(other, true, ignoreIncompatibleUnits);
	}
	
	/**
	 * Subtract and overwrite the same constant. Will adjust units so that they match.
	 * @param other
	 * @return This object (modified).
	 * @throws UnitException If units are incompatible.
	 */
	public Constant subtract(Constant other, boolean ignoreIncompatibleUnits) throws UnitException {
		return addOrSubtract(other, false, ignoreIncompatibleUnits);
	}
	
	
	private Constant addOrSubtract(Constant other, boolean add, boolean ignoreIncompatibleUnits) throws UnitException {
		if (other == null) {
			// This returns null, not this, so chained calls must check the result.
			return null;
		}
			
		//Convert if necessary
		if (!unit.isEqualTo(other.unit)) {
			Constant otherConverted = other.converted(unit);
			if (otherConverted == null) {
				if (!ignoreIncompatibleUnits) {
					throw new UnitException("Cannot add constants with incompatible units!");
				}
			} else {
				other = otherConverted;
			}
		}
		
		if (add) {
			value = value + other.value;
		} else {
			value = value - other.value;
		}
		return this;
	}
	
	/**
	 * Multiply by a real number.
	 * @param scalar
	 * @return
	 */
	public Constant multiply(double scalar) {
		value = value * scalar;

		return this;
	}
	
	/**
	 * Divide by a real number.
	 * @param scalar
	 * @return
	 */
	public Constant divide(double scalar) {
		value = value / scalar;

		return this;
	}
	
	/**
	 * Multiply the constant by another constant. Multiplies values and units.
	 * @param other Constant to multiply with. Should not be null.
	 * @return
	 */
	public Constant multiply(Constant other) {
		// This changes this constant in place; other is only read.
		multiply(other.value);
		unit = unit.multipliedBy(other.unit);
		
		return this;
	}
	
	/**
	 * Divide the constant by another constant. Divides values and units.
	 * @param other Constant to divide by. Should not be null.
	 * @return
	 */
	public Constant divide(Constant other) {
		divide(other.value);
		unit = unit.dividedBy(other.unit);
				
		return this;
	}
	
	
	/**
	 * Raise constant to the power of something.
	 * @param power
	 * @return
	 * @throws UnitException
	 */
	public Constant raiseTo(double power) throws UnitException {
		value = Math.pow(value, power);
		// The unit exponent is handled as a float, so the power is narrowed for the unit only.
		unit = unit.toThePowerOf((float) power);
				
		return this;
	}
	
	/**
	 * Apply a single mathematical function.
	 * @param function
	 * @return
	 * @throws UnitException
	 */
	public Constant function(ColumnFunction.Function function) throws UnitException, MathsException {
		switch(function) { //TODO Error handling if unit does not fit here?
		case SQUARE:
			// Unlike the arithmetic methods, these functions leave this constant unchanged and
			// return a new one.
			return new Constant(value * value, unit.toThePowerOf(2));
		case SQUARE_ROOT:
			return new Constant(Math.sqrt(value), unit.toThePowerOf(0.5f));
		case INVERT:
			return new Constant(1 / value, unit.toThePowerOf(-1));
			
		case EXP:
			return new Constant(Math.exp(value), new Unit());
			
		case COSINE:
			// The angle is converted to radians when the unit allows it; otherwise the raw value
			// is used.
			return new Constant(Math.cos(valueInRadsOrIgnore()), new Unit());
		case SINE:
			return new Constant(Math.sin(valueInRadsOrIgnore()), new Unit());
		case TANGENT:
			return new Constant(Math.tan(valueInRadsOrIgnore()), new Unit());
			
		case ARCCOSINE:
			return new Constant(Math.acos(value), Unit.SimpleUnit.RAD.asUnit());
		case ARCSINE:
			return new Constant(Math.asin(value), Unit.SimpleUnit.RAD.asUnit());
		case ARCTANGENT:
			return new Constant(Math.atan(value), Unit.SimpleUnit.RAD.asUnit());
			
		case LOG10:
			return new Constant(Math.log10(value), new Unit());
		case LOGN:
			return new Constant(Math.log(value), new Unit());
			
		case ABS:
			return new Constant(Math.abs(value), unit.copy());
		case ROUND:
			return new Constant(Math.round(value), unit.copy());
			
		default:
			throw new MathsException("Cannot perform function on constant value: " + function.name);
		}
	}
	
	private double valueInRadsOrIgnore() {
		Constant converted = converted(Unit.SimpleUnit.RAD.asUnit());
		if (converted == null) { //Ignore unit
			return value;
		} else {
			return converted.value;
		}
	}
	
	/**
	 * Compares the constant against another constant with the given comparison operator.
	 * Automatically converts units; incompatible units cause a UnitException.
	 * @param function Comparison, such as EQUALS_CONST, etc.
	 * @param other
	 * @return True if the comparison applies.
	 * @throws UnitException
	 */
	public boolean compare(ColumnFunction.Function function, Constant other) throws UnitException {
		return compare(function, other, false);
	}
	
	/**
	 * Compares the constant against another constant with the given comparison operator.
	 * @param function Comparison, such as EQUALS_CONST, etc.
	 * @param other
	 * @param ignoreIncompatibleUnits
	 * @return True if the comparison applies.
	 * @throws UnitException
	 */
	public boolean compare(ColumnFunction.Function function, Constant other, boolean ignoreIncompatibleUnits) throws UnitException {
		// This works on a copy, because subtract overwrites its receiver. A null other makes
		// subtract return null, so other must not be null here.
		Constant difference = new Constant(this).subtract(other, ignoreIncompatibleUnits);
		
		switch (function) {
		case LESS_THAN:
		case LESS_THAN_CONST:
			if (difference.value < 0) {
				return true;
			}
			return false;
		case LESS_EQUALS:
		case LESS_EQUALS_CONST:
			if (difference.value <= 0) {
				return true;
			}
			return false;
		case GREATER_THAN:
		case GREATER_THAN_CONST:
			if (difference.value > 0) {
				return true;
			}
			return false;
		case GREATER_EQUALS:
		case GREATER_EQUALS_CONST:
			if (difference.value >= 0) {
				return true;
			}
			return false;
		case EQUALS:
		case EQUALS_CONST:
			// Equality is exact on doubles after unit conversion, so rounding in the conversion
			// can make equal quantities compare unequal.
			if (difference.value == 0) {
				return true;
			}
			return false;
		case NOT_EQUALS:
		case NOT_EQUALS_CONST:
			if (difference.value != 0) {
				return true;
			}
			return false;
		default:
			throw new UnknownTypeError("Unknown comparison operator for constant value: " + function.name);
		}
	}
	
	/**
	 * Parse a date-time string such as "2023-08-11 12:00:00" as SI units epoch time (seconds).
	 * The date/time is interpreted as UTC.
	 * @param string
	 * @return True if parsing worked and the value+unit were set, false otherwise.
	 */
	public boolean parseDateTime(String string) {
		//For each possible value in array "dateFormats", test if it can be parsed.
		for (String pattern : Settings.dateFormats) {
			try {
				// Patterns are tried in order and the first match wins. An invalid pattern throws
				// inside the try and is skipped.
				if (pattern.isBlank()) {
					continue;
				}
				
				//Successful parsing --> convert to epoch seconds
				LocalDateTime dateTime = LocalDateTime.parse(string, DateTimeFormatter.ofPattern(pattern));
				// Fractions of a second are dropped, because toEpochSecond returns whole seconds.
				double d = dateTime.toEpochSecond(ZoneOffset.UTC);
				
				Message.log(Message.Type.VERBOSE, "Parsed date/time string \"" + string + "\" as \"" + pattern + "\".");
				
				setValue(d);
				setUnit(Unit.SimpleUnit.SEC.asUnit());
				return true;
			} catch (Exception ex) {
				//Couldn't parse --> try next
				Message.log(Message.Type.VERBOSE, "Couldn't parse string \"" + string + "\" as date/time pattern \"" + pattern + "\"...");
			}
		}
			
		return false;
	}
	
	@Override
	public String toString() {
		// Double.toString switches to scientific notation for very small or large values, for
		// example 1.0E-5.
		String valueString = Double.toString(value);
		String unitString = unit.print();
		
		if (unitString.isEmpty()) {
			return valueString;
		}
		return valueString + " " + unitString;
	}
	
	@Override
	public String print() {
		return toString();
	}
	
}
