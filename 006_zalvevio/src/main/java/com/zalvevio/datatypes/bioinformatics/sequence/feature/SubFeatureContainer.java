/*
 * Declares one node of a binned feature container: editing, feature counts over the whole node or
 * a position range, and plain, ranged or sorted iteration.
 */
package com.zalvevio.datatypes.bioinformatics.sequence.feature;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

import java.util.Iterator;

interface SubFeatureContainer extends EditableFeatureContainer, BinnedFeatureContainer {

    int getFeatureCount();

    int getFeatureCount(int start, int end);

    Iterator<Feature> getIterator(int startPosition, int endPosition, int flags);

    Iterator<Feature> getIterator();

    Iterator<Feature> getSortedIterator();
    
    Iterator<Feature> getSortedIterator(int startPosition, int endPosition);

}
