/*
 * Mutable holder of the settings that describe a workflow installation export, read and written
 * only through plain getters and setters with no checks. Some fields start with defaults and the
 * rest start null, so readers must handle null for the vendor fields, help set, icon file, action
 * group key, external applications and external files.
 */
package com.zalvevio.api.clc.base.workflow.export;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.templatecommand.TemplateCommandManagerConfiguration;

import java.io.File;
import java.util.Collection;
import java.util.List;

public class WorkflowInstallationData {

    /**
     * Starts as an empty collection from CreateList.of, but setExportables replaces the reference
     * with whatever it is given, null included.
     */
    private Collection<WorkflowInstallationExportable> exportables = CreateList.of();

    private String workflowName;
    private File iconFile;
    private String actionGroupClassKey;
    /**
     * The menu location is kept as a string and defaults to "0".
     */
    private String preferredMenuLocation = "0";
    /**
     * Defaults to an empty string rather than null, so getHelpId returns "" until setHelpId is
     * called.
     */
    private String helpId = "";
    /**
     * Default workbench icon path, used unless setWorkbenchIcon replaces it.
     */
    private String workbenchIcon = "actions/installed_workflow_action";
    private String vendorId;
    private String vendorEmail;
    private String vendor;
    private String helpSet;
    /**
     * Defaults to an empty string, unlike vendor, vendorId and vendorEmail, which start null.
     */
    private String vendorHomepage = "";
    /**
     * Both stay null until they are set, and the getters then return null rather than an empty
     * value.
     */
    private TemplateCommandManagerConfiguration externalApplications = null;
    private List<ExternalFile> externalFiles = null;

    public void setWorkbenchIcon(String workbenchIcon) {
        this.workbenchIcon = workbenchIcon;
    }

    public void setHelpId(String id) {
        helpId = id;
    }

    public Collection<WorkflowInstallationExportable> getExportables() {
        return exportables;
    }

    public String getActionGroupClassKey() {
        return actionGroupClassKey;
    }

    /**
     * Sets the field that getActionGroupClassKey reads, although the setter and getter names
     * differ.
     */
    public void setActionGroup(String actionGroup) {
        actionGroupClassKey = actionGroup;
    }

    public String getPreferredMenuLocation() {
        return preferredMenuLocation;
    }

    public void setPreferredMenuLocation(final String preferredMenuLocation) {
        this.preferredMenuLocation = preferredMenuLocation;
    }

    public File getWorkflowIconFile() {
        return iconFile;
    }

    public String getWorkflowName() {
        return workflowName;
    }

    /**
     * Stores the caller's collection itself, so later changes the caller makes to it show through
     * getExportables.
     */
    public void setExportables(final Collection<WorkflowInstallationExportable> exportables) {
        this.exportables = exportables;
    }

    public void setWorkflowName(final String workflowName) {
        this.workflowName = workflowName;
    }

    public void setWorkflowIconFile(final File iconFile) {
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

    public void setVendorId(final String vendorId) {
        this.vendorId = vendorId;
    }

    public String getVendorEmail() {
        return vendorEmail;
    }

    public void setVendorEmail(final String vendorEmail) {
        this.vendorEmail = vendorEmail;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(final String vendor) {
        this.vendor = vendor;
    }

    public String getVendorHomepage() {
        return vendorHomepage;
    }

    public void setVendorHomepage(final String vendorHomepage) {
        this.vendorHomepage = vendorHomepage;
    }

    public void setHelpSet(String helpSet) {
        this.helpSet = helpSet;
    }

    public TemplateCommandManagerConfiguration getExternalApplications() {
        return externalApplications;
    }

    public void setExternalApplications(
            final TemplateCommandManagerConfiguration externalApplications
    ) {
        this.externalApplications = externalApplications;
    }

    public List<ExternalFile> getExternalFiles() {
        return externalFiles;
    }

    /**
     * Stores the list reference as given, null included.
     */
    public void setExternalFiles(final List<ExternalFile> externalFiles) {
        this.externalFiles = externalFiles;
    }
}
