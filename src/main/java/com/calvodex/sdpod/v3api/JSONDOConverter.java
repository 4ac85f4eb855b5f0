/*
 * Updates DataObject rows from field definitions and input values. setAdditionalValue copies fixed
 * column values from a field definition onto a row. modifyReferEntityData deletes the rows of
 * referenced records that a new value dropped. Both act only on the row or DataObject passed in.
 */
package com.calvodex.sdpod.v3api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Writes API input into DataObject rows.
 */
public class JSONDOConverter {

    /** Sets each column and value of the field's "additional_values" on the row. */
    public static void setAdditionalValue(Row row, Field field) {
        JSONObject additionalValues = field.getAdditionalValues();
        // A field without additional_values leaves the row unchanged.
        if (additionalValues != null) {
            for (String columnName : additionalValues.keySet()) {
                // For example, udf_vendors defines {ROLE: supplier}, so each of its rows gets ROLE
                // set to supplier.
                row.set(columnName, additionalValues.get(columnName));
            }
        }
    }

    /**
     * The records a non-standalone reference refers to belong to the referring record: the rows of those the old
     * value held and the new value does not are deleted from the DataObject.
     */
    public static void modifyReferEntityData(Field field, Object oldValue, Object newValue, DataObject dataObject) {
        // getIds builds a new set on each call, so removing from it leaves the values untouched.
        // For example, an old value [7, 8] and a new value [7] leave {8}, so only the rows of
        // record 8 are deleted.
        Set<Long> removedIds = getIds(oldValue);
        removedIds.removeAll(getIds(newValue));
        Field refIdentifier = EntityFields.getIdentifierField(field.getRefEntity());
        for (Long removedId : removedIds) {
            // Matches on the identifier column of the referenced entity's identifier table.
            dataObject.deleteRows(refIdentifier.getTableName(), new Criteria(Column.getColumn(refIdentifier.getTableName(), refIdentifier.getColumnName()), removedId, QueryConstants.EQUAL));
        }
    }

    // A value is an EntityBeanObject, a JSONArray of them, a List of ids, or null
    private static Set<Long> getIds(Object value) {
        Set<Long> ids = new HashSet<>();
        if (value instanceof EntityBeanObject) {
            ids.add(((EntityBeanObject) value).getId());
        } else if (value instanceof JSONArray) {
            for (Object bean : (JSONArray) value) {
                ids.add(((EntityBeanObject) bean).getId());
            }
        } else if (value instanceof List) {
            ids.addAll((List<Long>) value);
        }
        // Drops the null that a bean without an id adds, so such a bean never produces a delete.
        ids.remove(null);
        return ids;
    }
}
