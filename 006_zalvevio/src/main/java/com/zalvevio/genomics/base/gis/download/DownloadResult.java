/*
 * Holds in final fields a download result of type OUT and a location string, with no null checks
 * on either.
 */
package com.zalvevio.genomics.base.gis.download;

public class DownloadResult<OUT>{

	private final OUT result;
	private final String location;

	public DownloadResult(OUT result, String location) {
		this.result = result;
		this.location = location;
	}

	public String getLocation() {
		return location;
	}

	public OUT getResult() {
		return result;
	}

}
