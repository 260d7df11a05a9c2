/*
 * Builds report elements for a single nucleotide sequence. These are a symbol count and frequency
 * table, a percentage histogram, melting temperatures at five salt concentrations, and codon usage
 * tables taken from CDS features. It works on the seq, nf, hasAmbiguitySymbols and
 * applicationContext members inherited from its superclass. The table and the histogram each run
 * their own DistributionCalculator pass over the sequence. Every method sets the shared
 * NumberFormat's digits itself before formatting.
 */
package com.zalvevio.api.clc.base.algo.report;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.DistributionCalculator;
import com.zalvevio.api.clc.algorithms.translation.CodonFrequencyTableTools;
import com.zalvevio.api.clc.datatypes.graph.AssociativeDataSeries;
import com.zalvevio.api.clc.datatypes.graph.FunctionPlot;
import com.zalvevio.api.clc.datatypes.graph.FunctionPlotImpl;
import com.zalvevio.api.clc.datatypes.report.ClcReportTableModel;
import com.zalvevio.api.clc.datatypes.report.ReportCompositeElement;
import com.zalvevio.api.clc.datatypes.report.ReportGraphicsElement;
import com.zalvevio.api.clc.datatypes.report.ReportStringElement;
import com.zalvevio.api.clc.datatypes.report.ReportTableElement;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.Symbol;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

public abstract class AbstractIndividualNucleotideSequenceStatisticsReportCalculator extends AbstractIndividualSequenceStatisticsReportCalculator {
    /**
     * Accepting only a NucleotideSequence is what lets getMeltingTemp and getCodonCounts cast seq
     * back to that type.
     */
    public AbstractIndividualNucleotideSequenceStatisticsReportCalculator(final ApplicationContext applicationContext, final NucleotideSequence seq) throws InterruptedException {
        super(applicationContext, seq);
    }

    /*
    *   ReportTableElement with nucleotide counts and frequencies
    */
    protected final ReportTableElement getDistributionTable() {
        final Alphabet alpha = seq.getAlphabet();
        final String[] columnNames = {"Nucleotide", "Count", "Frequency"};
        final Symbol[] symbols;
        // Ambiguous symbols get rows only when the sequence actually contains some; otherwise only
        // the alphabet's base symbols are listed.
        if (hasAmbiguitySymbols) {
            symbols = new Symbol[alpha.sizeWithAmbiguous()];
        } else {
            symbols = new Symbol[alpha.size()];
        }
        for (byte i = 0; i < symbols.length; i++) {
            symbols[i] = alpha.getSymbol(i);
        }
        // Two rows beyond the symbols hold the C + G and A + T (or A + U) totals.
        final String[][] tableStrings = new String[symbols.length + 2][columnNames.length]; // two extra rows for CG and AT calculations

        final DistributionCalculator dc = new DistributionCalculator(alpha);
        dc.addSymbols(seq);
        dc.synonimize();
        // counts[i] lines up with alpha.getSymbol(i), so row i's count and symbol match.
        final double[] counts = dc.getCounts();

        for (int i = 0; i < symbols.length; i++) {
            //Row names
            tableStrings[i][0] = symbols[i].getLongName() + " (" + symbols[i].getCharName() + ")";
            nf.setParseIntegerOnly(true);
            // NumberFormat lowers the minimum fraction digits when the maximum drops below it, so
            // counts print without decimals even after a frequency row set the minimum to 3.
            nf.setMaximumFractionDigits(0);
            tableStrings[i][1] = nf.format(counts[i]);
            // Frequency
            nf.setParseIntegerOnly(false);
            nf.setMaximumFractionDigits(3);
            nf.setMinimumFractionDigits(3);
            // Frequency is count over full length; for example 27 C in a length-100 sequence gives
            // count 27 and frequency 0.270.
            tableStrings[i][2] = nf.format(counts[i] / seq.getLength());
        }
        // Special lines, CG and AT statistics
        tableStrings[symbols.length][0] = "C + G";
        // Only the second pair's label depends on the alphabet type, compared case-insensitively.
        if (seq.getAlphabetType().equalsIgnoreCase("RNA")) {
            tableStrings[symbols.length + 1][0] = "A + U";
        } else {
            tableStrings[symbols.length + 1][0] = "A + T";
        }
        nf.setParseIntegerOnly(true);
        nf.setMaximumFractionDigits(0);
        // These sums take indices 1 and 2 as C and G, and 0 and 3 as A and T/U, so they depend on
        // that alphabet ordering; C=30 and G=20 in length 100 give 50 and 0.500.
        tableStrings[symbols.length][1] = nf.format(counts[1] + counts[2]);
        tableStrings[symbols.length + 1][1] = nf.format(counts[0] + counts[3]);
        nf.setParseIntegerOnly(false);
        nf.setMaximumFractionDigits(3);
        nf.setMinimumFractionDigits(3);
        tableStrings[symbols.length][2] = nf.format((counts[1] + counts[2]) / seq.getLength());
        tableStrings[symbols.length + 1][2] = nf.format((counts[0] + counts[3]) / seq.getLength());

        final ClcReportTableModel model = new ClcReportTableModel(columnNames, tableStrings);
        return new ReportTableElement(model);
    }

    /*
    *   ReportGraphicsElement with the nucleotide distribution plot
    */
    protected final ReportGraphicsElement getDistPlot() {
        //	Set up history
        final HistoryEntry hisEntry = new HistoryEntry("SequenceStatisticsAction", applicationContext);
        // With the single referred object the join loop yields just the sequence name, without any
        // " | " separator.
        final ClcObject[] referredObj = new ClcObject[]{seq};
        String refNames = "";
        boolean first = true;
        for (int i = 0; i < referredObj.length; i++) {
            if (!first) {
                refNames += " | ";
            }
            first = false;
            refNames += referredObj[i].getName();
        }
        hisEntry.addReferredObjects(referredObj);
        hisEntry.addParameterEntry("Statistic of sequence", refNames);

        // Create a new function plot
        final FunctionPlotImpl graph = new FunctionPlotImpl(seq.getName());
        // Setup of name, history and data happens inside a no-undo block.
        graph.startNoUndoBlock();
        graph.setName("Nucleotide distribution of " + seq.getName());
        graph.addHistory(hisEntry);

        // Add percent count of each nucleotide and of total number ambiguous
        addDistributionData(graph);

        // Show as histogram
        graph.setHistogram(true);
        graph.startNoUndoBlock();

        final ReportGraphicsElement report = new ReportGraphicsElement(graph);
        return report;
    }

    protected final ReportTableElement getMeltingTemp() {
        // One row, one column per salt concentration, 0.1 to 0.5 in steps of 0.1.
        final String[] columnNames = {"[salt] = 0.1M", "[salt] = 0.2M", "[salt] = 0.3M", "[salt] = 0.4M", "[salt] = 0.5M"};
        final String[][] tableStrings = new String[1][columnNames.length];

        nf.setParseIntegerOnly(false);
        nf.setMaximumFractionDigits(2);
        nf.setMinimumFractionDigits(2);
        // The five calls differ only in the salt value, and each result is printed with two
        // decimals.
        tableStrings[0][0] = nf.format(SequenceTools.getMeltingTempLongSeq((NucleotideSequence) seq, 0.1, 0.0));
        tableStrings[0][1] = nf.format(SequenceTools.getMeltingTempLongSeq((NucleotideSequence) seq, 0.2, 0.0));
        tableStrings[0][2] = nf.format(SequenceTools.getMeltingTempLongSeq((NucleotideSequence) seq, 0.3, 0.0));
        tableStrings[0][3] = nf.format(SequenceTools.getMeltingTempLongSeq((NucleotideSequence) seq, 0.4, 0.0));
        tableStrings[0][4] = nf.format(SequenceTools.getMeltingTempLongSeq((NucleotideSequence) seq, 0.5, 0.0));

        final ClcReportTableModel model = new ClcReportTableModel(columnNames, tableStrings);
        return new ReportTableElement(model);
    }

    /*
    *   Adds the percentage of each nucleotide (and of ambiguous symbols) to the plot
    *   Used by getDistPlot
    */
    protected final void addDistributionData(final FunctionPlot graph) {
        final String plotName = seq.getName();
        final Alphabet alpha = seq.getAlphabet();

        // Calculate distribution
        final DistributionCalculator dc = new DistributionCalculator(seq.getAlphabet());
        dc.addSymbols(seq);
        dc.synonimize();
        final double[] counts = dc.getCounts();

        String[] xlabels;
        double[] ydata;
        if (hasAmbiguitySymbols) {
            // Extra slot for ambiguous symbols
            xlabels = new String[alpha.size() + 1];
            ydata = new double[alpha.size() + 1];
            xlabels[alpha.size()] = "Amb.";
            ydata[alpha.size()] = (100 * dc.getNumAmbiguous()) / seq.getLength();
        } else {
            xlabels = new String[alpha.size()];
            ydata = new double[alpha.size()];
        }
        for (byte i = 0; i < alpha.size(); i++) {
            xlabels[i] = alpha.getSymbol(i).getShortName();
            // Bars are percentages of total length; for example 50 A in a length-200 sequence
            // gives 25.0.
            ydata[i] = 100.0 * counts[i] / seq.getLength();
        }

        final String xtitle = "Nucleotides";
        final String ytitle = "Percentage";
        // Add data series
        graph.addData(new AssociativeDataSeries(plotName, xtitle, ytitle, 0.0, 1.0, ydata, xlabels, null));
    }

    /*
     *	Three ReportCompositeElements with codon count tables, or a single notice if there are no coding regions
	*/
    protected final ReportCompositeElement[] getCodonCounts() {
        //	Column names
        final String[] columnNames = {"Codon", "Count", "Frequency"};
        final String[] posColumnNames = {"Codon position", "A", "C", "G", "T"};
        final String[] posFreqColumnNames = {"Codon position", "A", "C", "G", "T"};

        // Nucleotide names
        final String[] nucs = {"A", "C", "G", "T"};

        //  Set values into table
        final String[][] codonStrings = new String[64][columnNames.length];
        final String[][] positionStrings = new String[3][posColumnNames.length];
        final String[][] positionFreqStrings = new String[3][posColumnNames.length];

        nf.setParseIntegerOnly(false);
        nf.setMaximumFractionDigits(2);
        nf.setMinimumFractionDigits(2);

        // Counts are indexed [first][second][third], with indices 0 to 3 standing for the bases in
        // nucs order.
        final int[][][] codonCounts = CodonFrequencyTableTools.countCodons((NucleotideSequence) seq, FeatureTypes.CDS);
        final int[][] posCounts = new int[3][4];
        int codon = 0;
        int sum = 0;
        // Rows fill in lexicographic order, row = 16i + 4j + k, so ACG (0, 1, 2) lands in row 6;
        // the same pass builds the total and per-position base counts.
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                for (int k = 0; k < 4; k++) {
                    codonStrings[codon][0] = nucs[i] + nucs[j] + nucs[k];
                    codonStrings[codon][1] = Integer.toString(codonCounts[i][j][k]);
                    codon++;
                    sum += codonCounts[i][j][k];
                    // Each codon adds its count once at each of the three positions, so every row
                    // of posCounts sums to sum.
                    posCounts[0][i] += codonCounts[i][j][k];
                    posCounts[1][j] += codonCounts[i][j][k];
                    posCounts[2][k] += codonCounts[i][j][k];
                }
            }
        }
        // Frequencies need the final total, so a second pass over the same order fills column 2.
        codon = 0;
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                for (int k = 0; k < 4; k++) {
                    // Example: ATG counted twice and TAA once give sum 3, so ATG shows 0.67 and
                    // TAA 0.33.
                    codonStrings[codon][2] = nf.format((double) codonCounts[i][j][k] / (double) sum);
                    codon++;
                }
            }
        }
        positionStrings[0][0] = "1.position";
        positionStrings[1][0] = "2.position";
        positionStrings[2][0] = "3.position";
        positionFreqStrings[0][0] = "1.position";
        positionFreqStrings[1][0] = "2.position";
        positionFreqStrings[2][0] = "3.position";
        for (int i = 0; i < posCounts.length; i++) {
            for (int j = 0; j < posCounts[0].length; j++) {
                positionStrings[i][j + 1] = Integer.toString(posCounts[i][j]);
                // Position frequencies share the codon total, so each position row's four values
                // add up to about 1.
                positionFreqStrings[i][j + 1] = nf.format((double) posCounts[i][j] / (double) sum);
            }
        }
        // Create Composite Elements
        final ReportCompositeElement tripletStats = new ReportCompositeElement();
        tripletStats.setCaption("Number and frequency of codons");
        tripletStats.addReportElement(new ReportTableElement(new ClcReportTableModel(columnNames, codonStrings)));
        final ReportCompositeElement codonPosStats = new ReportCompositeElement();
        codonPosStats.setCaption("Nucleotide count in codon positions");
        codonPosStats.addReportElement(new ReportTableElement(new ClcReportTableModel(posColumnNames, positionStrings)));
        final ReportCompositeElement codonPosFreqStats = new ReportCompositeElement();
        codonPosFreqStats.setCaption("Nucleotide frequency in codon positions");
        codonPosFreqStats.addReportElement(new ReportTableElement(new ClcReportTableModel(posFreqColumnNames, positionFreqStrings)));
        // All three tables are built either way, but they are returned only when some codon was
        // counted; otherwise callers get a one-element array holding the notice.
        if (sum > 0) {
            return new ReportCompositeElement[]{tripletStats, codonPosStats, codonPosFreqStats};
        } else {
            final ReportCompositeElement noRes = new ReportCompositeElement();
            noRes.addReportElement(new ReportStringElement("No coding regions defined in sequence"));
            return new ReportCompositeElement[]{noRes};
        }

    }

}
