package tech.tablesaw.plotly.components;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

/**
 * Stands in for the Tablesaw fork's Component: a plotly object that writes its attributes as a JavaScript
 * object literal, and the one writer all components and traces share.
 */
public abstract class Component {

	/** Plain JavaScript text, written as it is. */
	protected record Raw(String text) {}

	/**
	 * Gets the plotly attributes of this component, by plotly name, in the order they are written.
	 *
	 * @return attributes; null values are left out when written
	 */
	public abstract Map<String, Object> attributes();

	/**
	 * Makes an ordered attribute map from alternating names and values.
	 *
	 * @param namesAndValues name, value, name, value, ...
	 * @return the map
	 */
	protected static Map<String, Object> map(Object... namesAndValues) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (int i = 0; i < namesAndValues.length; i += 2)
			map.put((String) namesAndValues[i], namesAndValues[i + 1]);
		return map;
	}

	/**
	 * Writes a value as JavaScript. Objects get one attribute a line with unquoted names, so that each data
	 * array stands on its own line as {@code x: [...]}; arrays are written on one line. Strings are put in single
	 * quotes with HTML entities for {@code & < > " '} and {@code <br>} for line breaks, but backslashes are left
	 * as they are: Plot doubles them afterwards. Missing and non-finite numbers are written as null.
	 *
	 * @param value a component, map, array, string, enum (written as its string), number or boolean
	 * @param indent indentation of the line the value starts on
	 * @return JavaScript text
	 */
	static String js(Object value, String indent) {
		if (value instanceof Component component)
			value = component.attributes();
		if (value instanceof Map<?, ?> map) {
			String inner = indent + "\t";
			StringJoiner object = new StringJoiner(",\r\n", "{\r\n", "\r\n" + indent + "}").setEmptyValue("{}");
			map.forEach((name, v) -> {
				if (v != null) object.add(inner + name + ": " + js(v, inner));
			});
			return object.toString();
		}
		if (value instanceof double[] numbers)
			value = Arrays.stream(numbers).boxed().toArray();
		if (value instanceof Object[] array)
			return Arrays.stream(array).map(v -> js(v, indent)).collect(Collectors.joining(", ", "[", "]"));
		if (value instanceof Raw raw)
			return raw.text();
		if (value instanceof String || value instanceof Enum)
			return "'" + value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
					.replace("\"", "&quot;").replace("'", "&#39;").replaceAll("\r\n|\r|\n", "<br>") + "'";
		if (value instanceof Double number && !Double.isFinite(number))
			return "null";
		return String.valueOf(value);
	}
}
