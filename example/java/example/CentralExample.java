/*
 * Runs one on-demand report end to end on the central server, then sends one mail through the
 * Office 365 integration. It copies three conf files into a temporary server home, registers two
 * probes, queues a report of type 20 and polls the sent messages until both probes have a request
 * with this archiver's request id. It answers each request as its probe would, with a two-row data
 * file handed to ProbeRequestFilesHandler, waits on the latch passed with the report, and prints
 * the report status and the rows loaded per probe. Last, it mails a CSV through
 * Office365TPIHandler to a local Office 365 server whose URLs were put in system properties, and
 * waits until that server records the mail.
 */
package example;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.reports.QueryMetaData;
import com.adventnet.me.opmanager.server.reports.ReportParams;
import com.adventnet.me.opmanager.server.reports.ReportsArchiver;
import com.adventnet.me.opmanager.service.tpiservice.handler.Office365TPIHandler;
import com.adventnet.me.opmanager.service.tpiservice.model.TPISettings;
import com.adventnet.me.opmanager.service.tpiservice.service.Office365Service;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.eventdb.FilterAction;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.calvodex.opmanager.server.advancedreports.ondemandreports.OnDemandReportUtil;
import com.calvodex.opmanager.server.advancedreports.ondemandreports.central.ProbeRequestFilesHandler;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.itomee.OpmeeHandler;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.office365.Office365StandInServer;

/**
 * Does the host server's part: a server home, two probes, one on-demand report answered by both
 * probes, and one Office 365 mail sent to the local stand-in of Microsoft's servers.
 */
public class CentralExample {

    public static void main(String[] args) throws Exception {
        // A new temporary directory each run, so the copies below never meet an existing target;
        // each file must exist under ./conf relative to the working directory, or Files.copy
        // throws.
        Path home = Files.createTempDirectory("server-home");
        Files.createDirectories(home.resolve("conf"));
        for (String file : List.of("database_params.conf", "AdvancedReport.properties", "schema.sql")) {
            Files.copy(Paths.get("conf", file), home.resolve("conf").resolve(file));
        }
        // Points the server's root and conf directories at the temporary home before any server
        // component is used below; CONF_DIR keeps its trailing slash.
        PureUtils.rootDir = home.toString();
        FileConstants.CONF_DIR = home + "/conf/";
        // Port 0 lets the system pick a free port; the token and graph URLs are read from the
        // running server and set as system properties before the Office 365 handler is set up at
        // the end.
        Office365StandInServer office365 = new Office365StandInServer(0);
        System.setProperty("office365.tokenURI", office365.getTokenURL());
        System.setProperty("office365.graphURL", office365.getGraphURL());

        // Deletes rows left under either probe name by an earlier run, so both addProbe calls
        // start with no existing row.
        DataAccess.delete(new Criteria(new Column("PROBEDETAILS", "PROBENAME"), new Object[]{"probe1", "probe2"}, QueryConstants.IN));
        OpmeeHandler.getInstance().addProbe("probe1", "Probe 1", 1L);
        OpmeeHandler.getInstance().addProbe("probe2", "Probe 2", 2L);

        ReportParams params = new ReportParams();
        // The current time in milliseconds gives a report id that differs between runs.
        params.reportID = System.currentTimeMillis();
        params.reportTypeId = 20L;
        OnDemandReportUtil util = OnDemandReportUtil.getInstance();
        // The archiver's request id is what picks this report's requests out of the sent messages
        // below.
        ReportsArchiver archiver = util.getArchiver(params);
        CountDownLatch latch = new CountDownLatch(1);
        util.addReportToQueue(new QueryMetaData(params, 0, "3", null), 1, 1L, latch, "example-session", archiver);

        // Each probe answers the request it was sent with one small file.
        List<Object[]> requests = new ArrayList<>();
        // Polls every 100 ms, rebuilding the list on each pass, until two sent entries carry this
        // request id, compared as a Long; index 1 of an entry is the request map and index 3 the
        // probe name. There is no timeout, so fewer than two matching entries keep it waiting.
        while (requests.size() < 2) {
            Thread.sleep(100);
            requests.clear();
            for (Object[] sent : ITOMEEDataTransfer.getInstance().sent) {
                if (Long.valueOf(archiver.getRequestId()).equals(((Map) sent[1]).get("REQUESTID"))) {
                    requests.add(sent);
                }
            }
        }
        for (Object[] sent : requests) {
            Map request = (Map) sent[1];
            String probe = (String) sent[3];
            // Each probe gets archivedata/unzip/<probe>/data.txt under the home, with two
            // tab-separated rows: request id, probe name, 1 or 2, the current time and a value
            // (42.0, then 7.5).
            Path file = Files.createDirectories(home.resolve("archivedata/unzip/" + probe)).resolve("data.txt");
            Files.writeString(file, request.get("REQUESTID") + "\t" + probe + "\t1\t" + System.currentTimeMillis() + "\t42.0\n"
                    + request.get("REQUESTID") + "\t" + probe + "\t2\t" + System.currentTimeMillis() + "\t7.5\n");
            // The answer names the probe as regionID, gives the file path and describes one RAW
            // Performance file, with TOTALFILES 1 and REMAININGFILES 0.
            Properties answer = new Properties();
            answer.setProperty("regionID", probe);
            answer.setProperty("DATAFILENAME", file.toString());
            answer.setProperty("ONDEMANDFILESDATA", new JSONArray().put(new JSONObject().put("FILETYPE", "Performance")
                    .put("REQUESTID", "" + request.get("REQUESTID")).put("PROBEREQUESTID", "" + request.get("PROBEREQUESTID"))
                    .put("DATATYPE", "RAW").put("REMAININGFILES", "0").put("TOTALFILES", "1")).toString());
            ProbeRequestFilesHandler.getInstance().handleProbeRequestFiles(answer);
        }
        // Waits at most 30 seconds; the result of await is not checked, so the status is printed
        // whether or not the latch reached zero.
        latch.await(30, TimeUnit.SECONDS);
        System.out.println("Report " + params.reportID + " final status: " + util.getReportCache(params.reportID).getReportStatus());
        // Counts the rows in STATSDATAFORREPORTS per probe for this request; each file above holds
        // two rows.
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = connection.prepareStatement("SELECT PROBEID, COUNT(*) FROM STATSDATAFORREPORTS WHERE REQUESTID = ? GROUP BY PROBEID ORDER BY PROBEID")) {
            ps.setLong(1, archiver.getRequestId());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    System.out.println("Rows loaded for " + rs.getString(1) + ": " + rs.getLong(2));
                }
            }
        }

        Office365TPIHandler handler = Office365TPIHandler.getInstance();
        handler.setService(new Office365Service());
        // The grant code is taken from the local server's issueGrantCode.
        handler.setServiceModel(new TPISettings("OFFICE365", "ops@example.com", office365.issueGrantCode(), null), true);
        Path attachment = Files.writeString(home.resolve("report.csv"), "probe,rows\nprobe1,2\nprobe2,2\n");
        handler.sendMail(new String[]{"admin@example.com"}, null, "EMAIL", "Report ready", "On-demand report", "<p>Report ready</p>", attachment.toString(), new Alert(), new FilterAction());
        // Polls every 100 ms with no timeout until the local server has recorded a mail.
        while (office365.mails.isEmpty()) {
            Thread.sleep(100);
        }
        System.out.println("Office 365 stand-in received: " + office365.mails.get(0));
        office365.stop();
        // System.exit ends the JVM even while threads started above are still running.
        System.exit(0);
    }
}
