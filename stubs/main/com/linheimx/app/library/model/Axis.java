/*
 * Replacement for the LChart line chart library (served by no registry here): only what
 * CharacterActivity calls.
 */
package com.linheimx.app.library.model;

import android.graphics.Color;

import com.linheimx.app.library.adapter.DefaultValueAdapter;
import com.linheimx.app.library.adapter.IValueAdapter;

/** An axis: its unit, how its labels read, and its colours. */
public class Axis {

    private String unit = "";
    private IValueAdapter valueAdapter = new DefaultValueAdapter(1);
    private int labelColor = Color.BLACK;
    private int axisColor = Color.GRAY;
    private int unitColor = Color.BLACK;

    public String get_unit() {
        return unit;
    }

    public void set_unit(String unit) {
        this.unit = unit;
    }

    public IValueAdapter get_ValueAdapter() {
        return valueAdapter;
    }

    public void set_ValueAdapter(IValueAdapter valueAdapter) {
        this.valueAdapter = valueAdapter;
    }

    public int getLabelColor() {
        return labelColor;
    }

    public void setLabelColor(int labelColor) {
        this.labelColor = labelColor;
    }

    public int getAxisColor() {
        return axisColor;
    }

    public void setAxisColor(int axisColor) {
        this.axisColor = axisColor;
    }

    public int getUnitColor() {
        return unitColor;
    }

    public void setUnitColor(int unitColor) {
        this.unitColor = unitColor;
    }
}
