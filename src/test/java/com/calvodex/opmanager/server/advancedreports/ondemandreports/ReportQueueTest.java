/*
 * Exercises the on-demand report queue of OnDemandReportUtil against a freshly reset test server
 * with two registered probes, p1 and p2. Each test builds ReportParams through report(), gets an
 * archiver and its request id, then calls addReportToQueue. It checks the outcome in the database
 * rows counted by TestServer, in the messages captured by ITOMEEDataTransfer, and in the
 * per-report cache and the archiver handler. Asynchronous work is observed either by polling with
 * TestServer.await or by waiting on the CountDownLatch handed to the queue.
 */
package com.calvodex.opmanager.server.advancedreports.ondemandreports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.server.report.ReportsDataStore;
import com.adventnet.me.opmanager.server.reports.CustomReportParams;
import com.adventnet.me.opmanager.server.reports.QueryMetaData;
import com.adventnet.me.opmanager.server.reports.ReportParams;
import com.adventnet.me.opmanager.server.reports.ReportsArchiver;
import com.adventnet.me.opmanager.server.reports.ReportsArchiverHandler;
import com.calvodex.opmanager.server.advancedreports.AdvancedReportBuilder;
import com.calvodex.opmanager.server.advancedreports.AdvancedReportsUtil;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.itomee.OpmeeHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import testsupport.TestServer;

class ReportQueueTest {

    /**
     * Both fields are singletons shared by every test, so each test uses its own report id (8001
     * onward) to keep cached entries from one test out of another's assertions.
     */
    private final OnDemandReportUtil util = OnDemandReportUtil.getInstance();
    private final ReportsArchiverHandler handler = ReportsArchiverHandler.getInstance();

    @BeforeEach
    void setUp() throws Exception {
        // Reset comes first because it truncates the schema's tables. The two probes are then
        // added, p1 with 1L and p2 with 2L; later, customerId 2 selects p2 alone.
        TestServer.reset();
        OpmeeHandler.getInstance().addProbe("p1", "Probe One", 1L);
        OpmeeHandler.getInstance().addProbe("p2", "Probe Two", 2L);
    }

    /**
     * Besides building params of type 20 with the given id, this stores saved report data under
     * the same id in ReportsDataStore, so every call has that side effect even when only the
     * params are used.
     */
    static ReportParams report(long reportId) {
        ReportParams params = new ReportParams();
        params.reportID = reportId;
        params.reportTypeId = 20L;
        ReportsDataStore.getInstance().setReportsData(reportId, "saved report");
        return params;
    }

    /**
     * Collects the captured outgoing messages whose second element is a map with a REQUESTID equal
     * to the given id. Messages with a non-map payload are skipped, and since the match uses
     * Long.equals, an id held as an Integer would not count.
     */
    private static List<Object[]> sentFor(long requestId) {
        List<Object[]> sent = new ArrayList<>();
        for (Object[] message : ITOMEEDataTransfer.getInstance().sent) {
            if (message[1] instanceof Map && Long.valueOf(requestId).equals(((Map) message[1]).get("REQUESTID"))) {
                sent.add(message);
            }
        }
        return sent;
    }

    /**
     * Queues report 8001 and expects one message per probe carrying the report id and that probe's
     * own probe-request id. It also expects two open probe requests (ENDTIME -1) mapped to the
     * request, status code 1 stored, and the cache reachable by request id.
     */
    @Test
    void queuedReportAsksEachProbeAndStartsItsTimeout() throws Exception {
        ReportParams params = report(8001L);
        ReportsArchiver archiver = util.getArchiver(params);
        long requestId = archiver.getRequestId();
        QueryMetaData query = new QueryMetaData(params, 0, "3", null);

        // A fresh queueing is expected to return -1; the second call below, for the same running
        // report, is expected to return 1.
        assertEquals(-1, util.addReportToQueue(query, 1, 1L, new CountDownLatch(1), "ws1", archiver));
        // Sending happens asynchronously, so the test polls until both probe messages are captured
        // before checking anything else.
        assertTrue(TestServer.await(() -> sentFor(requestId).size() == 2));
        OnDemandReportsCache cache = util.getReportCache(8001L);

        assertEquals(1, TestServer.count("SELECT COUNT(*) FROM REPORTTOSTATUS WHERE REPORTID = 8001 AND STATUSCODE = 1"));
        assertSame(cache, util.getReportCacheForRequestId(requestId));
        assertEquals(8001L, util.getReportIdForRequestId(requestId));
        assertEquals(2, TestServer.count("SELECT COUNT(*) FROM PROBEREQUESTDETAILS d JOIN REQUESTTOPROBEMAPPING m ON d.PROBEREQUESTID = m.PROBEREQUESTID WHERE m.REQUESTID = " + requestId + " AND d.ENDTIME = -1"));
        List<Long> probeRequestIds = handler.getRequestIDVsProbeRequestIDs(requestId, List.of("p1", "p2"));
        assertEquals(2, probeRequestIds.size());
        for (Object[] message : sentFor(requestId)) {
            Map data = (Map) message[1];
            assertEquals(8001L, data.get("REPORTID"));
            // The ids were fetched for p1 then p2, so index 0 is p1's and index 1 is p2's;
            // message[3] holds the probe name the message went to.
            assertEquals(probeRequestIds.get(message[3].equals("p1") ? 0 : 1), data.get("PROBEREQUESTID"));
        }
        assertEquals(Set.of("p1", "p2"), Set.copyOf(archiver.getDataAvailableProbeList()));
        assertEquals(Set.of("p1", "p2"), cache.getProbesToRespond());

        // A second call while the report runs only moves it to the new session.
        assertEquals(1, util.addReportToQueue(query, 2, 1L, new CountDownLatch(1), "ws2", archiver));
        assertEquals("ws2", util.getSessionIdForReportId(8001L));
        assertEquals(2, sentFor(requestId).size());

        // removeScheduler is expected to return true for the report's own request id and false for
        // another one, here requestId + 1000.
        assertTrue(util.removeScheduler(8001L, requestId));
        assertFalse(util.removeScheduler(8001L, requestId + 1000));
    }

    /**
     * Runs report 8002 twice, first with the unparsable timeout "2s", then with a one-second
     * timeout. The second run is expected to end with the request timed out, status 4, one log
     * entry per probe, an empty probe list on the first archiver and its request no longer in
     * progress.
     */
    @Test
    void silentProbesTimeOutAndTheReportEndsPartial() throws Exception {
        // A run failing on a mistyped timeout leaves no probe listed, so the next run asks both.
        TestServer.setAdvancedReportProperty("onDemandReportTimeoutSeconds", "2s");
        ReportParams params = report(8002L);
        ReportsArchiver archiver = util.getArchiver(params);
        CountDownLatch failed = new CountDownLatch(1);
        util.addReportToQueue(new QueryMetaData(params, 0, "3", null), 1, 1L, failed, "ws", archiver);
        // Waiting for the first run's latch keeps the second run from starting while the first is
        // still going.
        assertTrue(failed.await(10, TimeUnit.SECONDS));
        // setAdvancedReportProperty rewrites the whole file, so this replaces the bad value
        // instead of adding a second line.
        TestServer.setAdvancedReportProperty("onDemandReportTimeoutSeconds", "1");
        CountDownLatch latch = new CountDownLatch(1);

        util.addReportToQueue(new QueryMetaData(params, 0, "3", null), 1, 1L, latch, "ws", util.getArchiver(params));

        // No probe answers, so the latch only falls once the one-second timeout has passed; ten
        // seconds leaves room for that.
        assertTrue(latch.await(10, TimeUnit.SECONDS));
        OnDemandReportsCache cache = util.getReportCache(8002L);
        assertTrue(cache.isRequestTimedOut());
        assertEquals(4L, cache.getReportStatus());
        // The status row is polled rather than read once, which allows it to be written after the
        // latch falls.
        assertTrue(TestServer.await(() -> count("SELECT COUNT(*) FROM REPORTTOSTATUS WHERE REPORTID = 8002 AND STATUSCODE = 4") == 1));
        // Two entries are expected, one for each of p1 and p2.
        assertEquals(2, TestServer.count("SELECT COUNT(*) FROM REPORTLOGS WHERE REPORTID = 8002 AND MESSAGE LIKE '%did not answer in time%'"));
        assertTrue(archiver.getDataAvailableProbeList().isEmpty());
        assertFalse(handler.isRequestInProgress(archiver.getRequestId()));
    }

    /**
     * Neither registered probe was added with 99, so the run has no probe to ask. The test expects
     * the latch to fall and status code 2 to be stored.
     */
    @Test
    void reportWithNoProbeToAskEndsAtOnce() throws Exception {
        ReportParams params = report(8003L);
        params.customerId = 99L;
        CountDownLatch latch = new CountDownLatch(1);

        util.addReportToQueue(new QueryMetaData(params, 2, "3", null), 1, 1L, latch, "ws", util.getArchiver(params));

        assertTrue(latch.await(10, TimeUnit.SECONDS));
        assertTrue(TestServer.await(() -> count("SELECT COUNT(*) FROM REPORTTOSTATUS WHERE REPORTID = 8003 AND STATUSCODE = 2") == 1));
    }

    /**
     * Fills reportGenerationQueue until it cannot accept another task. addReportToQueue is then
     * expected to return -1, release the latch at once, create no cache and store status code 3.
     */
    @Test
    void reportFindingTheQueueFullFails() throws Exception {
        CountDownLatch blocked = new CountDownLatch(1);
        Runnable blocker = () -> {
            try {
                blocked.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        };
        try {
            for (int i = 0; i < 3; i++) {
                util.reportGenerationQueue.execute(blocker);
            }
            // The three blockers must be running before the queue is filled; otherwise idle
            // workers could take queued tasks and free capacity again.
            assertTrue(TestServer.await(() -> util.reportGenerationQueue.getActiveCount() == 3));
            // Blockers are added until the remaining capacity reaches zero, so the report's task
            // is the first that cannot be queued.
            while (util.reportGenerationQueue.getQueue().remainingCapacity() > 0) {
                util.reportGenerationQueue.execute(blocker);
            }
            ReportParams params = report(8004L);
            CountDownLatch latch = new CountDownLatch(1);

            assertEquals(-1, util.addReportToQueue(new QueryMetaData(params, 0, "3", null), 1, 1L, latch, "ws", util.getArchiver(params)));

            // A count of 0 right after the call shows the latch was released inside
            // addReportToQueue itself, not by a later run.
            assertEquals(0, latch.getCount());
            assertNull(util.getReportCache(8004L));
            assertEquals(1, TestServer.count("SELECT COUNT(*) FROM REPORTTOSTATUS WHERE REPORTID = 8004 AND STATUSCODE = 3"));
        } finally {
            // Releasing the blockers in finally frees the shared pool for later tests even when an
            // assertion fails, and the wait lets every blocker finish.
            blocked.countDown();
            TestServer.await(() -> util.reportGenerationQueue.getActiveCount() == 0);
        }
    }

    /**
     * getArchiver is expected to store one REQUESTID row with the created time the handler tracks,
     * plus one report-to-request mapping. A second call after markRequestComplete returns the same
     * archiver and marks the request in progress again, without adding a REQUESTID row.
     */
    @Test
    void archiverIsCreatedOnceAndReopenedOnTheNextCall() throws Exception {
        ReportParams params = report(8005L);
        ReportsArchiver archiver = util.getArchiver(params);
        long requestId = archiver.getRequestId();

        assertEquals(1, TestServer.count("SELECT COUNT(*) FROM REQUESTID WHERE REQUESTID = " + requestId + " AND CREATEDTIME = " + handler.getRequestIdVsCreatedTime().get(requestId)));
        assertEquals(1, TestServer.count("SELECT COUNT(*) FROM REPORTTOREQUESTMAPPING WHERE REPORTID = 8005 AND REQUESTID = " + requestId));
        handler.markRequestComplete(requestId);

        assertSame(archiver, util.getArchiver(params));
        assertTrue(handler.isRequestInProgress(requestId));
        assertEquals(1, TestServer.count("SELECT COUNT(*) FROM REQUESTID"));
    }

    /**
     * The filter selects by display name, so "Probe One" yields p1, and customerId 2 with no
     * filter yields p2. Passing p2 in the second argument leaves only p1, so the probes in that
     * list are expected to be left out.
     */
    @Test
    void probeNamesFollowTheFilterTheCustomerOrAllProbes() throws Exception {
        String filter = "{\"filters\":{\"301\":[{\"columnName\":\"probeName\",\"operator\":\"equals\",\"value\":[\"Probe One\"]}]}}";
        assertEquals(List.of("p1"), util.getProbeNames(new QueryMetaData(report(8006L), 1, "3", filter), null));

        ReportParams customer = report(8007L);
        customer.customerId = 2L;
        assertEquals(List.of("p2"), util.getProbeNames(new QueryMetaData(customer, 2, "3", null), null));

        assertEquals(List.of("p1"), util.getProbeNames(new QueryMetaData(report(8008L), 0, "3", null), new ArrayList<>(List.of("p2"))));

        QueryMetaData down = new QueryMetaData(report(8009L), 0, "3", null);
        // One log entry is expected, naming the probes joined by commas in the order given.
        util.addDownProbeEntry(down, List.of("p1", "p2"));
        assertEquals(1, TestServer.count("SELECT COUNT(*) FROM REPORTLOGS WHERE REPORTID = 8009 AND MESSAGE = 'The probes p1,p2 are down, so the report may not hold all their data.'"));
    }

    /**
     * Runs the same no-match case for the equals and like operators under separate report ids,
     * 8010 and 8015. Each run is expected to end with status 4 and one log entry quoting the
     * filter values as JSON.
     */
    @Test
    void filterMatchingNoProbeLogsItAndEndsPartial() throws Exception {
        for (String operator : List.of("equals", "like")) {
            long reportId = operator.equals("like") ? 8015L : 8010L;
            ReportParams params = report(reportId);
            String filter = "{\"filters\":{\"301\":[{\"columnName\":\"probeName\",\"operator\":\"" + operator + "\",\"value\":[\"Probe Nine\"]}]}}";
            CountDownLatch latch = new CountDownLatch(1);

            util.addReportToQueue(new QueryMetaData(params, 1, "3", filter), 1, 1L, latch, "ws", util.getArchiver(params));

            assertTrue(latch.await(10, TimeUnit.SECONDS));
            assertEquals(4L, util.getReportCache(reportId).getReportStatus());
            assertEquals(1, TestServer.count("SELECT COUNT(*) FROM REPORTLOGS WHERE REPORTID = " + reportId + " AND MESSAGE LIKE 'None of the probes [\"Probe Nine\"]%'"));
        }
    }

    /**
     * getMatchedValues is expected to compare values with display names regardless of case and to
     * return the matching keys. notEquals and notContains return the keys that fail the
     * comparison: "Two" is contained in "Probe Two" but not in "Probe One", so notContains gives
     * p1.
     */
    @Test
    void filterOperatorsMatchDisplayNames() {
        Map<String, String> probes = Map.of("p1", "Probe One", "p2", "Probe Two");
        JSONArray one = new JSONArray(List.of("probe one"));
        assertEquals(List.of("p2"), AdvancedReportsUtil.getMatchedValues(one, "notEquals", probes));
        // Set.copyOf ignores order, because both keys match and Map.of has no fixed iteration
        // order.
        assertEquals(Set.of("p1", "p2"), Set.copyOf(AdvancedReportsUtil.getMatchedValues(new JSONArray(List.of("probe")), "startsWith", probes)));
        assertEquals(List.of("p2"), AdvancedReportsUtil.getMatchedValues(new JSONArray(List.of("two")), "contains", probes));
        assertEquals(List.of("p1"), AdvancedReportsUtil.getMatchedValues(new JSONArray(List.of("Two")), "notContains", probes));
    }

    /**
     * A custom report counts as on-demand with module "3" and these selected columns, but not with
     * module "7". A builder counts as on-demand once its availMonitorsList holds an entry.
     */
    @Test
    void onDemandRequestsAreThoseReadingProbeData() {
        CustomReportParams custom = new CustomReportParams();
        custom.advancedReportsData.put("moduleId", "3");
        custom.advancedReportsData.put("selectedColumns", "{\"1001\":\"Response Time\"}");
        assertTrue(util.isOnDemandRequest(custom));
        custom.advancedReportsData.put("moduleId", "7");
        assertFalse(util.isOnDemandRequest(custom));

        AdvancedReportBuilder builder = new AdvancedReportBuilder();
        assertFalse(util.isOnDemandRequest(builder));
        builder.availMonitorsList.add(5L);
        assertTrue(util.isOnDemandRequest(builder));
    }

    /**
     * Reports stored with status codes 0 and 1 are expected to move to 3 with one shut-down log
     * entry each, while code 2 stays as it is.
     */
    @Test
    void staleReportsFailAtStartWithALogEntry() throws Exception {
        util.addReportStatus(8011L, 0L, 1L);
        util.addReportStatus(8012L, 1L, 1L);
        util.addReportStatus(8013L, 2L, 1L);

        util.updateReportStatusForStaleReports();

        assertEquals(2, TestServer.count("SELECT COUNT(*) FROM REPORTTOSTATUS WHERE REPORTID IN (8011, 8012) AND STATUSCODE = 3"));
        assertEquals(1, TestServer.count("SELECT COUNT(*) FROM REPORTTOSTATUS WHERE REPORTID = 8013 AND STATUSCODE = 2"));
        assertEquals(2, TestServer.count("SELECT COUNT(*) FROM REPORTLOGS WHERE MESSAGE LIKE '%server was shut down%'"));
    }

    /**
     * Wraps TestServer.count for use inside BooleanSupplier lambdas, which cannot throw checked
     * exceptions; any failure surfaces as an IllegalStateException.
     */
    private static long count(String sql) {
        try {
            return TestServer.count(sql);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
