/*
 * Exposes constant metadata column/value entries. isEmpty is derived from that collection, so
 * implementations only supply the entries.
 */
package com.zalvevio.api.clc.base.workflow.metadata;

import java.util.Collection;

public interface WorkflowResultConstantMetadataSource {
 
  Collection<MetadataColumnAndValue> getConstantMetadataEntries();
  
  default boolean isEmpty() {
    return getConstantMetadataEntries().isEmpty();
  }
}
