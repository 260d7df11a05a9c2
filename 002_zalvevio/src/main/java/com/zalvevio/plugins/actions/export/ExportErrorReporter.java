package com.zalvevio.plugins.actions.export;

import com.zalvevio.api.base.algorithm.Edt;

import java.io.File;
import java.io.IOException;

/**
 * Provides a static helper that reports a failed export write by showing an error dialog through
 * Edt.execute.
 */
public final class ExportErrorReporter {
	
	private ExportErrorReporter() {}
	
	
	public static void reportWriteFailure(File outputFile, IOException exception) {
		// A null file gives a message that refers only to "the file".
		String fileRef = "the file";
		if (outputFile != null) fileRef += " '" + outputFile.getAbsolutePath() + "'";
		Edt.execute(new FailureDialogRunnable(exception, fileRef));
	}

}
