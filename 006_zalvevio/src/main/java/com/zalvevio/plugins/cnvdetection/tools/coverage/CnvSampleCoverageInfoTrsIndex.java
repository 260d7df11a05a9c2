/*
 * Holds per-base coverage over the flattened target regions for one case sample and its controls,
 * and derives a per-base baseline from the controls. buildCoverageInfo turns each source into a
 * CoverageProvider. Tables are used directly or realigned to the target bases, and read mappings
 * are turned into rows by one parallel work item per chromosome. buildBaseline must run before
 * region queries, because the baseline array stays empty until then. It sums coverage into library
 * sizes, rescales controls to the mean control library size, then stores a trimmed mean of control
 * coverage per row. Region queries advance the shared tableIndex cursor, which startingNewMapping
 * resets.
 */
package com.zalvevio.plugins.cnvdetection.tools.coverage;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.tools.FeatureTrackTools;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.clc.util.parallel.ParallelExecutor;
import com.zalvevio.api.clc.util.parallel.WorkItem;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.GeneralClcTabular;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.lazycontainer.DefaultIoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoListBuffer;
import com.zalvevio.plugins.cnvdetection.tools.CnvMathTools;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.collections.impl.list.mutable.primitive.DoubleArrayList;

public class CnvSampleCoverageInfoTrsIndex implements CnvSampleCoverageInfo, Cleanupable {
    private final int availableThreads;
    /**
     * One multiplier per provider, indexed like coverageProviders and mappingInfos; starts at 1.0
     * and changes only through setCoverageScale.
     */
    private final double[] scaleFactors;
    private final List<CoverageProvider> coverageProviders;
    private final List<MappingInfo> mappingInfos;
    /**
     * Added to every value returned by getScaledRegionAndBaseLineCoverage, so a base with zero
     * coverage comes back as 0.5.
     */
    static final double COVERAGE_OFFSET = 0.5;
    private final TemporaryObjectManager tom;
    /**
     * Reference position of each flattened target base in target-track order; row r of every
     * control must report exactly this position.
     */
    private final int[] baseLineExpectedReferencePositions;
    private double[] baseLine = new double[0]; // baseline always in scaled units without offset
    /**
     * Reset to 0 by startingNewMapping and set to one past the last row read by each region query.
     */
    private int tableIndex = 0; // used to optimize coverage access

    private CnvSampleCoverageInfoTrsIndex(int availableThreads, List<CoverageProvider> coverageProviders, List<MappingInfo> mappingInfos, int[] baseLineExpectedReferencePositions, TemporaryObjectManager tom) {
        this.availableThreads = availableThreads;
        this.coverageProviders = coverageProviders;
        this.mappingInfos = mappingInfos;
        this.baseLineExpectedReferencePositions = baseLineExpectedReferencePositions;
        this.tom = tom;
        scaleFactors = ArrayTools.createFilled(coverageProviders.size(), 1.0);
    }

    public static CnvSampleCoverageInfo buildCoverageInfo(List<ClcObject> coverageSources, List<MappingInfo> readMappingInfos, FeatureTrack targetTrack, boolean ignoreNonSpecific, boolean ignoreBroken, int availableThreads, Activity activity, OutputHandler handler, Algo algo, TemporaryObjectManager tom) throws AlgoException, InterruptedException {
        List<CoverageProvider> coverageTables = new ArrayList<>();
        List<MappingInfo> mappingInfos = new ArrayList<>();
        long targetTrackBases = FeatureTrackTools.countBases(targetTrack);
        // The base count sizes an int-indexed array below, so it must fit in an int with some
        // headroom.
        if (targetTrackBases > Integer.MAX_VALUE - 1000) {
            throw new AlgoException("Too many target regions positions");
        }
        for (int i = 0; i < coverageSources.size(); i++) {
            activity.checkStop();
            // Each source gets an equal share of the progress; with 4 sources each child covers
            // 0.25.
            final Activity child = activity.getChildActivity(1.0 / coverageSources.size());

            final ClcObject coverageSource = coverageSources.get(i);
            if (coverageSource instanceof GeneralClcTabular coverageTable) {
                CoverageProvider coverageProvider = new TabularCoverageProvider(coverageTable);
                // A table with one row per target base is used as is; otherwise it is wrapped so
                // its rows line up with the flattened target bases.
                if (coverageTable.getRowCount() != targetTrackBases) {
                    coverageProvider = CoverageProvider.translateCoverageProviderToMatchFlattenedTargetRegions(coverageTable.getName(), coverageProvider, targetTrack);
                }
                coverageTables.add(coverageProvider);
                // Registered so the provider is disposed with the manager's objects; cleanup()
                // disposes it through the same manager.
                tom.registerCleanupable(coverageProvider);
                // readMappingInfos must be index-aligned with coverageSources, and mappingInfos
                // stays aligned with coverageTables because both get one entry per accepted
                // source.
                mappingInfos.add(readMappingInfos.get(i));
            } else if (coverageSource instanceof MatchTrack) { // we do the parallel execution of the work items inside this method
                IoList<Serializable[]> currentCoverageTable = calculateCoverageTable(targetTrack, (MatchTrack) coverageSource, ignoreNonSpecific, ignoreBroken, availableThreads, child);
                TableRowsCoverageProvider coverageProvider = new TableRowsCoverageProvider(currentCoverageTable);
                coverageTables.add(coverageProvider);
                tom.registerCleanupable(coverageProvider);
                mappingInfos.add(readMappingInfos.get(i));
                if (handler != null) {
                    handler.postStatus("Coverage analysis completed for " + coverageSource.getName(), algo);
                }
            } else {
                throw new IllegalArgumentException("Coverage providers must be of type GeneralClcTabular or MatchTrack found: " + coverageSource.getTypeName());
            }
            child.setProgress(1.0);
        }
        // Flattens every target base into one array, tracklet by tracklet and feature by feature;
        // a feature whose first position min is 100 and last position max is 103 contributes 100,
        // 101, 102.
        final int[] baseLineExpectedReferencePositions = new int[(int) targetTrackBases];
        int targetIndex = 0;
        for (FeatureTracklet tracklet : targetTrack.getTracklets()) {
            for (Feature target : tracklet) {
                for (int pos = target.getRegion().getFirstPos().getMin(); pos < target.getRegion().getLastPos().getMax(); pos++) {
                    baseLineExpectedReferencePositions[targetIndex] = pos;
                    targetIndex++;
                }
            }
        }
        return new CnvSampleCoverageInfoTrsIndex(availableThreads, coverageTables, mappingInfos, baseLineExpectedReferencePositions, tom);
    }

    private void setCoverageScale(int readMappingIndex, double factor) {
        scaleFactors[readMappingIndex] = factor;
    }

    /**
     * Builds coverage rows for the target regions from a read mapping, one work item per
     * chromosome, using at most 8 threads. Work items add their rows to the shared buffer through
     * rows::add. The local manager owns the temporaries; rows is deregistered before disposeAll so
     * the returned list survives, while on failure it is still registered and gets disposed.
     */
    private static IoList<Serializable[]> calculateCoverageTable(FeatureTrack targetTrack, MatchTrack matchTrack, boolean ignoreNonSpecific, boolean ignoreBroken, int availableThreads, Activity activity) throws AlgoException, InterruptedException {
        final Genome genome = matchTrack.getGenome();
        final TemporaryObjectManager tom = new TemporaryObjectManager();
        final IoListBuffer<Serializable[]> rows = new IoListBuffer<>(new DefaultIoList<>(10000));
        tom.registerCleanupable(rows);
        try {
            ParallelExecutor executer = new ParallelExecutor(genome.size(), activity) {
                // Shared across item creation; the executor was given genome.size() items, one per
                // chromosome.
                final Iterator<Chromosome> chrIterator = genome.iterator();

                @Override
                protected final WorkItem createNextWorkItem() throws InterruptedException {
                    return new CnvTargetRegionsCalculator(targetTrack, matchTrack, chrIterator.next(), ignoreNonSpecific, ignoreBroken, tom, activity, rows::add);
                }
            };
            executer.executeInParallel("coverage-table", Math.min(8, availableThreads));
            tom.deregisterCleanupable(rows);
            // Flushing before getList makes the buffered rows part of the returned list.
            rows.flush();
            return rows.getList();
        } finally {
            tom.disposeAll();
        }
    }

    /**
     * Library size is the raw coverage sum times the provider's current scale factor.
     */
    private double calculateCoverageSum(int readMappingIndex) {
        return coverageProviders.get(readMappingIndex).getCoverageSum() * scaleFactors[readMappingIndex];
    }

    private double scaleCoverage(int readMappingIndex, double coverage) {
        double scale = scaleFactors[readMappingIndex];
        // Example: scale 2.0 and coverage 10 give 20.5.
        return (scale * coverage) + COVERAGE_OFFSET; // offset to avoid zero values
    }

    private double scaleBaseLineCoverage(int readMappingIndex, double coverage) {
        double scale = scaleFactors[readMappingIndex];
        // Example: baseline 20 with case scale 2.0 gives 10.5.
        return (coverage / scale) + COVERAGE_OFFSET; // offset to avoid zero values
    }

    /**
     * Keeps values between the 10th and 90th percentile, bounds included, so values tied at a
     * bound all survive; a single value is returned unchanged in the same array.
     */
    static double[] trimBaseLines(double[] coverages) {
        if (coverages.length == 1) { // bail out early
            return coverages;
        }
        double high = CnvMathTools.calculatePercentile(coverages, 90);
        double low = CnvMathTools.calculatePercentile(coverages, 10);
        DoubleArrayList trimmedCoverage = new DoubleArrayList();
        for (Double coverage : coverages) {
            if (coverage <= high && coverage >= low) {
                trimmedCoverage.add(coverage);
            }
        }
        return trimmedCoverage.toArray();
    }

    @Override
    public Pair<double[], double[]> getScaledRegionAndBaseLineCoverage(Chromosome chromosome, Region region) throws AlgoException {
        final Interval interval = region.getBoundingInterval();
        // One coverage value is read per base in the bounding interval, from consecutive rows
        // starting at the first matching row.
        final int intervalSize = interval.getMaxLength();
        final double[] coverageValues = new double[intervalSize];
        int readMappingIndex = getCaseReadMappingIndex();
        final CoverageProvider coverageTable = coverageProviders.get(readMappingIndex);
        // The row search starts from tableIndex, which the previous query left one past its
        // region.
        final int firstRow = coverageTable.getFirstRowIndexMatching(tableIndex, chromosome, interval.getFirstPos().getMin());
        final int lastRow = firstRow + intervalSize;
        int coverageIndex = 0;
        for (int i = firstRow; i < lastRow; i++) {
            coverageValues[coverageIndex++] = scaleCoverage(readMappingIndex, coverageTable.getCoverage(i));
        }
        // Checks the rows just read, first to last inclusive.
        coverageTable.sanityCheck(firstRow, lastRow - 1);
        tableIndex = lastRow; // we can start searching from this position the next time
        // The baseline is indexed by the same row numbers as the case provider, since both follow
        // the flattened target bases.
        final double[] baseLine = getBaseLineRegion(firstRow, lastRow);
        for (int i = 0; i < baseLine.length; i++) {
            baseLine[i] = scaleBaseLineCoverage(readMappingIndex, baseLine[i]);
        }
        return Pair.of(coverageValues, baseLine);
    }

    @Override
    public void startingNewMapping() {
        tableIndex = 0;
    }

    private double[] getBaseLineRegion(int firstRow, int lastRow) {
        return ArrayTools.getSubArray(baseLine, firstRow, lastRow);
    }

    @Override
    public MappingInfo getInfo(int index) {
        return mappingInfos.get(index);
    }

    public int getMappingCount() {
        // Counts providers, not infos; after cleanup this is 0 while mappingInfos is kept.
        return coverageProviders.size();
    }

    public enum SampleType {CASE, CONTROL}

    public static class MappingInfo {
        /**
         * Stays 0.0 until buildBaseline sets it from the scaled coverage sum.
         */
        private double librarySize;
        private final SampleType sampleType;
        private final String name;

        public MappingInfo(SampleType sampleType, String name) {
            this.sampleType = sampleType;
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public double getLibrarySize() {
            return librarySize;
        }

        public void setLibrarySize(double librarySize) {
            this.librarySize = librarySize;
        }

        public boolean isCase() {
            return sampleType == SampleType.CASE;
        }

        public boolean isControl() {
            return sampleType == SampleType.CONTROL;
        }

    }

    @Override
    public Iterator<MappingInfo> getMappingInfoIterator() {
        return mappingInfos.iterator();
    }

    @Override
    public int getNumberOfInfos() {
        return mappingInfos.size();
    }

    @Override
    public MappingInfo getCaseMappingInfo() {
        // If several entries are CASE, only the first is used here and in getCaseReadMappingIndex.
        for (MappingInfo info : mappingInfos) {
            if (info.isCase()) {
                return info;
            }
        }
        throw new IllegalStateException("Case mapping not found!");
    }

    private int getCaseReadMappingIndex() {
        for (int i = 0; i < mappingInfos.size(); i++) {
            if (mappingInfos.get(i).isCase()) {
                return i;
            }
        }
        throw new IllegalStateException("Case mapping not found!");
    }

    @Override
    public List<MappingInfo> getControlMappingInfos() {
        // A new list is built on each call.
        List<MappingInfo> infos = new ArrayList<>();
        for (MappingInfo info : mappingInfos) {
            if (info.isControl()) {
                infos.add(info);
            }
        }
        return infos;
    }

    @Override
    public void setCaseCoverageScale(double scale) {
        setCoverageScale(getCaseReadMappingIndex(), scale);
    }

    @Override
    public void buildBaseline(Activity baselineActivity) throws InterruptedException, AlgoException {
        // Runs in three phases: library sizes, control rescaling, then the baseline, each
        // depending on the previous one.
        int mappingCount = getMappingCount();
        baselineActivity.checkStop();
        baselineActivity.setCurrentActivity("Computing library sizes");
        ParallelExecutor parallelExecutor = new ParallelExecutor(mappingCount, baselineActivity) {
            int i;

            @Override
            protected WorkItem createNextWorkItem() throws InterruptedException {
                // Captures the counter before incrementing, so each work item writes only the
                // MappingInfo at its own index.
                final int workItemIndex = i++;
                return new CnvSampleCoverageInfoTrsIndex.GenericWorkItem(() -> {
                    MappingInfo mappingInfo = CnvSampleCoverageInfoTrsIndex.this.getInfo(workItemIndex);
                    final double librarySize = calculateCoverageSum(workItemIndex);
                    mappingInfo.setLibrarySize(librarySize);
                });
            }
        };
        parallelExecutor.executeInParallel("cnv-compute-library-sizes", availableThreads);
        baselineActivity.setProgress(0.3);
        baselineActivity.setCurrentActivity("Normalizing control sample coverages");
        // Reads the library sizes just computed, so it must come after executeInParallel returns.
        double controlMeanLibrarySize = CnvMathTools.calculateControlMean(this);
        for (int i = 0; i < mappingCount; i++) {
            MappingInfo mappingInfo = getInfo(i);
            if (mappingInfo.isControl()) {
                // Only controls are rescaled; the case keeps whatever setCaseCoverageScale set, or
                // 1.0.
                double scale = CnvMathTools.calculateControlScale(controlMeanLibrarySize, mappingInfo);
                setCoverageScale(i, scale);
            }
        }

        baselineActivity.setProgress(0.5);
        baselineActivity.checkStop();
        baselineActivity.setCurrentActivity("Computing baseline");
        // Uses the control scale factors just set.
        buildBaseLinePrivate(baselineActivity);
        baselineActivity.setProgress(0.85);
        baselineActivity.setProgress(1.0);
    }


    private void buildBaseLinePrivate(Activity activity) throws InterruptedException, AlgoException {
        // Controls are gathered in mapping order, with their scale factors at the same index.
        List<CoverageProvider> controlTables = new ArrayList<>();
        DoubleArrayList controlScaleFactors = new DoubleArrayList();
        for (int i = 0; i < mappingInfos.size(); i++) {
            if (mappingInfos.get(i).isControl()) {
                CoverageProvider table = coverageProviders.get(i);
                controlTables.add(table);
                controlScaleFactors.add(scaleFactors[i]);
            }
        }
        // The first control's row count sets the baseline length; at least one control is
        // required, or get(0) throws.
        int rowCount = controlTables.get(0).size();
        double[] baseLine = new double[rowCount];
        int numberOfControls = controlTables.size();

        int numberOfParallelTasks;
        final int blockSize;
        // Example: 25,000 rows and 3 threads give 3 tasks with blockSize 8,333; the last task runs
        // from 16,666 to 25,000.
        if (rowCount < 10_000) {
            numberOfParallelTasks = 1;
            blockSize = rowCount;
        } else {
            numberOfParallelTasks = Math.min(8, availableThreads);
            blockSize = rowCount / numberOfParallelTasks;
        }
        ParallelExecutor parallelExecutor = new ParallelExecutor(numberOfParallelTasks, activity) {
            int offset;
            int taskId;

            @Override
            protected WorkItem createNextWorkItem() throws InterruptedException {
                final int taskOffsetStart = offset;
                offset += blockSize;
                // The last task ends at rowCount, so it also covers the remainder that integer
                // division dropped.
                final int taskOffsetEnd = (++taskId < numberOfParallelTasks) ? offset : rowCount;
                return new WorkItem() {
                    @Override
                    protected void flushResults() throws AlgoException, InterruptedException {
                        // this is a task that does not have any output to be written by a flush
                    }

                    @Override
                    protected void doWork() throws AlgoException, InterruptedException {
                        // Each task opens its own iterators at its start row and writes only its
                        // own range of baseLine.
                        List<CoverageProvider.CoverageProviderIterator> iterators = new ArrayList<>(numberOfControls);
                        for (int i = 0; i < numberOfControls; i++) {
                            CoverageProvider.CoverageProviderIterator iterator = controlTables.get(i).iterator(taskOffsetStart);
                            iterators.add(iterator);
                        }
                        double[] coverages = new double[numberOfControls];
                        for (int tableRowIndex = taskOffsetStart; tableRowIndex < taskOffsetEnd; tableRowIndex++) {
                            for (int i = 0; i < numberOfControls; i++) {
                                CoverageProvider.CoverageProviderIterator iterator = iterators.get(i);
                                // A control that runs out of rows early has fewer rows than the
                                // first control.
                                if (!iterator.hasNext()) {
                                    throw new AlgoException("Controls not compatible with each other");
                                } else {
                                    iterator.next();
                                }
                                coverages[i] = iterator.getCurrentCoverage() * controlScaleFactors.get(i);
                                // Every control row must sit on the expected target position, or
                                // the controls do not match the target regions.
                                if (iterator.getCurrentReferencePosition() != baseLineExpectedReferencePositions[tableRowIndex]) {
                                    throw new AlgoException("Controls not compatible with target regions");
                                }
                            }
                            // Mean after trimming; with a single control the baseline is that
                            // control's scaled coverage.
                            double[] trimmedCoverage = trimBaseLines(coverages);
                            double baseLineValue = CnvMathTools.calculateMean(trimmedCoverage);
                            baseLine[tableRowIndex] = baseLineValue;
                        }
                    }

                };
            }
        };
        parallelExecutor.executeInParallel("cnv-compute-baseline", numberOfParallelTasks);
        // The field is replaced only after executeInParallel returns, so a partial array is never
        // published.
        this.baseLine = baseLine;
    }

    @Override
    public String getCaseName() {
        return getCaseMappingInfo().getName();
    }


    @Override
    public void cleanup() {
        // Providers are disposed through the manager they were registered with, and the list is
        // cleared; mapping infos are kept.
        for (CoverageProvider ct : coverageProviders) {
            tom.disposeCleanupable(ct);
        }
        coverageProviders.clear();
    }

    /**
     * Runs a Runnable as the whole job in doWork and delivers nothing in flushResults.
     */
    final static class GenericWorkItem extends WorkItem {

        final Runnable calculation;

        GenericWorkItem(Runnable calculation) {
            this.calculation = calculation;
        }

        @Override
        protected void doWork() throws AlgoException, InterruptedException {
            calculation.run();
        }

        @Override
        protected void flushResults() throws AlgoException, InterruptedException {
            // no values to deliver
        }
    }


}
