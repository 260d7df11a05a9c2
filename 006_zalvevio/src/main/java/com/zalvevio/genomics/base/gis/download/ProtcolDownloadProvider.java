/*
 * Factory for a ProtocolDownload of a file source relative to a base URL, with the result type
 * chosen by the caller.
 */
package com.zalvevio.genomics.base.gis.download;

import com.zalvevio.api.clc.download.FileSource;
import com.zalvevio.api.clc.download.ProtocolDownload;

public interface ProtcolDownloadProvider {

	public <T> ProtocolDownload<T> create(FileSource source, String baseUrl);

}
