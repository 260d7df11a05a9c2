/*
 * Connects metadata services to an algorithm before it runs and disconnects them afterwards.
 * preProcess checks the algorithm against three independent interfaces. For each one it
 * implements, it wraps the value from the matching abstract getter in a source object and passes
 * it to that interface's setter. An algorithm may implement any combination of the three.
 * clearMetadataHandling calls the same three setters with their TOO_LATE sources. It is static, so
 * it needs no preprocessor instance.
 */
package com.zalvevio.api.clc.base.workflow.metadata;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.MetadataLookup;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.MetadataLookupSettableAlgo;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.MetadataLookupSource;

public abstract class WorkflowAlgoPreProcessorBase {
  // Subclasses supply the metadata lookups and receiver that are handed to the algorithms before they run.
  
  protected abstract MetadataLookup getMetadataLookup();
  protected abstract MetadataValueReceiver getMetadataValueReceiver();
  protected abstract CurrentMetadataLookup getCurrentMetadataLookup();

  /**
   * Each getter is called only when the algo implements the matching interface, so a subclass's
   * getter is never called for an algo that does not use it.
   */
  public void preProcess(Algo algo) {
    if (algo instanceof MetadataLookupSettableAlgo) {
      MetadataLookup lookup = getMetadataLookup();
      MetadataLookupSettableAlgo algoAware = (MetadataLookupSettableAlgo)algo;
      MetadataLookupSource lookupSource = MetadataLookupSource.of(lookup);
      algoAware.setMetadataLookupSource(lookupSource);
    }
    
    if (algo instanceof MetadataContributorAlgo) {
      MetadataValueReceiver receiver = getMetadataValueReceiver();
      MetadataContributorAlgo algoAware = (MetadataContributorAlgo)algo;
      MetadataValueReceiverSource receiverSource = MetadataValueReceiverSource.of(receiver);
      algoAware.setMetadataValueReceiverSource(receiverSource);
    }
    
    if (algo instanceof CurrentMetadataLookupSettableAlgo) {
      CurrentMetadataLookup currentmetadataLookup = getCurrentMetadataLookup();
      CurrentMetadataLookupSettableAlgo algoAware = (CurrentMetadataLookupSettableAlgo)algo;
      CurrentMetadataLookupSource currentMetadataLookupSource = CurrentMetadataLookupSource.of(currentmetadataLookup);
      algoAware.setCurrentMetadataLookupSource(currentMetadataLookupSource);
    }
  }
  
  /**
   * Each source set by preProcess is overwritten with TOO_LATE, not left in place. The checks
   * mirror preProcess, so they apply to the same interfaces.
   */
  public static void clearMetadataHandling(Algo algo) {
    if (algo instanceof MetadataLookupSettableAlgo) {
      MetadataLookupSettableAlgo algoAware = (MetadataLookupSettableAlgo)algo;
      algoAware.setMetadataLookupSource(MetadataLookupSource.TOO_LATE);
    }
    
    if (algo instanceof MetadataContributorAlgo) {
      MetadataContributorAlgo algoAware = (MetadataContributorAlgo)algo;
      algoAware.setMetadataValueReceiverSource(MetadataValueReceiverSource.TOO_LATE);
    }
    
    if (algo instanceof CurrentMetadataLookupSettableAlgo) {
      CurrentMetadataLookupSettableAlgo algoAware = (CurrentMetadataLookupSettableAlgo)algo;
      algoAware.setCurrentMetadataLookupSource(CurrentMetadataLookupSource.TOO_LATE);
    }
  }
}
