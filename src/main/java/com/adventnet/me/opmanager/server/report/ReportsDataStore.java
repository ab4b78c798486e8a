package com.adventnet.me.opmanager.server.report;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The saved reports by id. An id it does not hold is a widget's.
 */
public class ReportsDataStore {

	private static final ReportsDataStore INSTANCE = new ReportsDataStore();

	private final Map<Long, Object> reportsData = new ConcurrentHashMap<>();

	public static ReportsDataStore getInstance() {
		return INSTANCE;
	}

	public Object getReportsData(long reportId) {
		return reportsData.get(reportId);
	}

	public void setReportsData(long reportId, Object data) {
		reportsData.put(reportId, data);
	}
}
