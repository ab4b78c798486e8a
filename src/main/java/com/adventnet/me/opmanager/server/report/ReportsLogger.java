/*
 * Wraps a java.util.logging Logger of the given name; throwing logs the throwable's message and
 * stack trace at WARNING level.
 */
package com.adventnet.me.opmanager.server.report;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ReportsLogger {

	private final Logger logger;

	public ReportsLogger(String name) {
		logger = Logger.getLogger(name);
	}

	public void info(String message) {
		logger.info(message);
	}

	public void fine(String message) {
		logger.fine(message);
	}

	public void warning(String message) {
		logger.warning(message);
	}

	public void throwing(Throwable throwable) {
		logger.log(Level.WARNING, throwable.getMessage(), throwable);
	}
}
