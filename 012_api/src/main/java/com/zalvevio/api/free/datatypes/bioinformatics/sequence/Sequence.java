package com.zalvevio.api.free.datatypes.bioinformatics.sequence;

import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Keywords;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Reference;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Version;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.SequenceSelection;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.util.Iterator;
import java.util.List;

/**
 * Combines the ClcObject, BasicSequence and SequenceSource contracts with the annotation accessors
 * below. An implementation must satisfy all of them.
 */
public interface Sequence extends ClcObject, BasicSequence, SequenceSource
{
	/**
	 * The region is given explicitly here. extractSelection works from the current
	 * SequenceSelection instead.
	 */
	public Sequence getSubsequence(Region region);

	/**
	 * Add features to a sequence. A description can optionally be added such that
	 * it will show up in the history log.
	 *
	 * @param feature The feature to add
	 * @param entry The HistoryEntry that will be updated with information
	 * 	about this operation
	 * @param description the description to be added
	 */
	void addFeature(Feature feature, HistoryEntry entry, String description);

	/**
	 * Add a list of features to a sequence. A description can optionally be added such that
	 * it will show up in the history log.
	 *
	 * @param features The features to add
	 * @param entry The HistoryEntry that will be updated with information
	 *	about this operation
	 * @param description the description to be added
	 */
	void addFeatures(List<Feature> features, HistoryEntry entry, String description);

	/**
	 * Get a SequenceSelection which can be used to create subselections.
	 */
	SequenceSelection getSelection();

	/**
	 * Extract the nucleotides and features that make up the selection.
	 */
	Sequence extractSelection();

    /**
     * The annotation fields from here on are plain get/set pairs. This interface imposes no format
     * on them, so the modification date, for one, is held as text.
     */
    String getAccession();

    void setAccession(String value);

    String getDbSource();

    void setDbSource(String dbSource);

    String getGbDivision();

    void setGbDivision(String gbDivision);

    String getSegment();

    void setSegment(String segment);

    String getModificationDate();

    void setModificationDate(String modificationDate);

    Keywords getKeywords();

    void setKeywords(Keywords keywords);

    List<Reference> getReferences();

    void setReferences(List<Reference> refs);

    String getComments();

    void setComments(String comments);

    Version getVersion();

    void setVersion(Version version);

	/**
	 * Get the non- scientific name for the species this sequence comes from.
	 */
	String getCommonName();

	/**
	 * Set the non- scientific name for the species this sequence comes from.
	 */
	void setCommonName(String commonName);

	/**
	 * Get the scientific name for the species this sequence comes from.
	 */
	String getLatinName();

	/**
	 * Set the scientific name for the species this sequence comes from.
	 */
	void setLatinName(String latinName);
	
	/**
	 * Get the NCBI id for the species this sequence comes from.
	 */
	int getTaxonId();
	
	/**
	 * Only a setter for topology is declared here. The taxon id above has a getter but no setter
	 * in this interface.
	 */
	void setLinear(boolean isLinear);

	/**
	 * Create a new sequence with the same name, common name, species
	 * taxonomy and id as this sequence, but zero length.
	 */
	Sequence createHollowSequence();

	/**
	 * Unlike createHollowSequence, this takes content. Residues come as a BulkByteIterator and
	 * features as an Iterator, so neither has to be collected into a list first.
	 */
	Sequence createModified(BulkByteIterator residues, Iterator<Feature> features);
}
