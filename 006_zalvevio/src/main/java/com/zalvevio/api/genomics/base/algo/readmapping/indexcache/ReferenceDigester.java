package com.zalvevio.api.genomics.base.algo.readmapping.indexcache;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A simply class to create a digest for a number of SymbolSources.
 */
final class ReferenceDigester {

	// Markers added to the digest after each symbol source: a circularity marker and an end separator
	private static final byte SEQUENCE_MIXED_SYMBOL = (byte) '$';
	/**
	 * After each source, a circularity marker (none for ALL_LINEAR) and then '|' are added. This
	 * separates linear from circular hashes of the same data and keeps boundaries apart, so
	 * "AC"+"G" differs from "A"+"CG".
	 */
	private static final byte SEQUENCE_CIRCULAR_SYMBOL = (byte) '~';
	private static final byte SEQUENCE_END_SYMBOL = (byte) '|';

	/**
	 * 64 characters. Changing them or their order changes every generated file name, so existing
	 * cache files would no longer match.
	 */
	private static String allowedCharacters = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRTSUVWXYZ_+";

	// the digest of all the source symbols
	private final MessageDigest md;

	private final Genome.Circularity circularity;
	private final String indexVersionString;

	// Hash based on sequence data. Used as part of cache filename.
	public ReferenceDigester(Genome.Circularity circularity, String indexVersionString) {
		this.circularity = circularity;
		this.indexVersionString = indexVersionString;
		try {
			this.md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException ex) {
			// Should not be possible
			throw new RuntimeException("Unexpected problem with MD5", ex);
		}
	}

	/**
	 * Returns a DigestSymbolSource of {@code symbolSource}.
	 * This object should have its digest recorded by
	 * {@link #finishDigestOfSymbolSource(com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource)}
	 * when the iteration has completed.
	 *
	 * @param symbolSource the symbol source to be digested
	 * @return a DigestSymbolSource of {@code symbolSource}
	 */
	SymbolSource getDigestSymbolSource(SymbolSource symbolSource) {
		return new DigestSymbolSource(symbolSource, md);
	}

	/**
	 * The argument is not used; only circularity decides the marker.
	 */
	void finishDigestOfSymbolSource(SymbolSource symbolSource) {
		switch (circularity) {
			case ALL_LINEAR:
				// do nothing
				break;
			case ALL_CIRCULAR:
				md.update(SEQUENCE_CIRCULAR_SYMBOL);
				break;
			default:
				md.update(SEQUENCE_MIXED_SYMBOL);
				break;
		}
		md.update(SEQUENCE_END_SYMBOL);
	}

	/**
	 * md.digest() resets the digest, so a second call would hash only the version string.
	 */
	String finish() {
		// add in a version string, so hashcode also changes when the version changes
		md.update(indexVersionString.getBytes());
		byte[] digest = md.digest();
		// convert to a set of chars which are allowed in filenames
		// this method just distributes the byte range over the allowedCharacters range.
		return encodeForFilename(digest);
	}

	private static String encodeForFilename(byte[] bytes) {
		final StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// b % 64 lies in -63..63, and abs maps it to an index 0..63. For example, -1 gives
			// index 1, and -128 gives 0. Different bytes can share a character; MD5 yields 16
			// characters.
			sb.append(allowedCharacters.charAt(Math.abs(b % allowedCharacters.length())));
		}
		return sb.toString();
	}
}
