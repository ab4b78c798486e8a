// Stand-in for the vendor framework's query API (com.adventnet.ds.query): a table's column, or "*".
package com.adventnet.ds.query;

public class Column {

    private final String tableName;
    private final String columnName;

    public Column(String tableName, String columnName) {
        this.tableName = tableName;
        this.columnName = columnName;
    }

    public String getTableName() {
        return tableName;
    }

    public String getColumnName() {
        return columnName;
    }

    String toSQL() {
        return tableName + "." + columnName;
    }
}
