/*
 * Turns per-read scores into posterior weights over the model's site types for one column. init
 * seeds each type with the log of its prior, and handle adds each type's getNll value for every
 * non-conflicting read in round 0. done rescales and normalises the weights, then pushes the
 * posteriors back into the site types. Because done overwrites the log values, a fresh init is
 * needed for each column.
 */
package com.zalvevio.genomics.base.combinedvariantcaller.filters;

import com.zalvevio.api.genomics.base.algo.variation.iterator.PositionInfo;
import com.zalvevio.api.genomics.base.algo.variation.probabilistic.SiteModel;
import com.zalvevio.api.genomics.base.algo.variation.probabilistic.SiteType;
import com.zalvevio.api.genomics.base.algo.variation.probabilistic.SnpModel;

public class ProbTypeHelper {
    private SnpModel par;
    public double[] typeProbs;
    public double[] typeProbsUncorrected;
    public double total;

    public ProbTypeHelper(SnpModel par) {
        this.par = par;
        typeProbs = new double[par.siteTypes.size()];
    }

    public void init() {
        for (int i = 0; i < typeProbs.length; i++) {
            typeProbs[i] = Math.log(par.siteTypes.get(i).getProb());
        }
    }

    public void handle(PositionInfo info, int round) {
        if (info.isConflict())
            return;
        if (round == 0) {
            // Slots 0 to 3 hold models for the four read-oriented symbols, slot 4 the gap.
            SiteModel[] models = new SiteModel[5];
            for (byte i = 0; i < 4; i++) {
                models[i] = par.context.getModel(info, info.getReadOrientedSymbol(i));
            }
            // last model is for the gap symbol
            models[4] = par.context.getModel(info, (byte) -1);

            int i = 0;
            for (SiteType type : par.siteTypes) {
                typeProbs[i] += type.getNll(models, info);
                i++;
            }
        }
    }

    public void done(int round) {
        if (round == 0) {
            double max = 0;
            for (int j = 0; j < typeProbs.length; j++) {
                if (j == 0 || max < typeProbs[j])
                    max = typeProbs[j];
            }

            // ok, now we should update the type counts
            typeProbsUncorrected = new double[typeProbs.length];
            total = 0;
            for (int j = 0; j < typeProbs.length; j++) {
                // Subtracting the maximum makes the largest weight 1 and keeps exp in range; logs
                // -2 and -3 give 1 and about 0.368, total 1.368, posteriors about 0.731 and 0.269.
                typeProbsUncorrected[j] = Math.exp(typeProbs[j] - max);
                total += typeProbsUncorrected[j];
            }
            for (int j = 0; j < typeProbs.length; j++) {
                typeProbs[j] = typeProbsUncorrected[j] / total;
            }
            int j = 0;
            for (SiteType type : par.siteTypes) {
                type.addCount(typeProbs[j]);
                j++;
            }
        }
    }
}
