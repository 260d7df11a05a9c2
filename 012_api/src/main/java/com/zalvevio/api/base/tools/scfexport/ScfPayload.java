/*
 * Turns a nucleotide sequence, with any trace data and quality scores attached to it, into the raw
 * byte regions of an SCF file: per-lane sample values, peak positions, per-lane base error
 * probabilities and base characters. Each region is computed on demand from the sequence held
 * since construction. Counts come from trace data first, then quality scores, then the plain
 * sequence. Lane-based regions store all values of lane A, then C, G and T.
 */
package com.zalvevio.api.base.tools.scfexport;

import com.zalvevio.api.base.util.iterator.ByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.AmbiguousSymbol;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.Symbol;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceDataReaderTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceDataTools;

import java.util.Iterator;

public class ScfPayload {

	private static final int UBYTE_MAX_VALUE = 255; // 0xFF
	private static final int USHORT_MAX_VALUE = 65535; // 0xFFFF
	private static final String LANES = "ACGT";
	private final NucleotideSequence seq;
	
	public ScfPayload(final NucleotideSequence seq) {
		if (seq ==  null) {
			throw new NullPointerException();
		}
		this.seq = seq;
	}

	public byte[] getProbabilitiesData() {
		// The array is laid out lane by lane: with 10 bases, base 3 called as G lands at 2 * 10 +
		// 3 = 23. Lanes that do not hold the called base stay zero, and the whole array stays zero
		// when there are no quality scores.
		final byte[] bytes = new byte[LANES.length() * getBasesCount()];
		final boolean hasQualityScores = TraceDataTools.hasQualityScores(seq);
		final boolean hasAmbiguities = hasAmbiguities(seq);
		if (hasQualityScores) {
			final int basesCount = getBasesCount();

			if (hasAmbiguities) {
				final Alphabet dnaAlphabet = seq.getAlphabet();
				assert dnaAlphabet.equals(AlphabetTools.getDnaAlphabet());
				final ByteIterator symIterator = seq.getSymbolIterator();

				// The loop stops at whichever runs out first, the base count or the symbols, so it
				// cannot index past the array when the two differ.
				for (int seqIndex = 0; seqIndex < basesCount && symIterator.hasNext(); seqIndex++) {
					final Symbol sym = dnaAlphabet.getSymbol(symIterator.next());
					
					if (sym instanceof AmbiguousSymbol) {
						final AmbiguousSymbol ambiguousSym = (AmbiguousSymbol)sym;
						// All alternatives of an ambiguous symbol get the same byte, which is
						// written into each of their lanes.
						final byte encodedProbability = getEncodedProbablityPerPossibleBase(seqIndex, seq, ambiguousSym); 
						final Iterator<Symbol> possibleSymIter = ambiguousSym.getAlternativeIterator();

						while (possibleSymIter.hasNext()) {
							final int lane = LANES.indexOf((possibleSymIter.next().getCharName()));
							assert 0 <= lane && lane < LANES.length() : lane;
							bytes[lane * basesCount + seqIndex] = encodedProbability;
						}
						
					} else {
						final int lane = LANES.indexOf(sym.getCharName());
						assert 0 <= lane && lane < LANES.length() : lane;
						bytes[lane * basesCount + seqIndex] = getEncodedProbability(seqIndex, seq);
					}
				}
				
			} else { // No ambiguities
			
				final char[] bases = seq.getString().toCharArray();
				for (int i = 0; i < basesCount; i++) {
					// The character's position in ACGT picks its lane.
					final int lane = LANES.indexOf(bases[i]);
					bytes[lane * basesCount + i] = getEncodedProbability(i, seq);
				}

			}
		}
		return bytes;
	}

	private static byte getEncodedProbablityPerPossibleBase(final int seqIndex, final NucleotideSequence seq,
			final AmbiguousSymbol ambiguousSym) {
		final int possibilityCount = ambiguousSym.getAlternativeCount();
		final double totalErrorProbability = getRawErrorProbability(seqIndex, seq);
		// The chance of being right is spread evenly over the alternatives. With error 0.01 and
		// two alternatives, each gets 0.495, so its error is 0.505 and it encodes as round(2.97) =
		// 3.
		final double correctnessProbabilityPerPossibleBase = (1.0 - totalErrorProbability) / possibilityCount;
		final byte encodedProbability = encodeErrorProbability(1.0 - correctnessProbabilityPerPossibleBase);
		return encodedProbability;
	}

	private static byte getEncodedProbability(final int position, final NucleotideSequence seq) {
		final double probabilityOfError = getRawErrorProbability(position, seq);
		return encodeErrorProbability(probabilityOfError);
	}

	private static double getRawErrorProbability(final int position, final NucleotideSequence seq) {
		// Quality 0 is used when no scores are present.
		int quality = 0;
		if (TraceDataTools.hasQualityScores(seq)) {
			quality = TraceDataTools.getQualityScore(seq, position);
		}

		final double probabilityOfError = TraceDataReaderTools.toProbability(quality);
		assert encodeErrorProbability(probabilityOfError) == quality; // Round-trip
		return probabilityOfError;
	}

	private static boolean hasAmbiguities(final NucleotideSequence seq) {
		final ByteIterator iter = seq.getSymbolIterator();
		while (iter.hasNext()) {
			// Symbol indices 0 to 3 are treated as plain bases; any higher index marks an
			// ambiguity.
			if (iter.next() > 3) {
				return true;
			}
		}
		return false;
	}

	public int getSampleCount() {
		if (TraceDataTools.hasTraceData(seq)) {
			return TraceDataTools.getTraceData(seq).getNrOfSamples();
		} else {
			return 0;
		}
	}

	public int getBasesCount() {
		// Trace data takes precedence over quality scores, and both take precedence over the
		// sequence length.
		if (TraceDataTools.hasTraceData(seq)) {
			return TraceDataTools.getTraceData(seq).getNrOfBases();
		} else if (TraceDataTools.hasQualityScores(seq)) {
			return TraceDataTools.getQualityScores(seq).getNrOfBases();
		} else {
			return seq.getLength();
		}
	}

	public byte[] getSamplesData() {
		final int[] lanes = new int[] { 0, 1, 2, 3 };
		final int samplesPerLane = getSampleCount();
		final int[] samples = new int[samplesPerLane * lanes.length];

		// Each lane is stored as the second differences of its samples, lane after lane.
		for (final int lane : lanes) {
			final int laneOffset = lane * samplesPerLane;
			final int[] laneDeltaDeltas = getLaneSamplesAsDeltaDeltas(lane);
			for (int i = 0; i < samplesPerLane; i++) {
				samples[laneOffset + i] = laneDeltaDeltas[i];
			}
		}
		
		// The width chosen here follows getSampleSize, the same value the header records as its
		// sample size.
		switch (getSampleSize()) {
		case 1:
			return ByteTools.castToBytes(samples);
		case 2:
			return ByteTools.getBytes(ByteTools.castToShorts(samples));
		case 4:
			return ByteTools.getBytes(samples);
		default:
			// Reached when there is no trace data, in which case the sample count is also zero.
			return new byte[0];
		}
	}

	public int getSampleSize() {
		if (!TraceDataTools.hasTraceData(seq)) {
			return 0;
		}
		final int max = TraceDataTools.getTraceData(seq).getMaxSample();

		// The width is chosen from the largest raw sample; a maximum of 300 needs 2 bytes. Because
		// the comparisons are strict, a maximum of exactly 255 gets 2 bytes and 65535 gets 4.
		if (max < UBYTE_MAX_VALUE ) {
			return 1;
		} else if (max < USHORT_MAX_VALUE) {
			return 2;
		} else {
			return 4;
		}
	}

	private int[] getLaneSamplesAsDeltaDeltas(final int lane) {
		final int[] samples = getLaneSamples(lane);
		final int[] deltas = getDeltas(samples);
		// Example: samples {1,5,7} give deltas {1,4,2} and then {1,3,-2}.
		return getDeltas(deltas);
	}

	private int[] getLaneSamples(final int lane) {
		final int sampleCount = getSampleCount();
		final int[] samples = new int[sampleCount];
		for (int i = 0; i < sampleCount; i++) {
			samples[i] = getSample(i, lane);
		}
		return samples;
	}

	private int getSample(final int sample, final int lane) {
		return TraceDataTools.getTraceData(seq).getSample(sample, lane);
	}

	public byte[] getPeaksData() {
		if (!TraceDataTools.hasTraceData(seq)) {
			// Without trace data, one zero int per base keeps this region sized to the base count.
			return ByteTools.getBytes(new int[getBasesCount()]);
		}
		
		final int[] peaks = new int[getBasesCount()];
		for (int i = 0; i < peaks.length; i++) {
			peaks[i] = TraceDataTools.getTraceData(seq).getPeak(i);
		}
		
		return ByteTools.getBytes(peaks);
	}

	public byte[] getBasesData() {
		char[] chars = new char[0];
		if (TraceDataTools.hasTraceData(seq)) {
			chars = TraceDataTools.getTraceData(seq).getSequence().toCharArray();
		} else {
			chars = seq.getString().toCharArray();
		}
		final byte[] bytes = new byte[chars.length];
		for (int i = 0; i < chars.length; i++) {
			// The cast keeps only the low 8 bits of each char.
			bytes[i] = (byte)chars[i];
		}
		return bytes;
	}

	/**
	 * Encodes an error probability into a byte using phred quality
	 * values. The valid range of probabilities is [0.0;1.0].
	 * The phred value is rounded to the nearest integer, capped at 64
	 * and cast to byte.
	 * 
	 * @param errorProbability the error probability to convert to a byte.
	 * @return byte resulting from phred quality transformation
	 */
	public static byte encodeErrorProbability(final double errorProbability) {
		// Example: 0.001 gives 30. 0.0 gives infinity, which Math.round turns into Long.MAX_VALUE
		// and the cap reduces to 64. 1.0 gives 0.
		final double encoded = -10.0 * Math.log10(errorProbability);
		final long rounded = Math.round(encoded);
	    final int clamped = (int) Math.min(rounded, 64L);
	    final byte[] bytes = ByteTools.getBytes(clamped);
		return bytes[3];
	}

    /**
	 * Takes a list and returns sequence of deltas: given {1,5,7}
	 * returns {1,4,2}.
	 * 
	 * @param ints list of ints to turn into deltas
	 * @return ints as deltas
	 */
	public static int[] getDeltas(final int[] ints) {
		if(ints.length == 0) {
			return new int[0];
		}
		final int[] deltas = new int[ints.length];
		// The first value is kept as is, so running sums rebuild the input.
		deltas[0] = ints[0];
		for (int i = 1; i < ints.length; i++) {
			deltas[i] = ints[i] - ints[i-1];
		}
		return deltas;
	}

}
