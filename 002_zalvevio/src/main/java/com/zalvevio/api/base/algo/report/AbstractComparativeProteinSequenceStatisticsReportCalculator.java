package com.zalvevio.api.base.algo.report;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.DistributionCalculator;
import com.zalvevio.api.clc.datatypes.graph.AssociativeDataSeries;
import com.zalvevio.api.clc.datatypes.graph.FunctionPlot;
import com.zalvevio.api.clc.datatypes.graph.FunctionPlotImpl;
import com.zalvevio.api.clc.datatypes.report.ClcReportTableModel;
import com.zalvevio.api.clc.datatypes.report.ReportGraphicsElement;
import com.zalvevio.api.clc.datatypes.report.ReportTableElement;
import com.zalvevio.api.clc.util.bioinformatics.ProteinStatisticTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.annotation.ArrayAnnotationData;
import com.zalvevio.api.free.datatypes.bioinformatics.chemistry.HalfLife;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ProteinSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.Symbol;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.util.List;

/**
 * This class provides shared functionality for the creation of various reports
 * for protein statistics calculations (simple statistics). These reports
 * typically involve calculating statistics for each sequence in the input
 * sequence list and presenting them in tables and plots.
 */
public abstract class AbstractComparativeProteinSequenceStatisticsReportCalculator extends AbstractComparativeSequenceStatisticsReportCalculator {
    /**
     * True if a background distribution should be used.
     */
    private final boolean useBackgroundDist;
    /**
     * The background distribution to be used.
     */
    private final String backgroundDist;

    /**
     * Constructs a new instance of this class. Information from
     * <code>useBackgroundDist</code> and <code>backgroundDist</code> are also
     * set in this constructor.
     *
     * @param appContext             Application context of this report generation task.
     * @param sequences              Input sequences for generating statistics.
     * @param useBackgroundDist      True if the background distribution should be included
     *                               in graphics and tables.
     * @param backgroundDist         String presentation of the background distribution to be
     *                               used.
     * @throws InterruptedException If the calculation was interrupted
     */
    public AbstractComparativeProteinSequenceStatisticsReportCalculator(final ApplicationContext appContext, final List<Sequence> sequences, final boolean useBackgroundDist, final String backgroundDist) throws InterruptedException {
        super(appContext, sequences);

        this.useBackgroundDist = useBackgroundDist;
        this.backgroundDist = backgroundDist;
    }

    /**
     * Returns a table of the extinction coefficients and absorption values of
     * the input sequences.
     *
     * @return The extinction coefficient table
     */
    protected final ReportTableElement getExtinctionCoeff() {
        // nf is shared by all table methods and keeps whatever settings the previous table left,
        // so each method sets its own precision before formatting.
        nf.setMaximumFractionDigits(3);
        nf.setParseIntegerOnly(false);
        final String[] colNames = new String[seqArray.length + 1];
        colNames[0] = "Conditions";

        final String[] noAromaticText = new String[]{"No Trp, Tyr or Cys in protein", "not visible by UV spectrophotometry", "No Trp, Tyr or Cys in protein", "not visible by UV spectrophotometry"};
        final String[] rowNames = new String[]{"Non-reduced cysteines Extinction coefficient at 280nm", "Non-reduced cysteines Absorption at 280nm 0.1% (=1 g/l)", "Reduced cysteines Extinction coefficient at 280nm", "Reduced cysteines Absorption at 280nm 0.1% (=1 g/l)"};
        final String[][] vals = new String[rowNames.length][colNames.length];

        for (int i = 0; i < vals.length; ++i) {
            vals[i][0] = rowNames[i];
        }

        for (int i = 0; i < seqArray.length; ++i) {
            colNames[i + 1] = seqArray[i].getName();
            final double[] tmpVal = ProteinStatisticTools.getExtinctionCoeff((ProteinSequence) seqArray[i]);

            // First show all the extinction coefficients
            for (int j = 0; j < tmpVal.length; j += 2) {
                // Whether a column shows numbers or the no-aromatic text is decided by tmpVal[0]
                // alone, so all four rows of one sequence switch together.
                if (tmpVal[0] > 0.0) {
                    // The shared formatter is reset here because the absorption loop leaves it at
                    // 3 digits; a coefficient of 12345.6 shows as 12346.
                    nf.setMaximumFractionDigits(0);
                    vals[j][i + 1] = nf.format(tmpVal[j]);
                } else {
                    vals[j][i + 1] = noAromaticText[j];
                }
            }

            // And now the absorption values
            for (int j = 1; j < tmpVal.length; j += 2) {
                if (tmpVal[0] > 0.0) {
                    // Absorptions keep 3 fraction digits, so 1.23456 shows as 1.235.
                    nf.setMaximumFractionDigits(3);
                    vals[j][i + 1] = nf.format(tmpVal[j]);
                } else {
                    vals[j][i + 1] = noAromaticText[j];
                }
            }
        }

        ClcReportTableModel table = new ClcReportTableModel(colNames, vals);
        return new ReportTableElement(table, true);
    }

    /**
     * Returns a table of the N-terminal amino acid and the resulting half-life
     * values of the input sequences.
     *
     * @return The half life table
     */
    protected final ReportTableElement getHalfLife() {
        // The alphabet of the first sequence is used for every sequence, so all inputs are
        // expected to share it, and seqArray must not be empty.
        Alphabet prot = seqArray[0].getAlphabet();

        final String[] colNames = new String[seqArray.length + 1];
        colNames[0] = "Information";

        final String[] rowNames = new String[]{"N-terminal aa", "Half-life mammals", "Half-life yeast", "Half-life E.Coli"};
        final String[][] vals = new String[rowNames.length][colNames.length];

        for (int i = 0; i < vals.length; ++i) {
            vals[i][0] = rowNames[i];
        }

        for (int k = 0; k < seqArray.length; ++k) {
            // Each sequence must have at least one residue, since position 0 is read.
            byte nTerminal = seqArray[k].getResidueIndexAt(0);
            HalfLife hl = null;

            // Indices at or beyond size() are the ambiguity symbols, which have no half-life
            // entry, so a fixed text is used for all three organisms.
            if (nTerminal >= prot.size()) {
                hl = new HalfLife("Ambiguity at N-terminal", "Ambiguity at N-terminal", "Ambiguity at N-terminal");
            } else {
                hl = (HalfLife) AlphabetTools.getResidueAnnotationFollowSynonyms(prot, (ArrayAnnotationData) prot.getAnnotation("half-life"), "halfLife", nTerminal);
            }

            // The long name is still looked up for an ambiguous residue, so the first row shows
            // the actual symbol.
            vals[0][k + 1] = prot.getSymbol(nTerminal).getLongName();
            vals[1][k + 1] = hl.getMammalianValue();
            vals[2][k + 1] = hl.getYeastValue();
            vals[3][k + 1] = hl.getColiValue();

            colNames[k + 1] = seqArray[k].getName();
        }

        ClcReportTableModel table = new ClcReportTableModel(colNames, vals);
        return new ReportTableElement(table, true);
    }

    /**
     * Returns count of positively/negatively charged aminoacids of the input
     * sequences. The counts are provided by the
     * ProteinSequenceStatisticsReportCalculatorTools.getCharged method and
     * this method puts them in a table.
     *
     * @return The charged count table
     */
    protected final ReportTableElement getChargedCount() {
        nf.setParseIntegerOnly(true);
        nf.setMaximumFractionDigits(0);

        final String[] colNames = new String[seqArray.length + 1];
        colNames[0] = "Charge type";
        final String[] rowNames = new String[]{"Negatively Charged (D & E)", "Positively Charged (R & K)", "Other"};

        final String[][] vals = new String[rowNames.length][colNames.length];

        for (int i = 0; i < seqArray.length; ++i) {

            colNames[i + 1] = seqArray[i].getName();

            // The counts come in the order of rowNames: negative, positive, other.
            double[] charged = ProteinSequenceStatisticsReportCalculatorTools.getCharged((ProteinSequence) seqArray[i]);
            for (int j = 0; j < charged.length; ++j) {
                // Row labels are filled only inside this loop, so with no sequences the label
                // column stays empty.
                vals[j][0] = rowNames[j];
                vals[j][i + 1] = nf.format(charged[j]);
            }
        }

        ClcReportTableModel table = new ClcReportTableModel(colNames, vals);
        return new ReportTableElement(table, true);
    }

    /**
     * Returns frequency of positively/negatively charged aminoacids of the
     * input sequences. The counts are provided by the
     * ProteinSequenceStatisticsReportCalculatorTools.getCharged method and
     * this method divides them by the sequence length and puts them in a
     * table.
     *
     * @return The charged frequency table
     */
    protected final ReportTableElement getChargedFreq() {
        nf.setMaximumFractionDigits(3);
        // A minimum of 3 digits keeps all frequencies the same width; later tables that want fewer
        // must lower it again.
        nf.setMinimumFractionDigits(3);

        final String[] colNames = new String[seqArray.length + 1];
        colNames[0] = "Charge type";
        final String[] rowNames = new String[]{"Negatively Charged (D & E)", "Positively Charged (R & K)", "Other"};

        final String[][] vals = new String[rowNames.length][colNames.length];

        for (int i = 0; i < seqArray.length; ++i) {

            colNames[i + 1] = seqArray[i].getName();

            double[] charged = ProteinSequenceStatisticsReportCalculatorTools.getCharged((ProteinSequence) seqArray[i]);
            for (int j = 0; j < charged.length; ++j) {
                vals[j][0] = rowNames[j];
                // The count is divided as a double, so a zero-length sequence gives NaN or
                // infinity rather than an exception; 12 charged residues of 240 show as 0.050.
                vals[j][i + 1] = nf.format(charged[j] / seqArray[i].getLength());
            }
        }

        ClcReportTableModel table = new ClcReportTableModel(colNames, vals);
        return new ReportTableElement(table, true);
    }

    /**
     * Returns a table of general information about each input sequence. The
     * sequence type is taken from the alphabet of each sequence.
     *
     * @return The sequence information table
     */
    @Override
    protected final ReportTableElement getSeqInfo() {
        String[] rowNames = new String[]{"Sequence type", "Length", "Organism", "Name", "Description", "Modification Date", "Weight", "Isoelectric point", "Aliphatic index"};
        String[] colNames = new String[seqArray.length + 1];
        colNames[0] = "Information";

        String[][] vals = new String[rowNames.length][colNames.length];
        for(int i = 0; i < vals.length; ++i){
            vals[i][0] = rowNames[i];
        }

        for (int k = 0; k < seqArray.length; ++k) {
            ProteinSequence prot = (ProteinSequence)seqArray[k];
            colNames[k+1] = prot.getName();

            // tmpVals is filled by index, so its order must match rowNames exactly.
            String tmpVals[] = new String[rowNames.length];

            tmpVals[0] = prot.getAlphabet().getType();
            tmpVals[1] = prot.getSizeDescription();

            if (prot.getLatinName() != null) {
                tmpVals[2] = prot.getLatinName();
            } else {
                tmpVals[2] = "Not available";
            }

            if (prot.getName() != null) {
                tmpVals[3] = prot.getName();
            } else {
                tmpVals[3] = "Not available";
            }

            if (prot.getDescription() != null) {
                tmpVals[4] = prot.getDescription();
            } else {
                tmpVals[4] = "Not available";
            }

            if (prot.getModificationDate() != null){
                tmpVals[5] = prot.getModificationDate();
            } else {
                tmpVals[5] = "Not available";
            }

            // These helpers receive the shared formatter with the settings left by the last table
            // that ran.
            tmpVals[6] = SequenceStatisticsReportCalculatorTools.getSingleStrandedWeightString(nf, prot);
            tmpVals[7] = ProteinSequenceStatisticsReportCalculatorTools.getSimpleIsoElectric(nf, prot);
            tmpVals[8] = ProteinSequenceStatisticsReportCalculatorTools.getSimpleAliphaticIndexComposition(nf, prot);

            for(int i = 0; i < vals.length; ++i){
                vals[i][k+1] = tmpVals[i];
            }
        }

        ClcReportTableModel table = new ClcReportTableModel(colNames, vals);

        return new ReportTableElement(table,true);
    }

    /**
     * Returns count of Hydrophobic/hydrophilic amino acids of the input
     * sequences. The counts are provided by the getPolarityCount method in the
     * <code>SequenceTools</code> class. Statistics and table are made in the
     * same way as in the <code>getChargedCount</code> method above.
     *
     * @return The hydrophobicity table
     */
    protected final ReportTableElement getHydroCount() {
        final String[] colNames = new String[seqArray.length + 1];
        colNames[0] = "Type";
        final String[] rowNames = new String[]{"Hydrophobic (A,F,G,I,L,M,P,V,W)", "Hydrophilic (C,N,Q,S,T,Y)", "Other"};

        String[][] vals = new String[rowNames.length][colNames.length];
        for (int i = 0; i < vals.length; i++) {
            vals[i][0] = rowNames[i];
        }

        for (int i = 0; i < seqArray.length; ++i) {
            colNames[i + 1] = seqArray[i].getName();
            double[] polarCount = SequenceTools.getPolarityCount(seqArray[i]);

            for (int j = 0; j < polarCount.length; ++j) {
                // The formatter is reset on every pass, so each value is formatted as a whole
                // count regardless of what ran before.
                nf.setParseIntegerOnly(true);
                nf.setMaximumFractionDigits(0);

                vals[j][i + 1] = nf.format(polarCount[j]);
            }
        }

        ClcReportTableModel table = new ClcReportTableModel(colNames, vals);
        return new ReportTableElement(table, true);
    }

    /**
     * Returns frequency of Hydrophobic/hydrophilic amino acids of the input
     * sequences. The counts are provided by the getPolarityCount method in the
     * <code>SequenceTools</code> class. Statistics and table are made in the
     * same way as in the <code>getChargedFreq</code> method above.
     *
     * @return The hydrophobicity table
     */
    protected final ReportTableElement getHydroFreq() {
        final String[] colNames = new String[seqArray.length + 1];
        colNames[0] = "Type";
        final String[] rowNames = new String[]{"Hydrophobic (A,F,G,I,L,M,P,V,W)", "Hydrophil (C,N,Q,S,T,Y)", "Other"};

        String[][] vals = new String[rowNames.length][colNames.length];
        for (int i = 0; i < vals.length; i++) {
            vals[i][0] = rowNames[i];
        }

        for (int i = 0; i < seqArray.length; ++i) {
            colNames[i + 1] = seqArray[i].getName();
            double[] polarCount = SequenceTools.getPolarityCount(seqArray[i]);

            for (int j = 0; j < polarCount.length; ++j) {
                nf.setParseIntegerOnly(false);
                nf.setMaximumFractionDigits(3);
                // The minimum is lowered to 0 so that trailing zeros are dropped, showing 0.5
                // rather than the 0.500 left by the charged frequency table.
                nf.setMinimumFractionDigits(0);

                // 45 hydrophobic residues of 150 show as 0.3.
                vals[j][i + 1] = nf.format(polarCount[j] / seqArray[i].getLength());
            }
        }

        ClcReportTableModel table = new ClcReportTableModel(colNames, vals);
        return new ReportTableElement(table, true);
    }

    /**
     * Returns a table of the amino acid counts of the input sequences. The
     * symbols are taken from the alphabet of the first sequence.
     *
     * @return The distribution table
     */
    protected final ReportTableElement getDistributionTable() {

        final String[] colNames = new String[seqArray.length + 1];
        colNames[0] = "Amino acid";

        Alphabet ambiVersion, normalVersion;

        normalVersion = seqArray[0].getAlphabet();
        ambiVersion = normalVersion;

        Symbol[] symb;
        // With ambiguity symbols, rows are added for indices size() up to sizeWithAmbiguous() - 1,
        // after the unambiguous symbols.
        if (hasAmbiguitySymbols) {
            symb = new Symbol[ambiVersion.sizeWithAmbiguous()];
        } else {
            symb = new Symbol[ambiVersion.size()];
        }

        // The counter is a byte, so this relies on the alphabet having at most 127 symbols; a
        // larger length would wrap the counter.
        for (byte b = 0; b < symb.length; ++b) {
            symb[b] = ambiVersion.getSymbol(b);
        }

        final String[][] vals = new String[symb.length][colNames.length];

        nf.setParseIntegerOnly(true);
        nf.setMaximumFractionDigits(0);
        // One calculator built on the first sequence's alphabet is reused for all sequences, and
        // counts[j] is read by symbol index.
        DistributionCalculator distcalc = new DistributionCalculator(ambiVersion);

        for (int i = 0; i < seqArray.length; ++i) {
            // Counts must be cleared first or each column would include the counts of all earlier
            // sequences.
            distcalc.clearCounts();
            distcalc.addSymbols(seqArray[i]);
            // Synonyms are merged before reading the counts, so each row holds the count of its
            // symbol with its synonyms added in.
            distcalc.synonimize();

            colNames[i + 1] = seqArray[i].getName();
            double[] counts = distcalc.getCounts();

            for (int j = 0; j < symb.length; ++j) {
                vals[j][i + 1] = nf.format(counts[j]);
            }
        }

        for (int i = 0; i < symb.length; ++i) {
            vals[i][0] = symb[i].getLongName() + " (" + symb[i].getCharName() + ")";
        }

        ClcReportTableModel table = new ClcReportTableModel(colNames, vals);
        return new ReportTableElement(table, true);
    }

    /**
     * Returns a table of the amino acid frequencies of the input sequences,
     * optionally with the background distribution as the last column. The
     * symbols are taken from the alphabet of the first sequence.
     *
     * @return The distribution frequency table
     */
    protected final ReportTableElement getDistributionFreq() {

        final String[] colNames;

        if (useBackgroundDist) {
            colNames = new String[seqArray.length + 2];
            // The background column is always the last one, after all sequence columns.
            colNames[colNames.length - 1] = this.backgroundDist;
        } else {
            colNames = new String[seqArray.length + 1];
        }

        colNames[0] = "Amino acid";

        Alphabet ambiVersion, normalVersion;

        normalVersion = seqArray[0].getAlphabet();
        ambiVersion = normalVersion;

        Symbol[] symb;
        if (hasAmbiguitySymbols) {
            symb = new Symbol[ambiVersion.sizeWithAmbiguous()];
        } else {
            symb = new Symbol[ambiVersion.size()];
        }

        for (byte b = 0; b < symb.length; ++b) {
            symb[b] = ambiVersion.getSymbol(b);
        }

        final String[][] vals = new String[symb.length][colNames.length];

        nf.setParseIntegerOnly(false);
        nf.setMaximumFractionDigits(3);
        nf.setMinimumFractionDigits(3);

        DistributionCalculator distcalc = new DistributionCalculator(ambiVersion);

        for (int i = 0; i < seqArray.length; ++i) {
            distcalc.clearCounts();
            distcalc.addSymbols(seqArray[i]);
            distcalc.synonimize();

            colNames[i + 1] = seqArray[i].getName();
            double[] counts = distcalc.getCounts();

            for (int j = 0; j < symb.length; ++j) {
                // Counts are shown as fractions of the length: 18 of 200 shows as 0.090.
                vals[j][i + 1] = nf.format(counts[j] / seqArray[i].getLength());
            }
        }

        // The background is fetched even when it is not shown.
        double background[] = AminoAcidBackgroundDistributions.getDistribution(backgroundDist);

        for (int i = 0; i < symb.length; ++i) {
            vals[i][0] = symb[i].getLongName() + " (" + symb[i].getCharName() + ")";
            if (useBackgroundDist) {
                // Ambiguity rows past the end of the background array get 0 instead of an index
                // error.
                if (hasAmbiguitySymbols && i >= background.length) {
                    vals[i][colNames.length - 1] = nf.format(0.0);
                } else {
                    // The background is stored in percent, so it is divided by 100 to match the
                    // fractions in the sequence columns: 8.25 shows as 0.083.
                    vals[i][colNames.length - 1] = nf.format(background[i] / 100);
                }
            }
        }

        ClcReportTableModel table = new ClcReportTableModel(colNames, vals);
        return new ReportTableElement(table, true);
    }

    /**
     * Returns a plot showing the amino acid distribution of the input
     * sequences, optionally together with the background distribution.
     *
     * @return The amino acid distribution plot
     */
    protected final ReportGraphicsElement getBackgroundDist() {
        HistoryEntry e = new HistoryEntry("ProteinStatisticsAction", applicationContext);

        Object seqs[] = seqArray;
        String seqNames = "";

        // first is 1 only on the first pass, so the separator goes between names and not before
        // the first one, giving "A | B | C".
        for (int i = 0, first = 1; i < seqs.length; ++i, first = 0) {
            if (first == 0) {
                seqNames += " | ";
            }

            seqNames += ((ClcObject) seqs[i]).getName();
        }

        e.addReferredObjects(seqArray);
        e.addParameterEntry("Statistic of sequences", seqNames);

        if (useBackgroundDist) {
            e.addParameterEntry("Background distribution", backgroundDist);
        }

        FunctionPlotImpl plot = new FunctionPlotImpl("Amino acid distribution");
        // All changes to the plot are made inside this block, which must be closed by
        // endNoUndoBlock below.
        plot.startNoUndoBlock();
        // With a single sequence the name reads "... and 0 others".
        plot.setName("Amino acid distribution of " + seqArray[0].getName() + " and " + (seqArray.length - 1) + " others");

        for (int i = 0; i < seqArray.length; ++i) {
            addDistributionData(plot, (ProteinSequence) seqArray[i]);
        }

        if (useBackgroundDist) {
            // The background uses the alphabet of the first sequence.
            addBackgroundDistribution(seqArray[0].getAlphabet(), (FunctionPlotImpl) plot);
        }

        plot.setHistogram(true);
        plot.addHistory(e);
        plot.endNoUndoBlock();

        return new ReportGraphicsElement(plot);
    }

    /**
     * This method gives the background distribution to the FunctionPlot.
     *
     * @param prot  The alphabet
     * @param plot The function plot
     */
    protected final void addBackgroundDistribution(Alphabet prot, FunctionPlotImpl plot) {
        String name = backgroundDist;
        // Only the unambiguous symbols get labels here, even when the sequence series include
        // ambiguity symbols.
        String[] symbolNames = new String[prot.size()];

        for (byte b = 0; b < prot.size(); ++b) {
            symbolNames[b] = prot.getSymbol(b).getShortName();
        }
        // Unlike the frequency table, the background is passed in percent without division,
        // matching the percent scale of addDistributionData.
        double[] data = AminoAcidBackgroundDistributions.getDistribution(backgroundDist);
        plot.addData(new AssociativeDataSeries(name, "Amino Acid", "Percentage", 0, 1, data, symbolNames, null));
    }

    /**
     * This method gives the amino acid frequency (in percent) of a sequence to
     * the FunctionPlot.
     *
     * @param plot The function plot
     * @param seq  The sequence
     */
    protected final void addDistributionData(FunctionPlot plot, ProteinSequence seq) {
        String seqName = seq.getName();
        Alphabet alphabet = seq.getAlphabet();

        // A new calculator is made per call, so no counts carry over between sequences.
        DistributionCalculator calc = new DistributionCalculator(seq.getAlphabet());
        calc.addSymbols(seq);
        calc.synonimize();
        double distribution[] = calc.getCounts();

        String[] labelNames;
        double data[];

        if (hasAmbiguitySymbols) {
            labelNames = new String[alphabet.sizeWithAmbiguous()];
            data = new double[alphabet.sizeWithAmbiguous()];
        } else {
            labelNames = new String[alphabet.size()];
            data = new double[alphabet.size()];
        }

        for (byte b = 0; b < labelNames.length; ++b) {
            labelNames[b] = alphabet.getSymbol(b).getShortName();
            // Counts are scaled to percent: 30 of 200 residues gives 15.0; a zero-length sequence
            // gives NaN or infinity.
            data[b] = 100 * distribution[b] / seq.getLength();
        }
        plot.addData(new AssociativeDataSeries(seqName, "Amino Acid", "Percentage", 0, 1, data, labelNames, null));
    }
}
