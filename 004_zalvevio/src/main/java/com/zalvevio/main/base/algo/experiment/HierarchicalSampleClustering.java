/*
 * Clusters expression samples hierarchically and turns the result into a heat map. The input is
 * either one experiment or at least two samples, and a static check validates it before a run.
 * calculate reads one value row per sample and drops features holding NaN or infinite values,
 * along with any samples it removes for such values. It then builds a dendrogram with the chosen
 * linkage and distance, and reorders samples and features into display order for the heat map.
 * Without an input experiment, or in workflow mode, the heat map is posted as output; otherwise it
 * is installed into the experiment inside an undo block run on the executor.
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
 * Declares a fixed thread count of one for the run, and acts as a permission controller for
 * objects it touches while running.
 */
@NonExclusive(minThreads=1, maxThreads=1)
public final class HierarchicalSampleClustering extends Algo implements PermissionController {

	public static long serialVersionUID = 33906605785465905L;

	
	/**
	 * Takes one or more experiments or samples; checkInputObjectsWithLimit narrows this to a
	 * single experiment or at least two samples.
	 */
	public static final ChannelDescription<Experimental> inputSamplesChannel = new ChannelDescription<>("Samples", "Input samples", Experimental.class, "input_samples", Multiplicity.AT_LEAST_ONE);
	/**
	 * Receives the heat map only on the non-experiment or workflow path of calculate.
	 */
	public static final ChannelDescription<HeatMap> outputHeatMapChannel = new ChannelDescription<>("Heat map", "Output heat map", HeatMap.class, "output_heat_map");

	@Override
	protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameters) {
		return new HierarchicalClusteringOfSamplesParameters(parameters);
	}

	@Override
	public void alignParametersToChannelUse(Set<? extends ChannelDescription<?>> anonymousChannels, Target<String> errors) {
		super.alignParametersToChannelUse(anonymousChannels, errors);
		// Records workflow mode as true whenever any channel is staged anonymously; calculate
		// reads this flag to choose between posting the heat map and installing it into the
		// experiment.
		new HierarchicalClusteringOfSamplesParameters(getParameters()).isWorkflow.put(!anonymousChannels.isEmpty()); // inform about whether this is a workflow or not
	}

	public static boolean hasSampleData(Iterable<? extends ClcObject> samples, SampleData sampleData){
		// Materialises the iterable into a list so it can be handed over as an array.
		List<? extends ClcObject> sampleList =  IteratorTools.getList(samples.iterator());
		return SampleDataTools.allSamplesContainSampleColumn((ClcObject[])sampleList.toArray(new ClcObject[sampleList.size()]), sampleData.columnEnum);
	}

	public static void checkSampleData(Iterable<? extends ClcObject> samples, SampleData sampleData, List<String> errors) {
		// The message uses the display name of the chosen sample data, not the column enum.
		if(!hasSampleData(samples, sampleData))
			errors.add("Input does not contain sample data: " + sampleData.getName());		
	}

	
	@Override
	public void checkParametersAndInput(Target<String> errors) {
		super.checkParametersAndInput(errors);
		List<String> list = new ArrayList<String>();
		// Passes null for the anonymous object and for warnings, so only errors are gathered here
		// and no feature-count warning is produced.
		checkInputObjects(getInputObjectsIteratorProvider(), null, list, null);
		// Also requires every input object to carry the sample column selected in the parameters.
		checkSampleData(getInputObjectsIteratorProvider(), new HierarchicalClusteringOfSamplesParameters(getParameters()).sampleData.get(), list);		
		// Errors are gathered in a plain list, because the static checks take a List, and are then
		// forwarded to the Target one by one.
		for(String error : list)
			errors.put(error);
	}


	/**
	 * Checks that the specified set of objects are acceptable as input to the algorithm, and adds appropriate entries to the errors and warnings lists.
	 * The input must be either a single experiment with at least two samples, or at least two samples.
	 * Furthermore, all samples must have a probe id column, the same number of features, the same level and the same expression values.
	 * 
	 * @param allInputObjects  all	input objects, both potential objects that should go into existing channels and those that should be staged anonymously
	 * @param anonymousChannelInputObject an object to stage anonymously in addition to 'allInputObjects' or <code>null</code> if nothing added
	 * @param errors a mutable <code>List</code> of Strings that receives a message for any error encountered
	 * @param warnings if not <code>null</code> is assumed to be a mutable <code>List</code> of Strings containing warning message objects describing any warning encountered
	 */
	public static void checkInputObjects(Iterable<? extends ClcObject> allInputObjects, ClcObject anonymousChannelInputObject, List<String> errors, List<String> warnings) {
		// A bound of -1 turns off the feature-count warning, since the limit is only checked when
		// positive.
		checkInputObjectsWithLimit(allInputObjects, anonymousChannelInputObject, errors, warnings, -1);
	}


	/**
	 * Similar to {@link #checkInputObjects(Iterable, ClcObject, List, List)}.
	 * 
	 * Also adds a warning when the number of features exceeds limitCheckBound.
	 * 
	 * @param allInputObjects
	 * @param anonymousChannelInputObject
	 * @param errors
	 * @param warnings
	 * @param limitCheckBound the feature count above which a warning is added; not checked if not positive
	 */
	public static void checkInputObjectsWithLimit(Iterable<? extends ClcObject> allInputObjects, ClcObject anonymousChannelInputObject, List<String> errors, List<String> warnings, int limitCheckBound) {
		// Counts experiments and samples over the inputs plus the optional anonymous object; any
		// other type stops the check at the first such object.
		int nExpl = 0, nSmpl = 0;		
		List<ClcObject> stagedObjects = new ArrayList<ClcObject>();
		for(ClcObject o : allInputObjects) stagedObjects.add(o);
		// The anonymous object is counted like any other input, so it can complete a set of
		// otherwise too few samples.
		if(anonymousChannelInputObject != null) stagedObjects.add(anonymousChannelInputObject);
		
		for(ClcObject o : stagedObjects){
			if(o instanceof Experiment) nExpl++; 
			else if(o instanceof ExperimentalSample) nSmpl++;
			else {
				errors.add("Only experiments or samples allowed");
				return;
			}
		} 
		if(nExpl > 1){
			errors.add("Only one experiment allowed");
			return;
		}
		if(nExpl > 0 && nSmpl > 0){			
			errors.add("Experiment AND samples not allowed");
			return;
		}
		// With an anonymous object present this rule is skipped, so for example one staged sample
		// plus one anonymous object passes, and so does a single anonymous sample.
		if(nExpl == 0 && nSmpl < 2 && anonymousChannelInputObject == null){
			errors.add("One experiment OR at least two samples required"); 
			return;
		}
		List<ExperimentalSample> samples;

		// Get the samples
		if(nExpl == 1){
			// With exactly one experiment and no samples, the experiment is the only staged
			// object, so index 0 is safe.
			samples = ((Experiment)stagedObjects.get(0)).getSamples();	
			if(samples.size() < 2){
				errors.add("Experiment must have at least 2 samples"); 
				return; 
			}
		} else
			samples = CollectionTools.downCastList(stagedObjects);
		
		
		// Check that there are PROBE_ID on the samples
		for(ExperimentalSample sample : samples){
			// Stops at the first sample lacking probe ids, because the row-count check below reads
			// that column from every sample.
			if(sample.getSampleColumn(SampleColumnEnum.PROBE_ID) == null){
				errors.add("All samples must have a " + SampleColumnEnum.PROBE_ID.getName() + " column");
				return;
			}
		}

		// Check that there are the same number of features (rows) in each sample.				
		int length = samples.get(0).getSampleColumn(SampleColumnEnum.PROBE_ID).getLength();
		for(int i = 1; i < samples.size(); i++){
			// Unlike most checks this does not return, so each sample whose length differs from
			// the first adds its own error.
			if(samples.get(i).getSampleColumn(SampleColumnEnum.PROBE_ID).getLength() != length){
				errors.add("All samples must have the same number of features (rows)");
			}
		}
		
		// Check that they all have the same level.
		for(int i = 1; i < samples.size(); i++){
			// Levels are compared as strings, ignoring case, against the first sample.
			if(!samples.get(i).getView().equalsIgnoreCase(samples.get(0).getView())){
				errors.add("Samples must have same level (either gene or transcript)");
				return;
			}
		}
		
		// Check that all samples use the same expression value column
		for(int i = 1; i < samples.size(); i++){
			// Enum identity is compared; again every mismatching sample adds an error rather than
			// stopping the check.
			if(samples.get(i).getExpressionColumnEnum() !=  samples.get(0).getExpressionColumnEnum()){
				errors.add("Samples should have same expression values. They differ: " + samples.get(i).getExpressionColumnEnum().getName() + "/" + samples.get(0).getExpressionColumnEnum().getName() + ".");
			}
		}		
		
		// Uses the first sample's row count; for example with a bound of 5000 and 20000 features
		// the warning is added, with 4000 it is not.
		if (warnings != null && limitCheckBound > 0)
			if (length > limitCheckBound)
				warnings.add("Clustering may take a long time and require a large amount of memory.");		
	}

	
	/**
	 * Registers the single input channel and the single output channel declared above.
	 */
	public HierarchicalSampleClustering(ApplicationContext context) {
		super(context);
		addInputChannel(inputSamplesChannel.createDefaultInputChannel());
		addOutputChannel(outputHeatMapChannel.createDefaultOutputChannel());
	}

	public static String getTitle() {
		return "Hierarchical Clustering of Samples";
	}

	
	@Override
	public String getName() {
		return getTitle();
	}
	
	@Override
	public String getClassKey() {
		// Fixed key, independent of the display title.
		return "clustering_of_samples";
	}

	@Override
	public double getVersion() {
		return 1.0;
	}

	public static final String hierarchicalClusteringLabel = "hierarchical clustering";
	
	@Override
	public final void calculate(OutputHandler output, final CallableExecutor executor) throws AlgoException, InterruptedException {
		List<ExperimentalSample> samples = getSamplesToCluster(); // Note: input samples are converted to sample views
		
		ArrayList<ExperimentalSample> samplesWithInvalidValues = new ArrayList<ExperimentalSample>(); // list of samples that are removed because they have all bad values (NaN, Inf etc.)
		ArrayList<String> featuresWithInvalidValues = new ArrayList<String>(); // list of features that are removed because they have bad values in some columns (NaN, Inf etc.)		
		// Works on a copy because removeInvalidValues nulls and removes entries in this list.
		List<ExperimentalSample> allSamples = copySamples(samples);
		// A mutable list of probe ids from the first sample, which removeInvalidValues shrinks in
		// step with the value columns.
		List<String> allFeatures = getFeatureIds(samples);
		
		final HierarchicalClusteringOfSamplesParameters parameters = new HierarchicalClusteringOfSamplesParameters(getParameters());	
		// Values are read from the unweeded samples, one row per sample; the two empty lists are
		// filled with what gets dropped.
		Pair<double[][], Permutation> weedingResult = removeInvalidValues(getSampleValues(samples, parameters.sampleData.get()), parameters.distance.get(), allSamples, samplesWithInvalidValues, allFeatures, featuresWithInvalidValues);
		final double[][] valuesAfterWeeding = weedingResult.left();
		final Permutation weedingPermutation = weedingResult.right();
		
		// The row count of the weeded values limits how many samples become leaf clusters.
		final Dendrogram tree = buildDendrogram(allSamples, valuesAfterWeeding, valuesAfterWeeding.length, parameters);		
		// The left part is the feature permutation into display order, used below when installing
		// into the experiment.
		final Pair<Permutation, HeatMap> heatMap = buildHeatMap(tree, valuesAfterWeeding, allSamples, allFeatures);
		
		// Adds name and history to the heat map before it is posted or installed.
		annotateHeatMap(heatMap.right(), allSamples, samplesWithInvalidValues, featuresWithInvalidValues, getApplicationContext());
		
		
		final Experiment experiment = getInputExperiment();
		// Without an input experiment, or when running in a workflow, the heat map itself is the
		// result.
		if(experiment == null || parameters.isWorkflow.get()){    // Non-Experiment case or workflow mode			
				List<ClcObject> results = Arrays.asList((ClcObject)heatMap.right());
				output.postOutputObjects(results, this);				
				postToChannel(outputHeatMapChannel, heatMap.right());
		} else {
			// The experiment is changed only inside this callable, as one undo and event block,
			// and a fresh clustering description is created for each use.
			executor.execute(new Callable<Object>() {
				@Override
				public Object call() throws Exception {
					//The algo will have this object checked out exclusively, so no locking here
					experiment.startUndoAndEventBlock("set heat map");																						
					// Joins the weeding permutation with the display permutation, so original
					// feature indices map through removal of invalid features to heat map row
					// order.
					experiment.installHeatMap(createClustering(), PermutationTools.getJoint(weedingPermutation, heatMap.left()), heatMap.right());
					experiment.addTransientAnnotation(hierarchicalClusteringLabel, createClustering());
					HistoryEntry e = createHistoryEntry(samplesWithInvalidValues, featuresWithInvalidValues, parameters);
					experiment.addHistory(e);
					experiment.endUndoAndEventBlock();
					return null;
				}
			});
			// The experiment itself is posted as the output object on this path.
			output.postOutputObjects(CreateList.of(experiment), this);
		}
	}

	
	private HistoryEntry createHistoryEntry(List<ExperimentalSample> samplesWithInvalidValues, List<String> featuresWithInvalidValues, HierarchicalClusteringOfSamplesParameters parameters) {
		// Records the three clustering parameters by their long display names.
		HistoryEntry e = new HistoryEntry(getTitle(), getApplicationContext());
		e.addParameterEntry("Data to cluster", parameters.sampleData.get().longDisplayName);
		e.addParameterEntry("Distance measure", parameters.distance.get().longDisplayName);
		e.addParameterEntry("Cluster linkage", parameters.linkage.get().longDisplayName);
		// buildComment returns null when nothing was ignored, so no comment is set then.
		e.setComment(buildComment(samplesWithInvalidValues, featuresWithInvalidValues));
		return e;		
	}


	private void annotateHeatMap(HeatMap heatMap, List<ExperimentalSample> allSamples, List<ExperimentalSample> samplesWithInvalidValues, List<String> featuresWithInvalidValues, ApplicationContext context) {
		// Name and history changes on the new heat map are kept out of undo.
		heatMap.startNoUndoBlock();
		heatMap.setName("Hierarchical clustering");

		HistoryEntry e = createHistoryEntry(samplesWithInvalidValues, featuresWithInvalidValues, new HierarchicalClusteringOfSamplesParameters(getParameters()));	

		KnownEndIteratorProvider inputs = getInputObjectsIteratorProvider();
		KnownEndIterator it = inputs.iterator();
		
		// Only the first input is inspected, and level and expression value entries are added only
		// when it is an RnaSeqSample.
		if(it.hasNext()){
			ClcObject o = (ClcObject) it.next();
			if(o instanceof ExperimentalSample){
				ExperimentalSample sample = (ExperimentalSample) o;
				if(sample instanceof RnaSeqSample){
					e.addParameterEntry("Levels of values analyzed", sample.getView());
					e.addParameterEntry("Selected expression value on samples", ((RnaSeqSample)sample).getExpressionColumnEnum().getName());					
				}
			}
		}
		
		
		// Asks the provider for a new iterator, so every input, including the first one read
		// above, is added as a referred object.
		for(Iterator<? extends ClcObject> n = inputs.iterator(); n.hasNext();){
			ClcObject inp = n.next();
			e.addReferredObject(inp);
		}
		heatMap.addHistory(e);
		// Marks the heat map as changed after its history was added.
		heatMap.setDirty(true);
		heatMap.endNoUndoBlock();
	}


	/** Returns the samples to cluster: the samples of the input experiment,
	 * or else the input samples converted to sample views. */
	private final List<ExperimentalSample> getSamplesToCluster() {
		// An experiment input takes precedence; its samples are returned as the experiment
		// provides them.
		Experiment experiment = getInputExperiment();
		if(experiment != null)
			return experiment.getSamples();
		else {
			KnownEndIteratorProvider rawInput = getInputObjectsIteratorProvider();
			List<ExperimentalSample> samples = new ArrayList<ExperimentalSample>(rawInput.size());
			for(Object s : rawInput) {
				ExperimentalSample sample = (ExperimentalSample) s;
				// Each raw sample is converted to a view at its own level before clustering.
				samples.add(sample.asSampleView(sample.getView()));
			}
			return samples;
		}
	}

	private final Experiment getInputExperiment() {
		KnownEndIteratorProvider rawInput = getInputObjectsIteratorProvider();
		// Returns an experiment only when it is the sole input object; null otherwise, including
		// for sample inputs.
		if(rawInput.size() == 1) {
			ClcObject inputObject = (ClcObject) rawInput.iterator().next();
			if(inputObject instanceof Experiment) 
				return (Experiment)inputObject;
		}
		return null;
	}

	/** Subclasses can override. */
	protected List<ExperimentalSample> copySamples(List<ExperimentalSample> samples) {
		// Shallow copy: the samples are shared, only the list is new.
		return new ArrayList<ExperimentalSample>(samples);
	}


	/** Subclasses can override. Returns a list of the feature ids. */
	protected List<String> getFeatureIds(List<ExperimentalSample> samples) {
		// Probe ids come from the first sample only; the input check requires every sample to have
		// the same row count.
		return new ArrayList<String>(Arrays.asList(samples.get(0).getSampleColumn(SampleColumnEnum.PROBE_ID).toArray(new String[]{})));
	}

	protected double[][] getSampleValues(List<ExperimentalSample> samples, final SampleData sampleData) {
		final double[][] sampleValues = new double[samples.size()][];		
		for(int i = 0, sz = samples.size(); i < sz; i++){ 
			// Assumes the selected sample column is a DoubleColumn; for example 4 samples with
			// 1000 features give a 4 by 1000 array.
			sampleValues[i] = ((DoubleColumn) samples.get(i).getSampleColumn(sampleData.columnEnum)).toDoubleArray();
		}				
		return sampleValues;		
	}

	/** Clusters the samples and returns the resulting dendrogram. */
	private final Dendrogram buildDendrogram(List<ExperimentalSample> cols, double[][] sampleValues, int column, HierarchicalClusteringOfSamplesParameters parameters) throws AlgoException, InterruptedException {
		// Needs at least two samples, since no clustering can be formed from fewer.
		if(cols.size() <= 1){
			throw new AlgoException("There are " + cols.size() + " " + getUnitName() + "  left" +
					" to cluster. All other " + getUnitName() + 
					" contain +/- Infinity or NaN values or have zero variance, and are therefore ignored from clustering.");
		}

		List<Cluster> clusters = new ArrayList<Cluster>();
		// Creates one leaf cluster per sample, labelled by getSampleLabel and keeping its row
		// index i so leaves map back to value rows.
		for(int i = 0, minSize = Math.min(cols.size(), column); i < minSize; i++){
			String sampleName = getSampleLabel(cols.get(i));
			Cluster nextCluster = new Cluster(sampleName);
			nextCluster.addElement(new SimpleClusterElement(sampleName, sampleValues[i], i));
			clusters.add(nextCluster);
		}
		// A quarter of the progress is given to setting up the agglomeration and three quarters to
		// the clustering itself.
		Agglomerative a = new Agglomerative(clusters, parameters.linkage.get(), parameters.distance.get(), progressMeasurer.getChildActivity(0.25));			
		final Dendrogram dendrogram = a.calculate(progressMeasurer.getChildActivity(0.75));
		
		return dendrogram;
	}
	
	protected String getUnitName() {
		return "samples";
	}

	protected String getSampleLabel(ExperimentalSample exp) {
		return exp.getName();
	}

	
	/** Subclasses can override. */
	protected Pair<double[][], Permutation> removeInvalidValues(double[][] sampleValues, Distance distance, List<ExperimentalSample> samples, List<ExperimentalSample> experimentsWithFiniteValues, List<String> features, List<String> featuresWithInvalidValues){
		// Collects indices of feature columns that hold NaN or an infinite value in any sample.
		Set<Integer> nanColumns = new HashSet<Integer>();
		for(int i = 0; i < sampleValues.length; i++){
			// Counts only columns first flagged while scanning this sample, so columns flagged by
			// earlier samples are not counted again.
			int nNansCounter = 0;
			for(int j = 0; j < sampleValues[i].length; j++){
				if(Double.isInfinite(sampleValues[i][j]) || (Double.isNaN(sampleValues[i][j]))){ 
					if(!nanColumns.contains(j)){
						nanColumns.add(j);
						featuresWithInvalidValues.add(features.get(j));
						nNansCounter++;
					}
				}
			}
			// A sample is dropped when that count equals its length; set returns the removed
			// sample, which is added to the list of dropped samples.
			if(sampleValues[i].length == nNansCounter){
				experimentsWithFiniteValues.add(samples.set(i, null));
			}
		}
		
		// With no invalid column the values are returned unchanged with an identity feature
		// permutation.
		if(nanColumns.isEmpty())
			return Pair.of(sampleValues, PermutationTools.getIdentityPermutation(sampleValues[0].length));

		// Counts the remaining samples before the nulls are removed from the list.
		int sz = samples.size();
		for(ExperimentalSample o : samples) if(o == null) sz--; 
		samples.removeAll(Collections.singleton(null));
		
		// For each original feature index, stores its new column index, or -1 when that feature
		// was removed.
		final int[] sourceIndexToTargetIndex = new int[sampleValues[0].length];
		
		final int sz2 = sampleValues[0].length - nanColumns.size();
		// For example 3 samples with 10 features, 2 of them invalid, give a 3 by 8 array.
		final double[][] newSampleValues = new double[sz][sz2];
		for(int i = 0; i < sampleValues.length; i++){			
			int newCol = 0;
			for(int j = 0; j < sampleValues[i].length; j++){
				if(!nanColumns.contains(j)){
					newSampleValues[i][newCol] = sampleValues[i][j];
					sourceIndexToTargetIndex[j] = newCol;
					newCol++;
				} else {
					// Removed columns are marked with -1 in the index map.
					sourceIndexToTargetIndex[j] = -1;
				}
			}
		}	
		
		// Removes the flagged probe ids so the feature list matches the new columns.
		features.removeAll(featuresWithInvalidValues);
		
		// Builds the permutation from the index map with the reduced feature count as its size.
		return Pair.of(newSampleValues, PermutationTools.getPermutation(sourceIndexToTargetIndex, sz2));
	}

	/** Subclasses can override. */
	protected Pair<Permutation, HeatMap> buildHeatMap(Dendrogram tree, double[][] sampleValues, List<ExperimentalSample> samples, List<String> probes){	
		// Reads the tree's parent array; it is reordered in place below and later passed as the
		// column tree.
		int[] sortArray = tree.getParentInfoArray();		
		// Sort samples so dendrogram leaves (samples) match display order 
		Permutation permutation = TreeTools.getChildPermutation(sortArray);
		// Reorders the parent array itself with the child permutation from offset 0 so it matches
		// the permuted leaf order.
		permutation.permute(sortArray, 0);					
		
		// Samples and their value rows are put in the same dendrogram leaf order.
		List<ExperimentalSample> permutedSamples = permutation.getPermuted(samples);		

		// Sort within cluster
		permutation.permute(sampleValues);				
		
		// Sort features
		final Permutation p2 = PermutationTools.getJoint(	PermutationTools.getSortingPermutation(sampleValues[0]), 
				PermutationTools.getReversePermutation(sampleValues[0].length));
		
		// Applies the feature permutation, built from the first sample's values in display order
		// combined with a reversal, to every row so columns stay aligned across samples.
		for(int i = 0; i < sampleValues.length; i++){
			p2.permute(sampleValues[i]);
		}
		
		// Probe ids are put in the same order as the value columns.
		List<String> permutedProbes = p2.getPermuted(probes);
		
		// Transposes into feature rows and sample columns; for example 3 samples by 5 features
		// become a 5 by 3 matrix.
		final double[][] heatMapValues = new double[sampleValues[0].length][sampleValues.length];
		for(int i = 0; i < heatMapValues.length; i++){
			for(int j = 0; j < heatMapValues[i].length; j++){
				heatMapValues[i][j] = sampleValues[j][i];
			}
		}
		
		// Sample groups are supplied only when the input is an experiment; otherwise null is
		// passed.
		TotalFunction sampleGrouping = null;		
		Experiment experiment = getInputExperiment();
		if(experiment != null)
			sampleGrouping = ExperimentalTools.createSampleGrouping(experiment);
		
		// Column labels are mapped lazily from the permuted samples to their names.
		return Pair.of(p2, ExperimentFactory.getInstance().createHeatMapBuilder().rowObjects(permutedProbes).
				/* no probes grouping */
				columnObjects(MappedCollections.oneWayMappedList(permutedSamples, 
						new Mapper<ExperimentalSample, String>() {
							public String getMappingOf(ExperimentalSample obj) {	return obj.getName();	}        		    													
						})).columnTree(sortArray).columnGrouping((PartialFunction) sampleGrouping).values(heatMapValues).clustering(createClustering()).finish());
	}
	
	final private Clustering createClustering() {
		// Reads the parameters anew on each call, so each caller gets its own Clustering value.
		final HierarchicalClusteringOfSamplesParameters parameters = new HierarchicalClusteringOfSamplesParameters(getParameters());
		return Clustering.of(getClusteringAxis(), 			
				parameters.sampleData.get(), 
				parameters.distance.get(), 
				parameters.linkage.get());		
	}
	
	
	private String buildComment(List<ExperimentalSample> samplesWithInvalidValues, List<String> featuresWithInvalidValues) {
		List<String> samplesIgnored = getIgnoredSampleNames(samplesWithInvalidValues);
		List<String> featuresIgnored = getIgnoredFeatureNames(featuresWithInvalidValues);
		
		// Returns null rather than an empty string when no samples and no features were dropped.
		if(samplesIgnored.isEmpty() && featuresIgnored.isEmpty()) return null;		
		StringBuilder sb = new StringBuilder();
		
		if(!samplesIgnored.isEmpty()){
			// For example two dropped samples give a count line ending in 2, then a line with two
			// leading spaces and their names joined by commas.
			sb.append("Ignored " + getUnitName()).append(" because of infinite values, NaN, or zero variance: ").append(samplesIgnored.size());
			sb.append(Platform.getLineSeparator());
			sb.append("  ");		
			sb.append(joinNames(samplesIgnored));
			// The separator between the two sections is added only when both are present.
			if(!featuresIgnored.isEmpty()) sb.append(Platform.getLineSeparator());
		}
		if(!featuresIgnored.isEmpty()){
			sb.append("Ignored " + getFeatureUnitName()).append(" because of infinite values, NaN, or zero variance: ").append(featuresIgnored.size());
			sb.append(Platform.getLineSeparator());
			sb.append("  ");
			sb.append(joinNames(featuresIgnored));
		}
		return sb.toString();
	}
	
	private Axis getClusteringAxis() {
		return Axis.SAMPLES;
	}

	private List<String> getIgnoredSampleNames(List<ExperimentalSample> ignoredSamples) {
		return MappedCollections.oneWayMappedList(ignoredSamples, new Mapper<ExperimentalSample, String>() {
			public String getMappingOf(ExperimentalSample obj) { return getSampleName(obj);	}
		});
	} 

	protected String getSampleName(ExperimentalSample obj) {
		return obj.getName();
	}


	private List<String> getIgnoredFeatureNames(List<String> featureNames) {
		return MappedCollections.oneWayMappedList(featureNames, new Mapper<String, String>() {
			public String getMappingOf(String obj) { return getFeatureName(obj); }
		});		
	}
	
	protected String getFeatureName(String obj) {
		return obj;
	}


	private String joinNames(List<String> names){
		StringBuffer newBuf = new StringBuffer();
		int numDisplayed = 0;
		// The limit test runs after a name is added and after the comma, so up to 31 names appear;
		// a 32nd name yields a trailing ", ..." instead.
		final int numToDisplay = 30;
		for(String name : names){
			if (0 < newBuf.length()){
				newBuf.append(", ");
			}
			if (numToDisplay < numDisplayed){
				newBuf.append("...");
				break;
			}                    			
			newBuf.append(name);
			numDisplayed += 1;
		}
		return newBuf.toString();     			
	}

	protected String getFeatureUnitName() {
		return "features";
	}

	// disable this algorithm, when a clustering algorithm is running
	public Permissions getDeniedPermissions(ClcObject object, Object requester) {
		// Denies all permissions on any object, whatever the requester.
		return Permissions.ALL_PERMISSIONS;
	}

	@Override
	public Permissions getNotifyPermissions(ClcObject object, Object requester) {
		// No notifications are requested for any object.
		return Permissions.NO_PERMISSIONS;
	}

	public Permissions getWarnPermissions(ClcObject object, Object requester) {
		return Permissions.NO_PERMISSIONS;
	}

	@Override
	public Permissions getReservedPermissions(ClcObject object, Object requester) {
		// Reserves all permissions only for experiments; other objects get none.
		if(object instanceof Experiment){
			return Permissions.ALL_PERMISSIONS;
		}
		return Permissions.NO_PERMISSIONS;
	}
	
	public String getReason() {
		// Uses the algorithm name, for example "Hierarchical Clustering of Samples is in
		// progress".
		return getName() + " is in progress";
	}
}
