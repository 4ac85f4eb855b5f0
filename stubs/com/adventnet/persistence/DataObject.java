// Stand-in: in-memory replacement of the persistence library's DataObject: rows grouped by table.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataObject {

    final Map<String, List<Row>> tableRows = new LinkedHashMap<>();

    public boolean containsTable(String tableName) {
        return !getRows(tableName).isEmpty();
    }

    public Row getFirstRow(String tableName) {
        List<Row> rows = getRows(tableName);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public Object getFirstValue(String tableName, String columnName) {
        Row row = getFirstRow(tableName);
        return row == null ? null : row.get(columnName);
    }

    public Row getRow(String tableName, Criteria criteria) {
        for (Row row : getRows(tableName)) {
            if (criteria.matches(row)) {
                return row;
            }
        }
        return null;
    }

    public List<Row> getRows(String tableName) {
        return new ArrayList<>(tableRows.getOrDefault(tableName, List.of()));
    }

    public void addRow(Row row) {
        tableRows.computeIfAbsent(row.getTableName(), table -> new ArrayList<>()).add(row);
    }

    /** Rows are held by reference, so an update only adds a row that this DataObject does not hold yet. */
    public void updateRow(Row row) {
        if (getRows(row.getTableName()).stream().noneMatch(held -> held == row)) {
            addRow(row);
        }
    }

    public void set(String tableName, String columnName, Object value, Criteria criteria) {
        for (Row row : getRows(tableName)) {
            if (criteria.matches(row)) {
                row.set(columnName, value);
            }
        }
    }

    public void deleteRows(String tableName, Criteria criteria) {
        List<Row> rows = tableRows.get(tableName);
        if (rows != null) {
            rows.removeIf(criteria::matches);
        }
    }

    /** Adds each row of the other DataObject that this one does not already hold. */
    public void merge(DataObject other) {
        for (List<Row> rows : other.tableRows.values()) {
            for (Row row : rows) {
                if (!getRows(row.getTableName()).contains(row)) {
                    addRow(row);
                }
            }
        }
    }

    @Override
    public String toString() {
        return tableRows.toString();
    }
}
