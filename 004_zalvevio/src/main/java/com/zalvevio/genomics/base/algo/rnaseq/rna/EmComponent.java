/*
 * Estimates the relative abundances of one group of transcripts that share reads, using
 * expectation-maximization. The constructor takes each distinct set of transcript ids with its
 * read count and builds the union of those ids. It remaps every set to positions in that union,
 * then starts with equal abundances and equal weights within each set. Each runEmStep call splits
 * every set's count over its transcripts by the current weights, scales by length, normalizes, and
 * recomputes the weights from the new abundances. The largest relative change it returns lets a
 * caller decide when to stop.
 */
package com.zalvevio.genomics.base.algo.rnaseq.rna;

import com.zalvevio.api.base.util.ArrayTools;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * An EmComponent represents a cluster (which is a set of subclusters) represented by the object holding a reference to the data.
 * 
 *
 */
class EmComponent {
	
	/**
	 * Maps a raw transcript id to its position in transcripts; it is only read while the
	 * constructor remaps componentIndices.
	 */
	private final Map<Integer, Integer> indexOf;
	private final int[] transcripts;
	/**
	 * Row i lists positions into transcripts and abundances for read set i, and runs parallel to
	 * counts[i] and weights[i].
	 */
	private final int[][] componentIndices;
	private final int[] counts;
	/**
	 * weights[i][j] is the share of counts[i] given to transcript position componentIndices[i][j];
	 * each row sums to 1.
	 */
	private final double[][] weights;
	private final double[] abundances;
	private final double[] transcriptLengths;
	private final int totalCount;

	EmComponent(Map<SparseIntSet,Integer> matchCounts, int[] lengths) {
		int acc = 0;
		this.counts = new int[matchCounts.size()];
		this.weights = new double[counts.length][];
		this.componentIndices = new int[counts.length][];
		// find number of transcripts
		int size = 0;
		final SparseIntSet allTranscripts = new SparseIntSet();
		for(Map.Entry<SparseIntSet,Integer> entry : matchCounts.entrySet()) {
			SparseIntSet key = entry.getKey();
			assert !key.isEmpty();
			allTranscripts.addAll(key);
			Integer value = entry.getValue();
			counts[size] = value;
			componentIndices[size] = key.toArray();
			acc += value;
			// Each transcript in a set starts with an equal share; a set of 4 gets 0.25 each.
			weights[size] = ArrayTools.createFilled(key.size(), 1.0/key.size());
			++size;
		}
		
		this.transcripts = allTranscripts.toArray();
		this.transcriptLengths = new double[transcripts.length];
		this.abundances = new double[transcripts.length];
		
		for (int i = 0; i < transcripts.length; i++) {
			int nodeI = transcripts[i];
			// lengths is indexed by raw transcript id, so it must cover the largest id in any set.
			int length = lengths[nodeI];
			this.transcriptLengths[i] = length;
		}
		
		// create quickly accessible map
		indexOf = new HashMap<Integer, Integer>();
		for (int i = 0; i < transcripts.length; i++) {
			int t = transcripts[i];
			indexOf.put(t, i);
		}
		
		this.totalCount = acc;
		// fix intermediate reference based on index of transcript
		for (int i = 0; i < componentIndices.length; i++) {
			for (int j = 0; j < componentIndices[i].length; j++) {
				int t = componentIndices[i][j];
				componentIndices[i][j] = indexOf.get(t);
			}
		}
		
		Arrays.fill(abundances, 1.0/abundances.length);
	}

	double runEmStep() {
		double maxChange = 0;
		
		double[] estimatedCounts = new double[abundances.length];

		// get counts of each transcript
		for (int i = 0; i < counts.length; i++) {
			for (int j = 0; j < componentIndices[i].length; j++) {
				// This is the expectation step: each set's read count is spread over its
				// transcripts by the current weights.
				estimatedCounts[componentIndices[i][j]] += weights[i][j] * counts[i];
			}
		}
		
		// calculate new abundance
		double[] newAbundance = new double[abundances.length];
		double totalUnnormalized = 0;
		for (int i = 0; i < abundances.length; i++) {
			// Dividing by length normalizes for transcript size; for example, 30 reads, a total of
			// 100 and length 1500 give 0.0002 before normalization.
			double val = estimatedCounts[i]/(totalCount* transcriptLengths[i]);
			newAbundance[i] = val;
			totalUnnormalized += val;
		}

		// normalize new abundance
		for (int i = 0; i < newAbundance.length; i++) {
			newAbundance[i] /= totalUnnormalized;
			// Abundances below 1e-7 are left out of the relative change so that near-zero values
			// cannot dominate it; a move from 0.2 to 0.25 counts as 0.25.
			if(abundances[i]>=1.0E-7) {
				maxChange = Math.max(Math.abs(abundances[i] - newAbundance[i])/abundances[i], maxChange);
			}
			abundances[i] = newAbundance[i];
		}
		
		// recalc weights
		for (int i = 0; i < counts.length; i++) {
			// This is the maximization step: each set's weights become its transcripts' abundances
			// rescaled to sum to 1.
			double[] ws = Arrays.stream(componentIndices[i]).mapToDouble(t -> abundances[t]).toArray();
			double sum = Arrays.stream(ws).sum();
			double[] unnormalized = Arrays.stream(ws).map(v -> v/sum).toArray();
			weights[i] = unnormalized; 
		}

		
		return maxChange;
	}

	public int[] getTranscripts() {
		return Arrays.copyOf(transcripts, transcripts.length);
	}

	public double[] getAbundances() {
		return Arrays.copyOf(abundances,abundances.length);
	}

	public int getTotalCount() {
		return totalCount;
	}

}
