/*
 * Graphical editor for a single non-protein sequence. It builds a DefaultSequenceEditorModel from
 * the first input, draws it through one SequenceRootNode added to the canvas, and forwards scale,
 * width, page-range, zoom and block-rebuild calls to that node. initGraphicsEditorInstance must
 * run before the node-dependent methods, because it creates the key dispatcher, root node, delete
 * action, transfer handler and selection listener, in that order. The listener keeps the status
 * text, zoom availability, delete action and clipboard actions in step with the sequence, and
 * cleanupInner detaches it and the search listener again.
 */
package com.zalvevio.plugins.editors.graphics.newsequence;

import com.zalvevio.algorithms.search.SimpleSequenceSearcher;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.clc.algorithms.search.SequenceSearcher;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.threedimensions.StructureInfo;
import com.zalvevio.api.clc.editors.graphics.sequence.drawing.MousePositionRange;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AbstractLinearSequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AbstractLocalSearchListener;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.DefaultSequenceEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.EditorGuiProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceEditorKeyDispatcher;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.AbstractSequenceSelectionTransferHandler;
import com.zalvevio.api.clc.print.PrintSetting;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ProteinSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceSelectionChangedEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequenceIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.SequenceSelection;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectListener;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.editors.framework.ZoomType;
import com.zalvevio.api.free.framework.workspace.Workspace;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.plugins.editors.graphics.newsequence.actions.DeleteSequenceSelectionAction;
import com.zalvevio.plugins.editors.graphics.newsequence.actions.SequenceSelectionActionGroup;
import com.zalvevio.plugins.editors.graphics.newsequence.drawing.SequenceRootNode;
import com.zalvevio.plugins.editors.graphics.sequence.LocalSequenceSearchListener;

import java.awt.event.KeyEvent;
import java.io.Serializable;

import javax.swing.Action;
import javax.swing.TransferHandler;

public class FreeSequenceEditor extends AbstractLinearSequenceTypeEditor<SequenceEditorModel> implements SequenceEditor {
    /**
     * Fixed at (0, 0) when the root node is built, and the same part is passed back to the node
     * when zooming to the selection.
     */
    private SequencePart sequencePart;
    private SequenceRootNode rootNode;
    private DeleteSequenceSelectionAction deleteAction;
    private TransferHandler transferHandler;
    /**
     * Kept in a field so that cleanupInner can remove the same instance that
     * initGraphicsEditorInstance registered on the sequence.
     */
    private ObjectListener selectionListener;
    private SequenceEditorKeyDispatcher keyDispatcher;

    protected SequenceEditorModel createEditorModel(ClcObject[] input) {
        // Only the first input object is used, and it must be a Sequence or the cast throws
        // ClassCastException.
        return new DefaultSequenceEditorModel((Sequence) input[0]);
    }

    public MultiIndexer getMultiIndexer() {
        // Before the root node exists, a fresh SequenceIndexer over the sequence is returned, or
        // null if there is no sequence either; afterwards the node's own indexer is used.
        return this.rootNode == null ? (this.getSequence() == null ? null : new SequenceIndexer(this.getSequence())) : this.rootNode.getMultiIndexer();
    }

    protected void cleanupInner() {
        Sequence sequence = this.getSequence();
        // The selection is cleared only when the sequence belongs to a StructureInfo container, so
        // other sequences keep their selection after the editor closes.
        if (sequence != null && sequence.getContainerObject() instanceof StructureInfo) {
            sequence.getSelection().clear();
        }

        if (this.rootNode != null) {
            this.rootNode.cleanup();
        }

        if (sequence != null) {
            sequence.removeListener(this.searchListener);
            sequence.removeListener(this.selectionListener);
        }

        // The superclass cleanup runs last, after this editor's node and listeners are released.
        super.cleanupInner();
    }

    public double getVersion() {
        return 1.0D;
    }

    public boolean isDefaultEditor() {
        return true;
    }

    protected boolean validateInit(WorkbenchManager manager, ClcObject[] object) {
        return !super.validateInit(manager, object) ? false : true;
    }

    protected void initGraphicsEditorInstance(WorkbenchManager manager, ClcObject[] object, Workspace editorWorkspace) {
        super.initGraphicsEditorInstance(manager, object, editorWorkspace);
        this.keyDispatcher = this.createKeyDispatcher();
        this.createAndAddRootNode();
        this.deleteAction = new DeleteSequenceSelectionAction();
        // The delete action is initialised without being registered and is bound to this editor
        // and its sequence; the listener below rebinds it on every sequence event.
        this.deleteAction.initNoRegistering(manager);
        this.deleteAction.setContext(this, this.getSequence(), null);
        this.transferHandler = new AbstractSequenceSelectionTransferHandler(this) {
            private static final long serialVersionUID = -7485771349317069558L;

            // Selection transfers always act on the sequence the editor shows at the time of the
            // call.
            protected Sequence getSelectedSequence() {
                return FreeSequenceEditor.this.getSequence();
            }
        };
        this.selectionListener = new ObjectListener() {
            // Seeded in the instance initializer with the selection state at listener creation, so
            // the first change is compared against the real starting state.
            private boolean previousHasSelection;

            {
                this.previousHasSelection = FreeSequenceEditor.this.hasSelection();
            }

            public void eventOccurred(ObjectEvent event) {
                // Zoom availability is signalled only when the selection flips between empty and
                // non-empty; for example, extending an existing selection updates the status text
                // but does not call canZoomNowChanged.
                if (event instanceof SequenceSelectionChangedEvent) {
                    FreeSequenceEditor.this.setSelectionMessage();
                    boolean hasSelection = FreeSequenceEditor.this.hasSelection();
                    if (hasSelection != this.previousHasSelection) {
                        FreeSequenceEditor.this.canZoomNowChanged();
                        this.previousHasSelection = hasSelection;
                    }
                }

                // These steps run for every event on the sequence, not only for selection changes.
                FreeSequenceEditor.this.deleteAction.setContext(FreeSequenceEditor.this, FreeSequenceEditor.this.getSequence(), null);
                FreeSequenceEditor.this.updateClipBoardActions();
            }
        };
        // Registered after deleteAction is assigned, because the listener calls it on every event.
        this.getSequence().addListener(this.selectionListener);
    }

    protected void prepareForGraphicsPrintOrExport(PrintSetting printSetting, boolean isPdf) {
        super.prepareForGraphicsPrintOrExport(printSetting, isPdf);
        // Exact block height is forced only for a real print or export, not for the VIEW setting,
        // and cleanupAfterGraphicsPrintOrExport switches it off again for the same settings.
        if (printSetting != PrintSetting.VIEW) {
            this.rootNode.setEnsureExactHeight(true);
        }

    }

    public boolean isLineWrappingAllowedInPrint() {
        // True only when the actual wrap length equals the full sequence length, i.e. the sequence
        // is laid out on one line: with length 500 and a wrap length of 500 it is true, with a
        // wrap length of 60 it is false.
        return this.editorModel.getLayoutModel().getActualWrapLength(this.getSequence().getLength()) == this.getSequence().getLength();
    }

    protected void cleanupAfterGraphicsPrintOrExport(PrintSetting printSetting) {
        super.cleanupAfterGraphicsPrintOrExport(printSetting);
        if (printSetting != PrintSetting.VIEW) {
            this.rootNode.setEnsureExactHeight(false);
        }

    }

    protected AbstractLocalSearchListener createSearchListener() {
        // A new searcher is bound to the sequence present when the listener is created and reports
        // through the model's search model.
        SequenceSearcher ssearcher = new SimpleSequenceSearcher();
        ssearcher.setSequence(this.getSequence());
        return new LocalSequenceSearchListener(this, ssearcher, this.editorModel.getSearchModel());
    }

    public final void dispatchKeyEvent(KeyEvent event) {
        // The sequence dispatcher sees the key first, and the superclass gets the event only when
        // the dispatcher reports it unhandled.
        boolean handled = this.keyDispatcher.dispatchKeyEvent(this.manager, this.getSequence(), event);
        if (!handled) {
            super.dispatchKeyEvent(event);
        }

    }

    protected SequenceEditorKeyDispatcher createKeyDispatcher() {
        // With no delegate the dispatcher always returns false, so after its own select-all or
        // shift-arrow handling the event still goes on to the superclass.
        return createKeyDispatcher(null);
    }

    public static SequenceEditorKeyDispatcher createKeyDispatcher(final SequenceEditorKeyDispatcher delegate) {
        return new SequenceEditorKeyDispatcher() {
            public boolean dispatchKeyEvent(WorkbenchManager manager, Sequence sequence, KeyEvent event) {
                // 401 is KeyEvent.KEY_PRESSED, so only key presses are acted on; released and
                // typed events go straight to the delegate.
                if (event.getID() == 401) {
                    // Key code 65 is A: Ctrl+A, or Command+A where Platform reports it, selects
                    // the whole sequence, e.g. Region(0, 300) for a sequence of length 300.
                    if (event.getKeyCode() == 65 && Platform.isControlOrCommandDown(event)) {
                        sequence.getSelection().setRegion(new Region(0, sequence.getLength()));
                    }

                    // Shift with the right arrow (39) or left arrow (37) moves the last selection
                    // interval by one position; this test is independent of the select-all test
                    // above.
                    if (event.isShiftDown()) {
                        if (event.getKeyCode() == 39) {
                            this.moveSelection(sequence, 1);
                        } else if (event.getKeyCode() == 37) {
                            this.moveSelection(sequence, -1);
                        }
                    }
                }

                // The result is the delegate's answer, so this dispatcher never claims an event by
                // itself.
                return delegate != null ? delegate.dispatchKeyEvent(manager, sequence, event) : false;
            }

            private final void moveSelection(Sequence sequence, int amount) {
                sequence.getSelection().moveLastInterval(amount);
            }
        };
    }

    protected EditorGuiProvider createEditorGuiProvider() {
        // The basic provider supplies the layout, feature and text panels, and the wrapper adds
        // the search view and the main-view location order.
        return new FreeSequenceEditorGuiProvider(new FreeBasicEditorGuiProvider(this));
    }

    private void createAndAddRootNode() {
        // The part must be set before createRootNode, which passes this field to the node, and the
        // blocks are built before the node is added to the canvas.
        this.sequencePart = SequencePart.valueOf(0, 0);
        this.rootNode = this.createRootNode();
        this.rootNode.recreateBlocks();
        this.getCanvas().addChild(this.rootNode);
    }

    protected SequenceRootNode createRootNode() {
        // The default node indexes the current sequence and draws through an interactive renderer
        // factory; subclasses may override this to supply another node.
        return new SequenceRootNode(this, new SequenceIndexer(this.getSequence()), this.sequencePart, new SequenceInteractiveCanvasRendererFactory());
    }

    protected void saveViewPosition() {
        // These view and block hooks have no effect until the root node exists.
        if (this.rootNode != null) {
            this.rootNode.saveViewPosition();
        }

    }

    protected void recreateBlocks() {
        if (this.rootNode != null) {
            this.rootNode.recreateBlocks();
        }

    }

    protected void repopulateBlocks() {
        if (this.rootNode != null) {
            // repopulateBlocks maps to the node's revalidateBlocks, which is distinct from the
            // recreateBlocks call above.
            this.rootNode.revalidateBlocks();
        }

    }

    protected void restoreViewPosition() {
        if (this.rootNode != null) {
            this.rootNode.restoreViewPosition();
        }

    }

    protected void setMinScaleX(double min) {
        this.rootNode.setMinScaleX(min);
        // Besides setting the node's limit, this raises the current scale to the minimum when it
        // is below it: with scale 0.5 and min 1.0 the editor is rescaled to 1.0, while a scale of
        // 2.0 is left as it is.
        if (this.rootNode.getScaleX() < min) {
            this.setScale(min);
        }

    }

    protected double getNonStretchableWidth(boolean isSplit) {
        // The margin does not grow with zoom, and its width depends on whether the view is split.
        return this.rootNode.getMargin(isSplit);
    }

    protected double getStretchableWidth() {
        // The zoom-dependent width between the node's stretched minimum and maximum;
        // getFullStretchableWidth below uses the full maximum instead.
        return this.rootNode.getStretchedMaxX() - this.rootNode.getStretchedMinX();
    }

    protected double getFullStretchableWidth() {
        return this.rootNode.getStretchedFullMaxX() - this.rootNode.getStretchedMinX();
    }

    protected double getScale() {
        return this.rootNode.getScaleX();
    }

    protected void setScale(double scale) {
        // Only the horizontal scale changes, and the vertical factor is always 1.0.
        this.rootNode.setScale(scale, 1.0D);
    }

    public final Sequence getSequence() {
        // Null before the editor model exists, which hasSelection and getMultiIndexer check for.
        return this.getEditorModel() == null ? null : ((SequenceEditorModel) this.getEditorModel()).getSequence();
    }

    public boolean canEdit(Class<?>[] objects) {
        // Accepts exactly one class that is a Sequence but not a ProteinSequence, since protein
        // sequences go to FreeProteinSequenceEditor.
        return objects != null && objects.length == 1 && Sequence.class.isAssignableFrom(objects[0]) && !ProteinSequence.class.isAssignableFrom(objects[0]);
    }

    public String getSideTitle() {
        return this.getName();
    }

    public String getName() {
        return "Sequence";
    }

    public ClcIcon getMenuIcon() {
        return new DefaultClcIcon("editors/sequence_viewer");
    }

    public String getClassKey() {
        return "com.zalvevio.plugins.editors.graphics.sequence.SequenceEditor";
    }

    public final boolean hasSelection() {
        // Null-safe on the sequence and based on an empty selection, whereas sequenceHasSelection
        // below tests for a non-null region.
        return this.getSequence() != null && !this.getSequence().getSelection().isEmpty();
    }

    protected final TransferHandler getTransferHandler() {
        return this.transferHandler;
    }

    protected final Action getDeleteAction() {
        return this.deleteAction;
    }

    protected ActionGroup getCanvasActionGroup() {
        return this.manager.getActionManager().findActionGroup("SequenceCanvasActionGroup");
    }

    protected ActionGroup getNameActionGroup() {
        return this.manager.getActionManager().findActionGroup("SequenceTypeNameActionGroup");
    }

    protected ActionGroup getFeatureActionGroup() {
        return this.manager.getActionManager().findActionGroup("SequenceFeatureActionGroup");
    }

    protected ActionGroup getSelectionActionGroup() {
        return this.manager.getActionManager().findActionGroup(SequenceSelectionActionGroup.ID);
    }

    protected double getSplitY() {
        // Zero before the root node exists.
        return this.rootNode == null ? 0.0D : this.rootNode.getSplitY();
    }

    public double[] getHorizontalPositionRanges(double start, double end, double maxWidth) {
        return this.rootNode.getPageLimitsX(start, end, maxWidth);
    }

    public double[] getVerticalPositionRanges(double start, double end, double maxHeight) {
        return this.rootNode.getVerticalPositionRanges(start, end, maxHeight);
    }

    protected String getMessageForPositionRange(MousePositionRange mpr) {
        // The status text names the sequence and the region under the mouse.
        return this.getMessageForRegion("Sequence: " + this.getSequence().getName() + ". Position:", mpr.asRegion(), true, false);
    }

    private void setSelectionMessage() {
        // Posts the current selection region to the main frame's information area.
        this.manager.getMainFrame().postInformation(this.getMessageForRegion("Selection:", this.getSequence().getSelection().getRegion(), true, true));
    }

    protected void objectHighlighted(Object source, Object highlightedObject) {
        super.objectHighlighted(source, highlightedObject);
        // Only a SequenceSelection highlight refreshes the selection message; other highlights get
        // only the superclass handling.
        if (highlightedObject instanceof SequenceSelection) {
            this.setSelectionMessage();
        }

    }

    protected ZoomType getInitialZoom() {
        return ZoomType.ZOOM_MAX;
    }

    public String getClcHelpId() {
        return "free_sequence_editor";
    }

    public int getPreferredLocation() {
        return 10;
    }

    public void transferUserStateFrom(Class<? extends Editor> source, Serializable state) {
        // State coming from any SequenceEditor implementation is applied directly, and other
        // editor types are handed to the superclass.
        if (SequenceEditor.class.isAssignableFrom(source)) {
            this.transferUserState(state);
        } else {
            super.transferUserStateFrom(source, state);
        }

    }

    public boolean canZoomNow(ZoomType type) {
        // Selection zoom is possible only while the selection has a region, while canZoom below
        // always offers it, so the command exists but may be disabled.
        return type == ZoomType.ZOOM_SELECTION ? this.sequenceHasSelection() : super.canZoomNow(type);
    }

    public boolean canZoom(ZoomType type) {
        if (type == ZoomType.ZOOM_SELECTION) {
            return true;
        } else {
            return super.canZoom(type);
        }
    }

    public void doZoom(ZoomType type) {
        if (type == ZoomType.ZOOM_SELECTION) {
            Region region = this.getSequence().getSelection().getRegion();
            // With no selection region nothing happens; otherwise the node zooms and centres from
            // the minimum of the first position to the maximum of the last, in the part fixed when
            // the root node was created.
            if (region != null) {
                this.rootNode.zoomToAndCenter(region.getFirstPos().getMin(), region.getLastPos().getMax(), this.sequencePart, false);
            }
        } else {
            super.doZoom(type);
        }

    }

    private boolean sequenceHasSelection() {
        // Tests for a non-null selection region, the same condition doZoom needs before zooming.
        return this.getSequence().getSelection().getRegion() != null;
    }
}
