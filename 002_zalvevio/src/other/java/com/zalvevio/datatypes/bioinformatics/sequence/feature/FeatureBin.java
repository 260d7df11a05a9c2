package com.zalvevio.datatypes.bioinformatics.sequence.feature;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

import java.util.Iterator;

/**
 * Holds the features of one type over a span of the sequence. Range counts include start and
 * exclude end. AbstractFeatureContainer drops a type once its bin's getFeatureCount() reaches 0
 * after a deletion or a sequence edit. RangeFeatureIterator passes its step as the binSize
 * argument of getIterator(start, end, binSize).
 */
interface FeatureBin extends FeatureEditor, MaxBinSizeProvider {
	/**
	 * Queries the number of features in the container in the range [start;end[. 
     * Note that the end is NOT INCLUSIVE.
	 * @param start inclusive
	 * @param end exclusive
	 * @return the number of features in the range
	 */
	int getFeatureCountInRange(int start, int end);
	
	/**
	 * Returns the number of elements in the bin
	 * @return
	 */
	int getFeatureCount();
    
    /*
     * Returns a non-thread safe Iterator of Feature. This method is thread
     * safe, such that if a Feature is removed or a Feature is added
     * during an iteration, the call to Iterator.next() may return an
     * inconsistent value.<BR>
     * Therefore, do not call next() in the following manner;<br>
     * <Pre>
     * for (Iterator it = featureContainer.getIterator(); it.hasNext(); ) {
     *      ...
     * }
     * </Pre>
     * and certainly do not call next() repeatedly in a loop.<BR>
     * Instead, assign the return value of getIterator() to a local variable, and use this.<BR>
     * When in doubt, use getSortedIterator() which is thread safe with respect
     * to changes in the FeatureContainer.
     * <p>
     * It is allowed to retain the iterator for later use, but the use of this
     * is discouraged. It is in no way assured that the iterator accurately
     * reflects the state of the index at the time of later uses. This is 
     * especially true for the transient encoding of an index. 
     */
  public Iterator<Feature> getIterator();

    /**
     * Returns a per definition non-threadsafe Iterator.
     * @param start
     * @param end
     * @param binSize
     * @return
     */
	public Iterator<Feature> getIterator(int start, int end, int binSize);
   
    /*
     * Returns a "list" of sorted Feature.<BR>
     * WARNING: The Feature are thread safe with respect to deletion of
     * features from the FeatureContainer, since all Feature
     * are counted (read only). You <B>CAN NOT</B> modify the
     * returned list in some other way than by adding features via this method.
     * That is, the list is a locally allocated read only list., may
     * return a zero size array.<BR>
     */
    public Iterator<Feature> getSortedIterator();
    
    /**
     * Sorted iteration limited to the range start to end.
     */
    public Iterator<Feature> getSortedIterator(int start, int end);
}
