/*
 * Turns a FASTQ quality line into QualityScores under one of several encodings, each chosen by an
 * enum constant. Character encodings either subtract a fixed offset from each character code or
 * look each character up in the Solexa table. Numerical encodings split the line on single
 * whitespace characters and parse each token as a byte. Each constant also carries a display name
 * and an inclusive range that valid checks against.
 */
package com.zalvevio.api.genomics.base.algo.assembly.ngsimport;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.qualityscores.QualityScores;

import java.util.regex.Pattern;

public final class FastQTools {

	private FastQTools() {
	}

	public static enum QualityScoreType {
		NONE_NUMERICAL("Automatic", 0, 255) {
			@Override
			public QualityScores parse(CharSequence line) {
				return parseNumerical(line);
			}
		},
		SANGER("NCBI/Sanger Phred scores", 33, 93) {
			@Override
			public QualityScores parse(CharSequence line) {
				return parseOffset(line, (byte) 33);
			}
		},
		SANGER_NUMERICAL("NCBI/Sanger Phred scores", 33, 93) {
			@Override
			public QualityScores parse(CharSequence line) {
				return parseNumerical(line);
			}
		},
		/**
		 * Maps each character code through SOLEXA_SCORES_TO_QUALITIES instead of subtracting an
		 * offset, so every character code must be below 256 to index the table; for example 'I'
		 * (73) yields 10.
		 */
		ILLUMINA_OLD("Illumina Pipeline 1.2 and earlier", 55, 104) {
			@Override
			public QualityScores parse(CharSequence line) {
				byte[] quals = new byte[line.length()];
				int n = line.length();
				for (int i = 0; i < n; ++i)
					quals[i] = SOLEXA_SCORES_TO_QUALITIES[line.charAt(i)];
				return new QualityScores(quals);
			}
		},
		ILLUMINA_OLD_NUMERICAL("Illumina Pipeline 1.2 and earlier", 55, 104) {
			@Override
			public QualityScores parse(CharSequence line) {
				// Each token is a Solexa value used directly as a table index, so it must parse to
				// a non-negative byte.
				String values[] = REGEX_SPACE.split(line);
				byte[] quals = new byte[values.length];
				int i = 0;
				for (String s : values)
					quals[i++] = SOLEXA_SCORES_TO_QUALITIES[Byte.parseByte(s)];
				return new QualityScores(quals);
			}
		},
		ILLUMINA_NEW("Illumina Pipeline 1.3 and later", 64, 104) {
			@Override
			public QualityScores parse(CharSequence line) {
				return parseOffset(line, (byte) 64);
			}
		},
		ILLUMINA_NEW_NUMERICAL("Illumina Pipeline 1.3 and later", 64, 104) {
			@Override
			public QualityScores parse(CharSequence line) {
				return parseNumerical(line);
			}
		};

		private final String desc;
		/**
		 * Inclusive bounds, read only by valid.
		 */
		private int min, max;

		public String toString() {
			return desc;
		}

		private QualityScoreType(String desc, int min, int max) {
			this.desc = desc;
			this.min = min;
			this.max = max;
		}

		/** Check if the quality score is valid (in range) */
		public boolean valid(int q) {
			return min <= q && q <= max;
		}

		public abstract QualityScores parse(CharSequence line);

		/**
		 * Tokens come from splitting on one whitespace character, so values need exactly one
		 * separator: "20 30" gives {20, 30}, while a double space yields an empty token that
		 * Byte.parseByte rejects. Each value must fit in a signed byte.
		 */
		private static QualityScores parseNumerical(CharSequence line) {
			String values[] = REGEX_SPACE.split(line);
			byte[] quals = new byte[values.length];
			int i = 0;
			for (String s : values)
				quals[i++] = Byte.parseByte(s);
			return new QualityScores(quals);
		}

		/**
		 * Produces one score per character by subtracting offset from its code; with offset 33,
		 * '5' (53) gives 20. The cast keeps only the low eight bits of the difference.
		 */
		private static QualityScores parseOffset(CharSequence line,
				byte offset) {
			byte[] quals = new byte[line.length()];
			int n = line.length();
			for (int i = 0; i < n; ++i)
				quals[i] = (byte) (line.charAt(i) - offset);
			return new QualityScores(quals);
		}

	}

	private static final Pattern REGEX_SPACE = Pattern.compile("\\s"); // force
																		// match
																		// to a
																		// single
																		// char

	private static final byte[] SOLEXA_SCORES_TO_QUALITIES = tabulateSolexaScoresToQualities();

	/**
	 * Creates the Solexa quality lookup table.
	 */
	private static byte[] tabulateSolexaScoresToQualities() {
		// The table is indexed by character code and has one entry for each of the 256 values, so
		// any code below 256 has a quality.
		byte[] sq = new byte[256];
		int zeros = 0;
		// Characters below 55 all mapped to zero under this scheme
		for (; zeros < 55; ++zeros)
			sq[zeros] = 0;
		// The Solexa scheme has various rounding off under the bar all
		// mapped to one: [55,60]
		sq[zeros++] = 1;
		sq[zeros++] = 1;
		sq[zeros++] = 1;
		sq[zeros++] = 1;
		sq[zeros++] = 1;
		sq[zeros++] = 1;
		// And a 2 for 61, 2 for 62
		sq[zeros++] = 2;
		sq[zeros++] = 2;
		// Then a 3 for [63,64]
		sq[zeros++] = 3;
		sq[zeros++] = 3;
		// Then a pair of 4 for [65,66]
		sq[zeros++] = 4;
		sq[zeros++] = 4;
		sq[zeros++] = 5;
		sq[zeros++] = 5;
		sq[zeros++] = 6;
		sq[zeros++] = 7;
		sq[zeros++] = 8;
		sq[zeros++] = 9;
		sq[zeros++] = 10;
		// zeros is 74 here, so the run restarts at 10: index 74 gets 10, 75 gets 11 and 191 gets
		// 127. After that s10 overflows to a negative byte, so every index from 192 up is clamped
		// to 127.
		byte s10 = 10;
		for (; zeros < 256; ++zeros) {
			sq[zeros] = s10 < 0 ? 127 : s10;
			s10++;
		}

		return sq;
	}

}
