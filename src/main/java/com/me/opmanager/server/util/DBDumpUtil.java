/*
 * Builds the argument list of a bcp load into an MSSQL table from the database settings.
 */
package com.me.opmanager.server.util;

import com.adventnet.db.api.RelationalAPI;

import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DBDumpUtil {

	private static final DBDumpUtil INSTANCE = new DBDumpUtil();

	public static DBDumpUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * The bcp command that loads a tab-separated file into a table of the MSSQL database that the
	 * settings name (url jdbc:sqlserver://host:port;databaseName=db).
	 */
	public List<String> getBCPCommand(String dataFileName, String tableName) {
		// Missing url, username or password fall back to empty strings, so the command is always
		// built.
		Properties params = RelationalAPI.getInstance().getDatabaseParams();
		String url = params.getProperty("url", "");
		Matcher server = Pattern.compile("//([^:;/]+)(?::(\\d+))?").matcher(url);
		Matcher database = Pattern.compile("databaseName=([^;]+)").matcher(url);
		String host = server.find() ? server.group(1) + (server.group(2) != null ? "," + server.group(2) : "") : "localhost";
		// The same url gives "opm.dbo.T" for table T. With no databaseName, the table name is used
		// bare.
		String table = (database.find() ? database.group(1) + ".dbo." : "") + tableName;
		return List.of("bcp", table, "in", dataFileName, "-S", host, "-U", params.getProperty("username", ""),
				"-P", params.getProperty("password", ""), "-c", "-t", "\\t");
	}
}
