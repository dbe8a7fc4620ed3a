/*
 * Declares the fields a custom log may use, in order. addFields appends fields one at a time and
 * refuses a name already present regardless of case. validateLog throws when a log holds a field
 * object this descriptor does not list.
 */
package com.zentedor.ape;

import java.util.ArrayList;
import java.util.List;

public final class APCustomLogDescriptor {

    List<APCustomLogField> fields = new ArrayList<>();

    public APCustomLogDescriptor() {
    }

    APCustomLogDescriptor(APCustomLogDescriptor other) {
        fields.addAll(other.fields);
    }

    /**
     * A duplicate part way through throws after the earlier fields of the same call were already
     * added.
     */
    public APCustomLogDescriptor addFields(APCustomLogField... fields) throws APCustomLogException {
        for (APCustomLogField field: fields)
            addField(field);

        return this;
    }

    void validateLog(APCustomLog log) throws APCustomLogException {
        // An empty log always passes.
        for (APCustomLogField field: log)
            if (!fields.contains(field)) {
                throw new APCustomLogException(APCustomLogException.MSG_INVALID_FIELD);
            }
    }

    private void addField(APCustomLogField field) throws APCustomLogException {
        checkDuplicateName(field);
        fields.add(field);
    }

    private void checkDuplicateName(APCustomLogField field) throws APCustomLogException {
        String newName = field.getName();

        for (APCustomLogField f : fields) {
            // "Score" and "score" count as the same name.
            if (newName.equalsIgnoreCase(f.getName())) {
                throw new APCustomLogException(APCustomLogException.MSG_INVALID_FIELD + " the field : " + newName + " already exist");
            }
        }
    }

    public int getSize() {
        return fields.size();
    }

    public int getIndex(APCustomLogField field) {
        // Returns -1 for a field not listed.
        return fields.indexOf(field);
    }
}
