/*
 * Holds the fixed identifiers that the methylation calling report uses to name its sections, table
 * columns and table rows. Each constant wraps one key string, and all keys share a common prefix.
 * Code that builds or reads the report refers to these constants instead of repeating the strings.
 */
package com.zalvevio.api.genomics.base.bisulfitesequencing.algo.tools.methylationcalling;

import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumnIdentifier;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableRowIdentifier;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;

public class
MethylationCallerReportIdentifiers
{
   /**
    * Identifiers of the top-level report elements: the summary, the read counts, the methylation
    * contexts and the methylation bias sections.
    */
   public static final ReportElementIdentifier SUMMARY = new ReportElementIdentifier("qiagen.bisulfitesequecing.methylationcalling.summary");
   public static final ReportElementIdentifier READ_COUNTS = new ReportElementIdentifier("qiagen.bisulfitesequecing.methylationcalling.readcounts");
   /**
    * METHYLATION_CONTEXTS names a section, while METHYLATION_CONTEXT below names a table column;
    * their keys differ and must not be swapped.
    */
   public static final ReportElementIdentifier METHYLATION_CONTEXTS = new ReportElementIdentifier("qiagen.bisulfitesequecing.methylationcalling.methylation.contexts");
   public static final ReportElementIdentifier METHYLATION_BIAS = new ReportElementIdentifier("qiagen.bisulfitesequecing.methylationcalling.methylation.bias");

   /**
    * Column identifiers; NAME through PERCENT give the name, context, read counts and the
    * methylated and unmethylated totals with their percentage.
    */
   public static final ReportTableColumnIdentifier NAME = new ReportTableColumnIdentifier("qiagen.bisulfitesequecing.methylationcalling.name");
   public static final ReportTableColumnIdentifier METHYLATION_CONTEXT = new ReportTableColumnIdentifier("qiagen.bisulfitesequecing.methylationcalling.methylation.context");
   public static final ReportTableColumnIdentifier SINGLE_READS = new ReportTableColumnIdentifier("qiagen.bisulfitesequecing.methylationcalling.singlereads");
   public static final ReportTableColumnIdentifier READ_PAIRS = new ReportTableColumnIdentifier("qiagen.bisulfitesequecing.methylationcalling.readpairs");
   public static final ReportTableColumnIdentifier METHYLATED = new ReportTableColumnIdentifier("qiagen.bisulfitesequecing.methylationcalling.methylated");
   public static final ReportTableColumnIdentifier UNMETHYLATED = new ReportTableColumnIdentifier("qiagen.bisulfitesequecing.methylationcalling.unmethylated");
   public static final ReportTableColumnIdentifier PERCENT = new ReportTableColumnIdentifier("qiagen.bisulfitesequecing.methylationcalling.percent");
   /**
    * READ_POSITION labels the column used for per-position values, and the R1 and R2 columns that
    * follow repeat the methylated, unmethylated and percent triple once for each read of a pair.
    */
   public static final ReportTableColumnIdentifier READ_POSITION = new ReportTableColumnIdentifier("qiagen.bisulfitesequecing.methylationcalling.read.position");
   public static final ReportTableColumnIdentifier R1_METHYLATED = new ReportTableColumnIdentifier("qiagen.bisulfitesequecing.methylationcalling.r1.methylated");
   public static final ReportTableColumnIdentifier R1_UNMETHYLATED = new ReportTableColumnIdentifier("qiagen.bisulfitesequecing.methylationcalling.r1.unmethylated");
   public static final ReportTableColumnIdentifier R1_PERCENT = new ReportTableColumnIdentifier("qiagen.bisulfitesequecing.methylationcalling.r1.percent");
   public static final ReportTableColumnIdentifier R2_METHYLATED = new ReportTableColumnIdentifier("qiagen.bisulfitesequecing.methylationcalling.r2.methylated");
   public static final ReportTableColumnIdentifier R2_UNMETHYLATED = new ReportTableColumnIdentifier("qiagen.bisulfitesequecing.methylationcalling.r2.unmethylated");
   public static final ReportTableColumnIdentifier R2_PERCENT = new ReportTableColumnIdentifier("qiagen.bisulfitesequecing.methylationcalling.r2.percent");

   /**
    * Row identifiers; the first four describe the run itself, namely the software name, creation
    * date, who generated it and the match track used.
    */
   public static final ReportTableRowIdentifier SOFTWARE_NAME = new ReportTableRowIdentifier("qiagen.bisulfitesequecing.methylationcalling.software.name");
   public static final ReportTableRowIdentifier CREATION_DATE = new ReportTableRowIdentifier("qiagen.bisulfitesequecing.methylationcalling.creation.date");
   /**
    * The constant is named GENERATED_BY while its key ends in username, so look it up by the
    * constant rather than by the key text.
    */
   public static final ReportTableRowIdentifier GENERATED_BY = new ReportTableRowIdentifier("qiagen.bisulfitesequecing.methylationcalling.username");
   public static final ReportTableRowIdentifier MATCH_TRACK_NAME = new ReportTableRowIdentifier("qiagen.bisulfitesequecing.methylationcalling.match.track.name");
   /**
    * Rows for read counting: the total, then the duplicate, non-specific and broken-pair
    * categories, and the count included in the analysis.
    */
   public static final ReportTableRowIdentifier TOTAL = new ReportTableRowIdentifier("qiagen.bisulfitesequecing.methylationcalling.total");
   public static final ReportTableRowIdentifier DUPLICATE = new ReportTableRowIdentifier("qiagen.bisulfitesequecing.methylationcalling.match.duplicate");
   public static final ReportTableRowIdentifier NON_SPECIFIC = new ReportTableRowIdentifier("qiagen.bisulfitesequecing.methylationcalling.match.non.specific");
   public static final ReportTableRowIdentifier FROM_BROKEN_PAIR = new ReportTableRowIdentifier("qiagen.bisulfitesequecing.methylationcalling.match.from.broken.pair");
   public static final ReportTableRowIdentifier INCLUDED_IN_ANALYSIS = new ReportTableRowIdentifier("qiagen.bisulfitesequecing.methylationcalling.included.in.analysis");
   /**
    * Rows named by C/T and G/A pairings, first the single forms CT and GA and then every two-part
    * combination of them, each with a key that matches its constant name.
    */
   public static final ReportTableRowIdentifier CT = new ReportTableRowIdentifier("qiagen.bisulfitesequecing.methylationcalling.match.CT");
   public static final ReportTableRowIdentifier CTCT = new ReportTableRowIdentifier("qiagen.bisulfitesequecing.methylationcalling.match.CTCT");
   public static final ReportTableRowIdentifier CTGA = new ReportTableRowIdentifier("qiagen.bisulfitesequecing.methylationcalling.match.CTGA");
   public static final ReportTableRowIdentifier GA = new ReportTableRowIdentifier("qiagen.bisulfitesequecing.methylationcalling.match.GA");
   public static final ReportTableRowIdentifier GACT = new ReportTableRowIdentifier("qiagen.bisulfitesequecing.methylationcalling.match.GACT");
   public static final ReportTableRowIdentifier GAGA = new ReportTableRowIdentifier("qiagen.bisulfitesequecing.methylationcalling.match.GAGA");
}
