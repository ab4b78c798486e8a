// Stand-in for the vendor framework's log manager: named loggers on java.util.logging.
package com.adventnet.management.log;

public class LogMgr {

    public static LogUser getLogUser(String name) {
        return new LogUser(name);
    }
}
