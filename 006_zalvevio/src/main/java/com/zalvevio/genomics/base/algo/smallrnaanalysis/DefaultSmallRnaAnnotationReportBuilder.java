/*
 * Collects small RNA annotation statistics per resource, per sample and per annotation type, then
 * turns them into report tables and read-count histograms. Callers register parameters, then
 * samples, then miRBase and custom databases, then feed every annotation hit and every unannotated
 * search sequence. The two resource registration calls add per-resource counters only to samples
 * already registered, so samples must be registered first or their per-resource maps will lack the
 * resource keys. Each hit is keyed by species for miRBase and by object id for other resources and
 * is counted in ResourceStats, SampleStats and AnnotationStats under that key. getReportElements
 * then emits the summary, resources, samples and annotation sections in that order, with the
 * per-sample table rows laid out by AnnotationRow.
 */
package com.zalvevio.genomics.base.algo.smallrnaanalysis;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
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
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.datatypes.graph.AxisRange;
import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.datatypes.graph.DataSeriesTools;
import com.zalvevio.api.clc.datatypes.graph.FunctionPlot;
import com.zalvevio.api.clc.datatypes.graph.FunctionPlotImpl;
import com.zalvevio.api.clc.datatypes.graph.PlotAxisProperties;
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
import com.zalvevio.api.genomics.base.smallrnaanalysis.CombineReportUtils;
import com.zalvevio.api.genomics.base.smallrnaanalysis.MirBaseSequenceInterpreter;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaSample;
import com.zalvevio.genomics.base.io.smallrna.SmallRnaMatchScorer;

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
import java.util.function.Function;

public class DefaultSmallRnaAnnotationReportBuilder implements SmallRnaAnnotationReportBuilder {

    /**
     * Passed as the help id of the report built by createReport; it is null here.
     */
    private static final String REPORT_HELP_ID = null;

    public static final String SECTION_TITLE = "Map and Annotate";

    public static final String SUMMARY_TITLE = "Summary";
    /**
     * Turned into the summary table caption by CombineReportUtils.tagAsTableCaption in
     * createTableElement.
     */
    public static final String SUMMARY_TABLE_TAG = "Map and annotate summary";

    /**
     * Shared tag for every table except the summary table.
     */
    private static final String DONT_CARE_TABLE_TAG = "Table";
    private static final String PERCENTAGE_COLUMN_NAME = "% of total";

    /**
     * Six columns whose positions are the indexes returned by the getSummary*Column methods for a
     * single sample, from 0 for the type to 5 for the ambiguous percentage.
     */
    private static final String[] SUMMARY_COLUMN_NAMES_SINGLE_SAMPLE = new String[] {
        "Sequence type",
        "Total",
        "Annotated with record",
        PERCENTAGE_COLUMN_NAME,
        "Ambiguously annotated",
        PERCENTAGE_COLUMN_NAME,
    };

    /**
     * Returns a copy so a caller cannot alter the static array that addInputSummaryElements uses
     * as the header.
     */
    public static String[] getSummaryColumnNamesSingleSample() {
        return copyToMakeFindBugsHappy(SUMMARY_COLUMN_NAMES_SINGLE_SAMPLE);
    }

    /**
     * Same columns with "Sample" in front, so each index shifts by one, as the getSummary*Column
     * methods do when singleton is false.
     */
    private static final String[] SUMMARY_COLUMN_NAMES_MULTIPLE_SAMPLES = ArrayTools.concatenate(String.class,
            new String[][] {
                new String[] {
                    "Sample"
                },
                SUMMARY_COLUMN_NAMES_SINGLE_SAMPLE
            });
    /**
     * Labels for the two summary rows written per sample: unique search sequences first, reads
     * second.
     */
    public static final String SUMMARY_TYPE_SMALL_RNAS = "Unique search sequence";
    public static final String SUMMARY_TYPE_READS = "Read";

    private static final String RESOURCES_TITLE = "Resources";

    /**
     * Returns a copy for the same reason as the single-sample getter.
     */
    public static String[] getSummaryColumnNamesMultipleSamples() {
        return copyToMakeFindBugsHappy(SUMMARY_COLUMN_NAMES_MULTIPLE_SAMPLES);
    }

    /**
     * Four headers that line up with the four cells built by ResourceStats.createRow.
     */
    private static final String[] RESOURCES_COL_NAMES = new String[] {
        "Resource",
        "Records in resource",
        "Records found",
        "% of records found"
    };

    private static final String SAMPLES_TITLE = "Samples";
    /**
     * MessageFormat pattern; {0} is replaced by the sample name for each sub-section caption.
     */
    private static final String SAMPLES_SUB_TITLE = "Sample: {0}";
    private static final String SAMPLE_READS_TITLE = "Reads";
    private static final String SAMPLE_ROWS_TITLE = "Unique search sequences";
    private static final String SAMPLE_PROPORTIONS_TITLE = "Read count proportions";
    private static final String SAMPLE_PROPORTIONS_DESCRIPTION = "The histogram shows, for each interval of read counts, the proportion of annotated (respectively, unannotated) small RNAs with a read count in that interval. Annotated small RNAs may be expected to be associated with higher counts.";
    private static final String SAMPLE_ZOOMED_PROPORTIONS_DESCRIPTION = "Zoomed version of the read count proportions histogram. Note that some bars extend beyond the plotting area.";

    /**
     * Base reads columns; createReadsTableColumns appends two columns per recorded mismatch count
     * when mismatches are tracked.
     */
    private static final String[] SAMPLE_READS_COL_NAMES = new String[] {
        "Annotation",
        "Count",
        "% of total",
    };
    /**
     * Three headers that match the three cells produced by createRowRow, which never adds mismatch
     * columns.
     */
    private static final String[] SAMPLE_ROWS_COL_NAMES = new String[] {
        "Annotation",
        "Count",
        "% of total",
    };

    /**
     * Plot names; {0} is replaced by the sample name in addSampleCountProportionsElements.
     */
    private static final String SAMPLE_COUNT_PROPORTIONS_HISTOGRAM_NAME = "{0} count proportions";
    private static final String SAMPLE_ZOOMED_COUNT_PROPORTIONS_HISTOGRAM_NAME = "{0} count proportions, zoomed";

    private static final String ANNOTATIONS_MIRBASE_TITLE = "Annotations (miRBase)";
    /**
     * Filled by the static block below: "Organism" followed by the miRBase annotation type names.
     * getMirBaseTypes returns an EnumSet, which iterates in declaration order (Total, Outside
     * mature regions, Mature total, Mature exact matches, Mature non-exact matches), and
     * AnnotationStats.createRow walks the same set, so the names here are expected to come out in
     * that order for cell i to sit under column i.
     */
    private static final String[] ANNOTATIONS_MIRBASE_COL_NAMES;
    static {

        // One column per type of annotation in the miRBase documents,
        // named after the annotation type
        String[] mirBaseNames =
                MappedCollections.mapDetached(
                    AnnotationType.getMirBaseTypes(),
                    AnnotationType.NAME_MAPPER).toArray(
                        new String[0]);

        // Two different tables, one with organism column, the other with annotated resource column.
        ANNOTATIONS_MIRBASE_COL_NAMES = ArrayTools.concatenate(String.class,
            new String[][] {
                new String[] {
                    "Organism"
                },
                mirBaseNames
            });
    }
    /**
     * Built the same way as the miRBase columns: "Resource" followed by Total, Exact matches and
     * Non-exact matches, in the order AnnotationStats.createRow fills them for custom databases.
     */
    private static final String ANNOTATIONS_CUSTOM_DATABASES_TITLE = "Annotations (Custom Databases)";
    private static final String[] ANNOTATIONS_CUSTOM_DATABASES_COL_NAMES;
    static {

        // One column per type of annotation hit in the custom DBs
        String[] customDatabasesNames =
                MappedCollections.mapDetached(
                    AnnotationType.getOtherTypes(),
                    AnnotationType.NAME_MAPPER).toArray(
                        new String[0]);

        // Two different tables, one with organism column, the other with annotated resource column.
        ANNOTATIONS_CUSTOM_DATABASES_COL_NAMES = ArrayTools.concatenate(String.class,
            new String[][] {
                new String[] {
                    "Resource"
                },
                customDatabasesNames
            });
    }

    /**
     * Display name of one miRBase species resource, e.g. species "abc" gives "miRBase (abc)".
     */
    private static final String SPECIES_FORMAT = "miRBase ({0})";

    /**
     * Used only to create the history entries of the histogram plots.
     */
    private final ApplicationContext applicationContext;
    private final NumberFormat integerFormat;
    private final NumberFormat twoDecimalFormat;
    /**
     * Set by setParameters and read when a SampleStats is constructed; while it stays 0 no
     * mismatch distribution or mismatch columns are produced.
     */
    private int mismatchesAllowed;

    DefaultSmallRnaAnnotationReportBuilder(ApplicationContext context) {
        applicationContext = context;
        // probably this is not thread safe so worth noting
        integerFormat = NumberFormat.getIntegerInstance();
        // Always shows exactly two fraction digits, e.g. 12.5 formats as "12.50" with the default
        // locale's separator.
        twoDecimalFormat = NumberFormat.getInstance();
        twoDecimalFormat.setMinimumFractionDigits(2);
        twoDecimalFormat.setMaximumFractionDigits(2);
    }

    @Override
    public void setParameters(AlgoParameters parameters) {
        // Only the maximum mismatch setting is taken from the parameters.
        QuantifySmallRnaParameters interpreter = new QuantifySmallRnaParameters(parameters);
        mismatchesAllowed = interpreter.maxMismatchKey.get();
    }


    /* ANNOTATION STATS */

    private final Map<String, String> resourceNames = new LinkedHashMap<String, String>();
    /**
     * Keyed by resource key (species for miRBase, object id otherwise); insertion order sets the
     * row order of the Resources table.
     */
    private final Map<String, ResourceStats> resourceStats = new LinkedHashMap<String, ResourceStats>();
    /**
     * Keyed by sample id; insertion order sets the order of the summary rows and sample sections.
     */
    private final Map<String, SampleStats> sampleIdToSampleStats = new LinkedHashMap<String, SampleStats>();
    /**
     * Same keys as resourceStats; holds weighted hit counts per AnnotationType for the annotation
     * tables.
     */
    private final Map<String, AnnotationStats> annotationStats = new LinkedHashMap<String, AnnotationStats>();
    /**
     * Compared by reference in getResourceKey and registerAnnotation; stays null until
     * registerMiRBase, and addMirBaseAnnotationsElements skips its section while it is null.
     */
    private ClcObject miRBase;
    /**
     * Species order sets the order of the miRBase rows in the annotation and sample tables.
     */
    private List<String> species;
    /**
     * Stays null until registerOtherSources; getAnnotationRows and the custom section use null as
     * "no custom databases".
     */
    private List<? extends ClcObject> customDatabases;

    /**
     * Reference comparison: hits from the registered miRBase list are split by the species read
     * from the hit sequence, others by the source id. The same key must already exist in
     * resourceStats, annotationStats and each sample's per-resource maps, or the lookups in
     * registerAnnotation return null.
     */
    private String getResourceKey(ClcObject source, BasicSequence sequence) {
        // use species for miRBase
        return source == miRBase ? MirBaseSequenceInterpreter.getSpecies(sequence) : source.getId();
    }

    /**
     * Registers the miRBase resource, one resource per species, and
     * creates statistics for it in the already registered samples.
     * @param miRBase
     * @param species
     */
    @Override
    public void registerMiRBase(SequenceList miRBase, List<String> species) {
        // Both fields are read later by getAnnotationRows and the miRBase annotation section.
        this.miRBase = miRBase;
        this.species = species;
        // count reference sequences for each species
        Map<String, SingleInt> referenceCounts = new LinkedHashMap<String, SingleInt>(species.size());
        for(String spc: species) {
            referenceCounts.put(spc, new SingleInt(0));
        }
        for(Sequence s: miRBase.asListOfSequences()) {
            String spc = MirBaseSequenceInterpreter.getSpecies(s);
            referenceCounts.get(spc).n++;
        }
        // create mirbase into resources stats
        for(String spc: species) {
            // e.g. species "abc" becomes "miRBase (abc)" as the Resources table label.
            String resourceName = MessageFormat.format(SPECIES_FORMAT, spc);
            resourceNames.put(spc, resourceName);
            resourceStats.put(spc, new ResourceStats(resourceName, referenceCounts.get(spc).n));
            annotationStats.put(spc, new AnnotationStats(spc));
            // Only samples registered so far receive counters for this species.
            for(SampleStats ss: sampleIdToSampleStats.values()) {
                ss.registerResource(spc);
            }
        }
    }

    /**
     * Registers all the non-miRBase resources and creates statistics
     * for them in the already registered samples.
     * @param customDatabases
     */
    @Override
    public void registerOtherSources(List<? extends ClcObject> customDatabases) {
        this.customDatabases = customDatabases;
        for(ClcObject o: customDatabases) {
            resourceNames.put(o.getId(), o.getName());
            // Reference count is the number of sequences of any type in the database object, used
            // as the denominator of "% of records found".
            resourceStats.put(o.getId(), new ResourceStats(o.getName(),
                    SequenceTools.getSequenceCount(SequenceType.ALL, o)));
            annotationStats.put(o.getId(), new AnnotationStats(o.getName()));
            for(SampleStats ss: sampleIdToSampleStats.values()) {
                ss.registerResource(o.getId());
            }
        }
    }

    @Override
    public void registerSample(SmallRnaSample sample) {
        // SampleStats reads mismatchesAllowed now, so setParameters must run before this;
        // registering the same id again replaces its statistics.
        sampleIdToSampleStats.put(sample.getId(), new SampleStats(sample, mismatchesAllowed));
    }

    @Override
    public void registerAnnotation(SmallRnaSample sample, int readCount, int weight,
            int hitIndex, int hitCount, ClcObject source, BasicSequence sequence,
            final SmallRnaMatchScorer.Score score, int mismatches) {
        // Resolves the resource key used for all three statistics maps below.
        String key = getResourceKey(source, sequence);
        // Counts distinct record ids, so repeated hits on one reference record count once.
        resourceStats.get(key).registerAnnotation(sequence);
        // Read totals are increased by weight, while the row counting below uses readCount.
        sampleIdToSampleStats.get(sample.getId()).registerReadsAnnotation(
                key,
                source == miRBase,
                weight,
                mismatches,
                hitCount);
        // count each search sequence only once, on its first hit
        if(hitIndex == 0) {
            // Only the first hit (index 0) counts the search sequence as an annotated row and adds
            // its read count to the annotated histogram, so a sequence with several hits is not
            // counted several times.
            sampleIdToSampleStats.get(sample.getId()).registerRowAnnotation(
                    key,
                    source == miRBase,
                    readCount,
                    hitCount);
        }
        // The score and mismatch count pick the annotation type; the weight is added to that type
        // and to every total it is included in.
        annotationStats.get(key).registerAnnotation(AnnotationType.forScoreAndMismatches(score, mismatches), weight);
    }

    @Override
    public void registerUnannotated(SmallRnaSample sample, int count) {
        // Only feeds the unannotated histogram; unannotated totals in the tables are derived as
        // total minus annotated.
        sampleIdToSampleStats.get(sample.getId()).registerUnannotatedRow(count);
    }

    @Override
    public void cleanup() {
    }

    @Override
    public Report createReport() {
        // Wraps the same elements as getReportElements into a report.
        Report result = new SimpleReport(getReportElements(), REPORT_HELP_ID);
        return result;
    }

    /**
     * Sections come out in a fixed order; each add method returns without adding anything when it
     * has no data.
     */
    public List<ReportElement> getReportElements() {

        final ListTarget<ReportElement> target = Targets.listTarget();

        addInputSummaryElements(target);
        addResourceSummaryElements(target);
        addSampleElements(target);
        addMirBaseAnnotationsElements(target);
        // The custom annotation section is only built when at least one custom database was
        // registered.
        if(!Null.isEmpty(customDatabases)) {
            addCustomDatabasesAnnotationsElements(target);
        }

        return target.getList();
    }

    /**
     * Puts the same elements as getReportElements under one composite captioned "Map and
     * Annotate".
     */
    public ReportCompositeElement createReportSection() {
        List<ReportElement> elements = getReportElements();
        ReportCompositeElement mapAndAnnotateSection = new ReportCompositeElement();
        mapAndAnnotateSection.setCaption(SECTION_TITLE);

        for (ReportElement element : elements) {
            mapAndAnnotateSection.addReportElement(element);
        }

        return mapAndAnnotateSection;
    }

    /* SUMMARY */
    public static int getSummaryTypeColumn(boolean singleton) {
        // For one sample column 0 is the sequence type; with several samples column 0 holds the
        // sample name and every index moves one to the right, e.g. the annotated percentage is
        // column 3 for one sample and 4 for several.
        return 0 + (singleton ? 0 : 1);
    }

    public static int getSummaryTotalCountColumn(boolean singleton) {
        return 1 + (singleton ? 0 : 1);
    }

    public static int getSummaryAnnotatedCountColumn(boolean singleton) {
        return 2 + (singleton ? 0 : 1);
    }

    public static int getSummaryAnnotatedFracColumn(boolean singleton) {
        return 3 + (singleton ? 0 : 1);
    }

    public static int getSummaryAmbAnnotatedCountColumn(boolean singleton) {
        return 4 + (singleton ? 0 : 1);
    }

    public static int getSummaryAmbAnnotatedFracColumn(boolean singleton) {
        return 5 + (singleton ? 0 : 1);
    }

    /**
     * Builds a two-row block per sample: unique search sequences, then reads, each with total,
     * annotated and ambiguously annotated counts and percentages.
     */
    private void addInputSummaryElements(Target<ReportElement> elements) {
        if(sampleIdToSampleStats.isEmpty()) {
            return;
        }
        List<SampleStats> sampleStats = new ArrayList<SampleStats>(sampleIdToSampleStats.values());
        // A single sample gets the table without the "Sample" column.
        boolean singleton = 1 == sampleStats.size();

        final String[] columnNames = singleton
                ? SUMMARY_COLUMN_NAMES_SINGLE_SAMPLE
                : SUMMARY_COLUMN_NAMES_MULTIPLE_SAMPLES;

        final int typeColumnIndex = getSummaryTypeColumn(singleton);
        final int totalColumnIndex = getSummaryTotalCountColumn(singleton);
        final int annotatedColumnIndex = getSummaryAnnotatedCountColumn(singleton);
        final int annotatedFracColumnIndex = getSummaryAnnotatedFracColumn(singleton) ;
        final int ambAnnColumnIndex = getSummaryAmbAnnotatedCountColumn(singleton);
        final int ambAnnFracColumnIndex = getSummaryAmbAnnotatedFracColumn(singleton);

        // Sample i fills rows 2i and 2i+1, e.g. the third sample (index 2) fills rows 4 and 5.
        final int rowsPerSample = 2;
        String[][] rows = new String[rowsPerSample * sampleIdToSampleStats.size()][columnNames.length];

        for(int sampleIndex = 0; sampleIndex < sampleStats.size(); ++sampleIndex) {
            SampleStats sampleStat = sampleStats.get(sampleIndex);
            int smallRnaRowIndex = rowsPerSample * sampleIndex;

            // The sample name is written only on the first row of the pair; the reads row leaves
            // that cell empty.
            if(!singleton) {
                rows[smallRnaRowIndex][0] = sampleStat.sampleName;
            }
            rows[smallRnaRowIndex][typeColumnIndex] = SUMMARY_TYPE_SMALL_RNAS;

            // Total rows come from the sample's row count, not from registered hits, so the
            // unannotated part is whatever was not registered as annotated.
            int smallRnaCount = sampleStat.rowCount;
            rows[smallRnaRowIndex][totalColumnIndex] = integerFormat.format(smallRnaCount);
            rows[smallRnaRowIndex][annotatedColumnIndex] = integerFormat.format(sampleStat.annotatedRowCount);
            // formatPercentage yields "0.00" when the total is zero, e.g. 0 annotated of 0 rows.
            rows[smallRnaRowIndex][annotatedFracColumnIndex] = formatPercentage(sampleStat.annotatedRowCount, smallRnaCount);
            rows[smallRnaRowIndex][ambAnnColumnIndex] = integerFormat.format(sampleStat.ambiguouslyAnnotatedRowCount);
            rows[smallRnaRowIndex][ambAnnFracColumnIndex] = formatPercentage(sampleStat.ambiguouslyAnnotatedRowCount, smallRnaCount);

            int readRowIndex = smallRnaRowIndex + 1;
            // The reads row uses the read counts accumulated through weights in
            // registerReadsAnnotation.
            rows[readRowIndex][typeColumnIndex] = SUMMARY_TYPE_READS;

            int readCount = sampleStat.readCount;
            rows[readRowIndex][totalColumnIndex] = integerFormat.format(readCount);
            rows[readRowIndex][annotatedColumnIndex] = integerFormat.format(sampleStat.annotatedReadCount);
            rows[readRowIndex][annotatedFracColumnIndex] = formatPercentage(sampleStat.annotatedReadCount, readCount);
            rows[readRowIndex][ambAnnColumnIndex] = integerFormat.format(sampleStat.ambiguouslyAnnotatedReadCount);
            rows[readRowIndex][ambAnnFracColumnIndex] = formatPercentage(sampleStat.ambiguouslyAnnotatedReadCount, readCount);
        }

        ReportCompositeElement result = new ReportCompositeElement();
        result.setCaption(SUMMARY_TITLE);
        ReportTableElement tableElement = createTableElement(SUMMARY_TABLE_TAG, columnNames, rows, true);
        // Explanatory text is placed before the table inside the summary section.
        result.addReportElement(new ReportTextElement("When annotating with miRBase, a record corresponds to a precursor miRNA that may produce up to two mature miRNA sequences. Reads that map outside the mature region(s) of the precursor will not count towards the expression of the mature miRNA."));
        result.addReportElement(tableElement);

        elements.put(result);
    }

    /* RESOURCES SUMMARY */


    private void addResourceSummaryElements(Target<ReportElement> elements) {
        // No Resources section when neither miRBase species nor custom databases were registered.
        if(resourceStats.isEmpty()) {
            return;
        }

        // One row per resource in registration order, with miRBase species before custom databases
        // when registerMiRBase was called first.
        String[][] rows = new String[resourceStats.size()][];
        int row = 0;
        for(ResourceStats stats: resourceStats.values()) {
            rows[row] = stats.createRow(integerFormat, twoDecimalFormat);
            ++row;
        }

        ReportCompositeElement result = new ReportCompositeElement();
        result.setCaption(RESOURCES_TITLE);
        result.addReportElement(createTableElement(DONT_CARE_TABLE_TAG, RESOURCES_COL_NAMES, rows, true));

        elements.put(result);
    }


    /* SAMPLES */

    private void addSampleElements(Target<ReportElement> elements) {
        // No sample sections when no sample was registered.
        if(sampleIdToSampleStats.isEmpty()) {
            return;
        }
        // One sample puts its tables directly into the target; several samples each get a
        // captioned sub-section inside a "Samples" composite, reached through an anonymous Target
        // that forwards into that sub-section.
        if(sampleIdToSampleStats.size() == 1) {
            SampleStats stats = sampleIdToSampleStats.values().iterator().next();
            addSampleElements(stats, elements);
        } else {
            ReportCompositeElement samples = new ReportCompositeElement();
            samples.setCaption(SAMPLES_TITLE);
            for(final SampleStats stats: sampleIdToSampleStats.values()) {
                final ReportCompositeElement sample = new ReportCompositeElement();
                samples.addReportElement(sample);
                sample.setCaption(MessageFormat.format(SAMPLES_SUB_TITLE, stats.getName()));
                addSampleElements(stats, new Target<ReportElement>() {

                    @Override
                    public void put(ReportElement t) {
                        sample.addReportElement(t);
                    }
                });
            }
            elements.put(samples);
        }
    }

    /**
     * Per sample: unique search sequences table, reads table, then the count proportion
     * histograms.
     */
    private void addSampleElements(SampleStats stats, Target<ReportElement> elements) {
        addSampleRowsElements(stats, SAMPLE_ROWS_TITLE, elements);
        addSampleReadsElements(stats, SAMPLE_READS_TITLE, elements);
        addSampleCountProportionsElements(stats, elements);
    }

    /**
     * The caption pattern is formatted with the sample name; the titles passed in carry no {0}, so
     * they appear unchanged.
     */
    private void addSampleReadsElements(SampleStats stats, String captionFormat, Target<ReportElement> elements) {
        ReportCompositeElement result = new ReportCompositeElement();
        result.setCaption(MessageFormat.format(captionFormat, stats.getName()));
        // Column count depends on mismatchesRecorded and must equal the length of each built row,
        // which createTableElement checks on the first row.
        String[] columnNames = stats.createReadsTableColumns();
        String[][] rows = stats.createReadsTableRows(integerFormat, twoDecimalFormat);
        result.addReportElement(createTableElement(DONT_CARE_TABLE_TAG, columnNames, rows, false));

        elements.put(result);
    }

    private void addSampleRowsElements(SampleStats stats, String captionFormat, Target<ReportElement> elements) {
        ReportCompositeElement result = new ReportCompositeElement();
        result.setCaption(MessageFormat.format(captionFormat, stats.getName()));
        String[][] rows = stats.createRowsTableRows(integerFormat, twoDecimalFormat);
        result.addReportElement(createTableElement(DONT_CARE_TABLE_TAG,
                SAMPLE_ROWS_COL_NAMES,
                rows,
                false));

        elements.put(result);
    }

    private void addSampleCountProportionsElements(SampleStats stats, Target<ReportElement> elements) {
        // Empty when the sample has neither annotated nor unannotated rows, in which case no
        // proportions section is added.
        DataSeries[] series = stats.getCountsSeries();
        if(0 < series.length) {
            ReportCompositeElement result = new ReportCompositeElement();
            result.setCaption(MessageFormat.format(SAMPLE_PROPORTIONS_TITLE, stats.getName()));
            // Plot
            result.addReportElement(new ReportGraphicsElement(createHistogramPlot(
                MessageFormat.format(SAMPLE_COUNT_PROPORTIONS_HISTOGRAM_NAME, stats.getName()),
                "Count proportions", applicationContext, series)));
            // Text description
            result.addReportElement(new ReportTextElement(SAMPLE_PROPORTIONS_DESCRIPTION));
            // Zoomed plot, if the default cutoff [at 0.25] is sensible
            double yCutoff = CountHistogramZoomTools.getGoodZoom(series, 0.25, series[0].getLength() / 2);
            // NaN from getGoodZoom means no zoomed plot or its description is added.
            if(!Double.isNaN(yCutoff)) {
                FunctionPlot plot = createHistogramPlot(
                        MessageFormat.format(SAMPLE_ZOOMED_COUNT_PROPORTIONS_HISTOGRAM_NAME, stats.getName()),
                        "Count proportions, zoomed", applicationContext, series);
                // The zoomed y range is built from 1.25 times the cutoff, e.g. a cutoff of 0.08
                // asks for a zero-based range up to about 0.1, so bars taller than that extend
                // past the plot.
                AxisRange yRange = AxisRange.createNiceBoundaryZeroStartNonEmptyRange(1.25 * yCutoff);
                plot.setAxisPropertiesY(
                        PlotAxisProperties.begin().
                        preferredRange(yRange)
                        .finish()
                        );
                result.addReportElement(new ReportGraphicsElement(plot));
                // Text
                result.addReportElement(new ReportTextElement(SAMPLE_ZOOMED_PROPORTIONS_DESCRIPTION));
            }

            elements.put(result);
        }
    }

    /**
     * Builds a histogram plot from the given series; the edits sit inside a no-undo block that is
     * closed before returning, and a history entry records its creation.
     */
    private FunctionPlot createHistogramPlot(String name, String title,
            ApplicationContext context, DataSeries... data) {
        FunctionPlot plot = new FunctionPlotImpl(title);
        plot.startNoUndoBlock();
        plot.setName(name);
        plot.setHistogram(true);
        for(DataSeries ds: data) {
            plot.addData(ds);
        }
        HistoryEntry entry = new HistoryEntry(title + " plot created", context);
        plot.addHistory(entry);
        plot.endNoUndoBlock();
        return plot;
    }


    /* ANNOTATION */

    private void addMirBaseAnnotationsElements(Target<ReportElement> elements) {
        // miRBase is null when registerMiRBase was never called, and species is only set together
        // with it.
        if(miRBase == null) {
            // miRBase was never registered
            return;
        }

        // Same type set as the column names, so each row has 1 + 5 cells like
        // ANNOTATIONS_MIRBASE_COL_NAMES.
        Set<AnnotationType> types = AnnotationType.getMirBaseTypes();
        // The preallocated inner arrays are replaced by the arrays returned from createRow.
        String[][] rows = new String[species.size()][ANNOTATIONS_MIRBASE_COL_NAMES.length];
        int row = 0;
        for(String spc: species) {
            // Present for every species because registerMiRBase put an entry for each one.
            AnnotationStats stats = annotationStats.get(spc);
            rows[row] = stats.createRow(types, integerFormat);
            ++row;
        }
        ReportCompositeElement result = new ReportCompositeElement();
        result.setCaption(ANNOTATIONS_MIRBASE_TITLE);
        result.addReportElement(createTableElement(DONT_CARE_TABLE_TAG,
                ANNOTATIONS_MIRBASE_COL_NAMES,
                rows,
                true));

        elements.put(result);
    }

    private void addCustomDatabasesAnnotationsElements(Target<ReportElement> elements) {
        // Also guarded by the caller's emptiness check; this covers direct null.
        if(customDatabases == null) {
            // no custom databases were registered
            return;
        }

        Set<AnnotationType> types = AnnotationType.getOtherTypes();
        // One row per custom database in registration order; each row has "Resource" plus the
        // three non-miRBase type counts.
        String[][] rows = new String[customDatabases.size()][ANNOTATIONS_CUSTOM_DATABASES_COL_NAMES.length];
        int row = 0;
        for(ClcObject o:customDatabases) {
            AnnotationStats stats = annotationStats.get(o.getId());
            rows[row] = stats.createRow(types, integerFormat);
            ++row;
        }
        ReportCompositeElement result = new ReportCompositeElement();
        result.setCaption(ANNOTATIONS_CUSTOM_DATABASES_TITLE);
        result.addReportElement(createTableElement(DONT_CARE_TABLE_TAG,
                ANNOTATIONS_CUSTOM_DATABASES_COL_NAMES,
                rows,
                true));

        elements.put(result);
    }

    /* UTILITIES */

    private static enum AnnotationResourceType {

        /**
         * Labels of the per-sample table rows; patterns containing {0} are filled with the row key
         * or, for custom databases, the database name.
         */
        ANNOTATED("Annotated"),
        MIRBASE("- with miRBase"),
        MIRBASE_SINGLE_SPECIES("- with miRBase ({0})"),
        /**
         * Indented label for species sub rows listed under the "- with miRBase" row.
         */
        SPECIES("      - {0}"),
        CUSTOM_DATABASE("- with {0}"),
        UNANNOTATED("Unannotated"),
        TOTAL("Total");

        public final String pattern;

        private AnnotationResourceType(String pattern) {
            this.pattern = pattern;
        }
    }

    /**
     * A row of the per-sample reads and unique search sequences tables.
     * The label is the pattern of the type formatted with the key.
     */
    static abstract class AnnotationRow {

        /**
         * Annotated reads by any resource, with the mismatch distribution of all annotated reads.
         */
        static final AnnotationRow ANNOTATED = new AnnotationRow(
                AnnotationResourceType.ANNOTATED, null) {

            @Override
            String[] createReadRow(SampleStats stats, NumberFormat nf, NumberFormat pf) {
                return createRow(this,
                        stats.annotatedReadCount,
                        stats.readCount,
                        nf,
                        pf,
                        stats.mismatchDistAll);
            }

            @Override
            String[] createRowRow(SampleStats stats, NumberFormat nf, NumberFormat pf) {
                return createRow(this,
                        stats.annotatedRowCount,
                        stats.rowCount,
                        nf,
                        pf);
            }
        };

        /**
         * Reads annotated by miRBase, used as a parent row when several species are shown under
         * it.
         */
        static final AnnotationRow MIRBASE = new AnnotationRow(
                AnnotationResourceType.MIRBASE, null) {

            @Override
            String[] createReadRow(SampleStats stats, NumberFormat nf, NumberFormat pf) {
                return createRow(this,
                        stats.annotatedByMirBaseReadCount,
                        stats.readCount,
                        nf,
                        pf,
                        stats.mismatchDistMirBase);
            }

            @Override
            String[] createRowRow(SampleStats stats, NumberFormat nf, NumberFormat pf) {
                return createRow(this,
                        stats.annotatedByMirBaseRowCount,
                        stats.rowCount,
                        nf,
                        pf);
            }
        };

        /**
         * Derived by subtraction, e.g. 1000 reads with 700 annotated gives 300 and 30.00%; passing
         * only the mismatch count leaves its mismatch cells empty.
         */
        static final AnnotationRow UNANNOTATED = new AnnotationRow(
                AnnotationResourceType.UNANNOTATED, null) {

            @Override
            String[] createReadRow(SampleStats stats, NumberFormat nf, NumberFormat pf) {
                return createRow(this,
                        stats.readCount - stats.annotatedReadCount,
                        stats.readCount,
                        nf,
                        pf,
                        stats.mismatchesRecorded);
            }

            @Override
            String[] createRowRow(SampleStats stats, NumberFormat nf, NumberFormat pf) {
                return createRow(this,
                        stats.rowCount - stats.annotatedRowCount,
                        stats.rowCount,
                        nf,
                        pf);
            }
        };

        /**
         * Always 100% of itself (or 0% when the count is zero); mismatch cells are left empty like
         * the unannotated row.
         */
        static final AnnotationRow TOTAL = new AnnotationRow(
                AnnotationResourceType.TOTAL, null) {

            @Override
            String[] createReadRow(SampleStats stats, NumberFormat nf, NumberFormat pf) {
                return createRow(this,
                        stats.readCount,
                        stats.readCount,
                        nf,
                        pf,
                        stats.mismatchesRecorded);
            }

            @Override
            String[] createRowRow(SampleStats stats, NumberFormat nf, NumberFormat pf) {
                return createRow(this,
                        stats.rowCount,
                        stats.rowCount,
                        nf,
                        pf);
            }
        };

        /**
         * Row for a miRBase species shown at top level; the percentage is relative to all reads or
         * rows of the sample.
         */
        static AnnotationRow createSingleSpeciesRow(final String spc) {
            return new AnnotationRow(AnnotationResourceType.MIRBASE_SINGLE_SPECIES, spc) {

                @Override
                String[] createReadRow(SampleStats stats, NumberFormat nf, NumberFormat pf) {
                    int readCount = stats.readCountPerResource.get(spc).n;
                    int[] mismatchDist = stats.mismatchDistPerResource.get(spc);
                    return createRow(this,
                            readCount,
                            stats.readCount,
                            nf,
                            pf,
                            mismatchDist);
                }

                @Override
                String[] createRowRow(SampleStats stats, NumberFormat nf, NumberFormat pf) {
                    int rowCount = stats.rowCountPerResource.get(spc).n;
                    return createRow(this,
                            rowCount,
                            stats.rowCount,
                            nf,
                            pf);
                }
            };
        }

        /**
         * Sub row under MIRBASE; the percentage is relative to miRBase-annotated counts, e.g. 200
         * of 800 miRBase reads gives 25.00%.
         */
        static AnnotationRow createSpeciesRow(final String spc) {
            return new AnnotationRow(AnnotationResourceType.SPECIES, spc) {

                @Override
                String[] createReadRow(SampleStats stats, NumberFormat nf, NumberFormat pf) {
                    return createRow(this,
                            stats.readCountPerResource.get(spc).n,
                            stats.annotatedByMirBaseReadCount,
                            nf,
                            pf,
                            stats.mismatchDistPerResource.get(spc));
                }

                @Override
                String[] createRowRow(SampleStats stats, NumberFormat nf, NumberFormat pf) {
                    return createRow(this,
                            stats.rowCountPerResource.get(spc).n,
                            stats.annotatedByMirBaseRowCount,
                            nf,
                            pf);
                }
            };
        }

        /**
         * Key is the id, so lookups and equality use the id, while toString shows the database
         * name as the label.
         */
        static AnnotationRow createCustomDatabaseRow(final ClcObject source) {
            final String id = source.getId();
            final String name = source.getName();
            return new AnnotationRow(AnnotationResourceType.CUSTOM_DATABASE, id) {

                @Override
                String[] createReadRow(SampleStats stats, NumberFormat nf, NumberFormat pf) {
                    return createRow(this,
                            stats.readCountPerResource.get(id).n,
                            stats.readCount,
                            nf,
                            pf,
                            stats.mismatchDistPerResource.get(id));
                }

                @Override
                String[] createRowRow(SampleStats stats, NumberFormat nf, NumberFormat pf) {
                    return createRow(this,
                            stats.rowCountPerResource.get(id).n,
                            stats.rowCount,
                            nf,
                            pf);
                }

                @Override
                public String toString() {
                    return MessageFormat.format(type.pattern, name);
                }
            };
        }

        /**
         * Selects the label pattern; equality compares type and key.
         */
        final AnnotationResourceType type;
        /**
         * Resource key of the row, or null for the fixed rows.
         */
        final String key;

        private AnnotationRow(AnnotationResourceType type, String key) {
            this.type = type;
            this.key = key;
        }

        /**
         * Builds the reads table row for this annotation row, with mismatch columns when the
         * sample records them.
         */
        abstract String[] createReadRow(final SampleStats stats,
                final NumberFormat nf,
                final NumberFormat pf);

        /**
         * Builds the unique search sequences table row, always with the three base columns only.
         */
        abstract String[] createRowRow(final SampleStats stats,
                final NumberFormat nf,
                final NumberFormat pf);

        /**
         * No mismatch columns: the row has exactly three cells.
         */
        static String[] createRow(
                final AnnotationRow row,
                final int n,
                final int total,
                final NumberFormat nf,
                final NumberFormat pf) {
            return createRow(
                    row,
                    n,
                    total,
                    nf,
                    pf,
                    0,
                    null);
        }

        /**
         * Adds one count and one percentage column per entry of the distribution; passing null
         * here fails on its length.
         */
        static String[] createRow(
                final AnnotationRow row,
                final int n,
                final int total,
                final NumberFormat nf,
                final NumberFormat pf,
                final int[] mismatchDist
                ) {
            return createRow(
                    row,
                    n,
                    total,
                    nf,
                    pf,
                    mismatchDist.length,
                    mismatchDist);
        }

        /**
         * Adds the mismatch columns but leaves them empty, keeping the row as wide as the header.
         */
        static String[] createRow(
                final AnnotationRow row,
                final int n,
                final int total,
                final NumberFormat nf,
                final NumberFormat pf,
                final int mismatchCount
                ) {
            return createRow(
                    row,
                    n,
                    total,
                    nf,
                    pf,
                    mismatchCount,
                    null);
        }

        /**
         * Cells are label, count, percentage of total, then one count/percentage pair per mismatch
         * count. E.g. mismatchCount 3 gives 3 + 3 * 2 = 9 cells, and i = 1 fills cells 5 and 6.
         * Mismatch percentages are relative to the row's own count n, e.g. 50 one-mismatch reads
         * in a row of 200 gives 25.00.
         */
        private static String[] createRow(
                final AnnotationRow row,
                final int n,
                final int total,
                final NumberFormat nf,
                final NumberFormat pf,
                final int mismatchCount,
                final int[] mismatchDist
        ) {
            final int preMismatchCountColumns = 3;
            final int columnPerMismatchCount = 2;
            String[] result = new String[preMismatchCountColumns + mismatchCount * columnPerMismatchCount];
            // Label comes from toString, which custom database rows override to show the name.
            result[0] = row.toString();
            result[1] = nf.format(n);
            result[2] = pf.format(getPercentage(n, total));
            for(int i = 0; i < mismatchCount; ++i) {
                final int mismatchCountColumnIndex = columnPerMismatchCount * i + preMismatchCountColumns;
                final int mismatchPercentageColumnIndex = columnPerMismatchCount * i + preMismatchCountColumns + 1;
                if(mismatchDist == null) {
                    // no mismatch distribution for this row, leave the cells empty
                    result[mismatchCountColumnIndex] = "";
                    result[mismatchPercentageColumnIndex] = "";
                } else {
                    result[mismatchCountColumnIndex] = nf.format(mismatchDist[i]);
                    result[mismatchPercentageColumnIndex] = pf.format(getPercentage(mismatchDist[i], n));
                }
            }
            return result;
        }

        /**
         * Patterns without {0} come back unchanged, so the fixed rows with a null key show their
         * plain label.
         */
        @Override
        public String toString() {
            return MessageFormat.format(type.pattern, key);
        }

        /**
         * Two rows are equal when they share a type and an equal (or both null) key, matching
         * hashCode below.
         */
        @Override
        public boolean equals(Object obj) {
            if(obj == this) {
                return true;
            }
            if(!(obj instanceof AnnotationRow)) {
                return false;
            }
            AnnotationRow other = (AnnotationRow) obj;
            return type == other.type
                    && (key == null ? other.key == null : key.equals(other.key));
        }

        @Override
        public int hashCode() {
            return type.hashCode() + (key == null ? 0 : key.hashCode());
        }
    }

    /**
     * Row order is Annotated, miRBase rows, custom database rows, Unannotated, Total. E.g. species
     * [a, b] with one custom database X gives Annotated, - with miRBase, two indented species
     * rows, - with X, Unannotated, Total; species [a] with no custom databases gives Annotated, -
     * with miRBase (a), Unannotated, Total.
     */
    private static List<AnnotationRow> getAnnotationRows(List<String> species, final List<? extends ClcObject> customDatabases) {
        List<AnnotationRow> result = new ArrayList<AnnotationRow>();
        result.add(AnnotationRow.ANNOTATED);
        if(species != null) {
            // the miRBase row with per-species sub rows is only used for
            // several species together with custom databases
            if(species.size() != 1 && customDatabases != null) {
                result.add(AnnotationRow.MIRBASE);
                for(String spc: species) {
                    result.add(AnnotationRow.createSpeciesRow(spc));
                }
            } else {
                for(String spc: species) {
                    result.add(AnnotationRow.createSingleSpeciesRow(spc));
                }
            }
        }
        // Null customDatabases means registerOtherSources was not called; an empty list adds no
        // rows.
        if(customDatabases != null) {
            for(ClcObject o: customDatabases) {
                result.add(AnnotationRow.createCustomDatabaseRow(o));
            }
        }
        result.add(AnnotationRow.UNANNOTATED);
        result.add(AnnotationRow.TOTAL);
        return result;
    }

    /**
     * Only the first row is compared with the header width; a mismatch throws
     * IllegalArgumentException, and a table with no rows passes.
     */
    private ReportTableElement createTableElement(String tag, String[] columnNames, String[][] rows, boolean fixedLeftCol) {
        if(0 < rows.length && columnNames.length !=  rows[0].length) {
            throw new IllegalArgumentException("Invalid table dimensions " + columnNames.length + "!=" + rows[0].length);
        }
        return new ReportTableElement(
                new ClcReportTableModel(
                    columnNames,
                    rows),
                CombineReportUtils.tagAsTableCaption(tag),
                fixedLeftCol);
    }

    /**
     * Zero count returns 0 before dividing, e.g. 0 of 0 is 0; 3 of 8 gives 37.5.
     */
    private static final double getPercentage(long n, long total) {
        return n == 0 ? 0 : (double) (100 * n) / total;
    }

    /**
     * Zero total gives "0.00"; e.g. 7 of 20 gives "35.00".
     */
    private String formatPercentage(int count, int total) {
        return twoDecimalFormat.format(total == 0 ? 0 : 100d * count / total);
    }

    /**
     * Per-resource count of distinct reference records that received any hit, against the
     * resource's total record count.
     */
    private static final class ResourceStats {
        private final String name;
        private final long referenceCount;
        private final Set<String> hits;

        ResourceStats(String name, long referenceCount) {
            this.name = name;
            this.referenceCount = referenceCount;
            this.hits = new HashSet<String>();
        }

        void registerAnnotation(BasicSequence bs) {
            // A set of ids, so each record counts once however many hits it gets.
            hits.add(bs.getId());
        }

        /**
         * e.g. 40 distinct hits in a resource of 160 records gives 40, 160 and "25.00".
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
     * Non-static inner class: building table rows reads the builder's species and customDatabases
     * at report time.
     */
    private final class SampleStats {
        private final String sampleName;
        private final int rowCount;
        private final int readCount;
        /**
         * Number of mismatch slots, e.g. 2 allowed mismatches gives 3 slots (0, 1 and 2); 0
         * allowed gives 0 slots and turns off all mismatch tracking.
         */
        private final int mismatchesRecorded;
        /**
         * Reads added per resource key; keys exist only for resources registered after this
         * sample.
         */
        private final Map<String, SingleInt> readCountPerResource;
        /**
         * Annotated search sequences per resource key, counted on first hits only.
         */
        private final Map<String, SingleInt> rowCountPerResource;
        /**
         * Frequency of read counts over annotated search sequences, used for the annotated
         * histogram.
         */
        private final FrequencyDistribution annotatedRowCounts;
        /**
         * Frequency of read counts over unannotated search sequences, used for the unannotated
         * histogram.
         */
        private final FrequencyDistribution unannotatedRowCounts;
        // includes the perfect matches as zero mismatches
        private final int[] mismatchDistAll;
        /**
         * Reads annotated by miRBase per mismatch count, used by the MIRBASE row.
         */
        private final int[] mismatchDistMirBase;
        // per resource key
        private final Map<String, int[]> mismatchDistPerResource;

        // read and row counts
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
            // + 1 for the 0 mismatch counts
            this.mismatchesRecorded = mismatchesAllowed == 0 ? 0 : mismatchesAllowed + 1;
            this.readCountPerResource = new LinkedHashMap<String, SingleInt>();
            this.rowCountPerResource = new LinkedHashMap<String, SingleInt>();
            this.annotatedRowCounts = new FrequencyDistribution();
            this.unannotatedRowCounts = new FrequencyDistribution();
            this.mismatchDistAll = new int[mismatchesRecorded];
            this.mismatchDistMirBase = new int[mismatchesRecorded];
            this.mismatchDistPerResource = new LinkedHashMap<String, int[]>();
        }

        /**
         * Adds zeroed read, row and mismatch counters for one resource key.
         */
        void registerResource(String key) {
            readCountPerResource.put(key, new SingleInt(0));
            rowCountPerResource.put(key, new SingleInt(0));
            mismatchDistPerResource.put(key, new int[mismatchesRecorded]);
        }

        /**
         * Called once per search sequence (first hit); more than one hit marks it as ambiguously
         * annotated.
         */
        void registerRowAnnotation(String key, boolean isMirBase, int readCount, final int hitCount) {
            rowCountPerResource.get(key).n++;
            annotatedRowCounts.add(readCount);
            if(isMirBase) {
                annotatedByMirBaseRowCount++;
            }
            if(hitCount > 1) {
                ambiguouslyAnnotatedRowCount++;
            }
            annotatedRowCount++;
        }

        /**
         * Only the histogram sees unannotated rows; counts are derived from rowCount.
         */
        void registerUnannotatedRow(int readCount) {
            unannotatedRowCounts.add(readCount);
        }

        /**
         * readCount here is the hit weight passed by registerAnnotation; mismatches indexes the
         * distributions and must be below mismatchesRecorded.
         */
        void registerReadsAnnotation(String key, boolean isMirBase, int readCount, int mismatches, final int hitCount) {
            readCountPerResource.get(key).n += readCount;
            if(isMirBase) {
                annotatedByMirBaseReadCount += readCount;
            }
            annotatedReadCount += readCount;
            if(hitCount > 1) {
                ambiguouslyAnnotatedReadCount += readCount;
            }
            // Distributions exist only when mismatches are recorded, otherwise their arrays are
            // empty.
            if(0 < mismatchesRecorded) {
                mismatchDistPerResource.get(key)[mismatches] += readCount;
                if(isMirBase) {
                    mismatchDistMirBase[mismatches] += readCount;
                }
                mismatchDistAll[mismatches] += readCount;
            }
        }


        String getName() {
            return sampleName;
        }

        /**
         * e.g. 3 recorded slots give Annotation, Count, % of total, Perfect matches, % of total, 1
         * mismatch, % of total, 2 mismatches, % of total, nine columns, matching createRow with a
         * three-entry distribution. mismatchesRecorded is either 0 or at least 2, so the fixed
         * writes to indexes 2 and 3 fit.
         */
        String[] createReadsTableColumns() {
            if(mismatchesRecorded == 0) {
                return SAMPLE_READS_COL_NAMES;
            }
            String[] mismatchesColNames = new String[2 * mismatchesRecorded];
            // first two columns for perfect matches, 2*i columns for i mismatches
            mismatchesColNames[0] = "Perfect matches";
            mismatchesColNames[1] = PERCENTAGE_COLUMN_NAME;
            mismatchesColNames[2] = "1 mismatch";
            mismatchesColNames[3] = PERCENTAGE_COLUMN_NAME;
            for(int i = 2; i < mismatchesRecorded; ++i) {
                mismatchesColNames[2 * i] = i + " mismatches";
                mismatchesColNames[2 * i + 1] = PERCENTAGE_COLUMN_NAME;
            }
            return ArrayTools.concatenate(String.class, new String[][] {
                SAMPLE_READS_COL_NAMES,
                mismatchesColNames});
        }

        /**
         * Each AnnotationRow builds its own reads cells for this sample.
         */
        String[][] createReadsTableRows(final NumberFormat nf, final NumberFormat pf) {
            return createTableRows(new Function<AnnotationRow, String[]>() {

                @Override
                public String[] apply(AnnotationRow row) {
                    return row.createReadRow(SampleStats.this, nf, pf);
                }
            });
        }

        /**
         * Each AnnotationRow builds its own unique search sequence cells for this sample.
         */
        String[][] createRowsTableRows(final NumberFormat nf, final NumberFormat pf) {
            return createTableRows(new Function<AnnotationRow, String[]>() {

                @Override
                public String[] apply(AnnotationRow row) {
                    return row.createRowRow(SampleStats.this, nf, pf);
                }
            });
        }

        /**
         * The row list is rebuilt on every call from the builder's current resources, so the
         * layout matches what is registered when the report is made.
         */
        String[][] createTableRows(Function<AnnotationRow, String[]> rowToValue) {
            List<AnnotationRow> rows =
                    DefaultSmallRnaAnnotationReportBuilder.getAnnotationRows(
                        species, DefaultSmallRnaAnnotationReportBuilder.this.customDatabases
                    );
            String[][] result = new String[rows.size()][];
            for(int i = 0; i < result.length; ++i) {
                final AnnotationRow row = rows.get(i);
                result[i] = rowToValue.apply(row);
            }
            return result;
        }

        /**
         * Unannotated rows are derived as the sample's row count minus those counted as annotated.
         */
        DataSeries[] getCountsSeries() {
            return getCountsSeries(
                    annotatedRowCounts,
                    annotatedRowCount,
                    unannotatedRowCounts,
                    rowCount - annotatedRowCount
            );
        }

        private DataSeries[] getCountsSeries(FrequencyDistribution annotatedRowCounts, long annotatedRowCount,
                FrequencyDistribution unannotatedRowCounts, long unannotatedRowCount) {
            // With both groups present the bins share one min and max so the two 50-bin series
            // line up bar by bar.
            if(0 < annotatedRowCount && 0 < unannotatedRowCount) {
                long min = Math.min(annotatedRowCounts.getMin().longValue(), unannotatedRowCounts.getMin().longValue());
                long max = Math.max(annotatedRowCounts.getMax().longValue(), unannotatedRowCounts.getMax().longValue());

                return new DataSeries[] {
                    DataSeriesTools.getHistogramDataSeriesFor(annotatedRowCounts, min, max, 50,
                        getDivideValuator(annotatedRowCount),
                        "Annotated", "Count", "Proportion of small RNAs with count"),
                    DataSeriesTools.getHistogramDataSeriesFor(unannotatedRowCounts, min, max, 50,
                        getDivideValuator(unannotatedRowCount),
                        "Unannotated", "Count", "Proportion of small RNAs with count")
                };
            } else if(0 < annotatedRowCount) {
                // With only one group present its own range sets the bins.
                return new DataSeries[] {
                    DataSeriesTools.getHistogramDataSeriesFor(annotatedRowCounts, 50,
                        getDivideValuator(annotatedRowCount),
                        "Annotated", "Count", "Proportion of small RNAs with count")
                };
            } else if(0 < unannotatedRowCount) {
                return new DataSeries[] {
                    DataSeriesTools.getHistogramDataSeriesFor(unannotatedRowCounts, 50,
                        getDivideValuator(unannotatedRowCount),
                        "Unannotated", "Count", "Proportion of small RNAs with count")
                };
            } else {
                // No rows at all gives no series, which skips the histogram section.
                return new DataSeries[0];
            }
        }

        /**
         * Turns a bin count into a proportion of the group, e.g. 30 rows in a bin of a group of
         * 600 gives 0.05.
         */
        private DataSeriesTools.Valuator getDivideValuator(final long divisor) {
            return (element, count) -> ((double) count) / divisor;
        }
    }

    /**
     * Copy of the given array so shared constants cannot be changed through the returned value.
     */
    private static String[] copyToMakeFindBugsHappy(String[] s) {
        return Arrays.copyOf(s, s.length);
    }



    /**
     * A hit's type plus every type in includedIn is counted, so the totals accumulate
     * automatically. E.g. a MATURE_EXACT hit of weight 5 adds 5 to MATURE_EXACT, MIR_TOTAL and
     * MATURE.
     */
    private static enum AnnotationType {

        /* MIRBASE SPECIFIC (and the totals) */
        MIR_TOTAL("Total", true),
        NON_MATURE("Outside mature regions", true, MIR_TOTAL),
        MATURE("Mature total", true),
        MATURE_EXACT("Mature exact matches", true, MIR_TOTAL, MATURE),
        MATURE_VAR("Mature non-exact matches", true, MIR_TOTAL, MATURE),

        /* NON-MIRBASE */
        OTHER_TOTAL("Total", false),
        OTHER_EXACT("Exact matches", false, OTHER_TOTAL),
        OTHER_VAR("Non-exact matches", false, OTHER_TOTAL);

        /**
         * Maps a type to its display name for building column headers.
         */
        public static final Mapper<AnnotationType, String> NAME_MAPPER = new Mapper<AnnotationType, String>() {

            @Override
            public String getMappingOf(AnnotationType source) {
                return source.name;
            }
        };

        final String name;

        final AnnotationType[] includedIn;

        final boolean isMirBase;

        private AnnotationType(String name, boolean isMirBase, AnnotationType... includedIn) {
            this.name = name;
            this.isMirBase = isMirBase;
            this.includedIn = includedIn;
        }

        @Override
        public String toString() {
            return name;
        }

        /**
         * EnumSet keeps declaration order, which sets the column order of the miRBase table.
         */
        public static Set<AnnotationType> getMirBaseTypes() {
            Set<AnnotationType> result = EnumSet.noneOf(AnnotationType.class);
            for(AnnotationType type: AnnotationType.values()) {
                if(type.isMirBase) {
                    result.add(type);
                }
            }
            return result;
        }

        /**
         * Non-miRBase types in declaration order: Total, Exact matches, Non-exact matches.
         */
        public static Set<AnnotationType> getOtherTypes() {
            Set<AnnotationType> result = EnumSet.noneOf(AnnotationType.class);
            for(AnnotationType type: AnnotationType.values()) {
                if(!type.isMirBase) {
                    result.add(type);
                }
            }
            return result;
        }

        /**
         * Maps a match score and mismatch count to one annotation type; an unlisted score throws
         * IllegalArgumentException.
         */
        public static AnnotationType forScoreAndMismatches(final SmallRnaMatchScorer.Score s, final int mismatch) {
            switch(s) {
                case MATURE:
                case MATURE_STAR:
                    // Full mature or star matches are exact only with zero mismatches.
                    return mismatch == 0 ? MATURE_EXACT : MATURE_VAR;

                case MATURE_SUB:
                case MATURE_SUB_SUPER:
                case MATURE_SUPER:
                case MATURE_STAR_SUB:
                case MATURE_STAR_SUB_SUPER:
                case MATURE_STAR_SUPER:
                    // Partial or extended mature matches always count as non-exact, whatever the
                    // mismatches.
                    return MATURE_VAR;

                case PRECURSOR:
                    // Hits in the precursor outside mature regions.
                    return NON_MATURE;

                case OTHER_HIGH:
                case OTHER_LOW:
                    // Hits in non-miRBase resources, split only by mismatches.
                    return mismatch == 0 ? OTHER_EXACT : OTHER_VAR;

                default:
                    throw new IllegalArgumentException("Unknown score: " + s);

            }
        }
    }

    /**
     * Weighted hit counts per annotation type for one resource, printed as one annotation table
     * row.
     */
    private static final class AnnotationStats {
        private final String name;
        // this is the information that we collect
        private final Map<AnnotationType, SingleInt> annotationCountPerType;

        AnnotationStats(String name) {
            this.name = name;
            // Every type starts at zero so registerAnnotation and createRow can look up any type.
            this.annotationCountPerType = new EnumMap<AnnotationType, SingleInt>(AnnotationType.class);
            for(AnnotationType type: AnnotationType.values()) {
                annotationCountPerType.put(type, new SingleInt(0));
            }
        }

        /**
         * Adds the count to the type and to each total listed in its includedIn.
         */
        void registerAnnotation(AnnotationType type, int count) {
            annotationCountPerType.get(type).n += count;
            for(AnnotationType t: type.includedIn) {
                annotationCountPerType.get(t).n += count;
            }
        }

        String[] createRow(Set<AnnotationType> types, NumberFormat nf) {
            // One name cell plus one count per requested type, in the set's iteration order.
            String[] result = new String[1 + types.size()];
            result[0] = name;
            int i = 1;
            for(AnnotationType type: types) {
                result[i] = nf.format(annotationCountPerType.get(type).n);
                ++i;
            }
            return result;
        }
    }
}
