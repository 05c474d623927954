/*
 * Holds the ticks of one axis and adds helpers for counting and selecting those with a parsed
 * numeric value. The copy constructor copies the list but shares the AxisTick objects, so removals
 * from a copy leave the original intact while edits to a tick are seen by both.
 */
package com.ck.digitaizer.core;

import java.util.ArrayList;

import org.opencv.core.Rect;

public class AxisTickList extends ArrayList<AxisTick> {

    private static final long serialVersionUID = -6008122044176492590L;

    public AxisTickList() {
        super();
    }

    public AxisTickList(AxisTickList otherList)
    {
        super();
        this.setList(otherList);
    }

    public void setList(AxisTickList otherList) {
        this.clear();
        for (AxisTick at : otherList) {
            this.add(at);
        }
    }

    public int getNumNumeric() {
        int numNumeric = 0;
        for (AxisTick tick : this) {
            if (tick.valueIsParsed()) {
                numNumeric++;
            }
        }
        return numNumeric;
    }

    /**
     * Appends a synthetic tick halfway between the first two ticks in both value and position. For
     * example, 0 at 100 and 10 at 200 give 5 at 150. The new tick has an empty Rect and inherits
     * the first tick's orientation.
     */
    public boolean addAverageTick() {
        if (this.size() < 2) {
            return false;
        }
        AxisTick t0 = this.get(0);
        AxisTick t1 = this.get(1);

        // add fake average tick
        this.add(new AxisTick(new Rect(), false, (t0.value + t1.value)/2, (t0.tickPos + t1.tickPos)/2, t0.horizontalAxis));    
        return true;
    }

    public AxisTickList filterNumeric() {
        AxisTickList filtered = new AxisTickList();
        for (AxisTick tick : this) {
            if (tick.valueIsParsed()) {
                filtered.add(tick);
            }
        }
        return filtered;
    }
}
