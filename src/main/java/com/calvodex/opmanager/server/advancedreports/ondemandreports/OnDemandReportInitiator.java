/*
 * Runs one on-demand report request on a pool thread and sets status 1 at the start. If another
 * report's run is still generating the same request id, it waits on that run's latch on a daemon
 * thread and copies that run's final status. Otherwise it writes a PROBEREQUESTDETAILS row for
 * each probe to ask and maps each row to the request in REQUESTTOPROBEMAPPING. It then starts a
 * timeout scheduler and sends every probe a request. timeOut ends the report as partial if probes
 * stay silent, and fail ends it with status 3 on any error.
 */
package com.calvodex.opmanager.server.advancedreports.ondemandreports;

import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.me.opmanager.server.report.ReportsLogger;
import com.adventnet.me.opmanager.server.reports.QueryMetaData;
import com.adventnet.me.opmanager.server.reports.ReportParams;
import com.adventnet.me.opmanager.server.reports.ReportsArchiverHandler;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.server.advancedreports.ondemandreports.central.ProbeRequestFilesHandler;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;

import java.io.FileInputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Runs one queued on-demand report: asks each probe without data for it, and ends the report
 * when the probes stay silent past the timeout of AdvancedReport.properties.
 */
public class OnDemandReportInitiator implements Runnable {

	/** The message type of an on-demand request sent to a probe. */
	private static final int ON_DEMAND_REQUEST = 611;

	/**
	 * Supplies the report parameters, module id, data source type and criteria that go into each
	 * probe request.
	 */
	private final QueryMetaData queryMetaData;

	private ReportsLogger logger = new ReportsLogger(OnDemandReportInitiator.class.getName());

	public OnDemandReportInitiator(QueryMetaData queryMetaData) {
		this.queryMetaData = queryMetaData;
	}

	@Override
	public void run() {
		OnDemandReportUtil util = OnDemandReportUtil.getInstance();
		ReportParams params = queryMetaData.getReportParams();
		long reportId = params.reportID;
		OnDemandReportsCache reportCache = util.getReportCache(reportId);
		try {
			// Read before anything is written, so that a run failing on it leaves nothing that a later run trusts.
			long timeoutMillis = getTimeoutMillis();
			// The request id keys the request cache, the probe rows and the archiver's probe
			// request ids, and the check below uses it to find another report's run of the same
			// request.
			long requestId = ReportsArchiverHandler.getInstance().getRequestId(params);
			// Status 1 marks the run in progress both in this cache and in the status record; the
			// duplicate check below reads this same value from the other run's cache.
			reportCache.setReportStatus(1L);
			util.addReportStatus(reportId, 1L, System.currentTimeMillis());
			// Locking util makes the lookup and the registration one step, so two runs of the same
			// request id started here cannot both find no running entry and both ask the probes.
			synchronized (util) {
				// A request still being generated for another report is left to that run, and this report ends with it.
				OnDemandReportsCache running = util.getReportCacheForRequestId(requestId);
				// All three conditions must hold to wait: a run that has finished or failed, or
				// one without a latch to wait on, is replaced by this run instead.
				if (running != null && running.getReportStatus() == 1L && running.getLatch() != null) {
					logger.info("[OnDemandReportInitiator]: Request is already being generated, reportId ends with that run : " + reportId + " , " + requestId);
					// A separate daemon thread does the waiting so that this pool thread returns
					// at once, and it does not keep the JVM alive.
					Thread waiting = new Thread(() -> endWith(running, reportId, reportCache), "ODReportWait_" + reportId + "_" + requestId);
					waiting.setDaemon(true);
					waiting.start();
					return;
				}
				util.addIntoRequestReportCache(requestId, reportCache);
				util.setReportIdForRequestId(requestId, reportId);
			}

			// Builds the probe list from the query and from the probes whose data is already held;
			// only the probes in this list get a request.
			List<String> probeNames = util.getProbeNames(queryMetaData, reportCache.getDataAvailableProbes());
			DataObject dataObject = new DataObject();
			List<Row> detailRows = new ArrayList<>();
			for (String probeName : probeNames) {
				Row detailRow = new Row("PROBEREQUESTDETAILS");
				detailRow.set("PROBENAME", probeName);
				// An ENDTIME of -1 marks a probe that has not answered yet.
				detailRow.set("STARTTIME", System.currentTimeMillis());
				detailRow.set("ENDTIME", -1L);
				dataObject.addRow(detailRow);
				detailRows.add(detailRow);
			}
			// This first update saves the detail rows, so each row has the PROBEREQUESTID that the
			// loop below reads from it.
			DataAccess.update(dataObject);
			for (Row detailRow : detailRows) {
				Row mappingRow = new Row("REQUESTTOPROBEMAPPING");
				mappingRow.set("REQUESTID", requestId);
				mappingRow.set("PROBEREQUESTID", detailRow.getLong("PROBEREQUESTID"));
				dataObject.addRow(mappingRow);
				ReportsArchiverHandler.getInstance().setProbeRequestId(requestId, detailRow.getString("PROBENAME"), detailRow.getLong("PROBEREQUESTID"));
				// The probe joins the shared data-available list before any request is sent;
				// timeOut removes it again if the probe stays silent.
				reportCache.getDataAvailableProbes().add(detailRow.getString("PROBENAME"));
			}
			// The second update saves the mapping rows, which refer to the ids read from the saved
			// detail rows.
			DataAccess.update(dataObject);
			// The probes' answers update ENDTIME in this DataObject, which the report's end writes.
			reportCache.setDataObject(dataObject);
			reportCache.setProbesToRespond(probeNames);

			// With no probe to ask, the report is triggered at once with the rows already written,
			// and no scheduler is started.
			if (probeNames.isEmpty()) {
				logger.info("[OnDemandReportInitiator]: No probe to ask for reportId and requestId : " + reportId + " , " + requestId);
				ProbeRequestFilesHandler.getInstance().triggerReport(reportId, requestId, dataObject, reportCache);
				return;
			}
			// The timeout runs from before the first request, so that no answer can come before it exists.
			Scheduler scheduler = new Scheduler("ODReport_" + reportId + "_" + requestId, () -> timeOut(reportId, requestId, reportCache), timeoutMillis);
			util.addSchedulerToCache(scheduler);
			scheduler.start();

			// One message per probe, each carrying its own PROBEREQUESTID so that an answer can be
			// matched to its detail row.
			for (Row detailRow : detailRows) {
				Map<String, Object> request = new HashMap<>();
				request.put("REQUESTID", requestId);
				request.put("PROBEREQUESTID", detailRow.getLong("PROBEREQUESTID"));
				request.put("REPORTID", reportId);
				request.put("MODULEID", queryMetaData.getModuleId());
				request.put("DATASOURCETYPE", queryMetaData.getDataSourceType());
				request.put("CRITERIA", queryMetaData.getAdvancedReportCriteria());
				ITOMEEDataTransfer.getInstance().sendData("add", request, ON_DEMAND_REQUEST, detailRow.getString("PROBENAME"), 1);
			}
			logger.info("[OnDemandReportInitiator]: Requested probes " + probeNames + " for reportId and requestId : " + reportId + " , " + requestId);
		} catch (Exception e) {
			logger.warning("OnDemand Report Generation Failed for reportId : " + reportId + " , Message : " + e.getMessage());
			logger.throwing(e);
			// Any exception, including a missing or unreadable timeout file, ends the report as
			// failed, so threads waiting on its latch are released.
			fail();
		}
	}

	/** The silent probes are logged and lose their data, and the report ends partial. */
	private void timeOut(long reportId, long requestId, OnDemandReportsCache reportCache) {
		// Synchronizing on the handler instance orders this method with any other code that locks
		// that same instance, so the check and the trigger below act on one state.
		synchronized (ProbeRequestFilesHandler.getInstance()) {
			try {
				// Nothing is left to time out once every probe has answered.
				if (reportCache.allProbesResponded()) {
					return;
				}
				reportCache.setRequestTimedOut(true);
				String name = queryMetaData.isWidgetRequest() ? NmsUtil.GetString("webclient.opm.widget") : NmsUtil.GetString("nfa.report.name");
				// Each name still in the set belongs to a probe that never answered: if A, B and C
				// were asked and only B answered, A and C are logged as timed out and dropped from
				// the data-available list.
				for (String probeName : reportCache.getProbesToRespond()) {
					reportCache.addLogEntry("ERROR", MessageFormat.format(NmsUtil.GetString("opmanager.advreports.probeTimedOut"), probeName, name));
					reportCache.removeDataAvailableProbe(probeName);
				}
				reportCache.setPartiallyGenerated(true);
				// Uses the DataObject stored by run, whose rows carry the answers that did arrive.
				ProbeRequestFilesHandler.getInstance().triggerReport(reportId, requestId, reportCache.getDataObject(), reportCache);
			} catch (Exception e) {
				logger.warning("Exception while timing out reportId and requestId : " + reportId + " , " + requestId + " , Message : " + e.getMessage());
				logger.throwing(e);
			}
		}
	}

	/** Waits for the run that generates the request, then ends the report with that run's final status. */
	private void endWith(OnDemandReportsCache running, long reportId, OnDemandReportsCache reportCache) {
		try {
			// Blocks until the other run's latch reaches zero; fail counts that latch down, so a
			// failed run releases this thread as well.
			running.getLatch().await();
			// The status is copied after the wait, so this report takes the other run's final
			// status rather than its in-progress 1.
			reportCache.setReportStatus(running.getReportStatus());
			// Releases anything waiting on this report's own latch.
			if (reportCache.getLatch() != null) {
				reportCache.getLatch().countDown();
			}
			OnDemandReportUtil.getInstance().addReportStatus(reportId, running.getReportStatus(), System.currentTimeMillis());
		} catch (Exception e) {
			logger.warning("Exception while ending reportId with the run of its request : " + reportId + " , Message : " + e.getMessage());
			logger.throwing(e);
		}
	}

	/** The report fails: status 3, its cache entry dropped and its latch released. */
	void fail() {
		OnDemandReportUtil util = OnDemandReportUtil.getInstance();
		long reportId = queryMetaData.getReportParams().reportID;
		OnDemandReportsCache reportCache = util.getReportCache(reportId);
		// The cache entry is fetched before it is removed, so its flags and latch can still be set
		// below.
		util.deleteFromCache(reportId);
		try {
			// The status record is written in its own try, so a failure here still lets the latch
			// be released below.
			util.addReportStatus(reportId, 3L, System.currentTimeMillis());
		} catch (Exception e) {
			logger.warning("Exception while failing reportId : " + reportId + " , Message : " + e.getMessage());
			logger.throwing(e);
		}
		// Null when no cache exists for the report id; then only the status record is written.
		if (reportCache != null) {
			reportCache.setReportFailed(true);
			reportCache.setReportStatus(3L);
			// Counting down wakes any thread in endWith that waits on this report.
			if (reportCache.getLatch() != null) {
				reportCache.getLatch().countDown();
			}
		}
	}

	private long getTimeoutMillis() throws Exception {
		Properties advancedReportProps = new Properties();
		try (FileInputStream stream = new FileInputStream(FileConstants.CONF_DIR + "AdvancedReport.properties")) {
			advancedReportProps.load(stream);
		}
		// A missing property defaults to 300 seconds, which gives 300000 ms. A non-numeric value
		// throws here, before status 1 is set, and run then calls fail.
		return Long.parseLong(advancedReportProps.getProperty("onDemandReportTimeoutSeconds", "300")) * 1000;
	}
}
