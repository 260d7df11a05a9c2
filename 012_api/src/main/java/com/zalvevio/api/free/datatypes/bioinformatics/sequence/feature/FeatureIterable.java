package com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature;

import java.util.Iterator;
import java.util.Set;

/**
 * Interface defining basic read-only access to containers of features.
 *
 */
public interface FeatureIterable extends Iterable<Feature> {

	/**
	 * Returns the length of the sequence associated with the feature container
	 * @return the sequence length
	 */
	public int getLength();

	/**
	 * Getter for the different types of features present in shared feature object.
	 *
	 * @return
	 *         The different types of features
	 */
	public Set<String> getFeatureTypes();

	/**
	 * Returns an iterator backed up by the feature container,
	 * iterating over all features (region-based)
	 * @return the iterator
	 */
	public Iterator<Feature> getFeatureIterator();

	/**
	 * Returns an iterator backed up by the feature container,
	 * iterating over features of a given type (region-based)
	 * @param type
	 * @return
	 *         The Iterator
	 */
	public Iterator<Feature> getFeatureIterator(String type);

	/**
	 * Lets any FeatureIterable be used in a for-each loop, which walks the same features as
	 * getFeatureIterator().
	 */
	@Override
	public default Iterator<Feature> iterator()
	{
		return getFeatureIterator();
	}

}
