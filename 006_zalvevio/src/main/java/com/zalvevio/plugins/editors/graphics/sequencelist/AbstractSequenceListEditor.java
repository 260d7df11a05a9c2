/*
 * Base editor for a sequence list that refuses to open on an empty list and ties selection,
 * search, deletion, clipboard, zoom and marking to the list's active sequence. Initialization
 * creates the marks holder, a transfer handler, a delete action and one listener on the list. That
 * listener keeps marks aligned when the list is reordered, reports changes in whether a selection
 * exists, and points the delete action at the active sequence after each list event.
 * getSequenceList yields null while no editor model exists, so several methods check it first.
 * Subclasses provide zoomToAndCenterOnSelection.
 */
package com.zalvevio.plugins.editors.graphics.sequencelist;

import com.zalvevio.algorithms.search.SimpleSequenceListSearcher;
import com.zalvevio.api.base.math.permutation.Permutation;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.algorithms.search.SequenceListSearcher;
import com.zalvevio.api.clc.graphics.framework.ClcCanvas;
import com.zalvevio.api.clc.gui.framework.ParameterPanel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AbstractLinearSequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AbstractLocalSearchListener;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.MultiSequenceEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.MultiSequenceMarkedHolder;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceListEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceListEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SequenceLayoutModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SequenceLayoutView;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.AbstractSequenceSelectionTransferHandler;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceSelectionChangedEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListPermutedEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.SequenceSelection;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectListener;
import com.zalvevio.api.free.editors.framework.ZoomType;
import com.zalvevio.api.free.framework.workspace.Workspace;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.plugins.editors.graphics.newsequence.actions.DeleteSequenceSelectionAction;
import com.zalvevio.plugins.editors.graphics.sequencelist.actions.SequenceListSelectionActionGroup;

import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.TransferHandler;

public abstract class AbstractSequenceListEditor<S extends SequenceListEditorModel>
        extends AbstractLinearSequenceTypeEditor<S>
        implements SequenceListEditor, MultiSequenceEditor {

    private DeleteSequenceSelectionAction deleteAction;
    private TransferHandler transferHandler;
    /**
     * Kept so cleanupInner can unregister the same instance that initialization added.
     */
    private ObjectListener sequenceListListener;
    /**
     * Holds marks by sequence index; it is created during initialization, so the marking methods
     * below need init to have run.
     */
    private MultiSequenceMarkedHolder markedHolder;

    @Override
    protected boolean validateInit(WorkbenchManager manager, ClcObject[] models) {
        if (!super.validateInit(manager, models)) {
            return false;
        }
        // Runs only if super accepted the models; models[0] is cast to SequenceList, and an empty
        // list shows an error view instead of the editor.
        if (((SequenceList) models[0]).size() == 0) {
            setErrorView("The sequence list is empty and cannot be shown. Please close this view.");
            return false;
        }
        return true;
    }

    @Override
    protected void initGraphicsEditorInstance(WorkbenchManager manager, ClcObject[] models, Workspace editorWorkspace) {
        super.initGraphicsEditorInstance(manager, models, editorWorkspace);
        markedHolder = new SequenceListMarkedHolder();
        // Transfers act on the active sequence read at the time of each transfer, not at creation.
        transferHandler = new AbstractSequenceSelectionTransferHandler(this) {
            private static final long serialVersionUID = -7485771349317069558L;

            @Override
            protected Sequence getSelectedSequence() {
                return getSequenceList().getActiveSequence();
            }
        };
        deleteAction = new DeleteSequenceSelectionAction();
        deleteAction.initNoRegistering(manager);
        // The context starts with a null sequence; the list listener replaces it after every list
        // event.
        deleteAction.setContext(this, null, null);
        sequenceListListener = new ObjectListener() {
            // Captured when the listener is created, after super initialization, so the first
            // comparison is against the state at registration.
            boolean previousHasSelection = hasSelection();

            public void eventOccurred(ObjectEvent event) {
                // Events that arrive after the editor is no longer valid are ignored.
                if (!isValid()) return;
                if (event instanceof SequenceListPermutedEvent) {
                    SequenceListPermutedEvent permutedEvent = (SequenceListPermutedEvent) event;
                    Permutation permutation = permutedEvent.getPermutation();
                    // Reordering the list permutes the marks as well, so each mark stays with its
                    // sequence and not with its old index.
                    markedHolder.permute(permutation);
                }
                if (event instanceof SequenceSelectionChangedEvent) {
                    SequenceSelectionChangedEvent changedEvent = (SequenceSelectionChangedEvent) event;
                    boolean hasSelection = hasSelection();
                    // canZoomNowChanged fires only when selection presence flips: extending an
                    // existing selection does not fire it, but clearing the last one does.
                    if (hasSelection != previousHasSelection) {
                        previousHasSelection = hasSelection;
                        canZoomNowChanged();
                    }
                    Sequence sequence = changedEvent.getSequence();
                    setSelectionMessage(sequence);
                }
                // Runs for every list event, not only selection changes, so the delete action
                // always targets the current active sequence, or null when there is none.
                deleteAction.setContext(AbstractSequenceListEditor.this, getSequenceList().getActiveSequence(), null);
                updateClipBoardActions();
            }
        };
        getSequenceList().addListener(sequenceListListener);
        getCanvas().setDistanceMode(ClcCanvas.DISTANCE_HORIZONTAL);
    }

    @Override
    protected final AbstractLocalSearchListener createSearchListener() {
        // A fresh searcher is bound to this editor's list each time a search listener is created.
        SequenceListSearcher searcher = new SimpleSequenceListSearcher();
        searcher.setSequenceList(getSequenceList());
        return new LocalSequenceListSearchListener(this, searcher, editorModel.getSearchModel());
    }

    @Override
    protected void cleanupInner() {
        super.cleanupInner();
        // Guards the case where no editor model is set and getSequenceList returns null.
        if (getSequenceList() != null) {
            getSequenceList().removeListener(sequenceListListener);
        }
    }

    public String getSideTitle() {
        return "Sequence List";
    }

    @Override
    public void dispatchKeyEvent(KeyEvent event) {
        SequenceList sequenceList = getSequenceList();
        if (event.getID() == KeyEvent.KEY_PRESSED) {
            // Ctrl or Command plus A selects the whole active sequence, from 0 to 500 for a length
            // of 500; this test comes first, so it wins over the Shift branch.
            if (event.getKeyCode() == KeyEvent.VK_A && Platform.isControlOrCommandDown(event) && sequenceList.getActiveSequence() != null) {
                sequenceList.getActiveSequence().getSelection().setRegion(new Region(0, sequenceList.getActiveSequence().getLength()));
            } else if (event.isShiftDown() && sequenceList.getActiveSequence() != null) {
                // Shift with Right or Left moves the last selection interval by one position;
                // other Shift keys change nothing here.
                if (event.getKeyCode() == KeyEvent.VK_RIGHT) {
                    sequenceList.getActiveSequence().getSelection().moveLastInterval(1);
                } else if (event.getKeyCode() == KeyEvent.VK_LEFT) {
                    sequenceList.getActiveSequence().getSelection().moveLastInterval(-1);
                }
            }
        }
        // Every event, whether handled above or not, is still passed to super.
        super.dispatchKeyEvent(event);
    }

    public final SequenceList getSequenceList() {
        if (getEditorModel() == null) {
            return null;
        }
        return getEditorModel().getSequenceList();
    }

    public boolean canEdit(Class<?>[] types) {
        // Accepts exactly one type that is SequenceList or a subtype; null, empty and multi-type
        // arrays are refused.
        return (types != null && types.length == 1 && SequenceList.class.isAssignableFrom(types[0]));
    }

    @Override
    protected final TransferHandler getTransferHandler() {
        return transferHandler;
    }

    @Override
    public final boolean hasSelection() {
        // False when there is no list, no active sequence or an empty selection on that sequence.
        if (getSequenceList() == null) {
            return false;
        }
        Sequence activeSequence = getSequenceList().getActiveSequence();
        return activeSequence != null && !activeSequence.getSelection().isEmpty();
    }

    @Override
    protected final Action getDeleteAction() {
        return deleteAction;
    }

    @Override
    protected ActionGroup getCanvasActionGroup() {
        return getManager().getActionManager().findActionGroup("SequenceListCanvasActionGroup");
    }

    @Override
    protected ActionGroup getNameActionGroup() {
        return getManager().getActionManager().findActionGroup("SequenceListNameActionGroup");
    }

    @Override
    protected ActionGroup getFeatureActionGroup() {
        return getManager().getActionManager().findActionGroup("SequenceListFeatureActionGroup");
    }

    @Override
    protected ActionGroup getSelectionActionGroup() {
        return getManager().getActionManager().findActionGroup(SequenceListSelectionActionGroup.ID);
    }

    @Override
    public final SequenceLayoutView createSequenceLayoutView() {
        // Adds the controls in a fixed order: spacing, the double-strand box only for
        // double-strandable models, ticks, names, and the marks box only for markable models.
        return new SequenceLayoutView(editorModel.getLayoutModel(), false) {
            private static final long serialVersionUID = -4356580323716530367L;

            protected void setPanel() {
                panel = new ParameterPanel();
                addSpacingMode(panel);
                if (((SequenceLayoutModel) getModel()).isDoubleStrandable()) {
                    addDoubleStrandedBox(panel);
                }
                addTicksWidgets(panel);
                addNamesWidgets(panel);
                if (((SequenceLayoutModel) getModel()).isMarkable()) {
                    addShowMarksBox(panel);
                }
            }
        };
    }

    @Override
    protected final void objectHighlighted(Object source, Object highlightedObject) {
        super.objectHighlighted(source, highlightedObject);
        // A highlighted selection is reported with the same message as a selection change.
        if (highlightedObject instanceof SequenceSelection) {
            setSelectionMessage(((SequenceSelection) highlightedObject).getSequence());
        }
    }

    @Override
    public void doZoom(ZoomType type) {
        if (type == ZoomType.ZOOM_SELECTION) {
            // Selection zoom acts only when the active sequence's selection has a region; other
            // zoom types go to super.
            Region region = getSequenceList().getActiveSequence().getSelection().getRegion();
            if (region != null) {
                zoomToAndCenterOnSelection();
            }
        } else {
            super.doZoom(type);
        }
    }

    protected abstract void zoomToAndCenterOnSelection();

    @Override
    public boolean canZoomNow(ZoomType type) {
        // Selection zoom is always offered by canZoom but is possible only while hasSelection
        // holds; the list listener signals when that changes.
        if (type == ZoomType.ZOOM_SELECTION) {
            return hasSelection();
        }
        return super.canZoomNow(type);
    }

    @Override
    public boolean canZoom(ZoomType type) {
        if (type == ZoomType.ZOOM_SELECTION) {
            return true;
        }
        return super.canZoom(type);
    }

    @Override
    protected State getStateInner() {
        // Adds nothing to the state built by super.
        State state = super.getStateInner();
        return state;
    }

    @Override
    public boolean isMarked(int index) {
        return markedHolder.isMarked(index);
    }

    @Override
    public void setMarked(int index, boolean marked) {
        // Each change to the marks is followed by a repaint so the canvas shows it at once.
        markedHolder.setMarked(index, marked);
        repaint();
    }

    @Override
    public void setMarkedAll(boolean marked) {
        markedHolder.setMarkedAll(marked);
        repaint();
    }

    @Override
    public void invertMarks() {
        markedHolder.invertMarks();
        repaint();
    }

    private final void setSelectionMessage(Sequence sequence) {
        // Posts the sequence name and a description of its current selection region to the main
        // frame's information line.
        manager.getMainFrame().postInformation(
                getMessageForRegion(
                        "Sequence: " + sequence.getName() + ". Selection:",
                        sequence.getSelection().getRegion(),
                        true,
                        true));
    }

    private class SequenceListMarkedHolder extends MultiSequenceMarkedHolder {
        protected int getSequenceCount() {
            // Reads the list size on each call, so the holder sees the new count after sequences
            // are added or removed.
            return getSequenceList().size();
        }
    }

}
