/*
 * Wraps a Graph message together with the flag that keeps a copy in Sent Items, and renders both
 * as the JSON body of a sendMail request.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.office365;

import org.json.JSONObject;

/**
 * The body of a Graph sendMail request.
 */
public class Office365Mail {

    private final Office365Message message;
    private final boolean saveToSentItems;

    public Office365Mail(Office365Message message, boolean saveToSentItems) {
        this.message = message;
        this.saveToSentItems = saveToSentItems;
    }

    public JSONObject toJSON() {
        return new JSONObject().put("message", message.toJSON()).put("saveToSentItems", saveToSentItems);
    }
}
