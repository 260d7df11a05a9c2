/*
 * Provides the shared behaviour of a graphical sequence list editor. It validates and keeps the
 * list and wires up selection tracking, keyboard selection, search, zooming, the side panel layout
 * and the action groups. Subclasses provide the drawing and zoomToSelection. The list is read in
 * validateInit and used by everything after it. initGraphicsEditorInstance then builds the
 * transfer handler, the delete action and a list listener, and cleanupInner removes that listener
 * again. Most operations act on the list's active sequence and its selection.
 */
package com.zalvevio.plugins.editors.graphics.sequencelist;

import com.zalvevio.algorithms.search.SequenceListSearcherImpl;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.clc.algorithms.search.SequenceListSearcher;
import com.zalvevio.api.clc.graphics.framework.ClcCanvas;
import com.zalvevio.api.clc.gui.framework.ParameterPanel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AbstractLinearSequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AbstractLocalSearchListener;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceListEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SequenceLayoutModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SequenceLayoutView;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.AbstractSequenceSelectionTransferHandler;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceSelectionChangedEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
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
import java.util.Collection;

import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.TransferHandler;

/**
 * Abstract base class for sequence list graphical editors.
 * Defines all aspects of the sequence list editor except
 * the actual drawing of sequence elements on the canvas,
 * which is left to subclasses (cf. {@link FreeSequenceListEditor}).
 */

public abstract class AbstractSequenceListEditor extends AbstractLinearSequenceTypeEditor implements SequenceListEditor {
    public static final int UNOBFUSCATED = 0;

    /**
     * Set in validateInit from the first init object and null until then, which hasSelection and
     * cleanupInner check for.
     */
    private SequenceList sequenceList;
    private DeleteSequenceSelectionAction deleteSelectionAction;
    private TransferHandler transferHandler;
    /**
     * Registered on the list in initGraphicsEditorInstance and removed in cleanupInner.
     */
    private ObjectListener selectionListener;

    @Override
    protected boolean validateInit(WorkbenchManager manager, ClcObject[] initObjects) {
        if (!super.validateInit(manager, initObjects))
            return false;
        // The first init object must be a SequenceList or the cast fails. An empty list shows an
        // error view and rejects init instead of opening.
        sequenceList = (SequenceList) initObjects[0];
        if (sequenceList.size() == 0) {
            setErrorView("The sequence list is empty and cannot be shown. Please close this view.");
            return false;
        }
        return true;
    }

    @Override
    protected void initGraphicsEditorInstance(WorkbenchManager manager, ClcObject[] initObjects, Workspace workspace) {
        super.initGraphicsEditorInstance(manager, initObjects, workspace);

        // Copy and drag work on whichever sequence is active in the list when the transfer starts.
        transferHandler = new AbstractSequenceSelectionTransferHandler(this) {
            @Override
            protected Sequence getSelectedSequence() {
                return sequenceList.getActiveSequence();
            }

            private static final long serialVersionUID = -7485771349317069558L;
        };
        deleteSelectionAction = new DeleteSequenceSelectionAction();
        deleteSelectionAction.initAction(manager);
        deleteSelectionAction.setContext(this, null, null); // reset enabling state
        selectionListener = new ObjectListener() {
            // Holds the selection state seen at the last event, starting from the state when the
            // listener is created. Comparing against it means canZoomNowChanged fires only when
            // the selection goes from empty to non-empty or back.
            boolean hadSelection = hasSelection();

            @Override
            public void eventOccurred(ObjectEvent e) {
                if (!isValid())
                    return;
                if (e instanceof SequenceSelectionChangedEvent) {
                    boolean nowSelected = hasSelection();
                    if (nowSelected != hadSelection) {
                        hadSelection = nowSelected;
                        canZoomNowChanged();
                    }

                    // Each selection change also posts the changed sequence's name and its
                    // selected region as the status message.
                    Sequence seq = ((SequenceSelectionChangedEvent) e).getSequence();
                    showSelectionMessage(seq);
                }
                // Any list event, not only a selection change, refreshes the delete action's
                // context with the active sequence and updates the clipboard actions.
                deleteSelectionAction.setContext(AbstractSequenceListEditor.this, sequenceList.getActiveSequence(), null);
                updateClipBoardActions();
            }
        };
        sequenceList.addListener(selectionListener);

        getCanvas().setDistanceMode(ClcCanvas.DISTANCE_HORIZONTAL);
    }

    @Override
    protected final AbstractLocalSearchListener createSearchListener() {
        // Each call builds a new searcher bound to the current list, so it must run after
        // validateInit has set the list.
        SequenceListSearcher searcher = new SequenceListSearcherImpl();
        searcher.setSequenceList(sequenceList);
        return new EditorSearchListener(this, searcher, searchModel);
    }

    @Override
    protected void cleanupInner() {
        super.cleanupInner();
        // Covers the case where init stopped before the list was set.
        if (sequenceList != null)
            sequenceList.removeListener(selectionListener);
    }

    @Override
    public String getSideTitle() {
        return "Sequence List";
    }

    @Override
    public void dispatchKeyEvent(KeyEvent event) {
        // Control or Command plus A selects the whole active sequence. Shift plus Right or Left
        // moves the last selection interval by one position. Every key event is still passed on to
        // the superclass afterwards.
        if (event.getID() == KeyEvent.KEY_PRESSED) {
            if (event.getKeyCode() == KeyEvent.VK_A && Platform.isControlOrCommandDown(event)) {
                if (sequenceList.getActiveSequence() != null) {
                    // For example, an active sequence of length 120 gets Region(0, 120).
                    sequenceList.getActiveSequence().getSelection().setRegion(new Region(0, sequenceList.getActiveSequence().getLength()));
                }
            } else if (event.isShiftDown() && sequenceList.getActiveSequence() != null) {
                if (event.getKeyCode() == KeyEvent.VK_RIGHT) {
                    sequenceList.getActiveSequence().getSelection().moveLastInterval(1);
                } else if (event.getKeyCode() == KeyEvent.VK_LEFT) {
                    sequenceList.getActiveSequence().getSelection().moveLastInterval(-1);
                }
            }
        }
        super.dispatchKeyEvent(event);
    }

    @Override
    public final SequenceList getSequenceList() {
        return sequenceList;
    }

    @Override
    protected final Collection<String> getFeatureTypes() {
        return sequenceList.getStatistics().getFeatureTypes();
    }

    @Override
    public final Alphabet getAlphabet() {
        return sequenceList.getAlphabet();
    }

    @Override
    public boolean canEdit(Class<?>[] classes) {
        // Accepts exactly one class, and only SequenceList or a subtype of it.
        return classes != null && classes.length == 1 && SequenceList.class.isAssignableFrom(classes[0]);
    }

    @Override
    protected final TransferHandler getTransferHandler() {
        return transferHandler;
    }

    /**
     * Drives whether zoom to selection is usable, through canZoomNow and the listener's change
     * check.
     */
    @Override
    public final boolean hasSelection() {
        if (sequenceList == null)
            return false;
        Sequence activeSequence = sequenceList.getActiveSequence();
        if (activeSequence == null)
            return false;
        return !activeSequence.getSelection().isEmpty();
    }

    @Override
    protected final Action getDeleteAction() {
        return deleteSelectionAction;
    }

    @Override
    protected SequenceLayoutModel createSequenceLayoutModel() {
        // Numbers are never locked and the wrap mode is fixed at 0. The alignment flag depends on
        // whether the edited object is an Alignment.
        return new SequenceLayoutModel(getManager(), isNucleotide(), getObject() instanceof Alignment) {

            @Override
            public boolean isNumbersLocked() {
                return false;
            }

            @Override
            public int getWrapMode() {
                return 0;
            }
        };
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
        return new SequenceLayoutView(getLayoutModel(), false) {
            private static final long serialVersionUID = -4356580323716530367L;


            // Builds the side panel in display order. The double-strand and positive-strand tick
            // options are added only when the model is nucleotide.
            @Override
            protected void setPanel() {
                panel = new ParameterPanel();
                panel.addPair(spacingModeBox);
                if(((SequenceLayoutModel)getModel()).isNucleotide()) {
                    panel.addPair(isDoubleStrandedBox);
                }
                panel.addPair(isTickedBox);
                panel.addPair(tickPair);
                if(((SequenceLayoutModel)getModel()).isNucleotide()) {
                    panel.addPair(ticksOnPositiveStrandBox);
                }
                panel.addPair(namesHideBox);
                panel.addPair(namesLockBox);
                panel.addPair(new JLabel("Sequence label"));
                panel.addPair(sequenceFormatterBox);
            }

        };
    }

    @Override
	protected final void objectHighlighted(Object oldObject, Object newObject) {
    	super.objectHighlighted(oldObject, newObject);
		// Highlighting a sequence selection shows its region in the status bar, just as the
		// selection listener does when the selection changes.
		if (newObject instanceof SequenceSelection) {
			final SequenceSelection sel = (SequenceSelection) newObject;
			showSelectionMessage(sel.getSequence());
		}
	}

	@Override
    public void doZoom(ZoomType type) {
        // Zoom to selection runs only when the active sequence has a selected region. All other
        // zoom types go to the superclass.
        if (type == ZoomType.ZOOM_SELECTION) {
            if (sequenceList.getActiveSequence().getSelection().getRegion() != null)
                zoomToSelection();
        } else
            super.doZoom(type);
    }

    /**
     * Subclasses fit the view to the selected region of the active sequence.
     */
    protected abstract void zoomToSelection();

    @Override
    public boolean canZoomNow(ZoomType type) {
        if (type == ZoomType.ZOOM_SELECTION) {
            return hasSelection();
        } else
            return super.canZoomNow(type);
    }

    /**
     * Zoom to selection is always offered, and canZoomNow decides whether it is currently usable.
     */
    @Override
    public boolean canZoom(ZoomType type) {
        if (type == ZoomType.ZOOM_SELECTION) {
            return true;
        } else
            return super.canZoom(type);
    }

	/**
	 * Posts "Sequence: <name>. Selection:" followed by the region text built by
	 * getMessageForRegion. The sequence must not be null.
	 */
	private final void showSelectionMessage(Sequence sequence) {
		manager.getMainFrame().postInformation(getMessageForRegion(
				"Sequence: " + sequence.getName() + ". Selection:",
				sequence.getSelection().getRegion(), true, true));
	}
}
