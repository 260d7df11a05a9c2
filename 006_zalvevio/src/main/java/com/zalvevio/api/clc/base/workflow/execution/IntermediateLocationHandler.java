package com.zalvevio.api.clc.base.workflow.execution;

import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.persistence.model.PersistenceUtil;

/**
 * A central point that handles intermediate location for workflows (also for nested workflows).
 */
public class IntermediateLocationHandler {
    private final Source<PersistenceStructure[]> saveLocationProvider;
    // The folder that should be the save location:
    private PersistenceContainer saveLocationFolder;
    private PersistenceContainer intermediateResults;

    public IntermediateLocationHandler(Source<PersistenceStructure[]> psCallback) {
        this.saveLocationProvider = psCallback;
    }

    /**
     * The resolved folder is cached. A null result is not cached, so the provider is asked again
     * on the next call.
     */
    private PersistenceContainer getSaveLocationFolder() {
        if (saveLocationFolder == null) {
            saveLocationFolder = getPersistenceContainer();
        }
        return saveLocationFolder;
    }

    private PersistenceContainer getPersistenceContainer() {
        PersistenceStructure[] persistenceStructures = saveLocationProvider.get();

        // Only the first structure is used. A null or empty array means there is no save location;
        // init then does nothing and getIntermediateLocation stays null.
        if (persistenceStructures != null && persistenceStructures.length > 0) {
            return PersistenceUtil.asContainer(persistenceStructures[0]);
        }

        return null;
    }

    private String getFolderName(WorkflowInputNameSource<?> intermediateFolderNameSource) {
        // For example, a source returning "Run1" gives the folder name "Run1-intermediate".
        return intermediateFolderNameSource.getIntermediateFolderName() + "-intermediate";
    }

    /**
     * Null until init has found a save location and doInit has succeeded.
     */
    public final PersistenceContainer getIntermediateLocation() {
        return intermediateResults;
    }

    /**
     * Initializes this handler, creating the intermediate location if a save location
     * is available.
     *
     * @param intermediateFolderNameSource name-source of the instance that called out
     * @throws PersistenceException if creation failed
     */
    public final void init(WorkflowInputNameSource<?> intermediateFolderNameSource) throws PersistenceException {
        PersistenceContainer saveLocationFolder = getSaveLocationFolder();

        if (saveLocationFolder != null) {
            doInit(saveLocationFolder, intermediateFolderNameSource);
        }
    }

    /**
     * Actual initialization; creates the intermediate folder in the save location.
     *
     * @param folder save location (not {@code null})
     * @param intermediateFolderNameSource name-source of the original instance that called out
     * @throws PersistenceException if creation failed
     */
    protected void doInit(PersistenceContainer folder, WorkflowInputNameSource<?> intermediateFolderNameSource) throws PersistenceException {
        this.intermediateResults = folder.createContainerBefore(getFolderName(intermediateFolderNameSource), null, null);
    }
}
