/*
 * Clusters a set of samples hierarchically and turns the result into a heat map whose columns
 * follow the dendrogram order. The input is either one experiment or several samples, and
 * validateInputObjects and checkParametersAndInput check it before calculate runs. calculate reads
 * one chosen double column per sample into a samples-by-features matrix and drops features holding
 * infinite or NaN values. It then clusters the rows agglomeratively, reorders samples by the tree
 * and features by a sort of the first row, and transposes the result into the heat map. When the
 * input is an experiment outside a workflow, the heat map and the combined feature permutation are
 * installed on that experiment inside an undo block through the modification executor; otherwise
 * the heat map itself is posted. The class is also its own permission controller: it denies all
 * permissions on any object and reserves all of them on experiments.
 */
package com.zalvevio.main.base.algo.experiment;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.algorithm.KnownEndIteratorProvider;
import com.zalvevio.api.base.algorithm.Multiplicity;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.math.permutation.Permutation;
import com.zalvevio.api.base.math.permutation.PermutationTools;
import com.zalvevio.api.base.math.settheory.PartialFunction;
import com.zalvevio.api.base.math.settheory.TotalFunction;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.CollectionTools;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.MappedCollections;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.clc.main.base.experiment.statistics.TreeTools;
import com.zalvevio.api.clc.math.basicstats.Distance;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.main.base.algo.experiment.HierarchicalClusteringOfSamplesParameters;
import com.zalvevio.api.main.base.data.experiment.Axis;
import com.zalvevio.api.main.base.data.experiment.Clustering;
import com.zalvevio.api.main.base.data.experiment.DoubleColumn;
import com.zalvevio.api.main.base.data.experiment.Experiment;
import com.zalvevio.api.main.base.data.experiment.ExperimentFactory;
import com.zalvevio.api.main.base.data.experiment.Experimental;
import com.zalvevio.api.main.base.data.experiment.ExperimentalSample;
import com.zalvevio.api.main.base.data.experiment.ExperimentalTools;
import com.zalvevio.api.main.base.data.experiment.RnaSeqSample;
import com.zalvevio.api.main.base.data.experiment.SampleColumnEnum;
import com.zalvevio.api.main.base.data.experiment.SampleData;
import com.zalvevio.api.main.base.data.experiment.SampleDataTools;
import com.zalvevio.api.main.base.data.experiment.clustering.Agglomerative;
import com.zalvevio.api.main.base.data.experiment.clustering.Cluster;
import com.zalvevio.api.main.base.data.experiment.clustering.Dendrogram;
import com.zalvevio.api.main.base.data.experiment.clustering.Linkage;
import com.zalvevio.api.main.base.data.experiment.clustering.SimpleClusterElement;
import com.zalvevio.api.main.base.data.experiment.heatmap.HeatMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * This algorithm takes samples and outputs a heat map. The ordering in which the
 * rows and columns of the heat map should be displayed are part of the result.
 *
 */
@NonExclusive(minThreads = 1, maxThreads = 1)
public final class HierarchicalClusteringOfSamplesAlgo extends Algo implements PermissionController {

	/**
	 * Returned by getName, used as the title of every history entry and as the start of the reason
	 * given to the permission system.
	 */
	public static final String NAME = "Hierarchical Clustering of Samples";

	public static long algoVersionUID = 33906605785465905l;

	/**
	 * The channel description of the input channel.
	 */
	public static final ChannelDescription<Experimental> INPUT = new ChannelDescription<Experimental>(
			"Samples", "Input samples", Experimental.class, "input_samples", Multiplicity.AT_LEAST_ONE);

	/**
	 * The channel description of the output channel.
	 */
	public static final ChannelDescription<HeatMap> OUTPUT = new ChannelDescription<HeatMap>("Heat map", "Output heat map", HeatMap.class,
			"output_heat_map");

	/**
	 * TransientAnnotation of hierarchical clustering
	 */
	public static final String NEW_HEAT_MAP_KEY = "hierarchical clustering";

	/*
	 * (non-Javadoc)
	 * @see com.zalvevio.api.base.algorithm.Algo#getInterpreter(com.zalvevio.api.base.algorithm.parameter.AlgoParameters)
	 */
	@Override
	protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameters) {
		// Elsewhere the class wraps getParameters() in a new
		// HierarchicalClusteringOfSamplesParameters each time it needs a value, instead of keeping
		// one instance.
		return new HierarchicalClusteringOfSamplesParameters(parameters);
	}

	@Override
	public void alignParametersToChannelUse(Set<? extends ChannelDescription<?>> usedChannels, Target<String> alignmentProblems) {
		super.alignParametersToChannelUse(usedChannels, alignmentProblems);
		HierarchicalClusteringOfSamplesParameters parameters = new HierarchicalClusteringOfSamplesParameters(getParameters());
		// isWorkflow becomes true as soon as any channel is in use; calculate reads it to decide
		// between changing an input experiment in place and posting a new heat map.
		parameters.isWorkflow.put(!usedChannels.isEmpty());
	}

	public static boolean inputsContainSampleDataType(Iterable<? extends ClcObject> objects, SampleData sampleData) {
		// The input is copied into an array because the sample-column check takes one; the result
		// is true only when the tools report that every object carries the column of the chosen
		// sample data.
		List<ClcObject> list = IteratorTools.<ClcObject>getList(objects.iterator());
		return SampleDataTools.allSamplesContainSampleColumn(list.toArray(new ClcObject[list.size()]), sampleData.columnEnum);
	}

	public static void validateSampleDataTypeOnInput(Iterable<? extends ClcObject> objects, SampleData sampleData, List<String> problems) {
		if (!inputsContainSampleDataType(objects, sampleData)) {
			problems.add("Input does not contain sample data: " + sampleData.getName());
		}
	}

	@Override
	public void checkParametersAndInput(Target<String> problems) {
		super.checkParametersAndInput(problems);
		List<String> probs = new ArrayList<String>();
		// A null candidate and no warning list run the strict checks only, and the -1 feature
		// limit of that overload means the size warning cannot appear here.
		validateInputObjects(getInputObjectsIteratorProvider(), (ClcObject) null, probs, null);
		// This runs even if the structural validation above already found problems, so one call
		// can report several.
		validateSampleDataTypeOnInput(getInputObjectsIteratorProvider(), new HierarchicalClusteringOfSamplesParameters(getParameters()).sampleData.get(), probs);
		// Problems are first gathered in a plain list because the static helpers write to a List,
		// then forwarded one by one to the Target.
		for (String s : probs) {
			problems.put(s);
		}
	}

	/**
	 * Validates that the objects on the input can be handled by this algorithm: either a single experiment with at least two
	 * samples, or at least two samples. All samples must have a probe ID column with the same number of features, the same
	 * level and the same expression values.
	 *
	 * @param objects the input objects
	 * @param candidate an additional object to validate together with the input, or null
	 * @param problems receives the problems found
	 * @param warnings receives the warnings found, may be null
	 */
	public static void validateInputObjects(Iterable<? extends ClcObject> objects, ClcObject candidate, List<String> problems, List<String> warnings) {
		// A negative maximum turns off the large-input warning, because that warning needs
		// maxFeatureCount to be positive.
		validateInputObjects(objects, candidate, problems, warnings, -1);
	}

	public static void validateInputObjects(Iterable<? extends ClcObject> objects, ClcObject candidate, List<String> problems, List<String> warnings, int maxFeatureCount) {
		int experimentCount = 0;
		int sampleCount = 0;
		// Appending the candidate lets one pass count it together with the inputs.
		List<ClcObject> allObjects = new ArrayList<ClcObject>();
		for (ClcObject o : objects) {
			allObjects.add(o);
		}
		if (candidate != null) {
			allObjects.add(candidate);
		}
		for (ClcObject o : allObjects) {
			if (o instanceof Experiment) {
				experimentCount++;
			} else if (o instanceof ExperimentalSample) {
				sampleCount++;
			} else {
				// Any object that is neither an experiment nor a sample ends validation at once
				// with a single problem.
				problems.add("Only experiments or samples allowed");
				return;
			}
		}
		if (experimentCount > 1) {
			problems.add("Only one experiment allowed");
			return;
		}
		if (experimentCount > 0 && sampleCount > 0) {
			problems.add("Experiment AND samples not allowed");
			return;
		}
		// A non-null candidate skips this minimum: for example, no inputs plus one sample
		// candidate gives sampleCount 1, and validation continues.
		if (experimentCount == 0 && sampleCount < 2 && candidate == null) {
			problems.add("One experiment OR at least two samples required");
			return;
		}
		List<ExperimentalSample> allSamples;
		if (experimentCount == 1) {
			// With one experiment, sampleCount is 0 and every other type was rejected, so the
			// experiment is the only object and sits at index 0.
			Experiment e = (Experiment) allObjects.get(0);
			allSamples = e.getSamples();
			if (allSamples.size() < 2) {
				problems.add("Experiment must have at least 2 samples");
				return;
			}
		} else {
			// Every object was counted as an ExperimentalSample above, so the down-cast list holds
			// only samples.
			allSamples = CollectionTools.<ExperimentalSample>downCastList(allObjects);
		}
		for (ExperimentalSample s : allSamples) {
			// Validation stops at the first sample lacking the column, since the feature count
			// below reads that column from every sample.
			if (s.getSampleColumn(SampleColumnEnum.PROBE_ID) == null) {
				problems.add("All samples must have a " + SampleColumnEnum.PROBE_ID.getName() + " column");
				return;
			}
		}
		// The first sample sets the reference length. A mismatch does not return here, unlike the
		// view check, so each sample with a different length adds its own problem.
		int featureCount = allSamples.get(0).getSampleColumn(SampleColumnEnum.PROBE_ID).getLength();
		for (int i = 1; i < allSamples.size(); i++) {
			if (allSamples.get(i).getSampleColumn(SampleColumnEnum.PROBE_ID).getLength() != featureCount) {
				problems.add("All samples must have the same number of features (rows)");
			}
		}

		for (int i = 1; i < allSamples.size(); i++) {
			// Views are compared without regard to case, and the first mismatch ends validation.
			if (!allSamples.get(i).getView().equalsIgnoreCase(allSamples.get(0).getView())) {
				problems.add("Samples must have same level (either gene or transcript)");
				return;
			}
		}

		for (int i = 1; i < allSamples.size(); i++) {
			// The enum constants are compared by identity; each differing sample adds one problem
			// and validation goes on.
			if (allSamples.get(i).getExpressionColumnEnum() != allSamples.get(0).getExpressionColumnEnum()) {
				problems.add("Samples should have same expression values. They differ: " + allSamples.get(i).getExpressionColumnEnum().getName() + "/" + allSamples.get(0).getName() + ".");
			}
		}


		// The warning uses the first sample's feature count and appears only when a warning list
		// is given and a positive limit is exceeded, e.g. a limit of 5000 with 6000 rows.
		if (warnings != null && maxFeatureCount > 0) {
			if (featureCount > maxFeatureCount) {
				warnings.add("Clustering may take a long time and require a large amount of memory.");
			}
		}
	}

	public HierarchicalClusteringOfSamplesAlgo(ApplicationContext applicationContext) {
		super(applicationContext);
		// One input and one output channel, both built from the static descriptions above.
		addInputChannel(INPUT.createDefaultInputChannel());
		addOutputChannel(OUTPUT.createDefaultOutputChannel());
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public String getClassKey() {
		return "clustering_of_samples";
	}

	@Override
	public double getVersion() {
		return 1;
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalvevio.api.base.algorithm.Algo#calculate(com.zalvevio.api.base.algorithm.OutputHandler,
	 * com.zalvevio.api.base.algorithm.CallableExecutor)
	 */
	@Override
	public final void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException {

		// This is either the experiment's own sample list or views of the single samples; its
		// order fixes the row order of the value matrix.
		List<ExperimentalSample> samples = getInputAsSamples();

		// weedClusterObjects fills these two lists, and they end up in the history comments.
		List<ExperimentalSample> skippedClusterObjects = new ArrayList<ExperimentalSample>();
		List<String> skippedValueProviders = new ArrayList<String>();

		// clusterObjects and valueProviders are mutable copies because weeding removes entries
		// from them.
		List<ExperimentalSample> clusterObjects = createListOfObjectsToBeClustered(samples);
		List<String> valueProviders = createListOfValueProviders(samples);

		HierarchicalClusteringOfSamplesParameters parameters = new HierarchicalClusteringOfSamplesParameters(getParameters());

		// Rows follow the order of samples and clusterObjects, and columns follow the probe IDs of
		// the first sample.
		double[][] values = createValueArray(samples, parameters.sampleData.get());

		/*
		 * Remove the features containing -inf/inf/NaN values, and the samples left without any values
		 */
		Pair<double[][], Permutation> pair = weedClusterObjects(values, parameters.distance.get(), clusterObjects, skippedClusterObjects, valueProviders,
				skippedValueProviders);
		// From here on, values holds only finite entries; weedingPermutation maps each original
		// feature index to its new column, or -1 for a removed one.
		values = pair.left();
		final Permutation weedingPermutation = pair.right();

		// values.length is passed as the cluster count, so every remaining row becomes a singleton
		// cluster.
		Dendrogram dendrogram = computeDendrogram(clusterObjects, values, values.length, parameters);

		// createHeatMap permutes values in place and returns the feature order it applied.
		final Pair<Permutation, HeatMap> heatMap = createHeatMap(dendrogram, values, clusterObjects, valueProviders);

		// The history entry goes onto the heat map before the heat map is posted or installed.
		addHistoryEntry(heatMap.right(), clusterObjects, skippedClusterObjects, skippedValueProviders, getApplicationContext());

		final Experiment experiment = getInputAsExperiment();
		// Only an experiment input outside a workflow is changed in place; every other case
		// outputs a new heat map object.
		if (experiment != null && !parameters.isWorkflow.get()) {
			// The change to the experiment is wrapped in a Callable and handed to the executor
			// rather than made directly.
			objectModificationExecutor.execute(new Callable<Object>() {
				@Override
				public Object call() throws Exception {
					// The start and end calls enclose all changes, so they form one undoable step
					// with batched events.
					experiment.startUndoAndEventBlock("set heat map");
					// The weeding permutation is joined with the feature sort, so the experiment
					// receives one combined feature permutation.
					experiment.installHeatMap(HierarchicalClusteringOfSamplesAlgo.this.getClustering(), PermutationTools.getJoint(weedingPermutation,
							heatMap.left()), heatMap.right());
					// The same clustering description is also stored under NEW_HEAT_MAP_KEY as a
					// transient annotation.
					experiment.addTransientAnnotation(NEW_HEAT_MAP_KEY, HierarchicalClusteringOfSamplesAlgo.this.getClustering());

					// A second, separate history entry is built for the experiment, because the
					// heat map already holds the first.
					HistoryEntry entry = HierarchicalClusteringOfSamplesAlgo.this.prepareHistoryEntry(skippedClusterObjects, skippedValueProviders, parameters);
					experiment.addHistory(entry);
					experiment.endUndoAndEventBlock();
					return null;
				}
			});
			// The modified experiment is posted as the result instead of a new heat map.
			handler.postOutputObjects(CreateList.of((ClcObject) experiment), this);
		} else {
			handler.postOutputObjects(Arrays.asList(heatMap.right()), this);
			// The heat map is both reported to the handler and sent on the OUTPUT channel.
			postToChannel(OUTPUT, heatMap.right());
		}
	}

	private HistoryEntry prepareHistoryEntry(List<ExperimentalSample> skippedClusterObjects, List<String> skippedValueProviders, HierarchicalClusteringOfSamplesParameters parameters) {
		HistoryEntry entry = new HistoryEntry(NAME, getApplicationContext());
		// The three chosen parameters are recorded by their long display names.
		entry.addParameterEntry("Data to cluster", parameters.sampleData.get().longDisplayName);
		entry.addParameterEntry("Distance measure", parameters.distance.get().longDisplayName);
		entry.addParameterEntry("Cluster linkage", parameters.linkage.get().longDisplayName);
		// The comment is null when nothing was skipped.
		entry.setComment(getSkippedObjectsComment(skippedClusterObjects, skippedValueProviders));
		return entry;
	}

	private void addHistoryEntry(HeatMap heatMap, List<ExperimentalSample> clusterObjects, List<ExperimentalSample> skippedClusterObjects, List<String> skippedValueProviders, ApplicationContext applicationContext) {
		// Changes to the new heat map are made outside undo tracking.
		heatMap.startNoUndoBlock();
		heatMap.setName("Hierarchical clustering");

		HierarchicalClusteringOfSamplesParameters parameters = new HierarchicalClusteringOfSamplesParameters(getParameters());

		HistoryEntry entry = prepareHistoryEntry(skippedClusterObjects, skippedValueProviders, parameters);
		KnownEndIteratorProvider<? extends ClcObject> iteratorProvider = getInputObjectsIteratorProvider();
		KnownEndIterator<? extends ClcObject> iterator = iteratorProvider.iterator();
		// Only the first input object is inspected; when it is an RNA-seq sample, its level and
		// expression value are recorded, and an experiment input adds neither entry.
		if (iterator.hasNext()) {
			ClcObject object = iterator.next();
			if (object instanceof ExperimentalSample) {
				ExperimentalSample sample = (ExperimentalSample) object;
				if (sample instanceof RnaSeqSample) {
					entry.addParameterEntry("Levels of values analyzed", sample.getView());
					entry.addParameterEntry("Selected expression value on samples", ((RnaSeqSample) sample).getExpressionColumnEnum().getName());
				}
			}

		}

		// Every input object, experiment or sample, is recorded as referred to by the entry.
		for (ClcObject o : iteratorProvider) {
			entry.addReferredObject(o);
		}
		heatMap.addHistory(entry);
		// The heat map is marked dirty once its name and history are set.
		heatMap.setDirty(true);
		heatMap.endNoUndoBlock();
	}

	/**
	 * Returns the input as samples. If the input was an experiment, use all its samples. If the input were several samples, use these.
	 */
	private final List<ExperimentalSample> getInputAsSamples() {
		Experiment experiment = getInputAsExperiment();
		if (experiment != null) {
			// The experiment's sample list is used as returned, in its own order.
			return experiment.getSamples();
		} else {
			KnownEndIteratorProvider<? extends ClcObject> iteratorProvider = getInputObjectsIteratorProvider();
			List<ExperimentalSample> result = new ArrayList<ExperimentalSample>(iteratorProvider.size());
			for (ClcObject o : iteratorProvider) {
				ExperimentalSample sample = (ExperimentalSample) o;
				// Each sample is turned into a view at its own level before clustering.
				result.add(sample.asSampleView(sample.getView()));
			}
			return result;
		}
	}

	/**
	 * Returns the experiment, if the input is an experiment.
	 */
	private final Experiment getInputAsExperiment() {
		KnownEndIteratorProvider<? extends ClcObject> iteratorProvider = getInputObjectsIteratorProvider();
		// An experiment is recognised only when it is the single input object; with two or more
		// inputs this returns null.
		if (iteratorProvider.size() == 1) {
			ClcObject object = iteratorProvider.iterator().next();
			if (object instanceof Experiment) {
				return (Experiment) object;
			}
		}
		return null;
	}

	/**
	 * Returns the samples as a list of objects to be clustered. The default implementation simply returns a copy of the input list.
	 */
	protected List<ExperimentalSample> createListOfObjectsToBeClustered(List<ExperimentalSample> samples) {
		// A copy is returned because weedClusterObjects nulls and removes entries in it, and the
		// input list must stay untouched.
		return new ArrayList<ExperimentalSample>(samples);
	}

	/**
	 * Returns the list of probe IDs from the samples. We assume that all samples have the same probeIDs as rows.
	 */
	protected List<String> createListOfValueProviders(List<ExperimentalSample> samples) {
		// Only the first sample's probe IDs are read, which relies on the equal-length check in
		// validateInputObjects; the copy into an ArrayList lets weeding remove entries.
		return new ArrayList<String>(Arrays.asList(samples.get(0).<String>getSampleColumn(SampleColumnEnum.PROBE_ID).toArray(new String[0])));
	}

	/**
	 * Creates a samples by genes array from the input samples. Each sample of length nGenes corresponds to one row in the array.
	 */
	protected double[][] createValueArray(List<ExperimentalSample> samples, SampleData dataSource) {
		double[][] result = new double[samples.size()][];
		for (int i = 0, n = samples.size(); i < n; i++) {
			// The chosen column is cast to DoubleColumn, and each row gets as many entries as that
			// sample has features.
			result[i] = ((DoubleColumn) samples.get(i).getSampleColumn(dataSource.columnEnum)).toDoubleArray();
		}
		return result;
	}

	/**
	 * Build dendrogram on values.
	 */
	private final Dendrogram computeDendrogram(List<ExperimentalSample> clusterObjects, double[][] values, int clusterNumber,
			HierarchicalClusteringOfSamplesParameters parameters) throws AlgoException, InterruptedException {
		// At least two objects are needed to form a tree; for example, three samples of which two
		// were removed by weeding leave one and raise this error.
		if (clusterObjects.size() <= 1) {
			throw new AlgoException("There are " + clusterObjects.size() + " " + getClusterObjectsName() +
					"  left to cluster. All other " + getClusterObjectsName() + " contain +/- Infinity or NaN values or have zero variance, and are therefore ignored from clustering.");
		}
		List<Cluster> singletons = new ArrayList<Cluster>();
		// clusterNumber caps how many leading objects become clusters; calculate passes
		// values.length.
		int realClusterNumber = Math.min(clusterObjects.size(), clusterNumber);
		for (int i = 0, n = realClusterNumber; i < n; i++) {
			String id = getId(clusterObjects.get(i));
			Cluster cl = new Cluster(id);
			// Each element carries the row index i, which ties the leaf back to its row in values
			// and to its entry in clusterObjects.
			SimpleClusterElement simpleClusterElement = new SimpleClusterElement(id, values[i], i);
			cl.addElement(simpleClusterElement);
			singletons.add(cl);
		}
		// A quarter of the progress goes to building the calculator and the rest to the merging.
		Agglomerative clusterCalculator = new Agglomerative(singletons, parameters.linkage.get(), parameters.distance.get(), progressMeasurer
				.getChildActivity(0.25));
		return clusterCalculator.calculate(progressMeasurer.getChildActivity(0.75));
	}

	/**
	 * Returns the name of the "things" being clustered.
	 */
	protected String getClusterObjectsName() {
		return "samples";
	}

	/**
	 * Part of a text description of this clusterObject object.
	 */
	protected String getId(ExperimentalSample clusterObject) {
		// Used as the label of each singleton cluster and of its element.
		return clusterObject.getName();
	}

	/**
	 * This method will remove columns from the data matrix that contain +/- Infinity or NaN values.
	 *
	 * @param values		values double[nClusterObjects][nValueProviders]
	 * @param similarity	the distance measure
	 * @param usedClusters	objects to be clustered; objects left without values are removed
	 * @param skippedClusters receives the removed cluster objects
	 * @param usedValueProviders list of probe list elements (genes); removed ones are taken out
	 * @param skippedValueProviders receives the removed value providers
	 * @return a modified data matrix double[nClusterObjects][remainingValueProviders] and the permutation mapping old to new columns
	 *
	 */
	protected Pair<double[][], Permutation> weedClusterObjects(double[][] values, Distance similarity, List<ExperimentalSample> usedClusters,
			List<ExperimentalSample> skippedClusters, List<String> usedValueProviders, List<String> skippedValueProviders) {
		// A set keeps each bad column counted once, even if several samples hold non-finite values
		// there.
		Set<Integer> removedGeneIds = new HashSet<Integer>();
		/* Here we remove columns with wrong values (infinity, NaN etc.) */
		for (int i = 0; i < values.length; i++) {
			int removed = 0;
			for (int j = 0; j < values[i].length; j++) {
				// A feature is dropped for all samples as soon as any one sample has +/-Infinity
				// or NaN in it, and its probe ID goes to skippedValueProviders once.
				if ((Double.isInfinite(values[i][j]) || Double.isNaN(values[i][j])) && !removedGeneIds.contains(j)) {
					removedGeneIds.add(j);
					skippedValueProviders.add(usedValueProviders.get(j));
					removed++;
				}
			}
			// removed counts only the columns newly marked in this row's pass. A sample is dropped
			// when all of its columns are first marked here: set returns the old sample, which
			// moves to the skipped list, and a null marks its slot.
			if (values[i].length == removed) {
				skippedClusters.add(usedClusters.set(i, null));
			}
		}

		// With no bad column nothing changes: the matrix is returned as it is, with an identity
		// permutation over the first row's feature count.
		if (removedGeneIds.isEmpty()) {
			return Pair.of(values, PermutationTools.getIdentityPermutation(values[0].length));
		}

		// Non-null entries are counted before the nulls are removed, to size the new matrix.
		int samplesLeft = usedClusters.size();
		for (ExperimentalSample sample : usedClusters) {
			if (sample == null) {
				samplesLeft--;
			}
		}
		usedClusters.removeAll(Collections.singleton(null));

		// For example, with 5 features and column 2 removed, the map becomes 0,1,-1,2,3 and
		// newFeatureCount is 4.
		int[] weedingPermutation = new int[values[0].length];
		int newFeatureCount = values[0].length - removedGeneIds.size();
		double[][] weededValues = new double[samplesLeft][newFeatureCount];

		for (int i = 0; i < values.length; i++) {
			int q = 0;
			for (int j = 0; j < values[i].length; j++) {
				if (!removedGeneIds.contains(j)) {
					weededValues[i][q] = values[i][j];
					// Every row writes the same map, since all rows share the removed set.
					weedingPermutation[j] = q;
					q++;
				} else {
					weedingPermutation[j] = -1;
				}
			}
		}
		// Removal is by value and matches the IDs added to skippedValueProviders above.
		usedValueProviders.removeAll(skippedValueProviders);
		return Pair.of(weededValues, PermutationTools.getPermutation(weedingPermutation, newFeatureCount));
	}


	/**
	 * This method creates the HeatMap and return the necessary permutations to be applied to the input to obtain the correct instance of a
	 * HeatMap.
	 *
	 * @param dendrogram	the dendrogram that has been computed on the values. The columns of the heat map will be extracted from this
	 * @param values		the values provided to the HeatMap.Builder; they are sorted in place
	 * @param samples		the current order of the samples to be used for the column grouping etc.
	 * @param probeIds		the ID's of the features (not sorted in any way).
	 * @return a pair comprising the feature permutation and the heat map.
	 *
	 */
	protected Pair<Permutation, HeatMap> createHeatMap(Dendrogram dendrogram, double[][] values, List<ExperimentalSample> samples,
			List<String> probeIds) {
		// The dendrogram's parent info array; TreeTools derives from it the leaf order used for
		// the columns.
		int[] tree = dendrogram.getParentInfoArray();
		Permutation samplePermutation = TreeTools.getChildPermutation(tree);
		// The tree array, the sample list and the value rows are all reordered with the same
		// permutation, so index i refers to the same sample in each.
		samplePermutation.permute(tree, 0);
		samples = samplePermutation.getPermuted(samples);
		// values is reordered in place, so the caller's array changes too.
		samplePermutation.permute(values);

		// The feature order joins the sorting permutation of the first row after reordering with a
		// reversal of its length; every other row follows that first sample's order.
		Permutation probePermutation = PermutationTools.getJoint(PermutationTools.getSortingPermutation(values[0]),
				PermutationTools.getReversePermutation(values[0].length));
		for (int i = 0; i < values.length; i++) {
			// Each row is permuted in place with the same feature order, so columns stay aligned
			// across samples.
			probePermutation.permute(values[i]);
		}
		probeIds = probePermutation.getPermuted(probeIds);
		int rowCount = values[0].length;
		int colCount = values.length;
		// The matrix is transposed so heat map rows are features and columns are samples, e.g. 3
		// samples by 4 features become a 4 by 3 grid.
		double[][] heatMapValues = new double[rowCount][colCount];
		for (int i = 0; i < rowCount; i++) {
			for (int j = 0; j < colCount; j++) {
				heatMapValues[i][j] = values[j][i];
			}
		}
		// Column grouping exists only for an experiment input; for single samples, null is passed
		// to the builder.
		TotalFunction function = null;
		Experiment e = getInputAsExperiment();
		if (e != null) {
			function = ExperimentalTools.createSampleGrouping(e);
		}
		// Column labels are the sample names in dendrogram order.
		List<String> sampleNames = MappedCollections.<ExperimentalSample, String>oneWayMappedList(samples, new Mapper<ExperimentalSample, String>() {
			public String getMappingOf(ExperimentalSample sample) {
				return sample.getName();
			};
		});

		HeatMap heatMap = ExperimentFactory.getInstance().createHeatMapBuilder().
				rowObjects(probeIds).columnObjects(sampleNames).
				columnTree(tree).columnGrouping((PartialFunction) function).values(heatMapValues).clustering(getClustering()).finish();
		// Only the feature permutation is returned; the sample order lives in the heat map's
		// column tree.
		return Pair.of(probePermutation, heatMap);
	}

	private final Clustering getClustering() {
		// The run is described by axis, data, distance and linkage, read from the parameters on
		// each call.
		HierarchicalClusteringOfSamplesParameters parameters = new HierarchicalClusteringOfSamplesParameters(getParameters());
		return Clustering.of(getAxis(), parameters.sampleData.get(), parameters.distance.get(), parameters.linkage.get());
	}

	/**
	 * Creates a comment on the skipped objects to send to the history
	 */
	private String getSkippedObjectsComment(List<ExperimentalSample> skippedClusterObjects, List<String> skippedValueProviders) {
		List<String> c = getSkippedClusterObjectsStrings(skippedClusterObjects);
		List<String> v = getSkippedValueProvidersStrings(skippedValueProviders);

		// Returning null leaves the history entry without a comment when nothing was skipped.
		if (c.isEmpty() && v.isEmpty()) return null;

		StringBuilder sb = new StringBuilder();
		if (!c.isEmpty()) {
			// Each section gives the count, then an indented name list on the next line; a line
			// break separates the two sections only when both are present.
			sb.append("Ignored " + getClusterObjectsName()).append(" because of infinite values, NaN, or zero variance: ").append(c.size());
			sb.append(Platform.getLineSeparator());
			sb.append("  ");
			sb.append(createSkippedComment(c));
			if (!v.isEmpty()) sb.append(Platform.getLineSeparator());
		}
		if (!v.isEmpty()) {
			sb.append("Ignored " + getValueProvidersName()).append(" because of infinite values, NaN, or zero variance: ").append(v.size());
			sb.append(Platform.getLineSeparator());
			sb.append("  ");
			sb.append(createSkippedComment(v));
		}
		return sb.toString();
	}

	private Axis getAxis() {
		return Axis.SAMPLES;
	}

	private List<String> getSkippedClusterObjectsStrings(List<ExperimentalSample> skippedClusterObjects) {
		return MappedCollections.<ExperimentalSample, String>oneWayMappedList(skippedClusterObjects, new Mapper<ExperimentalSample, String>() {
			public String getMappingOf(ExperimentalSample source) {
				return getClusterObjectString(source);
			}
		});
	}

	/**
	 * Gives the text for a skipped cluster object in the history comment, separate from getId,
	 * which labels the clusters.
	 */
	protected String getClusterObjectString(ExperimentalSample clusterObject) {
		return clusterObject.getName();
	}

	private List<String> getSkippedValueProvidersStrings(List<String> skippedValueProviders) {
		return MappedCollections.<String, String>oneWayMappedList(skippedValueProviders, new Mapper<String, String>() {
			public String getMappingOf(String source) {
				return getValueProviderString(source);
			}
		});
	}

	/**
	 * Skipped feature IDs are shown unchanged.
	 */
	protected String getValueProviderString(String valueProvider) {
		return valueProvider;
	}

	private String createSkippedComment(List<String> skippedObjects) {
		/*
		 * Comma separated list of the skipped objects, cut off with "..." after the first 31 entries.
		 */
		StringBuffer comment = new StringBuffer();
		int count = 0;
		for (String skipped : skippedObjects) {
			// A separator comes before every entry after the first, including the ellipsis.
			if (0 < comment.length()) {
				comment.append(", ");
			}
			// count reaches 31 after 31 names, and the next name is replaced by "...". So 40
			// skipped objects show 31 names followed by ", ...", while exactly 31 show no
			// ellipsis.
			if (30 < count) {
				comment.append("...");
				break;
			} else {
				comment.append(skipped);
			}
			count++;
		}
		return comment.toString();
	}

	/**
	 * Names the features in the history comment, as in "Ignored features because of ...".
	 */
	protected String getValueProvidersName() {
		return "features";
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalvevio.api.free.datatypes.framework.permission.PermissionController#getDeniedPermissions(com.zalvevio.api.free.datatypes.ClcObject,
	 * java.lang.Object)
	 */
	@Override
	public Permissions getDeniedPermissions(ClcObject clcObject, Object permissionSeeker) {
		// Every permission is denied, whatever the object or seeker.
		return Permissions.ALL_PERMISSIONS;
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalvevio.api.free.datatypes.framework.permission.PermissionController#getNotifyPermissions(com.zalvevio.api.free.datatypes.ClcObject,
	 * java.lang.Object)
	 */
	@Override
	public Permissions getNotifyPermissions(ClcObject clcObject, Object permissionSeeker) {
		return Permissions.NO_PERMISSIONS;
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalvevio.api.free.datatypes.framework.permission.PermissionController#getWarnPermissions(com.zalvevio.api.free.datatypes.ClcObject,
	 * java.lang.Object)
	 */
	@Override
	public Permissions getWarnPermissions(ClcObject clcObject, Object permissionSeeker) {
		return Permissions.NO_PERMISSIONS;
	}

	@Override
	public Permissions getReservedPermissions(ClcObject clcObject, Object permissionSeeker) {
		// Only experiments are reserved, matching calculate's in-place change of an experiment
		// input.
		if (clcObject instanceof Experiment) {
			return Permissions.ALL_PERMISSIONS;
		}
		return Permissions.NO_PERMISSIONS;
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalvevio.api.free.datatypes.framework.permission.PermissionController#getReason()
	 */
	@Override
	public String getReason() {
		// For example "Hierarchical Clustering of Samples is in progress".
		return getName() + " is in progress";
	}
}
