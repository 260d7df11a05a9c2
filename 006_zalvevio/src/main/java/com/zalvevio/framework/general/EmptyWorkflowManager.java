/*
 * Stands in for a workflow manager that offers no workflows. Lists and validations come back
 * empty, installs return a failed result with the message "Not supported", and listener,
 * registration and removal calls do nothing. Lookups such as getDownloadables, getLocation and
 * getWorkflow return null rather than an empty value, so callers must check for null. save and
 * migrateWorkflow report success even though nothing is stored or changed.
 */
package com.zalvevio.framework.general;

import com.zalvevio.api.base.framework.installables.Downloadable;
import com.zalvevio.api.base.misc.TaskMonitor;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.workflow.InstallableWorkflow;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.free.algorithm.AlgoExecutionEnvironment;
import com.zalvevio.api.free.workbench.WorkflowActionGroup;
import com.zalvevio.api.free.workbench.WorkflowChangeListener;
import com.zalvevio.api.free.workbench.WorkflowInformation;
import com.zalvevio.api.free.workbench.WorkflowInstallation;
import com.zalvevio.api.free.workbench.WorkflowLocation;
import com.zalvevio.api.free.workbench.WorkflowManager;
import com.zalvevio.api.free.workbench.WorkflowManagerValidationObject;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

class EmptyWorkflowManager implements WorkflowManager {

    public List<Downloadable> getDownloadables() {
        // Returns null, not an empty list.
        return null;
    }

    public boolean isLocallyWriteable() {
        return false;
    }

    public boolean exists(Downloadable downloadable) {
        return false;
    }

    public void registerLocation(WorkflowLocation location) {

    }

    public void installFromUrl(Downloadable d, TaskMonitor monitor) throws Exception {

    }

    public String getName() {
        return "Workflow Manager (limited)";
    }

    public WorkflowLocation getLocation(Workflow workflow) {
        return null;
    }

    public void removeWorkflowChangeListener(WorkflowChangeListener listener) {

    }

    public void addWorkflowChangeListener(WorkflowChangeListener listener) {

    }

    public boolean requiresConfiguration(Workflow workflow) {
        return false;
    }

    public void workflowActionGroupRegistered(Collection<? extends WorkflowActionGroup> actionGroups) {

    }

    public WorkflowInstallation installWorkflow(File file, Activity activity, PersistenceContainer insertPoint) {
        // Failure is reported through the returned result, not by throwing an exception.
        return WorkflowInstallation.failed("Not supported");
    }

    @Override
    public WorkflowInstallation installPluginWorkflow(File workflowFile, Activity activity, PersistenceContainer bundledDataInsertionPoint, File baseDirForDownloads) {
        return WorkflowInstallation.failed("Not supported");
    }

    public Collection<WorkflowManagerValidationObject> validate(Workflow workflow) {
        return CreateList.of();
    }

    public Collection<WorkflowManagerValidationObject> validateForWorkbenchExecution(Workflow workflow, AlgoExecutionEnvironment algoExecutionEnvironment) {
        return CreateList.of();
    }

    public Collection<WorkflowManagerValidationObject> validateIgnoreParameters(Workflow workflow) {
        // Delegates to validate, so this also returns an empty collection.
        return validate(workflow);
    }

    public void uninstallWorkflow(Workflow workflow) {

    }

    public Collection<InstallableWorkflow> getWorkflows() {
        return CreateList.of();
    }

    public Collection<InstallableWorkflow> getCustomWorkflows() {
        // Custom and pre-installed workflows both come from getWorkflows, so both are empty.
        return getWorkflows();
    }

    public Collection<InstallableWorkflow> getPreInstalledWorkflows() {
        return getWorkflows();
    }

    public Workflow getWorkflow(String id) {
        return null;
    }

    public boolean renameWorkflow(Workflow workflow, String newName) {
        return false;
    }


    public boolean save(Workflow workflow) {
        // Reports success although the workflow is not written anywhere.
        return true;
    }

    @Override
    public WorkflowInformation getWorkflowInformation(Workflow workflow) {
        // Pairs the given workflow with an empty Properties object, so none of its information
        // comes from stored data.
        return new WorkflowInformation(new Properties(), workflow);
    }

    public void configured(Workflow workflow) {

    }

    public boolean migrateWorkflow(Object migration, Workflow workflow) {
        // Returns true without applying the migration.
        return true;
    }

    @Override
    public void serverWorkflowRegistered(Workflow workflow) {

    }

    public void workflowRemoved(Workflow workflow) {

    }
}
