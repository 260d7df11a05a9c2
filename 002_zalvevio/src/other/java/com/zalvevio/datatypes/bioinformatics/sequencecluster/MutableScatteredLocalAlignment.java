package com.zalvevio.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.LocalAlignment;
import com.zalvevio.api.free.datatypes.lazycontainer.ClcObjectPlaceHolder;
import com.zalvevio.api.free.datatypes.lazyreference.SizeEstimateable;

/**
 * A scattered local alignment that supports mutation of the instance.
 */
public interface MutableScatteredLocalAlignment extends LocalAlignment, PositionedLocalAlignment, SizeEstimateable, ClcObjectPlaceHolder {

  /** 
   * Sets the sequence of the alignment reference.
   * @param sequence the sequence
   */
  void setSequence(BasicSequence sequence);
  
  /**
   * Sets the multi match count value.
   * @param multiMatchCount multi match count value
   */
  void setMultiMatchCount(int multiMatchCount);
  /**
   * Sets the index of this local alignment.
   * @param index the index
   */
  void setIndex(int index);
  /**
   * Realigns the local alignment.
   * @param matchChildren the new match children
   * @param matchDistances the match distances
   * @return the realigned local alignment
   */
  MutableScatteredLocalAlignment realign(final BasicLocalAlignment[] matchChildren, final int[] matchDistances);
  /**
   * Reverses this object.
   * @param length the length of the match
   * @param matchIndex the match index
   * @param matchDistances the match distances
   */
  void reverse(final int length, final int matchIndex, int[] matchDistances) ;
  
  /**
   * Sets the read group index.
   * @param readGroupIndex read group index
   */
  void setReadGroupIndex(int readGroupIndex);
  
  /**
   * Returns the sequence without going through setSequence; pairs with setSequenceDirect below.
   */
  Sequence getSequenceDirect();
    
  void setSequenceDirect(Sequence sequence);
  
  /**
   * Gets the index of the read for this object. 
   *
   * @return index
   * @see SequenceCluster#add
   */
  int getIndex();

  /**
   * Gets the child local alignment for the match specified by the index.
   * @param index the match index
   * @return the child local alignment
   */
  @Override
  PositionedLocalAlignment getChildLocalAlignment(int index);
  

  /**
   * Returns an object of the same type as this object.
   *
   * @return a clone of this object.
   */
  MutableScatteredLocalAlignment createObject();

  /**
   * Sets the containing object; own states whether that container owns this alignment.
   */
  void setContainerObject(ClcObject container, boolean own);

  
}
