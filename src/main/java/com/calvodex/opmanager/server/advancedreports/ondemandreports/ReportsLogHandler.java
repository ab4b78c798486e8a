/*
 * Writes one REPORTLOGS row for each report event through a shared singleton. The row holds the
 * report, its type, the message, the entry's type and the time of the call. A failed write is
 * logged and never reaches the caller.
 */
package com.calvodex.opmanager.server.advancedreports.ondemandreports;

import com.adventnet.me.opmanager.server.report.ReportsLogger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/**
 * The log of each report's generation, stored in REPORTLOGS.
 */
public class ReportsLogHandler {

	private static final ReportsLogHandler INSTANCE = new ReportsLogHandler();

	private ReportsLogger logger = new ReportsLogger(ReportsLogHandler.class.getName());

	public static ReportsLogHandler getInstance() {
		return INSTANCE;
	}

	/**
	 * LOGTIME is epoch milliseconds taken when the row is built. Any exception from the insert is
	 * logged and then dropped, so a report run never stops because its log entry could not be
	 * stored.
	 */
	public void addLogEntry(Long reportId, Long reportTypeId, String message, String type) {
		try {
			DataObject dataObject = new DataObject();
			Row row = new Row("REPORTLOGS");
			row.set("REPORTID", reportId);
			row.set("REPORTTYPEID", reportTypeId);
			row.set("MESSAGE", message);
			row.set("TYPE", type);
			row.set("LOGTIME", System.currentTimeMillis());
			dataObject.addRow(row);
			DataAccess.update(dataObject);
		} catch (Exception e) {
			logger.warning("Exception while adding log entry for report : " + reportId + " , Message : " + e.getMessage());
			logger.throwing(e);
		}
	}
}
