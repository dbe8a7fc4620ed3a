/*
 * Base of typed log fields, holding a fixed name; equality stays by identity.
 */
package com.zentedor.ape;

public abstract class APCustomLogField {
    private final String name;

    protected APCustomLogField(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }
}
