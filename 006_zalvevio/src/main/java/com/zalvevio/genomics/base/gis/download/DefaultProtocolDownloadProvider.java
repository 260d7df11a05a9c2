/*
 * Maps a source's protocol to a matching download object, passing every one the same logger and
 * messenger. The protocol string becomes a SourceTypes constant. HTTP and HTTPS downloads get a
 * local target file built from the location and organism. FTP receives the source itself, and
 * local-file downloads receive only its location.
 */
package com.zalvevio.genomics.base.gis.download;

import com.zalvevio.api.clc.algorithms.AlgoMessenger;
import com.zalvevio.api.clc.download.DownloadUtil;
import com.zalvevio.api.clc.download.FileSource;
import com.zalvevio.api.clc.download.FtpDownload;
import com.zalvevio.api.clc.download.HttpDownload;
import com.zalvevio.api.clc.download.HttpsDownload;
import com.zalvevio.api.clc.download.LocalFileDownload;
import com.zalvevio.api.clc.download.ProtocolDownload;

import java.io.File;

import org.slf4j.Logger;

public final class DefaultProtocolDownloadProvider implements
		ProtcolDownloadProvider {

	private final Logger log;
	private final AlgoMessenger algoMessager;

	public DefaultProtocolDownloadProvider(Logger log,
			AlgoMessenger algoMessager) {
		this.log = log;
		this.algoMessager = algoMessager;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> ProtocolDownload<T> create(FileSource source, String organism) {
		// valueOf is case-sensitive and throws IllegalArgumentException when no constant has
		// exactly this name, so "HTTP" in capitals fails here before the switch.
		final SourceTypes sourceType = SourceTypes.valueOf(source.getProtocol());
		switch (sourceType) {
		case ftp:
			return (ProtocolDownload<T>) new FtpDownload(log, algoMessager,
					source);
		case http: {
			File localFile = DownloadUtil.localFile(source.getLocation(),
					organism);
			return (ProtocolDownload<T>) new HttpDownload(log, algoMessager,
					source, localFile);
		}
		case https:
			return (ProtocolDownload<T>) new HttpsDownload(log, algoMessager,
					source, DownloadUtil.localFile(source.getLocation(),
							organism));
		// A local file is read from its own location, so no target file is computed.
		case file:
			return (ProtocolDownload<T>) new LocalFileDownload(log,
					algoMessager, source.getLocation());
		// Reached only for a SourceTypes constant that has no case above.
		default:
			throw new IllegalArgumentException("Nothing known about "
					+ source.getProtocol());

		}

	}

}
