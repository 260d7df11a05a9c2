/*
 * Supplies a sample name by asking a metadata-based output name contributor to replace the
 * {metadata} placeholder. One constructor builds that contributor from the current metadata lookup
 * plus the workflow input name source and element, and the other from the lookup plus a primary
 * input name. getSampleName resolves the name again on every call, not once at construction.
 */
package com.zalvevio.api.clc.base.workflow.metadata;

import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.execution.WorkflowInputNameSource;
import com.zalvevio.api.clc.workflow.sample.SampleNameSource;
import com.zalvevio.api.clc.workflow.util.MetadataOutputNameFormatContributor;

public class SampleNameSourceImpl implements SampleNameSource {
  private final MetadataOutputNameFormatContributor outputNameFormatContributor;

  public SampleNameSourceImpl(CurrentMetadataLookup currentMetadataLookup,
                              WorkflowInputNameSource<?> inputNameSource,
                              WorkflowElement element) {
    outputNameFormatContributor = new MetadataOutputNameFormatContributor(currentMetadataLookup,
                                                                          inputNameSource,
                                                                          element);
  }

  public SampleNameSourceImpl(CurrentMetadataLookup currentMetadataLookup, String primaryInputName) {
    outputNameFormatContributor = new MetadataOutputNameFormatContributor(currentMetadataLookup,
                                                                          primaryInputName);
  }

  @Override
  public String getSampleName() {
    return outputNameFormatContributor.getReplacement("{metadata}");
  }
}
