/*
 * The read kinds with a caption and a one-character display string. UNKNOWN ("?") has no
 * counterpart in SraParsedReadType.
 */
package com.zalvevio.genomics.base.sra.search;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public enum SraReadType {
	TECHNICAL("Technical", "T"), BIOLOGICAL("Biological", "B"), UNKNOWN("Unknown", "?");

	/**
	 * DEFAULTS is a fixed single-element list, so calls that add to it throw.
	 */
	public static final List<? extends SraReadType> DEFAULTS = Collections.singletonList(BIOLOGICAL);

	private final String caption;

	private final String shortName;

	SraReadType(String caption, String shortName) {
		this.caption = caption;
		this.shortName = shortName;
	}

	public String getCaption() {
		return caption;
	}

	public String getShortName() {
		return shortName;
	}

	public static Collection<SraReadType> getAll() {
		return List.of(values());
	}
}
