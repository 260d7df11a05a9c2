/*
 * Builds report parts that compare several nucleotide sequences side by side: symbol count and
 * frequency tables, a percentage histogram, a melting-temperature table across salt levels, and
 * codon and codon-position tables. Each method reads the inherited sequence array, the ambiguity
 * flag and a shared number formatter, and returns report elements for the caller to assemble.
 * Every method sets the formatter's digit settings itself before use, so they can be called in any
 * order. The alphabet and the symbol order come from the first sequence and are used for all
 * columns.
 */
package com.zalvevio.api.base.algo.report;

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
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.Symbol;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.util.List;

/**
 * Common functionality for comparative reports for nucleotide sequences
 */

public abstract class AbstractComparativeNucleotideSequenceStatisticsReportCalculator extends AbstractComparativeSequenceStatisticsReportCalculator {

    /**
     * Passes the context and sequence list to the superclass, which can throw
     * InterruptedException.
     */
    public AbstractComparativeNucleotideSequenceStatisticsReportCalculator(ApplicationContext ac, List<Sequence> seqs) throws InterruptedException {
        super(ac, seqs);
    }

    /**
     * Produce a report table with the nucleotide distributions
     *
     * @return a report table.
     */
    protected final ReportTableElement getDistributionTable() {
        // first determine the number of symbol and fill the symbol array.

        String[] headers = new String[seqArray.length + 1];
        headers[0] = "Nucleotide";

        // The first sequence's alphabet defines the rows for every column, so the array must be
        // non-empty and all sequences are read with this alphabet. When ambiguity symbols are
        // present, the ambiguous symbols are added as extra rows after the plain ones.
        Alphabet a = seqArray[0].getAlphabet();
        Symbol[] symbols;
        if (hasAmbiguitySymbols) {
            symbols = new Symbol[a.sizeWithAmbiguous()];
        }
        else {
            symbols = new Symbol[a.size()];
        }
        for (byte i = 0; i < symbols.length; i++) {
            symbols[i] = a.getSymbol(i);
        }

        // The formatter is shared with the other methods, so it is set here to print whole counts;
        // the frequency and melting-temperature methods change it again.
        nf.setParseIntegerOnly(true);
        nf.setMaximumFractionDigits(0);

        // One row per symbol plus two sum rows, and one column for the row label plus one per
        // sequence.
        String[][] data = new String[symbols.length + 2][seqArray.length+1];

        DistributionCalculator distCalc = new DistributionCalculator(a);

        // The single calculator is reused for each sequence, so its counts are cleared first;
        // otherwise each column would include the counts of the earlier sequences.
        for (int k = 0; k < seqArray.length; k++) {
            // do sequence k
            distCalc.clearCounts();
            distCalc.addSymbols(seqArray[k]);
            distCalc.synonimize();
            headers[k+1] = seqArray[k].getName();
            double[] counts = distCalc.getCounts();
            for (int i = 0; i < symbols.length; i++) {
                data[i][k+1] = nf.format(counts[i]);
            }
            // The sum rows read indices 1 and 2 as C and G, and 0 and 3 as A and T, which is the
            // same order as the bases array in getCodonCounts.
            data[symbols.length][k+1] = nf.format(counts[1] + counts[2]);
            data[symbols.length+1][k+1] = nf.format(counts[0] + counts[3]);
        }

        // row headers

        for (int i = 0; i < symbols.length; i++) {
            data[i][0] = symbols[i].getLongName() + " (" + symbols[i].getCharName() + ")";
        }
        data[symbols.length][0] = "C + G";
        data[symbols.length+1][0] = "A + T";

        ClcReportTableModel rtm = new ClcReportTableModel(headers,data);
        ReportTableElement rte = new ReportTableElement(rtm,true);

        return rte;
    }

    /**
     * Same layout as getDistributionTable, but each count is divided by its sequence length and
     * shown with exactly three decimals.
     */
    protected final ReportTableElement getDistributionTableFreq() {
        // first determine the number of symbol and fill the symbol array.

        String[] headers = new String[seqArray.length + 1];
        headers[0] = "Nucleotide";

        Alphabet a = seqArray[0].getAlphabet();
        Symbol[] symbols;
        if (hasAmbiguitySymbols) {
            symbols = new Symbol[a.sizeWithAmbiguous()];
        }
        else {
            symbols = new Symbol[a.size()];
        }
        for (byte i = 0; i < symbols.length; i++) {
            symbols[i] = a.getSymbol(i);
        }

        // Minimum and maximum fraction digits are both set to 3 so that every cell has the same
        // width, whatever settings an earlier method left.
        nf.setParseIntegerOnly(false);
        nf.setMaximumFractionDigits(3);
        nf.setMinimumFractionDigits(3);

        String[][] data = new String[symbols.length + 2][seqArray.length+1];

        DistributionCalculator distCalc = new DistributionCalculator(a);

        for (int k = 0; k < seqArray.length; k++) {
            // do sequence k
            distCalc.clearCounts();
            distCalc.addSymbols(seqArray[k]);
            distCalc.synonimize();
            headers[k+1] = seqArray[k].getName();
            double[] counts = distCalc.getCounts();
            for (int i = 0; i < symbols.length; i++) {
                // For example, 25 adenines in a sequence of length 100 give 0.250. The two sum
                // rows use the same division, so 30 C plus 20 G over 100 gives 0.500.
                data[i][k+1] = nf.format(counts[i]/seqArray[k].getLength());
            }
            data[symbols.length][k+1] = nf.format((counts[1] + counts[2])/seqArray[k].getLength());
            data[symbols.length+1][k+1] = nf.format((counts[0] + counts[3])/seqArray[k].getLength());
        }

        // row headers

        for (int i = 0; i < symbols.length; i++) {
            data[i][0] = symbols[i].getLongName() + " (" + symbols[i].getCharName() + ")";
        }
        data[symbols.length][0] = "C + G";
        data[symbols.length+1][0] = "A + T";

        ClcReportTableModel rtm = new ClcReportTableModel(headers,data);
        ReportTableElement rte = new ReportTableElement(rtm,true);

        return rte;
    }
    /**
     * Produce a report graphics element with the nucleotide distributions
     *
     * @return the report graphics element.
     */
    protected final ReportGraphicsElement getDistPlot() {
        // The history entry names the sequences as referred objects only if every one of them has
        // a non-null id. A single sequence without an id leaves the entry with no referred
        // objects.
        HistoryEntry ent = new HistoryEntry("SequenceStatisticsAction", applicationContext);
        Sequence[] seqs = seqArray;
        boolean ok = true;
        for (int i = 0; i < seqs.length; i++) {
            if(null == ((ClcObject) seqs[i]).getId()) {
                ok = false;
            }
        }
        if(ok) {
            ent.addReferredObjects(seqs);
        }

        FunctionPlotImpl fpi = new FunctionPlotImpl("Nucleotide distribution");
        fpi.startNoUndoBlock();
        // With three sequences named X, Y and Z, the title reads "Nucleotide distribution of X and
        // 2 others".
        fpi.setName("Nucleotide distribution of " + seqArray[0].getName() + " and " + (seqArray.length - 1) + " others");

        // Each sequence adds its own data series, so the histogram shows one group of bars per
        // sequence.
        for (int i = 0; i < seqArray.length; i++) {
            addDistributionData(fpi, seqArray[i]);
        }
        fpi.setHistogram(true);
        fpi.addHistory(ent);
        fpi.startNoUndoBlock();
        ReportGraphicsElement rge = new ReportGraphicsElement(fpi);

        return rge;
    }

    /**
     * Adds one series of percentages for a sequence to the given plot, with one bar per plain
     * alphabet symbol and, when ambiguity symbols are present, a final "Amb." bar for the share of
     * ambiguous symbols.
     */
    protected final void addDistributionData(FunctionPlot fpi, Sequence seq) {
        String label = seq.getName();
        Alphabet a = seq.getAlphabet();
        // A fresh calculator is made per call, so no clearing is needed, unlike the table methods.
        DistributionCalculator distCalc = new DistributionCalculator(seq.getAlphabet());
        distCalc.addSymbols(seq);
        distCalc.synonimize();
        double[] counts = distCalc.getCounts();
        String[] symbolNames;
        double[] values;
        if (hasAmbiguitySymbols) {
            symbolNames = new String[a.size() + 1];
            values = new double[a.size() + 1];
            symbolNames[a.size()] = "Amb.";
            // The ambiguous bar sits at index a.size(), just after the last plain symbol.
            values[a.size()] = (100 * distCalc.getNumAmbiguous()) / seq.getLength();
        }
        else {
            symbolNames = new String[a.size()];
            values = new double[a.size()];
        }

        for (byte i = 0; i < a.size(); i++) {
            symbolNames[i] = a.getSymbol(i).getShortName();
            // The percentage is taken against the full sequence length, so 30 C in a sequence of
            // length 120 gives 25.0.
            values[i] = (100.0 * counts[i]) / seq.getLength();
        }
        AssociativeDataSeries ads = new AssociativeDataSeries(label, "Nucleotide", "Percentage", 0.0, 1.0, values, symbolNames, null);
        fpi.addData(ads);
    }

    /**
     * Generate melting temp. table
     *
     * @return the report table.
     */
    protected final ReportTableElement getMeltingTemp() {
        // Five rows, one per salt level, with one column per sequence.
        String[] meltingTempSalts = new String[]{"0.1M","0.2M","0.3M","0.4M","0.5M"};
        String[] headers = new String[seqArray.length + 1];
        headers[0] = "[salt]";
        for (int i = 0; i < seqArray.length; i++) {
            headers[i+1] = seqArray[i].getName();
        }

        String[][] data = new String[meltingTempSalts.length][headers.length];
        nf.setParseIntegerOnly(false);
        nf.setMaximumFractionDigits(2);
        nf.setMinimumFractionDigits(2);
        double salt = 0.0;
        for (int i = 0; i < meltingTempSalts.length; i++) {
            data[i][0] = meltingTempSalts[i];
            // The numeric salt follows the row label. For i = 0 it is 0.1 (for "0.1M"), and for i
            // = 4 it is 0.5 (for "0.5M"). Each value is passed with 0.0 as the third argument to
            // the long-sequence melting temperature formula.
            salt = 0.1+0.1*i;
            for (int j = 0; j < seqArray.length; j++) {
                data[i][j+1] = nf.format(SequenceTools.getMeltingTempLongSeq((NucleotideSequence) seqArray[j], salt,0.0));
            }
        }

        ClcReportTableModel rtm = new ClcReportTableModel(headers,data);
        ReportTableElement rte = new ReportTableElement(rtm,true);

        return rte;
    }

    /**
     * Returns four captioned tables: codon counts, codon frequencies, nucleotide counts per codon
     * position, and nucleotide frequencies per codon position. If no sequence has any codon
     * counted from its CDS features, it returns only a single element holding a message.
     */
    protected final ReportCompositeElement[] getCodonCounts() {
        //Produce a report with codon and position counts
        boolean hasCodingSeqs = false;
        // Number of codon counts
        String[] headers = new String[seqArray.length + 1];
        headers[0] = "Codon";
        String[] posHeaders = new String[seqArray.length+1];
        posHeaders[0] = "Nucleotide per position";
        for (int i = 1; i < headers.length; i++) {
            headers[i] = seqArray[i-1].getName();
            posHeaders[i] = seqArray[i-1].getName();
        }
        String[] bases = new String[]{"A","C","G","T"};
        // There are 64 codon rows, and 12 position rows for three positions times four bases.
        String[][] data = new String[64][headers.length];
        String[][] data2 = new String[64][headers.length]; // For frequencies
        String[][] data3 = new String[12][posHeaders.length]; // For positions
        String[][] data4 = new String[12][posHeaders.length]; // For positions frequencies
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < bases.length; j++) {
                // Position row labels are laid out at index i*4+j. For example, row 6 is "2.pos.
                // G".
                data3[i*bases.length+j][0] = (i+1) + ".pos. " + bases[j];
                data4[i*bases.length+j][0] = (i+1) + ".pos. " + bases[j];
            }
        }
        nf.setParseIntegerOnly(false);
        nf.setMaximumFractionDigits(2);
        nf.setMinimumFractionDigits(2);
        for (int k = 0; k < seqArray.length; k++) {
            // The counts are indexed by the first, second and third base in the A, C, G, T order
            // of the bases array. Each sequence is cast to NucleotideSequence.
            int[][][] codoncount = CodonFrequencyTableTools.countCodons((NucleotideSequence) seqArray[k], FeatureTypes.CDS);
            int[][] poscount = new int[3][4];
            int ctr = 0;
            int tot = 0;
            for (int i = 0; i < 4; i++) {
                for (int j = 0; j < 4; j++) {
                    for (int l = 0; l < 4; l++) {
                        // Row ctr equals 16i+4j+l, so "CGT" (i=1, j=2, l=3) lands in row 27. The
                        // codon labels are written again for each sequence, with the same values.
                        data[ctr][0] = bases[i] + bases[j] + bases[l];
                        data[ctr][k+1] = Integer.toString(codoncount[i][j][l]);
                        ctr++;
                        tot += codoncount[i][j][l];
                        // Each codon adds its count once to each of the three positions, so each
                        // row of poscount sums to tot.
                        poscount[0][i] += codoncount[i][j][l];
                        poscount[1][j] += codoncount[i][j][l];
                        poscount[2][l] += codoncount[i][j][l];
                    }
                }
            }

            // Frequencies
            ctr = 0;
            // With no codons, the code fills zeros instead of dividing, which keeps the column
            // from showing the result of a division by zero. One sequence with codons is enough to
            // select the full set of tables.
            if (tot > 0) {
                hasCodingSeqs = true;
                for (int i = 0; i < 4; i++) {
                    for (int j = 0; j < 4; j++) {
                        for (int l = 0; l < 4; l++) {
                            data2[ctr][0] = bases[i] + bases[j] + bases[l];
                            // A frequency is the codon count over the total codons of that
                            // sequence. For example, 12 of 400 gives 0.03.
                            data2[ctr][k+1] = nf.format((double) codoncount[i][j][l] / (double) tot);
                            ctr++;
                        }
                    }
                }
                for (int i = 0; i < poscount.length; i++) {
                    for (int j = 0; j < poscount[0].length; j++) {
                        data3[i * bases.length + j][k + 1] = Integer.toString(poscount[i][j]);
                        // Position frequencies use the same total, so the four bases at one
                        // position add up to 1.00 apart from rounding.
                        data4[i * bases.length + j][k + 1] = nf.format((double) poscount[i][j] / (double) tot);
                    }
                }
            }
            else {
                for (int i = 0; i < 4; i++) {
                    for (int j = 0; j < 4; j++) {
                        for (int l = 0; l < 4; l++) {
                            data2[ctr][0] = bases[i] + bases[j] + bases[l];
                            data2[ctr][k + 1] = nf.format((double) 0);
                            ctr++;
                        }
                    }
                }
                for (int i = 0; i < poscount.length; i++) {
                    for (int j = 0; j < poscount[0].length; j++) {
                        data3[i * bases.length + j][k + 1] = "0";
                        data4[i * bases.length + j][k + 1] = nf.format((double) 0);
                    }
                }
            }
        }
        ReportCompositeElement codonElement = new ReportCompositeElement();
        codonElement.setCaption("Number of codons");
        ReportTableElement rte = new ReportTableElement(new ClcReportTableModel(headers,data),true);
        codonElement.addReportElement(rte);

        ReportCompositeElement codonElement2 = new ReportCompositeElement();
        codonElement2.setCaption("Frequency of codons");
        ReportTableElement rte2 = new ReportTableElement(new ClcReportTableModel(headers,data2),true);
        codonElement2.addReportElement(rte2);

        ReportCompositeElement nucleotideElement = new ReportCompositeElement();
        nucleotideElement.setCaption("Nucleotide count in codon positions");
        ReportTableElement rte3 = new ReportTableElement(new ClcReportTableModel(posHeaders,data3),true);
        nucleotideElement.addReportElement(rte3);

        ReportCompositeElement nucleotideElement2 = new ReportCompositeElement();
        nucleotideElement2.setCaption("Nucleotide frequency in codon positions");
        ReportTableElement rte4 = new ReportTableElement(new ClcReportTableModel(posHeaders,data4),true);
        nucleotideElement2.addReportElement(rte4);

        // If no sequence has coding regions, the four tables that were built are dropped and only
        // the message element is returned.
        if (hasCodingSeqs)
            return new ReportCompositeElement[]{codonElement,codonElement2,nucleotideElement,nucleotideElement2};
        else {
            ReportCompositeElement noCodingSeq = new ReportCompositeElement();
            noCodingSeq.addReportElement(new ReportStringElement("No coding regions defined in sequence"));
            return new ReportCompositeElement[]{noCodingSeq};
        }
    }
}
