package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;

/**
 * Each index from 0 to size() - 1 selects one entry across getObject, getMatchList,
 * getMainSequence and getChromosome.
 */
public interface ReadMapping extends SequenceMapping {

	public boolean isDeNovo();

	public boolean isBasedOnPairedData();

	public long getReadCount();

	@Override
	public ReadMappingObject getObject();

	@Override
	public int size();

	@Override
	public ClcObject getObject(int index);

	/**
	 * May return null. Neither all nor any of the MatchLists have to be present
	 */
	@Override
	public MatchList getMatchList(int index);

	/**
	 * May return null
	 */
	@Override
	public SymbolSource getMainSequence(int index);

	public Chromosome getChromosome(int index);
}
