package com.adventnet.me.opmanager.server.cstore;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class CstoreUtil {

	/** Creates the defined table in the server's database; db names the database and is not otherwise used. */
	public static void createTable(String db, TableDefinition tableDefinition) throws Exception {
		List<String> columns = new ArrayList<>();
		tableDefinition.getColumnTypes().forEach((name, type) -> columns.add(name + " " + type));
		try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement()) {
			statement.execute("CREATE TABLE " + tableDefinition.getTableName() + " (" + String.join(", ", columns) + ")");
		}
	}
}
