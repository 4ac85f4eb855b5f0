// Stand-in: in-memory replacement of the persistence library's Join, with only the members this project calls.
package com.adventnet.ds.query;

public class Join {

    public static final int LEFT_JOIN = 1;

    private final String baseTableName;
    private final String referencedTableName;
    private final String[] baseTableColumns;
    private final String[] referencedTableColumns;
    private final int joinType;

    public Join(String baseTableName, String referencedTableName, String[] baseTableColumns, String[] referencedTableColumns, int joinType) {
        this.baseTableName = baseTableName;
        this.referencedTableName = referencedTableName;
        this.baseTableColumns = baseTableColumns;
        this.referencedTableColumns = referencedTableColumns;
        this.joinType = joinType;
    }

    public String getBaseTableName() {
        return baseTableName;
    }

    public String getReferencedTableName() {
        return referencedTableName;
    }

    public String getBaseTableColumn(int index) {
        return baseTableColumns[index];
    }

    public String getReferencedTableColumn(int index) {
        return referencedTableColumns[index];
    }

    public int getJoinType() {
        return joinType;
    }
}
