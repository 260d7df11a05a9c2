/*
 * Displays one sequence as a circular map on a graphics canvas. Setup builds a delete action, a
 * clipboard transfer handler and a CircularRootNode, then listens to the sequence so that actions,
 * status messages and drawing follow changes to the selection, features and residues. When a
 * linear sequence is opened while the workbench is not launching, the user is asked whether to
 * make it circular, or a remembered answer is reused. The conversion runs as one undo block. Scale
 * limits and fit zoom come from the viewport size and the fixed scalable diameter, and the root
 * node holds the actual scale.
 */
package com.zalvevio.plugins.editors.graphics.circular;

import com.zalvevio.algorithms.search.SimpleSequenceSearcher;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.clc.algorithms.search.SequenceSearcher;
import com.zalvevio.api.clc.editors.graphics.sequence.drawing.MousePositionRange;
import com.zalvevio.api.clc.gui.framework.ParameterPanel;
import com.zalvevio.api.clc.plugins.editors.graphics.circular.CircularSequenceCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.circular.CircularSequenceEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.circular.DefaultCircularSequenceEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AbstractLocalSearchListener;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AbstractSequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.EditorGuiProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureLayoutModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureNameMode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SequenceLayoutView;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.AbstractSequenceSelectionTransferHandler;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceFeatureEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceResiduesReplacedEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceSelectionChangedEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequenceIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.StrandTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.SequenceSelection;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectListener;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsBasic;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsUi;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.editors.framework.ZoomType;
import com.zalvevio.api.free.framework.workspace.Workspace;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.util.bugsubmission.BugSubmission;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.plugins.editors.graphics.circular.drawing.CircularRootNode;
import com.zalvevio.plugins.editors.graphics.circular.layout.CircularLayoutConstants;
import com.zalvevio.plugins.editors.graphics.newsequence.FreeBasicEditorGuiProvider;
import com.zalvevio.plugins.editors.graphics.newsequence.actions.DeleteSequenceSelectionAction;
import com.zalvevio.plugins.editors.graphics.newsequence.actions.MakeSequenceCircularAction;
import com.zalvevio.plugins.editors.graphics.newsequence.actions.SequenceSelectionActionGroup;
import com.zalvevio.plugins.editors.graphics.sequence.LocalSequenceSearchListener;

import java.awt.event.KeyEvent;
import java.io.Serializable;
import java.util.Iterator;

import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

public class FreeCircularSequenceEditor extends AbstractSequenceTypeEditor<CircularSequenceEditorModel> implements SequenceEditor, CircularSequenceCanvasRendererContext {

    /**
     * Thrown by the four layout hooks at the end of the class, which this editor does not
     * implement.
     */
    private static final String UNSUPPORTED_OPERATION_EXCEPTION_MESSAGE = "This method is not supported for circular seqeunce editor";

    /**
     * Created in initGraphicsEditorInstance and added to the canvas. All scale getters and setters
     * delegate to it, so they need init to have run; only the view-position methods and
     * cleanupInner check it for null.
     */
    private CircularRootNode rootNode;

    /**
     * Its context is reset to this editor and sequence on every sequence event, so it acts on the
     * current selection.
     */
    private DeleteSequenceSelectionAction deleteAction;

    private TransferHandler transferHandler;

    /**
     * Kept as a field so cleanupInner can remove exactly the listener that init added to the
     * sequence.
     */
    private ObjectListener selectionListener;

    /**
     * Lives only during init: it is created to test whether conversion is enabled, then cleaned up
     * and set to null.
     */
    private MakeSequenceCircularAction makeCircularAction;

    /*
     * *********************************************************************
     * init(), cleanup() and related methods
     * ********************************************************************
     */

    @Override
    protected CircularSequenceEditorModel createEditorModel(final ClcObject[] models) {
        // Only the first model is used; canEdit admits exactly one type, a nucleotide sequence.
        return new DefaultCircularSequenceEditorModel((Sequence)models[0]);
    }

    @Override
    public final MultiIndexer getMultiIndexer() {
        // Returns null while there is no editor model or sequence; otherwise each call builds a
        // new indexer over the current sequence.
        if (getSequence() == null) {
            return null;
        }
        return new SequenceIndexer(getSequence());
    }

    @Override
    protected boolean validateInit(final WorkbenchManager manager, final ClcObject[] models) {
        // Adds no check of its own; the result is whatever the superclass decides.
        if (!super.validateInit(manager, models)) {
            return false;
        }

        return true;
    }

    @Override
    protected void initGraphicsEditorInstance(final WorkbenchManager manager, final ClcObject[] models, final Workspace editorWorkspace) {

        // Superclass setup runs first; every step below relies on getSequence and getCanvas, which
        // this method does not set up.
        super.initGraphicsEditorInstance(manager, models, editorWorkspace);

        // Init actions
        deleteAction = new DeleteSequenceSelectionAction();
        // Initialised without registering, so the action stays local to this editor instead of
        // joining the shared action manager.
        deleteAction.initNoRegistering(manager);
        deleteAction.setContext(this, getSequence(), null);
        // Clipboard transfers resolve the selected sequence to this editor's current sequence.
        transferHandler = new AbstractSequenceSelectionTransferHandler(this) {

            private static final long serialVersionUID = -7485771349317069558L;

            @Override
            protected Sequence getSelectedSequence() {
                return FreeCircularSequenceEditor.this.getSequence();
            }
        };

        // Init root node
        rootNode = new CircularRootNode(this, getSequence(), new CircularSequenceInteractiveCanvasRendererFactory());
        // From here on, scale and view-position calls reach the drawing through this node.
        getCanvas().addChild(rootNode);


        // Runs for every event the sequence fires, not only for selection changes; the repaint at
        // the end always happens.
        selectionListener = new ObjectListener() {

            @Override
            public void eventOccurred(final ObjectEvent event) {
                // Re-set on each event so the delete action's enabled state follows the current
                // selection.
                deleteAction.setContext(FreeCircularSequenceEditor.this, getSequence(), null);
                updateClipBoardActions();

                if (event instanceof SequenceSelectionChangedEvent) {
                    setSelectionMessage();
                }

                if (event instanceof SequenceFeatureEvent) {
                    updateFeatureTypes();
                }

                // A full redraw runs only when a replacement moves the end position, that is, when
                // the length changes. For example, replacing 10 residues with 12 redraws, while
                // replacing 10 with 10 only repaints.
                final SequenceResiduesReplacedEvent seqEvent = event instanceof SequenceResiduesReplacedEvent ? (SequenceResiduesReplacedEvent)event : null;
                if (seqEvent != null) {
                    if (seqEvent.getOldEnd() != seqEvent.getNewEnd()) {
                        rootNode.redraw(true);
                    }
                }

                repaint();
            }
        };
        // Removed again in cleanupInner; without that removal the sequence would keep calling into
        // a closed editor.
        getSequence().addListener(selectionListener);

        NameModeSynchronizer.setupNameModeSynchronization(editorModel);

        //make circular dialog if the seq is linear
        makeCircularAction = new MakeSequenceCircularAction();
        makeCircularAction.setContext(this, getSequence());
        // There is no prompt during workbench launch. Otherwise the prompt needs a linear sequence
        // and an enabled conversion action.
        if(!manager.isLaunching() && getSequence().isLinear() && makeCircularAction.isEnabled()) {
            try {
                showMakeCircularDialog(manager);
            }
            catch(final PersistenceException pe) {
                // A persistence failure during conversion is shown as an error dialog, and the
                // editor still opens.
                ClcMessages.showError(getManager().getCurrentMainFrame(),
                        "Error with circular view",
                        "An error occurred while creating circular view",
                        pe, BugSubmission.CLC_URL);
            }
        }
        // Reached after both a normal return and a caught PersistenceException, so the temporary
        // action is disposed either way.
        makeCircularAction.cleanup();
        makeCircularAction = null;
    }

    @Override
    protected void saveViewPosition() {
        // rootNode is null until init creates it.
        if (rootNode != null) rootNode.saveViewPosition();
    }

    @Override
    protected void restoreViewPosition() {
        if (rootNode != null) rootNode.restoreViewPosition();
    }

    @Override
    protected AbstractLocalSearchListener createSearchListener() {
        // The searcher is bound to the sequence present when the listener is created.
        final SequenceSearcher ssearcher = new SimpleSequenceSearcher();
        ssearcher.setSequence(getSequence());
        return new LocalSequenceSearchListener(this, ssearcher, editorModel.getSearchModel());
    }

    /**
     * Returns without doing anything if circularity may not be changed. Otherwise it obtains an
     * answer, from the dialog or from settings, and only an answer of 3 converts the sequence.
     * PersistenceException from the sequence edits propagates to init.
     */
    private void showMakeCircularDialog(final WorkbenchManager manager) throws PersistenceException {
        final Sequence sequence = getSequence();
        // This first check does not prompt; seekPermission below is asked again just before
        // editing.
        if (!PermissionToolsBasic.isAllowedIfWillNotify(sequence, Permissions.SEQUENCE_CHANGE_CIRCULARITY, sequence))
        {
            return;
        }

        int answer;
        final ClcMessages.NeverShowAgainResult neverShowDialogAgain = new ClcMessages.NeverShowAgainResult();

        final String neverShowDialogAgainKey = "com.zalvevio.plugins.editors.graphics.circular.FreeCircularSequenceEditor.LinearSequenceDialogOpenedInCircularView";
        final String makeCircularKey = "com.zalvevio.plugins.editors.graphics.circular.FreeCircularSequenceEditor.LinearSequenceDialogOpenedInCircularView_Remember_Choice";

        // Whenever the dialog is shown, its answer is stored, so a later "never show again" can
        // replay the last choice.
        if(manager.getUserSettingsManager().shouldDialogShow(neverShowDialogAgainKey)) {
            answer = ClcMessages.showConfirm(manager.getCurrentMainFrame(),
                    "This sequence is not circular. Do you wish to make it circular? It can be opened in the circular viewer in either case.",
                    "Make sequence circular?",
                    JOptionPane.YES_NO_OPTION,
                    neverShowDialogAgain);
            // Ticking never-show-again turns this dialog off for future opens.
            manager.getUserSettingsManager().setDialogShouldShow(neverShowDialogAgainKey, !neverShowDialogAgain.isSet());
            manager.getUserSettingsManager().putObject(makeCircularKey, answer);
        }
        else {
            try{
                // Any failure to read or parse the stored answer falls through to the default
                // below.
                answer = Integer.parseInt(manager.getUserSettingsManager().getObject(makeCircularKey).toString());
            }
            catch(final Exception e) {
                //default not circular
                answer = 2;
            }
        }

        // Any value other than 3, including the fallback 2, leaves the sequence linear.
        if(answer == 3) {
            if (!PermissionToolsUi.seekPermission(sequence, Permissions.SEQUENCE_CHANGE_CIRCULARITY, sequence, manager.getCurrentMainFrame()))
            {
                return;
            }

            // The feature edits, deletion, circularity change and history entry below form one
            // undo step, closed by endUndoAndEventBlock.
            sequence.startUndoAndEventBlock("make sequence circular");

            // Scans single-stranded features across the whole sequence, from 0 to its length.
            final Iterator<Feature> singleStrandsIter = sequence.getFeatureIterator(FeatureTypes.SINGLE_STRANDED, 0, sequence.getLength());

            Region startSS = null;
            Region endSS = null;

            while(singleStrandsIter.hasNext()) {
                final Feature feat = singleStrandsIter.next();
                // A feature whose first interval starts at 0 is taken as the start region. If
                // several match, the last one iterated wins.
                if(feat.getRegion().getIntervalAt(0).getFirstPos().getMin() == 0) {
                    startSS = feat.getRegion();
                }
                // A feature whose first interval ends at the sequence length is taken as the end
                // region. For example, with length 5000, a feature covering 4990 to 5000 becomes
                // endSS.
                if(feat.getRegion().getIntervalAt(0).getLastPos().getMax() == sequence.getLength()) {
                    endSS = feat.getRegion();
                }
            }

            // The start region is made double-stranded before the end region is deleted. Both come
            // only from the first interval of their features.
            if(startSS != null) {
                StrandTools.makeDoubleStranded(sequence, startSS);
            }
            if(endSS != null) {
                // Removes the symbols from the end region's first minimum to its last maximum, so
                // the end region is gone before the sequence becomes circular.
                sequence.deleteSymbols(endSS.getIntervalAt(0).getFirstPos().getMin(), endSS.getIntervalAt(0).getLastPos().getMax());
            }
            sequence.setLinear(false);

            // The history entry is added inside the block, so it is part of the same undo step.
            final HistoryEntry entry = new HistoryEntry("Sequence made circular", manager);
            sequence.addHistory(entry);
            sequence.endUndoAndEventBlock();
        }
    }

    @Override
    public boolean isDefaultEditor() {
        // Never offered as the default editor.
        return false;
    }

    /*
     * ***********************************************************************
     * EVENT LISTENER METHODS
     * **********************************************************************
     */

    @Override
    public void dispatchKeyEvent(final KeyEvent event) {
        final Sequence sequence = getSequence();

        // Only KEY_PRESSED events are handled here. Ctrl/Cmd+A selects 0 to the sequence length,
        // and Shift+Right or Shift+Left move the selection by one through the root node. Every
        // event is still passed to the superclass afterwards.
        if (event.getID() == KeyEvent.KEY_PRESSED) {
            if (event.getKeyCode() == KeyEvent.VK_A && Platform.isControlOrCommandDown(event)) {
                sequence.getSelection().setRegion(new Region(0, sequence.getLength()));
            }
            else if (event.isShiftDown()) {
                if (event.getKeyCode() == KeyEvent.VK_RIGHT) {
                    rootNode.moveSelection(1);
                }
                else if (event.getKeyCode() == KeyEvent.VK_LEFT) {
                    rootNode.moveSelection(-1);
                }
            }
        }
        super.dispatchKeyEvent(event);
    }

    /*
     * ***********************************************************************
     * ABSTRACTSEQUENCETYPEEDITOR/CANVASEDITOR
     * **********************************************************************
     */

    @Override
    protected EditorGuiProvider createEditorGuiProvider() {
        // The circular GUI provider wraps the basic sequence provider built for this editor.
        return new FreeCircularEditorGuiProvider(new FreeBasicEditorGuiProvider(this));
    }

    @Override
    protected ActionGroup getCanvasActionGroup() {
        // The action groups are looked up by id in the workbench action manager each time they are
        // requested.
        return manager.getActionManager().findActionGroup("SequenceCanvasActionGroup");
    }

    @Override
    protected ActionGroup getNameActionGroup() {
        return manager.getActionManager().findActionGroup("SequenceTypeNameActionGroup");
    }

    @Override
    protected ActionGroup getFeatureActionGroup() {
        return manager.getActionManager().findActionGroup("SequenceFeatureActionGroup");
    }

    @Override
    protected ActionGroup getSelectionActionGroup() {
        return manager.getActionManager().findActionGroup(SequenceSelectionActionGroup.ID);
    }

    // ***** LENGTH SCALING SUPPORT *****

    @Override
    protected void setScales(final boolean fromRevalidate) {
        // Returns early before the scroll bounds exist. The minimum scale fits the diameter into
        // half the smaller viewport side, and the maximum scale allows eight times the larger
        // side. For example, an 800x600 viewport gives a minimum from 300 and a maximum from 6400.
        if (getMainHorizontalBounds() == null) return;
        final double width = getMainHorizontalBounds().scrollBar.getWidth();
        final double height = getMainVerticalBounds().scrollBar.getHeight();
        final double min = Math.min(width, height);
        final double max = Math.max(width, height);
        setMinScaleX(getScaleForWidth(min / 2.0));
        setMaxScaleX(getScaleForWidth(max * 8.0));
    }

    /**
     * Turns a pixel width into a scale. The width is divided by the canvas zoom, both horizontal
     * margins plus 0.001 are subtracted, the result is clamped to at least 100, and it is divided
     * by the diameter. For example, a width of 600, a zoom of 1 and a margin of 50 give (600 -
     * 100.001) / diameter.
     */
    private double getScaleForWidth(double width) {
        width /= getCanvas().getZoomFactor();
        width -= CircularLayoutConstants.getMarginX(getEditorModel()) * 2 + 0.001;
        if (width < 100) width = 100;
        return width / getStretchableWidth();
    }

    /**
     * Same as the width case but with the vertical margin. It still divides by
     * getStretchableWidth, the diameter, which is the same in both directions.
     */
    private double getScaleForHeight(double height) {
        height /= getCanvas().getZoomFactor();
        height -= CircularLayoutConstants.getMarginY(getEditorModel()) * 2 + 0.001;
        if (height < 100) height = 100;
        return height / getStretchableWidth();
    }

    @Override
    public void doZoom(final ZoomType type) {
        // Fit zoom sets the scale at once and lays out the scroll pane. It then queues a second
        // pass on the event thread that recomputes the scale limits and the fit scale from the
        // sizes after that layout, and revalidates.
        if (type == ZoomType.ZOOM_FIT) {
            setScale(getFitWidthZoomScale());
            getScrollPane().doLayout();
            final Runnable runner = new Runnable() {
                @Override
                public void run() {
                    setScales();
                    setScale(getFitWidthZoomScale());
                    FreeCircularSequenceEditor.this.revalidate();
                }
            };
            SwingUtilities.invokeLater(runner);
        }
        else {
            super.doZoom(type);
        }
    }

    // ***** ZOOM SCALING SUPPORT *****

    @Override
    public boolean canZoom(final ZoomType type) {
        // Only fit, in and out are supported; other zoom types report false.
        return type == ZoomType.ZOOM_FIT || type == ZoomType.ZOOM_IN || type == ZoomType.ZOOM_OUT;
    }

    /**
     * When radial feature names are shown, labels extend beyond the circle. Their fixed extent is
     * the node's current size minus the scaled diameter plus 100, and the remaining viewport is
     * divided by the diameter. For example, a node 1000 wide at scale 1 with diameter 600 gives
     * 500 fixed, so a 1100 viewport yields 1.0. The result never drops below 0.5. Without radial
     * names, the smaller of the width and height fits is used.
     */
    private double getFitWidthZoomScale() {
        final FeatureLayoutModel featureLayoutModel = editorModel.getFeatureLayoutModel();
        if (featureLayoutModel.showFeatures() && featureLayoutModel.getFeatureNameMode() == FeatureNameMode.RADIAL) {
            final double unscalableWidth = rootNode.getMaxX() - rootNode.getMinX() - getScale() * getStretchableWidth() + 100;
            final double scaleWidth = (getMainHorizontalBounds().scrollBar.getWidth() - unscalableWidth) / getStretchableWidth();
            final double unscalableHeight = rootNode.getMaxY() - rootNode.getMinY() - getScale() * getStretchableWidth() + 100;
            final double scaleHeight = (getMainVerticalBounds().scrollBar.getHeight() - unscalableHeight) / getStretchableWidth();
            return Math.max(Math.min(scaleHeight, scaleWidth), 0.5);
        }
        return Math.min(getScaleForWidth(getMainHorizontalBounds().scrollBar.getWidth()), getScaleForHeight(getMainVerticalBounds().scrollBar.getHeight()));
    }

    //**** SIZING SUPPORT ****

    @Override
    protected void setMinScaleX(final double min) {
        // Raises the current scale if it is below the new minimum.
        rootNode.setMinScaleX(min);
        if (getScale() < min) setScale(min);
    }

    /**
     * Lowers the current scale if it is above the new maximum.
     */
    private void setMaxScaleX(final double max) {
        rootNode.setMaxScaleX(max);
        if (getScale() > max) setScale(max);

    }

    @Override
    protected double getNonStretchableWidth(final boolean isSplit) {
        // The node's horizontal extent outside the scalable diameter. isSplit has no effect here.
        return rootNode.getMaxX() - rootNode.getMinX() - getStretchableWidth();
    }

    @Override
    protected double getStretchableWidth() {
        // The scalable part is the full diameter of the circle.
        return CircularLayoutConstants.SCALABLE_RADIUS * 2;
    }

    @Override
    protected double getFullStretchableWidth() {
        return getStretchableWidth();
    }

    @Override
    protected double getScale() {
        // The x scale stands for both axes, because setScale always passes the same value for x
        // and y.
        return rootNode.getScaleX();
    }

    @Override
    protected void setScale(final double scale) {
        rootNode.setScale(scale, scale);
    }

    /*
     * ***********************************************************************
     * METHODS FROM CIRCULARSEQUENCECANVASRENDERERCONTEXT
     * **********************************************************************
     */
    @Override
    public Sequence getSequence() {
        // Returns null before the editor model exists, for example during cleanup or early init.
        if (getEditorModel() == null) return null;
        return getEditorModel().getSequence();
    }

    /*
     * ***********************************************************************
     * METHODS FROM SEQUENCEEDITOR
     * **********************************************************************
     */
    @Override
    public final boolean hasSelection() {
        // Reports false when there is no sequence, so callers need no null check.
        return getSequence() != null && !getSequence().getSelection().isEmpty();
    }

    /*
     * ***********************************************************************
     * METHODS FROM GRAPHICSEDITOR
     * **********************************************************************
     */
    @Override
    protected final TransferHandler getTransferHandler() {
        return transferHandler;
    }

    @Override
    protected final Action getDeleteAction() {
        return deleteAction;
    }

    @Override
    public boolean canEdit(final Class<?>[] types) {
        // Accepts exactly one type, which must be a NucleotideSequence or a subtype of it.
        return types != null && types.length == 1 && NucleotideSequence.class.isAssignableFrom(types[0]);
    }

    /*
     * *********************************************************************
     * EDITOR
     * ***********************************************************************
     */

    @Override
    public String getSideTitle() {
        return "Circular";
    }

    @Override
    public String getName() {
        return "Circular View";
    }

    @Override
    public ClcIcon getMenuIcon() {
        return new DefaultClcIcon("editors/circular");
    }

    public double getVersion() {
        return 1.0;
    }

    @Override
    public String getClassKey() {
        // The key is returned exactly as given and is not derived from this class's name.
        return "com.zalvevio.plugins.editors.graphics.circular.CircularSequenceEditor";
    }

    @Override
    public SequenceLayoutView createSequenceLayoutView() {
        // The side-panel layout view offers only the tick and name-selection widgets.
        return new SequenceLayoutView(editorModel.getLayoutModel(), false) {

            private static final long serialVersionUID = -1205921700788276016L;

            @Override
            protected void setPanel() {
                panel = new ParameterPanel();
                addTicksWidgets(panel);
                addNameSelectWidgets(panel);
            }
        };
    }

    @Override
    protected void cleanupInner() {
        // Superclass cleanup runs first; the listener removal and root-node cleanup are each
        // guarded against init not having completed.
        super.cleanupInner();
        if (getSequence() != null) {
            getSequence().removeListener(selectionListener);
        }
        if (rootNode != null) {
            rootNode.cleanup();
        }
    }

    @Override
    public String getClcHelpId() {
        return "free_circular_editor";
    }

    private void setSelectionMessage() {
        // Posts the current selection region to the main frame's information area.
        manager.getMainFrame().postInformation(getMessageForRegion("Selection:", getSequence().getSelection().getRegion(), true, true));
    }

    @Override
    protected String getMessageForPositionRange(final MousePositionRange mpr) {
        // Hover messages for a position range are prefixed with the sequence name.
        return getMessageForRegion("Sequence: " + getSequence().getName() + ". Position:", mpr.asRegion(), true, false);
    }

    @Override
    protected void objectHighlighted(final Object source, final Object highlightedObject) {
        super.objectHighlighted(source, highlightedObject);
        // Highlighting a selection re-posts the selection message after the superclass has handled
        // the highlight.
        if (highlightedObject instanceof SequenceSelection) {
            setSelectionMessage();
        }
    }

    @Override
    public int getPreferredLocation() {
        return 20;
    }

    @Override
    public void transferUserStateFrom(final Class<? extends Editor> source, final Serializable s) {
        // State from any SequenceEditor is taken over directly; other sources go to the
        // superclass.
        if (SequenceEditor.class.isAssignableFrom(source)) {
            transferUserState(s);
        }
        else {
            super.transferUserStateFrom(source, s);
        }
    }

    // ################################
    // Not in use and unsupported
    // ################################

    @Override
    public void horizontalScalingChanged() {
        // These four hooks always throw, so nothing in the circular editor may call them.
        throw new UnsupportedOperationException(UNSUPPORTED_OPERATION_EXCEPTION_MESSAGE);
    }

    @Override
    public void revalidateNoCallBack() {
        throw new UnsupportedOperationException(UNSUPPORTED_OPERATION_EXCEPTION_MESSAGE);
    }

    @Override
    public void recreateBlocksAndUpdateEditor() {
        throw new UnsupportedOperationException(UNSUPPORTED_OPERATION_EXCEPTION_MESSAGE);
    }

    @Override
    public void revalidateBlocksAndUpdateEditor() {
        throw new UnsupportedOperationException(UNSUPPORTED_OPERATION_EXCEPTION_MESSAGE);
    }
}
