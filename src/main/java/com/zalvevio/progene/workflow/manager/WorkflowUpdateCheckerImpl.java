package com.zalvevio.progene.workflow.manager;

import com.zalvevio.api.base.framework.installables.BasicDescriptor;
import com.zalvevio.api.base.framework.installables.Downloadable;
import com.zalvevio.api.base.framework.installables.Version;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.workflow.InstallableWorkflow;
import com.zalvevio.api.clc.framework.Policy;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.api.free.workbench.WorkflowManager;
import com.zalvevio.api.free.workbench.WorkflowUpdateChecker;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Compares the installed workflows with the workflows that the workflow manager can download. A
 * workflow needs an update when the repository has it in a newer version, unless the user skipped
 * that very version. Skipped updates are kept in the user settings as a map of workflow id to
 * version, under {@link WorkflowUpdateChecker#KEY_SKIPPED}.
 */
class WorkflowUpdateCheckerImpl implements WorkflowUpdateChecker {

	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Workflow, "WorkflowUpdateCheckerImpl");

	private final WorkbenchManager manager;

	/**
	 * The updates found by the last check: installed workflow to the version the repository has.
	 */
	private final Map<InstallableWorkflow, Version> updates = new HashMap<InstallableWorkflow, Version>();

	WorkflowUpdateCheckerImpl(WorkbenchManager manager) {
		this.manager = manager;
	}

	@Override
	public synchronized boolean checkWorkflowUpdates() {
		updates.clear();
		if (!Policy.getInstance().getPolicyEntryAllowed(Policy.KEY_WORKFLOW_DOWNLOAD)) {
			return false;
		}
		WorkflowManager workflowManager = manager.getWorkflowManager();
		List<Downloadable> downloadables;
		try {
			downloadables = workflowManager.getDownloadables();
		} catch (Exception e) {
			LOGGER.warn("Could not check for workflow updates: " + e.getMessage());
			return false;
		}
		if (downloadables == null) {
			return false;
		}
		Map<String, Version> skipped = getSkippedUpdates();
		for (InstallableWorkflow workflow : workflowManager.getWorkflows()) {
			BasicDescriptor installed = workflowManager instanceof WorkflowManagerImpl ? ((WorkflowManagerImpl) workflowManager).getInstalledDescriptor(workflow) : null;
			if (installed == null) {
				continue;
			}
			for (Downloadable downloadable : downloadables) {
				if (!downloadable.getId().equals(installed.getId()) && !downloadable.getId().equals(workflow.getUniqueId())) {
					continue;
				}
				Version available = downloadable.getVersion();
				if (available.greaterThan(installed.getVersion()) && !available.equals((Object) skipped.get(downloadable.getId()))) {
					updates.put(workflow, available);
				}
			}
		}
		return !updates.isEmpty();
	}

	@Override
	public synchronized Collection<InstallableWorkflow> getWorkflowsNeedingUpdate() {
		return CreateList.from(updates.keySet());
	}

	@Override
	public void clearSkippedWorkflowUpdates() {
		manager.getUserSettingsManager().putObject(KEY_SKIPPED, null);
	}

	/**
	 * Skips the updates found by the last check: they are not reported again until a newer
	 * version comes or the skipped updates are cleared.
	 */
	@Override
	public synchronized void skipUpdates() {
		Map<String, Version> skipped = getSkippedUpdates();
		for (Map.Entry<InstallableWorkflow, Version> update : updates.entrySet()) {
			skipped.put(update.getKey().getUniqueId(), update.getValue());
		}
		manager.getUserSettingsManager().putObject(KEY_SKIPPED, skipped);
	}

	@SuppressWarnings("unchecked")
	private Map<String, Version> getSkippedUpdates() {
		Object stored = manager.getUserSettingsManager().getObject(KEY_SKIPPED);
		if (stored instanceof Map) {
			return new HashMap<String, Version>((Map<String, Version>) stored);
		}
		return new HashMap<String, Version>();
	}
}
