/*
 * A wizard step built around a multi-select panel: selection queries go to the panel, selected
 * metadata table rows can be resolved into their objects, and in batch mode the selection becomes
 * a batch set. Metadata resolution and batch creation are each cached against a snapshot of the
 * selected-object array and recomputed only when the current selection differs. On the event
 * dispatch thread the work is handed to a busy dialog; on any other thread it runs inline. The
 * panel registers when the step is entered, deregisters and stores navigator states when it is
 * left, and each selection change fires a model change on the step.
 */
package com.zalvevio.api.free.gui.components;

import com.zalvevio.api.base.algorithm.KnownEndIteratorProvider;
import com.zalvevio.api.base.algorithm.PersistenceStructureBatchSet;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.free.algorithm.BatchSetCreator;
import com.zalvevio.api.free.algorithm.batchset.BatchSetCallback;
import com.zalvevio.api.free.algorithm.batchset.BatchSetCancelledException;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.gui.components.metadata.MetadataAssociatedObjects;
import com.zalvevio.api.free.gui.components.metadata.MetadataAssociatedObjectsBatchSetCreator;
import com.zalvevio.api.free.gui.components.metadata.MetadataAssociatedObjectsCallback;
import com.zalvevio.api.free.gui.components.metadata.MetadataAssociatedObjectsCancelledException;
import com.zalvevio.api.free.gui.components.metadata.NullMetadataAssociatedObjectsCallback;
import com.zalvevio.api.free.gui.components.metadata.UnexpectedMetadataAssociatedObjectsCancelledException;
import com.zalvevio.api.free.gui.dialog.BusyDialog;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardModel;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepView;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.function.Predicate;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class MultiSelectStep extends ClcWizardStepModel {

    public static final String STEP_ID = "multi_select_step";
    private WorkbenchManager manager;
    private final MultiSelectSettings settings;
    private final MultiSelectPanel multiSelectPanel;
    private ClcWizardStepView view;

    /**
     * Cache for metadata resolution: the left side is the selection it was computed for, the right
     * side the result. It is replaced when the selection differs and is never cleared in this
     * class.
     */
    private Pair<ClcObject[], MetadataAssociatedObjects> cachedMetadataAssociatedObjects;
    /**
     * Cache for the unfiltered batch set, keyed on the selection in the same way as the metadata
     * cache.
     */
    private Pair<ClcObject[], PersistenceStructureBatchSet> cachedBatches;

    public MultiSelectStep(WorkbenchManager manager, MultiSelectSettings settings) {
        this.manager = manager;
        this.settings = settings;
        // Called from the constructor, so an override runs before any field initializers of the
        // subclass.
        this.multiSelectPanel = createMultiSelectPanel(manager, settings);
        multiSelectPanel.setName("multi.select");
        multiSelectPanel.setNavigatorUserStateFromCurrentWorkspace();
    }

    protected MultiSelectPanel createMultiSelectPanel(WorkbenchManager manager, MultiSelectSettings settings) {
        // The default panel calls fireModelChanged on each selection change, so listeners of this
        // step hear about every change.
        return new FireModelChangeMultiSelectPanel(manager, settings);
    }

    @Override
    protected void stepEntered() {
        super.stepEntered();
        // Registration is paired with deRegister in stepExited.
        this.multiSelectPanel.register();
    }

    @Override
    protected void stepExited() {
        super.stepExited();
        // Deregisters first, then stores the navigator states so they can be restored.
        this.multiSelectPanel.deRegister();
        this.multiSelectPanel.storeNavigatorStates();
    }

    @Override
    public boolean isCommitable() {
        // Commitability depends only on the panel's verification of its current selection.
        boolean verifySelection = this.multiSelectPanel.verifySelection();
        return verifySelection;
    }

    public final boolean isInBatchMode() {
        return multiSelectPanel.isInBatchMode();
    }

    @Override
    public void cleanup() {
        multiSelectPanel.cleanup();
        super.cleanup();
    }
    
    public final void showAddingWarning(final String warning){
        // Deferred with invokeLater so callers on any thread can post a warning; the panel is
        // touched only on the event dispatch thread.
        SwingUtilities.invokeLater(() -> {
            multiSelectPanel.showWarning(warning);
        });
    }

    @Override
    public String getDescription() {
        return settings.getDisplayString();
    }
    @Override
    public String getUniqueStepID() {
        return STEP_ID;
    }

    public final void setSelectedObjectIds(String[] ids) {
        multiSelectPanel.setSelectedObjects(ids);
    }

    public final String[] getSelectedObjectIds() {
        return multiSelectPanel.getSelectedObjectIds();
    }
    
    /**
     * Returns the panel's raw selection without resolving metadata rows into objects.
     */
    public final ClcObject[] getSelectedObjects() {
        return getSelectedMetadataOrObjects();
    }

    /**
     * If the selected rows are metadata table rows, get objects from there, otherwise getSelectedObjects(). If
     * metadata table rows are selected, but does not have any objects, an empty array is returned. The result is always
     * a ClcObject array (never MetadataAssociatedObjects). There is no batches here, so this method will always return
     * linear objects.
     */
    public ClcObject[] getSelectedObjectsResolveMetadata() {
        // When the selection counts as a metadata selection, every row's objects are flattened in
        // row order and kept only if the include predicate accepts them. Example: two rows with 3
        // and 2 objects, and a predicate rejecting one of them, give an array of 4.
        if (isFindInputFromMetadataTable()) {
            try {
                MetadataAssociatedObjects metadataAssociatedObjects = getMetadataAssociatedObjects(
                        NullMetadataAssociatedObjectsCallback.NULL_INSTANCE);
                List<ClcObject> objects = new ArrayList<>();
                List<? extends MetadataAssociatedObjects.Row> rows = metadataAssociatedObjects.getRows();
                Predicate<ClcObject> predicate = getMetadataAssociatedClcObjectIncludePredicate();
                for (MetadataAssociatedObjects.Row row : rows) {
                    Collection<? extends ClcObject> objectsInRow = row.getObjects();
                    for (ClcObject object : objectsInRow) {
                        // A null predicate, the default in this class, keeps every object.
                        if (predicate != null) {
                            if (!predicate.test(object)) {
                                continue;
                            }
                        }
                        objects.add(object);
                    }
                }
                return objects.toArray(new ClcObject[objects.size()]);
            } catch (MetadataAssociatedObjectsCancelledException e) {
                // Cancellation is not expected with the null callback, so it is rethrown
                // unchecked.
                throw new UnexpectedMetadataAssociatedObjectsCancelledException(e);
            } catch (PersistenceException e) {
                throw new RuntimeException("Failed to get objects from metadata table", e);
            }
        } else {
            return getSelectedMetadataOrObjects();
        }
    }

    /**
     * Unchecked form of the private overload, for callers that cannot handle the checked
     * exceptions.
     */
    public MetadataAssociatedObjects getMetadataAssociatedObjects() {
        try {
            return getMetadataAssociatedObjects(NullMetadataAssociatedObjectsCallback.NULL_INSTANCE);
        } catch (PersistenceException e) {
            throw new PersistenceExceptionUnchecked("Got unexpected persistence exception: " + e.getMessage(), e);
        } catch (MetadataAssociatedObjectsCancelledException e) {
            throw new UnexpectedMetadataAssociatedObjectsCancelledException(e);
        }
    }

    public ClcObject[] getSelectedMetadataOrObjects() {
        return multiSelectPanel.getSelectedObjects();
    }

    public final Sequence[] getSelectedSequencesRecursive() {
        return multiSelectPanel.getSelectedSequencesRecursive();
    }

    @Override
    public final ClcWizardStepView getView() {
        // The view is created lazily on first request and then reused.
        if (view == null) {
            view = new MultiSelectStepView(this);
        }
        return view;
    }

    public void removeSelectedObjects() {
        this.multiSelectPanel.removeSelectedObject();
    }

    /**
     * Takes the cached or newly built batch set and, only when a subclass supplies an include
     * predicate, rebuilds each batch from the objects that pass. The filtered set is not cached,
     * so the predicate runs on every call. Example: a batch A, B, C not based on a folder, with A
     * rejected, becomes a batch B, C named after B.
     */
    public PersistenceStructureBatchSet getBatches(BatchSetCallback callback) throws PersistenceException, BatchSetCancelledException {
        PersistenceStructureBatchSet batchSet = getUnfilteredBatchSet(callback);

        Predicate<ClcObject> includePredicate = getBatchClcObjectIncludePredicate();
        if (includePredicate != null) {
            PersistenceStructureBatchSet filteredBatchSet = new PersistenceStructureBatchSet();
            // The filtered set keeps the original log destination.
            filteredBatchSet.setLogDestination(batchSet.getLogDestination());
            for (PersistenceStructureBatchSet.PersistenceStructureBatch orgBatch : batchSet) {
                KnownEndIteratorProvider<? extends ClcObject> orgInput = orgBatch.getClcObjectIteratorProvider();
                // Presized to the original batch size, which is the upper bound after filtering.
                List<ClcObject> filteredInput = new ArrayList<>(orgInput.size());
                for (Iterator<? extends ClcObject> iterator = orgInput.iterator(); iterator.hasNext();) {
                    ClcObject clcObject = iterator.next();
                    if (includePredicate.test(clcObject)) {
                        filteredInput.add(clcObject);
                    }
                }

                // Batches left with no objects are dropped rather than added empty.
                if (!filteredInput.isEmpty()) {
                    // A batch made from a selected container keeps its own name; any other batch
                    // is renamed after its first remaining object, because the original first
                    // object may have been filtered out.
                    boolean fromFolder = orgBatch.getBasedOnSelectedContainer() != null;
                    String batchName = fromFolder ? orgBatch.getName() : filteredInput.get(0).getName();
                    PersistenceStructureBatchSet.PersistenceStructureBatch filteredBatch
                            = filteredBatchSet.createAndAddBatch(batchName);
                    filteredInput.forEach(filteredBatch::addToBatch);
                    // Container information is copied from the original batch so the filtered
                    // batch points to the same locations.
                    filteredBatch.setBasedOnSelectedContainer(orgBatch.getBasedOnSelectedContainer());
                    filteredBatch.setPersistenceContainer(orgBatch.getPersistenceContainer());                    
                }
            }
            batchSet = filteredBatchSet;
        }

        return batchSet;
    }

    /**
     * Snapshots the selection, then either returns the cached result or computes a new one through
     * a FutureTask. The FutureTask lets the same work go to the busy dialog on the event dispatch
     * thread or run inline elsewhere, and get() returns its result or its failure.
     */
    private MetadataAssociatedObjects getMetadataAssociatedObjects(MetadataAssociatedObjectsCallback callback) throws PersistenceException, MetadataAssociatedObjectsCancelledException {
        final ClcObject[] selectedObjects = getSelectedObjects();
        Pair<ClcObject[], MetadataAssociatedObjects> cacheValue = this.cachedMetadataAssociatedObjects;
        // Arrays.equals compares element by element, so the same objects in a different order
        // count as a new selection and force a recompute.
        if (cacheValue == null || !Arrays.equals(selectedObjects, cacheValue.left())) {
            FutureTask<MetadataAssociatedObjects> determineAssociatedObjectsTask
                    = new FutureTask<>(() -> determineMetadataAssociatedObjects(selectedObjects, callback));
            if (SwingUtilities.isEventDispatchThread()) {
                Window window = this.manager.getCurrentMainFrame();
                BusyDialog.showBusyMessageIfNecessary("Collecting input from metadata",
                        window, determineAssociatedObjectsTask);
            } else {
                determineAssociatedObjectsTask.run();
            }

            MetadataAssociatedObjects associatedObjects;
            try {
                associatedObjects = determineAssociatedObjectsTask.get();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            } catch (ExecutionException e) {
                // Unwraps the task's failure so callers see the declared checked exceptions
                // directly; any other checked cause becomes an IllegalStateException.
                Throwable exception = e.getCause();
                if (exception instanceof PersistenceException) {
                    throw (PersistenceException) exception;
                } else if (exception instanceof MetadataAssociatedObjectsCancelledException) {
                    throw (MetadataAssociatedObjectsCancelledException) exception;
                } else if (exception instanceof RuntimeException) {
                    throw (RuntimeException) exception;
                } else if (exception instanceof Error) {
                    throw (Error) exception;
                } else {
                    throw new IllegalStateException(exception);
                }
            }
            // Keyed on the snapshot taken before the task ran, so the key matches what was
            // actually computed.
            cachedMetadataAssociatedObjects = Pair.of(selectedObjects, associatedObjects);
            return associatedObjects;
        } else {
            // On a cache hit the callback argument is not used.
            return cacheValue.right();
        }
    }

    private MetadataAssociatedObjects determineMetadataAssociatedObjects(ClcObject[] selectedObjects,
            MetadataAssociatedObjectsCallback callback) throws PersistenceException, MetadataAssociatedObjectsCancelledException {
        // Resolution goes to the settings' metadata facade, constrained by the step's restrictor.
        MetadataInputFacade metadataInputFacade = this.settings.getMetadataInputFacade();
        final List<ClcObject> objectsList = Arrays.asList(selectedObjects);
        MultiSelectRestrictor restrictor = settings.getRestrictor();
        return metadataInputFacade.findObjectsFromMetadata(objectsList, restrictor, callback);
    }

    private PersistenceStructureBatchSet getUnfilteredBatchSet(BatchSetCallback callback) throws PersistenceException, BatchSetCancelledException {
        // Precondition: batch creation is only valid in batch mode.
        if (!isInBatchMode()) {
            throw new IllegalStateException("Not in batch mode");
        }

        final ClcObject[] selectedObjects = getSelectedObjects();
        Window window = this.manager.getCurrentMainFrame();
        Pair<ClcObject[], PersistenceStructureBatchSet> cacheValue = this.cachedBatches;
        // Same caching rule as the metadata cache: the batch set is rebuilt only when the
        // selection differs from its snapshot.
        if (cacheValue == null || !Arrays.equals(selectedObjects, cacheValue.left())) {
            FutureTask<PersistenceStructureBatchSet> createBatchSetTask
                    = new FutureTask<>(() -> createBatchSet(selectedObjects, callback));
            if (SwingUtilities.isEventDispatchThread()) {
                BusyDialog.showBusyMessageIfNecessary("Collecting batches for input", window, createBatchSetTask);
            } else {
                createBatchSetTask.run();
            }

            PersistenceStructureBatchSet batchSet;
            try {
                batchSet = createBatchSetTask.get();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            } catch (ExecutionException e) {
                // The cause is unwrapped as in getMetadataAssociatedObjects, with
                // BatchSetCancelledException passed through.
                Throwable exception = e.getCause();
                if (exception instanceof PersistenceException) {
                    throw (PersistenceException) exception;
                } else if (exception instanceof BatchSetCancelledException) {
                    throw (BatchSetCancelledException) exception;
                } else if (exception instanceof RuntimeException) {
                    throw (RuntimeException) exception;
                } else if (exception instanceof Error) {
                    throw (Error) exception;
                } else {
                    throw new IllegalStateException(exception);
                }
            }
            cachedBatches = Pair.of(selectedObjects, batchSet);
            return batchSet;
        } else {
            return cacheValue.right();
        }        
    }


    private PersistenceStructureBatchSet createBatchSet(ClcObject[] selectedObjects,
            BatchSetCallback callback) throws PersistenceException, BatchSetCancelledException {
        MultiSelectRestrictor restrictor = this.settings.getRestrictor();
        final List<ClcObject> objectsList = Arrays.asList(selectedObjects);
        // Metadata-based batches are built only in batch mode with a metadata selection; otherwise
        // BatchSetCreator groups the plain objects under the restrictor.
        if (isInBatchMode() && isFindInputFromMetadataTable(selectedObjects, restrictor)) {
            return createBatchSetFromMetadata(callback);
        } else {
            return BatchSetCreator.createBatchSet(objectsList, restrictor, callback);
        }
    }

    private PersistenceStructureBatchSet createBatchSetFromMetadata(BatchSetCallback callback)
            throws PersistenceException, BatchSetCancelledException {

        // The source goes back through getMetadataAssociatedObjects, so batch creation shares the
        // metadata cache and takes whatever callback the creator passes in.
        MetadataAssociatedObjectsBatchSetCreator.MetadataAssociatedObjectsSource source = (cb) -> getMetadataAssociatedObjects(cb);
        return MetadataAssociatedObjectsBatchSetCreator
                .createPersistenceStructureBatchSet(source, callback);
    }

    protected boolean isFindInputFromMetadataTable() {
        // Outside batch mode, metadata input is considered only when the settings allow it.
        if (!isInBatchMode() && !this.settings.isCanSelectMetadataWhenNotInBatchOrIterate()) {
            return false;
        }

        ClcObject[] selectedObjects = getSelectedObjects();
        MultiSelectRestrictor restrictor = settings.getRestrictor();
        return isFindInputFromMetadataTable(selectedObjects, restrictor);
    }

    private boolean isFindInputFromMetadataTable(ClcObject[] selectedObjects,
            MultiSelectRestrictor restrictor) {
        MetadataInputFacade metadataInputFacade = settings.getMetadataInputFacade();
        // Without a metadata facade a selection never counts as metadata input.
        if (metadataInputFacade == null) {
            return false;
        }
        return metadataInputFacade.isMetadataSelection(restrictor, selectedObjects);
    }

    /**
     * Hook returning null, meaning no batch filtering; subclasses override it to drop objects from
     * batches.
     */
    protected Predicate<ClcObject> getBatchClcObjectIncludePredicate() {
        return null;
    }

    /**
     * Hook returning null, meaning every object in a metadata row is kept.
     */
    protected Predicate<ClcObject> getMetadataAssociatedClcObjectIncludePredicate() {
        return null;
    }

    public static void showErrorGettingFromMetadataToObjects(JComponent component, Throwable t) {
        ClcMessages.showEndUserError(component, "Error getting objects",
                "Failed to get objects for selected metadata table", t, null);
    }

    /**
     * A thin view whose UI is the shared panel. Its commit resolves metadata before the wizard
     * moves forward, which fills the cache and turns persistence failures into a user-facing
     * error.
     */
    private class MultiSelectStepView extends ClcWizardStepView {

        public MultiSelectStepView(ClcWizardStepModel model) {
            super(model);
        }

        @Override
        public JComponent getUI() {
            return MultiSelectStep.this.multiSelectPanel;
        }

        @Override
        public void updateUI() {
        }

        @Override
        public boolean commit() {
            ClcWizardModel wizardModel = MultiSelectStep.this.getModel();
            // Metadata is resolved only when moving forward; going back never blocks.
            if (wizardModel.isMovingForwards() && isFindInputFromMetadataTable()) {
                try {
                    getMetadataAssociatedObjects(NullMetadataAssociatedObjectsCallback.NULL_INSTANCE);
                } catch (MetadataAssociatedObjectsCancelledException e) {
                    throw new UnexpectedMetadataAssociatedObjectsCancelledException(e);
                } catch (PersistenceException e) {
                    // The failure is shown to the user, and returning false keeps the wizard on
                    // this step.
                    showErrorGettingFromMetadataToObjects(multiSelectPanel, e);
                    return false;
                }
            }
            return true;
        }
    }

    private class FireModelChangeMultiSelectPanel extends MultiSelectPanel {

        private static final long serialVersionUID = 8710466692716298796L;

        public FireModelChangeMultiSelectPanel(WorkbenchManager manager, MultiSelectSettings settings) {
            super(manager, settings);
        }

        @Override
        protected void selectionChanged() {
            super.selectionChanged();
            // Fired after the panel's own handling, so listeners see the updated selection.
            MultiSelectStep.this.fireModelChanged();
        }
    }

}
