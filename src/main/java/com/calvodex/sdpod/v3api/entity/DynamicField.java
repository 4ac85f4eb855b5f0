/*
 * A field defined inside a UDF holder. It belongs to the holder's entity, and EntityBeanObject
 * uses the holder's name to find its value.
 */
package com.calvodex.sdpod.v3api.entity;

import org.json.JSONObject;

/**
 * A user-defined field, defined inside its UDF holder field.
 */
public class DynamicField extends Field {

    private final Field udfHolder;

    public DynamicField(Field udfHolder, String name, JSONObject definition) {
        super(udfHolder.getEntity(), name, definition);
        this.udfHolder = udfHolder;
    }

    public Field getUdfHolder() {
        return udfHolder;
    }

    @Override
    public boolean isDynamicField() {
        return true;
    }
}
