package com.adventnet.me.opmanager.service.tpiservice.model.office365;

import org.json.JSONObject;

/**
 * An attachment of a Graph message.
 */
public abstract class Office365MessageAttachment {

    public abstract JSONObject toJSON();
}
