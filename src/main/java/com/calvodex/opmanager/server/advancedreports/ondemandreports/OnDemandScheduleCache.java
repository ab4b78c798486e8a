package com.calvodex.opmanager.server.advancedreports.ondemandreports;

/**
 * A scheduled on-demand report's cache entry.
 */
public class OnDemandScheduleCache {
}
