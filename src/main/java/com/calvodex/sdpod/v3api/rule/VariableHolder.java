/*
 * Exposes a record's JSON fields by name so that expressions can read the values they test.
 */
package com.calvodex.sdpod.v3api.rule;

import org.json.JSONObject;

/**
 * The record a rule is evaluated against.
 */
public class VariableHolder {

    private final JSONObject record;

    public VariableHolder(JSONObject record) {
        this.record = record;
    }

    /** The record's value of the field, or null without one. */
    public Object getValue(String fieldName) {
        // For an explicit JSON null, opt returns JSONObject.NULL rather than Java null.
        return record.opt(fieldName);
    }
}
