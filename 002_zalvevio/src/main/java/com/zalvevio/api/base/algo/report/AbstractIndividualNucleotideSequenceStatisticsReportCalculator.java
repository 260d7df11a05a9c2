/*
 * Builds report elements describing one nucleotide sequence: a per-symbol count and frequency
 * table with C+G and A+T/U sums, a histogram of the same distribution in percent, a melting
 * temperature table over five salt concentrations, and codon usage tables counted from CDS
 * features. The sequence, the shared number format, the ambiguity flag and the application context
 * are inherited rather than declared here. Each table method reconfigures the shared NumberFormat
 * right before formatting, so no method depends on which one ran earlier. getDistPlot fills its
 * histogram through addDistributionData, which counts the sequence again on its own.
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
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.Symbol;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

public abstract class AbstractIndividualNucleotideSequenceStatisticsReportCalculator extends AbstractIndividualSequenceStatisticsReportCalculator {

    public AbstractIndividualNucleotideSequenceStatisticsReportCalculator(ApplicationContext applicationContext, NucleotideSequence seq) throws InterruptedException {
        super(applicationContext, seq);
    }

    // gets the distribution of each nucleotide as count and frequency. Also calculates C+G and A+T/U.
    protected final ReportTableElement getDistributionTable() {

        Alphabet alphabet = seq.getAlphabet();

        String[] headerArray = { "Nucleotide", "Count", "Frequency"
        };

        // The ambiguous symbols are listed only when the sequence contains any; otherwise the
        // table shows just the plain alphabet, so the row count depends on hasAmbiguitySymbols.
        Symbol[] symbols;
        if (hasAmbiguitySymbols) {
            symbols = new Symbol[alphabet.sizeWithAmbiguous()];
        } else {
            symbols = new Symbol[alphabet.size()];
        }
        for (byte b = 0; b < symbols.length; b++) {
            symbols[b] = alphabet.getSymbol(b);
        }



        // Two rows beyond the symbol rows hold the C+G and A+T/U sums, at indices symbols.length
        // and symbols.length + 1.
        String[][] contents = new String[symbols.length + 2][headerArray.length];

        DistributionCalculator dc = new DistributionCalculator(alphabet);
        dc.addSymbols(seq);
        dc.synonimize();
        // The table reads counts[i] as the count of symbols[i], so the calculator's count order
        // must match the alphabet's symbol indices.
        double[] counts = dc.getCounts();

        for (int i = 0; i < symbols.length; i++) {
            contents[i][0] = symbols[i].getLongName() + " (" + symbols[i].getCharName() + ")";
            // Lowering the maximum fraction digits to 0 also drops the minimum left at 3 by the
            // previous iteration, so counts print as whole numbers before the frequency is printed
            // with exactly three decimals.
            nf.setParseIntegerOnly(true);
            nf.setMaximumFractionDigits(0);
            contents[i][1] = nf.format(counts[i]);
            nf.setParseIntegerOnly(false);
            nf.setMaximumFractionDigits(3);
            nf.setMinimumFractionDigits(3);
            // Frequency is count over the full sequence length, e.g. 25 of 100 gives 0.250; for an
            // empty sequence the double division 0/0 gives NaN.
            contents[i][2] = nf.format(counts[i] / seq.getLength());
        }

        contents[symbols.length][0] = "C + G";

        // The label follows the alphabet type, compared case-insensitively; any type other than
        // RNA is labelled with T.
        if (seq.getAlphabetType().equalsIgnoreCase("RNA")) {
            contents[symbols.length + 1][0] = "A + U";
        } else {
            contents[symbols.length + 1][0] = "A + T";
        }
        nf.setParseIntegerOnly(true);
        nf.setMaximumFractionDigits(0);
        // The sums read fixed indices, 1 and 2 for C+G and 0 and 3 for A+T/U, so they match their
        // labels only while the alphabet's first four symbols are A, C, G and T/U in that order.
        // Example: counts 30, 20, 25, 25 over length 100 give C+G 45 and 0.450, A+T 55 and 0.550.
        contents[symbols.length][1] = nf.format(counts[1] + counts[2]);
        contents[symbols.length + 1][1] = nf.format(counts[0] + counts[3]);
        nf.setParseIntegerOnly(false);
        nf.setMaximumFractionDigits(3);
        nf.setMinimumFractionDigits(3);
        contents[symbols.length][2] = nf.format((counts[1] + counts[2]) / seq.getLength());
        contents[symbols.length + 1][2] = nf.format((counts[0] + counts[3]) / seq.getLength());

        ClcReportTableModel reportTableModel = new ClcReportTableModel(headerArray, contents);
        return new ReportTableElement(reportTableModel);
    }

    // get A plot with the distribution
    protected final ReportGraphicsElement getDistPlot() {

        // Try with history entries:
        String type = "SequenceStatisticsAction";
        // The history entry links the plot to the sequence, with the sequence names joined by " |
        // " as its parameter value; with the single sequence here that value is just its name.
        HistoryEntry he = new HistoryEntry(type, applicationContext);

        ClcObject[] clcObjects = { seq
        };

        String parname = "Statistic of sequence";
        String parvalue = "";
        boolean first = true;
        for (int i = 0; i < clcObjects.length; i++) {
            if (!first) {
                parvalue = parvalue + " | ";
            }
            first = false;
            parvalue = parvalue + clcObjects[i].getName();
        }
        he.addReferredObjects(clcObjects);
        he.addParameterEntry(parname, parvalue);


        // Create a graph:
        FunctionPlotImpl retObj = new FunctionPlotImpl(seq.getName());
        retObj.startNoUndoBlock();
        retObj.setName("Nucleotide distribution of " + seq.getName());
        retObj.addHistory(he);
        // The bars come from addDistributionData, which recounts the sequence rather than reusing
        // the counts from getDistributionTable.
        addDistributionData(retObj);
        retObj.setHistogram(true);
        retObj.startNoUndoBlock();

        return new ReportGraphicsElement(retObj);
    }

    // get a table with melting temperatures for various values of salt concentrations
    protected final ReportTableElement getMeltingTemp() {
        // One row with a column per salt concentration from 0.1 to 0.5 M in steps of 0.1; each
        // cell is getMeltingTempLongSeq at that concentration with the third argument fixed at
        // 0.0, printed with exactly two decimals.
        String[] headerArray = { "[salt] = 0.1M", "[salt] = 0.2M", "[salt] = 0.3M", "[salt] = 0.4M", "[salt] = 0.5M"
        };
        String[][] contents = new String[1][headerArray.length];

        // number formatting:
        nf.setParseIntegerOnly(false);
        nf.setMaximumFractionDigits(2);
        nf.setMinimumFractionDigits(2);

        contents[0][0] = nf.format(SequenceTools.getMeltingTempLongSeq((NucleotideSequence)seq, 0.1, 0.0));
        contents[0][1] = nf.format(SequenceTools.getMeltingTempLongSeq((NucleotideSequence)seq, 0.2, 0.0));
        contents[0][2] = nf.format(SequenceTools.getMeltingTempLongSeq((NucleotideSequence)seq, 0.3, 0.0));
        contents[0][3] = nf.format(SequenceTools.getMeltingTempLongSeq((NucleotideSequence)seq, 0.4, 0.0));
        contents[0][4] = nf.format(SequenceTools.getMeltingTempLongSeq((NucleotideSequence)seq, 0.5, 0.0));

        ClcReportTableModel reportTableModel = new ClcReportTableModel(headerArray, contents);
        return new ReportTableElement(reportTableModel);
    }

    // adds the nucleotide distribution in percent to the plot
    protected final void addDistributionData(FunctionPlot retObj) {
        // Creates a histogram of frequency:

        String name = seq.getName();
        Alphabet alphabet = seq.getAlphabet();

        String[] internObjNames;
        double[] frequencyData;

        DistributionCalculator dc = new DistributionCalculator(seq.getAlphabet());
        dc.addSymbols(seq);
        dc.synonimize();
        double[] counts = dc.getCounts();

        // When ambiguities are present, one extra bar labelled Amb. after the plain symbols holds
        // the share of all ambiguous positions together, instead of one bar per ambiguous symbol.
        if (hasAmbiguitySymbols) {
            internObjNames = new String[alphabet.size() + 1];
            frequencyData = new double[alphabet.size() + 1];
            internObjNames[alphabet.size()] = "Amb.";
            frequencyData[alphabet.size()] = 100 * dc.getNumAmbiguous() / seq.getLength();
        } else {
            internObjNames = new String[alphabet.size()];
            frequencyData = new double[alphabet.size()];
        }
        for (byte b = 0; b < alphabet.size(); b++) {
            internObjNames[b] = alphabet.getSymbol(b).getShortName();
            // Values are percentages, not fractions: 25 A in a sequence of length 100 gives 25.0.
            frequencyData[b] = 100.0 * counts[b] / seq.getLength();
        }

        retObj.addData(new AssociativeDataSeries(name, "Nucleotides", "Percentage", 0.0d, 1.0d, frequencyData, internObjNames, null));
    }

    // get a table of the number of codons for each nucleotide.
    protected final ReportCompositeElement[] getCodonCounts() {
        String[] headerArrayBase = { "Codon", "Count", "Frequency"
        };
        String[] headerArrayCountPos = { "Codon position", "A", "C", "G", "T"
        };
        String[] headerArrayFrequencyPos = { "Codon position", "A", "C", "G", "T"
        };

        String[] nucleotideArray = { "A", "C", "G", "T"
        };

        // base composite element output:
        String[][] contentsOfTableBase = new String[nucleotideArray.length * nucleotideArray.length * nucleotideArray.length][headerArrayBase.length];
        // position composite element output (for counts and frequencies):
        String[][] contentsOfTableCountPos = new String[3][headerArrayCountPos.length];
        String[][] contentsOfTableFrequencyPos = new String[3][headerArrayFrequencyPos.length];

        // number formatting:
        nf.setParseIntegerOnly(false);
        nf.setMaximumFractionDigits(2);
        nf.setMinimumFractionDigits(2);

        // create the actual count table:
        int[][][] matrix = CodonFrequencyTableTools.countCodons((NucleotideSequence)seq, FeatureTypes.CDS);

        // count table for nucleotide positions
        int[][] codonCountPositions = new int[3][4];

        // fill the matrixes
        int i = 0;
        int total = 0;
        // matrix[k][l][m] is read as the count of the codon whose first, second and third
        // nucleotides are nucleotideArray[k], [l] and [m]; the loops visit all 64 codons from AAA
        // to TTT, which is also the row order of contentsOfTableBase.
        for (int k = 0; k < 4; k++) {
            for (int l = 0; l < 4; l++) {
                for (int m = 0; m < 4; m++) {
                    contentsOfTableBase[i][0] = nucleotideArray[k] + nucleotideArray[l] + nucleotideArray[m];
                    contentsOfTableBase[i][1] = Integer.toString(matrix[k][l][m]);
                    i++;
                    // Each codon adds its count once to total and once to each of the three
                    // position rows, so every position row sums to total.
                    total += matrix[k][l][m];
                    // fill in codon counts from codons:
                    codonCountPositions[0][k] += matrix[k][l][m];
                    codonCountPositions[1][l] += matrix[k][l][m];
                    codonCountPositions[2][m] += matrix[k][l][m];
                }
            }
        }
        // Frequencies need total, which is known only after the first pass, so a second pass in
        // the same order fills column 2; e.g. 6 of 200 codons gives 0.03.
        i = 0;
        for (int k = 0; k < 4; k++) {
            for (int l = 0; l < 4; l++) {
                for (int m = 0; m < 4; m++) {
                    contentsOfTableBase[i][2] = nf.format((double)matrix[k][l][m] / (double)total);
                    i++;
                }
            }
        }

        // fill in position arrays:
        contentsOfTableCountPos[0][0] = "1.position";
        contentsOfTableCountPos[1][0] = "2.position";
        contentsOfTableCountPos[2][0] = "3.position";
        contentsOfTableFrequencyPos[0][0] = "1.position";
        contentsOfTableFrequencyPos[1][0] = "2.position";
        contentsOfTableFrequencyPos[2][0] = "3.position";
        // Position frequencies divide by the codon total, so each row's four values sum to 1 up to
        // rounding; e.g. 50 of 200 codons starting with A gives 0.25 under 1.position A.
        for (int r = 0; r < codonCountPositions.length; r++) {
            for (int c = 0; c < codonCountPositions[0].length; c++) {
                contentsOfTableCountPos[r][c + 1] = Integer.toString(codonCountPositions[r][c]);
                contentsOfTableFrequencyPos[r][c + 1] = nf.format((double)codonCountPositions[r][c] / (double)total);
            }
        }

        // Fill composite elements:
        ReportCompositeElement baseComposition = new ReportCompositeElement();
        // Each table sits in its own captioned composite so the three appear as separate titled
        // sections.
        baseComposition.setCaption("Number and frequency of codons");
        baseComposition.addReportElement(new ReportTableElement(new ClcReportTableModel(headerArrayBase, contentsOfTableBase)));

        ReportCompositeElement countPosComposition = new ReportCompositeElement();
        countPosComposition.setCaption("Nucleotide count in codon positions");
        countPosComposition.addReportElement(new ReportTableElement(new ClcReportTableModel(headerArrayCountPos, contentsOfTableCountPos)));

        ReportCompositeElement frequencyPosComposition = new ReportCompositeElement();
        frequencyPosComposition.setCaption("Nucleotide frequency in codon positions");
        frequencyPosComposition.addReportElement(new ReportTableElement(new ClcReportTableModel(headerArrayFrequencyPos, contentsOfTableFrequencyPos)));

        // return:
        if (total > 0) {
            // With no codons counted, total is 0 and every frequency cell would be a 0/0 quotient,
            // so the three tables are replaced by a single message element.
            return new ReportCompositeElement[] { baseComposition, countPosComposition, frequencyPosComposition
            };
        } else {
            ReportCompositeElement tmpRCE = new ReportCompositeElement();
            tmpRCE.addReportElement(new ReportStringElement("No coding regions defined in sequence"));
            return new ReportCompositeElement[] { tmpRCE
            };
        }
    }
}
