package com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature;

import com.zalvevio.api.base.misc.Cleanupable;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Interface for a data type which holds one or more features. The data type may also be a feature itself, i.e., features may be contained inside features.
 * How the data is stored in inside a container is up to the writer.
 * @see Feature
 */
public interface FeatureContainer extends Cleanupable{

	/**
	 * Gets the type of all the features in the container.
	 * @return A set of strings representing different annotation types.
	 * @see FeatureTypes
	 */
	Set<String> getFeatureTypes();

	/**
	 * Returns the number features of this container.
	 * @return The number of features.
	 */
	int getFeatureCount();

	/**
	 * Gets the number of features with the given annotation type.
	 * @param type The type of the annotation.
	 * @return The number of features with the specified type in the container.
	 */
	int getFeatureCount(String type);

	/**
	 * Gets the number of features with the given annotation type and the region within the interval.
	 * @param type The type of the annotation.
	 * @param from The start position of the interval.
	 * @param to The end position of the interval.
	 * @return The number of features with the specified type and within the given interval.
	 */
	int getFeatureCount(String type, int from, int to);

	/**
	 * Gets the number of features with the given types and to within the interval.
	 * @param types A string set of the different types.
	 * @param from The start position of the interval.
	 * @param to The end position of the interval.
	 * @return The number of features with the specified type and within the given interval.
	 */

	int getFeatureCount(Set<String> types, int from, int to);

	/**
	 * Create an iterator which iterates over a subset of the annotations of this feature track.
	 *
	 * The iterator will iterate over all the features within the track if fromPos and toPos are equal. If fromPos is
	 * smaller than toPos, only features that overlap, or are close to (within UNSORTED_BUFFER_SIZE) the interval from fromPos to
	 * toPos.
	 *
	 * @param types Set of types to iterate over
	 * @param fromPos Start position of interval
	 * @param toPos End position of interval
	 * @param unsortedBufferSize Specifies how far to looks for overlapping features. Note: only use if FeatureTrack has
	 * features in random order. This must be set to the length of the longest feature, or features will be missed.
	 * @return iterator which iterates over features depending on supplied arguments
	 */
	Iterator<Feature> getIterator(Set<String> types, int fromPos, int toPos, int unsortedBufferSize);

	/**
	 * Create an iterator which iterates over a subset of the annotations of this feature track.
	 *
	 * The iterator will iterate over all the features within the track if fromPos and toPos are equal. If fromPos is
	 * smaller than toPos, only features that overlap, or are close to (within UNSORTED_BUFFER_SIZE) the interval from
	 * fromPos to toPos.
	 *
	 * @param type Type of features to iterate over. null will iterate over all the features
	 * @param fromPos Start position of interval
	 * @param toPos End position of interval
	 * @param unsortedBufferSize Specifies how far to looks for overlapping features. Note: only use if FeatureTrack has
	 * features in a random order. This must be set to the length of the longest feature, or features will be missed.
	 * @return iterator which iterates over features depending on supplied arguments
	 */
	Iterator<Feature> getIterator(String type, int fromPos, int toPos, int unsortedBufferSize);

	/**
	 * Constructs an iterator for annotations of a given type.
	 * @param type The annotation type. null matches any type.
	 * @return iterator which iterates over features depending on supplied arguments
	 */
	Iterator<Feature> getIterator(String type);

	/**
	 * Constructs an iterator for all features.
	 * @return iterator which iterates over features depending on supplied arguments
	 */
	Iterator<Feature> getIterator();

	/**
	 * Constructs an iterator for features of a given type in sorted order.
	 * @param type The given annotation type.
	 * @return iterator which iterates over features depending on supplied arguments
	 */
	Iterator<Feature> getSortedIterator(String type);

	/**
	 * Creates an iterator for features of a given type and within the given interval.
	 *
	 * @param type The annotation type.
	 * @param fromPos The start position of the interval.
	 * @param toPos The end position of the interval.
	 * @return iterator which iterates over features depending on supplied arguments
	 */
	Iterator<Feature> getSortedIterator(String type, int fromPos, int toPos);

	/**
	 * Adds an annotation.
	 * @param newFeature The annotation to add.
	 */
	void add(Feature newFeature);

	/**
	 * Adds a list of annotations.
	 * @param newFeatures The annotations to add.
	 */
	void addAll(List<Feature> newFeatures);

}
