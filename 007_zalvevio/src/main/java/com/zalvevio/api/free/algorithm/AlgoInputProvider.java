package com.zalvevio.api.free.algorithm;

import com.zalvevio.api.free.datatypes.ClcObject;

/**
 * Provides context information for actions.
 * <br>
 * In general, this provides information known at the invocation of the {@link AlgoAction} as Swing UI provided wizard.
 * It also provides additional API for workbenches to indicate and provide information that was actual input in a wizard.
 */
public interface AlgoInputProvider {

  /**
   * The objects selected when the action was invoked.
   */
  ClcObject[] getSelectedObjects();

  /**
   * Indicator of whether the user has been through a wizard in which she has done a batch selection.
   * @return <code>true</code> if she has done batch selection in the wizard
   */
  boolean isInBatchMode();

  /**
   * Prototype objects of the batches. Only relevant for {@link #isInBatchMode}
   * @return the array of single batch prototype objects, one per batch.
   */
  ClcObject[] getBatchPrototypeObjects();
  
  /**
   * In batch mode this returns one prototype per batch rather than the raw selection.
   */
  default ClcObject[] getSelectedObjectsOrBatchPrototype() {
    if (!isInBatchMode()) {
      return getSelectedObjects();
    } else {
      return getBatchPrototypeObjects();
    }
  }
  
  
}
