/*
 * Resolves the folder where a workflow saves its results and creates an intermediate-results
 * folder inside it. The save location is requested from the provider lazily, on init, and cached.
 * init names the new folder after the workflow's intermediate folder name with "-intermediate"
 * appended, so "Run1" gives "Run1-intermediate". When the provider supplies nothing, no folder is
 * created and both getters return null.
 */
package com.zalvevio.api.clc.base.workflow.execution;

import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.persistence.model.PersistenceUtil;

public class IntermediateLocationHandler {

	private final Source<PersistenceStructure[]> saveLocationProvider;

	/**
	 * Cached on the first non-null lookup; while it is null, each init asks the provider again.
	 */
	private PersistenceContainer saveLocationFolder;

	/**
	 * Set by doInit; null until an init finds a save location.
	 */
	private PersistenceContainer intermediateResults;

	public IntermediateLocationHandler(Source<PersistenceStructure[]> saveLocationProvider) {
		this.saveLocationProvider = saveLocationProvider;
	}

	private PersistenceContainer getSaveLocationFolder() {
		if (saveLocationFolder == null) {
			saveLocationFolder = getPersistenceContainer();
		}
		return saveLocationFolder;
	}

	private PersistenceContainer getPersistenceContainer() {
		final PersistenceStructure[] persistenceStructures = saveLocationProvider.get();
		// Only the first structure counts; a null or empty array means there is no save location.
		if (persistenceStructures != null && persistenceStructures.length > 0){
			return PersistenceUtil.asContainer(persistenceStructures[0]);
				}
		return null;
	}

	private String getFolderName(WorkflowInputNameSource<?> workflow){
		return workflow.getIntermediateFolderName() + "-intermediate";
	}

	public final PersistenceContainer getIntermediateLocation() {
		return intermediateResults;
	}

	public final void init(WorkflowInputNameSource<?> workflow) throws PersistenceException {

		final PersistenceContainer saveLocation = getSaveLocationFolder();
		try {
		// Without a save location, init returns quietly and leaves the intermediate location null;
		// a PersistenceException from doInit reaches the caller.
		if (saveLocation != null) {
			doInit(saveLocation, workflow);
		}
	} catch (PersistenceException e) {
		throw e;
	}

}

	/**
	 * Overridable. The folder is created through createContainerBefore with its two trailing
	 * arguments left null, and the result replaces any earlier intermediate location.
	 */
	protected void doInit(PersistenceContainer container, WorkflowInputNameSource<?> workflow) throws PersistenceException {
		intermediateResults = container.createContainerBefore(getFolderName(workflow), null, null);
	}

	/**
	 * Returns only the cached value, so it is null before init has run, even if the provider could
	 * supply a location.
	 */
	public final PersistenceContainer getSaveLocation() {
		return saveLocationFolder;
	}
}
