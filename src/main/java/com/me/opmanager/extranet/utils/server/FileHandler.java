package com.me.opmanager.extranet.utils.server;

import com.adventnet.nms.util.PureUtils;

import java.io.File;

/**
 * A file of the server home.
 */
public class FileHandler extends File {

	public FileHandler(String path) {
		super(path);
	}

	/** The path of a file given relative to the server home. */
	public static String getFilePath(String relativePath) {
		return PureUtils.rootDir + File.separator + relativePath;
	}
}
