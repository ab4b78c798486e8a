package com.adventnet.me.opmanager.service.tpiservice.model.office365;

import org.json.JSONObject;

/**
 * The body of a Graph message; its content type is "html" or "text".
 */
public class Office365MessageBody {

    private final String contentType;
    private final String content;

    public Office365MessageBody(String contentType, String content) {
        this.contentType = contentType;
        this.content = content;
    }

    public JSONObject toJSON() {
        return new JSONObject().put("contentType", contentType).put("content", content);
    }
}
