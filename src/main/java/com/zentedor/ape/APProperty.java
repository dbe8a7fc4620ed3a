/*
 * Supplies a property value, read again at every placeholder lookup.
 */
package com.zentedor.ape;

interface APProperty
{
    public String getValue();
}
