package com.adventnet.me.opmanager.operations.dbutil;

import com.adventnet.db.api.RelationalAPI;

/**
 * Tells the kind of the server's database from the url of its settings.
 */
public class ITOMDBParamUtil {

	private static final ITOMDBParamUtil INSTANCE = new ITOMDBParamUtil();

	public static ITOMDBParamUtil getInstance() {
		return INSTANCE;
	}

	public boolean isPgSQL() {
		return url().startsWith("jdbc:postgresql:");
	}

	public boolean isMSSQL() {
		return url().startsWith("jdbc:sqlserver:");
	}

	public boolean isKingbase() {
		return url().startsWith("jdbc:kingbase8:");
	}

	private String url() {
		return RelationalAPI.getInstance().getDatabaseParams().getProperty("url", "");
	}
}
