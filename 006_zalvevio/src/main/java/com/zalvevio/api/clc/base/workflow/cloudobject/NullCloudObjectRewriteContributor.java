/*
 * Placeholder contributor used when no real cloud object rewrite is available: rewriting does
 * nothing, and its result reports no introduced importers and no metadata.
 */
package com.zalvevio.api.clc.base.workflow.cloudobject;

import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.rewrite.WorkflowRewriteContext;
import com.zalvevio.api.clc.base.workflow.rewrite.WorkflowRewriteException;

import java.util.Collection;
import java.util.Collections;

public class NullCloudObjectRewriteContributor implements CloudObjectRewriteContributor
{
  public static final CloudObjectRewriteContributor NULL_INSTANCE = new NullCloudObjectRewriteContributor();

  /**
   * Empty body, so the workflow passed in is left exactly as given and no exception is thrown.
   */
  @Override
  public void rewrite(Workflow workflow, WorkflowRewriteContext ctx) throws WorkflowRewriteException
  {
  }

  @Override
  public CloudObjectRewriteResult getAdditionalRewriteResult()
  {
    return NullCloudObjectRewriteResult.NULL_INSTANCE;
  }

  /**
   * Result that matches a rewrite which added nothing.
   */
  private static class NullCloudObjectRewriteResult implements CloudObjectRewriteResult
  {
    public static final CloudObjectRewriteResult NULL_INSTANCE = new NullCloudObjectRewriteResult();

    @Override
    public Collection<? extends WorkflowElement> getIntroducedImporters()
    {
      return Collections.emptyList();
    }

    @Override
    public boolean hasMetadataForImporter(WorkflowElement importerElement)
    {
      // Always false, consistent with the empty importer list.
      return false;
    }

    @Override
    public ImporterMetadata getForImporter(WorkflowElement importerElement)
    {
      // Every call throws, which keeps the contract that getForImporter is valid only when
      // hasMetadataForImporter returned true, never the case here.
      throw new IllegalArgumentException("No metadata for " + importerElement.getName());
    }
  }
}
