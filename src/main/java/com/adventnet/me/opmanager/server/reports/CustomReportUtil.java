package com.adventnet.me.opmanager.server.reports;

public class CustomReportUtil {

	/** The report type id of advanced reports. */
	public static Long advReportType = 20L;
}
