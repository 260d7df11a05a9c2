/*
 * Two choices for where the reference sequence comes from, each carrying display text returned by
 * both getDescription and toString.
 */
package com.zalvevio.genomics.base.gis.download;

import java.util.Arrays;
import java.util.List;

public enum Reference {
	DOWNLOAD("Download genome sequence"),
	TRACK("Use existing genome sequence track");

	public final String name;

	private Reference(String name) {
		this.name = name;
	}

	public String getDescription() {
		return this.name;
	}

	public String toString() {
		return name;
	}

	/**
	 * Returns a fixed-size list in declaration order, DOWNLOAD then TRACK.
	 */
	public static List<Reference> getAll() {
		return Arrays.asList(Reference.values());
	}
}
