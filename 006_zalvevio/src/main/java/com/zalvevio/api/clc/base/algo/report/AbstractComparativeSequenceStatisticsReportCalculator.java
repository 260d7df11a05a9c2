/*
 * Builds report elements that compare several sequences side by side, each table having a label
 * column followed by one column per sequence in input order. The constructor copies the sequences
 * into an array and checks once for ambiguity symbols. That flag later decides whether the atom
 * tables carry a warning line. Atom data flows in two steps: getAtomCompositions yields one count
 * map per sequence, which feeds getAtomCompositionReportElement directly and also getAtomFreq,
 * whose frequency maps feed getAtomFreqReportElement. Every table method reconfigures the one
 * shared NumberFormat before formatting, so output depends on the settings each method applies.
 * Subclasses gather the elements, and createReport wraps them in a SimpleReport.
 */
package com.zalvevio.api.clc.base.algo.report;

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
    /**
     * Sequence i of this array fills column i + 1 of every table built here, and index i of every
     * per-sequence list passed between the methods.
     */
    protected final Sequence[] seqArray;
    /**
     * A single locale-default formatter shared by all table methods; each method sets its own
     * fraction digits just before formatting, so calls must not interleave.
     */
    protected final NumberFormat nf;
    /**
     * Set once in the constructor; when true, both atom tables are preceded by a note that
     * ambiguous residues are left out.
     */
    protected final boolean hasAmbiguitySymbols;

    public AbstractComparativeSequenceStatisticsReportCalculator(final ApplicationContext applicationContext, final List<Sequence> sequences) throws InterruptedException {
        this.applicationContext = applicationContext;
        // List.toArray keeps list order, so columns appear in the order the caller supplied the
        // sequences.
        seqArray = sequences.toArray(new Sequence[sequences.size()]);
        nf = NumberFormat.getInstance();

        //  Test for ambiguities
        boolean ambiguous = false;
        // Stops at the first sequence with ambiguities; an empty list leaves the flag false.
        for (int i = 0; i < seqArray.length; i++) {
            if (SequenceTools.hasAmbiguities(seqArray[i])) {
                ambiguous = true;
                break;
            }
        }
        this.hasAmbiguitySymbols = ambiguous;
    }

    /*
    *	Abstract superclass method
    */
    @Override
    protected final Report createReport(final List<ReportElement> elements) throws InterruptedException {
        return new SimpleReport(elements, "statistics_editor");
    }

    /*
    *   Table of feature counts per feature type and sequence
    */
    protected final ReportElement getFeatureList() {
        // The union across all sequences gives a type found in only one sequence its own row, and
        // the set collapses duplicate type names.
        final Set<String> featureTypeSet = new HashSet<String>();
        for (final Sequence s : seqArray) {
            featureTypeSet.addAll(s.getFeatureTypes());
        }
        // Empty when no sequence reports any feature type, or when there are no sequences; a text
        // note then replaces the table.
        if (featureTypeSet.isEmpty()) {
            return new ReportStringElement("There are no annotations.");
        } else {
            final List<String> featureTypeList = new ArrayList<String>(featureTypeSet);
            // Sorting fixes row order, which HashSet iteration would otherwise leave unspecified.
            Collections.sort(featureTypeList);
            //  One column per sequence, one row per feature type
            final String[] columnNames = new String[seqArray.length + 1];
            // Rows are feature types and columns are sequences plus the label column; for example,
            // two sequences with types {CDS, gene} give a 2 x 3 grid.
            final String[][] tableStrings = new String[featureTypeList.size()][columnNames.length];
            columnNames[0] = "Feature type";
            //  Row names
            for (int j = 0, n = featureTypeList.size(); j < n; ++j) {
                tableStrings[j][0] = featureTypeList.get(j);
            }
            for (int i = 0; i < seqArray.length; ++i) {
//              Columns
                columnNames[i + 1] = seqArray[i].getName();
                //   Values
                for (int j = 0, n = featureTypeList.size(); j < n; j++) {
                    // Each cell holds the count that sequence reports for that type, so a sequence
                    // without the type shows whatever getFeatureCount returns for it.
                    tableStrings[j][i + 1] = Integer.toString(seqArray[i].getFeatureCount(featureTypeList.get(j)));
                }
            }
            //	Create table
            final ClcReportTableModel model = new ClcReportTableModel(columnNames, tableStrings);
            return new ReportTableElement(model, true);
        }
    }

    /*
    *   General information table for all sequences
    */
    protected ReportTableElement getSeqInfo() {
        // Label order must match the rows[] indices 0 to 7 filled below, since row j of the table
        // takes rows[j].
        final String[] rowHeaders = {"Sequence type",
                "Length",
                "Organism",
                "Name",
                "Description",
                "Modification Date",
                "Weight (single-stranded)",
                "Weight (double-stranded)"};

        final String[] columnNames = new String[seqArray.length + 1];
        columnNames[0] = "Information";

        final String[][] tableStrings = new String[rowHeaders.length][columnNames.length];

        for (int i = 0; i < tableStrings.length; i++) {
            tableStrings[i][0] = rowHeaders[i];
        }

        for (int i = 0; i < seqArray.length; i++) {
            final Sequence seq = seqArray[i];
            columnNames[i + 1] = seq.getName();
            // Values are gathered per sequence and then copied down column i + 1, transposing one
            // sequence's facts into a column.
            final String[] rows = new String[rowHeaders.length];
            rows[0] = seq.getAlphabet().getType();
            rows[1] = seq.getSizeDescription();
            // Organism, name, description and date fall back to "Not available" when null; type,
            // size and weights are used without a null check.
            if (seq.getLatinName() != null) {
                rows[2] = seq.getLatinName();
            } else {
                rows[2] = "Not available";
            }
            if (seq.getName() != null) {
                rows[3] = seq.getName();
            } else {
                rows[3] = "Not available";
            }
            if (seq.getDescription() != null) {
                rows[4] = seq.getDescription();
            } else {
                rows[4] = "Not available";
            }
            if (seq.getModificationDate() != null) {
                rows[5] = seq.getModificationDate();
            } else {
                rows[5] = "Not available";
            }
            // The two weight helpers take the formatter and the sequence in opposite argument
            // orders.
            rows[6] = SequenceStatisticsReportCalculatorTools.getSingleStrandedWeightString(nf, seq);
            rows[7] = SequenceStatisticsReportCalculatorTools.getDoubleStrandedWeightString(seq,nf);

            for (int j = 0; j < tableStrings.length; j++) {
                tableStrings[j][i + 1] = rows[j];
            }

        }

        final ClcReportTableModel model = new ClcReportTableModel(columnNames, tableStrings);

        return new ReportTableElement(model, true);
    }

    /*
    *	Used by both AtomCompositionReportElement and AtomFreqReportElement
    */
    protected final List<MapOfCounts<String>> getAtomCompositions() {
        // Single-stranded atom composition of each sequence
        final List<MapOfCounts<String>> atomCompositions = new ArrayList<MapOfCounts<String>>(seqArray.length);
        // Loop through all sequences and get each atom composition map
        for (int i = 0; i < seqArray.length; i++) {
            // One map per sequence at the same index as seqArray, which both atom table builders
            // rely on when they call atomCompositions.get(i).
            atomCompositions.add(SequenceTools.getSingleStrandedAtomComposition(seqArray[i]));
        }
        return atomCompositions;
    }

    /*
    *   ReportTableElement with atom counts per sequence
    */
    protected final ReportElement getAtomCompositionReportElement(final List<MapOfCounts<String>> atomCompositions) {
        // Column names
        final String[] columnNames = new String[seqArray.length + 1];

        columnNames[0] = "Atoms";

        // Figure out which atoms are relevant
        final List<Atom> atoms = new ArrayList<Atom>(); // All atoms present in sequences
        // Builds the distinct atoms over all sequences by a linear contains check, so an element
        // found in several sequences is added only once.
        for (int i = 0; i < seqArray.length; i++) {
            columnNames[i + 1] = seqArray[i].getName();
            for (final String symbol : atomCompositions.get(i).asMap().keySet()) {
                if (!atoms.contains(PeriodicTable.getElement(symbol))) {
                    atoms.add(PeriodicTable.getElement(symbol));
                }
            }
        }

        // Sort it!
        Collections.sort(atoms);

        // Set values into table
        final String[][] tableStrings = new String[atoms.size()][columnNames.length];
        // Set AtomNames
        nf.setParseIntegerOnly(true);
        // Counts print as whole numbers with locale grouping, for example 1234 as 1,234 in an
        // English locale.
        nf.setMaximumFractionDigits(0);
        nf.setMinimumFractionDigits(0);
        for (int j = 0; j < atoms.size(); j++) {
            //Row names
            final String atomString = atoms.get(j).getName() + " (" + atoms.get(j).getSymbol() + ")";
            tableStrings[j][0] = atomString;
        }

        // Set atom values
        for (int i = 0; i < seqArray.length; i++) {
            for (int j = 0; j < atoms.size(); j++) {
                // Each cell looks up the sequence's own count map by element symbol.
                final int count = atomCompositions.get(i).get(atoms.get(j).getSymbol());
                tableStrings[j][i + 1] = nf.format(count);
            }
        }

        // Finally, create table
        final ClcReportTableModel model = new ClcReportTableModel(columnNames, tableStrings);
        // Without ambiguity the bare table is returned; otherwise a composite puts the warning
        // text above the same table.
        if (!hasAmbiguitySymbols) {
            return new ReportTableElement(model, true);
        } else {
            // Has ambiguous symbols => need a warning
            final ReportCompositeElement res = new ReportCompositeElement();
            res.addReportElement(new ReportStringElement("Ambiguous residues are omitted in atom counts."));
            res.addReportElement(new ReportTableElement(model, true));
            return res;
        }

    }

    /*
    *   Relative atom frequencies for each sequence
    */
    protected final List<Map<String, Double>> getAtomFreq(final List<MapOfCounts<String>> atomCompositions) {
        final List<Map<String, Double>> atomFrequencies = new ArrayList<Map<String, Double>>(seqArray.length);
        // atomFreq should have map for all sequences
        for (final MapOfCounts<String> composition : atomCompositions) {
            // Frequency maps are appended in composition order, so index i still refers to
            // sequence i.
            atomFrequencies.add(composition.asFrequencies());
        }
        return atomFrequencies;
    }

    /*
    *   ReportTableElement with relative atom frequencies per sequence
    */
    protected final ReportElement getAtomFreqReportElement(final List<Map<String, Double>> atomFrequencies) {
        // Column names
        final String[] columnNames = new String[seqArray.length + 1];
        columnNames[0] = "Atoms";

        // Figure out which atoms are relevant
        final List<Atom> atoms = new ArrayList<Atom>(); // All atoms present in sequences
        for (int i = 0; i < seqArray.length; i++) {
            columnNames[i + 1] = seqArray[i].getName();

            // Add each atom not already in the list
            for (final String symbol : atomFrequencies.get(i).keySet()) {
                // Collects atoms from the frequency maps' keys the same way the count table does.
                if (!atoms.contains(PeriodicTable.getElement(symbol))) {
                    atoms.add(PeriodicTable.getElement(symbol));
                }
            }
        }

        // Sort it!
        Collections.sort(atoms);

        final String[][] tableStrings = new String[atoms.size()][columnNames.length];
        //  Set AtomNames
        nf.setParseIntegerOnly(false);
        // Frequencies print with exactly three decimals, for example 0.25 as 0.250.
        nf.setMaximumFractionDigits(3);
        nf.setMinimumFractionDigits(3);
        for (int j = 0; j < atoms.size(); j++) {
            // Row names
            final String atomString = atoms.get(j).getName() + " (" + atoms.get(j).getSymbol() + ")";
            tableStrings[j][0] = atomString;
        }
        // Set normalized atom values (atom relative frequency)
        nf.setParseIntegerOnly(false);
        nf.setMaximumFractionDigits(3);
        nf.setMinimumFractionDigits(3);


        for (int i = 0; i < seqArray.length; i++) {
            for (int j = 0; j < atoms.size(); j++) {
                // A symbol missing from a sequence's frequency map yields null, and the cell then
                // gets the fixed text below.
                final Double f = atomFrequencies.get(i).get(atoms.get(j).getSymbol());
                if (f != null) {
                    tableStrings[j][i + 1] = nf.format(f.doubleValue());
                } else {
                    tableStrings[j][i + 1] = "0.00";
                }
            }
        }

        // Finally, create table
        final ClcReportTableModel model = new ClcReportTableModel(columnNames, tableStrings);
        // Same choice as the count table: the warning is added only when some sequence has
        // ambiguity symbols.
        if (!hasAmbiguitySymbols) {
            return new ReportTableElement(model, true);
        } else {
            // Has ambiguous symbols => need a warning
            final ReportCompositeElement res = new ReportCompositeElement();
            res.addReportElement(new ReportStringElement("Ambiguous residues are omitted in atom counts."));
            res.addReportElement(new ReportTableElement(model, true));
            return res;
        }
    }
}
