/*
 * Runs on-demand report generation and manages the in-memory, database and file state around it. A
 * lazily created singleton owns a bounded worker pool that runs OnDemandReportInitiator tasks,
 * along with maps from report or request ids to OnDemandReportsCache entries. getArchiver hands
 * each report or widget a ReportsArchiver. It serializes callers on per-id lock objects, so
 * concurrent requests for one report share one archiver, and in lite-mode central so do widget
 * associations with matching configuration. The clear*Cache methods turn configuration, business
 * view, group, category, dashboard and archive-status changes into archiver dissociation plus
 * deletion of REQUESTID rows, and defer deletion while a request is in progress. Further helpers
 * keep REPORTTOSTATUS rows, temporary archive tables listed in AdvancedReport.properties, and the
 * MOIDTEMPTABLEFORREPORTS rows.
 */
package com.calvodex.opmanager.server.advancedreports.ondemandreports;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.me.itom.framework.concurrent.ITOMThreadPoolExecutor;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.cstore.CstoreUtil;
import com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler;
import com.adventnet.me.opmanager.server.report.ReportConstants;
import com.adventnet.me.opmanager.server.report.ReportsDataStore;
import com.adventnet.me.opmanager.server.report.ReportsLogger;
import com.adventnet.me.opmanager.server.reports.CustomReportParams;
import com.adventnet.me.opmanager.server.reports.CustomReportUtil;
import com.adventnet.me.opmanager.server.reports.QueryMetaData;
import com.adventnet.me.opmanager.server.reports.ReportParams;
import com.adventnet.me.opmanager.server.reports.ReportsArchiver;
import com.adventnet.me.opmanager.server.reports.ReportsArchiverHandler;
import com.adventnet.me.opmanager.server.reports.StatsDataArchiveQueryService;
import com.adventnet.me.opmanager.server.util.OpmanagerReportCache;
import com.adventnet.me.opmanager.server.widgets.WidgetUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.server.advancedreports.AdvReportsConstants;
import com.calvodex.opmanager.server.advancedreports.AdvancedReportBuilder;
import com.calvodex.opmanager.server.advancedreports.AdvancedReportExportHelper;
import com.calvodex.opmanager.server.advancedreports.AdvancedReportsUtil;
import com.calvodex.server.pns.PNSProvider;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.itomee.OpmeeHandler;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class OnDemandReportUtil {

	/**
	 * Single shared instance, created on the first getInstance call and kept for the life of the
	 * class.
	 */
	private static OnDemandReportUtil util = null;

	/**
	 * Worker pool that runs report generation tasks submitted by addReportToQueue; it is built in
	 * the private constructor.
	 */
	protected ThreadPoolExecutor reportGenerationQueue = null;

	private ReportsLogger logger = new ReportsLogger(OnDemandReportUtil.class.getName());

	/**
	 * Maps a report id or widget association id to the object getArchiver synchronizes on. In
	 * lite-mode central, several association ids with the same configuration can map to one shared
	 * object, so their archiver lookups run one at a time. removeReportLock drops an entry, and
	 * the next getArchiver then creates a new one.
	 */
	private ConcurrentHashMap<Long,Object> reportIdLock = new ConcurrentHashMap<>();

	/**
	 * Maps a parent widget id to a monitor held only while getParentWidgetLockObject builds or
	 * finds the shared lock for that widget's associations.
	 */
	private ConcurrentHashMap<Long,Object> parentWidgetIdLock = new ConcurrentHashMap<>();

	/**
	 * Private, so the singleton from getInstance is the only instance and the pool is created only
	 * once.
	 */
	private OnDemandReportUtil() {
		// The backing queue holds at most 500 waiting tasks; a submission that finds it full goes
		// to the rejection handler set on the next line instead of blocking the caller.
		reportGenerationQueue = new ITOMThreadPoolExecutor("ONDEMAND_REPORTS_QUEUE", 3, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(500));

		reportGenerationQueue.setRejectedExecutionHandler(OnDemandReportRejectionHandler.getInstance());
	}

	/**
	 * <Map> Cache of Scheduler Reference with schedule name
	 */
	private Map<String, Scheduler> schedulerCache = new HashMap<>();

	private Map<Long, OnDemandScheduleCache> onDemandScheduleCacheMap = new HashMap<>();
	/**
	 * * {@code <reportId vs OnDemandReportsCache}
	 */
	private Map<Long, OnDemandReportsCache> reportCache = new HashMap<>();

	/**
	 * * {@code <requestID vs OnDemandReportsCache}
	 */
	private Map<Long, OnDemandReportsCache> requestIdCache = new HashMap<>();

	/**
	 * * {@code <requestID vs reportId}
	 */
	private Map<Long, Long> requestIdVsReportId = new HashMap<>();
	/**
	 * Add into reportCache
	 * @param reportCache
	 */
	public void addIntoReportCache(long reportId,OnDemandReportsCache reportCache){
		// Same effect as setReportCache: an existing entry for the report id is replaced, not
		// merged.
		this.reportCache.put(reportId,reportCache);
	}

	public void addIntoRequestReportCache(long requestId,OnDemandReportsCache reportCache){
		// Keyed by request id and separate from reportCache, so deleteFromCache does not touch it.
		this.requestIdCache.put(requestId,reportCache);
	}

	/**
	 * Returns the reportCache details for the given requestId
	 * @param requestId
	 * @return OnDemandReportsCache
	 */
	public OnDemandReportsCache getReportCacheForRequestId(long requestId){
		return this.requestIdCache.get(requestId);
	}

	public OnDemandReportsCache getReportCache(long reportId){
		return this.reportCache.get(reportId);
	}

	public void setReportCache(long reportId,OnDemandReportsCache reportCache){
		this.reportCache.put(reportId,reportCache);
	}

	/**
	 * * Returns the web sessionId for Report Generation
	 * @param reportId
	 */
	public String getSessionIdForReportId(long reportId){
		// Returns null when the report has no cache entry, so callers must handle a missing
		// session.
		if(reportCache.containsKey(reportId)){
			return reportCache.get(reportId).getSessionId();
		}
		return null;
	}

	/**
	 * Synchronized so that two threads making the first call together cannot each build an
	 * instance, and with it a second worker pool.
	 */
	public static synchronized OnDemandReportUtil getInstance() {
		if (util == null) {
			util = new OnDemandReportUtil();
		}
		return util;
	}

	/**
	 * * Create Date folder path for ONDEMAND REPORTS   (Ex: <2019>/<6>/<12>/
	 */
	public String getDateFolderPath(){
		String datePath = null;
		try{
			// Calendar months are zero-based, hence the +1; values are not zero-padded and the
			// path ends with a separator. For example, 12 June 2019 gives "2019/6/12/" where the
			// separator is '/'. If building the path throws, null is returned.
			Calendar cal = Calendar.getInstance();
			datePath = String.valueOf(cal.get(Calendar.YEAR))+File.separatorChar
					+ (cal.get(Calendar.MONTH)+1)+File.separatorChar
					+ cal.get(Calendar.DAY_OF_MONTH)+File.separatorChar ;


		}catch (Exception e){
			logger.warning("Exception in creating Date folder path for ONDEMAND REPORTS, Message : "+e.getMessage());
			logger.throwing(e);
		}
		return datePath;
	}

	/**
	 * * Adds onDemand scheduler to cachr
	 *
	 * @param scheduler
	 */
	public void addSchedulerToCache(Scheduler scheduler) {
		// Keyed by the scheduler's own name, so removeScheduler can find it only if that name
		// follows the "ODReport_<reportId>_<requestId>" pattern; a scheduler with a name already
		// present replaces the earlier one.
		String name = scheduler.getName();
		schedulerCache.put(name, scheduler);
	}

	/**
	 * * Remove the given scheduler from cache
	 *
	 * @param reportId
	 */
	public boolean removeScheduler(long reportId,long requestId){
		boolean status = false;
		try{
			// This name must match the one the scheduler was created with, because the cache is
			// keyed by Scheduler.getName(). Removal from the cache and cleanup run only after a
			// successful stop. An unknown scheduler returns false.
			String name = "ODReport_"+reportId+"_"+requestId;
			Scheduler scheduler = schedulerCache.get(name);
			if(scheduler != null){
				status = scheduler.stopThis();
				logger.info("[OnDemandReportUtil]: Remove Scheduler:: Stop Status for reportId and requestId : "+reportId+" - "+requestId+" is : "+status);
				if(status){
					schedulerCache.remove(name);
					// By this point the scheduler has already left the cache, and the result now
					// reflects cleanup alone, so true is returned only when both stop and cleanup
					// succeed.
					status = scheduler.cleanUp();
					logger.info("[OnDemandReportUtil]: Remove Scheduler:: Cleanup Status for reportId and requestId : "+reportId+" : "+requestId+" is : "+status);
				}

			}
		}catch (Exception e){
			logger.warning("Exception in removeScheduler for reportId and requestId : "+reportId+" , "+requestId+" , Message : "+e.getMessage());
			logger.throwing(e);
		}
		return status;
	}

	/**
	 * Inserts or updates the single REPORTTOSTATUS row for a report and writes both cases with one
	 * DataAccess.update. In this class, 0 is written when a report is queued and 3 when queuing
	 * fails or a stale 0/1 row is reset.
	 */
	public void addReportStatus(long reportId,long reportStatus,long generatedTime) throws Exception {
		SelectQuery query = new SelectQueryImpl(new Table("REPORTTOSTATUS"));
		query.addSelectColumn(new Column("REPORTTOSTATUS", "*"));
		query.setCriteria(new Criteria(new Column("REPORTTOSTATUS", "REPORTID"), reportId, QueryConstants.EQUAL));
		DataObject dataObject = DataAccess.get(query);
		Row reportStatusRow = dataObject.getRow("REPORTTOSTATUS");
		if (reportStatusRow != null) {
			reportStatusRow.set("STATUSCODE", reportStatus);
			reportStatusRow.set("GENERATEDTIME",generatedTime);
			dataObject.updateRow(reportStatusRow);
		} else {
			Row statusRow = new Row("REPORTTOSTATUS");
			statusRow.set("REPORTID", reportId);
			statusRow.set("STATUSCODE", reportStatus);
			statusRow.set("GENERATEDTIME",generatedTime);
			dataObject.addRow(statusRow);
		}
		DataAccess.update(dataObject);
	}


	/**
	 * Check whether it is a onDemandRequest or not
	 * @param customReportParams
	 * @return
	 */
	public boolean isOnDemandRequest(CustomReportParams customReportParams){
		boolean isOnDemand = false;
		// Both keys must be present in advancedReportsData, or toString throws a
		// NullPointerException; a non-numeric moduleId throws NumberFormatException. The result is
		// true only for module ids below 5 or equal to 20 that also have one of the four column
		// keys selected. For example, module "3" with key "1001" gives true, and module "5" with
		// the same key gives false.
		JSONObject selectedColumns = new JSONObject(customReportParams.advancedReportsData.get("selectedColumns").toString());
		Integer moduleId = Integer.parseInt(customReportParams.advancedReportsData.get("moduleId").toString());
		if( (moduleId.intValue() < 5 || moduleId.intValue() ==  20)
				&& (selectedColumns.has("1000") || selectedColumns.has("1001") || selectedColumns.has("1002") || selectedColumns.has("1006"))
		){
			isOnDemand = true;
		}
		return isOnDemand;
	}

	/**
	 * Check whether it is a onDemandRequest or not
	 * @param advancedReportBuilder
	 * @return
	 */
	public boolean isOnDemandRequest(AdvancedReportBuilder advancedReportBuilder){
		boolean isOnDemand = false;

		// True when the builder needs performance data or has at least one availability monitor;
		// availMonitorsList must not be null.
		if(advancedReportBuilder.isPerfNeeded || !advancedReportBuilder.availMonitorsList.isEmpty()) {
			isOnDemand = true;
		}
		return isOnDemand;
	}

	/**
	 * Returns the existing entry's generation type when the report already has a cache entry with
	 * status 0 or 1; otherwise, including after a fresh submission, it returns -1. A fresh
	 * submission creates the cache entry around the caller's latch, records status 0 and queues an
	 * OnDemandReportInitiator.
	 */
	public int addReportToQueue(QueryMetaData queryMetaData,int generationType,long userId,CountDownLatch latch,String websocketId,ReportsArchiver reportsArchiver) throws Exception{
		ReportParams reportParams = queryMetaData.getReportParams();
		Long reportId = reportParams.reportID;
		try{
			// The report id alone decides whether this is a new generation or a reuse of an
			// earlier one still held in reportCache.
			OnDemandReportsCache onDemandReportsCache = reportCache.get(reportId);
			if(onDemandReportsCache == null){
				OnDemandReportsCache reportData = new OnDemandReportsCache(reportId,generationType,websocketId,0L,latch);
				reportData.setReportTypeId(reportParams.reportTypeId);
				reportData.setDataAvailableProbes(reportsArchiver.getDataAvailableProbeList());
				// The entry is registered and the status row written before the task is submitted,
				// so both exist by the time the worker starts.
				setReportCache(reportId,reportData);
				addReportStatus(reportId,0L,System.currentTimeMillis());

				OnDemandReportInitiator reportGenerator = new OnDemandReportInitiator(queryMetaData);

				logger.info("[OnDemandReportUtil]: Report Id : "+reportId+" is added to Queue.");

				reportGenerationQueue.execute(reportGenerator);
			}else {
				logger.fine("[OnDemandReportUtil]: Report Id : "+reportId+" is already present in Cache. Hence reusing the cache.");

				// The reused entry now points at the caller's websocket, so later pushes from
				// enableViewLogsButtonInUI and sendProbeDownMessageToUI reach the newest session.
				onDemandReportsCache.setSessionId(websocketId);

				// Only statuses 0 and 1 hand back the earlier generation type; any other status
				// falls through to -1 and leaves the entry unchanged.
				if (onDemandReportsCache.getReportStatus() == 1L
						|| onDemandReportsCache.getReportStatus() == 0L)
					return onDemandReportsCache.getGenerationType();
			}

			return -1;
		}
		catch (Exception e){
			logger.warning("OnDemand Report Generation Failed. Message : "+e.getMessage());
			logger.throwing(e);
			// Dropping the entry lets the next call for this report start afresh. If writing
			// status 3 throws, that exception leaves the method in place of the original one.
			deleteFromCache(reportId);
			addReportStatus(reportId,3L,System.currentTimeMillis());
			throw e;
		}
	}

	/**
	 * Clear onDemand widget cache for the given widget id.
	 * The oldObject and newObject will contain widget configuration details before and after update respectively we can use it to compare any change was done or not.
	 * @param widgetAssocID
	 * @param oldObject
	 * @param newObject
	 */
	public void clearOnDemandWidgetCache(Long widgetAssocID, DataObject oldObject, DataObject newObject) {
		// When the configuration changed, this widget's cache is cleared. In lite-mode central,
		// another association of the same widget that still has matching configuration and a live
		// request then lends its archiver to this association. When nothing changed, the existing
		// archiver only refreshes its widget cache, and the generated data is kept.
		try {
			if (oldObject == null || newObject == null) {
				// Without both snapshots there is nothing to compare, so the cache is left as it
				// is.
				return;
			}

			if (!isWidgetConfigMatched(oldObject, newObject, null)) {
				clearOnDemandWidgetCache(widgetAssocID);
				
				if(!EEFrameworkUtil.isLiteModeCentral()) {
					return;
				}
				
				// The parent widget id comes from the updated snapshot's WidgetAssociation row; if
				// that row is missing, the resulting exception is caught below.
				Long widgetId = newObject.getRow("WidgetAssociation").getLong("WIDGETID");
				
				// Called with isAdvancedWidget false, so candidates go through the full
				// configuration comparison.
				List<Long> widgetAssIds = getSameConfigurationWidgetIds(widgetId, widgetAssocID,false,null);

				if(widgetAssIds == null || widgetAssIds.isEmpty()) {
					return;
				}

				for(Long id : widgetAssIds) {

					// The list includes this association itself, and its own cache was just
					// cleared, so it cannot be reused.
					if(id.equals(widgetAssocID)) {
						continue;
					}

					Long requestId = ReportsArchiverHandler.getInstance().getWidgetIdVsRequestId(id);

					ReportsArchiver archiver = ReportsArchiverHandler.getInstance().getReportsArchiver(requestId);
					
					if(requestId == -1 || archiver == null){
						continue;
					}
					
					// The archiver's report id is set to the matching association before
					// associating, the same order getArchiver follows.
					archiver.getReportParams().reportID = id;
					
					ReportsArchiverHandler.getInstance().associateArchiver(archiver,widgetAssocID,requestId);
					logger.fine("[onDemandReportUtil]: Widget configuration is changed for widget association id : " + widgetAssocID + ". But same configuration is already present in widget association id : " + id + ". Hence reusing the existing request id : " + requestId + " and archiver.");
					// Only the first association with a live request is reused; the rest of the
					// list is not examined.
					return;
				}
				return;
			}

			// -1 means no request is mapped to this association, so there is no cached data to
			// refresh.
			Long requestId = ReportsArchiverHandler.getInstance().getWidgetIdVsRequestId(widgetAssocID);
			if (requestId == -1) {
				return;
			}

			ReportsArchiver archiver = ReportsArchiverHandler.getInstance().getReportsArchiver(requestId);

			if(archiver != null){
				archiver.updateWidgetCache();
				logger.fine("[OnDemandReportUtil]: Widget configuration is not changed for widget association id : " + widgetAssocID + ". Hence not clearing the cache.");
			} else {
				logger.info("[OnDemandReportUtil]: Archiver is null for requestId : " + requestId + ", widgetAssocID : " + widgetAssocID + ". Skipping widget cache update.");
			}

		} catch (Exception e) {
			logger.warning("Exception in clearOnDemandWidgetCache , widgetId:: " + widgetAssocID);
			logger.throwing(e);
		}
	}
	
	/**
	 * Accepts either an AdvancedReportBuilder or a ReportParams; any other type fails the cast. If
	 * the handler already knows a request id for the params, that archiver is returned under the
	 * report's lock. Otherwise the method locks, checks again, tries to borrow the archiver of a
	 * same-configuration sibling association, and only then creates a new archiver. Every path
	 * sets the returned archiver's reportID to the caller's report id.
	 */
	public ReportsArchiver getArchiver(Object dataObject){
		boolean isAdvancedReport = (dataObject instanceof AdvancedReportBuilder);
		
		ReportsArchiverHandler handler = ReportsArchiverHandler.getInstance();
		
		ReportParams params  = isAdvancedReport ? ((AdvancedReportBuilder)dataObject).params : (ReportParams)dataObject;
		
		Long requestId = handler.getRequestId(params);

		if(requestId == -1){

			List<Long> widgetAssIds = new ArrayList<>();
			// Read without creating, so the branch below can choose between the per-report lock
			// and a lock shared across sibling associations.
			Object lockObject = reportIdLock.get(params.reportID);
			logger.fine("[OnDemandReportUtil]: Existing lock object for report id : " + params.reportID + " is : " + lockObject + ", widgetid:"+params.widgetId);
			Map additionalData = new HashMap();
			if(lockObject == null) {
				// In lite-mode central, a widget request gets a lock shared by all associations
				// with matching configuration. The same call also fills widgetAssIds and the
				// additional flags.
				if(params.widgetDataSourceName != null && EEFrameworkUtil.isLiteModeCentral()){
					logger.fine("[OnDemandReportUtil]: No existing lock object found for report id : " + params.reportID + ". Fetching widget association ids., widgetid:"+params.widgetId);
					lockObject = getParentWidgetLockObject(params, widgetAssIds, isAdvancedReport, additionalData);
				} else {
					// computeIfAbsent is atomic, so concurrent first callers for one report id all
					// receive the same object.
					lockObject = reportIdLock.computeIfAbsent(params.reportID, k -> new Object());
				}
			} else if(EEFrameworkUtil.isLiteModeCentral()){
				logger.fine("[OnDemandReportUtil]: Existing lock object found for report id : " + params.reportID + ". Fetching widget association ids., widgetid:"+params.widgetId);
				// The lock already exists, but the sibling list is still needed for the reuse loop
				// inside the lock; additionalData collects flags from the siblings that match.
				widgetAssIds.addAll(getSameConfigurationWidgetIds(Long.valueOf(params.widgetId),params.reportID,isAdvancedReport,additionalData));
			}

			synchronized (lockObject){

				// Read again under the lock, because another thread holding it may have created
				// the archiver in the meantime; without this check, two archivers could be built
				// for one report.
				requestId = handler.getRequestId(params);
				
				logger.fine("[OnDemandReportUtil]: Inside lock object for report id : " + params.reportID + ". Existing request id : " + requestId + " , widget id" +params.widgetId + ", lockObject:"+lockObject);
				
				if(requestId == -1){

					// The first sibling with a live request wins. Its archiver is associated with
					// this report id under the sibling's request id and returned with reportID set
					// back to the caller's id.
					for(Long widgetAssId : widgetAssIds){
						Long widgetReqId = handler.getWidgetIdVsRequestId(widgetAssId);
						logger.fine("[OnDemandReportUtil]: Checking existing request id for widget id : " + widgetAssId + ". Existing request id : " + widgetReqId + ", widgetid:"+params.widgetId + ", lockObject:"+lockObject);
						if(widgetReqId == -1){
							continue;
						}

						ReportsArchiver reportsArchiver = handler.getReportsArchiver(widgetReqId);
						reportsArchiver.getReportParams().reportID = widgetAssId;
						handler.associateArchiver(reportsArchiver,params.reportID,widgetReqId);
						reportsArchiver.getReportParams().reportID = params.reportID;
						return reportsArchiver;
					}

					// Flags such as isAllCategoriesSelected, gathered during comparison, travel to
					// the new archiver through the params.
					params.onDemandReportAddnlParams = additionalData;

					// An advanced report passes the whole builder; a plain report passes only its
					// params.
					ReportsArchiver reportsArchiver = isAdvancedReport ? ReportsArchiverHandler.getInstance().getNewReportsArchiver(dataObject) : ReportsArchiverHandler.getInstance().getNewReportsArchiver(params);
					// The new request id is read back from the handler, and each
					// same-configuration association is associated with the new archiver under
					// that id.
					Long widgetReqId = handler.getRequestId(params);

					for(Long widgetAssId : widgetAssIds){
						handler.associateArchiver(reportsArchiver,widgetAssId,widgetReqId);
					}

					reportsArchiver.getReportParams().reportID = params.reportID;
					return reportsArchiver;
				} else {
					logger.fine("[OnDemandReportUtil]:::: Found existing archiver for report id : " + params.reportID + " and request id : " + requestId + " , widgetid:"+params.widgetId);
					ReportsArchiver reportsArchiver = handler.getReportsArchiver(requestId);
					reportsArchiver.getReportParams().reportID = params.reportID;
					return reportsArchiver;
				}
			}
		} else {
			logger.fine("[OnDemandReportUtil]:: Found existing archiver for report id : " + params.reportID + " and request id : " + requestId + " , widgetid:"+params.widgetId);

			// The fast path takes the same per-report lock, so it cannot interleave with a
			// slow-path caller that is creating or rewriting the archiver for this report.
			Object lockObject = reportIdLock.computeIfAbsent(params.reportID, k -> new Object());
			synchronized (lockObject) {
				ReportsArchiver reportsArchiver = handler.getReportsArchiver(requestId);
				reportsArchiver.getReportParams().reportID = params.reportID;
				reportsArchiver.initODRequestInCentralForSpecificProbes();
				return reportsArchiver;
			}
		}
	}

	/**
	 * Under the parent widget's lock, fills widgetAssIds with the same-configuration associations
	 * and chooses one lock for all of them: the first existing lock found among them, or else a
	 * new object. putIfAbsent maps that lock to every id, and ids that already had a lock keep it.
	 * For example, if 11, 12 and 13 match and 12 already holds lock L, then L is returned and
	 * mapped to 11 and 13. With an empty list, a new object is returned without being stored.
	 */
	private Object getParentWidgetLockObject(ReportParams params, List<Long> widgetAssIds, boolean isAdvancedReport, Map additionalData) {

		logger.fine("[OnDemandReportUtil]: Fetching widget association ids for widget id : " + params.widgetId + " and report id : " + params.reportID);

		Object lock = parentWidgetIdLock.computeIfAbsent(params.widgetId, k -> new Object());

		synchronized (lock) {
			widgetAssIds.addAll(getInstance().getSameConfigurationWidgetIds(Long.valueOf(params.widgetId), params.reportID, isAdvancedReport, additionalData));
			logger.fine("[OnDemandReportUtil]: Fetched widget association ids for widget id : " + params.widgetId + " and report id : " + params.reportID + ". Widget association ids are : " + widgetAssIds);
			
			Object lockObject = null;
			
			for (Long widgetId : widgetAssIds) {
				lockObject = reportIdLock.get(widgetId);
				if (lockObject != null) {
					logger.fine("[OnDemandReportUtil]: Found existing lock object widget id : " + widgetId + ", lockObject:" + lockObject);
					break;
				}
			}

			if (lockObject == null) {
				lockObject = new Object();
				logger.fine("[OnDemandReportUtil]: Creating new lock object for widget id if not present : " + params.widgetId + ", lockObject:" + lockObject);
			}

			for (Long widgetId : widgetAssIds) {
				logger.fine("[OnDemandReportUtil]: Mapping lock object for widget id : " + widgetId + ", lockObject:" + lockObject);
				reportIdLock.putIfAbsent(widgetId, lockObject);
			}

			return lockObject;
		}
	}
	
	/** 
	 * Checks for the Widget ids which has same configuration as the passed widget id.
	 * @param widgetId
	 * @return
	 */
	public List<Long> getSameConfigurationWidgetIds(Long widgetId,Long widgetAssId, boolean isAdvancedWidget, Map additionalParams) {

		List<Long> widgetAssIds = new ArrayList<>();

		try {
			widgetAssIds = getWidgetAssIds(widgetId);
			logger.fine("[OnDemandReportUtil]: Widget association ids for widget id : " + widgetId +" ,widgetAssId "+ widgetAssId + " are : " + widgetAssIds);
			
			if(isAdvancedWidget){
				logger.fine("[OnDemandReportUtil]: Advanced Widget : " + widgetId +" ,widgetAssId "+ widgetAssId + " hence returning all the widget association ids as same configuration : " + widgetAssIds);
				return widgetAssIds;
			}
			
			// getRequiredObject also slices ReportDefaultCategory, ReportDefaultTimePeriod,
			// AddnlReportParams and CPReportToRule, which are not joined here, so those rows come
			// from this base query or are absent.
			SelectQuery query = WidgetUtil.getWidgetSQ(widgetAssIds);
			query.addSelectColumn(new Column("WidgetMOIDDetails", "*"));
			query.addJoin(new Join("WidgetAssociation", "WidgetMOIDDetails", new String[]{"ASSOCIATIONID"}, new String[]{"ID"}, 1));

			query.addSelectColumn(new Column("MonitorReport", "*"));
			query.addJoin(new Join("WidgetAssociation", "MonitorReport", new String[]{"ASSOCIATIONID"}, new String[]{"REPORTID"}, 1));

			query.addSelectColumn(new Column("AvailabilityReport", "*"));
			query.addJoin(new Join("WidgetAssociation", "AvailabilityReport", new String[]{"ASSOCIATIONID"}, new String[]{"REPORTID"}, 1));

			query.addSelectColumn(new Column("ServiceAvailabilityReport", "*"));
			query.addJoin(new Join("WidgetAssociation", "ServiceAvailabilityReport", new String[]{"ASSOCIATIONID"}, new String[]{"REPORTID"}, 1));

			DataObject object = DataAccess.get(query);

			if(!object.isEmpty()){
				DataObject currentDatObject = getRequiredObject(object, widgetAssId);

				Iterator<Long> iterator =  widgetAssIds.iterator();
				while(iterator.hasNext()){
					Long id = iterator.next();
					
					if(id.equals(widgetAssId)) {
						continue;
					}

					DataObject widgetObject = getRequiredObject(object, id);

					if(!isWidgetConfigMatched(widgetObject, currentDatObject, additionalParams)){
						// Removal goes through the iterator, so the list can shrink during the
						// loop without a ConcurrentModificationException.
						iterator.remove();
					}
				}
			}

		} catch (Exception e) {
			logger.warning("Exception in isSameWidgetConfigAlreadyPresent , widgetId:: " + widgetId);
			logger.throwing(e);
			// Only this association is kept, so none shares a configuration that was not compared.
			widgetAssIds.retainAll(Collections.singletonList(widgetAssId));
		}
		
		logger.fine("[OnDemandReportUtil]: Same configuration widget association ids for widget id : " + widgetId + " and widget association id : " + widgetAssId + " are : " + widgetAssIds);
		
		return widgetAssIds;
	}

	/**
	 * Cuts one association's rows out of the combined result. Each table is filtered on its own
	 * key column, which may be ASSOCIATIONID, REPORTID or ID depending on the table, and the
	 * results are merged into one DataObject. AddnlReportParams is limited to the
	 * FilteringCriteria key, so a forecast comparison between sibling slices sees only that key.
	 */
	private DataObject getRequiredObject(DataObject object, Long widgetAssociationId) throws Exception{

	    DataObject widgetObject = object.getDataObject("WidgetAssociation", new Criteria(new Column("WidgetAssociation", "ASSOCIATIONID"), widgetAssociationId, QueryConstants.EQUAL));
		widgetObject.merge(object.getDataObject("ReportDefaultCategory", new Criteria(new Column("ReportDefaultCategory", "REPORTID"), widgetAssociationId, QueryConstants.EQUAL)));
		widgetObject.merge(object.getDataObject("WidgetMOIDDetails", new Criteria(new Column("WidgetMOIDDetails", "ID"), widgetAssociationId, QueryConstants.EQUAL)));
        widgetObject.merge(object.getDataObject("ReportDefaultTimePeriod", new Criteria(new Column("ReportDefaultTimePeriod", "REPORTID"), widgetAssociationId, QueryConstants.EQUAL)));
		widgetObject.merge(object.getDataObject("MonitorReport", new Criteria(new Column("MonitorReport", "REPORTID"), widgetAssociationId, QueryConstants.EQUAL)));
        widgetObject.merge(object.getDataObject("AvailabilityReport", new Criteria(new Column("AvailabilityReport", "REPORTID"), widgetAssociationId, QueryConstants.EQUAL)));
        widgetObject.merge(object.getDataObject("ServiceAvailabilityReport", new Criteria(new Column("ServiceAvailabilityReport", "REPORTID"), widgetAssociationId, QueryConstants.EQUAL)));
		widgetObject.merge(object.getDataObject("AddnlReportParams", new Criteria(new Column("AddnlReportParams", "ID"),widgetAssociationId , QueryConstants.EQUAL).and(new Column("AddnlReportParams", "KEYCOLUMN"), "FilteringCriteria", QueryConstants.EQUAL)));
		widgetObject.merge(object.getDataObject("CPReportToRule", new Criteria(new Column("CPReportToRule", "REPORTID"), widgetAssociationId, QueryConstants.EQUAL)));

        return widgetObject;
	}

	/** 
	 * Gets the associationIds for the specified widget id
	 * @param widgetId
	 * @return associatonId
	 */
	public List<Long> getWidgetAssIds(Long widgetId) throws Exception{
		List<Long> widgetAssIds = new ArrayList<>();
		SelectQuery sqi = new SelectQueryImpl(new Table("WidgetAssociation"));
		sqi.addSelectColumn(new Column("WidgetAssociation", "*"));
		sqi.setCriteria(new Criteria(new Column("WidgetAssociation", "WIDGETID"), widgetId, QueryConstants.EQUAL));
		DataObject dataObject = DataAccess.get(sqi);

		if(dataObject.isEmpty()){
			return widgetAssIds;
		}

		Iterator widgetRow = dataObject.getRows("WidgetAssociation");
		while (widgetRow.hasNext()) {
			Row row = (Row) widgetRow.next();
			widgetAssIds.add(row.getLong("ASSOCIATIONID"));
		}
		return widgetAssIds;
	}


	/**
	 * Compares the widget configuration stored in oldObject and newObject
	 * @param oldObject
	 * @param newObject
	 * @return - true if widget configuration is not changed
	 * @throws Exception
	 */
	public boolean isWidgetConfigMatched(DataObject oldObject, DataObject newObject,Map additionalData) throws Exception{

		boolean isMatched = true;
		Row oldObjectRow, newObjectRow;

		// Flags are gathered locally and published only when everything matched, so a failed
		// comparison leaves the caller's map untouched.
		Map additionalParams = new HashMap();
		//1.check whether category is All Categories || Business View
		oldObjectRow = oldObject.getRow("ReportDefaultCategory");
		newObjectRow = newObject.getRow("ReportDefaultCategory");
		if (oldObjectRow != null) {
			if (newObjectRow != null) {
				Long oldCategory = oldObjectRow.getLong("CATEGORYID");
				Long newCategory = newObjectRow.getLong("CATEGORYID");
				if (!oldCategory.equals(newCategory)) {
					isMatched = false;
				}
			} else {
				isMatched = false;
			}
		}else {
			additionalParams.put("isAllCategoriesSelected",true);
		}

		//2.check whether service is 'All Services'
		oldObjectRow = oldObject.getRow("ServiceAvailabilityReport");
		newObjectRow = newObject.getRow("ServiceAvailabilityReport");
		if (oldObjectRow != null) {
			if (newObjectRow != null) {
				String oldServiceName = oldObjectRow.getString("SERVICE");
				String newServiceName = newObjectRow.getString("SERVICE");
				if (!oldServiceName.equals(newServiceName)) {
					isMatched = false;
				}
			} else {
				isMatched = false;
			}
		}else {
			additionalParams.put("isAllServicesSelected",true);
		}

		//3.check whether process is 'All Processes'
		Row availabilityRow     = oldObject.getRow("AvailabilityReport");
		Row newAvailabilityRow  = newObject.getRow("AvailabilityReport");
		if (availabilityRow != null && newAvailabilityRow != null) {
			int availType 		= availabilityRow.getInt("TYPE");
			int newAvailType 	= newAvailabilityRow.getInt("TYPE");
			// 35 - process availability report
			if (35 == availType && 35 == newAvailType) {
				// Only the FilteringCriteria parameter is compared, and only when both sides are
				// availability reports of type 35.
				oldObjectRow =  oldObject.getDataObject("AddnlReportParams", new Criteria(new Column("AddnlReportParams", "KEYCOLUMN"), "FilteringCriteria", QueryConstants.EQUAL)).getRow("AddnlReportParams");
				newObjectRow =  newObject.getDataObject("AddnlReportParams", new Criteria(new Column("AddnlReportParams", "KEYCOLUMN"), "FilteringCriteria", QueryConstants.EQUAL)).getRow("AddnlReportParams");
				if (oldObjectRow != null) {
					if(newObjectRow != null){
						String oldServiceName =  oldObjectRow.getString("VALUECOLUMN");
						String newServiceName =  newObjectRow.getString("VALUECOLUMN");
						if(!oldServiceName.equals(newServiceName)){
							isMatched = false;
						}
					} else {
						isMatched = false;
					}
				}else{
					additionalParams.put("isAllProcessSelected",true);
				}
			}
		}

		//4. Widget - Prediction trend graph
		if(isMatched){
			Row wdsRow = newObject.getRow("WidgetDataSource");
			// The class name must match this exact string; other data sources skip the parameter
			// comparison.
			if (wdsRow != null && "com.adventnet.me.opmanager.server.reports.ForecastTrendReports".equals(wdsRow.getString("CLASSNAME"))) {
				Iterator<Row> newAddnlRows = newObject.getRows("AddnlReportParams");
				while (newAddnlRows.hasNext()) {
					Row newAddnlRow = newAddnlRows.next();
					String key = newAddnlRow.getString("KEYCOLUMN");
					Row oldAddnlRow = oldObject.getDataObject("AddnlReportParams", new Criteria(new Column("AddnlReportParams", "KEYCOLUMN"), key, QueryConstants.EQUAL)).getRow("AddnlReportParams");
					String oldVal = oldAddnlRow != null && oldAddnlRow.get("VALUECOLUMN") != null ? oldAddnlRow.getString("VALUECOLUMN") : "NA";
					String newVal = newAddnlRow.get("VALUECOLUMN") != null ? newAddnlRow.getString("VALUECOLUMN") : "NA";
					if (!oldVal.equals(newVal)) {
						isMatched = false;
						break;
					}
				}
			}
		}

		//5.check whether MOID is same
		oldObjectRow = oldObject.getRow("WidgetMOIDDetails");
		newObjectRow = newObject.getRow("WidgetMOIDDetails");
		if(oldObjectRow != null && newObjectRow != null) {
			long oldMOID = oldObjectRow.getLong("MOID");
			long newMOID = newObjectRow.getLong("MOID");
			if (oldMOID != newMOID) {
				isMatched = false;
			}
		}

		//6.check whether view type is same
		oldObjectRow = oldObject.getRow("MonitorReport");
		newObjectRow = newObject.getRow("MonitorReport");
		if(oldObjectRow != null && newObjectRow != null) {
			long oldGraphId = oldObjectRow.getLong("GRAPHID");
			long newGraphId = newObjectRow.getLong("GRAPHID");
			if (oldGraphId != newGraphId) {
				isMatched = false;
			}
		}

		//7. Check whether time period and type is same
		oldObjectRow = oldObject.getRow("ReportDefaultTimePeriod");
		newObjectRow = newObject.getRow("ReportDefaultTimePeriod");
		// A side with no row takes the defaults "twfourhours" and "0-24". An absent old row
		// against a new row with TIMEPERIOD "twfourhours" and a null TIMEWINDOW therefore matches,
		// while a new TIMEPERIOD with any other value does not.
		if (oldObjectRow != null || newObjectRow != null) {

			String oldTimePeriod = oldObjectRow != null?oldObjectRow.get("TIMEPERIOD").toString() : "twfourhours";
			String newTimePeriod = newObjectRow != null?newObjectRow.get("TIMEPERIOD").toString() : "twfourhours";

			String oldTimeWindow = (oldObjectRow != null && (oldObjectRow.get("TIMEWINDOW") != null)) ? oldObjectRow.get("TIMEWINDOW").toString() : "0-24";
			String newTimeWindow = (newObjectRow != null && (newObjectRow.get("TIMEWINDOW") != null)) ? newObjectRow.get("TIMEWINDOW").toString() : "0-24";

			if (!oldTimePeriod.equals(newTimePeriod) || !oldTimeWindow.equals(newTimeWindow)) {
				isMatched = false;
			}
		}

		//8.check whether ruleID is same
		oldObjectRow = oldObject.getRow("CPReportToRule");
		newObjectRow = newObject.getRow("CPReportToRule");
		
		if(oldObjectRow != null && newObjectRow != null) {
			long oldRuleId = oldObjectRow.getLong("RULEID");
			long newRuleId = newObjectRow.getLong("RULEID");
			if (oldRuleId != newRuleId) {
				isMatched = false;
			}
		}

		// The caller receives the flags only when the configurations match and a map was supplied.
		if(isMatched && additionalData != null) {
			additionalData.putAll(additionalParams);
		}

		return isMatched;
	}

	/** 
	 * Removes the stored cache entry for the specified widget id
	 * @param widgetAssocID
	 */
	public void clearOnDemandWidgetCache(Long widgetAssocID){
		// Treated as a non-advanced widget, so in lite-mode central a request shared with another
		// widget is only dissociated, not deleted.
		clearOnDemandWidgetCache(widgetAssocID,false);
	}
	
	/**
	 * Does nothing when no request is mapped. A shared request in lite-mode central only loses
	 * this widget's association. Otherwise the widget leaves the widget cache, and the REQUESTID
	 * rows are deleted at once, or marked for deferred cleanup while the request is still running.
	 */
	public void clearOnDemandWidgetCache(Long widgetAssocID,boolean isAdvancedWidget){
		long requestId = -1;
		try{
			requestId = ReportsArchiverHandler.getInstance().getWidgetIdVsRequestId(widgetAssocID);
			
			if(requestId == -1){
				return;
			}

			if(EEFrameworkUtil.isLiteModeCentral() && !isAdvancedWidget && isRequestMappedToAnyOtherWidgets(widgetAssocID, requestId)) {
				ReportsArchiverHandler.getInstance().dissociateArchiver(widgetAssocID,true);
				logger.fine("[OnDemandReportUtil] : Not Cleaning OnDemand Widget Cache for widgetId:: " + widgetAssocID + " as requestId is mapped to other widgets also.");
				return;
			}

			logger.fine("[OnDemandReportUtil] : Cleaning OnDemand Widget Cache for widgetId:: " + widgetAssocID + " , Request id: " + requestId);
			ReportsArchiverHandler.getInstance().removeWidgetIdFromWidgetCache(widgetAssocID);

			if(ReportsArchiverHandler.getInstance().isRequestInProgress(requestId)) {
				logger.info("[OnDemandReportUtil] : Deferred cleanup for in-progress requestId: " + requestId + " , widgetId: " + widgetAssocID);
				ReportsArchiverHandler.getInstance().markForDeferredCleanup(requestId);
			} else {
				cleanUpRequest(requestId);
			}
		}
		catch(Exception e){
			logger.warning("Exception in clearOnDemandWidgetCache , widgetId:: " + widgetAssocID + " , Request id: " + requestId);
			logger.throwing(e);
		}
	}

	/**
	 * True when any widget other than widgetAssId maps to the same request id. For example, with
	 * {11→900, 12→900}, widget 11 gives true; with {11→900, 12→901}, it gives false.
	 */
	private boolean isRequestMappedToAnyOtherWidgets(Long widgetAssId,Long requestId){
		Map<Long, Long> widgetIds = ReportsArchiverHandler.getInstance().getAllWidgetRequestIds();
		for(Long widgetId : widgetIds.keySet())	{
			Long reqId = ReportsArchiverHandler.getInstance().getAllWidgetRequestIds().get(widgetId);
			if(!widgetAssId.equals(widgetId) && reqId.equals(requestId)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Clears every widget mapping. The group and business view indexes are emptied first. Each
	 * mapping's request is then either deferred, when in progress, or queued for deletion, and its
	 * archiver is removed in both cases. The widget-to-request map is cleared last, and the rows
	 * of all idle requests are deleted with one IN query.
	 */
	public void clearOnDemandWidgetCache(){
		try{
			logger.fine("[OnDemandReportUtil] : Cleaning OnDemand Widget Cache for all widgets...");
			
			ReportsArchiverHandler.getInstance().clearGroupIDVsWidgetID();
			ReportsArchiverHandler.getInstance().clearBVNameVsWidgetID();
			
			List<Long> requestIds = new ArrayList<>();
			List<Long> deferredRequestIds = new ArrayList<>();
			
			// A copy is iterated, so removeArchiver can change the handler's map without
			// disturbing this loop.
			Map<Long, Long> idVsRequestId = new HashMap(ReportsArchiverHandler.getInstance().getAllWidgetRequestIds());
			
			if(idVsRequestId.isEmpty()){
				return;
			}

			for(Long id : idVsRequestId.keySet()){
				Long requestId = idVsRequestId.get(id);

				if(ReportsArchiverHandler.getInstance().isRequestInProgress(requestId)) {
					deferredRequestIds.add(requestId);
					ReportsArchiverHandler.getInstance().markForDeferredCleanup(requestId);
				} else {
					requestIds.add(requestId);
				}

				ReportsArchiverHandler.getInstance().removeArchiver(requestId,id,true);
			}

			ReportsArchiverHandler.getInstance().clearWidgetIdVsRequestId();

			if(!requestIds.isEmpty()) {
				cleanUpRequest(requestIds);
			}

			if(!deferredRequestIds.isEmpty()) {
				logger.info("[OnDemandReportUtil] : Deferred cleanup for in-progress requestIds: " + deferredRequestIds);
			}
			logger.fine("[OnDemandReportUtil] : Completed Cleaning OnDemand Widget Cache for all widgets...");
		}
		catch(Exception e){
			logger.warning("Exception in cleanOnDemandWidgetCache");
			logger.throwing(e);
		}
	}

	/**
	 * For each widget of the business view that has a request, the archiver is removed before the
	 * in-progress check, so a running request loses its widget mapping at once and only its row
	 * deletion waits. The view's index entry is removed only when the handler returned a list.
	 */
	public void clearBvWidgetCache(String bvName){
		try{
			logger.fine("[OnDemandReportUtil] : Cleaning OnDemand Widget Cache for BV:: " + bvName);

			List<Long> widgetIdsForBV = ReportsArchiverHandler.getInstance().getWidgetIdsForBV(bvName);

			if(widgetIdsForBV != null){
				for(Long widgetId : widgetIdsForBV){
					Long requestId = ReportsArchiverHandler.getInstance().getWidgetIdVsRequestId(widgetId);

					if(requestId == -1){
						continue;
					}

					ReportsArchiverHandler.getInstance().removeArchiver(requestId,widgetId,true);

					if(ReportsArchiverHandler.getInstance().isRequestInProgress(requestId)) {
						logger.info("[OnDemandReportUtil] : Deferred cleanup for in-progress requestId: " + requestId + " , BV: " + bvName);
						ReportsArchiverHandler.getInstance().markForDeferredCleanup(requestId);
						continue;
					}

					cleanUpRequest(requestId);
				}
				ReportsArchiverHandler.getInstance().removeBVFromCache(bvName);
			}
		}
		catch(Exception e){
			logger.warning("Exception in cleanBvWidgetCache");
			logger.throwing(e);
		}
	}

	/**
	 * Follows the same order as clearBvWidgetCache, but for the widgets recorded against a group
	 * id.
	 */
	public void clearGroupWidgetCache(Long groupId){
		try{
			logger.fine("[OnDemandReportUtil] : Cleaning OnDemand Widget Cache for GroupId:: " + groupId);

			List<Long> groupIds = ReportsArchiverHandler.getInstance().getWidgetIdsForGroupId(groupId);

			if(groupIds != null){
				for(Long widgetId : groupIds){
					Long requestId = ReportsArchiverHandler.getInstance().getWidgetIdVsRequestId(widgetId);

					if(requestId == -1){
						continue;
					}

					ReportsArchiverHandler.getInstance().removeArchiver(requestId,widgetId,true);

					if(ReportsArchiverHandler.getInstance().isRequestInProgress(requestId)) {
						logger.info("[OnDemandReportUtil] : Deferred cleanup for in-progress requestId: " + requestId + " , GroupId: " + groupId);
						ReportsArchiverHandler.getInstance().markForDeferredCleanup(requestId);
						continue;
					}

					cleanUpRequest(requestId);
				}
				ReportsArchiverHandler.getInstance().removeGroupIdFromCache(groupId);
			}
		}
		catch(Exception e){
			logger.warning("Exception in cleanGroupWidgetCache");
			logger.throwing(e);
		}
	}

	/**
	 * Widgets under both the old and the new category name go through the single-widget clear,
	 * which decides between sharing, deferral and deletion. Each category's index entry is then
	 * dropped, but only when a list was returned for it.
	 */
	public void clearCategoryWidgetCache(String oldCategory, String newCategory){
		logger.fine("[OnDemandReportUtil] : Cleaning OnDemand Widget Cache for Category:: " + oldCategory + " , " + newCategory);
		
		List<Long> allWidgetRequestIds = ReportsArchiverHandler.getInstance().getWidgetIdsForCategoryName(oldCategory);

		if(allWidgetRequestIds != null){
			for(Long widgetId : allWidgetRequestIds){
				getInstance().clearOnDemandWidgetCache(widgetId);
			}

			ReportsArchiverHandler.getInstance().removeCategoryFromCache(oldCategory);
		}

		allWidgetRequestIds = ReportsArchiverHandler.getInstance().getWidgetIdsForCategoryName(newCategory);
		
		if(allWidgetRequestIds != null){
			for(Long widgetId : allWidgetRequestIds){
				OnDemandReportUtil.getInstance().clearOnDemandWidgetCache(widgetId);
			}

			ReportsArchiverHandler.getInstance().removeCategoryFromCache(newCategory);
		}
	}

	/**
	 * Removes the data of the given probes only, not the whole request. The probe request ids are
	 * captured and then passed on so PROBEREQUESTDETAILS rows can be deleted, and the archive rows
	 * for those probes are deleted too.
	 */
	public void clearWidgetCache(Long widgetId, List<String> probeIds){
		Long requestId = ReportsArchiverHandler.getInstance().getWidgetIdVsRequestId(widgetId);
		
		if(requestId == -1){
			return;
		}

		List<Long> probeRequestIds = ReportsArchiverHandler.getInstance().getRequestIDVsProbeRequestIDs(requestId,probeIds);
		ReportsArchiverHandler.getInstance().clearRequestIDVsProbeRequestIDs(requestId,probeIds);
		cleanUpRequest(requestId,probeIds,probeRequestIds);

		ReportsArchiver archiver = ReportsArchiverHandler.getInstance().getReportsArchiver(requestId);

		if(archiver != null && archiver.getDataAvailableProbeList() != null){
			for(String probeId : probeIds){
				archiver.removeDataAvailableForProbe(probeId);
			}
		}

		// The widget mapping is dropped only when the archiver is gone or no probe has data left.
		// For example, probes [A, B] after clearing A leave [B], and the mapping stays; clearing B
		// later empties the list and removes the mapping.
		if(archiver == null || archiver.getDataAvailableProbeList() == null || archiver.getDataAvailableProbeList().isEmpty()) {
			logger.fine("[OnDemandReportUtil]: Removing widget id from cache as no data available any of probes. WidgetId: " + widgetId);
			ReportsArchiverHandler.getInstance().removeWidgetIdFromWidgetCache(widgetId);
		}
	}

	/**
	 * Every WidgetAssociation row on the dashboards goes through the single-widget clear, so the
	 * sharing and deferral rules apply to each widget.
	 */
	public void clearDashboardWidgetCache(List<Long> dashIDList){
		try{
			logger.info("[OnDemandReportUtil] : Cleaning OnDemand Widget Cache for Dashboards:: " + dashIDList);
			DataObject dashBoardDO = OpmanagerReportCache.getInstance().getWidgetsForDashboard(dashIDList);
			if(dashBoardDO != null && !dashBoardDO.isEmpty()){ 
				Iterator<Row> dashIter = dashBoardDO.getRows("WidgetAssociation");
				while(dashIter.hasNext()){
					Row dRow = dashIter.next();
					Long widgetID = (Long)dRow.get("ASSOCIATIONID");
					clearOnDemandWidgetCache(widgetID);
				}
			}
		}
		catch(Exception e){
			logger.warning("Exception in clearDashboardWidgetCache");
			logger.throwing(e);
		}
	}

	/**
	 * Deletes the REQUESTID rows for one request; -1, the "no request" value used throughout this
	 * class, is ignored.
	 */
	public void cleanUpRequest(long requestId) {
		try{
			if(requestId == -1){
				return;
			}
			logger.fine("[OnDemandReportUtil] : Cleaning Up Request for requestId: " + requestId);
			DeleteQuery deleteQuery = new DeleteQueryImpl("REQUESTID");
			deleteQuery.setCriteria(new Criteria(new Column("REQUESTID", "REQUESTID"), requestId, QueryConstants.EQUAL));
			DataAccess.delete(deleteQuery);
		}
		catch(Exception e){
			logger.warning("Exception in cleanUpRequest , Message "+e.getMessage());
			logger.throwing(e);
		}
	}

	/**
	 * Deletes all listed requests with a single IN query; callers in this class pass only
	 * non-empty lists.
	 */
	public void cleanUpRequest(List<Long> requestId) {
		try{
			logger.info("[OnDemandReportUtil] : Cleaning Up Request for requestIds: " + requestId);
			DeleteQuery deleteQuery = new DeleteQueryImpl("REQUESTID");
			deleteQuery.setCriteria(new Criteria(new Column("REQUESTID", "REQUESTID"), requestId.toArray(), QueryConstants.IN));
			DataAccess.delete(deleteQuery);
		}
		catch(Exception e){
			logger.warning("Exception in cleanUpRequest , Message "+e.getMessage());
			logger.throwing(e);
		}
	}

	/**
	 * Deletes rows matching both the request and the probes from every table in
	 * ARCHIVE_TABLE_LIST, then deletes the probe request details. The whole sequence shares one
	 * try, so a failure on one table leaves the later tables and PROBEREQUESTDETAILS untouched.
	 */
	public void cleanUpRequest(long requestId,List<String> probeIds,List<Long> probeRequestIds) {
		try {
			logger.fine("[OnDemandReportUtil] : Cleaning Up Request for requestId: " + requestId + " ,ProbeIDs: " + probeIds);

			for(String tempTable : ReportConstants.ARCHIVE_TABLE_LIST) {
				DeleteQuery deleteQuery = new DeleteQueryImpl(tempTable);
				deleteQuery.setCriteria(new Criteria(new Column(tempTable, "REQUESTID"), requestId, QueryConstants.EQUAL)
						.and(new Criteria(new Column(tempTable, "PROBEID"), probeIds.toArray(), QueryConstants.IN)));

				DataAccess.delete(deleteQuery);
			}

			DeleteQuery deleteQuery = new DeleteQueryImpl("PROBEREQUESTDETAILS");
			deleteQuery.setCriteria(new Criteria(new Column("PROBEREQUESTDETAILS", "PROBEREQUESTID"), probeRequestIds.toArray(), QueryConstants.IN));

			DataAccess.delete(deleteQuery);

		}
		catch(Exception e){
			logger.warning("Exception in cleanUpRequest , requestID: " + requestId + " ,probeIds: " + probeIds);
			logger.throwing(e);
		}
	}

	/**
	 * Pushes {"enableViewLogsButton": {reportId, message "true", isWidget}} as JSON to the
	 * websocket session stored in the report's cache entry. With no cache entry, getSessionId
	 * throws, and the exception is only logged.
	 */
	public void enableViewLogsButtonInUI(long reportId,boolean isWidget) {
		try{
			Map jsonObject = new HashMap();

			Map data = new HashMap();
			data.put("reportId", reportId);
			data.put("message", "true");
			data.put("isWidget",isWidget);

			jsonObject.put("enableViewLogsButton", data);

			OnDemandReportsCache reportsCache = getReportCache(reportId);
			boolean sentSuccess = PNSProvider.sendToSessionByModule(APIUtil.getInstance().mapToJSON(jsonObject), "updateViewLogsButton", reportsCache.getSessionId());
			if(sentSuccess){
				logger.fine("ViewLogs Button enabled in UI Successfully. ReportId/WidgetId : "+reportId+" , isWidget : "+isWidget);
			}else{
				logger.info("ViewLogs Button is not enabled in UI via PNS. ReportId/WidgetId : "+reportId+" , isWidget : "+isWidget);
			}
		}
		catch(Exception e){
			logger.warning("Exception in enableViewLogsButtonInUI , Message "+e.getMessage());
			logger.throwing(e);
		}
	}

	/**
	 * Acts only in lite-mode central. It adds the viewLogs flag for the widget's request and
	 * leaves dataMap unchanged when there is no request or archiver.
	 */
	public void getViewLogsData(Long reportID,Map dataMap){
		if(!EEFrameworkUtil.isLiteModeCentral())
				{
				return;
		}

		try{
			if(dataMap != null) {
				ReportsArchiverHandler store = ReportsArchiverHandler.getInstance();
				Long requestId = store.getWidgetIdVsRequestId(reportID);

				ReportsArchiver archiver = store.getReportsArchiver(requestId);

				if(requestId == -1 || archiver == null){
					return;
				}

				dataMap.put("viewLogs",archiver.isViewLogs());
			}
		} catch(Exception e){
			logger.warning("Exception in getViewLogsData , Message "+e.getMessage());
			logger.throwing(e);
		}
	}

	/**
	 * Same as getViewLogsData, except the caller already has the request id and no widget lookup
	 * is needed.
	 */
	public void getReportsViewLogsData(Long requestId,Map dataMap){
		if(!EEFrameworkUtil.isLiteModeCentral())
				{
			return;
		}

		try{
			if(dataMap != null) {
				ReportsArchiverHandler store = ReportsArchiverHandler.getInstance();
				ReportsArchiver archiver = store.getReportsArchiver(requestId);

				if(requestId == -1 || archiver == null){
					return;
				}

				dataMap.put("viewLogs",archiver.isViewLogs());
			}
		} catch(Exception e){
			logger.warning("Exception in getViewLogsData , Message "+e.getMessage());
			logger.throwing(e);
		}
	}

	public void sendProbeDownMessageToUI(long reportId,List<String> probeNames) throws Exception{
		sendProbeDownMessageToUI(reportId,probeNames,null);
	}

	/**
	 * When no message is given, the probe names are joined with commas, the trailing comma is cut,
	 * and the text says "widget" for ids that ReportsDataStore does not know. For example, ["P1",
	 * "P2"] gives "P1,P2". In that case probeNames must not be empty: replace(-1, 0, "") throws
	 * StringIndexOutOfBoundsException to the caller. A missing cache entry also throws, at
	 * getSessionId.
	 */
	public void sendProbeDownMessageToUI(long reportId,List<String> probeNames,String message) throws Exception{
		Map jsonObject = new HashMap();

		Map data = new HashMap();
		data.put("reportId", reportId);
		String reportName = "";
		if(message == null) {
			StringBuffer allProbeNames = new StringBuffer();

			for (String eachProbe : probeNames) {
				allProbeNames.append(eachProbe);
				allProbeNames.append(",");
			}

			boolean isWidget = ReportsDataStore.getInstance().getReportsData(reportId) == null;
			String name = isWidget ? NmsUtil.GetString("webclient.opm.widget") : NmsUtil.GetString("nfa.report.name");

			message = MessageFormat.format(NmsUtil.GetString("opmanager.advreports.probesDownMessage"), allProbeNames.replace(allProbeNames.length() - 1, allProbeNames.length(), "").toString(), name);
		}
		data.put("Message", message);
		jsonObject.put("addProbeDownMessage", data);

		OnDemandReportsCache reportsCache = getReportCache(reportId);

		boolean sentSuccess = PNSProvider.sendToSessionByModule(APIUtil.getInstance().mapToJSON(jsonObject), "updateProbeStatusForReports", reportsCache.getSessionId());
		if(sentSuccess){
			logger.fine("ProbeDown Message sent to UI Successfully");
		}else{
			logger.info("ProbeDown Message is not sent to UI via PNS");
		}
	}



	/**
	 * Removes only the report-keyed entry; requestIdCache and requestIdVsReportId keep their
	 * entries.
	 */
	public void deleteFromCache(long reportId){
		logger.info("[OnDemandReportUtil]: Removing ReportId : "+reportId+" from OnDemand Report Cache");
		this.reportCache.remove(reportId);
	}

	/**
	 * Drops the temporary archive tables listed under tempTableList in AdvancedReport.properties
	 * and writes back any that could not be dropped. It then deletes every REQUESTID row except
	 * those of requests that ReportsArchiverHandler still tracks.
	 */
	public void clearStaleRequestIds(){
		FileInputStream stream = null;
		try
		{
			Properties advancedReportProps = new Properties();
			stream = new FileInputStream(FileConstants.CONF_DIR+"AdvancedReport.properties");
			advancedReportProps.load(stream);

			Object tempTableList = advancedReportProps.remove("tempTableList");
			long startTime = System.currentTimeMillis();

			logger.info("[OnDemandReportUtil]: tempTableList to delete : " + tempTableList);
			List<String> pendingTablesList = new ArrayList<>();

			if(tempTableList != null) {
				String[] tempTables = tempTableList.toString().split(",");

				for (String eachTable : tempTables) {
					// A name is accepted only if it starts with a name from ARCHIVE_TABLE_LIST.
					// Names built by createNewTempArchiveTable from such a table pass, because
					// they are the source name followed by "_" and a number.
					if (ReportConstants.ARCHIVE_TABLE_LIST.stream().anyMatch(eachTable::startsWith)) {
						try {
							DataAccess.dropTable(eachTable);
							logger.fine("Temp Table " + eachTable + " deleted successfully");
						}
						catch (Exception e) {
							String errMsg = e.getMessage();
							// A table that is already gone counts as done and is not kept for
							// another attempt.
							if (errMsg != null && errMsg.contains("doesn't exists")) {
								logger.info("Table " + eachTable + " already removed, skipping retry");
							}
							else {
								logger.warning("Exception while executing DROP Table query, Message : " + errMsg);
								logger.throwing(e);
								pendingTablesList.add(eachTable);
							}
						}
					}
					else{
						logger.info("Invalid table name specified, task dropped "+eachTable);
						// Rejected names are kept in the file as well, so they reappear at the
						// next run.
						pendingTablesList.add(eachTable);
					}
				}
				logger.info("[OnDemandReportUtil]: Temp tables deletion completed in " + (System.currentTimeMillis() - startTime) + " ms");

				// The key was removed from the loaded properties above, so when nothing is pending
				// the rewritten file simply no longer contains tempTableList.
				try (OutputStream outputStream = Files.newOutputStream(Paths.get(FileConstants.CONF_DIR + "AdvancedReport.properties"))) {
					if(!pendingTablesList.isEmpty()){
						advancedReportProps.setProperty("tempTableList", String.join(",", pendingTablesList));
					}
					advancedReportProps.store(outputStream, "Advanced Report Properties");
				}catch (Exception e){
					logger.warning("Exception while storing advancedreport properties file, Message : "+e.getMessage());
					logger.throwing(e);
				}
			}

			startTime = System.currentTimeMillis();
			DeleteQuery query = new DeleteQueryImpl("REQUESTID");
			Set<Long> activeRequestIds = ReportsArchiverHandler.getInstance().getRequestIdVsCreatedTime().keySet();
			// With no active requests, no criteria is set and the delete removes every REQUESTID
			// row.
			if(!activeRequestIds.isEmpty()){
				logger.info("[OnDemandReportUtil]: Excluding active request IDs from cleanup: " + activeRequestIds);
				query.setCriteria(new Criteria(new Column("REQUESTID", "REQUESTID"),activeRequestIds.toArray(), QueryConstants.NOT_IN));
			}
			DataAccess.delete(query);
			logger.info("[OnDemandReportUtil]: OnStale Request IDs cleanup completed in " + (System.currentTimeMillis() - startTime) + " ms");
		}
		catch (Exception e)
		{
			logger.warning("Exception while clearStaleRequestIds, Message : "+e.getMessage());
			logger.throwing(e);
		}finally {
			if (stream != null)
			{
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Resets every REPORTTOSTATUS row still at 0 or 1 to 3, the same value addReportToQueue writes
	 * on failure. Each affected report or widget gets an ERROR log entry, and all changes are
	 * written with one update, only when at least one row changed.
	 */
	public void updateReportStatusForStaleReports() {
		try {
			SelectQuery query = new SelectQueryImpl(new Table("REPORTTOSTATUS"));
			query.addSelectColumn(new Column("REPORTTOSTATUS", "*"));
			Criteria criteria = new Criteria(new Column("REPORTTOSTATUS", "STATUSCODE"), 1L, QueryConstants.EQUAL);
			criteria = criteria.or(new Criteria(new Column("REPORTTOSTATUS", "STATUSCODE"), 0L, QueryConstants.EQUAL));
			query.setCriteria(criteria);
			DataObject staleReports = DataAccess.get(query);

			Iterator staleRows = staleReports.getRows("REPORTTOSTATUS");

			boolean toUpdate = false;

			while (staleRows.hasNext()) {
				Row eachReportRow = (Row) staleRows.next();
				eachReportRow.set("STATUSCODE", 3L);
				staleReports.updateRow(eachReportRow);

				toUpdate = true;
				long reportId = Long.parseLong(eachReportRow.get("REPORTID").toString());
				// A report id that ReportsDataStore does not know is treated as a widget when the
				// message is worded.
				boolean isWidget = ReportsDataStore.getInstance().getReportsData(reportId) == null;
				String name = isWidget ? NmsUtil.GetString("webclient.opm.widget") : NmsUtil.GetString("nfa.report.name");
				String message = MessageFormat.format(NmsUtil.GetString("opmanager.advreports.reportGenerationFailedShutdown"), name);
				ReportsLogHandler.getInstance().addLogEntry(reportId, CustomReportUtil.advReportType.longValue(), message, "ERROR");
			}

			if (toUpdate) {
				DataAccess.update(staleReports);
			}
		} catch (Exception e) {
			logger.warning("Exception while updateReportStatusForStaleReports, Message : " + e.getMessage());
			logger.throwing(e);
		}
	}

	/**
	 * Chooses the probes that still need data. A type 1 source with criteria uses the probe-name
	 * filter for its module. A type 2 source with a non-zero customer uses that customer's probes.
	 * Otherwise every probe is used. Probes already holding data are then removed. For example,
	 * all probes [P1, P2, P3] with [P2] available give [P1, P3].
	 */
	public List<String> getProbeNames(QueryMetaData queryMetaData,List<String> dataAvailableProbeList){
		List<String> probeNames = new ArrayList<>();
		ReportParams params = queryMetaData.getReportParams();

		try{
			boolean allProbes = true;

			OnDemandReportsCache reportCache = getInstance().getReportCache(queryMetaData.getReportParams().reportID);

			// moduleId must be numeric, or parseInt throws; the exception is caught below, and the
			// list built so far is returned.
			if(queryMetaData.getDataSourceType() == 1 && queryMetaData.getAdvancedReportCriteria() != null){
				JSONObject filters = new JSONObject(queryMetaData.getAdvancedReportCriteria());

				if(filters.has("filters")){
					JSONObject allInventoryFilters = (JSONObject) filters.get("filters");
					Integer componentId =  AdvReportsConstants.PROBE_MODULEID_VS_COMPONENTID.get(Integer.parseInt(queryMetaData.getModuleId()));
					String probeColumnName = AdvReportsConstants.PROBE_MODULEID_VS_COLUMNNAME.get(Integer.parseInt(queryMetaData.getModuleId()));
					if(componentId != null && allInventoryFilters.has(componentId.toString())){
						JSONArray probeFilters = (JSONArray) allInventoryFilters.get(componentId.toString());
						for(int i=0; i<probeFilters.length(); i++){
							JSONObject eachFilter = probeFilters.getJSONObject(i);
							String columnName 		= eachFilter.get("columnName").toString();
							String operator    	= eachFilter.getString("operator");
							JSONArray valueArray = eachFilter.getJSONArray("value");
							// A later filter on the probe column replaces the result of an earlier
							// one instead of adding to it.
							if(columnName.equals(probeColumnName)){
								probeNames = AdvancedReportsUtil.getMatchedValues(valueArray,operator, OpmeeHandler.getInstance().getProbeNameVsDisplayName());
								// When the filter names no known probe, the list stays empty and
								// allProbes becomes false, so there is no fallback to all probes.
								// The cache entry is marked partially generated, and this branch
								// needs that entry to exist.
								if(probeNames.isEmpty()){
									logger.info("All the Probe names specified in Filter are not available, Specified Probe Names are : "+valueArray);
									boolean isWidget = queryMetaData.isWidgetRequest();
									String name = isWidget ? NmsUtil.GetString("webclient.opm.widget") : NmsUtil.GetString("nfa.report.name");
									String message = MessageFormat.format(NmsUtil.GetString ("opmanager.advreports.probeNotAvailable"), valueArray, name);
									reportCache.addLogEntry("ERROR", message);
									reportCache.setPartiallyGenerated(true);
								}
								allProbes = false;
							}
						}
					}
				}
			}
			else if(queryMetaData.getDataSourceType() == 2 && params.customerId != null && params.customerId != 0 ){
				allProbes = false;
				probeNames.addAll(OpmeeHandler.getInstance().getProbeNameList(params.customerId+""));
			}
			if (allProbes) {
				probeNames.addAll(OpmeeHandler.getInstance().getAllProbeNames());
			}
			if(dataAvailableProbeList != null && !dataAvailableProbeList.isEmpty()){
				probeNames.removeIf(dataAvailableProbeList::contains);
			}
		}catch (Exception e){
			logger.warning("Exception occurred while getting probe names for report: "+params.reportID+", message: "+e.getMessage());
			logger.throwing(e);
		}

		return probeNames;
	}

	/**
	 * Builds the same probes-down text as sendProbeDownMessageToUI but stores it through
	 * ReportsLogHandler under the report's type id. An empty probe list makes the trailing-comma
	 * cut throw, and that exception is only logged.
	 */
	public void addDownProbeEntry(QueryMetaData queryMetaData,List<String> probeNames){
		try{
			boolean isWidget = queryMetaData.isWidgetRequest();
			StringBuffer allProbeNames = new StringBuffer();
			for (String eachDownProbe : probeNames) {
				allProbeNames.append(eachDownProbe);
				allProbeNames.append(",");
			}

			String name = isWidget ? NmsUtil.GetString("webclient.opm.widget") : NmsUtil.GetString("nfa.report.name");
			String message = MessageFormat.format(NmsUtil.GetString("opmanager.advreports.probesDownMessage"), allProbeNames.replace(allProbeNames.length() - 1, allProbeNames.length(), "").toString(), name);

			ReportsLogHandler.getInstance().addLogEntry(queryMetaData.getReportParams().reportID, queryMetaData.getReportParams().reportTypeId,message, "ERROR");
		}catch (Exception e){
			logger.warning("Exception occurred while adding down probe entry for report: "+queryMetaData.getReportParams().reportID+", message: "+e.getMessage());
			logger.throwing(e);
		}
	}


    /**
     * Turns each archive job's className into the table it fills; for the stats job, "HOURS"
     * selects the hourly table and any other unit the daily one. For example, StatsDataArchiveImpl
     * with "HOURS" gives {ARCHIVETABLE: STATSDATA_HOURLY, ARCHIVETYPE: HOURS, ARCHIVESTATUS:
     * status}. Unknown classes are skipped. The list is sent to central only in lite-mode probe,
     * and it is processed locally in every case.
     */
    public void sendArchiveStatusToCentral(Properties[] archiveProps, long status) {
        try {

            if(archiveProps == null || archiveProps.length == 0){
                return;
            }

            List<Map> archiveList = new ArrayList<>();

            for (Properties archiveProp : archiveProps) {
                String className = archiveProp.getProperty("className");
                String lookupTableName = "";
                String archiveType = archiveProp.getProperty("executeIntervalUnit");

                // A switch on a null className throws NullPointerException, which the outer catch
                // logs, and the remaining properties are not processed.
                switch (className) {
                    case "com.adventnet.me.opmanager.server.dataarchiver.StatsDataArchiveImpl":
                        if (archiveType.equals("HOURS")) {
                            lookupTableName = "STATSDATA_HOURLY";
                        } else {
                            lookupTableName = "STATSDATA_DAILY";
                        }
                        break;
                    case "com.adventnet.me.opmanager.server.availability.HourlyAvailabilityArchive":
                        lookupTableName = "ElementAvailabilityHourly";
                        break;
                    case "com.adventnet.me.opmanager.server.availability.DailyAvailabilityArchive":
                        lookupTableName = "ElementAvailabilityDaily";
                        break;
                    case "com.adventnet.me.opmanager.server.dataarchiver.IntfDataArchiveImplHourly":
                        lookupTableName = "IfHCHourly";
                        break;
                    case "com.adventnet.me.opmanager.server.dataarchiver.IntfDataArchiveImplDaily":
                        lookupTableName = "IfHCDaily";
                        break;
                    case "com.adventnet.me.opmanager.server.dataarchiver.IntfHCEXTDataArchiveImplHourly":
                        lookupTableName = "IfHCExtHourly";
                        break;
                    case "com.adventnet.me.opmanager.server.dataarchiver.IntfHCEXTDataArchiveImplDaily":
                        lookupTableName = "IfHCExtDaily";
                        break;
                }

                if(!lookupTableName.isEmpty()){
                    Map archiveStatusMap = new HashMap<>();
                    archiveStatusMap.put("ARCHIVETABLE", lookupTableName);
                    archiveStatusMap.put("ARCHIVETYPE", archiveType);
                    archiveStatusMap.put("ARCHIVESTATUS", status);
                    archiveList.add(archiveStatusMap);
                }
            }

            if(archiveList.isEmpty()){
                return;
            }

            if(EEFrameworkUtil.isLiteModeProbe()) {
                logger.fine("[OnDemandReportUtil]: Sending Archive Status to central.");
                ITOMEEDataTransfer.getInstance().sendData("add", archiveList, 612, null, 1);
            }

            // No region id is passed, so the affected widgets are cleared in full rather than per
            // probe.
            processArchiveRequest(archiveList, null);

        } catch (Exception e) {
            logger.warning("Exception occurred in sendArchiveStatusToCentral  " + e.getMessage());
            logger.throwing(e);
        }
    }


    /**
     * Synchronized on the singleton, so archive notifications are processed one at a time. With a
     * region id, only that probe's data is dropped from each widget bound to the archived table;
     * without one, each widget goes through the full single-widget clear. Any object other than a
     * List is logged and ignored.
     */
    public synchronized void processArchiveRequest(Object archieveobject, String regionId) {

        try {
			if(archieveobject == null){
				return;
			}

			logger.fine("[OnDemandReportUtil]: Processing Archive Status, ArchiveObject: "+ archieveobject +" ,regionId: "+regionId);

			if (archieveobject instanceof List) {
				List<Map> archieveList = (List) archieveobject;
				for (Map eachArchive : archieveList) {
					String tableName = eachArchive.get("ARCHIVETABLE").toString();
					List<Long> widgetIds = ReportsArchiverHandler.getInstance().getWidgetIdsForTableName(tableName);

					logger.fine("[OnDemandReportUtil]: Archive Table: "+tableName+" , WidgetIds: "+widgetIds);

					if (widgetIds != null) {
						// The loop runs over a copy, so it is unaffected by changes the clearing
						// calls make to the handler's list.
						for (Long widgetID : new ArrayList<>(widgetIds)) {
							if(regionId != null){
								logger.fine("[OnDemandReportUtil]: Clearing Widget Cache for widgetId: "+widgetID+" for regionId: "+regionId);

								clearWidgetCache(widgetID,Collections.singletonList(regionId));
							}else {
								clearOnDemandWidgetCache(widgetID);
							}
						}
					}
				}
				logger.fine("[OnDemandReportUtil]: Processed Archive Status Successfully.");
			} else {
				logger.warning("Invalid object received in processArchiveRequest, expected List<Map> but received : " + archieveobject);
			}

		} catch (Exception e) {
            logger.warning("Exception occurred in processArchiveStatus  " + e.getMessage());
            logger.throwing(e);
        }
    }

	/**
	 * For the given requestId, it will return the reportId.
	 * <br>Case : CSV WidgetReports where only requestId is present.
	 * @param requestId
	 * @return
	 */
	public long getReportIdForRequestId(Long requestId){
		// Returns -1 when no report is mapped to the request.
		return requestIdVsReportId.getOrDefault(requestId,-1L);
	}

	/**
	 * Updates the <RequestID vs ReportID> mapping in requestIdVsReportId cache.
	 * @param requestId
	 * @param reportId
	 */
	public void setReportIdForRequestId(Long requestId,Long reportId){
		this.requestIdVsReportId.put(requestId,reportId);
	}

	/**
	 * On probe installations, returns the probe's region id; otherwise returns "-1".
	 * generateSQLViewForGroupMos stores this value in the PROBEID column.
	 */
	public String getProbeID() {
		if (NmsUtil.isOPMProbe_OR_OPMPlusProbe) {
			return NOCServerCommAPI.getInstance().getRegionID();
		} else {
			return "-1";
		}
	}

	/**
	 * The next getArchiver for this id creates a new lock object, so callers still holding the old
	 * object no longer exclude new callers.
	 */
	public void removeReportLock(Long reportId){
		reportIdLock.remove(reportId);
	}

	public void removeParentWidgetLock(Long widgetId){
		parentWidgetIdLock.remove(widgetId);
	}
	
	/**
	 * Replaces any existing lock for the id; threads already synchronized on the old object keep
	 * it until they leave.
	 */
	public void setReportIdLock(Long reportId,Object lock){
		reportIdLock.put(reportId,lock);
	}

	public Object getReportIdLock(Long reportId){
		return reportIdLock.get(reportId);
	}

	/**
	 * Builds "<export dir>temp/<requestId>_<millis>.pdf"; for example, request 42 at millisecond
	 * 1000 gives "temp/42_1000.pdf" under the export directory. Two calls for one request within
	 * the same millisecond return the same name.
	 */
	public synchronized String getTempFileName(long requestId) {
        return AdvancedReportExportHelper.exportReportDirectory + "temp" + File.separator + requestId + "_" + System.currentTimeMillis()+".pdf";
    }

	/**
	 * Counts the rows with a non-null REQUESTID across the whole table, not only this request's
	 * rows; requestId appears only in the log. Returns true only when the count is strictly above
	 * maxRowsPerTable, and false when the query fails.
	 */
	public boolean isMaxRowsPerTableExceeded(String tempArchiveTable, long requestId) {
    	boolean isTableCountExceeded = false;
		Connection connection = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
    	try {
			String sqlQuery = "SELECT COUNT(REQUESTID) as TableCount FROM " + tempArchiveTable;
			connection = RelationalAPI.getInstance().getConnection();
			ps = connection.prepareStatement(sqlQuery);
			rs = ps.executeQuery();
			while (rs.next()) {
				int tableCount = rs.getInt("TableCount");
				if(tableCount > StatsDataArchiveQueryService.maxRowsPerTable) {
					isTableCountExceeded = true;
				}
			}
		} catch (Exception e) {
			logger.warning("Exception occurred while checking table count for requestid "+requestId);
			logger.throwing(e);
    	} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					throw new RuntimeException(e);
				}
			}
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e) {
					throw new RuntimeException(e);
				}
			}
			if (connection != null) {
				try {
					connection.close();
				} catch (SQLException e) {
					throw new RuntimeException(e);
				}
			}
		}
		return isTableCountExceeded;
	}

    /**
     * Creates a copy of the table's definition under the name "<source>_<nanoTime>" and records
     * the name in tempTableList, so clearStaleRequestIds can drop it later. For example, with
     * "X_1" listed, the new "X_2" makes the entry "X_1,X_2". Returns null if the copy or creation
     * fails; a failure writing the properties is only logged, and the name is still returned.
     */
    public synchronized String createNewTempArchiveTable(String tempArchiveTable) {
    	String tableName = null;
		FileInputStream stream = null;
		try {

			//Copy from the existing table
			tableName = tempArchiveTable + "_" + System.nanoTime();
			TableDefinition tableDefinition = DynamicTableHandler.getInstance().copyTableDefinition(tempArchiveTable, tableName);
			//Create a new table
			CstoreUtil.createTable("OpManager", tableDefinition);

			//Add the table in properties
			Properties advancedReportProps = new Properties();
			stream = new FileInputStream(FileConstants.CONF_DIR+"AdvancedReport.properties");
			advancedReportProps.load(stream);

			Object tempTableList = advancedReportProps.remove("tempTableList");
			if(tempTableList == null) {
				tempTableList = tableName;
			} else {
				tempTableList = tempTableList + "," + tableName;
			}
			advancedReportProps.put("tempTableList", tempTableList);
			try (OutputStream outputStream = Files.newOutputStream(Paths.get(FileConstants.CONF_DIR + "AdvancedReport.properties"))) {
				advancedReportProps.store(outputStream, "Advanced Report Properties");
			}catch (Exception e){
				logger.warning("Exception while writing AdvancedReportProps, Message : "+e.getMessage());
				logger.throwing(e);
			}

			logger.info("New Temp Archive Table created : " + tableName);
		}
		catch (Exception e) {
			logger.warning("Exception occurred while creating new Temp Archive Table, Message " + e.getMessage());
			logger.throwing(e);
			tableName = null;
		}finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
		}
		return tableName;
    }

    /**
     * Inserts one (batchIndex, requestId, probeId, MOID) row per MOID into MOIDTEMPTABLEFORREPORTS
     * in a single transaction and returns the table name, or null after rolling back on failure.
     * The commit runs only after every batch, so a failure leaves no partial rows for this call.
     */
    public String generateSQLViewForGroupMos(Long requestId, List<Long> moList, int batchIndex) {
		String tableName = "MOIDTEMPTABLEFORREPORTS";
		Connection connection = null;
		PreparedStatement ps = null;
		try {
			long stime = System.currentTimeMillis();
			connection = RelationalAPI.getInstance().getConnection();
			connection.setAutoCommit(false);

			String insertSQL = "INSERT INTO " + tableName + " (BATCHID, REQUESTID, PROBEID, MOID) VALUES (?, ?, ?, ?)";
			ps = connection.prepareStatement(insertSQL);

			String probeId = OnDemandReportUtil.getInstance().getProbeID();

			for (int i = 0; i < moList.size(); i++) {
				ps.setInt(1, batchIndex);
				ps.setLong(2, requestId);
				ps.setString(3, probeId);
				ps.setLong(4, moList.get(i));
				ps.addBatch();
				// The first flush happens at i = 1000 and carries 1001 rows, and later flushes
				// carry 1000 each. For example, 2500 MOIDs flush 1001, then 1000, and the final
				// executeBatch sends 499.
				if (i > 0 && i % 1000 == 0) {
					ps.executeBatch();
					ps.clearBatch();
				}
			}

			ps.executeBatch();
			connection.commit();
			logger.fine("[OnDemandReportUtil]:: Time taken to insert moid data of size "+moList.size()+" : "+(System.currentTimeMillis()-stime));
		} catch (Exception e) {
			logger.warning("Exception while inserting group MOIDs: " + e.getMessage());
			logger.throwing(e);

			try {
				if (connection != null) {
					connection.rollback();
				}
			} catch (SQLException rollbackEx) {
				logger.warning("Rollback failed: " + rollbackEx.getMessage());
			}

			return null;
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e) {
					throw new RuntimeException(e);
				}
			}
			if (connection != null) {
				try {
					connection.close();
				} catch (SQLException e) {
					throw new RuntimeException(e);
				}
			}
		}

		return tableName;
    }

    /**
     * Deletes the MOID rows of both the probe-side and the central request in one statement; a
     * failure is logged with its message only, without a stack trace.
     */
    public void deleteMoidTempTable(long probeRequestId, long centralRequestId) {
		try {
			Criteria deleteCriteria = new Criteria(new Column("MOIDTEMPTABLEFORREPORTS", "REQUESTID"),new long[] {probeRequestId,centralRequestId}, QueryConstants.IN);
			DataAccess.delete(deleteCriteria);
		}
		catch(Exception e) {
			logger.warning("Exception in ProbeRequestFilesCache:::delete from temp table., Message :: "+e.getMessage());
		}
	}
}
