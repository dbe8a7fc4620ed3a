/*
 * Collects values for custom log fields; each typed set overload stores a value of its field's
 * kind and returns this for chaining. Setting a field again replaces its value. Fields are map
 * keys by identity, since APCustomLogField keeps Object equality, so two fields sharing a name are
 * different keys.
 */
package com.zentedor.ape;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class APCustomLog implements Iterable<APCustomLogField>{

    Map<APCustomLogField,Object> fields = new HashMap<>();

    public void clear(){ fields.clear();}
    public int size (){ return fields.size();}

    public APCustomLog set (APCustomLogFieldString pair,String value){
        fields.put(pair,value);
        return this;
    }

    public APCustomLog set (APCustomLogFieldBoolean pair,boolean value) {
        fields.put(pair,value);
        return this;
    }

    public APCustomLog set (APCustomLogFieldLong pair,long value) {
        fields.put(pair,value);
        return this;
    }

    public APCustomLog set (APCustomLogFieldDouble pair,double value) {
        fields.put(pair,value);
        return this;
    }

    /**
     * Null for a field never set.
     */
    Object getValue(APCustomLogField field){ return fields.get(field);}

    @Override
    public Iterator<APCustomLogField> iterator() {
        return fields.keySet().iterator();
    }
}
