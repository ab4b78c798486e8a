// Stand-in for the vendor framework's query API (com.adventnet.ds.query): a delete from one table.
package com.adventnet.ds.query;

public interface DeleteQuery {

    void setCriteria(Criteria criteria);

    String getTableName();

    Criteria getCriteria();
}
