/*
 * Resolves a criterion's field on an entity and checks that each given value converts to that
 * field's type. Any failure becomes a RuleParserException whose message names the field path. The
 * entity, the optional parent field and the input key are fixed at construction and only shape the
 * lookup and the error text.
 */
package com.calvodex.sdpod.v3api.rulevalidator;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.rule.RuleParserException;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Checks the criteria of a rule against an entity's fields.
 */
public class EntityRuleValidator {

    private final Entity entity;
    private final Field parentField;
    private final String inputKey;

    public EntityRuleValidator(Entity entity, Field parentField, String inputKey) {
        this.entity = entity;
        this.parentField = parentField;
        this.inputKey = inputKey;
    }

    /**
     * The entity's field of that name. Each value must convert to the field's type; placeholders such as $(today)
     * are resolved later.
     */
    public Field validate(String fieldName, Object value) {
        Field field = EntityFields.getField(entity, fieldName);
        if (field == null) {
            throw error(fieldName, "no such field");
        }
        // An array is checked item by item. Any other value, including null, is checked as a
        // one-item list.
        for (Object item : value instanceof JSONArray ? (JSONArray) value : Collections.singletonList(value)) {
            // JSON nulls and strings starting with "$(" skip the type check.
            if (JSONObject.NULL.equals(item) || String.valueOf(item).startsWith("$(")) {
                continue;
            }
            // Any runtime failure during conversion becomes the same not-a-type error, not just a
            // format error. The converted value itself is discarded.
            try {
                field.getFieldType().valueOf(field, item);
            } catch (RuntimeException e) {
                throw error(fieldName, "value " + item + " is not a " + field.getType());
            }
        }
        return field;
    }

    private RuleParserException error(String fieldName, String reason) {
        // With no parent field, input key search_criteria and field subject, the message reads
        // "search_criteria.subject: no such field". A parent field adds its name and a dot in
        // front.
        String prefix = parentField != null ? parentField.getName() + "." : "";
        return new RuleParserException(prefix + inputKey + "." + fieldName + ": " + reason);
    }
}
