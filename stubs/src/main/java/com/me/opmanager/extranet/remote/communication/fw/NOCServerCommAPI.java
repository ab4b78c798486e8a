// Plain stand-in for the probe's link to central: the region id is the system property regionID.
package com.me.opmanager.extranet.remote.communication.fw;

public class NOCServerCommAPI {

    private static final NOCServerCommAPI INSTANCE = new NOCServerCommAPI();

    public static NOCServerCommAPI getInstance() {
        return INSTANCE;
    }

    public String getRegionID() {
        return System.getProperty("regionID");
    }
}
