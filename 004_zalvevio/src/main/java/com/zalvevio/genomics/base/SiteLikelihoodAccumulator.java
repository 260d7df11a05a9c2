/*
 * Computes, for one site, a posterior over the model's site types: initLogLikelihoods seeds each
 * entry with the log of the type's prior, accumulate adds each type's getNll value for every
 * non-conflicting pass-0 position, and normalizeAndCount turns the totals into probabilities and
 * adds them to the site types as counts.
 */
package com.zalvevio.genomics.base;

import com.zalvevio.api.genomics.base.algo.variation.iterator.PositionInfo;
import com.zalvevio.api.genomics.base.algo.variation.probabilistic.ErrorContext;
import com.zalvevio.api.genomics.base.algo.variation.probabilistic.SiteModel;
import com.zalvevio.api.genomics.base.algo.variation.probabilistic.SiteType;
import com.zalvevio.api.genomics.base.algo.variation.probabilistic.SnpModel;

public class SiteLikelihoodAccumulator {
	private SnpModel model;
	/**
	 * After normalizeAndCount this array holds normalized probabilities rather than logs.
	 */
	public double[] logLikelihoods;
	public double[] posteriors;
	public double total;

	public SiteLikelihoodAccumulator(SnpModel model2) {
		model = model2;
		logLikelihoods = new double[model.siteTypes.size()];
	}

	public void initLogLikelihoods() {
		for (int i=0; i<logLikelihoods.length; i++) {
			logLikelihoods[i] = Math.log(model.siteTypes.get(i).getProb());
		}
	}

	public void accumulate(PositionInfo pi, int alleleIndex) {
		if (pi.isConflict()) {
			return;
		}
		
		if (alleleIndex == 0) {
			int i = 0;
			SiteModel[] models = siteModels(model.context, pi);
			for (SiteType ty : model.siteTypes) {
				logLikelihoods[i] += ty.getNll(models, pi);
				i++;
			}
		}
		
	}

	/**
	 * The error models of the four read-oriented bases in slots 0 to 3, and of the gap in slot 4.
	 */
	public static SiteModel[] siteModels(ErrorContext context, PositionInfo pi) {
		SiteModel[] models = new SiteModel[5];
		for (byte i = 0; i < 4; i++) {
			models[i] = context.getModel(pi, pi.getReadOrientedSymbol(i));
		}
		models[4] = context.getModel(pi, (byte) -1);
		return models;
	}

	public void normalizeAndCount(int alleleIndex) {
		if (alleleIndex == 0) {
			double max = 0;
			
			// The first entry seeds the maximum so all-negative values work; subtracting it before
			// exp keeps the largest term at 1, e.g. -1000 and -1001 give 1 and 0.368, normalized
			// to 0.731 and 0.269.
			for (int i=0; i<logLikelihoods.length; i++) {
				if (i == 0 || max < logLikelihoods[i]) {
					max = logLikelihoods[i];
				}
			}
			posteriors = new double[logLikelihoods.length];
			total = 0;
			for (int i=0; i<logLikelihoods.length; i++) {
				posteriors[i] = Math.exp(logLikelihoods[i]-max);
				total += posteriors[i];
			}
			for (int i=0; i<logLikelihoods.length; i++) {
				logLikelihoods[i] = posteriors[i]/total;
			}
			int index = 0;
			for (SiteType type : model.siteTypes) {
				type.addCount(logLikelihoods[index]);
				index++;
			}
		}
	}
}
