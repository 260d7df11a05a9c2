/*
 * Builds the explanatory text shown beside the tables of a methylation-calling report: read
 * counts, methylation levels per context, and methylation bias by read position. Each static
 * method takes a flag that picks the wording for a combined report or a single report, and returns
 * one string whose paragraphs are separated by blank lines. No state is shared, so the methods can
 * be called in any order.
 */
package com.zalvevio.genomics.base.bisulfitesequencing.algo.tools.methylationcalling;

public class MethylationCallerReportExplanations {

	/**
	 * The private constructor blocks instantiation, since every member is static.
	 */
	private MethylationCallerReportExplanations() {
	}

	public static String getReadCountsExplanation(boolean combinedReport) {
		StringBuilder expl = new StringBuilder();
		// The two suffixes are swapped so that subject and verb agree. For a combined report the
		// text reads "The columns 'single reads' count". Otherwise it reads "The column 'Single
		// Reads' counts".
		String singular = combinedReport ? "" : "s";
		String plural = combinedReport ? "s" : "";
		String singleReads = combinedReport ? "single reads" : "Single Reads";
		String readPairs = combinedReport ? "read pairs" : "Read Pairs";

		expl.append("The table below gives an overview of sequences analysed. The column" + plural + " '" + singleReads + "' count" + singular + " individual reads, i.e. single-end reads" +
				" once and paired-end reads twice. The column" + plural + " '" + readPairs + "' count" + singular + " each read pair once.");
		expl.append("\n\n");
		expl.append("Total: The total number of reads/pairs in the input data set.");
		expl.append("\n\n");
		// The Duplicate, Non-specific and From broken pair rows are described only for a single
		// report.
		if (!combinedReport) {
			expl.append("Duplicate: The number of duplicate reads/pairs. A single read is called a duplicate, when its mapping coordinates" +
					" are identical to those of another single read. A read pair is called duplicate, when the mapping" +
					" coordinates of the fragment (the outer mapping coordinates of both reads) are identical to another read pair.");
			expl.append("\n\n");
			expl.append("Non-specific: Reads/pairs that had more than one optimal mapping.");
			expl.append("\n\n");
			expl.append("From broken pair: Single reads that were mapped as single reads, but originated from a read pair.");
			expl.append("\n\n");
		}
		// With the flag set, the sentence ends "after filtering, given user-defined filter
		// settings." Without it, the sentence ends "after filtering of aforementioned reads/pairs
		// (given user-defined filter settings)."
		expl.append("Included in analysis: How many reads/pairs were included in the methylation call analysis after filtering" +
				(combinedReport ? ", " : " of aforementioned reads/pairs (") +
				"given user-defined filter settings" + (combinedReport ? "" : ")") + ".");
		if (!combinedReport) {
			// The separator sits inside the branch, so the combined text ends directly after the
			// "Included in analysis" sentence with no trailing blank lines.
			expl.append("\n\n");
			expl.append("Mapped to CT-converted reference: The number of reads/pairs that were mapped to the CT-conversion of the reference.");
			expl.append("\n\n");
			expl.append("Mapped to GA-converted reference: The number of reads/pairs that were mapped to the GA-conversion of the reference.");
		}
		return expl.toString();
	}

	public static String getContextExplanation(boolean combinedReport) {
		// Only the opening phrase depends on the flag. The column descriptions are the same for
		// both report kinds.
		return (combinedReport ? "The tables below provide" : "The table below provides") + " an overview of the genome wide methylation levels for individual methylation contexts.\n" +
				"\n" +
				"Unmethylated: The number of reads that overlapped the cytosines included in the analysis and indicated no methylation.\n" +
				"\n" +
				"Methylated: The number of reads that overlapped the cytosines included in the analysis and indicated methylation.\n" +
				"\n" +
				"%: Proportion of methylated of total in percent (value range: [0, 100]).";
	}

	public static String getBiasExplanation(boolean combinedReport) {
		StringBuilder expl = new StringBuilder();
		expl.append("The methylation-bias is used to uncover potential confounders affecting the correctness of methylation calls, such as sonication and subsequent end-repair involving unmethylated cytosines. Such biases become obvious in the below plots/tables," +
				" which give an overview of the average methylation levels with respect to read positions (rather than reference positions).\n" +
				"\n");

		// A combined report describes summary tables over position ranges and over R1 and R2. A
		// single report instead describes the per-position columns.
		if (combinedReport) {
			expl.append("The tables below give an overview for individual methylation contexts of the average proportion of methylated of total in percent for:\n" +
					"" +
					"- different ranges of read positions,\n" +
					"- all first reads of a pair (R1),\n" +
					"- all second reads of a pair (R2).");
		} else {
			expl.append("Read position: The position of the read-nucleotide as output by the sequencer.\n" +
					"\n" +
					"Unmethylated (R1 / R2): The total number of unmethylated cytosines sequenced at the read position for all first reads of a pair (R1) and all second reads of a pair (R2).\n" +
					"\n" +
					"Methylated (R1 / R2): The total number of methylated cytosines sequenced at the read position for all first reads of a pair (R1) and all second reads of a pair (R2).\n" +
					"\n" +
					"% (R1 / R2): Proportion of methylated of total in percent (value range: [0, 100]).");
		}
		return expl.toString();
	}
}
