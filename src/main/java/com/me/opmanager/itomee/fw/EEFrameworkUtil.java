package com.me.opmanager.itomee.fw;

/**
 * The server's mode, from the system properties liteModeCentral and liteModeProbe.
 */
public class EEFrameworkUtil {

	public static boolean isLiteModeCentral() {
		return Boolean.getBoolean("liteModeCentral");
	}

	public static boolean isLiteModeProbe() {
		return Boolean.getBoolean("liteModeProbe");
	}
}
