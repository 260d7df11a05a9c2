/*
 * Shows an alignment in a graphical editor. It takes the first opened object as the alignment,
 * rejects an empty one, and hands drawing, scaling, selection movement and view-position work to
 * an AlignmentDragEditor canvas. Init builds a delete action, a copy-only transfer handler that
 * renders the current selection as plain text rows, and a listener on the alignment. On a
 * permutation the listener reorders the inherited mark flags, and on any event it refreshes
 * actions, status-bar selection info and zoom availability. Key handling adds select-all,
 * selection shifting and shift-extension before passing events on to the base editor.
 */
package com.zalvevio.plugins.editors.graphics.alignment;

import com.zalvevio.algorithms.search.AlignmentSearcherImpl;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.clc.algorithms.search.AlignmentSearcher;
import com.zalvevio.api.clc.editors.EditorThresholds;
import com.zalvevio.api.clc.editors.graphics.sequence.drawing.MousePositionRange;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AbstractLocalSearchListener;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AlignmentEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.EditorGuiProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.FeatureOnSequence;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeaturePositionMode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SequenceLayoutView;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureInfo;
import com.zalvevio.api.clc.print.PrintSetting;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.AlignmentIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.AlignmentSelection;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.AlignmentSequenceIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.events.AlignmentSequencesPermutedEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.IndexSequenceLocator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.SequenceSelection;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectListener;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.editors.framework.ZoomType;
import com.zalvevio.api.free.framework.datatransfer.AbstractPersistenceStructureVariantTransferHandler;
import com.zalvevio.api.free.framework.workspace.Workspace;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.plugins.editors.graphics.alignment.actions.DeleteAlignmentSelectionAction;
import com.zalvevio.plugins.editors.graphics.newsequence.SequenceEditorGuiProvider;
import com.zalvevio.plugins.editors.graphics.sequence.AlignmentSearchListener;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.KeyEvent;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.TransferHandler;

public class FreeAlignmentEditor extends AbstractMultiSequenceEditor implements AlignmentEditor
{
    public static final int UNOBFUSCATED = 0;
    /**
     * The alignment shown, set in validateInit from the first opened object; the canvas, searcher,
     * copied text and status messages all read from it.
     */
    protected Alignment alignment;
    /**
     * Created in initGraphicsEditorInstance and null before that, which the guarded delegators
     * below allow for.
     */
    private AlignmentDragEditor canvas;
    private TransferHandler transferHandler;
    private DeleteAlignmentSelectionAction deleteAction;
    /**
     * Registered on the alignment at the end of init and removed again in cleanupInner.
     */
    private ObjectListener alignmentListener;

    @Override
    public final MultiIndexer getMultiIndexer()
    {
        // While the canvas does not exist yet, a fresh indexer over the alignment is returned
        // instead, or null when there is no alignment either.
        return canvas == null ? (alignment == null ? null : new AlignmentIndexer(alignment)) : canvas.getMultiIndexer();

    }

    @Override
    protected boolean validateInit(WorkbenchManager mgr, ClcObject[] objects) {
        if (!super.validateInit(mgr, objects)) {
            return false;
        }
        // Only the first object is used, matching canEdit, which accepts exactly one Alignment
        // class.
        this.alignment = (Alignment) objects[0];
        // Rejecting an empty alignment here means later code that reads sequence 0, such as
        // getAlphabet, always has one to read.
        if (alignment.getSequenceCount() == 0) {
        	setErrorView("Cannot show an empty alignment. Please close this view.");
        	return false;
        }
        return true;
    }

    @Override
    protected void initGraphicsEditorInstance(WorkbenchManager manager, ClcObject[] objects, Workspace workspace) {
        super.initGraphicsEditorInstance(manager, objects, workspace);
        deleteAction = new DeleteAlignmentSelectionAction();
        deleteAction.initBase(manager);
        // Gives the action this editor as its context; the alignment listener sets it again after
        // every event so the action sees the changed alignment.
        deleteAction.setContext(this, null, null);

        // Offers plain text only, and import is refused below, so the handler serves copying
        // alone.
        transferHandler = new AbstractPersistenceStructureVariantTransferHandler(new DataFlavor[] {DataFlavor.stringFlavor}) {

			private static final long serialVersionUID = -1865514490155699527L;

			@Override
            protected PersistenceStructure[] getPersistenceStructures() {
                // With no selection there is nothing to transfer, and null is returned.
                if (hasSelection()) {
                    Alignment editted = alignment.extractSelection();
                    return new PersistenceStructure[] {editted};
                }
                return null;
            }

            // The state tells whether the copied text should include the complementary strand
            @Override
            protected Object getVariantTransferableState(JComponent component)
            {
                // True only for a double-stranded layout with a selection whose strand is
                // undefined; in that case each row is copied together with its complement.
                return getLayoutModel().isDoubleStranded() && hasSelection() &&
                    alignment.getSelection().getRegion().getStrand() == Region.STRAND_UNDEFINED;
            }

            @Override
            protected Object getVariantTransferData(Object state,
                    DataFlavor flavor, PersistenceStructure[] data)
                    throws UnsupportedFlavorException {
                if (flavor == DataFlavor.stringFlavor) {
                    // Exactly one structure, the extracted selection, is expected; anything else
                    // yields no text.
                    if (data == null || data.length != 1) {
                        return null;
                    }
                    Alignment alignment = (Alignment) data[0];
                    if (alignment == null) {
                        return null;
                    }
                    boolean ds = (Boolean) state;
                    // Example: a 100-column, 3-sequence extract gives 300 residues single-stranded
                    // and 600 double-stranded, because each row is doubled by its complement.
                    int textLen = ds ? 2 * alignment.getLength() * alignment.getSequenceCount()
                            : alignment.getLength() * alignment.getSequenceCount();
                    // Above the threshold an explanatory message is returned as the copied text
                    // instead of the residues.
                    if (textLen > EditorThresholds.TOO_LONG_STRING) {
                        NumberFormat integerInstance = NumberFormat.getIntegerInstance();
                        return "Cannot copy more than "
                                + integerInstance.format(EditorThresholds.TOO_LONG_STRING)
                                + " residues as text. "
                                + "Consider exporting as a Clustal or Nexus file instead.";
                    }
                    StringBuffer seqRows = new StringBuffer();
                    for (int i = 0; i < alignment.getSequenceCount(); i++) {
                        // The separator goes before each row but the first; in double-stranded
                        // mode each block already ends with one, so blocks come out divided by an
                        // empty line.
                        if (i > 0) {
                            seqRows.append(Platform.getLineSeparator());
                        }
                        if (ds) {
                            String seq = alignment.getSequenceString(i);
                            // The complement is built with the sequence's own alphabet.
                            String complement = AlphabetTools.getComplement(seq,
                                    alignment.getSequence(i).getAlphabet());
                            seqRows.append(seq).append(Platform.getLineSeparator()).append(
                                    complement).append(Platform.getLineSeparator());
                        } else {
                            seqRows.append(alignment.getSequenceString(i));
                        }
                    }
                    return seqRows.toString();
                }
                throw new UnsupportedFlavorException(flavor);
            }

            @Override
            protected void doImport(PersistenceStructure[] data) {
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean canImport(JComponent component, DataFlavor[] flavors) {
                return false;
            }

            @Override
            public int getSourceActions(JComponent c) {
                return COPY;
            }
        };
        alignmentListener = new ObjectListener() {
            // Snapshot of whether a selection existed, compared after each event so
            // canZoomNowChanged fires only when that state flips.
            private boolean hadSelection = hasSelection();

            @Override
            public void eventOccurred(ObjectEvent ev)
            {
                if (ev instanceof AlignmentSequencesPermutedEvent)
                {
                    AlignmentSequencesPermutedEvent perm = (AlignmentSequencesPermutedEvent)ev;

                    // Reorders the mark flags with the same permutation as the sequences so each
                    // mark stays with its sequence.
                    markedSeqs = perm.getPermutation().getPermuted(markedSeqs);

                }
                deleteAction.setContext(FreeAlignmentEditor.this, null, null);
                // Copy and delete availability depend on the selection, so both are refreshed on
                // every alignment event.
                updateClipBoardActions();
                postSelectionInfo();

                boolean hasSelection = hasSelection();
                if (hadSelection != hasSelection)
                {
                    hadSelection = hasSelection;
                    canZoomNowChanged();
                }
            }
        };
        // The canvas is built before the listener is registered, and then attached as a child of
        // the inherited canvas.
        initCanvas();
        alignment.addListener(alignmentListener);
        getCanvas().addChild(canvas);
    }

    @Override
    protected List<FeaturePositionMode> getFeaturePositionModes() {
        return CreateList.of(FeaturePositionMode.ON_SEQUENCE, FeaturePositionMode.NEXT_TO_SEQUENCE);
    }

    @Override
    protected void prepareForGraphicsPrintOrExport(PrintSetting mode, boolean legalGUI)
    {
        super.prepareForGraphicsPrintOrExport(mode, legalGUI);
        if (mode != PrintSetting.VIEW) {
            // Print and export modes other than VIEW switch the canvas into printing mode;
            // cleanupAfterGraphicsPrintOrExport switches it back for the same modes.
            canvas.setPrinting(true);
        }
    }

    @Override
    public boolean isLineWrappingAllowedInPrint() {
        // Wrapping is allowed in print only when the layout's wrap length equals the whole
        // alignment length, that is, when the view is not wrapped.
        int wrapLength = getLayoutModel().getActualWrapLength(alignment.getLength());
        return wrapLength == alignment.getLength();
    }

    @Override
    protected void cleanupAfterGraphicsPrintOrExport(PrintSetting mode)
    {
        super.cleanupAfterGraphicsPrintOrExport(mode);
        if (mode != PrintSetting.VIEW) {
            canvas.setPrinting(false);
        }
    }

    @Override
    protected AbstractLocalSearchListener createSearchListener()
    {
        // The searcher works on this editor's alignment and reports through the inherited search
        // model.
        AlignmentSearcher searcher = new AlignmentSearcherImpl();
        searcher.setAlignment(alignment);
        return new AlignmentSearchListener(this, searcher, searchModel);
    }

    @Override
    public final boolean hasSelection() {
        // False while the alignment is not yet set, so this is usable during init.
        return alignment != null && !alignment.getSelection().isEmpty();
    }

    @Override
    protected final TransferHandler getTransferHandler() {
        return transferHandler;
    }

    @Override
    protected final Action getDeleteAction() {
        return deleteAction;
    }

    @Override
    public boolean isDefaultEditor() {
        return true;
    }

    @Override
    protected void cleanupInner()
    {
        super.cleanupInner();
        // Both guards let cleanup run after a partial init.
        if (canvas != null) {
            canvas.cleanup();
        }
        if (alignment != null) {
            alignment.removeListener(alignmentListener);
        }
    }

    @Override
    public void dispatchKeyEvent(KeyEvent event) {
        if (event.getID() == KeyEvent.KEY_PRESSED) {
            // In debug mode only, '?' prints for each sequence its length and the sequence
            // positions of the first and last 20 alignment columns.
            if (event.getKeyChar() == '?' && ApplicationContext.DEBUGMODE) {
                DecimalFormat format = new DecimalFormat("0");
                for (int i =0; i < alignment.getSequenceCount(); i++) {
                    System.out.println("Len " + alignment.getSequence(i).getLength());
                    System.out.print(format.format(i)+"  ");
                    for (int j = 0; j < alignment.getLength() && j < 20; j++) {
                        System.out.print(" "+format.format(alignment.getSequencePosition(i,j)));
                    }
                    System.out.print("  .....  ");
                    for (int j = alignment.getLength()-20; j < alignment.getLength(); j++) {
                        System.out.print(" "+format.format(alignment.getSequencePosition(i,j)));
                    }
                    System.out.println();
                }
                System.out.println();
                System.out.println();
            }
            if (event.getKeyCode() == KeyEvent.VK_A && Platform.isControlOrCommandDown(event)) {
                // Ctrl or Command with A selects every sequence over the full column range, and
                // the key is still passed on to the base editor afterwards.
                boolean[] selectedSequences = new boolean[alignment.getSequenceCount()];
                Arrays.fill(selectedSequences, true);
                alignment.getSelection().setSelection(selectedSequences,
                        new Region(0, alignment.getLength()));
            } else if (event.getKeyCode() == KeyEvent.VK_LEFT && Platform.isControlOrCommandDown(event)) {
                // Ctrl or Command with left or right shifts the selection and returns, so the base
                // editor never sees these keys.
                canvas.moveSelectionLeft();
                return;
            } else if (event.getKeyCode() == KeyEvent.VK_RIGHT && Platform.isControlOrCommandDown(event)) {
                canvas.moveSelectionRight();
                return;
            }
            // Shift with an arrow grows or shrinks the selection by one column horizontally or by
            // one sequence vertically, then falls through to the base editor.
            if (event.getID() == KeyEvent.KEY_PRESSED && event.isShiftDown()) {
                if (event.getKeyCode() == KeyEvent.VK_RIGHT) {
                    canvas.extendSelectionBy(1);

                } else if (event.getKeyCode() == KeyEvent.VK_LEFT) {
                    canvas.extendSelectionBy(-1);
                }
                else if (event.getKeyCode() == KeyEvent.VK_UP)
                {
                    canvas.extendSequenceSelection(-1);
                }
                else if (event.getKeyCode() == KeyEvent.VK_DOWN)
                {
                    canvas.extendSequenceSelection(1);
                }
            }
        }
        super.dispatchKeyEvent(event);
    }



    private void initCanvas() {
        canvas = new AlignmentDragEditor(this, alignment);

        // Blocks are created once here; later changes go through the recreateBlocks and
        // repopulateBlocks delegators.
        canvas.recreateBlocks();
    }

    @Override
    protected void recreateBlocks()
    {
        // This and the next three delegators do nothing before the canvas exists, so the base
        // editor may call them early.
        if (canvas != null) {
            canvas.recreateBlocks();
        }
    }

    @Override
    protected void repopulateBlocks()
    {
        if (canvas != null) {
            canvas.repopulateBlocks();
        }
    }

    @Override
    protected void saveViewPosition() {
        if (canvas != null) {
            canvas.saveViewPosition();
        }
    }

    @Override
    protected void restoreViewPosition() {
        if (canvas != null) {
            canvas.restoreViewPosition();
        }
    }

    @Override
    protected EditorGuiProvider createEditorGuiProvider()
    {
        return new AlignmentEditorGuiProvider(new SequenceEditorGuiProvider(this));
    }

    @Override
    public Alignment getAlignment() {
        return alignment;
    }

    @Override
    protected int getSequenceCount()
    {
        return alignment.getSequenceCount();
    }

    @Override
    protected void setScale(double scale)
    {
        // Only the horizontal scale follows the zoom; the vertical scale is kept at 1.
        canvas.setScale( scale, 1 );
    }

    @Override
    protected double getSplitY() {
        if (canvas == null) {
            return 0;
        }
        return canvas.getSplitY();
    }

    @Override
    protected void setMinScaleX(double minScale) {
        canvas.setMinScaleX(minScale);
        // Raises the current scale when it falls below the new minimum, so the view never stays
        // zoomed out past it.
        if(canvas.getScaleX() < minScale)
            setScale(minScale);
    }

    @Override
    protected double getNonStretchableWidth(boolean alsoMaxiumMargin) {
        return canvas.getNonStretchableWidth(alsoMaxiumMargin);
    }

    @Override
    protected double getStretchableWidth() {
        // Width of the stretchable part in the current view; the full variant below measures to
        // the full maximum instead.
        return canvas.getStretchableMax() - canvas.getStretchableMin();
    }

    @Override
    protected double getFullStretchableWidth() {
        return canvas.getFullStretchableMax() - canvas.getStretchableMin();
    }

    @Override
    protected double getScale() {
        return canvas.getScaleX();
    }

    @Override
    protected Collection<String> getFeatureTypes() {
        return FeatureTools.getTypes(alignment);
    }

    @Override
    public Alphabet getAlphabet() {
        // Takes the alphabet from the first sequence, which validateInit guarantees exists.
        return alignment.getSequence(0).getAlphabet();
    }

    @Override
    public boolean canEdit(Class<?>[] classes) {
            return classes!=null && classes.length == 1 && Alignment.class
                    .isAssignableFrom(classes[0]);
    }

    @Override
    public String getSideTitle() {
        return getName();
    }

    @Override
    public String getName()
    {
        return "Alignment";
    }

    @Override
    public ClcIcon getMenuIcon()
    {
        return new DefaultClcIcon("editors/alignment");
    }

    public double getVersion()
    {
        return 1.0;
    }

    @Override
    public String getClassKey()
    {
        // The key is a fixed string rather than this class's own name.
        return "com.zalvevio.plugins.editors.graphics.sequence.AlignmentEditor";
    }

    @Override
    protected ActionGroup getCanvasActionGroup()
    {
        // Action groups are looked up by name in the manager's action manager.
        return manager.getActionManager().findActionGroup(
                "AlignmentCanvasActionGroup");
    }

    @Override
    protected ActionGroup getNameActionGroup()
    {
        return manager.getActionManager()
                .findActionGroup("AlignmentNameActionGroup");
    }

    @Override
    protected ActionGroup getFeatureActionGroup()
    {
        return manager.getActionManager().findActionGroup(
                "AlignmentFeatureActionGroup");
    }

    @Override
    protected ActionGroup getSelectionActionGroup()
    {
        return manager.getActionManager().findActionGroup(
                "AlignmentSelectionActionGroup");
    }

    @Override
    protected void adjustSelectionFeatureInfo(Sequence dnaConsensus,
            FeatureInfo featureInfo)
    {
        // The feature info region is set to the selection region, in alignment columns.
        featureInfo.region = alignment.getSelection().getRegion();
    }

    @Override
    protected ZoomType getInitialZoom() {
        return ZoomType.ZOOM_MAX;
    }




    @Override
    public double[] getHorizontalPositionRanges(double leftPos, double rightPos, double margin)
    {
        return canvas.getHorizontalPositionRanges(leftPos, rightPos, margin);
    }

    @Override
    public double[] getVerticalPositionRanges(double topPos, double bottomPos, double margin)
    {
        return canvas.getVerticalPositionRanges(topPos, bottomPos, margin);
    }

    private void postSelectionInfo()
    {
        // Builds the status-bar message for the current selection; with no selection region
        // nothing is posted.
        AlignmentSelection selection = alignment.getSelection();
        Region reg = selection.getRegion();
        if (reg == null) {
            return;
        }
        // Finds the single selected sequence, where -1 means none or more than one. Example: with
        // sequences 1 and 3 selected, onlySeq becomes 1, then the second hit resets it to -1 and
        // stops the loop.
        int onlySeq = -1;
        for (int i = 0; i < alignment.getSequenceCount(); i++) {
            if (selection.isSequenceSelected(i)) {
                if (onlySeq != -1) {
                    onlySeq = -1;
                    break;
                }
                onlySeq = i;
            }
        }
        if (onlySeq != -1) {
            // With exactly one sequence selected, the message also gives the region in that
            // sequence's own positions, converted through an indexer for it.
            Region seqRegion = RegionTools.convertFromAlignmentCoordinates(reg,
                    new AlignmentSequenceIndexer(alignment, onlySeq));
            manager.getMainFrame().postInformation(
                    getMessageForRegion("Alignment selection:", reg, alignment
                            .getSequence(onlySeq), seqRegion, true, true));
        } else {
            manager.getMainFrame().postInformation(
                    getMessageForRegion("Alignment selection:", reg, true, true));
        }
    }

    @Override
    protected String getMessageForPositionRange(
            MousePositionRange mousePositionRange)
    {
        // The locator's index names the sequence under the mouse, and the hovered columns are
        // converted into that sequence's positions.
        int index = ((IndexSequenceLocator) mousePositionRange.locator()).index;
        Sequence seq = alignment.getSequence(index);
        Region reg = mousePositionRange.asRegion();
        Region seqRegion = RegionTools.convertFromAlignmentCoordinates(reg,
                new AlignmentSequenceIndexer(alignment, index));
        return getMessageForRegion("Alignment position:", reg, seq, seqRegion,
                true, false);
    }

    @Override
    protected String getMessageForFeature(FeatureOnSequence featureOnSequence)
    {
        Region seqRegion = featureOnSequence.feature.getRegion();
        // The feature region is in sequence positions, so it is mapped to alignment columns
        // through an indexer for the feature's sequence.
        int index = alignment.getSequenceNumber(featureOnSequence.sequence);
        AlignmentSequenceIndexer asi = new AlignmentSequenceIndexer(alignment,
                index);
        Region alignmentRegion = RegionTools.convertToAlignmentCoordinates(seqRegion, asi);
        return getMessageForRegion("Annotation: " +featureOnSequence.feature.getType(), alignmentRegion,
                featureOnSequence.sequence, seqRegion, true, true);
    }

    @Override
    protected void objectHighlighted(Object prev, Object now) {

        super.objectHighlighted(prev, now);
        // Selection highlights refresh the status message the same way alignment events do.
        if (now instanceof SequenceSelection) {
            postSelectionInfo();
        }
    }

    @Override
    public SequenceLayoutView createSequenceLayoutView() {
        return new SequenceLayoutView(getLayoutModel(), true);
    }

    @Override
    public String getClcHelpId() {
        return "free_alignment_editor";
    }

    @Override
    public int getPreferredLocation() {
        return 5;
    }

    /**
     * Takes over the whole user state from other alignment editors.
     */
    @Override
    public void transferUserStateFrom(
            Class<? extends Editor> editorClazz, Serializable state)
    {
        // Editor classes other than alignment editors go through the base implementation.
        if (AlignmentEditor.class.isAssignableFrom(editorClazz)) {
            transferUserState(state);
        } else {
            super.transferUserStateFrom(editorClazz, state);
        }
    }

    @Override
    public boolean canZoom(ZoomType zoomtype)
    {
        // Zoom to selection is always offered, but canZoomNow enables it only while a selection
        // exists, and the alignment listener signals each change in that.
        if (zoomtype == ZoomType.ZOOM_SELECTION) {
            return true;
        } else {
            return super.canZoom(zoomtype);
        }
    }

    @Override
    public boolean canZoomNow(ZoomType zoomtype)
    {
        if (zoomtype == ZoomType.ZOOM_SELECTION) {
            return hasSelection();
        } else {
            return super.canZoomNow(zoomtype);
        }
    }

    @Override
    public void doZoom(ZoomType zoomtype)
    {
        if (zoomtype == ZoomType.ZOOM_SELECTION) {
            AlignmentSelection selection = alignment.getSelection();
            Region region = selection.getRegion();
            if (region != null) {
                // The first selected sequence is passed to the canvas zoom, together with the
                // columns from the selection's first to its last position.
                int seq = -1;
                for (int i = 0; i < alignment.getSequenceCount(); i++) {
                    if (selection.isSequenceSelected(i)) {
                        seq = i;
                        break;
                    }
                }
                Sequence sequence = alignment.getSequence(seq);
                canvas.zoomToRange(region.getFirstPos().getMin(), region
                        .getLastPos().getMax(), sequence);
                return;
            }
        } else {
            super.doZoom(zoomtype);
        }
    }
}
