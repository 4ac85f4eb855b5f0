/*
 * Static helpers that merge query criteria, read an entity's cache flag and keep an in-memory
 * counter per table column that hands out sequence numbers.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Criteria;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.HashMap;
import java.util.Map;

public class APIFrameworkUtil {

    // The next value of each sequence, by the field's table and column
    private static final Map<String, Long> NEXT_SEQUENCE_VALUES = new HashMap<>();

    /** A null side gives the other, else both joined by and. */
    public static Criteria mergeCriteria(Criteria criteria, Criteria otherCriteria) {
        if (criteria == null) {
            return otherCriteria;
        }
        return otherCriteria == null ? criteria : criteria.and(otherCriteria);
    }

    public static boolean isEntityDataCached(Entity entity) {
        return entity.isDataCached();
    }

    /** The last value given for the field, 0 before the first. */
    public static synchronized long getCurrentSequenceValue(Field field) {
        // This is the stored value minus one. With no entry, the default of 1 gives 0.
        return NEXT_SEQUENCE_VALUES.getOrDefault(getSequenceName(field), 1L) - 1;
    }

    public static synchronized long getNextSequenceValue(Field field) {
        // Reading and storing happen under one lock, so concurrent callers get distinct values.
        // With no entry this returns 1 and stores 2. After updateNextSequenceValue(field, 1000) it
        // returns 1000 and stores 1001.
        long nextValue = getCurrentSequenceValue(field) + 1;
        NEXT_SEQUENCE_VALUES.put(getSequenceName(field), nextValue + 1);
        return nextValue;
    }

    /** The next call of getNextSequenceValue for the field returns nextValue. */
    public static synchronized void updateNextSequenceValue(Field field, long nextValue) {
        // This overwrites the counter even when nextValue is lower than the stored one.
        // Afterwards, getCurrentSequenceValue returns nextValue minus one.
        NEXT_SEQUENCE_VALUES.put(getSequenceName(field), nextValue);
    }

    private static String getSequenceName(Field field) {
        return field.getTableName() + "." + field.getColumnName();
    }
}
