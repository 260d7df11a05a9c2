/*
 * Builds the RNA-Seq part of a sample QC report from per-sample RNA-Seq reports or from reports
 * that already combine several samples. A static block registers the builder with
 * SectionBuilderRegistry, and getSubsections exposes one Section per RnaSeqSubsectionEnum
 * constant, each with a single report element. For most subsections, addValuesFromReport and
 * addValuesFromCombinedReport dispatch on the subsection and write fixed columns straight through
 * addValue. Biotypes are different: their values collect in perSampleBiotypes and
 * samplesToPostProcessForBiotypes, and only postprocessData orders them and writes them into the
 * SectionData, which also fills the column list that getTableColumns returns. Fragment counting
 * scheme texts gather in countingSchemes and become the FRAGMENT_COUNT explanation.
 */
package com.zalvevio.genomics.base.algo.rnaseq.rna;

import com.zalvevio.api.base.algorithm.parameter.interpreters.RnaSeqInterpreter.CoverageBias;
import com.zalvevio.api.base.algorithm.parameter.interpreters.RnaSeqInterpreter.PairedReadsCountingScheme;
import com.zalvevio.api.base.algorithm.parameter.interpreters.RnaSeqInterpreter.SpikeInEvaluationMethod;
import com.zalvevio.api.base.algorithm.parameter.interpreters.RnaSeqInterpreter.StrandSpecific;
import com.zalvevio.api.base.util.MapOfLists;
import com.zalvevio.api.clc.datatypes.graph.CombinedReportBoxPlot;
import com.zalvevio.api.clc.datatypes.report.ReportGraphicsElement;
import com.zalvevio.api.clc.datatypes.report.ReportStructuredTableElement;
import com.zalvevio.api.clc.datatypes.report.ReportTextElement;
import com.zalvevio.api.clc.datatypes.report.table.NullType;
import com.zalvevio.api.clc.datatypes.report.table.ReportTable;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableCell;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumnIdentifier;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableRowIdentifier;
import com.zalvevio.api.clc.report.combine.ElementDataEntry;
import com.zalvevio.api.clc.report.combine.EvaluationResult;
import com.zalvevio.api.clc.report.combine.Section;
import com.zalvevio.api.clc.report.combine.SectionBuilder;
import com.zalvevio.api.clc.report.combine.SectionBuilderFactoryInput;
import com.zalvevio.api.clc.report.combine.SectionBuilderRegistry;
import com.zalvevio.api.clc.report.combine.SectionBuilderUtils;
import com.zalvevio.api.clc.report.combine.SectionData;
import com.zalvevio.api.clc.report.combine.TableColumnDefinition;
import com.zalvevio.api.clc.report.combine.TableColumnValueType;
import com.zalvevio.api.clc.report.combine.support.CombinedReportTableAccessor;
import com.zalvevio.api.clc.report.combine.support.CombinedReportTableAccessor.CombinedReportTableRow;
import com.zalvevio.api.clc.report.query.ReportQuerying;
import com.zalvevio.api.clc.report.query.ReportTableCellQuerying;
import com.zalvevio.api.clc.report.query.ReportTableQuerying;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.report.ReportElement;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;
import com.zalvevio.api.genomics.base.report.SampleIdentifier;
import com.zalvevio.api.genomics.base.rnaseq.RnaSeqReportIdentifiers;
import com.zalvevio.api.genomics.base.rnaseq.RnaSeqSectionBuilderKeys;
import com.zalvevio.genomics.base.algo.rnaseq.rna.consumers.RnaSeqReportValueEvaluator;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Extracts the information needed for the RNA-Seq section of the Sample QC report from the RNA-Seq report. For
 * combined report input, it pulls out information available from the input reports.
 */
final class RnaSeqSectionBuilder extends SectionBuilder {

    /**
     * Key of the whole section, returned by getKey; subsection keys are built separately from each
     * enum constant's key suffix.
     */
    static final String KEY = "qiagen.gxwb.rna.seq.section";

    /**
     * Mapping from row identifier in the gene, exon, intergenic table to column index in our data structure.
     */
    public static final Map<ReportTableRowIdentifier, Integer> FRAGMENT_COUNT_IDENTIFIER_TO_COLUMN_INDEX =
            Collections.unmodifiableMap(
                    Map.of(RnaSeqReportIdentifiers.GENE, 0, RnaSeqReportIdentifiers.EXON, 1,
                            RnaSeqReportIdentifiers.INTERGENIC, 2));

    static {
        // Runs once, when the class is initialized, and binds the constructor to the RNA-Seq
        // report identifier so that reports of that kind get this builder.
        SectionBuilderRegistry.registerSectionBuilder(RnaSeqSectionBuilder::new, RnaSeqReportIdentifiers.REPORT);
    }

    /**
     * Every biotype/percentage pair seen, per sample, in the order it was added; nothing is merged
     * here, so repeated adds for the same sample and biotype produce separate entries.
     */
    private final MapOfLists<SampleIdentifier, BiotypePercentage> perSampleBiotypes = MapOfLists.createEmpty();
    /**
     * LinkedHashSet keeps the first-seen order of samples and ignores repeat adds, so each sample
     * yields one biotype row, in the order the samples were encountered.
     */
    private final Set<SampleIdentifier> samplesToPostProcessForBiotypes = new LinkedHashSet<>();
    /**
     * Biotype column order; it is null until initializeOrderedBiotypes runs in postprocessing, and
     * while it is null the biotype subsection reports no columns.
     */
    private List<String> orderedBiotypes;
    /**
     * Distinct counting scheme texts across all samples; a set, so identical texts from several
     * samples count once, and its size chooses the FRAGMENT_COUNT explanation.
     */
    private Set<String> countingSchemes = new HashSet<>();

    public RnaSeqSectionBuilder(SectionBuilderFactoryInput factoryInput) {
        super(factoryInput);
    }

    /**
     * Empty on purpose: calling any static method forces class initialization, which runs the
     * static registration block above.
     */
    public static void registerRnaSeqSectionBuilder() {
        // Execute static code.
    }

    @Override
    public String getAlgoClassKey() {
        return RnaSeqAlgo.ID;
    }

    @Override
    public String getCaption() {
        return "RNA-Seq analysis";
    }

    @Override
    public String getKey() {
        return KEY;
    }

    /**
     * Handles a sample taken from a combined report; only BIOTYPES and FRAGMENT_COUNT are read
     * here, the other subsections use the base-class handling, and sections of any other type are
     * ignored.
     */
    @Override
    protected void addValuesFromCombinedReport(SampleIdentifier id, String sampleName, Section section) {
        if (!(section instanceof RnaSeqSubsection)) {
            return;
        }
        final RnaSeqSubsectionEnum s = ((RnaSeqSubsection) section).subsection;
        ReportQuerying querying = queryReport(id.getReport());
        switch (s) {

            case BIOTYPES:
                // The combined element can be a structured table, with one row per sample, or a
                // graphic whose origin link is a box plot, with one series per biotype; any other
                // element adds no values, but problem explanations are still copied below.
                ReportElement element = querying.tryForElement(s.elementIdentifier);
                if (element instanceof ReportStructuredTableElement) {
                    ReportStructuredTableElement rste = (ReportStructuredTableElement) element;
                    addBiotypesFromCombinedTable(rste, id, sampleName);
                } else if (element instanceof ReportGraphicsElement) {
                    ReportGraphicsElement rge = (ReportGraphicsElement) element;
                    if (rge.getOriginLink() instanceof CombinedReportBoxPlot) {
                        CombinedReportBoxPlot bp = (CombinedReportBoxPlot) rge.getOriginLink();
                        addBiotypesFromCombinedPlot(section, bp);
                    }
                }
                // Element index 0, because every RnaSeqSubsection has exactly one element.
                addProblemExplanationsFromCombinedReport(querying, 0, s.elementIdentifier);
                break;

            case FRAGMENT_COUNT:
                // Each text partial under the explanation identifier holds one input's counting
                // scheme; adding them to the set lets getExplanations detect whether the inputs
                // agree.
                for (ReportElement partial : querying.forPartialElements(
                        SectionBuilderUtils.getExplanationIdentifier(
                                RnaSeqSubsectionEnum.FRAGMENT_COUNT.elementIdentifier))) {
                    if (partial instanceof ReportTextElement) {
                        ReportTextElement rte = (ReportTextElement) partial;
                        countingSchemes.add(rte.getContent());
                    }
                }
                // The same local variable is reused for the fragment statistics element.
                element = querying.tryForElement(s.elementIdentifier);
                if (element instanceof ReportStructuredTableElement) {
                    ReportStructuredTableElement rste = (ReportStructuredTableElement) element;
                    addFragmentCountFromCombinedTable(rste, id, sampleName);
                } else if (element instanceof ReportGraphicsElement) {
                    ReportGraphicsElement rge = (ReportGraphicsElement) element;
                    if (rge.getOriginLink() instanceof CombinedReportBoxPlot) {
                        CombinedReportBoxPlot bp = (CombinedReportBoxPlot) rge.getOriginLink();
                        addFragmentCountFromCombinedPlot(section, bp);
                    }
                }
                addProblemExplanationsFromCombinedReport(querying, 0, s.elementIdentifier);
                break;

            default:
                super.addValuesFromCombinedReport(id, sampleName, section);
                break;
        }
    }

    /**
     * Handles one sample's own report: the subsection's table is looked up once by its element
     * identifier and handed to the matching helper, while READ_COUNT gets the whole report because
     * it reads the separate paired and single read tables.
     */
    @Override
    protected void addValuesFromReport(SampleIdentifier id, Section section) {
        if (!(section instanceof RnaSeqSubsection)) {
            return;
        }
        RnaSeqSubsectionEnum s = ((RnaSeqSubsection) section).subsection;
        ReportQuerying querying = queryReport(id.getReport());
        // Each helper compares this against ReportTableQuerying.NULL_INSTANCE to detect a missing
        // table and then writes null-typed values.
        ReportTableQuerying tableQuerying = querying.tryForTable(s.elementIdentifier);
        switch (s) {
            case BIOTYPES:
                addBiotypes(id, tableQuerying);
                break;

            case FRAGMENT_COUNT:
                addFragmentCount(id, querying, tableQuerying);
                break;

            case ADAPTER_READ_THROUGH:
                addAdapter(id, tableQuerying);
                break;

            case GENE_TRANSCRIPT:
                addGeneTranscript(id, tableQuerying);
                break;

            case READ_COUNT:
                addReadCount(id, querying);
                break;

            case SPIKE_IN:
                addSpikeIn(id, tableQuerying);
                break;

            case STRANDEDNESS:
                addStrandedness(id, tableQuerying);
                break;

            // Each current enum constant has its own case, so this branch is reached only if a
            // constant is added without one.
            default:
                break;
        }
    }

    /**
     * Biotype values are written only here, after every sample has been added, because the column
     * set and its order depend on the percentages of all samples together.
     */
    @Override
    protected SectionData postprocessData(SectionData data, Section section) {
        if (section instanceof RnaSeqSubsection && RnaSeqSubsectionEnum.BIOTYPES == ((RnaSeqSubsection) section).subsection) {
            addBiotypesToData(data);
        }
        return super.postprocessData(data, section);
    }

    /**
     * Reads one biotype percentage per column for each valid sample row; the biotype name comes
     * from the column identifier, and a non-null cell must hold a Number because it is cast
     * without a check.
     */
    private void addBiotypesFromCombinedTable(ReportStructuredTableElement tableElement, SampleIdentifier reportId,
            String sampleName) {
        ReportTable table = tableElement.getTable();
        CombinedReportTableAccessor accessor = CombinedReportTableAccessor.forTable(table, reportId, sampleName);
        List<? extends ReportTableColumnIdentifier> columnIdentifiers = accessor.getColumnIdentifiers();
        List<? extends CombinedReportTableRow> rows = accessor.getRows();
        for (CombinedReportTableRow row : rows) {
            SampleIdentifier sampleId = row.getSampleIdentifier();
            // Rows without a valid sample identifier are skipped and are not registered for
            // postprocessing, so they get no biotype row.
            if (!sampleId.isValidId()) {
                continue;
            }
            List<? extends ReportTableCell> cells = row.getCells();
            // When the first column holds the sample name, the loop starts at column 1 so that
            // only biotype columns are read.
            int columnIndexOffset = accessor.isFirstColumnSample() ? 1 : 0;
            for (int columnIndex = columnIndexOffset; columnIndex < columnIdentifiers.size(); ++columnIndex) {
                ReportTableColumnIdentifier columnIdentifier = columnIdentifiers.get(columnIndex);
                String biotype = RnaSeqReportIdentifiers.extractBiotype(columnIdentifier);
                ReportTableCell cell = cells.get(columnIndex);
                Object inputValue = cell.getValue().getValue();
                // A null cell adds nothing for that biotype, which later shows as NULL_DECIMAL in
                // this sample's row.
                if (inputValue != null) {
                    double percentage = ((Number) inputValue).doubleValue();
                    addBiotypes(sampleId, biotype, percentage);
                }
            }

            // The sample is registered even if every cell was null, so it still gets a row.
            samplesToPostProcessForBiotypes.add(sampleId);
        }
    }

    /**
     * Each plot row identifier stands for one sample and each series for one biotype; the Y value
     * at the row's position is that sample's percentage, and NaN marks a missing value, which is
     * skipped.
     */
    private void addBiotypesFromCombinedPlot(Section section, CombinedReportBoxPlot plot) {
        ReportTableRowIdentifier[] rowIdentifiers = plot.getRowIdentifiers();
        for (int dataIndex = 0; dataIndex < rowIdentifiers.length; ++dataIndex) {

            SampleIdentifier id = SectionBuilderUtils.getSampleIdentifier(rowIdentifiers[dataIndex], null);
            for (int index = 0; index < plot.getSeriesCount(); ++index) {
                String biotype = plot.getSeries(index).getName();
                double percentage = plot.getSeries(index).getY(dataIndex);
                if (!Double.isNaN(percentage)) {
                    addBiotypes(id, biotype, percentage);
                }
            }
            samplesToPostProcessForBiotypes.add(id);
        }
    }

    /**
     * Writes one row per registered sample, with one entry per ordered biotype. Example: A has
     * mRNA 80 and rRNA 10, B has mRNA 70 and lncRNA 5; the sums give the order mRNA, rRNA, lncRNA,
     * so A becomes [80, 10, NULL_DECIMAL] and B becomes [70, NULL_DECIMAL, 5].
     */
    private void addBiotypesToData(SectionData data) {
        if (perSampleBiotypes.asMap().isEmpty()) {
            // An early return leaves orderedBiotypes null, so the biotype subsection keeps an
            // empty column list.
            return; // Data does not contain all relevant elements.
        }
        initializeOrderedBiotypes();
        // Stays 0: the biotype subsection has a single element.
        int elementIndex = 0;
        for (SampleIdentifier id : samplesToPostProcessForBiotypes) {
            List<ElementDataEntry> entriesForSample = new ArrayList<>(orderedBiotypes.size());
            List<BiotypePercentage> biotypePercentages = perSampleBiotypes.get(id);
            // If a sample holds the same biotype twice, the later percentage overwrites the
            // earlier one here, while initializeOrderedBiotypes sums both.
            Map<String, Double> biotypeToPercentage = new HashMap<>();
            for (BiotypePercentage bp : biotypePercentages) {
                biotypeToPercentage.put(bp.getBiotype(), bp.getPercentage());
            }
            // Indexed by column, so each explanation is attached to the column of the biotype that
            // raised it.
            String[] explanations = new String[orderedBiotypes.size()];
            for (int i = 0; i < orderedBiotypes.size(); ++i) {
                String biotype = orderedBiotypes.get(i);
                Double percentage = biotypeToPercentage.get(biotype);
                if (percentage != null) {
                    // Only rRNA gets a real evaluation; see evaluateBiotype.
                    EvaluationResult evaluation = evaluateBiotype(biotype, percentage);
                    ElementDataEntry elementDataEntry = ElementDataEntry.of(percentage, null, evaluation.isProblem());
                    entriesForSample.add(elementDataEntry);
                    if (evaluation.isProblem()) {
                        explanations[i] = evaluation.getExplanation();
                    }
                } else {
                    entriesForSample.add(ElementDataEntry.NULL_DECIMAL);
                }
            }

            data.put(elementIndex, id, entriesForSample);
            for (int i = 0; i < explanations.length; ++i) {
                if (explanations[i] != null) {
                    data.addExplanation(elementIndex, i, explanations[i]);
                }
            }
        }
    }

    /**
     * Maps each table column to a fragment column through its identifier; a non-numeric or empty
     * cell becomes NullType.DOUBLE, so every column read gets a value, and a column outside gene,
     * exon and intergenic throws IllegalArgumentException.
     */
    private void addFragmentCountFromCombinedTable(ReportStructuredTableElement tableElement,
            SampleIdentifier reportId,
            String sampleName) {
        ReportTable table = tableElement.getTable();
        CombinedReportTableAccessor accessor = CombinedReportTableAccessor.forTable(table, reportId, sampleName);
        List<? extends ReportTableColumnIdentifier> columnIdentifiers = accessor.getColumnIdentifiers();
        List<? extends CombinedReportTableRow> rows = accessor.getRows();
        for (CombinedReportTableRow row : rows) {
            SampleIdentifier sampleId = row.getSampleIdentifier();
            if (!sampleId.isValidId()) {
                continue;
            }
            List<? extends ReportTableCell> cells = row.getCells();
            // Skips the leading sample-name column when the table has one.
            int columnIndexOffset = accessor.isFirstColumnSample() ? 1 : 0;
            for (int columnIndex = columnIndexOffset; columnIndex < columnIdentifiers.size(); ++columnIndex) {
                ReportTableColumnIdentifier columnIdentifier = columnIdentifiers.get(columnIndex);
                ReportTableCell cell = cells.get(columnIndex);
                Object value = cell.getValue().getValue();
                if (value instanceof Number) {
                    addFragmentCount(sampleId, ((Number) value).doubleValue(), columnIdentifier);
                } else {
                    addFragmentCount(sampleId, NullType.DOUBLE, columnIdentifier);
                }
            }
        }
    }

    /**
     * Each plot row is a sample, and the position of each series is used directly as the column
     * index, so series 0, 1 and 2 fill the gene, exon and intergenic columns in that order.
     */
    private void addFragmentCountFromCombinedPlot(Section section, CombinedReportBoxPlot plot) {
        ReportTableRowIdentifier[] rowIdentifiers = plot.getRowIdentifiers();
        for (int dataIndex = 0; dataIndex < rowIdentifiers.length; ++dataIndex) {


            SampleIdentifier sampleId = SectionBuilderUtils.getSampleIdentifier(rowIdentifiers[dataIndex], null);
            int colIndex = 0;
            for (int seriesIndex = 0; seriesIndex < plot.getSeriesCount(); ++seriesIndex) {
                double[] percentages = plot.getSeries(seriesIndex).getYdata();
                addFragmentCount(sampleId, percentages[dataIndex], colIndex++);
            }
        }
    }

    /**
     * The lookup map is keyed by row identifiers of the single-sample table, so the column
     * identifier is turned into a row identifier with the same string before the lookup; a column
     * matching GENE resolves to index 0.
     */
    private void addFragmentCount(SampleIdentifier id, Object percentage, ReportTableColumnIdentifier identifier) {
        ReportTableRowIdentifier rowIdentifier = new ReportTableRowIdentifier(identifier.getAsString());
        Integer columnIndex = FRAGMENT_COUNT_IDENTIFIER_TO_COLUMN_INDEX.get(rowIdentifier);
        if (columnIndex == null) {
            throw new IllegalArgumentException("Unexpected fragment count reference " + identifier);
        }
        addFragmentCount(id, percentage, columnIndex);
    }

    private void addFragmentCount(SampleIdentifier id, Object percentage, int columnIndex) {
        addValue(id, percentage, columnIndex);
    }

    /**
     * One column, index 0: a missing table or an empty cell gives NullType.DOUBLE, and otherwise
     * the percentage is stored together with its read-through evaluation.
     */
    private void addAdapter(SampleIdentifier id, ReportTableQuerying tableQuerying) {
        Double percentage = null;
        if (!tableQuerying.equals(ReportTableQuerying.NULL_INSTANCE)) {
            percentage = tableQuerying.forCell(RnaSeqReportIdentifiers.READ_THROUGH_ADAPTERS,
                    RnaSeqReportIdentifiers.PERCENTAGE).getDecimal();
        }

        if (percentage == null) {
            addValue(id, NullType.DOUBLE, 0);
        } else {
            EvaluationResult evaluation = RnaSeqReportValueEvaluator.evaluateReadThroughAdapterPercentage(percentage);
            addValue(id, percentage, 0, evaluation);
        }
    }

    /**
     * Each table row is one biotype; the decimal is unboxed to double, so every row read must
     * carry a PERCENTAGE value.
     */
    private void addBiotypes(SampleIdentifier id, ReportTableQuerying tableQuerying) {
        if (!tableQuerying.equals(ReportTableQuerying.NULL_INSTANCE)) {
            List<ReportTableRowIdentifier> rowIdentifiers = tableQuerying.getRowIdentifiers();
            for (int i = 0; i < rowIdentifiers.size(); ++i) {
                ReportTableRowIdentifier rowId = rowIdentifiers.get(i);
                String biotype = RnaSeqReportIdentifiers.extractBiotype(rowId);
                double percentage = tableQuerying.forCell(rowId, RnaSeqReportIdentifiers.PERCENTAGE).getDecimal();
                addBiotypes(id, biotype, percentage);
            }
        }
        // Registered even when the table is missing, so the sample still takes part in
        // postprocessing.
        samplesToPostProcessForBiotypes.add(id);
    }

    private void addBiotypes(SampleIdentifier id, String biotype, double percentage) {
        perSampleBiotypes.add(id, new BiotypePercentage(biotype, percentage));
    }

    /**
     * Sums each biotype's percentage over all samples, sorts by descending sum, and breaks ties
     * with a Collator for the default locale. Example: mRNA 80+70=150, rRNA 10, lncRNA 5 gives the
     * order mRNA, rRNA, lncRNA; two biotypes that both sum to 5 are ordered by collated name.
     */
    private void initializeOrderedBiotypes() {
        Map<String, Double> biotypeToSumFrequency = new HashMap<>();
        for (List<BiotypePercentage> biotypePercentages : perSampleBiotypes.asMap().values()) {
            for (BiotypePercentage biotypePercentage : biotypePercentages) {
                String biotype = biotypePercentage.getBiotype();
                double percentage = biotypePercentage.getPercentage();
                Double oldPercentage = biotypeToSumFrequency.get(biotype);
                double newPercentage = oldPercentage == null ? percentage : oldPercentage + percentage;
                biotypeToSumFrequency.put(biotype, newPercentage);
            }
        }
        List<Map.Entry<String, Double>> sorted = new ArrayList<>(biotypeToSumFrequency.entrySet());
        final Collator collator = Collator.getInstance();
        Collections.sort(sorted, (e1, e2) -> {
            double freq1 = e1.getValue();
            double freq2 = e2.getValue();
            int byFrequency = Double.compare(freq2, freq1); // Reverse order.
            if (byFrequency != 0) {
                return byFrequency;
            }
            String biotype1 = e1.getKey();
            String biotype2 = e2.getKey();
            return collator.compare(biotype1, biotype2);
        });

        List<String> result = new ArrayList<>(sorted.size());
        for (Map.Entry<String, Double> entry : sorted) {
            result.add(entry.getKey());
        }
        orderedBiotypes = result;
    }

    /**
     * Fills the gene, exon and intergenic columns through the index map. When the table is
     * present, gene and intergenic are read with forCell and so must exist, while exon is read
     * with tryForCell because that row may be absent.
     */
    private void addFragmentCount(SampleIdentifier id, ReportQuerying querying, ReportTableQuerying tableQuerying) {
        Double gene = null;
        Double exon = null;
        Double intergenic = null;
        String countingScheme = null;

        if (!tableQuerying.equals(ReportTableQuerying.NULL_INSTANCE)) {
            gene = tableQuerying.forCell(RnaSeqReportIdentifiers.GENE, RnaSeqReportIdentifiers.PERCENTAGE).getDecimal();
            ReportTableCellQuerying exonQuerying = tableQuerying.tryForCell(RnaSeqReportIdentifiers.EXON,
                    RnaSeqReportIdentifiers.PERCENTAGE);
            if (!exonQuerying.equals(ReportTableCellQuerying.NULL_INSTANCE)) {
                exon = exonQuerying.getDecimal();
            }
            intergenic = tableQuerying.forCell(RnaSeqReportIdentifiers.INTERGENIC,
                    RnaSeqReportIdentifiers.PERCENTAGE).getDecimal();
        }

        // The counting scheme is a separate text element of the report, and it is read even when
        // the statistics table is missing.
        ReportElement scheme = querying.tryForElement(RnaSeqReportIdentifiers.FRAGMENT_COUNTING_SCHEME);
        if (scheme != null && scheme instanceof ReportTextElement) {
            countingScheme = ((ReportTextElement) scheme).getContent();
        }

        // Gene decides for all three columns: without it, every column is null, whatever exon or
        // intergenic hold.
        if (gene == null) {
            for (int columnIndex : FRAGMENT_COUNT_IDENTIFIER_TO_COLUMN_INDEX.values()) {
                addValue(id, NullType.DOUBLE, columnIndex);
            }
        } else {
            addValue(id, gene, FRAGMENT_COUNT_IDENTIFIER_TO_COLUMN_INDEX.get(RnaSeqReportIdentifiers.GENE));
            addValue(id, intergenic, FRAGMENT_COUNT_IDENTIFIER_TO_COLUMN_INDEX.get(RnaSeqReportIdentifiers.INTERGENIC));

            if (exon == null) {
                addValue(id, NullType.DOUBLE, FRAGMENT_COUNT_IDENTIFIER_TO_COLUMN_INDEX.get(RnaSeqReportIdentifiers.EXON));
            } else {
                addValue(id, exon, FRAGMENT_COUNT_IDENTIFIER_TO_COLUMN_INDEX.get(RnaSeqReportIdentifiers.EXON));
            }
            // A scheme is recorded only for samples that produced gene values.
            if (countingScheme != null) {
                countingSchemes.add(countingScheme);
            }
        }
    }

    /**
     * Writes three columns: the expected bias name, the 3'/5' bias value and the share of reads on
     * very long transcripts. A null bias makes all three null; otherwise expectedBias must have
     * resolved, because its name is read.
     */
    private void addGeneTranscript(SampleIdentifier id, ReportTableQuerying tableQuerying) {
        CoverageBias expectedBias = null;
        Double bias = null;
        Double veryLong = null;

        if (!tableQuerying.equals(ReportTableQuerying.NULL_INSTANCE)) {
            expectedBias = CoverageBias.fromName(tableQuerying.forCell(RnaSeqReportIdentifiers.BIAS_TYPE,
                    RnaSeqReportIdentifiers.VALUE).getString());
            bias = tableQuerying.forCell(RnaSeqReportIdentifiers.BIAS, RnaSeqReportIdentifiers.VALUE).getDecimal();
            veryLong = tableQuerying.forCell(RnaSeqReportIdentifiers.VERY_LONG, RnaSeqReportIdentifiers.VALUE).getDecimal();
        }

        if (bias == null) {
            addValue(id, NullType.STRING, 0);
            addValue(id, NullType.DOUBLE, 1);
            addValue(id, NullType.DOUBLE, 2);
        } else {
            addValue(id, expectedBias.getName(), 0);
            EvaluationResult biasEvaluation = RnaSeqReportValueEvaluator.evaluateFeatureLengthCoverageBias(bias,
                    expectedBias);
            // The bias is judged against the expected bias type, so the same value can pass for
            // one bias setting and fail for another.
            addValue(id, bias, 1, biasEvaluation);
            EvaluationResult veryLongEvaluation =
                    RnaSeqReportValueEvaluator.evaluatePercentageOfReadsMappedToFeaturesLongerThan10000(veryLong);
            addValue(id, veryLong, 2, veryLongEvaluation);
        }
    }

    /**
     * Collects five read categories from the paired and single tables and writes a total followed
     * by five percentages, in the column order of READ_COUNT. Paired mapped and single mapped
     * share the MAPPED type, so neither is ever flagged.
     */
    private void addReadCount(SampleIdentifier id, ReportQuerying querying) {
        ReadCountEntry pairMapped = new ReadCountEntry(ReadCountType.MAPPED);
        ReadCountEntry pairBroken = new ReadCountEntry(ReadCountType.BROKEN);
        ReadCountEntry pairNotMapped = new ReadCountEntry(ReadCountType.PAIR_NOT_MAPPED);
        ReadCountEntry singleMapped = new ReadCountEntry(ReadCountType.MAPPED);
        ReadCountEntry singleNotMapped = new ReadCountEntry(ReadCountType.SINGLE_NOT_MAPPED);

        setPairedReadCount(querying, pairMapped, pairBroken, pairNotMapped);
        setSingleReadCount(querying, singleMapped, singleNotMapped);

        int colIndex = 0;

        // A missing table leaves its entries null, and get() counts those as 0. Example: paired
        // 900 mapped, 60 broken and 40 not mapped, with no single table, gives a total of 1000.
        Long readCount = pairMapped.get() + pairBroken.get() + pairNotMapped.get() + singleMapped.get() + singleNotMapped.get();
        // A total of zero or less is written as a null count.
        if (readCount <= 0) {
            addValue(id, NullType.LONG, colIndex++);
        } else {
            addValue(id, readCount, colIndex++);
        }

        // Parsed to a PairedReadsCountingScheme so that the broken-pair evaluation can use it; it
        // stays null when the report has no scheme text.
        ReportElement scheme = querying.tryForElement(RnaSeqReportIdentifiers.FRAGMENT_COUNTING_SCHEME);
        PairedReadsCountingScheme pairedReadsCountingScheme = null;
        if (scheme != null && scheme instanceof ReportTextElement) {
            String countingScheme = ((ReportTextElement) scheme).getContent();
            pairedReadsCountingScheme = PairedReadsCountingScheme.get(countingScheme);
        }

        // The order of these calls sets the column positions 1 to 5 and must match the READ_COUNT
        // column definitions.
        addReadPercentage(id, singleMapped, pairedReadsCountingScheme, readCount, colIndex++);
        addReadPercentage(id, singleNotMapped, pairedReadsCountingScheme, readCount, colIndex++);
        addReadPercentage(id, pairMapped, pairedReadsCountingScheme, readCount, colIndex++);
        addReadPercentage(id, pairBroken, pairedReadsCountingScheme, readCount, colIndex++);
        addReadPercentage(id, pairNotMapped, pairedReadsCountingScheme, readCount, colIndex++);
    }

    /**
     * Writes five spike-in columns; the evaluations of detected count, correlation and mapped
     * reads all depend on the evaluation method named in the table.
     */
    private void addSpikeIn(SampleIdentifier id, ReportTableQuerying tableQuerying) {
        SpikeInEvaluationMethod evaluationMethod = null;
        String detected = null;
        Double correlation = null;
        Long mapped = null;
        Double mappedPercentage = null;
        Double limit = null;

        if (!tableQuerying.equals(ReportTableQuerying.NULL_INSTANCE)) {
            evaluationMethod = SpikeInEvaluationMethod.fromName(tableQuerying.forCell(
                    RnaSeqReportIdentifiers.SPIKE_IN_EVALUATION_METHOD, RnaSeqReportIdentifiers.VALUE).getString());
            detected = tableQuerying.forCell(RnaSeqReportIdentifiers.NUMBER_DETECTED,
                    RnaSeqReportIdentifiers.VALUE).getString();
            correlation = tableQuerying.forCell(RnaSeqReportIdentifiers.CORRELATION, RnaSeqReportIdentifiers.VALUE).getDecimal();
            mapped = tableQuerying.forCell(RnaSeqReportIdentifiers.READS_MAPPED, RnaSeqReportIdentifiers.VALUE).getLong();
            mappedPercentage = tableQuerying.forCell(RnaSeqReportIdentifiers.PERCENT_READS_MAPPED,
                    RnaSeqReportIdentifiers.VALUE).getDecimal();
            limit = tableQuerying.forCell(RnaSeqReportIdentifiers.LIMIT_OF_DETECTION, RnaSeqReportIdentifiers.VALUE).getDecimal();
        }

        int colIndex = 0;

        // Correlation decides for all five columns: without it, each column gets the null of its
        // own type (string, decimal, long, decimal, decimal).
        if (correlation == null) {
            addValue(id, NullType.STRING, colIndex++);
            addValue(id, NullType.DOUBLE, colIndex++);
            addValue(id, NullType.LONG, colIndex++);
            addValue(id, NullType.DOUBLE, colIndex++);
            addValue(id, NullType.DOUBLE, colIndex++);
        } else {
            EvaluationResult detectedEvaluation =
                    RnaSeqReportValueEvaluator.evaluateNumberOfDetectedSpikeIns(detected, evaluationMethod);
            addValue(id, detected, colIndex++, detectedEvaluation);
            EvaluationResult correlationEvaluation =
                    RnaSeqReportValueEvaluator.evaluateSpikeInCorrelation(correlation, evaluationMethod);
            addValue(id, correlation, colIndex++, correlationEvaluation);
            EvaluationResult mappedEvaluation =
                    RnaSeqReportValueEvaluator.evaluateNumberOfReadsMappedToSpikeIns(mapped, evaluationMethod);
            addValue(id, mapped, colIndex++, mappedEvaluation);
            addValue(id, mappedPercentage, colIndex++);
            addValue(id, limit, colIndex++);
        }
    }

    /**
     * Writes the setting, forward, reverse and ignored columns; a missing setting makes all four
     * null.
     */
    private void addStrandedness(SampleIdentifier id, ReportTableQuerying tableQuerying) {
        String setting = null;
        Double forward = null;
        Double reverse = null;
        Double ignored = null;

        if (!tableQuerying.equals(ReportTableQuerying.NULL_INSTANCE)) {
            setting = tableQuerying.forCell(RnaSeqReportIdentifiers.SETTING, RnaSeqReportIdentifiers.VALUE).getString();
            forward = tableQuerying.forCell(RnaSeqReportIdentifiers.FORWARD,
                    RnaSeqReportIdentifiers.VALUE).getDecimal();
            reverse = tableQuerying.forCell(RnaSeqReportIdentifiers.REVERSE,
                    RnaSeqReportIdentifiers.VALUE).getDecimal();
            ignored = tableQuerying.forCell(RnaSeqReportIdentifiers.IGNORED,
                    RnaSeqReportIdentifiers.VALUE).getDecimal();
        }

        int colIndex = 0;

        if (setting == null) {
            addValue(id, NullType.STRING, colIndex++);
            addValue(id, NullType.DOUBLE, colIndex++);
            addValue(id, NullType.DOUBLE, colIndex++);
            addValue(id, NullType.DOUBLE, colIndex++);
        } else {
            // Throws IllegalArgumentException if the setting text matches no StrandSpecific name.
            StrandSpecific strandSpecific = getStrandSpecific(setting);
            EvaluationResult evaluation = evaluatePercentageOfReadsMapped(forward, reverse, strandSpecific);
            // The combined forward/reverse evaluation is attached to the setting column rather
            // than to the percentage columns.
            addValue(id, setting, colIndex++, evaluation);
            addValue(id, forward, colIndex++);
            addValue(id, reverse, colIndex++);
            EvaluationResult ignoredEvaluation =
                    RnaSeqReportValueEvaluator.evaluatePercentageOfReadsOnlyMappedToWrongStrand(ignored, strandSpecific);
            addValue(id, ignored, colIndex++, ignoredEvaluation);
        }
    }

    /**
     * If the paired table is absent, all three entries keep a null count, which later yields null
     * percentage columns and 0 in the total.
     */
    private void setPairedReadCount(ReportQuerying querying, ReadCountEntry pairMapped, ReadCountEntry pairBroken,
            ReadCountEntry pairNotMapped) {
        ReportTableQuerying pairedQuerying = querying.tryForTable(RnaSeqReportIdentifiers.PAIRED_READS);
        if (pairedQuerying.equals(ReportTableQuerying.NULL_INSTANCE)) {
            return;
        }

        pairMapped.set(pairedQuerying.forCell(RnaSeqReportIdentifiers.MAPPED, RnaSeqReportIdentifiers.COUNT).getLong());
        pairBroken.set(pairedQuerying.forCell(RnaSeqReportIdentifiers.MAPPED_BROKEN,
                RnaSeqReportIdentifiers.COUNT).getLong());
        pairNotMapped.set(pairedQuerying.forCell(RnaSeqReportIdentifiers.NOT_MAPPED,
                RnaSeqReportIdentifiers.COUNT).getLong());
    }

    /**
     * Same as the paired case, for the single-read table's mapped and not-mapped rows.
     */
    private void setSingleReadCount(ReportQuerying querying, ReadCountEntry singleMapped,
            ReadCountEntry singleNotMapped) {
        ReportTableQuerying singleQuerying = querying.tryForTable(RnaSeqReportIdentifiers.SINGLE_READS);
        if (singleQuerying.equals(ReportTableQuerying.NULL_INSTANCE)) {
            return;
        }

        singleMapped.set(singleQuerying.forCell(RnaSeqReportIdentifiers.MAPPED,
                RnaSeqReportIdentifiers.COUNT).getLong());
        singleNotMapped.set(singleQuerying.forCell(RnaSeqReportIdentifiers.NOT_MAPPED,
                RnaSeqReportIdentifiers.COUNT).getLong());
    }

    /**
     * A null count means the table was absent and gives a null column. Otherwise the value is 100
     * * count / total, evaluated by the entry's type: 60 broken out of 1000 reads gives 6.0.
     */
    private void addReadPercentage(SampleIdentifier id, ReadCountEntry entry,
            PairedReadsCountingScheme pairedReadsCountingScheme, Long readCount, int colIndex) {
        if (entry.count != null) {
            addValue(id, 100D * entry.count / readCount, colIndex,
                    entry.type.evaluate(pairedReadsCountingScheme, entry.getPrecentage(readCount)));
        } else {
            addValue(id, NullType.DOUBLE, colIndex);
        }
    }

    /**
     * Only the rRNA biotype has a threshold; every other biotype is reported as OK.
     */
    private EvaluationResult evaluateBiotype(String type, double percentage) {
        if (type.equals(FeatureTypes.RRNA)) {
            return RnaSeqReportValueEvaluator.evaluateRrnaBiotypePercentage(percentage);
        }
        return EvaluationResult.OK;
    }

    /**
     * Forward and reverse are judged by the same rule; a problem in forward wins, and otherwise
     * the reverse result is returned, whether it is a problem or OK.
     */
    private EvaluationResult evaluatePercentageOfReadsMapped(Double forward, Double reverse,
            StrandSpecific strandSpecific) {
        EvaluationResult forwardEvaluation =
                RnaSeqReportValueEvaluator.evaluatePercentageOfReadsMappedForwardReverse(forward, strandSpecific);
        EvaluationResult reverseEvaluation =
                RnaSeqReportValueEvaluator.evaluatePercentageOfReadsMappedForwardReverse(reverse, strandSpecific);
        return forwardEvaluation.isProblem() ? forwardEvaluation : reverseEvaluation;
    }

    /**
     * Matches the setting text exactly against each StrandSpecific name.
     */
    private static StrandSpecific getStrandSpecific(final String setting) {
        for (StrandSpecific value : StrandSpecific.values()) {
            if (value.getName().equals(setting)) {
                return value;
            }
        }
        throw new IllegalArgumentException("No equivalent found for strandedness option: " + setting);
    }

    /**
     * Builds fresh section objects on each call, one per enum constant in declaration order.
     */
    @Override
    public List<Section> getSubsections() {
        return Arrays.stream(RnaSeqSubsectionEnum.values())
                .map(e -> new RnaSeqSubsection(e))
                .collect(Collectors.toList());
    }

    /**
     * Each constant carries a caption, a key suffix, the report element it reads, its fixed
     * columns and a plot Y-axis title; the four-argument constructor sets an empty title, which
     * makes the subsection non-plottable.
     */
    enum RnaSeqSubsectionEnum {

        /**
         * Column order must match the order in which addReadCount writes its columns: the total
         * first, then the five percentages.
         */
        READ_COUNT("Read count statistics", "read.count", RnaSeqReportIdentifiers.READ_COUNT,
                List.of(TableColumnDefinition.of("Read count",
                                RnaSeqReportIdentifiers.TOTAL_READ_COUNT, TableColumnValueType.LONG),
                        TableColumnDefinition.of("Single, mapped (%)",
                                RnaSeqReportIdentifiers.SINGLE_MAPPED, TableColumnValueType.DECIMAL),
                        TableColumnDefinition.of("Single, not mapped (%)",
                                RnaSeqReportIdentifiers.SINGLE_NOT_MAPPED, TableColumnValueType.DECIMAL),
                        TableColumnDefinition.of("Paired, mapped pairs (%)",
                                RnaSeqReportIdentifiers.PAIR_MAPPED, TableColumnValueType.DECIMAL),
                        TableColumnDefinition.of("Paired, broken pairs (%)",
                                RnaSeqReportIdentifiers.PAIR_BROKEN, TableColumnValueType.DECIMAL),
                        TableColumnDefinition.of("Paired, not mapped (%)",
                                RnaSeqReportIdentifiers.PAIR_NOT_MAPPED, TableColumnValueType.DECIMAL))),
        /**
         * Column positions must match FRAGMENT_COUNT_IDENTIFIER_TO_COLUMN_INDEX: gene 0, exon 1,
         * intergenic 2.
         */
        FRAGMENT_COUNT("Fragment counting statistics", "fragment.count", RnaSeqReportIdentifiers.FRAGMENT_STATISTICS,
                List.of(
                        TableColumnDefinition.of("Mapped to genes (%)",
                                RnaSeqReportIdentifiers.of(RnaSeqReportIdentifiers.GENE), TableColumnValueType.DECIMAL),
                        TableColumnDefinition.of("Mapped to exons (%)",
                                RnaSeqReportIdentifiers.of(RnaSeqReportIdentifiers.EXON), TableColumnValueType.DECIMAL),
                        TableColumnDefinition.of("Mapped to intergenic (%)",
                                RnaSeqReportIdentifiers.of(RnaSeqReportIdentifiers.INTERGENIC),
                                TableColumnValueType.DECIMAL)),
                "Mapped (%)"),
        /**
         * Column order must match the order in which addSpikeIn writes its columns.
         */
        SPIKE_IN("Spike-in quality control", "spike.in", RnaSeqReportIdentifiers.SPIKE_IN, List.of(
                TableColumnDefinition.of("Detected spike-ins",
                        RnaSeqReportIdentifiers.of(RnaSeqReportIdentifiers.NUMBER_DETECTED), TableColumnValueType.STRING),
                TableColumnDefinition.of("R\u00b2",
                        RnaSeqReportIdentifiers.of(RnaSeqReportIdentifiers.CORRELATION), TableColumnValueType.DECIMAL),
                TableColumnDefinition.of("Reads mapped to spike-ins (#)",
                        RnaSeqReportIdentifiers.of(RnaSeqReportIdentifiers.READS_MAPPED), TableColumnValueType.LONG),
                TableColumnDefinition.of("Reads mapped to spike-ins (%)",
                        RnaSeqReportIdentifiers.of(RnaSeqReportIdentifiers.PERCENT_READS_MAPPED), TableColumnValueType.DECIMAL),
                TableColumnDefinition.of("Lower limit of detection (attomoles/\u03bcL)",
                        RnaSeqReportIdentifiers.of(RnaSeqReportIdentifiers.LIMIT_OF_DETECTION), TableColumnValueType.DECIMAL))
        ),
        /**
         * Column order must match the order in which addStrandedness writes its columns.
         */
        STRANDEDNESS("Strand specificity", "strand.specificity", RnaSeqReportIdentifiers.STRANDEDNESS, List.of(
                TableColumnDefinition.of("Strand specific setting",
                        RnaSeqReportIdentifiers.of(RnaSeqReportIdentifiers.SETTING), TableColumnValueType.STRING),
                TableColumnDefinition.of("Forward reads mapped (%)",
                        RnaSeqReportIdentifiers.of(RnaSeqReportIdentifiers.FORWARD), TableColumnValueType.DECIMAL),
                TableColumnDefinition.of("Reverse reads mapped (%)",
                        RnaSeqReportIdentifiers.of(RnaSeqReportIdentifiers.REVERSE), TableColumnValueType.DECIMAL),
                TableColumnDefinition.of("Ignored reads (wrong strand) (%)",
                        RnaSeqReportIdentifiers.of(RnaSeqReportIdentifiers.IGNORED), TableColumnValueType.DECIMAL))
        ),
        /**
         * The single column is index 0, the index addAdapter writes to.
         */
        ADAPTER_READ_THROUGH("Adapter read-through", "adapter.read.through", RnaSeqReportIdentifiers.ADAPTER,
                List.of(TableColumnDefinition.of("Estimated % containing read-through adapters",
                        RnaSeqReportIdentifiers.of(RnaSeqReportIdentifiers.READ_THROUGH_ADAPTERS),
                        TableColumnValueType.DECIMAL)), "%"),
        /**
         * Has no fixed columns: getTableColumns builds them from orderedBiotypes.
         */
        BIOTYPES("Distribution of biotypes", "biotypes", RnaSeqReportIdentifiers.BIOTYPES_DISTRIBUTION, null, "%"),
        /**
         * The three columns match indexes 0, 1 and 2 in addGeneTranscript.
         */
        GENE_TRANSCRIPT("Transcript length coverage", "transcript.length.coverage", RnaSeqReportIdentifiers.LENGTH_COVERAGE,
                List.of(TableColumnDefinition.of("Expected coverage bias",
                        RnaSeqReportIdentifiers.of(RnaSeqReportIdentifiers.BIAS_TYPE), TableColumnValueType.STRING),
                        TableColumnDefinition.of("Difference between average 3\u2019 and 5\u2019 normalized counts",
                                RnaSeqReportIdentifiers.of(RnaSeqReportIdentifiers.BIAS),
                                TableColumnValueType.DECIMAL), TableColumnDefinition.of(
                                "Reads mapping to transcripts that are longer than 10,000 bp (%)",
                                RnaSeqReportIdentifiers.of(RnaSeqReportIdentifiers.VERY_LONG), TableColumnValueType.DECIMAL)));
        private final String caption;
        /**
         * Only a suffix; RnaSeqSectionBuilderKeys turns it into the full subsection key.
         */
        final String key;
        /**
         * Used both for looking up the table or element in a report and for copying problem
         * explanations.
         */
        final ReportElementIdentifier elementIdentifier;
        private final List<? extends TableColumnDefinition> tableColumns;
        /**
         * An empty title means the subsection cannot be shown as a plot.
         */
        private final String plotYTitle;

        RnaSeqSubsectionEnum(String caption, String key, ReportElementIdentifier elementIdentifier,
                List<? extends TableColumnDefinition> tableColumns, String plotYTitle) {
            this.caption = caption;
            this.key = key;
            this.elementIdentifier = elementIdentifier;
            this.tableColumns = tableColumns;
            this.plotYTitle = plotYTitle;
        }

        /**
         * Delegates with an empty plot title.
         */
        RnaSeqSubsectionEnum(String caption, String key, ReportElementIdentifier elementIdentifier, List<? extends TableColumnDefinition> tableColumns) {
            this(caption, key, elementIdentifier, tableColumns,"");
        }
    }

    /**
     * An inner class rather than a static one, so that it can read the builder's orderedBiotypes
     * and countingSchemes; it has one element, so the index arguments below are ignored.
     */
    private class RnaSeqSubsection implements Section {
        private final RnaSeqSubsectionEnum subsection;

        private RnaSeqSubsection(RnaSeqSubsectionEnum subsection) {
            this.subsection = subsection;
        }

        @Override
        public String getCaption() {
            return subsection.caption;
        }

        @Override
        public String getKey() {
            return RnaSeqSectionBuilderKeys.getFullSubSectionKey(subsection.key);
        }

        @Override
        public int getNumberOfElements() {
            return 1;
        }

        @Override
        public ReportElementIdentifier getElementIdentifier(int index) {
            return subsection.elementIdentifier;
        }

        /**
         * Biotype columns are rebuilt on each call from the current order, so they are empty until
         * postprocessing has run.
         */
        @Override
        public List<? extends TableColumnDefinition> getTableColumns(int index) {
            if (RnaSeqSubsectionEnum.BIOTYPES == subsection) {
                if (orderedBiotypes != null) {
                    List<TableColumnDefinition> columns = new ArrayList<>(orderedBiotypes.size());
                    for (String biotype : orderedBiotypes) {
                        TableColumnDefinition column = TableColumnDefinition.of(biotype,
                                RnaSeqReportIdentifiers.getBiotypeColumnIdentifier(biotype), TableColumnValueType.DECIMAL);
                        columns.add(column);
                    }
                    return columns;
                }
                return Collections.emptyList();
            }

            return subsection.tableColumns;
        }

        /**
         * FRAGMENT_COUNT returns its one counting scheme, or a conflict warning if the samples
         * used several, or nothing if no scheme was seen; READ_COUNT returns a fixed note; forPlot
         * has no effect.
         */
        @Override
        public List<String> getExplanations(int index, boolean forPlot) {
            if (subsection.equals(RnaSeqSubsectionEnum.FRAGMENT_COUNT)) {
                if (countingSchemes.size() == 1) {
                    return List.of(countingSchemes.iterator().next());
                } else if (countingSchemes.size() > 1) {
                    return List.of("Warning: conflicting counting schemes in input samples.");
                }
            } else if (subsection.equals(RnaSeqSubsectionEnum.READ_COUNT)) {
                return List.of("For paired data, there are two reads in a pair.");
            }
            return List.of();
        }

        @Override
        public boolean couldBePlot(int index) {
            return !subsection.plotYTitle.isEmpty();
        }

        @Override
        public String getPlotYTitle(int index) {
            return subsection.plotYTitle;
        }
    }

    /**
     * Holds one read category's count; null means the table was absent. get() treats null as 0 for
     * the total, while getPrecentage unboxes count and so needs a non-null count, which
     * addReadPercentage checks first.
     */
    private class ReadCountEntry {
        private Long count;
        private final ReadCountType type;

        private ReadCountEntry(final ReadCountType type) {
            this.type = type;
        }

        private void set(final Long count) {
            this.count = count;
        }

        private long get() {
            if (count == null) {
                return 0;
            }

            return count;
        }

        private double getPrecentage(final long readCount) {
            return 100D * count / readCount;
        }
    }

    /**
     * Selects the check for each read category: mapped reads are never flagged, broken pairs are
     * judged using the counting scheme, and both not-mapped categories share one check.
     */
    private enum ReadCountType {
        MAPPED {
            @Override
            protected EvaluationResult evaluate(final PairedReadsCountingScheme pairedReadsCountingScheme,
                    final double percentage) {
                return EvaluationResult.OK;
            }
        },
        BROKEN {
            @Override
            protected EvaluationResult evaluate(final PairedReadsCountingScheme pairedReadsCountingScheme,
                    final double percentage) {
                return RnaSeqReportValueEvaluator.evaluateBrokenPairsPercentage(pairedReadsCountingScheme, percentage);
            }
        },
        SINGLE_NOT_MAPPED {
            @Override
            protected EvaluationResult evaluate(final PairedReadsCountingScheme pairedReadsCountingScheme,
                    final double percentage) {
                return RnaSeqReportValueEvaluator.evaluateReadsNotMappedPercentage(percentage);
            }
        },
        PAIR_NOT_MAPPED {
            @Override
            protected EvaluationResult evaluate(final PairedReadsCountingScheme pairedReadsCountingScheme,
                    final double percentage) {
                return RnaSeqReportValueEvaluator.evaluateReadsNotMappedPercentage(percentage);
            }
        };

        protected abstract EvaluationResult evaluate(PairedReadsCountingScheme pairedReadsCountingScheme,
                double percentage);
    }

    /**
     * Immutable biotype/percentage pair; toString renders it as "name = value".
     */
    private static class BiotypePercentage {
        private final String biotype;
        private final double percentage;

        public BiotypePercentage(final String biotype, final double percentage) {
            this.biotype = biotype;
            this.percentage = percentage;
        }

        public String getBiotype() {
            return biotype;
        }

        public double getPercentage() {
            return percentage;
        }

        @Override
        public String toString() {
            return biotype + " = " + percentage;
        }
    }
}
