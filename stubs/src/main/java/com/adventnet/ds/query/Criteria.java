// Stand-in for the vendor framework's query API (com.adventnet.ds.query): a condition on columns that is
// turned into SQL with its values as parameters, or matched against rows in memory.
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

public class Criteria {

    private Column column;
    private Object value;
    private int comparator;
    private Criteria left, right;
    private String junction;

    public Criteria(Column column, Object value, int comparator) {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
    }

    private Criteria(Criteria left, String junction, Criteria right) {
        this.left = left;
        this.junction = junction;
        this.right = right;
    }

    public Criteria and(Criteria criteria) {
        return new Criteria(this, "AND", criteria);
    }

    public Criteria and(Column column, Object value, int comparator) {
        return and(new Criteria(column, value, comparator));
    }

    public Criteria or(Criteria criteria) {
        return new Criteria(this, "OR", criteria);
    }

    /** The table of the first column named, which a delete by criteria works on. */
    public String getTableName() {
        return junction != null ? left.getTableName() : column.getTableName();
    }

    /** Appends this condition as SQL, adding its values to params in order. */
    public String toSQL(List<Object> params) {
        if (junction != null) {
            return "(" + left.toSQL(params) + " " + junction + " " + right.toSQL(params) + ")";
        }
        if (value instanceof Column) {
            return column.toSQL() + " = " + ((Column) value).toSQL();
        }
        if (comparator == QueryConstants.EQUAL) {
            params.add(value);
            return column.toSQL() + " = ?";
        }
        List<Object> values = values();
        if (values.isEmpty()) {
            return comparator == QueryConstants.IN ? "1 = 0" : "1 = 1";
        }
        StringBuilder sql = new StringBuilder(column.toSQL()).append(comparator == QueryConstants.IN ? " IN (" : " NOT IN (");
        for (int i = 0; i < values.size(); i++) {
            sql.append(i == 0 ? "?" : ", ?");
            params.add(values.get(i));
        }
        return sql.append(")").toString();
    }

    public boolean matches(Row row) {
        if (junction != null) {
            return "AND".equals(junction) ? left.matches(row) && right.matches(row) : left.matches(row) || right.matches(row);
        }
        Object actual = row.get(column.getColumnName());
        if (value instanceof Column) {
            return same(actual, row.get(((Column) value).getColumnName()));
        }
        if (comparator == QueryConstants.EQUAL) {
            return same(actual, value);
        }
        boolean found = values().stream().anyMatch(v -> same(actual, v));
        return comparator == QueryConstants.IN ? found : !found;
    }

    private List<Object> values() {
        List<Object> values = new ArrayList<>();
        if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                values.add(Array.get(value, i));
            }
        } else {
            values.add(value);
        }
        return values;
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        return a == null ? b == null : b != null && a.toString().equals(b.toString());
    }
}
