package com.adventnet.me.opmanager.service.tpiservice.model.office365;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Base64;

import org.json.JSONObject;

/**
 * A file attached to a Graph message: its name and its bytes in Base64, read when it is made.
 */
public class Office365MessageFileAttachment extends Office365MessageAttachment {

    private final String name;
    private final String contentBytes;

    public Office365MessageFileAttachment(String name, File file) throws IOException {
        this.name = name;
        this.contentBytes = Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath()));
    }

    @Override
    public JSONObject toJSON() {
        return new JSONObject().put("@odata.type", "#microsoft.graph.fileAttachment").put("name", name).put("contentBytes", contentBytes);
    }
}
