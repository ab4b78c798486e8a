/*
 * Keeps the in-memory side of on-demand requests. getNewReportsArchiver has ReportsArchiver write
 * the request, records its time, marks it in progress and maps the report or widget id to it,
 * while the dissociate and remove methods undo those mappings. Widgets are mapped apart from
 * reports and also listed under their group, business view and category, and under archive tables
 * added by name. A cleanup marked while a request runs waits until markRequestComplete, which then
 * calls OnDemandReportUtil.cleanUpRequest.
 */
package com.adventnet.me.opmanager.server.reports;

import com.calvodex.opmanager.server.advancedreports.AdvancedReportBuilder;
import com.calvodex.opmanager.server.advancedreports.ondemandreports.OnDemandReportUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The on-demand requests in memory: which report or widget uses which request, each request's
 * archiver, created time and probe request ids, the widgets listed by group, business view,
 * category and archive table, and the requests in progress or waiting for cleanup.
 */
public class ReportsArchiverHandler {

	private static final ReportsArchiverHandler INSTANCE = new ReportsArchiverHandler();

	/**
	 * Keyed by the report id; widgets go in widgetIdVsRequestId, keyed by the reportID of their
	 * params, the widget association's id.
	 */
	private final Map<Long, Long> reportIdVsRequestId = new ConcurrentHashMap<>();

	private final Map<Long, Long> widgetIdVsRequestId = new ConcurrentHashMap<>();

	private final Map<Long, ReportsArchiver> requestIdVsArchiver = new ConcurrentHashMap<>();

	private final Map<Long, Long> requestIdVsCreatedTime = new ConcurrentHashMap<>();

	/**
	 * Per request, each probe's name mapped to that probe's own request id.
	 */
	private final Map<Long, Map<String, Long>> requestIdVsProbeRequestIds = new ConcurrentHashMap<>();

	/**
	 * Each list is a CopyOnWriteArrayList holding a widget id at most once; empty lists stay under
	 * their key.
	 */
	private final Map<Long, List<Long>> groupIdVsWidgetIds = new ConcurrentHashMap<>();

	private final Map<String, List<Long>> bvNameVsWidgetIds = new ConcurrentHashMap<>();

	private final Map<String, List<Long>> categoryNameVsWidgetIds = new ConcurrentHashMap<>();

	private final Map<String, List<Long>> tableNameVsWidgetIds = new ConcurrentHashMap<>();

	/**
	 * Requests added on creation or reopening and removed by markRequestComplete.
	 */
	private final Set<Long> inProgressRequests = ConcurrentHashMap.newKeySet();

	private final Set<Long> deferredCleanupRequests = ConcurrentHashMap.newKeySet();

	public static ReportsArchiverHandler getInstance() {
		return INSTANCE;
	}

	/** The request of the report or widget, -1 when it has none. */
	public Long getRequestId(ReportParams params) {
		// A widget is looked up by its reportID in the widget map, not by widgetId; -1 means no
		// request.
		return (params.widgetId != null ? widgetIdVsRequestId : reportIdVsRequestId).getOrDefault(params.reportID, -1L);
	}

	public Long getWidgetIdVsRequestId(Long widgetId) {
		return widgetIdVsRequestId.getOrDefault(widgetId, -1L);
	}

	public Map<Long, Long> getAllWidgetRequestIds() {
		// Returns the live map, so a caller's change alters this handler's state.
		return widgetIdVsRequestId;
	}

	/** The reports and widgets mapped to the request. */
	public List<Long> getIdsForRequestId(Long requestId) {
		List<Long> ids = new ArrayList<>();
		// Scans both maps in full; an id present in both with this request is listed twice.
		for (Map<Long, Long> idVsRequestId : List.of(reportIdVsRequestId, widgetIdVsRequestId)) {
			idVsRequestId.forEach((id, mappedRequestId) -> {
				if (mappedRequestId.equals(requestId)) {
					ids.add(id);
				}
			});
		}
		return ids;
	}

	public ReportsArchiver getReportsArchiver(Long requestId) {
		return requestIdVsArchiver.get(requestId);
	}

	public Map<Long, Long> getRequestIdVsCreatedTime() {
		return requestIdVsCreatedTime;
	}

	/** Creates a request, in progress, for a ReportParams or an AdvancedReportBuilder's params. */
	public ReportsArchiver getNewReportsArchiver(Object data) {
		// Any data that is not an AdvancedReportBuilder must be a ReportParams, or the cast throws
		// ClassCastException.
		ReportParams params = data instanceof AdvancedReportBuilder ? ((AdvancedReportBuilder) data).params : (ReportParams) data;
		ReportsArchiver archiver;
		try {
			// The constructor writes the request rows; a failure is rethrown as
			// IllegalStateException naming the report id, before any map is touched.
			archiver = new ReportsArchiver(params);
		} catch (Exception e) {
			throw new IllegalStateException("Cannot create the request for report " + params.reportID + " : " + e.getMessage(), e);
		}
		requestIdVsCreatedTime.put(archiver.getRequestId(), archiver.getCreatedTime());
		inProgressRequests.add(archiver.getRequestId());
		associateArchiver(archiver, params.reportID, archiver.getRequestId());
		return archiver;
	}

	/** Maps a report or widget id to the archiver's request. */
	public void associateArchiver(ReportsArchiver archiver, Long id, Long requestId) {
		// Overwrites earlier entries: a request keeps its last archiver and an id its last
		// request.
		requestIdVsArchiver.put(requestId, archiver);
		if (archiver.getReportParams().widgetId != null) {
			widgetIdVsRequestId.put(id, requestId);
			updateWidgetCache(archiver.getReportParams(), id);
		} else {
			reportIdVsRequestId.put(id, requestId);
		}
	}

	/**
	 * Drops the id's request mapping and removes it from every widget list, for reports as well.
	 */
	public void dissociateArchiver(Long id, boolean isWidget) {
		(isWidget ? widgetIdVsRequestId : reportIdVsRequestId).remove(id);
		removeFromLists(id);
	}

	/** Drops the widget with its request and every other widget mapped to it, which gets a new request when next shown. */
	public void removeWidgetIdFromWidgetCache(Long widgetId) {
		// With no mapping the id is -1; getIdsForRequestId(-1) finds nothing, so only the lists
		// are updated and -1 is removed from the request maps.
		Long requestId = getWidgetIdVsRequestId(widgetId);
		removeFromLists(widgetId);
		// Each widget still mapped to the request loses its mapping, not just the one named.
		getIdsForRequestId(requestId).forEach(id -> dissociateArchiver(id, true));
		removeRequest(requestId);
	}

	public void removeArchiver(Long requestId, Long id, boolean isWidget) {
		dissociateArchiver(id, isWidget);
		removeRequest(requestId);
	}

	private void removeRequest(Long requestId) {
		// Clears the archiver, time and probe ids, but leaves the in-progress and deferred-cleanup
		// marks as they are.
		requestIdVsArchiver.remove(requestId);
		requestIdVsCreatedTime.remove(requestId);
		requestIdVsProbeRequestIds.remove(requestId);
	}

	public void clearWidgetIdVsRequestId() {
		widgetIdVsRequestId.clear();
	}

	public void updateWidgetCache(ReportParams params, Long widgetId) {
		// A null group, business view or category is skipped by addWidgetId.
		addWidgetId(groupIdVsWidgetIds, params.groupId, widgetId);
		addWidgetId(bvNameVsWidgetIds, params.bvName, widgetId);
		addWidgetId(categoryNameVsWidgetIds, params.categoryName, widgetId);
	}

	public void addTableNameVsWidgetID(String tableName, Long widgetId) {
		addWidgetId(tableNameVsWidgetIds, tableName, widgetId);
	}

	private <K> void addWidgetId(Map<K, List<Long>> widgetIds, K key, Long widgetId) {
		if (key != null) {
			// computeIfAbsent makes one list per key and contains keeps each id once, e.g. adding
			// widget 7 to group 3 twice leaves [7].
			List<Long> ids = widgetIds.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>());
			if (!ids.contains(widgetId)) {
				ids.add(widgetId);
			}
		}
	}

	private void removeFromLists(Long widgetId) {
		for (Map<?, List<Long>> widgetIds : List.of(groupIdVsWidgetIds, bvNameVsWidgetIds, categoryNameVsWidgetIds, tableNameVsWidgetIds)) {
			// Removes the widget from every list of all four maps but keeps keys whose list
			// becomes empty.
			widgetIds.values().forEach(ids -> ids.remove(widgetId));
		}
	}

	public List<Long> getWidgetIdsForGroupId(Long groupId) {
		// null when no widget was listed under the group; the same holds for the three lookups
		// below.
		return groupIdVsWidgetIds.get(groupId);
	}

	public List<Long> getWidgetIdsForBV(String bvName) {
		return bvNameVsWidgetIds.get(bvName);
	}

	public List<Long> getWidgetIdsForCategoryName(String categoryName) {
		return categoryNameVsWidgetIds.get(categoryName);
	}

	public List<Long> getWidgetIdsForTableName(String tableName) {
		return tableNameVsWidgetIds.get(tableName);
	}

	public void removeGroupIdFromCache(Long groupId) {
		groupIdVsWidgetIds.remove(groupId);
	}

	public void removeBVFromCache(String bvName) {
		bvNameVsWidgetIds.remove(bvName);
	}

	public void removeCategoryFromCache(String categoryName) {
		categoryNameVsWidgetIds.remove(categoryName);
	}

	public void clearGroupIDVsWidgetID() {
		groupIdVsWidgetIds.clear();
	}

	public void clearBVNameVsWidgetID() {
		bvNameVsWidgetIds.clear();
	}

	public void setProbeRequestId(Long requestId, String probeName, Long probeRequestId) {
		// Creates the request's probe map on first use; a later id for the same probe replaces the
		// earlier one.
		requestIdVsProbeRequestIds.computeIfAbsent(requestId, k -> new ConcurrentHashMap<>()).put(probeName, probeRequestId);
	}

	public List<Long> getRequestIDVsProbeRequestIDs(Long requestId, List<String> probeNames) {
		List<Long> probeRequestIds = new ArrayList<>();
		// Probes without a recorded id are skipped, so the result may be shorter than probeNames;
		// it follows their order, and an unknown request gives an empty list.
		Map<String, Long> probes = requestIdVsProbeRequestIds.getOrDefault(requestId, Map.of());
		for (String probeName : probeNames) {
			if (probes.containsKey(probeName)) {
				probeRequestIds.add(probes.get(probeName));
			}
		}
		return probeRequestIds;
	}

	public void clearRequestIDVsProbeRequestIDs(Long requestId, List<String> probeNames) {
		Map<String, Long> probes = requestIdVsProbeRequestIds.get(requestId);
		if (probes != null) {
			probeNames.forEach(probes::remove);
		}
	}

	public void markRequestInProgress(Long requestId) {
		inProgressRequests.add(requestId);
	}

	public boolean isRequestInProgress(Long requestId) {
		return inProgressRequests.contains(requestId);
	}

	public void markForDeferredCleanup(Long requestId) {
		deferredCleanupRequests.add(requestId);
	}

	/** Ends the request's run; a cleanup deferred while it ran is done now. */
	public void markRequestComplete(Long requestId) {
		// remove returns true only when cleanup was deferred for this request, so each mark leads
		// to one cleanUpRequest call.
		inProgressRequests.remove(requestId);
		if (deferredCleanupRequests.remove(requestId)) {
			OnDemandReportUtil.getInstance().cleanUpRequest(requestId);
		}
	}
}
