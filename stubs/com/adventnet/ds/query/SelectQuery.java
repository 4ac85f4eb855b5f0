// Stand-in: in-memory replacement of the persistence library's SelectQuery. It only records what is added;
// DataAccess reads its base table and criteria.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQuery {

    private final Table baseTable;
    private final List<Join> joins = new ArrayList<>();
    private final List<Column> selectColumns = new ArrayList<>();
    private Criteria criteria;

    public SelectQuery(Table baseTable) {
        this.baseTable = baseTable;
    }

    /** The base table first, then each joined table. */
    public List<Table> getTableList() {
        List<Table> tables = new ArrayList<>();
        tables.add(baseTable);
        for (Join join : joins) {
            tables.add(Table.getTable(join.getReferencedTableName()));
        }
        return tables;
    }

    public void addJoin(Join join) {
        joins.add(join);
    }

    public List<Join> getJoins() {
        return joins;
    }

    public void addSelectColumn(Column column) {
        selectColumns.add(column);
    }

    public List<Column> getSelectColumns() {
        return selectColumns;
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public Criteria getCriteria() {
        return criteria;
    }
}
