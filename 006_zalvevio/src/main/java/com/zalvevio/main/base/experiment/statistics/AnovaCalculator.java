/*
 * Runs a one-way analysis of variance for each feature over a list of experimental groups,
 * returning F statistics, p-values and a signed range and ratio of group means in a
 * StatisticalInfoHolder. For each feature, the public method computes every group's mean and the
 * pooled grand mean. It then passes them to a repeated-measures helper when pairing is both
 * requested and present, and to an independent-groups helper otherwise. Both helpers write into
 * that feature's slot of shared result arrays. The order of the groups list decides the sign of
 * the range and ratio, and corrected p-values are added once all features are done.
 */
package com.zalvevio.main.base.experiment.statistics;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.main.base.data.experiment.AnalysisKey;
import com.zalvevio.api.main.base.data.experiment.DoubleColumn;
import com.zalvevio.api.main.base.data.experiment.ExperimentFactory;
import com.zalvevio.api.main.base.data.experiment.ExperimentalGroup;
import com.zalvevio.api.main.base.data.experiment.ExperimentalSample;
import com.zalvevio.api.main.base.data.experiment.SampleData;
import com.zalvevio.api.main.base.data.experiment.StatisticalAnalysisEnum;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.math3.distribution.FDistribution;

public class AnovaCalculator extends TestCalculator {
    
    /**
     * A group mean below this magnitude counts as zero; when both the largest and smallest means
     * fall below it, the feature gets fixed neutral results instead of a ratio over a near-zero
     * minimum.
     */
    private static final double EPSILON = 1e-15;

    /**
     * Indices into this list decide which group comes first when signing the range and ratio; the
     * first group also supplies the row count, the subject count and the pair keys.
     */
    private final List<ExperimentalGroup> groups;
    private final AnalysisKey analysisKey;
    
    /**
     * The groups list must not be empty, because the analysis key reads the experiment of its
     * first element.
     */
    public AnovaCalculator(List<ExperimentalGroup> groups, boolean usePairing, boolean areSamplePaired, SampleData dataToAnalyze, boolean bonf, boolean fdr, Activity pm) {
        super(areSamplePaired, dataToAnalyze, usePairing, bonf, fdr, pm);
        this.groups = groups;
        // Only the transformed and normalized choices switch to their own analysis type, so any
        // other SampleData value is keyed as ANOVA_ORIGINAL.
        StatisticalAnalysisEnum anovaEnum = StatisticalAnalysisEnum.ANOVA_ORIGINAL;
        
        if(dataToAnalyze.equals(SampleData.TRANSFORMED))
            anovaEnum = StatisticalAnalysisEnum.ANOVA_TRANSFORMED;
        else if(dataToAnalyze.equals(SampleData.NORMALIZED))
            anovaEnum = StatisticalAnalysisEnum.ANOVA_NORMALIZED;
        
        analysisKey = ExperimentFactory.getInstance().createAnalysisKey(groups.get(0).getExperiment(),anovaEnum,groups);
    }
    
    /**
     * Calculates a one-way Anova test (analysis of variance)
     */
    public final StatisticalInfoHolder getAnovaStatisticalInfo() throws InterruptedException {
        // Every group is taken to have the first group's row count; the value is also stored in
        // the inherited featureCount before delegating.
        featureCount = groups.get(0).getRowCount();
        return getAnovaStatisticalInfo(featureCount,groups.size());
    }

    /**
     * Calculates a one-way Anova test (analysis of variance)
     */
    public final StatisticalInfoHolder getAnovaStatisticalInfo(int featureCount, int numberOfGroups) throws InterruptedException {

        // Each array holds one entry per feature, filled by the paired or unpaired helper on that
        // feature's pass of the loop below.
        double[] statisticalTest = new double[featureCount];
        double[] pValues = new double[featureCount];
        double[] signedRangeOfGroupMeans = new double[featureCount];
        double[] signedMaxRatioOfGroupMeans= new double[featureCount];
        // Anova formulas 
        for(int feature = 0; feature < featureCount; feature++) {
            double[] groupMeans = new double[numberOfGroups];
            double overAllMean = 0.0;
            int totalCount = 0;
            int groupIndex = 0;
            for(ExperimentalGroup group : groups) {
                groupMeans[groupIndex++] = getGroupMean(group, feature);
                int memberCount = group.getSamples().size();
                totalCount+= memberCount;
                double[][] groupValues = getGroupValues(group);
                for(int i = 0; i < memberCount; i++) {                    
                    overAllMean+=groupValues[i][feature];
                }                
            }
            // The grand mean pools all samples rather than averaging the group means, so larger
            // groups weigh more: groups {1,3} and {5,7,9} give 25/5 = 5, while the mean of the
            // group means 2 and 7 would be 4.5.
            overAllMean = overAllMean/totalCount;
            if(usePairing && areSamplePaired){
                // Each pair mean averages one subject's value across all groups, in the key order
                // of the first group's pair map; every other group must hold a sample for each of
                // those keys, or the lookup below yields null.
                double[] pairMeans = new double[groups.get(0).getSamples().size()];               
                int pairIndex = 0;
                for(String key : groups.get(0).getPairToMemberMap().keySet()) {
                    double pairSum = 0;
                    for(ExperimentalGroup group : groups){
                        ExperimentalSample sample = group.getPairToMemberMap().get(key);
                        pairSum+=((DoubleColumn) sample.getSampleColumn(columnEnum)).toDoubleArray()[feature];
                    }
                    pairMeans[pairIndex++]=pairSum/groups.size();
                }
                setPairedAnovaStatisticalInfoHolder(groupMeans, pairMeans, overAllMean, feature, signedRangeOfGroupMeans, signedMaxRatioOfGroupMeans, statisticalTest, pValues);
            }else{
                setUnPairedAnovaStatisticalInfoHolder(groupMeans, overAllMean, feature, signedRangeOfGroupMeans, signedMaxRatioOfGroupMeans, statisticalTest, pValues);
            }           
           
            // The activity is polled for a stop request once per feature, and progress then
            // reports the fraction done, e.g. 0.3 after the third of ten features.
            pm.checkStop();
            pm.setProgress((feature + 1) / (double)featureCount);
        }

        StatisticalInfoHolder info = new StatisticalInfoHolder(analysisKey, signedRangeOfGroupMeans, signedMaxRatioOfGroupMeans, statisticalTest, pValues);
        // This runs only after the loop, once pValues holds a raw p-value for every feature.
        addCorrectedPValues(pValues, info);
        
        return info;
    }
    
    /**
     * Repeated-measures variant: the error sum of squares is the total sum of squares minus the
     * between-group part and the between-subject part.
     */
    private void setPairedAnovaStatisticalInfoHolder(double[] groupMeans, double[] pairMeans, double overAllMean, int feature, double[] signedRangeOfGroupMeans, double[] signedMaxRatioOfGroupMeans, double[] statisticalTest, double[] pValues) {
        double numerator = 0.0, denominator1 = 0.0, denominator2 = 0.0, denominator3 = 0.0;
        int groupIndex = 0;
        // The subject count n is taken from the first group and fixes the second degrees of
        // freedom at (k-1)(n-1).
        int repsNumber = groups.get(0).getSamples().size();
        double t1, t2, t3 = 0.0;
        double maxGroupMean = Double.NEGATIVE_INFINITY;
        double minGroupMean = Double.POSITIVE_INFINITY;
        int indexOfGroupWithMaxMean = -1;
        int indexOfGroupWithMinMean = -1;
        
        for(ExperimentalGroup group : groups) {
            int memberCount = group.getSamples().size();
            double[][] groupValues = getGroupValues(group);
            // Find the min and max group means
            if(groupMeans[groupIndex] > maxGroupMean) {
                maxGroupMean = groupMeans[groupIndex]; 
                indexOfGroupWithMaxMean = groupIndex;                
            }
            if(groupMeans[groupIndex] < minGroupMean) {
                minGroupMean = groupMeans[groupIndex]; 
                indexOfGroupWithMinMean = groupIndex;                
            }                  
            // Each member adds one copy of its group's squared deviation, so numerator ends as the
            // member-weighted between-group sum of squares. denominator2 repeats that sum,
            // denominator1 gathers the total sum of squares and denominator3 the subject sum, with
            // pairMeans read by member position i.
            for(int i = 0; i < memberCount; i++) {
                t1 =  Math.pow((groupMeans[groupIndex] - overAllMean), 2);
                numerator+= t1;
                t1 = Math.pow((groupValues[i][feature] - overAllMean), 2);
                denominator1+= t1;
                t2 = Math.pow((groupMeans[groupIndex] - overAllMean), 2);
                denominator2+= t2;
                t3 = Math.pow((pairMeans[i] - overAllMean), 2);
                denominator3+= t3;
            }
            groupIndex++;
        }
        // The strict comparisons above keep the first group when means tie.
        if(Math.abs(maxGroupMean) < EPSILON && Math.abs(minGroupMean) < EPSILON) {
            // 'range' is defined as 0.0, while max ratio is defined as 1.0
            signedRangeOfGroupMeans[feature] = 0.0;
            signedMaxRatioOfGroupMeans[feature] = 1.0;
            statisticalTest[feature] = 0.0;
            pValues[feature] = 1.0;
        } else { 
            // The result is positive when the smallest mean's group comes before the largest
            // mean's group in the list. Means [2, 5, 3] put the max at index 1 and the min at
            // index 0, giving range 3 and ratio 2.5, while [5, 2] give -3 and -2.5. Equal non-zero
            // means put both indices at 0 and take the negative branch, so the ratio is -1.0.
            if(indexOfGroupWithMinMean < indexOfGroupWithMaxMean) {
                signedRangeOfGroupMeans[feature] = maxGroupMean - minGroupMean;
                signedMaxRatioOfGroupMeans[feature] = maxGroupMean/minGroupMean;
            } else {
                // signedRange will be negative                                        
                signedRangeOfGroupMeans[feature] = -(maxGroupMean - minGroupMean);
                signedMaxRatioOfGroupMeans[feature] = -maxGroupMean/minGroupMean;
            }
            // calculates significance
            double degreeOfFreedom1 = (groups.size()-1);
            double degreeOfFreedom2 = ((groups.size()-1)*(repsNumber-1));
            // SSB*df2 / (SSE*(k-1)) equals (SSB/df1)/(SSE/df2), because df1 is k-1.
            double testStatistics = ((numerator*degreeOfFreedom2)/((denominator1-denominator2-denominator3)*(groups.size()-1)));
            
            statisticalTest[feature] = testStatistics;         
            FDistribution tdist = new FDistribution(degreeOfFreedom1, degreeOfFreedom2);
            double cumulativeProb = tdist.cumulativeProbability(testStatistics);
            // The p-value is the upper tail of the F distribution, the chance of an F at least
            // this large when the group means are equal.
            pValues[feature] = 1.0 - cumulativeProb;
        }            
    }
    
    /**
     * Independent-groups variant: F is the between-group mean square over the within-group mean
     * square, with k-1 and N-k degrees of freedom, N counting all members together.
     */
    private void setUnPairedAnovaStatisticalInfoHolder(double[] groupMeans, double overAllMean, int feature, double[] signedRangeOfGroupMeans, double[] signedMaxRatioOfGroupMeans, double[] statisticalTest, double[] pValues) {
        double numerator = 0.0, denominator = 0.0;
        double t1, t2 = 0.0;
        int groupIndex = 0;
        int totalGroupMembers = 0;        
        double maxGroupMean = Double.NEGATIVE_INFINITY;
        double minGroupMean = Double.POSITIVE_INFINITY;
        int indexOfGroupWithMaxMean = -1;
        int indexOfGroupWithMinMean = -1;
        
        for(ExperimentalGroup group : groups) {
            // Find the min and max group means
            if(groupMeans[groupIndex] > maxGroupMean) {
                maxGroupMean = groupMeans[groupIndex]; 
                indexOfGroupWithMaxMean = groupIndex;                
            }
            if(groupMeans[groupIndex] < minGroupMean) {
                minGroupMean = groupMeans[groupIndex]; 
                indexOfGroupWithMinMean = groupIndex;                
            }
            int memberCount = group.getSamples().size();
            totalGroupMembers+=memberCount;
            double[][] groupValues = getGroupValues(group);
            // For groups {1,3} and {5,7} the means are 2 and 6 and the grand mean is 4, so
            // numerator = 2*4 + 2*4 = 16 and the within-group denominator = 1+1+1+1 = 4.
            for(int i = 0; i < memberCount; i++) {
                t1 =  Math.pow((groupMeans[groupIndex] - overAllMean), 2);
                numerator+= t1;
                t2 = Math.pow((groupValues[i][feature] - groupMeans[groupIndex]), 2);
                denominator+= t2;
            }
            groupIndex++;
        }
        if(Math.abs(maxGroupMean) < EPSILON && Math.abs(minGroupMean) < EPSILON) {
            // 'range' is defined as 0.0, while max ratio is defined as 1.0
            signedRangeOfGroupMeans[feature] = 0.0;
            signedMaxRatioOfGroupMeans[feature] = 1.0;
            statisticalTest[feature] = 0.0;
            pValues[feature] = 1.0;
        } else { 
            if(indexOfGroupWithMinMean < indexOfGroupWithMaxMean) {
                signedRangeOfGroupMeans[feature] = maxGroupMean - minGroupMean;
                signedMaxRatioOfGroupMeans[feature] = maxGroupMean/minGroupMean;
            } else {
                // signedRange will be negative                                        
                signedRangeOfGroupMeans[feature] = -(maxGroupMean - minGroupMean);
                signedMaxRatioOfGroupMeans[feature] = -maxGroupMean/minGroupMean;
            }
            // calculates significance
            int degreeOfFreedom1 = (groups.size()-1);
            int degreeOfFreedom2 = (totalGroupMembers-groups.size());
            // In that example df1 = 1 and df2 = 4-2 = 2, so F = 16*2/(4*1) = 8.
            double testStatistics = ((numerator*degreeOfFreedom2)/(denominator*(groups.size()-1)));
            
            statisticalTest[feature] = testStatistics;
            
            // There must be more members than groups, or there are no error degrees of freedom;
            // the check runs before FDistribution, which accepts only positive degrees of freedom.
            // The fill covers the whole arrays, so results already written for earlier features
            // are replaced with NaN too.
            if(degreeOfFreedom2 <= 0) {
                Arrays.fill(statisticalTest, Double.NaN);
                Arrays.fill(pValues, Double.NaN);
                return;
            }
            FDistribution tdist = new FDistribution(degreeOfFreedom1, degreeOfFreedom2);
            double cumulativeProb = tdist.cumulativeProbability(testStatistics);
            pValues[feature] = 1.0 - cumulativeProb;
        }
    }
    
    /**
     * Sums one feature's column over every row of the group's value matrix and divides by the row
     * count; a group with no rows gives 0.0/0, which is NaN.
     */
    private double getGroupMean(ExperimentalGroup group, int feature) {
        double[][] groupValues = getGroupValues(group);
        double sum = 0.0;
        for(int i = 0; i < groupValues.length; i++)
            sum+=groupValues[i][feature];
        return sum/groupValues.length;
    }
    
}
