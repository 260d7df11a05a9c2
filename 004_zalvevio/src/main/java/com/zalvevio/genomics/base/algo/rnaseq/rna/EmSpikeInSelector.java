/*
 * Picks spike-in indices by weights derived from an expectation-maximization fit. completeProgress
 * must run first. It builds components through the estimator and repeats EM steps until each
 * component changes less than the threshold or the iteration limit is hit, then stores the
 * components. The choose methods turn component fractions into normalized abundances, computed
 * once, and draw an index from the requested set in proportion to its weight. Weights are cached
 * per distinct index set, so repeated draws from the same set reuse one array.
 */
package com.zalvevio.genomics.base.algo.rnaseq.rna;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.Null;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.slf4j.Logger;

final class EmSpikeInSelector extends AbstractSpikeInSelector {

    private final EmEstimator estimator;

    private final int maxIterations;

    private final double convergence;

    /**
     * Maps a gene id to the sorted positions in the genes list that carry that id, so gene weights
     * can sum the abundances of every entry of one gene.
     */
    private final Map<Integer, SortedSet<Integer>> genesToIndices;

    private final static Logger LOGGER = ClcLogger.getLogger(ClcLogger.Algo, RnaSeqAnalysis.class);

    /**
     * Cache keyed by the sorted index set. Each array is in ascending index order, which is the
     * order pickIndex walks.
     */
    private Map<SortedSet<Integer>, double[]> geneWeights = new HashMap<SortedSet<Integer>, double[]>();

    private Map<SortedSet<Integer>, double[]> transcriptWeights = new HashMap<SortedSet<Integer>, double[]>();


    /**
     * Normalized abundance per genes-list entry, or per locus when there are no genes. It stays
     * null until a choose method first needs it.
     */
    private double[] abundances = null;

    /**
     * Assigned by runEm only after EM returns, and null before that.
     */
    private Set<EmComponent> components;

    private EmSpikeInSelector(EmEstimator estimator, double convergence, int maxIterations,
                              List<AbstractRnaReference.Locus> loci, List<AbstractRnaReference.Gene> genes, Random random) {
        super(loci, genes, random);
        this.estimator = estimator;
        this.convergence = convergence;
        this.maxIterations = maxIterations;
        this.genesToIndices = buildGeneIndex();
    }

    /**
     * Example: genes with ids 5, 3, 5 give 5 -> [0, 2] and 3 -> [1].
     */
    private Map<Integer, SortedSet<Integer>> buildGeneIndex() {
        final Map<Integer, SortedSet<Integer>> result = new HashMap<Integer, SortedSet<Integer>>();
        for (int i = 0; i < genes.size(); i++) {
            final int geneId = genes.get(i).getGeneId();
            if (!result.containsKey(geneId)) {
                result.put(geneId, new TreeSet<Integer>());
            }
            final SortedSet<Integer> indices = result.get(geneId);
            indices.add(i);
        }
        return Collections.unmodifiableMap(result);
    }

    /**
     * Keeps the EM settings so that create can later build a selector for given loci, genes and
     * random.
     */
    public static class EmFactory implements Factory {

        private final EmEstimator estimator;

        private final double convergence;

        private final int maxIterations;

        public EmFactory(double convergence, int maxIterations, EmEstimator estimator) {
            this.convergence = convergence;
            this.maxIterations = maxIterations;
            this.estimator = estimator;
        }

        @Override
        public SpikeInSelector create(List<AbstractRnaReference.Locus> loci, List<AbstractRnaReference.Gene> genes, Random random) {
            return new EmSpikeInSelector(estimator, convergence, maxIterations, loci, genes, random);
        }
    }

    @Override
    public void completeProgress(Activity activity) {
        activity.setCurrentActivity("Isoform Quantification (EM)");
        LOGGER.debug("Starting isoform quantification (EM)");
        try {
            runEm(activity);
        } catch (InterruptedException e) {
            LOGGER.debug("EM interupted:", e);
            activity.stopProcess();
        }
        LOGGER.debug("Done isoform quantification (EM)");
        activity.setProgress(1.0);
    }


    @Override
    public Integer chooseIndex(Set<Integer> indices) {
        if (indices.isEmpty()) {
            throw new IllegalStateException("Cannot get lucky gene from empty set");
        }
        // Copying into a TreeSet makes iteration ascending and gives equal keys for equal sets.
        // This keeps cache hits and weight positions in step.
        final TreeSet<Integer> sortedIndices = new TreeSet<Integer>(indices);
        final double[] weights = geneWeights(sortedIndices);
        return pickIndex(sortedIndices, weights, random);
    }

    /**
     * Divides the weight at each given index by the sum over those indices. Example: 0.1 at index
     * 2 and 0.3 at index 5 give [0.25, 0.75].
     */
    private static double[] normalizedWeights(double[] weights, SortedSet<Integer> indices) {
        final double sum = indices.stream().mapToDouble(x->weights[x]).sum();
        return indices.stream().mapToDouble(x -> weights[x] / sum).toArray();
    }

    /**
     * Without genes, the indices address loci and their abundances are normalized directly. With
     * genes, each index is a gene id whose weight is the sum of abundances over its list entries,
     * with unknown ids adding 0, and the result is then normalized.
     */
    private double[] geneWeights(SortedSet<Integer> indices) {
        if (!geneWeights.containsKey(indices)) {
            final double[] abundances = computeAbundances(); // Note: These abundances are probably NOT gene-level
            final double[] result;
            if (!hasGenes()) {
                result = normalizedWeights(abundances, indices);
            } else {
                final Iterator<Integer> iter = indices.iterator();
                result = new double[indices.size()];
                for (int i = 0; i < result.length; i++) {
                    final int gene = iter.next();
                    result[i] = indicesForGene(gene).stream().mapToDouble(x -> abundances[x]).sum();
                }
                normalize(result);
            }
            geneWeights.put(indices, result);
        }
        return geneWeights.get(indices);
    }

    /**
     * Only allowed when genes exist. The indices are positions in the genes list, normalized
     * against each other.
     */
    private double[] transcriptWeights(SortedSet<Integer> indices) {
        if (!hasGenes()) {
            throw new IllegalStateException("no transcripts");
        }
        if (!transcriptWeights.containsKey(indices)) {
            final double[] abundances = computeAbundances();
            final double[] result = normalizedWeights(abundances, indices);
            transcriptWeights.put(indices, result);
        }
        return transcriptWeights.get(indices);
    }

    private static void normalize(double[] array) {
        final double sum = Arrays.stream(array).sum();
        Arrays.setAll(array, i -> array[i] / sum);
    }

    private boolean hasGenes() {
        return !Null.isEmpty(genes);
    }

    /**
     * Each component's share of the total depth is split among its targets by its fractions, and
     * the assertion expects each target to appear in at most one component. Example: depths 30 and
     * 10 give shares 0.75 and 0.25, so fractions [0.4, 0.6] on the first give 0.3 and 0.45. The
     * final division makes all values sum to 1, and targets outside every component stay 0.
     */
    private double[] computeAbundances() {
        if (abundances != null) {
            return abundances;
        }
        // The array length is genes.size() when genes exist and loci.size() otherwise, so every
        // component target must fall in that range.
        final int numElements = hasGenes() ? genes.size() : loci.size();
        abundances = new double[numElements];
        final int totalDepth = components.stream().mapToInt(EmComponent::getDepth).sum();
        for (EmComponent component : components) {
            final double arcWeight = (double)component.getDepth() / totalDepth;
            final int[] targets = component.getTargets();
            final double[] fractions = component.getFractions();
            for (int t = 0; t < targets.length; t++) {
                final int target = targets[t];
                assert abundances[target] == 0;
                abundances[target] = fractions[t] * arcWeight;
            }
        }
        final double sum = ArrayTools.sum(abundances);
        Arrays.setAll(abundances, i -> abundances[i] / sum); //normalize
        return abundances;
    }

    private SortedSet<Integer> indicesForGene(int gene) {
        final SortedSet<Integer> indices = genesToIndices.get(gene);
        return indices == null ? Collections.<Integer>emptySortedSet() : indices;
    }

    @Override
    public Integer chooseAlternative(Set<Integer> indices) {
        if (indices.isEmpty()) {
            throw new IllegalStateException();
        }
        final TreeSet<Integer> sortedIndices = new TreeSet<Integer>(indices);
        final double[] weights = transcriptWeights(sortedIndices);
        return pickIndex(sortedIndices, weights, random);
    }

    /**
     * Inverse cumulative sampling: walks the weights in set order until the running sum reaches a
     * uniform draw. Example: indices {4, 7, 9}, weights [0.2, 0.5, 0.3] and r = 0.6 give sums 0.2
     * then 0.7, so 7 is returned. If rounding leaves the sum below r, the loop stops at the last
     * index.
     */
    static Integer pickIndex(SortedSet<Integer> indices, double[] weights, Random random) {
        assert indices.size() == weights.length;
        final double r = random.nextDouble();
        double cum = 0;
        int i = 0;
        Iterator<Integer> iter = indices.iterator();
        int index;
        do {
            cum += weights[i++];
            index = iter.next();
        } while (cum < r && iter.hasNext());
        return index;
    }

    /**
     * Splits progress evenly between building components and running EM. Components are stored
     * only after EM returns, so an interruption leaves them unset.
     */
    private void runEm(Activity activity) throws InterruptedException {
        final Activity createComponentsActivity = activity.getChildActivity(.5);
        final Activity emActivity = activity.getChildActivity(0.5);
        final Set<EmComponent> components = estimator.buildComponents(createComponentsActivity);
        runExpectationMaximization(emActivity, components, convergence, maxIterations);
        this.components = components;
    }

    private void runExpectationMaximization(Activity progress, Set<EmComponent> components, double convergence, int maxIterations)
            throws InterruptedException {
        // The digit count of maxIterations pads iteration numbers in log lines, for example 4 for
        // 1000.
        final int formatLength = String.valueOf(maxIterations).length();
        progress.setCurrentActivity("Expectation Maximization");
        LOGGER.debug("Expectation Maximization (" + components.size() + " components)");
        double maxRelParamChange = Double.MAX_VALUE;
        final Set<EmComponent> notConverged = new HashSet<EmComponent>(components);
        int iteration = 0;
        // Stops at the iteration limit, or once the largest change among unconverged components is
        // at or below the threshold.
        while (iteration < maxIterations && maxRelParamChange > convergence) {
            progress.checkStop();
            progress.setProgress(iteration, maxIterations);
            maxRelParamChange = removeConverged(notConverged, convergence);
            // Logs every 100th iteration, starting with iteration 0.
            if (iteration % 100 == 0) {
                final String msg = String.format("EM [iteration:%" + formatLength + "d (max:%d), max relative parameter change: %.4e (min %.4e), #not converged: %d]",
                        iteration, maxIterations, maxRelParamChange, convergence, notConverged.size());
                LOGGER.debug(msg);
            }
            iteration++;
        }
        final String msgEnd = String.format("EM convergence [iteration:%" + formatLength + "d, max relative parameter change: %.4e, #not converged: %d]",
                iteration, maxRelParamChange, notConverged.size());
        LOGGER.debug(msgEnd);
        progress.setProgress(1.0);
    }

    /**
     * Runs one EM step on each unconverged component and drops those whose returned change is
     * under the threshold. It returns the largest change among the remaining ones, with a floor of
     * half the threshold. When all converge, it returns that half, for example 5e-7 for 1e-6,
     * which ends the loop.
     */
    private double removeConverged(Set<EmComponent> notConverged, double convergence) {
        double nextMax = convergence * 0.5;
        final Set<EmComponent> converged = new HashSet<EmComponent>();
        for (EmComponent component : notConverged) {
            final double z = component.runEmStep();
            if (z < convergence) {
                converged.add(component);
            } else {
                nextMax = Math.max(z, nextMax);
            }
        }
        notConverged.removeAll(converged);
        return nextMax;
    }
}
