package com.adventnet.me.opmanager.server.reports;

/**
 * What a report queries: its params, the data source type (1 inventory, 2 customer), the module and
 * the advanced report criteria as JSON.
 */
public class QueryMetaData {

	private final ReportParams reportParams;

	private final int dataSourceType;

	private final String moduleId;

	private final String advancedReportCriteria;

	public QueryMetaData(ReportParams reportParams, int dataSourceType, String moduleId, String advancedReportCriteria) {
		this.reportParams = reportParams;
		this.dataSourceType = dataSourceType;
		this.moduleId = moduleId;
		this.advancedReportCriteria = advancedReportCriteria;
	}

	public ReportParams getReportParams() {
		return reportParams;
	}

	public int getDataSourceType() {
		return dataSourceType;
	}

	public String getModuleId() {
		return moduleId;
	}

	public String getAdvancedReportCriteria() {
		return advancedReportCriteria;
	}

	public boolean isWidgetRequest() {
		return reportParams.widgetId != null;
	}
}
