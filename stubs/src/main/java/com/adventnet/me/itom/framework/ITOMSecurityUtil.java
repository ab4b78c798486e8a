// Stand-in for the vendor framework's security utility: an external service's key is read from the
// system property <product>.<key> and is null when unset. No key ships with the project.
package com.adventnet.me.itom.framework;

public class ITOMSecurityUtil {

    private static final ITOMSecurityUtil INSTANCE = new ITOMSecurityUtil();

    public static ITOMSecurityUtil getInstance() {
        return INSTANCE;
    }

    public String getExternalAuthKey(String product, String key) {
        return System.getProperty(product + "." + key);
    }
}
