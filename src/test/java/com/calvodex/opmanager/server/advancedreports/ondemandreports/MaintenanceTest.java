/*
 * Tests the upkeep work of OnDemandReportUtil. It covers dropping stale temporary tables and
 * requests, storing group MOIDs, copying a full archive table, pushing updates to a report's
 * session, and naming date folders and temporary files. Each test starts from a reset server.
 * Static fields and system properties that a test changes are set back in finally blocks, so later
 * tests see the defaults.
 */
package com.calvodex.opmanager.server.advancedreports.ondemandreports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.server.reports.StatsDataArchiveQueryService;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.server.advancedreports.AdvancedReportExportHelper;
import com.calvodex.server.pns.PNSProvider;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import testsupport.TestServer;

class MaintenanceTest {

    private final OnDemandReportUtil util = OnDemandReportUtil.getInstance();

    @BeforeEach
    void setUp() throws Exception {
        TestServer.reset();
    }

    /**
     * Reads the whole properties file as text, so tempTableList is checked by substring.
     */
    private static String properties() throws Exception {
        return Files.readString(TestServer.home.resolve("conf/AdvancedReport.properties"));
    }

    @Test
    void staleTempTablesAndRequestsAreCleared() throws Exception {
        // STATSDATAFORREPORTS_2 has a dependent view, while STATSDATAFORREPORTS_1 has none.
        TestServer.execute("CREATE TABLE STATSDATAFORREPORTS_1 (REQUESTID BIGINT); CREATE TABLE STATSDATAFORREPORTS_2 (REQUESTID BIGINT);"
                + " CREATE VIEW KEEPS_TWO AS SELECT * FROM STATSDATAFORREPORTS_2");
        TestServer.setAdvancedReportProperty("tempTableList", "STATSDATAFORREPORTS_1,NOTATABLE_2,STATSDATAFORREPORTS_2,AVAILDATAFORREPORTS_9");
        // getArchiver registers an active request. A second request id, 100 above it and mapped to
        // report 9502, is added as a stale one.
        long active = util.getArchiver(ReportQueueTest.report(9501L)).getRequestId();
        TestServer.execute("INSERT INTO REQUESTID VALUES (" + (active + 100) + ", 1); INSERT INTO REPORTTOREQUESTMAPPING VALUES (9502, " + (active + 100) + ")");

        util.clearStaleRequestIds();

        // STATSDATAFORREPORTS_1 is dropped and leaves the list, as does AVAILDATAFORREPORTS_9.
        // NOTATABLE_2 and the view-held table stay.
        assertTrue(properties().contains("tempTableList=NOTATABLE_2,STATSDATAFORREPORTS_2"));
        assertEquals(0, TestServer.count("SELECT COUNT(*) FROM pg_tables WHERE tablename = 'statsdataforreports_1'"));
        // Only the active request remains, and the stale one's report mapping is gone.
        assertEquals(1, TestServer.count("SELECT COUNT(*) FROM REQUESTID"));
        assertEquals(0, TestServer.count("SELECT COUNT(*) FROM REPORTTOREQUESTMAPPING WHERE REPORTID = 9502"));

        TestServer.setAdvancedReportProperty("tempTableList", "AVAILDATAFORREPORTS_9");
        util.clearStaleRequestIds();
        // Once no entry is left, the tempTableList key disappears from the file.
        assertFalse(properties().contains("tempTableList"));
    }

    @Test
    void groupMoidsAreStoredInOneBatchAndDeletedPerRequest() throws Exception {
        List<Long> moids = new ArrayList<>();
        for (long moid = 1; moid <= 2500; moid++) {
            moids.add(moid);
        }
        // All 2500 ids are stored under request 31 and batch 4, and the call returns the table
        // name.
        assertEquals("MOIDTEMPTABLEFORREPORTS", util.generateSQLViewForGroupMos(31L, moids, 4));
        // Run as a probe, rows take the regionID as PROBEID, where they are '-1' otherwise. The
        // finally block restores the flag and property for later tests.
        NmsUtil.isOPMProbe_OR_OPMPlusProbe = true;
        System.setProperty("regionID", "r7");
        try {
            util.generateSQLViewForGroupMos(32L, List.of(1L), 1);
            util.generateSQLViewForGroupMos(33L, List.of(1L), 1);
        } finally {
            NmsUtil.isOPMProbe_OR_OPMPlusProbe = false;
            System.clearProperty("regionID");
        }
        assertEquals(2500, TestServer.count("SELECT COUNT(*) FROM MOIDTEMPTABLEFORREPORTS WHERE REQUESTID = 31 AND PROBEID = '-1' AND BATCHID = 4"));
        assertEquals(1, TestServer.count("SELECT COUNT(*) FROM MOIDTEMPTABLEFORREPORTS WHERE REQUESTID = 32 AND PROBEID = 'r7'"));

        // Both requests' rows are deleted, leaving only request 33's single row.
        util.deleteMoidTempTable(32L, 31L);
        assertEquals(1, TestServer.count("SELECT COUNT(*) FROM MOIDTEMPTABLEFORREPORTS"));
    }

    @Test
    void fullTableGetsACopyWithTheSameColumns() throws Exception {
        TestServer.execute("INSERT INTO REQUESTID VALUES (41, 1); INSERT INTO ERRORSFORREPORTS VALUES (41, 'p1', 1, 1, 1)");
        // With a limit of 1, one row for request 41 does not exceed it and a second row does, so
        // only a count above the limit counts as exceeded.
        StatsDataArchiveQueryService.maxRowsPerTable = 1;
        try {
            assertFalse(util.isMaxRowsPerTableExceeded("ERRORSFORREPORTS", 41L));
            TestServer.execute("INSERT INTO ERRORSFORREPORTS VALUES (41, 'p2', 1, 1, 1)");
            assertTrue(util.isMaxRowsPerTableExceeded("ERRORSFORREPORTS", 41L));
        } finally {
            StatsDataArchiveQueryService.maxRowsPerTable = 5000000L;
        }

        // The name is given in mixed case. The copy's five column names and types match the source
        // table's, and the copy is added to tempTableList.
        String copy = util.createNewTempArchiveTable("ErrorsForReports");
        String columns = "SELECT column_name, data_type FROM information_schema.columns WHERE table_name = ";
        assertEquals(5, TestServer.count("SELECT COUNT(*) FROM (" + columns + "'" + copy.toLowerCase() + "' INTERSECT " + columns + "'errorsforreports') c"));
        assertTrue(properties().contains("tempTableList=" + copy));
    }

    @Test
    void pushesReachTheReportsSession() throws Exception {
        // The cache ties report 9601 to the session "ws9601", the target of the pushes below.
        util.setReportCache(9601L, new OnDemandReportsCache(9601L, 1, "ws9601", 1L, null));
        ReportQueueTest.report(9601L);

        util.enableViewLogsButtonInUI(9601L, false);
        // Each recorded push is an array of payload, topic and session.
        String[] sent = PNSProvider.sent.get(PNSProvider.sent.size() - 1);
        assertEquals(List.of("updateViewLogsButton", "ws9601"), List.of(sent[1], sent[2]));
        assertEquals("true", new JSONObject(sent[0]).getJSONObject("enableViewLogsButton").getString("message"));

        util.sendProbeDownMessageToUI(9601L, List.of("p1", "p2"));
        sent = PNSProvider.sent.get(PNSProvider.sent.size() - 1);
        assertEquals("updateProbeStatusForReports", sent[1]);
        // Probe names are joined with commas into the fixed down-probe sentence; the
        // three-argument call sends the given text instead.
        assertEquals("The probes p1,p2 are down, so the report may not hold all their data.", new JSONObject(sent[0]).getJSONObject("addProbeDownMessage").getString("Message"));
        util.sendProbeDownMessageToUI(9601L, List.of(), "all down");
        assertTrue(PNSProvider.sent.get(PNSProvider.sent.size() - 1)[0].contains("all down"));
    }

    @Test
    void dateFolderAndTempFileNames() {
        LocalDate today = LocalDate.now();
        // The parts are not zero-padded, so March 5 gives the segments 3 and 5, and the path ends
        // with a separator.
        assertEquals(today.getYear() + File.separator + today.getMonthValue() + File.separator + today.getDayOfMonth() + File.separator, util.getDateFolderPath());
        // The name is the export directory, then "temp", then the report id, an underscore, digits
        // and ".pdf".
        assertTrue(util.getTempFileName(42L).matches(java.util.regex.Pattern.quote(AdvancedReportExportHelper.exportReportDirectory + "temp" + File.separator + "42_") + "\\d+\\.pdf"));
    }
}
