/*
 * Log field whose value APCustomLog stores as a long.
 */
package com.zentedor.ape;

public final class APCustomLogFieldLong extends APCustomLogField {
    public APCustomLogFieldLong(String name) {
        super(name);
    }
}
