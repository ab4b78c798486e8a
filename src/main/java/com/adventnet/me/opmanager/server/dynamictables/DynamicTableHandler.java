/*
 * Builds a TableDefinition under a new name from an existing table's JDBC metadata, looked up by
 * the lowercased name in the connection's schema. Foreign keys are read first into a map from
 * column to REFERENCES clause. Each column then gets its type, a size for character types, NOT
 * NULL when not nullable, and its reference clause. A table with no columns found is treated as
 * missing.
 */
package com.adventnet.me.opmanager.server.dynamictables;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

public class DynamicTableHandler {

	private static final DynamicTableHandler INSTANCE = new DynamicTableHandler();

	public static DynamicTableHandler getInstance() {
		return INSTANCE;
	}

	/** The definition of an existing table under a new name: its columns with their types, NOT NULL and references. */
	public TableDefinition copyTableDefinition(String sourceTable, String newTableName) throws Exception {
		TableDefinition definition = new TableDefinition(newTableName);
		Map<String, String> references = new HashMap<>();
		try (Connection connection = RelationalAPI.getInstance().getConnection();
			 ResultSet keys = connection.getMetaData().getImportedKeys(null, connection.getSchema(), sourceTable.toLowerCase());
			 ResultSet columns = connection.getMetaData().getColumns(null, connection.getSchema(), sourceTable.toLowerCase(), null)) {
			while (keys.next()) {
				// Only a cascading delete rule adds ON DELETE CASCADE; every other rule gives no
				// clause.
				references.put(keys.getString("FKCOLUMN_NAME"), " REFERENCES " + keys.getString("PKTABLE_NAME") + " (" + keys.getString("PKCOLUMN_NAME") + ")"
						+ (keys.getShort("DELETE_RULE") == DatabaseMetaData.importedKeyCascade ? " ON DELETE CASCADE" : ""));
			}
			while (columns.next()) {
				String type = columns.getString("TYPE_NAME"), name = columns.getString("COLUMN_NAME");
				// A type name containing "char" gets its size, e.g. a non-nullable varchar of size
				// 64 whose key points at t(id) becomes "varchar(64) NOT NULL REFERENCES t (id)".
				definition.addColumn(name, (type.contains("char") ? type + "(" + columns.getInt("COLUMN_SIZE") + ")" : type)
						+ ("NO".equals(columns.getString("IS_NULLABLE")) ? " NOT NULL" : "") + references.getOrDefault(name, ""));
			}
		}
		// No columns means the metadata found no table under the lowercased name in the
		// connection's schema.
		if (definition.getColumnTypes().isEmpty()) {
			throw new Exception("Table " + sourceTable + " doesn't exists");
		}
		return definition;
	}
}
