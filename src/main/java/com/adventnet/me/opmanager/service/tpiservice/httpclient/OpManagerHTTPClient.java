/*
 * Holds one java.net-backed HTTP transport per instance and returns that same transport object on
 * every call to getHttpClient.
 */
package com.adventnet.me.opmanager.service.tpiservice.httpclient;

import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;

/**
 * The HTTP transport that the integrations share.
 */
public class OpManagerHTTPClient {

    private final HttpTransport httpTransport = new NetHttpTransport();

    public HttpTransport getHttpClient() {
        return httpTransport;
    }
}
