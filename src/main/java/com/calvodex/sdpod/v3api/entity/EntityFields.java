/*
 * Searches an entity's field list one field at a time. Each finder returns the first match or
 * null, so among duplicates the earliest field wins.
 */
package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Look-ups over the fields of an entity.
 */
public class EntityFields {

    public static Field getIdentifierField(Entity entity) {
        for (Field field : entity.getFields()) {
            if (field.isIdentifier()) {
                return field;
            }
        }
        return null;
    }

    public static List<Field> getUDFHolderFields(Entity entity) {
        List<Field> holders = new ArrayList<>();
        for (Field field : entity.getFields()) {
            if (field.isUDFFieldHolder()) {
                holders.add(field);
            }
        }
        return holders;
    }

    public static Field getField(Entity entity, String name) {
        for (Field field : entity.getFields()) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        return null;
    }

    /** The entity's own fields first, then the dynamic fields of its UDF holders. */
    public static Field getFieldByColumnName(Entity entity, String columnName) throws Exception {
        // Works on a copy, so adding the dynamic fields leaves the entity's own list unchanged.
        List<Field> fields = new ArrayList<>(entity.getFields());
        for (Field holder : getUDFHolderFields(entity)) {
            fields.addAll(UDFValueHandler.getDynamicFields(holder).values());
        }
        for (Field field : fields) {
            // Comparing from the argument's side means a field without a column_name never
            // matches.
            if (columnName.equals(field.getColumnName())) {
                return field;
            }
        }
        return null;
    }
}
