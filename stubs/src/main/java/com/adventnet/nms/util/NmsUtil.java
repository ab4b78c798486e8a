// Stand-in for the vendor framework's utilities: messages from the Messages bundle (the key itself when
// absent), and whether this server is a probe (the system property probe).
package com.adventnet.nms.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class NmsUtil {

    public static boolean isOPMProbe_OR_OPMPlusProbe = Boolean.getBoolean("probe");

    public static String GetString(String key) {
        try {
            return ResourceBundle.getBundle("Messages").getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }
}
