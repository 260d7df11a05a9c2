/*
 * Declares the four channel descriptions of a demultiplexing step: reads in, grouped reads out,
 * reads that could not be grouped, and a report. Each is built from a display name, a description,
 * a data type and a short key.
 */
package com.zalvevio.api.genomics.base.multiplex;

import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.report.Report;

public class MultiplexChannels {
    /**
     * Raw ChannelDescription constructions are assigned to typed fields. The generic type
     * therefore comes only from the field declaration and is not checked by the compiler.
     */
    public static final ChannelDescription<NucleotideSequenceSource> READS_INPUT = new ChannelDescription("Input Reads", "Input reads", NucleotideSequenceSource.class, "reads");
    public static final ChannelDescription<NucleotideSequenceList> READS_OUTPUT = new ChannelDescription("Demultiplexed Reads", "Demultiplexed reads", NucleotideSequenceList.class, "reads_output");
    public static final ChannelDescription<NucleotideSequenceList> READS_UNGROUPED_OUTPUT = new ChannelDescription("Ungrouped Reads", "Reads that could not be demultiplexed", NucleotideSequenceList.class, "ungrouped-reads");
    public static final ChannelDescription<Report> REPORT_OUTPUT = new ChannelDescription("Report", "Report",  Report.class, "report");

}
