/*
 * Replacement for the LChart line chart library (served by no registry here): only what
 * CharacterActivity calls.
 */
package com.linheimx.app.library.model;

/** The chart's X axis. */
public class XAxis extends Axis {
}
