/*
 * Maps read group ids to read groups. Adding an id that is already present throws
 * IllegalArgumentException and leaves the first entry in place. Looking up an unknown id returns
 * null.
 */
package com.zalvevio.api.genomics.base.algo.ngsimport.sam.builders;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;

import java.util.HashMap;
import java.util.Map;

class SamReadGroupDictionary {

  private final Map<String, ReadGroup> map = new HashMap<String, ReadGroup>();

  public ReadGroup getReadGroup(String id) {
    return map.get(id);
  }

  public void addReadGroup(String id, ReadGroup readGroup) {
    if (this.map.containsKey(id)) {
      throw new IllegalArgumentException("Dictionary already contains entry for id: '" + id + "'");
    }
    this.map.put(id, readGroup);
  }
}
