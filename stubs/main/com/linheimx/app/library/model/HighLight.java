/*
 * Replacement for the LChart line chart library (served by no registry here): only what
 * CharacterActivity calls.
 */
package com.linheimx.app.library.model;

import android.graphics.Color;

import com.linheimx.app.library.adapter.DefaultValueAdapter;
import com.linheimx.app.library.adapter.IValueAdapter;

/** The marker of the touched point: its colours and how its x and y read. */
public class HighLight {

    private boolean enable;
    private int highLightColor = Color.RED;
    private int hintColor = Color.BLACK;
    private IValueAdapter xValueAdapter = new DefaultValueAdapter(1);
    private IValueAdapter yValueAdapter = new DefaultValueAdapter(1);

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public int getHighLightColor() {
        return highLightColor;
    }

    public void setHighLightColor(int highLightColor) {
        this.highLightColor = highLightColor;
    }

    public int getHintColor() {
        return hintColor;
    }

    public void setHintColor(int hintColor) {
        this.hintColor = hintColor;
    }

    public IValueAdapter getxValueAdapter() {
        return xValueAdapter;
    }

    public void setxValueAdapter(IValueAdapter xValueAdapter) {
        this.xValueAdapter = xValueAdapter;
    }

    public IValueAdapter getyValueAdapter() {
        return yValueAdapter;
    }

    public void setyValueAdapter(IValueAdapter yValueAdapter) {
        this.yValueAdapter = yValueAdapter;
    }
}
