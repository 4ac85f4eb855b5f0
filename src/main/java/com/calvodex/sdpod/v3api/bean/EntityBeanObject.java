/*
 * A JSONObject for API input that turns every nested object into a bean, so getId works at any
 * depth. It finds a field's value at the top level for an ordinary field, and inside the holder's
 * object for a dynamic field.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Field;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A record as the API receives it. A dynamic field's value is held inside its holder's object:
 * {"udf_fields": {"udf_code": "A1"}}.
 */
public class EntityBeanObject extends JSONObject {

    public EntityBeanObject() {
        super();
    }

    /** A copy in which nested objects, also inside arrays, are EntityBeanObjects. */
    public EntityBeanObject(JSONObject source) {
        super();
        for (String key : source.keySet()) {
            // Builds new objects and arrays key by key, so the source object is left unchanged.
            put(key, toBean(source.get(key)));
        }
    }

    private static Object toBean(Object value) {
        if (value instanceof JSONObject) {
            return new EntityBeanObject((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray beans = new JSONArray();
            for (Object item : (JSONArray) value) {
                beans.put(toBean(item));
            }
            return beans;
        }
        return value;
    }

    public boolean has(Field field) {
        JSONObject container = getContainer(field);
        // False when the holder object is absent, so a missing holder reads as a missing field.
        return container != null && container.has(field.getName());
    }

    public Object get(Field field) {
        // Call has first: for a dynamic field whose holder object is missing, getContainer returns
        // null.
        return getContainer(field).get(field.getName());
    }

    public Long getId() {
        // A missing id and a JSON null id both give null; for example, {name: Laptop} gives null.
        return isNull("id") ? null : getLong("id");
    }

    private JSONObject getContainer(Field field) {
        return field.isDynamicField() ? optJSONObject(((DynamicField) field).getUdfHolder().getName()) : this;
    }
}
