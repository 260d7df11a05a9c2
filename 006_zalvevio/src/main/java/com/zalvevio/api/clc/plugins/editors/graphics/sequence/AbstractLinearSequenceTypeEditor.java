/*
 * Keeps a linear sequence view in step with its models by turning change notifications into one of
 * two update paths: recreateBlocksAndUpdateEditor rebuilds every block, and
 * revalidateBlocksAndUpdateEditor only refreshes block data. editorLoaded registers listeners on
 * the layout, text layout, feature show and feature layout side panel models, the sequence info
 * model and the edited object, and cleanupInner removes the object listener. Both update paths do
 * nothing inside a model update block. Otherwise they cancel most mouse activity, suspend scroll
 * pane drawing around the block work and the revalidation, and save and restore the view position
 * when the editor is ready for interaction.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence;

import com.zalvevio.api.base.algorithm.Edt;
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

public abstract class AbstractLinearSequenceTypeEditor<S extends LinearSequenceTypeEditorModel>
        extends AbstractSequenceTypeEditor<S>
        implements LinearSequenceTypeCanvasRendererContext {

    /**
     * complementOf yields every MouseActivity constant except SELECTION and DRAGGING, so an
     * ongoing selection or drag survives a rebuild while every other activity is cancelled.
     */
    private static final Set<DrawingContext.MouseActivity> MOUSE_ACTIVITIES_TO_CANCEL_WHEN_RECREATING_VIEW = EnumSet.complementOf(EnumSet.of(DrawingContext.MouseActivity.SELECTION, DrawingContext.MouseActivity.DRAGGING));

    @Override
    public void editorLoaded() {
        super.editorLoaded();
        // Layout and text layout changes need a full block rebuild, whereas feature show and
        // feature layout changes below only repopulate existing blocks.
        editorModel.getLayoutModel().addSidePanelListener(recreateBlocksSidePanelListener, true);
        editorModel.getSequenceInfoModel().addListener(sequenceInfoListener);
        editorModel.getTextLayoutModel().addSidePanelListener(recreateBlocksSidePanelListener, true);
        editorModel.getFeatureShowModel().addSidePanelListener(revalidateBlocksSidePanelListener, true);
        editorModel.getFeatureLayoutModel().addSidePanelListener(revalidateBlocksSidePanelListener, true);
        getObject().addListener(objectListener);
    }

    @Override
    protected void cleanupInner() {
        if (getObject() != null) {
            getObject().removeListener(objectListener);
        }
        super.cleanupInner();
    }

    private final SidePanelListener recreateBlocksSidePanelListener = new SidePanelListener() {

        @Override
        public void modelChanged(SidePanelModel model, SidePanelEvent event) {
            if (!isValid()) {
                return;
            }
            // Events marked as having no visual effect are ignored so that they do not trigger a
            // costly rebuild.
            if (event instanceof SidePanelNoVisualChangeEvent) {
                return;
            }
            recreateBlocksAndUpdateEditor();
        }
    };

    private final SidePanelListener revalidateBlocksSidePanelListener = new SidePanelListener() {

        @Override
        public void modelChanged(SidePanelModel model, SidePanelEvent event) {
            if (event instanceof SidePanelNoVisualChangeEvent) {
                return;
            }
            revalidateBlocksAndUpdateEditor();
        }
    };

    private final SequenceInfoListener sequenceInfoListener = new SequenceInfoAdapter() {

        @Override
        public void graphChanged(boolean userStateInvolved) {
            if (!isValid()) {
                return;
            }
            recreateBlocksAndUpdateEditor();
            // A graph change touches user state only when the flag says so, while showGraphChanged
            // below always reports a user state change.
            if (userStateInvolved) {
                userStateChanged();
            }
        }

        @Override
        public void showGraphChanged(int index, boolean show) {
            if (!isValid()) {
                return;
            }
            recreateBlocksAndUpdateEditor();
            userStateChanged();
        }
    };

    private final ObjectListener objectListener = new ObjectListener() {

        @Override
        public void eventOccurred(final ObjectEvent e) {
            if (e instanceof FieldChangedEvent) {
                // The rebuild is deferred through Edt.execute, so validity is checked only when
                // the runnable executes, because the editor may have become invalid in the
                // meantime.
                Edt.execute(new Runnable() {

                    @Override
                    public void run() {
                        if (!isValid()) {
                            return;
                        }
                        recreateBlocksAndUpdateEditor();
                    }
                });
            }
        }
    };

    @Override
    public void revalidateNoCallBack() {
        // This is a lighter path that revalidates without recreating or repopulating blocks and
        // then resets the locked bounds.
        revalidateSimple();
        setLockedBoundsToDefaultPosition();
    }

    @Override
    public final void horizontalScalingChanged() {
        recreateBlocksAndUpdateEditor();
    }

    /**
     * Updates the view after changes to the editor model.
     *
     * <p>
     * This method recreates the blocks of the editor and revalidates it,
     * keeping the view position when the editor is ready for interaction. A
     * runtime failure is shown as an error view.
     * </p>
     */
    @Override
    public void revalidate() {
        // Any RuntimeException from block recreation or from either revalidation replaces the view
        // with an error view instead of propagating, and the saved view position is then not
        // restored.
        try {
            if (isReadyForInteraction()) {
                saveViewPosition();
            }
            super.revalidate();
            recreateBlocks();
            super.revalidate();
            if (isReadyForInteraction()) {
                restoreViewPosition();
            }
        } catch (RuntimeException e) {
            setErrorView(e);
        }
    }

    /**
     * Calls the superclass revalidation without recreating the blocks.
     */
    private final void revalidateInternal() {
        // This exists because revalidate is overridden to recreate blocks, so the update methods
        // call this instead to avoid rebuilding the blocks a second time.
        super.revalidate();
    }

    /**
     * Actually recreate the blocks, all of them. Call this if major change has
     * occurred that implies that recreation of ALL blocks is needed
     */
    protected abstract void recreateBlocks();

    /**
     * Refresh data in the blocks, regardless of whether those are up-to-date or
     * not
     */
    protected abstract void repopulateBlocks();

    @Override
    protected abstract void saveViewPosition();

    @Override
    protected abstract void restoreViewPosition();

    @Override
    public void updateFeatureTypes() {
        super.updateFeatureTypes();
        revalidateBlocksAndUpdateEditor();
    }

    @Override
    protected final void modelUpdateBlockEnded() {
        // Both update methods return early while a block is open, so one full rebuild when it ends
        // catches up on every change suppressed meanwhile.
        super.modelUpdateBlockEnded();
        recreateBlocksAndUpdateEditor();
    }

    @Override
    public final void recreateBlocksAndUpdateEditor() {
        // Calls made during a model update block are dropped, not queued, and
        // modelUpdateBlockEnded performs the deferred rebuild.
        if (isInModelUpdateBlock()) {
            return;
        }
        if (isReadyForInteraction()) {
            saveViewPosition();
        }
        // Mouse activities are cancelled before the blocks change so that no hover or other
        // non-selection activity keeps referring to blocks that are about to be replaced.
        cancelActivities(MOUSE_ACTIVITIES_TO_CANCEL_WHEN_RECREATING_VIEW);
        getScrollPane().startSuspendDrawing();
        recreateBlocks();
        revalidateInternal();
        getScrollPane().endSuspendDrawing();
        if (isReadyForInteraction()) {
            restoreViewPosition();
        }
    }

    @Override
    public final void revalidateBlocksAndUpdateEditor() {
        if (isInModelUpdateBlock()) {
            return;
        }
        // Unlike the recreate path, activities are cancelled before the view position is saved
        // here.
        cancelActivities(MOUSE_ACTIVITIES_TO_CANCEL_WHEN_RECREATING_VIEW);
        if (isReadyForInteraction()) {
            saveViewPosition();
        }
        getScrollPane().startSuspendDrawing();
        repopulateBlocks();
        revalidateInternal();
        getScrollPane().endSuspendDrawing();
        if (isReadyForInteraction()) {
            restoreViewPosition();
        }
    }
}
