/*
 * Replacement for the LChart line chart library (served by no registry here): only what
 * CharacterActivity calls.
 */
package com.linheimx.app.library.data;

import java.util.ArrayList;
import java.util.List;

/** The lines of a chart and the range of all their points. */
public class Lines {

    private final List<Line> lines = new ArrayList<>();
    private double mXMin, mXMax, mYMin, mYMax;

    public void addLine(Line line) {
        lines.add(line);
    }

    public List<Line> getLines() {
        return lines;
    }

    /** Recomputes the range; with no point at all it is 0..1 on both axes. */
    public void calMinMax() {
        mXMin = mYMin = Double.MAX_VALUE;
        mXMax = mYMax = -Double.MAX_VALUE;
        for (Line line : lines) {
            for (Entry entry : line.getEntries()) {
                mXMin = Math.min(mXMin, entry.getX());
                mXMax = Math.max(mXMax, entry.getX());
                mYMin = Math.min(mYMin, entry.getY());
                mYMax = Math.max(mYMax, entry.getY());
            }
        }
        if (mXMin > mXMax) {
            mXMin = mYMin = 0;
            mXMax = mYMax = 1;
        }
    }

    public double getmXMin() {
        return mXMin;
    }

    public double getmXMax() {
        return mXMax;
    }

    public double getmYMin() {
        return mYMin;
    }

    public double getmYMax() {
        return mYMax;
    }
}
