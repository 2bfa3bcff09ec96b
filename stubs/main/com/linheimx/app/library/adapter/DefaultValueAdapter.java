/*
 * Replacement for the LChart line chart library (served by no registry here): only what
 * CharacterActivity calls.
 */
package com.linheimx.app.library.adapter;

import java.util.Locale;

/** Labels a value with a fixed number of decimals. */
public class DefaultValueAdapter implements IValueAdapter {

    private final int digits;

    public DefaultValueAdapter(int digits) {
        this.digits = digits;
    }

    @Override
    public String value2String(double value) {
        return String.format(Locale.US, "%." + digits + "f", value);
    }
}
