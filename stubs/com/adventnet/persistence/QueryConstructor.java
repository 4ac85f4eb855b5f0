// Stand-in: the persistence library's foreign key look-up, over the table definitions registered with MetaDataUtil.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

public class QueryConstructor {

    /** A foreign key of either table whose master is the other, else null. */
    public static ForeignKeyDefinition getSuitableFK(String tableName1, String tableName2) {
        ForeignKeyDefinition foreignKey = getForeignKey(tableName1, tableName2);
        return foreignKey != null ? foreignKey : getForeignKey(tableName2, tableName1);
    }

    private static ForeignKeyDefinition getForeignKey(String slaveTableName, String masterTableName) {
        TableDefinition definition = MetaDataUtil.getTableDefinitionByName(slaveTableName);
        if (definition != null) {
            for (ForeignKeyDefinition foreignKey : definition.getForeignKeyList()) {
                if (foreignKey.getMasterTableName().equals(masterTableName)) {
                    return foreignKey;
                }
            }
        }
        return null;
    }
}
