/*
 * Replacement for the LChart line chart library (served by no registry here): only what
 * CharacterActivity calls.
 */
package com.linheimx.app.library.data;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/** The points of one line and how it is drawn. */
public class Line {

    private final List<Entry> entries = new ArrayList<>();
    private int lineColor = Color.BLACK;
    private float lineWidth = 1;
    private boolean drawCircle = true;
    private float circleR = 2;

    public List<Entry> getEntries() {
        return entries;
    }

    public void addEntry(Entry entry) {
        entries.add(entry);
    }

    public int getLineColor() {
        return lineColor;
    }

    public void setLineColor(int lineColor) {
        this.lineColor = lineColor;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public boolean isDrawCircle() {
        return drawCircle;
    }

    public void setDrawCircle(boolean drawCircle) {
        this.drawCircle = drawCircle;
    }

    public float getCircleR() {
        return circleR;
    }

    public void setCircleR(float circleR) {
        this.circleR = circleR;
    }
}
