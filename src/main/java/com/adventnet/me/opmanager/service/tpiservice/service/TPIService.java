/*
 * Base for integration services: each instance creates its own OpManagerHTTPClient, and with it
 * its own transport, when constructed. Its settings stay null until setTpiSettings is called, and
 * Office365Service checks for that null before persisting anything.
 */
package com.adventnet.me.opmanager.service.tpiservice.service;

import com.adventnet.me.opmanager.service.tpiservice.httpclient.OpManagerHTTPClient;
import com.adventnet.me.opmanager.service.tpiservice.model.TPISettings;

/**
 * A third-party integration's service: its HTTP client and its saved settings.
 */
public abstract class TPIService {

    private final OpManagerHTTPClient httpClient = new OpManagerHTTPClient();
    private TPISettings tpiSettings;

    public OpManagerHTTPClient getHttpClient() {
        return httpClient;
    }

    public TPISettings getTpiSettings() {
        return tpiSettings;
    }

    public void setTpiSettings(TPISettings tpiSettings) {
        this.tpiSettings = tpiSettings;
    }
}
