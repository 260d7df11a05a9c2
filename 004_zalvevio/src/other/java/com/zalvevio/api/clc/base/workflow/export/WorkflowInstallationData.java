/*
 * Mutable settings for one workflow installer: the items to package, the workflow name and icon,
 * the action group, help references, vendor details and external application configuration. It is
 * one of the inputs to WorkflowExporterFactory.createExporter. Every getter returns the stored
 * reference exactly as set, with no copying or validation.
 */
package com.zalvevio.api.clc.base.workflow.export;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.clc.util.obfuscation.ClcObfuscationExclude;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.templatecommand.TemplateCommandManagerConfiguration;

import java.io.File;
import java.util.Collection;

@ClcObfuscationExclude
public class WorkflowInstallationData {

  /**
   * Set from CreateList.of(), so getExportables is non-null before setExportables is called.
   * setExportables stores the caller's collection itself, so later changes to that collection show
   * through here.
   */
  private Collection<WorkflowInstallationExportable> exportables = CreateList.of();
  private String workflowName;
  private File iconFile;
  private String actionGroupClassKey;
  /**
   * helpId and vendorHomepage default to empty strings, while helpSet, vendor, vendorId and
   * vendorEmail default to null, so readers must handle both forms of "not set".
   */
  private String helpId = "";
  /**
   * The default workbench icon path, used unless setWorkbenchIcon replaces it.
   */
  private String workbenchIcon = "actions/installed_workflow_action";
  private String vendorId;
  private String vendorEmail;
  private String vendor;
  private String helpSet;
  private String vendorHomepage = "";
  private TemplateCommandManagerConfiguration externalApplications = null;

  public void setWorkbenchIcon(String workbenchIcon) {
    this.workbenchIcon = workbenchIcon;
  }

  public void setHelpId(String helpId) {
    this.helpId = helpId;
  }

  public Collection<WorkflowInstallationExportable> getExportables() {
    return exportables;
  }

  public String getActionGroupClassKey() {
    return actionGroupClassKey;
  }

  /**
   * This is the setter for actionGroupClassKey, but its name does not match
   * getActionGroupClassKey, so bean tools that pair getters and setters by name will not treat the
   * two as one property.
   */
  public void setActionGroup(String groupClassKey) {
    this.actionGroupClassKey = groupClassKey;
  }

  public File getWorkflowIconFile() {
    return iconFile;
  }

  public String getWorkflowName() {
    return workflowName;
  }

  public void setExportables(Collection<WorkflowInstallationExportable> exportables) {
    this.exportables = exportables;
  }

  public void setWorkflowName(String workflowName) {
    this.workflowName = workflowName;
  }

  public void setWorkflowIconFile(File iconFile) {
    this.iconFile = iconFile;
  }

  public String getHelpId() {
    return helpId;
  }

  public String getHelpSet() {
    return helpSet;
  }

  public String getWorkbenchIcon() {
    return workbenchIcon;
  }

  public String getVendorId() {
    return vendorId;
  }

  public void setVendorId(String vendorId) {
    this.vendorId = vendorId;
  }

  public String getVendorEmail() {
    return vendorEmail;
  }

  public void setVendorEmail(String vendorEmail) {
    this.vendorEmail = vendorEmail;
  }

  public String getVendor() {
    return vendor;
  }

  public void setVendor(String vendor) {
    this.vendor = vendor;
  }

  public String getVendorHomepage() {
    return vendorHomepage;
  }

  public void setVendorHomepage(String vendorHomepage) {
    this.vendorHomepage = vendorHomepage;
  }

  public void setHelpSet(String helpSet) {
    this.helpSet = helpSet;
  }

  public TemplateCommandManagerConfiguration getExternalApplications() {
    return externalApplications;
  }

  public void setExternalApplications(TemplateCommandManagerConfiguration externalApplications) {
    this.externalApplications = externalApplications;
  }
}
