package com.zalvevio.api.free.workbench;

import com.zalvevio.api.base.workflow.Workflow;

import java.util.Collection;

/**
 * Add WorkflowListener to be notified installation, uninstallation, configuration and migration
 */
public interface WorkflowChangeListener {

  /**
   * @param workflow
   *          the Workflow that has been uninstalled.
   */
  void workflowUninstalled(Workflow workflow);

  /**
   * @param workflow
   *          the workflow that has been installed.
   */
  void workflowInstalled(Workflow workflow);
  
  
  /**
   * @param workflow
   *          workflow that has been configured
   */
  void workflowConfigured(Workflow workflow);

  /**
   * @param workflow
   *          workflow that has been migrated
   */
  void workflowMigrated(Workflow workflow);

  /**
   * @param workflow
   *          workflow that has had its name changed
   */
  void workflowRenamed(Workflow workflow, String oldName, String newName);
  
  /**
   * @param workflow
   *          workflow that has been made available from the server
   */
  void serverWorkflowRegistered(Workflow workflow);

  
  /**
   * Receives the workflow action groups that were registered together. In
   * DefaultWorkflowActionGroup equality depends on the id alone, so two groups with equal ids
   * collapse into one in hash-based collections. Listeners interested in only a few events can
   * extend WorkflowChangeAdapter, which leaves this and every other callback empty.
   */
  void workflowActionGroupsRegistered(Collection<? extends WorkflowActionGroup> workflowActionGroups);

  /**
   * Invoked when all the workflows have been installed.
   */
  void workflowsInstalled();
  
  /**
   * A snippet has been installed. Invoked after the snippet has been installed.
   * This event only occurs when the installed snippet is <em>used</em> as a sub-workflow!
   *
   * @param snippet the snippet that has been installed (as a sub-workflow).
   */
  void snippetInstalled(Workflow snippet);

  /**
   * Snippets have been installed. Invoked when the snippets have been installed.
   */
  void snippetsInstalled();

  /**
   * A snippet has been uninstalled. Invoked after the snippet has been uninstalled.
   * This event only occurs when the installed snippet is <em>used</em> as a sub-workflow!
   *
   * @param snippet the snippet that has been uninstalled (as a sub-workflow).
   */
  void snippetUninstalled(Workflow snippet);

  /**
   * The snippet has been migrated. (It is used as a sub-workflow!)
   *
   * @param snippet the snippet that has been migrated.
   */
  void snippetMigrated(Workflow snippet);

}
