/*
 * Acts as a workflow manager that holds no workflows and accepts no changes. Every query answers
 * with an empty collection, false or null, and both install methods return a failed installation
 * with the message "Not supported". The listener, save, registration and notification methods do
 * nothing. No state is kept, so no result depends on earlier calls.
 */
package com.zalvevio.framework.general;

import com.zalvevio.api.base.framework.PolicyDenialException;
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
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

class LimitedWorkflowManager implements WorkflowManager {

	@Override
	public boolean isLocallyWriteable() {
		return false;
	}

	/**
	 * Listeners are not kept, so no workflow change is ever reported to them.
	 */
	@Override
	public void addWorkflowChangeListener(WorkflowChangeListener listener) {

	}

	@Override
	public void removeWorkflowChangeListener(WorkflowChangeListener listener) {

	}

	@Override
	public void uninstallWorkflow(Workflow workflow) {

	}

	/**
	 * Returns at once without using the monitor and without throwing.
	 */
	@Override
	public void installFromUrl(Downloadable instpt, TaskMonitor requestmonitor) throws Exception {


	}

	@Override
	public void workflowActionGroupRegistered(Collection<? extends WorkflowActionGroup> localActionGroups) {


	}

	/**
	 * Failure is reported through the returned installation, not by an exception, so callers must
	 * check its result.
	 */
	@Override
	public WorkflowInstallation installWorkflow(File file, Activity triggeringActivity, PersistenceContainer container) {
		return WorkflowInstallation.failed("Not supported");
	}

	@Override
	public WorkflowInstallation installPluginWorkflow(File elementFile, Activity triggeringActivity, PersistenceContainer container, File fileOpenedForInSessionOverwrite) {
		return WorkflowInstallation.failed("Not supported");
	}


	@Override
	public boolean requiresConfiguration(Workflow w) {
		return false;
	}

	@Override
	public Collection<WorkflowManagerValidationObject> validate(Workflow core) {
		// An empty result means no validation findings, whatever workflow is passed.
		return CreateList.of();
	}

	@Override
	public Collection<WorkflowManagerValidationObject> validateForWorkbenchExecution(Workflow core, AlgoExecutionEnvironment e) {
		return CreateList.of();
	}

	@Override
	public Collection<InstallableWorkflow> getWorkflows() {
		return CreateList.of();
	}

	/**
	 * The custom and pre-installed lists both delegate to getWorkflows, so all three stay empty
	 * together.
	 */
	@Override
	public Collection<InstallableWorkflow> getCustomWorkflows() {
		return getWorkflows();
	}

	@Override
	public Collection<InstallableWorkflow> getPreInstalledWorkflows() {
		return getWorkflows();
	}

	@Override
	public Workflow getWorkflow(String id) {
		// Null for every id, so callers must treat any requested workflow as unknown.
		return null;
	}

	@Override
	public boolean exists(Downloadable core) {
		return false;
	}

	/**
	 * Renaming always fails and the workflow keeps its name.
	 */
	@Override
	public boolean renameWorkflow(Workflow core, String name) {
		return false;
	}

	@Override
	public void save(Workflow core) {

	}

	@Override
	public void registerLocation(WorkflowLocation loc) {

	}

	@Override
	public WorkflowInformation getWorkflowInformation(Workflow workflow) {
		// Builds a new information object on every call from empty properties and the given
		// workflow.
		return new WorkflowInformation(new Properties(), workflow);
	}

	@Override
	public WorkflowLocation getLocation(Workflow core) {
		return null;
	}

	@Override
	public void configured(Workflow workflow) {

	}

	@Override
	public void migrateWorkflow(Object object, Workflow core) {
	}

	@Override
	public List<Downloadable> getDownloadables() throws IOException, PolicyDenialException {
		// Null rather than an empty list, unlike the workflow queries above.
		return null;
	}

	@Override public String getName() {
		return "Workflow Manager (limited)";
	}

	@Override
	public void serverWorkflowRegistered(Workflow serverWorkflow) {
	}

	@Override
	public void workflowRemoved(Workflow w) {
	}

}
