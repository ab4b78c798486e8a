// Stand-in for the vendor framework's file constants: the conf folder of the server home.
package com.adventnet.nms.util;

import java.io.File;

public class FileConstants {

    public static String CONF_DIR = PureUtils.rootDir + File.separator + "conf" + File.separator;
}
