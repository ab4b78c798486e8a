/*
 * Checks that OnDemandReportUtil.addReportStatus keeps a single REPORTTOSTATUS row per report. The
 * first call for 7001 inserts status 0 at time 1000, and the second call replaces both values with
 * status 2 at 2000 instead of adding a row. The server is reset first so rows left by earlier
 * tests cannot inflate the counts.
 */
package com.calvodex.opmanager.server.advancedreports.ondemandreports;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import testsupport.TestServer;

class ReportStatusTest {

    @BeforeEach
    void setUp() throws Exception {
        TestServer.reset();
    }

    @Test
    void addReportStatusInsertsThenUpdatesTheOneRow() throws Exception {
        OnDemandReportUtil.getInstance().addReportStatus(7001L, 0L, 1000L);
        assertEquals(1, TestServer.count("SELECT COUNT(*) FROM REPORTTOSTATUS WHERE REPORTID = 7001 AND STATUSCODE = 0 AND GENERATEDTIME = 1000"));

        OnDemandReportUtil.getInstance().addReportStatus(7001L, 2L, 2000L);
        assertEquals(1, TestServer.count("SELECT COUNT(*) FROM REPORTTOSTATUS WHERE REPORTID = 7001"));
        assertEquals(1, TestServer.count("SELECT COUNT(*) FROM REPORTTOSTATUS WHERE REPORTID = 7001 AND STATUSCODE = 2 AND GENERATEDTIME = 2000"));
    }
}
