/*
 * The read kinds as written in an SRA loader options string, one character each (T or B). Each
 * constant maps to the matching SraReadType through its own toReadType override.
 */
package com.zalvevio.genomics.base.sra.search;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public enum SraParsedReadType {
	TECHNICAL("Technical", 'T') {
		@Override
		public SraReadType toReadType() {
			return SraReadType.TECHNICAL;
		}
	},
	BIOLOGICAL("Biological", 'B') {
		@Override
		public SraReadType toReadType() {
			return SraReadType.BIOLOGICAL;
		}
	};

	private final String caption;

	private final char shortName;

	SraParsedReadType(String caption, char shortName) {
		this.caption = caption;
		this.shortName = shortName;

	}

	public String getCaption() {
		return caption;
	}

	public char getShortName() {
		return shortName;
	}

	public String getShortNameForDisplay() {
		return Character.toString(shortName);
	}

	public abstract SraReadType toReadType();

	public static Collection<SraParsedReadType> getAll() {
		return List.of(values());
	}

	/**
	 * A linear, case-sensitive match on the short name. It returns null for any other character,
	 * including lowercase 't'.
	 */
	public static SraParsedReadType tryGetByChar(char c) {
		for (SraParsedReadType each : getAll()) {
			if (c == each.getShortName()) {
				return each;
			}
		}
		return null;
	}

	/**
	 * All or nothing: "TB" gives two entries, while "TBX" gives null. An empty string gives an
	 * empty list, and s must not be null.
	 */
	public static List<? extends SraParsedReadType> tryGetByString(String s) {
		List<SraParsedReadType> parsedReadTypes = new ArrayList<>(s.length());
		for (int i = 0; i < s.length(); i++) {
			final char ch = s.charAt(i);
			final SraParsedReadType readType = tryGetByChar(ch);
			if (readType == null) {
				return null;
			}
			parsedReadTypes.add(readType);
		}
		return parsedReadTypes;
	}
}
