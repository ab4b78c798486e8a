/*
 * Holds the mutable state of one on-demand report run, shared by the initiator thread, the timeout
 * scheduler and any thread waiting in endWith. The status, the latch and the flags carry the
 * outcome to those waiters. The set of probes yet to respond empties as probes answer, and
 * allProbesResponded reports whether it is empty. Concurrent collections and volatile fields hold
 * the parts that these threads write.
 */
package com.calvodex.opmanager.server.advancedreports.ondemandreports;

import com.adventnet.persistence.DataObject;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

/**
 * The state of one on-demand report run.
 */
public class OnDemandReportsCache {

	private final long reportId;

	private Long reportTypeId;

	private final int generationType;

	private String sessionId;

	/**
	 * Volatile so that a waiter in endWith sees the status set by the run it waited on;
	 * OnDemandReportInitiator uses 1 for in progress and 3 for failed.
	 */
	private volatile long reportStatus;

	/**
	 * May be null, and callers check for null before waiting on it or counting it down.
	 */
	private final CountDownLatch latch;

	/** The archiver's own list of probes whose data is held, shared with it. */
	private List<String> dataAvailableProbes;

	/**
	 * Set by the initiator after the detail and mapping rows are saved, and read by timeOut to
	 * trigger the report.
	 */
	private DataObject dataObject;

	private String dataType;

	/**
	 * A set, so a probe name given twice counts once here and a single removal clears it.
	 */
	private final Set<String> probesToRespond = ConcurrentHashMap.newKeySet();

	private final Map<String, String> tableNameForType = new ConcurrentHashMap<>();

	private final Map<String, Integer> filesReceivedPerProbe = new ConcurrentHashMap<>();

	/**
	 * Read by other threads after the run: timeOut sets requestTimedOut and partiallyGenerated,
	 * and fail sets reportFailed.
	 */
	private volatile boolean requestTimedOut, partiallyGenerated, reportFailed;

	public OnDemandReportsCache(long reportId, int generationType, String sessionId, long reportStatus, CountDownLatch latch) {
		this.reportId = reportId;
		this.generationType = generationType;
		this.sessionId = sessionId;
		this.reportStatus = reportStatus;
		this.latch = latch;
	}

	public void setReportTypeId(Long reportTypeId) {
		this.reportTypeId = reportTypeId;
	}

	public int getGenerationType() {
		return generationType;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public long getReportStatus() {
		return reportStatus;
	}

	public void setReportStatus(long reportStatus) {
		this.reportStatus = reportStatus;
	}

	public CountDownLatch getLatch() {
		return latch;
	}

	public List<String> getDataAvailableProbes() {
		return dataAvailableProbes;
	}

	public void setDataAvailableProbes(List<String> dataAvailableProbes) {
		this.dataAvailableProbes = dataAvailableProbes;
	}

	/**
	 * The list is set from outside, and until it is set a removal does nothing.
	 */
	public void removeDataAvailableProbe(String probeName) {
		if (dataAvailableProbes != null) {
			dataAvailableProbes.remove(probeName);
		}
	}

	public DataObject getDataObject() {
		return dataObject;
	}

	public void setDataObject(DataObject dataObject) {
		this.dataObject = dataObject;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public Set<String> getProbesToRespond() {
		return probesToRespond;
	}

	/**
	 * Adds rather than replaces, so names from an earlier call stay in the set.
	 */
	public void setProbesToRespond(List<String> probeNames) {
		probesToRespond.addAll(probeNames);
	}

	public void removeRespondedProbe(String probeName) {
		probesToRespond.remove(probeName);
	}

	/**
	 * Also true before setProbesToRespond is first called, since the set starts empty.
	 */
	public boolean allProbesResponded() {
		return probesToRespond.isEmpty();
	}

	/** Adds an entry of the given type to the report's log. */
	public void addLogEntry(String type, String message) {
		// reportTypeId stays null unless setReportTypeId was called, and it is passed to the log
		// handler as it is.
		ReportsLogHandler.getInstance().addLogEntry(reportId, reportTypeId, message, type);
	}

	public boolean isRequestTimedOut() {
		return requestTimedOut;
	}

	public void setRequestTimedOut(boolean requestTimedOut) {
		this.requestTimedOut = requestTimedOut;
	}

	/** The overflow table that files of this type go to, or null. */
	public String getTableNameForType(String fileType) {
		return tableNameForType.get(fileType);
	}

	public void setTableNameForType(String fileType, String tableName) {
		tableNameForType.put(fileType, tableName);
	}

	public void incrementFilesReceivedPerProbe(String probeName) {
		// merge starts an unseen probe at 1 and adds 1 on each later call, so three files from one
		// probe give 3; getFilesReceivedPerProbe returns 0 for a probe that sent nothing.
		filesReceivedPerProbe.merge(probeName, 1, Integer::sum);
	}

	public int getFilesReceivedPerProbe(String probeName) {
		return filesReceivedPerProbe.getOrDefault(probeName, 0);
	}

	public boolean isPartiallyGenerated() {
		return partiallyGenerated;
	}

	public void setPartiallyGenerated(boolean partiallyGenerated) {
		this.partiallyGenerated = partiallyGenerated;
	}

	public boolean isReportFailed() {
		return reportFailed;
	}

	public void setReportFailed(boolean reportFailed) {
		this.reportFailed = reportFailed;
	}
}
