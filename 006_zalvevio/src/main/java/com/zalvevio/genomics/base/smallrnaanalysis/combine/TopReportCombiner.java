/*
 * Collects each sample's total read count and top-feature tables from per-sample small RNA
 * reports, then merges them into cross-sample "top 20" report sections. The table visitor
 * inherited from TableTraversingReportCombiner calls doVisitTableElement once per table; each call
 * parses one table and stores the result in a per-sample map keyed by the sample the base class
 * reports as current. createReferencesSection and createSeedSection must run after all reports
 * have been visited. They feed each map through combine, which needs the summary totals in
 * sampleToTotalCount to turn counts into fractions, and then lay the merged entries out as text
 * tables.
 */
package com.zalvevio.genomics.base.smallrnaanalysis.combine;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.datatypes.report.ClcReportTableModel;
import com.zalvevio.api.clc.datatypes.report.ReportCompositeElement;
import com.zalvevio.api.clc.datatypes.report.ReportTableElement;
import com.zalvevio.api.clc.datatypes.report.ReportTextElement;
import com.zalvevio.api.free.datatypes.report.ReportElement;
import com.zalvevio.api.genomics.base.smallrnaanalysis.CombineReportUtils;
import com.zalvevio.api.genomics.base.smallrnaanalysis.UnexpectedTableStructureException;
import com.zalvevio.genomics.base.algo.smallrnaanalysis.DefaultSmallRnaAnnotationReportBuilder;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public class TopReportCombiner extends TableTraversingReportCombiner {

    /**
     * Shown in a sample's count cell when that feature was not in that sample's own top table.
     */
    private static final String NO_INFORMATION_AVAILABLE = "?";

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Plugin, TopReportCombiner.class);

    /**
     * Caps the number of merged rows per section; it also appears in the explanatory note under
     * each table.
     */
    private static final int TOP_COUNT = 20;

    private static final String EXAMPLE_MATURE_NAME = "Example mature miRNA";
    private static final String SPECIES_COLUMN_NAME = "Species";
    private static final String AVERAGE_FRACTION_COLUMN_NAME = "Average %";
    /**
     * Sum of the "Read" rows of each sample's summary table; it is the denominator for every
     * fraction, and samples missing here are left out of the merged tables.
     */
    private final Map<SampleIdentifier, Integer> sampleToTotalCount = new HashMap<>();
    /**
     * Per-sample parsed tables, one map per tag. A later table with the same tag for the same
     * sample replaces the earlier list.
     */
    private final Map<SampleIdentifier, List<CountAndSpeciesEntry>> sampleToTopMatures = new HashMap<>();
    private final Map<SampleIdentifier, List<CountAndSpeciesEntry>> sampleToTopNonMirBases = new HashMap<>();
    private final Map<SampleIdentifier, List<CountAndSpeciesEntry>> sampleToTopSeeds = new HashMap<>();
    private final Map<SampleIdentifier, List<CountEntry>> sampleToTopNovelSeeds = new HashMap<>();

    /**
     * Used both to parse counts back from report text and to format counts for output, in the
     * default locale. NumberFormat instances are not synchronized, so one combiner should be used
     * by one thread at a time.
     */
    private final NumberFormat integerFormat = NumberFormat.getIntegerInstance();
    /**
     * Fixed two decimals, so an average fraction of 0.1 is printed as "10.00" once multiplied by
     * 100.
     */
    private final NumberFormat avgFractionFormat = NumberFormat.getInstance();

    /**
     * Set by any "Top Custom Databases" table; without one, the non-miRBase section is left out of
     * the references section.
     */
    private boolean hasSeenNonMirBaseTable = false;

    public TopReportCombiner(SampleIdentifierCollector sampleIdentifierCollector,
                             UnexpectedReportStructureCallback unexpectedReportStructureCallback) {
        super(sampleIdentifierCollector, unexpectedReportStructureCallback);
        avgFractionFormat.setMaximumFractionDigits(2);
        avgFractionFormat.setMinimumFractionDigits(2);
    }

    /**
     * Dispatches on the table's tag; tables with other tags are ignored.
     */
    @Override
    protected void doVisitTableElement(ReportTableElement reportTableElement,
                                       String[] columnNames,
                                       int rowCount,
                                       String caption) throws UnexpectedTableStructureException {
        String tag = CombineReportUtils.getTag(reportTableElement);
        if ("Map and annotate summary".equals(tag)) {
            doVisitSummaryTable(reportTableElement, columnNames, rowCount);
        }
        // This chain is separate from the summary check above, so the summary table is handled by
        // its own test and the four top-table tags are mutually exclusive.
        if ("Top Mature".equals(tag)) {
            doVisitMatureTable(reportTableElement);
        }
        else if ("Top Custom Databases".equals(tag)) {
            hasSeenNonMirBaseTable = true;
            doVisitNonMirBaseTable(reportTableElement);
        }
        else if ("Top Seeds".equals(tag)) {
            doVisitSeedTable(reportTableElement);
        }
        else if ("Novel Seeds".equals(tag)) {
            doVisitNovelSeedTable(reportTableElement);
        }
    }

    /**
     * Builds the mature section always, and the custom-database section only when such a table was
     * visited.
     */
    public ReportElement createReferencesSection() {
        ReportCompositeElement section = new ReportCompositeElement();
        section.setCaption("Reference sequences");
        section.addReportElement(createTopMatureSection());
        if (hasSeenNonMirBaseTable) {
            section.addReportElement(createTopNonMirBaseSection());
        }
        return section;
    }

    /**
     * Both seed subsections are always added; with no visited seed tables they come out as tables
     * with headers only.
     */
    public ReportElement createSeedSection() {
        ReportCompositeElement section = new ReportCompositeElement();
        section.setCaption("Seeds report");
        section.addReportElement(createTopSeedSection());
        section.addReportElement(createTopNovelSeedSection());
        return section;
    }

    /**
     * The column set decides whether the single-sample or multiple-sample layout is used, which in
     * turn picks the type and total column indices; any other set of headers is rejected.
     */
    private void doVisitSummaryTable(ReportTableElement reportTableElement, String[] columnNames, int rowCount) throws UnexpectedTableStructureException {
        boolean singleton;
        if (Arrays.equals(DefaultSmallRnaAnnotationReportBuilder.getSummaryColumnNamesSingleSample(),
                          columnNames)) {
            singleton = true;
        }
        else if (Arrays.equals(DefaultSmallRnaAnnotationReportBuilder.getSummaryColumnNamesMultipleSamples(),
                               columnNames)) {
            singleton = false;
        }
        else {
            throw new UnexpectedTableStructureException("Unexpected columns in map-and-annotate summary: " + Arrays.asList(columnNames));
        }
        int typeColumnIndex = DefaultSmallRnaAnnotationReportBuilder.getSummaryTypeColumn(singleton);
        ClcReportTableModel table = reportTableElement.getTable();
        int totalColumnIndex = DefaultSmallRnaAnnotationReportBuilder.getSummaryTotalCountColumn(singleton);
        int sumTotalCount = 0;
        // Adds the total of every row typed "Read", so a summary holding several read rows yields
        // their sum, and a summary with none stores 0.
        for (int i = 0; i < rowCount; i++) {
            String type = (String) table.getValueAt(i, typeColumnIndex);
            if ("Read".equals(type)) {
                String totalColumnValue = (String) table.getValueAt(i, totalColumnIndex);
                int totalCount = CombineReportUtils.parseAsIntOrThrowTableStructureException(integerFormat, totalColumnValue, i);
                sumTotalCount += totalCount;
            }
        }
        // Stored even when 0. A stored total marks the sample as usable in combine.
        SampleIdentifier sampleIdentifier = getCurrentSampleIdentifier();
        sampleToTotalCount.put(sampleIdentifier, sumTotalCount);
    }

    /**
     * Mature tables carry a species column but no example-mature column.
     */
    private void doVisitMatureTable(ReportTableElement reportTableElement) throws UnexpectedTableStructureException {
        List<CountAndSpeciesEntry> top = parseCountAndSpeciesTable(reportTableElement, "Mature", "Counts", SPECIES_COLUMN_NAME);
        SampleIdentifier sampleIdentifier = getCurrentSampleIdentifier();
        sampleToTopMatures.put(sampleIdentifier, top);
    }

    /**
     * Custom-database tables use "Resource" in the species slot, so their entries are keyed by
     * name plus resource.
     */
    private void doVisitNonMirBaseTable(ReportTableElement reportTableElement) throws UnexpectedTableStructureException {
        List<CountAndSpeciesEntry> top = parseCountAndSpeciesTable(reportTableElement, "Name", "Counts", "Resource");
        SampleIdentifier sampleIdentifier = getCurrentSampleIdentifier();
        sampleToTopNonMirBases.put(sampleIdentifier, top);
    }

    /**
     * Only seed tables carry an example mature; it rides along on the entry but is not part of its
     * identity.
     */
    private void doVisitSeedTable(ReportTableElement reportTableElement) throws UnexpectedTableStructureException {
        List<CountAndSpeciesEntry> top = parseCountAndSpeciesTable(reportTableElement, "Seeds", "Counts", SPECIES_COLUMN_NAME, EXAMPLE_MATURE_NAME);
        SampleIdentifier sampleIdentifier = getCurrentSampleIdentifier();
        sampleToTopSeeds.put(sampleIdentifier, top);
    }

    private List<CountAndSpeciesEntry> parseCountAndSpeciesTable(ReportTableElement reportTableElement, String nameHeader, String countHeader, String speciesHeader) throws UnexpectedTableStructureException {
        return parseCountAndSpeciesTable(reportTableElement, nameHeader, countHeader, speciesHeader, null);
    }

    /**
     * Looks up the columns by header name, so column order in the source table does not matter. It
     * returns one entry per row in table order.
     */
    private List<CountAndSpeciesEntry> parseCountAndSpeciesTable(ReportTableElement reportTableElement, String nameHeader, String countHeader, String speciesHeader, String exampleMatureHeader) throws UnexpectedTableStructureException {
        ClcReportTableModel model = reportTableElement.getTable();
        int nameColumnIndex = CombineReportUtils.getColumnIndexFor(model, nameHeader);
        int countColumnIndex = CombineReportUtils.getColumnIndexFor(model, countHeader);
        int speciesColumnIndex = CombineReportUtils.getColumnIndexFor(model, speciesHeader);

        // The example-mature column is looked up only when a header is given. Index -1 marks its
        // absence and is never read, because the read below is guarded by the same flag.
        boolean hasMatureColumn = !Null.isEmpty(exampleMatureHeader);
        int exampleMatureColumnIndex = hasMatureColumn ? CombineReportUtils.getColumnIndexFor(model, exampleMatureHeader) : -1;

        List<CountAndSpeciesEntry> top = new ArrayList<>();
        for (int i = 0; i < model.getRowCount(); i++) {
            String seed = (String) model.getValueAt(i, nameColumnIndex);
            String species = (String) model.getValueAt(i, speciesColumnIndex);
            String countString = (String) model.getValueAt(i, countColumnIndex);
            // Counts are stored as formatted text, so they are parsed back with the same integer
            // format; the row index is passed along for the error report.
            int count = CombineReportUtils.parseAsIntOrThrowTableStructureException(integerFormat, countString, i);
            CountAndSpeciesEntry countAndSpeciesEntry = new CountAndSpeciesEntry(seed, species, count);
            top.add(countAndSpeciesEntry);
            if (hasMatureColumn) {
                String exampleMature = (String) model.getValueAt(i, exampleMatureColumnIndex);
                countAndSpeciesEntry.setExampleMature(exampleMature);
            }
        }
        return top;
    }

    /**
     * Novel seeds have no species column, so they become plain CountEntry objects keyed by name
     * alone.
     */
    private void doVisitNovelSeedTable(ReportTableElement reportTableElement) throws UnexpectedTableStructureException {
        ClcReportTableModel model = reportTableElement.getTable();
        int rowCount = model.getRowCount();

        int nameColumnIndex = CombineReportUtils.getColumnIndexFor(model, "Seeds");
        int countColumnIndex = CombineReportUtils.getColumnIndexFor(model, "Counts");

        List<CountEntry> topNovelSeeds = new ArrayList<>(rowCount);
        for (int i = 0; i < rowCount; i++) {
            String seed = (String) model.getValueAt(i, nameColumnIndex);
            String countString = (String) model.getValueAt(i, countColumnIndex);
            int count = CombineReportUtils.parseAsIntOrThrowTableStructureException(integerFormat, countString, i);
            topNovelSeeds.add(new CountEntry(seed, count));
        }
        SampleIdentifier sampleIdentifier = getCurrentSampleIdentifier();
        sampleToTopNovelSeeds.put(sampleIdentifier, topNovelSeeds);
    }

    private ReportElement createTopMatureSection() {
        return createTopTableSectionWithSpecies("Top 20 mature sequences",
                                                "Mature",
                                                sampleToTopMatures);
    }

    private ReportElement createTopNonMirBaseSection() {
        return createTopTableSectionWithSpecies("Top 20 non-miRBase sequences",
                                                "Name",
                                                sampleToTopNonMirBases);
    }

    /**
     * The only caller that asks for both species and example-mature columns; the seed entries are
     * CountAndSpeciesEntry objects, so both getters on the merged entries work.
     */
    private ReportElement createTopSeedSection() {
        return createTopTableSection("Top 20 seeds (reference)",
                                     "Seeds",
                                     sampleToTopSeeds, true, true);
    }

    private ReportElement createTopNovelSeedSection() {
        return createTopTableSectionWithoutSpecies("Top 20 novel seeds",
                                                   "Seeds",
                                                   sampleToTopNovelSeeds);
    }

    /**
     * Wraps one table in a captioned composite and appends the note explaining the "?" cells.
     */
    private static ReportElement createTableSubSection(String caption, String[] columnNames, String[][] rows) {
        ClcReportTableModel model = new ClcReportTableModel(columnNames, rows);
        ReportTableElement table = new ReportTableElement(model);
        ReportCompositeElement subSection = new ReportCompositeElement();
        subSection.setCaption(caption);
        subSection.addReportElement(table);
        subSection.addReportElement(new ReportTextElement("? is printed when a feature is not among the top " + TOP_COUNT + " features for the given sample."));
        return subSection;
    }

    /**
     * Only for maps whose entries carry species keys; otherwise getSpecies on the merged rows
     * would throw.
     */
    private <T extends CountEntry> ReportElement createTopTableSectionWithSpecies(String sectionCaption, String nameCaption, Map<SampleIdentifier, List<T>> sampleToCounts) {
        return createTopTableSection(sectionCaption, nameCaption, sampleToCounts, true,false);
    }

    /**
     * Used for novel seeds, whose plain name keys have no species or example mature.
     */
    private <T extends CountEntry> ReportElement createTopTableSectionWithoutSpecies(String sectionCaption, String nameCaption, Map<SampleIdentifier, List<CountEntry>> sampleToCounts) {
        return createTopTableSection(sectionCaption, nameCaption, sampleToCounts, false,false);
    }

    /**
     * Merges the per-sample lists, then lays out fixed leading columns followed by one count
     * column per sample, in the sorted sample order chosen by combine.
     */
    private <T extends CountEntry> ReportElement createTopTableSection(String sectionCaption, String nameCaption, Map<SampleIdentifier, List<T>> sampleToCounts, boolean includeSpecies, boolean includeExampleMature) {
        CombinedTable combinedTable = combine(sampleToCounts);

        int nameColumnIndex = 0;
        int exampleMatureIndex = 1;
        // Optional columns shift the later indices left when absent. With both flags true: name 0,
        // example 1, species 2, average 3, samples from 4. With species only: name 0, species 1,
        // average 2, samples from 3. With neither: name 0, average 1, samples from 2.
        int speciesColumnIndex = includeExampleMature ? exampleMatureIndex + 1 : exampleMatureIndex;
        int avgFractionColumnIndex = includeSpecies ? speciesColumnIndex + 1 : speciesColumnIndex;
        int lastColumnIndexBeforeSamples = avgFractionColumnIndex;
        int columnCountBeforeSamples = lastColumnIndexBeforeSamples + 1;

        List<SampleIdentifier> samples = combinedTable.getSamples();
        String[] columnNames = new String[columnCountBeforeSamples + samples.size()];
        columnNames[nameColumnIndex] = nameCaption;
        if (includeExampleMature) {
            columnNames[exampleMatureIndex] = EXAMPLE_MATURE_NAME;
        }
        if (includeSpecies) {
            columnNames[speciesColumnIndex] = SPECIES_COLUMN_NAME;
        }
        columnNames[avgFractionColumnIndex] = AVERAGE_FRACTION_COLUMN_NAME;
        for (int j = 0; j < samples.size(); j++) {
            SampleIdentifier sampleIdentifier = samples.get(j);
            columnNames[j + columnCountBeforeSamples] = sampleIdentifier.getForDisplay();
        }
        List<CombinedTableEntry> entries = combinedTable.getEntries();
        String[][] rows = new String[entries.size()][columnNames.length];
        for (int i = 0; i < entries.size(); i++) {
            CombinedTableEntry entry = entries.get(i);

            rows[i][nameColumnIndex] = entry.getName();

            if (includeExampleMature) {
                rows[i][exampleMatureIndex] = entry.getExampleMature();
            }
            if (includeSpecies) {
                rows[i][speciesColumnIndex] = entry.getSpecies();
            }
            // The average is stored as a fraction between 0 and 1, so it is scaled to a percentage
            // before formatting.
            rows[i][avgFractionColumnIndex] = avgFractionFormat.format(entry.getAverageFraction() * 100);
            populateRowSamplesPart(rows[i], columnCountBeforeSamples, entry, samples);
        }
        return createTableSubSection(sectionCaption, columnNames, rows);
    }

    /**
     * Fills one cell per sample starting at columnCountBeforeSamples, keeping the same order as
     * the header columns.
     */
    private void populateRowSamplesPart(String[] row, int columnCountBeforeSamples, CombinedTableEntry entry, List<SampleIdentifier> samples) {
        for (int j = 0; j < samples.size(); j++) {
            SampleIdentifier sampleIdentifier = samples.get(j);
            Integer count = entry.getCount(sampleIdentifier);
            String countString;
            // A null count means the feature was missing from that sample's top table, not that
            // its count is zero.
            if (count != null) {
                countString = integerFormat.format(count);
            } else {
                countString = NO_INFORMATION_AVAILABLE;
            }
            row[j + columnCountBeforeSamples] = countString;
        }
    }

    /**
     * Merges entries with equal keys across samples, averages their fractions of each sample's
     * read total, and returns the samples and the highest-averaging entries.
     */
    private <T extends CountEntry> CombinedTable combine(Map<SampleIdentifier, List<T>> sampleIdentifierToEntries) {
        // No visited tables of this kind gives an empty table, and with it a section with only the
        // fixed headers.
        if (sampleIdentifierToEntries.isEmpty()) {
            return new CombinedTable(Collections.emptyList(), Collections.emptyList());
        }
        List<SampleIdentifier> samples = new ArrayList<>();
        Map<CountEntryKey, Double> keyToSumFraction = new HashMap<>();
        Map<CountEntryKey, Map<SampleIdentifier, Integer>> keyToIdentifierToCount = new HashMap<>();
        for (Map.Entry<SampleIdentifier, List<T>> entry : sampleIdentifierToEntries.entrySet()) {
            SampleIdentifier sampleIdentifier = entry.getKey();
            Integer sumCount = sampleToTotalCount.get(sampleIdentifier);
            // A sample without a summary total cannot be turned into fractions, so it is dropped
            // entirely: no column, and no share in the averages.
            if (sumCount == null) {
                LOGGER.info("Failed to find total count for " + sampleIdentifier);
                continue;
            }
            samples.add(sampleIdentifier);

            List<? extends CountEntry> entries;
            entries = entry.getValue();

            for (CountEntry each : entries) {
                int count = each.getCount();
                // Multiplying by 1.0 forces floating-point division; for example, 50 reads out of
                // 1000 gives 0.05.
                double fraction = 1.0 * count / sumCount;
                CountEntryKey key = each.getKey(); // Only (name, species) is used for equals/hashcode
                // HashMap.put on a key already present keeps the first key object, so the example
                // mature that is shown comes from whichever sample's entry was inserted first.
                Double soFar = keyToSumFraction.get(key);
                double newSumFraction = (soFar == null ? 0d : soFar) + fraction;
                keyToSumFraction.put(key, newSumFraction);
                Map<SampleIdentifier, Integer> identifierToCount = keyToIdentifierToCount.get(key);
                if (identifierToCount == null) {
                    identifierToCount = new HashMap<>();
                    keyToIdentifierToCount.put(key, identifierToCount);
                }
                identifierToCount.put(sampleIdentifier, count);
            }
        }
        // Gives columns a stable order independent of HashMap iteration; SampleIdentifier must be
        // Comparable for this call.
        Collections.sort(samples);

        List<CombinedTableEntry> allEntries = new ArrayList<>(keyToSumFraction.size());
        for (Map.Entry<CountEntryKey, Double> keyAndSumFraction : keyToSumFraction.entrySet()) {
            CountEntryKey key = keyAndSumFraction.getKey();
            double sumFraction = keyAndSumFraction.getValue();
            // Divides by every usable sample, not just those listing the feature, so absence
            // counts as zero. With A at 50/1000 and B at 300/2000, (0.05+0.15)/2 = 0.10. If only A
            // lists it, 0.05/2 = 0.025, shown as "2.50" with "?" under B.
            double averageFraction = sumFraction / samples.size();
            Map<SampleIdentifier, Integer> sampleIdentifierToCount = keyToIdentifierToCount.get(key);
            allEntries.add(new CombinedTableEntry(key, averageFraction, sampleIdentifierToCount));
        }

        // Sorted before the cut so the kept rows have the highest averages; ties keep the
        // HashMap's iteration order, since the sort is stable.
        Comparator<CombinedTableEntry> mostFrequentFirst = Comparator.comparing(CombinedTableEntry::getAverageFraction).reversed();
        Collections.sort(allEntries, mostFrequentFirst);
        List<CombinedTableEntry> top = CombineReportUtils.maxElements(allEntries, TOP_COUNT);
        return new CombinedTable(samples, top);
    }

    /**
     * One parsed row: a name and its count in one sample.
     */
    private static class CountEntry {
        private final String name;
        private final int count;

        public CountEntry(String name, int count) {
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
         * Name-only identity, used to merge rows across samples; a new key object is made on each
         * call.
         */
        public CountEntryKey getKey() {
            return new CountEntryKey(name);
        }
    }

    /**
     * Adds species to the identity; the example mature is extra payload copied onto the key.
     */
    private static class CountAndSpeciesEntry extends CountEntry {
        private final String species;
        private String exampleMature; // Only to be populated for seeds, not used in hashCode or equals

        public CountAndSpeciesEntry(String name, String species, int count) {
            super(name, count);
            this.species = species;
        }

        public void setExampleMature(String example) {
            this.exampleMature = example;
        }

        /**
         * Copies the example mature onto the key, since combine keeps only keys, and the key is
         * where the merged row later reads it from.
         */
        @Override
        public CountAndSpeciesEntryKey getKey() {
            CountAndSpeciesEntryKey countAndSpeciesEntryKey = new CountAndSpeciesEntryKey(getName(), species);
            countAndSpeciesEntryKey.setExampleMature(exampleMature);
            return countAndSpeciesEntryKey;
        }

    }

    /**
     * Equality and hash code use only the name.
     */
    private static class CountEntryKey {
        private final String name;

        public CountEntryKey(String name) {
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
        public boolean equals(Object obj) {
            if (obj instanceof CountEntryKey) {
                CountEntryKey that = (CountEntryKey) obj;
                return name.equals(that.name);
            }
            else {
                return false;
            }
        }
    }

    /**
     * Equality and hash code use name and species; exampleMature is left out so that seeds from
     * different samples merge even when their examples differ.
     */
    private static class CountAndSpeciesEntryKey extends CountEntryKey {
        private final String species;
        private String exampleMature;

        public CountAndSpeciesEntryKey(String name, String species) {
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
        public boolean equals(Object obj) {
            if (obj instanceof CountAndSpeciesEntryKey) {
                CountAndSpeciesEntryKey that = (CountAndSpeciesEntryKey) obj;
                return super.equals(that) &&
                       this.species.equals(that.species);
            }
            else {
                return false;
            }
        }
    }

    /**
     * Result of combine: the sorted usable samples plus the ranked entries.
     */
    private static class CombinedTable {

        private final List<SampleIdentifier> samples;
        private final List<CombinedTableEntry> entries;

        public CombinedTable(List<SampleIdentifier> samples, List<CombinedTableEntry> entries) {
            this.samples = samples;
            this.entries = entries;
        }

        public List<SampleIdentifier> getSamples() {
            return samples;
        }

        public List<CombinedTableEntry> getEntries() {
            return entries;
        }
    }

    /**
     * One merged row: the key chosen when the feature was first seen, its average fraction, and
     * the counts from the samples that listed it.
     */
    private static class CombinedTableEntry {
        private final CountEntryKey representativeKey;
        private final double averageFraction;
        private final Map<SampleIdentifier, Integer> sampleIdentifierToCount;

        public CombinedTableEntry(CountEntryKey representativeKey,
                                  double averageFraction,
                                  Map<SampleIdentifier, Integer> sampleIdentifierToCount) {
            this.representativeKey = representativeKey;
            this.averageFraction = averageFraction;
            this.sampleIdentifierToCount = sampleIdentifierToCount;
        }

        public String getName() {
            return representativeKey.getName();
        }

        /**
         * Only valid for species keys; callers pass includeSpecies only for maps built from
         * CountAndSpeciesEntry.
         */
        public String getSpecies() {
            if (representativeKey instanceof CountAndSpeciesEntryKey) {
                return ((CountAndSpeciesEntryKey) representativeKey).getSpecies();
            }
            throw new UnsupportedOperationException("No species in key");
        }

        public String getExampleMature() {
            if (representativeKey instanceof CountAndSpeciesEntryKey) {
                return ((CountAndSpeciesEntryKey) representativeKey).getExampleMature();
            }
            throw new UnsupportedOperationException("No species in key");
        }

        public double getAverageFraction() {
            return averageFraction;
        }

        /**
         * Returns null for samples whose top table lacked this feature, which
         * populateRowSamplesPart prints as "?".
         */
        public Integer getCount(SampleIdentifier sampleIdentifier) {
            return sampleIdentifierToCount.get(sampleIdentifier);
        }
    }
}
