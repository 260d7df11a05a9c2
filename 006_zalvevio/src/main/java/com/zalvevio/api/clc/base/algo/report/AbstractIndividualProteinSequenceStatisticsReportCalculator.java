/*
 * Builds the protein-specific parts of a statistics report on top of the shared single-sequence
 * base. These are a general info table with weight, isoelectric point and aliphatic index, plus
 * tables for the extinction coefficient, N-terminal half-life, charged and hydrophobic residue
 * counts and the per-amino-acid distribution. It also builds a histogram plot of that
 * distribution. The methods read the sequence, the shared number formatter and the ambiguity flag
 * set by the superclass constructor, together with the background and extinction options stored
 * here. The formatter's fraction digits change from method to method, so the count and frequency
 * tables reset them for every cell instead of trusting earlier state.
 */
package com.zalvevio.api.clc.base.algo.report;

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
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.Symbol;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

/**
 * Abstract class for statistics report methods shared by protein sequence calculators.
 */
public abstract class AbstractIndividualProteinSequenceStatisticsReportCalculator extends AbstractIndividualSequenceStatisticsReportCalculator {

    /**
     * When true, the distribution table gains a fourth column and the plot gets a second series,
     * both taken from the distribution named by backgroundDist.
     */
    protected final boolean useBackgroundDist;
    protected final String backgroundDist;
    /**
     * Option passed on to ProteinStatisticTools.getExtinctionCoeff to choose how the coefficients
     * are computed.
     */
    protected final ProteinStatisticTools.ExtinctionCoeff extinctionCoeff;

    public AbstractIndividualProteinSequenceStatisticsReportCalculator(ApplicationContext applicationContext,
            ProteinSequence seq, boolean useBackgroundDist, String backgroundDist,
            ProteinStatisticTools.ExtinctionCoeff extinctionCoeff)
            throws InterruptedException {
        // The superclass sets seq, nf and hasAmbiguitySymbols before these protein fields are
        // assigned.
        super(applicationContext, seq);
        this.useBackgroundDist = useBackgroundDist;
        this.backgroundDist = backgroundDist;
        this.extinctionCoeff = extinctionCoeff;
    }


    /**
     * Replaces the base table's single- and double-stranded weight rows with one weight row, then
     * adds isoelectric point and aliphatic index. The casts to ProteinSequence hold because the
     * constructor only accepts a ProteinSequence. Missing organism, name, description or date
     * values are shown as "Not available".
     */
    @Override
    protected final ReportTableElement getSeqInfo() {
        String[] rowHeaders = {"Sequence type", "Length", "Organism", "Name", "Description", "Modification Date",
            "Weight", "Isoelectric point", "Aliphatic index"};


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
        rows[6] = SequenceStatisticsReportCalculatorTools.getSingleStrandedWeightString(nf, seq);
        rows[7] = ProteinSequenceStatisticsReportCalculatorTools.getSimpleIsoElectric(nf, (ProteinSequence)seq);
        rows[8] = ProteinSequenceStatisticsReportCalculatorTools.getSimpleAliphaticIndexComposition(nf, (ProteinSequence)seq);


        String[][] tableStrings = new String[rowHeaders.length][columnNames.length];

        // Each row pairs a header with its value in the two unnamed columns, so rowHeaders and
        // rows must stay the same length and order.
        for (int i = 0; i < tableStrings.length; i++) {
            tableStrings[i][0] = rowHeaders[i];
            tableStrings[i][1] = rows[i];
        }

        ClcReportTableModel model = new ClcReportTableModel(columnNames, tableStrings);
        return new ReportTableElement(model);
    }

    protected final ReportTableElement getExtinctionCoeff() {
        
        // The array layout is read as follows: index 0 and 1 are the non-reduced coefficient and
        // absorbance, and index 2 and 3 are the reduced ones.
        double stats[] = ProteinStatisticTools.getExtinctionCoeff(seq, extinctionCoeff);
        
        
        double extinAt280nmNonReduced = stats[0];
        double extinAt280nmReduced = stats[2];
        
        // Coefficients are printed as whole numbers, then the digits are raised to three for the
        // absorbance column.
        nf.setMaximumFractionDigits(0);
        
        String[] columnExt280 = { nf.format(extinAt280nmNonReduced), nf.format(extinAt280nmReduced) };
                    
        nf.setMaximumFractionDigits(3);
                    
        String[] columnAbs280 = { nf.format(stats[1]), nf.format(stats[3]) };

        // The negated test also catches NaN. Any value that is not strictly positive replaces both
        // rows' cells with the explanatory text before the table is filled.
        if (!(extinAt280nmNonReduced > 0)) {
            for (int i = 0; i < columnAbs280.length; i++) {
                columnExt280[i] = "No Trp, Tyr or Cys in protein";
                columnAbs280[i] = "not visible by UV spectrophotometry";
            }

        }

        String[] rowHeaders = {"Non-reduced cysteines", "Reduced cysteines"};

        String[] columnNames = {"Conditions", "Extinction coefficient at 280nm", "Absorption at 280nm 0.1% (=1 g/l)"};

        String[][] tableStrings = new String[2][3];

        for (int i = 0; i < tableStrings.length; i++) {
            tableStrings[i][0] = rowHeaders[i];
            tableStrings[i][1] = columnExt280[i];
            tableStrings[i][2] = columnAbs280[i];
        }
        if (!(extinAt280nmNonReduced > 0)) {
            for (int i = 0; i < columnAbs280.length; i++) {
                columnExt280[i] = "No Trp, Tyr or Cys in protein";
                columnAbs280[i] = "not visible by UV spectrophotometry";
            }
        }

        ClcReportTableModel model = new ClcReportTableModel(columnNames, tableStrings);
        return new ReportTableElement(model);
    }

    /**
     * The half-life table has one row, keyed by the residue at position 0.
     */
    protected final ReportTableElement getHalfLife() {
        Alphabet alpha = seq.getAlphabet();
        byte firstChar = (byte) seq.getResidueIndexAt(0);
        Symbol nTerminalSymbol = alpha.getSymbol(firstChar);

        String[] columnNames = {"N-terminal aa", "Half-life mammals", "Half-life yeast", "Half-life E.Coli"};
        //get the half-life object for the N-terminal residue.
        HalfLife halfLife;
        // Indexes at or past alpha.size() belong to ambiguity symbols. These have no half-life
        // annotation, so all three organism columns get fixed text instead of a lookup.
        if (firstChar >= alpha.size()) {
            halfLife = new HalfLife("Ambiguity at N-terminal", "Ambiguity at N-terminal",
                    "Ambiguity at N-terminal");
        } else {
            // Looks up the residue in the alphabet's "half-life" annotation, following synonyms,
            // and reads the "halfLife" entry.
            halfLife = (HalfLife) AlphabetTools.getResidueAnnotationFollowSynonyms(alpha,
                    (ArrayAnnotationData) alpha.getAnnotation("half-life"), "halfLife",
                    firstChar);
        }
        String[][] tableStrings = new String[1][4];
        tableStrings[0] = new String[]{nTerminalSymbol.getLongName(), halfLife.getMammalianValue(), halfLife.getYeastValue(),
                    halfLife.getColiValue()};
        ClcReportTableModel model = new ClcReportTableModel(columnNames, tableStrings);
        return new ReportTableElement(model);
    }

    /**
     * Counts come back as three values in the same order as rowNames. Frequency is count divided
     * by sequence length, so 12 acidic residues in a 200-residue protein gives 0.060.
     */
    protected final ReportTableElement getChargedCount() {
        String columnNames[] = {"Charge Type", "Count", "Frequency"};
        String rowNames[] = {"Negatively Charged (D & E)", "Positively Charged (R & K)", "Other"};

        double counts[] = ProteinSequenceStatisticsReportCalculatorTools.getCharged((ProteinSequence) seq);
        String tableStrings[][] = new String[rowNames.length][columnNames.length];

        nf.setParseIntegerOnly(true); // Set integer nf
        nf.setMaximumFractionDigits(0);

        for (int i = 0; i < tableStrings[0].length; i++) {
            tableStrings[i][0] = rowNames[i];
            // The digits are set again inside the loop because the frequency column of the
            // previous row leaves them at three.
            nf.setParseIntegerOnly(true); // Set integer nf
            nf.setMaximumFractionDigits(0);
            tableStrings[i][1] = nf.format(counts[i]);

            nf.setParseIntegerOnly(false);  // Set float nf
            nf.setMaximumFractionDigits(3);
            nf.setMinimumFractionDigits(3);
            tableStrings[i][2] = nf.format(counts[i] / seq.getLength());
        }

        ClcReportTableModel model = new ClcReportTableModel(columnNames, tableStrings);
        return new ReportTableElement(model);
    }

    protected final ReportTableElement getHydroCount() {
        String[] rowNames = {
                    "Hydrophobic (A,F,G,I,L,M,P,V,W)",
                    "Hydrophilic (C,N,Q,S,T,Y)",
                    "Other"
                };
        String[] columnNames = {
                    "Hydrophobicity", "Count", "Frequency"
                };
        // Expects three counts matching rowNames; each frequency divides by the full length,
        // "Other" included.
        double[] counts = SequenceTools.getPolarityCount(seq);

        int length = seq.getLength();
        String[][] tableStrings = new String[rowNames.length][columnNames.length];


        for (int i = 0; i < tableStrings.length; i++) {

            tableStrings[i][0] = rowNames[i];
            // Digits switch between zero for the count and exactly three for the frequency on
            // every row, as in the charged table.
            nf.setParseIntegerOnly(true); // Set integer nf
            nf.setMaximumFractionDigits(0);
            tableStrings[i][1] = nf.format(counts[i]);


            nf.setParseIntegerOnly(false); // Set float nf
            nf.setMaximumFractionDigits(3);
            nf.setMinimumFractionDigits(3);
            tableStrings[i][2] = nf.format(counts[i] / length);
        }

        ClcReportTableModel model = new ClcReportTableModel(columnNames, tableStrings);
        return new ReportTableElement(model);
    }

    /**
     * Builds one row per alphabet symbol. Ambiguity symbols get rows only when the sequence
     * contains them, and counts are indexed in the same symbol order as the rows.
     */
    protected final ReportTableElement getDistributionTable() {
        Alphabet alpha = seq.getAlphabet();

        // Looked up even when useBackgroundDist is false, although the values are then unused.
        double[] backgroundFreq = AminoAcidBackgroundDistributions.getDistribution(backgroundDist);

        String[] columnNames;
        String[] withBack = {"Amino acid", "Count", "Frequency", "Freq. in " + backgroundDist};
        String[] noBack = {"Amino acid", "Count", "Frequency"};
        if (useBackgroundDist) {
            columnNames = withBack;
        } else {
            columnNames = noBack;
        }
        Symbol[] symbols;
        if (hasAmbiguitySymbols) {
            symbols = new Symbol[alpha.sizeWithAmbiguous()];
        } else {
            symbols = new Symbol[alpha.size()];
        }

        // The loop index is a byte because Alphabet.getSymbol takes a byte index.
        for (byte i = 0; i < symbols.length; i++) {
            symbols[i] = alpha.getSymbol(i);
        }

        String[][] tableStrings = new String[symbols.length][columnNames.length];

        DistributionCalculator dc = new DistributionCalculator(alpha);
        dc.addSymbols(seq);
        // Merges synonym symbols into their main symbol before the counts are read, so each row
        // shows the combined count.
        dc.synonimize();
        double[] counts = dc.getCounts();

        for (int i = 0; i < tableStrings.length; i++) {

            tableStrings[i][0] = symbols[i].getLongName() + " (" + symbols[i].getCharName() + ")";
            nf.setParseIntegerOnly(true); // Set integer nf
            nf.setMaximumFractionDigits(0);
            tableStrings[i][1] = nf.format(counts[i]);

            nf.setParseIntegerOnly(false); // Set float nf
            nf.setMaximumFractionDigits(3);
            nf.setMinimumFractionDigits(3);
            tableStrings[i][2] = nf.format(counts[i] / seq.getLength());


            // Background values are percentages, so they are divided by 100 to match the frequency
            // column: 7.5 becomes 0.075. Ambiguity rows past the end of the background array show
            // 0.
            if (useBackgroundDist) {
                if (hasAmbiguitySymbols && i >= backgroundFreq.length) {
                    tableStrings[i][3] = nf.format(0.0);
                } else {
                    tableStrings[i][3] = nf.format(backgroundFreq[i] / 100);
                }
            }
        }

        ClcReportTableModel model = new ClcReportTableModel(columnNames, tableStrings);
        return new ReportTableElement(model);
    }

    /**
     * Wraps the amino acid distribution plot in a report element. A history entry records which
     * sequences and which background were used.
     */
    protected final ReportGraphicsElement getBackgroundDist() {

        HistoryEntry hisEntry = new HistoryEntry("Plot of amino acid distribution", applicationContext);
        ClcObject[] referredObj = {seq};

        String refNames = "";
        boolean first = true;

        // Joins the referred object names with " | ". With the single sequence here, the result is
        // just its name.
        for (int i = 0; i < referredObj.length; i++) {
            if (!first) {
                refNames += " | ";
            }
            first = false;
            refNames += referredObj[i].getName();
        }


        hisEntry.addParameterEntry("Statistic of sequences", refNames);
        if (useBackgroundDist) {
            hisEntry.addParameterEntry("Background distribution", backgroundDist);
        }

        FunctionPlotImpl graph = new FunctionPlotImpl(seq.getName());
        // All graph changes between start and end of the no-undo block are made as one setup step.
        graph.startNoUndoBlock();
        graph.setName("Amino acid distribution of " + seq.getName());

        graph.addHistory(hisEntry);
        // The sequence series is added first, then the optional background series, on the same
        // "Percentage" axis.
        addDistributionData(graph);
        if (useBackgroundDist) {
            addBackgroundDistribution(seq.getAlphabet(), graph);
        }
        graph.setHistogram(true);

        graph.addHistory(hisEntry);
        graph.endNoUndoBlock();

        ReportGraphicsElement report = new ReportGraphicsElement(graph);
        return report;
    }

    /**
     * Labels cover only unambiguous symbols. The background values are passed as stored
     * percentages, so no scaling is needed to match the sequence series.
     */
    protected final void addBackgroundDistribution(Alphabet alpha, FunctionPlotImpl graph) {
        String plotName = backgroundDist;

        String[] xlabels = new String[alpha.size()];
        for (byte i = 0; i < alpha.size(); i++) {
            xlabels[i] = alpha.getSymbol(i).getShortName();
        }

        double[] ydata = AminoAcidBackgroundDistributions.getDistribution(backgroundDist);
        String xtitle = "Amino Acid";
        String ytitle = "Percentage";

        graph.addData(new AssociativeDataSeries(plotName, xtitle, ytitle, 0, 1, ydata, xlabels, null));
    }

    /**
     * Adds the sequence's own composition as percentages: 100 * count / length. For example, 15
     * alanines in 300 residues plot as 5.0.
     */
    protected final void addDistributionData(FunctionPlot graph) {
        String plotName = seq.getName();


        Alphabet alpha = seq.getAlphabet();

        DistributionCalculator dc = new DistributionCalculator(seq.getAlphabet());
        dc.addSymbols(seq);
        dc.synonimize();
        double[] counts = dc.getCounts();

        String[] xlabels;
        double[] ydata;
        // Ambiguity symbols get bars only when the sequence contains them, as in the distribution
        // table.
        if (hasAmbiguitySymbols) {
            xlabels = new String[alpha.sizeWithAmbiguous()];
            ydata = new double[alpha.sizeWithAmbiguous()];
        } else {
            xlabels = new String[alpha.size()];
            ydata = new double[alpha.size()];
        }

        for (byte i = 0; i < xlabels.length; i++) {
            xlabels[i] = alpha.getSymbol(i).getShortName();
            ydata[i] = 100. * counts[i] / seq.getLength();
        }

        String xtitle = "Amino Acid";
        String ytitle = "Percentage";

        graph.addData(new AssociativeDataSeries(plotName, xtitle, ytitle, 0, 1, ydata, xlabels, null));
    }
}
