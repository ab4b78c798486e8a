package com.adventnet.me.opmanager.server.reports;

public class StatsDataArchiveQueryService {

	/** Rows an archive table may hold before later files go to a new copy of it. */
	public static long maxRowsPerTable = 5000000L;
}
