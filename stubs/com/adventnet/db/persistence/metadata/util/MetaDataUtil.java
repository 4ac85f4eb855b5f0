// Stand-in: the persistence library's metadata registry; table definitions are registered by the caller.
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.persistence.metadata.TableDefinition;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MetaDataUtil {

    private static final Map<String, TableDefinition> TABLE_DEFINITIONS = new ConcurrentHashMap<>();

    public static void addTableDefinition(TableDefinition definition) {
        TABLE_DEFINITIONS.put(definition.getTableName(), definition);
    }

    public static TableDefinition getTableDefinitionByName(String tableName) {
        return TABLE_DEFINITIONS.get(tableName);
    }
}
