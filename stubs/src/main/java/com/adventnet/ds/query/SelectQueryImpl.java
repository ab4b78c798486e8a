// Stand-in for the vendor framework's query API (com.adventnet.ds.query): a select over joined tables.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery {

    private final Table table;
    private final List<Join> joins = new ArrayList<>();
    private final List<Column> columns = new ArrayList<>();
    private Criteria criteria;

    public SelectQueryImpl(Table table) {
        this.table = table;
    }

    @Override
    public void addJoin(Join join) {
        joins.add(join);
    }

    @Override
    public void addSelectColumn(Column column) {
        columns.add(column);
    }

    @Override
    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public List<String> getSelectTables() {
        List<String> tables = new ArrayList<>();
        for (Column column : columns) {
            if (!tables.contains(column.getTableName())) {
                tables.add(column.getTableName());
            }
        }
        return tables;
    }

    @Override
    public String toSQL(List<Object> params) {
        StringBuilder sql = new StringBuilder("SELECT ");
        List<String> tables = getSelectTables();
        for (int i = 0; i < tables.size(); i++) {
            sql.append(i == 0 ? "" : ", ").append(tables.get(i)).append(".*");
        }
        sql.append(" FROM ").append(table.getTableName());
        for (Join join : joins) {
            sql.append(join.toSQL(params));
        }
        if (criteria != null) {
            sql.append(" WHERE ").append(criteria.toSQL(params));
        }
        return sql.toString();
    }
}
