package com.zalvevio.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupIndexer;

/**
 * A match consumer without read groups that accepts none of the added matches.
 */
public class NoReadGroupMatchConsumer extends AbstractMatchConsumer{

  @Override
  boolean isAccepted(MutableScatteredLocalAlignment m){
    // Every match is rejected, so getMatchCount and getReadCount always stay 0.
    return false;
  }
  
  @Override
  public ReadGroupIndexer getReadGroupIndexer(){
    // Only sequences without "_RGO_" can pass resolveReadGroupIndex without an indexer lookup.
    return ReadGroupIndexer.NO_READ_GROUPS;
  }

  @Override
  void releaseResources(){
    // NOP
  }

}
