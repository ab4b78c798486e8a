/*
 * Exercises how OnDemandReportUtil shares, reuses and clears archivers and request ids for
 * dashboard widget associations. Each association is stored through widget() and gets its archiver
 * from getArchiver. Tests then clear by association, group, business view, category, dashboard,
 * probe or archived table, and check the request id the handler maps to each association, which
 * reads -1 once that association has been cleared. Lite modes are switched through the
 * liteModeCentral and liteModeProbe system properties, and tearDown clears them so they cannot
 * leak into other tests.
 */
package com.calvodex.opmanager.server.advancedreports.ondemandreports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.me.opmanager.server.reports.QueryMetaData;
import com.adventnet.me.opmanager.server.reports.ReportParams;
import com.adventnet.me.opmanager.server.reports.ReportsArchiver;
import com.adventnet.me.opmanager.server.reports.ReportsArchiverHandler;
import com.adventnet.me.opmanager.server.widgets.WidgetUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.server.advancedreports.AdvancedReportBuilder;
import com.calvodex.opmanager.server.advancedreports.ondemandreports.central.ProbeRequestFilesHandler;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.itomee.OpmeeHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import testsupport.TestServer;

class WidgetCacheTest {

    private final OnDemandReportUtil util = OnDemandReportUtil.getInstance();
    private final ReportsArchiverHandler handler = ReportsArchiverHandler.getInstance();

    @BeforeEach
    void setUp() throws Exception {
        TestServer.reset();
    }

    @AfterEach
    void tearDown() {
        System.clearProperty("liteModeCentral");
        System.clearProperty("liteModeProbe");
    }

    /** Stores a widget association with its time period and returns its params. */
    private static ReportParams widget(long associationId, long widgetId, long dashboardId, String timePeriod) throws Exception {
        // Values are inserted by position, so they follow each table's column order: association
        // id, widget id, dashboard id, then the association id, the time period and NULL. reportID
        // below is the association id, the key used with getWidgetIdVsRequestId throughout.
        TestServer.execute("INSERT INTO WidgetAssociation VALUES (" + associationId + ", " + widgetId + ", " + dashboardId + ")");
        TestServer.execute("INSERT INTO ReportDefaultTimePeriod VALUES (" + associationId + ", '" + timePeriod + "', NULL)");
        ReportParams params = new ReportParams();
        params.reportID = associationId;
        params.widgetId = widgetId;
        params.widgetDataSourceName = "PerformanceWidget";
        return params;
    }

    /**
     * Reads one association's stored configuration through WidgetUtil's query. Taken before and
     * after a change, it gives clearOnDemandWidgetCache the old and new states to compare.
     */
    private static DataObject stored(long associationId) throws Exception {
        SelectQuery query = WidgetUtil.getWidgetSQ(List.of(associationId));
        return DataAccess.get(query);
    }

    /**
     * In lite central mode, two associations of widget 11 with the same period are expected to
     * share one archiver and one REQUESTID row, while "thisweek" gets a request of its own.
     * first.reportID staying 1101 shows that sharing leaves the caller's params unchanged.
     */
    @Test
    void liteCentralSharesOneRequestAmongSameConfiguredAssociations() throws Exception {
        System.setProperty("liteModeCentral", "true");
        ReportParams first = widget(1101L, 11L, 1L, "today"), second = widget(1102L, 11L, 1L, "today"), other = widget(1103L, 11L, 1L, "thisweek");

        ReportsArchiver archiver = util.getArchiver(first);
        assertEquals(archiver, util.getArchiver(second));
        assertEquals(1101L, first.reportID);
        assertEquals(1, TestServer.count("SELECT COUNT(*) FROM REQUESTID"));
        assertNotEquals(archiver.getRequestId(), util.getArchiver(other).getRequestId());
        assertEquals(2, TestServer.count("SELECT COUNT(*) FROM REQUESTID"));

        // The second association's run, queued while the first's waits for the probe, ends with it.
        OpmeeHandler.getInstance().addProbe("p1", "Probe One", 1L);
        CountDownLatch firstEnded = new CountDownLatch(1), secondEnded = new CountDownLatch(1);
        util.addReportToQueue(new QueryMetaData(first, 0, "3", null), 1, 1L, firstEnded, "ws", archiver);
        // Waiting for p1's probe request means the second association is queued only after the
        // first run has asked the probe.
        assertTrue(TestServer.await(() -> handler.getRequestIDVsProbeRequestIDs(archiver.getRequestId(), List.of("p1")).size() == 1));
        util.addReportToQueue(new QueryMetaData(second, 0, "3", null), 1, 1L, secondEnded, "ws", archiver);
        // Status 1 on 1102's cache shows the second run is registered before any probe answer
        // arrives.
        assertTrue(TestServer.await(() -> util.getReportCache(1102L).getReportStatus() == 1));
        // A single NO_DATA_IN_PROBE message from p1 for the shared request is expected to end both
        // runs, each with status 2.
        ProbeRequestFilesHandler.getInstance().processMessageMapFromProbe(List.of(ProbeFilesTest.message(archiver.getRequestId(), "p1", ProbeRequestConstants.NO_DATA_IN_PROBE)));
        assertTrue(firstEnded.await(10, TimeUnit.SECONDS) && secondEnded.await(10, TimeUnit.SECONDS));
        assertEquals(List.of(2L, 2L), List.of(util.getReportCache(1101L).getReportStatus(), util.getReportCache(1102L).getReportStatus()));
    }

    /**
     * Association 1202 starts in a request of its own with "thisweek". After its stored period is
     * changed to "today" to match 1201, clearOnDemandWidgetCache with the before and after states
     * moves it onto 1201's shared request. Clearing 1201 with identical states keeps it and
     * registers it again under group 7 after the group map was emptied.
     */
    @Test
    void changedConfigurationMovesTheWidgetAndUnchangedKeepsIt() throws Exception {
        System.setProperty("liteModeCentral", "true");
        ReportParams first = widget(1201L, 12L, 1L, "today"), moved = widget(1202L, 12L, 1L, "thisweek");
        first.groupId = 7L;
        long shared = util.getArchiver(first).getRequestId();
        util.getArchiver(moved);
        DataObject before = stored(1202L);
        TestServer.execute("UPDATE ReportDefaultTimePeriod SET TIMEPERIOD = 'today' WHERE REPORTID = 1202");

        util.clearOnDemandWidgetCache(1202L, before, stored(1202L));
        assertEquals(shared, handler.getWidgetIdVsRequestId(1202L));

        handler.clearGroupIDVsWidgetID();
        util.clearOnDemandWidgetCache(1201L, stored(1201L), stored(1201L));
        assertEquals(List.of(1201L), handler.getWidgetIdsForGroupId(7L));
    }

    /**
     * Clearing one of two associations that share a request unmaps only that one. Clearing the
     * last one unmaps it too but keeps the REQUESTID row until markRequestComplete, after which
     * the row is gone. For an advanced widget, passing true is expected to unmap every association
     * of widget 113, including 1304 with a different period.
     */
    @Test
    void clearedWidgetLeavesItsRequestSharedOrDeferred() throws Exception {
        System.setProperty("liteModeCentral", "true");
        ReportParams first = widget(1301L, 13L, 1L, "today"), second = widget(1302L, 13L, 1L, "today");
        long requestId = util.getArchiver(first).getRequestId();
        util.getArchiver(second);

        util.clearOnDemandWidgetCache(1301L);
        assertEquals(-1L, handler.getWidgetIdVsRequestId(1301L));
        assertEquals(requestId, handler.getWidgetIdVsRequestId(1302L));

        util.clearOnDemandWidgetCache(1302L);
        assertEquals(-1L, handler.getWidgetIdVsRequestId(1302L));
        assertEquals(1, TestServer.count("SELECT COUNT(*) FROM REQUESTID WHERE REQUESTID = " + requestId));
        handler.markRequestComplete(requestId);
        assertEquals(0, TestServer.count("SELECT COUNT(*) FROM REQUESTID WHERE REQUESTID = " + requestId));

        // An advanced widget's clear frees the request of all its associations.
        AdvancedReportBuilder advanced = new AdvancedReportBuilder();
        advanced.params = widget(1303L, 113L, 1L, "today");
        widget(1304L, 113L, 1L, "thisweek");
        util.getArchiver(advanced);
        util.clearOnDemandWidgetCache(1303L, true);
        assertEquals(-1L, handler.getWidgetIdVsRequestId(1304L));
    }

    /**
     * Lite mode is off here, and each request is marked complete up front, since the previous test
     * shows a row outliving its clear until completion. The four targeted clears must unmap 1401
     * to 1405 and leave only 1406's row, which the no-argument clear then removes.
     */
    @Test
    void eachClearTakesOnlyTheWidgetsItNames() throws Exception {
        ReportParams group = widget(1401L, 14L, 1L, "today"), bv = widget(1402L, 14L, 1L, "today"), oldCategory = widget(1403L, 14L, 1L, "today"),
                newCategory = widget(1404L, 14L, 1L, "today"), dashboard = widget(1405L, 15L, 5L, "today"), rest = widget(1406L, 14L, 1L, "today");
        group.groupId = 3L;
        bv.bvName = "bv";
        oldCategory.categoryName = "Servers";
        newCategory.categoryName = "Hosts";
        for (ReportParams params : List.of(group, bv, oldCategory, newCategory, dashboard, rest)) {
            handler.markRequestComplete(util.getArchiver(params).getRequestId());
        }

        util.clearGroupWidgetCache(3L);
        util.clearBvWidgetCache("bv");
        // Both names are passed, and 1403 (Servers) and 1404 (Hosts) are each expected to be
        // unmapped.
        util.clearCategoryWidgetCache("Servers", "Hosts");
        util.clearDashboardWidgetCache(List.of(5L));

        for (long id = 1401L; id <= 1405L; id++) {
            assertEquals(-1L, handler.getWidgetIdVsRequestId(id));
        }
        assertEquals(1, TestServer.count("SELECT COUNT(*) FROM REQUESTID"));
        util.clearOnDemandWidgetCache();
        assertEquals(-1L, handler.getWidgetIdVsRequestId(1406L));
        assertEquals(0, TestServer.count("SELECT COUNT(*) FROM REQUESTID"));
    }

    /**
     * Queues widget 1501 for p1 and p2 and stores a stats row and an availability row for each
     * probe. Clearing for p1 alone is expected to drop p1's data and probe-request rows and remove
     * p1 from the archiver's probe list, while the widget keeps its request. Clearing for p2 then
     * unmaps the widget.
     */
    @Test
    void probeCacheClearDropsThatProbesRows() throws Exception {
        OpmeeHandler.getInstance().addProbe("p1", "Probe One", 1L);
        OpmeeHandler.getInstance().addProbe("p2", "Probe Two", 2L);
        ReportParams params = widget(1501L, 16L, 1L, "today");
        ReportsArchiver archiver = util.getArchiver(params);
        long requestId = archiver.getRequestId();
        util.addReportToQueue(new QueryMetaData(params, 0, "3", null), 1, 1L, new CountDownLatch(1), "ws", archiver);
        assertTrue(TestServer.await(() -> handler.getRequestIDVsProbeRequestIDs(requestId, List.of("p1", "p2")).size() == 2));
        for (String table : List.of("STATSDATAFORREPORTS", "AVAILDATAFORREPORTS")) {
            // Values follow each table's column order, with the request id first and the probe id
            // second.
            TestServer.execute("INSERT INTO " + table + " VALUES (" + requestId + ", 'p1', 1, 1, 1), (" + requestId + ", 'p2', 1, 1, 1)");
        }

        util.clearWidgetCache(1501L, List.of("p1"));
        assertEquals(2, TestServer.count("SELECT COUNT(*) FROM (SELECT PROBEID FROM STATSDATAFORREPORTS UNION ALL SELECT PROBEID FROM AVAILDATAFORREPORTS) r WHERE PROBEID = 'p2'"));
        assertEquals(0, TestServer.count("SELECT COUNT(*) FROM (SELECT PROBEID FROM STATSDATAFORREPORTS UNION ALL SELECT PROBEID FROM AVAILDATAFORREPORTS) r WHERE PROBEID = 'p1'"));
        assertEquals(0, TestServer.count("SELECT COUNT(*) FROM PROBEREQUESTDETAILS WHERE PROBENAME = 'p1'"));
        assertEquals(List.of("p2"), archiver.getDataAvailableProbeList());
        assertEquals(requestId, handler.getWidgetIdVsRequestId(1501L));

        util.clearWidgetCache(1501L, List.of("p2"));
        assertEquals(-1L, handler.getWidgetIdVsRequestId(1501L));
        util.removeScheduler(1501L, requestId);
    }

    /**
     * In lite probe mode, sending the status of an hourly stats archiver is expected to report
     * STATSDATA_HOURLY to central, with 612 in the message's third slot, and to unmap widget 1601,
     * which is registered for that table. An archive request for IfHCDaily from p1 drops only p1
     * from 1602's probe list, and 1602 keeps its request.
     */
    @Test
    void archivedTablesClearTheWidgetsReadingThem() throws Exception {
        System.setProperty("liteModeProbe", "true");
        ReportParams hourly = widget(1601L, 17L, 1L, "today"), perProbe = widget(1602L, 17L, 1L, "today");
        util.getArchiver(hourly);
        ReportsArchiver archiver = util.getArchiver(perProbe);
        // The list is filled by hand because no run was queued for this archiver.
        archiver.getDataAvailableProbeList().addAll(List.of("p1", "p2"));
        handler.addTableNameVsWidgetID("STATSDATA_HOURLY", 1601L);
        handler.addTableNameVsWidgetID("IfHCDaily", 1602L);
        Properties stats = new Properties();
        stats.setProperty("className", "com.adventnet.me.opmanager.server.dataarchiver.StatsDataArchiveImpl");
        stats.setProperty("executeIntervalUnit", "HOURS");

        util.sendArchiveStatusToCentral(new Properties[]{stats}, 1L);
        // The most recently captured message is taken to be the archive status just sent.
        Object[] sent = ITOMEEDataTransfer.getInstance().sent.get(ITOMEEDataTransfer.getInstance().sent.size() - 1);
        assertEquals("STATSDATA_HOURLY", ((Map) ((List) sent[1]).get(0)).get("ARCHIVETABLE"));
        assertEquals(612, sent[2]);
        assertEquals(-1L, handler.getWidgetIdVsRequestId(1601L));

        util.processArchiveRequest(List.of(Map.of("ARCHIVETABLE", "IfHCDaily")), "p1");
        assertEquals(List.of("p2"), archiver.getDataAvailableProbeList());
        assertEquals(archiver.getRequestId(), handler.getWidgetIdVsRequestId(1602L));
    }

    /**
     * Outside lite central, getViewLogsData is expected to leave the map empty. In lite central,
     * after a second association is created, it puts viewLogs false for 1701 while no log exists,
     * and getReportsViewLogsData puts true once a log entry for 1701 has been added.
     */
    @Test
    void viewLogsShowsOnLiteCentralOnceTheReportHasLogs() throws Exception {
        ReportParams params = widget(1701L, 18L, 1L, "today");
        long requestId = util.getArchiver(params).getRequestId();
        Map<String, Object> data = new HashMap<>();
        util.getViewLogsData(1701L, data);
        assertTrue(data.isEmpty());

        System.setProperty("liteModeCentral", "true");
        util.getArchiver(widget(1702L, 18L, 1L, "today"));
        util.getViewLogsData(1701L, data);
        assertEquals(false, data.get("viewLogs"));
        ReportsLogHandler.getInstance().addLogEntry(1701L, 20L, "probe down", "ERROR");
        util.getReportsViewLogsData(requestId, data);
        assertEquals(true, data.get("viewLogs"));
    }

    /**
     * Builds a DataObject with one row per table. Each array alternates column name and value, so
     * {"TIMEPERIOD", "today", "TIMEWINDOW", "0-24"} sets two columns; an odd-length array fails on
     * the missing value.
     */
    private static DataObject config(Map<String, Object[]> rows) {
        DataObject dataObject = new DataObject();
        rows.forEach((table, columnsAndValues) -> {
            Row row = new Row(table);
            for (int i = 0; i < columnsAndValues.length; i += 2) {
                row.set((String) columnsAndValues[i], columnsAndValues[i + 1]);
            }
            dataObject.addRow(row);
        });
        return dataObject;
    }

    /**
     * The reference configuration has one row in each of eight tables. The changes below each
     * alter one column of a fresh copy of it.
     */
    private static Map<String, Object[]> baseline() {
        Map<String, Object[]> rows = new HashMap<>();
        rows.put("ReportDefaultCategory", new Object[]{"CATEGORYID", 1L});
        rows.put("ServiceAvailabilityReport", new Object[]{"SERVICE", "http"});
        rows.put("AvailabilityReport", new Object[]{"TYPE", 35});
        rows.put("AddnlReportParams", new Object[]{"KEYCOLUMN", "FilteringCriteria", "VALUECOLUMN", "java"});
        rows.put("WidgetMOIDDetails", new Object[]{"MOID", 10L});
        rows.put("MonitorReport", new Object[]{"GRAPHID", 2L});
        rows.put("ReportDefaultTimePeriod", new Object[]{"TIMEPERIOD", "today", "TIMEWINDOW", "0-24"});
        rows.put("CPReportToRule", new Object[]{"RULEID", 3L});
        return rows;
    }

    /**
     * Identical configurations match, and changing any one of seven columns breaks the match;
     * AvailabilityReport's TYPE is the only baseline value left unchanged.
     */
    @Test
    void widgetConfigurationMatchingRules() throws Exception {
        assertTrue(util.isWidgetConfigMatched(config(baseline()), config(baseline()), null));
        Object[][] changes = {{"ReportDefaultCategory", "CATEGORYID", 2L}, {"ServiceAvailabilityReport", "SERVICE", "ftp"}, {"AddnlReportParams", "VALUECOLUMN", "sql"},
                {"WidgetMOIDDetails", "MOID", 11L}, {"MonitorReport", "GRAPHID", 4L}, {"ReportDefaultTimePeriod", "TIMEWINDOW", "8-18"}, {"CPReportToRule", "RULEID", 5L}};
        for (Object[] change : changes) {
            DataObject changed = config(baseline());
            changed.getRow((String) change[0]).set((String) change[1], change[2]);
            assertFalse(util.isWidgetConfigMatched(config(baseline()), changed, null), "changed " + change[0]);
        }

        // A missing old category, service or process filter means all of them and matches any.
        Map<String, Object[]> all = baseline();
        all.remove("ReportDefaultCategory");
        all.remove("ServiceAvailabilityReport");
        all.remove("AddnlReportParams");
        Map<String, Object> flags = new HashMap<>();
        assertTrue(util.isWidgetConfigMatched(config(all), config(baseline()), flags));
        // Each of the three missing filters sets its own flag in the map passed as the third
        // argument.
        assertEquals(Map.of("isAllCategoriesSelected", true, "isAllServicesSelected", true, "isAllProcessSelected", true), flags);
        // The rule runs one way only: an old configuration that has these rows does not match a
        // new one without them.
        assertFalse(util.isWidgetConfigMatched(config(baseline()), config(all), null));

        // No time period row stands for the last 24 hours.
        Map<String, Object[]> noPeriod = baseline();
        noPeriod.remove("ReportDefaultTimePeriod");
        Map<String, Object[]> day = baseline();
        day.put("ReportDefaultTimePeriod", new Object[]{"TIMEPERIOD", "twfourhours"});
        assertTrue(util.isWidgetConfigMatched(config(noPeriod), config(day), null));
    }
}
