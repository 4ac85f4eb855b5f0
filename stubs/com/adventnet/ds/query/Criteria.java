// Stand-in: in-memory replacement of the persistence library's Criteria. It evaluates rows with SQL's meaning:
// EQUAL and NOT_EQUAL to null are IS NULL and IS NOT NULL, a null column matches no other comparison.
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;

import java.util.Arrays;

public class Criteria {

    private final Column column;
    private final Object value;
    private final int comparator;
    private final Criteria andCriteria;

    public Criteria(Column column, Object value, int comparator) {
        this(column, value, comparator, null);
    }

    private Criteria(Column column, Object value, int comparator, Criteria andCriteria) {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
        this.andCriteria = andCriteria;
    }

    public Criteria and(Criteria criteria) {
        return new Criteria(column, value, comparator, andCriteria == null ? criteria : andCriteria.and(criteria));
    }

    public Column getColumn() {
        return column;
    }

    public boolean matches(Row row) {
        Object rowValue = row.get(column.getColumnName());
        boolean matched;
        switch (comparator) {
            case QueryConstants.EQUAL:
                matched = value == null ? rowValue == null : rowValue != null && sameValue(rowValue, value);
                break;
            case QueryConstants.NOT_EQUAL:
                matched = rowValue != null && (value == null || !sameValue(rowValue, value));
                break;
            case QueryConstants.NOT_IN:
                matched = rowValue != null && Arrays.stream((Object[]) value).noneMatch(listed -> sameValue(rowValue, listed));
                break;
            default:
                throw new IllegalArgumentException("Unsupported comparator " + comparator);
        }
        return matched && (andCriteria == null || andCriteria.matches(row));
    }

    // Numbers of different classes (an Integer key against a Long column) compare by value.
    private static boolean sameValue(Object rowValue, Object value) {
        if (rowValue instanceof Number && value instanceof Number) {
            return rowValue.toString().equals(value.toString());
        }
        return rowValue.equals(value);
    }
}
