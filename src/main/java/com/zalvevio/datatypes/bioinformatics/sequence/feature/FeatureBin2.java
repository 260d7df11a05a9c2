package com.zalvevio.datatypes.bioinformatics.sequence.feature;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

import java.util.Iterator;

/**
 * A bin of the binary tree that stores the features of one type: it can be edited, counted and
 * iterated over a position range, unsorted or sorted by position.
 */
interface FeatureBin2 extends EditableFeatureContainer, BinnedFeatureContainer {

    int getFeatureCount();

    int countFeatures(int start, int end);

    Iterator<Feature> rangeIterator(int start, int end, int minLength);

    Iterator<Feature> iterator2();

    Iterator<Feature> sortedIterator();

    Iterator<Feature> sortedRangeIterator(int start, int end);
}
