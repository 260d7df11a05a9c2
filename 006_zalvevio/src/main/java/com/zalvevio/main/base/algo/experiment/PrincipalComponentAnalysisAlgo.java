/*
 * Runs a principal component analysis over expression samples, taken from a single experiment or
 * from individually selected samples. checkParametersAndInput validates the inputs and calculate
 * does the analysis. Both read the selected value type into the shared field dataToAnalyze.
 * calculate gathers the samples, drops feature rows that hold invalid values, and decomposes the
 * resulting features-by-samples matrix with an SVD. It then fills one PrincipalComponent with
 * projection, correlation and scree plot data, sample labels and a history entry, all inside a
 * no-undo block. The public static helpers do mean, variance, centering and scaling on plain
 * arrays.
 */
package com.zalvevio.main.base.algo.experiment;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.algorithm.Multiplicity;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.matrix.Matrix;
import com.zalvevio.api.base.math.matrix.SimpleMatrix;
import com.zalvevio.api.base.math.matrix.SingularValueDecomposition;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.math.permutation.PermutationTools;
import com.zalvevio.api.base.math.settheory.PartialFunction;
import com.zalvevio.api.base.math.settheory.SetTheoryTools;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.MappedCollections;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.iterator.MovableObjectIterator;
import com.zalvevio.api.clc.datatypes.graph.PrincipalComponent;
import com.zalvevio.api.clc.math.basicstats.DoubleAndIntegerHolder;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.main.base.data.experiment.DoubleRowIterator;
import com.zalvevio.api.main.base.data.experiment.Experiment;
import com.zalvevio.api.main.base.data.experiment.ExperimentFactory;
import com.zalvevio.api.main.base.data.experiment.ExperimentalFactor;
import com.zalvevio.api.main.base.data.experiment.ExperimentalGroup;
import com.zalvevio.api.main.base.data.experiment.ExperimentalSample;
import com.zalvevio.api.main.base.data.experiment.ExperimentalTools;
import com.zalvevio.api.main.base.data.experiment.RnaSeqSample;
import com.zalvevio.api.main.base.data.experiment.SampleColumnEnum;
import com.zalvevio.api.main.base.data.experiment.SampleData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Calculates Principal Component Analysis (PCA) on an experiment or a set of experimental samples
 */
@NonExclusive(minThreads = 1, maxThreads = 1)
public class PrincipalComponentAnalysisAlgo extends Algo implements PermissionController {

	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "PrincipalComponentAnalysisAlgo");

	public static final String ID = "principal_components";
	public static final double VERSION = 1.0;
	public static long algoVersionUID = 533596;
	/**
	 * Exactly one Experiment is declared on the input channel, but calculate and
	 * checkParametersAndInput also handle loose ExperimentalSample objects from the same iterator.
	 */
	public static final ChannelDescription<Experiment> INPUT = ChannelDescription.create("Experiment", Experiment.class, "input_experiment", Multiplicity.ONE);
	public static final ChannelDescription<PrincipalComponent> OUTPUT = ChannelDescription.create("PCA plot", PrincipalComponent.class, "principal_component_analysis_results");

	/**
	 * Built afresh by each calculate call; every setter on it runs between startNoUndoBlock and
	 * endNoUndoBlock.
	 */
	private PrincipalComponent pca;
	/**
	 * Holds the SampleData chosen in the parameters; its columnEnum decides which value column
	 * feeds the matrix, and longDisplayName goes into the history.
	 */
	private SampleData dataToAnalyze;
	/**
	 * Threshold below which scaleToUnitVariance treats a variance as zero.
	 */
	private static final double TOL = 1.0e-15;

	public PrincipalComponentAnalysisAlgo(ApplicationContext applicationContext) {
		super(applicationContext);
		addInputChannel(INPUT.createDefaultInputChannel());
		addOutputChannel(OUTPUT.createDefaultOutputChannel());

	}

	/**
	 * Drains the input iterator into an array in arrival order, so objects[0] is the first input;
	 * the type checks in calculate and checkParametersAndInput depend on this order.
	 */
	private ClcObject[] setInputObjects() {
		KnownEndIterator<? extends ClcObject> sampleInputs = getInputObjectsIteratorProvider().iterator();
		List<ClcObject> tempList = new ArrayList<ClcObject>();
		while (sampleInputs.hasNext()) {
			tempList.add((ClcObject)sampleInputs.next());
		}
		return tempList.toArray(new ClcObject[0]);
	}

	@Override
	public String getName() {
		return "Principal Component Analysis";
	}

	@Override
	public String getClassKey() {
		return ID;
	}

	@Override
	public double getVersion() {
		return VERSION;
	}

	@Override
	protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameters) {
		return new PrincipalComponentAnalysisAlgoParameters(parameters);
	}

	
	@Override
	public AlgoParameters createNewDefaultParameterObject() {
		// The base default object is wrapped by the parameters class so its defaults are written
		// into it before it is returned.
		AlgoParameters result = super.createNewDefaultParameterObject();
		new PrincipalComponentAnalysisAlgoParameters(result).setToDefault();
		return result;
	}
	
	/**
	 * Thin wrapper so callers can run the same decomposition with their own progress activity.
	 */
	public static SingularValueDecomposition getSVD(Matrix dataMatrix, Activity pm) {
		return new SingularValueDecomposition(dataMatrix, pm);
	}

	/**
	 * Builds the same valid-row matrix as calculate does inline, with samples as columns, and
	 * optionally zero-centres each column. It returns the matrix together with the probe IDs of
	 * the rows it dropped. It reads allSamples.get(0), so an empty list throws.
	 */
	public static Pair<Matrix, List<String>> preprocessData(List<ExperimentalSample> allSamples, SampleColumnEnum<Double> columnEnum, boolean applyCentering, boolean applyScaling) {
		int columns = allSamples.size();
		MovableObjectIterator<String> idIter = allSamples.get(0).getSampleColumn(SampleColumnEnum.PROBE_ID).getMovableObjectIterator();
		List<SampleColumnEnum<Double>> sampleColumnEnums = new ArrayList<SampleColumnEnum<Double>>();
		sampleColumnEnums.add((SampleColumnEnum<Double>)columnEnum);

		// Keyed by original row index and kept in insertion order, so matrix rows follow the
		// feature order of the samples.
		Map<Integer,double[]> validData = new LinkedHashMap<Integer,double[]>();
		List<String> badGenes = new ArrayList<String>();
		DoubleRowIterator rowIter = ExperimentFactory.getInstance().createRowIterator(allSamples, sampleColumnEnums);
		int row = 0;

		while (rowIter.hasNext()) {
			double[] next = rowIter.next();
			if (rowIter.isRowValid()) {
				double[] r = new double[columns];
				for (int i = 0; i < r.length; i++) {
					r[i] = next[i];
				}
				validData.put(row, r);
			}
			else {
				// Probe IDs are read from the first sample only, at the same row index as the
				// invalid row, so every sample is expected to share the feature order.
				idIter.moveTo(row);
				badGenes.add(idIter.next());
			}
			row ++;
		}
		int w = 0;
		Matrix dataMatrix = new SimpleMatrix(validData.size(), columns);
		for (double[] data : validData.values()) {
			dataMatrix.setRow(w++, data);
		}
		// Each column is centred separately, so every sample ends with mean zero; for example a
		// column {1,2,3} becomes {-1,0,1}.
		if (applyCentering) {
			LOGGER.info("centering is applied: ");
			for (int c = 0; c < dataMatrix.numColumns(); c++) {
				double[] column = new double[dataMatrix.numRows()];
				for (int r = 0; r < column.length; r++) {
					column[r] = dataMatrix.getEntry(r, c);
				}
				dataMatrix.setColumn(c, centerOnZero(column));
			}
		}
		Pair<Matrix, List<String>> cleanedData = Pair.of(dataMatrix, badGenes);
		return cleanedData;
	}

	/**
	 * Arithmetic mean; an empty array gives 0/0, which is NaN.
	 */
	public static double getMean(double[] d) {
		double mean = 0;
		for (int i = 0; i < d.length; i++) {
			mean += d[i];
		}
		mean = mean/d.length;

		return mean;
	}

	/**
	 * Sample variance with an n-1 divisor, e.g. {1,2,3}: mean 2, squared deviations sum to 2,
	 * variance 2/2 = 1. A one-element array divides zero by zero and yields NaN.
	 */
	public static double getVariance(double[] d) {
		double mean = getMean(d);
		double ssd = 0;
		for (int i = 0; i < d.length; i++) {
			ssd = ssd + (d[i]-mean)*(d[i]-mean);
		}

		double variance = ssd/(d.length - 1);
		return variance;
	}

	/**
	 * Works in place and returns the same array it was given, so the caller's data is changed.
	 */
	public static double[] centerOnZero(double[]d) {
		double mean = getMean(d);
		for (int i = 0; i < d.length; i++) {
			d[i] -= mean;
		}
		return d;
	}

	/**
	 * Works in place and divides by the standard deviation, e.g. {2,4,6} has variance 4 and
	 * becomes {1,2,3}. A constant array gets null and stays unchanged.
	 */
	public static double[] scaleToUnitVariance(double[] d) {
		double variance = getVariance(d);
		//Return null rather than NaN values
		if (Math.abs(variance) < TOL) {
			return null;
		}

		for (int i = 0; i < d.length; i++) {
			d[i] =  d[i]/Math.sqrt(variance);
		}
		return d;
	}

	/**
	 * Order of work: resolve the value column, collect samples, name them, build the matrix of
	 * valid rows, run the SVD, then derive the three plots and the labels before posting one
	 * result object.
	 */
	@Override
	public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException {
		PrincipalComponentAnalysisAlgoParameters params = new PrincipalComponentAnalysisAlgoParameters(getParameters());
		dataToAnalyze = (SampleData) params.transformData.get();

		ClcObject[] objects = setInputObjects();
		
		// A loose sample is added as a view of its current view; an experiment contributes all its
		// samples. Other input types are skipped.
		List<ExperimentalSample> allSamples = new ArrayList<ExperimentalSample>();
		for (int i = 0; i < objects.length; i++) {
			if (objects[i] instanceof ExperimentalSample) {
				final ExperimentalSample sample = (ExperimentalSample)objects[i];
				allSamples.add(sample.asSampleView(sample.getView()));
			}
			else if (objects[i] instanceof Experiment) {
				allSamples.addAll(((Experiment)objects[i]).getSamples());
			}
		}

		// Create the SampleGrouping for the result
		final Set<String> sampleNames = new LinkedHashSet<String>(allSamples.size());
		Object sampleGrouping;
		// With an experiment first, grouping comes from the experiment and sampleNames stays
		// empty; otherwise sampleNames supplies the labels used later for loose samples.
		if (objects[0] instanceof Experiment) {
			sampleGrouping = ExperimentalTools.createSampleGrouping((Experiment) objects[0]);
		} else {
			boolean namesAreUnique = true;
			for (ExperimentalSample sample : allSamples) {
				 // Set.add returns false on a repeat, so one duplicate name clears the flag for
				 // the whole list.
				 namesAreUnique &= sampleNames.add(sample.getName());
			}
			if (namesAreUnique) {
				for (ExperimentalSample sample : allSamples) {
					sampleNames.add(sample.getName());
				}
			}
			else {
				// Falls back to parent-prefixed names such as "P_A". If two of those still clash,
				// every sample is renamed with a running suffix, e.g. samples A, A, B become A-1,
				// A-2, B-3.
				sampleNames.clear();
				List<String> uniqueNames = getParentPrefixedNames(allSamples);
				if (new HashSet<String>(uniqueNames).size() < uniqueNames.size()) {
					uniqueNames = getSerialSuffixedNames(allSamples);
				}
				sampleNames.addAll(uniqueNames);
			}
			sampleGrouping = SetTheoryTools.createEmptyPartialFunction(sampleNames);
		}

		pca = new PrincipalComponent((PartialFunction)sampleGrouping);
		pca.startNoUndoBlock();
		

		// Same valid-row filtering as preprocessData, but with no centering, using the column
		// chosen in the parameters.
		int columns = allSamples.size();
		MovableObjectIterator<String> idIter = allSamples.get(0).getSampleColumn(SampleColumnEnum.PROBE_ID).getMovableObjectIterator();
		List<SampleColumnEnum<Double>> sampleColumnEnums = new ArrayList<SampleColumnEnum<Double>>();
		sampleColumnEnums.add((SampleColumnEnum<Double>) dataToAnalyze.columnEnum);

		Map<Integer,double[]> validData = new LinkedHashMap<Integer,double[]>();
		List<String> badGenes = new ArrayList<String>();
		DoubleRowIterator rowIter = ExperimentFactory.getInstance().createRowIterator(allSamples, sampleColumnEnums);
		int row = 0;
		while (rowIter.hasNext()) {
			double[] next = rowIter.next();
			if (rowIter.isRowValid()) {
				double[] r = new double[columns];
				for (int i = 0; i < r.length; i++) {
					r[i] = next[i];
				}
				validData.put(row, r);
			}
			else {
				idIter.moveTo(row);
				badGenes.add(idIter.next());
			}
			row ++;
		}

		Matrix dataMatrix = new SimpleMatrix(validData.size(), columns);
		int w = 0;
		for (double[] data : validData.values()) {
			dataMatrix.setRow(w++, data);
		}
		// Plain copy of the matrix read later as entries[feature][sample] when correlating each
		// sample with the components.
		double[][] entries = new double[dataMatrix.numRows()][dataMatrix.numColumns()];
		for (int i = 0; i < entries.length; i++) {
			for (int j = 0; j < entries[i].length; j++) {
				entries[i][j] = dataMatrix.getEntry(i, j);
			}
		}
		
		// The decomposition gets a 0.9-weighted child of the progress measurer, and the U copy
		// loop below gets 0.1.
		SingularValueDecomposition svd = new SingularValueDecomposition(dataMatrix, progressMeasurer.getChildActivity(0.9));
		
		Matrix mV = svd.getV();
		Matrix mU = svd.getU();
		double[] s = svd.getSingularValues();

		// Reading s[1] needs at least two singular values, so at least two samples and two valid
		// rows.
		double s0 = s[0];
		double s1 = s[1];

		double[] projectionScatterPlotXdata = null;
		double[] projectionScatterPlotYdata = null;

		List<DoubleAndIntegerHolder> xvProj = new ArrayList<DoubleAndIntegerHolder>();
		
		// Each sample's projection on the first two components is its V entry scaled by the
		// matching singular value. Points are sorted by the first coordinate, and the permutation
		// records each sorted point's original sample index.
		for (int i = 0; i < columns; i++) {
			xvProj.add(new DoubleAndIntegerHolder(s0*mV.getEntry(i, 0), i));
		}
		Collections.sort(xvProj, DoubleAndIntegerHolder.getDoubleComparator());
		projectionScatterPlotXdata = new double[columns];
		projectionScatterPlotYdata = new double[columns];

		int p = 0;
		int[] projectionScatterPlotPermutation = new int[columns];
		for (DoubleAndIntegerHolder di : xvProj) {
			projectionScatterPlotXdata[p] = di.d;
			projectionScatterPlotYdata[p] = s1*mV.getEntry(di.n, 1);
			projectionScatterPlotPermutation[p] = di.n;
			p++;
		}
		// The sorted-to-original index list is converted by PermutationTools.getRearrangement
		// before it is stored with the plot.
		pca.setProjectionPlotPermutation(PermutationTools.getRearrangement(projectionScatterPlotPermutation));
		pca.setProjectionScatterPlotXdata(projectionScatterPlotXdata);
		pca.setProjectionScatterPlotYdata(projectionScatterPlotYdata);
		
		//Correlation scatter plot
		double[] pc1 = new double[mU.numRows()];
		double[] pc2 = new double[mU.numRows()];

		final Activity child = progressMeasurer.getChildActivity(0.1);
		// Copies the first two columns of U, one value per valid feature row.
		for (int i = 0; i < pc2.length; i++) {
			pc1[i] = mU.getEntry(i, 0);
			pc2[i] = mU.getEntry(i, 1);
			child.setProgress((i+1.0)/pc2.length);
		}

		// For each sample, x and y are Pearson correlations of its values with the first and
		// second U columns. Each vector is mean-centred, dotted, and divided by both lengths. A
		// sample exactly proportional to centred pc1 gives x = 1; a constant sample has length
		// zero and yields NaN.
		List<PointAndIndexHolder> corrPoints = new ArrayList<PointAndIndexHolder>();
		for (int i = 0; i < columns; i++) {
			double[] exprValues = new double[dataMatrix.numRows()];

			for (int j = 0; j < exprValues.length; j++) {
				exprValues[j] = entries[j][i];
			}

			double[] meanCenteredAssay = getMeanCenteredVector(exprValues);
			double[] meanCenteredPrin = getMeanCenteredVector(pc1);

			double l = getLength(meanCenteredAssay);
			double x = getDotProduct(meanCenteredAssay, meanCenteredPrin)/(l*getLength(meanCenteredPrin));

			meanCenteredPrin = getMeanCenteredVector(pc2);

			double y = getDotProduct(meanCenteredAssay, meanCenteredPrin)/( l*getLength(meanCenteredPrin));

			corrPoints.add(new PointAndIndexHolder(x, y, i));
		}
		// Sorted by x only, so points with equal x keep their insertion order, since
		// Collections.sort is stable.
		Collections.sort(corrPoints, new PointAndIndexHolderComparator());
		double[] correlationScatterPlotXdata = new double[columns];
		double[] correlationScatterPlotYdata = new double[columns];
		p = 0;

		int[] correlationScatterPlotPermutation = new int[columns];
		for (PointAndIndexHolder ai : corrPoints) {
			correlationScatterPlotXdata[p] = ai.x;
			correlationScatterPlotYdata[p] = ai.y;
			correlationScatterPlotPermutation[p] = ai.index;
			p++;
		}
		pca.setCorrelationScatterPlotXdata(correlationScatterPlotXdata);
		pca.setCorrelationScatterPlotYdata(correlationScatterPlotYdata);
		pca.setCorrelationPlotPermutation(PermutationTools.getRearrangement(correlationScatterPlotPermutation));


		
		// Each scree value is one singular value squared over the sum of all squares. For example,
		// 3,2,1 give 9/14, 4/14 and 1/14, about 0.64, 0.29 and 0.07. The loop reads
		// s[0..columns-1], so it needs at least as many singular values as samples.
		double norm = 0;
		for (int i = 0; i < s.length; i++) {
			norm += Math.pow(s[i],2);
		}
		double[] screePlotXdata = new double[columns];
		double[] screePlotYdata = new double[columns];
		for (int i = 0; i < columns; i++) {
			screePlotXdata[i] = i+1;
			screePlotYdata[i] = Math.pow(s[i], 2)/norm;
		}

		pca.setScreePlotXdata(screePlotXdata);
		pca.setScreePlotYdata(screePlotYdata);

		final HistoryEntry historyEntry = new HistoryEntry("Principal component analysis", getApplicationContext());
		// Level and expression column are only recorded when the first input is an RNA-seq sample.
		if (objects[0] instanceof ExperimentalSample) {
			ExperimentalSample sample = (ExperimentalSample) objects[0];
			if (sample instanceof RnaSeqSample) {
				historyEntry.addParameterEntry("Levels of values analyzed", sample.getView());
				historyEntry.addParameterEntry("Selected expression value on samples ", ((RnaSeqSample)sample).getExpressionColumnEnum().getName());
			}
		}
		historyEntry.addParameterEntry("Used values", dataToAnalyze.longDisplayName);
		for (int i = 0; i < objects.length; i++) {
			historyEntry.addReferredObject(objects[i]);
		}
		// Lists dropped features in the history comment. Because the test comes before the
		// increment, up to 31 IDs are written before ",...".
		if (!badGenes.isEmpty()) {
			StringBuffer sb = new StringBuffer();
			sb.append("The features  ");
			
			boolean isFirst = true;
			int max = 30;
			int count = 0;
			for (String badGene : badGenes) {
				if (count > max) {
					sb.append(",...");
					break;
				}
				sb.append(isFirst ? "" : ", ");
				sb.append(badGene);
				isFirst = false;
				count++;
			}
			sb.append("  are all ignored because of infinities or NaN values.");
			historyEntry.setComment(sb.toString());
		}
		pca.addHistory(historyEntry);

		pca.setName("Principal component");
		
		ClcObject[] input = objects;
		String[] longSampleNames = new String[allSamples.size()];
		List<String> groupNames = new ArrayList<String>();
		int sampleIndex = 0;
		boolean isExp = false;
		// Labels follow input order: a loose sample takes the next generated name, and an
		// experiment adds "group: sample" per sample in every group. The factor name goes in front
		// only when the experiment has more than one factor, e.g. "Treatment, Control: S1".
		Iterator<String> sampleNamesIt = sampleNames.iterator();
		for (int i = 0; i < input.length; i++) {
			if (input[i] instanceof ExperimentalSample) {
				longSampleNames[sampleIndex] = sampleNamesIt.next();
				sampleIndex ++;
			} 
			else if (input[i] instanceof Experiment) {
				isExp = true;
				Experiment exp = (Experiment)input[i];

				List<ExperimentalFactor> factors = exp.getFactors();
				for (ExperimentalFactor factor : factors) {
					String factorName = factor.getName();
					List<ExperimentalGroup> groups = factor.getGroups();
					for (ExperimentalGroup group : groups) {
						String groupName = group.getName();
						groupNames.add(groupName);
						List<ExperimentalSample> samples = group.getSamples();

						Set<String> sampleNamesInGroup = new LinkedHashSet<String>(samples.size());
						int n = samples.size();

						for (int j = 0; j < n; j++) {
							final ExperimentalSample sample = samples.get(j);

							sampleNamesInGroup.add(sample.getName());
							StringBuffer longSampleName = new StringBuffer();

							if (1 < exp.getFactors().size()) {
								longSampleName.append(factorName);
								longSampleName.append(", ");
							}
							longSampleName.append(groupName);
							longSampleName.append(": ");
							longSampleName.append(sample.getName());
							longSampleNames[sampleIndex] = longSampleName.toString();
							sampleIndex++;
						}
					}
				}
			}
		}
		//sort alphabetically, needed for display of colors
		if (!isExp) {
			Arrays.sort(longSampleNames);
		}
		pca.setLongSampleNames(longSampleNames);
		// Closes the block opened right after construction; the object is then posted both to the
		// handler and to the output channel.
		pca.endNoUndoBlock();
		handler.postOutputObjects(Collections.singletonList(pca), this);
		postToChannel(OUTPUT, Collections.singletonList(pca));
	}

	/**
	 * Orders correlation points by x alone; y and index are ignored.
	 */
	private static class PointAndIndexHolderComparator implements Comparator<PointAndIndexHolder> {
		@Override
		public int compare(PointAndIndexHolder o1, PointAndIndexHolder o2) {
			return Double.compare(o1.x, o2.x);
		}
	}

	@Override
	public void checkParametersAndInput(Target<String> problems) {
		super.checkParametersAndInput(problems);
		
		PrincipalComponentAnalysisAlgoParameters params = new PrincipalComponentAnalysisAlgoParameters(getParameters());
		dataToAnalyze = (SampleData) params.transformData.get();
		
		ClcObject[] objects = setInputObjects();
		
		if (Null.isEmpty(objects)) {
			problems.put("No input received by principal component analysis");
		}
		
		//check levels
		for (int i = 0; i < objects.length - 1; i++) {
			// Adjacent RNA-seq samples must share a view, compared case-insensitively, and each
			// must have the same expression column object as the first input. The first mismatch
			// reports one problem and stops further checks.
			if (objects[i+1] instanceof RnaSeqSample && objects[i] instanceof RnaSeqSample) {
				if (!((RnaSeqSample)objects[i+1]).getView().equalsIgnoreCase(((RnaSeqSample)objects[i]).getView())) {
					problems.put("Rna-seq samples must have same level (either gene or transcript");
					return;
				} else {
					if (((RnaSeqSample)objects[i+1]).getExpressionColumnEnum()!= ((RnaSeqSample)objects[0]).getExpressionColumnEnum()) {
						problems.put("Samples should have same expression values. They differ: " + ((RnaSeqSample)objects[i+1]).getExpressionColumnEnum().getName() + "/" + ((RnaSeqSample)objects[i]).getExpressionColumnEnum().getName() + ".");
						return;
					}
				}
			}
			// Adjacent loose samples must have equal row counts; unlike the checks above, this one
			// keeps going after a problem.
			if (objects[i+1] instanceof ExperimentalSample && objects[i] instanceof ExperimentalSample) {
				if (((ExperimentalSample)objects[i]).getRowCount() != ((ExperimentalSample)objects[i+1]).getRowCount()) {
					problems.put("All selected samples must have the same number of features (rows)");
				} 
			}
		}
		
		//Only allow one experiment
		int numberOfExperiments = 0;
		// Counts experiments and sums their samples plus loose samples into totalArrayNumber,
		// which the feature-count check below reuses and increases further.
		int totalArrayNumber = 0;
		for (ClcObject e: objects) {
			if (e instanceof Experiment) {
				numberOfExperiments++;
				totalArrayNumber += ((Experiment)e).getSamples().size();
			} else if (e instanceof ExperimentalSample) {
				totalArrayNumber++;
			}
		}
		
		if (numberOfExperiments > 1) {
			problems.put("Only possible to add one experiment");
		}
		
		//Check number of expression values in all the samples in an experiment match
		for (int i = 0; i < objects.length - 1; i++) {
			// Compares probe-ID column lengths between neighbouring inputs, using an experiment's
			// first sample as its length. It also reports when the feature count is below the
			// running sample total, since a PCA needs at least as many features as samples.
			int length = -1;

			if (objects[i+1] instanceof Experiment) {
				for (ExperimentalSample array : ((Experiment)objects[i+1]).getSamples()) {
					int l = array.getSampleColumn(SampleColumnEnum.PROBE_ID).getLength();
					if (length > -1 && l != length) {
						problems.put("All samples must have the same number of features (rows).");
						return;
					}
					length = l;
				}
				if (objects[i] instanceof ExperimentalSample) {
					totalArrayNumber ++;
					if (length != ((ExperimentalSample)objects[i]).getSampleColumn(SampleColumnEnum.PROBE_ID).getLength()) {
						problems.put("All samples must have the same number of features (rows).");
						return;
					}
				}
				else if (objects[i] instanceof Experiment) {
					if (length != ((ExperimentalSample) ((Experiment)objects[i]).getSamples().get(0)).getSampleColumn(SampleColumnEnum.PROBE_ID).getLength()) {
						problems.put("All samples must have the same number of features (rows).");
						return;
					}
				}
				totalArrayNumber += ((Experiment)objects[i+1]).getSamples().size();
				if (length < totalArrayNumber) {
					problems.put("The number of samples must not exceed the number of features (rows).");
					return;
				}
				return;
			}
			else if (objects[i+1] instanceof ExperimentalSample) {
				length = ((ExperimentalSample)objects[i+1]).getSampleColumn(SampleColumnEnum.PROBE_ID).getLength();

				if (objects[i] instanceof ExperimentalSample) {
					if (length != ((ExperimentalSample)objects[i]).getSampleColumn(SampleColumnEnum.PROBE_ID).getLength()) {
						problems.put("All selected samples must have the same number of features (rows).");
						return;
					}
				}
				else if (objects[i] instanceof Experiment) {
					if (length != (((ExperimentalSample)((Experiment)objects[i]).getSamples().get(0))).getSampleColumn(SampleColumnEnum.PROBE_ID).getLength()) {
						problems.put("All selected samples must have the same number of features (rows).");
						return;
					}
				}
				totalArrayNumber ++;
				if (length < totalArrayNumber) {
					problems.put("The number of samples must not exceed the number of features (rows).");
					return;
				}
				return;
			}
		}

		// For any value type other than the original, the first sample of a leading experiment
		// must carry that column; an experiment with no samples also reports it.
		if (!((SampleData)params.transformData.get()).equals(SampleData.ORIGINAL)) {
			if (objects[0] instanceof Experiment) {
				Experiment e = (Experiment) objects[0];
				List<ExperimentalSample> samplesList = e.getSamples();
				if (samplesList.size() < 1 || !samplesList.get(0).getSampleColumnEnums().contains(((SampleData)params.transformData.get()).columnEnum)) {
					problems.put("Experimental data do not contain \"" + ((SampleData)params.transformData.get()).longDisplayName + "\"");
				}
			}
		}
		
	}

	/**
	 * Reports every permission as denied for any object and seeker, while reserved, notify and
	 * warn permissions are all empty.
	 */
	public Permissions getDeniedPermissions(ClcObject clcObject, Object permissionSeeker) {
		return Permissions.ALL_PERMISSIONS;
	}

	@Override
	public Permissions getReservedPermissions(ClcObject clcObject, Object permissionSeeker) {
		return Permissions.NO_PERMISSIONS;
	}

	@Override
	public Permissions getNotifyPermissions(ClcObject clcObject, Object permissionSeeker) {
		return Permissions.NO_PERMISSIONS;
	}

	public Permissions getWarnPermissions(ClcObject clcObject, Object permissionSeeker) {
		return Permissions.NO_PERMISSIONS;
	}

	/**
	 * Message shown with the permission state while the algorithm runs.
	 */
	public String getReason() {
		return "Principal components analysis in progress";
	}


	/**
	 * Prefixes each sample name with its parent's name and an underscore; a sample without a
	 * parent keeps its bare name.
	 */
	private static List<String> getParentPrefixedNames(List<ExperimentalSample> samples) {
		return MappedCollections.oneWayMappedList(samples, new Mapper<ClcObject, String>() {
			@Override
			public String getMappingOf(ClcObject source) {
				PersistenceContainer pc = source.getParent();
				if (pc == null) {
					return source.getName();
				} else {
					return pc.getName() + "_" + source.getName();
				}
			}
		});
	}

	/**
	 * One counter is shared across the whole list and pre-incremented, so suffixes start at 1 and
	 * run over every sample, unique or not.
	 */
	private static List<String> getSerialSuffixedNames(List<ExperimentalSample> samples) {
		return MappedCollections.mapDetached(samples, new Mapper<ClcObject, String>() {
			private int serialNo;

			@Override
			public String getMappingOf(ClcObject source) {
				return source.getName() + "-" + ++serialNo;
			}
		});
	}

	/**
	 * A correlation-plot point with the index of its sample in allSamples, so the order can be
	 * restored after sorting by x.
	 */
	private static final class PointAndIndexHolder {
		public PointAndIndexHolder(double x, double y, int index) {
			this.x = x;
			this.y = y;
			this.index = index;
		}
		public double x, y;
		public int index;

		/**
		 * Hash and equality use index and the exact bit patterns of x and y, so -0.0 and 0.0 count
		 * as different, and NaN equals NaN.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + index;
			long temp;
			temp = Double.doubleToLongBits(x);
			result = prime * result + (int) (temp ^ (temp >>> 32));
			temp = Double.doubleToLongBits(y);
			result = prime * result + (int) (temp ^ (temp >>> 32));
			return result;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			PointAndIndexHolder other = (PointAndIndexHolder) obj;
			if (index != other.index) {
				return false;
			}
			if (Double.doubleToLongBits(x) != Double.doubleToLongBits(other.x)) {
				return false;
			}
			if (Double.doubleToLongBits(y) != Double.doubleToLongBits(other.y)) {
				return false;
			}
			return true;
		}
	}

	/**
	 * Returns a new array and leaves the input untouched, unlike centerOnZero; an empty array
	 * gives an empty result.
	 */
	private double[] getMeanCenteredVector(double[] d) {
		double sum = 0;
		for (int i = 0; i < d.length; i++) {
			sum += d[i];
		}

		double mean = sum/d.length;

		double[] centered = new double[d.length];
		for (int i = 0; i < centered.length; i++) {
			centered[i] = d[i] - mean;
		}
		return centered;
	}

	/**
	 * Sum of pairwise products; unequal lengths throw rather than truncate.
	 */
	private double getDotProduct(double[] u, double[] v) {
		if (u.length != v.length) {
			throw new IllegalStateException("Vectors MUST have the same size when computing dot product");
		}

		double sum = 0;
		for (int i = 0; i < v.length; i++) {
			sum += v[i]*u[i];
		}
		return sum;
	}

	/**
	 * Euclidean norm, the square root of the sum of squares, e.g. {3,4} gives 5.
	 */
	private double getLength(double[] d) {
		double sum = 0;
		for (int i = 0; i < d.length; i++) {
			sum += d[i]*d[i];
		}
		return Math.sqrt(sum);
	}
}
