// Stand-in for the vendor framework's persistence API (com.adventnet.persistence): reads and writes the
// tables of conf/schema.sql on the database that conf/database_params.conf names, values as parameters.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DataAccess {

    public static DataObject get(SelectQuery query) throws SQLException {
        List<Object> params = new ArrayList<>();
        String sql = query.toSQL(params);
        DataObject dataObject = new DataObject();
        Set<List<Object>> seen = new HashSet<>();
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = prepare(connection, sql, params, false);
             ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData meta = rs.getMetaData();
            List<String> tables = query.getSelectTables();
            List<Integer> widths = new ArrayList<>();
            for (String table : tables) {
                widths.add(columnCount(connection, table));
            }
            while (rs.next()) {
                int index = 1;
                for (int t = 0; t < tables.size(); t++) {
                    Row row = new Row(tables.get(t));
                    boolean anyValue = false;
                    for (int c = 0; c < widths.get(t); c++, index++) {
                        Object value = rs.getObject(index);
                        anyValue |= value != null;
                        row.set(meta.getColumnLabel(index), value);
                    }
                    List<Object> key = new ArrayList<>(row.getValues().values());
                    key.add(0, tables.get(t).toUpperCase());
                    // A left join gives an all-null row for a table that has no match: it is no row.
                    if (anyValue && seen.add(key)) {
                        dataObject.rows(tables.get(t)).add(row);
                    }
                }
            }
        }
        return dataObject;
    }

    /** Inserts the rows added to the DataObject and updates, by primary key, the rows updated in it. */
    public static void update(DataObject dataObject) throws SQLException {
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            for (Row row : dataObject.allRows()) {
                if (row.added) {
                    insert(connection, row);
                } else if (row.changed) {
                    List<String> keys = primaryKey(connection, row.getTableName());
                    List<Object> params = new ArrayList<>();
                    String sql = "UPDATE " + row.getTableName() + " SET " + assignments(row.getValues(), keys, params)
                            + " WHERE " + keyCondition(row, keys, params);
                    execute(connection, sql, params);
                }
                row.added = false;
                row.changed = false;
            }
        }
    }

    public static void update(UpdateQuery query) throws SQLException {
        List<Object> params = new ArrayList<>();
        StringBuilder sql = new StringBuilder("UPDATE " + query.getTableName() + " SET " + assignments(query.getUpdateColumns(), List.of(), params));
        if (query.getCriteria() != null) {
            sql.append(" WHERE ").append(query.getCriteria().toSQL(params));
        }
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            execute(connection, sql.toString(), params);
        }
    }

    public static void delete(DeleteQuery query) throws SQLException {
        delete(query.getTableName(), query.getCriteria());
    }

    public static void delete(Criteria criteria) throws SQLException {
        delete(criteria.getTableName(), criteria);
    }

    public static void dropTable(String tableName) throws SQLException {
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            if (columnCount(connection, tableName) == 0) {
                throw new SQLException("Table " + tableName + " doesn't exists");
            }
            execute(connection, "DROP TABLE " + tableName, List.of());
        }
    }

    private static void delete(String tableName, Criteria criteria) throws SQLException {
        List<Object> params = new ArrayList<>();
        String sql = "DELETE FROM " + tableName + (criteria == null ? "" : " WHERE " + criteria.toSQL(params));
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            execute(connection, sql, params);
        }
    }

    private static void insert(Connection connection, Row row) throws SQLException {
        List<Object> params = new ArrayList<>(row.getValues().values());
        String sql = "INSERT INTO " + row.getTableName() + " (" + String.join(", ", row.getValues().keySet()) + ") VALUES ("
                + String.join(", ", java.util.Collections.nCopies(params.size(), "?")) + ")";
        try (PreparedStatement ps = prepare(connection, sql, params, true)) {
            ps.executeUpdate();
            // Generated values, such as a serial id, are set back on the row.
            try (ResultSet keys = ps.getGeneratedKeys()) {
                if (keys.next()) {
                    for (int i = 1; i <= keys.getMetaData().getColumnCount(); i++) {
                        row.set(keys.getMetaData().getColumnLabel(i), keys.getObject(i));
                    }
                }
            }
        }
    }

    /** "COLUMN = ?, ..." for the values whose columns are not skipped, adding the values to params. */
    private static String assignments(Map<String, Object> values, List<String> skipped, List<Object> params) {
        List<String> assignments = new ArrayList<>();
        for (Map.Entry<String, Object> value : values.entrySet()) {
            if (!skipped.contains(value.getKey())) {
                assignments.add(value.getKey() + " = ?");
                params.add(value.getValue());
            }
        }
        return String.join(", ", assignments);
    }

    private static String keyCondition(Row row, List<String> keys, List<Object> params) throws SQLException {
        if (keys.isEmpty()) {
            throw new SQLException("Table " + row.getTableName() + " has no primary key to update its rows by");
        }
        List<String> conditions = new ArrayList<>();
        for (String key : keys) {
            conditions.add(key + " = ?");
            params.add(row.get(key));
        }
        return String.join(" AND ", conditions);
    }

    private static void execute(Connection connection, String sql, List<Object> params) throws SQLException {
        try (PreparedStatement ps = prepare(connection, sql, params, false)) {
            ps.executeUpdate();
        }
    }

    private static PreparedStatement prepare(Connection connection, String sql, List<Object> params, boolean keys) throws SQLException {
        PreparedStatement ps = keys ? connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS) : connection.prepareStatement(sql);
        for (int i = 0; i < params.size(); i++) {
            ps.setObject(i + 1, params.get(i));
        }
        return ps;
    }

    private static int columnCount(Connection connection, String tableName) throws SQLException {
        int count = 0;
        try (ResultSet columns = connection.getMetaData().getColumns(null, connection.getSchema(), tableName.toLowerCase(), null)) {
            while (columns.next()) {
                count++;
            }
        }
        return count;
    }

    private static List<String> primaryKey(Connection connection, String tableName) throws SQLException {
        List<String> keys = new ArrayList<>();
        DatabaseMetaData meta = connection.getMetaData();
        try (ResultSet rs = meta.getPrimaryKeys(null, connection.getSchema(), tableName.toLowerCase())) {
            while (rs.next()) {
                keys.add(rs.getString("COLUMN_NAME").toUpperCase());
            }
        }
        return keys;
    }
}
