package com.zalvevio.api.free.datatypes.lazycontainer;

import com.zalvevio.api.free.datatypes.ClcObject;

/**
 * Used in the lazy containers infrastructure to bookkeep replacements of ClcObject representations.
 */
public interface ClcObjectReplacer {
  /**
   * Records a replacement of a ClcObject representation at the given index.
   */
  void registerReplacement(Object value, int index, ClcObject obj);
  String getGloballyUniqueId(String proposedId);
}
