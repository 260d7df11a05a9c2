/*
 * Checked exception for cloud object rewrite failures; since it extends the general workflow
 * rewrite exception, handlers of rewrite failures also catch it.
 */
package com.zalvevio.api.clc.base.workflow.cloudobject;

import com.zalvevio.api.clc.base.workflow.rewrite.WorkflowRewriteException;

public class CloudObjectRewriteException extends WorkflowRewriteException
{
  private static final long serialVersionUID = 1L;

  public CloudObjectRewriteException ( String s, Throwable throwable )
  {
    super ( s, throwable );
  }

  public CloudObjectRewriteException ( String s )
  {
    super ( s );
  }

  public CloudObjectRewriteException(Throwable cause)
  {
    super(cause);
  }
}
