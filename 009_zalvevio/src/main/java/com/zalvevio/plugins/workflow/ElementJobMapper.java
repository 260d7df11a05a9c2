/*
 * Lets IterableTools map each workflow element to a job by calling back into the owning builder's
 * create method.
 */
package com.zalvevio.plugins.workflow;

import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.base.workflow.WorkflowElement;

class ElementJobMapper
  implements Mapper<WorkflowElement, Job>
{
  final ElementJobBuilder builder;

  ElementJobMapper(ElementJobBuilder builder)
  {
    this.builder = builder;
  }

  @Override
  public Job getMappingOf(WorkflowElement from) {
    return this.builder.create(from);
  }
}
