package com.ck.digitaizer.core;

import java.io.Serializable;
import java.util.ArrayList;

public class Axis implements Serializable {

    private static final long serialVersionUID = -2100079206314340538L;

    public Line      line;     // the axis using a line segment
    public String    title;    // axis title from OCR
    public ArrayList<Double> tickPos;  // positions of tick marks

    public boolean enabled;              // false if no line was detected and a default line is used

    public Axis() {
        line     = new Line();
        title    = new String();
        tickPos  = new ArrayList<Double>();
        enabled  = true;
    }

    /**
     * An empty list gives the default line and disables the axis; otherwise the first entry itself
     * is used, not a copy, so later changes to this line also change that entry.
     */
    public void setFirstLineOrDefault(LineList linelist, double defaultX1, double defaultY1, double defaultX2, double defaultY2) {
        if (linelist.size() == 0) {
            this.line  = new Line(defaultX1, defaultY1, defaultX2, defaultY2);
            this.enabled = false;
        } else {
            this.line = linelist.get(0);
            this.enabled = true; 
        }
    }
}
