package com.zalvevio.datatypes.bioinformatics.sequence.feature;

import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.data.bioinformatics.sequences.feature.FullFeatureContainerValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

//Container for features, grouped by feature type.
abstract class TypedFeatureContainer implements FeatureCollection {

  Map<String,FeatureBin2> containersByType;// maps Strings to FeatureBins
  private int length;

  public TypedFeatureContainer(int length) {
    this.length = length;
    containersByType = new HashMap<String,FeatureBin2>();
  }

  /**
   * Get the number of features within a given range.
   *
   * @param featureTypes the names of the feature types to get features of. <code>null</code> means all types.
   * @param start the first base of the range
   * @param end the last base of the range
   */
  public int getFeatureCount(Set<String> featureTypes, int start, int end)
  {
    int count = 0;
    Iterator<Map.Entry<String, FeatureBin2>> it = containersByType.entrySet().iterator();
    while (it.hasNext())
    {
      Map.Entry<String, FeatureBin2> entry = it.next();
      String type = entry.getKey();
      if (featureTypes == null || featureTypes.contains(type))
      {
        FeatureBin2 cont = entry.getValue();
        count += cont.countFeatures(start, end);
      }
    }
    return count;
  }

  /**
   * Get the number of features within a given range.
   *
   * @param featureType if <code>null</code> then all features are included, otherwise
   * only features of this type are included in the count.
   * @param start the first base of the range
   * @param end the last base of the range
   */
  public int getFeatureCount(String featureType, int start, int end)
  {
    if (featureType == null)
    {
      return getFeatureCount((Set<String>)null, start, end);
    }
    FeatureBin2 cont = containersByType.get(featureType);
    if (cont == null)
    {
      return 0;
    }
    return cont.countFeatures(start, end);
  }

  /**
   * Count the number of features in this container.
   *
   * @param featureType one particular feature type, or <code>null</code> for all types.
   * @return the number of features of that type in this container.
   */
  public int getFeatureCount(String featureType)
  {
    int count = 0;
    if (featureType == null)
    {
      for (FeatureBin2 cont : containersByType.values())
      {
        count += cont.countFeatures();
      }
    }
    else
    {
      FeatureBin2 cont = containersByType.get(featureType);
      if (cont != null)
      {
        count = cont.countFeatures();
      }
    }

    return count;
  }

  /**
   * Get the number of features in this container.
   *
   * @return the number of features in this container.
   */
  public int getFeatureCount()
  {
    int count = 0;
    for (FeatureBin2 cont : containersByType.values())
    {
        count += cont.countFeatures();
    }
    return count;
  }


  //Iterates through all the features, type by type
  public Iterator<Feature> getIterator()
  {
    FeatureTypeIterator it;
    Set<String> featureTypes = getFeatureTypes();
    try
    {
      // getFeatureTypes() returns a copy, but building the iterator already reads the containers
      // and fetches the first feature, so this call can throw.
      it = new FeatureTypeIterator(featureTypes);
    }
    catch (java.util.ConcurrentModificationException ex)
    {
      //ConcurrentModificationException may be thrown from within new FeatureTypeIterator(featureTypes)
      it = new FeatureTypeIterator(){
        public boolean hasNext(){ return true; }
        public Feature next(){ throw new java.util.ConcurrentModificationException(); }
        public void remove(){throw new java.util.ConcurrentModificationException();}
      };
    }
    return it;
  }

  //Returns a sorted iterator of the features that have indexEntry as type
  public Iterator<Feature> getSortedIterator(String indexEntry)
  {
    FeatureBin2 cont = containersByType.get(indexEntry);
    if (cont == null)
    {
      return getEmptySortedIterator();
    }
    else
    {
      return cont.sortedIterator();
    }
  }
  public Iterator<Feature> getSortedIterator(String indexEntry, int startBase, int endBase)
  {
    FeatureBin2 cont = containersByType.get(indexEntry);
    if (cont == null)
    {
      return getEmptySortedIterator();
    }
    else
    {
      return cont.sortedIterator(startBase, endBase);
    }
  }

  //Returns an iterator of the features that have indexEntry as type
  public Iterator<Feature> getIterator(String indexEntry)
  {
    FeatureBin2 cont = containersByType.get(indexEntry);
    if (cont == null)
    {
      return getEmptyIterator();
    }
    else
    {
      return cont.featureIterator();
    }
  }

  /**
   * Get an iterator of features within a given range.
   *
   * @param featureType the type to get features of. <code>null</code> means all types.
   * @param start the first base of the range
   * @param end the last base of the range
   * @param option passed on to each container's range iterator
   */
  public Iterator<Feature> getIterator(String featureType, int start, int end, int option)
  {
    Collection<String> featureTypes = null;
    if (featureType == null) {
      featureTypes = this.getFeatureTypes();
    } else {
      featureTypes = Collections.singletonList(featureType);
    }
    return new RangeFeatureIterator(featureTypes, start, end, option);
  }
  public Iterator<Feature> getIterator(Set<String> featureTypes, int start, int end, int option)
  {
    if (featureTypes == null) {
      featureTypes = this.getFeatureTypes();
    }
    return new RangeFeatureIterator(featureTypes, start, end, option);
  }



  protected class FeatureTypeIterator implements Iterator<Feature>
  {
    protected Iterator<String> typeNameIterator;
    protected Iterator<Feature> featureIterator = null;
    protected Feature nextFeature;

    protected FeatureTypeIterator() {
    }

    public FeatureTypeIterator(Collection<String> featureTypes)
    {
      this.typeNameIterator = featureTypes.iterator();
      // Fetches the first feature in advance. hasNext() only checks nextFeature, so a null feature
      // in a container ends the iteration early.
      advance();
    }

    protected void advance()
    {
      // Advance feature iterator
      while ((featureIterator == null || !featureIterator.hasNext()) && typeNameIterator.hasNext())
      {
        String typeName = typeNameIterator.next();
        FeatureBin2 fCont = (FeatureBin2)containersByType.get(typeName);
        if (fCont != null)
        {
          featureIterator = fCont.featureIterator();
        }
      }
      if (featureIterator != null && featureIterator.hasNext())
      {
        nextFeature = featureIterator.next();
      }
      else
      {
        nextFeature = null;
      }
    }
    public boolean hasNext()
    {
      return nextFeature != null;
    }

    public Feature next()
    {
      Feature ret = nextFeature;
      advance();
      return ret;
    }

    public void remove()
    {
      throw new UnsupportedOperationException();
    }
  }


  // Iterates over all features in a certain range.
  protected class RangeFeatureIterator extends FeatureTypeIterator
  {
    private int rangeStart;
    private int rangeEnd;
    private int rangeOption;

    public RangeFeatureIterator(Collection<String> featureTypes)
    {
      // The default range is the whole sequence, 0 to getLength(), with option 0.
      this(featureTypes, 0, getLength(), 0);
    }
    public RangeFeatureIterator(Collection<String> featureTypes,
                                int start, int end, int option)
    {
      // The no-argument base constructor is used on purpose. The other one calls advance(), which
      // is overridden here and would run before the range fields are set, using start 0, end 0 and
      // option 0.
      super();
      rangeStart = start;
      rangeEnd = end;
      rangeOption = option;
      typeNameIterator = featureTypes.iterator();

      advance();
    }

    protected void advance()
    {
      while ((featureIterator == null || !featureIterator.hasNext()) && typeNameIterator.hasNext())
      {
        String typeName = typeNameIterator.next();
        FeatureBin2 fCont = containersByType.get(typeName);
        if (fCont != null)
        {
          featureIterator = fCont.rangeIterator(rangeStart, rangeEnd, rangeOption);
        }
      }
      if (featureIterator != null && featureIterator.hasNext())
      {
        nextFeature = featureIterator.next();
      }
      else
      {
        nextFeature = null;
      }
    }
  }

  private Iterator<Feature> getEmptyIterator()
  {
    return Collections.<Feature>emptyList().iterator();
  }
  private Iterator<Feature> getEmptySortedIterator()
  {
    return Collections.<Feature>emptyList().iterator();
  }

  // removes all features of given type
  public boolean deleteFeaturesOfType(String indexEntry)
  {
    Object oldcont = containersByType.remove(indexEntry);
    if (oldcont == null)
    {
      return false;
    }
    else
    {
      // Returns true only if the type had a container.
      return true;
    }
  }

  public Set<String> getFeatureTypes()
  {
    // Returns a copy, so callers may change it and may add or remove types while iterating it.
    Set<String> ret = new HashSet<String>(containersByType.size());
    ret.addAll(containersByType.keySet());
    return ret;
  }

  abstract FeatureBin2 createContainer(int start, int end);

  private FeatureBin2 getOrCreateContainer(String type)
  {
    FeatureBin2 cont = (FeatureBin2)containersByType.get(type);
    if (cont == null) {
      // A new type's container always spans the whole sequence, 0 to getLength().
      cont = createContainer(0, getLength());
      containersByType.put(type, cont);
    }
    return cont;
  }

  public final int getLength() {
    return length;
  }

  public void addFeature(Feature f)
  {
    FeatureBin2 cont = getOrCreateContainer(f.getType());
    cont.addFeature(f);
  }

  public void addFeatures(List<Feature> features)
  {
    // An empty list returns early. Otherwise features.get(0) below would fail.
    if (features.isEmpty())
    {
      return;
    }
    // See whether all features have same type
    String type = ((Feature)features.get(0)).getType();
    boolean allSameType = true;
    for (Feature feature : features) {
      if (!Null.equals(type, feature.getType())) {
        allSameType = false;
        break;
      }
    }
    // When every feature has the same type, they are added in a single call without building the
    // grouping map.
    if (allSameType)
    {
      FeatureBin2 cont = getOrCreateContainer(type);
      cont.addFeatures(features);
    }
    else
    {
      // Group by type
      Map<String,List<Feature>> map = new HashMap<String,List<Feature>>();
      for (Feature feature : features) {
        List<Feature> aList = map.get(feature.getType());
        if (aList == null) {
          aList = new ArrayList<Feature>();
          map.put(feature.getType(), aList);
        }
        aList.add(feature);
      }

      Iterator<Map.Entry<String,List<Feature>>> itb = map.entrySet().iterator();
      while (itb.hasNext())
      {
        Map.Entry<String,List<Feature>> entry = (Map.Entry<String,List<Feature>>)itb.next();
        // put features into bins
        FeatureBin2 cont = getOrCreateContainer((String)entry.getKey());
        cont.addFeatures((List<Feature>)entry.getValue());
      }
    }
  }

  public boolean deleteFeature(Feature f)
  {
    // This may create a container for a type that had none. The count check below then removes it
    // again, so deleting a feature of an unknown type leaves no empty entry.
    FeatureBin2 cont = getOrCreateContainer(f.getType());
    boolean ret = cont.deleteFeature(f);

    // see if we should remove type as well
    String type = f.getType();
    // A type whose container becomes empty is dropped, so getFeatureTypes() lists only types that
    // have features.
    if (getFeatureCount(type) == 0)
    {
      deleteFeaturesOfType(type);
    }
    return ret;
  }

  public boolean adjustToSequenceEdit(int startOffset, int endOffset,
                                      int sizeDifference,
                                      List<Feature> deleted, List<Feature> changed
                                      )
  {
    // When the inserted size equals the replaced span, the length and all positions stay the same.
    // For example, replacing 5 bases with 5 bases leaves nothing to do.
    if (sizeDifference == endOffset - startOffset)
    {
      // nothing to do
      return false;
    }
    else
    {
      boolean ret = false;
      // Empty types are gathered here and removed after the loop, because removing them from the
      // map while iterating its entry set would throw ConcurrentModificationException.
      List<String> deleteTypes = new ArrayList<String>();
      Iterator<Map.Entry<String,FeatureBin2>> it = containersByType.entrySet().iterator();
      while (it.hasNext())
      {
        Map.Entry<String,FeatureBin2> entry = (Map.Entry<String,FeatureBin2>)it.next();
        FeatureBin2 cont = entry.getValue();
        if (cont.adjustToSequenceEdit(startOffset, endOffset,
                                      sizeDifference,
                                      deleted, changed))
        {
          ret = true;
        }
        if (cont.countFeatures() == 0)
        {
          deleteTypes.add(entry.getKey());
        }
      }
      // The length changes by the inserted size minus the replaced span. For example, replacing
      // offsets 10..15 (a span of 5) with 2 bases shortens the length by 3.
      length += sizeDifference - (endOffset - startOffset);
      Iterator<String> sit = deleteTypes.iterator();
      while (sit.hasNext())
      {
        deleteFeaturesOfType(sit.next());
      }
      return ret;
    }
  }

  TypedFeatureContainer() {
      this(0);
  }

  public void restoreState(FullFeatureContainerValue state) {
      length = state.length;
      // Takes over the state's map by reference without copying it. Changes made through either
      // object are shared.
      containersByType = state.subContainerMap;
  }

  public void writeReplace(FullFeatureContainerValue state) {
      state.length = length;
      // Hands this container's own map to the state without copying it.
      state.subContainerMap = containersByType;
  }

  /**
   * Add a feature.
   */
  public void add(Feature f)
  {
    addFeature(f);
  }

  /**
   * Add a collection of Features.
   */
  public void addAll(List<Feature> f)
  {
    addFeatures(f);
  }

  /**
    * @return the maximum bin size over all the type containers.
    */
  public int getMaximumBinSize()
  {
      // With no types at all, the result is Integer.MIN_VALUE.
      int max = Integer.MIN_VALUE;
      Iterator<Map.Entry<String,FeatureBin2>> itr = containersByType.entrySet().iterator();
      while(itr.hasNext()) {
          int max2 = itr.next().getValue().getMaximumBinSize();
          max = Math.max(max2, max);
      }
      return max;
  }
}
