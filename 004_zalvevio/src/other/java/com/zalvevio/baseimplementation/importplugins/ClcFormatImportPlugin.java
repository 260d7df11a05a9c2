/*
 * Imports a .clc packed file. The File is taken from the "file" property, opened as a PackedFile,
 * and PackedFileUtil.getObject returns the single object it holds. Every failure is logged and
 * rethrown as a PersistenceException, and the file is closed either way. The stream-only doImport
 * always throws, so callers must use the overload with properties.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.algorithm.parameter.ClcFormatImportParameters;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.persistence.file.PackedFile;
import com.zalvevio.api.clc.persistence.file.PackedFileImpl;
import com.zalvevio.api.clc.persistence.file.PackedFileUtil;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Import plugin for .clc Files. This import plugin is essentially just a bridge between the import
 * system and the PackedFileUtil.getObject method.
 */

public class ClcFormatImportPlugin extends ImportPlugin {

	private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, "ClcFormatImportPlugin");

	protected final ClcFileFilter createFileFilter() {
		return ClcFormatImportParameters.FILE_FILTER;
	}

	public final ClcObject[] doImport(BufferedInputStream b, String name, Activity activity) throws IOException,
			ParseException, PersistenceException {
		throw new PersistenceException("File name must be supplied for project import");
	}

	public ClcObject[] doImport(BufferedInputStream b, String name, Map<String, ? extends Object> properties, Activity activity) throws IOException,
			ParseException, PersistenceException {

		File file = (File)properties.get("file");
		// The flag is on only when the property holds Boolean.TRUE; a missing key or any other
		// value leaves it false.
		boolean ignoreUsageCache = Boolean.TRUE.equals(properties.get("ignoreUsageCache"));

		PackedFile pf = PackedFileImpl.getPackedFile(file);

		try {
			return new ClcObject[] {
				PackedFileUtil.getObject(pf, true, activity, ignoreUsageCache)
			};
		} catch (Exception e) {
			// Every exception, including IOException and PersistenceException, is caught here, so
			// callers only ever see a PersistenceException wrapping the cause.
			logger.error("", e);
			throw new PersistenceException(e);
		} finally {
			// Runs whether getObject returns or throws, so the packed file is closed in both
			// cases.
			pf.close();
		}

	}

	/**
	 * Returning true tells the system that progress is reported through the activity passed on to
	 * getObject.
	 */
	public boolean useCustomProgressMeasuring() {
		return true;
	}

	public static final String CLC_KEY = "clc";

	public final String getClassKey() {
		return CLC_KEY;
	}

	public final String getName() {
		return "CLC Project Importer";
	}

	public final double getVersion() {
		return 1.0;
	}
}
