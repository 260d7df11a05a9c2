/*
 * Chooses housekeeping genes and turns their counts into per-sample log offsets for RNA-seq
 * normalization. computeOffset keeps only the genes whose names are in the configured set and
 * transposes their counts into a matrix with one row per gene. It then keeps all of them or, in
 * ONLY_MOST_STABLE mode, asks findHousekeepingGenes for a stable subset. That search ranks genes
 * with computeGeneStability, which averages standardDeviationOfFoldExpressionDifference over each
 * gene's partners, then grows the set from the most stable gene while the normalization factors
 * keep shifting. The chosen names are stored in a field that getUsedHKG returns, so the getter
 * reflects only the latest computeOffset call.
 */
package com.zalvevio.base.algo.rnaseq;

import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.MathArrayTools;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.algo.parameter.StatisticalAnalysisForRnaParameters;
import com.zalvevio.api.clc.math.stats.glm.TagSpecificInfoContainer;
import com.zalvevio.api.clc.math.stats.normalization.NormalizationStrategy;
import com.zalvevio.api.clc.math.stats.normalization.NormalizationStrategyTools;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.math3.stat.descriptive.moment.StandardDeviation;

public final class GeNormNormalizer implements NormalizationStrategy {

    /**
     * Largest pairwise variation between factors from successive gene sets at which the search
     * stops adding genes.
     */
    static final double DEFAULT_THRESHOLD = 0.15;
    static final int DEFAULT_MAXIMUM = 9;
    static final int DEFAULT_MINIMUM = 3;

    private final Set<String> housekeepingGenes;
    private final StatisticalAnalysisForRnaParameters.HouseKeepingGenesSelection mode;
    private final Consumer<String> statusLogger;
    /**
     * Null until computeOffset runs, and replaced on each call.
     */
    private String[] hkgNames;

    public String[] getUsedHKG() {
        return hkgNames;
    }

    public GeNormNormalizer(Set<String> housekeepingGenes, StatisticalAnalysisForRnaParameters.HouseKeepingGenesSelection houseKeepingGenesSelection, Consumer<String> statusLogger) {
        Null.check(housekeepingGenes);
        // An unmodifiable view, used only for name lookups in computeOffset.
        this.housekeepingGenes = Collections.unmodifiableSet(housekeepingGenes);
        this.mode = houseKeepingGenesSelection;
        this.statusLogger = statusLogger;
    }

    /**
     * This returns the standard deviation of the logarithm of the fold expression difference between geneA and geneB, over all samples
     * (samples are assumed to be observed in the same order in both arguments).
     * <pre>
     *     d_i = (log(geneA_i) - log(geneB_i)) / log 2
     * </pre>
     * @param geneA expression profile of gene A
     * @param geneB expression profile of gene B
     * @return standard deviation of the log2 fold difference in expression
     */
    static double standardDeviationOfFoldExpressionDifference(double[] geneA, double[] geneB) {
        Null.check(new Object[]{geneA, geneB});
        if (geneA.length != geneB.length) {
            throw new IllegalArgumentException("Arguments must have equal length " + geneA.length + " != " + geneB.length);
        }
        // Dividing natural logs by ln 2 gives log base 2, so a value of 1 means a twofold
        // difference.
        double log2factor = Math.log(2);
        double[] foldExpressionDifference = new double[geneA.length];
        for (int i = 0; i < geneA.length; i++) {
            // Only negative values are rejected here, so zero passes this check.
            if (geneA[i] < 0 || geneB[i] < 0) {
                throw new IllegalArgumentException("gene expressions must be positive, found expression value " + Math.min(geneA[i], geneB[i]));
            }
            foldExpressionDifference[i] = (Math.log(geneA[i]) - Math.log(geneB[i])) / log2factor;
        }
        // Commons Math uses the bias-corrected (n - 1) form by default; differences {0, 2} give
        // mean 1, variance 2 and a result of about 1.414.
        StandardDeviation sd = new StandardDeviation();
        return sd.evaluate(foldExpressionDifference);
    }

    /**
     * Gives each gene the mean of its pairwise variations with every other gene; a lower value
     * means a more stable gene.
     */
    static double[] computeGeneStability(double[][] expressions) {
        int numberOfGenes = expressions.length;
        double[] stability = new double[numberOfGenes];
        double[] pastTermsSum = new double[numberOfGenes]; // pairwise values already computed for earlier genes, so each pair is evaluated once
        for (int j = 0; j < numberOfGenes; j++) {
            // Starts from the pairs with earlier genes, added into pastTermsSum[j] while those
            // genes were processed; with three genes, stability[2] = (s02 + s12) / 2 comes
            // entirely from that array.
            double sum = pastTermsSum[j];
            for (int k = j + 1; k < numberOfGenes; k++) {
                double value = standardDeviationOfFoldExpressionDifference(expressions[j], expressions[k]);
                sum += value;
                pastTermsSum[k] += value; // the value is symmetric, so it also counts for gene k
            }
            stability[j] = sum / (numberOfGenes - 1);
        }
        return stability;
    }

    /**
     * Geometric mean of the selected rows for each sample; values 2 and 8 multiply to 16, and
     * 16^(1/2) gives 4.
     */
    static double[] normalizationFactors(int[] genes, double[][] expressions) {
        int nSamples = expressions[0].length;
        double[] nf = ArrayTools.createFilled(nSamples, 1d);
        for (int sample = 0; sample < nSamples; sample++) {
            for (int gene : genes) {
                nf[sample] *= expressions[gene][sample];
            }
        }
        return Arrays.stream(nf).map(x -> Math.pow(x, 1d / genes.length)).toArray();
    }

    /**
     * @param expressions gene expression matrix
     * @return a list of indexes to the genes which should be used as housekeeping genes
     */
    static int[] findHousekeepingGenes(double[][] expressions) {
        return findHousekeepingGenes(expressions, DEFAULT_MINIMUM, DEFAULT_MAXIMUM, DEFAULT_THRESHOLD);
    }

    static int[] findHousekeepingGenes(double[][] expressions, int minimum, int maximum, double threshold) {
        Null.check((Object) expressions);
        Null.check((Object[]) expressions);
        if (Double.isInfinite(threshold) || Double.isNaN(threshold) || threshold <= 0) {
            throw new IllegalArgumentException("Illegal threshold value " + threshold + ", should be positive finite");
        }
        if (minimum > maximum || minimum < 0 || maximum < 1) {
            throw new IllegalArgumentException("Illegal minimum/maximum : " + minimum + "/" + maximum);
        }
        if (expressions.length == 0) {
            return new int[0];
        }
        int nGenes = expressions.length;
        int nSamples = expressions[0].length;
        // Every row must have as many samples as the first, because the factors are computed
        // column by column.
        Arrays.stream(expressions).forEach(geneExpression -> ArrayTools.checkLength(geneExpression, nSamples));
        List<Integer> houseKeepingGenes = CreateList.of();
        for (int i = 0; i < nGenes; i++) {
            houseKeepingGenes.add(i);
        }
        // With no more genes than the minimum, all are returned in input order without being
        // ranked.
        if (nGenes <= minimum) {
            return ArrayTools.toIntArray(houseKeepingGenes);
        }
        double[] stability = computeGeneStability(expressions);
        // Ascending stability puts the most stable genes first; Collections.sort is stable, so
        // ties keep input order.
        Collections.sort(houseKeepingGenes, new Comparator<Integer>() {
            @Override
            public int compare(Integer first, Integer second) {
                return stability[first] < stability[second] ? -1 : (stability[second] < stability[first]) ? 1 : 0;
            }
        });
        int[] allGenes = ArrayTools.toIntArray(houseKeepingGenes); // sorted best to worst
        // GeNorm algorithm
        int nextToInclude = minimum;
        // The post-increment copies the first minimum genes and leaves nextToInclude at minimum +
        // 1 for the loop.
        int[] genesNew = Arrays.copyOfRange(allGenes, 0, nextToInclude++);
        if (maximum == minimum) {
            return genesNew;
        }
        // With 5 genes, minimum 3 and maximum 9, the loop compares sets of 3 and 4 genes, then 4
        // and 5; if neither variation reaches the threshold, nextToInclude becomes 6, the loop
        // ends and all 5 genes are returned.
        do {
            int[] genesOld = genesNew;
            genesNew = Arrays.copyOfRange(allGenes, 0, nextToInclude++);
            double[] nfOld = normalizationFactors(genesOld, expressions);
            double[] nfNew = normalizationFactors(genesNew, expressions);
            double v = standardDeviationOfFoldExpressionDifference(nfOld, nfNew);
            // Adding one more gene barely moved the factors, so the smaller set is kept.
            if (v <= threshold) {
                return genesOld;
            }
            if (genesNew.length == maximum) {
                return genesNew;
            }
        } while (nextToInclude <= allGenes.length);
        return allGenes; // all genes were included -> return it all
    }

    @Override
    public double[] computeOffset(List<TagSpecificInfoContainer> genes) {
        // The filter keeps input order, so index i here matches row i of the transposed matrix and
        // the names built below.
        List<TagSpecificInfoContainer> hkgTSIC = genes.stream().filter(x -> housekeepingGenes.contains(x.getName())).collect(Collectors.toList());
        double[][] expressions = MathArrayTools.transpose(NormalizationStrategyTools.extractCounts(hkgTSIC));
        int[] hkgIndexes = null;
        String msg = "Using all housekeeping genes for normalization";
        switch (mode) {
            case ONLY_MOST_STABLE:
                hkgIndexes = findHousekeepingGenes(expressions);
                msg = String.format("Using %d/%d housekeeping genes for normalizing", hkgIndexes.length, hkgTSIC.size());
                break;
            default:
                // In every mode other than ONLY_MOST_STABLE, each row index is used, from 0
                // upward.
                hkgIndexes = ArrayTools.createStepFilled(expressions.length, 0, 1);
                break;
        }
        hkgNames = Arrays.stream(hkgIndexes).mapToObj(i -> hkgTSIC.get(i).getName()).toArray(String[]::new);
        msg = String.format("%s : %s", msg, String.join(" ", hkgNames));
        statusLogger.accept(msg);
        double[] normalizationFactors = normalizationFactors(hkgIndexes, expressions);
        // The offset per sample is the natural log of its geometric-mean factor, for example ln 4
        // for a factor of 4.
        return Arrays.stream(normalizationFactors).map(d -> Math.log(d)).toArray();
    }

}
