package com.calvodex.opmanager.server.advancedreports;

import com.adventnet.me.opmanager.server.reports.ReportParams;

import java.util.ArrayList;
import java.util.List;

public class AdvancedReportBuilder {

	/** Whether the report shows performance data. */
	public boolean isPerfNeeded;

	/** The monitors whose availability the report shows. */
	public List<Long> availMonitorsList = new ArrayList<>();

	public ReportParams params;
}
