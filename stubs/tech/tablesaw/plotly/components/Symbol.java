package tech.tablesaw.plotly.components;

/**
 * Stands in for the Tablesaw fork's Symbol: marker symbols; the string is plotly's name, e.g. "triangle-up".
 */
public enum Symbol {
	CIRCLE, SQUARE, DIAMOND, TRIANGLE_UP, CROSS, HEXAGON, BOWTIE, STAR, STAR_SQUARE, TRIANGLE_DOWN, X, PENTAGON,
	HOURGLASS, HEXAGRAM, STAR_DIAMOND, TRIANGLE_LEFT, DIAMOND_TALL, OCTAGON, STAR_TRIANGLE_UP, TRIANGLE_RIGHT,
	DIAMOND_WIDE, STAR_TRIANGLE_DOWN;

	@Override
	public String toString() {
		return name().toLowerCase().replace('_', '-');
	}
}
