/*
 * Describes an adapter used in read trimming: its name and symbols, which reads of a pair it
 * applies to, which strand it applies to, the action taken, and its alignment scores. Each enum's
 * toString gives its description, and valueOfDesc maps a description back case-insensitively,
 * falling back to a default. TrimAlignScores is an immutable value of four alignment parameters.
 * It has a short colon-separated text form and a long labelled form, and both map "ns" to and from
 * Integer.MAX_VALUE.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.trim;

import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.data.Replaceable;

import java.io.Serializable;
import java.text.ParseException;

public interface TrimAdapter extends Replaceable {

	public String getName();

	public byte[] getSymbols();

	public String getString();

	public ReadsOfPair getReadsToTrim();

	public TrimAction getTrimAction();

	public TrimStrand getTrimStrand();

	public TrimAlignScores getScore();

	public String getScoreAsString();

	public String getScoreAsLongString();

	public TrimAdapter createObject();

	public enum ReadsOfPair {
		ALL("All"),
		FIRST("First read"),
		SECOND("Second read");

		private String desc;

		private ReadsOfPair(String desc) {
			this.desc = desc;
		}

		/**
		 * Unknown descriptions fall back to ALL.
		 */
		public static ReadsOfPair valueOfDesc(String desc) {
			for (ReadsOfPair readsOfPair : values()) {
				if (readsOfPair.desc.equalsIgnoreCase(desc)) {
					return readsOfPair;
				}
			}
			return ALL;
		}

		@Override
		public String toString() {
			return desc;
		}
	}

	public enum TrimStrand {
		PLUS_STRAND("Plus"),
		MINUS_STRAND("Minus"),
		BOTH_STRAND("Both");

		private String desc;

		private TrimStrand(String desc) {
			this.desc = desc;
		}

		/**
		 * Unknown descriptions fall back to PLUS_STRAND.
		 */
		public static TrimStrand valueOfDesc(String desc) {
			for (TrimStrand strand : values()) {
				if (strand.desc.equalsIgnoreCase(desc)) {
					return strand;
				}
			}
			return PLUS_STRAND;
		}

		@Override
		public String toString() {
			return desc;
		}
	}

	public enum TrimAction {

		DISCARD_WHEN_FOUND("Discard when found"),
		DISCARD_WHEN_NOT_FOUND("Discard when not found"),
		PAIRED_END("Split read in pairs"),
		TRIM("Remove adapter");
		private String desc;

		private TrimAction(String desc) {
			this.desc = desc;
		}

		/**
		 * Unknown descriptions fall back to TRIM.
		 */
		public static TrimAction valueOfDesc(String desc) {
			for (TrimAction action : values()) {
				if (action.desc.equalsIgnoreCase(desc)) {
					return action;
				}
			}
			return TRIM;
		}

		@Override
		public String toString() {
			return desc;
		}
	}

	public static class TrimAlignScores implements Serializable {

		private static final long serialVersionUID = 4187169877831695393L;
		private final int mismatchCost;
		private final int gapCost;
		private final int cutoff;
		private final int cutoffEnd;
		private static final String MISMATCH = "Mismatch: ";
		private static final String GAPCOST = "Gapcost: ";
		private static final String CUTOFF = "Cutoff: ";
		private static final String CUTOFF_AT_END = "Cutoff at end: ";
		private static final String SEPERATOR = ", ";

		/**
		 * Defaults: mismatch 2, gap 3, cutoff 10, cutoff at end 4.
		 */
		public TrimAlignScores() {
			mismatchCost = 2;
			gapCost = 3;
			cutoff = 10;
			cutoffEnd = 4;
		}

		/**
		 * Rejects only the case where both cutoffs are Integer.MAX_VALUE; no other values are
		 * checked.
		 */
		public TrimAlignScores(int mismatchCost, int gapCost, int cutoff, int cutoffEnd) {
			if (cutoff == Integer.MAX_VALUE && cutoffEnd == Integer.MAX_VALUE) {
				throw new IllegalArgumentException("These match scores will not allow any match at all and hence do not make sense");
			}
			this.mismatchCost = mismatchCost;
			this.gapCost = gapCost;
			this.cutoff = cutoff;
			this.cutoffEnd = cutoffEnd;
		}

		public int getMismatchCost() {
			return mismatchCost;
		}

		public int getGapCost() {
			return gapCost;
		}

		public int getCutoff() {
			return cutoff;
		}

		public int getCutoffEnd() {
			return cutoffEnd;
		}

		@Override
		public String toString() {
			return "AlignScore[" + mismatchCost + ", " + gapCost + ", " + cutoff + ", " + cutoffEnd + "]";
		}

		@Override
		public boolean equals(Object other) {
			// The null test is redundant with instanceof, and equality covers all four fields,
			// matching hashCode.
			if (other == null || !(other instanceof TrimAlignScores)) {
				return false;
			}
			TrimAlignScores tas = (TrimAlignScores) other;
			return mismatchCost == tas.mismatchCost && gapCost == tas.gapCost
					&& cutoff == tas.cutoff && cutoffEnd == tas.cutoffEnd;
		}

		@Override
		public int hashCode() {
			int result = 19;
			result = 31 * result + mismatchCost;
			result = 31 * result + gapCost;
			result = 31 * result + cutoff;
			result = 31 * result + cutoffEnd;

			return result;
		}

		/**
		 * Parses "mismatch:gap:cutoff:cutoffEnd", so "2:3:ns:4" gives a cutoff of
		 * Integer.MAX_VALUE. A wrong part count or a non-numeric part throws ParseException at
		 * offset 0. "2:3:ns:ns" instead throws the constructor's IllegalArgumentException.
		 */
		public static TrimAlignScores valueOf(String text) throws ParseException {
			String[] data = text.split(":");
			if (data == null || data.length != 4) {
				throw new ParseException("Scores should have exactly 4 values", 0);
			}
			try {
				int ms = Integer.parseInt(data[0].trim());
				int gc = Integer.parseInt(data[1].trim());
				int co = parseString(data[2]);
				int ce = parseString(data[3]);
				return new TrimAlignScores(ms, gc, co, ce);
			} catch (NumberFormatException nfe) {
				throw new ParseException("Some values are not valid", 0);
			}
		}

		private static int parseString(String text) {
			text = text.trim();
			if (text.equalsIgnoreCase("ns")) {
				return Integer.MAX_VALUE;
			} else {
				return Integer.parseInt(text);
			}
		}

		/**
		 * For example "Mismatch: 2, Gapcost: 3, Cutoff: ns, Cutoff at end: 4".
		 */
		public String getScoreAsLongString() {
			return MISMATCH + getMismatchCost() + SEPERATOR
					+ GAPCOST + getGapCost() + SEPERATOR
					+ CUTOFF + getString(getCutoff()) + SEPERATOR
					+ CUTOFF_AT_END + getString(getCutoffEnd());
		}

		/**
		 * Entries are split on commas and matched by prefix. Missing entries keep the defaults and
		 * unknown entries are ignored. "Cutoff at end: " never matches "Cutoff: ", because " at"
		 * follows "Cutoff". A non-numeric value throws NumberFormatException.
		 */
		public static TrimAlignScores valueOfLongString(String text) {
			String[] entries = StringTools.splitAndTrimEntries(text, ',');
			TrimAlignScores defaultValues = new TrimAlignScores();
			int gapcost = defaultValues.getGapCost(), mismatch = defaultValues.getMismatchCost(),
					cutoff = defaultValues.getCutoff(), cutoffAtEnd = defaultValues.getCutoffEnd();
			for (String entry : entries) {
				if (entry.startsWith(MISMATCH)) {
					mismatch = parse(entry, MISMATCH);
				}
				if (entry.startsWith(GAPCOST)) {
					gapcost = parse(entry, GAPCOST);
				}
				if (entry.startsWith(CUTOFF)) {
					cutoff = parse(entry, CUTOFF);
				}
				if (entry.startsWith(CUTOFF_AT_END)) {
					cutoffAtEnd = parse(entry, CUTOFF_AT_END);
				}
			}
			return new TrimAlignScores(mismatch, gapcost, cutoff, cutoffAtEnd);
		}

		private static int parse(String text, String prefix) {
			text = text.substring(prefix.length());
			return parseString(text);
		}

		/**
		 * Inverse of parseString: Integer.MAX_VALUE is printed as "ns".
		 */
		private static String getString(int val) {
			return val == Integer.MAX_VALUE ? "ns" : Integer.toString(val);

		}
	}
}
