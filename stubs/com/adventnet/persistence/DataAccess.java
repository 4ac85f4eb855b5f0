// Stand-in: the persistence library's database access, replaced by one in-memory store for the whole JVM.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;

import java.util.List;

public class DataAccess {

    private static final DataObject STORE = new DataObject();

    public static synchronized void add(DataObject dataObject) {
        for (List<Row> rows : dataObject.tableRows.values()) {
            for (Row row : rows) {
                STORE.addRow(row.copy());
            }
        }
    }

    /** Copies of the rows of the query's base table that match its criteria; joins are not evaluated. */
    public static synchronized DataObject get(SelectQuery query) {
        DataObject result = new DataObject();
        Criteria criteria = query.getCriteria();
        for (Row row : STORE.getRows(query.getTableList().get(0).getTableName())) {
            if (criteria == null || criteria.matches(row)) {
                result.addRow(row.copy());
            }
        }
        return result;
    }

    public static synchronized void delete(Criteria criteria) {
        STORE.deleteRows(criteria.getColumn().getTableAlias(), criteria);
    }
}
