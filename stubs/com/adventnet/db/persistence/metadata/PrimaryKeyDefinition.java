// Stand-in: the persistence library's primary key definition.
package com.adventnet.db.persistence.metadata;

import java.util.List;

public class PrimaryKeyDefinition {

    private final List<String> columns;

    public PrimaryKeyDefinition(List<String> columns) {
        this.columns = columns;
    }

    public List<String> getColumnList() {
        return columns;
    }
}
