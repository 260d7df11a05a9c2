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
import java.util.Collection;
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
 * Runs on exactly one thread. Input is an experiment or a set of samples, and output is one
 * PrincipalComponent holding projection, correlation and scree plot data.
 */
@NonExclusive(minThreads = 1, maxThreads = 1)
public class PrincipalComponentAnalysis extends Algo implements PermissionController {
	private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, "PrincipalComponentAnalysisAlgo");

	public static final String principalComponentsKey = "principal_components";

    public static final double version = 1.0;
	public static long serialVersionUid = 533596L;

	public static final ChannelDescription<Experiment> EXPERIMENT_CHANNEL = ChannelDescription.create("Experiment", Experiment.class, "input_experiment", Multiplicity.ONE);
	public static final ChannelDescription<PrincipalComponent> PCA_PLOT_CHANNEL = ChannelDescription.create("PCA plot", PrincipalComponent.class, "principal_component_analysis_results");
	private PrincipalComponent principalComponent;
	private SampleData  sampleData;
	/**
	 * Constructs a new principal component analysis  algorithm.
	 */
	public PrincipalComponentAnalysis(ApplicationContext context) {
		super(context);
		addInputChannel(EXPERIMENT_CHANNEL.createDefaultInputChannel());
		addOutputChannel(PCA_PLOT_CHANNEL.createDefaultOutputChannel());
	}
    /**
     * Drains the input iterator into an array, keeping input order. The first element decides
     * grouping and history details in calculate.
     */
    private  ClcObject[] getInputObjects(){
    	KnownEndIterator<ClcObject> inputObjects = getInputObjectsIteratorProvider().iterator();
    	List <ClcObject> objects = new ArrayList<ClcObject>();
    	while (inputObjects.hasNext())
			objects.add(inputObjects.next());
    	return objects.toArray(new ClcObject[0]);
    }
    @Override
    public String getName() {
    	return "Principal Component Analysis";
    }
    @Override
    public String getClassKey() {
    	return principalComponentsKey;
    }
    @Override
    public double getVersion(){
    	return version;
    }
	@Override
	protected AlgoParametersInterpreter getInterpreter(AlgoParameters algoParameters) {
		return new PrincipalComponentAnalysisAlgoParameters(algoParameters);
	}
	@Override
	public AlgoParameters createNewDefaultParameterObject() {
		AlgoParameters  params = super.createNewDefaultParameterObject();
		AlgoParametersInterpreter interpreter = new PrincipalComponentAnalysisAlgoParameters(params);
		interpreter.setToDefault();
		return params;
	}
	/**
	 * Computes the singular value decomposition of the given matrix.
	 */
	public static SingularValueDecomposition decompose(Matrix probe_sample , Activity activity) {
		return new SingularValueDecomposition(probe_sample,activity);
	}
	/**
	 * Builds a features x samples matrix from the valid rows, optionally centering each column.
	 * Also returns the ids of the features that were left out.
	 */
	public static Pair<Matrix,List<String>> buildSampleMatrix(List<ExperimentalSample> samples,SampleColumnEnum<Double> sampleColumnEnum, boolean center, boolean standardize){
		// Requires a non-empty sample list whose samples share row count and order, since probe
		// ids are read from the first sample.
		int numSamples = samples.size();
		MovableObjectIterator<String> iterator = samples.get(0).getSampleColumn(SampleColumnEnum.PROBE_ID).getMovableObjectIterator();

		List<SampleColumnEnum<Double>> columns = new ArrayList<SampleColumnEnum<Double>>();
		columns.add(sampleColumnEnum);

		Map<Integer,double[]> matrix = new LinkedHashMap<Integer, double[]>();
		List<String> ignoredProbeIds = new ArrayList<String>();
		
		int row = 0;
		DoubleRowIterator rowIterator = ExperimentFactory.getInstance().createRowIterator(samples, columns);
		while(rowIterator.hasNext()){
			double[] expressions = rowIterator.next();
			if(rowIterator.isRowValid()){
				double[] matrixRow = new double[numSamples];
				for(int i=0;i<matrixRow.length;i++)
					matrixRow[i] = expressions[i];
				matrix.put(row,matrixRow);
			}else{
				iterator.moveTo(row);
				ignoredProbeIds.add(iterator.next());
			}
			row++;
		}
		Matrix sampleMatrix;
		int rowNum = 0;
		sampleMatrix = new SimpleMatrix(matrix.size(),numSamples);
		for(double [] doubles: matrix.values())
				sampleMatrix.setRow(rowNum++, doubles);

		if (center){
			logger.info("centering is applied: ");
			// Centering is per column: each sample's values minus that sample's mean over the
			// valid features.
			for (int i=0; i < sampleMatrix.numColumns(); i++){
				double[] expressions = new double[sampleMatrix.numRows()];
				for (int j = 0; j < expressions.length; j++)
					expressions[j] = sampleMatrix.getEntry(j, i);
				sampleMatrix.setColumn(i, center(expressions));
			}
		}
		Pair<Matrix, List<String>> pair = Pair.of(sampleMatrix, ignoredProbeIds);
		return pair;
	}
	/**
	 * Simple convenience method to get the mean 
	 */
	public static double mean(double[] array){
		double retval = 0;
		for (int i = 0; i < array.length; i ++)
			retval += array[i];
		// An empty array gives 0/0, i.e. NaN.
		return retval/array.length;
	}
	/**
	 * Simple convenience method to get the variance
	 */
	public static double variance(double[] array){
		double retval = 0;
		double mean = mean(array);
		for (int i = 0; i < array.length; i ++)
			retval += (array[i] - mean)*(array[i] - mean);
		// Divides by n-1. For {1, 2, 3} the mean is 2 and the squared deviations sum to 2, giving
		// 1. A single element gives 0/0, NaN.
		return retval/(array.length-1);
	}
	/**
	 * Modifies the given array in place and returns that same array.
	 */
	public static double[] center(double[] expressions){
		double mean = mean(expressions);
		for (int i=0; i < expressions.length; i++)
			expressions[i] = expressions[i] - mean;
		return expressions;
	}
	public static double[] standardize(double[] expressions){
		double variance = variance(expressions);
		// Returns null when the variance is below 1e-15, so callers must check for null. Otherwise
		// it divides in place by the standard deviation.
		if (Math.abs(variance) < 1e-15)
			return null; // no variance: cannot be scaled
		for (int i=0; i < expressions.length; i++)
			expressions[i] = expressions[i]/Math.sqrt(variance);
		return expressions;
	}

	@Override
	public void calculate(OutputHandler outputHandler, CallableExecutor runner) throws AlgoException, InterruptedException {
		// sampleData selects the analyzed column from the transformData parameter.
		PrincipalComponentAnalysisAlgoParameters params = new PrincipalComponentAnalysisAlgoParameters(getParameters());
		sampleData = params.transformData.get();
		ClcObject[] inputObjects = getInputObjects();
		List<ExperimentalSample>    samples = new ArrayList<ExperimentalSample>();
		// collect the samples of all inputs
		for (int i=0; i < inputObjects.length; i++){
			if(inputObjects[i] instanceof ExperimentalSample){
				ExperimentalSample sample = (ExperimentalSample) inputObjects[i];
				samples.add((ExperimentalSample)sample.asSampleView(sample.getView()));
			}else if(inputObjects[i] instanceof Experiment){
				samples.addAll(((Experiment)inputObjects[i]).getSamples());
			}
		}
		Set <String> nameSet = new LinkedHashSet<String>(samples.size());
		PartialFunction<String, String> k = null;
		// Grouping is taken only from the first input, and only when it is an experiment.
		// Otherwise the sample names get an empty grouping.
		if (inputObjects[0] instanceof Experiment){
			k = ExperimentalTools.createSampleGrouping((Experiment)inputObjects[0]);	
		}else{
			// Names are added once here. If all are distinct, nameSet already holds them in input
			// order and re-adding them changes nothing.
			boolean uniquefied = true;
			for (ExperimentalSample sample1 : samples )
				uniquefied &= nameSet.add( sample1.getName());
			if (uniquefied) {
				for (ExperimentalSample sample1 : samples)
					nameSet.add(sample1.getName());
			} else{
				nameSet.clear();
				// Duplicate names are qualified with the parent's name as "parent_name". If those
				// still collide, every name gets a running suffix, so A, A, B become,
				// B-3.
				List <String> nameList = qualifiedSampleNames(samples);
				if ((new HashSet<String>(nameList).size()) < nameList.size())
					nameList = uniqueSampleNames(samples);
				nameSet.addAll(nameList);
			}
			k = SetTheoryTools.createEmptyPartialFunction(nameSet);
		}
		principalComponent = new PrincipalComponent(k);
		// All setters on the result run inside this no-undo block, which is closed just before
		// posting.
		principalComponent.startNoUndoBlock();
		int numSamples = samples.size();
		MovableObjectIterator<String> iterator = samples.get(0).getSampleColumn(SampleColumnEnum.PROBE_ID).getMovableObjectIterator();

		List<SampleColumnEnum<Double>> columns = new ArrayList<SampleColumnEnum<Double>>();
		columns.add(sampleData .columnEnum);

		// Keyed by original row number and kept in insertion order, so matrix rows follow feature
		// order and invalid rows are simply absent.
		Map<Integer,double[]> matrix = new LinkedHashMap<Integer, double[]>();
		List<String> ignoredProbeIds = new ArrayList<String>();
		
		int row = 0;
		DoubleRowIterator rowIterator = ExperimentFactory.getInstance().createRowIterator(samples, columns);
		while(rowIterator.hasNext()){
			double[] expressions = rowIterator.next();
			if(rowIterator.isRowValid()){
				// Only the first numSamples values are copied; with a single requested column the
				// row iterator yields one value per sample.
				double[] matrixRow = new double[numSamples];
				for(int i=0;i<matrixRow.length;i++)
					matrixRow[i] = expressions[i];
				matrix.put(row,matrixRow);
			}else{
				// Invalid rows are reported by probe id taken from the first sample. This relies
				// on every sample having the same features in the same row order.
				iterator.moveTo(row);
				ignoredProbeIds.add(iterator.next());
			}
			row++;
		}
		Matrix sampleMatrix;
		int rowNum = 0;
		sampleMatrix = new SimpleMatrix(matrix.size(),numSamples);
		for(double [] doubles: matrix.values())
				sampleMatrix.setRow(rowNum++, doubles);
		
		// copy matrix to two dimensional array
		double[][] values = new double[sampleMatrix.numRows()][sampleMatrix.numColumns()];
		for (int i=0; i < values.length; i++)
			for (int j = 0; j < values[i].length; j++)
				values[i][j] = sampleMatrix.getEntry(i, j);
		// singular value decomposition
		Activity childActivity = progressMeasurer.getChildActivity(0.9); // later on we do some computations
		SingularValueDecomposition svd = new SingularValueDecomposition(sampleMatrix, childActivity);
		Matrix V = svd.getV();
		Matrix U = svd.getU(); 
		double[] singularValues = svd.getSingularValues();
		// Reading index 1 needs at least two singular values, so at least two samples and two
		// valid features must reach this point.
		double singularValueZero = singularValues[0];
		double singularValueOne  = singularValues[1];
		// Now pick out the principal component projections
		// The first principal component is w0*v0. The second components is w1*v1
		List <DoubleAndIntegerHolder> doubleHolders = new ArrayList<DoubleAndIntegerHolder>();
		for (int n = 0; n < numSamples; n++){
			// Since the matrix is features x samples, X = U S V^T gives X^T U = V S. So sample n's
			// score on component k is s_k times V(n,k), and these scores are the projection
			// scatter plot coordinates.
			DoubleAndIntegerHolder holder = new DoubleAndIntegerHolder(singularValueZero*V.getEntry(n, 0), n );
			doubleHolders.add(holder);
		}
		// sort the holders on the first projection
		Collections.sort(doubleHolders, DoubleAndIntegerHolder.getDoubleComparator());
		double[] dataZero = new double[numSamples];
		double[] dataOne  = new double[numSamples];
		int dataIndex = 0;
		int[] indexes = new int[numSamples];
		for (DoubleAndIntegerHolder d : doubleHolders){
			dataZero[dataIndex] = d.d;
			dataOne [dataIndex] = singularValueOne*V.getEntry(d.n, 1);
			indexes[dataIndex] = d.n;
			dataIndex++;
		}
		
		// The permutation records which original sample sits at each sorted position, so the plot
		// can map points back to samples.
		principalComponent.setProjectionPlotPermutation(PermutationTools.getRearrangement( indexes));
		
		principalComponent.setProjectionScatterPlotXdata(dataZero);
		principalComponent.setProjectionScatterPlotYdata(dataOne);
		// The first two columns of U are the component vectors over features, one entry per valid
		// row, so they line up with the rows of values.
		double[] pc1 = new double[U.numRows()];
		double[] pc2 = new double[U.numRows()];
		childActivity = progressMeasurer.getChildActivity(0.1);
 		for (int n=0; n < pc2.length; n++){
			pc1[n] = U.getEntry(n, 0);
			pc2[n] = U.getEntry(n, 1);
			childActivity.setProgress( (n+1) / (double) pc2.length);
		}
		// correlation of each sample with the first two principal components
		List <CorrelationEntry> correlationEntries = new ArrayList<CorrelationEntry>();
		// Pearson correlation of each sample's feature values with each component vector. Both
		// sides are mean-centered, then the dot product is divided by the product of norms, giving
		// r in [-1, 1]. A sample that is constant over all valid features has zero norm and yields
		// NaN.
		for (int index=0;index < numSamples; index++){
			double[] xd = new double[matrix.size()];
			for(int i=0;i<xd.length;i++)
				xd[i] = values[i][index];
			double[] meanfreeXd = subtractMean(xd);
			double[] meanfreePc1 = subtractMean(pc1);
			double xd_norm = euclideanNorm(meanfreeXd);
			double pc1Norm = euclideanNorm(meanfreePc1);
			double r1       = dotProduct(meanfreeXd, meanfreePc1)/(xd_norm*pc1Norm);
			double[] meanfreePc2 = subtractMean(pc2);
			double pc2Norm = euclideanNorm(meanfreePc2);
			double r2 = dotProduct(meanfreeXd,meanfreePc2)/(xd_norm*pc2Norm);
			correlationEntries.add( new CorrelationEntry(r1,r2, index));
		}
		// Orders entries by correlation with the first component only. permArray then maps sorted
		// positions back to sample indexes, as for the projection plot.
		Collections.sort(correlationEntries,new CorrelationComparator());
		double[] rvalues0 = new double[numSamples];
		double[] rvalues1 = new double[numSamples];
		int[] permArray = new int[numSamples];
		int n=0; 
		for (CorrelationEntry correlationEntry : correlationEntries){
			rvalues0[n] = correlationEntry.xCorrelation;
			rvalues1[n] = correlationEntry.yCorrelation;
			permArray[n] = correlationEntry.index;
			n++;
		}
		principalComponent.setCorrelationScatterPlotXdata(rvalues0);
		principalComponent.setCorrelationScatterPlotYdata(rvalues1);
		principalComponent.setCorrelationPlotPermutation( PermutationTools.getRearrangement(permArray));

		// scree plot 
		// compute variance sum
		double sumOfVariances = 0;
		for (int i = 0; i  < singularValues.length; i++)
			sumOfVariances += Math.pow(singularValues[i], 2);
		double[] xscree = new double[numSamples];
		double[] yscree = new double[numSamples];
		for (n=0; n < numSamples; n++){
			// Component numbers on the x axis are 1-based.
			xscree[n] = n + 1;
			// Each component's share of the total variance. For singular values 3, 2, 1 the
			// squares are 9, 4, 1, summing to 14, which gives 0.643, 0.286 and 0.071. Reading
			// index n up to numSamples-1 needs at least as many singular values as samples.
			yscree[n] = Math.pow(singularValues[n], 2) / sumOfVariances; 
		}
		principalComponent.setScreePlotXdata(xscree);
		principalComponent.setScreePlotYdata(yscree);

		HistoryEntry historyEntry = new HistoryEntry("Principal component analysis", getApplicationContext());
		if (inputObjects[0] instanceof ExperimentalSample){
			ExperimentalSample first = (ExperimentalSample) inputObjects[0];
			if (first instanceof RnaSeqSample){
				historyEntry.addParameterEntry("Levels of values analyzed", first.getView());
				historyEntry.addParameterEntry("Selected expression value on samples ", ((RnaSeqSample)first).getExpressionColumnEnum().getName());
			}
		}
		historyEntry.addParameterEntry("Used values", sampleData.longDisplayName); 
		for (int i=0; i < inputObjects.length; i++)
			historyEntry.addReferredObject(inputObjects[i]);
		if (!ignoredProbeIds.isEmpty()){
			StringBuffer sb = new StringBuffer();
			sb.append("The features  ");
			boolean first = true;
			int maxNumToShow = 30;
			int count = 0;
			for (String id : ignoredProbeIds){
				// Appends at most 31 ids. The check is true only once count reaches 31, and ",..."
				// is added only if more ids remain.
				if (maxNumToShow < count){
					sb.append(",...");
					break;
				}
				sb.append(first ? "": ", ");
				sb.append(id);
				first = false;
				count++;
			}
			sb.append("  are all ignored because of infinities or NaN values.");
			historyEntry.setComment(sb.toString());
		}
		principalComponent.addHistory(historyEntry);
		principalComponent.setName("Principal component");

		// check if we have experimental samples or experiment as input 

		String [] samplenames = new String[samples.size()];
		List<String> group_names = new ArrayList<String>();
		int idx = 0;
		boolean have_experiment = false;
		Iterator<String> samples_iterator = nameSet.iterator();
		// One long name per sample, in input order. Separate samples take the next name from
		// nameSet. Experiment samples are labelled "group: sample", prefixed with "factor, " when
		// the experiment has more than one factor.
		for(int i = 0; i< inputObjects.length;i++){
			if (inputObjects[i] instanceof ExperimentalSample){
				samplenames[idx] = samples_iterator.next();
				idx++;
			}
			else if (inputObjects[i] instanceof Experiment){
				have_experiment = true;
				Experiment exp =(Experiment) inputObjects[i];
			for(ExperimentalFactor factor : exp.getFactors()){
				String factor_name = factor.getName();
				for(ExperimentalGroup group : factor.getGroups()){
					String group_name = group.getName();
					group_names.add(group_name);
					List<ExperimentalSample> experimentalSamples = group.getSamples();
					Set<String>  group_names_set = new LinkedHashSet<String>(experimentalSamples.size());
					
					for(int j = 0 ; j < experimentalSamples.size();j++){
						ExperimentalSample sample = experimentalSamples.get(j);
						
						group_names_set.add(sample.getName());
						StringBuffer b = new StringBuffer();
							if(1<exp.getFactors().size()){
							b.append(factor_name).append(", ");
							}
							b.append(group_name).append(": ");
							b.append(sample.getName());
						samplenames[idx] = b.toString();
						idx++;
					}
					
				}
				}
			}
			
		}
		// sort the samples
		if(!have_experiment)
			Arrays.sort(samplenames);
		// Names are sorted alphabetically only when no experiment was given; with an experiment
		// they stay in factor and group order.
		principalComponent.setLongSampleNames(samplenames);
		principalComponent.endNoUndoBlock();
		// The result is posted both to the output handler and to the PCA plot channel.
		outputHandler.postOutputObjects(Collections.singletonList(principalComponent), this);
		postToChannel(PCA_PLOT_CHANNEL,Collections.singletonList(principalComponent));
    }
	@Override
	public void checkParametersAndInput(Target<String> target) {
		super.checkParametersAndInput(target);
		PrincipalComponentAnalysisAlgoParameters params = new PrincipalComponentAnalysisAlgoParameters(getParameters());
		sampleData = params.transformData.get();

		ClcObject[] inputObjects = getInputObjects();
		if (Null.isEmpty(inputObjects)){
			target.put("No input received by principal component analysis");
			return;
		}
		// check rna-seq samples
		for(int i = 0; i <inputObjects.length - 1;i++){
		// Adjacent inputs are compared pairwise. RNA-seq views must match ignoring case, and each
		// expression column must be the same enum instance as the first input's.
		if(inputObjects[i+1] instanceof RnaSeqSample){
			if(inputObjects[i] instanceof RnaSeqSample){
				if(!((RnaSeqSample)inputObjects[i+1]).getView().equalsIgnoreCase(
				((RnaSeqSample)inputObjects[i]).getView())){
					target.put("Rna-seq samples must have same level (either gene or transcript");
					return;
				}
			if(((RnaSeqSample)inputObjects[i+1]).getExpressionColumnEnum() != 
					((RnaSeqSample)inputObjects[0]).getExpressionColumnEnum()){
				target.put("Samples should have same expression values. They differ: "+
			((RnaSeqSample)inputObjects[i+1]).getExpressionColumnEnum().getName()+"/"+
			((RnaSeqSample)inputObjects[i]).getExpressionColumnEnum().getName()+
			".");
				return;
			}
			}
		}
		// check samples have the same number of rows
		
		if (inputObjects[i+1] instanceof ExperimentalSample && (inputObjects[i] instanceof ExperimentalSample)){
			// A row-count mismatch is recorded without returning, so later checks can add their
			// own messages.
			if (((ExperimentalSample)inputObjects[i]).getRowCount() != ((ExperimentalSample)inputObjects[i+1]).getRowCount()){
				target.put("All selected samples must have the same number of features (rows)");
			}
		}}
		
		int selectedNum = 0;	
		int totalSelectedSamples = 0;
		for (ClcObject obj : inputObjects){
			if (obj instanceof Experiment){
				selectedNum++;
				totalSelectedSamples+=((Experiment)obj).getSamples().size();
			}else if (obj instanceof ExperimentalSample)
				totalSelectedSamples++;
		}
		if (selectedNum > 1){
			target.put("Only possible to add one experiment");
		}
		// Only the first adjacent pair whose second item is an experiment or a sample is examined;
		// either branch returns after it.
		for (int i = 0; i < inputObjects.length-1; i++){
			int numItems = -1;
			if (inputObjects[i+1] instanceof Experiment){
				List <ExperimentalSample> samples = ((Experiment) inputObjects[i+1]).getSamples();
				for (ExperimentalSample sample : samples){
					int len = sample.getSampleColumn(SampleColumnEnum.PROBE_ID).getLength();
					if (numItems > -1 && len != numItems){
						target.put("All samples must have the same number of features (rows).");
						return;
					}
					numItems = len;
				}
				if (inputObjects[i] instanceof ExperimentalSample){
					totalSelectedSamples++;
					if (numItems != ((ExperimentalSample)inputObjects[i]).getSampleColumn(SampleColumnEnum.PROBE_ID).getLength()){
						target.put("All samples must have the same number of features (rows).");
						return;
					}
				}else if (inputObjects[i] instanceof Experiment){
					if (numItems != ((ExperimentalSample) ((Experiment)inputObjects[i]).getSamples().get(0)).getSampleColumn(SampleColumnEnum.PROBE_ID).getLength()){
						target.put("All samples must have the same number of features (rows).");
						return;
					}
					
				}
				// is the number of samples smaller or equal to the number of items?
				totalSelectedSamples+=(((Experiment)inputObjects[i+1]).getSamples().size());
				// Rejects more samples than features; the scree plot in calculate reads one
				// singular value per sample.
				if (numItems < totalSelectedSamples){
					target.put("The number of samples must not exceed the number of features (rows).");
					return;
				}
				return;
			}
			if (inputObjects[i+1] instanceof ExperimentalSample){
				int len = ((ExperimentalSample)inputObjects[i+1]).getSampleColumn(SampleColumnEnum.PROBE_ID).getLength();
				if (inputObjects[i] instanceof ExperimentalSample){
					if (len != ((ExperimentalSample)inputObjects[i]).getSampleColumn(SampleColumnEnum.PROBE_ID).getLength()){
						target.put("All selected samples must have the same number of features (rows).");
						return;
					}
				}else if (inputObjects[i] instanceof Experiment){
					if (len != ((ExperimentalSample) ((Experiment)inputObjects[i]).getSamples().get(0)).getSampleColumn(SampleColumnEnum.PROBE_ID).getLength()){
						target.put("All selected samples must have the same number of features (rows).");
						return;
					}
				}
				totalSelectedSamples++;
				if (len < totalSelectedSamples){
					target.put("The number of samples must not exceed the number of features (rows).");
					return;
				}
				return;
			}
		}
		// Columns need checking only for a transformed value on an experiment. The first sample's
		// available columns stand for the whole experiment.
		if (params.transformData.get().equals(SampleData.ORIGINAL)|| !(inputObjects[0] instanceof Experiment))
			return;
		// experiments: check if we really do have data available
		List <ExperimentalSample> samples = ((Experiment)inputObjects[0]).getSamples();
		if ((samples.size() >= 1))
			if (samples.get(0).getSampleColumnEnums().contains(params.transformData.get().columnEnum))
				return;
		target.put("Experimental data do not contain \"" + params.transformData.get().longDisplayName + "\"");
	}


	public Permissions getDeniedPermissions(ClcObject object,
			Object environmentContext) {
		// Every permission is reported as denied for any object, and none as reserved, notify or
		// warn; getReason supplies the text shown.
		return Permissions.ALL_PERMISSIONS;
	}
	@Override
	public Permissions getReservedPermissions(ClcObject object,
			Object environmentContext) {
		return Permissions.NO_PERMISSIONS;
	}
	@Override
	public Permissions getNotifyPermissions(ClcObject object,
			Object environmentContext) {
		return Permissions.NO_PERMISSIONS;
	}
	public Permissions getWarnPermissions(ClcObject object,
			Object environmentContext) {
		return Permissions.NO_PERMISSIONS;
	}
	public String getReason() {
		return "Principal components analysis in progress";
	}
	private final static class CorrelationEntry{
		public double xCorrelation;
		public double yCorrelation;
		public int index;
		
		public CorrelationEntry(double xCor, double yCor, int idx) {
			xCorrelation = xCor;
			yCorrelation = yCor;
			index = idx;
		}
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + index;
			long temp;
			temp = Double.doubleToLongBits(xCorrelation);
			result = prime * result + (int) (temp ^ (temp >>> 32));
			temp = Double.doubleToLongBits(yCorrelation);
			result = prime * result + (int) (temp ^ (temp >>> 32));
			return result;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			CorrelationEntry other = (CorrelationEntry) obj;
			if (index != other.index)
				return false;
			// Comparing bit patterns keeps equals consistent with hashCode: NaN equals NaN, while
			// 0.0 and -0.0 differ.
			if (Double.doubleToLongBits(xCorrelation) != Double
					.doubleToLongBits(other.xCorrelation))
				return false;
			if (Double.doubleToLongBits(yCorrelation) != Double
					.doubleToLongBits(other.yCorrelation))
				return false;
			return true;
		}
		
	}
	private static class CorrelationComparator implements Comparator<CorrelationEntry>{

		@Override
		public int compare(CorrelationEntry o1, CorrelationEntry o2) {
			// Double.compare orders NaN after every number.
			return Double.compare(o1.xCorrelation, o2.xCorrelation);
		}
		
	}
	private static List<String> qualifiedSampleNames(
			List<ExperimentalSample> samples) {
		return MappedCollections.oneWayMappedList(samples, new Mapper<ClcObject, String>() {
			@Override
			public String getMappingOf(ClcObject input) {
				PersistenceContainer parent = input.getParent();
				// Samples without a parent keep their plain name.
				if (parent == null)
					return input.getName();
				return parent.getName() + "_" + input.getName();
			}
		
		});
	}
	private static List<String> uniqueSampleNames(List<ExperimentalSample> samples) {
		return MappedCollections.mapDetached(samples, new Mapper<ClcObject,String>(){
			private int count;
			@Override
			public String getMappingOf(ClcObject input){
				// The counter runs across the whole list, not per name.
				return input.getName() + "-" + ++count;
			}
		});
	}
	/**
	 * Returns a new array and leaves the input unchanged.
	 */
	private double[] subtractMean(double[] array){
		double sum = 0;
		for (int i = 0; i < array.length; i++)
			sum+= array[i];
		double mean = sum/array.length;
		double[] retval = new double[array.length];
		for (int i=0; i < retval.length; i++)
			retval[i] = array[i] - mean;
		return retval;
	}
	/**
	 * Get the dot product of two vectors.
	 */
	private double dotProduct(double [] u, double[] v){
		// Mismatched lengths throw rather than summing over the shorter vector.
		if (u.length != v.length)
			throw new IllegalStateException("Vectors MUST have the same size when computing dot product");
		double sum = 0;
		for (int i = 0; i < v.length; i++)
			sum+= u[i]*v[i];
		return sum;
	}
	private double euclideanNorm(double[] v){
		double sum = 0;
		for (int i = 0; i < v.length; i++)
			sum+= v[i]*v[i];
		return Math.sqrt(sum);
	}

}
