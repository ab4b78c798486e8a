package com.calvodex.opmanager.server.advancedreports;

import java.util.Map;

public class AdvReportsConstants {

	/** For each module that reports on probes' monitors, the inventory component whose filters name the probes. */
	public static final Map<Integer, Integer> PROBE_MODULEID_VS_COMPONENTID = Map.of(1, 101, 2, 201, 3, 301, 4, 401, 20, 2001);

	/** For each such module, the column of that component that holds the probe's name. */
	public static final Map<Integer, String> PROBE_MODULEID_VS_COLUMNNAME = Map.of(1, "probeName", 2, "probeName", 3, "probeName", 4, "probeName", 20, "probeName");
}
