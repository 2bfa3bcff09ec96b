/*
 * Replacement for the LChart line chart library (served by no registry here): only what
 * CharacterActivity calls.
 */
package com.linheimx.app.library.adapter;

/** Turns an axis or highlight value into its label. */
public interface IValueAdapter {

    String value2String(double value);
}
