/*
 * Supplies constant metadata entries for workflow results; isEmpty fetches the collection again on
 * every call.
 */
package com.zalvevio.api.clc.base.workflow.metadata;

import java.util.Collection;

public interface WorkflowResultConstantMetadataSource {

  Collection<? extends MetadataColumnAndValue> getConstantMetadataEntries();

  default boolean isEmpty() {
    return getConstantMetadataEntries().isEmpty();
  }
}
