/*
 * Holds one run row from SRA run info, read from the child tags of a DOM element. The constructor
 * derives a window of minimum and maximum pair distances from the insert size and deviation. It
 * also resolves the raw platform name to a ReadGroupPlatform and keeps the raw name too.
 * newInstance derives the dbGaP consent level from the dbgap_study_accession and Consent tags.
 */
package com.zalvevio.genomics.base.sra.search;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupPlatform;

import java.util.Optional;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SraRunInfoObject {

	private final String runAccession;
	private final int avgLength;
	private final String experimentAccession;
	private final String studyAccession;
	private final String sampleAccession;
	private final String sciName;
	private final int size;
	private final boolean paired;
	private final long spots;
	private final ReadGroupPlatform platform;
	private final String rawPlatformName;
	private final int insertSize;
	private final int insertDeviation;
	private final int minDistance;
	private final int maxDistance;
	private final String submissionAccession;
	private final DbGapConsent consent;

	/**
	 * These defaults are used when the insert size is 0. The minimum is also the floor for any
	 * derived minimum.
	 */
	public final static int DEFAULT_MIN_DISTANCE = 1;
	public final static int DEFAULT_MAX_DISTANCE = 1000;

	public static enum DbGapConsent {
		PUBLIC, RESTRICTED, NONE
	}

	/**
	 * Rejects non-element nodes with IllegalArgumentException. The numeric tags are parsed
	 * strictly: a missing tag reads as "", so Integer.parseInt, Long.parseLong or Double.valueOf
	 * throws NumberFormatException.
	 */
	public final static SraRunInfoObject newInstance(Node node) {
		if (node.getNodeType() == Node.ELEMENT_NODE) {
			org.w3c.dom.Element elm = (org.w3c.dom.Element) node;
			final String libraryLayout = getTag(elm, "LibraryLayout");
			final boolean isPaired = libraryLayout.equals("PAIRED");
			final String exp = getTag(elm, "Experiment");
			final Integer insertSize = Integer.valueOf(getTag(elm, "InsertSize"));
			// The deviation is read as a double and truncated toward zero when passed on, so 12.7
			// becomes 12.
			final Double insertDeviation = Double.valueOf(getTag(elm, "InsertDev"));
			final String platformName = getTag(elm, "Platform");
			// Consent is NONE without a dbGap study accession and RESTRICTED with one. It is
			// PUBLIC only when the Consent tag also reads "public" in any case.
			DbGapConsent consent = DbGapConsent.NONE;
			if (!getTag(elm, "dbgap_study_accession").isEmpty()) {
				consent = DbGapConsent.RESTRICTED;
				if (getTag(elm, "Consent").equalsIgnoreCase("Public")) {
					consent = DbGapConsent.PUBLIC;
				}
			}

			return new SraRunInfoObject(getTag(elm, "Run"), Integer.parseInt(getTag(elm, "avgLength")), exp,
					getTag(elm, "SRAStudy"), getTag(elm, "Sample"), getTag(elm, "ScientificName"),
					Integer.parseInt(getTag(elm, "size_MB")), isPaired, Long.parseLong(getTag(elm, "spots")),
					insertSize, insertDeviation.intValue(), platformName, getTag(elm, "Submission"), consent);
		} else {
			throw new IllegalArgumentException("Invalid node input");
		}
	}

	/**
	 * Extract the value for a given SRA node name
	 * 
	 * @param elm     the top level node in which to search
	 * @param tagName the name of the SRA node to search for
	 * @return the value for the given SRA node name or empty string in case it
	 *         doesn't exist
	 */
	private static String getTag(org.w3c.dom.Element elm, String tagName) {
		// Uses the first matching descendant in document order, at any depth, not only direct
		// children.
		return Optional.of(elm).map(x -> x.getElementsByTagName(tagName)).map(y -> y.item(0))
				.map(z -> z.getTextContent()).orElse("");
	}

	public SraRunInfoObject(String runAccession, int avgLength, String experimentAccession, String studyAccession,
			String sampleAccession, String sciName, int size, boolean paired, long spots, int insertSize,
			int insertDeviation, String rawPlatformName, String submissionAccession, DbGapConsent consent) {
		this.runAccession = runAccession;
		this.avgLength = avgLength;
		this.experimentAccession = experimentAccession;
		this.studyAccession = studyAccession;
		this.sampleAccession = sampleAccession;
		this.sciName = sciName;
		this.size = size;
		this.paired = paired;
		this.spots = spots;
		this.insertSize = insertSize;
		this.insertDeviation = insertDeviation;
		// The spread is five times the deviation, or half the insert size when the deviation is 0.
		// For insert 300 and deviation 20, the window is 200..400. For insert 300 and deviation 0,
		// it is 150..450. For insert 0, it is 1..1000.
		int deviation = (insertDeviation == 0) ? (insertSize / 2) : (5 * insertDeviation);
		// The minimum never drops below 1. For insert 300 and deviation 100, the spread is 500, so
		// the minimum is max(-200, 1) = 1.
		this.minDistance = (insertSize == 0) ? DEFAULT_MIN_DISTANCE : Math.max(insertSize - deviation, DEFAULT_MIN_DISTANCE);
		this.maxDistance = (insertSize == 0) ? DEFAULT_MAX_DISTANCE : insertSize + deviation;
		this.platform = ReadGroupPlatform.getPlatformByName(rawPlatformName);
		this.rawPlatformName = rawPlatformName;
		this.submissionAccession = submissionAccession;
		this.consent = consent;
	}

	public final String getRunAccession() {
		return runAccession;
	}

	public final int getAvgLength() {
		return avgLength;
	}

	public final String getExperimentAccession() {
		return experimentAccession;
	}

	public final String getStudyAccession() {
		return studyAccession;
	}

	public final String getSampleAccession() {
		return sampleAccession;
	}

	public final String getSciName() {
		return sciName;
	}

	/**
	 * Taken from the size_MB tag, so this is a size in megabytes.
	 */
	public final int getSize() {
		return size;
	}

	public final boolean isPaired() {
		return paired;
	}

	public final long getSpots() {
		return spots;
	}

	public final ReadGroupPlatform getPlatform() {
		return platform;
	}

	public final String getPlatformName() {
		return rawPlatformName;
	}

	public final int getInsertSize() {
		return insertSize;
	}

	public final int getInsertDeviation() {
		return insertDeviation;
	}

	public final int getMinDistance() {
		return minDistance;
	}

	public final int getMaxDistance() {
		return maxDistance;
	}

	public String getSubmissionAccession() {
		return submissionAccession;
	}
	
	public DbGapConsent getDbGapConsent() {
		return this.consent;
	}

	@Override
	public String toString() {
		return runAccession;
	}

}
