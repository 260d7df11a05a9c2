/*
 * Splits reads shared between several genes or transcripts, using expectation maximisation (EM)
 * results. doneCounting turns the ambiguity graph into components and runs EM on each component in
 * a thread pool. It then builds one normalised joint prior, over transcripts, or over genes when
 * there are none. getLuckyGene and getLuckyTranscript restrict that prior to a candidate set,
 * renormalise it and draw one index at random. cachedJoint and components are set only by
 * doneCounting, so lucky picks must come after it.
 */
package com.zalvevio.genomics.base.algo.rnaseq.rna.consumers;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.Null;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;

final class EMSharedReadsDistributor extends AbstractSharedReadsDistributor {
	private final AmbiguityGraphBuilder depGraphBuilder;
	private final int maxEmIterations;
	private final double minEmDifference;
	/**
	 * Maps each gene index to the ascending positions of its transcripts in the transcripts list;
	 * a gene with no transcripts has no entry.
	 */
	private final Map<Integer, SortedSet<Integer>> geneToTranscriptIndexes;

	/**
	 * Renormalised marginals, keyed by the sorted candidate set, so a repeated set reuses its
	 * array; entries come from cachedJoint and are never removed.
	 */
	private Map<SortedSet<Integer>, double[]> cacheGeneMarginal = new ConcurrentHashMap<>();
	private Map<SortedSet<Integer>, double[]> cacheTranscriptMarginal = new ConcurrentHashMap<>();
	/**
	 * Prior per transcript, or per gene without transcripts, summing to 1; stays null until
	 * doneCounting has run.
	 */
	private double[] cachedJoint = null;
	private Set<AmbiguityGraphComponentStatistics> components;

	private EMSharedReadsDistributor(AmbiguityGraphBuilder ambiguityGraphBuilder, double minEmDifference, int maxEmIterations, List<AbstractRnaExpression.GeneInfo> genes, List<AbstractRnaExpression.TranscriptInfo> transcripts) {
		super(genes, transcripts);
		this.depGraphBuilder = ambiguityGraphBuilder;
		this.minEmDifference = minEmDifference;
		this.maxEmIterations = maxEmIterations;
		this.geneToTranscriptIndexes = createGeneToTranscriptIndexes();
	}

	/**
	 * Example: transcripts whose gene indexes are [3, 5, 3] give {3: {0, 2}, 5: {1}}; the TreeSet
	 * keeps each set ascending.
	 */
	private Map<Integer, SortedSet<Integer>> createGeneToTranscriptIndexes() {
		Map<Integer, SortedSet<Integer>> geneToTranscriptIndexes = new HashMap<>();
		for (int i = 0; i < transcripts.size(); i++) {
			AbstractRnaExpression.TranscriptInfo ti = transcripts.get(i);
			int geneIndex = ti.getGeneIndex();
			if (!geneToTranscriptIndexes.containsKey(geneIndex)) {
				geneToTranscriptIndexes.put(geneIndex, new TreeSet<>());
			}
			geneToTranscriptIndexes.get(geneIndex).add(i);
		}
		return Collections.unmodifiableMap(geneToTranscriptIndexes);
	}

	public static class Builder implements SharedReadsDistributorStrategy.SharedReadsDistributorStrategyBuilder {
		private final AmbiguityGraphBuilder graphBuilder;
		private final double minDifference;
		private final int maxIterations;

		public Builder(double minEmDifference, int maxEmIterations, AmbiguityGraphBuilder b) {
			this.minDifference = minEmDifference;
			this.maxIterations = maxEmIterations;
			this.graphBuilder = b;
		}

		@Override
		public SharedReadsDistributorStrategy build(List<AbstractRnaExpression.GeneInfo> genes, List<AbstractRnaExpression.TranscriptInfo> transcripts) {
			return new EMSharedReadsDistributor(graphBuilder, minDifference, maxIterations, genes, transcripts);
		}
	}

	@Override
	public void doneCounting(Activity emActivity, int requestedConcurrency) {
		emActivity.setCurrentActivity("Isoform Quantification (EM)");
		try {
			performExpectationMaximization(emActivity, requestedConcurrency);
		} catch (InterruptedException e) {
			emActivity.stopProcess();
		}
		emActivity.setProgress(1.0);
		// The prior is built after EM because it reads the abundances that EM leaves in each
		// component.
		setFullJointPrior();
	}

	@Override
	public int getLuckyGene(Set<Integer> geneIndexes, Random random) {
		if (geneIndexes.isEmpty()) {
			throw new IllegalStateException("Cannot get lucky gene from empty set");
		}
		// The copy into a TreeSet fixes the order, so the marginal array, the cache key and the
		// sampling iterator all line up.
		SortedSet<Integer> sortedIndexes = new TreeSet<>(geneIndexes);
		double[] distribution = getMarginalOfGenes(sortedIndexes);
		return getLuckyIndex(sortedIndexes, distribution, random);
	}

	/** Calculate the marginal distribution with index restriction, indices must be sorted. */
	private static double[] getMarginal(double[] fullJoint, SortedSet<Integer> indexes) {
		// Example: fullJoint [0.1, 0.3, 0.6] with indexes {0, 2} gives sum 0.7 and the result
		// [0.143, 0.857]; a sum of zero makes every entry NaN.
		double sum = indexes.stream().mapToDouble(i -> fullJoint[i]).sum();
		return indexes.stream().mapToDouble(i -> fullJoint[i] / sum).toArray();
	}

	private double[] getMarginalOfGenes(SortedSet<Integer> indexes) {
		double[] marginal = cacheGeneMarginal.get(indexes);
		if (marginal == null) {
			double[] joint = getFullJointPrior();
			// Without transcripts the joint is already per gene, so it is restricted directly.
			// Otherwise each gene's weight is the sum of its transcripts' joint values, and a gene
			// without transcripts gets 0.
			if (!hasTranscripts()) {
				marginal = getMarginal(joint, indexes);
			} else {
				Iterator<Integer> itr = indexes.iterator();
				marginal = new double[indexes.size()];
				for (int i = 0; i < marginal.length; i++) {
					int gene = itr.next();
					SortedSet<Integer> transcriptIndexesForGene = transcriptIndexesForGene(gene);
					double sum = transcriptIndexesForGene.stream().mapToDouble(t -> joint[t]).sum();
					marginal[i] = sum;
				}
				normalise(marginal);
			}
			cacheGeneMarginal.put(indexes, marginal);
		}
		return marginal;
	}

	/**
	 * Transcript marginals need a per-transcript joint, which exists only when transcripts are
	 * present.
	 */
	private double[] getMarginalOfTranscripts(SortedSet<Integer> indexes) {
		if (!hasTranscripts()) {
			throw new IllegalStateException("no transcripts");
		}
		double[] marginal = cacheTranscriptMarginal.get(indexes);
		if (marginal == null) {
			marginal = getMarginal(getFullJointPrior(), indexes);
			cacheTranscriptMarginal.put(indexes, marginal);
		}
		return marginal;
	}
	private static void normalise(double[] marginal) {
		double sum = Arrays.stream(marginal).sum();
		// Divides in place, so every cached gene marginal sums to 1.
		Arrays.setAll(marginal, i -> marginal[i] / sum);
	}

	private boolean hasTranscripts() {
		return !Null.isEmpty(transcripts);
	}


	private void setFullJointPrior() {
		cachedJoint = new double[hasTranscripts() ? transcripts.size() : genes.size()];

		// Each component is weighted by its share of all counts. Example: counts 30 and 70 give
		// weights 0.3 and 0.7, so abundance 0.5 in the first component becomes 0.15. Targets in no
		// component stay 0.
		int totalCount = components.stream().mapToInt(c -> c.getCount()).sum();
		for (AmbiguityGraphComponentStatistics component : components) {
			double weight = component.getCount() / (double) totalCount;
			int[] targets = component.getTargets();
			double[] abundances = component.getAbundances();
			for (int i = 0; i < targets.length; i++) {
				int t = targets[i];
				// Each target is expected in at most one component, so its value is set once and
				// never summed.
				assert cachedJoint[t] == 0;
				cachedJoint[t] = abundances[i] * weight;
			}
		}
		// The final pass renormalises so that the whole prior sums to 1.
		final double sum = ArrayTools.sum(cachedJoint);
		Arrays.setAll(cachedJoint, i -> cachedJoint[i] / sum);
	}

	private double[] getFullJointPrior() {
		return cachedJoint;
	}

	private SortedSet<Integer> transcriptIndexesForGene(int geneIndex) {
		SortedSet<Integer> cacheResult = geneToTranscriptIndexes.get(geneIndex);
		return cacheResult == null ? Collections.emptySortedSet() : cacheResult;
	}

	@Override
	public int getLuckyTranscript(Set<Integer> transcriptIndexes, Random random) {
		if (transcriptIndexes.isEmpty()) {
			throw new IllegalStateException();
		}
		SortedSet<Integer> sortedIndexes = new TreeSet<>(transcriptIndexes);
		double[] m = getMarginalOfTranscripts(sortedIndexes);
		return getLuckyIndex(sortedIndexes, m, random);
	}

	/**
	 * Samples by walking the cumulative sum until it reaches a uniform r. Example: distribution
	 * [0.2, 0.5, 0.3] over {4, 7, 9} with r = 0.6: the total is 0.2, then 0.7, so it returns 7.
	 * The last element is returned even when rounding leaves the total below r.
	 */
	static int getLuckyIndex(SortedSet<Integer> sorted, double[] distribution, Random random) {
		assert sorted.size() == distribution.length;
		double r = random.nextDouble();
		double total = 0;
		int i = 0;
		Iterator<Integer> geneIterator = sorted.iterator();
		int current;
		do {
			total += distribution[i++];
			current = geneIterator.next();
		} while (total < r && geneIterator.hasNext());
		return current;
	}

	/** Process the ambiguity graph using the EM algorithm. */
	private void performExpectationMaximization(Activity activity, int requestedConcurrency) throws InterruptedException {
		// Building the components and running EM each get half of this activity's progress.
		Activity componentsActivity = activity.getChildActivity(0.5);
		Activity emActivity = activity.getChildActivity(0.5);
		Set<AmbiguityGraphComponentStatistics> allComponents = depGraphBuilder.finish(componentsActivity);
		estimateCountsByEM(emActivity, allComponents, minEmDifference, maxEmIterations, requestedConcurrency);
		// Assigned only after every EM task has ended, so an interrupt leaves components
		// unchanged.
		components = allComponents;
	}

	private void estimateCountsByEM(Activity emActivity, Set<AmbiguityGraphComponentStatistics> allComponents, double epsilon, int maxIterations, int requestedConcurrency)
			throws InterruptedException {
		// Each component is one task, so different components are stepped in parallel while each
		// is stepped by only one thread.
		ExecutorService threadPool = Executors.newFixedThreadPool(requestedConcurrency, new BasicThreadFactory.Builder().namingPattern("rnaseq-expectation–maximization-%d").build());
		emActivity.setCurrentActivity("Expectation Maximization");
		for (AmbiguityGraphComponentStatistics component : allComponents) {
			threadPool.execute(() -> {
				// A component stops once one step changes it by less than epsilon, or after
				// maxIterations steps.
				for (int i = 0; i < maxIterations; i++) {
					double stepEMChange = component.stepEM();
					if (stepEMChange < epsilon) {
						return;
					}
				}
			});
		}
		// shutdown still lets queued components run. awaitTermination then blocks until all
		// finish, and an interrupt during the wait is thrown to the caller.
		threadPool.shutdown();
		threadPool.awaitTermination(1000, TimeUnit.DAYS);
	}
}
