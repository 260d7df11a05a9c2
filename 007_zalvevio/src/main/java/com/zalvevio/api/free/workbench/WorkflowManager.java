/*
 * Declares the contract for a manager that installs, validates, saves, renames, migrates and
 * uninstalls workflows, and notifies registered change listeners. The only code here is a static
 * helper that turns a collection of validation results into one user-facing message. A migration
 * problem takes priority over every other result and is reported with fixed guidance text.
 * Otherwise the distinct results are joined into multi-line HTML, and an empty collection yields
 * no message.
 */
package com.zalvevio.api.free.workbench;

import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.plugin.DownloadableManager;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.base.workflow.InstallableWorkflow;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.free.algorithm.AlgoExecutionEnvironment;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

public interface WorkflowManager extends DownloadableManager {
	String MIGRATE_INFO = "Updates are needed for this workflow to run on this version of the software.";
	String MIGRATE_INFO_VERSION_NEWER = "This workflow was created in a newer version of the software.";
	String WORKBENCH_MIGRATE_INFO = "Your workflow and its elements need to be updated: Run the Workbench as an admin user, go to Workflows | Manage Workflows, select this workflow and click on the Update button.";
	String WORKBENCH_NO_MIGRATE_INFO = "Your workflow was created in a newer version of the software.";

	void registerLocation(WorkflowLocation loc);

	void removeWorkflowChangeListener(WorkflowChangeListener l);

	void addWorkflowChangeListener(WorkflowChangeListener l);

	boolean requiresConfiguration(Workflow workflow);

	void workflowActionGroupRegistered(Collection<? extends WorkflowActionGroup> groups);

	WorkflowInstallation installWorkflow(File file, Activity downloadProgress, PersistenceContainer changes);

	WorkflowInstallation installPluginWorkflow(File file, Activity downloadProgress, PersistenceContainer changes,
			File pluginLibFile);

	Collection<WorkflowManagerValidationObject> validate(Workflow workflow);

	Collection<WorkflowManagerValidationObject> validateForWorkbenchExecution(Workflow workflow,
			AlgoExecutionEnvironment env);

	Collection<WorkflowManagerValidationObject> validateIgnoreParameters(Workflow workflow);

	void uninstallWorkflow(Workflow workflow);

	Collection<InstallableWorkflow> getWorkflows();

	Collection<InstallableWorkflow> getCustomWorkflows();

	Collection<InstallableWorkflow> getPreInstalledWorkflows();

	Workflow getWorkflow(String name);

	boolean renameWorkflow(Workflow workflow, String newName);

	boolean save(Workflow workflow);

	WorkflowInformation getWorkflowInformation(Workflow workflow);

	void configured(Workflow workflow);

	boolean migrateWorkflow(Object changes, Workflow workflow);

	void serverWorkflowRegistered(Workflow workflow);

	void workflowRemoved(Workflow clonedWorkflow);

	WorkflowLocation getLocation(Workflow workflow);

	public static Optional<String> createValidationMessage(Collection<WorkflowManagerValidationObject> validationObjects) {
		// Returns early before any stream or set is built, so an absent result means the
		// collection held no validation objects.
		if(validationObjects.isEmpty()) return Optional.empty();
		// Keeps only the first result that satisfies REQUIRES_MIGRATION, so later migration
		// results and all non-migration results stay out of the message.
		Optional<WorkflowManagerValidationObject> needsMigration = validationObjects.stream().filter(WorkflowManagerValidationObject.REQUIRES_MIGRATION::isSatisfiedBy).findFirst();
		String msg;
		if (needsMigration.isPresent()) {
			// If the description is the MIGRATE_INFO_VERSION_NEWER constant, the user is told the
			// workflow is newer, and any other migration description gets the admin update
			// instructions.
			msg = StringTools.getTooltipText(needsMigration.get().getDescription() == MIGRATE_INFO_VERSION_NEWER ? WORKBENCH_NO_MIGRATE_INFO : WORKBENCH_MIGRATE_INFO);
		}
		else {
			// The HashSet drops results that are equal under the validation object's equals, so a
			// repeated problem appears once, but its iteration order may differ from the input
			// order.
			Set<WorkflowManagerValidationObject> uniqueValidations = new HashSet<>(validationObjects);
			msg = StringTools.getMultiLineHtmlText(uniqueValidations, 80);
		}
		return Optional.of(msg);
	}
}
