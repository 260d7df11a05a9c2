package com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.qualityscores.QualityScores;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster;

/**
 *
 * Tools for handling TraceData.
 *
 */
public final class TraceDataTools {

	/**
	 *
	 * This class should not be instantiated.
	 */
	private TraceDataTools() {}

	private static final String TRACE_DATA_ANNOTATION_KEY = "nu_trace";

	/**
	 * Annotation key for quality scores on a sequence.
	 */
	private static final String QUALITY_SCORES_ANNOTATION_KEY = "qualityscores";

	/**
	 * Check if a key is equal to the key for Trace Data Annotation Key
	 */
	public static boolean isTraceDataAnnotationKey(String key) {
		return TRACE_DATA_ANNOTATION_KEY.equals(key);
	}

	/**
	 *
	 * Check if a key is equal to the key for a quality scores annotation.
	 */
	public static boolean isQualityScoresAnnotationKey(String key) {
		return QUALITY_SCORES_ANNOTATION_KEY.equals(key);
	}

	/**
	 *
	 * Does a BasicSequence have valid TraceData attached?
	 *
	 * @return True if the trace data can be accessed and the information set is valid, false otherwise.
	 */
	public static boolean hasTraceData(BasicSequence basicSequence) {
		return getTraceData(basicSequence) != null;
	}

	/**
	 *
	 * Retrieve the TraceData on a BasicSequence, if the TraceData information set is valid.
	 *
	 * @return A TraceData instance for the BasicSequence, or null if no valid instance can be found.
	 */
	public static TraceData getTraceData(BasicSequence basicSequence) {
		// The annotation must be present and non-null, and it must also pass checkValidity for
		// this sequence. Otherwise callers get null.
		if (!basicSequence.hasAnnotation(TRACE_DATA_ANNOTATION_KEY)) {
			return null;
		}

		final TraceData td = (TraceData)basicSequence.getAnnotations().get(TRACE_DATA_ANNOTATION_KEY);
		if (td == null) {
			return null;
		}

		if(!td.checkValidity(basicSequence)){
			return null;
		}

		return td;
	}

	/**
	 *
	 * Add a TraceData to a BasicSequence.
	 *
	 * @param basicSequence BasicSequence.
	 * @param traceData TraceData for the BasicSequence.
	 * @throws IllegalArgumentException If the TraceData is invalid for the BasicSequence.
	 */
	public static void addTraceData(BasicSequence basicSequence, TraceData traceData) {
		// Validity is checked before attaching, so getTraceData on the same sequence afterwards
		// finds it valid.
		if (!traceData.checkValidity(basicSequence)) {
			throw new IllegalArgumentException("Invalid trace data for sequence " + basicSequence);
		}

		basicSequence.addAnnotation(TRACE_DATA_ANNOTATION_KEY, traceData);
	}

	/**
	 *
	 * Create a TraceData instance for a sequence concatenated from two other sequence.
	 *
	 * If neither of the sequences have TraceData, null is returned.
	 *
	 * @param left The left sequence/sequence A.
	 * @param right The right sequence/sequence B.
	 *
	 * @result TraceData that is valid for the concatenation of left and right.
	 * Sequence in the TraceData is of length lenght(left) + length(right).
	 */
	public static TraceData createTraceDataForConcatenation(BasicSequence left, BasicSequence right) {
		final TraceData tdLeft = getTraceData(left);
		final TraceData tdRight = getTraceData(right);

		if (tdLeft == null && tdRight == null) {
			return null; // No data for either.
		}

		final int leftLength = left.getLength();
		final int rightLength = right.getLength();

		// A side without trace data gets one sample per base. Those samples stay zero, and peak i
		// sits at sample i.
		final int samplesLeft = tdLeft == null ? leftLength : tdLeft.getNrOfSamples();
		final int samplesRight = tdRight == null ? rightLength : tdRight.getNrOfSamples();

		final short[][] lanes = new short[4][samplesLeft + samplesRight];
		final int[] peaks = new int[leftLength + rightLength];

		for (int lane = 0; lane < 4; lane++) {
			// left
			if (tdLeft != null) {
				for (int sample = 0; sample < samplesLeft; sample++) {
					// A reversed source is read from the mirrored sample index. The new lanes are
					// therefore always in forward order.
					final int sampleFixed = tdLeft.isReverse() ? samplesLeft - sample - 1 : sample;
					// A complemented source takes lane 3 - lane, so the result needs no complement
					// flag.
					final int laneFixed = tdLeft.isComplemented() ? 4 - lane - 1 : lane;
					lanes[lane][sample] = (short)tdLeft.getSample(sampleFixed, laneFixed);
				}
			}

			// right
			if (tdRight != null) {
				for (int sample = 0; sample < samplesRight; sample++) {
					final int sampleFixed = tdRight.isReverse() ? samplesRight - sample - 1 : sample;
					final int laneFixed = tdRight.isComplemented() ? 4 - lane - 1 : lane;
					lanes[lane][samplesLeft + sample] = (short)tdRight.getSample(sampleFixed, laneFixed);
				}
			}
		}

		for (int i = 0; i < leftLength; i++) {
			// For a reversed source, position i takes the peak of the mirrored position, and that
			// peak is mirrored within the samples. For example, with 100 samples, a peak of 10
			// becomes 89.
			peaks[i] = tdLeft == null ? i : (tdLeft.isReverse() ? samplesLeft - tdLeft.getPeak(leftLength - i - 1) - 1 : tdLeft.getPeak(i));
		}

		for (int i = 0; i < rightLength; i++) {
			// Right peaks are shifted by the number of left samples, because the right lanes start
			// after them.
			peaks[leftLength + i] = samplesLeft + (tdRight == null ? i : (tdRight.isReverse() ? samplesRight - tdRight.getPeak(rightLength - i - 1) - 1 : tdRight.getPeak(i)));
		}

		// This is where the recipe switches from working on all data, to working on data in the new sequence.
		// We can always do reverse false, complemented false
		return FactoryManager.getInstance().getTraceDataFactory().createTraceData(left.getString() + right.getString(), lanes, peaks, false, false);
	}

	/**
	 * Does a BasicSequence have valid quality scores attached?
	 */
	public static boolean hasQualityScores(BasicSequence basicSequence) {
		return getQualityScores(basicSequence) != null;
	}

	/**
	 *
	 * Retrieve the QualityScores on a BasicSequence, if they are valid.
	 *
	 * @return A QualityScores instance for the BasicSequence, or null if no valid instance can be found.
	 */
	public static QualityScores getQualityScores(BasicSequence basicSequence) {
		final Object o = basicSequence.getAnnotation(QUALITY_SCORES_ANNOTATION_KEY);

		if (!(o instanceof QualityScores)) {
			return null;
		}

		final QualityScores qs = (QualityScores)o;

		// Scores are valid only with one confidence value per base. A length mismatch is treated
		// as no scores.
		if(qs.getConfidence() != null && qs.getConfidence().length == basicSequence.getLength()){
			return qs;
		}

		return null;
	}

	/**
	 *
	 * Returns the quality at a specific position.
	 *
	 * @return Quality score at position.
	 */
	public static byte getQualityScore(BasicSequence basicSequence, int position) {
		final QualityScores qs = getQualityScores(basicSequence);
		if (qs == null) {
			// Unlike getAllQualityScores, a missing or invalid score set throws here instead of
			// returning null.
			throw new IllegalArgumentException("No quality scores on " + basicSequence);
		}

		final byte[] confidence = qs.getConfidence();

		if (confidence == null) {
			return 0;
		}

		// The position is given in sequence direction. Reversed confidence arrays are read from
		// the end.
		if (qs.isReverse()) {
			return confidence[confidence.length - position - 1];
		}

		return confidence[position];
	}

	/**
	 * @return A copy of all quality scores, accounting for direction.
	 */
	public static byte[] getAllQualityScores(BasicSequence basicSequence) {
		final QualityScores qs = getQualityScores(basicSequence);
		if (qs == null) {
			return null;
		}

		final byte[] confidence = qs.getConfidence();

		if (confidence == null) {
			return null;
		}

		// A copy is returned, so reversing it or a caller's changes never touch the stored
		// annotation.
		final byte[] qsc = confidence.clone();

		if (qs.isReverse()) {
			ArrayTools.reverse(qsc);
		}

		return qsc;
	}

	/**
	 * Adds quality scores to a sequence.
	 *
	 * @param sequence Seqence to add quality scores to.
	 * @param scores Scores for the input. Should be the same length as the sequence.
	 * Direction as in the sequence, not as in the assembly.
	 */
	public static void addQualityScores(BasicSequence sequence, byte[] scores) {
		addQualityScores(sequence, new QualityScores(scores));
	}

	public static void addQualityScores(BasicSequence sequence, QualityScores qscores) {
		sequence.addAnnotation(QUALITY_SCORES_ANNOTATION_KEY, qscores);
	}

	/**
	 *
	 * Remove all traces of trace data.
	 *
	 * @param sequence Trace data will be deleted from this sequence.
	 */
	public static void removeTraceData(BasicSequence sequence) {
		final TraceData td = getTraceData(sequence);
		if (td != null) {
			// Only a valid trace annotation is removed. An attached one that fails checkValidity
			// stays, because getTraceData returns null for it.
			sequence.removeAnnotation(TRACE_DATA_ANNOTATION_KEY);
		}
	}

	/**
	 *
	 * Remove all traces of quality scores.
	 *
	 * @param sequence Quality scores will be deleted from this sequence.
	 */
	public static void removeQualityScores(BasicSequence sequence) {
		final QualityScores qs = getQualityScores(sequence);
		if (qs != null) {
			// As with trace data, scores whose length does not match the sequence are left
			// attached.
			sequence.removeAnnotation(QUALITY_SCORES_ANNOTATION_KEY);
		}
	}

	/**
	 *
	 * Create a QualityScore instance for a sequence concatenated from two other sequence.
	 *
	 * If neither of the sequences have QualityScore, null is returned.
	 *
	 * @param left The left sequence/sequence A.
	 * @param right The right sequence/sequence B.
	 *
	 * @result QualityScores that is valid for the concatenation of left and right.
	 *
	 */
	public static QualityScores createQualityScoresForConcatenation(BasicSequence left, BasicSequence right) {
		QualityScores qs1 = getQualityScores(left);
		QualityScores qs2 = getQualityScores(right);

		if (qs1 == null && qs2 == null) {
			return null; // No data for either.
		}

		if (qs1 == null) {
			// The side without scores is filled with zeros, one per base, so the joined scores
			// span both sequences.
			qs1 = new QualityScores(new byte[left.getLength()]);
		}
		if (qs2 == null) {
			qs2 = new QualityScores(new byte[right.getLength()]);
		}
		return QualityScores.join(qs1, qs2);
	}

	public static boolean hasOnlyTraceData(SequenceCluster cluster) {
		// Anything other than Boolean.TRUE, including a missing annotation, counts as false.
		return Boolean.TRUE.equals(cluster.getAnnotation("assembly_contains_only_qualitydata"));
	}

	/**
	 * Trims the trace data for the given sequence.
	 *
	 * @param sequence The sequence to get/create trace data for.
	 * Length of the sequence should be length of the input number of peaks.
	 *
	 * @return null if no trimming could be done. Otherwise a {@link TraceData} object trimmed to minimum size.
	 */
	public static TraceData trimTraceData(BasicSequence sequence) {

		final TraceData traceData = getTraceData(sequence);
		if (traceData == null) {
			return null;
		}

		final int sequenceLength = sequence.getLength();

		// Create trimmed data
		final int minSampleIndex = traceData.getPeak(0);
		// The sequence must be non-empty. This also assumes the first and last peaks bound all
		// other peaks, so every shifted peak stays inside the new lanes.
		final int maxSampleIndex = traceData.getPeak(sequenceLength - 1);

		final short[][] lanes = new short[4][maxSampleIndex - minSampleIndex + 1];
		for (int lane = 0; lane < 4; lane++) {
			for (int sampleIndex = minSampleIndex; sampleIndex <= maxSampleIndex; sampleIndex++) {
				// Samples are copied by raw index without reversing or complementing. The original
				// reverse and complement flags are therefore kept on the result.
				lanes[lane][sampleIndex - minSampleIndex] = (short)traceData.getSample(sampleIndex, lane);
			}
		}

		final int[] peaks = new int[sequenceLength];
		for (int i = 0; i < sequenceLength; i++) {
			// For example, peaks 5..94 give 90 samples per lane, and the peaks become 0..89.
			peaks[i] = traceData.getPeak(i) - minSampleIndex;
		}

		return FactoryManager.getInstance().getTraceDataFactory().createTraceData(sequence.getString(),
		                                                                          lanes, peaks,
		                                                                          traceData.isReverse(), traceData.isComplemented());
	}

	/**
	 * Calculate the average quality score for the given {@link BasicSequence}
	 * using all quality scores available on the sequence.
	 *
	 * @param basicSequence The {@link BasicSequence} to calculate the average
	 * 	quality score for.
	 *
	 * @return The average quality score for the given {@link BasicSequence}
	 * 	calculated using all available quality scores. Returns Double.NaN if no
	 * 	quality scores have been set on the given {@link BasicSequence}.
	 */
	public static double getAverageQualityScore(BasicSequence basicSequence) {
		final byte[] allQualityScores = TraceDataTools.getAllQualityScores(basicSequence);
		if (allQualityScores == null || allQualityScores.length == 0) {
			return Double.NaN;
		}

		long qualitySum = 0;
		for (byte qualityScore : allQualityScores) {
			// The sum is kept in a long so that long sequences cannot overflow it. For example,
			// scores {20, 30, 40} average 30.0.
			qualitySum += qualityScore;
		}

		return (double) qualitySum / allQualityScores.length;
	}
}
