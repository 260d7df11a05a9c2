/*
 * Collects counters for a small RNA annotation run and turns them into a report made of summary
 * tables, per-sample tables and read count histograms. The caller first calls setParameters, which
 * creates the maps. It then registers samples, then miRBase and any other resources, whose
 * registration adds per-resource counters to samples already registered. Next it feeds each
 * annotation and each unannotated count, and finally createReport reads the accumulated state.
 * miRBase hits are keyed by species Latin name and other resources by object id, so one key ties
 * together the ResourceStats, SampleStats and AnnotationStats entries for a table row.
 */
package com.zalvevio.api.genomics.base.algo.rnaseq.smallrna;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.smallrna.SmallRnaAnnotateParameters;
import com.zalvevio.api.base.math.FrequencyDistribution;
import com.zalvevio.api.base.math.misc.ListTarget;
import com.zalvevio.api.base.math.misc.SingleInt;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.math.misc.Targets;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.MappedCollections;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.clc.datatypes.graph.AxisRange;
import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.datatypes.graph.DataSeriesTools;
import com.zalvevio.api.clc.datatypes.graph.FunctionPlot;
import com.zalvevio.api.clc.datatypes.graph.FunctionPlotImpl;
import com.zalvevio.api.clc.datatypes.report.ClcReportTableModel;
import com.zalvevio.api.clc.datatypes.report.ReportCompositeElement;
import com.zalvevio.api.clc.datatypes.report.ReportGraphicsElement;
import com.zalvevio.api.clc.datatypes.report.ReportTableElement;
import com.zalvevio.api.clc.datatypes.report.ReportTextElement;
import com.zalvevio.api.clc.datatypes.report.SimpleReport;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.free.datatypes.report.ReportElement;
import com.zalvevio.api.genomics.base.io.rnaseq.smallrna.SmallRnaMatchScorer;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaSample;

import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base implementation of {@link SmallRnaAnnotationReportBuilder}.
 */
final class DefaultSmallRnaAnnotationReportBuilder implements SmallRnaAnnotationReportBuilder {

    /**
     * Classification of one annotation into annotation table columns. includedIn lists the
     * aggregate columns that also receive its count, and isMirBase decides whether it appears in
     * the miRBase table or the other-resources table.
     */
    private enum AnnotationType {
        MIR_TOTAL("Total", true),
        MATURE("Mature 5' total", true),
        /**
         * A mature exact hit also counts toward MIR_TOTAL and MATURE, so those aggregates are sums
         * of their leaf types.
         */
        MATURE_EXACT("Mature 5' exact matches", true, MIR_TOTAL, MATURE),
        MATURE_LENGTH_VAR("Mature 5' length variants", true, MIR_TOTAL, MATURE),
        MATURE_MUTANT_VAR("Mature 5' mutant variants", true, MIR_TOTAL, MATURE),
        NON_MATURE("Non-mature total", true),
        MATURE_STAR("Mature 3'", true, MIR_TOTAL, NON_MATURE),
        PRECURSOR("Precursor", true, MIR_TOTAL,  NON_MATURE),
        OTHER_TOTAL("Total", false),
        OTHER_EXACT("Exact matches", false,  OTHER_TOTAL),
        OTHER_VAR("Mutant variants", false, OTHER_TOTAL);

        /**
         * Maps each type to its display label, used to build the annotation table column headers.
         */
        public static final Mapper<AnnotationType, String> NAME_MAPPER = new Mapper<AnnotationType, String>() {
            @Override
            public String getMappingOf(AnnotationType t) {
                return t.name;
            }
        };

        final String name;
        final AnnotationType[] includedIn;
        final boolean isMirBase;

        AnnotationType(String name, boolean isMirBase, AnnotationType... includedIn) {
            this.name = name;
            this.isMirBase = isMirBase;
            this.includedIn = includedIn;
        }

        @Override
        public String toString() {
            return name;
        }

        /**
         * Collects types in enum declaration order, because EnumSet iterates in natural order.
         * This fixes the column order of the miRBase annotation table and of
         * AnnotationStats.createRow. Eight types qualify.
         */
        public static Set<AnnotationType> getMirBaseTypes() {
            Set<AnnotationType> ret = EnumSet.noneOf(AnnotationType.class);
            for(AnnotationType at : values())
                if (at.isMirBase)
                    ret.add(at);
            return ret;
        }

        /**
         * Counterpart of getMirBaseTypes for the three non-miRBase types, in declaration order.
         */
        public static Set<AnnotationType> getOtherTypes() {
            Set<AnnotationType> ret = EnumSet.noneOf(AnnotationType.class);
            for(AnnotationType at : values())
                if (!at.isMirBase)
                    ret.add(at);
            return ret;
        }

        /**
         * Returns only leaf types. MIR_TOTAL, MATURE, NON_MATURE and OTHER_TOTAL are never
         * returned and grow only through includedIn. Mismatches matter only for mature and other
         * hits: MATURE_SUPER with 0 mismatches gives MATURE_LENGTH_VAR and with 1 gives
         * MATURE_MUTANT_VAR, while star and precursor hits ignore the mismatch count.
         */
        public static AnnotationType forScoreAndMismatches(SmallRnaMatchScorer.Score score, int mismatches) {
            switch (score) {
                case MATURE:
                    if (mismatches == 0)
                        return MATURE_EXACT;
                    else
                        return MATURE_MUTANT_VAR;
                case MATURE_SUB:
                case MATURE_SUB_SUPER:
                case MATURE_SUPER:
                    if (mismatches == 0)
                        return MATURE_LENGTH_VAR;
                    else
                        return MATURE_MUTANT_VAR;
                case MATURE_STAR:
                case MATURE_STAR_SUB:
                case MATURE_STAR_SUB_SUPER:
                case MATURE_STAR_SUPER:
                    return MATURE_STAR;
                case PRECURSOR:
                    return PRECURSOR;
                case OTHER_HIGH:
                case OTHER_LOW:
                    if (mismatches == 0)
                        return OTHER_EXACT;
                    else
                        return OTHER_VAR;
                // A score value not listed above fails immediately instead of being counted under
                // a wrong column.
                default:
                    throw new IllegalArgumentException("Unknown score: "+score);
            }
        }
    }

    private static final String REPORT_HELP_ID = null;

    /**
     * Column headers of the Summary table. Their order must match the eleven values produced by
     * SampleStats.createInputRow.
     */
    static final String[] SUMMARY_COL_NAMES = {
        "Name",
        "Small RNAs", "Annotated", "Percentage", "Ambiguously annotated", "Percentage",
        "Reads", "Annotated", "Percentage", "Ambiguously annotated", "Percentage"};
    /**
     * Matches the four values returned by ResourceStats.createRow.
     */
    static final String[] RESOURCES_COL_NAMES = {
        "Resource",
        "Sequences in resource", "Sequences found", "Percentage found"};
    /**
     * Base headers of a sample Reads table; createReadsTableColumns appends a count and percentage
     * pair for each recorded mismatch level.
     */
    static final String[] SAMPLE_READS_COL_NAMES = {
        "Annotation",
        "Count", "Percentage"
    };
    static final String[] SAMPLE_ROWS_COL_NAMES = {
        "Annotation",
        "Count", "Percentage"
    };
    /**
     * Set in the static block: a leading label column followed by one column per type from
     * getMirBaseTypes or getOtherTypes.
     */
    static final String[] ANNOTATIONS_MIRBASE_COL_NAMES;
    static final String[] ANNOTATIONS_OTHER_COL_NAMES;

    static {
        // Headers come from the same type sets that AnnotationStats.createRow iterates, so header
        // width equals row width: nine columns for miRBase, four for other resources.
        String[] mirBaseCols = MappedCollections.mapDetached(AnnotationType.getMirBaseTypes(), AnnotationType.NAME_MAPPER).toArray(new String[0]);
        ANNOTATIONS_MIRBASE_COL_NAMES = ArrayTools.concatenate(String.class, new String[][] { { "Organism" }, mirBaseCols });
        String[] otherCols = MappedCollections.mapDetached(AnnotationType.getOtherTypes(), AnnotationType.NAME_MAPPER).toArray(new String[0]);
        ANNOTATIONS_OTHER_COL_NAMES = ArrayTools.concatenate(String.class, new String[][] { { "Resource" }, otherCols });
    }
    
    /**
     * Passed into the history entry of each histogram plot.
     */
    private final ApplicationContext applicationContext;
    /**
     * Integer format for counts, shared by every table row.
     */
    private final NumberFormat nf;
    /**
     * Percent format with one fraction digit, shared by every table row.
     */
    private final NumberFormat pf;
    /**
     * Set by setParameters and copied into each SampleStats at registration, so it must be set
     * before registerSample.
     */
    private int mismatchesAllowed;
    /**
     * Stays null until registerOtherSources; while null, the Other annotations table and the
     * per-source sample rows are left out.
     */
    private List<? extends ClcObject> otherSources;
    /**
     * Keyed like the other stats maps: species Latin name for miRBase, object id for other
     * resources.
     */
    private Map<String,String> resourceNames;
    /**
     * LinkedHashMap keeps insertion order, so the Resources table lists entries in registration
     * order.
     */
    private Map<String,ResourceStats> resourceStats;
    /**
     * Also insertion ordered, so Summary rows and sample sections follow sample registration
     * order.
     */
    private Map<String,SampleStats> sampleStats;
    private Map<String,AnnotationStats> annotationStats;
    /**
     * Compared by identity in getResourceKey and registerAnnotation to tell miRBase hits from hits
     * in other resources.
     */
    private ClcObject miRBase;
    /**
     * Order of this list drives the order of miRBase rows in both the annotation table and the
     * sample tables; stays null when miRBase is not registered.
     */
    private List<String> species;

    DefaultSmallRnaAnnotationReportBuilder(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
        this.nf = NumberFormat.getIntegerInstance();
        this.pf = createPercentFormat();
    }
    
    /**
     * Returns a percent format showing exactly one decimal, so 0.1234 formats as 12.3%. The digit
     * settings are applied only when the platform format is a DecimalFormat.
     */
    static NumberFormat createPercentFormat() {
        
        NumberFormat pf = NumberFormat.getPercentInstance();
        if (pf instanceof DecimalFormat) {
            ((DecimalFormat)pf).setMinimumFractionDigits(1);
            ((DecimalFormat)pf).setMaximumFractionDigits(1);
        }
        return pf;
    }
    
    @Override
    public void setParameters(AlgoParameters params) {
        final SmallRnaAnnotateParameters p = new SmallRnaAnnotateParameters(params);
        this.mismatchesAllowed = p.getMaxMismatch();
        
        // Fresh maps here discard any earlier state. Every register method dereferences these
        // maps, so setParameters must run first.
        this.resourceNames = new LinkedHashMap<String, String>();
        this.resourceStats = new LinkedHashMap<String, DefaultSmallRnaAnnotationReportBuilder.ResourceStats>();
        this.sampleStats = new LinkedHashMap<String, DefaultSmallRnaAnnotationReportBuilder.SampleStats>();
        this.annotationStats = new LinkedHashMap<String, DefaultSmallRnaAnnotationReportBuilder.AnnotationStats>();
    }

    /**
     * Returns the key under which a hit is counted. For miRBase the key is the species, so one
     * miRBase list yields one row per species; for any other resource it is the resource id.
     */
    private String getResourceKey(ClcObject resource, BasicSequence seq) {
        if (resource == miRBase) {
            return MirBaseTools.getLatinName(seq);
        } else
            return resource.getId();
    }

    /**
     * Counts reference sequences per species and creates resource and annotation stats for each
     * species. Every sequence in the list must belong to one of the given species, because
     * otherwise the count lookup returns null.
     */
    @Override
    public void registerMiRBase(SequenceList miRBase, List<String> species) {
        this.miRBase = miRBase;
        this.species = species;
        
        // Pre-seeding each species with zero keeps a species that has no sequences in the list at
        // a count of 0.
        Map<String,SingleInt> seqCounts = new LinkedHashMap<String, SingleInt>(species.size());
        for (String s : species)
            seqCounts.put(s, new SingleInt(0));
        for (Sequence seq : miRBase.asListOfSequences())
            seqCounts.get(MirBaseTools.getLatinName(seq)).n++;
        
        for (String s : species) {
            // A species named "Homo sapiens" yields the label "miRBase (Homo sapiens)".
            String resourceName = MessageFormat.format("miRBase ({0})", s);
            resourceNames.put(s, resourceName);
            resourceStats.put(s, new ResourceStats(resourceName, seqCounts.get(s).n));
            annotationStats.put(s, new AnnotationStats(s));
            
            // Only samples already registered receive counters for this key, and registerSample
            // adds no keys for resources registered earlier, so samples must be registered before
            // resources.
            for(SampleStats ss : sampleStats.values())
                ss.registerResource(s);
        }
    }

    @Override
    public void registerOtherSources(List<? extends ClcObject> otherSources) {
        this.otherSources = otherSources;
        
        for(ClcObject other : otherSources) {
            resourceNames.put(other.getId(), other.getName());
            resourceStats.put(other.getId(), new ResourceStats(other.getName(), SequenceTools.getSequenceCount(SequenceType.ALL, other)));
            annotationStats.put(other.getId(), new AnnotationStats(other.getName()));

            for(SampleStats ss : sampleStats.values())
                ss.registerResource(other.getId());
        }
    }
    
    @Override
    public void registerSample(SmallRnaSample sample) {
        // Registering a second sample with the same id replaces the earlier stats.
        sampleStats.put(sample.getId(), new SampleStats(sample, mismatchesAllowed));
    }

    /**
     * Records one hit of a small RNA against one reference sequence. Reads and the annotation-type
     * tally are added on every call, but row statistics change only when the row argument is 0.
     * The resource key must already be registered, and when mismatches are recorded numMismatches
     * must not exceed the allowed maximum.
     */
    @Override
    public void registerAnnotation(SmallRnaSample sample, int rowCount,
                                   int readCountPerRow, int row,
                                   int annotationsPerRow, ClcObject resource,
                                   BasicSequence resSeq, SmallRnaMatchScorer.Score score,
                                   int numMismatches) {
        final String resKey = getResourceKey(resource, resSeq);
        // Tracks distinct reference sequence ids, so repeated hits on the same sequence count once
        // in the Resources table.
        resourceStats.get(resKey).registerAnnotation(resSeq);
        sampleStats.get(sample.getId()).registerReadsAnnotation(resKey, (resource == miRBase), readCountPerRow, numMismatches, annotationsPerRow);
        if (row == 0) {
            // The rowCount argument is what enters the annotated count histogram for this row.
            sampleStats.get(sample.getId()).registerRowAnnotation(resKey, (resource == miRBase), rowCount, annotationsPerRow);
        }
        // Annotation table counts are weighted by readCountPerRow, so they are read counts rather
        // than hit counts.
        annotationStats.get(resKey).registerAnnotation(AnnotationType.forScoreAndMismatches(score, numMismatches), readCountPerRow);
    }

    @Override
    public void registerUnannotated(SmallRnaSample sample, int readCountOfUnannotated) {
        // Only the histogram changes here; unannotated row and read totals are derived later as
        // total minus annotated.
        sampleStats.get(sample.getId()).registerUnannotatedRow(readCountOfUnannotated);
    }

    @Override
    public void cleanup() {
        // Nothing to clean up
    }

    @Override
    public Report createReport() {
        // Sections are appended in this fixed order, and each add method skips its section when
        // its data was never registered.
        ListTarget<ReportElement> target = Targets.listTarget();
        
        addInputSummaryElements(target);
        addResourceSummaryElements(target);
        addSampleElements(target);
        addMirBaseAnnotationsElements(target);
        addOtherAnnotationsElements(target);
        
        return new SimpleReport(target.getList(), REPORT_HELP_ID);
    }

    private void addInputSummaryElements(Target<ReportElement> target) {
        if (sampleStats.isEmpty())
            return;
        
        // One Summary row per sample, in registration order.
        String[][] data = new String[sampleStats.size()][];
        int k = 0;
        for (SampleStats s : sampleStats.values())
            data[k++] = s.createInputRow(nf, pf);
        ReportCompositeElement superElm = new ReportCompositeElement();
        superElm.setCaption("Summary");
        // Every table element goes through createTableElement, which rejects rows whose width
        // differs from the header.
        superElm.addReportElement(createTableElement(SUMMARY_COL_NAMES, data, true));
        
        target.put(superElm);
    }

    private void addResourceSummaryElements(Target<ReportElement> target) {
        if (resourceStats.isEmpty())
            return;
        
        String[][] data = new String[resourceStats.size()][];
        int k = 0;
        for(ResourceStats r : resourceStats.values())
            data[k++] = r.createRow(nf, pf);
        ReportCompositeElement superElm = new ReportCompositeElement();
        superElm.setCaption("Resources");
        superElm.addReportElement(createTableElement(RESOURCES_COL_NAMES, data, true));

        target.put(superElm);
    }

    private void addSampleElements(Target<ReportElement> target) {
        if (sampleStats.isEmpty())
            return;

        // A single sample's tables go straight into the report; with several samples, each gets
        // its own captioned composite nested under Samples.
        if (sampleStats.size() == 1)
            addSampleElements(sampleStats.values().iterator().next(), target);
        else {
            ReportCompositeElement superElement = new ReportCompositeElement();
            superElement.setCaption("Samples");
            for (final SampleStats s : sampleStats.values()) {
                final ReportCompositeElement se = new ReportCompositeElement();
                superElement.addReportElement(se);
                se.setCaption(MessageFormat.format("Sample: {0}", s.getName()));
                // Adapter target that appends into the sample's composite rather than the report
                // list.
                addSampleElements(s, new Target<ReportElement>() {
                    @Override
                    public void put(ReportElement obj) {
                        se.addReportElement(obj);
                    }
                });
            }
            target.put(superElement);
        }
    }

    private void addSampleElements(SampleStats s, Target<ReportElement> target) {
        // Neither caption contains a placeholder, so MessageFormat returns it unchanged and the
        // sample name argument is ignored.
        addSampleReadsElements(s, "Reads", target);
        addSampleRowsElements(s, "Small RNAs", target);
        addSampleCountProportionsElements(s, target);
    }

    private void addSampleReadsElements(SampleStats s, String captionPattern, Target<ReportElement> target) {
        ReportCompositeElement se = new ReportCompositeElement();
        se.setCaption(MessageFormat.format(captionPattern, s.getName()));
        // Reads table width depends on mismatch recording, so its headers come from the sample
        // rather than a constant.
        se.addReportElement(createTableElement(s.createReadsTableColumns(), s.createReadsTableRows(nf, pf), false));
        target.put(se);
    }

    private void addSampleRowsElements(SampleStats s, String captionPattern, Target<ReportElement> target) {
        ReportCompositeElement se = new ReportCompositeElement();
        se.setCaption(MessageFormat.format(captionPattern, s.getName()));
        se.addReportElement(createTableElement(SAMPLE_ROWS_COL_NAMES, s.createRowsTableRows(nf, pf), false));
        target.put(se);
    }

    private void addSampleCountProportionsElements(SampleStats s, Target<ReportElement> target) {
        // Empty when the sample has neither annotated nor unannotated rows, in which case no
        // histogram section is added.
        DataSeries[] data = s.getCountsSeries();
        if (0 < data.length) {
            ReportCompositeElement se = new ReportCompositeElement();
            se.setCaption(MessageFormat.format("Read count proportions", s.getName()));

            se.addReportElement(new ReportGraphicsElement(createHistogramPlot(MessageFormat.format("{0} count proportions", s.getName()), "Count proportions", applicationContext, data)));
            se.addReportElement(new ReportTextElement(
                    "The histogram shows, for each interval of read counts, the proportion of annotated (respectively, unannotated) small RNAs with a read count in that interval. Annotated small RNAs may be expected to be associated with higher counts."));

            // The zoom helper receives the series, 0.25 and half the first series' length. A NaN
            // result means only the full plot is shown.
            double zoom = CountHistogramZoomTools.getGoodZoom(data, 0.25, data[0].getLength() / 2);
            if (!Double.isNaN(zoom)) {
                FunctionPlot zoomPlot = createHistogramPlot(MessageFormat.format("{0} count proportions, zoomed", s.getName()), "Count proportions, zoomed", applicationContext, data);
                // The y axis range is built from 1.25 times the zoom value, giving 0.1 for a zoom
                // of 0.08, so taller bars run past the plot as the caption text says.
                zoomPlot.setPreferredAxisRangeY(AxisRange.createNiceBoundaryZeroStartNonEmptyRange(1.25 * zoom));
                se.addReportElement(new ReportGraphicsElement(zoomPlot));
                se.addReportElement(new ReportTextElement("Zoomed version of the read count proportions histogram. Note that some bars extend beyond the plotting area."));
            }

            target.put(se);
        }
    }

    /**
     * Builds one histogram plot holding every given series. Naming, data and the history entry are
     * set between startNoUndoBlock and endNoUndoBlock.
     */
    private FunctionPlot createHistogramPlot(String name, String title, ApplicationContext ctx, DataSeries... data) {
        FunctionPlot plot = new FunctionPlotImpl(title);
        plot.startNoUndoBlock();
        plot.setName(name);
        plot.setHistogram(true);
        for (DataSeries ds : data)
            plot.addData(ds);
        plot.addHistory(new HistoryEntry(title + " plot created", ctx));
        plot.endNoUndoBlock();
        return plot;
    }
    
    /**
     * One row per registered species, read from the AnnotationStats stored under the species name.
     */
    private void addMirBaseAnnotationsElements(Target<ReportElement> target) {
        if (miRBase == null)
            return;
        
        Set<AnnotationType> types = AnnotationType.getMirBaseTypes();
        // The preallocated inner arrays are replaced wholesale by the createRow results.
        String[][] data = new String[species.size()][ANNOTATIONS_MIRBASE_COL_NAMES.length];
        int k = 0;
        for (String s : species)
            data[k++] = annotationStats.get(s).createRow(types, nf, pf);

        ReportCompositeElement se = new ReportCompositeElement();
        se.setCaption("Annotations (miRBase)");
        se.addReportElement(createTableElement(ANNOTATIONS_MIRBASE_COL_NAMES, data, true));
        target.put(se);
    }
    
    /**
     * One row per other resource, in the order passed to registerOtherSources and looked up by
     * object id.
     */
    private void addOtherAnnotationsElements(Target<ReportElement> target) {
        if (otherSources == null)
            return;

        Set<AnnotationType> types = AnnotationType.getOtherTypes();
        // The preallocated inner arrays are replaced by createRow results, as in the miRBase
        // table.
        String[][] data = new String[otherSources.size()][ANNOTATIONS_OTHER_COL_NAMES.length];
        int k = 0;
        for (ClcObject r : otherSources)
            data[k++] = annotationStats.get(r.getId()).createRow(types, nf, pf);

        ReportCompositeElement se = new ReportCompositeElement();
        se.setCaption("Annotations (Other)");
        se.addReportElement(createTableElement(ANNOTATIONS_OTHER_COL_NAMES, data, true));
        target.put(se);
    }
    
    /**
     * Label patterns for sample table rows. {0} receives a species or resource name, and the
     * SPECIES pattern is indented to show it sits under the miRBase subtotal.
     */
    private enum AnnotationResourceType {
        ANNOTATED ("Annotated"),
        MIRBASE ("- with miRBase"),
        MIRBASE_SINGLE_SPECIES ("- with miRBase ({0})"),
        SPECIES ("      - {0}"),
        OTHER_SOURCE ("- with {0}"),
        UNANNOTATED ("Unannotated"),
        TOTAL ("Total");

        public final String pattern;

        AnnotationResourceType(String pattern) { this.pattern = pattern; }
    }
    
    /**
     * One line of the per-sample Reads and Small RNAs tables, where each variant picks a numerator
     * counter and a denominator. ANNOTATED, UNANNOTATED and TOTAL divide by all reads or rows.
     * MIRBASE, single-species and other-source rows divide by the annotated count, and indented
     * species rows divide by the miRBase subtotal.
     */
    abstract static class AnnotationRow {
        static final AnnotationRow ANNOTATED = new AnnotationRow(AnnotationResourceType.ANNOTATED, null) {
            @Override String[] createReadRow(SampleStats s, NumberFormat nf, NumberFormat pf) {
                // Read rows carry the mismatch breakdown matching their counter; row rows never
                // have mismatch columns.
                return createRow(this, s.annotatedReadCount, s.readCount , nf, pf, s.mismatchDistAll);
            }
            @Override String[] createRowRow(SampleStats s, NumberFormat nf, NumberFormat pf) {
                return createRow(this, s.annotatedRowCount, s.rowCount, nf, pf);
            }
        };
        static final AnnotationRow MIRBASE = new AnnotationRow(AnnotationResourceType.MIRBASE, null) {
            @Override String[] createReadRow(SampleStats s, NumberFormat nf, NumberFormat pf) {
                return createRow(this, s.annotatedByMirBaseReadCount, s.annotatedReadCount, nf, pf, s.mismatchDistMirBase);
            }
            @Override String[] createRowRow(SampleStats s, NumberFormat nf, NumberFormat pf) {
                return createRow(this, s.annotatedByMirBaseRowCount, s.annotatedRowCount, nf, pf);
            }
        };
        static final AnnotationRow UNANNOTATED = new AnnotationRow(AnnotationResourceType.UNANNOTATED, null) {
            @Override String[] createReadRow(SampleStats s, NumberFormat nf, NumberFormat pf) {
                // Unannotated and total rows have no breakdown. Passing the int mismatchesRecorded
                // selects the overload that pads blank pairs, keeping the row as wide as the
                // header.
                return createRow(this, s.readCount - s.annotatedReadCount, s.readCount, nf, pf, s.mismatchesRecorded);
            }
            @Override String[] createRowRow(SampleStats s, NumberFormat nf, NumberFormat pf) {
                return createRow(this, s.rowCount - s.annotatedRowCount, s.rowCount, nf, pf);
            }
        };
        static final AnnotationRow TOTAL = new AnnotationRow(AnnotationResourceType.TOTAL, null) {
            @Override String[] createReadRow(SampleStats s, NumberFormat nf, NumberFormat pf) {
                return createRow(this, s.readCount, s.readCount, nf, pf, s.mismatchesRecorded);
            }
            @Override String[] createRowRow(SampleStats s, NumberFormat nf, NumberFormat pf) {
                return createRow(this, s.rowCount, s.rowCount, nf, pf);
            }
        };

        /**
         * Used when species rows appear without a miRBase subtotal; the species name serves as
         * both label and counter key.
         */
        static AnnotationRow createSingleSpeciesRow(final String species) {
            return new AnnotationRow(AnnotationResourceType.MIRBASE_SINGLE_SPECIES, species) {
                @Override String[] createReadRow(SampleStats s, NumberFormat nf, NumberFormat pf) {
                    return createRow(this, s.readCountPerResource.get(species).n, s.annotatedReadCount, nf, pf, s.mismatchDistPerResource.get(species));
                }
                @Override String[] createRowRow(SampleStats s, NumberFormat nf, NumberFormat pf) {
                    return createRow(this, s.rowCountPerResource.get(species).n, s.annotatedRowCount, nf, pf);
                }
            };
        }

        /**
         * Indented row under the miRBase subtotal, whose percentage is relative to reads or rows
         * annotated by miRBase.
         */
        static AnnotationRow createSpeciesRow(final String species) {
            return new AnnotationRow(AnnotationResourceType.SPECIES, species) {
                @Override String[] createReadRow(SampleStats s, NumberFormat nf, NumberFormat pf) {
                    return createRow(this, s.readCountPerResource.get(species).n, s.annotatedByMirBaseReadCount, nf, pf, s.mismatchDistPerResource.get(species));
                }
                @Override String[] createRowRow(SampleStats s, NumberFormat nf, NumberFormat pf) {
                    return createRow(this, s.rowCountPerResource.get(species).n, s.annotatedByMirBaseRowCount, nf, pf);
                }
            };
        }

        /**
         * Counters are keyed by object id, while the label uses the object's name through the
         * overridden toString.
         */
        static AnnotationRow createOtherSourceRow(ClcObject s) {
            final String id = s.getId();
            final String species = s.getName();
            return new AnnotationRow(AnnotationResourceType.OTHER_SOURCE, id) {
                @Override String[] createReadRow(SampleStats s, NumberFormat nf, NumberFormat pf) {
                    return createRow(this, s.readCountPerResource.get(id).n, s.annotatedReadCount, nf, pf, s.mismatchDistPerResource.get(id));
                }
                @Override String[] createRowRow(SampleStats s, NumberFormat nf, NumberFormat pf) {
                    return createRow(this, s.rowCountPerResource.get(id).n, s.annotatedRowCount, nf, pf);
                }
                @Override public String toString() {
                    return MessageFormat.format(type.pattern, species);
                }
            };
        }
        
        final AnnotationResourceType type;
        final String key;
        
        private AnnotationRow(AnnotationResourceType type, String key) {
            this.type = type;
            this.key = key;
        }
        
        abstract String[] createReadRow(SampleStats s, NumberFormat nf, NumberFormat pf);
        abstract String[] createRowRow(SampleStats s, NumberFormat nf, NumberFormat pf);
        
        /**
         * Row with no mismatch columns, used by the Small RNAs tables.
         */
        static String[] createRow(AnnotationRow row,
                                  int part, int total, NumberFormat nf, NumberFormat pf) {
             return createRow(row, part, total, nf, pf, 0, null);
         }
        /**
         * Row with one count and percentage pair per entry of dist.
         */
        static String[] createRow(AnnotationRow row, int part, int total,
                                  NumberFormat nf, NumberFormat pf,
                                  int[] dist) {
            return createRow(row, part, total, nf, pf, dist.length, dist);
        }
        /**
         * Row with distLength blank pairs, so it lines up with rows that do have a breakdown.
         */
        static String[] createRow(AnnotationRow row, int part, int total,
                                  NumberFormat nf, NumberFormat pf,
                                  int distLength) {
            return createRow(row, part, total, nf, pf, distLength, null);
        }
        /**
         * Builds the label, the count and its share of total, then for each mismatch level the
         * count and its share of part. With part 200, total 1000 and dist {150, 50}, the row is
         * 200, 20.0%, 150, 75.0%, 50, 25.0%.
         */
        private static String[] createRow(AnnotationRow row, int part, int total,
                                          NumberFormat nf, NumberFormat pf,
                                          int distLength, int[] dist) {
            String[] ret = new String[3 + distLength * 2];
            ret[0] = row.toString();
            ret[1] = nf.format(part);
            ret[2] = pf.format(getPercentage(part, total));
            for (int i = 0; i < distLength; i++) {
                if (dist == null) {
                    ret[3 + 2 * i] = "";
                    ret[3 + 2 * i + 1] = "";
                } else {
                    ret[3 + 2 * i] = nf.format(dist[i]);
                    ret[3 + 2 * i + 1] = pf.format(getPercentage(dist[i], part));
                }
            }
            return ret;
        }
        
        /**
         * Fixed rows have a null key, and their patterns contain no {0}, so the key does not
         * appear in the label.
         */
        @Override
        public String toString() {
            return MessageFormat.format(type.pattern, key);
        }

        /**
         * A row's identity is its type plus key, so two species rows for the same name are equal
         * even though they are separate anonymous instances.
         */
        @Override
        public boolean equals(Object o) {
            if (o == this) return true;
            if (!(o instanceof AnnotationRow)) return false;
            AnnotationRow r = (AnnotationRow)o;
            return type == r.type && (key == null ? r.key==null : key.equals(r.key));
        }

        @Override
        public int hashCode() {
            return type.hashCode() + (key==null ? 0 : key.hashCode());
        }
    }
    
    /**
     * Defines the row order of both sample tables. The miRBase subtotal with indented species rows
     * is used only when there are several species and other sources exist; otherwise each species
     * is listed at top level. Two species and one other source give seven rows: Annotated, - with
     * miRBase, two species rows, the source row, Unannotated and Total. A null species list omits
     * miRBase rows.
     */
    private static List<AnnotationRow> getAnnotationRows(List<String> species, List<? extends ClcObject> other) {
        List<AnnotationRow> rows = new ArrayList<AnnotationRow>();
        rows.add(AnnotationRow.ANNOTATED);
        if (species != null) {
            if (species.size() == 1 || other == null) {
                for (String s : species) {
                    rows.add(AnnotationRow.createSingleSpeciesRow(s));
                }
            } else {
                rows.add(AnnotationRow.MIRBASE);
                for (String s : species) {
                    rows.add(AnnotationRow.createSpeciesRow(s));
                }
            }
        }
        if (other != null) {
            for (ClcObject r : other)
                rows.add(AnnotationRow.createOtherSourceRow(r));
        }
        rows.add(AnnotationRow.UNANNOTATED);
        rows.add(AnnotationRow.TOTAL);
        return rows;
    }

    /**
     * Compares only the first row against the header count. Empty data passes the check and yields
     * a table of headers alone.
     */
    private ReportElement createTableElement(String[] cols, String[][] data, boolean header) {

        if (0 < data.length) {
            if (cols.length != data[0].length)
                throw new IllegalArgumentException("Invalid table dimensions "+cols.length+"!="+data[0].length);
        }

        return new ReportTableElement(new ClcReportTableModel(cols, data), header);
    }

    /* Stats holders */
    
    private final class AnnotationStats {
        private final String name;
        /**
         * Holds one counter per AnnotationType, aggregates included, all starting at zero so every
         * column has a value.
         */
        private final Map<AnnotationType, SingleInt> annotationCountPerType;
        
        AnnotationStats(String name) {
            this.name = name;
            this.annotationCountPerType = new EnumMap<AnnotationType, SingleInt>(AnnotationType.class);
            for (AnnotationType at : AnnotationType.values())
                annotationCountPerType.put(at, new SingleInt(0));
        }

        /**
         * MATURE_EXACT with 10 reads adds 10 to MATURE_EXACT, MIR_TOTAL and MATURE.
         */
        void registerAnnotation(AnnotationType type, int count) {
            annotationCountPerType.get(type).n += count;
            for (AnnotationType ta : type.includedIn)
                annotationCountPerType.get(ta).n += count;
        }

        /**
         * Values follow the iteration order of cols, which is enum order for the EnumSets passed
         * in, matching the header order built in the static block.
         */
        String[] createRow(Set<AnnotationType> cols, NumberFormat nf, NumberFormat pf) {
            String[] ret = new String[1+cols.size()];
            ret[0] = name;
            int k = 1;
            for (AnnotationType t : cols) {
                ret[k++] = nf.format(annotationCountPerType.get(t).n);
            }
            return ret;
        }
    }

    /**
     * Coverage of one resource or miRBase species: how many reference sequences it holds and how
     * many distinct ones were hit.
     */
    private final class ResourceStats {
        private final String name;
        private final long referenceCount;
        private final Set<String> hits;
        
        ResourceStats(String name, long referenceCount) {
            this.name = name;
            this.referenceCount = referenceCount;
            this.hits = new HashSet<String>();
        }

        void registerAnnotation(BasicSequence r) {
            hits.add(r.getId());
        }

        /**
         * Percentage found is hits over referenceCount, so 30 of 120 gives 25.0%. No hits gives
         * 0.0% even when the reference count is zero.
         */
        String[] createRow(NumberFormat nf, NumberFormat pf) {
            return new String[] {
                    name,
                    nf.format(referenceCount),
                    nf.format(hits.size()),
                    pf.format(getPercentage(hits.size(), referenceCount))
            };
        }
    }

    /**
     * Counters for one sample. Totals are read from the sample at registration, annotated counters
     * grow with each annotation, and the per-resource maps get their keys when resources are
     * registered.
     */
    private final class SampleStats {
        private final String sampleName;
        /**
         * Total small RNAs and total reads of the sample, the denominators for the Summary
         * percentages.
         */
        private final int rowCount;
        private final int readCount;
        private final int mismatchesRecorded;

        private final Map<String,SingleInt> readCountPerResource;
        private final Map<String,SingleInt> rowCountPerResource;
        private final FrequencyDistribution annotatedRowCounts;
        private final FrequencyDistribution unannotatedRowCounts;
        private final int[] mismatchDistAll;
        private final int[] mismatchDistMirBase;
        private final Map<String,int[]> mismatchDistPerResource;
        
        private int annotatedByMirBaseReadCount;
        private int annotatedByMirBaseRowCount;
        private int annotatedReadCount;
        private int ambiguouslyAnnotatedReadCount;
        private int annotatedRowCount;
        private int ambiguouslyAnnotatedRowCount;
        
        SampleStats(SmallRnaSample sample, int mismatchesAllowed) {
            this.sampleName = sample.getName();
            this.rowCount = sample.getRowCount();
            this.readCount = sample.getCount();
            // Zero disables the mismatch breakdown. Otherwise there is one slot per mismatch count
            // from 0 to the allowed maximum, so 2 allowed gives 3 slots.
            this.mismatchesRecorded = mismatchesAllowed==0 ? 0 : mismatchesAllowed+1; 
            
            readCountPerResource = new LinkedHashMap<String, SingleInt>();
            rowCountPerResource = new LinkedHashMap<String, SingleInt>();
            annotatedRowCounts = new FrequencyDistribution();
            unannotatedRowCounts = new FrequencyDistribution();
            mismatchDistAll = new int[mismatchesRecorded]; //0mm, 1mm, ..., kmm
            mismatchDistMirBase = new int[mismatchesRecorded];
            mismatchDistPerResource = new LinkedHashMap<String, int[]>();
        }

        void registerResource(String resKey) {
            readCountPerResource.put(resKey, new SingleInt(0));
            rowCountPerResource.put(resKey, new SingleInt(0));
            mismatchDistPerResource.put(resKey, new int[mismatchesRecorded]);
        }

        /**
         * The read count goes into the annotated count histogram, and a row counts as ambiguous
         * when it has more than one annotation.
         */
        void registerRowAnnotation(String resKey, boolean isMirBase, int readsPerRow, int annotationsPerRow) {
            rowCountPerResource.get(resKey).n++;
            annotatedRowCounts.add(readsPerRow);
            if (isMirBase)
                annotatedByMirBaseRowCount++;
            if (annotationsPerRow > 1)
                ambiguouslyAnnotatedRowCount++;
            annotatedRowCount++;
        }
        /**
         * Unannotated rows feed only the histogram.
         */
        void registerUnannotatedRow(int readsPerRow) {
            unannotatedRowCounts.add(readsPerRow);
        }

        void registerReadsAnnotation(String resKey, boolean isMirBase, int readsPerRow,
                                     int numMismatches, int annotationsPerRow) {
            // Reads are added per call and per resource; the ambiguous tally uses the same
            // per-call weight.
            readCountPerResource.get(resKey).n += readsPerRow;
            if (isMirBase)
                annotatedByMirBaseReadCount += readsPerRow;
            annotatedReadCount += readsPerRow;
            if (annotationsPerRow > 1)
                ambiguouslyAnnotatedReadCount += readsPerRow;
            // The breakdown is skipped when disabled. Otherwise numMismatches indexes the arrays
            // and must lie between 0 and mismatchesRecorded minus 1.
            if (0 < mismatchesRecorded) {
                mismatchDistPerResource.get(resKey)[numMismatches] += readsPerRow;
                if (isMirBase)
                    mismatchDistMirBase[numMismatches] += readsPerRow;
                mismatchDistAll[numMismatches] += readsPerRow;
            }
        }

        String getName() {
            return sampleName;
        }

        /**
         * Produces eleven values in SUMMARY_COL_NAMES order; each percentage is a fraction of the
         * sample's total rows or total reads.
         */
        String[] createInputRow(NumberFormat nf, NumberFormat pf) {
            return new String[] {
                    sampleName,
                    nf.format(rowCount),
                    nf.format(annotatedRowCount),
                    pf.format(((double)annotatedRowCount)/rowCount),
                    nf.format(ambiguouslyAnnotatedRowCount),
                    pf.format(((double)ambiguouslyAnnotatedRowCount)/rowCount),
                    nf.format(readCount),
                    nf.format(annotatedReadCount),
                    pf.format(((double)annotatedReadCount)/readCount),
                    nf.format(ambiguouslyAnnotatedReadCount),
                    pf.format(((double)ambiguouslyAnnotatedReadCount)/readCount),
            };
        }

        /**
         * Appends a label column and a "%" column per mismatch level. With 3 levels the tail is
         * Perfect matches, %, 1 mismatch, %, 2 mismatches, %. Index 2 exists because, for any
         * allowed count of 1 or more, mismatchesRecorded is at least 2.
         */
        String[] createReadsTableColumns() {
            if (mismatchesRecorded == 0) {
                return SAMPLE_READS_COL_NAMES;
            }
            
            String[] cols = new String[2*mismatchesRecorded];
            Arrays.fill(cols, "%");
            cols[0] = "Perfect matches";
            cols[2] = "1 mismatch";
            for (int i = 2; i < mismatchesRecorded; i++) {
                cols[2*i] = i + " mismatches";
            }
            return ArrayTools.concatenate(String.class, new String[][] { SAMPLE_READS_COL_NAMES, cols });
        }

        /**
         * The row set is rebuilt from the builder's species and other sources, so every sample
         * shares the same row layout and column count.
         */
        String[][] createReadsTableRows(NumberFormat nf, NumberFormat pf) {
            List<AnnotationRow> rowTypes = getAnnotationRows(species, otherSources);
            String[][] rows = new String[rowTypes.size()][];
            for (int i = 0; i < rows.length; i++)
                rows[i] = rowTypes.get(i).createReadRow(this, nf, pf);
            return rows;
        }

        String[][] createRowsTableRows(NumberFormat nf, NumberFormat pf) {
            List<AnnotationRow> rowTypes = getAnnotationRows(species, otherSources);
            String[][] rows = new String[rowTypes.size()][];
            for (int i = 0; i < rows.length; i++)
                rows[i] = rowTypes.get(i).createRowRow(this, nf, pf);
            return rows;
        }

        /**
         * Unannotated rows are derived as total rows minus annotated rows.
         */
        DataSeries[] getCountsSeries() {
            return getCountsSeries(
                    annotatedRowCounts, annotatedRowCount,
                    unannotatedRowCounts, rowCount-annotatedRowCount);
        }

        /**
         * With both groups present, a shared min and max keeps the bins of the two series aligned.
         * With one group, that group's own range is used, and with none the result is empty. Each
         * series is built with 50 and a valuator dividing by the group's total, turning counts
         * into proportions.
         */
        private DataSeries[] getCountsSeries(FrequencyDistribution annFD, long annTot, FrequencyDistribution unannFD, long unannTot) {
            if (0 < annTot && 0 < unannTot) {
                long min = Math.min(annFD.getMin().longValue(), unannFD.getMin().longValue());
                long max = Math.max(annFD.getMax().longValue(), unannFD.getMax().longValue());
                return new DataSeries[] {
                        DataSeriesTools.getHistogramDataSeriesFor(annFD, min, max, 50, getDivideValuator(annTot),
                                "Annotated", "Count", "Proportion of small RNAs with count"),
                        DataSeriesTools.getHistogramDataSeriesFor(unannFD, min, max, 50, getDivideValuator(unannTot),
                                "Unannotated", "Count", "Proportion of small RNAs with count"),
                };
            }
            
            if (0 < annTot)
                return new DataSeries[] { DataSeriesTools
                        .getHistogramDataSeriesFor(annFD, 50, getDivideValuator(annTot), "Annotated", "Count", "Proportion of small RNAs with count")};

            if (0 < unannTot)
                return new DataSeries[] { DataSeriesTools
                        .getHistogramDataSeriesFor(unannFD, 50, getDivideValuator(unannTot), "Unannotated", "Count", "Proportion of small RNAs with count")};
            
            return new DataSeries[0];
        }

        /**
         * Ignores x and divides y by d2, so y 12 with d2 48 gives 0.25.
         */
        private DataSeriesTools.Valuator getDivideValuator(final long d2) {
            return new DataSeriesTools.Valuator() {
                @Override
                public double valueOf(long x, long y) {
                    return ((double)y) / d2;
                }
            };
        }
    }

    /**
     * Returns a fraction, which the percent formatters multiply by 100. A zero n returns 0 at
     * once, so 0 of 0 shows 0.0% rather than NaN.
     */
    private static final double getPercentage(long n, long total) {
        return n == 0 ? 0.0 : (double)n / total;
    }

}
