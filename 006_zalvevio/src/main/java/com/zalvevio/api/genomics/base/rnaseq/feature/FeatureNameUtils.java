package com.zalvevio.api.genomics.base.rnaseq.feature;

import com.zalvevio.api.clc.datatypes.bioinformatics.feature.DbQualifierKey;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.function.Supplier;

/**
 * Extracts id and name of genes and transcripts, and genes on transcript using importer-set qualifiers in features
 */
public class FeatureNameUtils {

	/**
	 * ID is tried before the gene or transcript id qualifier; the first non-null value wins and
	 * the feature name is the last resort.
	 */
	public static final String GENE_ANNOTATION = DbQualifierKey.GENE_ID_ANNOTATION_KEY.getStringKey();
	private static final Collection<String> GENE_ID_ANNOTATIONS;
	public static final String TRANSCRIPT_ANNOTATION = DbQualifierKey.TRANSCRIPT_ID_ANNOTATION_KEY.getStringKey();
	private static final Collection<String> TRANSCRIPT_ID_ANNOTATIONS;
	private static final Collection<String> TRANSCRIPT_TO_GENE_ID_ANNOTATIONS;

	static {
		{
			Collection<String> forGenes = new ArrayList<>();
			forGenes.add("ID");
			forGenes.add(FeatureNameUtils.GENE_ANNOTATION);
			GENE_ID_ANNOTATIONS = Collections.unmodifiableCollection(forGenes);
		}
		{
			Collection<String> forTranscripts = new ArrayList<>();
			forTranscripts.add("ID");
			forTranscripts.add(FeatureNameUtils.TRANSCRIPT_ANNOTATION);
			TRANSCRIPT_ID_ANNOTATIONS = Collections.unmodifiableCollection(forTranscripts);
		}
		{
			TRANSCRIPT_TO_GENE_ID_ANNOTATIONS = Collections.singleton("Parent");
		}
	}

	public static Collection<String> getGeneIdAnnotations() {
		return GENE_ID_ANNOTATIONS;
	}

	/**
	 * Tries as hard as possible to get a gene id, and if unsuccessful, resorts to using the name
	 */
	public static String getGeneId(Feature geneFeature) {
		String geneId = tryGetByAnnotation(geneFeature, GENE_ID_ANNOTATIONS, () -> getGeneName(geneFeature));
		return geneId;
	}

	public static String getGeneName(Feature geneFeature) {
		return geneFeature.getName();
	}

	public static Collection<String> getTranscriptIdAnnotations() {
		return TRANSCRIPT_ID_ANNOTATIONS;
	}

	/**
	 * Tries as hard as possible to get a transcript id, and if unsuccessful, resorts to using the name
	 */
	public static String getTranscriptId(Feature transcriptFeature) {
		String transcriptId = tryGetByAnnotation(transcriptFeature, TRANSCRIPT_ID_ANNOTATIONS, () -> getTranscriptName(transcriptFeature));
		return transcriptId;
	}

	public static String getTranscriptName(Feature transcriptFeature) {
		return transcriptFeature.getName();
	}

	/**
	 * Get any collection of gene ids that may be applied (via annotation) on the transcript.
	 */
	public static Collection<String> getGeneIdsOnTranscript(Feature transcriptFeature) {
		// Only the first annotation key that has values is used; every value must be a String,
		// since each is cast.
		for (String annotationName : TRANSCRIPT_TO_GENE_ID_ANNOTATIONS) {
			Object[] annotations = transcriptFeature.getAnnotation(annotationName);
			if (annotations != null && annotations.length > 0) {
				Collection<String> result = new ArrayList<String>();
				for (Object annotation : annotations) {
					result.add((String) annotation);
				}
				return result;
			}
		}
		// A transcript without Parent values yields an empty, unmodifiable set.
		return Collections.emptySet();
	}

	/**
	 * Only the first value of each key is read; the fallback supplier runs only when every key is
	 * absent.
	 */
	private static String tryGetByAnnotation(Feature feature, Collection<String> annotations, Supplier<String> fallback) {
		for (String tryAnnotation : annotations) {
			Object id = feature.getFirstAnnotation(tryAnnotation);
			if (id != null) {
				return id.toString();
			}
		}
		return fallback.get();
	}

}
