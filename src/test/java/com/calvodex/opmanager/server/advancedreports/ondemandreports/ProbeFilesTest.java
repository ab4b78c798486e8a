/*
 * Tests the central server's handling of what probes return for an on-demand report. The start
 * helper queues a report for probes p1 and p2 and waits until both have probe request ids. The
 * sendFile helper then writes a tab-separated data file in a probe's unzip folder and passes the
 * handler the properties an upload carries. The latch, archiver and request id set by start are
 * shared with sendFile and the assertions. The tests cover loading files, paths outside a probe's
 * folder, no-data and error messages, timeouts, overflow into a copied table, widget tables, final
 * status codes and detection of the database kind.
 */
package com.calvodex.opmanager.server.advancedreports.ondemandreports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.opmanager.operations.dbutil.ITOMDBParamUtil;
import com.adventnet.me.opmanager.server.reports.QueryMetaData;
import com.adventnet.me.opmanager.server.reports.ReportParams;
import com.adventnet.me.opmanager.server.reports.ReportsArchiver;
import com.adventnet.me.opmanager.server.reports.ReportsArchiverHandler;
import com.adventnet.me.opmanager.server.reports.StatsDataArchiveQueryService;
import com.adventnet.persistence.DataObject;
import com.calvodex.opmanager.server.advancedreports.ondemandreports.central.ProbeRequestFilesHandler;
import com.me.opmanager.itomee.OpmeeHandler;
import com.me.opmanager.server.util.DBDumpUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import testsupport.TestServer;

class ProbeFilesTest {

    private final OnDemandReportUtil util = OnDemandReportUtil.getInstance();
    private final ProbeRequestFilesHandler files = ProbeRequestFilesHandler.getInstance();
    private CountDownLatch latch;
    private ReportsArchiver archiver;
    private long requestId;

    @BeforeEach
    void setUp() throws Exception {
        TestServer.reset();
        // Two probes under different customers are registered for each test.
        OpmeeHandler.getInstance().addProbe("p1", "Probe One", 1L);
        OpmeeHandler.getInstance().addProbe("p2", "Probe Two", 2L);
    }

    /** Queues the report and waits until both probes have been asked. */
    private void start(ReportParams params) throws Exception {
        // The archiver assigns the request id that every file and message must carry.
        archiver = util.getArchiver(params);
        requestId = archiver.getRequestId();
        latch = new CountDownLatch(1);
        // The latch is counted down when the report finishes, which is what the tests wait on.
        util.addReportToQueue(new QueryMetaData(params, 0, "3", null), 1, 1L, latch, "ws", archiver);
        assertTrue(TestServer.await(() -> ReportsArchiverHandler.getInstance().getRequestIDVsProbeRequestIDs(requestId, List.of("p1", "p2")).size() == 2
                && util.getReportCache(params.reportID).getReportStatus() == 1));
    }

    /** Sends one probe's file as the probe would, its path given relative to the probe's unzip folder. */
    private void sendFile(String probe, String fileType, String dataType, int totalFiles, String relativePath) throws Exception {
        Path dir = TestServer.home.resolve("archivedata/unzip/" + probe);
        Path file = dir.resolve(relativePath);
        Files.createDirectories(file.getParent());
        // Each file holds two rows, so every file that is loaded adds two rows for its probe.
        Files.writeString(file, requestId + "\t" + probe + "\t11\t1000\t1.5\n" + requestId + "\t" + probe + "\t12\t1000\t2.5\n");
        long probeRequestId = ReportsArchiverHandler.getInstance().getRequestIDVsProbeRequestIDs(requestId, List.of(probe)).get(0);
        // All values are strings. TOTALFILES is how many files the probe says it sends for this
        // data type.
        JSONObject entry = new JSONObject().put("FILETYPE", fileType).put("REQUESTID", "" + requestId).put("PROBEREQUESTID", "" + probeRequestId)
                .put("DATATYPE", dataType).put("REMAININGFILES", "0").put("TOTALFILES", "" + totalFiles);
        Properties properties = new Properties();
        properties.setProperty("regionID", probe);
        // The path is joined as text, so "../p10/x" names a file outside p1's own folder.
        properties.setProperty("DATAFILENAME", dir + "/" + relativePath);
        properties.setProperty("ONDEMANDFILESDATA", new JSONArray().put(entry).toString());
        files.handleProbeRequestFiles(properties);
    }

    private long status(long reportId) throws Exception {
        return TestServer.count("SELECT STATUSCODE FROM REPORTTOSTATUS WHERE REPORTID = " + reportId);
    }

    @Test
    void filesOfBothProbesAreLoadedAndTheReportEnds() throws Exception {
        start(ReportQueueTest.report(9001L));

        // p1 announces two files. After its first file and p2's only file the report is still at
        // status 1; p1's second file completes it, and the status becomes 2.
        sendFile("p1", "Performance", "RAW", 2, "a.txt");
        sendFile("p2", "Performance", "RAW", 1, "b.txt");
        assertEquals(1L, status(9001L));
        sendFile("p1", "Performance", "RAW", 2, "c.txt");

        assertTrue(latch.await(10, TimeUnit.SECONDS));
        assertEquals(2L, status(9001L));
        // p1 has four rows from two files, and p2 has two from one.
        assertEquals(4, TestServer.count("SELECT COUNT(*) FROM STATSDATAFORREPORTS WHERE REQUESTID = " + requestId + " AND PROBEID = 'p1'"));
        assertEquals(2, TestServer.count("SELECT COUNT(*) FROM STATSDATAFORREPORTS WHERE REQUESTID = " + requestId + " AND PROBEID = 'p2'"));
        // Every probe request has been closed; none keeps ENDTIME -1.
        assertEquals(0, TestServer.count("SELECT COUNT(*) FROM PROBEREQUESTDETAILS WHERE ENDTIME = -1"));
        // The scheduler has already been removed, so removeScheduler returns false, and the
        // request is no longer in progress.
        assertFalse(util.removeScheduler(9001L, requestId));
        assertFalse(ReportsArchiverHandler.getInstance().isRequestInProgress(requestId));
    }

    @Test
    void fileOutsideTheProbesFolderIsNotLoaded() throws Exception {
        start(ReportQueueTest.report(9002L));

        // Each probe sends one file from a sibling folder. Neither is loaded, each adds the "could
        // not be stored" log entry, and the report ends with status 4.
        sendFile("p1", "Performance", "RAW", 2, "../p10/x");
        sendFile("p1", "Performance", "RAW", 2, "a.txt");
        sendFile("p2", "Performance", "RAW", 2, "b.txt");
        sendFile("p2", "Performance", "RAW", 2, "../p20/y");

        assertTrue(latch.await(10, TimeUnit.SECONDS));
        assertEquals(4L, status(9002L));
        assertEquals(2, TestServer.count("SELECT COUNT(*) FROM STATSDATAFORREPORTS WHERE PROBEID = 'p1'"));
        assertEquals(2, TestServer.count("SELECT COUNT(*) FROM REPORTLOGS WHERE REPORTID = 9002 AND MESSAGE = 'Performance Monitors data received from a probe could not be stored.'"));
    }

    /**
     * Builds a probe status message for a request, taking the probe's own request id from the
     * handler.
     */
    static JSONObject message(long requestId, String probe, int statusCode) {
        return new JSONObject().put("REQUESTID", requestId).put("PROBEREQUESTID", ReportsArchiverHandler.getInstance().getRequestIDVsProbeRequestIDs(requestId, List.of(probe)).get(0))
                .put("STATUSCODE", statusCode).put("PROBENAME", probe).put("DATATYPE", "RAW");
    }

    @Test
    void noDataAndErrorMessagesEndTheReport() throws Exception {
        start(ReportQueueTest.report(9003L));

        // An unknown STATUSCODE such as 99 leaves both probes still waiting.
        files.processMessageMapFromProbe(List.of(message(requestId, "p1", 99)));
        assertEquals(2, util.getReportCache(9003L).getProbesToRespond().size());
        // One message is given as a JSONObject and the other as its string, and both are
        // processed. No data from p1 and an error from p2 end the report with status 2, each with
        // its own log entry.
        files.processMessageMapFromProbe(List.of(message(requestId, "p1", ProbeRequestConstants.NO_DATA_IN_PROBE), message(requestId, "p2", ProbeRequestConstants.ERROR_IN_PROBE).toString()));

        assertTrue(latch.await(10, TimeUnit.SECONDS));
        assertEquals(2L, status(9003L));
        assertEquals(List.of("p1"), archiver.getDataAvailableProbeList());
        assertEquals(1, TestServer.count("SELECT COUNT(*) FROM REPORTLOGS WHERE REPORTID = 9003 AND MESSAGE = 'Probe p1 holds no data for this report.'"));
        assertEquals(1, TestServer.count("SELECT COUNT(*) FROM REPORTLOGS WHERE REPORTID = 9003 AND MESSAGE = 'Probe p2 failed to collect data for this report.'"));
    }

    @Test
    void fileAfterTheTimeoutIsNotLoaded() throws Exception {
        // With a one-second timeout, the report ends while p1 has sent only one of its two files.
        TestServer.setAdvancedReportProperty("onDemandReportTimeoutSeconds", "1");
        start(ReportQueueTest.report(9004L));
        sendFile("p1", "Performance", "RAW", 2, "a.txt");

        assertTrue(latch.await(10, TimeUnit.SECONDS));
        // A file arriving after the report ended is not loaded. Only the first file's two rows
        // stay, and a late-arrival entry is logged.
        sendFile("p1", "Performance", "RAW", 2, "late.txt");

        assertEquals(2, TestServer.count("SELECT COUNT(*) FROM STATSDATAFORREPORTS WHERE REQUESTID = " + requestId));
        assertEquals(1, TestServer.count("SELECT COUNT(*) FROM REPORTLOGS WHERE REPORTID = 9004 AND MESSAGE = 'Performance Monitors data from probe p1 arrived after the report was generated.'"));
        assertTrue(archiver.getDataAvailableProbeList().isEmpty());
    }

    @Test
    void fullArchiveTableOverflowsIntoACopy() throws Exception {
        start(ReportQueueTest.report(9005L));
        // With a limit of 1, p1's two rows fill STATSDATAFORREPORTS, so p2's rows go into a new
        // copy of the table. The limit is set back even if a send fails.
        StatsDataArchiveQueryService.maxRowsPerTable = 1;
        try {
            sendFile("p1", "Performance", "RAW", 1, "a.txt");
            sendFile("p2", "Performance", "RAW", 1, "b.txt");
        } finally {
            StatsDataArchiveQueryService.maxRowsPerTable = 5000000L;
        }

        // The request's cache now maps the Performance type to the copy, which is also listed in
        // tempTableList.
        String copy = util.getReportCacheForRequestId(requestId).getTableNameForType("Performance");
        assertTrue(copy.startsWith("STATSDATAFORREPORTS_"));
        assertEquals(2, TestServer.count("SELECT COUNT(*) FROM " + copy + " WHERE PROBEID = 'p2'"));
        assertEquals(2, TestServer.count("SELECT COUNT(*) FROM STATSDATAFORREPORTS WHERE PROBEID = 'p1'"));
        assertTrue(Files.readString(TestServer.home.resolve("conf/AdvancedReport.properties")).contains("tempTableList=" + copy));
        // Cleaning up the request empties the copy.
        util.cleanUpRequest(requestId);
        assertEquals(0, TestServer.count("SELECT COUNT(*) FROM " + copy));
    }

    @Test
    void widgetFilesRegisterTheArchiveTableTheyRead() throws Exception {
        // A request with a widget id records, for each file, the archive table its data type reads
        // from.
        ReportParams widget = new ReportParams();
        widget.reportID = 9006L;
        widget.widgetId = 96L;
        start(widget);

        sendFile("p1", "Availability", "HOURLY", 1, "a.txt");
        sendFile("p2", "Performance", "DAILY", 1, "b.txt");

        // HOURLY Availability data maps to ElementAvailabilityHourly, and DAILY Performance data
        // to STATSDATA_DAILY; both lists hold 9006.
        assertTrue(ReportsArchiverHandler.getInstance().getWidgetIdsForTableName("ElementAvailabilityHourly").contains(9006L));
        assertTrue(ReportsArchiverHandler.getInstance().getWidgetIdsForTableName("STATSDATA_DAILY").contains(9006L));
    }

    @Test
    void finalStatusPutsPartialBeforeFailed() throws Exception {
        // Both caches are marked failed. A partial one still ends with status 4 and the other with
        // 3, so partial takes priority over failed.
        for (boolean partial : new boolean[]{true, false}) {
            OnDemandReportsCache cache = new OnDemandReportsCache(9007L, 1, "ws", 1L, new CountDownLatch(1));
            cache.setPartiallyGenerated(partial);
            cache.setReportFailed(true);
            files.triggerReport(9007L, 97L, new DataObject(), cache);
            assertEquals(partial ? 4L : 3L, status(9007L));
        }
    }

    @Test
    void databaseKindComesFromTheSettingsUrl() throws Exception {
        // The settings file is rewritten for each database kind and restored in finally, so the
        // default settings are back for later tests.
        Path settings = TestServer.home.resolve("conf/database_params.conf");
        String postgres = Files.readString(settings);
        try {
            Files.writeString(settings, "url=jdbc:sqlserver://dbhost:1433;databaseName=opm\nusername=sa\npassword=pw\n");
            assertTrue(ITOMDBParamUtil.getInstance().isMSSQL() && !ITOMDBParamUtil.getInstance().isPgSQL());
            // For an MSSQL url the command targets opm.dbo.T on "dbhost,1433" with the file's user
            // and password.
            assertEquals(List.of("bcp", "opm.dbo.T", "in", "/f", "-S", "dbhost,1433", "-U", "sa", "-P", "pw", "-c", "-t", "\\t"), DBDumpUtil.getInstance().getBCPCommand("/f", "T"));
            Path file = Files.createDirectories(TestServer.home.resolve("archivedata/unzip/p1")).resolve("m.txt");
            Files.writeString(file, "");
            // With MSSQL settings, the dump goes through bcp; this shows as an IOException whose
            // message names bcp.
            IOException bcp = assertThrows(IOException.class, () -> files.dumpProbeRequestFilesToDB(file.toString(), "T", "p1"));
            assertTrue(bcp.getMessage().contains("bcp"));

            Files.writeString(settings, "url=jdbc:kingbase8://localhost:54321/opm\n");
            assertTrue(ITOMDBParamUtil.getInstance().isKingbase() && !ITOMDBParamUtil.getInstance().isMSSQL());
        } finally {
            Files.writeString(settings, postgres);
        }
        // After the restore the kind reads as PostgreSQL again, so the settings are read at each
        // call and not kept from before.
        assertTrue(ITOMDBParamUtil.getInstance().isPgSQL());
        // Opens and closes a connection, showing the restored settings still connect.
        RelationalAPI.getInstance().getConnection().close();
    }
}
