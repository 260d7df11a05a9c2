/*
 * Holds the string-backed identifiers that name the de novo assembly report, its elements, and the
 * rows and columns of its tables. AssemblySectionBuilder uses them to look up tables and cells in
 * a stored report. Three helpers derive further identifiers: a row per nucleotide symbol, a plot
 * name per contig section, and the percentage columns of the nucleotide table.
 */
package com.zalvevio.api.genomics.base.algo.assembly.report;

import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumnIdentifier;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableRowIdentifier;
import com.zalvevio.api.clc.report.combine.TableColumnDefinition;
import com.zalvevio.api.clc.report.combine.TableColumnValueType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.Symbol;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;
import com.zalvevio.api.free.datatypes.report.identifier.ReportIdentifier;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class AssemblyReportIdentifiers {

    /**
     * AssemblySectionBuilder's static block registers its factory under this identifier, so
     * reports carrying it are handled by that builder.
     */
    public static final ReportIdentifier REPORT = new ReportIdentifier("de.novo.assembly.report");
    /**
     * Element identifiers name tables or plots in the report; the section builder looks each one
     * up with tryForTable or reads it as a data series.
     */
    public static final ReportElementIdentifier NUC_DISTR = new ReportElementIdentifier("de.novo.assembly.nucleotide.distribution");
    public static final ReportElementIdentifier CONTIGS_NO_SCAFFOLDS = new ReportElementIdentifier("de.novo.assembly.contigs.no.scaffolds");
    public static final ReportElementIdentifier CONTIGS_INCLUDING = new ReportElementIdentifier("de.novo.assembly.contigs.including");
    public static final ReportElementIdentifier CONTIGS_EXCLUDING = new ReportElementIdentifier("de.novo.assembly.contigs.excluding");
    public static final ReportElementIdentifier ACCUMULATED_CONTIGS = new ReportElementIdentifier("de.novo.assembly.accumulated.contigs");
    public static final ReportElementIdentifier SUMMARY = new ReportElementIdentifier("de.novo.assembly.summary");
    public static final ReportElementIdentifier READ_DISTR = new ReportElementIdentifier("de.novo.assembly.read.length.distribution");
    public static final ReportElementIdentifier MATCHED_DISTR = new ReportElementIdentifier("de.novo.assembly.matched.read.length.distribution");
    public static final ReportElementIdentifier NOT_MATCHED_DISTR = new ReportElementIdentifier("de.novo.assembly.not.matched.read.length.distribution");
    public static final ReportElementIdentifier PAIRED_DISTANCE_DISTR = new ReportElementIdentifier("de.novo.assembly.paired.distance.distribution");

    /**
     * Column identifiers: FREQ is the column read for nucleotide rows, LENGTH for contig
     * measurement rows, and COUNT and AVG_LENGTH for summary rows.
     */
    public static final ReportTableColumnIdentifier NUCLEOTIDE = new ReportTableColumnIdentifier("nucleotide");
    public static final ReportTableColumnIdentifier COUNT = new ReportTableColumnIdentifier("count");
    public static final ReportTableColumnIdentifier FREQ = new ReportTableColumnIdentifier("freq");
    public static final ReportTableColumnIdentifier ID = new ReportTableColumnIdentifier("id");
    public static final ReportTableColumnIdentifier LENGTH = new ReportTableColumnIdentifier("length");
    public static final ReportTableColumnIdentifier AVG_LENGTH = new ReportTableColumnIdentifier("avglength");
    public static final ReportTableColumnIdentifier TOTAL_BASES = new ReportTableColumnIdentifier("total.bases");

    /**
     * Row identifiers: N75 through TOTAL name contig measurement rows, and READS through
     * BROKEN_PAIRS name rows of the summary table.
     */
    public static final ReportTableRowIdentifier N75 = new ReportTableRowIdentifier("n75");
    public static final ReportTableRowIdentifier N50 = new ReportTableRowIdentifier("n50");
    public static final ReportTableRowIdentifier N25 = new ReportTableRowIdentifier("n25");
    public static final ReportTableRowIdentifier MIN = new ReportTableRowIdentifier("min");
    public static final ReportTableRowIdentifier MAX = new ReportTableRowIdentifier("max");
    public static final ReportTableRowIdentifier AVG = new ReportTableRowIdentifier("avg");
    /**
     * Uses the same string "count" as the COUNT column identifier, but it is a row identifier, a
     * different type.
     */
    public static final ReportTableRowIdentifier COUNT_CONTIG = new ReportTableRowIdentifier("count");
    public static final ReportTableRowIdentifier TOTAL = new ReportTableRowIdentifier("total");
    public static final ReportTableRowIdentifier READS = new ReportTableRowIdentifier("reads");
    public static final ReportTableRowIdentifier MATCHED = new ReportTableRowIdentifier("matched");
    public static final ReportTableRowIdentifier NOT_MATCHED = new ReportTableRowIdentifier("not.matched");
    public static final ReportTableRowIdentifier CONTIGS = new ReportTableRowIdentifier("contigs");
    public static final ReportTableRowIdentifier READS_PAIRS = new ReportTableRowIdentifier("reads.pairs");
    public static final ReportTableRowIdentifier BROKEN_PAIRS = new ReportTableRowIdentifier("broken.pairs");
    public static final ReportTableRowIdentifier SINGLE_DISTR = new ReportTableRowIdentifier("single.distr");

    /**
     * Names the row after the symbol's long name. getNucleotideColumns uses that same long name
     * for its column identifiers, which addElements turns back into a row to read its FREQ cell.
     */
    public static final ReportTableRowIdentifier getSymbolIdentifier(Symbol symbol) {
        return new ReportTableRowIdentifier(symbol.getLongName());
    }

    /**
     * Appends ".plot" to the section's string, e.g. de.novo.assembly.contigs.including becomes
     * de.novo.assembly.contigs.including.plot.
     */
    public static ReportElementIdentifier getContigSizePlotIdentifier(final ReportElementIdentifier contigSectionIdentifier) {
        return new ReportElementIdentifier(contigSectionIdentifier.getAsString() + ".plot");
    }

    /**
     * Builds a new list of five decimal columns in the order A, C, G, T, N. Each column is headed
     * by the symbol's short name plus " (%)" and identified by its long name. NUCLEOTIDES uses
     * this list as its columns, so this order fixes the column indexes the builder fills.
     */
    public static final List<? extends TableColumnDefinition> getNucleotideColumns() {
        Alphabet dnaAlphabet = AlphabetTools.getDnaAlphabet();
        return Stream.of(AlphabetTools.A, AlphabetTools.C, AlphabetTools.G, AlphabetTools.T, AlphabetTools.N)
                .map(b -> {
                    Symbol s = dnaAlphabet.getSymbol(b);
                    return TableColumnDefinition.of(s.getShortName() + " (%)", new ReportTableColumnIdentifier(s.getLongName()), TableColumnValueType.DECIMAL);
                })
                .collect(Collectors.toList());
    }
}
