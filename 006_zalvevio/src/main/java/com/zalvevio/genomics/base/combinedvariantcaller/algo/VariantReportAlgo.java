/*
 * Counts single-nucleotide substitutions in the first input variant track and posts a report of
 * them. calculate walks each chromosome's tracklet with a cursor and tallies every Snv into a
 * reference-by-variant matrix indexed by symbol. That one matrix then goes to the count table, the
 * frequency table and the chart builders, which share the row and column layout from
 * getVarHeadings and getVarEntries. The tables and charts read only indices 0 to 3 of the matrix.
 */
package com.zalvevio.genomics.base.combinedvariantcaller.algo;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.clc.datatypes.graph.AssociativeDataSeries;
import com.zalvevio.api.clc.datatypes.graph.FunctionPlotImpl;
import com.zalvevio.api.clc.datatypes.graph.Plot;
import com.zalvevio.api.clc.datatypes.report.ClcReportTableModel;
import com.zalvevio.api.clc.datatypes.report.ReportCompositeElement;
import com.zalvevio.api.clc.datatypes.report.ReportGraphicsElement;
import com.zalvevio.api.clc.datatypes.report.ReportTableElement;
import com.zalvevio.api.clc.datatypes.report.SimpleReport;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Deletion;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Insertion;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.ReferenceInsertion;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.ReferenceSnv;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.SequenceAlteration;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Snv;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;
import com.zalvevio.api.free.datatypes.report.Report;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.Set;

/**
 * Calculates snv variant report for variants belonging to an input variant track.
 */
public class VariantReportAlgo extends Algo {
	/**
	 * DNA alphabet used only to turn symbol indices into characters for chart labels and series
	 * names.
	 */
	private Alphabet alphabet = AlphabetTools.getDnaAlphabet();
    private static final String ID = "variant_report";
    private static final double VERSION = 1.0;

    private final NumberFormat nf = NumberFormat.getIntegerInstance(); //Number formatter for count table

    private final NumberFormat xf = NumberFormat.getNumberInstance(); //Number formatter for frequency table
    {
        // The two-digit setup applies only when the locale's instance is a DecimalFormat.
        // Replacing the symbols makes a 0/0 percentage, which happens when no Snv was counted,
        // print as NaN.
        if ((xf instanceof DecimalFormat)) {
            DecimalFormat df = (DecimalFormat)xf;
            df.setMinimumFractionDigits(2);
            df.setMaximumFractionDigits(2);
            DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
            decimalFormatSymbols.setNaN("NaN");
            df.setDecimalFormatSymbols(decimalFormatSymbols);
        }
    }

    /**
     * Row 4 of the 5-row entries array and column 5 of the 6 headings hold the totals; columns 1
     * to 4 hold variant symbols 0 to 3, shifted by one past the label column.
     */
    private static final int TOTAL_ROW_INDEX = 4;
    private static final int TOTAL_COLUMN_INDEX = 5;

    public VariantReportAlgo(ApplicationContext applicationContext)
    {
        super(applicationContext);
    }

    @Override
    public String getName()
    {
        return "Create Variant Report";
    }

    @Override
    public String getClassKey()
    {
        return ID;
    }

    @Override
    public double getVersion()
    {
        return VERSION;
    }

    //Replace ambiguous symbols (>4) by most ambiguous symbol
    private byte adjustSym(byte sym) {
        // Every symbol above 4 collapses into slot 4, so a large symbol cannot index past the 5x5
        // count matrix; for example symbol 9 is counted in slot 4.
        if (sym > 4)
            return ((byte)4);
        return sym;
    }

    //Get dna char corresponding to symbol
    private char getSymbolChar(byte symbol)
    {
        // Slot 4 is the shared bucket for ambiguous symbols, so it maps to the alphabet's most
        // ambiguous symbol rather than to alphabet index 4; other values are used directly as
        // alphabet indices.
        if (symbol == 4)
            return alphabet.getSymbol(alphabet.getMostAmbiguousSymbolIndex()).getCharName();
        return alphabet.getSymbol(symbol).getCharName();
    }

    //Get headings for all tables (counts and frequencies)
    private String[] getVarHeadings() {
        String[] varHeadings =
            {"", "Var: A", "Var: C", "Var: G", "Var: T", "Total"};
        return varHeadings;
    }

    //Create empty entries for all tables
    private String[][] getVarEntries() {
        // Column 0 holds the row labels and the other cells stay null for the table builders to
        // fill; the Total row is last, matching TOTAL_ROW_INDEX.
        String[][] entries = new String[5][6];
        entries[0][0] = "Ref: A";
        entries[1][0] = "Ref: C";
        entries[2][0] = "Ref: G";
        entries[3][0] = "Ref: T";
        entries[4][0] = "Total";
        return entries;
    }

    //Display counts of each type of snv
    private ClcReportTableModel makeSnvCountTable(int[][] snvCounts) {
        String[] varHeadings = getVarHeadings();
        String[][] entries = getVarEntries();

        // Rows are reference symbols and columns are variant symbols. Diagonal cells show a dash,
        // yet their counts still go into the row total.
        for (int i = 0; i < 4; i++) {
            int tot = 0;
            for (int j = 0; j < 4; j++) {
                String s = "-";
                if (i != j) {
                    s = nf.format(snvCounts[i][j]);
                }
                entries[i][j+1] = s;
                tot += snvCounts[i][j];
            }
            entries[i][TOTAL_COLUMN_INDEX] = nf.format(tot);
        }

        // Column totals sum down each variant column, and the grand total is built from them over
        // the same 4x4 block.
        int tot = 0;
        for (int i = 0; i < 4; i++) {
            int tot2 = 0;
            for (int j = 0; j < 4; j++) {
                tot2 += snvCounts[j][i];
            }
            entries[TOTAL_ROW_INDEX][i+1] = nf.format(tot2);
            tot += tot2;
        }
        entries[TOTAL_ROW_INDEX][TOTAL_COLUMN_INDEX] = nf.format(tot);

        return new ClcReportTableModel(varHeadings, entries);

    }

    //Display frequencies of each type of snv
    private ClcReportTableModel makeSnvFreqTable(int[][] snvCounts) {

        String[] varHeadings = getVarHeadings();
        String[][] entries = getVarEntries();

        // Dividing the total by 100 makes each count divided by it a percentage: with 200 snvs tot
        // is 2.0, and a count of 50 shows as 25.00.
        double tot = getTotal(snvCounts) / 100.0d;

        for (int i = 0; i < 4; i++) {
            int tot2 = 0;
            for (int j = 0; j < 4; j++) {
                String s = "-";
                if (i != j) {
                    s = xf.format(snvCounts[i][j] / tot);
                }
                entries[i][j+1] = s;
                tot2 += snvCounts[i][j];
            }
            // tot2 is an int but tot is a double, so the division is floating point; with no snvs
            // tot is 0.0 and 0/0.0 yields NaN.
            entries[i][TOTAL_COLUMN_INDEX] = xf.format(tot2 / tot);
        }

        for (int i = 0; i < 4; i++) {
            int tot2 = 0;
            for (int j = 0; j < 4; j++) {
                tot2 += snvCounts[j][i];
            }
            entries[TOTAL_ROW_INDEX][i+1] = xf.format(tot2 / tot);
        }
        // The grand total cell is fixed rather than computed, so it shows 100.00 even when the
        // other cells are NaN.
        entries[TOTAL_ROW_INDEX][TOTAL_COLUMN_INDEX] = xf.format(100.0);
        return new ClcReportTableModel(varHeadings, entries);
    }

    //Return total number of snvs
    private int getTotal(int[][] snvCounts) {
        // Sums only the 4x4 block of unambiguous symbols, so counts in slot 4 never enter any
        // denominator.
        int tot = 0;
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                tot += snvCounts[i][j];
            }
        }
        return tot;
    }

    //Create bar chart of snv frequencies (percentage or fraction)
    private Plot createSnvFreqGraph(int[][] snvCounts, String ytitle, double mult) {
        FunctionPlotImpl graph = new FunctionPlotImpl("Snv frequencies");
        graph.setName("Snv frequencies");
        // mult selects the scale: 100 gives percentages and 1 gives fractions, because each count
        // is divided by total/mult.
        double tot = getTotal(snvCounts)/mult;

        String[] xLabels = new String[4];
        for (byte symbol =  0; symbol <= 3; symbol++)
            xLabels[symbol] = "Ref: " + getSymbolChar(symbol);

        // One data series per variant symbol, giving that variant's share for each of the four
        // reference bars; ydata is indexed by reference row j, matching the order of xLabels.
        for (byte symbol = 0; symbol <= 3; symbol++) {
            double[] ydata = new double[4];
            for (int j = 0; j <= 3; j++)
                ydata[j] = snvCounts[j][symbol] / tot;
            graph.addData(new AssociativeDataSeries(
                "Var: " + getSymbolChar(symbol), "Nucleotide",
                ytitle, 0.0, 1.0, ydata, xLabels, null));
        }
        graph.setHistogram(true);
        return graph;
    }

    //Create the entire report
    @Override
    public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor) throws AlgoException,
        InterruptedException
    {
        // Only the first input object is read, and it must be a VariantTrack or the cast fails.
        Iterator<? extends ClcObject> iter = getInputObjectsIterator();
        //Input VariantTrack (for which statistics are calculated)
        VariantTrack track = (VariantTrack) iter.next();
        //Counts of snvs
        int[][] snvCounts = new int[5][5];  //Last index (4) stores ambiguous symbols

        //Container for chromosomes
        Set<Chromosome> chromosomes = track.getGenome().getChromosomes();
        // Each chromosome's tracklet is scanned to its end; only items whose alteration is an Snv
        // change the counts, and the other alteration types leave them untouched.
        for (Chromosome chromosome : chromosomes) {
            VariantTracklet tracklet = track.getTracklet(chromosome);
            TrackCursor<Variant> cursor = tracklet.getCursor();
            while (cursor.hasNext()) {
                TrackItem<Variant> item = cursor.next();
                SequenceAlteration var = item.get().getSequenceAlteration();
                if (var instanceof Snv) {
                    Snv snv = (Snv) var;
                    // Both symbols pass through adjustSym, so ambiguous reference or variant
                    // symbols land in row or column 4.
                    byte i = adjustSym(snv.getReferenceSymbol());
                    byte j = adjustSym(snv.getAlternativeSymbol());
                    snvCounts[i][j]++;
                }
                else if (var instanceof ReferenceSnv) {
                    //ignore
                }
                else if (var instanceof Insertion) {
                }
                else if (var instanceof ReferenceInsertion) {
                }
                else if (var instanceof Deletion) {
                }
            }
        }

        // Two sections sit under one caption: raw counts, then the percentage table followed by
        // the same chart scaled as percentages and as fractions.
        ReportCompositeElement result = new ReportCompositeElement();
        result.setCaption("Snv statistics");
        ReportCompositeElement subResult = new ReportCompositeElement();
        subResult.setCaption("Counts");
        subResult.addReportElement(new ReportTableElement(makeSnvCountTable(snvCounts)));
        result.addReportElement(subResult);
        ReportCompositeElement subResult2 = new ReportCompositeElement();
        subResult2.setCaption("Percentages");
        subResult2.addReportElement(new ReportTableElement(makeSnvFreqTable(snvCounts)));
        subResult2.addReportElement(new ReportGraphicsElement(createSnvFreqGraph(snvCounts,  "Percentage", 100.0d)));
        subResult2.addReportElement(new ReportGraphicsElement(createSnvFreqGraph(snvCounts, "Fraction", 1.0d)));
        result.addReportElement(subResult2);

        // The report is named after the input track and posted through the handler as the single
        // output.
        Report report = new SimpleReport(CreateList.of(result), ID);
        report.setName(track.getName() + " report");
        handler.postOutputObjects(report, this);
    }
}
