package com.adventnet.me.opmanager.service.tpiservice.model;

/**
 * The settings of one third-party integration. For Office 365 the password holds the grant code
 * and the API key the stored credential.
 */
public class TPISettings {

    private String serviceName;
    private String userName;
    private String password;
    private String apikey;

    public TPISettings(String serviceName, String userName, String password, String apikey) {
        this.serviceName = serviceName;
        this.userName = userName;
        this.password = password;
        this.apikey = apikey;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public String getApikey() {
        return apikey;
    }

    public void setApikey(String apikey) {
        this.apikey = apikey;
    }
}
