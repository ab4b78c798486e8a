// Stand-in for the vendor framework's database access (com.adventnet.db.api): opens connections to the
// database that conf/database_params.conf names, and applies conf/schema.sql on the first one.
package com.adventnet.db.api;

import com.adventnet.nms.util.FileConstants;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class RelationalAPI {

    private static final RelationalAPI INSTANCE = new RelationalAPI();

    private boolean schemaApplied = false;

    public static RelationalAPI getInstance() {
        return INSTANCE;
    }

    /** The database settings: url, username and password. */
    public Properties getDatabaseParams() {
        Properties params = new Properties();
        try (FileInputStream stream = new FileInputStream(FileConstants.CONF_DIR + "database_params.conf")) {
            params.load(stream);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the database settings: " + e.getMessage(), e);
        }
        return params;
    }

    /** A new connection, which the caller closes. */
    public Connection getConnection() throws SQLException {
        Properties params = getDatabaseParams();
        Connection connection = DriverManager.getConnection(params.getProperty("url"), params.getProperty("username"), params.getProperty("password", ""));
        synchronized (this) {
            if (!schemaApplied) {
                try (Statement statement = connection.createStatement()) {
                    statement.execute(new String(Files.readAllBytes(Paths.get(FileConstants.CONF_DIR + "schema.sql"))));
                } catch (IOException e) {
                    throw new SQLException("Cannot read the schema: " + e.getMessage(), e);
                }
                schemaApplied = true;
            }
        }
        return connection;
    }
}
