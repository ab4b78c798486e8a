package com.adventnet.me.opmanager.server.reports;

import java.util.Map;

/**
 * The parameters of one report or widget run. A widget has a widgetId; reportID is then the widget
 * association's id.
 */
public class ReportParams implements Cloneable {

	public Long reportID;

	public Long reportTypeId;

	public Long widgetId;

	public String widgetDataSourceName;

	public Map onDemandReportAddnlParams;

	public Long customerId;

	/** The group, business view and category that a widget shows, or null. */
	public Long groupId;

	public String bvName;

	public String categoryName;

	/** A copy holding the same values, so that changes to either stay its own. */
	public ReportParams copy() {
		try {
			return (ReportParams) clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
