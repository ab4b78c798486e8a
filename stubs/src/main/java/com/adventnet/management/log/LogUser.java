// Stand-in for the vendor framework's logger: writes to java.util.logging; level 1 is the most severe.
package com.adventnet.management.log;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogUser {

    private final Logger logger;

    LogUser(String name) {
        logger = Logger.getLogger(name);
    }

    public void log(String message, int level) {
        logger.log(level <= 1 ? Level.SEVERE : level == 2 ? Level.WARNING : level == 3 ? Level.INFO : Level.FINE, message);
    }

    public void fail(String message, Throwable cause) {
        logger.log(Level.SEVERE, message, cause);
    }
}
