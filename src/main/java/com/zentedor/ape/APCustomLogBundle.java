/*
 * Stores a custom log in a Bundle: the field count under "size", the name of field i under the key
 * i, and its value under "_" plus the name. forEachField reads them back in index order.
 */
package com.zentedor.ape;

import android.os.Bundle;

class APCustomLogBundle extends APLogBundle {
    private static final String KEY_SIZE = "size";

    protected APCustomLogBundle(int size, String date, String uniqueId) {
        super(APLogBundle.EXTRA_LOGTYPE_CUSTOM, date, uniqueId);
        this.bundle.putInt(KEY_SIZE, size);
    }


    protected APCustomLogBundle(Bundle bundle) {
        super(bundle);
    }

    /**
     * With index 0, name "score" and Long 5, the bundle gets "0" holding "score" and "_score"
     * holding 5. A value of any other type stores only the name, so it reads back as null.
     */
    void putField(int index, String name, Object value) {
        this.bundle.putString(Integer.toString(index), name);

        if (value instanceof String)
            this.bundle.putString("_" + name, (String) value);
        else if (value instanceof Boolean)
            this.bundle.putBoolean("_" + name, (Boolean) value);
        else if (value instanceof Double)
            this.bundle.putDouble("_" + name, (Double) value);
        else if (value instanceof Long)
            this.bundle.putLong("_" + name, (Long) value);
    }

    void forEachField(Command command) {
        // A bundle without a size reads as 0, so no field is visited.
        int size = this.bundle.getInt(KEY_SIZE);

        for (int i = 0; i < size; ++i) {
            String name = this.bundle.getString(Integer.toString(i));
            Object value = this.bundle.get("_" + name);

            // A failing command is skipped so the remaining fields still run.
            try {
                command.execute(name, value);
            } catch (Exception e) {

            }
        }
    }

    interface Command {
        void execute(String name, Object value) throws Exception;
    }
}
