// Stand-in for the vendor framework's persistence API (com.adventnet.persistence): the rows of one or
// more tables held in memory, with the rows added or updated since they were read.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataObject {

    private final Map<String, List<Row>> tables = new LinkedHashMap<>();

    public Row getRow(String tableName) {
        return getRow(tableName, null);
    }

    public Row getRow(String tableName, Criteria criteria) {
        Iterator<Row> rows = getRows(tableName, criteria);
        return rows.hasNext() ? rows.next() : null;
    }

    public Iterator<Row> getRows(String tableName) {
        return getRows(tableName, null);
    }

    public Iterator<Row> getRows(String tableName, Criteria criteria) {
        List<Row> matched = new ArrayList<>();
        for (Row row : rows(tableName)) {
            if (criteria == null || criteria.matches(row)) {
                matched.add(row);
            }
        }
        return matched.iterator();
    }

    public void addRow(Row row) {
        row.added = true;
        rows(row.getTableName()).add(row);
    }

    public void updateRow(Row row) {
        row.changed = true;
    }

    public boolean isEmpty() {
        return tables.values().stream().allMatch(List::isEmpty);
    }

    public DataObject getDataObject(String tableName, Criteria criteria) {
        DataObject dataObject = new DataObject();
        getRows(tableName, criteria).forEachRemaining(dataObject.rows(tableName)::add);
        return dataObject;
    }

    public void merge(DataObject dataObject) {
        dataObject.tables.forEach((table, rows) -> rows(table).addAll(rows));
    }

    List<Row> rows(String tableName) {
        return tables.computeIfAbsent(tableName.toUpperCase(), t -> new ArrayList<>());
    }

    List<Row> allRows() {
        List<Row> all = new ArrayList<>();
        tables.values().forEach(all::addAll);
        return all;
    }
}
