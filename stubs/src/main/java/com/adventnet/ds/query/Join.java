// Stand-in for the vendor framework's query API (com.adventnet.ds.query): a join of two tables,
// type 2 an inner join and 1 a left join.
package com.adventnet.ds.query;

import java.util.List;

public class Join {

    private final String referencedTable;
    private final Criteria criteria;
    private final int joinType;

    public Join(String baseTable, String referencedTable, Criteria criteria, int joinType) {
        this.referencedTable = referencedTable;
        this.criteria = criteria;
        this.joinType = joinType;
    }

    public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns, int joinType) {
        this(baseTable, referencedTable, on(baseTable, referencedTable, baseColumns, referencedColumns), joinType);
    }

    private static Criteria on(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns) {
        Criteria criteria = null;
        for (int i = 0; i < baseColumns.length; i++) {
            Criteria each = new Criteria(new Column(baseTable, baseColumns[i]), new Column(referencedTable, referencedColumns[i]), QueryConstants.EQUAL);
            criteria = criteria == null ? each : criteria.and(each);
        }
        return criteria;
    }

    String toSQL(List<Object> params) {
        return (joinType == 2 ? " INNER JOIN " : " LEFT JOIN ") + referencedTable + " ON " + criteria.toSQL(params);
    }
}
