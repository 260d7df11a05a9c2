/*
 * Finds where a workflow keeps its intermediate results and creates that folder. The save location
 * comes from the provider on first use, and init must run before getIntermediateLocation returns
 * anything other than null.
 */
package com.zalvevio.api.clc.base.workflow.execution;

import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.persistence.model.PersistenceUtil;

public class IntermediateLocationHandler
{
	private final Source<PersistenceStructure[]> saveLocationProvider;
	private PersistenceContainer saveLocationFolder;
	private PersistenceContainer intermediateResults;

	public IntermediateLocationHandler(final Source<PersistenceStructure[]> saveLocationProvider)
	{
		this.saveLocationProvider = saveLocationProvider;
	}

	private PersistenceContainer getSaveLocationFolder()
	{
		// Only a non-null result is cached, so while the provider yields nothing, each call asks
		// it again.
		if (saveLocationFolder == null)
		{
			saveLocationFolder = getPersistenceContainer();
		}
		return saveLocationFolder;
	}

	private PersistenceContainer getPersistenceContainer()
	{
		PersistenceStructure[] structs = saveLocationProvider.get();
		if (structs != null && structs.length > 0)
		{
			// Only the first structure is used; a null or empty array means there is no save
			// location.
			return PersistenceUtil.asContainer(structs[0]);
		}

		return null;
	}

	private String getFolderName(final WorkflowInputNameSource<?> inputNameSource)
	{
		// For example, an intermediate folder name of "Reads" gives "Reads-intermediate".
		return inputNameSource.getIntermediateFolderName() + "-intermediate";
	}

	public final PersistenceContainer getIntermediateLocation()
	{
		return this.intermediateResults;
	}

	public final void init(final WorkflowInputNameSource<?> inputNameSource) throws PersistenceException
	{
		PersistenceContainer saveContainer = getSaveLocationFolder();
		// With no save location, init does nothing and the intermediate location stays null.
		if (saveContainer != null)
		{
			doInit(saveContainer, inputNameSource);
		}
	}

	/**
	 * Overridable step that creates the folder inside the save container and records it as the
	 * intermediate location.
	 */
	protected void doInit(final PersistenceContainer saveContainer, final WorkflowInputNameSource<?> inputNameSource)
			throws PersistenceException
	{
		this.intermediateResults = saveContainer.createContainerBefore(getFolderName(inputNameSource), null, null);
	}
}
