/*
 * Shared channel descriptions for an RNA-Seq run: the read input, plus outputs for unmapped reads,
 * the report, gene and transcript expression tracks and the reads track. Each pairs a name, the
 * payload type and an identifier string.
 */
package com.zalvevio.api.genomics.base.rnaseq.support;

import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.report.Report;

public class RnaSeqChannels {

	public static final ChannelDescription<NucleotideSequenceSource> INPUT = ChannelDescription.create(
			"Sequence Reads", NucleotideSequenceSource.class, "sequence-reads");

	public static final ChannelDescription<NucleotideSequenceList> NOT_MAPPED = ChannelDescription.create(
			"Unmapped Reads", NucleotideSequenceList.class, "un-mapped-reads");

	/**
	 * Unlike the two read channels, the report and track channels use upper-case identifiers.
	 */
	public static final ChannelDescription<Report> REPORT = ChannelDescription.create("Report", Report.class, "REPORT");

	/**
	 * The gene and transcript channels share the ExpressionTrack type and differ only in name and
	 * identifier.
	 */
	public static final ChannelDescription<ExpressionTrack> GENE_EXPRESSION = ChannelDescription.create(
			"Gene Expression Track", ExpressionTrack.class, "GENE_EXPRESSION_TRACK");

	public static final ChannelDescription<ExpressionTrack> TRANSCRIPT_EXPRESSION = ChannelDescription.create(
			"Transcript Expression Track", ExpressionTrack.class, "TRANSCRIPT_EXPRESSION_TRACK");

	public static final ChannelDescription<MatchTrack> MATCH_TRACK = ChannelDescription
			.create("Reads Track", MatchTrack.class, "MATCH_TRACK");

}
