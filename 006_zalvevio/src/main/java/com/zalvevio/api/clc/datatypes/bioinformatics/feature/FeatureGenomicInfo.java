package com.zalvevio.api.clc.datatypes.bioinformatics.feature;

import com.zalvevio.api.clc.datatypes.bioinformatics.feature.gff3.Gff3Constants;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;

import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility class to organize genomic info contained in {@link Feature} objects
 */
public class FeatureGenomicInfo {
	/**
	 * Captures everything before a final hyphen and exactly three digits, so "BRCA2-201" gives
	 * "BRCA2".
	 */
	private static final Pattern IS_ENSEMBL_CDS_GENENAME = Pattern.compile("(.*)-[0-9][0-9][0-9]$");
	private final Optional<String> geneName;
	private final Optional<String> transcriptId;

	/**
	 * The order matters. Explicit annotations are read first, and the name-based guesses below
	 * only fill values that are still null, so an annotation is never overwritten.
	 */
	public FeatureGenomicInfo(Feature feature) {
		String geneName = null;
		String transcriptId = null;

		// First check data intentionally placed
		transcriptId = getSingleAnnotationAsString(feature, DbQualifierKey.TRANSCRIPT_ID_ANNOTATION_KEY.getStringKey());
		// The "gene" annotation takes priority over "gene_name".
		geneName = getSingleAnnotationAsString(feature, "gene");
		if (geneName == null) {
			geneName = getSingleAnnotationAsString(feature, "gene_name");
		}

		// Several formats use the feature name field to contain both
		// Try to recover that data-
		final boolean isTranscript = feature.getType().equals(FeatureTypes.CDS) ||
				Gff3Constants.MRNA_LIKE_FEATURE_TYPES_LOWERCASE.contains(feature.getType().toLowerCase());
		// A transcript with a known gene name is taken to carry the transcript ID in its name
		if (transcriptId == null && geneName != null && isTranscript) {
			transcriptId = feature.getName();
		}
		// A transcript with a known transcript ID is taken to carry the gene name in its name
		if (geneName == null && transcriptId != null && isTranscript) {
			// This can only run when the transcript id came from an annotation, because the
			// previous step requires a gene name.
			geneName = feature.getName();
		}
		// Gene features fall back to their own name when no annotation gave a gene name.
		if (geneName == null) {
			if (feature.getType().equals(FeatureTypes.GENE)) {
				geneName = feature.getName();
			}
		}

		// Same with GFF
		if (geneName == null && transcriptId == null && feature.getType().equals(FeatureTypes.CDS)) {
			// Reached only when nothing above produced either value. For example, Parent
			// "transcript:T1" gives transcript id "T1", and the feature name becomes the gene
			// name.
			final String parent = getSingleAnnotationAsString(feature, "Parent");
			if (parent != null && parent.startsWith("transcript:")) {
				transcriptId = parent.substring("transcript:".length());
				geneName = feature.getName();
				// In the case of Ensembl files, the name field on the CDS feature
				// contains a suffix -ddd (3 digits) which we should strip off
				final Matcher matcher = IS_ENSEMBL_CDS_GENENAME.matcher(geneName);
				if (matcher.find()) {
					// Only a hyphen followed by exactly three final digits is removed, so "A-1234"
					// is kept unchanged.
					geneName = matcher.group(1);
				}
			}
		}

		// Store the result
		this.geneName = Optional.ofNullable(geneName);
		this.transcriptId = Optional.ofNullable(transcriptId);
	}

	public Optional<String> getGeneName() {
		return geneName;
	}

	public Optional<String> getTranscriptId() {
		return transcriptId;
	}

	private static String getSingleAnnotationAsString(Feature feature, String key) {
		// Zero or several values count as absent. A single null element becomes the text "null".
		final Object[] values = feature.getAnnotation(key);
		if (values.length == 1) {
			return String.valueOf(values[0]);
		}
		return null;
	}

	@Override
	public int hashCode() {
		// Equality covers only the two derived values, so features that differ in other ways
		// compare equal.
		return Objects.hash(geneName, transcriptId);
	}

	@Override
	public boolean equals(Object obj) {
		return (obj instanceof FeatureGenomicInfo o)
				&& (Objects.equals(geneName, o.geneName))
				&& (Objects.equals(transcriptId, o.transcriptId));
	}

	@Override
	public String toString() {
		return "FeatureGenomicInfo [geneName=" + geneName + ", transcriptId=" + transcriptId + "]";
	}
}
