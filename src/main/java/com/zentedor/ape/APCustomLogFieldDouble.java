/*
 * Log field whose value APCustomLog stores as a double.
 */
package com.zentedor.ape;

public final class APCustomLogFieldDouble extends APCustomLogField {
    public APCustomLogFieldDouble(String name) {
        super(name);
    }
}
