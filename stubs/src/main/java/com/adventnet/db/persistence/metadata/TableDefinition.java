// Stand-in for the vendor framework's table metadata: a table's name and its columns with their SQL types and constraints.
package com.adventnet.db.persistence.metadata;

import java.util.LinkedHashMap;
import java.util.Map;

public class TableDefinition {

    private final String tableName;
    private final Map<String, String> columnTypes = new LinkedHashMap<>();

    public TableDefinition(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public void addColumn(String columnName, String sqlType) {
        columnTypes.put(columnName, sqlType);
    }

    public Map<String, String> getColumnTypes() {
        return columnTypes;
    }
}
