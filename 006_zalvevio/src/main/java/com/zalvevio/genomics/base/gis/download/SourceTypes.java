/*
 * Lists four source kinds as lowercase constants, so name() and valueOf use lowercase text.
 */
package com.zalvevio.genomics.base.gis.download;

public enum SourceTypes {
	ftp,
	http,
	https,
	file,
}
