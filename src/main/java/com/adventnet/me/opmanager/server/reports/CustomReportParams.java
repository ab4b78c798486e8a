package com.adventnet.me.opmanager.server.reports;

import java.util.HashMap;
import java.util.Map;

public class CustomReportParams {

	/** Holds moduleId and selectedColumns (JSON text keyed by column id). */
	public Map<String, Object> advancedReportsData = new HashMap<>();
}
