/*
 * Log field whose value APCustomLog stores as a boolean.
 */
package com.zentedor.ape;

public final class APCustomLogFieldBoolean extends APCustomLogField {
    public APCustomLogFieldBoolean(String name) {
        super(name);
    }
}
