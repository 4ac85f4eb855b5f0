// Stand-in: in-memory replacement of the persistence library's Row: a table's column values.
package com.adventnet.persistence;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class Row {

    private final String tableName;
    private final String tableAlias;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public Row(String tableName) {
        this(tableName, tableName);
    }

    public Row(String tableName, String tableAlias) {
        this.tableName = tableName;
        this.tableAlias = tableAlias;
    }

    public void set(String columnName, Object value) {
        values.put(columnName, value);
    }

    public Object get(String columnName) {
        return values.get(columnName);
    }

    public String getTableName() {
        return tableName;
    }

    Row copy() {
        Row copy = new Row(tableName, tableAlias);
        copy.values.putAll(values);
        return copy;
    }

    /** Rows are equal when they belong to the same table and hold the same values. */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof Row && tableName.equals(((Row) obj).tableName) && values.equals(((Row) obj).values);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tableName, values);
    }

    @Override
    public String toString() {
        return tableName + values;
    }
}
