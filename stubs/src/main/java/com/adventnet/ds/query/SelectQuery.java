// Stand-in for the vendor framework's query API (com.adventnet.ds.query): a select over joined tables.
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery {

    void addJoin(Join join);

    void addSelectColumn(Column column);

    void setCriteria(Criteria criteria);

    /** The SQL text of this query; its values are added to params. */
    String toSQL(List<Object> params);

    /** The tables whose columns are selected, in the order they appear in the result. */
    List<String> getSelectTables();
}
