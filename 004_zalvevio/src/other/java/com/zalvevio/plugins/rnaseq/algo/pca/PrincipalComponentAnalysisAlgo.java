package com.zalvevio.plugins.rnaseq.algo.pca;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.KnownEndIteratorProvider;
import com.zalvevio.api.base.algorithm.Multiplicity;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.matrix.Matrix;
import com.zalvevio.api.base.math.matrix.SimpleMatrix;
import com.zalvevio.api.base.math.matrix.SingularValueDecomposition;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.math.permutation.PermutationTools;
import com.zalvevio.api.base.math.settheory.PartialFunction;
import com.zalvevio.api.base.math.settheory.SetTheoryTools;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataTable;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.MetadataLookupSettableAlgo;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.MetadataLookupSettableHelper;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.MetadataLookupSource;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.tools.MetadataSnapshotTools;
import com.zalvevio.api.clc.math.stats.normalization.CpmCalculator;
import com.zalvevio.api.clc.math.stats.normalization.TmmNormalization;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.ExpressionDataTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.ExpressionView;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.Tag;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.TagProviderObject;
import com.zalvevio.api.free.datatypes.bioinformatics.expressiondata.ExpressionData;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.plugins.rnaseq.algo.ExpressionInputValidator;
import com.zalvevio.plugins.rnaseq.datatypes.pcadata.PrincipalComponent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/**
 * <p>
 * Principal component analysis algo for RNA-Seq expression data.
 * <p>
 * The total counts are TMM normalized and transformed to moderated log CPM values (see
 * {@link PrincipalComponentAnalysisAlgo#tmmLogCpm(double[][])}). The values of each feature are then centered and
 * scaled.
 * <p>
 * The principal components are obtained by singular value decomposition.
 * <p>
 * A {@link PrincipalComponent} data set is generated.
 */
@NonExclusive(minThreads = 1, maxThreads = 1)
public class PrincipalComponentAnalysisAlgo extends Algo implements PermissionController, MetadataLookupSettableAlgo
{
	public static final double VERSION = 1.20;
	static public long REVISION = 4850;
	
	private static final ExpressionDataTagPropertyEnum countProperty = ExpressionDataTagPropertyEnum.TOTAL_COUNTS;
	/** The logger for this class */
	private static final Logger logger = ClcLogger.getLogger(ClcLogger.Algo, PrincipalComponentAnalysisAlgo.class);
	/**
	 * The input channel for expression tracks.
	 */
	public static final ChannelDescription<ExpressionData> expressionTracksChannel = ChannelDescription.create("Expression Tracks", ExpressionData.class, "input_expressiontrack", Multiplicity.ONE);
	public static final ChannelDescription<PrincipalComponent> pcaPlotChannel = ChannelDescription.create("PCA Plot", PrincipalComponent.class, "principal_component_analysis_results");

	/**
	 * Constructor
	 * 
	 * @param argContext
	 *            The current {@code ApplicationContext}
	 */
	public PrincipalComponentAnalysisAlgo(ApplicationContext argContext)
	{
		super(argContext);
		addInputChannel(expressionTracksChannel.createDefaultInputChannel());
		addOutputChannel(pcaPlotChannel.createDefaultOutputChannel());
	}

    @Override
	public void checkParametersAndInput(Target<String> argProblems)
	{
		super.checkParametersAndInput(argProblems);

		// Only the first object with each name is kept for count validation. Every later repeat is
		// listed, so a name used three times appears twice in the message.
		List<ClcObject> inputObjects = new ArrayList<ClcObject>();
		List<String> sampleNames = new ArrayList<String>();
		List<String> duplicateNames = new ArrayList<String>();

		Iterator<?> inputObjectsIterator = getInputObjectsIteratorProvider().iterator();
		while (inputObjectsIterator.hasNext())
		{
			ClcObject current = (ClcObject) inputObjectsIterator.next();
			if (!sampleNames.contains(current.getName()))
			{
				inputObjects.add(current);
				sampleNames.add(current.getName());
			}
			else
			{
				duplicateNames.add(current.getName());
			}
		}

		if (duplicateNames.size() > 0)
		{
			StringBuilder builder = new StringBuilder();
			String sep = ", ";
			for (String duplicateName : duplicateNames)
			{
				builder.append(duplicateName).append(sep);
			}

			String list = builder.toString();
			// Drops the trailing separator, for example "a, b, " becomes "a, b".
			if (list.endsWith(sep))
			{
				list = list.substring(0, list.length() - sep.length());
			}

			argProblems.put("Duplicated sample names not allowed. Duplicated sample name(s): " + list + ".");

		}

		List<String> validationProblems = new ArrayList<>();
		ExpressionInputValidator.validateCount(inputObjects, validationProblems, 2);

		for (String problem: validationProblems){
			argProblems.put(problem);
		}

	}

    @Override
	public void calculate(OutputHandler argOutputHandler, CallableExecutor argCallableExecutor)
			throws AlgoException, InterruptedException
	{
		// The first half of progress covers building the matrix. The other half goes to the
		// singular value decomposition.
		Activity childActivity = progressMeasurer.getChildActivity(0.5);
		childActivity.setProgress(0.2);
		childActivity.checkStop();

		KnownEndIteratorProvider inputObjectsIteratorProvider = getInputObjectsIteratorProvider();

		

		// A matrix with values from input data. Each row is feature/tag and each column is sample.
		double[][] values = null; 

		// An Iterator for each input object, used to get feature/tag values of the input object
		List<Iterator<Tag>> tagIterators = new ArrayList<Iterator<Tag>>(); 
		// Insertion order keeps name index i aligned with matrix column i. This relies on names
		// being unique, which checkParametersAndInput enforces.
		LinkedHashSet<String> inputObjectNames = new LinkedHashSet<String>();
		// Total count for feature/tag. needed to determine size of matrix
		int totalFeatureTagCount = 0; 

		{
			// Iterate over all the input objects.
			boolean firstObject = true;
			Iterator<?> inputIterator = inputObjectsIteratorProvider.iterator();
			while (inputIterator.hasNext())
			{
				ExpressionData current = (ExpressionData) inputIterator.next();
				tagIterators.add(current.asTagProvider().getTagIterator());
				inputObjectNames.add(current.getName());

				// Simply find the size of the matrix in the first iteration.
				if (firstObject)
				{						
					// The row count is taken from the first object only. Every sample must have
					// the same tags in the same order, otherwise next() below fails or the assert
					// fires.
					totalFeatureTagCount = countTags(current);
					firstObject = false;
				}
			}
		}

		PartialFunction<ExpressionData> samples = SetTheoryTools.createEmptyPartialFunction(inputObjectNames);

		// At this point the size of the matrix is known
		childActivity.setProgress(0.4);
		childActivity.checkStop();

		// Initialize the matrix.
		values = new double[totalFeatureTagCount][tagIterators.size()];

		// +== Iterate over all tags and fill in their values in the matrix.

		/*
		* First of all the first sample is obtained from the expression data iterator.
		* The tags of that sample are iterated, and for each of them the corresponding tag of every sample,
		* i.e. the tag having the same name as the tag of the first sample, is retrieved.
		*/
		String feature = "";

		int matrixRowNumber = 0;
		// Obtain a tag iterator for the first sample.


		ExpressionData expressionData = (ExpressionData) IteratorTools.getFirst(ExpressionData.class, inputObjectsIteratorProvider.iterator());
		// The view only selects the noun used in the empty-sample messages.
		String view = expressionData.getView();
		ExpressionView.View viewLevel = ExpressionView.View.valueOfName(view);
		String viewName;
		if (viewLevel.equals(ExpressionView.View.GENE_LEVEL)) {
			viewName = "genes";
		} else if (viewLevel.equals(ExpressionView.View.TRANCRIPT_LEVEL)) {
			viewName = "transcripts";
		} else {
			viewName = "features";
		}

		Iterator<Tag> firstIterator = expressionData.asTagProvider().getTagIterator();

		// Iterate over a tag iterator for the first sample.
		while (firstIterator.hasNext())
		{
			// Obtain feature name of the current tag
			feature = firstIterator.next().getName();
			
			// All tag iterators advance in lockstep, one tag per row. The first sample's iterator
			// in this list is separate from firstIterator.
			for (int sampleNumberIndex = 0; sampleNumberIndex < tagIterators.size(); sampleNumberIndex++)
			{
				// Retrieve tag for corresponding feature.
				Tag tag = tagIterators.get(sampleNumberIndex).next();
				assert tag.getName().equals(feature);
				
				// Get value for the current row and column.
				double tagValue = (Double) tag.getValue(countProperty);
				
				values[matrixRowNumber][sampleNumberIndex] = tagValue;
			}

			matrixRowNumber++;
		}

		childActivity.setProgress(0.6);
		childActivity.checkStop();


		//Start of normalization treatment
		double[][] leftRotatedValues = rotateLeft(values); //Rotate so that each row holds one sample, which makes the sample totals easier to calculate

		// Check for samples with no reads
		ArrayList<String> names = new ArrayList<String>(inputObjectNames);
		List<String> problems = new ArrayList<>();
		// Every empty sample is collected and posted as a status before the single warning is
		// thrown, so all of them are reported in one run.
		boolean invalidNonzeroSampleCount = checkNonZeroSamples(leftRotatedValues, names, problems, viewName);
		if (invalidNonzeroSampleCount)
		{
			StringBuilder b = new StringBuilder();

			b.append("Invalid data set. " + StringTools.getCountString(problems.size(), "problem") + " detected:\n");
			for (String p : problems)
			{
				b.append(p);
				b.append("\n");
				argOutputHandler.postStatus(p, this);
			}
			
			throw new AlgoWarningException(b.toString());
		}
 		
		//Rotated values
		double[][] transformedValues = tmmLogCpm(leftRotatedValues);
		double[][] rightRotatedValues = rotateRight(transformedValues);

		// Any non-finite value after normalization aborts the run. The affected samples are named
		// only in the log.
		boolean invalidNumerics = checkFiniteValues(rightRotatedValues, names);
		if (invalidNumerics)
		{
			throw new AlgoWarningException("Invalid data set. See log for more information");
		}


		// Center and scale the values of each feature.
		for (double[] rightRotatedValuesForGene: rightRotatedValues) {
			centerValues(rightRotatedValuesForGene);
			scaleToUnitVariance(rightRotatedValuesForGene);
		}


		MetadataTable metadataTable = buildMetadataTable(); //Metadata of the input objects for the PCA object

		//Construction of principal component result
		principalComponent = new PrincipalComponent(samples, metadataTable);

		principalComponent.startNoUndoBlock();
		principalComponent.setName(getName());

		childActivity.setProgress(0.8);
		childActivity.checkStop();

		// numRows and numCols are both the sample count. X has one row per feature and one column
		// per sample.
		int numRows = tagIterators.size();
		int numCols = rightRotatedValues[0].length;


		//Setup of data matrix
		Matrix X = new SimpleMatrix(Math.max(rightRotatedValues.length, numCols), numCols);
		int rowIndex = 0;

		for (double[] transformedValue : rightRotatedValues) {
			X.setRow(rowIndex++, transformedValue);
		}

		// Make sure the matrix is quadratic
		while (rowIndex < numCols) {
			X.setRow(rowIndex++, new double[numCols]);
		}

		//Setup of singular value decomposition
		SingularValueDecomposition svd = new SingularValueDecomposition(X, progressMeasurer.getChildActivity(0.5));

		Matrix V = svd.getV();
		double[] singularValues = svd.getSingularValues();


		//Projection coordinates
		List<double[]> projections = new ArrayList<double[]>(numRows);
		// The coordinate of sample i on component k is s_k * V[i][k]. The list holds one array per
		// component, each with one entry per sample.
		for (int componentIndex = 0; componentIndex < singularValues.length; componentIndex++) { //for each dimension of the reduced data set

            double[] newProjections = new double[numRows];
			for (rowIndex = 0 ; rowIndex < numRows ; rowIndex ++) {
				newProjections[rowIndex] = singularValues[componentIndex] * V.getEntry(rowIndex, componentIndex);
            }

			projections.add(newProjections);
        }
		

        //Identity permutation of the projections
		int[] permutation = new int[numRows];
		for (rowIndex = 0; rowIndex < numRows; rowIndex++)
			permutation[rowIndex] = rowIndex;

		principalComponent.setProjectionPlotPermutation(PermutationTools.getRearrangement(permutation));
		principalComponent.setProjectionScatterPlotData(projections);

		childActivity.setProgress(1.0);
		childActivity.checkStop();

		//== Amount of variance accounted for by the eigenvectors of the scatter matrix ==
		double total = 0.0d;
		// Each scree value is that component's share of the sum of squared singular values. For
		// example, singular values 3 and 4 give 9/25 = 0.36 and 16/25 = 0.64.
		for (int eigenVectorIndex = 0; eigenVectorIndex < singularValues.length; eigenVectorIndex++)
			total += singularValues[eigenVectorIndex] * singularValues[eigenVectorIndex];
		double[] qrSeriesXvalues = new double[numRows];
		double[] qrSeriesYvalues = new double[numRows];
		for (rowIndex = 0; rowIndex < numRows; rowIndex++)
		{
			qrSeriesXvalues[rowIndex] = rowIndex + 1.0;
			qrSeriesYvalues[rowIndex] = (singularValues[rowIndex] * singularValues[rowIndex] / total);
		}

		// Assuming "singularValues" is in descending order, i.e. highest values first

		principalComponent.setScreePlotXdata(qrSeriesXvalues);
		principalComponent.setScreePlotYdata(qrSeriesYvalues);

		addHistoryEntry(principalComponent);

        post(pcaPlotChannel, argOutputHandler, principalComponent);
	}


	/*
	* Number of tags are counted simply by using the tag iterator of the provided data and
	* increasing a counter.
	*/
	private int countTags(ExpressionData expressionData)
	{
		int tagCount = 0;
		Iterator<Tag> iterator = expressionData.asTagProvider().getTagIterator();

		while (iterator.hasNext())
		{
			iterator.next();
			++tagCount;
		}
		return tagCount;
	}

	
	/**
	 * Method for getting metadata from input data
	 * @return the metadata table of the input objects
	 */
	private MetadataTable buildMetadataTable() {
		// Reads the input objects again, including any with repeated names.
		KnownEndIteratorProvider inputObjectsIteratorProvider = getInputObjectsIteratorProvider();

		List<ClcObject> objects = new ArrayList<>(inputObjectsIteratorProvider.size());

		Iterator<?> iterator = inputObjectsIteratorProvider.iterator();
		while (iterator.hasNext()){
			objects.add((ClcObject) iterator.next());
		}

		return MetadataSnapshotTools.getMetadata(MetadataLookupSettableHelper.getMetadataLookup(metadataLookupSource, getApplicationContext(), objects), objects); //Get metadata from input data (objects)
	}


	/**
	 * Returns the name
	 * 
	 * @return The name
     */
    @Override
	public String getName()
	{
		return "PCA for RNA-Seq";
	}
    
	@Override
	public String getClassKey()
	{
		return "principal_component_for_rna_seq";
	}

    @Override
	public double getVersion()
	{
		return VERSION;
	}
	
	@Override
	protected AlgoParametersInterpreter getInterpreter(AlgoParameters argParameters)
	{
		return new PrincipalComponentAnalysisAlgoParameters(argParameters);
	}
	
    @Override
	public AlgoParameters createNewDefaultParameterObject()
	{
		AlgoParameters param = super.createNewDefaultParameterObject();
		new PrincipalComponentAnalysisAlgoParameters(param).setToDefault();
		return param;
	}

    /**
     * Every permission is denied for any object asked about.
     */
    public Permissions getDeniedPermissions(ClcObject argObject, Object argObjectEndClass)
    {
        return Permissions.ALL_PERMISSIONS;
    }

    @Override
    public Permissions getReservedPermissions(ClcObject argObject, Object argObjectEndClass)
    {
        return Permissions.NO_PERMISSIONS;
    }

    @Override
    public Permissions getNotifyPermissions(ClcObject argObject, Object argObjectEndClass)
    {
        return Permissions.NO_PERMISSIONS;
    }

    public Permissions getWarnPermissions(ClcObject argObject, Object argObjectEndClass)
    {
        return Permissions.NO_PERMISSIONS;
    }

    @Override
    public void setMetadataLookupSource(MetadataLookupSource source) {
		this.metadataLookupSource = source;
    }

    public String getReason()
    {
        return "Principal components analysis in progress";
    }
    
	/**
	 * Applies TMM normalization and transforms the counts to moderated log CPM values.
	 * @param expressionCounts raw expression counts, one row per sample (rows must be the same length)
	 * @return 2d array of normalized expression values, in the same format as the input
	 * @throws AlgoException if the normalization fails
	 */
	private final double[][] tmmLogCpm(final double[][] expressionCounts) throws AlgoException{

	    // The factors are boxed into a List because the CPM calculator takes List<Double>. The
	    // input has one row per sample.
	    List<Double> factorsList = Arrays.stream(TmmNormalization.getFactors(expressionCounts)).mapToObj((t) -> t).collect(Collectors.toList());
	    Collection<double[]> ret = CpmCalculator.getTmmAdjustedModeratedLogCpm(Arrays.asList(expressionCounts), factorsList, 1);
	    return ret.toArray(new double[0][0]);
	}

	/**
	 * Generate a version of valuesInput rotated by 90 degrees: rows become columns, and the order of the original
	 * rows is reversed.
	 *
	 * @param valuesInput to be rotated
	 * @return Rotated matrix returned
     */
	private double[][] rotateLeft(double[][] valuesInput)
	{
		int originalRowCount = valuesInput.length;
		// The input must have at least one row. Example: 3 features by 2 samples,
		// [[a,b],[c,d],[e,f]], becomes [[e,c,a],[f,d,b]].
		int originalColumnCount = valuesInput[0].length;

		// Switch rows and columns when constructing rotated matrix
		double[][] rotatedValues = new double[originalColumnCount][originalRowCount];
		for (int columnIndex = 0; columnIndex < rotatedValues.length; columnIndex++)
		{
			for (int rowIndex = 0; rowIndex < rotatedValues[0].length; rowIndex++)
			{
				// Invert indices relative to valuesInput to get it.
				rotatedValues[columnIndex][originalRowCount - rowIndex - 1] = valuesInput[rowIndex][columnIndex];
			}
		}

		return rotatedValues;
	}

	/**
	 * Generate a version of valuesInput rotated by 90 degrees in the other direction: columns become rows, and the
	 * order of the original columns is reversed. Undoes {@link #rotateLeft(double[][])}.
	 * @param valuesInput to be rotated
	 * @return Rotated matrix returned
     */
	private double[][] rotateRight(double[][] valuesInput)
	{
		int originalRowCount = valuesInput.length;
		int originalColumnCount = valuesInput[0].length;

		//Switch rows and columns when constructing rotated matrix
		double[][] rotatedValues = new double[originalColumnCount][originalRowCount];
		for (int columnIndex = 0; columnIndex < rotatedValues.length; columnIndex++)	{
			for (int rowIndex = 0; rowIndex < rotatedValues[0].length; rowIndex++)	{
				//Invert indices relative to valuesInput to get it.
				rotatedValues[columnIndex][rowIndex] = valuesInput[rowIndex][originalColumnCount - columnIndex - 1];
			}
		}

		return rotatedValues;
	}

	/**
	 * Checks that every sample (row) has a non-zero total expression and records a problem for each one that has not.
	 */
	private static boolean checkNonZeroSamples(double[][] leftRotatedValues, List<String> sampleNames, List<String> problems, String viewName) {
		boolean hasNonExpressedTagsSample = false;

		for (int i = 0; i < leftRotatedValues.length; i++){
			double[] leftRotatedFeatureValues = leftRotatedValues[i];

			double expressionSum = 0.0;
			for (double x: leftRotatedFeatureValues)
				expressionSum += x;

			// The sum is compared exactly with zero, so only a total of exactly 0 is flagged.
			if (expressionSum == 0){
				String problem = "No " + viewName + " are expressed in sample " + sampleNames.get(i);
				logger.error(problem);
				problems.add(problem);
				hasNonExpressedTagsSample = true;
			}
		}

		return hasNonExpressedTagsSample;
	}

	private boolean checkFiniteValues(double[][] transformedValuesRightRotated, List<String> samplesList) {
			// A set reports each affected sample once, however many bad values it has. Column
			// index col is the sample index.
			Set<String> problems = new HashSet<>();
	       for(int row=0; row<transformedValuesRightRotated.length; row++) {
		       for(int col=0; col<transformedValuesRightRotated[0].length; col++) {
		          if( ! Double.isFinite(transformedValuesRightRotated[row][col])) {
					  problems.add("Not a number or infinite expression value found in sample " + samplesList.get(col));
		          }
		       }
	       }

		for (String problem: problems){
			logger.error(problem);
		}

		return problems.size() > 0;
   }



	/**
	 * Center values in array by subtracting average value.
	 * @param valuesForGene values to center in place
     */
	private void centerValues(double[] valuesForGene) {
		double average = mean(valuesForGene);
	    for(int i=0; i<valuesForGene.length; i++) {
			valuesForGene[i] = valuesForGene[i] - average;
	    }
	}

	/**
	 * Get mean value of an array
	 * @param valuesForGene values to average
	 * @return the mean value
     */
	private double mean(double[] valuesForGene) {
		double ans = 0.0;
		for(int i=0; i<valuesForGene.length; i++) {
			ans += valuesForGene[i];
		}
        // An empty array gives 0/0, which is NaN.
        return ans / valuesForGene.length;
	}

	/**
	 * Take values and scale them to get a total variance of 1. Dividing by the standard deviation, which is the square
	 * root of the variance, gets the job done.
	 *
	 * @param valuesForGene values to scale in place
	 * @return false if the variance is too small to scale by
     */
	private boolean scaleToUnitVariance(double[] valuesForGene) {
		double var = variance(valuesForGene);

		// Below the threshold the values are left unchanged. The caller ignores the returned flag.
		if( var < 1e-15 )
			return false;

		for(int i=0; i<valuesForGene.length; i++) {
			valuesForGene[i] = valuesForGene[i] / Math.sqrt(var);
		}

		return true;
	}

	/**
	 * Get variance of a set of values contained within an array, assuming the values are centered around zero.
	 * @param valuesForGene centered values
	 * @return the variance
     */
	private double variance(double[] valuesForGene) {
		// The mean is fixed at 0 and the sum is divided by n, not n - 1, so the input must already
		// be centered.
		double avg = 0.0;
		double var = 0.0;

		for(int i=0; i<valuesForGene.length; i++) {
			var += (valuesForGene[i]-avg)*(valuesForGene[i]-avg);
		}

		return var / valuesForGene.length;
	}



	/**
	 * An auxiliary method to add a history entry.
	 */
	private final void addHistoryEntry(PrincipalComponent immutablePrincipalComponent)

	{
		immutablePrincipalComponent.startNoUndoBlock();

		

		//add object creation history on the new output object
		HistoryEntry historyEntry = new HistoryEntry(getName(), getApplicationContext());
		// The history refers to every input object, including any with repeated names.
		historyEntry.addReferredObjects(getInputObjects().toArray(new ExpressionData[0]));

		immutablePrincipalComponent.addHistory(historyEntry);
		immutablePrincipalComponent.setDirty(true);
		immutablePrincipalComponent.endNoUndoBlock();
	}

	private final List<TagProviderObject> getInputObjects()

	{
		KnownEndIteratorProvider it = getInputObjectsIteratorProvider();

		List<TagProviderObject> inputObjects = new ArrayList<TagProviderObject>(it.size());
		Iterator<?> iterator = it.iterator();
		while (iterator.hasNext())
		{
			inputObjects.add((TagProviderObject) iterator.next());
		}

		return inputObjects;
	}

	private PrincipalComponent principalComponent;
	private MetadataLookupSource metadataLookupSource;

}
