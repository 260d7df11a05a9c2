/*
 * Declares the string identifiers for the methylation caller report. There is one ReportIdentifier
 * for the whole report, ReportElementIdentifiers for its sections, and column and row identifiers
 * for its tables. Every identifier is a public static final constant created when the class loads,
 * so other code can refer to the same report part through a shared object instead of repeating
 * literals. The strings passed to the constructors are the keys, and the field names are only Java
 * handles. All the strings in this class are distinct from one another.
 */
package com.zalvevio.api.genomics.base.bisulfitesequencing.algo.tools.methylationcalling;

import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumnIdentifier;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableRowIdentifier;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;
import com.zalvevio.api.free.datatypes.report.identifier.ReportIdentifier;

/**
 * Report file identifiers.
 */
public class MethylationCallerReportIdentifiers {


    //MAIN REPORT
    public static final ReportIdentifier REPORT = new ReportIdentifier("methylation.caller.report");


    //SUMMARY
    public static final ReportElementIdentifier SUMMARY = new ReportElementIdentifier("methylation.caller.summary");

    //READ COUNTS
    public static final ReportElementIdentifier READ_COUNTS = new ReportElementIdentifier("methylation.caller.readcounts");

    //READ COUNTS DIRECTED
    public static final ReportElementIdentifier READ_COUNTS_DIRECTED = new ReportElementIdentifier("methylation.caller.readcounts.directed");

    //METH CONTEXTS
    public static final ReportElementIdentifier METHYLATION_CONTEXTS = new ReportElementIdentifier("methylation.caller.methylation.contexts");

    //COL IDS
    public static final ReportTableColumnIdentifier METHYLATION_CONTEXT = new ReportTableColumnIdentifier("methylation.context");
    /**
     * Read-count columns, one for each kind of read. Changing any of these strings changes the
     * key, while renaming the field does not.
     */
    public static final ReportTableColumnIdentifier SINGLE_READS = new ReportTableColumnIdentifier("single.reads");
    public static final ReportTableColumnIdentifier FORWARD_READS = new ReportTableColumnIdentifier("forward.reads");
    public static final ReportTableColumnIdentifier REVERSE_READS = new ReportTableColumnIdentifier("reverse.reads");
    public static final ReportTableColumnIdentifier READ_PAIRS = new ReportTableColumnIdentifier("read.pairs");
    /**
     * Count columns for methylated and unmethylated calls, with a separate percent column.
     */
    public static final ReportTableColumnIdentifier METHYLATED = new ReportTableColumnIdentifier("methylated");
    public static final ReportTableColumnIdentifier UNMETHYLATED = new ReportTableColumnIdentifier("unmethylated");
    public static final ReportTableColumnIdentifier PERCENT = new ReportTableColumnIdentifier("percent");
    /**
     * A position column, kept apart from the count columns above.
     */
    public static final ReportTableColumnIdentifier READ_POSITION = new ReportTableColumnIdentifier("read.position");

    /**
     * These repeat the methylated, unmethylated and percent columns with r1 and r2 prefixes. That
     * way both sets can sit side by side in one table without clashing keys.
     */
    public static final ReportTableColumnIdentifier R1_METHYLATED = new ReportTableColumnIdentifier("r1.methylated");
    public static final ReportTableColumnIdentifier R1_UNMETHYLATED = new ReportTableColumnIdentifier("r1.unmethylated");
    public static final ReportTableColumnIdentifier R1_PERCENT = new ReportTableColumnIdentifier("r1.percent");
    public static final ReportTableColumnIdentifier R2_METHYLATED = new ReportTableColumnIdentifier("r2.methylated");
    public static final ReportTableColumnIdentifier R2_UNMETHYLATED = new ReportTableColumnIdentifier("r2.unmethylated");
    public static final ReportTableColumnIdentifier R2_PERCENT = new ReportTableColumnIdentifier("r2.percent");


    //ROW IDS
    public static final ReportTableRowIdentifier SOFTWARE_NAME = new ReportTableRowIdentifier("software.name");
    /**
     * Together with SOFTWARE_NAME these form the descriptive rows. GENERATED_BY is keyed by the
     * string username, which differs from its field name.
     */
    public static final ReportTableRowIdentifier CREATION_DATE = new ReportTableRowIdentifier("creation.date");
    public static final ReportTableRowIdentifier GENERATED_BY = new ReportTableRowIdentifier("username");
    public static final ReportTableRowIdentifier MATCH_TRACK_NAME = new ReportTableRowIdentifier("match.track.name");

    /**
     * Rows for total and included counts, plus one row each for duplicate, non-specific and
     * broken-pair matches, matching the three read filters in the caller parameters.
     */
    public static final ReportTableRowIdentifier TOTAL = new ReportTableRowIdentifier("total");
    public static final ReportTableRowIdentifier DUPLICATE = new ReportTableRowIdentifier("match.duplicate");
    public static final ReportTableRowIdentifier NON_SPECIFIC = new ReportTableRowIdentifier("match.non.specific");
    public static final ReportTableRowIdentifier FROM_BROKEN_PAIR = new ReportTableRowIdentifier("match.from.broken.pair");
    public static final ReportTableRowIdentifier INCLUDED_IN_ANALYSIS = new ReportTableRowIdentifier("included.in.analysis");

    /**
     * Six rows whose strings start with match. followed by the letter codes shown; use these
     * strings as they stand when looking the rows up.
     */
    public static final ReportTableRowIdentifier CT_REF = new ReportTableRowIdentifier("match.CT");
    public static final ReportTableRowIdentifier CT_CT_READ = new ReportTableRowIdentifier("match.CTCT");
    public static final ReportTableRowIdentifier CT_GA_READ = new ReportTableRowIdentifier("match.CTGA");
    public static final ReportTableRowIdentifier GA_REF = new ReportTableRowIdentifier("match.GA");
    public static final ReportTableRowIdentifier GA_CT_READ = new ReportTableRowIdentifier("match.GACT");
    public static final ReportTableRowIdentifier GA_GA_READ = new ReportTableRowIdentifier("match.GAGA");

    /**
     * Nine context rows, each keyed by context. followed by the suffix shown.
     */
    public static final ReportTableRowIdentifier CONTEXT_CG = new ReportTableRowIdentifier("context.CG");
    public static final ReportTableRowIdentifier CONTEXT_CHG = new ReportTableRowIdentifier("context.CHG");
    public static final ReportTableRowIdentifier CONTEXT_CHH = new ReportTableRowIdentifier("context.CHH");
    public static final ReportTableRowIdentifier CONTEXT_GCH = new ReportTableRowIdentifier("context.GCH");
    public static final ReportTableRowIdentifier CONTEXT_HCG = new ReportTableRowIdentifier("context.HCG");
    public static final ReportTableRowIdentifier CONTEXT_GCG = new ReportTableRowIdentifier("context.GCG");
    public static final ReportTableRowIdentifier CONTEXT_EXHAUSTIVE = new ReportTableRowIdentifier("context.exhaustive");
    public static final ReportTableRowIdentifier CONTEXT_ANY = new ReportTableRowIdentifier("context.any");
    public static final ReportTableRowIdentifier CONTEXT_C = new ReportTableRowIdentifier("context.C");


    //TODO/NOTE: should these reside in a more high level combined report class?
    public static final ReportTableColumnIdentifier TOTAL_SINGLE = new ReportTableColumnIdentifier("combined.methylation.caller.total.single");
    /**
     * Together with TOTAL_SINGLE these four columns carry a combined.methylation.caller prefix.
     * The prefix keeps their keys apart from the other column keys in this class.
     */
    public static final ReportTableColumnIdentifier TOTAL_PAIRED = new ReportTableColumnIdentifier("combined.methylation.caller.total.paired");
    public static final ReportTableColumnIdentifier INCLUDED_SINGLE = new ReportTableColumnIdentifier("combined.methylation.caller.included.single");
    public static final ReportTableColumnIdentifier INCLUDED_PAIRED = new ReportTableColumnIdentifier("combined.methylation.caller.included.paired");


}
