package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessible;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;

import java.util.List;

/**
 * A list of matches (reads) mapped against a main (reference) sequence, together with their global
 * alignment. The matches are numbered in the order of the list, normally by their start on the
 * main sequence.
 */
public interface MatchList extends ClcObject, BasicSequenceAccessible, Iterable<ScatteredLocalAlignment> {

	/**
	 * The global alignment of the matches against the main sequence.
	 */
	public GlobalAlignment getGlobalAlignment();

	/**
	 * The length of the main sequence.
	 */
	public int getMainSequenceLength();

	/**
	 * Whether the main sequence is circular.
	 */
	public boolean isCircular();

	/**
	 * The number of matches.
	 */
	public int getMatchCount();

	/**
	 * The number of reads; a paired match counts each of its reads.
	 */
	public int getReadCount();

	/**
	 * The match with the given number.
	 */
	public ScatteredLocalAlignment getMatch(int index);

	/**
	 * The matches, in order.
	 */
	public List<ScatteredLocalAlignment> getMatches();

	/**
	 * The number of the given match, or -1 if it is not in the list.
	 */
	public int getMatchNumber(ScatteredLocalAlignment match);

	/**
	 * The number of the match whose sequence has the given id, or -1 if there is none.
	 */
	public int getMatchNumber(String id);

	/**
	 * The read groups of the matches.
	 */
	public List<ReadGroup> getReadGroups();

	/**
	 * Statistics of the matches.
	 */
	public SequenceClusterStatistics getStatistics();
}
