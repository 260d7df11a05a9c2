/*
 * Scores pairs of positions with a two-dimensional frequency table. The probability for positions
 * a and b is the sum over state pairs i, j of frequency[i][j] times the distribution weight at a
 * for i and at b for j, scaled by the multiplier. Scoring and counting need a
 * DistributionDataObject, and labelling needs a PosteriorDataObject. Training runs expMaxClear,
 * then expMaxAdd for each weighted pair, then expMaxUpdate, which rewrites frequency from the
 * normalised counts. A single int position stands for the pair pos, pos + 1.
 */
package com.zalvevio.api.clc.algorithms.newhmm.probabilityprovider;

import com.zalvevio.api.clc.algorithms.newhmm.dataobject.DistributionDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.dataobject.GraphDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.dataobject.PosteriorDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.dataobject.SequentialDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.expmax.PositionExpectationMaximizer;
import com.zalvevio.api.clc.algorithms.newhmm.models.DoubleFrequencyModel;

import java.util.Arrays;

public class DoublePositionProbabilityProvider extends AbstractProbabilityProvider implements
		PositionExpectationMaximizer {
	protected double[][] frequency;

	protected transient double[][] expMaxCounts;

	/**
	 * Cache indexed by the two positions, where NaN means no value; it is built only when saveProb
	 * is true at setDataObject.
	 */
	private transient double[][] probabilities = null;
	protected transient boolean saveProb = false;

	public DoublePositionProbabilityProvider(DoubleFrequencyModel model) {
		super(model);
		this.frequency = model.getFrequency();
		expMaxCounts = model.getExpMaxCounts();
	}

	public void setDataObject(SequentialDataObject dataObject) {
		super.setDataObject(dataObject);
		if (saveProb) {
			probabilities = new double[dataObject.getLength()][dataObject
					.getLength()];
			for (int i = 0; i < probabilities.length; i++) {
				Arrays.fill(probabilities[i], Double.NaN);
			}
		}
	}

	public double calculateProbability(int pos) {
		return calculateProbability(new int[] { pos, pos + 1 });
	}

	public double calculateProbability(int[] pos) {
		double result = 0;
		// A cached value is taken as it is, and the multiplier is still applied below.
		if (saveProb && !Double.isNaN(probabilities[pos[0]][pos[1]])) {
			result = probabilities[pos[0]][pos[1]];
		} else {
			double[] d1 = ((DistributionDataObject) dataObject)
					.getDistribution(pos[0]);
			double[] d2 = ((DistributionDataObject) dataObject)
					.getDistribution(pos[1]);
			for (int i = 0; i < frequency.length; i++) {
				for (int j = 0; j < frequency[i].length; j++) {
					result += frequency[i][j] * d1[i] * d2[j];
				}
			}
		}
		return result * multiplier;
	}

	public double[][] getFrequency() {
		return frequency;
	}

	public int getLength() {
		return 2;
	}

	@Override
	public double getZeroLengthProbability(int pos) {
		double result = 0;
		// Uses the same map vector for both states of the pair and applies no multiplier. A data
		// object that is not a GraphDataObject, or a null vector, gives 0.
		double[] d = dataObject instanceof GraphDataObject
				? ((GraphDataObject) dataObject).getMapArray(pos) : null;
		if (d != null) {
			for (int i = 0; i < frequency.length; i++) {
				for (int j = 0; j < frequency[i].length; j++) {
					result += frequency[i][j] * d[i] * d[j];
				}
			}
		}
		return result;
	}

	public void expMaxClear() {
		for (int i = 0; i < expMaxCounts.length; i++) {
			Arrays.fill(expMaxCounts[i], 0.);
		}
	}

	public void expMaxAdd(int pos, double weight) {
		double[][] posterior = getPosterior(pos);
		for (int i = 0; i < frequency.length; i++) {
			for (int j = 0; j < frequency[i].length; j++) {
				expMaxCounts[i][j] += weight * posterior[i][j];
			}
		}
	}

	public void expMaxAdd(int[] pos, double weight) {
        double[][] posterior = getPosterior(pos);
        for (int i = 0; i < frequency.length; i++) {
            for (int j = 0; j < frequency[i].length; j++) {
                expMaxCounts[i][j] += weight * posterior[i][j];
            }
        }

    }

	protected double[][] getPosterior(int pos) {
		return getPosterior(new int[] { pos, pos + 1 });
	}

	protected double[][] getPosterior(int[] pos) {
		double[] d1 = ((DistributionDataObject) dataObject)
				.getDistribution(pos[0]);
		double[] d2 = ((DistributionDataObject) dataObject)
				.getDistribution(pos[1]);
		// For example, frequency all 0.25 with d1 {1, 0} and d2 {0.5, 0.5} gives terms 0.125 and
		// 0.125, a sum of 0.25, and posterior 0.5 in cells [0][0] and [0][1].
		double[][] result = new double[d1.length][d2.length];
		double sum = 0;
		for (int i = 0; i < frequency.length; i++) {
			for (int j = 0; j < frequency[i].length; j++) {
				sum += frequency[i][j] * d1[i] * d2[j];
			}
		}
		// A zero total returns an all-zero matrix instead of dividing by zero, so such a pair adds
		// nothing to the counts.
		if (sum == 0) {
			return result;
		}
		for (int i = 0; i < frequency.length; i++) {
			for (int j = 0; j < frequency[i].length; j++) {
				result[i][j] = (frequency[i][j] * d1[i] * d2[j]) / sum;
			}
		}
		return result;
	}

	public void expMaxUpdate() {
		// Normalize
		double sum = 0;
		for (int i = 0; i < expMaxCounts.length; i++) {
			for (int j = 0; j < expMaxCounts[i].length; j++) {
				sum += expMaxCounts[i][j];
			}
		}
		// With no counts, the old frequencies are kept. For example, counts {{2,1},{1,0}} sum to 4
		// and become {{0.5,0.25},{0.25,0}}.
		if (sum == 0) {
			return;
		}
		for (int i = 0; i < expMaxCounts.length; i++) {
			for (int j = 0; j < expMaxCounts[i].length; j++) {
				frequency[i][j] = expMaxCounts[i][j] / sum;
			}
		}
		// Cached probabilities depend on frequency, so they are reset to NaN after it changes.
		if (saveProb) {
			for (int i = 0; i < probabilities.length; i++) {
				Arrays.fill(probabilities[i], Double.NaN);
			}
		}
	}

	public void addPosteriorLabeling(int pos, double weight) {
		addPosteriorLabeling(new int[] { pos, pos + 1 }, weight);
	}

	public void addPosteriorLabeling(int[] pos, double weight) {
		double[][] posterior = getPosterior(pos);
		// Row sums of the weighted posterior give the distribution at the first position, and
		// column sums give the one at the second.
		double[] d1 = new double[posterior.length];
		double[] d2 = new double[posterior.length];
		for (int i = 0; i < frequency.length; i++) {
			for (int j = 0; j < frequency[i].length; j++) {
				d1[i] += posterior[i][j] * weight;
				d2[j] += posterior[i][j] * weight;
			}
		}
		((PosteriorDataObject) dataObject).addPosterior(pos[0], d1);
		((PosteriorDataObject) dataObject).addPosterior(pos[1], d2);
	}
}
