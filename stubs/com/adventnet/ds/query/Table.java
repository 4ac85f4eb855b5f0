// Stand-in: in-memory replacement of the persistence library's Table, with only the members this project calls.
package com.adventnet.ds.query;

import java.util.Objects;

public class Table {

    private final String tableName;
    private final String tableAlias;

    public Table(String tableName, String tableAlias) {
        this.tableName = tableName;
        this.tableAlias = tableAlias;
    }

    public static Table getTable(String tableName) {
        return new Table(tableName, tableName);
    }

    public String getTableName() {
        return tableName;
    }

    public String getTableAlias() {
        return tableAlias;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Table && tableName.equals(((Table) obj).tableName) && Objects.equals(tableAlias, ((Table) obj).tableAlias);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tableName, tableAlias);
    }
}
