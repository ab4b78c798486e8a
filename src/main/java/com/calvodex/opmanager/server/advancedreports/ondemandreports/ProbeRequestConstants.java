package com.calvodex.opmanager.server.advancedreports.ondemandreports;

public class ProbeRequestConstants {

	/** STATUSCODE of a probe's message: the probe holds no data for the request. */
	public static final Integer NO_DATA_IN_PROBE = 1;

	/** STATUSCODE of a probe's message: the probe failed to collect the data. */
	public static final Integer ERROR_IN_PROBE = 2;
}
