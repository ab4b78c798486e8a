/*
 * Assembles the JSON of a Graph message from parts that each render themselves through their own
 * toJSON: subject and body first, then the to and cc recipient arrays, and an attachments array
 * only when attachments were given.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.office365;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A Graph message: recipients, copies, body, subject and attachments.
 */
public class Office365Message {

    private final List<Office365MessageAddress> toRecipients;
    private final List<Office365MessageAddress> ccRecipients;
    private final Office365MessageBody body;
    private final String subject;
    private final List<Office365MessageAttachment> attachments;

    public Office365Message(List<Office365MessageAddress> toRecipients, List<Office365MessageAddress> ccRecipients, Office365MessageBody body, String subject) {
        // Passes null attachments, so toJSON leaves the attachments key out rather than writing an
        // empty array.
        this(toRecipients, ccRecipients, body, subject, null);
    }

    public Office365Message(List<Office365MessageAddress> toRecipients, List<Office365MessageAddress> ccRecipients, Office365MessageBody body, String subject, List<Office365MessageAttachment> attachments) {
        this.toRecipients = toRecipients;
        this.ccRecipients = ccRecipients;
        this.body = body;
        this.subject = subject;
        this.attachments = attachments;
    }

    public JSONObject toJSON() {
        JSONObject message = new JSONObject().put("subject", subject).put("body", body.toJSON());
        JSONArray to = new JSONArray(), cc = new JSONArray();
        // Both recipient lists must be non-null, or forEach throws; an empty list still writes its
        // key, as ccRecipients with an empty array when there are no copies.
        toRecipients.forEach(address -> to.put(address.toJSON()));
        ccRecipients.forEach(address -> cc.put(address.toJSON()));
        message.put("toRecipients", to).put("ccRecipients", cc);
        // Null means no attachments key at all, while an empty non-null list writes an empty
        // attachments array.
        if (attachments != null) {
            JSONArray files = new JSONArray();
            attachments.forEach(attachment -> files.put(attachment.toJSON()));
            message.put("attachments", files);
        }
        return message;
    }
}
