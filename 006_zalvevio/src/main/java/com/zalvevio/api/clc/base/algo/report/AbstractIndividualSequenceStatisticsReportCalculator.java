/*
 * Shared base for single-sequence statistics reports. It keeps the sequence, a default-locale
 * number formatter and a flag for ambiguity symbols. From these it builds report tables: general
 * info, symbol-pair frequency and count matrices, feature type counts and atom composition.
 * Subclasses gather elements, and createReport wraps them in a SimpleReport tagged
 * "statistics_editor". The formatter is shared mutable state whose fraction digits persist between
 * calls, so a method needing a set precision must set it itself.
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
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.free.datatypes.report.ReportElement;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Abstract class for statistics report methods shared by individual sequence calculators.
 */
public abstract class AbstractIndividualSequenceStatisticsReportCalculator extends AbstractReportCalculator {

    protected final ApplicationContext applicationContext;
    protected final Sequence seq;
    /**
     * Shared by every table method here and in subclasses. Digit settings left by one method carry
     * over to the next.
     */
    protected final NumberFormat nf;
    /**
     * Computed once in the constructor. It decides whether ambiguity symbols get rows and whether
     * the atom table carries a note.
     */
    protected final boolean hasAmbiguitySymbols;

    public AbstractIndividualSequenceStatisticsReportCalculator(ApplicationContext applicationContext,
            Sequence seq)
            throws InterruptedException {
        this.applicationContext = applicationContext;
        this.seq = seq;

        // instantiate number formatter
        Locale locale = Locale.getDefault();
        // Locale-specific, so decimal and grouping separators in the report follow the default
        // locale.
        nf = NumberFormat.getInstance(locale);
        hasAmbiguitySymbols = SequenceTools.hasAmbiguities(seq);
    }


    @Override
    protected final Report createReport(List<ReportElement> elements) throws InterruptedException {
        return new SimpleReport(elements, "statistics_editor");
    }


    /**
     * Square matrix over unambiguous symbols: row i and column i+1 are both labelled with symbol
     * i. Cell [i][j] shows freqs[i][j-1], the pair frequency of row symbol then column symbol. A
     * 4-symbol alphabet gives a 4 by 5 table, and values use whatever digits nf last had.
     */
    protected final ReportElement getDiCharFreqTable() {
        Alphabet alpha = seq.getAlphabet();

        String[] columnNames = new String[alpha.size() + 1];
        columnNames[0] = "1.pos\\2.pos";

        for (int i = 1; i < columnNames.length; i++) {
            columnNames[i] = alpha.getSymbol((byte)(i - 1)).getShortName();
        }

        double[][] freqs = SequenceTools.getDiCharacterFreq(seq);

        String tableStrings[][] = new String[columnNames.length - 1][columnNames.length];


        for (int i = 0; i < tableStrings.length; i++) {
            tableStrings[i][0] = columnNames[i + 1];
            for (int j = 1; j < tableStrings[i].length; j++) {
                tableStrings[i][j] = nf.format(freqs[i][j - 1]);
            }
        }

        ClcReportTableModel model = new ClcReportTableModel(columnNames, tableStrings);
        return new ReportTableElement(model);
    }


    /**
     * Same layout as the frequency matrix but with integer pair counts. Integer.toString keeps
     * them free of locale formatting.
     */
    protected final ReportElement getDiCharTable() {
        Alphabet alpha = seq.getAlphabet();

        String[] columnNames = new String[alpha.size() + 1];
        columnNames[0] = "1.pos\\2.pos";

        for (int i = 1; i < columnNames.length; i++) {
            columnNames[i] = alpha.getSymbol((byte)(i - 1)).getShortName();
        }

        int[][] counts = SequenceTools.getDiCharacterCounts(seq);

        String tableStrings[][] = new String[columnNames.length - 1][columnNames.length];

        for (int i = 0; i < tableStrings.length; i++) {
            tableStrings[i][0] = columnNames[i + 1];
            for (int j = 1; j < tableStrings[i].length; j++) {
                tableStrings[i][j] = Integer.toString(counts[i][j - 1]);
            }
        }
        ClcReportTableModel model = new ClcReportTableModel(columnNames, tableStrings);
        return new ReportTableElement(model);
    }


    protected final ReportElement getFeatureList() {
        // Returns a text element instead of an empty table when there are no features.
        if (seq.getFeatureCount() == 0) {
            return new ReportStringElement("There are no annotations.");
        }
        else {
            String[] columnNames = new String[] {
                    "Feature type", "Count"
            };

            // Feature types are sorted alphabetically, giving one row per type with its count.
            List<String> types = new ArrayList<String>(seq.getFeatureTypes());
            Collections.sort(types);

            String[][] tableStrings = new String[types.size()][columnNames.length];
            for(int i = 0; i < tableStrings.length; i++) {
                String typeName = types.get(i);
                tableStrings[i][0] = typeName;
                tableStrings[i][1] = Integer.toString(seq.getFeatureCount(typeName));
            }

            ClcReportTableModel model = new ClcReportTableModel(columnNames, tableStrings);
            return new ReportTableElement(model);
        }
    }


    /**
     * Count the atoms that make up the sequence.
     * If the sequence is a nucleotide sequence only one strand is counted
     *
     * @return the atoms that make up the sequence
     */
    protected final MapOfCounts<String> getAtomComposition() {
        // Only one strand is counted, so for nucleotides the totals are half of a double-stranded
        // count.
        return SequenceTools.getSingleStrandedAtomComposition(seq);
    }


    /** Create a report element from a given atom composition map */
    protected final ReportElement getAtomCompositionReportElement(MapOfCounts<String> atomComposition) {
        String[] columnNames = {
                "Atom", "Count", "Frequency"
        };

        List<Atom> atoms = new ArrayList<Atom>(atomComposition.asMap().size());
        double totalCount = 0.0;
        for (String symbol : atomComposition.asMap().keySet()) {
            atoms.add(PeriodicTable.getElement(symbol));
            totalCount += atomComposition.get(symbol);
        }
        // Rows follow Atom's natural ordering, not the map's key order.
        Collections.sort(atoms);
        final double total = totalCount;

        String tableStrings[][] = new String[atoms.size()][3];

        for (int i = 0; i < tableStrings.length; i++) {
            Atom atom = atoms.get(i);
            int count = atomComposition.get(atom.getSymbol());

            tableStrings[i][0] = atom.getName() + " (" + atom.getSymbol() + ")";

            nf.setParseIntegerOnly(true);
            nf.setMaximumFractionDigits(0);
            tableStrings[i][1] = nf.format(count);

            nf.setParseIntegerOnly(false);
            nf.setMaximumFractionDigits(3);
            nf.setMinimumFractionDigits(3);
            tableStrings[i][2] = nf.format(count / total);
        }

        ClcReportTableModel model = new ClcReportTableModel(columnNames, tableStrings);

        // if the sequence contains ambiguity symbols add a string saying that they are omitted
        if (hasAmbiguitySymbols) {
            ReportCompositeElement rce = new ReportCompositeElement();
            rce.addReportElement(new ReportStringElement("Ambiguous residues are omitted in atom counts."));
            rce.addReportElement(new ReportTableElement(model));
            return rce;
        }
        else {
            return new ReportTableElement(model);
        }
    }


    /**
     * Not final, so the protein subclass can replace the two weight rows with its own measures.
     * Missing metadata fields are shown as "Not available".
     */
    protected ReportTableElement getSeqInfo() {
        String[] rowHeaders = {
                "Sequence type", "Length", "Organism",
                "Name", "Description", "Modification Date",
                "Weight (single-stranded)", "Weight (double-stranded)",
        };
        String[] columnNames = {"", ""};
        String[] rows = new String[rowHeaders.length];

        rows[0] = seq.getAlphabet().getType();
        rows[1] = seq.getSizeDescription();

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
        // Both weights are formatted by the helper tools using the shared formatter.
        rows[6] = SequenceStatisticsReportCalculatorTools.getSingleStrandedWeightString(nf, seq);
        rows[7] = SequenceStatisticsReportCalculatorTools.getDoubleStrandedWeightString(seq, nf);

        String[][] tableStrings = new String[rowHeaders.length][columnNames.length];
        for (int i = 0; i < tableStrings.length; i++) {
            tableStrings[i][0] = rowHeaders[i];
            tableStrings[i][1] = rows[i];
        }
        ClcReportTableModel model = new ClcReportTableModel(columnNames, tableStrings);
        return new ReportTableElement(model);

    }
}
