/*
 * Splits each chromosome's ordered per-target CNV data into larger regions, then gives each region
 * a p-value. annotateBreakpoints runs processChromosome for every chromosome on a thread pool.
 * That method scores each target with a windowed difference of adjusted RLRs at several bandwidths
 * and keeps local maxima as candidate breakpoints. It then drops candidates one at a time while
 * the BIC keeps falling, and groupCnvModelsIntoRegions cuts the targets into regions. Once all
 * tasks finish, a standard-deviation model fit on binned residuals recomputes target p-values;
 * these are FDR-corrected and combined per region with Fisher's method. Low-coverage targets stay
 * out of breakpoint search and region statistics.
 */
package com.zalvevio.plugins.cnvdetection.statistics;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.MathArrayTools;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.ChromosomeNameComparator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.plugins.cnvdetection.algo.report.CnvReportBuilder;
import com.zalvevio.plugins.cnvdetection.cnv.CnvChromosomeModelDataMapper;
import com.zalvevio.plugins.cnvdetection.cnv.CnvRegionModelData;
import com.zalvevio.plugins.cnvdetection.cnv.CnvTargetModelData;
import com.zalvevio.plugins.cnvdetection.parameters.CnvDetectionParameters;
import com.zalvevio.plugins.cnvdetection.tools.CnvMathTools;
import com.zalvevio.plugins.cnvdetection.tools.binning.CnvBinInfo;
import com.zalvevio.plugins.cnvdetection.tools.binning.CnvBinSorted;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.math3.analysis.UnivariateFunction;
import org.apache.commons.math3.distribution.ChiSquaredDistribution;
import org.apache.commons.math3.distribution.NormalDistribution;
import org.eclipse.collections.impl.map.mutable.primitive.ObjectIntHashMap;

public class CnvTargetJoiningCalculator {



    /**
     * Added to a region whose targets yield no usable p-value, for example when all of them are
     * low coverage.
     */
    private static final String LOW_COVERAGE = "Low coverage";
    /**
     * Added to a region that has exactly one usable target p-value.
     */
    public static final String SMALL_REGION_TEXT = "Small region";
    public static final int SMALL_REGION_MAXIMUM_SIZE = 2;
    /**
     * Factor used by isDifferenceGreaterThanScaledThreshold: a candidate counts as different from
     * a lone neighbour only if it differs by more than 80% of that neighbour's absolute mean RLR.
     */
    private static final double THRESHOLD = 0.8;
    
    /**
     * Returns the region mapper for all chromosomes and blocks until every per-chromosome task has
     * finished. It also rewrites target p-values in smallCnvs as a side effect. Report builders
     * are fed only when at least one target exists.
     */
    public static CnvChromosomeModelDataMapper<CnvRegionModelData> annotateBreakpoints(
            String caseName, 
            CnvChromosomeModelDataMapper<CnvTargetModelData> smallCnvs, 
            List<Integer> bandwidths, 
            Activity breakpointActivity, 
            CnvReportBuilder[] reportBuilders,
            int procCnt,
            boolean enforceSmallRegionSensitivity,
            double significanceCutoff,
            CnvDetectionParameters p, Algo algo) throws InterruptedException {
        // With no targets there is nothing to segment, so an empty mapper over the same
        // chromosomes is returned, and neither statistics nor reports are produced.
        if (smallCnvs.size() < 1) {
            return new CnvChromosomeModelDataMapper<CnvRegionModelData>(smallCnvs.getChromosomes());
        }
        CnvChromosomeModelDataMapper<CnvRegionModelData> largeCnvs = new CnvChromosomeModelDataMapper<CnvRegionModelData>(smallCnvs.getChromosomes());
        
        
        // Pre-populated with one entry per chromosome, so that setChromosomeBicData always finds
        // an entry to fill in.
        ChromosomeBicDataCollector bicDataCollector = new ChromosomeBicDataCollector(smallCnvs.getChromosomes());
        
        final int chrNr = smallCnvs.getChromosomes().size();
        // Process each chromosome
        List<CnvRegionModelData> regions = new ArrayList<CnvRegionModelData>();
        List<CnvTargetModelData> filtered = new ArrayList<CnvTargetModelData>();
        // procCnt must be at least 1, or Executors rejects it with IllegalArgumentException.
        ExecutorService executor = Executors.newFixedThreadPool(procCnt);
        for (final Chromosome c : smallCnvs.getChromosomes()) {
            executor.execute(new Runnable() {

                @Override
                public void run() {
                    Number[] bicNumbers = null;
                    try {
                        // An InterruptedException raised by the stop check ends only this
                        // chromosome's task; it then adds no regions, no filtered targets and no
                        // BIC data.
                        ChromosomeSegmentationResult chromosomeSegmentationResult = processChromosome(breakpointActivity, chrNr, smallCnvs, bandwidths, c, enforceSmallRegionSensitivity, significanceCutoff);
                        List<CnvRegionModelData> regionList = chromosomeSegmentationResult.getRegions();
                        List<CnvTargetModelData> filteredList = chromosomeSegmentationResult.getFiltered();
                        bicNumbers = chromosomeSegmentationResult.getBICValues();
                        // regions and filtered are plain ArrayLists shared by all worker threads,
                        // so every append has to hold their lock. Chromosomes land in these lists
                        // in whatever order their tasks finish.
                        synchronized (regions) {                            
                            regions.addAll(regionList);
                        }
                        synchronized(filtered) {
                            filtered.addAll(filteredList);
                        }
                        synchronized (bicDataCollector) {
                            bicDataCollector.setChromosomeBicData(c, bicNumbers);
                            
                        }
                    } catch (InterruptedException e) {
                        // Restores the worker's interrupt flag, because catching the exception
                        // clears it.
                        Thread.currentThread().interrupt();
                    }                    
                }
                
            });                       
        }
        // No new tasks are accepted after this call; tasks already queued still run.
        executor.shutdown();

        // Polls once per second until every task is done, so returning can lag the last task by up
        // to a second. An interrupt of the calling thread escapes from sleep as
        // InterruptedException.
        while (!executor.isTerminated()) {
            Thread.sleep(1000);
        }
        // Split into regions
        for (CnvRegionModelData m : regions) {
            largeCnvs.addData(m);
        }
        // All regions
        int numberOfTargetsInModel = smallCnvs.size()-filtered.size();
        CnvBinInfo binInfo = CnvBinInfo.create(numberOfTargetsInModel,10,Math.max(numberOfTargetsInModel/10,2000));
        // Must run after the regions are added to largeCnvs, since the targets are read back out
        // of those regions.
        Collection<CnvTargetModelData> targetModelDatas = getTargetModelDatas(largeCnvs, filtered);
        CnvBinSorted.CnvBinData[] binData = CnvBinSorted.calculateWithResiduals(targetModelDatas, binInfo);
        // Gives the expected RLR spread as a function of log base coverage; every later p-value
        // step evaluates it per target.
        UnivariateFunction stDevModel = CnvStatisticalModelCalculator.modelStdDev(binData);
        
        // Use model for statistics calculation
        recomputeTargetPValues(targetModelDatas, stDevModel);
        CnvMathTools.fDRCorrectModelDatas(smallCnvs);
        computeRegionPValues(regions, stDevModel, filtered, enforceSmallRegionSensitivity);
        // Report data
        
        if(reportBuilders != null){
            // Every builder receives the same per-chromosome BIC summary and the same fitted model
            // data.
            for(CnvReportBuilder rb : reportBuilders){
                rb.addSaRAData(caseName, bicDataCollector);
                rb.addRevisedStatModelData(caseName, targetModelDatas,binData,stDevModel, p, algo);
            }
        }

        return largeCnvs;
    }

    /**
     * Gathers the targets of all regions in region order; the LinkedHashSet drops repeats, and
     * low-coverage targets are removed afterwards.
     */
    private static Collection<CnvTargetModelData> getTargetModelDatas(
            CnvChromosomeModelDataMapper<CnvRegionModelData> largeCnvs,
            List<CnvTargetModelData> filtered) {
        Iterator<CnvRegionModelData> regionIterator = largeCnvs.getModelDataIterator();
        Set<CnvTargetModelData> data = new LinkedHashSet<CnvTargetModelData>();
        while(regionIterator.hasNext()){
            data.addAll(regionIterator.next().getTargetModelDatas());
        }
        data.removeAll(filtered);
        return data;
    }

    /**
     * Segments one chromosome and returns its regions, its low-coverage targets and a four-entry
     * BIC table. Each call claims 1/chrNr of the breakpoint progress. Stop requests surface as
     * InterruptedException from the checkStop calls.
     */
    public static ChromosomeSegmentationResult processChromosome(Activity breakpointActivity, final int chrNr,
            CnvChromosomeModelDataMapper<CnvTargetModelData> smallCnvs, List<Integer> bandwidths, final Chromosome c, 
            boolean enforceSmallRegionSensitvity,double significanceCutoff) throws InterruptedException {
        List<CnvTargetJoiningModel> goodTargetJoiningModels;
        List<CnvTargetJoiningModel> badTargetJoiningModels;
        
        // Holds, in order: the BIC before pruning, the candidate count before pruning, the BIC
        // after pruning and the candidate count after pruning.
        Number[] bICTable = new Number[4];
        breakpointActivity.checkStop();
        Activity child = breakpointActivity.getChildActivity(1.0/chrNr);
        child.setCurrentActivity("Detecting large-scale CNVs on chromosome "+c.getName());
        goodTargetJoiningModels = new ArrayList<CnvTargetJoiningModel>();
        badTargetJoiningModels = new ArrayList<CnvTargetJoiningModel>();
        List<CnvTargetJoiningModel> allTargetJoiningModels = new ArrayList<CnvTargetJoiningModel>();
        List<CnvTargetModelData> smallCnvModelDatas = smallCnvs.getModelDatas(c);
        final int numberOfTargets =  smallCnvModelDatas.size();
        if(numberOfTargets < 1){
            // now all targets that were to be filtered..
            return ChromosomeSegmentationResult.getEmpty(smallCnvModelDatas);
        }
        // i is the target's position among all targets on the chromosome, low coverage included;
        // ordering, hashing and equality of the wrappers all use it.
        for (int i = 0; i < numberOfTargets; i++) {
            CnvTargetModelData cnvTargetModelData = smallCnvModelDatas.get(i);
            CnvTargetJoiningModel joiningModel = new CnvTargetJoiningModel(i, cnvTargetModelData);
            allTargetJoiningModels.add(joiningModel);                    
            if (!cnvTargetModelData.isLowCoverage()) {
                goodTargetJoiningModels.add(joiningModel);
            } else {
                badTargetJoiningModels.add(joiningModel);                        
            }
        }
        // The TreeSet keeps candidates in chromosome order and merges candidates that several
        // bandwidths find. The removal and variance steps below rely on that positional order.
        TreeSet<CnvTargetJoiningModel> localMaximizerSet = new TreeSet<CnvTargetJoiningModel>();
        for (int bandwidth : bandwidths) {
            // A window narrower than 3 is widened to 3. On a chromosome with only 2 targets, a
            // bandwidth of 1 becomes 2.
            if(bandwidth < 3){
                bandwidth = Math.min(3, numberOfTargets); // numbers smaller than 3 has no meaning
            }
            if(bandwidth > goodTargetJoiningModels.size()/2d){
                bandwidth = (int) Math.floor(numberOfTargets/2d); // bandwidths larger than half the length has no meaning
            }
            // Compute diagnostic for all targets
            for (int i = 0; i < numberOfTargets; i++) {
                // Diagnostics are overwritten for each bandwidth, so the maxima found just below
                // always use the current bandwidth's scores.
                double diagnostic = diagnostic(allTargetJoiningModels,
                        i, bandwidth,
                        badTargetJoiningModels);
                allTargetJoiningModels.get(i).setDiagnostic(diagnostic);
                
            }
            // We evaluate on local maximisers
            List<CnvTargetJoiningModel> localMaximisers = findLocalMaximisers(goodTargetJoiningModels, bandwidth);
            localMaximizerSet.addAll(localMaximisers);


        }
        // Adds the target at each switch between significant and non-significant corrected
        // p-values, so that even a single significant target can end up in its own segment.
        if(enforceSmallRegionSensitvity){
            Set<CnvTargetJoiningModel> neighborsToSignificantSingleTarget = findNeighborsToSignificantSingleTargets(goodTargetJoiningModels, significanceCutoff);
            localMaximizerSet.addAll(neighborsToSignificantSingleTarget);
        }
        List<CnvTargetJoiningModel> localMaximizerList = new ArrayList<CnvTargetJoiningModel>(localMaximizerSet);                   

        // bIC returns 0 when there are fewer than two candidates, so pruning then stops once the
        // BIC can no longer drop below that.
        double currentBIC = bIC(localMaximizerList, goodTargetJoiningModels);
        
        bICTable[0]=currentBIC;
        bICTable[1]=localMaximizerList.size();
        
        double lastBIC;
        // We attempt to remove local maximizers
        lastBIC = currentBIC;
        CnvTargetJoiningModel toRemove = null;
        // Maps each good model to its position in the good list, which gives calcRemovalEffect
        // constant-time lookups.
        ObjectIntHashMap<CnvTargetJoiningModel> goodTargetJoiningModelsIndices = new ObjectIntHashMap<CnvTargetJoiningModel>();
        for(int i=0;i<goodTargetJoiningModels.size();i++){
            goodTargetJoiningModelsIndices.put(goodTargetJoiningModels.get(i), i);
        }
        // Greedy backward elimination. Each round tries every candidate and keeps the one whose
        // removal raises the weighted variance least, with ties going to the earliest. The removal
        // is accepted only if the BIC then strictly falls, so the loop always ends.
        while (true) {
            breakpointActivity.checkStop();
            currentBIC = -1;
            RemoveOneCnvTargetJoiningModelIterator removeOneIterator = new RemoveOneCnvTargetJoiningModelIterator(localMaximizerList);
            List<CnvTargetJoiningModel> bestSet;
            bestSet = new ArrayList<CnvTargetJoiningModel>(); // only called if an update is made..
            double lastDifference = Double.MAX_VALUE;
            while (removeOneIterator.hasMoreElements()) {
                // The removal iterator iterates localMaximizerList directly, so that list must not
                // change until the enumeration ends; the removal below happens only after it.
                List<CnvTargetJoiningModel> removedSet = removeOneIterator.nextElement(); // cloned list of local maximisers\removedElement
                CnvTargetJoiningModel removed = removeOneIterator.getCurrentRemoved();
                double decrease = calcRemovalEffect(removed, localMaximizerList, goodTargetJoiningModels, goodTargetJoiningModelsIndices);
                if (decrease < lastDifference) {
                    // we have a better set
                    lastDifference = decrease;
                    bestSet = removedSet;
                    toRemove = removed;
                }
            }
            currentBIC = bIC(bestSet, goodTargetJoiningModels);

            if (lastBIC - currentBIC > 0) {
                localMaximizerList.remove(toRemove);
                lastBIC = currentBIC;
            } else {
                break;
            }
        }
        // Recorded before groupCnvModelsIntoRegions removes edge candidates from the list.
        bICTable[2] = lastBIC;
        bICTable[3] = localMaximizerList.size();

        child.setProgress(1.0);
        ChromosomeSegmentationResult results = groupCnvModelsIntoRegions(c, localMaximizerList, goodTargetJoiningModels, badTargetJoiningModels, bICTable);
        return results;
    }

    /**
     * Computes the sum of adjusted RLRs in the window after position i minus the sum in the window
     * up to and including i, averaged over the values used. Positions past either end reuse the
     * first or last target. Example, bandwidth 2, i=5: the window is 4..7, giving (-r4 - r5 + r6 +
     * r7)/4; with r4 = r5 = 0 and r6 = r7 = 1 this is 0.5. A high score therefore marks the last
     * target before a level shift.
     */
    private static double diagnostic(
            List<CnvTargetJoiningModel> allTargetJoiningModels, int i,
            int bandwidth, List<CnvTargetJoiningModel> filtered) {
        // A low-coverage target, or one whose right neighbour has low coverage, scores 0, which
        // keeps breakpoints away from gaps in coverage.
        if(filtered.contains(allTargetJoiningModels.get(i))){
            return 0;
        }
        if(allTargetJoiningModels.size()>(i+1) && filtered.contains(allTargetJoiningModels.get(i+1))){
            return 0;
        }
        double d = 0;
        int cnt = 0;
        for (int m = i - bandwidth + 1; m <= i + bandwidth; m++) {
            double diagnosticValue;
            if(m < 0){
                if(filtered.contains(allTargetJoiningModels.get(0))){
                    continue;
                }
                diagnosticValue = diagnosticValue(allTargetJoiningModels.get(0).getData());
                d = d - diagnosticValue; // we are out of bounds, and use the first target instead
            }else if (m > (allTargetJoiningModels.size()-1)) {
                if(filtered.contains(allTargetJoiningModels.get(allTargetJoiningModels.size()-1))){
                    continue;
                }
                diagnosticValue = diagnosticValue(allTargetJoiningModels.get(allTargetJoiningModels.size()-1).getData());
                d = d + diagnosticValue; // we are out of bounds, and use the last target instead
            } else 
            {
                if(filtered.contains(allTargetJoiningModels.get(m))){
                    continue;
                }
                diagnosticValue = diagnosticValue(allTargetJoiningModels.get(m).getData());
                d = d + (m>i?1:-1)*diagnosticValue;
            }
            cnt++;
        }
        // Returns -1 when every value in the window was skipped.
        if(cnt==0){
            return -1;
        }
        return Math.abs(d/cnt);
    }

    /**
     * Calculate the effect of removing a certain maximizer.
     * @param removed The modelData we attempt to remove
     * @param localMaximizers The current set of local maximizers
     * @param models The models with good coverage
     * @param modelsIndices The index of each model in models
     * @return The weighted increase in variance when joining the regions on both sides of the removed maximizer
     */
    private static double calcRemovalEffect(
            CnvTargetJoiningModel removed, List<CnvTargetJoiningModel> localMaximizers,
            List<CnvTargetJoiningModel> models, final ObjectIntHashMap<CnvTargetJoiningModel> modelsIndices ) {
        // find nearest localMaximizer neighbours

        int index = localMaximizers.indexOf(removed);
        // The candidate must be among the current local maximizers; otherwise the neighbouring
        // segments cannot be found.
        if(index == -1){
            throw new IllegalStateException("Putative breakpoint "+removed+" could not be found among local maximizers");
        }
        int currentMaximizerIndex = modelsIndices.getIfAbsent(removed, -1);
        if(currentMaximizerIndex == -1){
            throw new IllegalStateException("Putative breakpoint "+removed+" could not be found among targets");            
        }
        // For the last candidate the right segment runs to the final good target; for the first,
        // the left segment starts at index 0 because previousMaximizerIndex stays -1.
        int nextMaximizerIndex = models.size()-1;
        if(index < localMaximizers.size()-1){
            nextMaximizerIndex = modelsIndices.getIfAbsent(localMaximizers.get(index+1), -1);
        }
        int previousMaximizerIndex = -1;
        if(index > 0 ){
            previousMaximizerIndex = modelsIndices.getIfAbsent(localMaximizers.get(index-1), -1);
        }
        // we check adjusted RLR...
        
        List<CnvTargetJoiningModel> region1 = new ArrayList<CnvTargetJoiningModel>();
        // Segments end at their breakpoint, so region1 runs from just after the previous candidate
        // up to and including the removed one, and region2 runs up to and including the next
        // candidate.
        for(int i=previousMaximizerIndex+1; i<=currentMaximizerIndex;i++){
            region1.add(models.get(i));
        }
        int n1 = region1.size();
        List<CnvTargetJoiningModel> region2 = new ArrayList<CnvTargetJoiningModel>();
        for(int i=currentMaximizerIndex+1;i<=nextMaximizerIndex;i++){
            region2.add(models.get(i));
        }
        int n2 = region2.size();
        int n = models.size();
        List<CnvTargetJoiningModel> joined = new ArrayList<CnvTargetJoiningModel>();
        joined.addAll(region1);
        joined.addAll(region2);
        // Example: n=100, n1=n2=5, joined variance 0.3 and 0.1 on each side gives (10*0.3 -
        // (0.5+0.5))/100 = 0.02. Segments of fewer than two targets contribute variance 0.
        double difference = ((n1+n2)*rSSAdjustedRlr(joined) - (n1*rSSAdjustedRlr(region1) + n2*rSSAdjustedRlr(region2)))/n;
        return difference;
    }

    /**
     * Walks the good targets in order and, wherever significance changes between two neighbours,
     * adds the earlier one. For statuses N,S,N at targets a,b,c this adds a and b, so b is split
     * off on both sides.
     */
    private static Set<CnvTargetJoiningModel> findNeighborsToSignificantSingleTargets(
            List<CnvTargetJoiningModel> models, double significanceCutoff) {
        Set<CnvTargetJoiningModel> results = new HashSet<CnvTargetJoiningModel>();
        CnvTargetJoiningModel previous = null;
        for(CnvTargetJoiningModel m : models){
            if(isSignificant(m, significanceCutoff)){
                if(previous != null && !isSignificant(previous, significanceCutoff)){
                    results.add(previous);
                }                
            }else{
                if(previous != null && isSignificant(previous, significanceCutoff)){
                    results.add(previous);
                }
            }
            previous = m;
        }
        return results;
    }

    private static boolean isSignificant(CnvTargetJoiningModel m, double significanceCutoff) {
        // Inclusive: a corrected p-value exactly equal to the cutoff counts as significant.
        return m.getData().getCorrectedPValue() <= significanceCutoff;
    }

    /**
     * Sets each region's p-value from its usable targets' directional p-values. The up and down
     * arrays always have the same length because the same targets are skipped for both.
     */
    private static void computeRegionPValues(
            List<CnvRegionModelData> regions,
            UnivariateFunction stDevModel, List<CnvTargetModelData> filtered, 
            boolean enforceSmallRegionSensitivity) {
        Set<CnvTargetModelData> filteredSet = new HashSet<CnvTargetModelData>(filtered);
        
        for(CnvRegionModelData region : regions){
            double[] targetLevelPValuesUp = getPValues(region.getTargetModelDatas(), filteredSet, stDevModel, Direction.UP);
            double[] targetLevelPValuesDown = getPValues(region.getTargetModelDatas(), filteredSet, stDevModel, Direction.DOWN);
            
            if(targetLevelPValuesUp.length == 0){
                region.setPValue(Double.NaN);
                region.addComment(LOW_COVERAGE);
            }else if(targetLevelPValuesUp.length == 1){                
                // With one target, the sign of the region's RLR picks the tested direction;
                // without enforced small-region sensitivity the region gets p=1.0.
                double value = enforceSmallRegionSensitivity? (region.getAdjustedRlr()>0?targetLevelPValuesUp[0]:targetLevelPValuesDown[0]):1.0;
                region.setPValue(value);
                region.addComment(SMALL_REGION_TEXT);
            }else {
                // Fisher's p
                double sumPValuesDown = 0;
                for(double pI : targetLevelPValuesDown ){
                    sumPValuesDown+=Math.log(pI);
                }
                // Fisher's method: -2 times the sum of ln p follows a chi-squared distribution
                // with 2k degrees of freedom. For p = 0.01 and 0.02 the statistic is 17.03 on 4
                // df, giving an upper tail of about 0.0019.
                sumPValuesDown = -2*(sumPValuesDown);
                ChiSquaredDistribution chiSDDown = new ChiSquaredDistribution(2*targetLevelPValuesDown.length);
                double pValueDown = 1.-(chiSDDown.cumulativeProbability(sumPValuesDown));

                double sumPValuesUp = 0;
                for(double pI : targetLevelPValuesUp ){
                    sumPValuesUp+=Math.log(pI);
                }
                sumPValuesUp = -2*(sumPValuesUp);
                ChiSquaredDistribution chiSDUp = new ChiSquaredDistribution(2*targetLevelPValuesUp.length);
                double pValueUp = 1.-(chiSDUp.cumulativeProbability(sumPValuesUp));


                region.setPValueAmplification(pValueUp);
                region.setPValueDeletion(pValueDown);
                // The region's RLR sign selects the amplification or the deletion p-value; a zero
                // RLR takes the smaller of the two.
                double pValue = region.getAdjustedRlr()>0?pValueUp:pValueDown;
                //TODO could this happen?
                if(region.getAdjustedRlr() == 0){
                    pValue = Math.min(pValueUp,pValueDown);
                }
                region.setPValue(pValue);
            }
            
        }
        
    }
    
    /**
     * Two passes: the first sizes the array exactly, the second fills it with the adjusted RLRs of
     * targets that are not filtered.
     */
    private static double[] getRlrs(List<CnvTargetModelData> region, Set<CnvTargetModelData> filtered){
        int notLowCoverageCount = 0;
        for(CnvTargetModelData mod : region){
            if(filtered.contains(mod)){
                continue;
            }
            notLowCoverageCount++;
        }
        double[] rlrs = new double[notLowCoverageCount];
        int i = 0;
        for(CnvTargetModelData mod : region){
            if(filtered.contains(mod)){
                continue;
            }
            rlrs[i++] = mod.getAdjustedRlr();            
        }
        return rlrs;
    }

    /**
     * Tests each target's adjusted RLR against a zero-mean normal whose spread comes from the
     * model at the target's log base coverage, taking the tail on the side of the value. Example:
     * std 0.2 and x = 0.4 give z = 2 and p ≈ 0.0228.
     */
    private static void recomputeTargetPValues(Collection<CnvTargetModelData> targets,UnivariateFunction stDevModel){
        double mean = 0.0;
        for(CnvTargetModelData data : targets){
            double std = stDevModel.value(data.getLogBaseCoverage());
            if(std <= 0) {
                continue; // no coverage - p-value unchanged
            }
            NormalDistribution dist = new NormalDistribution(mean, std);
            double x = data.getAdjustedRlr();
            double pValueOneTailed;
            if( x <= mean){
                pValueOneTailed = dist.cumulativeProbability(x);
            }else{
                pValueOneTailed = 1 - dist.cumulativeProbability(x);
            }
            data.setPValue(pValueOneTailed);
        }
    }
    
    private enum Direction {
        UP,DOWN;
    }
    
    /**
     * Both passes skip the same targets (filtered, or with non-positive modelled spread), so the
     * second pass fills the array exactly.
     */
    private static double[] getPValues(
            List<CnvTargetModelData> region, 
            Set<CnvTargetModelData> filtered,
            UnivariateFunction stDevModel,
            Direction dir){
        int notLowCoverageCount = 0;
        for(CnvTargetModelData mod : region){
            if(filtered.contains(mod)){
                continue;
            }
            if(stDevModel.value(mod.getLogBaseCoverage()) <= 0) {
                continue; // no coverage
            }
            notLowCoverageCount++;
        }
        double[] pValues = new double[notLowCoverageCount];
        int i = 0;
        for(CnvTargetModelData data: region){
            if(filtered.contains(data)){
                continue;
            }            
            double std = stDevModel.value(data.getLogBaseCoverage());
            if(std <= 0) {
                continue; // no coverage
            }
            
            // compute one-tailed p-value:
            double x = data.getAdjustedRlr();
            // Reads the corrected p-value, so this has to run after the FDR correction in
            // annotateBreakpoints.
            double pValueOneTailed = data.getCorrectedPValue();
            // An RLR of exactly zero is treated as an upward deviation.
            if( (x >= 0 && dir.equals(Direction.DOWN) ) || (x < 0 && dir.equals(Direction.UP))){ 
                // the target deviates in the opposite direction of the test
                pValueOneTailed = 1 - pValueOneTailed;
            }
            
            // Keeps Math.log finite in the Fisher sum; ln 0 would make the statistic infinite.
            if(pValueOneTailed == 0){
                pValueOneTailed = Double.MIN_NORMAL; // set to a very small number
            }
            pValues[i++] = pValueOneTailed;
            
        }
        return pValues;
    }
        
        
        
    
    /**
     * Cuts the good targets at the surviving breakpoints, reassigns or isolates outlying
     * breakpoint targets, and attaches low-coverage targets to the regions that enclose them. It
     * removes the two edge targets from localMaximizers, so the caller's list is modified.
     */
    private static ChromosomeSegmentationResult groupCnvModelsIntoRegions(
            final Chromosome c, List<CnvTargetJoiningModel> localMaximizers,
            List<CnvTargetJoiningModel> goodTargetJoiningModels, List<CnvTargetJoiningModel> badTargetJoiningModels, Number[] bICTable) {
        List<CnvTargetJoiningModel> region = new ArrayList<CnvTargetJoiningModel>();
        List<List<CnvTargetJoiningModel>> regions = new ArrayList<List<CnvTargetJoiningModel>>();
        List<List<CnvTargetJoiningModel>> lonelyRegions = new ArrayList<List<CnvTargetJoiningModel>>();
        // left margin
        if(goodTargetJoiningModels.size()>0 && localMaximizers.contains(goodTargetJoiningModels.get(0))){
            localMaximizers.remove(goodTargetJoiningModels.get(0));
        }
        // we do not allow breakpoint to the right margin...
        if(goodTargetJoiningModels.size()>0 && localMaximizers.contains(goodTargetJoiningModels.get(goodTargetJoiningModels.size()-1))){
            localMaximizers.remove(goodTargetJoiningModels.get(goodTargetJoiningModels.size()-1));
        }
        
        // Each breakpoint target closes its region as the last element. The last good target is
        // never a breakpoint, so the remaining tail is always added when good targets exist.
        for (CnvTargetJoiningModel model : goodTargetJoiningModels) {
            if (localMaximizers.contains(model)) {
                region.add(model);
                regions.add(region);
                region = new ArrayList<CnvTargetJoiningModel>();
            } else {
                region.add(model);
            }
        }
        if (region.size() > 0) {
            regions.add(region);
        }

        // Remove or extract lonelies!
        for (int i = 0; i < regions.size(); i++) {
            // Test breakpoint to the right
            //  ...---x*---
            List<CnvTargetJoiningModel> left = regions.get(i);

            // The last target of a region is its breakpoint; for the final region it is the
            // chromosome's last good target, which is tested the same way.
            CnvTargetJoiningModel leftEnd = left.get(left.size() - 1); // its breakpoint
            List<CnvTargetJoiningModel> leftWithoutEnd = new ArrayList<CnvTargetJoiningModel>(left);
            leftWithoutEnd.remove(leftEnd);
            double[] rlrs = getRlrs(CnvTargetJoiningModel.convertToModelDataList(leftWithoutEnd), CnvTargetJoiningModel.convertToModelDataSet(badTargetJoiningModels));
            double meanLeft = MathArrayTools.avgIgnoreNansAndInfinities(rlrs);
            double meanRight = Double.POSITIVE_INFINITY;
            CnvTargetModelData candidate = leftEnd.getData();
            boolean leftSignificant = false;
            boolean rightSignificant = true;
            // With at least two neighbours an interquartile fence is used; with fewer, a
            // comparison against the neighbour mean scaled by THRESHOLD.
            if (rlrs.length > 1) {
                leftSignificant = isCandidateAnOutlier(rlrs, candidate);
            } else { // only one remaining neighbor
                // we remove the breakpoint if it is too close to it's neighbors
                leftSignificant = isDifferenceGreaterThanScaledThreshold(meanLeft, candidate);
            }
            // The final region has no right neighbour, so there rightSignificant stays true and
            // meanRight infinite, and the candidate can only stay or be isolated.
            if (i < regions.size() - 1) {
                List<CnvTargetJoiningModel> right = regions.get(i + 1);
                rlrs = getRlrs(CnvTargetJoiningModel.convertToModelDataList(right), CnvTargetJoiningModel.convertToModelDataSet(badTargetJoiningModels));
                meanRight = MathArrayTools.avgIgnoreNansAndInfinities(rlrs);

                if (rlrs.length > 1) {
                    rightSignificant = isCandidateAnOutlier(rlrs, candidate);
                } else { // only one remaining neighbor
                    // we remove the breakpoint if it is too close to it's neighbors
                    rightSignificant = isDifferenceGreaterThanScaledThreshold(meanRight, candidate);
                }
            }
            boolean betterRight = false;
            if (!rightSignificant) {
                // Moving to the right is considered only when the candidate fits the right region
                // and lies closer to its mean than to the left mean.
                if (Math.abs(meanRight - candidate.getAdjustedRlr()) < Math.abs(meanLeft - candidate.getAdjustedRlr())) {
                    betterRight = true;
                }
            }
            if (betterRight && !rightSignificant) { // better not significant right than not significant left
                // join with right
                List<CnvTargetJoiningModel> right = regions.get(i + 1);
                // Inserting at the front keeps positional order, since the candidate comes just
                // before the right region's first target.
                right.add(0, leftEnd);
                left.remove(leftEnd);
            } else if (betterRight || leftSignificant) { // the candidate is an outlier to the left region
                // no joining with right, set as lonely loner.
                left.remove(leftEnd);
                lonelyRegions.add(CreateList.<CnvTargetJoiningModel>of(leftEnd));
            }
        }

        // merge lonely bad guys:
        l2:
        for (CnvTargetJoiningModel bM : badTargetJoiningModels) {
            // A low-coverage target joins the first region whose first and last target ids
            // strictly enclose its id; the region is then re-sorted by position.
            for (List<CnvTargetJoiningModel> currentRegion : regions) {
                if (currentRegion.size() > 0
                        && bM.getData().getId() > currentRegion.get(0).getData().getId()
                        && bM.getData().getId() < currentRegion.get(currentRegion.size() - 1).getData().getId()) {
                    currentRegion.add(bM);
                    Collections.sort(currentRegion);
                    continue l2;
                }
            }
            // no region found, add outsider
            lonelyRegions.add(CreateList.<CnvTargetJoiningModel>of(bM));
        }

        // add lonely regions to output
        regions.addAll(lonelyRegions);
        // sort regions
        Collections.sort(regions,new Comparator<List<CnvTargetJoiningModel>>() {

            @Override
            public int compare(List<CnvTargetJoiningModel> o1,
                    List<CnvTargetJoiningModel> o2) {
                // Regions are ordered by their first target's position; empty lists compare equal
                // to everything.
                if(o1 == null || o2 == null || o1.size()<=0 || o2.size() <=0){
                    return 0;
                }
                return o1.get(0).compareTo(o2.get(0));
            }
        });




        List<CnvRegionModelData> result = new ArrayList<CnvRegionModelData>();
        // calculate breakpoint statistics 
        for(List<CnvTargetJoiningModel> r : regions){
            // Regions emptied by the outlier moves above produce no output.
            if(r.size()<1){
                continue;
            }
            Region total = calculateBoundingRegion(r);
            CnvRegionModelData d = new CnvRegionModelData(c);
            d.setRegion(total);
            // The median uses good-coverage targets only; a region made only of low-coverage
            // targets gets NaN.
            d.setAdjustedRlr(calcRegionMedian(r,badTargetJoiningModels));
            d.setTargetModelDatas(getDatas(r));
            // calculate residuals
            // The residual is the difference between the cnv rlr and the region rlr
            for(CnvTargetJoiningModel model : r){
                // Residuals are set for good targets only, as their adjusted RLR minus the region
                // median.
                if(!badTargetJoiningModels.contains(model)){
                    model.getData().setResidual(model.getData().getAdjustedRlr()-d.getAdjustedRlr());
                }
            }

            result.add(d);            
        }
        return new ChromosomeSegmentationResult(result,badTargetJoiningModels,bICTable);
    }

    /**
     * Spans from the smallest first position to the largest last position of its targets, with
     * every strand merged through RegionTools. It is only called with non-empty lists.
     */
    private static Region calculateBoundingRegion(List<CnvTargetJoiningModel> r) {
        int start = Integer.MAX_VALUE;
        int end = Integer.MIN_VALUE; 
        Region.Strand strand = null;
        for(CnvTargetJoiningModel model : r){
            Region modelRegion = model.getData().getRegion();
            int firstPos = modelRegion.getFirstPos().getMin();
            int lastPos = modelRegion.getLastPos().getMax();
            if(firstPos < start){
                start = firstPos;
            }
            if(lastPos > end){
                end = lastPos;
            }
            strand = strand == null?modelRegion.getStrand():RegionTools.getCombinedStrand(strand, modelRegion.getStrand()); 
        }
        return new Region(Interval.createSimple(start, end, strand));
    }

    private static boolean isCandidateAnOutlier(double[] rlrs,
                    CnvTargetModelData candidate) {
        boolean leftSignificant;
        // left become significant if now rlr balance to its neighbours is off.
        double perc25 = MathArrayTools.percentile(rlrs, 0.25);
        double perc75 = MathArrayTools.percentile(rlrs, 0.75);
        // Fences lie 3 interquartile ranges outside the quartiles. With quartiles 0.0 and 0.2 they
        // are -0.6 and 0.8, so 0.9 is an outlier, and so is a value exactly on a fence.
        double low = perc25-3*(perc75-perc25);
        double high = perc75+3*(perc75-perc25);
        leftSignificant = !(candidate.getAdjustedRlr()>low && candidate.getAdjustedRlr() < high);
        return leftSignificant;
    }

    private static boolean isDifferenceGreaterThanScaledThreshold(
            double meanNeighbour, CnvTargetModelData candidate) {
        // Example: neighbour mean 0.5 and candidate 0.05 give 0.45 > 0.4, so true. With a
        // neighbour mean of 0, any nonzero difference counts.
        return Math.abs(meanNeighbour-candidate.getAdjustedRlr()) > Math.abs(THRESHOLD*meanNeighbour);
    }
    
    private static List<CnvTargetModelData> getDatas(List<CnvTargetJoiningModel> r) {
        List<CnvTargetModelData> list = new ArrayList<CnvTargetModelData>();
        for(CnvTargetJoiningModel m : r){
            list.add(m.getData());
        }
        return list;
    }

    /**
     * Median adjusted RLR of the targets that are not filtered; NaN when none remain.
     */
    private static double calcRegionMedian(
            List<CnvTargetJoiningModel> region,
            List<CnvTargetJoiningModel> filtered) {
        int cnt = 0;
        Set<CnvTargetJoiningModel> filteredSet = new HashSet<CnvTargetJoiningModel>(filtered); 
        for(CnvTargetJoiningModel m : region){
            if(filteredSet.contains(m)){
                continue;
            }
            cnt++;
        }
        if(cnt>0){
            double[] array = new double[cnt];
            cnt = 0;
            for(CnvTargetJoiningModel m : region){
                if(filteredSet.contains(m)){
                    continue;
                }
                array[cnt++] = m.getData().getAdjustedRlr();
            }
            return CnvMathTools.calculateMedian(array);
        }
        return Double.NaN;
    }
    

    /**
     * Bayesian information criterion of a segmentation, assuming Gaussian model error:
     * 
     * BIC = (n/2)*ln(sigma_e^2) + k*ln(n)
     * 
     * where 
     * - sigma_e^2 is the error variance
     * - k is the number of local maximizers
     * - n is the number of models that are not local maximizers. 
     * @param localMaximizers The local maximizers splitting the models into regions
     * @param models The models to segment
     * @return The BIC value, or 0 for fewer than two local maximizers
     */
    public static double bIC(List<CnvTargetJoiningModel> localMaximizers, List<CnvTargetJoiningModel> models) {
        // Example: 100 models, 4 maximizers and sigma² 0.04 give 48*ln 0.04 + 4*ln 96 ≈ -154.51 +
        // 18.26 = -136.25. A sigma² of 0 would make the log term negative infinity.
        double n = models.size()-localMaximizers.size();
        double j = localMaximizers.size();
        if(j < 2){
            return 0; // forbid case j=1
        }
        double overallSigmaSquared = calcSigmaSquared(localMaximizers, models);
        double bIC = (n/2d)*Math.log(overallSigmaSquared)+j*Math.log(n);
        return bIC;
    }

    /**
     * Each maximizer closes a segment; the result is the size-weighted mean of segment variances
     * over all models. Segments with a single model add 0.
     */
    private static double calcSigmaSquared(List<CnvTargetJoiningModel> localMaximizers, List<CnvTargetJoiningModel> models) {
        double j = localMaximizers.size();
        double overallSigmaSquared = 0;
        if(j<2){
            return 0;// forbid case j == 1
        }
        List<CnvTargetJoiningModel> region = new ArrayList<CnvTargetJoiningModel>();
        for(CnvTargetJoiningModel model : models){
            region.add(model);
            if(localMaximizers.contains(model)){
                overallSigmaSquared += rSSAdjustedRlr(region)*region.size();
                region.clear();
            }
        }
        overallSigmaSquared += rSSAdjustedRlr(region)*region.size(); // last region
        
        return overallSigmaSquared/models.size(); // n.
    }

    /**
     * Population variance via E[x²] - E[x]². Example: 0, 0.2, 0.4 give (0.2 - 0.36/3)/3 ≈ 0.0267.
     * Segments of fewer than two targets return 0.
     */
    private static double rSSAdjustedRlr(List<CnvTargetJoiningModel> region) {

        if(region.size() < 2){ // forbid case region size < 2
            return 0;
        }
        
        double eX2 = 0d;
        double eX = 0d;
        for(CnvTargetJoiningModel target : region){
            double value = target.getData().getAdjustedRlr();
            eX = eX + value;
            eX2 = eX2 + value*value;
        }
        double sigmaSquared = (eX2-(eX*eX)/region.size())/region.size();
        return sigmaSquared;
    }

    /**
     * A model qualifies only if its diagnostic strictly exceeds the next bandwidth-1 and the
     * previous bandwidth-2 models; with bandwidth 3 that means i+1, i+2 and i-1. Ties disqualify
     * both models, and models near the ends are compared with fewer neighbours.
     */
    private static List<CnvTargetJoiningModel> findLocalMaximisers(
            List<CnvTargetJoiningModel> models, int bandwidth) {
        List<CnvTargetJoiningModel> maximizers = new ArrayList<CnvTargetJoiningModel>();
        for (int i = 0; i < models.size(); i++) {
            CnvTargetJoiningModel model = models.get(i);
            boolean maximizer = true;
            for (int j = i + 1; j < Math.min(models.size(), i + bandwidth); j++) {
                if (model.getDiagnostic() <= models.get(j).getDiagnostic()) {
                    maximizer = false;
                }
            }
            for (int j = i - 1; j > Math.max(-1, i - bandwidth + 1); j--) {
                if (model.getDiagnostic() <= models.get(j).getDiagnostic()) {
                    maximizer = false;
                }
            }
            if (maximizer) {
                maximizers.add(model);
            }
        }

        return maximizers;
    }

    private static double diagnosticValue(CnvTargetModelData modelData) {
        return modelData.getAdjustedRlr(); // ensure neighbours are around mean, and the diagnostic is larger between different regions
    }
    

    /**
     * Wraps one target with its position on the chromosome and its current diagnostic. In
     * processChromosome each position gets exactly one wrapper, so identity, position and equality
     * agree.
     */
    private static class CnvTargetJoiningModel implements Comparable<CnvTargetJoiningModel> {
        private final CnvTargetModelData data;
        private double diagnostic;
        private final int i; // microCNV order in chromosome

        CnvTargetJoiningModel(int i, CnvTargetModelData data) {
            this.i = i;
            this.data = data;
        }
        
        public static List<CnvTargetModelData> convertToModelDataList(List<CnvTargetJoiningModel> targetJoiningModelList){
            List<CnvTargetModelData> listOut = new ArrayList<CnvTargetModelData>();
            for(CnvTargetJoiningModel m : targetJoiningModelList){
                listOut.add(m.getData());
            }
            return listOut;
        }

        static Set<CnvTargetModelData> convertToModelDataSet(List<CnvTargetJoiningModel> targetJoiningModelList) {
            Set<CnvTargetModelData> result = new HashSet<CnvTargetModelData>();
            for(CnvTargetJoiningModel m : targetJoiningModelList){
                result.add(m.getData());
            }
            return result;
        }

        public CnvTargetModelData getData() {
            return data;
        }

        public double getDiagnostic() {
            return diagnostic;
        }

        @Override
        public String toString() {
            return "<" + data.getId()
                    + " d:" + MathArrayTools.toString(diagnostic, 3)
                    + ", r:" + MathArrayTools.toString(data.getAdjustedRlr(), 2) + ">";
        }

        @Override
        public int compareTo(CnvTargetJoiningModel o) {
            return Integer.compare(i, o.i);
        }

        @Override
        public int hashCode() {
            return i;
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
            CnvTargetJoiningModel other = (CnvTargetJoiningModel) obj;
            if (data == null) {
                if (other.data != null) {
                    return false;
                }
            } else if (i != other.i) {
                return false;
            } else if (Double.compare(diagnostic, other.diagnostic) != 0) {
                return false;
            } else if (!data.equals(other.data)) {
                return false;
            }
            return true;
        }

        void setDiagnostic(double diagnostic) {
            this.diagnostic = diagnostic;
        }
    }
    
    /**
     * Yields, for each element of the given list in turn, a fresh copy of the list without that
     * element; getCurrentRemoved names the element left out.
     */
    private static class RemoveOneCnvTargetJoiningModelIterator implements
            Enumeration<List<CnvTargetJoiningModel>> {

        private final List<CnvTargetJoiningModel> list = new ArrayList<CnvTargetJoiningModel>();
        private final Iterator<CnvTargetJoiningModel> iter;
        private CnvTargetJoiningModel currentRemoved; // the current removed element
        
        public RemoveOneCnvTargetJoiningModelIterator(List<CnvTargetJoiningModel> list) {
            this.list.addAll(list);
            // The iterator runs over the caller's list, while copies come from the snapshot;
            // changing the caller's list mid-enumeration makes the iterator fail.
            this.iter = list.iterator();
        }

        @Override
        public boolean hasMoreElements() {
            return iter.hasNext();
        }

        @Override
        public List<CnvTargetJoiningModel> nextElement() {
            List<CnvTargetJoiningModel> newList = new ArrayList<CnvTargetJoiningModel>();
            newList.addAll(list);
            currentRemoved = iter.next();
            newList.remove(currentRemoved);
            return newList;
        }

        public CnvTargetJoiningModel getCurrentRemoved() {
            return currentRemoved;
        }

    }
    
    /**
     * Per-chromosome output: the regions, the low-coverage targets and the four-entry BIC table
     * built by processChromosome.
     */
    static class ChromosomeSegmentationResult {
        private final List<CnvRegionModelData> regions;
        private final List<CnvTargetModelData> filtered;
        private final Number[] bICValues;

        ChromosomeSegmentationResult(List<CnvRegionModelData> regions, List<CnvTargetJoiningModel> filteredModels, Number[] bICTable) {
            this.regions = regions;
            this.filtered = new ArrayList<CnvTargetModelData>();
            for(CnvTargetJoiningModel m : filteredModels){
                this.filtered.add(m.getData());
            }
            this.bICValues = bICTable;
        }
        
        /**
         * Reports every given target as filtered; the BICs are NaN and the candidate counts 0.
         */
        public static ChromosomeSegmentationResult getEmpty(List<CnvTargetModelData> smallCnvModelDatas) {
            return new ChromosomeSegmentationResult(new ArrayList<CnvRegionModelData>(), smallCnvModelDatas
                    ,new Number[]{Double.NaN,0,Double.NaN,0});
        }
        public Number[] getBICValues() {
            return bICValues;
        }
        public ChromosomeSegmentationResult(ArrayList<CnvRegionModelData> regions,
                List<CnvTargetModelData> modelDatas, Number[] bICTable) {
            this.regions = regions;
            this.filtered = modelDatas;
            this.bICValues = bICTable;
        }

        List<CnvRegionModelData> getRegions() {
            return regions;
        }
        List<CnvTargetModelData> getFiltered() {
            return filtered;
        }

        


    }
    
    /**
     * Per-chromosome BIC summary for the report builders. Entries exist for every chromosome
     * passed to the constructor and hold zeros until they are set; getters on any other chromosome
     * throw NullPointerException.
     */
    public static class ChromosomeBicDataCollector{
        Map<Chromosome, BicData> internalMap = new HashMap<Chromosome, BicData>();
        ChromosomeBicDataCollector(Set<Chromosome> chromosomes){
            internalMap = new HashMap<Chromosome, BicData>(chromosomes.size());
            for(Chromosome c : chromosomes){
                internalMap.put(c, new BicData());
            }
        }
        public Double getChromosomeStartBic(Chromosome c){
            return internalMap.get(c).startBic;
        }
        public Double getChromosomeEndBic(Chromosome c){
            return internalMap.get(c).endBic;
        }
        public Integer getChromosomeStartLMs(Chromosome c){
            return internalMap.get(c).startLMs;
        }

        public Integer getChromosomeEndLMs(Chromosome c){
            return internalMap.get(c).endLMs;
        }
        /**
         * Expects four numbers in the order start BIC, start candidate count, end BIC, end
         * candidate count.
         */
        synchronized void setChromosomeBicData(Chromosome c, Number[] bicNumbers){
            BicData cData = internalMap.get(c);
            cData.startBic = bicNumbers[0].doubleValue();
            cData.startLMs = bicNumbers[1].intValue();
            cData.endBic = bicNumbers[2].doubleValue();
            cData.endLMs = bicNumbers[3].intValue();
        }
        private static class BicData {
            double startBic;
            double endBic;
            int startLMs;
            int endLMs;
        }
        
        public int getSize() {
            return internalMap.size();
        }

        /**
         * Returns a new list of the collector's chromosomes, ordered by ChromosomeNameComparator.
         */
        public List<Chromosome> getSortedChromosomeList() {
            List<Chromosome> result = new ArrayList<Chromosome>(internalMap.keySet());
            Collections.sort(result,new ChromosomeNameComparator());
            return result;
        }
        
    }
    

}
