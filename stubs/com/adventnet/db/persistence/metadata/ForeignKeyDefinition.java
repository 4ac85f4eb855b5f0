// Stand-in: the persistence library's foreign key definition: the master table and the referring columns.
package com.adventnet.db.persistence.metadata;

import java.util.List;

public class ForeignKeyDefinition {

    private final String masterTableName;
    private final List<String> fkColumns;

    public ForeignKeyDefinition(String masterTableName, String... fkColumns) {
        this.masterTableName = masterTableName;
        this.fkColumns = List.of(fkColumns);
    }

    public String getMasterTableName() {
        return masterTableName;
    }

    public List<String> getFkColumns() {
        return fkColumns;
    }
}
