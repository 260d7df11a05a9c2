/*
 * Runs an enrichment test for annotation categories: the larger of two input experiments is the
 * universe and the smaller is the sublist. calculate filters the universe features and maps each
 * category to its feature indices in both sets, using universe indices for both. It then computes
 * a hypergeometric upper-tail p-value per category and builds a result table with history inside
 * the object modification executor before posting it. Progress is split into child activities
 * whose fractions (five of 0.05 plus 0.75) add up to 1.0.
 */
package com.zalvevio.api.main.base.data.experiment;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.iterator.MovableObjectIterator;
import com.zalvevio.api.clc.util.GeneOntologyDB;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.commons.math3.distribution.HypergeometricDistribution;

public class HyperGTestsOnAnnotsAlgo extends Algo {

    public static long algoVersionUID = 0L;
    /**
     * Both experiments are chosen again at the start of each calculate run.
     */
    private Experiment universeExperiment = null;
    private Experiment subExperiment = null;
    private Column<String> geneIdentifierCol;
    private static final String ID = "hyper_geometric_tests_on_annotations";
    private Column<String> sublistFeatureCol;
    private static final double VERSION = 1.1;
    /**
     * Set inside the callable passed to the executor and read after execute returns to build the
     * output list.
     */
    private ClcObject testResult;

    public HyperGTestsOnAnnotsAlgo(ApplicationContext applicationContext) { super(applicationContext);
    }
    /**
     * Returns null when there is no parent activity, so no status is posted. Otherwise checkStop
     * may abort with InterruptedException before the stage is named and a child activity is handed
     * out for the given share of progress.
     */
    protected final Activity startActivity(OutputHandler handler, String activity, Activity pm, double fraction)
			throws InterruptedException {
		if (pm == null)
			return null;
		pm.checkStop();
		
		pm.setCurrentActivity(activity);
		handler.postStatus(activity, this);
		return pm.getChildActivity(fraction);
	}

	/**
	 * Marks the stage complete before checking for a stop request, so a stage that finished is
	 * counted even if the run is then cancelled.
	 */
	protected final void endActivity(Activity childProgressMeasurer)
			throws InterruptedException {
		if (childProgressMeasurer == null)
			return;
		childProgressMeasurer.setProgress(1.0);
		checkStop();
	}
    @Override
    public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException {
    	Activity pm = startActivity(handler, "Setting raw data", getActivity(), 0.05);
        this.universeExperiment = getUniverseExperiment();
        this.subExperiment = getSubExperiment();

        // Feature identifiers come from the first sample's PROBE_ID column, so the universe needs
        // at least one sample.
        Column<String> universeFeatureCol = universeExperiment.getSamples().get(0).getSampleColumn(SampleColumnEnum.PROBE_ID);
        List<AnnotationColumnEnum> annotationColumnEnums = universeExperiment.getAnnotationColumnEnums();
        HyperGTestsOnAnnotsAlgoParameters parameters = this.getParams();
        // The parameter values are positions in the universe's list of annotation column enums, so
        // a stored index beyond that list makes List.get throw.
        Column<String> chosenAnnotCol = universeExperiment.getAnnotationColumn(annotationColumnEnums.get(parameters.getAnnotCol()));
        this.geneIdentifierCol = universeExperiment.getAnnotationColumn(annotationColumnEnums.get(parameters.getGeneIdCol()));

    	endActivity(pm);
    	pm = startActivity(handler, "Filtering features to those with annotations and one per gene", getActivity(), 0.05);
        //Filter to those with annots and only include one feature for genes with several
        SampleColumnEnum<Double> colEnum = parameters.getSampleData().columnEnum;
        // These strings are passed to AnnotationTestingTools as the empty marker and the two
        // separators used to split annotation cells into categories and entries.
        String empty = "";
        String splitCats = "///";
        String splitEntry = "//";
        // The flag is true only when the filter equals HIGHEST_IQR; any other filter value passes
        // false. The removeDuplicates setting is not passed here and appears only in the history.
        List<Integer> uniqueFilteredIndices = AnnotationTestingTools.getUniqueFilteredIndices(
                universeExperiment,
                geneIdentifierCol,
                empty,
                splitCats,
                splitEntry,
                parameters.getFilter() == HyperGTestsOnAnnotsAlgoParameters.HIGHEST_IQR,
                colEnum,
                chosenAnnotCol
        );
    	endActivity(pm);
    	pm = startActivity(handler, "Creating map of categories to features for universe", getActivity(), 0.05);
        Map<String, List<Integer>> universeAnnotationCatToIndicesMap = AnnotationTestingTools.createAnnotationCategoryToFeatureIndexListMap(chosenAnnotCol, uniqueFilteredIndices, splitCats, splitEntry);
    	endActivity(pm);
    	pm = startActivity(handler, "Creating universe categories to descriptions map", getActivity(), 0.05);


        // Gene Ontology names form the base, and putAll lets descriptions found in the annotation
        // column replace them for the same category.
        Map<String, String> universeAnnotationCatToDescriptionMap = new HashMap<>(GeneOntologyDB.getNames());
        universeAnnotationCatToDescriptionMap.putAll(AnnotationTestingTools.createAnnotationCategoryToDescriptionMap(chosenAnnotCol, uniqueFilteredIndices, splitCats, splitEntry));
    	endActivity(pm);
    	pm = startActivity(handler, "Creating map of categories to features for universe", getActivity(), 0.05);
        sublistFeatureCol = subExperiment.getSamples().get(0).getSampleColumn(SampleColumnEnum.PROBE_ID);
        // Sublist members are given as their indices in the filtered universe, so both category
        // maps share one index space. Sublist features not found among the filtered universe
        // features are dropped.
        List<Integer> subListMembersIndicesInUniverse = listOfSubListMembersIndicesInUniverse(universeFeatureCol, uniqueFilteredIndices, sublistFeatureCol);
        Map<String, List<Integer>> sublistAnnotationCatToIndicesMap = AnnotationTestingTools.createAnnotationCategoryToFeatureIndexListMap(chosenAnnotCol, subListMembersIndicesInUniverse, splitCats, splitEntry);
    	endActivity(pm);
        //hyperGtests
    	pm = startActivity(handler, "calculating test statistics", getActivity(), 0.75);
        // The universe size is the filtered feature count, and the sublist size is the number of
        // sublist features matched in it.
        Map<String, Double> annotCatToTestStatMap = HyperGTestsOnAnnotsAlgo.hyperGtests(uniqueFilteredIndices.size(), universeAnnotationCatToIndicesMap, subListMembersIndicesInUniverse.size(), sublistAnnotationCatToIndicesMap, pm);
    	endActivity(pm);
        objectModificationExecutor.execute(new Callable<Object>() {
			
			@Override
			public Object call() throws Exception {
		        List<String> categories = new ArrayList<>();
		        List<String> descriptions = new ArrayList<>();
		        List<Integer> sizes = new ArrayList<>();
		        List<Integer> counts = new ArrayList<>();
		        List<Integer> expectedCounts = new ArrayList<>();
		        List<Integer> obsMinusExp = new ArrayList<>();
		        List<Double> pValues = new ArrayList<>();
		
		        // Rows follow the iteration order of the HashMap built by hyperGtests, so they are
		        // not sorted by p-value.
		        Set<String> keySet = annotCatToTestStatMap.keySet();
		        Iterator<String> keyIt = keySet.iterator();
		        while( keyIt.hasNext() ){
		            String key = keyIt.next();
		            categories.add(key);
		
		            // When Null.isEmpty reports no usable description, a placeholder text is shown
		            // instead.
		            String annotationTerm = universeAnnotationCatToDescriptionMap.get(key);
		            if( Null.isEmpty(annotationTerm) )
		                annotationTerm = "- No description available -";
		            descriptions.add(annotationTerm);
		
		            sizes.add(universeAnnotationCatToIndicesMap.get(key).size());
		
		            int count;
		            // A universe category with no sublist members gets an observed count of 0.
		            if( sublistAnnotationCatToIndicesMap.containsKey(key) ){
		                count = sublistAnnotationCatToIndicesMap.get(key).size();
		                counts.add(count);
		            }
		            else {
		                count = 0;
		                counts.add(count);
		            }
		
		            // Expected count is sublist size times the category's share of the universe,
		            // in float. Example: sublist 50, category 40, universe 1000 gives 50*0.04 =
		            // 2.0, rounded to 2.
		            float expCount = (float)subListMembersIndicesInUniverse.size()*((float)universeAnnotationCatToIndicesMap.get(key).size()/(float)uniqueFilteredIndices.size());
		            expectedCounts.add(Math.round(expCount));
		
		            // Observed minus the rounded expected count, for example 7 - 2 = 5.
		            int diff = (int)count-Math.round(expCount);
		            obsMinusExp.add(diff);
		            pValues.add(annotCatToTestStatMap.get(key));
		        }
		        testResult = ExperimentFactory.getInstance().createHyperGeometricTestResult(categories, descriptions, sizes, counts, expectedCounts, obsMinusExp, pValues);
		
		        // The history entry and the name are added between startNoUndoBlock and
		        // endNoUndoBlock.
		        testResult.startNoUndoBlock();
		        HistoryEntry historyEntry = new HistoryEntry("Hyper-geometric test for association of annotation categories to a sublist of a larger gene list", getApplicationContext());
		
		        historyEntry.addParameterEntry("Gene identifier column used in tests ", universeExperiment.getAnnotationColumnEnums().get(parameters.getGeneIdCol()).toString());
		        historyEntry.addParameterEntry("Annotation column used in tests ", universeExperiment.getAnnotationColumnEnums().get(parameters.getAnnotCol()).toString());
		        historyEntry.addParameterEntry("Raw universal gene list size ", Integer.toString(universeFeatureCol.getLength()));
		        historyEntry.addParameterEntry("Used universal gene list size (requiring annotation and one feature per gene only) ", Integer.toString(uniqueFilteredIndices.size()));
		        historyEntry.addParameterEntry("Raw subset gene list size ", Integer.toString(sublistFeatureCol.getLength()));
		        historyEntry.addParameterEntry("Used subset gene list size (requiring annotation) ", Integer.toString(subListMembersIndicesInUniverse.size()));
		        historyEntry.addParameterEntry("Expression values used when filtering to one feature per gene ", parameters.getSampleData().toString());
		        historyEntry.addReferredObject(universeExperiment);
		        historyEntry.addReferredObject(subExperiment);
		        // When duplicate removal is recorded as on, the chosen filter is also recorded,
		        // using the same HIGHEST_IQR test as the filtering step.
		        if( parameters.getRemoveDuplicates() ) {
		            historyEntry.addParameterEntry("Applied filter to reduce features to one per gene ", "true");
		            if (parameters.getFilter() == HyperGTestsOnAnnotsAlgoParameters.HIGHEST_IQR)
		                historyEntry.addParameterEntry("Filter applied to reduce features to one per gene ", "used feature with highest IQR");
		            else
		                historyEntry.addParameterEntry("Filter applied to reduce features to one per gene ", "used feature with highest value");
		        }
		        else
		            historyEntry.addParameterEntry("Applied filter to reduce features to one per gene ", "false");
		
		        testResult.addHistory(historyEntry);
		        testResult.setName("HyperG tests on " + subExperiment.getName());
		
		        testResult.endNoUndoBlock();
				return null;
			}
		});

        handler.postOutputObjects(getOutputList(testResult), this);
    }

    /**
     * For each sublist identifier, scans the universe indices in order, reading each universe
     * feature through a new iterator moved to that index, and keeps the first exact string match.
     * Unmatched identifiers are skipped, and results follow sublist order. A repeated sublist
     * identifier adds the same universe index again. The cost grows with sublist length times
     * universe entries.
     */
    public List<Integer> listOfSubListMembersIndicesInUniverse(Column<String> universeFeatures, List<Integer> universeEntries, Column<String> subList)
    {
        List<Integer> result = new ArrayList<>();

        MovableObjectIterator<String> sublistIt = subList.getMovableObjectIterator();
        while( sublistIt.hasNext() ){
            String subListElem = sublistIt.next();
            Iterator<Integer> universeEntryIt = universeEntries.iterator();
            //Go through all universe gene identifiers, until we find the one from sublist
            Boolean found = false;
            while( !found && universeEntryIt.hasNext() ) {
                int indexInUniverse = universeEntryIt.next();
                MovableObjectIterator<String> it = universeFeatures.getMovableObjectIterator();
                it.moveTo(indexInUniverse);
                String universeElem = it.next().toString();
                if( universeElem.compareTo(subListElem) == 0 ){
                    result.add(indexInUniverse);
                    found = true;
                }
            }
        }
        return result;
    }



    /**
     * Runs a hyper-geometric test for every annotation category of the universe.
     * @param universeSize Integer with the size of the universal set
     * @param universeMap A map from annotation categories to a list of integers with indices of corresponding features from that universe
     * @param sublistSize Integer with the size of the sublist (no reference to the actual sublist here)
     * @param sublistMap A map from annotation categories to a list of integers with indices of corresponding features from that sublist
     * @return A map from the annotation categories to the corresponding p-value of the enrichment.
     */
    public static Map<String, Double> hyperGtests(int universeSize, Map<String,List<Integer>> universeMap, int sublistSize, Map<String, List<Integer>> sublistMap, Activity progressMeasurer){
        Map<String, Double> resultMap = new HashMap<>();

        Iterator<String> it = universeMap.keySet().iterator();
        int catsSoFar = 0;
        while( it.hasNext() ){
            // Progress is set before each category, so it runs from 0 up to (n-1)/n. endActivity
            // then sets 1.0.
            progressMeasurer.setProgress( ((double) catsSoFar/universeMap.size()) );
            String universeCat = it.next();

            int annotCountInUniverse = universeMap.get(universeCat).size();
            int annotCountInSublist;

            // Only universe categories are tested. A category missing from the sublist map is
            // tested with a count of 0.
            if( sublistMap.containsKey(universeCat) ){
                annotCountInSublist = sublistMap.get(universeCat).size();
            }
            else {
                annotCountInSublist = 0;
            }

            double res = hyperGpValue(universeSize, sublistSize, annotCountInUniverse, annotCountInSublist);
            resultMap.put(universeCat, res);
            catsSoFar++;
        }
        return resultMap;
    }

    /**
     * @return probability of getting this many or more in a corresponding subset (hyperG test)
     */
    public static double hyperGpValue(int uniSize, int subListSize, int catCountInUni, int catCountInSub){
        // Commons Math takes population size, number of successes and sample size in that order.
        // It rejects a population that is not positive, and a category or sublist larger than the
        // universe.
        HypergeometricDistribution hgd = new HypergeometricDistribution(uniSize, catCountInUni, subListSize);
        // P(X >= k) is found as 1 - P(X <= k-1). Example: universe 10, category 4, sublist 3,
        // observed 2 gives (6*6 + 4*1)/120 = 1/3. For k = 0, P(X <= -1) is 0, so the p-value is 1.
        double pValue = hgd.cumulativeProbability(catCountInSub-1);
        // Caps rounding error so the returned value is not negative.
        if( pValue > 1.0 ){
            pValue = 1.0;
        }
        return (1.0-pValue);
    }

    private List<ClcObject> getOutputList(ClcObject obj)
    {
        List<ClcObject> out = new ArrayList<>();
        out.add(obj);
        return out;
    }

    /**
     * Reads the first two inputs as experiments. The one with more rows is the universe. On equal
     * rows the first wins unless the second has more annotation columns. The iterator throws on
     * fewer than two inputs and the casts throw if either input is not an Experiment.
     */
    public Experiment getUniverseExperiment(){
        Iterator<? extends ClcObject> inputObjectsIterator = getInputObjectsIterator();
        Experiment spreadsheet1 = (Experiment)inputObjectsIterator.next();
        Experiment spreadsheet2 = (Experiment)inputObjectsIterator.next();
        if( spreadsheet1.getRowCount() > spreadsheet2.getRowCount() ){
            return spreadsheet1;
        }
        else if( spreadsheet1.getRowCount() < spreadsheet2.getRowCount() ){
            return spreadsheet2;
        }
        //Equal size, we choose the one with most annotation columns
        else {
            if( spreadsheet1.getAnnotationColumnEnums().size() >= spreadsheet2.getAnnotationColumnEnums().size() ){
                return spreadsheet1;
            }
            else {
                return spreadsheet2;
            }
        }
    }

    /**
     * Returns the input with fewer rows. On equal rows the first is returned when it has at least
     * as many annotation columns as the second.
     */
    public Experiment getSubExperiment(){
        Iterator<? extends ClcObject> inputObjectsIterator = getInputObjectsIterator();
        Experiment experiment1 = (Experiment)inputObjectsIterator.next();
        Experiment experiment2 = (Experiment)inputObjectsIterator.next();
        if( experiment1.getRowCount() > experiment2.getRowCount() ){
            return experiment2;
        }
        else if( experiment1.getRowCount() < experiment2.getRowCount() ){
            return experiment1;
        }
        //Equal size, we choose the one with most annotation columns
        else {
            if( experiment1.getAnnotationColumnEnums().size() >= experiment2.getAnnotationColumnEnums().size() ){
                return experiment1;
            }
            else {
                return experiment2;
            }
        }
    }

    /**
     * Wraps the current parameters in a new interpreter on each call, so the values read are
     * always the ones stored at that moment.
     */
    private HyperGTestsOnAnnotsAlgoParameters getParams(){
        return new HyperGTestsOnAnnotsAlgoParameters(getParameters());
    }

    @Override
    public String getName() {
        return "Hyper-geometric test on annotations";
    }

    @Override
    protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameters) {
        return new HyperGTestsOnAnnotsAlgoParameters(parameters);
    }

    /**
     * Given a map reduce the values list in each key to only one entry.
     * @param annotCatToIndexListMap map from annot category to lists of indices (for corresponding features)
     * @return One entry list of indices for each category
     */
    public List<Integer> reduceToUniqueness( Map<String, List<Integer>> annotCatToIndexListMap ){
        List<Integer> unique = new ArrayList<>();
        Set<String> keySet = annotCatToIndexListMap.keySet();
        Iterator<String> keyIt = keySet.iterator();

        while( keyIt.hasNext() ){
            String key = keyIt.next();
            List<Integer> indexList = annotCatToIndexListMap.get(key);
            int indexToGet = 0;
            unique.add(indexList.get(indexToGet));
        }
        return unique;
    }

    @Override
    public String getClassKey() {
        return ID;
    }

    @Override
    public double getVersion() {
        return VERSION;
    }
}
