/*
 * Holds the display settings for a plot legend and renders them as a brace-delimited block of
 * key/value lines, each ending in CRLF. Plot passes the result to its layout's legend. The two
 * position enums each add one coordinate line and one anchor line. Title, border and orientation
 * lines appear only when set.
 */
package com.bribemex.edelweiss.core;

import java.io.Serializable;

public class Legend implements Serializable {
	private static final long serialVersionUID = 6864712744106498254L;

	////////////////////////////////////////////////////////////////////////////////////////////
	// Enums

	public static enum PosX {
		LEFT("Left", 0, true),
		CENTER("Center", 0.5f, true),
		RIGHT("Right", 1, true),
		/**
		 * OUTSIDE is the only value with a fixed anchor: the legend's left edge sits at x = 1.02,
		 * just past the plot's right edge, instead of letting the renderer choose.
		 */
		OUTSIDE("Right of plot", 1.02f, false);
		private final String name;
		private final float x;
		private final boolean anchorAuto;
		private PosX(String name, float x, boolean anchorAuto) {
			this.name = name; this.x = x; this.anchorAuto = anchorAuto;
		}
		/**
		 * Writes "auto" for the in-plot positions and "left" for OUTSIDE, so an outside legend
		 * grows rightward from its x.
		 */
		protected String getAnchor() { return "\txanchor: " + (anchorAuto ? "\"auto\"" : "\"left\"") + ",\r\n"; }
		protected String getX(boolean hasRightYAxis) {
			// With a right y-axis present, the outside legend is pushed further right to clear that axis
			return "\tx: " + ((hasRightYAxis && this == OUTSIDE) ? 1.15f : x) + ",\r\n";
		}
		@Override
		public String toString() { return name; }
	}
	
	public static enum PosY {
		TOP("Top", 1, true),
		CENTER("Center", 0.5f, true),
		BOTTOM("Bottom", 0, true),
		/**
		 * OUTSIDE pairs y = -0.25 with a "top" anchor, so the legend's top edge hangs below the
		 * plot area.
		 */
		OUTSIDE("Below plot", -0.25f, false);
		private final String name;
		private final float y;
		private final boolean anchorAuto;
		private PosY(String name, float y, boolean anchorAuto) {
			this.name = name; this.y = y; this.anchorAuto = anchorAuto;
		}
		protected String getAnchor() { return "\tyanchor: " + (anchorAuto ? "\"auto\"" : "\"top\"") + ",\r\n"; }
		protected String getY() {
			return "\ty: " + y + ",\r\n";
		}
		@Override
		public String toString() { return name; }
	}
	
	
	////////////////////////////////////////////////////////////////////////////////////////////
	// Members

	public boolean horizontal;
	public int borderWidth;  //(Default is not displayed)
	public String title;  //(Default is not displayed)
	public PosX posX;
	public PosY posY;
	
	
	////////////////////////////////////////////////////////////////////////////////////////////
	// Constructors
	
	public Legend() {
		initDefault();
	}
	
	/**
	 * A null source falls back to the defaults. Otherwise the fields are copied one by one; the
	 * enums and the String are immutable, so sharing them is harmless.
	 */
	public Legend(Legend l) {
		if (l == null)
			initDefault();
		else {
			horizontal = l.horizontal;
			borderWidth = l.borderWidth;
			title = l.title;
			posX = l.posX;
			posY = l.posY;
		}
	}
	
	/**
	 * Defaults are a vertical legend with no border and a blank title, placed right of the plot at
	 * the top.
	 */
	private void initDefault() {
		horizontal = false;
		borderWidth = 0;
		title = "";
		posX = PosX.OUTSIDE;
		posY = PosY.TOP;
	}

	
	////////////////////////////////////////////////////////////////////////////////////////////
	// Methods
	
	public String build(boolean hasRightYAxis) {
		StringBuilder sb = new StringBuilder("{\r\n");
		// A null or blank title writes no title entry, so the default "" shows nothing.
		if (title != null && !title.isBlank())
			sb.append("\ttitle: {text: \"" + title + "\"},\r\n");
		// A zero or negative width writes nothing, leaving the renderer's own border.
		if (borderWidth > 0)
			sb.append("\tborderwidth: " + borderWidth + ",\r\n");
		if (horizontal)
			sb.append("\torientation: \"h\",\r\n");
		
		// The position lines are always written, in the order x, xanchor, y, yanchor. With the
		// defaults and a right y-axis, they read "x: 1.15", xanchor "left", "y: 1.0" and yanchor
		// "auto".
		sb.append(posX.getX(hasRightYAxis));
		sb.append(posX.getAnchor());
		sb.append(posY.getY());
		sb.append(posY.getAnchor());

		sb.append("}");
		return sb.toString();
	}
}
