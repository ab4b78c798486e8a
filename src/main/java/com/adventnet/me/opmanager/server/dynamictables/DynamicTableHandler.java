package com.adventnet.me.opmanager.server.dynamictables;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;

import java.sql.Connection;
import java.sql.ResultSet;

public class DynamicTableHandler {

	private static final DynamicTableHandler INSTANCE = new DynamicTableHandler();

	public static DynamicTableHandler getInstance() {
		return INSTANCE;
	}

	/** The definition of an existing table, with its columns and types, under a new name. */
	public TableDefinition copyTableDefinition(String sourceTable, String newTableName) throws Exception {
		TableDefinition definition = new TableDefinition(newTableName);
		try (Connection connection = RelationalAPI.getInstance().getConnection();
			 ResultSet columns = connection.getMetaData().getColumns(null, connection.getSchema(), sourceTable.toLowerCase(), null)) {
			while (columns.next()) {
				String type = columns.getString("TYPE_NAME");
				definition.addColumn(columns.getString("COLUMN_NAME"), type.contains("char") ? type + "(" + columns.getInt("COLUMN_SIZE") + ")" : type);
			}
		}
		if (definition.getColumnTypes().isEmpty()) {
			throw new Exception("Table " + sourceTable + " doesn't exists");
		}
		return definition;
	}
}
