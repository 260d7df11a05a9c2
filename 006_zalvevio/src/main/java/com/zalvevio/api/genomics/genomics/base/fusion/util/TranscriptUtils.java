/*
 * Static helpers over annotated genome features. They map a chromosome breakpoint to a 1-based
 * offset within a transcript, test whether a breakpoint falls outside every exon, and delegate
 * exon-boundary snapping to FusionGeneDetectionCommons. They also read gene and transcript
 * identifiers by trying RefSeq-style and Ensembl-style annotation keys in a fixed order, falling
 * back to the feature name. The offset methods walk a region's intervals in transcript order
 * through FusionTrackHelper and need a plus or minus strand. ReferenceType classifies a track or
 * feature by which identifier key it carries.
 */
package com.zalvevio.api.genomics.genomics.base.fusion.util;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.Iterator;
import java.util.List;

public final class TranscriptUtils
{
	public static final String REFSEQ_GENE_NAME_ANNOTATION_KEY = "gene";
	public static final String ENSEMBL_GENE_NAME_ANNOTATION_KEY = "gene_name";
	public static final String REFSEQ_GENE_ID_ANNOTATION_KEY = "ID";
	public static final String ENSEMBL_GENE_ID_ANNOTATION_KEY = "gene_id";
	public static final String REFSEQ_MRNA_NAME_ANNOTATION_KEY = "transcript_id";
	public static final String ENSEMBL_MRNA_NAME_ANNOTATION_KEY = "transcript_id";
	public static final String REFSEQ_MRNA_ID_ANNOTATION_KEY = "ID" ;
	public static final String ENSEMBL_MRNA_ID_ANNOTATION_KEY = "transcript_id";
	public static final String REFSEQ_MRNA_PARENT_ID_ANNOTATION_KEY = "Parent";
	public static final String REFSEQ_GENE_MRNAPARENT_ID_ANNOTATION_KEY = "ID";
	public static final String REFSEQ_CDS_PARENT_ID_ANNOTATION_KEY = "Parent";
	public static final String ENSEMBL_CDS_PARENT_ID_ANNOTATION_KEY = "transcript_id";

	/**
	 * The first key that has a value wins, so a gene carrying both ID and gene_id is identified by
	 * ID.
	 */
	public static final List<String> GENE_ID_ON_GENE_ANNOTATION_KEYS
			= List.of(REFSEQ_GENE_ID_ANNOTATION_KEY, ENSEMBL_GENE_ID_ANNOTATION_KEY, ENSEMBL_GENE_NAME_ANNOTATION_KEY, REFSEQ_GENE_NAME_ANNOTATION_KEY);
	/**
	 * Parent is tried first, so a RefSeq-style transcript yields the value that its gene exposes
	 * under ID through getGeneIdOnGene.
	 */
	public static final List<String> GENE_ID_ON_TRANSCRIPT_ANNOTATION_KEYS
			= List.of(REFSEQ_MRNA_PARENT_ID_ANNOTATION_KEY, ENSEMBL_GENE_ID_ANNOTATION_KEY, ENSEMBL_GENE_NAME_ANNOTATION_KEY);
	/**
	 * ID is tried before transcript_id.
	 */
	private static final List<String> MRNA_ID_ANNOTATION_KEYS
			= List.of(REFSEQ_MRNA_ID_ANNOTATION_KEY, ENSEMBL_MRNA_ID_ANNOTATION_KEY);

	private TranscriptUtils()
	{
	}

	/**
	 * Finds the transcription offset of a breakpoint.
	 * @param breakPoint The breakpoint in chromosome coordinates.
	 * @param transcriptRegion The transcript.
	 * @param maxDistanceExon Not used.
	 * @return The transcript offset.
	 * @throws TranscriptException When the transcript has an unspecified strand.
	 */
	public static int findTranscriptOffset(final int breakPoint,
										   final Region transcriptRegion,
										   final int maxDistanceExon) throws TranscriptException
	{
		// Counting starts at 1. Each interval lying wholly before the breakpoint in transcript
		// direction adds its max length, and the interval containing the breakpoint adds the
		// distance from its transcript-side start, then the loop stops. For example, on the plus
		// strand with intervals 100–199 (max length 100) and 300–399 and a breakpoint at 310, the
		// result is 1 + 100 + 10 = 111. A breakpoint in an intron counts only the earlier
		// intervals.
		int result = 1;
		Interval interval;
		final Iterator<Interval> iterator = FusionTrackHelper.getStrandAwareIntervalIterator(transcriptRegion);
		while (iterator.hasNext()) {
			interval = iterator.next();
			// The strand is checked on every interval, so an unspecified strand throws
			// TranscriptException at the first interval.
			if (isBeforeBreakPoint(interval, breakPoint, transcriptRegion.getStrand())) {
				result = result + interval.getMaxLength();
			} else if (isInInterval(interval, breakPoint)){
				result = result + intervalOffset(interval, breakPoint, transcriptRegion.getStrand());
				break;
			}
		}

		return result;

	}

	/**
	 * Returns true when no interval contains the breakpoint, including for a region with no
	 * intervals. The strand is never inspected here, so unlike findTranscriptOffset this never
	 * throws for an unspecified strand.
	 */
	public static boolean isIntronic(
			final int breakPoint,
			final Region transcriptRegion,
			final int maxDistanceExon)
	{
		Interval interval;
		final Iterator<Interval> iterator = FusionTrackHelper.getStrandAwareIntervalIterator(transcriptRegion);
		while (iterator.hasNext()) {
			interval = iterator.next();
			if (isInInterval(interval, breakPoint)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Adjusts the breakpoint to an exon boundary of the transcript.
	 * @param startOrEnd whether the breakpoint is a start or an end.
	 * @param breakPoint the unadjusted chromosome coordinate
	 * @param transcriptFeature the transcript.
	 * @param maxDistanceExon the maximum distance to an exon boundary.
	 * @return the adjusted breakpoint.
	 */
	public static int adjustBreakPointToExon(final BreakPointPosition startOrEnd,
											 final int breakPoint,
											 final Feature transcriptFeature,
											 final int maxDistanceExon)
	{
		return FusionGeneDetectionCommons.adjustBreakPointToExon(startOrEnd, breakPoint, transcriptFeature.getRegion(),
				maxDistanceExon);
	}

	public static int adjustBreakPointToExon(final BreakPointPosition startOrEnd,
											 final int breakPoint,
											 final Region transcriptRegion,
											 final int maxDistanceExon)
	{
		return FusionGeneDetectionCommons.adjustBreakPointToExon(startOrEnd, breakPoint, transcriptRegion,
				maxDistanceExon);
	}

	/**
	 * "Before" means upstream in transcript direction: on the plus strand the interval ends below
	 * pos, and on the minus strand it starts above pos.
	 */
	private static boolean isBeforeBreakPoint(Interval interval, int pos, Region.Strand strand)
	{
		if (strand == Region.STRAND_PLUS) {
			return pos > interval.getLastPos().getMax();
		} else if (strand == Region.STRAND_MINUS) {
			return pos < interval.getFirstPos().getMin();
		} else {
			throw new TranscriptException("Feature cannot be handled as it has unspecified strand");
		}
	}

	private static boolean isInInterval(final Interval interval, final int pos)
	{
		// Both ends are inclusive.
		return interval.getFirstPos().getMin() <= pos && pos <= interval.getLastPos().getMax();
	}

	/**
	 * Measured from the interval's transcript-side start, so the result is 0 at the first
	 * transcribed base on either strand. For example, a minus-strand interval 300–399 with pos 390
	 * gives 9.
	 */
	private static int intervalOffset(final Interval interval, final int pos, final Region.Strand strand)
	{
		if (strand == Region.STRAND_PLUS) {
			return pos - interval.getFirstPos().getMin();
		} else if (strand == Region.STRAND_MINUS) {
			return interval.getLastPos().getMax() - pos;
		} else {
			throw new TranscriptException("Feature cannot be handled as it has unspecified strand");
		}
	}

	/**
	 * Useful method allowing getting an ID on a gene that will show
	 * up the same for the gene as for the transcripts on the gene.
	 *
	 * @return a name that hopefully will be the same on transcripts of the
	 * gene.
	 */
	public static String getGeneIdOnGene(final Feature geneFeature)
	{
		return getAnnotationValueOrName(geneFeature, GENE_ID_ON_GENE_ANNOTATION_KEYS);
	}

	public static String getGeneIdOnTranscript(Feature transcriptFeature)
	{
		return getAnnotationValueOrName(transcriptFeature, GENE_ID_ON_TRANSCRIPT_ANNOTATION_KEYS);
	}

	/**
	 * Only the first value of the first key that has any is used; a value that is not a String
	 * throws ClassCastException.
	 */
	private static String getAnnotationValueOrName(final Feature geneFeature, final List<String> annotationValueKeys) {

		for (final String annotationValueKey : annotationValueKeys) {
			final Object[] values = geneFeature.getAnnotation(annotationValueKey);
			if (values.length >= 1) {
				return (String) values[0];
			}
		}

		// Fallback
		return geneFeature.getName();
	}

	/**
	 * Checks gene_name before gene, which is the reverse of the order in the gene-ID lists;
	 * returns null when neither is present.
	 */
	public static String getGeneName(final Feature transcriptFeature) {
		if (transcriptFeature.getAnnotation(ENSEMBL_GENE_NAME_ANNOTATION_KEY).length > 0) {
			return (String) transcriptFeature.getFirstAnnotation(ENSEMBL_GENE_NAME_ANNOTATION_KEY);
		}
		if (transcriptFeature.getAnnotation(REFSEQ_GENE_NAME_ANNOTATION_KEY).length > 0) {
			return (String) transcriptFeature.getFirstAnnotation(REFSEQ_GENE_NAME_ANNOTATION_KEY);
		}
		return null;
	}

	public static String getTranscriptId(final Feature transcriptFeature) {
		String value = getAnnotationValueOrName(transcriptFeature, MRNA_ID_ANNOTATION_KEYS);
		// An empty result, for example from an empty feature name, is reported as null.
		return (value == null) || value.isEmpty() ? null : value;
	}

	public static String getTranscriptName(final Feature transcriptFeature) {
		// The type is decided by the ID keys alone: a feature with ID counts as REFSEQ even if it
		// also has transcript_id.
		ReferenceType referenceType = ReferenceType.ofMRnaFeature(transcriptFeature);
		if (referenceType.equals(ReferenceType.REFSEQ)) {
			if (transcriptFeature.getFirstAnnotation(REFSEQ_MRNA_NAME_ANNOTATION_KEY) != null) {
				return (String) transcriptFeature.getFirstAnnotation(REFSEQ_MRNA_NAME_ANNOTATION_KEY);
			} else {
				return getTranscriptId(transcriptFeature);
			}
		} else if (referenceType.equals(ReferenceType.ENSEMBL)){
			if (transcriptFeature.getFirstAnnotation(REFSEQ_MRNA_NAME_ANNOTATION_KEY) != null) {
				return (String) transcriptFeature.getFirstAnnotation(ENSEMBL_MRNA_NAME_ANNOTATION_KEY);
			} else {
				return getTranscriptId(transcriptFeature);
			}
		} else {
			// For UNKNOWN features neither ID nor transcript_id is present, so the name is the
			// only source, and an empty name gives null.
			if (transcriptFeature.getName().length() > 0) {
				return transcriptFeature.getName();
			} else {
				return null;
			}
		}
	}

	/**
	 * Tries Parent, then transcript_id, then a non-empty name, and returns null when all three are
	 * absent or empty.
	 */
	public static String getTranscriptChildId(Feature cdsFeature) {
		if (cdsFeature.getFirstAnnotation(REFSEQ_CDS_PARENT_ID_ANNOTATION_KEY) != null) {
			return (String) cdsFeature.getFirstAnnotation(REFSEQ_CDS_PARENT_ID_ANNOTATION_KEY);
		} else if (cdsFeature.getFirstAnnotation(ENSEMBL_CDS_PARENT_ID_ANNOTATION_KEY) != null) {
			return (String) cdsFeature.getFirstAnnotation(ENSEMBL_CDS_PARENT_ID_ANNOTATION_KEY);
		} else if (cdsFeature.getName().length() > 0 ) {
			return cdsFeature.getName();
		}
		return null;
	}

	public enum ReferenceType {
		ENSEMBL,
		REFSEQ,
		UNKNOWN;

		/**
		 * Samples only the first feature of the first chromosome that has one, and applies the
		 * mRNA or CDS rule according to the track type. An empty track, or any other track type,
		 * gives UNKNOWN.
		 */
		public static ReferenceType of(FeatureTrack track) {
			for (final Chromosome c : track.getGenome().getChromosomes()) {
				TrackCursor<Feature> cursor = track.getTracklet(c).getCursor();
				if (cursor.hasNext()) {
					Feature next = cursor.next().get();
					TrackType<Feature> trackType = track.getTrackType();
					if (FeatureTrackType.MRNA.equalName(trackType) || FeatureTrackType.MRNA_LIKE.equalName(trackType)) {
						return ofMRnaFeature(next);
					} else if (FeatureTrackType.CDS.equalName(trackType)) {
						return ofCdsFeature(next);
					}
				}
			}
			return UNKNOWN;
		}

		/**
		 * ID is tested before transcript_id, so REFSEQ wins when both are present.
		 */
		private static ReferenceType ofMRnaFeature(Feature feature) {
			if (feature.getFirstAnnotation(REFSEQ_MRNA_ID_ANNOTATION_KEY) != null) {
				return REFSEQ;
			} else if (feature.getFirstAnnotation(ENSEMBL_MRNA_ID_ANNOTATION_KEY) != null) {
				return ENSEMBL;
			} else {
				return UNKNOWN;
			}
		}

		/**
		 * Parent is tested before transcript_id, so REFSEQ wins when both are present.
		 */
		private static ReferenceType ofCdsFeature(Feature feature) {
			if (feature.getFirstAnnotation(REFSEQ_CDS_PARENT_ID_ANNOTATION_KEY) != null) {
				return REFSEQ;
			} else if (feature.getFirstAnnotation(ENSEMBL_CDS_PARENT_ID_ANNOTATION_KEY) != null) {
				return ENSEMBL;
			} else {
				return UNKNOWN;
			}
		}
	}

}
