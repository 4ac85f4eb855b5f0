// Stand-in: the persistence library's table definition: name, primary key and foreign keys.
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class TableDefinition {

    private final String tableName;
    private final PrimaryKeyDefinition primaryKey;
    private final List<ForeignKeyDefinition> foreignKeys = new ArrayList<>();

    public TableDefinition(String tableName, String... primaryKeyColumns) {
        this.tableName = tableName;
        this.primaryKey = new PrimaryKeyDefinition(List.of(primaryKeyColumns));
    }

    public String getTableName() {
        return tableName;
    }

    public PrimaryKeyDefinition getPrimaryKey() {
        return primaryKey;
    }

    public List<ForeignKeyDefinition> getForeignKeyList() {
        return foreignKeys;
    }

    public TableDefinition addForeignKey(ForeignKeyDefinition foreignKey) {
        foreignKeys.add(foreignKey);
        return this;
    }
}
