/*
 * Posts an Office365Mail as UTF-8 JSON to the sendMail endpoint of the signed-in user, authorizing
 * the request through the initializer of the OAuth client's credential. The client must be set
 * through setO365OauthClient before any send; that setter also writes the credential into the
 * saved settings and persists them through TPIDao when settings exist. A missing client, a refused
 * request and an I/O failure all surface as TPIException with the code send_mail_failed.
 */
package com.adventnet.me.opmanager.service.tpiservice.service;

import com.adventnet.me.opmanager.service.tpiservice.dao.TPIDao;
import com.adventnet.me.opmanager.service.tpiservice.exception.TPIException;
import com.adventnet.me.opmanager.service.tpiservice.httpclient.OauthClient;
import com.adventnet.me.opmanager.service.tpiservice.model.office365.Office365Mail;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Sends mail through Microsoft Graph (the system property office365.graphURL, Microsoft's by
 * default) with the Office 365 client's bearer token.
 */
public class Office365Service extends TPIService {

    /**
     * Read once per instance, when the service is constructed; /me/sendMail is appended directly,
     * so a value ending in a slash would produce a double slash in the URL.
     */
    private final String graphURL = System.getProperty("office365.graphURL", "https://graph.microsoft.com/v1.0");
    private OauthClient o365OauthClient;

    public OauthClient getO365OauthClient() {
        return o365OauthClient;
    }

    /** Keeps the client's credential in the saved settings' API key, so that a new start restores it. */
    public void setO365OauthClient(OauthClient o365OauthClient) throws TPIException {
        this.o365OauthClient = o365OauthClient;
        // Without settings the client is only held in memory and nothing is persisted.
        if (getTpiSettings() != null) {
            getTpiSettings().setApikey(o365OauthClient.getCredential().toStoredCredentialString());
            TPIDao.getInstance().addTPIService(getTpiSettings());
        }
    }

    public Boolean sendMail(Office365Mail mail) throws TPIException {
        if (o365OauthClient == null) {
            throw new TPIException("Mail could not be sent : Office 365 is not configured", "send_mail_failed");
        }
        try {
            HttpRequest request = getHttpClient().getHttpClient()
                    .createRequestFactory(o365OauthClient.getCredential().getHttpRequestInitializer())
                    .buildPostRequest(new GenericUrl(graphURL + "/me/sendMail"),
                            new ByteArrayContent("application/json", mail.toJSON().toString().getBytes(StandardCharsets.UTF_8)));
            // Error statuses come back as a response instead of an exception, so the check below
            // can put the status code and the body text into the TPIException.
            request.setThrowExceptionOnExecuteError(false);
            HttpResponse response = request.execute();
            try {
                if (!response.isSuccessStatusCode()) {
                    throw new TPIException("Mail refused by Office 365 : " + response.getStatusCode() + " " + response.parseAsString(), "send_mail_failed", response.getStatusCode());
                }
            } finally {
                // Runs on both the success path and the refusal path, releasing the connection
                // before the exception leaves the method.
                response.disconnect();
            }
            return true;
        } catch (IOException ex) {
            // Network and body-reading failures reach here without a status code, unlike the
            // refusal above, which carries one.
            throw new TPIException("Mail could not be sent : " + ex.getMessage(), "send_mail_failed");
        }
    }
}
