/*
 * Takes replies from probes for on-demand report requests, both status-only messages and lists of
 * exported data files, and ties each reply to its report through the request id. The
 * request-to-report link comes from OnDemandReportUtil's per-request cache, or on first contact
 * from a database join that also loads the PROBEREQUESTDETAILS rows into a DataObject kept in that
 * cache. Each data file must lie under the probe's unzip directory before it is bulk-loaded into a
 * report table chosen by file type, using COPY for PostgreSQL and Kingbase or a bcp command for
 * MSSQL. When a probe has sent all its files, or reports no data or an error, its end time is set
 * and it leaves the cache's waiting list. Once no probe is waiting, triggerReport writes the
 * DataObject to the database and releases the cache's latch with a final status. The per-message
 * and per-file handlers are synchronized instance methods on the singleton, so they never run
 * concurrently with each other.
 */
package com.calvodex.opmanager.server.advancedreports.ondemandreports.central;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.operations.dbutil.ITOMDBParamUtil;
import com.adventnet.me.opmanager.server.report.ReportsDataStore;
import com.adventnet.me.opmanager.server.report.ReportsLogger;
import com.adventnet.me.opmanager.server.reports.ReportsArchiverHandler;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.server.advancedreports.ondemandreports.OnDemandReportUtil;
import com.calvodex.opmanager.server.advancedreports.ondemandreports.OnDemandReportsCache;
import com.calvodex.opmanager.server.advancedreports.ondemandreports.ProbeRequestConstants;
import com.me.opmanager.extranet.utils.server.FileHandler;
import com.me.opmanager.server.util.DBDumpUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.postgresql.copy.CopyManager;
import org.postgresql.core.BaseConnection;

/**
 * Singleton reached through getInstance; its only instance state is moduleId, which only the
 * getter and setter touch, and the logger.
 */
public class ProbeRequestFilesHandler {

	private int moduleId;
	/**
	 * Created lazily inside getInstance and never reset afterwards.
	 */
	private static ProbeRequestFilesHandler instance = null;
	private ReportsLogger logger = new ReportsLogger(ProbeRequestFilesHandler.class.getName());

	public int getModuleId() {
		return moduleId;
	}

	public void setModuleId(int moduleId) {
		this.moduleId = moduleId;
	}

	private ProbeRequestFilesHandler() {
		
	}

	/**
	 * Synchronized so that two first callers cannot each build their own instance.
	 */
	public static synchronized ProbeRequestFilesHandler getInstance() {
		if (instance == null) {
			instance = new ProbeRequestFilesHandler();
		}
		return instance;
	}

	/**
	 * Turns a probe file type into the readable label used in log entries, for example
	 * "hcExtInterfaceSum" to "Power Interface Monitors". It is synchronized on the same monitor as
	 * the file handler, which calls it while already holding that lock, and Java monitors are
	 * re-entrant.
	 */
	public synchronized String monitorTypeFromFileType(String fileType) {
		String monitorType = null;
		switch (fileType) {
		case "RESPONSETIME":
			monitorType = "Response Time Or PacketLoss Monitors";
			break;
		case "InterfaceRate":
		case "InterfaceSum":
			monitorType = "Interface Monitors";
			break;
		case "hcExtInterfaceRate":
		case "hcExtInterfaceSum":
			monitorType = "Power Interface Monitors";
			break;
		case "Perf95th":
			monitorType = "Performance 95th Percentile Monitors";
			break;
		case "Interface95th":
			monitorType = "Interface 95th Percentile Monitors";
			break;
		case "hcExtInterface95th":
			monitorType = "Power Interface 95th Percentile Monitors";
			break;
		case "Availability":
			monitorType = "Availability Monitors";
			break;
		case "Performance":
			monitorType = "Performance Monitors";
			break;
		case "PerformanceForTimeStamp":
			monitorType = "Stasdata Monitors";
			break;
		case "InterfaceRateForTimeStamp":
		case "InterfaceSumForTimeStamp":
			monitorType = "Interface Trend Monitors";
			break;
		case "hcExtInterfaceRateForTimeStamp":
		case "hcExtInterfaceSumForTimeStamp":
			monitorType = "Interface Ext Trend Monitors";
			break;
		case "InterfaceSumForCPReports":
		case "PerformanceForCPReports":
			monitorType = "Capacity Planning Monitors";
			break;
		case "PerformanceForVOIPJITTERSD":
			monitorType = "VOIP Jitter SD Monitors";
			break;
		case "PerformanceForVOIPJITTERDS":
			monitorType = "VOIP Jitter DS Monitors";
			break;
		case "PerformanceForVOIPJITTER":
			monitorType = "VOIP Jitter Monitors";
			break;
		case "PerformanceForRTT":
			monitorType = "RTT Monitors";
			break;
		case "PerformanceForTOTALSTATS":
			monitorType = "Totalstats Monitors";
			break;
		case "PerformanceForProcess":
			monitorType = "Process Monitors";
			break;
		case "VOIPJitterErrors":
			monitorType = "VOIP Jitter Errors Monitors";
			break;
		case "Errors":
			monitorType = "Errors Monitors";
			break;
		case "ForecastData":
			monitorType = "Forecat Monitors";
			break;
		default:
			logger.warning("[ProbeRequestFilesHandler]:: Unknown file type received from Probe, Monitor type cannot be determined, File Type : "+fileType);
			break;
		}
		// For an unknown type the raw file type becomes the label, so callers never get null for a
		// non-null input.
		monitorType = monitorType!=null ? monitorType : fileType;
		return monitorType;
	}

	/**
	 * Each element is turned into JSON through its toString form. A null list is ignored. A parse
	 * failure here happens outside the handler's try block, so it ends the loop and reaches the
	 * caller, and later elements are skipped.
	 */
	public void processMessageMapFromProbe(List messageMapList) {
		if(messageMapList != null) {
			Iterator messageMapIterator = messageMapList.iterator();
			while (messageMapIterator.hasNext()) {
				JSONObject map= new JSONObject(messageMapIterator.next().toString());
				processMessageMapFromProbe(map);
			}
		}
	}
	
	/**
	 * Handles a status-only message. It expects REQUESTID, PROBEREQUESTID, STATUSCODE, PROBENAME
	 * and DATATYPE. A missing key or a number that does not parse falls into the catch below,
	 * which only logs, so that probe stays pending.
	 */
	private synchronized void processMessageMapFromProbe(JSONObject messageMap) {
		long reportId = -1; 
		long requestId = -1;
		OnDemandReportsCache reportCache = null;
		OnDemandReportUtil instance = OnDemandReportUtil.getInstance();
		try {
			requestId = Long.parseLong(messageMap.get("REQUESTID").toString());
			long probeRequestId = Long.parseLong(messageMap.get("PROBEREQUESTID").toString());
			Integer statusCode = Integer.parseInt(messageMap.get("STATUSCODE").toString());
			String probeName = messageMap.get("PROBENAME").toString();
			
			// A result of -1 means the cache has no report id for this request yet, so the mapping
			// must come from the database.
			reportId = instance.getReportIdForRequestId(requestId);
			DataObject dataObject = null;
			// First contact with this request: the joined rows are loaded once and stored in the
			// cache. Later replies then change this same DataObject, and it is what triggerReport
			// finally writes. If the row linking request to report is missing, the request or
			// report no longer exists and the message is dropped.
			if(reportId == -1) {
				dataObject = getDataObject(requestId);
				Row row = dataObject.getRow("REPORTTOREQUESTMAPPING");
				if(row == null) {
					logger.info("[ProbeRequestFileHandler]: Dropping messageMap for ReportId and RequestId , as the request is dropped midway or report is deleted probably  "+reportId + " :: "+requestId);
					return;
				}
				reportId = Long.parseLong(row.get("REPORTID").toString());
				reportCache = instance.getReportCacheForRequestId(requestId);
				reportCache.setDataObject(dataObject);
				reportCache.setDataType(messageMap.get("DATATYPE").toString());
				instance.setReportIdForRequestId(requestId, reportId);
			}
			else {
				reportCache = instance.getReportCacheForRequestId(requestId);
				reportCache.setDataType(messageMap.get("DATATYPE").toString());
				// The cache can hold a report id without a DataObject, so the rows are queried
				// again rather than left null for updateEndTime.
				dataObject = reportCache.getDataObject();
				if(dataObject == null) {
					dataObject = getDataObject(requestId);
				}
			}
			String message = null;
			// A report id with no entry in ReportsDataStore is treated as a widget, which only
			// changes the noun placed in the user message.
			boolean isWidget = ReportsDataStore.getInstance().getReportsData(reportId) == null;
			String name = isWidget ? NmsUtil.GetString(
					"webclient.opm.widget") : NmsUtil.GetString("nfa.report.name");
			// Only the no-data and error codes are acted on. Any other code returns before the end
			// time or the waiting list is touched, so the probe is still treated as pending.
			if(statusCode.equals(ProbeRequestConstants.NO_DATA_IN_PROBE)) {
				logger.info("[ProbeRequestFileHandler]: No Data in Probe for OnDemand Report RequestId and ReportId and probeName "+ requestId + " :: " + reportId + " :: "+probeName);
				message = MessageFormat.format(NmsUtil.GetString(
						"opmanager.odreports.noDataInProbe"),probeName,name);
			}
			else if(statusCode.equals(ProbeRequestConstants.ERROR_IN_PROBE)) {
				// An erroring probe is also removed from the probes counted as having data, on top
				// of the waiting-list removal that both cases share below.
				reportCache.removeDataAvailableProbe(probeName);
				message = MessageFormat.format(NmsUtil.GetString(
						"opmanager.odreports.errorInProbe"),probeName,name);
				logger.info("[ProbeRequestFileHandler]: Error occurred in Probe for OnDemand Report RequestId and ReportId and probeName "+ requestId + " :: " + reportId + " :: "+probeName);
			}
			else {
				logger.info("[ProbeRequestFileHandler]: Irrelavant Status code received in Message Map. Ignoring the message map or OnDemand Report RequestId and ReportId and probeName "+ requestId + " :: " + reportId + " :: "+probeName);
				return;
			}
			// This changes only the in-memory DataObject. The new ENDTIME reaches the database
			// when triggerReport calls DataAccess.update.
			updateEndTime(probeRequestId,dataObject);
			reportCache.removeRespondedProbe(probeName);
			logger.info("[ProbeRequestFileHandler]::: Probe "+probeName+" responded with all files, Still waiting for Probes : "+reportCache.getProbesToRespond());
			// Both the no-data and the error outcome are logged as ERROR entries in the report's
			// log.
			reportCache.addLogEntry("ERROR",message);
			// Whichever reply, message or file, removes the last waiting probe is the one that
			// triggers the report.
			boolean allProbesResponded = reportCache.allProbesResponded();
			if (allProbesResponded) {
				triggerReport( reportId,  requestId,  dataObject, reportCache);
			} else {
				logger.info("[ProbeRequestFileHandler]: Still waiting for other probes for reportId and request Id :"+ reportId + " :: "+requestId);
			}			
		}
		catch(Exception e) {
			logger.warning("Exception in processMessageMapFromProbe, Report Id: "+reportId+ " ,Request Id: "+requestId);
			logger.throwing(e);
		}
	}
	
	/**
	 * The properties carry a JSON array under ONDEMANDFILESDATA, plus regionID and DATAFILENAME
	 * for the whole batch. regionID is copied into every entry and serves as the probe name
	 * downstream. An array that fails to parse, or an entry that fails before the file handler's
	 * try block, throws to the caller and skips the remaining entries.
	 */
	public void handleProbeRequestFiles(Properties fileProperties) throws  Exception {
		JSONArray props = new JSONArray(fileProperties.getProperty("ONDEMANDFILESDATA"));
		logger.info("[ProbeRequestFileHandler] :: Received Files from Probe, Details :: "+fileProperties);
		boolean isFileDumped = false;
		Iterator propIterator =props.iterator();
		while(propIterator.hasNext()) {
			Object fileObj = propIterator.next();
			JSONObject fileProp = new JSONObject(fileObj.toString());
			fileProp.put("regionID", fileProperties.getProperty("regionID"));
			logger.info("[ProbeRequestFileHandler]: looping each Properties");
			// Only the first entry gets DATAFILENAME, so only that entry leads to a database load.
			// Later entries still count toward the probe's file total in
			// dumpFileAndGenerateReport.
			if(!isFileDumped) {
				isFileDumped = true;
				fileProp.put("DATAFILENAME", fileProperties.getProperty("DATAFILENAME"));
				logger.info("[ProbeRequestFileHandler]: First File, setting DATAFILENAME in main properties");
			}
			handleProbeRequestFile(fileProp);
			logger.info("[ProbeRequestFileHandler]: fileProperties: "+fileObj);
		}
	}

	/*
	 * Handle a file received from Probe. Dump the file to DB and trigger report if all files are received.
	 * 
	 * fileProperties - file details received from Probe
	 */
	private synchronized void handleProbeRequestFile(JSONObject fileProperties)  throws  Exception	{
		logger.fine("Started Handling File for ODReports, details :: ");
		long reportId = -1; 
		long requestId = -1;
		// FILETYPE is read before the try block, so an entry lacking it throws straight out to
		// handleProbeRequestFiles.
		String filetype = fileProperties.getString("FILETYPE");
		if(filetype != null) {
			String monitorType = monitorTypeFromFileType(filetype);
			logger.fine("[ProbeRequestFilesHandler]:: fileType : "+monitorType);
			OnDemandReportsCache reportCache = null;
			OnDemandReportUtil instance = OnDemandReportUtil.getInstance();
			try {
				// The report and DataObject are resolved the same way as in
				// processMessageMapFromProbe: from the cache when known, otherwise from the
				// database join, dropping the file when the report mapping row is gone.
				requestId = Long.parseLong(fileProperties.getString("REQUESTID"));
				reportId = instance.getReportIdForRequestId(requestId);
				DataObject dataObject = null;
				if(reportId == -1) {
					dataObject = getDataObject(requestId);
					Row row = dataObject.getRow("REPORTTOREQUESTMAPPING");
					if(row == null) {
						logger.info("[ProbeRequestFileHandler]: Dropping received Files for ReportId and RequestId , as the request is dropped midway or report is deleted probably  "+reportId + " :: "+requestId);
						return;
					}
					reportId = Long.parseLong(row.get("REPORTID").toString());
					reportCache = instance.getReportCacheForRequestId(requestId);
					reportCache.setDataObject(dataObject);
					reportCache.setDataType(fileProperties.getString("DATATYPE"));
					instance.setReportIdForRequestId(requestId, reportId);
				}
				else {
					reportCache = instance.getReportCacheForRequestId(requestId);
					reportCache.setDataType(fileProperties.getString("DATATYPE"));
					dataObject = reportCache.getDataObject();
					if(dataObject == null) {
						dataObject = getDataObject(requestId);
					}
				}
				logger.fine("reportId: "+reportId);
				// If the cache says the request has timed out, the file is not loaded. Instead the
				// probe is removed from the probes counted as having data and a late-arrival entry
				// is logged. It is not removed from the waiting list here.
				boolean isRequestTimedOut = reportCache.isRequestTimedOut();
				if(!isRequestTimedOut) {
					dumpFileAndGenerateReport(fileProperties,  reportId,  requestId,  dataObject);
				}
				else {
					String probename = fileProperties.getString("regionID");
					String message = null;
					boolean isWidget = ReportsDataStore.getInstance().getReportsData(reportId) == null;
					String name = isWidget ? NmsUtil.GetString("webclient.opm.widget") : NmsUtil.GetString("nfa.report.name");
					message = MessageFormat.format(NmsUtil.GetString(
							"opmanager.advreports.fileArrivedLate"), monitorType,probename,name);
					// Generation type 3 gets the scheduled-reports label put in front of its
					// messages, here and in both catch blocks.
					if(reportCache.getGenerationType() == 3) {
						message = NmsUtil.GetString(
								"webclient.module.pii.scheduledReports") + " - "+ message;
					}
					reportCache.removeDataAvailableProbe(probename);
					reportCache.addLogEntry("ERROR", message);
					logger.info("[ProbeRequestFileHandler]: Scheduler already started for this report and request, Hence dropping the received file "+reportId + " :: "+requestId);
				}
			}
			catch(Exception e) {
				// Any failure, including one thrown from dumpFileAndGenerateReport, is logged. A
				// user-facing entry is added only if the cache had been obtained before the
				// failure.
				logger.warning("Exeption in handleProbeRequestFile , Message : "+e.getMessage());
				logger.throwing(e);
				String message = MessageFormat.format(NmsUtil.GetString(
						"opmanager.advreports.filereceivedNotDumped"), monitorType);
				if(reportCache != null && reportCache.getGenerationType() == 3) {
					message = NmsUtil.GetString(
							"webclient.module.pii.scheduledReports") + " - "+ message;
				}
				if(reportCache != null) {
					reportCache.addLogEntry("ERROR", message);
				}
			}
		}
	}

	//Get table name for the fileType
	public String getTableNameFromFileType(String fileType, long reportId, long requestId) {
		// The table is chosen in three steps. First, an override table already stored in the cache
		// for this file type is used. Otherwise the fixed mapping below applies. Finally, a new
		// temp archive table is created if the chosen table is over its row limit for the request.
		// With no cache the result is null, and the caller then passes null to the loader.
		String tableName = null;
		OnDemandReportsCache reportCache = OnDemandReportUtil.getInstance().getReportCacheForRequestId(requestId);
		if(reportCache != null) {
			//Check if a temp archive table already created for that filetype
			if(reportCache.getTableNameForType(fileType) != null) {
				return reportCache.getTableNameForType(fileType);
			}
			// Several types share one table; for example "InterfaceSumForCPReports" and
			// "PerformanceForCPReports" both go to STATSDATAFORCPREPORTS. An unknown type leaves
			// tableName null, and that null is still passed on to the row-limit check below.
			switch (fileType) {
			case "Performance":
			case "PerformanceForVOIP":
			case "RESPONSETIME":
				tableName = "STATSDATAFORREPORTS";
				break;
			case "Availability":
				tableName = "AVAILDATAFORREPORTS";
				break;
			case "InterfaceRate":
				tableName = "INTFRATEDATAFORREPORTS";
				break;
			case "InterfaceSum":
				tableName = "INTFSUMDATAFORREPORTS";
				break;
			case "Interface95th":
				tableName = "INTF95THDATAFORREPORTS";
				break;
			case "Perf95th":
				tableName = "STATSDATAFORNINETYFIFTHREPORTS";
				break;
			case "hcExtInterfaceRate":
				tableName = "INTFHCEXTRATEDATAFORREPORTS";
				break;
			case "hcExtInterfaceSum":
				tableName = "INTFHCEXTSUMDATAFORREPORTS";
				break;
			case "hcExtInterface95th":
				tableName = "INTFHCEXT95THDATAFORREPORTS";
				break;
			case "PerformanceForVOIPTS":
			case "PerformanceForTimeStamp":
				tableName = "STATSDATAFORTIMESTAMPREPORTS";
				break;
			case "InterfaceRateForTimeStamp":
				tableName = "INTFRATEDATAFORTIMESTAMPREPORTS";
				break;
			case "InterfaceSumForTimeStamp":
				tableName = "INTFSUMDATAFORTIMESTAMPREPORTS";
				break;
			case "hcExtInterfaceRateForTimeStamp":
				tableName = "INTFHCEXTRATEDATAFORTIMESTAMPREPORTS";
				break;
			case "hcExtInterfaceSumForTimeStamp":
				tableName = "INTFHCEXTSUMDATAFORTIMESTAMPREPORTS";
				break;
			case "InterfaceSumForCPReports":
				tableName = "STATSDATAFORCPREPORTS";
				break;
			case "PerformanceForCPReports":
				tableName = "STATSDATAFORCPREPORTS";
				break;
			case "PerformanceForVOIPJITTERSD":
				tableName = "VOIPJitterSDForReports";
				break;
			case "PerformanceForVOIPJITTERDS":
				tableName = "VOIPJitterDSForReports";
				break;
			case "voipJitterSD":
			case "PerformanceForVOIPJITTER":
				tableName = "VOIPJitterForReports";
				break;
			case "PerformanceForRTT":
				tableName = "RoundTripTimeForReports";
				break;
			case "totalStatsTable":
			case "PerformanceForTOTALSTATS":
				tableName = "TotalStatisticsForReports";
				break;
			case "PerformanceForProcess":
				tableName = "ProcessStatisticsForReports";
				break;
			case "VOIPJitterErrors":
				tableName = "VOIPJitterErrorsForReports";
				break;
			case "Errors":
				tableName = "ErrorsForReports";
				break;
			case "ForecastData":
				tableName = "FORECASTDATAFORREPORT";
				break;
			default:
				logger.warning("[ProbeRequestFilesHandler]:: Unknown file type received from Probe, Table name cannot be determined, File Type : "+fileType);
				break;
			}
			// When the limit is exceeded, the new table is stored for this file type, so the early
			// return above sends later files of the same type straight to it.
			boolean maxRowsPerTableExceeded = OnDemandReportUtil.getInstance().isMaxRowsPerTableExceeded(tableName,requestId);
			//create one more temp archive table, if max rows exceeded for the table
			if(maxRowsPerTableExceeded) {
				tableName = OnDemandReportUtil.getInstance().createNewTempArchiveTable(tableName);
				reportCache.setTableNameForType(fileType, tableName);
			}
		}else {
			logger.warning("[ProbeRequestFilesHandler]:: Report Cache is not available for ReportId and RequestId during table name checks - table name returned as null:"+reportId + " :: "+requestId );
		}

		return tableName;
	}

	//Update temp archive table name to widget cache table
	private void updateTableNameToWidgetCache(String dataType,String fileType, Long reportID) {
		// Acts only for widgets, meaning reports with no ReportsDataStore entry. It registers the
		// archive source table matching the data granularity and file type against the report id,
		// for example DAILY with "Perf95th" gives "STATSDATA_DAILY". A data type other than HOURLY
		// or DAILY does nothing and logs nothing.
		if(dataType != null && fileType != null && reportID != null) {
			boolean isWidget = ReportsDataStore.getInstance().getReportsData(reportID) == null;
			if(!isWidget) {
				return;
			}
			logger.fine("[ProbeRequestFileHandler] :: Updating tableName to widget cache ReportId: "+reportID + " ,fileType: "+fileType + " , dataType: " + dataType);
			ReportsArchiverHandler handler = ReportsArchiverHandler.getInstance();
			switch(dataType) {
			case "HOURLY":
				switch (fileType) {
				case "Availability":
					handler.addTableNameVsWidgetID("ElementAvailabilityHourly", reportID);
					break;
				case "Performance":
				case "RESPONSETIME":
				case "Perf95th":
					handler.addTableNameVsWidgetID("STATSDATA_HOURLY", reportID);
					break;
				case "InterfaceRate":
				case "InterfaceSum":
				case "Interface95th":
					handler.addTableNameVsWidgetID("IfHCHourly", reportID);
					break;
				case "hcExtInterfaceRate":
				case "hcExtInterfaceSum":
				case "hcExtInterface95th":
					handler.addTableNameVsWidgetID("IfHCExtHourly", reportID);
					break;
				default:
					logger.warning("[ProbeRequestFileHandler]:: Unknown file type received from Probe, Table name cannot be updated to hourly archive widget cache, File Type : "+fileType);
					break;
				}
				break;
			case "DAILY":
				switch (fileType) {
				case "Availability":
					handler.addTableNameVsWidgetID("ElementAvailabilityDaily", reportID);
					break;
				case "Performance":
				case "RESPONSETIME":
				case "Perf95th":
					handler.addTableNameVsWidgetID("STATSDATA_DAILY", reportID);
					break;
				case "InterfaceRate":
				case "InterfaceSum":
				case "Interface95th":
					handler.addTableNameVsWidgetID("IfHCDaily", reportID);
					break;
				case "hcExtInterfaceRate":
				case "hcExtInterfaceSum":
				case "hcExtInterface95th":
					handler.addTableNameVsWidgetID("IfHCExtDaily", reportID);
					break;
				default:
					logger.warning("[ProbeRequestFileHandler]:: Unknown file type received from Probe, Table name cannot be updated to daily archive widget cache, File Type : "+fileType);
					break;
				}
				break;
			}
		}else {
			logger.warning("[ProbeRequestFileHandler] ::  Invalid params, cannot update tableName to widget cache ReportId: "+reportID + " ,fileType: "+fileType + " , dataType: " + dataType);
		}
	}

	/*
	 * Dumping file to DB
	 * And Trigger report generation when all the files are received 
	 */
	public void dumpFileAndGenerateReport(JSONObject fileProperties, long reportId, long requestId, DataObject dataObject) throws  Exception {
		String dataFileName = null;
		String tableName = null;
		// Reads FILETYPE, PROBEREQUESTID, REQUESTID, REMAININGFILES and TOTALFILES, and
		// DATAFILENAME when present. The cache is fetched by request id; the report id passed in
		// is used only for the table lookup, the widget cache and triggering.
		String filetype = fileProperties.getString("FILETYPE");
		if(filetype != null) {
			String monitorType = monitorTypeFromFileType(filetype);
			String probeName = fileProperties.getString("regionID");
			OnDemandReportsCache reportCache = OnDemandReportUtil.getInstance().getReportCacheForRequestId(requestId);
			try {
				// The counter is bumped before any parsing or dumping. A file entry that later
				// fails still counts toward TOTALFILES, and the report is marked partially
				// generated. A file that fails to load still ends its probe when it is the last.
				reportCache.incrementFilesReceivedPerProbe(probeName);
				// A load failure is held here instead of thrown at once, so the completion check
				// below still runs for this file. This lets the probe finish and the report
				// trigger; the failure is thrown afterwards into the catch, which logs it.
				Exception dumpFailure = null;
				long proberequestid = Long.parseLong(fileProperties.getString("PROBEREQUESTID"));
				long requestid = Long.parseLong(fileProperties.get("REQUESTID").toString());
				int remainingFiles = Integer.parseInt(fileProperties.getString("REMAININGFILES"));
				int totalFiles = Integer.parseInt(fileProperties.getString("TOTALFILES"));
				// Entries without DATAFILENAME only advance the probe's file count.
				if(fileProperties.has("DATAFILENAME"))
				{
					dataFileName = fileProperties.getString("DATAFILENAME");
					tableName = getTableNameFromFileType(filetype, reportId,requestId);
					try {
						dumpProbeRequestFilesToDB(dataFileName, tableName, probeName); 
						// The widget cache is updated only after a load that did not throw. A load
						// of zero rows still counts as success here.
						updateTableNameToWidgetCache(reportCache.getDataType(),filetype,reportId);
					} catch (Exception e) {
						reportCache.setPartiallyGenerated(true);
						dumpFailure = e;
					}
				}
				// A probe is complete once its received count equals the TOTALFILES sent with this
				// entry. For example, with TOTALFILES 3 the third entry from that probe reaches 3
				// and completes it. REMAININGFILES is only logged.
				if(reportCache.getFilesReceivedPerProbe(probeName) == totalFiles) {
					updateEndTime(proberequestid,dataObject);
					reportCache.removeRespondedProbe(probeName);
					logger.info("[ProbeRequestFileHandler]:: Probe "+probeName+" responded with all files, Still waiting for Probes : "+reportCache.getProbesToRespond());
					boolean allProbesResponded = reportCache.allProbesResponded();
					if(allProbesResponded) {
						triggerReport( reportId,  requestId,  dataObject, reportCache);
					}
					else {
						logger.info("[ProbeRequestFileHandler]:: Still waiting for other probes for reportId and request Id :"+ reportId + " :: "+requestId);
					}
					
				}else {
					logger.info("[ProbeRequestFileHandler]: Still "+ remainingFiles+" files are yet to be received for the Request Id and ProbeRequestId and probe Name: "+ requestid +"::"+proberequestid + "::" +probeName);
					logger.info("[ProbeRequestFileHandler]: Total Files Received for Probe : " + probeName + " are : "+ reportCache.getFilesReceivedPerProbe(probeName));
				}
				// Thrown only after the completion step has run.
				if(dumpFailure != null) {
					throw dumpFailure;
				}
			}catch(Exception e) {
				// Any parse error or deferred load failure ends up here. It adds a user log entry
				// and marks the report as partially generated.
				logger.warning("[ProbeRequestFileHandler] ::: Failed to dump file , File Name : "+dataFileName+"  , Message : "+e.getMessage());
				logger.throwing(e);
				String message = MessageFormat.format(NmsUtil.GetString(
						"opmanager.advreports.filereceivedNotDumped"), monitorType);
				if(reportCache.getGenerationType() == 3) {
					message = NmsUtil.GetString(
							"webclient.module.pii.scheduledReports") + " - "+ message;
				}
				reportCache.addLogEntry("ERROR", message);
				reportCache.setPartiallyGenerated(true);
			}
		}
	}

	/**
	 * Steps run in this order: the report's scheduler entry is removed, the DataObject with its
	 * end times is written, and the archiver marks the request complete. Only then is a final
	 * status set and the latch released. If there is no latch, no status is set or recorded.
	 */
	public void triggerReport(long reportId, long requestId, DataObject dataObject, OnDemandReportsCache reportCache) throws  Exception {
		OnDemandReportUtil instance = OnDemandReportUtil.getInstance();
		instance.removeScheduler(reportId, requestId);
		DataAccess.update(dataObject);
		ReportsArchiverHandler.getInstance().markRequestComplete(requestId);
		CountDownLatch latch = reportCache.getLatch();
		if(latch != null) {
			// 2 is the default. Partial generation takes priority over failure, so a report that
			// is both partial and failed ends with 4.
			long repFinalStatus = 2L;	
			//If report is generated partially, set report status as partially generated 
			if(reportCache.isPartiallyGenerated()) {
				repFinalStatus = 4L;
			}
			//If report is failed, set report status as failure
			else if(reportCache.isReportFailed()) {
				repFinalStatus = 3L;
			}	
			// The status is stored before countDown so that a thread waiting on the latch reads
			// the final value, and the same status is then recorded with the current time.
			reportCache.setReportStatus(repFinalStatus);
	    	latch.countDown(); 
	    	instance.addReportStatus(reportId,repFinalStatus,System.currentTimeMillis());

		} 

	}
	/*
	 * Dump file into the given table
	 * 
	 * Return Boolean - true if any rows were loaded
	 */
	public boolean dumpProbeRequestFilesToDB(String dataFileName, String tableName, String probeName) throws  Exception
	{	
		// Both paths are resolved to their canonical form, which removes ".." parts and links. The
		// file must then lie under archivedata/unzip/<probeName>. The separator added to the
		// directory path stops a sibling such as unzip/probeA2 from matching unzip/probeA.
		String unZipDir = FileHandler.getFilePath("archivedata"+File.separator+"unzip"+File.separator+probeName);
		FileHandler unZipHandler = new FileHandler(unZipDir);
		String canonicalDestinationDirPath = unZipHandler.getCanonicalPath();
		File dataFile = new File(dataFileName);
		String canonicalDestinationfilePath = dataFile.getCanonicalPath();
		if (!canonicalDestinationfilePath.startsWith(canonicalDestinationDirPath + File.separator)) {
			logger.info("[ProbeRequestFileHandler]: LFI in File from Probe, Not Dumping into DB. FilePath :: "+canonicalDestinationfilePath);
			logger.info("[ProbeRequestFileHandler]: Dir Path :: "+canonicalDestinationDirPath);
			throw new Exception("Local File Inclusion In The File Received From Probe");
		}
		int rowsUpdated = 0;
		// The loader follows the configured database type. If none of the three matches, nothing
		// is loaded and false is returned, just as for a load that copied zero rows.
		if( ITOMDBParamUtil.getInstance().isPgSQL()) {
			rowsUpdated = loadPGSQLArchive(dataFileName, tableName);
		}else if (ITOMDBParamUtil.getInstance().isMSSQL()) {
			rowsUpdated = loadMSSQLArchive(dataFileName,tableName);
		}else if(ITOMDBParamUtil.getInstance().isKingbase()) {
			rowsUpdated = loadKingbaseArchive(dataFileName,tableName);
		}
		logger.fine("File dumped for Probe : "+ probeName+ " File Name : "+dataFileName+", Rows Updated : "+rowsUpdated);
		return rowsUpdated != 0;
	}

	//	Dump File to PostgreSQL using Copy Manager
	private int loadPGSQLArchive(String dataFileName, String tableName) throws Exception {	    
		// Streams the file into the table with PostgreSQL COPY FROM STDIN on a pooled connection
		// cast to the driver's BaseConnection. The long row count that copyIn returns is narrowed
		// to int.
		FileInputStream filestream =  null;
		try {
			filestream = new FileInputStream(dataFileName);
			CopyManager cm = new CopyManager((BaseConnection)ConnectionPool.getInstance().getConnection());
			return (int) cm.copyIn("COPY " + tableName +" FROM STDIN",filestream);
		}catch(Exception e) {
			logger.warning("Exception in loadPGSQLArchive, dumpFailed , Message : "+e.getMessage());
			logger.throwing(e);
			// The failure is logged here and then rethrown, so dumpFileAndGenerateReport can mark
			// the report as partially generated.
			throw e;
		}finally {
			if(filestream != null) {
				try {
					filestream.close();
				} catch(IOException se) {
					se.printStackTrace();
					throw se;
				}
			}
		}
	}
	
	/**
	 * Works like loadPGSQLArchive, but uses the Kingbase driver's CopyManager and BaseConnection.
	 */
	private int loadKingbaseArchive(String dataFileName, String tableName) throws Exception {
	    FileInputStream filestream =  null;
	    try {
	      filestream = new FileInputStream(dataFileName);
	      com.kingbase8.copy.CopyManager cm = new com.kingbase8.copy.CopyManager((com.kingbase8.core.BaseConnection)ConnectionPool.getInstance().getConnection());
	      return (int)cm.copyIn("COPY " + tableName + " FROM STDIN", filestream);
	    } catch (Exception e) {
	      logger.warning("Exception in loadKingbaseArchive, dumpFailed , Message : " + e.getMessage());
	      logger.throwing(e);
	      throw e;
	    } finally {
	      if (filestream != null)
	        try {
	          filestream.close();
	        } catch (IOException se) {
	          se.printStackTrace();
	          throw se;
	        }  
	    } 
	  }

	//	Dump file to mssql using bcp command util
	private int loadMSSQLArchive(String dataFileName,String tableName) throws Exception {
		// Runs the bcp command list built by DBDumpUtil and scans its standard output. The row
		// count comes from the last line matching "N rows copied", so "1500 rows copied." gives
		// 1500; if no line matches, the count stays 0.
		int rowsUpdated = 0;
		BufferedReader in = null;
		List<String> cmdList = DBDumpUtil.getInstance().getBCPCommand(dataFileName, tableName);
		ProcessBuilder processBuilder = new ProcessBuilder(cmdList);
		Process p = processBuilder.start(); 
		try {		    						
			in = new BufferedReader(new InputStreamReader(p.getInputStream())); 
			String c;
			Pattern pattern = Pattern.compile("([\\d]+) rows copied");
			while ((c = in.readLine()) != null) { 
				logger.fine(c + System.getProperty("line.separator")); 
				// On the first line containing "Error =", the rest of the output is logged and the
				// load fails with an exception.
				if(c.contains("Error =")) {
					while ((c = in.readLine()) != null) { 
						logger.warning("Error in loadMSSQLArchive, Message : "+c);
					}
					throw new Exception("Dump Failed : Bcp Encountered error Strings , Message : "+c);
				}
				Matcher m = pattern.matcher(c);
				if(m.find())
					rowsUpdated = Integer.parseInt(m.group(1));
			} 
		} catch (IOException ioex) { 
			ioex.printStackTrace(); 
			throw ioex;
		}
		finally {
			if (in != null) try { 
				in.close(); 
			}catch (Exception ee) {
				ee.printStackTrace();
			}
			// The bcp process is destroyed in every case, including after an error line or a read
			// failure.
			if(p != null) {
				p.destroy();
			}
		}
		return rowsUpdated;
	}

	/**
	 * Builds one DataObject for the request. PROBEREQUESTDETAILS rows are joined to
	 * REQUESTTOPROBEMAPPING on probe request id, limited to this request id, and then joined to
	 * REPORTTOREQUESTMAPPING on request id. All columns of the three tables are selected. Callers
	 * read a missing REPORTTOREQUESTMAPPING row as a dropped request or deleted report.
	 */
	private DataObject getDataObject(long requestId) throws  Exception {
		SelectQuery query= new SelectQueryImpl(new Table("PROBEREQUESTDETAILS"));
		Criteria joinCriteria = new Criteria(new Column("PROBEREQUESTDETAILS","PROBEREQUESTID"),new Column("REQUESTTOPROBEMAPPING","PROBEREQUESTID"), QueryConstants.EQUAL);
		joinCriteria = joinCriteria.and(new Criteria(new Column("REQUESTTOPROBEMAPPING","REQUESTID"),requestId,QueryConstants.EQUAL));
		Join join = new Join("PROBEREQUESTDETAILS","REQUESTTOPROBEMAPPING",joinCriteria,2);			
		query.addJoin(join);
		Criteria joinCritera2 = new Criteria(new Column("REQUESTTOPROBEMAPPING","REQUESTID"),new Column("REPORTTOREQUESTMAPPING","REQUESTID"), QueryConstants.EQUAL);
		Join join2 = new Join("REQUESTTOPROBEMAPPING","REPORTTOREQUESTMAPPING",joinCritera2,2);			
		query.addJoin(join2);
		query.addSelectColumn(new Column("PROBEREQUESTDETAILS","*"));
		query.addSelectColumn(new Column("REQUESTTOPROBEMAPPING","*"));
		query.addSelectColumn(new Column("REPORTTOREQUESTMAPPING","*"));
		return DataAccess.get(query);
	}

	/**
	 * Sets ENDTIME to the current time on the in-memory PROBEREQUESTDETAILS row for this probe
	 * request. If no such row is in the object, row.set throws, and the caller's catch handles it.
	 */
	private void updateEndTime(long probeRequestId, DataObject dataObject) throws  Exception {
		Criteria criteria = new Criteria(new Column("PROBEREQUESTDETAILS","PROBEREQUESTID"),probeRequestId,QueryConstants.EQUAL);
		Row row = dataObject.getRow("PROBEREQUESTDETAILS", criteria);
		row.set("ENDTIME", System.currentTimeMillis());
		dataObject.updateRow(row);
	}

	/**
	 * Writes ENDTIME straight to the database with an update query, instead of through a
	 * DataObject that is saved later.
	 */
	@SuppressWarnings("unused")
	private void updateEndTimeInProbeRequestDetails(long probeRequestId) throws  Exception {
		UpdateQuery updateQuery = new UpdateQueryImpl("PROBEREQUESTDETAILS");
		updateQuery.setUpdateColumn("ENDTIME", System.currentTimeMillis());	
		updateQuery.setCriteria(new Criteria(new Column("PROBEREQUESTDETAILS","PROBEREQUESTID"),probeRequestId,QueryConstants.EQUAL));
		DataAccess.update(updateQuery);	
	}

	/**
	 * Returns true when no PROBEREQUESTDETAILS row in the object still has ENDTIME equal to -1,
	 * which is the value used here to mean a probe has not responded.
	 */
	@SuppressWarnings("unused")
	private boolean checkIfAllProbesResponded(DataObject dataObject) throws  Exception {
		Criteria criteria = new Criteria(new Column("PROBEREQUESTDETAILS","ENDTIME"), -1, QueryConstants.EQUAL);
		Iterator<?> rows= dataObject.getRows("PROBEREQUESTDETAILS", criteria);
		if(rows.hasNext()) {
			//Some probe has not yet responded
			return false;
		}
		return true;
	}
}
