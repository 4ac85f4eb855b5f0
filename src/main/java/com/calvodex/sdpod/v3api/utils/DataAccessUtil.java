/*
 * A single shared instance that forwards queries and deletions to the static DataAccess API,
 * passing its exceptions straight through. The tests read stored tables back through it.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

/**
 * Reads and deletes records through the persistence layer.
 */
public class DataAccessUtil {

    private static final DataAccessUtil INSTANCE = new DataAccessUtil();

    public static DataAccessUtil getInstance() {
        return INSTANCE;
    }

    public DataObject get(SelectQuery query) throws Exception {
        return DataAccess.get(query);
    }

    public void delete(Criteria criteria) throws Exception {
        DataAccess.delete(criteria);
    }
}
