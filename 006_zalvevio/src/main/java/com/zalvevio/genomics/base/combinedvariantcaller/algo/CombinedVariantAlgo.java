/*
 * Calls sequence variants from read mappings in up to two passes of MultiMatchIterator and posts
 * the results as a variant track, an optional table and an optional report. The main pass collects
 * candidate variants into one list per mapping index, using thresholds loosened by
 * FILTER_RELAXATION_FACTOR, through filters that subclasses add in addSpecificFilters. When
 * joinVariations is set, a callback at the iteration split groups neighbouring candidates into
 * VarRegions for joint analysis, and a second overlap iterator finishes regions that still have no
 * result. The surviving variants then pass through homopolymer grouping, mask trimming, strict
 * re-filtering, zygosity assignment and QUAL annotation, in that order. The setters and setPloidy
 * feed shared fields that calculate reads, so they take effect only when called before it runs.
 */
package com.zalvevio.genomics.base.combinedvariantcaller.algo;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.AlgoOutputNamingTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.interpreters.VariationDetectionBaseParameters;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.FeatureTrackTools;
import com.zalvevio.api.base.util.CollectionTools;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.Filter;
import com.zalvevio.api.base.util.FilterTools;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.base.util.iterator.ByteIterator;
import com.zalvevio.api.clc.algorithms.variation.VariationTabulator;
import com.zalvevio.api.clc.datatypes.bioinformatics.variant.VariantTools;
import com.zalvevio.api.clc.datatypes.report.ReportStringElement;
import com.zalvevio.api.clc.datatypes.report.SimpleReport;
import com.zalvevio.api.clc.math.functions.MathTools;
import com.zalvevio.api.clc.resource.StringResources;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.GeneralClcTabular;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.GlobalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMapping;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMappingObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMappingTools;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Deletion;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.MappingVariant;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.ReferenceSequenceAlteration;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.SequenceAlteration;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.SequenceAlterationType;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Zygosity;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.free.datatypes.report.ReportElement;
import com.zalvevio.api.genomics.base.algo.combinedvariantcaller.CombinedVariantParameters;
import com.zalvevio.api.genomics.base.algo.combinedvariantcaller.FixedPloidyVariantParameters;
import com.zalvevio.api.genomics.base.algo.combinedvariantcaller.RareVariantParameters;
import com.zalvevio.api.genomics.base.algo.variation.PairedReversalObserver;
import com.zalvevio.api.genomics.base.algo.variation.VariationDetectionTools;
import com.zalvevio.api.genomics.base.algo.variation.iterator.MatchListIteratorParameters;
import com.zalvevio.api.genomics.base.algo.variation.iterator.MatchListIteratorRegion;
import com.zalvevio.api.genomics.base.algo.variation.iterator.MatchListIteratorRegionImpl;
import com.zalvevio.api.genomics.base.algo.variation.iterator.PairedMode;
import com.zalvevio.api.genomics.base.algo.variation.probabilistic.ErrorContext;
import com.zalvevio.genomics.base.combinedvariantcaller.filters.AnalyzeRegionFilterFactory;
import com.zalvevio.genomics.base.combinedvariantcaller.filters.CountVariantFilter;
import com.zalvevio.genomics.base.combinedvariantcaller.filters.CoverageVariantFilter;
import com.zalvevio.genomics.base.combinedvariantcaller.filters.DirectionVariantFilter;
import com.zalvevio.genomics.base.combinedvariantcaller.filters.EmptyFilterFactory;
import com.zalvevio.genomics.base.combinedvariantcaller.filters.OverlapPositionFilterFactory;
import com.zalvevio.genomics.base.combinedvariantcaller.filters.PairedReversalFilterFactory;
import com.zalvevio.genomics.base.combinedvariantcaller.filters.PyroPositionFilterFactory;
import com.zalvevio.genomics.base.combinedvariantcaller.filters.QualityPositionFilterFactory;
import com.zalvevio.genomics.base.combinedvariantcaller.filters.ReadDirectionVariantFilter;
import com.zalvevio.genomics.base.combinedvariantcaller.filters.ReadPositionVariantFilter;
import com.zalvevio.genomics.base.combinedvariantcaller.filters.SecondaryPyroPositionFilterFactory;
import com.zalvevio.genomics.base.combinedvariantcaller.framework.ErrorModelVarRegion;
import com.zalvevio.genomics.base.combinedvariantcaller.framework.ModelFreeVarRegion;
import com.zalvevio.genomics.base.combinedvariantcaller.framework.MultiMatchIterator;
import com.zalvevio.genomics.base.combinedvariantcaller.framework.VarRegion;
import com.zalvevio.genomics.base.combinedvariantcaller.framework.VariantFilter;
import com.zalvevio.genomics.base.combinedvariantcaller.util.ForcedVariantsUtil;
import com.zalvevio.genomics.base.combinedvariantcaller.util.MemoryUsageLoggingUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Shared logic and tools for the combined variant detection algorithms.
 */
public abstract class CombinedVariantAlgo extends Algo implements PermissionController {
    /**
     * When true, calculate groups adjacent candidates into VarRegions, adds the region analysis
     * and overlap pass, and reports the merged region lists; when false, the per-position variant
     * lists are reported as they are.
     */
    private boolean joinVariations = true;


    /**
     * Thresholds used during iteration are divided or multiplied by this factor so that near-miss
     * candidates survive until doPostAlgoDerelaxation applies the exact values; e.g. minimum count
     * 5 becomes (int)(5 / 1.25) = 4, and maximum coverage 1000 becomes 1250.
     */
    protected static final double FILTER_RELAXATION_FACTOR = 1.25;
    /**
     * Number of significant digits kept when addQualAnnotation rounds each probability before
     * deriving the QUAL annotation from it.
     */
    private static final int PROBABILITY_SIGNIFICANT_DIGITS = 10;

    private static final String HELP_ID_REPORT = "Variant_Detectors_Report";
    /**
     * Reset to -1 at the start of calculate and replaced only through setPloidy; the split
     * callback reads it both to decide whether genotypes are added (ploidy > 1) and to build each
     * VarRegion.
     */
    private int ploidy;
    /**
     * splitPoint configures the main iterator, regionSplitPoint the overlap iterator and taskSize
     * the constructor of both; any of them may stay null if its setter is never called.
     */
    private Integer splitPoint;
    private Integer regionSplitPoint;
    private Integer taskSize;

    /**
     * The constructor registers only the input, track and table channels; REPORT_OUTPUT is posted
     * to by postResults when the parameters ask for a report.
     */
    public static final ChannelDescription<ReadMappingObject> READ_MAPPING_INPUT = new ChannelDescription<ReadMappingObject>("Read Mapping or Reads Track", "Read Mapping or Reads Track", ReadMappingObject.class, "read-mappings");
    public static final ChannelDescription<VariantTrack> TRACK_OUTPUT = new ChannelDescription<VariantTrack>("Variant Track", "Variant Track", VariantTrack.class, "variation-track");
    public static final ChannelDescription<Report> REPORT_OUTPUT = new ChannelDescription<Report>("Variant Report", "Variant Report", Report.class, "variation-report");
    public static final ChannelDescription<GeneralClcTabular> TABLE_OUTPUT = new ChannelDescription<GeneralClcTabular>("Variant Table", "Variant Table", GeneralClcTabular.class, "variation-table");

    public CombinedVariantAlgo(ApplicationContext applicationContext) {
        super(applicationContext);
        addInputChannel(READ_MAPPING_INPUT.createDefaultInputChannel());
        addOutputChannel(TRACK_OUTPUT.createDefaultOutputChannel());
        addOutputChannel(TABLE_OUTPUT.createDefaultOutputChannel());
    }

    public void setSplitPoint(Integer splitPoint) {
        this.splitPoint = splitPoint;
    }

    public void setRegionSplitPoint(Integer splitPoint) {
        regionSplitPoint = splitPoint;
    }

    public void setTaskSize(Integer taskSize) {
        this.taskSize = taskSize;
    }


    /**
     * Gets the default match list iterator parameters.
     * @param par The Variant parameters.
     * @return The MatchListIteratorParameters.
     */
    protected MatchListIteratorParameters getDefaultParameters(final CombinedVariantParameters par) {
        // The getters read the parameter keys each time they are called instead of copying their
        // values: repeats are skipped unless the mode is NONE, a minimum repeat-region length
        // applies only in REGION mode (otherwise -1), and duplicates are never skipped.
        final MatchListIteratorParameters iterPar = new MatchListIteratorParameters() {

            public boolean getSkipRepeats() {
                return par.ignoreNonSpecificMatches.get() != CombinedVariantParameters.IgnoreNonSpecificType.NONE;
            }

            public boolean getSkipDuplicates() {
                return false;
            }

            public int getSkipRepeatRegionMinimumLength() {
                return par.ignoreNonSpecificMatches.get() == CombinedVariantParameters.IgnoreNonSpecificType.REGION ? par.minimumIgnoreReadLength.get() : -1;
            }

            public PairedMode getPairedMode() {
                return par.ignoreBrokenPairs.get() ? PairedMode.IGNORE_BROKEN_PAIRS : PairedMode.USE_ALL;
            }

            @Override
            public boolean optimizeWrites() {
                return par.optimizeWrites.get();
            }
        };
        return iterPar;
    }

    /**
     * Returns the integer held in the single-element "subPosition" annotation, or -1 when the
     * annotation is missing or has any other length; the grouping code treats a value of 0 or more
     * as an insertion column and -1 as an ordinary position.
     */
    private int getSubPosition(MappingVariant variant) {
        Object[] annotation = variant.getAnnotation("subPosition");
        int subPos;
        if (annotation != null && annotation.length == 1) {
            // The cast unboxes the annotation value, so a value stored as anything other than an
            // Integer throws ClassCastException here.
            subPos = (int) annotation[0];
        } else {
            subPos = -1;
        }
        return subPos;
    }


    /**
     * Adds the detector specific filters to the iterator and returns the iterator parameters to use.
     */
    protected abstract MatchListIteratorParameters addSpecificFilters(MultiMatchIterator iter, CombinedVariantParameters par, List<VariantFilter> variantFilters, List<MappingVariant>[] variantLists);

    /**
     * Returns the index of the last insert column at the position that is not yet done, or -1 if there is none.
     */
    private int getLastInsert(MultiMatchIterator iter, int mappingIndex, int pos, GlobalAlignment alignment) {
        // Scans the insert columns at pos from the highest index down and returns the first one
        // the iterator reports as not done; e.g. with three columns where column 2 is done and
        // column 1 is not, it returns 1.
        int gapCount = getGapCount(alignment, pos);
        for (int i = gapCount - 1; i >= 0; i--) {
            if (!iter.isInsertDone(mappingIndex, pos, i, gapCount))
                return i;
        }
        return -1;
    }

    public int getGapCount(GlobalAlignment alignment, int position) {
        // Returns the difference between the main alignment positions reported for the reference
        // position with the last flag true and false; getLastInsert uses it as the number of
        // insert columns at that position.
        return alignment.getAlignmentPositionMain(false, position, true) - alignment.getAlignmentPositionMain(false, position, false);
    }

    /**
     * Runs the variant detection and posts the results.
     *
     * @param handler
     * @param objectModificationExecutor
     * @throws com.zalvevio.api.base.algorithm.AlgoException
     */
    public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException
    {

        // Turns the input objects into a single read mapping and its genome; mapping indexes used
        // throughout calculate index both variantLists and that genome.
        final ReadMappingTools.ReadMappingAndGenome rmg = ReadMappingTools.asReadMappingAndGenome(getInputObjectsIteratorProvider());
        final ReadMapping fullReadMapping = rmg.readMapping;

        // Collect parameters
        final CombinedVariantParameters par = (CombinedVariantParameters) getInterpreter(getParameters());
        final int minCount = par.minimumCount.get();
        // The frequency parameter is given in percent and becomes a fraction here for the
        // iteration filters; 20 becomes 0.2.
        final double minFrequency = par.minimumFrequency.get() / 100;
        final int minimumCoverage = par.minimumCoverage.get();
        final int maximumCoverage = par.maximumCoverage.get();

        // Relaxed thresholds for the iteration phase; with minimum coverage 10 the relaxed value
        // is (int)(10 / 1.25) = 8, and the maximum is computed in long and clamped so that a
        // maximum near Integer.MAX_VALUE cannot overflow when it is scaled up.
        final int minCountRelax = (int) (minCount / FILTER_RELAXATION_FACTOR);
        final double minFrequencyRelax = minFrequency / FILTER_RELAXATION_FACTOR;
        final int minimumCoverageRelax = (int) (minimumCoverage / FILTER_RELAXATION_FACTOR);
        final int maximumCoverageRelax = (int) Math.min(Integer.MAX_VALUE, (long) maximumCoverage * FILTER_RELAXATION_FACTOR);

        final List<MappingVariant>[] variantLists;

        // Shared by PairedReversalFilterFactory, which feeds it, and DirectionVariantFilter; its
        // final state later decides whether strand counts are cleared from every reported variant.
        final PairedReversalObserver pairedObserver = new PairedReversalObserver();


        // A value from an earlier run must not leak into this one; unless setPloidy is called
        // before the split callback runs, regions are built with -1.
        ploidy = -1;
        MemoryUsageLoggingUtil.setupMemoryUsageLogging();
        final List<VarRegion>[] varRegions;

        // One candidate list per mapping index, filled during the main pass by the filters that
        // addSpecificFilters registers with this array.
        variantLists = new List[fullReadMapping.size()];
        for (int i = 0; i < variantLists.length; i++) {
            variantLists[i] = new ArrayList<MappingVariant>();
        }

        // Candidate filters use the relaxed coverage ceiling with a floor of 1, and the exact
        // minimum count together with the relaxed frequency.
        final List<VariantFilter> variantFilters = new ArrayList<VariantFilter>();
        variantFilters.add(new CoverageVariantFilter(1, maximumCoverageRelax));
        variantFilters.add(new CountVariantFilter(minCount, minFrequencyRelax));
        Filter<MappingVariant> directionVariantFilter;
        // The direction filter is kept as a separate reference because every VarRegion receives
        // it; when it is disabled, a no-op filter is passed instead, so regions always get a
        // filter object.
        if (par.useDirectionFilter.get()) {
            // Direction frequency and both significance parameters below are percentages converted
            // to fractions by dividing by 100.
            directionVariantFilter = new DirectionVariantFilter(par.directionFrequency.get() / 100, pairedObserver);
            variantFilters.add((VariantFilter) directionVariantFilter);
        } else {
            directionVariantFilter = FilterTools.noFilter();
        }
        if (par.useReadPositionFilter.get()) {
            variantFilters.add(new ReadPositionVariantFilter(par.readPositionSignificance.get() / 100));
        }
        if (par.useRelativeReadDirectionFilter.get()) {
            variantFilters.add(new ReadDirectionVariantFilter(par.relativeReadDirectionSignificance.get() / 100));
        }

        MultiMatchIterator iter = new MultiMatchIterator( taskSize);
        MultiMatchIterator overlapIter = null;

        iter.setSplitPoint(splitPoint);


        // The paired reversal column filter is added before the detector-specific filters so the
        // observer collects read data for potential sites from the start of the main pass.
        iter.addColumnFilter(new PairedReversalFilterFactory(pairedObserver), "Collecting data for potential variant sites");

        // Subclasses register their own column filters on iter, may add to variantFilters and
        // write into variantLists, and return the iterator parameters used by both passes.
        final MatchListIteratorParameters defaultParameters = addSpecificFilters(iter, par, variantFilters, variantLists);

        // Final per-mapping variant lists when joining; entries stay null for mappings with no
        // match list until the loop after the merge replaces them with empty lists.
        final List<MappingVariant>[] regionVariantLists = new List[fullReadMapping.size()];
        varRegions = new List[fullReadMapping.size()];

        if (joinVariations) {
            // Runs at the iteration split, after candidate collection and before the region
            // analysis filter added below, so each variantLists entry is complete when it is
            // sorted and grouped into regions here.
            iter.addColumnFilterIterationSplit(new Runnable() {

                public void run() {
                    // Genotypes are added to regions only for the fixed-ploidy subclass and only
                    // with a ploidy above 1.
                    final boolean addGenotype = (CombinedVariantAlgo.this instanceof FixedPloidyVariantAlgo) && ploidy>1;

                    for (int i = 0; i < fullReadMapping.size(); i++) {
                        final List<VarRegion> forMapping = new ArrayList<VarRegion>();
                        varRegions[i] = forMapping;
                        if (fullReadMapping.getMatchList(i) != null) {
                            final GlobalAlignment alignment = fullReadMapping.getMatchList(i).getGlobalAlignment();
                            final SymbolSource symbols = fullReadMapping.getMainSequence(i);

                            regionVariantLists[i] = new ArrayList<MappingVariant>();
                            final List<MappingVariant> variants = variantLists[i];
                            Collections.sort(variants, new VariantPositionComparator());

                            // With lastPos -2 and lastSubPos 0 the first variant is always treated
                            // as a gap, and because startPos equals lastPos at that moment no
                            // region is emitted; the first variant simply opens a group.
                            int initialPos = -2;
                            int initialSubPos = 0;
                            int startPos = -2;
                            int startSubPos = 0;
                            int lastPos = -2;
                            int lastSubPos = 0;
                            List<MappingVariant> forcedVars = new ArrayList<MappingVariant>();
                            for (MappingVariant variant : variants) {
                                final SequenceAlteration alteration = variant.getSequenceAlteration();
                                final int subPos = getSubPosition(variant);
                                final int pos = alteration.getStart();
                                boolean skipped = false;
                                // A variant joins the current group if it is at lastPos or lastPos
                                // + 1 after an ordinary position, but only at lastPos after an
                                // insertion; e.g. SNVs at 10 and 11 join, SNVs at 10 and 12 split,
                                // and an insertion at 10 followed by an SNV at 11 splits.
                                final boolean lastWasInsertion = lastSubPos >= 0;
                                if (!lastWasInsertion) {
                                    if (pos > lastPos + 1)
                                        skipped = true;
                                } else {
                                    if (pos > lastPos)
                                        skipped = true;
                                }
                                if (skipped) {
                                    // A group becomes a region only when its first and last
                                    // (position, sub-position) pairs differ, so variants all
                                    // sitting at one single column never form a region on their
                                    // own.
                                    if (startPos != lastPos || startSubPos != lastSubPos) {
                                        int lastPosEnd;
                                        // The region end is exclusive: one past the last position
                                        // for an ordinary variant, and the last position itself
                                        // for an insertion, whose column lies before that
                                        // reference position.
                                        if (!lastWasInsertion) {
                                            lastPosEnd = lastPos + 1;
                                        } else {
                                            lastPosEnd = lastPos;
                                        }

                                        final VarRegion varRegion = createVarRegion(par, directionVariantFilter, iter, addGenotype, i, alignment, symbols, startPos, lastPosEnd, forcedVars);
                                        forMapping.add(varRegion);
                                    }
                                    // Forced variants are collected per group, so each region
                                    // receives only the forced variants that fell inside it.
                                    forcedVars = new ArrayList<MappingVariant>();
                                    startPos = pos;
                                    startSubPos = subPos;
                                }
                                if (ForcedVariantsUtil.isForcedVariant(variant)) {
                                    forcedVars.add(variant);
                                }
                                lastPos = pos;
                                lastSubPos = subPos;
                            }
                            // Flushes the last open group, which the loop itself never closes
                            // because no later gap follows it.
                            if (startPos != lastPos || startSubPos != lastSubPos) {
                                final boolean lastWasInsertion = lastSubPos >= 0;
                                int lastPosEnd;
                                if (!lastWasInsertion) {
                                    lastPosEnd = lastPos + 1;
                                } else {
                                    lastPosEnd = lastPos;
                                }

                                final VarRegion varRegion = createVarRegion(par, directionVariantFilter, iter, addGenotype, i, alignment, symbols, startPos, lastPosEnd, forcedVars);
                                forMapping.add(varRegion);
                            }
                        }
                    }
                }
            });

            // Region analysis runs 2 rounds without an error model and 5 with one; the same count
            // is used by both analysis filters.
            final int roundCount = getErrorContext() == null ? 2 : 5;
            // Added after the split, so this analysis runs in the second phase over the regions
            // the callback just built, using the relaxed thresholds.
            iter.addColumnFilter(new AnalyzeRegionFilterFactory(varRegions, regionVariantLists, minimumCoverageRelax, minCountRelax, minFrequencyRelax, roundCount), "Identifying variant regions");
            // The overlap iterator has an empty first phase, a split with no callback, and then
            // the same region analysis; it is run below only over regions the main pass left
            // without variants.
            overlapIter = new MultiMatchIterator( taskSize);
            overlapIter.setSplitPoint(regionSplitPoint);
            overlapIter.addColumnFilter(new EmptyFilterFactory(1), "Finalizing variant regions: Collecting data for variants across boundaries");
            overlapIter.addColumnFilterIterationSplit(null);
            overlapIter.addColumnFilter(new AnalyzeRegionFilterFactory(varRegions, regionVariantLists, minimumCoverageRelax, minCountRelax, minFrequencyRelax, roundCount), "Finalizing variant regions: Assigning data for variants across boundaries");
        }

        // The main iterator gets its position filters here; the overlap iterator gets the same set
        // only just before it runs.
        addPositionFilters(par, iter);

        final Activity mainActivity;
        if (joinVariations) {
            // When joining, the main pass reports 98% of progress and the overlap pass the
            // remaining 2%.
            mainActivity = getActivity().getChildActivity(0.98);
        } else {
            mainActivity = getActivity();
        }

        // Selected masking tracks are merged against the mapping genome; a null result means no
        // masking, and the main pass then covers whole mappings.
        List<FeatureTrack> featureTracks = CollectionTools.downCastList(par.maskingTrack.getClcObjects(getApplicationContext()));
        FeatureTrack maskingTrack = FeatureTrackTools.merge(featureTracks, rmg.genome);

        if (maskingTrack == null) {
            iter.iterate(fullReadMapping, null, defaultParameters, mainActivity, handler, this);
        } else {
            // Builds, for each chromosome in the mask, the regions the main pass is limited to:
            // every mask interval is widened by the offset on both sides, clamped to the
            // chromosome, and overlaps are merged into ordered regions. E.g. offset 5 on interval
            // 100–200 of a chromosome of length 202 gives 95–202.
            List<MatchListIteratorRegion>[] iterRegions = new List[variantLists.length];

            for (Chromosome chr : maskingTrack.getGenome()) {
                final List<Interval> intervals = CreateList.<Interval>of();
                final FeatureTracklet maskTracklet = maskingTrack.getTracklet(chr);

                final CombinedVariantParameters sPar = par;
                final Chromosome sChr = chr;
                for (Feature f : IteratorTools.foreach(maskTracklet.asFeatureIterable().getFeatureIterator())) {
                    IteratorTools.addAll(IteratorTools.getMappedIterator(f.getRegion().getIntervalIterator(), new Mapper<Interval, Interval>() {
                        public Interval getMappingOf(Interval interval) {
                            int offset = sPar.maskingRegionExtensionOffset.get();
                            int start = Math.max(0, interval.getFirstPos().getMin() - offset);
                            int end = Math.min(sChr.getLength(), interval.getLastPos().getMax() + offset);
                            return new SimpleInterval(start, end);
                        }
                    }), intervals);
                }

                List<MatchListIteratorRegion> regions = CreateList.of();
                if (!intervals.isEmpty()) {
                    Region regionWithoutOverlaps = RegionTools.getOrderedRegionWithoutOverlaps(new Region(intervals));
                    for (Interval interval : regionWithoutOverlaps) {
                        regions.add(new MatchListIteratorRegionImpl(interval.getFirstPos().getMin(), interval.getLastPos().getMax(), false));
                    }
                }
                // The mask chromosome is mapped to its mapping index through the compatible
                // chromosome of the read mapping genome.
                iterRegions[getIndexOfChromosomeInGenome(rmg.genome, chr)] = regions;
            }
            iter.iterate(fullReadMapping, iterRegions, defaultParameters, mainActivity, handler, this);
        }
        // The iterator's memory is released right after the main pass; only getBytesWritten is
        // read from it afterwards.
        iter.releaseMemory();


        final List<MappingVariant>[] reportLists;
        if (joinVariations) {
            // The overlap pass covers only regions whose getVariants() is still null after the
            // main pass, each one as a separate iteration region.
            addPositionFilters(par, overlapIter);
            final List<MatchListIteratorRegion>[] iterRegions = new List[variantLists.length];
            for (int i = 0; i < variantLists.length; i++) {
                iterRegions[i] = new ArrayList<MatchListIteratorRegion>();
                for (final VarRegion varRegion : varRegions[i]) {
                    final Collection<MappingVariant> regionVariants = varRegion.getVariants();
                    if (regionVariants == null) {
                        iterRegions[i].add(new MatchListIteratorRegionImpl(varRegion.getStart(), varRegion.getEnd(), false));
                    }
                }
            }
            // Every region is flagged before the overlap pass; the merge below falls back to
            // reporting a region's single variants only when the region has no variants and this
            // flag is false.
            setAllRegionsContainedInSubProblem(varRegions);

            Activity overlapActivity = getActivity().getChildActivity(0.02);
            overlapIter.iterate(fullReadMapping, iterRegions, defaultParameters, overlapActivity, handler, this);

            // Walks each mapping's sorted candidates alongside its ordered regions with a single
            // forward pointer; a candidate is copied into the final list when it lies outside
            // every region, or when its region has no variants and is not flagged, and candidates
            // inside a region with results are not copied.
            for (int i = 0; i < variantLists.length; i++) {
                final List<MappingVariant> regionVariantList = regionVariantLists[i];
                final List<MappingVariant> variantList = variantLists[i];
                final Iterator<VarRegion> regionIter = varRegions[i].iterator();
                VarRegion currentRegion;
                if (regionIter.hasNext()) {
                    currentRegion = regionIter.next();
                } else {
                    currentRegion = null;
                }
                VarRegion loggedRegion = null;
                for (MappingVariant variant : variantList) {
                    final SequenceAlteration alteration = variant.getSequenceAlteration();
                    final int pos = alteration.getStart();
                    // Regions ending before the candidate are skipped; since the test is pos >
                    // getEnd(), a candidate exactly at a region's end still counts as inside that
                    // region.
                    while (currentRegion != null && pos > currentRegion.getEnd()) {
                        if (regionIter.hasNext()) {
                            currentRegion = regionIter.next();
                        } else {
                            currentRegion = null;
                        }
                    }
                    boolean notContained = false;
                    // notContained is assigned only when currentRegion is not null, because the ||
                    // stops evaluating at the first true operand.
                    if (currentRegion == null || (notContained = (Null.isEmpty(currentRegion.getVariants()) && !currentRegion.isContainedInSubProblem())) || pos < currentRegion.getStart()) {
                        regionVariantList.add(variant);
                        if (notContained) {
                            // The status message is posted once per region, not once per candidate
                            // inside it.
                            if (!currentRegion.equals(loggedRegion)) {
                                handler.postStatus("Unable to detect MNVs for region [" + currentRegion + "] because it's too big. Reporting SNPs instead.", this);
                                loggedRegion = currentRegion;
                            }
                        }
                    }
                }
            }
            reportLists = regionVariantLists;
        } else {
            reportLists = variantLists;
        }
        for (int i = 0; i < reportLists.length; i++) {
            if (reportLists[i] == null) {
                // this is null if matchlist was null.
                reportLists[i] = new ArrayList<MappingVariant>();
            }
        }



        if (fullReadMapping.size() == 0) {
            return;
        }

        // Final lists mix region results with copied candidates, so they are sorted by position
        // again; the homopolymer clustering and the mask trimming below both rely on start order.
        for (int i = 0; i < reportLists.length; i++) {
            Collections.sort(reportLists[i], new VariantPositionComparator());
        }

        for (int i = 0; i < reportLists.length; i++) {
            final List<MappingVariant> reportList = reportLists[i];
            // Clusters variants whose start is at or before the end of the cluster's first variant
            // and passes each cluster to handleOverlapping; e.g. 10–11 and 11–12 share a cluster,
            // and a variant at 12 starts a new one. For an empty list the final call gets -1 and 0
            // and returns at once.
            if (par.useHomoFilter.get()) {
                final int varCount = reportList.size();
                int currentEnd = -1;
                int currentIndex = -1;
                final SymbolSource symbols = fullReadMapping.getMainSequence(i);
                final int homoFilterLength = par.homoFilterLength.get();
                for (int j = 0; j < varCount; j++) {
                    final MappingVariant var = reportList.get(j);
                    final int varStart = var.getSequenceAlteration().getStart();
                    final int varEnd = var.getSequenceAlteration().getEnd();
                    if (j == 0 || currentEnd < varStart) {
                        if (j != 0) {
                            handleOverlapping(symbols, reportList, currentIndex, j, homoFilterLength);
                        }
                        currentEnd = varEnd;
                        currentIndex = j;
                    }

                }
                handleOverlapping(symbols, reportList, currentIndex, varCount, homoFilterLength);

            }
            for (MappingVariant var : reportList) {
                // When the observer saw only forward reads, per-strand counts are removed from
                // every variant instead of being reported.
                if (pairedObserver.getState() == PairedReversalObserver.PairedReversalState.ONLY_SEEN_FORWARD_READS) {
                    var.setForwardCount(null);
                    var.setReverseCount(null);
                }
                // Probabilities above 1 are capped at 1.
                if (var.getProbability() != null && var.getProbability() > 1) {
                    var.setProbability(1.);
                }
                // The sub-position annotation is needed only for sorting and grouping, which are
                // finished at this point, so it is dropped from the output.
                var.removeAnnotation("subPosition");
            }
        }

        // Variants that fall only in the offset extension around the mask are removed by checking
        // them against the unextended mask regions.
        if (maskingTrack != null) {
            List<MatchListIteratorRegion>[] iterRegions = getIterRegions(rmg, maskingTrack);
            filterOutVariantsInExtension(reportLists, iterRegions);
            maskingTrack.increaseUsage();
            maskingTrack.decreaseUsage();
        }

        // Strict thresholds and zygosity must be applied before homopolymer defaults and QUAL, so
        // those annotations are only written to variants that will be reported.
        doPostAlgoDerelaxation(reportLists, par);

        addMissingHomopolymerAnnotations(reportLists);

        setHomopolymerLengthForNonHomopolymerVariants(reportLists);

        addQualAnnotation(reportLists);

        int totalVariationCount = 0;
        // Keyed by mapping index in insertion order, so the track is built from the lists in
        // mapping order.
        Map<Integer, List<MappingVariant>> allVariations = new LinkedHashMap<Integer, List<MappingVariant>>();
        for (int i = 0; i < variantLists.length; i++)
        {
            allVariations.put(i, reportLists[i]);
            totalVariationCount += reportLists[i].size();
        }


        postResults(handler, rmg, par, allVariations, totalVariationCount, iter.getBytesWritten(), MemoryUsageLoggingUtil.getMaxMemoryUsage());

        MemoryUsageLoggingUtil.endMemoryUsageLogging();

    }

    private void setAllRegionsContainedInSubProblem(List<VarRegion>[] varRegions) {
        // Sets the flag on every region of every mapping; every varRegions entry has been created
        // by the split callback by the time this runs.
        for (List<VarRegion> varRegionList : varRegions) {
            for (VarRegion varRegion : varRegionList) {
                varRegion.setContainedInSubProblem(true);
            }
        }
    }

    private void addMissingHomopolymerAnnotations(List<MappingVariant>[] reportLists) {

        // Every variant not flagged "Yes" by handleOverlapping is given "No"; with the homopolymer
        // filter off, all variants end up with "No".
        for (List<MappingVariant> variantList : reportLists) {
            for (int i = 0; i < variantList.size(); i++) {
                if (variantList.get(i).getAnnotation("Homopolymer").length == 0) {
                    variantList.get(i).addAnnotation("Homopolymer", "No");
                }
            }
        }
    }

    private void setHomopolymerLengthForNonHomopolymerVariants(List<MappingVariant>[] reportLists) {
        for (List<MappingVariant> variantList : reportLists) {
            // Variants marked "No" get a homopolymer length of 1, replacing any longer length
            // isHomo recorded for them; e.g. a variant annotated with length 4 that ended up alone
            // in its group is reported with 1.
            for (int i = 0; i < variantList.size(); i++) {
                if (variantList.get(i).getAnnotation("Homopolymer").length > 0 && variantList.get(i).getAnnotation("Homopolymer")[0].equals("No")) {
                    setHomopolymerLengthAnnotation(variantList.get(i), 1);
                }
            }
        }
    }

    private void addQualAnnotation(List<MappingVariant>[] reportLists) {
        // Variants with no probability get neither rounding nor a QUAL annotation.
        for (List<MappingVariant> variantList : reportLists) {
            for (MappingVariant variant : variantList) {
                if (variant != null && variant.getProbability() != null) {
                    // QUAL is derived from the rounded probability, so values differing only
                    // beyond the tenth significant digit yield the same annotation.
                    variant.setProbability(MathTools.roundToSignificantDigits(variant.getProbability(), PROBABILITY_SIGNIFICANT_DIGITS));
                    VariantTools.setQualAnnotation(variant);
                }
            }
        }
    }

    private void filterOutVariantsInExtension(List<MappingVariant>[] reportLists, List<MatchListIteratorRegion>[] iterRegions) {
        // Both lists are in start order, so a single region pointer per mapping only moves
        // forward; e.g. with regions 0–50 and 100–150, a variant starting at 120 moves the pointer
        // to the second region because 50 < 120, and is then kept only if hasOverlap holds.
        for (int i = 0; i < reportLists.length; i++) {
            List<MatchListIteratorRegion> iterRegion = iterRegions[i];
            List<MappingVariant> variantList = reportLists[i];
            int j = 0;
            for (Iterator<MappingVariant> itr = variantList.iterator(); itr.hasNext();) {
                MappingVariant variant = itr.next();

                SequenceAlteration sequenceAlteration = variant.getSequenceAlteration();
                int start = sequenceAlteration.getStart();

                // The pointer stops at the last region even if that region also ends before the
                // variant, and the overlap test then removes the variant.
                while (j + 1 < iterRegion.size() && iterRegion.get(j).getEnd() < start) {
                    j++;
                }

                if (!hasOverlap(iterRegion.get(j), sequenceAlteration)) {
                    itr.remove();
                }
            }
        }
    }

    private void doPostAlgoDerelaxation(List<MappingVariant>[] reportLists, CombinedVariantParameters par) {
        // Applies the exact user thresholds that were loosened during iteration; frequency is
        // compared against the parameter value as given, without the division by 100 used for the
        // iteration filters.
        for (List<MappingVariant> variantList : reportLists) {
            for (Iterator<MappingVariant> itr = variantList.iterator(); itr.hasNext();) {
                MappingVariant variant = itr.next();
                if (variant.getCoverage() < par.minimumCoverage.get() || variant.getCoverage() > par.maximumCoverage.get() || variant.getFrequency() < par.minimumFrequency.get() || variant.getCount() < par.minimumCount.get()) {
                    itr.remove();
                }
            }

            // Runs over groups of consecutive variants with equal start and end, counting
            // region-made variants as skips; a group holding exactly one ordinary variant, which
            // is also its first element, is marked homozygous. E.g. A(10–11), C(20–21) gives A and
            // C homozygous, while A(10–11), B(10–11) gives neither.
            int last = 0, varRegionSkips = 0;
            for (int i = 1; i < variantList.size() + 1; i++) {
                if (i < variantList.size() && variantList.get(i).getAnnotation("MadeInVarRegion").length > 0) {
                    varRegionSkips++;
                } else if (i == variantList.size() || !VariantTools.haveSameStartAndEnd(variantList.get(i), variantList.get(last))) {
                    if (i - last - varRegionSkips == 1 && variantList.get(last).getAnnotation("MadeInVarRegion").length == 0) {
                        variantList.get(last).setZygosity(Zygosity.Homozygous);
                    }
                    last = i;
                    varRegionSkips = 0;
                }
            }
            // Every ordinary variant not marked homozygous above becomes heterozygous; region-made
            // variants keep the zygosity their region set.
            for (int i = 0; i < variantList.size(); i++) {
                if (i < variantList.size() && variantList.get(i).getAnnotation("MadeInVarRegion").length > 0) {
                    varRegionSkips++;
                } else {
                    if (variantList.get(i).getZygosity() != Zygosity.Homozygous) {
                        variantList.get(i).setZygosity(Zygosity.Heterozygous);
                    }
                }
            }

            // Homozygous calls of type REFERENCE_SNV or REFERENCE_INSERTION are dropped unless
            // they are forced variants.
            for (Iterator<MappingVariant> itr = variantList.iterator(); itr.hasNext();) {
                MappingVariant variant = itr.next();
                List<SequenceAlterationType> sequenceAlterationTypes = CreateList.of(SequenceAlterationType.REFERENCE_SNV, SequenceAlterationType.REFERENCE_INSERTION);
                if (variant.getZygosity() == Zygosity.Homozygous && sequenceAlterationTypes.contains(variant.getSequenceAlteration().getType())) {
                    if (!ForcedVariantsUtil.isForcedVariant(variant)) {
                        itr.remove();
                    } 
                }
            }

            // The internal region marker and the forced marks are cleared once zygosity is
            // settled, so they never reach the output.
            for (int i = 0; i < variantList.size(); i++) {
                MappingVariant variant = variantList.get(i);
                if (variant.getAnnotation("MadeInVarRegion").length > 0) {
                    variant.removeAnnotation("MadeInVarRegion");
                }
                if (ForcedVariantsUtil.isForcedVariant(variant)) {
                    ForcedVariantsUtil.unmarkAsForcedVariant(variant);
                }
            }
        }
    }

    /**
     * Insertions occupy no reference span (start equals end) and use the boundary rule in
     * hasOverlapWithInsertion; every other type is tested as a half-open span.
     */
    private boolean hasOverlap(MatchListIteratorRegion region, SequenceAlteration sequenceAlteration) {
        int start = sequenceAlteration.getStart();
        int end = sequenceAlteration.getEnd();
        SequenceAlterationType type = sequenceAlteration.getType();
        if (type.equals(SequenceAlterationType.INSERTION) || type.equals(SequenceAlterationType.REFERENCE_INSERTION)) {
            assert (start == end);
            return hasOverlapWithInsertion(region, start);
        } else {
            assert (start < end);
            return hasOverlapWithVariantRegion(region, start, end);
        }
    }

    private boolean hasOverlapWithInsertion(MatchListIteratorRegion region, int start) {
        int rstart = region.getStart();
        int rend = region.getEnd();
        // An insertion overlaps when it lies after the region start and at or before its end; with
        // region 100–150, an insertion at 150 overlaps and one at 100 does not.
        return start > rstart && start <= rend;
    }

    private boolean hasOverlapWithVariantRegion(MatchListIteratorRegion region, int start, int end) {
        int rstart = region.getStart();
        int rend = region.getEnd();
        // Half-open overlap test: with region 100–150, an SNV spanning 149–150 overlaps and one
        // spanning 150–151 does not.
        return rstart < end && rend > start;
    }

    private List<MatchListIteratorRegion>[] getIterRegions(ReadMappingTools.ReadMappingAndGenome rmg, FeatureTrack maskingTrack) {
        // Builds the same per-chromosome regions as the masking code in calculate but without the
        // extension offset, giving the exact masked areas used for trimming.
        List<MatchListIteratorRegion>[] iterRegions = new List[rmg.readMapping.size()];

        for (Chromosome chr : maskingTrack.getGenome()) {
            final List<Interval> intervals = CreateList.<Interval>of();

            final FeatureTracklet maskTracklet = maskingTrack.getTracklet(chr);

            for (Feature f : IteratorTools.foreach(maskTracklet.asFeatureIterable().getFeatureIterator())) {
                IteratorTools.addAll(f.getRegion().getIntervalIterator(), intervals);
            }

            List<MatchListIteratorRegion> regions = CreateList.of();
            if (!intervals.isEmpty()) {
                Region regionWithoutOverlaps = RegionTools.getOrderedRegionWithoutOverlaps(new Region(intervals));
                for (Interval interval : regionWithoutOverlaps) {
                    regions.add(new MatchListIteratorRegionImpl(interval.getFirstPos().getMin(), interval.getLastPos().getMax(), false));
                }
            }
            iterRegions[getIndexOfChromosomeInGenome(rmg.genome, chr)] = regions;
        }

        return iterRegions;
    }

    /**
     * Counts the run of sym at the start of the array (isLeft) or at its end; e.g. for symbols [x,
     * x, y] and sym x, the left count is 2 and the right count is 0.
     */
    private int countVar(byte sym, byte[] symbols, boolean isLeft) {
        int count = 0;
        if (isLeft) {
            for (int i = 0; i < symbols.length; i++) {
                if (symbols[i] == sym) {
                    count++;
                } else {
                    break;
                }
            }
        } else {
            for (int i = symbols.length - 1; i >= 0; i--) {
                if (symbols[i] == sym) {
                    count++;
                } else {
                    break;
                }
            }
        }
        return count;
    }

    /**
     * Checks whether the reference beside the variant continues a run of sym long enough to reach
     * homoLen, counting the part of the run that already lies inside the variant's own symbols. As
     * a side effect it records the run length found on that side through
     * updateHomopolymerLengthAnnotation.
     */
    private boolean isHomo(SymbolSource symbolSource, MappingVariant var, byte sym, boolean isLeft, int homoLen) {
        SequenceAlteration alt = var.getSequenceAlteration();

        byte[] refSymbols = alt.getReferenceSymbols();
        byte[] altSymbols = alt.getAlternativeSymbols();

        int alreadyInRef = countVar(sym, refSymbols, isLeft);
        int alreadyInAlt = countVar(sym, altSymbols, isLeft);
        // Deletions count only their reference symbols; other types count the shorter of the
        // reference and alternative runs, so only symbols present in both are credited.
        int alreadyInVar = var.getSequenceAlteration() instanceof Deletion ? alreadyInRef : Math.min(alreadyInRef, alreadyInAlt);
        
        int countStart, countEnd;
        if (isLeft) {
            countEnd = alt.getStart();
            // Left side: the window ends at the variant start and reaches back homoLen minus the
            // symbols already counted; e.g. homoLen 4 with 2 counted checks [start − 2, start).
            countStart = countEnd - homoLen + alreadyInVar;
            // Annotation is written before the bounds test, so a variant near either sequence end
            // still gets a length even when isHomo returns false.
            setHomopolymerLengthAnnotation(symbolSource, var, sym, countEnd, 0, alreadyInVar);
            if (countStart < 0) {
                return false;
            }
        } else {
            countStart = alt.getEnd();
            // Right side: the window starts at the variant end and extends homoLen minus the
            // symbols already counted, failing if it would run past the sequence.
            countEnd = countStart + homoLen - alreadyInVar;
            setHomopolymerLengthAnnotation(symbolSource, var, sym, countStart, symbolSource.getLength(),alreadyInVar);
            if (countEnd > symbolSource.getLength()) {
                return false;
            }
        }
        // Every residue of the window must equal sym; a window of zero width, reached when the
        // variant alone covers homoLen, returns true.
        ByteIterator iter = symbolSource.getResidueIterator(countStart, countEnd);
        while (iter.hasNext())

        {
            if (iter.next() != sym) {
                return false;
            }
        }
        return true;
    }

    private void setHomopolymerLengthAnnotation(SymbolSource symbolSource, MappingVariant var, byte sym, int start, int end, int count) {
        // Counts consecutive sym residues one at a time, starting from count: forwards from start
        // to end when start ≤ end, otherwise backwards from start − 1 down to and including end. A
        // left call at position 0 makes start equal end and counts nothing.
        int dir = start <= end ? 1 : -1;
        int add = start <= end ? 0 : 1;
        for (int i = start - add; i != end - add; i += dir) {
            ByteIterator bi = symbolSource.getResidueIterator(i, i + 1);
            if (bi.hasNext() && bi.next() == sym) {
                count++;
            } else {
                break;
            }
        }
        updateHomopolymerLengthAnnotation(var, count);
    }

    private void updateHomopolymerLengthAnnotation(MappingVariant var, int length) {
        // Keeps the longest length seen so far; an existing 3 with a new 5 becomes 5, with a new 2
        // it stays 3, so repeated calls per symbol and side end with the longest run found.
        if (var != null) {
            if (var.getAnnotation("Homopolymer length").length == 0) {
                var.addAnnotation("Homopolymer length", length);
            } else {
                int l = ((int) var.getAnnotation("Homopolymer length")[0]);
                var.removeAnnotation("Homopolymer length");
                var.addAnnotation("Homopolymer length", Math.max(length, l));
            }
        }
    }

    private void setHomopolymerLengthAnnotation(MappingVariant var, int length) {
        // Replaces any existing length outright, unlike updateHomopolymerLengthAnnotation, which
        // keeps the larger value.
        if (var != null) {
            if (var.getAnnotation("Homopolymer length").length == 0) {
                var.addAnnotation("Homopolymer length", length);
            } else {
                var.removeAnnotation("Homopolymer length");
                var.addAnnotation("Homopolymer length", length);
            }
        }
    }

    /**
     * Two variants can describe the same homopolymer event when their spans overlap or touch and
     * the sequences they produce over the combined span agree, with the shorter sequence padded by
     * sym; left mode compares from the right end of the span, right mode from the left.
     */
    private boolean couldBeSameHomo(SymbolSource symbolSource, MappingVariant var1, MappingVariant var2, byte sym, boolean isLeft) {
        SequenceAlteration seqAlt1 = var1.getSequenceAlteration();
        SequenceAlteration seqAlt2 = var2.getSequenceAlteration();

        if (seqAlt1.getStart() > seqAlt2.getEnd() || seqAlt2.getStart() > seqAlt1.getEnd()) {
            return false;
        }
        int start, end;
        start = seqAlt1.getStart();
        end = seqAlt1.getEnd();
        if (seqAlt2.getStart() < start) start = seqAlt2.getStart();
        if (seqAlt2.getEnd() > end) end = seqAlt2.getEnd();
        List<Byte> alt1 = new LinkedList<Byte>();
        List<Byte> alt2 = new LinkedList<Byte>();
        if (isLeft) {
            getSymbolsLeft(symbolSource, seqAlt1, start, end, alt1);
            getSymbolsLeft(symbolSource, seqAlt2, start, end, alt2);
        } else {
            getSymbolsRight(symbolSource, seqAlt1, start, end, alt1);
            getSymbolsRight(symbolSource, seqAlt2, start, end, alt2);
        }
        // Positions present in only one of the two lists are compared against sym, so a longer
        // list must continue with sym to match.
        for (int i = 0; i < alt1.size() || i < alt2.size(); i++) {
            byte s1 = sym, s2 = sym;
            if (i < alt1.size()) {
                s1 = alt1.get(i);
            }
            if (i < alt2.size()) {
                s2 = alt2.get(i);
            }
            if (s1 != s2) {
                return false;
            }
        }
        return true;
    }

    /**
     * Fills alt with the reference before the variant, its alternative symbols and the reference
     * after it, all within start–end; each symbol is prepended, so the list holds that sequence
     * reversed.
     */
    private void getSymbolsLeft(SymbolSource symbolSource, SequenceAlteration seqAlt, int start, int end, List<Byte> alt) {
        if (seqAlt.getStart() > start) {
            ByteIterator iter = symbolSource.getResidueIterator(start, seqAlt.getStart());
            while (iter.hasNext()) {
                byte s = iter.next();
                alt.add(0, s);
            }
        }
        for (Byte s : seqAlt.getAlternativeSymbols()) {
            alt.add(0, s);
        }
        if (seqAlt.getEnd() < end) {
            ByteIterator iter = symbolSource.getResidueIterator(seqAlt.getEnd(), end);
            while (iter.hasNext()) {
                byte s = iter.next();
                alt.add(0, s);
            }
        }
    }

    /**
     * Same sequence as getSymbolsLeft but appended in forward order, so comparisons in
     * couldBeSameHomo align at the span's left end.
     */
    private void getSymbolsRight(SymbolSource symbolSource, SequenceAlteration seqAlt, int start, int end, List<Byte> alt) {
        if (seqAlt.getStart() > start) {
            ByteIterator iter = symbolSource.getResidueIterator(start, seqAlt.getStart());
            while (iter.hasNext()) {
                byte s = iter.next();
                alt.add(s);
            }
        }
        for (Byte s : seqAlt.getAlternativeSymbols()) {
            alt.add(s);
        }
        if (seqAlt.getEnd() < end) {
            ByteIterator iter = symbolSource.getResidueIterator(seqAlt.getEnd(), end);
            while (iter.hasNext()) {
                byte s = iter.next();
                alt.add(s);
            }
        }
    }

    /**
     * Works on varList[startIndex, endIndex) and returns at once for a single-variant cluster. For
     * each side and each of the symbol codes 0–3, every variant next to a long enough run joins
     * the groups that already contain it or hold a member it could match. Several matching groups
     * are merged into the first one, removing the others from the highest index down so that the
     * stored indices stay valid.
     */
    private void handleOverlapping(SymbolSource symbolSource, List<MappingVariant> varList, int startIndex, int endIndex, int homoLen) {
        if (endIndex == startIndex + 1) {
            return;
        }
        List<List<MappingVariant>> homoLists = new ArrayList<List<MappingVariant>>();
        List<Integer> foundIndices = new ArrayList<Integer>();
        for (int z = 0; z < 2; z++) {
            boolean isLeft = 0 == z;
            for (byte sym = 0; sym <= 3; sym++) {
                for (int j = startIndex; j < endIndex; j++) {
                    MappingVariant var = varList.get(j);
                    if (isHomo(symbolSource, var, sym, isLeft, homoLen)) {
                        boolean exactFound = false;
                        foundIndices.clear();
                        for (int i = 0; i < homoLists.size(); i++) {
                            for (MappingVariant homoVar : homoLists.get(i)) {
                                if (var == homoVar) {
                                    exactFound = true;
                                    foundIndices.add(i);
                                    break;
                                }
                            }
                            // Once the variant has been found in one group, exactFound stays true,
                            // so later groups are merged only if they contain the variant itself.
                            if (!exactFound) {
                                for (MappingVariant homoVar : homoLists.get(i)) {
                                    if (couldBeSameHomo(symbolSource, var, homoVar, sym, isLeft)) {
                                        foundIndices.add(i);
                                        break;
                                    }
                                }
                            }
                        }
                        if (foundIndices.isEmpty()) {
                            List<MappingVariant> homoList = new ArrayList<MappingVariant>();
                            homoList.add(var);
                            homoLists.add(homoList);
                        } else {
                            List<MappingVariant> firstList = homoLists.get(foundIndices.get(0));
                            if (!exactFound) {
                                firstList.add(var);
                            }
                            for (int i = foundIndices.size() - 1; i > 0; i--) {
                                firstList.addAll(homoLists.remove((int) (foundIndices.get(i))));
                            }
                        }
                    }
                }
            }
        }
        // In each group of two or more, the highest-frequency variant, the first one on ties,
        // stays unflagged and all others are marked "Yes"; if any member is a reference
        // alteration, no variant is kept and all of them are marked.
        for (List<MappingVariant> homoList : homoLists) {
            if (homoList.size() == 1) {
                continue;
            }

            boolean hasRef = false;
            for (MappingVariant var : homoList) {
                if (var.getSequenceAlteration() instanceof ReferenceSequenceAlteration) {
                    hasRef = true;
                    break;
                }
            }

            MappingVariant maxVar = null;
            if (!hasRef) {
                for (MappingVariant var : homoList) {
                    if (maxVar == null || var.getFrequency() > maxVar.getFrequency()) {
                        maxVar = var;
                    }
                }
            }


            for (MappingVariant var : homoList) {
                if (var != maxVar) {
                    var.addAnnotation("Homopolymer", "Yes");
                }
            }
        }
    }

    private void addPositionFilters(CombinedVariantParameters par, MultiMatchIterator iter) {
        // The overlap filter is added always; the quality and pyro filters only when enabled; both
        // pyro filters get 1.0 minus the maximum frequency, so 0.8 becomes 0.2.
        iter.addPositionFilter(new OverlapPositionFilterFactory());
        if (par.useQualityFilter.get()) {
            iter.addPositionFilter(new QualityPositionFilterFactory(par.qualityMinCentral.get(), par.qualityMinRegion.get(), par.qualityRadius.get()));
        }
        if (par.usePyroFilter.get()) {
            final int pyroLength = par.pyroFilterLength.get();
            final Double pyroFrequency = par.pyroFilterMaximumFrequency.get();
            iter.addPositionFilter(new PyroPositionFilterFactory(pyroLength, 1.0 - pyroFrequency));
            final byte[] seqOrder = new byte[] { 0, 1, 2, 3 };
            iter.addPositionFilter(new SecondaryPyroPositionFilterFactory(pyroLength, seqOrder, 1.0 - pyroFrequency));
        }
    }

    protected void setPloidy(int ploidy) {
        // Called by subclasses; the value reaches regions only if it is set before the split
        // callback runs.
        this.ploidy = ploidy;
    }

    protected abstract ErrorContext getErrorContext();

    /**
     * The zero-variant case posts a message and any other count posts a status; the same history
     * entry, with the parameters added to it, goes onto every output. Names fall back to fixed
     * defaults when the mapping has no object. The track is always built because the table is
     * created from it.
     */
    private void postResults(OutputHandler handler, ReadMappingTools.ReadMappingAndGenome rmg, 
                             VariationDetectionBaseParameters p, Map<Integer, List<MappingVariant>> allVariations,
                             int totalVariationCount, long bytesWritten, long maxUsedMemory) throws InterruptedException, AlgoException {
        ReadMapping readMapping = rmg.readMapping;
        Genome genome = rmg.genome;
        String foundMessage;
        if (totalVariationCount == 0) {
            foundMessage = "No variants found";
            handler.postMessage(foundMessage, this);
        } else {
            foundMessage = "Found " + StringTools.getCountString(totalVariationCount, "variant", "%,d");
            handler.postStatus(foundMessage, this);
        }
        if (MemoryUsageLoggingUtil.isMemoryUsageLoggingEnabled()) {
            handler.postStatus("Bytes written: " + bytesWritten, this);
            handler.postStatus("Max Used Memory (MB): " + maxUsedMemory / 1024 / 1024, this);
        }
        String baseName = readMapping.getObject() == null ? null : readMapping.getObject().getName();
        HistoryEntry historyEntry = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(null, this);
        historyEntry.setComment(foundMessage);

        p.enrichHistoryEntry(historyEntry, getApplicationContext());

        if (totalVariationCount >= 0) {
            VariantTrack track = VariationDetectionTools.createVariantTrack(genome, allVariations);
            if (p.getCreateTableKey().get()) {
                GeneralClcTabular table = VariationDetectionTools.createMappingVariantTable(rmg, track, new VariationTabulator(readMapping.isDeNovo(), VariationTabulator.ShowProbability.NO), p.getGeneticCodeKey().getCodeNotNull().translator);
                table.startNoUndoBlock();
                table.setName(baseName == null ? "Variants" : baseName + " variants");
                table.addHistory(historyEntry);
                table.endNoUndoBlock();
                post(TABLE_OUTPUT, handler, table, "Variants");
            }
            if (p.getCreateTrackKey().get()) {

                track.startNoUndoBlock();
                track.setName(baseName == null ? "Variants" : AlgoOutputNamingTools.createExtraTaggedName(baseName, "Variants"));
                track.addHistory(historyEntry);
                track.endNoUndoBlock();
                post(TRACK_OUTPUT, handler, track, "Variants");
            } else {
                track.increaseUsage();
                track.decreaseUsage();
            }
            // A report is created only for fixed-ploidy or rare-variant parameters whose
            // createReport flag is set; its content is an error-model element when an error
            // context exists and a plain title otherwise.
            if ((p instanceof FixedPloidyVariantParameters && ((FixedPloidyVariantParameters) p).createReport.get()) || (p instanceof RareVariantParameters && ((RareVariantParameters) p).createReport.get())) {
                List<ReportElement> list = new ArrayList<ReportElement>();
                Report report = new SimpleReport(CombinedVariantAlgoReportIdentifiers.VARIANTS_REPORT, list, HELP_ID_REPORT, null);
                report.startNoUndoBlock();
                ErrorContext context = getErrorContext();

                if (context == null) {
                    report.addReportElement(new ReportStringElement("Variant report"));
                } else {
                    ReportElement errorModelReportElement = CombinedVariantAlgoReportTools.createErrorModelReportElement(context, NullActivity.INSTANCE, this);
                    report.addReportElement(errorModelReportElement);
                }

                report.setName(baseName == null ? "Variants report" : baseName + " variants report");
                report.addHistory(historyEntry);
                report.endNoUndoBlock();
                post(REPORT_OUTPUT, handler, report, "Variants report");
            }
        }
    }


    public void alignParametersToChannelUse(Set<? extends ChannelDescription<?>> usedChannels, Target<String> alignmentProblems) {
        // Table and track creation follow which output channels are connected, regardless of the
        // values those parameters had before.
        CombinedVariantParameters p = (CombinedVariantParameters) getInterpreter(getParameters());
        p.createTable.put(usedChannels.contains(TABLE_OUTPUT));
        p.createTrack.put(usedChannels.contains(TRACK_OUTPUT));
    }

    @Override
    public void checkParametersAndInput(Target<String> problems) {
        // Checks stop at the first non-read-mapping input or at a mix of mapping kinds; mask
        // tracks are compared with the genome of the first input, and each incompatible mask adds
        // the problem once.
        super.checkParametersAndInput(problems);
        for (ClcObject input : getInputObjectsIteratorProvider()) {
            if (!(input instanceof ReadMappingObject)) {
                problems.put("Input elements must be read mapping types");
                return;
            }
        }
        if (!ReadMappingTools.definesReadMapping(getInputObjectsIteratorProvider())) {
            problems.put("Cannot mix reference mappings with de-novo results");
            return;
        }
        CombinedVariantParameters p = (CombinedVariantParameters) getInterpreter(getParameters());
        List<ClcObject> masks = p.maskingTrack.getClcObjects(getApplicationContext());

        for (ClcObject maskobject : masks) {
            if (maskobject != null) {
                Track<?> mask = (Track<?>) maskobject;
                ReadMappingObject mapping = (ReadMappingObject) getInputObjectsIterator().next();
                Genome mappingGenome =  Genome.fromReadMapping(mapping.asSequenceMapping());

                if (!mask.getGenome().isCompatible(mappingGenome)) {
                    problems.put(StringResources.TRACK_ANALYSIS_INCOMPATIBLE_GENOMES);
                }
            }
        }

    }

    public Permissions getDeniedPermissions(ClcObject clcObject, Object permissionSeeker) {
        // Alignment changes are denied on every object for the whole time this permission
        // controller is in effect; the other three permission queries return no permissions.
        return Permissions.ALIGNMENT_ANY_CHANGE;
    }

    @Override
    public Permissions getNotifyPermissions(ClcObject clcObject, Object permissionSeeker) {
        return Permissions.NO_PERMISSIONS;
    }

    public Permissions getWarnPermissions(ClcObject clcObject, Object permissionSeeker) {
        return Permissions.NO_PERMISSIONS;
    }

    @Override
    public Permissions getReservedPermissions(ClcObject clcObject, Object permissionSeeker) {
        return Permissions.NO_PERMISSIONS;
    }

    public String getReason() {
        // Text shown to explain why the permissions are held, built from the algorithm name.
        return getName() + " in progress";
    }

    public void setJoinVariations(boolean joinVariations) {
        // Read only inside calculate, so it must be set before that call to change which passes
        // run.
        this.joinVariations = joinVariations;
    }

    private VarRegion createVarRegion(CombinedVariantParameters par, Filter<MappingVariant> directionVariantFilter, MultiMatchIterator iter, boolean addGenotype, int i, GlobalAlignment alignment, SymbolSource symbols, int startPos, int lastPos, List<MappingVariant> forcedVars) {
        // lastPos here is the exclusive region end, and the region is told which insert column at
        // that position remains open; the error context chooses between the model-free and the
        // error-model region type.
        int lastInsert = getLastInsert(iter, i, lastPos, alignment);
        if (getErrorContext() == null) {
            return new ModelFreeVarRegion(startPos, lastPos, par, directionVariantFilter, ploidy, symbols, alignment, lastInsert, addGenotype, forcedVars);
        }
        return new ErrorModelVarRegion(getErrorContext(), startPos, lastPos, par, directionVariantFilter, ploidy, symbols, alignment, lastInsert, addGenotype, forcedVars);
    }

    private class VariantPositionComparator implements Comparator<MappingVariant> {

        /**
         * Orders by start, then by sub-position with -1 after every insertion column, then by
         * alteration type and alteration string; e.g. at position 10, insertions with
         * sub-positions 0 and 1 come before an SNV.
         */
        public int compare(MappingVariant v1, MappingVariant v2) {
            int pos1 = v1.getSequenceAlteration().getStart();
            int pos2 = v2.getSequenceAlteration().getStart();
            if (pos1 != pos2)
                return pos1 - pos2;
            int subPos1 = getSubPosition(v1);
            int subPos2 = getSubPosition(v2);
            if (subPos1 == subPos2) {
                SequenceAlteration alt1 = v1.getSequenceAlteration();
                SequenceAlteration alt2 = v2.getSequenceAlteration();

                int typeCompare = alt1.getType().compareTo(alt2.getType());
                if (typeCompare != 0) {
                    return typeCompare;
                }
                int alterationCompare = alt1.getAlterationString().compareTo(alt2.getAlterationString());
                if (alterationCompare != 0) {
                    return alterationCompare;
                }
                return 0;
            } else if (subPos1 == -1) {
                return 1;
            } else if (subPos2 == -1) {
                return -1;
            } else {
                return subPos1 - subPos2;
            }
        }

    }

    // Index in the genome of the chromosome compatible with the given one
    private int getIndexOfChromosomeInGenome(Genome genome, Chromosome chromosome) {
        return genome.indexOf(genome.getCompatibleChromosome(chromosome));
    }


}
