// Stand-in for the vendor framework's utilities: the server home, from the system property server.home.
package com.adventnet.nms.util;

public class PureUtils {

    public static String rootDir = System.getProperty("server.home", ".");
}
