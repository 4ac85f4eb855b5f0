/*
 * Converts input values to the stored Java values of each type. Integer, decimal, date and
 * sequence-number text is trimmed and parsed, and dates stay milliseconds. Booleans must match
 * exactly, referenced values pass through unchanged, and the remaining types become text.
 */
package com.calvodex.sdpod.v3api.entity;

import org.json.JSONArray;

/**
 * The type of a field; each constant is the upper case of a type name of the field definitions.
 */
public enum FieldType {
    STRING, INT, LONG, FLOAT, DOUBLE, BOOLEAN, DATE, DATETIME, EMAIL, HTML, I18N_STRING, SEQUENCE_NUMBER, REFERED_FIELD;

    public static boolean isPrimitive(FieldType fieldType) {
        // Every type except REFERED_FIELD counts as primitive.
        return fieldType != REFERED_FIELD;
    }

    /**
     * The stored Java value of an input: throws when it does not convert. Dates are milliseconds. A collection field
     * gives a JSONArray of its converted values.
     */
    public Object valueOf(Field field, Object value) {
        // Converts each element, so ["1", "2"] on a LONG collection gives [1, 2]; a collection
        // field with a non-array value is converted as a single value.
        if (field.isCollection() && value instanceof JSONArray) {
            JSONArray values = new JSONArray();
            for (Object item : (JSONArray) value) {
                values.put(valueOf(field, item));
            }
            return values;
        }
        // Null becomes the text null, which a numeric parse rejects and a STRING field keeps.
        String text = String.valueOf(value);
        switch (this) {
            case INT:
                return Integer.valueOf(text.trim());
            case LONG:
            case DATE:
            case DATETIME:
            case SEQUENCE_NUMBER:
                return Long.valueOf(text.trim());
            case FLOAT:
            case DOUBLE:
                return Double.valueOf(text.trim());
            case BOOLEAN:
                // The match is exact, case-sensitive and untrimmed, so TRUE, yes and " true" all
                // throw.
                if ("true".equals(text) || "false".equals(text)) {
                    return Boolean.valueOf(text);
                }
                throw new IllegalArgumentException("Not a boolean: " + text + " for field " + field.getName());
            case REFERED_FIELD:
                return value;
            default:
                return text;
        }
    }
}
