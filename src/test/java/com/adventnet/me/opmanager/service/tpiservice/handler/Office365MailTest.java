/*
 * Tests Office365TPIHandler against a local Office 365 server that issues tokens and records each
 * mail posted to its Graph URL. The server is shared by all tests, so its mail list keeps growing
 * and tests read only mails added after a count taken beforehand. The handler is a singleton; each
 * test gives it a fresh Office365Service and starts from a reset database. The tests cover setup
 * by grant code, restoring a saved credential, building a client from token properties, sending
 * with attachments and in SMS form, and reporting refused sends.
 */
package com.adventnet.me.opmanager.service.tpiservice.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.service.tpiservice.exception.TPIException;
import com.adventnet.me.opmanager.service.tpiservice.model.TPISettings;
import com.adventnet.me.opmanager.service.tpiservice.model.office365.Office365Mail;
import com.adventnet.me.opmanager.service.tpiservice.model.office365.Office365Message;
import com.adventnet.me.opmanager.service.tpiservice.model.office365.Office365MessageAddress;
import com.adventnet.me.opmanager.service.tpiservice.model.office365.Office365MessageBody;
import com.adventnet.me.opmanager.service.tpiservice.service.Office365Service;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.eventdb.FilterAction;
import com.google.api.client.auth.oauth2.StoredCredential;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.office365.Office365StandInServer;
import testsupport.TestServer;

class Office365MailTest {

    /**
     * Created once for the whole class; its mails and grantsServed lists carry over between tests.
     */
    private static Office365StandInServer office365;
    private final Office365TPIHandler handler = Office365TPIHandler.getInstance();
    private Office365Service service;

    @BeforeAll
    static void startOffice365() throws Exception {
        // Created with port argument 0; its real token and Graph URLs are read back from the
        // instance.
        office365 = new Office365StandInServer(0);
        // These properties point the handler's token and mail calls at the local server. They are
        // set once, before any test runs.
        System.setProperty("office365.tokenURI", office365.getTokenURL());
        System.setProperty("office365.graphURL", office365.getGraphURL());
        System.setProperty("opm.office3651", "client-id");
        System.setProperty("opm.office3652", "client-secret");
    }

    @BeforeEach
    void setUp() throws Exception {
        TestServer.reset();
        service = new Office365Service();
        // A new service per test, so no OAuth client built by an earlier test is reused.
        handler.setService(service);
    }

    /**
     * Configures with a grant code the local server really issued. It returns the settings the
     * service now holds; their API key is what later restores use.
     */
    private TPISettings configure() throws Exception {
        handler.setServiceModel(new TPISettings("OFFICE365", "ops@example.com", office365.issueGrantCode(), null), true);
        return service.getTpiSettings();
    }

    /**
     * Waits for the list to grow past before, then returns the first new mail. For example, with
     * before = 3 it waits for a size of 4 and returns mails.get(3).
     */
    private String nextMail(int before) throws Exception {
        assertTrue(TestServer.await(() -> office365.mails.size() > before));
        return office365.mails.get(before);
    }

    @Test
    void grantCodeConfiguresTheChannel() throws Exception {
        // A code the server never issued is refused with TPIException, and nothing is written to
        // TPISETTINGS.
        assertThrows(TPIException.class, () -> handler.setServiceModel(new TPISettings("OFFICE365", "ops@example.com", "refused-code", null), true));
        assertEquals(0, TestServer.count("SELECT COUNT(*) FROM TPISETTINGS"));

        TPISettings saved = configure();

        // A successful setup leaves a refresh token in the client and one OFFICE365 row whose
        // APIKEY equals the returned settings' key. conf/office365.txt reads "<None>".
        assertNotNull(service.getO365OauthClient().getCredential().getRefreshToken());
        assertEquals(1, TestServer.count("SELECT COUNT(*) FROM TPISETTINGS WHERE SERVICENAME = 'OFFICE365' AND APIKEY = '" + saved.getApikey() + "'"));
        assertEquals("<None>", Files.readString(TestServer.home.resolve("conf/office365.txt")));
    }

    @Test
    void storedCredentialIsRestoredAndRefreshedOnANewStart() throws Exception {
        String apikey = configure().getApikey();
        Logger err = Logger.getLogger("office365-test");
        List<String> warnings = messages(err);
        // The handler's warnings go to this logger, so the list above collects them.
        handler.setLogger(err, err);

        handler.setService(service = new Office365Service());
        // A new service given only the saved API key, with the flag false, rebuilds the client.
        // The last grant the server served shows that the rebuild used a refresh_token grant.
        handler.setServiceModel(new TPISettings("OFFICE365", "ops@example.com", null, apikey), false);
        assertEquals("refresh_token", office365.grantsServed.get(office365.grantsServed.size() - 1));
        assertNotNull(service.getO365OauthClient());

        // A credential whose refresh token the server never issued is serialized and
        // Base64-encoded in the same form as a saved API key.
        StoredCredential unknown = new StoredCredential().setAccessToken("a").setRefreshToken("never-issued");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(unknown);
        handler.setService(service = new Office365Service());
        handler.setServiceModel(new TPISettings("OFFICE365", "ops@example.com", null, Base64.getEncoder().encodeToString(bytes.toByteArray())), false);
        // The refresh is refused, so no client is built and a warning ends with " :: 400 ::
        // token_refresh_failed".
        assertNull(service.getO365OauthClient());
        assertTrue(warnings.stream().anyMatch(w -> w.endsWith(" :: 400 :: token_refresh_failed")), warnings.toString());
    }

    private static List<String> messages(Logger logger) {
        // A thread-safe list, so the test thread can read it while log records are added
        // elsewhere.
        List<String> messages = new CopyOnWriteArrayList<>();
        logger.addHandler(new Handler() {
            public void publish(LogRecord record) { messages.add(record.getMessage()); }
            public void flush() { }
            public void close() { }
        });
        return messages;
    }

    /**
     * Token properties that skip the grant step. The client values match the system properties set
     * at startup, and the token URL is the local server's.
     */
    private static Properties tokens(String accessToken, String refreshToken) {
        Properties tokens = new Properties();
        tokens.setProperty("clientID", "client-id");
        tokens.setProperty("clientSec", "client-secret");
        tokens.setProperty("tokenURI", office365.getTokenURL());
        tokens.setProperty("accTk", accessToken);
        tokens.setProperty("refreshToken", refreshToken);
        return tokens;
    }

    @Test
    void existingTokensBuildTheClientAndAreSaved() throws Exception {
        // Passing these tokens builds the client directly. The settings are then saved with a
        // non-null APIKEY.
        handler.setServiceModel(new TPISettings("OFFICE365", "ops@example.com", null, null), false, tokens("access", "refresh"));

        assertEquals("refresh", service.getO365OauthClient().getCredential().getRefreshToken());
        assertEquals(1, TestServer.count("SELECT COUNT(*) FROM TPISETTINGS WHERE APIKEY IS NOT NULL"));
    }

    @Test
    void mailWithAttachmentsReachesGraph() throws Exception {
        configure();
        // The second file name has a non-ASCII character. The paths are joined with ",,", and only
        // two attachments come out, so the empty entry between the commas adds none.
        Path a = Files.writeString(TestServer.home.resolve("a.txt"), "alpha"), b = Files.writeString(TestServer.home.resolve("bé.pdf"), "beta");
        int before = office365.mails.size();

        // sendMail returns true at once; the mail reaches the server later, so nextMail waits for
        // it.
        assertTrue(handler.sendMail(new String[]{"x@example.com", "y@example.com"}, new String[]{"z@example.com"}, "EMAIL", "plain", "Disk full", "<b>full</b>", a + ",," + b, new Alert(), new FilterAction()));

        JSONObject message = new JSONObject(nextMail(before)).getJSONObject("message");
        assertEquals("Disk full", message.getString("subject"));
        assertEquals("html", message.getJSONObject("body").getString("contentType"));
        assertEquals("<b>full</b>", message.getJSONObject("body").getString("content"));
        assertEquals("y@example.com", message.getJSONArray("toRecipients").getJSONObject(1).getJSONObject("emailAddress").getString("address"));
        assertEquals(1, message.getJSONArray("ccRecipients").length());
        JSONArray attachments = message.getJSONArray("attachments");
        assertEquals(2, attachments.length());
        // The non-ASCII name is sent as an RFC 2047 encoded word: =?UTF-8?B? followed by the
        // Base64 of its UTF-8 bytes and ?=.
        assertEquals("=?UTF-8?B?" + Base64.getEncoder().encodeToString("bé.pdf".getBytes(java.nio.charset.StandardCharsets.UTF_8)) + "?=", attachments.getJSONObject(1).getString("name"));
        // contentBytes is the Base64 of the file's bytes, here of "beta".
        assertEquals(Base64.getEncoder().encodeToString("beta".getBytes()), attachments.getJSONObject(1).getString("contentBytes"));
        assertEquals("#microsoft.graph.fileAttachment", attachments.getJSONObject(0).getString("@odata.type"));
    }

    @Test
    void smsFormatSendsPlainTextAndMissingFilesFail() throws Exception {
        configure();
        int before = office365.mails.size();

        // In EMAIL_SMS form the HTML body is sent as contentType "text". A missing attachment adds
        // no attachments and raises no error.
        handler.sendMail(new String[]{"x@example.com"}, null, "EMAIL_SMS", "plain", "Disk full", "<b>full</b>", "/no/such/file", null, null);

        JSONObject message = new JSONObject(nextMail(before)).getJSONObject("message");
        assertEquals("text", message.getJSONObject("body").getString("contentType"));
        assertTrue(!message.has("attachments"));
        // In EMAIL form the same missing file throws, with the identifier
        // filenotfound_exception_in_attachment.
        TPIException missing = assertThrows(TPIException.class, () -> handler.sendMail(new String[]{"x@example.com"}, null, "EMAIL", "t", "s", null, "/no/such/file", null, null));
        assertEquals("filenotfound_exception_in_attachment", missing.getErrorIdentifier());
    }

    @Test
    void refusedSendIsNotedOnTheAlertOrThrownToADirectCaller() throws Exception {
        Office365Mail mail = new Office365Mail(new Office365Message(List.of(new Office365MessageAddress("x@example.com")), List.of(), new Office365MessageBody("text", "t"), "s"), true);
        List<String> failures = messages(Logger.getLogger("NOTIFLOGS"));
        // Refused by Graph, then never configured.
        for (Properties tokens : new Properties[]{tokens("not-issued", "not-issued"), null}) {
            handler.setService(service = new Office365Service());
            handler.setServiceModel(new TPISettings("OFFICE365", "ops@example.com", null, null), false, tokens);
            Alert alert = new Alert();
            FilterAction action = new FilterAction();

            // This send fails after the call returns, so its outcome is read from the alert, not
            // from the return value.
            handler.sendMail(new String[]{"x@example.com"}, null, "EMAIL", "t", "s", null, null, alert, action);

            // The note mentions 401 when the server rejected the tokens, and "not configured" when
            // there were none.
            assertTrue(TestServer.await(() -> alert.getNotes() != null));
            assertTrue(alert.getNotes().contains(tokens != null ? "401" : "not configured"));
            // The filter action's error logs hold exactly the alert's note.
            assertEquals(List.of(alert.getNotes()), action.getErrorLogs());
            // The direct path does not note anything; it throws TPIException with the identifier
            // send_mail_failed.
            assertEquals("send_mail_failed", assertThrows(TPIException.class, () -> handler.sendMailDirect(mail)).getErrorIdentifier());
        }
        // Queued with no alert, the failure is still logged.
        handler.sendMail(mail);
        // Waits for exactly three "Unable to send" lines on NOTIFLOGS in all, across the loop's
        // two passes and this queued send that has no alert.
        assertTrue(TestServer.await(() -> failures.stream().filter(m -> m.contains("Unable to send")).count() == 3), failures.toString());
    }
}
