/*
 * Adapts features to GTF conventions for the shared conversion logic in Gff3Converter by supplying
 * each feature's ID, the annotation tags to skip and its parent IDs. IDs come only from gene_id on
 * gene features and from transcript_id on transcript features. Parents are looked up by the
 * lowercased feature type: mRNA and transcript features point to their gene_id values, and CDS,
 * exon and UTR features point to their transcript_id values.
 */
package com.zalvevio.baseimplementation.exportplugins.gff3;

import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

final class GtfConverter extends Gff3Converter {
	private static final String TRANSCRIPT = "transcript";

	/**
	 * Stored lowercased because lookups lowercase the feature type, which makes the match
	 * case-insensitive; a type in neither set gets no parents.
	 */
	private final static Set<String> TYPES_WITH_TRANSCRIPTS_AS_PARENT = CreateSet.of(
			FeatureTypes.CDS,
			FeatureTypes.EXON,
			"Five_prime_utr",
			"Three_prime_utr",
			FeatureTypes.UTR3,
			FeatureTypes.UTR5
	).stream().map(x -> x.toLowerCase()).collect(Collectors.toSet());

	private final static Set<String> TYPES_WITH_GENES_AS_PARENT = CreateSet.of(
			FeatureTypes.MRNA,
			TRANSCRIPT
	).stream().map(x -> x.toLowerCase()).collect(Collectors.toSet());

	private final static Set<String> SKIPPED_GTF_ANNOTATIONS = Collections.unmodifiableSet(
			CreateSet.of(
					"transcript_id",
					"gene_id",
					"ID",
					"type",
					"score",
					"source"
			));

	@Override
	String getIdAttribute(final Feature feat) {
		if(feat.getType().equalsIgnoreCase(FeatureTypes.GENE)) {
			return extractId(feat, "gene_id");
		}else if(feat.getType().equalsIgnoreCase(TRANSCRIPT)){
			return extractId(feat, "transcript_id");
		}else{
			return "";
		}
	}

	private String extractId(final Feature feat, final String annotation) {
		// Each annotation value must be a String, or the cast throws ClassCastException. For
		// values ["g1", "g2"] this reports MULTIPLE_IDS and returns "g1"; with no values it
		// returns an empty string.
		final List<String> ids = Arrays.stream(feat.getAnnotation(annotation)).map(x -> (String)x).collect(Collectors.toList());

		if(ids.size() > 1) {
			logProblem(ProblemType.MULTIPLE_IDS, "More than one ID found for feature " + feat.getName() + ". Discarding all but the first.");
		}

		if(ids.isEmpty()) {
			return "";
		}else{
			return ids.get(0);
		}
	}

	@Override
	Set<String> getSkippedTags() {
		return SKIPPED_GTF_ANNOTATIONS;
	}

	@Override
	List<String> getParentTags(final Feature feat) {
		if (TYPES_WITH_GENES_AS_PARENT.contains(feat.getType().toLowerCase())) {
			return Arrays.stream(feat.getAnnotation("gene_id")).map(x -> (String)x).collect(Collectors.toList());
		}else if(TYPES_WITH_TRANSCRIPTS_AS_PARENT.contains(feat.getType().toLowerCase())) {
			return Arrays.stream(feat.getAnnotation("transcript_id")).map(x -> (String)x).collect(Collectors.toList());
		}else{
			return Collections.emptyList();
		}
	}
}
