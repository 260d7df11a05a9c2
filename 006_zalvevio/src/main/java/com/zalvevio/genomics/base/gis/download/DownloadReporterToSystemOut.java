/*
 * Writes one formatted line per download outcome. Errors go to standard error followed by a stack
 * trace, and successes go to standard output.
 */
package com.zalvevio.genomics.base.gis.download;

import com.zalvevio.api.clc.download.DownloadFailureException;
import com.zalvevio.api.clc.download.FileSource;
import com.zalvevio.api.clc.download.SourceDownloadException;
import com.zalvevio.api.clc.download.UserAbortedDownloadException;
import com.zalvevio.genomics.base.gis.download.model.SourceOrganism;

public class DownloadReporterToSystemOut implements DownloadReporter {

	/**
	 * Filled as message, organism, source, e.g. "successfully downloaded [organism: X, source:
	 * Y]", using each object's toString.
	 */
	private static final String TEMPLATE = "%s [organism: %s, source: %s]";

	@Override
	public void reportError(DownloadFailureException e,
			FileSource source, SourceOrganism organism) {
		System.err.println(String.format(TEMPLATE, "error occured which is not based on the source", organism, source));
		e.printStackTrace();
	}

	@Override
	public void reportError(SourceDownloadException e,
			FileSource source, SourceOrganism organism) {
		// A UserAbortedDownloadException prints nothing at all, so a user cancel produces no
		// output.
		if(!(e instanceof UserAbortedDownloadException)) {
			System.err.println(String.format(TEMPLATE, "error occured which is based on the source", organism, source));
			e.printStackTrace();
		}
	}

	@Override
	public void reportSuccess(int numberOfRetries, FileSource source, SourceOrganism organism) {
		System.out.println(String.format(TEMPLATE, "successfully downloaded", organism, source));
	}

}
