/*
 * Renders one recipient nested two levels deep, as an address object inside emailAddress, which is
 * the form Office365Message puts into its to and cc arrays.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.office365;

import org.json.JSONObject;

/**
 * A recipient of a Graph message.
 */
public class Office365MessageAddress {

    private final String address;

    public Office365MessageAddress(String address) {
        this.address = address;
    }

    public JSONObject toJSON() {
        return new JSONObject().put("emailAddress", new JSONObject().put("address", address));
    }
}
