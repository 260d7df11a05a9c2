/*
 * Feature switches for reference data handling in workflows. Only
 * isReferenceDataSelectionDuringWorkflowExecution depends on state: it reports whether the
 * reference data facade is available. The other switches return constants.
 */
package com.zalvevio.api.progene.workflow.refdata;

import com.zalvevio.api.clc.referencedata.ReferenceDataFacadeManager;

public class WorkflowReferenceDataFlags {
  public static boolean isReferenceDataSelectionDuringWorkflowExecution() {
    // With no reference data facade, selection during execution is off, whatever the other
    // switches say.
    if (!ReferenceDataFacadeManager.isReferenceDataFacadeAvailable()) {
      return false;
    }
    return true;
  }

  public static boolean isRequireDataSetAlsoCoversUnlockedParameters() {
    return true;
  }

  public static boolean isAllowNoValueForOptionalInputsWithRoles() {
    return false;
  }

  public static boolean isApplyDataSetToUnlockedParameters() {
    return true;
  }

  public static boolean isSkipWorkflowInputMappingIfOnlyOneInputElement() {
    return true;
  }

  public static boolean isSelectNoDataSetOverridesLastUsed() {
    return false;
  }

  public static boolean isInferRoleByPathForEditableWorkflows() {
    return false;
  }

  public static boolean isSupportWorkflowInputNameAsRole() {
    return false;
  }

  /**
   * Has an empty body, so calling it has no effect.
   */
  public static void assertOnlyDownloadableReferenceDataInInstallableWorkflows() {
  }

  /**
   * Whether the role set on a workflow input is saved as an extra field.
   */
  public static boolean isWorkflowRoleExtraFieldOnWorkflowInput() {
    return true;
  }

  /**
   * Whether the role set on a parameter is saved as an extra field.
   */
  public static boolean isWorkflowRoleExtraFieldOnParameters() {
    return true;
  }

  public static boolean isWorkflowRoleOnObjectSelector() {
    return false;
  }
}
