package com.zalvevio.api.progene.editors;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.io.IOException;

/**
 * The Class ProgeneDialogsFacade.
 */
public abstract class ProgeneDialogsFacade {

    /** The Constant INSTANCE. */
    private static final ProgeneDialogsFacade INSTANCE = createInstance();

    /**
     * Creates the instance.
     *
     * @return the progene dialogs facade
     */
    private static ProgeneDialogsFacade createInstance() {
        try {
            // The implementation is resolved through the context class loader of the thread that
            // first initialises this class. Which loader is used therefore depends on that first
            // caller, unlike ProgeneAlgoActionFacade.
            return (ProgeneDialogsFacade) Class.forName("com.zalvevio.progene.editors.ProgeneDialogsFacadeImpl", true, Thread.currentThread().getContextClassLoader()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            ClcLogger.Core.error("Problem instantiating 'com.zalvevio.progene.editors.ProgeneDialogsFacadeImpl'", e);
            // Logged and left null. Class initialisation happens once, so there is no retry.
            return null;
        }
    }

    /**
     * Gets the single instance of ProgeneDialogsFacade.
     *
     * @return single instance of ProgeneDialogsFacade
     */
    public static ProgeneDialogsFacade getInstance() {
        // Returns null if creating the implementation failed.
        return INSTANCE;
    }

    /**
     * Show edit feature dialog.
     *
     * @param manager the manager
     * @param isNewFeature the is new feature
     * @param feature the feature
     * @param dialogTitle the dialog title
     * @return the feature
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public abstract Feature showEditFeatureDialog(final WorkbenchManager manager, final boolean isNewFeature, final Feature feature, final String dialogTitle) throws IOException;

}
