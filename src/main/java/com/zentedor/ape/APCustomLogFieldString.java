/*
 * Log field whose value APCustomLog stores as a String.
 */
package com.zentedor.ape;

public final class APCustomLogFieldString extends APCustomLogField {
    public APCustomLogFieldString(String name) {
        super(name);
    }
}
