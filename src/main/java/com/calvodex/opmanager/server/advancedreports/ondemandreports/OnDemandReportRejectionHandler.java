/*
 * Singleton rejection policy for the on-demand report pool: a rejected task is logged and ended
 * through OnDemandReportInitiator.fail, so its report gets status 3 and any waiter on its latch is
 * released.
 */
package com.calvodex.opmanager.server.advancedreports.ondemandreports;

import com.adventnet.me.opmanager.server.report.ReportsLogger;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * A report that finds the on-demand queue full fails.
 */
public class OnDemandReportRejectionHandler implements RejectedExecutionHandler {

	private static final OnDemandReportRejectionHandler INSTANCE = new OnDemandReportRejectionHandler();

	private ReportsLogger logger = new ReportsLogger(OnDemandReportRejectionHandler.class.getName());

	public static OnDemandReportRejectionHandler getInstance() {
		return INSTANCE;
	}

	@Override
	public void rejectedExecution(Runnable runnable, ThreadPoolExecutor executor) {
		// The cast requires every task reaching this handler to be an OnDemandReportInitiator; any
		// other Runnable throws ClassCastException.
		logger.warning("[OnDemandReportRejectionHandler]: OnDemand report queue is full, the report fails.");
		((OnDemandReportInitiator) runnable).fail();
	}
}
