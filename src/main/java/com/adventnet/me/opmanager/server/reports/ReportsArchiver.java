package com.adventnet.me.opmanager.server.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One on-demand request of a report or widget: creating it writes the REQUESTID row and maps the
 * report to it. It keeps the probes whose data is already held for the request.
 */
public class ReportsArchiver {

	private final ReportParams reportParams;

	private final long requestId;

	private final long createdTime = System.currentTimeMillis();

	private final List<String> dataAvailableProbeList = new CopyOnWriteArrayList<>();

	public ReportsArchiver(ReportParams reportParams) throws Exception {
		// A copy: the id set on a shared archiver for each caller must not change the caller's own params.
		this.reportParams = reportParams.copy();
		DataObject dataObject = new DataObject();
		Row requestRow = new Row("REQUESTID");
		requestRow.set("CREATEDTIME", createdTime);
		dataObject.addRow(requestRow);
		DataAccess.update(dataObject);
		requestId = requestRow.getLong("REQUESTID");

		Row mappingRow = new Row("REPORTTOREQUESTMAPPING");
		mappingRow.set("REPORTID", reportParams.reportID);
		mappingRow.set("REQUESTID", requestId);
		dataObject.addRow(mappingRow);
		DataAccess.update(dataObject);
	}

	public ReportParams getReportParams() {
		return reportParams;
	}

	public long getRequestId() {
		return requestId;
	}

	public long getCreatedTime() {
		return createdTime;
	}

	public List<String> getDataAvailableProbeList() {
		return dataAvailableProbeList;
	}

	public void removeDataAvailableForProbe(String probeName) {
		dataAvailableProbeList.remove(probeName);
	}

	/** True once any report or widget mapped to the request has log entries to view. */
	public boolean isViewLogs() throws Exception {
		SelectQuery query = new SelectQueryImpl(new Table("REPORTLOGS"));
		query.addSelectColumn(new Column("REPORTLOGS", "*"));
		query.setCriteria(new Criteria(new Column("REPORTLOGS", "REPORTID"), ReportsArchiverHandler.getInstance().getIdsForRequestId(requestId).toArray(), QueryConstants.IN));
		return !DataAccess.get(query).isEmpty();
	}

	/** Lists the widget under the group, business view and category that it shows. */
	public void updateWidgetCache() {
		ReportsArchiverHandler.getInstance().updateWidgetCache(reportParams, reportParams.reportID);
	}

	/** Reopens the request, so that the probes without data are asked again. */
	public void initODRequestInCentralForSpecificProbes() {
		ReportsArchiverHandler.getInstance().markRequestInProgress(requestId);
	}
}
