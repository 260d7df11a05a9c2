package com.zalvevio.api.base.workflow;

import com.zalvevio.api.base.framework.ClcPlugin;
import com.zalvevio.api.base.util.Described;
import com.zalvevio.api.clc.workflows.bean.WorkflowRole;

import java.util.Collection;
import java.util.Map;

/**
 * Interface for workflow elements. These will typically be some operations from
 * the service layer etc. WorkflowElements are elements in a pipeline graph, and
 * they can be connected by {@link WorkflowConnection}s.
 *
 */
public interface WorkflowElement extends ClcPlugin, Described, WorkflowIdentifiable {

    /**
     * Updates a handler of this element.
     */
    void updateHandler(
            WorkflowHandler source, WorkflowHandler dest,
            Collection<WorkflowHandler> outPutHandlers);

    /**
     * Gets the parameters of this workflow element.
     *
     * @return the parameters of the WorkflowElement
     */
    Object getParameters();

    /**
     * Sets the parameters for this parameters.
     *
     * @param parameters The parameters to set
     */
    void setParameters(Object parameters);

    /**
     * Returns true if this WorkflowElement contains a Parameter
     * Input-WorkflowElement.
     *
     * @return true if this is an input WorkflowElement
     */
    boolean isInput();

    /**
     * Returns true if this WorkflowElement is of class Parameter Output.
     *
     * @return true if this is an output WorkflowElement
     */
    boolean isOutput();

  /**
   * Returns true if this WorkflowElement is neither an input nor an output.
   *
   * @return true if the WorkflowElement is an internal WorkflowElement
   */
  boolean isInternal();

    /**
     * String id of command
     *
     * @return the id for the used command
     */
    String getCommandId();

    /**
     * @return parameters from the plugin command by role
     */
    Map<String, WorkflowRole> getParametersByRole();

    /**
     * Sets the parameter by role mapping
     *
     * @param parametersByRole
     */
    void setParametersByRole(Map<String, WorkflowRole> parametersByRole);

    /**
     * @return key are unique parameter keys and values is human readable names
     */
    Map<String, String> getParameterNames();

    /**
     * Workflows are marked with version denoting changes in the handling in the
     * workflow API. This may e.g. be the division by 100 of double valued
     * arguments. Note that, only arguments from the workflow framework is
     * transformed using this version (and with nested transformation handled by
     * the ClcPlugins). This means that exogenous arguments still need to be
     * marked if there is a need for this.
     * <p>
     * This method should typically only be used by the low-level loading of
     * workflows.
     * 
     * @param version
     *            The version to set for this element.
     * @see WorkflowTool#adjustVersion(double)
     */
    void setVersion(double version);

  /**
   * @return a copy of this element
   */
  WorkflowElement createCopy();

  /**
   * Updates the map from property keys to parameter names.
   *
   * @param nameMap
   */
  void setParameterNames(Map<String, String> nameMap);
}
