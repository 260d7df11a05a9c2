/*
 * Keeps a block-based sequence view in step with its models. Changes to the layout, text and
 * sequence-info models, and field changes on the edited object, rebuild the blocks; changes to the
 * feature show and feature layout models only repopulate them. Both update paths do nothing inside
 * a model update block, cancel mouse activities other than selection and dragging, save the view
 * position, suspend drawing while blocks change and the view is revalidated, then restore the
 * position. Listeners are attached in editorLoaded and the object listener is detached in
 * cleanupInner. Subclasses provide block creation, repopulation and view position saving.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence;

import com.zalvevio.api.base.algorithm.Edt;
import com.zalvevio.api.clc.editors.graphics.sequence.sidepanel.NameMode;
import com.zalvevio.api.clc.graphics.DrawingContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SequenceInfoAdapter;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SequenceInfoListener;
import com.zalvevio.api.free.datatypes.framework.listener.FieldChangedEvent;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectListener;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelListener;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelEvent;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelNoVisualChangeEvent;

import java.util.EnumSet;
import java.util.Set;

/**
 * Sequence type editor whose view is built from blocks that are recreated when the view changes.
 */
public abstract class AbstractLinearSequenceTypeEditor extends AbstractSequenceTypeEditor {

    /**
     * Mouse activities to cancel when redrawing the view.
     */
    private static final Set<DrawingContext.MouseActivity> MOUSE_ACTIVITIES_TO_CANCEL_WHEN_RECREATING_VIEW = EnumSet.complementOf(EnumSet.of(DrawingContext.MouseActivity.SELECTION, DrawingContext.MouseActivity.DRAGGING));

    /**
     * Ignores events once the editor is invalid and events marked as causing no visual change.
     */
    private final SidePanelListener recreateBlocksSidePanelListener = new SidePanelListener() {

        @Override
        public void modelChanged(SidePanelModel source, SidePanelEvent event) {
            if(!isValid()) {
                return;
            }
            if(event instanceof SidePanelNoVisualChangeEvent) {
                return;
            }
            recreateBlocksAndUpdateEditor();
        }
    };


    /**
     * Filters out only no-visual-change events; unlike the rebuild listener it does not check
     * isValid.
     */
    private final SidePanelListener revalidateBlocksSidePanelListener = new SidePanelListener() {

        @Override
        public void modelChanged(SidePanelModel source, SidePanelEvent event) {
            if(event instanceof SidePanelNoVisualChangeEvent) {
                return;
            }
            revalidateBlocksAndUpdateEditor();
        }
    };

    /**
     * Any graph change rebuilds the blocks, but user state is reported only when the scale
     * changed; showing or hiding a graph always reports it.
     */
    private final SequenceInfoListener sequenceInfoListener = new SequenceInfoAdapter() {
        @Override
        public void graphChanged(boolean scaleChanged) {
            if (!isValid()) {
                return;
            }
            recreateBlocksAndUpdateEditor();
            if (scaleChanged) {
                userStateChanged();
            }
        }

        @Override
        public void showGraphChanged(int dummy, boolean show) {
            if (!isValid()) {
                return;
            }
            recreateBlocksAndUpdateEditor();
            userStateChanged();
        }
    };

    private final ObjectListener objectListener = new ObjectListener() {
        public void eventOccurred(ObjectEvent event) {
            // Only field changes react. The rebuild is posted to the event dispatch thread, and
            // validity is checked when the runnable runs, not when it is posted.
            if (event instanceof FieldChangedEvent) {
                // Recreate the blocks via the event dispatch thread.
                Edt.execute(new Runnable() {
                    public void run() {
                        if (isValid()) {                            
                            recreateBlocksAndUpdateEditor();
                        }
                    }
                });
            }
        }
    };

    @Override
    public void editorLoaded() {
        super.editorLoaded();
        // The layout and text models share the rebuild listener, while both feature models use the
        // repopulate listener.
        getLayoutModel().addSidePanelListener(recreateBlocksSidePanelListener, true);
        getSequenceInfoModel().addListener(sequenceInfoListener);
        getTextLayoutModel().addSidePanelListener(recreateBlocksSidePanelListener, true);
        getFeatureShowModel().addSidePanelListener(revalidateBlocksSidePanelListener, true);
        getFeatureLayoutModel().addSidePanelListener(revalidateBlocksSidePanelListener, true);
                
        getObject().addListener(objectListener);
    }

    @Override
    protected void cleanupInner() {
        try {
            super.cleanupInner();
            // The object can be null at cleanup, so removal is guarded.
            if (getObject() != null) {
                getObject().removeListener(objectListener);
            }
        } catch (RuntimeException e) {
            throw e;
        }
    }

    @Override
    public Set<NameMode> getSupportedNameModes() {
        return EnumSet.of(NameMode.NONE, NameMode.FLAG, NameMode.STACKED);
    }

    /**
     * Performs a revalidate without calling back to the model.
     * <p>
     * This method is intended to be called when the model already knows about a
     * change to the view before doing a revalidate. This way the model won't
     * receive a redundant call.
     */
    public void revalidateNoCallBack() {
        revalidateSimple();
        setLockedBoundsToDefaultPosition();
    }

    /**
     * A change in horizontal scaling needs new blocks, not just repopulated ones.
     */
    public final void horizontalScalingChanged() {
        recreateBlocksAndUpdateEditor();
    }

    @Override
    public void revalidate() {
        try {
            // The view position is saved and restored only when the editor is ready for
            // interaction.
            if (isReadyForInteraction()) {
                saveViewPosition();
            }
            try {
                // The base revalidate runs both before and after the blocks are recreated. Any
                // runtime failure in this sequence ends in setErrorView instead of propagating to
                // the caller.
                super.revalidate();
                recreateBlocks();
                super.revalidate();
                if (isReadyForInteraction()) {
                    restoreViewPosition();
                }
            } catch (RuntimeException e) {
                throw e;
            }
        } catch (RuntimeException e) {
            setErrorView(e);
        }
    }

    /**
     * Calls the base revalidate directly, skipping this class's override, so the update paths do
     * not recreate blocks a second time or save and restore the position twice.
     */
    private final void revalidateInternal() {
        super.revalidate();
    }

    /**
     * recreateBlocks builds new blocks; repopulateBlocks refills the existing ones from the
     * current editor content.
     */
    protected abstract void recreateBlocks();

    protected abstract void repopulateBlocks();

    @Override
    protected abstract void saveViewPosition();

    @Override
    protected abstract void restoreViewPosition();

    @Override
    public void updateFeatureTypes() {
        super.updateFeatureTypes();
        // New feature types only change block contents, so repopulation is enough.
        revalidateBlocksAndUpdateEditor();
    }

    @Override
    protected final void modelUpdateBlockEnded() {
        super.modelUpdateBlockEnded();
        // Rebuilds that were skipped while the update block was active are done once here.
        recreateBlocksAndUpdateEditor();
    }

    /**
     * Recreates all blocks in the view and updates the editor.
     */
    public final void recreateBlocksAndUpdateEditor() {
        // Do not redraw, if model update block is in action:
        try {
            // Inside a model update block the rebuild is skipped; modelUpdateBlockEnded performs
            // it when the block ends.
            if (isInModelUpdateBlock()) {
                return;
            }
        } catch (RuntimeException e) {
            throw e;
        }

        // Store current view:
        try {
            if (isReadyForInteraction()) {
                saveViewPosition();
            }
        } catch (RuntimeException e) {
            throw e;
        }

        // Redraw editor:
        try {
            // Every mouse activity except selection and dragging is cancelled, so a selection or
            // drag in progress survives the rebuild.
            cancelActivities(MOUSE_ACTIVITIES_TO_CANCEL_WHEN_RECREATING_VIEW);
            // Drawing stays suspended while blocks are rebuilt and the view revalidated, so the
            // half-built view is not painted.
            getScrollPane().startSuspendDrawing();
            recreateBlocks();
            revalidateInternal();
            getScrollPane().endSuspendDrawing();
            if (isReadyForInteraction()) {
                // Position is restored only after drawing resumes and only when the editor is
                // ready for interaction.
                restoreViewPosition();
            }
        } catch (RuntimeException e) {
            throw e;
        }

    }

    /**
     * Repopulates all blocks in the view, based on the current editor content, and updates the editor.
     * <p>
     * Use {@link #recreateBlocksAndUpdateEditor() } if the blocks themselves have to be recreated.
     */
    public final void revalidateBlocksAndUpdateEditor() {
        // Do not redraw, if model update block is in action:
        try {
            if (isInModelUpdateBlock()) {
                return;
            }
        } catch (RuntimeException e) {
            throw e;
        }

        // Cancel mouse activities and store current view:
        try {
            // Here mouse activities are cancelled before the position is saved, the reverse of the
            // rebuild path.
            cancelActivities(MOUSE_ACTIVITIES_TO_CANCEL_WHEN_RECREATING_VIEW);
            if (isReadyForInteraction()) {
                saveViewPosition();
            }
        } catch (RuntimeException e) {
            throw e;
        }

        // Redraw editor:
        try {
            getScrollPane().startSuspendDrawing();
            repopulateBlocks();
            revalidateInternal();
            getScrollPane().endSuspendDrawing();
            if (isReadyForInteraction()) {
                restoreViewPosition();
            }
        } catch (RuntimeException e) {
            throw e;
        }

    }
}
