/*
 * Derives analysis columns and a sample grouping from an Experiment's factors, groups and samples.
 * The grouping walks factor, then group, then sample, so that each sample name maps to one
 * combined group label. Each install method reads per-group present counts or per-row expression
 * values for the chosen SampleData kinds. It reduces them to one value per feature row and stores
 * the result through Experiments.putAnalysisColumn, under a key created from
 * SetupExperimentAnalysisEnum.EXPERIMENT. No method keeps state between calls; they share only the
 * EPSILON threshold and the column constants in the nested classes.
 */
package com.zalvevio.api.main.base.data.experiment;

import com.zalvevio.api.base.math.settheory.SetTheoryTools;
import com.zalvevio.api.base.math.settheory.TotalFunction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This final class has various tools for working with Experiment objects.
 * This class consists exclusively of static methods that operate on or return
 * Experiment objects or its clients.
 */
public final class ExperimentalTools{

    /**
     * The private constructor keeps the class from being created outside itself, so it is used
     * only through its static methods.
     */
    private ExperimentalTools(){
    }
    /**
     * Get the intersection of sample columns that are available in all
     * specified samples.
     */
    public static <T> Set<SampleColumnEnum<T>> getCommonSampleColumns(
            List<ExperimentalSample> samples,
            Set<SampleColumnEnum<T>> sampleColumnEnums){
        Set<SampleColumnEnum<T>> result;
        // Copying into a LinkedHashSet leaves the caller's set unchanged and keeps its iteration
        // order. With an empty sample list, this full copy is what gets returned.
        result = new LinkedHashSet<>(sampleColumnEnums);
        for(ExperimentalSample sample : samples){
            // Columns are read from the object returned by asSampleView for the sample's current
            // view, not from the sample as it was passed in.
            sample = sample.asSampleView( sample.getView() );
            // retainAll keeps only enums that are keys of this sample's column map. Once the
            // result is empty, it stays empty for the rest of the loop.
            result.retainAll(sample.getSampleColumns().keySet());
        }
        return result;
    }
    /**
     * {@link #getCommonSampleColumns(List, Set)}
     */
    public static <T> Set<SampleColumnEnum<T>> getCommonSampleColumns(
            Experiment experiment, Set<SampleColumnEnum<T>> sampleColumnEnums){
        // Uses the experiment's full sample list.
        return getCommonSampleColumns(experiment.getSamples(), sampleColumnEnums);
    }
    /**
     * Create a sample grouping where the samples are grouped according to the
     * specified experimental factors. To most people this is known as groups.
     * This function "flattens" various factors into one grouping so everything
     * can be compared.
     */
    public static TotalFunction<String, String> createSampleGrouping(Experiment experiment){
        // These counts serve only as initial map capacities.
        int sampleCount = experiment.getSamples().size();
        int factorCount = experiment.getFactors().size();
        
        // sfg maps each sample to a map of factor to group. Because both maps are LinkedHashMaps,
        // sample order and factor order are kept, and the factor order decides the order of parts
        // in each label.
        Map<ExperimentalSample, Map<ExperimentalFactor, ExperimentalGroup> > sfg = new LinkedHashMap<>(sampleCount);
        for( ExperimentalSample sample : experiment.getSamples() ){
            sfg.put( sample, new LinkedHashMap<ExperimentalFactor, ExperimentalGroup>(factorCount) );
        }

        // Every sample of every group must be one of the experiment's samples; otherwise
        // sfg.get(s) is null and put throws a NullPointerException. If a sample is in two groups
        // of the same factor, the later group overwrites the earlier one.
        for( ExperimentalFactor f : experiment.getFactors() ){
            for( ExperimentalGroup g : f.getGroups() ){
                for( ExperimentalSample s : g.getSamples() ){
                    sfg.get(s).put(f, g);
                }
            }
        }

        // Keyed by sample name, so if two samples share a name, the later sample's label wins.
        Map<String, String> nameMap = new LinkedHashMap<>(sampleCount);
        for(ExperimentalSample s : experiment.getSamples()){
            Map<ExperimentalFactor, ExperimentalGroup> fg = sfg.get(s);
            // A sample that is in no group gets an empty factor map, and its label is the empty
            // string.
            nameMap.put( s.getName(), createFactorGroupName(fg) );
        }
        // The result maps each sample name to its flattened group label.
        return SetTheoryTools.createTotalFunction(nameMap);
    }

    private static String createFactorGroupName(Map<ExperimentalFactor, ExperimentalGroup> fg){
        // With exactly one factor, the label is the group name alone, for example "Control".
        if(fg.size() == 1){
            return fg.values().iterator().next().getName();
        }
        // With several factors, the label has the form "factor:group" for each factor, joined by
        // ", ". For example, factors Dose and Time with groups High and 24h give "Dose:High,
        // Time:24h".
        StringBuffer sb = new StringBuffer();
        for( Map.Entry<ExperimentalFactor, ExperimentalGroup> entry : fg.entrySet() ){
            // The separator is written only before the second and later entries.
            if(0 < sb.length()){
                sb.append(", ");
            }
            sb.append( entry.getKey().getName() ).append(":").append( entry.getValue().getName() );
        }
        return sb.toString();
    }

    /**
     * Extract the total present count of the features in this experiment set up. Present counts
     * collected for each factor and group are summed up to give one single present count that
     * applies to all factors.
     * the combined present counts array will be null if no present count was found for any group
     * or factor and in this case no column will be added to the experiment.
     * Note the sum is up to date at the time when the present counts were found.
     * However any later changes to the features such as filtering out rows in the
     * experiment will invalidate the sum.
     */
    public static void installTotalPresentCount(Experiment experiment){
        // Stays null until the first present-count column is found. If it is still null after the
        // loops, nothing is written.
        int[] totalPresentCounts = null;
        for( ExperimentalFactor factor : experiment.getFactors() ){
            for( ExperimentalGroup group : factor.getGroups() ){
                // Groups for which getGroupColumn returns null are skipped.
                Column<Integer> presentCounts = group.getGroupColumn(GroupColumnEnum.PRESENT_COUNT);
                if(presentCounts != null ){
                    if(totalPresentCounts == null){
                        // The array length comes from the first column found. A later, longer
                        // column throws ArrayIndexOutOfBoundsException; a shorter one adds only to
                        // the leading rows.
                        totalPresentCounts = new int[ presentCounts.getLength() ];
                    }
                    // Elements are unboxed when added, so a null element throws a
                    // NullPointerException.
                    Integer [] c = presentCounts.toArray(new Integer[0]);
                    for(int i = 0; i < c.length; i++){
                        // Counts are summed over every group of every factor. For example, groups
                        // with [2,0,5] and [1,3,0] give [3,3,5].
                        totalPresentCounts[i] += c[i];
                    }
                }
            }
        }
        if(totalPresentCounts != null){
            // The int[] overload wraps the totals as the Integer column TOTAL_PRESENT_COUNT.
            Experiments.putAnalysisColumn(
                experiment,
                    ExperimentFactory.getInstance().createAnalysisKey(experiment, SetupExperimentAnalysisEnum.EXPERIMENT),
                    SetupExperimentAnalysisColumnEnum.TOTAL_PRESENT_COUNT,
                    totalPresentCounts);
        }
    }

    /**
     * An absolute mean below 1e-15 is treated as zero by both fold-change branches.
     */
    private final static double EPSILON = 0.000000000000001;

    /**
     * Install group mean differences and fold change values such that for a factor with two groups,
     * the difference is group2mean-group1mean and the fold change is group2mean/group1mean
     * (negated inverse if the difference is not positive).
     * For factors with more than two groups the max and min mean are used, and the fold change is
     * Max(mean)/Min(mean), signed by the order of the groups holding them.
     * If both compared means are (near) zero, the difference is zero and the fold change is one.
     */
    public static void installMeanAndFoldChangeColumns(Experiment experiment){
        // Computes values for the expression kinds that SampleDataTools reports as available for
        // the experiment's samples.
        Set<SampleData> available = SampleDataTools.getAvailableExpressionValues(experiment.getSamples());
        installMeanAndFoldChangeColumns(experiment, available);
    }

    public static void installMeanAndFoldChangeColumns(Experiment experiment, Set<SampleData> available){
        Map<SampleData, double[]> dataToMean = new HashMap<SampleData, double[]>();
        Map<SampleData, double[]> dataToFoldChange = new HashMap<SampleData, double[]>();
        // Each data kind gets fresh result arrays. Rows that no branch assigns keep 0.0.
        for(SampleData data : available){
            double[] expMeans = new double[experiment.getRowCount()];
            double[] expFoldChange = new double[experiment.getRowCount()];

            // mean values for each group (factor specific)
            Map<ExperimentalGroup,double[]> groupToMean = new LinkedHashMap<ExperimentalGroup,double[]>();  // group to group means

            List<SampleColumnEnum<Double>> sampleColumnEnums = new ArrayList<SampleColumnEnum<Double>>();
            sampleColumnEnums.add(data.columnEnum);
            int groupNumber = 0;
            for(ExperimentalFactor factor : experiment.getFactors()) {
                for(ExperimentalGroup group:factor.getGroups()){
                    List<ExperimentalSample> samples=group.getSamples();
                    // For the one requested column, the iterator yields one array per row, holding
                    // one value per sample in the group.
                    DoubleRowIterator iter = ExperimentFactory.getInstance().createRowIterator(samples, sampleColumnEnums);
                    int row = 0;
                    // Sized by group.getRowCount(), but read later at rows up to
                    // experiment.getRowCount(), so the two counts must agree.
                    double[] grpMean = new double[group.getRowCount()];
                    while(iter.hasNext()){
                        double[] val = iter.next();
                        double sum = 0;
                        for(int i = 0; i < val.length; i++){
                            sum += val[i];
                        }
                        // A mean of [2,4,9] is 5. A NaN in any sample makes the mean NaN, and an
                        // empty row gives 0/0, which is NaN.
                        grpMean[row] = sum/val.length;
                        row++;
                    }
                    groupToMean.put(group, grpMean);
                    groupNumber++;
                }
                // The branch depends on how many groups have been counted so far, not on this
                // factor's own group count.
                if(groupNumber == 2){
                    for(int i = 0; i < experiment.getRowCount(); i++ ){
                        double [] means = new double[2];
                        int w = 0;
                        // means[0] is the first group put into groupToMean and means[1] the
                        // second, since a LinkedHashMap keeps insertion order.
                        for (ExperimentalGroup group: groupToMean.keySet()){
                            means[w++] = groupToMean.get(group)[i];
                        }
                        // When both means are near zero, the fold change is 1 and the difference
                        // stays 0.0.
                        if(Math.abs(means[0])< EPSILON  && Math.abs(means[1])< EPSILON){
                            expFoldChange[i] = 1;
                        }else{
                            // Means 2 and 8 give a difference of 6 and a fold change of 8/2=4.
                            // Means 8 and 2 give -6 and -(8/2)=-4. Equal nonzero means, such as 5
                            // and 5, fall into the else branch with a fold change of -1. Means 0
                            // and 3 give 3/0, which is Infinity.
                            expMeans[i] = (means[1] - means[0]);
                            if(expMeans[i]>0){
                                expFoldChange[i] = (double)means[1]/means[0];
                            }else{
                                expFoldChange[i] = -(double)means[0]/means[1];
                            }
                        }
                    }
                }else{
                    for(int i = 0; i < experiment.getRowCount(); i++ ){
                        int indexOfMax = -1;
                        int indexOfMin = -1;
                        // max starts at negative infinity, so any finite mean replaces it; min
                        // starts at Double.MAX_VALUE. NaN means fail both comparisons and are
                        // passed over. The strict comparisons keep the first group on ties.
                        double max = Double.NEGATIVE_INFINITY;
                        double min = Double.MAX_VALUE;
                        int groupIndex = 0;
                        for (ExperimentalGroup group: groupToMean.keySet()){
                            double grpMean = groupToMean.get(group)[i];
                            if(grpMean> max){
                                max = grpMean;
                                indexOfMax = groupIndex;
                            }
                            if(grpMean < min){
                                min = grpMean;
                                indexOfMin = groupIndex;
                            }
                            groupIndex++;
                        }
                        // With one counted group, min and max are the same value at index 0, so
                        // the last branch gives a difference of 0 and a fold change of -1.
                        if(Math.abs(min)< EPSILON  && Math.abs(max)< EPSILON){
                            expMeans[i] = 0;
                            expFoldChange[i] = 1;
                        }else  if(indexOfMin < indexOfMax){
                            expMeans[i] = max - min;
                            expFoldChange[i] = (double)max/min;
                        }else{
                            expMeans[i] = min - max;
                            expFoldChange[i] = -(double)max/min;
                        }
                    }
                }
            }
            dataToMean.put(data, expMeans);
            dataToFoldChange.put(data, expFoldChange);
        }

        // One key, for the EXPERIMENT analysis, is used for all six possible columns.
        AnalysisKey key=ExperimentFactory.getInstance().createAnalysisKey(experiment, SetupExperimentAnalysisEnum.EXPERIMENT);
        // Only ORIGINAL, NORMALIZED and TRANSFORMED are written. A kind that matches none of them
        // is computed but not stored.
        for(SampleData data : dataToMean.keySet()){
            if(data.equals(SampleData.ORIGINAL)) {
                Experiments.putAnalysisColumn(experiment, key, SetupExperimentAnalysisColumnEnum.GROUP_MEANS_DIFFERENCE_ORIGINAL, dataToMean.get(data));
                Experiments.putAnalysisColumn(experiment, key, SetupExperimentAnalysisColumnEnum.GROUP_MEANS_FOLD_CHANGE_ORIGINAL, dataToFoldChange.get(data));
            }
            if(data.equals(SampleData.NORMALIZED)) {
                Experiments.putAnalysisColumn(experiment, key, SetupExperimentAnalysisColumnEnum.GROUP_MEANS_DIFFERENCE_NORMALIZED, dataToMean.get(data));
                Experiments.putAnalysisColumn(experiment, key, SetupExperimentAnalysisColumnEnum.GROUP_MEANS_FOLD_CHANGE_NORMALIZED, dataToFoldChange.get(data));
            }
            if(data.equals(SampleData.TRANSFORMED)) {
                Experiments.putAnalysisColumn(experiment, key, SetupExperimentAnalysisColumnEnum.GROUP_MEANS_DIFFERENCE_TRANSFORMED, dataToMean.get(data));
                Experiments.putAnalysisColumn(experiment, key, SetupExperimentAnalysisColumnEnum.GROUP_MEANS_FOLD_CHANGE_TRANSFORMED, dataToFoldChange.get(data));
            }
        }
    }

    public static void installIQRValues(Experiment experiment){
        Set<SampleData> available = SampleDataTools.getAvailableExpressionValues(experiment.getSamples());
        installIQRValues(experiment, available);
    }
    public static void installIQRValues(Experiment experiment, Set<SampleData> available){
        // Uses every sample of the experiment, whereas the mean method works group by group.
        List<ExperimentalSample> samples=experiment.getSamples();

        Map<String, double[]> iqrValues=new HashMap<String, double[]>();
        Map<String, double[]> rangeValues=new HashMap<String, double[]>();
        for(SampleData data : available) {
            List<SampleColumnEnum<Double>> sampleColumnEnums = new ArrayList<SampleColumnEnum<Double>>();
            sampleColumnEnums.add(data.columnEnum);
            // Yields one array per feature row, holding that feature's value in each sample.
            DoubleRowIterator iter = ExperimentFactory.getInstance().createRowIterator(samples, sampleColumnEnums);
            // Arrays are sized by the first sample's row count, so an empty sample list throws
            // from get(0).
            double[] ranges = new double[samples.get(0).getRowCount()];
            double[] iqrs = new double[samples.get(0).getRowCount()];
            int w = 0;
            // This allocation is replaced by the iterator's own array on the first next().
            double[] featureProfile = new double[samples.size()];
            while (iter.hasNext()) {
                // w = feature index
                featureProfile = iter.next();
                // Range and IQR are both taken over the feature's full cross-sample profile.
                ranges[w] = getRange(featureProfile);
                iqrs[w] = AnnotationTestingTools.IQR(featureProfile);
                w++;
            }
            // Keyed by longDisplayName rather than by SampleData, so two kinds with the same
            // display name overwrite each other.
            rangeValues.put(data.longDisplayName, ranges);
            iqrValues.put(data.longDisplayName, iqrs);
        }
        AnalysisKey analysisKey = ExperimentFactory.getInstance().createAnalysisKey(experiment, ExperimentalTools.SetupExperimentAnalysisEnum.EXPERIMENT);
        for(String desc : iqrValues.keySet()){
            // ORIGINAL is matched by equality and the other two by contains. A name containing
            // both display names is routed to NORMALIZED, because that test runs first.
            if(desc.equals(SampleData.ORIGINAL.longDisplayName)){
                Experiments.putAnalysisColumn(experiment, analysisKey, SetupExperimentAnalysisColumnEnum.RANGE_ORIGINAL, rangeValues.get(desc));
                Experiments.putAnalysisColumn(experiment, analysisKey, SetupExperimentAnalysisColumnEnum.IQR_ORIGINAL, iqrValues.get(desc));
            }else if(desc.contains(SampleData.NORMALIZED.longDisplayName)){
                Experiments.putAnalysisColumn(experiment, analysisKey, SetupExperimentAnalysisColumnEnum.RANGE_NORMALIZED, rangeValues.get(desc));
                Experiments.putAnalysisColumn(experiment, analysisKey, SetupExperimentAnalysisColumnEnum.IQR_NORMALIZED, iqrValues.get(desc));
            }else  if(desc.contains(SampleData.TRANSFORMED.longDisplayName)){
                Experiments.putAnalysisColumn(experiment, analysisKey, SetupExperimentAnalysisColumnEnum.RANGE_TRANSFORMED, rangeValues.get(desc));
                Experiments.putAnalysisColumn(experiment, analysisKey, SetupExperimentAnalysisColumnEnum.IQR_TRANSFORMED, iqrValues.get(desc));
            }
        }
    }

    /**
     * Returns max minus min, for example 6 for [3,1,7] and 0 for a single value. Any NaN gives
     * NaN, and an empty array gives -Infinity minus +Infinity, which is -Infinity.
     */
    private static double getRange(double[] values) {
        double max = Double.NEGATIVE_INFINITY;
        double min = Double.POSITIVE_INFINITY;

        for (int i = 0; i < values.length; i++) {
            // Returns early because every comparison with NaN is false, so a NaN would otherwise
            // be silently skipped.
            if (Double.isNaN(values[i])) {
                return Double.NaN;
            }
            if (values[i] > max) {
                max = values[i];
            }
            if (min > values[i]) {
                min = values[i];
            }
        }
        return max - min;
    }

    /**
     * The analysis kind passed to createAnalysisKey by the install methods. EXPERIMENT is its only
     * constant, and the private constructor prevents others.
     */
    public static final class SetupExperimentAnalysisEnum extends CustomAnalysisEnum {
        /**
         * The arguments are id, display name and description, passed on to CustomAnalysisEnum.
         */
        public static final SetupExperimentAnalysisEnum EXPERIMENT = new SetupExperimentAnalysisEnum("EXPERIMENT", "Experiment", "EXPERIMENT");
        private SetupExperimentAnalysisEnum(String id, String name, String description){
            super(id, name, description);
        }
    }

    /**
     * Typed identifiers for analysis columns; each constant gives an id, name, description and
     * value class. The type parameter must match the Class passed in, and it picks the
     * putAnalysisColumn overload: Integer constants pair with int[] and Double constants with
     * double[].
     */
    public static final class SetupExperimentAnalysisColumnEnum<T> extends CustomColumnEnum<T> {
        /**
         * Written by installTotalPresentCount.
         */
        public static final SetupExperimentAnalysisColumnEnum<Integer> TOTAL_PRESENT_COUNT = new SetupExperimentAnalysisColumnEnum<Integer>("TOTAL_PRESENT_COUNT", "Total present count","Total present count", Integer.class);
        /**
         * The IQR and range constants are written by installIQRValues, one pair for each of the
         * three SampleData kinds.
         */
        public static final SetupExperimentAnalysisColumnEnum<Double> IQR_ORIGINAL = new SetupExperimentAnalysisColumnEnum<Double>("IQR_VALUES_ORIGINAL", "IQR (original values)","IQR (original values)", Double.class);
        public static final SetupExperimentAnalysisColumnEnum<Double> IQR_NORMALIZED = new SetupExperimentAnalysisColumnEnum<Double>("IQR_VALUES_NORMALIZED", "IQR (normalized values)","IQR (normalized values)", Double.class);
        public static final SetupExperimentAnalysisColumnEnum<Double> IQR_TRANSFORMED = new SetupExperimentAnalysisColumnEnum<Double>("IQR_VALUES_TRANSFORMED", "IQR (transformed values)","IQR (transformed values)", Double.class);
        public static final SetupExperimentAnalysisColumnEnum<Double> RANGE_ORIGINAL = new SetupExperimentAnalysisColumnEnum<Double>("RANGE_ORIGINAL", "Range (original values)","Range (original values)", Double.class);
        public static final SetupExperimentAnalysisColumnEnum<Double> RANGE_NORMALIZED = new SetupExperimentAnalysisColumnEnum<Double>("RANGE_NORMALIZED", "Range (normalized values)","Range (normalized values)", Double.class);
        public static final SetupExperimentAnalysisColumnEnum<Double> RANGE_TRANSFORMED = new SetupExperimentAnalysisColumnEnum<Double>("RANGE_TRANSFORMED", "Range (transformed values)","Range (transformed values)", Double.class);
        public static final SetupExperimentAnalysisColumnEnum<Integer> CLUSTER_INDICES = new SetupExperimentAnalysisColumnEnum<Integer>("CLUSTER", "Cluster","Cluster", Integer.class);

        /**
         * The difference and fold-change constants are written by installMeanAndFoldChangeColumns.
         */
        public static final SetupExperimentAnalysisColumnEnum<Double> GROUP_MEANS_DIFFERENCE_ORIGINAL = new SetupExperimentAnalysisColumnEnum<Double>("GROUP_MEANS_DIFFERENCE_ORIGINAL", "Difference (original values)","Difference (original values) ", Double.class);
        public static final SetupExperimentAnalysisColumnEnum<Double> GROUP_MEANS_DIFFERENCE_NORMALIZED = new SetupExperimentAnalysisColumnEnum<Double>("GROUP_MEANS_DIFFERENCE_NORMALIZED", "Difference (normalized values)","Difference (normalized)", Double.class);
        public static final SetupExperimentAnalysisColumnEnum<Double> GROUP_MEANS_DIFFERENCE_TRANSFORMED = new SetupExperimentAnalysisColumnEnum<Double>("GROUP_MEANS_DIFFERENCE_TRANSFORMED", "Difference (transformed values)","Difference (transformed values)", Double.class);

        public static final SetupExperimentAnalysisColumnEnum<Double> GROUP_MEANS_RATIOS_ORIGINAL = new SetupExperimentAnalysisColumnEnum<Double>("GROUP_MEANS_RATIOS_ORIGINAL", "Ratio (original values)","Ratio (original values)", Double.class);
        public static final SetupExperimentAnalysisColumnEnum<Double> GROUP_MEANS_RATIOS_NORMALIZED = new SetupExperimentAnalysisColumnEnum<Double>("GROUP_MEANS_RATIOS_NORMALIZED", "Ratio (normalized values)","Ratio (normalized values)", Double.class);
        public static final SetupExperimentAnalysisColumnEnum<Double> GROUP_MEANS_RATIOS_TRANSFORMED = new SetupExperimentAnalysisColumnEnum<Double>("GROUP_MEANS_RATIOS_TRANSFORMED", "Ratio (Transformed values)","Ratio (transformed values)", Double.class);

        public static final SetupExperimentAnalysisColumnEnum<Double> GROUP_MEANS_FOLD_CHANGE_ORIGINAL = new SetupExperimentAnalysisColumnEnum<Double>("GROUP_MEANS_FOLD_CHANGE_ORIGINAL", "Fold Change (original values)","Fold Change (original values)", Double.class);
        public static final SetupExperimentAnalysisColumnEnum<Double> GROUP_MEANS_FOLD_CHANGE_NORMALIZED = new SetupExperimentAnalysisColumnEnum<Double>("GROUP_MEANS_FOLD_CHANGE_NORMALIZED", "Fold Change (normalized values)","Fold Change (normalized values)", Double.class);
        public static final SetupExperimentAnalysisColumnEnum<Double> GROUP_MEANS_FOLD_CHANGE_TRANSFORMED = new SetupExperimentAnalysisColumnEnum<Double>("GROUP_MEANS_FOLD_CHANGE_TRANSFORMED", "Fold Change (Transformed values)","Fold Change (transformed values)", Double.class);

        /**
         * The private constructor limits the constants to those declared above.
         */
        private SetupExperimentAnalysisColumnEnum(String id, String name, String description, Class<T> type){
            super(id, name, description, type);
        }
    }

}
