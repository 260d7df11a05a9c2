/*
 * Reports each download outcome to a remote HTTP endpoint by opening a GET URL on a new background
 * thread. The URL's query carries URL-encoded product version, OS, status, exception details,
 * organism and source. Error status is taken from the exception, while success status depends on
 * the retry count. Failures of the request itself are caught inside the thread and do not reach
 * the caller.
 */
package com.zalvevio.genomics.base.gis.download;

import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.clc.download.DownloadFailureException;
import com.zalvevio.api.clc.download.DownloadStatus;
import com.zalvevio.api.clc.download.FileSource;
import com.zalvevio.api.clc.download.SourceDownloadException;
import com.zalvevio.genomics.base.gis.download.model.SourceOrganism;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;

public class HttpDownloadReporter implements DownloadReporter {

	private static final String BASE_URL = "https://plugins.vendor.example/definitions/receipt-v2.php";

	/**
	 * A null value becomes empty, e.g. encode("source", null) gives "source="; UTF-8 is always
	 * supported in Java, so the catch is only a fallback.
	 */
	private static String encode(String name, String value) {
		try {
			return name + "=" + URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return name + "=UNSUPPORTED_ENCODING";
		}
	}

	private void report(final DownloadStatus status, Exception downloadException, final String organism, final String source) {
		final String product = ProgramInfo.getVersionString();
		final String platform = Platform.getCurrentOS();
		String description = "";
		String exception = "";
		String message = "";
		// The description comes from the exception itself, but the class name and message come
		// only from its cause and stay empty when there is none.
		if (downloadException != null) {
			description = downloadException.getMessage();
			if (downloadException.getCause() != null) {
				exception = downloadException.getCause().getClass().getName();
				message = downloadException.getCause().getMessage();
			}
		}

		// Parameters are joined in a fixed order with "&" after the "?", and each value is encoded
		// separately so reserved characters cannot break the query.
		final String url = BASE_URL + "?" +
				encode("product", product) + "&" +
				encode("platform", platform) + "&" +
				encode("status", status.toString()) + "&" +
				encode("description", description) + "&" +
				encode("organism", organism) + "&" +
				encode("source", source) + "&" +
				encode("exception", exception) + "&" +
				encode("message", message)
				;

		// One new thread per report; opening and closing the input stream sends the request
		// without reading the response.
		Thread thread = new Thread() {
			public void run() {
				try {
					new URL(url).openConnection().getInputStream().close();
				} catch (Exception e) {
					// ignore
				}
			}
		};
		thread.start();
	}


	@Override
	public void reportError(DownloadFailureException e,
	        FileSource source, SourceOrganism organism) {
		report(e.getStatus(), e, organism.toString(), source.toString());
	}

	@Override
	public void reportError(SourceDownloadException e,
	        FileSource source, SourceOrganism organism) {
		report(e.getStatus(), e, organism.toString(), source.toString());

	}

	@Override
	public void reportSuccess(int retries, FileSource source, SourceOrganism organism) {
		// Zero retries gives SUCCESS; any other count gives SUCCESS_AFTER_RETRY.
		DownloadStatus status = retries==0 ? DownloadStatus.SUCCESS : DownloadStatus.SUCCESS_AFTER_RETRY;
		report(status, null, organism.toString(), source.toString());
	}

}
