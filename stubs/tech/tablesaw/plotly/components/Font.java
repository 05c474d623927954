package tech.tablesaw.plotly.components;

import java.io.Serializable;
import java.util.Map;

/**
 * Stands in for the Tablesaw fork's Font: a plotly font, saved with plots by Java serialization.
 */
public class Font extends Component implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String fontFamily;
	private final int size;
	private final String color;

	private Font(FontBuilder builder) {
		fontFamily = builder.fontFamily;
		size = builder.size;
		color = builder.color;
	}

	public static FontBuilder builder() {
		return new FontBuilder();
	}

	/**
	 * Makes a new builder holding the values of another.
	 *
	 * @param other builder to copy
	 * @return the copy
	 */
	public static FontBuilder builder(FontBuilder other) {
		return builder().family(other.fontFamily).size(other.size).color(other.color);
	}

	public String getFontFamily() { return fontFamily; }

	public int getSize() { return size; }

	public String getColor() { return color; }

	@Override
	public Map<String, Object> attributes() {
		return map("family", fontFamily, "size", size, "color", color);
	}

	/**
	 * Builds fonts; it is kept and changed in place by its holders, and starts from plotly's default font.
	 */
	public static class FontBuilder implements Serializable {
		private static final long serialVersionUID = 1L;

		private String fontFamily = "Open Sans, verdana, arial, sans-serif";
		private int size = 12;
		private String color = "#444";

		/**
		 * Sets the font family.
		 *
		 * @param fontFamily any font name or CSS font-family list
		 * @return this builder
		 */
		public FontBuilder family(String fontFamily) {
			this.fontFamily = fontFamily;
			return this;
		}

		public FontBuilder size(int size) {
			this.size = size;
			return this;
		}

		public FontBuilder color(String color) {
			this.color = color;
			return this;
		}

		public int getSize() { return size; }

		public String getColor() { return color; }

		public Font build() {
			return new Font(this);
		}
	}
}
