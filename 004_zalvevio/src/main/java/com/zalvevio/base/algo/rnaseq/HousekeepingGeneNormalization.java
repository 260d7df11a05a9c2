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

/**
 * Normalization offsets from housekeeping genes: for each sample, the natural log of the geometric
 * mean of the chosen genes' counts. In ONLY_MOST_STABLE mode only a stable subset of those genes
 * is used.
 */
public final class HousekeepingGeneNormalization implements NormalizationStrategy {

    private final Set<String> houseKeepingGenes;
    private final StatisticalAnalysisForRnaParameters.HouseKeepingGenesSelection selectionMode;
    private final Consumer<String> statusHandler;
    /**
     * Null until computeOffset has run. Each call replaces it with the names used in that call,
     * and the getter hands out this array itself.
     */
    private String[] selectedGeneNames;


    public String[] getSelectedGenes() {
        return selectedGeneNames;
    }

    public HousekeepingGeneNormalization(Set<String> houseKeepingGenes, StatisticalAnalysisForRnaParameters.HouseKeepingGenesSelection selectionMode, Consumer<String> statusHandler) {
        Null.check(houseKeepingGenes);
        // The wrapper is a read-only view, so later changes to the caller's set still show
        // through.
        this.houseKeepingGenes = Collections.unmodifiableSet(houseKeepingGenes);
        this.selectionMode = selectionMode;
        this.statusHandler = statusHandler;
    }

    /**
     * Computes the standard deviation, across samples, of the log2 ratios of the expressions of two genes.
     *
     * @param m1s
     *            expressions for gene 1
     * @param m2s
     *            expressions for gene 2
     * @return the standard deviation of log2(m1/m2)
     */
    static double stdDevOfLog2Ratios(double[] m1s, double[] m2s) {
        Null.check(m1s, m2s);
        if (m1s.length != m2s.length) {
            throw new IllegalArgumentException("Arguments must have equal length " + m1s.length + " != " + m2s.length);
        }
        // Holds ln 2. Dividing a difference of natural logs by it gives log2; e.g. m1=8, m2=2
        // gives (ln 8 - ln 2)/ln 2 = 2.
        double log2e = Math.log(2);
        double[] q = new double[m1s.length];
        for (int q_idx = 0; q_idx < q.length; q_idx++) {
            if (m1s[q_idx] < 0 || m2s[q_idx] < 0) {
                throw new IllegalArgumentException("gene expressions must be positive, found expression value "
                        + Math.min(m1s[q_idx], m2s[q_idx]));
            }
            q[q_idx] = (Math.log(m1s[q_idx]) - Math.log(m2s[q_idx])) / log2e;
        }
        // Commons Math's StandardDeviation is the bias-corrected (n-1) form. A single sample gives
        // 0 and an empty array gives NaN.
        return new StandardDeviation().evaluate(q);
    }

    /**
     * Computes the stability measure of each gene as the mean of the standard deviations of its log2 ratios
     * to all other genes.
     *
     * @param expressions
     *            expression data set (gene x sample)
     * @return the stability measures for the genes
     */
    static double[] computeStabilityMeasures(double[][] expressions) {
        final int geneCount = expressions.length;

        double[] stabilityMeasures = new double[geneCount];
        double[] stds = new double[geneCount];

        for (int i = 0; i < geneCount; i++) {
            // Each pair is computed once. The sd of pair (i, j) is added to gene i's sum now and
            // parked in stds[j], which seeds gene j's sum when the loop reaches it.
            double stdSum = stds[i];
            for (int j = i + 1; j < geneCount; j++) {
                double sd_gene_i_gene_j = stdDevOfLog2Ratios(expressions[i], expressions[j]);
                stds[j] += sd_gene_i_gene_j;
                stdSum += sd_gene_i_gene_j;
            }
            // Mean over the other genes; e.g. with genes 0, 1, 2 and pair values s01, s02, s12,
            // gene 0 gets (s01+s02)/2. A lower value means more stable. A single gene gives 0/0 =
            // NaN.
            stabilityMeasures[i] = stdSum / (double) (geneCount - 1);
        }
        return stabilityMeasures;
    }

    /**
     * Given a set of gene indices and a expression dataset (gene x sample) return the geometric mean for a set of genes for each sample
     *
     * @param geneIdsubset
     *            the subset of gene indices to include in the analysis
     * @param expressions
     *            the expression data set
     * @return the geometric mean of the genes for each sample
     */
    static double[] computeGeometricMeanOfGenes(int[] geneIdsubset, double[][] expressions) {
        // The sample count comes from row 0, so expressions must be non-empty and every row as
        // long as the first.
        final int sampleCount = expressions[0].length;
        double[] products = ArrayTools.createFilled(sampleCount, 1.0);
        for (int sampleIndex = 0; sampleIndex < sampleCount; sampleIndex++) {
            for (int geneId : geneIdsubset) {
                products[sampleIndex] *= expressions[geneId][sampleIndex];
            }
        }
        // The n-th root of the product; e.g. counts 2 and 8 give sqrt(16) = 4.
        return Arrays.stream(products).map(v -> Math.pow(v, 1. / (double) geneIdsubset.length)).toArray();
    }

    /**
     * Using default settings for minimum 3 maximum 9 and threshold 0.15
     *
     * @param expressions
     *            the expression data set to analyze
     * @return the most stable genes in the resulting data set
     */
    static int[] selectStableGenes(final double[][] expressions) {
        return selectStableGenesByThreshold(expressions, 3, 9, .15);
    }

    /**
     * Selects a stable subset of the genes, adding genes in order of stability.
     *
     * @param expressions
     *            the expression levels by gene, sample
     * @param minGeneCount
     *            number of genes to include at least
     * @param maxGeneCount
     *            maximum number of genes to include in the set
     * @param threshold
     *            stop including more genes once the variability caused by adding the next gene is at most this cap
     * @return an array with the ids of the selected genes
     */
    static int[] selectStableGenesByThreshold(final double[][] expressions,
                                              int minGeneCount,
                                              int maxGeneCount,
                                              double threshold) {
        // The casts decide how the varargs bind: first the array itself is passed as one argument,
        // then its rows are passed as the arguments.
        Null.check((Object) expressions);
        Null.check((Object[]) expressions);
        if (Double.isInfinite(threshold) || Double.isNaN(threshold) || threshold <= 0) {
            throw new IllegalArgumentException("Illegal threshold value " + threshold + ", should be positive finite");
        }
        if (minGeneCount > maxGeneCount || minGeneCount < 0 || maxGeneCount < 1) {
            throw new IllegalArgumentException("Illegal minimum/maximum : " + minGeneCount + "/" + maxGeneCount);
        }

        // Returns before expressions[0] is read.
        if (expressions.length == 0) {
            return new int[0];
        }

        final int geneCount = expressions.length;
        final int sampleCount = expressions[0].length;

        Arrays.stream(expressions).forEach(geneExpressions -> ArrayTools.checkLength(geneExpressions, sampleCount));

        List<Integer> stablePointer = CreateList.of();
        for (int i = 0; i < geneCount; i++) {
            stablePointer.add(i);
        }

        // With no more genes than the minimum, all are kept in input order and no stability is
        // computed.
        if (geneCount <= minGeneCount) {
            return ArrayTools.toIntArray(stablePointer);
        }

        double[] stabilityMeasures = computeStabilityMeasures(expressions);
        // Ascending, so the most stable genes come first. Ties compare as 0, and since the sort is
        // stable they keep index order.
        Collections.sort(stablePointer, new Comparator<Integer>() {
            @Override
            public int compare(Integer o1, Integer o2) {
                return (stabilityMeasures[o1] < stabilityMeasures[o2]) ? -1 : (stabilityMeasures[o2] < stabilityMeasures[o1]) ? 1 : 0;
            }
        });

        int[] sortedGeneIds = ArrayTools.toIntArray(stablePointer);

        int currentSize = minGeneCount;
        // Starts from the minGeneCount most stable genes. The post-increment leaves currentSize
        // one larger, the size of the next candidate set.
        int[] currentSortedStable = Arrays.copyOfRange(sortedGeneIds, 0, currentSize++);

        if (maxGeneCount == minGeneCount) {
            return currentSortedStable;
        }

        // Each round compares the per-sample geometric means of the k and k+1 most stable genes.
        // The loop bound keeps copyOfRange inside sortedGeneIds, which past its end would pad with
        // index 0.
        do {
            int[] lastSortedStable = currentSortedStable;
            currentSortedStable = Arrays.copyOfRange(sortedGeneIds, 0, currentSize++);
            double[] lastVs = computeGeometricMeanOfGenes(lastSortedStable, expressions);
            double[] currentVs = computeGeometricMeanOfGenes(currentSortedStable, expressions);

            double v_lastVm_currentVs = stdDevOfLog2Ratios(lastVs, currentVs);

            // Adding the next gene moves the log2 normalization factors by at most threshold (as
            // an sd across samples), so the smaller set is kept.
            if (v_lastVm_currentVs <= threshold) {
                return lastSortedStable;
            }

            if (currentSortedStable.length == maxGeneCount) {
                return currentSortedStable;
            }
        } while (currentSize <= sortedGeneIds.length);

        // Reached once every gene has been tried without the threshold or maxGeneCount stopping
        // the loop; e.g. min 3, max 9 and 5 genes test 3 vs 4 and 4 vs 5, then return all 5 in
        // stability order.
        return sortedGeneIds;
    }

    @Override
    public double[] computeOffset(final List<TagSpecificInfoContainer> containers) {
        // The matrix rows follow the order of this filtered list, and the name lookup below relies
        // on that.
        List<TagSpecificInfoContainer> houseKeepingContainers
                = containers.stream().filter(container -> houseKeepingGenes.contains(container.getName())).collect(Collectors.toList());

        double[][] genesBySamples = NormalizationStrategyTools.extractCounts(houseKeepingContainers);
        // Transposed so that rows are genes and columns are samples, the layout the selection
        // helpers expect.
        genesBySamples = MathArrayTools.transpose(genesBySamples);

        int[] selection = null;
        String message = "Using all housekeeping genes for normalization";
        // Any mode other than ONLY_MOST_STABLE uses every housekeeping gene.
        switch (selectionMode) {
            case ONLY_MOST_STABLE:
                selection = selectStableGenes(genesBySamples);
                message = String.format("Using %d/%d housekeeping genes for normalizing", selection.length, houseKeepingContainers.size());
                break;
            default:
                selection = ArrayTools.createStepFilled(genesBySamples.length, 0, 1);
        }

        selectedGeneNames = Arrays.stream(selection)
                .mapToObj(i -> houseKeepingContainers.get(i).getName())
                .toArray(i -> new String[i]);

        message = String.format("%s : %s", message, String.join(" ", selectedGeneNames));
        statusHandler.accept(message);

        // The per-sample offset in natural log; e.g. selected counts 4 and 16 give ln(8) ≈ 2.08.
        return Arrays.stream(computeGeometricMeanOfGenes(selection, genesBySamples)).map(Math::log).toArray();
    }
}
