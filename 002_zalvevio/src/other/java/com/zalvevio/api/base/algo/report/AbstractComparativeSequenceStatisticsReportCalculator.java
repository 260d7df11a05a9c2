/*
 * Builds report elements that compare several sequences side by side, with one column per sequence
 * in the order of the list given to the constructor. The constructor copies the list to an array,
 * creates a locale number format shared by all table methods, and records whether any sequence
 * holds ambiguity symbols, which later adds a note to the atom tables. Atom tables take two steps:
 * getAtomCompositions yields one count map per sequence, getAtomFreq turns those into frequencies,
 * and each list goes to its report element method, which reads entry c as column c. createReport
 * wraps the finished elements in a SimpleReport.
 */
package com.zalvevio.api.base.algo.report;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.MapOfCounts;
import com.zalvevio.api.clc.algorithms.report.AbstractReportCalculator;
import com.zalvevio.api.clc.datatypes.report.ClcReportTableModel;
import com.zalvevio.api.clc.datatypes.report.ReportCompositeElement;
import com.zalvevio.api.clc.datatypes.report.ReportStringElement;
import com.zalvevio.api.clc.datatypes.report.ReportTableElement;
import com.zalvevio.api.clc.datatypes.report.SimpleReport;
import com.zalvevio.api.free.datatypes.bioinformatics.chemistry.Atom;
import com.zalvevio.api.free.datatypes.bioinformatics.chemistry.PeriodicTable;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.free.datatypes.report.ReportElement;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractComparativeSequenceStatisticsReportCalculator extends AbstractReportCalculator {

    protected final ApplicationContext applicationContext;
    protected final Sequence[] seqArray;
    /**
     * Shared by every formatting method; each sets its own digit limits before use, so its state
     * changes from call to call.
     */
    protected final NumberFormat nf;
    /**
     * True if at least one sequence has ambiguities; the atom table methods then place a note
     * before their table.
     */
    protected final boolean hasAmbiguitySymbols;

    public AbstractComparativeSequenceStatisticsReportCalculator(ApplicationContext applicationContext, List<Sequence> seqList) throws InterruptedException {
        this.applicationContext = applicationContext;
        seqArray = seqList.toArray(new Sequence[seqList.size()]);
        nf = NumberFormat.getInstance();
        // Scanning stops at the first sequence with ambiguities; an InterruptedException from the
        // check propagates unchanged, so no object is constructed.
        boolean tmp = false;
        try {
            for (int i = 0; i < seqArray.length; i++) {
                if (SequenceTools.hasAmbiguities(seqArray[i])) {
                    tmp = true;
                    break;
                }
            }
        } catch (InterruptedException ex) {
            throw ex;
        }
        hasAmbiguitySymbols = tmp;
    }

    @Override
    protected final Report createReport(List<ReportElement> reportElements) throws InterruptedException {
        return new SimpleReport(reportElements, "statistics_editor");
    }

    protected final ReportElement getFeatureList() {

        // First search for featuretypes present in any sequences
        Set<String> featureTypeSet = new HashSet<String>();
        for (Sequence seq : seqArray) {
            featureTypeSet.addAll(seq.getFeatureTypes());
        }
        // No sequence has any feature type, so a message replaces the table.
        if (featureTypeSet.isEmpty()) {
            return new ReportStringElement("There are no annotations.");
        }
        // Rows are the union of feature types across all sequences, sorted alphabetically as
        // strings; a type absent from one sequence still gets a row there, holding whatever
        // getFeatureCount reports for it.
        List<String> featureTypeList = new ArrayList<String>(featureTypeSet);
        Collections.sort(featureTypeList);

        String[] headerArray = new String[seqArray.length + 1];
        String[][] contents = new String[featureTypeList.size()][headerArray.length];

        headerArray[0] = "Feature type";
        for (int r = 0; r < featureTypeList.size(); r++) {
            contents[r][0] = featureTypeList.get(r);
        }

        for (int c = 0; c < seqArray.length; c++) {
            // Add column name:
            headerArray[c + 1] = seqArray[c].getName();
            for (int r = 0; r < featureTypeList.size(); r++) {
                // Column c + 1 belongs to seqArray[c]; e.g. two sequences with types CDS and gene
                // give a table of 2 rows and 3 columns.
                contents[r][c + 1] = Integer.toString(seqArray[c].getFeatureCount(featureTypeList.get(r)));
            }
        }

        ClcReportTableModel reportTableModel = new ClcReportTableModel(headerArray, contents);
        return new ReportTableElement(reportTableModel, true);
    }

    /**
     * Rows are the eight properties in tableElements and columns are sequences; contentsOfColumn1
     * is passed as the header row, with Information over the property column and one sequence name
     * per column.
     */
    protected ReportTableElement getSeqInfo() {
        // Populate the table
        String[] tableElements = { "Sequence type", "Length", "Organism", "Name", "Description", "Modification Date", "Weight (single-stranded)", "Weight (double-stranded)"
        };
        String[] contentsOfColumn1 = new String[seqArray.length + 1];
        contentsOfColumn1[0] = "Information";
        String[][] contentsOfTable = new String[tableElements.length][contentsOfColumn1.length];
        // First add column1 contents:
        for (int r = 0; r < contentsOfTable.length; r++) {
            contentsOfTable[r][0] = tableElements[r];
        }

        //then information for each sequence:
        for (int c = 0; c < seqArray.length; c++) {
            // Define sequence for this iteration
            Sequence seq = seqArray[c];
            contentsOfColumn1[c + 1] = seq.getName();
            // Values for one sequence are gathered in property order and then copied down column c
            // + 1, so tmpArray's indices must follow the tableElements order.
            String[] tmpArray = new String[tableElements.length];
            tmpArray[0] = seq.getAlphabet().getType();

            tmpArray[1] = seq.getSizeDescription();

            // A missing organism, name, description or modification date shows as Not available
            // instead of a null cell.
            if (seq.getLatinName() != null) {
                tmpArray[2] = seq.getLatinName();
            } else {
                tmpArray[2] = "Not available";
            }

            if (seq.getName() != null) {
                tmpArray[3] = seq.getName();
            } else {
                tmpArray[3] = "Not available";
            }

            if (seq.getDescription() != null) {
                tmpArray[4] = seq.getDescription();
            } else {
                tmpArray[4] = "Not available";
            }

            if (seq.getModificationDate() != null) {
                tmpArray[5] = seq.getModificationDate();
            } else {
                tmpArray[5] = "Not available";
            }

            // Both weight strings are formatted with the shared number format.
            tmpArray[6] = SequenceStatisticsReportCalculatorTools.getSingleStrandedWeightString(nf, seq);
            tmpArray[7] = SequenceStatisticsReportCalculatorTools.getDoubleStrandedWeightString(seq, nf);

            // move the data to the current column:
            for (int r = 0; r < contentsOfTable.length; r++) {
                contentsOfTable[r][c + 1] = tmpArray[r];
            }

        }

        ClcReportTableModel reportTableModel = new ClcReportTableModel(contentsOfColumn1, contentsOfTable);
        return new ReportTableElement(reportTableModel, true);
    }

    /**
     * The list is index-aligned with seqArray, which the report element methods rely on when
     * reading entry c for column c.
     */
    protected final List<MapOfCounts<String>> getAtomCompositions() {
        List<MapOfCounts<String>> result = new ArrayList<MapOfCounts<String>>(seqArray.length);
        for (int i = 0; i < seqArray.length; i++) {
            result.add(SequenceTools.getSingleStrandedAtomComposition(seqArray[i]));
        }
        return result;
    }

    protected final ReportElement getAtomCompositionReportElement(List<MapOfCounts<String>> commpositions) {
        String[] headerArray = new String[seqArray.length + 1];
        headerArray[0] = "Atoms";
        // Rows are the union of elements in any sequence's composition: each atom symbol is mapped
        // to its element through PeriodicTable, added once as checked with List.contains, and the
        // list is then sorted in Atom's natural order.
        List<Atom> rowsFromAllSequences = new ArrayList<Atom>();
        for (int c = 0; c < seqArray.length; c++) {
            headerArray[c + 1] = seqArray[c].getName();
            Set<String> keys = commpositions.get(c).asMap().keySet();
            for (String key : keys) {
                if (!rowsFromAllSequences.contains(PeriodicTable.getElement(key))) {
                    rowsFromAllSequences.add(PeriodicTable.getElement(key));
                }
            }
        }

        Collections.sort(rowsFromAllSequences);
        String[][] contents = new String[rowsFromAllSequences.size()][headerArray.length];


        // first column (elements):
        nf.setParseIntegerOnly(true);
        nf.setMaximumFractionDigits(0);
        nf.setMinimumFractionDigits(0);
        for (int r = 0; r < rowsFromAllSequences.size(); r++) {
            String tmpString = rowsFromAllSequences.get(r).getName()
                    + " (" + rowsFromAllSequences.get(r).getSymbol() + ")";
            contents[r][0] = tmpString;
        }

        // all the rest:
        for (int c = 0; c < seqArray.length; c++) {
            for (int r = 0; r < rowsFromAllSequences.size(); r++) {
                // Every sequence gets a cell in every row, including atoms absent from its own
                // map; the cell shows whatever MapOfCounts.get returns for that symbol, formatted
                // with no decimals.
                int count = commpositions.get(c).get(rowsFromAllSequences.get(r).getSymbol());
                contents[r][c + 1] = nf.format(count);
            }
        }

        ClcReportTableModel reportTableModel = new ClcReportTableModel(headerArray, contents);

        //hack
        if (!hasAmbiguitySymbols) {
            return new ReportTableElement(reportTableModel, true);
        }

        ReportCompositeElement reportCompositeElement = new ReportCompositeElement();
        reportCompositeElement.addReportElement(new ReportStringElement("Ambiguous residues are omitted in atom counts."));
        reportCompositeElement.addReportElement(new ReportTableElement(reportTableModel, true));
        return reportCompositeElement;

    }

    /**
     * Each count map becomes a frequency map in the same order, so the result stays aligned with
     * seqArray.
     */
    protected final List<Map<String, Double>> getAtomFreq(List<MapOfCounts<String>> atomCompositions) {
        List<Map<String, Double>> result = new ArrayList<Map<String, Double>>(seqArray.length);
        for (MapOfCounts<String> map : atomCompositions) {
            result.add(map.asFrequencies());
        }
        return result;
    }

    /**
     * Builds the same row set and column layout as getAtomCompositionReportElement, but from
     * frequency maps printed with three decimals.
     */
    protected final ReportElement getAtomFreqReportElement(List<Map<String, Double>> atomFreqs) {
        String[] headerArray = new String[seqArray.length + 1];
        headerArray[0] = "Atoms";
        List<Atom> rowsFromAllSequences = new ArrayList<Atom>();
        for (int c = 0; c < seqArray.length; c++) {
            headerArray[c + 1] = seqArray[c].getName();
            Set<String> keys = atomFreqs.get(c).keySet();
            for (String key : keys) {
                if (!rowsFromAllSequences.contains(PeriodicTable.getElement(key))) {
                    rowsFromAllSequences.add(PeriodicTable.getElement(key));
                }
            }
        }

        Collections.sort(rowsFromAllSequences);
        String[][] contents = new String[rowsFromAllSequences.size()][headerArray.length];


        // first column (elements):
        nf.setParseIntegerOnly(false);
        nf.setMaximumFractionDigits(3);
        nf.setMinimumFractionDigits(3);
        for (int r = 0; r < rowsFromAllSequences.size(); r++) {
            String tmpString = rowsFromAllSequences.get(r).getName()
                    + " (" + rowsFromAllSequences.get(r).getSymbol() + ")";
            contents[r][0] = tmpString;
        }

        // all the rest:
        nf.setParseIntegerOnly(false);
        nf.setMaximumFractionDigits(3);
        nf.setMinimumFractionDigits(3);
        for (int c = 0; c < seqArray.length; c++) {
            for (int r = 0; r < rowsFromAllSequences.size(); r++) {
                // A symbol missing from a sequence's frequency map gives null from the lookup and
                // is written as the literal 0.00 instead of going through the formatter.
                Double value = atomFreqs.get(c).get(rowsFromAllSequences.get(r).getSymbol());
                if (value != null) {
                    contents[r][c + 1] = nf.format(value.doubleValue());
                } else {
                    contents[r][c + 1] = "0.00";
                }
            }
        }

        ClcReportTableModel reportTableModel = new ClcReportTableModel(headerArray, contents);

        //hack
        if (!hasAmbiguitySymbols) {
            return new ReportTableElement(reportTableModel, true);
        }

        ReportCompositeElement reportCompositeElement = new ReportCompositeElement();
        reportCompositeElement.addReportElement(new ReportStringElement("Ambiguous residues are omitted in atom counts."));
        reportCompositeElement.addReportElement(new ReportTableElement(reportTableModel, true));
        return reportCompositeElement;

    }
}
