package com.calvodex.opmanager.server.advancedreports;

import com.adventnet.nms.util.PureUtils;

import java.io.File;

public class AdvancedReportExportHelper {

	/** Where exported reports are written; ends with a separator. */
	public static String exportReportDirectory = PureUtils.rootDir + File.separator + "reports" + File.separator + "export" + File.separator;
}
