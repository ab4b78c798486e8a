// Stand-in for the vendor framework's connection pool: hands out one open connection of the database
// driver, kept for the callers that do not close what they are given.
package com.adventnet.management.transaction;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.SQLException;

public class ConnectionPool {

    private static final ConnectionPool INSTANCE = new ConnectionPool();

    private Connection connection;

    public static ConnectionPool getInstance() {
        return INSTANCE;
    }

    public synchronized Connection getConnection() throws SQLException {
        if (connection == null || connection.isClosed()) {
            connection = RelationalAPI.getInstance().getConnection();
        }
        return connection;
    }
}
