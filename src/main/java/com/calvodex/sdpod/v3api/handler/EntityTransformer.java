/*
 * Maps input to stored form: null stays null, and a bean becomes its id, so {id: 7} gives 7 and
 * {name: Laptop} gives null. Any other value is converted by FieldType.valueOf.
 */
package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Field;

/**
 * Turns input values into the values stored in the database.
 */
public class EntityTransformer {

    /** A referenced record is stored as its id; any other value as the field type's value. */
    public Object getValueToStore(Field field, Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof EntityBeanObject) {
            return ((EntityBeanObject) value).getId();
        }
        return field.getFieldType().valueOf(field, value);
    }
}
