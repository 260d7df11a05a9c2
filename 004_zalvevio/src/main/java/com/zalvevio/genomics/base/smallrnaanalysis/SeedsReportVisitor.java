package com.zalvevio.genomics.base.smallrnaanalysis;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.datatypes.report.ClcReportTableModel;
import com.zalvevio.api.clc.datatypes.report.ReportCompositeElement;
import com.zalvevio.api.clc.datatypes.report.ReportTableElement;
import com.zalvevio.api.clc.datatypes.report.ReportTextElement;
import com.zalvevio.api.free.datatypes.report.ReportElement;
import com.zalvevio.api.genomics.base.smallrnaanalysis.combine.CombineReportUtils;
import com.zalvevio.api.genomics.base.smallrnaanalysis.combine.UnexpectedTableStructureException;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Visitor that extracts tables about the seeds analysis
 * from the full combined report,
 * and produces the overview tables to include in the new seeds report.
 * The visiting is performed by the {@link #processReport} method.
 * After all samples have been visited, {@link #buildReferenceReport()} and
 * {@link #buildSeedsReport()} build the overview sections covering all visited samples.
 */
public class SeedsReportVisitor extends SampleReportVisitor {
    private static final Logger logger = ClcLogger.getLogger(ClcLogger.Plugin, SeedsReportVisitor.class);

    public SeedsReportVisitor(SampleIdentifierRegistry registry, ErrorHandler errorHandler) {
        super(registry, errorHandler);
        // Field initializers at the bottom of the class run before this body, so decimalFormat
        // already exists here. Two decimals means 1.5 prints as "1.50".
        decimalFormat.setMaximumFractionDigits(2);
        decimalFormat.setMinimumFractionDigits(2);
    }

    /**
     * Process a table in the report. The type of table is identified by its tag and headers.
     */
    @Override
    protected void processTable(
        ReportTableElement el, String[] columnNames, int rowCount, String tableTag
    ) throws UnexpectedTableStructureException {
        // Each table matches at most one tag. Order between tables does not matter, because all
        // ranking happens in the build methods after every sample is visited.
        String tag = CombineReportUtils.getTag(el);
        if ("Map and annotate summary".equals(tag)) {
            readMapAndAnnotateTable(el, columnNames, rowCount);
        }

        if ("Top Mature".equals(tag)) {
            readTopMature(el);
        }

        if ("Top Custom Databases".equals(tag)) {
            // Set once any sample has a custom-database table and never reset, so the name table
            // appears for the whole combined report.
            includeCustomDatabases = true;
            readTopCustomDatabases(el);
        }

        if ("Top Seeds".equals(tag)) {
            readTopSeeds(el);
        }

        if ("Novel Seeds".equals(tag)) {
            readNovelSeeds(el);
        }
    }

    /**
     * Build content for all visited samples - tables summarizing reference features.
     */
    public ReportElement buildReferenceReport() {
        ReportCompositeElement sampleReport = new ReportCompositeElement();
        sampleReport.setCaption("Reference sequences");
        sampleReport.addReportElement(buildMatureTable());
        if (includeCustomDatabases) {
            sampleReport.addReportElement(buildNameTable());
        }
        return sampleReport;
    }

    /**
     * Build content for all visited samples - tables with reference seeds and novel seeds.
     */
    public ReportElement buildSeedsReport() {
        ReportCompositeElement sampleReport = new ReportCompositeElement();
        sampleReport.setCaption("Seeds report");
        sampleReport.addReportElement(buildSeedsTable());
        sampleReport.addReportElement(buildNovelSeedsTable());
        return sampleReport;
    }

    /**
     * Read summary counts from the table and store in memory.
     */
    private void readMapAndAnnotateTable(
        ReportTableElement table, String[] headers, int rowCount
    ) throws UnexpectedTableStructureException {
        boolean isCombineReport;
        if (Arrays.equals(MapAndAnnotateReportBuilder.getSummaryColumns(), headers)) {
            isCombineReport = true;
        } else if (Arrays.equals(MapAndAnnotateReportBuilder.getSampleSummaryColumns(), headers)) {
            isCombineReport = false;
        } else {
            throw new UnexpectedTableStructureException(
                    "Unexpected columns in map-and-annotate summary: " + Arrays.asList(headers));
        }

        int labelColIndex = MapAndAnnotateReportBuilder.labelColumnIndex(isCombineReport);
        ClcReportTableModel tableModel = table.getTable();
        // This sum is the denominator for every frequency in rankFeatures, so Read rows of 1,000
        // and 500 give 1,500.
        int countSum = 0;
        int countColIndex = MapAndAnnotateReportBuilder.countColumnIndex(isCombineReport);

        for (int i = 0; i < rowCount; i++) {
            // Labels other than "Read" are skipped without error.
            String rowType = tableModel.getValueAt(i, labelColIndex);
            if ("Read".equals(rowType)) {
                // ignore type "Unique search sequence" when calculating total number of reads
                String count = tableModel.getValueAt(i, countColIndex);
                countSum += CombineReportUtils.parseAsIntOrThrowTableStructureException(integerFormat, count, i);
            }
        }

        // A second visit of the same sample identifier replaces the earlier total.
        totalCounts.put(getSample(), countSum);
    }

    /**
     * Read top mature table and store in memory.
     */
    private void readTopMature(ReportTableElement table) throws UnexpectedTableStructureException {
        List<SpeciesFeatureCount> rows = readRows(table, "Mature", "Counts", "Species");
        // Replaces any earlier list for the same sample. The list is stored untrimmed, and the
        // top-20 cut happens after averaging across samples.
        matureRows.put(getSample(), rows);
    }

    /**
     * Read top custom databases table and store in memory.
     */
    private void readTopCustomDatabases(ReportTableElement table) throws UnexpectedTableStructureException {
        List<SpeciesFeatureCount> rows = readRows(table, "Name", "Counts", "Resource");
        nameRows.put(getSample(), rows);
    }

    /**
     * Read top seeds table and store in memory.
     */
    private void readTopSeeds(ReportTableElement table) throws UnexpectedTableStructureException {
        List<SpeciesFeatureCount> rows = readRowsWithExample(table, "Seeds", "Counts", "Species", "Example mature miRNA");
        seedRows.put(getSample(), rows);
    }

    /**
     * Read content of table to collection of {@link SpeciesFeatureCount}
     * - a feature table with species annotation.
     *
     * @param table table to read
     * @param name column header for key name (e.g. "Mature" or "Seeds")
     * @param counts column header with counts
     * @param species column header for species
     */
    private List<SpeciesFeatureCount> readRows(
            ReportTableElement table, String name, String counts, String species) throws UnexpectedTableStructureException {
        // null means the table has no example column.
        return readRowsWithExample(table, name, counts, species, null);
    }

    /**
     * Read content of table to collection of {@link SpeciesFeatureCount}
     * - a feature table with species and example mature miRNAs.
     *
     * @param table table to read
     * @param name column header for key name (e.g. "Mature" or "Seeds")
     * @param countStr column header for counts
     * @param speciesStr column header for species
     * @param exampleStr column header for example mature
     */
    private List<SpeciesFeatureCount> readRowsWithExample(ReportTableElement table, String name, String countStr, String speciesStr, String exampleStr)
            throws UnexpectedTableStructureException {
        ClcReportTableModel tableModel = table.getTable();
        int nameIndex = CombineReportUtils.getColumnIndexFor(tableModel, name);
        int countIndex = CombineReportUtils.getColumnIndexFor(tableModel, countStr);
        int speciesIndex = CombineReportUtils.getColumnIndexFor(tableModel, speciesStr);
        // Without an example header no example column is looked up, and exampleIndex stays at an
        // unused -1.
        boolean hasExample = !Null.isEmpty(exampleStr);
        int exampleIndex = hasExample ? CombineReportUtils.getColumnIndexFor(tableModel, exampleStr) : -1;
        List<SpeciesFeatureCount> rows = new ArrayList<>();
        // Uses the table model's own row count, not the rowCount passed to the visitor.
        for (int i = 0; i < tableModel.getRowCount(); i++) {
            String n = tableModel.getValueAt(i, nameIndex);
            String s = tableModel.getValueAt(i, speciesIndex);
            String count = tableModel.getValueAt(i, countIndex);
            // A bad count aborts the whole table. Nothing is stored for the sample, because
            // callers put the list only after this returns.
            int c = CombineReportUtils.parseAsIntOrThrowTableStructureException(integerFormat, count, i);
            SpeciesFeatureCount row = new SpeciesFeatureCount(n, s, c);
            rows.add(row);
            if (hasExample) {
                row.setExampleMature(tableModel.getValueAt(i, exampleIndex));
            }
        }
        return rows;
    }

    /**
     * Read content of table with novel seeds and store in memory.
     */
    private void readNovelSeeds(ReportTableElement table) throws UnexpectedTableStructureException {
        ClcReportTableModel tableModel = table.getTable();
        int rowCount = tableModel.getRowCount();
        int seedIndex = CombineReportUtils.getColumnIndexFor(tableModel, "Seeds");
        int countIndex = CombineReportUtils.getColumnIndexFor(tableModel, "Counts");
        List<FeatureCount> featureCounts = new ArrayList<>(rowCount);
        for (int i = 0; i < rowCount; i++) {
            String seedsString = tableModel.getValueAt(i, seedIndex);
            String countString = tableModel.getValueAt(i, countIndex);
            int c = CombineReportUtils.parseAsIntOrThrowTableStructureException(integerFormat, countString, i);
            featureCounts.add(new FeatureCount(seedsString, c));
        }
        novelSeedRows.put(getSample(), featureCounts);
    }

    /**
     * Build mature table.
     */
    private ReportElement buildMatureTable() {
        return buildRankedTable("Top 20 mature sequences", "Mature", matureRows);
    }

    /**
     * Build name table (top non-Mirbase hits).
     */
    private ReportElement buildNameTable() {
        return buildRankedTable("Top 20 non-miRBase sequences", "Name", nameRows);
    }

    /**
     * Build seeds table.
     */
    private ReportElement buildSeedsTable() {
        // Only the reference seeds table shows the example mature column.
        return buildRankedTableWith("Top 20 seeds (reference)", "Seeds", seedRows, true, true);
    }

    /**
     * Novel seeds table.
     * (no species column)
     */
    private ReportElement buildNovelSeedsTable() {
        return buildNovelTable("Top 20 novel seeds", "Seeds", novelSeedRows);
    }

    /**
     * Build a report section from header and content.
     */
    private static ReportElement buildTableSection(String caption, String[] headers, String[][] content) {
        ClcReportTableModel table = new ClcReportTableModel(headers, content);
        ReportTableElement report = new ReportTableElement(table);
        ReportCompositeElement section = new ReportCompositeElement();
        section.setCaption(caption);
        section.addReportElement(report);
        section.addReportElement(
                new ReportTextElement("? is printed when a feature is not among the top 20 features for the given sample."));
        return section;
    }

    /**
     * Table with features and species,
     * features are ranked by descending average %,
     * and the top features are selected.
     */
    private <T extends FeatureCount> ReportElement buildRankedTable(
        String caption, String nameStr, Map<SampleIdentifier2, List<T>> nameCounts
    ) {
        return buildRankedTableWith(caption, nameStr, nameCounts, true, false);
    }

    /**
     * Table with novel features where the key is just the name of the feature,
     * and ranked by descending average %, and the top features are selected.
     */
    private <T extends FeatureCount> ReportElement buildNovelTable(
        String caption, String nameStr, Map<SampleIdentifier2, List<FeatureCount>> nameCounts
    ) {
        return buildRankedTableWith(caption, nameStr, nameCounts, false, false);
    }

    /**
     * Table with features,
     * features are ranked by descending average %,
     * and the top features are selected.
     *
     * @param caption report caption for section
     * @param nameStr header for feature name
     * @param nameCounts features and their counted per samples
     * @param includeSpecies whether to include species column in the table
     * @param includeExample whether to include example mature column in the table
     */
    private <T extends FeatureCount> ReportElement buildRankedTableWith(
        String caption, String nameStr, Map<SampleIdentifier2, List<T>> nameCounts,
        boolean includeSpecies, boolean includeExample
    ) {
        RankedFeatures rankedMatures = rankFeatures(nameCounts);
        // Name and average columns, plus one per ranked sample, plus optional species and example
        // columns. So 3 samples with both options give 7 columns.
        int columnCount = 2 + rankedMatures.getSamples().size();
        if (includeSpecies) {
            columnCount++;
        }
        if (includeExample) {
            columnCount++;
        }
        String[] headers = new String[columnCount];
        String[][] content = new String[rankedMatures.getFeatures().size()][headers.length];
        // offset always points at the last filled column, giving the order name, example, species,
        // average, then samples.
        int offset = 0;

        // Column for key name.
        headers[offset] = nameStr;
        // Column with example mature if applicable.
        if (includeExample) {
            headers[++offset] = "Example mature miRNA";
        }
        // Column with species if applicable.
        if (includeSpecies) {
            headers[++offset] = "Species";
        }
        // Column with average % counts.
        headers[++offset] = "Average %";

        // Columns for samples.
        List<SampleIdentifier2> samples = rankedMatures.getSamples();
        for (int i = 0; i < samples.size(); i++) {
            headers[i + offset + 1] = samples.get(i).getLabel();
        }
        List<RankedFeature> matures = rankedMatures.getFeatures();
        // Averages are fractions and are printed times 100, so 0.0123 shows as "1.23".
        for (int i = 0; i < matures.size(); i++) {
            offset = 0;
            RankedFeature mature = matures.get(i);
            content[i][offset] = mature.getName();
            // Column with example mature if applicable.
            if (includeExample) {
                content[i][++offset] = mature.getExampleMature();
            }
            // Column with species if applicable.
            if (includeSpecies) {
                content[i][++offset] = mature.getSpecies();
            }
            // Column with average % counts.
            content[i][++offset] = decimalFormat.format(100 * mature.getAverage());
            // Columns for samples.
            fillSampleCounts(content[i], offset + 1, mature, samples);
        }
        return buildTableSection(caption, headers, content);
    }

    /**
     * Fill feature counts per sample into report table row (as strings).
     * If counts are unspecified the placeholder "?" is inserted instead.
     */
    private void fillSampleCounts(String[] row, int offset, RankedFeature feature, List<SampleIdentifier2> samples) {
        for (int i = 0; i < samples.size(); i++) {
            Integer count = feature.getCount(samples.get(i));
            // "?" marks a sample with no count for this feature, meaning the feature was not in
            // that sample's table.
            String countString = count != null ? integerFormat.format(count) : "?";
            row[i + offset] = countString;
        }
    }

    /**
     * Rank map of features per sample where feature counts are represented as frequencies, i.e. percentage.
     */
    private <T extends FeatureCount> RankedFeatures rankFeatures(Map<SampleIdentifier2, List<T>> nameCounts) {
        // With no samples the table is empty and has only the name, optional and average headers.
        if (nameCounts.isEmpty()) {
            return new RankedFeatures(Collections.emptyList(), Collections.emptyList());
        }
        List<SampleIdentifier2> samples = new ArrayList<>();
        Map<FeatureKey, Double> averages = new HashMap<>();
        Map<FeatureKey, Map<SampleIdentifier2, Integer>> sampleCounts_ = new HashMap<>();
        for (Map.Entry<SampleIdentifier2, List<T>> nameCount : nameCounts.entrySet()) {
            SampleIdentifier2 sample = nameCount.getKey();
            // The denominator comes from the map-and-annotate table. A sample without one is left
            // out of the columns and of the average's divisor.
            Integer totalCount = totalCounts.get(sample);
            if (totalCount == null) {
                // Samples without a total count are skipped
                logger.info("Failed to find total count for " + sample);
            } else {
                samples.add(sample);
                for (FeatureCount count : nameCount.getValue()) {
                    // 1. forces floating-point division, so 50 of 2,000 reads gives 0.025.
                    double freq = 1. * count.getCount() / totalCount;
                    FeatureKey key = count.toKey();
                    Double average = averages.get(key);
                    // Fractions from each sample are summed. When the key already exists, HashMap
                    // keeps its first key object, so a feature's example mature comes from the
                    // first sample iterated that listed it.
                    averages.put(key, (average == null ? 0 : average) + freq);
                    Map<SampleIdentifier2, Integer> sampleCounts = sampleCounts_.get(key);
                    if (sampleCounts == null) {
                        sampleCounts = new HashMap<>();
                        sampleCounts_.put(key, sampleCounts);
                    }
                    sampleCounts.put(sample, count.getCount());
                }
            }
        }
        // Sample columns follow SampleIdentifier2 ordering, not visit order.
        Collections.sort(samples);
        List<RankedFeature> matures = new ArrayList<>(averages.size());
        for (Map.Entry<FeatureKey, Double> average : averages.entrySet()) {
            FeatureKey key = average.getKey();
            // Divides by all samples with a total, so a missing feature counts as 0: 0.02 in one
            // of two samples averages to 0.01.
            double avg = average.getValue() / samples.size();
            Map<SampleIdentifier2, Integer> sampleCounts = sampleCounts_.get(key);
            matures.add(new RankedFeature(key, avg, sampleCounts));
        }
        // Sorted descending by average. Collections.sort is stable, so ties keep HashMap iteration
        // order, which is unspecified.
        Collections.sort(matures, Comparator.comparing(RankedFeature::getAverage).reversed());
        // The 20 matches the "top 20" captions and footnote text; these must change together.
        List<RankedFeature> topMatures = CombineReportUtils.maxElements(matures, 20);
        return new RankedFeatures(samples, topMatures);
    }

    //
    // Nested classes
    //
    // feature and count
    private static class FeatureCount {

        public FeatureCount(String name, int count) {
            this.name = name;
            this.count = count;
        }

        public String getName() {
            return name;
        }

        public int getCount() {
            return count;
        }

        /**
         * Overridden in SpeciesFeatureCount, so species-bearing rows merge by name and species
         * instead of by name alone.
         */
        public FeatureKey toKey() {
            return new FeatureKey(name);
        }

        private final String name;
        private final int count;
    }

    // FeatureCount plus species
    private static class SpeciesFeatureCount extends FeatureCount {

        public SpeciesFeatureCount(String name, String species, int count) {
            super(name, count);
            this.species = species;
        }

        public void setExampleMature(String exampleMature) {
            this.exampleMature = exampleMature;
        }

        @Override
        public SpeciesFeatureKey toKey() {
            // The example travels on the key but is not part of its equality.
            SpeciesFeatureKey key = new SpeciesFeatureKey(getName(), species);
            key.setExampleMature(exampleMature);
            return key;
        }

        private final String species;
        private String exampleMature;
    }

    // Key representing the name of a feature
    // Can be used to merge feature read from tables
    private static class FeatureKey {
        
        public FeatureKey(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        @Override
        public int hashCode() {
            return name.hashCode();
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof FeatureKey) {
                FeatureKey key = (FeatureKey) o;
                return name.equals(key.name);
            }
            return false;
        }

        private final String name;
    }

    // Key wrapping both name and species
    private static class SpeciesFeatureKey extends FeatureKey {

        public SpeciesFeatureKey(String name, String species) {
            super(name);
            this.species = species;
        }

        public String getSpecies() {
            return species;
        }

        public void setExampleMature(String exampleMature) {
            this.exampleMature = exampleMature;
        }

        public String getExampleMature() {
            return exampleMature;
        }

        @Override
        public int hashCode() {
            return super.hashCode() ^ species.hashCode();
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof SpeciesFeatureKey) {
                SpeciesFeatureKey key = (SpeciesFeatureKey) o;
                // Equality uses name and species only, so keys that differ just in example mature
                // merge into one feature.
                return super.equals(key) && species.equals(key.species);
            }
            return false;
        }

        private final String species;
        private String exampleMature;
    }

    // Collection of ranked features.
    // Features are ranked by average frequency across samples i.e.
    // per sample feature count relative to total number of reads in sample.
    private static class RankedFeatures {
        public RankedFeatures(List<SampleIdentifier2> samples, List<RankedFeature> features) {
            this.samples = samples;
            this.features = features;
        }

        public List<SampleIdentifier2> getSamples() {
            return samples;
        }

        public List<RankedFeature> getFeatures() {
            return features;
        }

        private final List<SampleIdentifier2> samples;
        private final List<RankedFeature> features;
    }

    // Ranked feature.
    // Feature and average frequency.
    private static class RankedFeature {
        public RankedFeature(FeatureKey key, double average, Map<SampleIdentifier2, Integer> sampleCounts) {
            this.key = key;
            this.averageFraction = average;
            this.countsBySample = sampleCounts;
        }

        public String getName() {
            return key.getName();
        }

        public String getSpecies() {
            if (key instanceof SpeciesFeatureKey) {
                return ((SpeciesFeatureKey) key).getSpecies();
            } else {
                // Only reached when includeSpecies is set, which the build methods do only for
                // species-keyed tables.
                throw new UnsupportedOperationException("No species in key");
            }
        }

        public String getExampleMature() {
            if (key instanceof SpeciesFeatureKey) {
                return ((SpeciesFeatureKey) key).getExampleMature();
            } else {
                // The example is read only for the seeds table, whose keys always carry species.
                throw new UnsupportedOperationException("No species in key");
            }
        }

        public double getAverage() {
            return averageFraction;
        }

        public Integer getCount(SampleIdentifier2 sample) {
            return countsBySample.get(sample);
        }

        private final FeatureKey key;
        private final double averageFraction;
        private final Map<SampleIdentifier2, Integer> countsBySample;
    }

    //
    // Class fields
    //
    // Total counts per sample
    private final Map<SampleIdentifier2, Integer> totalCounts = new HashMap<>();
    // Mature rows per sample, read from tables.
    private final Map<SampleIdentifier2, List<SpeciesFeatureCount>> matureRows = new HashMap<>();
    // Name rows per sample, read from tables.
    private final Map<SampleIdentifier2, List<SpeciesFeatureCount>> nameRows = new HashMap<>();
    // Seeds rows per sample, read from tables.
    private final Map<SampleIdentifier2, List<SpeciesFeatureCount>> seedRows = new HashMap<>();
    // Novel seeds rows per sample, read from tables.
    private final Map<SampleIdentifier2, List<FeatureCount>> novelSeedRows = new HashMap<>();
    /**
     * Initialized before the constructor body runs, although declared after it. Both parsing and
     * output use it.
     */
    private final NumberFormat integerFormat = NumberFormat.getIntegerInstance();
    private final NumberFormat decimalFormat = NumberFormat.getInstance();
    private boolean includeCustomDatabases = false;
}
