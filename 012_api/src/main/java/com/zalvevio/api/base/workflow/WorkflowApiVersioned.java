package com.zalvevio.api.base.workflow;

import com.zalvevio.api.base.util.Named;

/**
 * Interface specifying that the object is versioned with respect to the Workflow API
 */
public interface WorkflowApiVersioned extends Named {
  /**
   * Set the version of the workflow API used in this object.
   *
   * The version is a real number undergoing the transformation algorithm in
   * {@link WorkflowTool#adjustVersion(double)}
   * (i.e., this method will change sub elements to the specified API version)
   *
   * @param version The new API version of this instance
   */
  void setWorkflowApiVersion(double version);

  /**
   * Get the version of the workflow API used in this object.
   *
   * The version is a real number undergoing no transformation
   * (i.e., the exact version set using
   * {@link #setWorkflowApiVersion(double)} is returned here)
   *
   * @return The Workflow API version of this instance
   */
  double getWorkflowApiVersion();
}
