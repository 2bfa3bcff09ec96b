/*
 * Replacement for the FastBle library's BleException (the library is served by no registry here).
 */
package com.clj.fastble.exception;

public class BleException {

    private final String description;

    public BleException(String description) {
        this.description = description;
    }
}
