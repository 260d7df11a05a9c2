/*
 * Displays and edits one alignment by building a single root drawing node and handing it most of
 * the layout, scaling, paging and selection-moving work. Setup runs in a fixed order: validateInit
 * rejects an alignment with no sequences, then initGraphicsEditorInstance creates the delete
 * action, a copy-only transfer handler and an alignment listener, builds the root node, starts
 * listening and attaches the node to the canvas. The listener keeps marked rows, the delete
 * action, clipboard actions, the status-bar message and zoom availability in step with every
 * alignment change. cleanupInner releases the root node and detaches the listener.
 */
package com.zalvevio.plugins.editors.graphics.alignment;

import com.zalvevio.algorithms.search.SimpleAlignmentSearcher;
import com.zalvevio.api.base.math.permutation.Permutation;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.clc.algorithms.search.AlignmentSearcher;
import com.zalvevio.api.clc.editors.EditorThresholds;
import com.zalvevio.api.clc.editors.graphics.sequence.drawing.MousePositionRange;
import com.zalvevio.api.clc.plugins.editors.graphics.alignment.AlignmentEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.alignment.DefaultAlignmentEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AbstractLocalSearchListener;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AlignmentEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.EditorGuiProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.FeatureOnSequence;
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
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;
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
import com.zalvevio.plugins.editors.graphics.alignment.drawing.ProgeneAlignmentRootNode;
import com.zalvevio.plugins.editors.graphics.newsequence.FreeBasicEditorGuiProvider;
import com.zalvevio.plugins.editors.graphics.sequence.LocalAlignmentSearchListener;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.KeyEvent;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.TransferHandler;

/**
 * Fundamental editor for viewing and editing alignments.
 * <p>
 * All drawing and views are contained inside the root node.
 * </p>
 * 
 */
public class FreeAlignmentEditor extends AbstractMultiSequenceEditor<AlignmentEditorModel> implements AlignmentEditor {
    /**
     * Built in setRootNode during initGraphicsEditorInstance and null before that, which is why
     * some delegating methods check it; setScale, getScale, the width getters and the page-range
     * getters assume setup has finished.
     */
    private ProgeneAlignmentRootNode rootNode;
    /**
     * Copy-only handler that exports the current selection as plain text; it is created once per
     * editor during setup.
     */
    private TransferHandler transferHandler;

    /**
     * Owned by this editor and handed back by getDeleteAction; its context is set again on every
     * alignment event.
     */
    private DeleteAlignmentSelectionAction deleteAction;
    // always forward any event from the model to this object
    private ObjectListener alignmentListener;

    /** {@inheritDoc} */
    @Override
    protected AlignmentEditorModel createEditorModel(final ClcObject[] models) {
        // Only the first model is used, and the cast relies on it being an Alignment, which
        // canEdit demands by accepting exactly one Alignment type.
        return new DefaultAlignmentEditorModel((Alignment) models[0]);
    }


    /**
     * Before the root node exists, a fresh AlignmentIndexer is built from the alignment on each
     * call (or null when there is no alignment); afterwards the root node's indexer is used.
     */
    @Override
    public final MultiIndexer getMultiIndexer() {
        if (rootNode == null) {
            if (getAlignment() == null) {
                return null;
            }
            return new AlignmentIndexer(getAlignment());
        }
        return rootNode.getMultiIndexer();
    }

    /** {@inheritDoc} */
    @Override
    protected boolean validateInit(final WorkbenchManager manager, final ClcObject[] models) {
        if (!super.validateInit(manager, models)) {
            return false;
        }
        // An alignment with no sequences gets an error view instead of the editor, and returning
        // false stops further setup.
        if (((Alignment) models[0]).getSequenceCount() == 0) {
            setErrorView("Cannot show an empty alignment. Please close this view.");
            return false;
        }
        return true;
    }

    /** {@inheritDoc} */
    @Override
    protected void initGraphicsEditorInstance(final WorkbenchManager manager, final ClcObject[] models, final Workspace editorWorkspace) {
        super.initGraphicsEditorInstance(manager, models, editorWorkspace);

        // The delete action is set up from the manager and given this editor as context, so it
        // acts on this editor's selection.
        deleteAction = new DeleteAlignmentSelectionAction();
        deleteAction.initNoRegistering(manager);
        deleteAction.setContext(this, null, null);

        // Offers only the string flavor; importing is refused further down, so this handler serves
        // copy only.
        transferHandler = new AbstractPersistenceStructureVariantTransferHandler(new DataFlavor[] { DataFlavor.stringFlavor }) {
            private static final long serialVersionUID = -1865514490155699527L;

            @Override
            protected PersistenceStructure[] getPersistenceStructures() {
                // With a selection, the selected part is extracted into a new one-element
                // alignment array; without one, null is returned and nothing is exported.
                if (hasSelection()) {
                    Alignment result = getAlignment().extractSelection();
                    return new PersistenceStructure[] { result };
                }
                return null;
            }

            @Override
            protected Object getVariantTransferableState(final JComponent component) {
                // True only when the layout shows both strands, something is selected and the
                // selection's strand is undefined; this Boolean comes back as the state argument
                // of getVariantTransferData and decides whether complement lines are written.
                return ((AlignmentEditorModel) editorModel).getLayoutModel().isDoubleStranded()
                        && hasSelection()
                        && getAlignment().getSelection().getRegion().getStrand() == Region.STRAND_UNDEFINED;
            }

            @Override
            protected Object getVariantTransferData(final Object state, final DataFlavor flavor, final PersistenceStructure[] structures)
                    throws UnsupportedFlavorException {
                if (flavor == DataFlavor.stringFlavor) {
                    if (structures != null && structures.length == 1) {
                        Alignment extractedSelection = (Alignment) structures[0];

                        if (extractedSelection == null) {
                            return null;
                        }

                        boolean doubleStranded = (Boolean) state;
                        // Counts residues before building text, doubling for two strands: for
                        // example 40 sequences of length 1000, double-stranded, give 2 * 1000 * 40
                        // = 80000; above the threshold, a notice string is returned as the copied
                        // text instead of the residues.
                        if ((doubleStranded ? 2 : 1) * extractedSelection.getLength() * extractedSelection.getSequenceCount() > EditorThresholds.TOO_LONG_STRING) {
                            NumberFormat format = NumberFormat.getIntegerInstance();
                            return "Cannot copy more than " + format.format(EditorThresholds.TOO_LONG_STRING) + " residues as text. Consider exporting as a Clustal or Nexus file instead.";
                        }

                        // Sequences are joined by the platform line separator. In double-stranded
                        // mode each sequence adds its string, a separator, its complement and
                        // another separator, so with two sequences the text reads pos0, neg0, an
                        // empty line, pos1, neg1, and ends with a separator.
                        StringBuffer sb = new StringBuffer();
                        for (int i = 0; i < extractedSelection.getSequenceCount(); i++) {
                            if (i > 0) {
                                sb.append(Platform.getLineSeparator());
                            }
                            if (doubleStranded) {
                                String positiveStrand = extractedSelection.getSequenceString(i);
                                // The complement is computed with the alphabet of that sequence,
                                // so each row may use its own alphabet.
                                String negativeStrand = AlphabetTools.getComplement(positiveStrand, extractedSelection.getSequence(i).getAlphabet());
                                sb.append(positiveStrand).append(Platform.getLineSeparator()).append(negativeStrand).append(Platform.getLineSeparator());
                            } else {
                                sb.append(extractedSelection.getSequenceString(i));
                            }
                        }
                        return sb.toString();
                    } else {
                        return null;
                    }
                } else {
                    // Any flavor other than the string flavor is rejected with the standard
                    // exception.
                    throw new UnsupportedFlavorException(flavor);
                }
            }

            @Override
            public boolean canImport(final JComponent comp, final DataFlavor[] transferFlavors) {
                // Pasting into the editor is never accepted, doImport throws if reached, and only
                // COPY is offered as a source action.
                return false;
            }

            @Override
            protected void doImport(final PersistenceStructure[] structures) {
                throw new UnsupportedOperationException();
            }

            @Override
            public int getSourceActions(final JComponent c) {
                return COPY;
            }
        };

        alignmentListener = new ObjectListener() {
            // Captured when the listener is created, so the first comparison is made against the
            // selection state at setup time.
            private boolean previousHasSelection = hasSelection();

            @Override
            public void eventOccurred(final ObjectEvent event) {
                // When the alignment's sequences are reordered, the marked rows get the same
                // permutation so each mark stays on its sequence.
                if (event instanceof AlignmentSequencesPermutedEvent) {
                    AlignmentSequencesPermutedEvent permutedEvent = (AlignmentSequencesPermutedEvent) event;
                    Permutation permutation = permutedEvent.getPermutation();
                    markedHolder.permute(permutation);
                }

                // These refreshes run for every event, whatever its type, so the delete action,
                // clipboard actions and status message always follow the latest alignment state.
                deleteAction.setContext(FreeAlignmentEditor.this, null, null);
                updateClipBoardActions();
                setSelectionMessage();
                boolean hasSelection = hasSelection();
                // Zoom-to-selection is available only when a selection exists (see canZoomNow), so
                // listeners are told only when the selection switches between empty and non-empty.
                if (previousHasSelection != hasSelection) {
                    previousHasSelection = hasSelection;
                    canZoomNowChanged();
                }
            }
        };

        // The root node and its blocks are built first, then listening starts, then the node is
        // attached to the canvas; cleanupInner undoes the node and the listener.
        setRootNode();
        getAlignment().addListener(alignmentListener);
        getCanvas().addChild(rootNode);
    }

    /** {@inheritDoc} */
    @Override
    protected void prepareForGraphicsPrintOrExport(final PrintSetting printSetting, final boolean isPdf) {
        super.prepareForGraphicsPrintOrExport(printSetting, isPdf);
        // For any output other than the on-screen view, the root node is made to keep an exact
        // height; cleanupAfterGraphicsPrintOrExport uses the same test to switch it back, so both
        // must change together.
        if (printSetting != PrintSetting.VIEW) {
            rootNode.setEnsureExactHeight(true);
        }
    }

    @Override
    public boolean isLineWrappingAllowedInPrint() {
        // Wrapping is allowed in print only when the layout does not wrap on screen: for length
        // 500, an actual wrap length of 500 gives true and 60 gives false.
        return editorModel.getLayoutModel().getActualWrapLength(getAlignment().getLength()) == getAlignment().getLength();
    }

    /** {@inheritDoc} */
    @Override
    protected void cleanupAfterGraphicsPrintOrExport(final PrintSetting printSetting) {
        super.cleanupAfterGraphicsPrintOrExport(printSetting);
        if (printSetting != PrintSetting.VIEW) {
            rootNode.setEnsureExactHeight(false);
        }
    }

    /** {@inheritDoc} */
    @Override
    protected AbstractLocalSearchListener createSearchListener() {
        // The searcher is bound to the alignment present when the listener is created.
        AlignmentSearcher asearcher = new SimpleAlignmentSearcher();
        asearcher.setAlignment(getAlignment());
        return new LocalAlignmentSearchListener(this, asearcher, editorModel.getSearchModel());
    }

    /** {@inheritDoc} */
    @Override
    public final boolean hasSelection() {
        // Returns false rather than failing when there is no editor model yet.
        return getAlignment() != null && !getAlignment().getSelection().isEmpty();
    }

    /** {@inheritDoc} */
    @Override
    protected final TransferHandler getTransferHandler() {
        return transferHandler;
    }

    /** {@inheritDoc} */
    @Override
    protected final Action getDeleteAction() {
        return deleteAction;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isDefaultEditor() {
        return true;
    }

    /** {@inheritDoc} */
    @Override
    protected void cleanupInner() {
        // Releases the root node and detaches the listener before the superclass cleanup runs;
        // each step checks for null, so cleanup also works when setup stopped early.
        if (rootNode != null) {
            rootNode.cleanup();
        }
        if (getAlignment() != null) {
            getAlignment().removeListener(alignmentListener);
        }
        super.cleanupInner();
    }

    /** {@inheritDoc} */
    @Override
    public void dispatchKeyEvent(final KeyEvent event) {
        Alignment alignment = getAlignment();

        if (event.getID() == KeyEvent.KEY_PRESSED) {
            // In debug mode only, '?' prints each sequence's length and the sequence positions for
            // the first 20 and the last 20 alignment columns.
            if (event.getKeyChar() == '?' && ApplicationContext.DEBUGMODE) {
                DecimalFormat df = new DecimalFormat("0");
                for (int i = 0; i < alignment.getSequenceCount(); i++) {
                    System.out.println("Len " + alignment.getSequence(i).getLength());
                    System.out.print(df.format(i) + "  ");
                    for (int j = 0; j < alignment.getLength() && j < 20; j++) {
                        System.out.print(" " + df.format(alignment.getSequencePosition(i, j)));
                    }
                    System.out.print("  .....  ");
                    for (int j = alignment.getLength() - 20; j < alignment.getLength(); j++) {
                        System.out.print(" " + df.format(alignment.getSequencePosition(i, j)));
                    }
                    System.out.println();
                }
                System.out.println();
                System.out.println();
            }
            // Ctrl or Command with A selects every sequence over a region from 0 to the alignment
            // length; the event then still passes through the Shift handling and on to the
            // superclass.
            if (event.getKeyCode() == KeyEvent.VK_A && Platform.isControlOrCommandDown(event)) {
                boolean[] isSelected = new boolean[alignment.getSequenceCount()];
                Arrays.fill(isSelected, true);
                alignment.getSelection().setSelection(isSelected, new Region(0, alignment.getLength()));
            } else if (event.getKeyCode() == KeyEvent.VK_LEFT && Platform.isControlOrCommandDown(event)) {
                rootNode.moveSelectionLeft();
                return;
            } else if (event.getKeyCode() == KeyEvent.VK_RIGHT && Platform.isControlOrCommandDown(event)) {
                rootNode.moveSelectionRight();
                return;
            }

            // Shift with an arrow moves the selection one column left or right, or one row up or
            // down; unlike the Ctrl keys, the event still reaches the superclass afterwards.
            if (event.getID() == KeyEvent.KEY_PRESSED && event.isShiftDown()) {
                if (event.getKeyCode() == KeyEvent.VK_RIGHT) {
                    rootNode.moveSelection(1);
                } else if (event.getKeyCode() == KeyEvent.VK_LEFT) {
                    rootNode.moveSelection(-1);
                } else if (event.getKeyCode() == KeyEvent.VK_UP) {
                    rootNode.moveSelectionUpDown(-1);
                } else if (event.getKeyCode() == KeyEvent.VK_DOWN) {
                    rootNode.moveSelectionUpDown(1);
                }
            }
        }
        super.dispatchKeyEvent(event);
    }

    private void setRootNode() {
        // The root node is built with this editor, the alignment and a renderer factory, and its
        // blocks are created at once so it can be drawn as soon as it is attached.
        rootNode = new ProgeneAlignmentRootNode(this, getAlignment(), new AlignmentInteractiveCanvasRendererFactory());
        rootNode.recreateBlocks();
    }

    /** {@inheritDoc} */
    @Override
    protected void recreateBlocks() {
        // This method and the three that follow forward to the root node and do nothing while it
        // has not been built.
        if (rootNode != null) {
            rootNode.recreateBlocks();
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void repopulateBlocks() {
        if (rootNode != null) {
            rootNode.revalidateBlocks();
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void saveViewPosition() {
        if (rootNode != null) {
            rootNode.saveViewPosition();
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void restoreViewPosition() {
        if (rootNode != null) {
            rootNode.restoreViewPosition();
        }
    }

    /** {@inheritDoc} */
    @Override
    protected EditorGuiProvider createEditorGuiProvider() {
        // The alignment-specific provider wraps a basic provider built for this editor.
        return new FreeAlignmentEditorGuiProvider(new FreeBasicEditorGuiProvider(this));
    }

    /** {@inheritDoc} */
    public Alignment getAlignment() {
        // Returns null while there is no editor model, which hasSelection, getMultiIndexer and
        // cleanupInner rely on.
        if (getEditorModel() == null) {
            return null;
        } else {
            return getEditorModel().getAlignment();
        }
    }

    /** {@inheritDoc} */
    @Override
    protected int getSequenceCount() {
        return getAlignment().getSequenceCount();
    }

    /** {@inheritDoc} */
    @Override
    protected void setScale(final double scale) {
        // Only the horizontal scale changes; the vertical scale is held at 1.0.
        rootNode.setScale(scale, 1.0);
    }

    /** {@inheritDoc} */
    @Override
    protected double getSplitY() {
        // Reports 0 until the root node exists.
        if (rootNode == null) {
            return 0;
        }
        return rootNode.getSplitY();
    }

    /** {@inheritDoc} */
    @Override
    protected void setMinScaleX(final double min) {
        // Raising the minimum also lifts a smaller current scale: with scale 0.2 and a new minimum
        // of 0.5, setScale(0.5) is called.
        rootNode.setMinScaleX(min);
        if (rootNode.getScaleX() < min) {
            setScale(min);
        }
    }

    /** {@inheritDoc} */
    @Override
    protected double getNonStretchableWidth(final boolean isSplit) {
        return rootNode.getMargin(isSplit);
    }

    /** {@inheritDoc} */
    @Override
    protected double getStretchableWidth() {
        // Width between the stretched minimum and maximum x; getFullStretchableWidth measures from
        // the same minimum to the full maximum instead.
        return rootNode.getStretchedMaxX() - rootNode.getStretchedMinX();
    }

    /** {@inheritDoc} */
    @Override
    protected double getFullStretchableWidth() {
        return rootNode.getStretchedFullMaxX() - rootNode.getStretchedMinX();
    }

    /** {@inheritDoc} */
    @Override
    protected double getScale() {
        return rootNode.getScaleX();
    }

    /** {@inheritDoc} */
    @Override
    public boolean canEdit(final Class<?>[] types) {
        // Accepts exactly one type, and only one that is Alignment or a subtype.
        return types != null && types.length == 1 && Alignment.class.isAssignableFrom(types[0]);
    }

    /** {@inheritDoc} */
    @Override
    public String getSideTitle() {
        return getName();
    }

    /** {@inheritDoc} */
    @Override
    public String getName() {
        return "Alignment";
    }

    /** {@inheritDoc} */
    @Override
    public ClcIcon getMenuIcon() {
        return new DefaultClcIcon("editors/alignment");
    }

    /** {@inheritDoc} */
    public double getVersion() {
        return 1.0;
    }

    /** {@inheritDoc} */
    @Override
    public String getClassKey() {
        // A fixed key string returned as is, not taken from this class's own name.
        return "com.zalvevio.plugins.editors.graphics.sequence.AlignmentEditor";
    }

    /** {@inheritDoc} */
    @Override
    protected ActionGroup getCanvasActionGroup() {
        // This and the next three action groups are looked up by name in the manager's action
        // manager.
        return manager.getActionManager().findActionGroup("AlignmentCanvasActionGroup");
    }

    /** {@inheritDoc} */
    @Override
    protected ActionGroup getNameActionGroup() {
        return manager.getActionManager().findActionGroup("AlignmentNameActionGroup");
    }

    /** {@inheritDoc} */
    @Override
    protected ActionGroup getFeatureActionGroup() {
        return manager.getActionManager().findActionGroup("AlignmentFeatureActionGroup");
    }

    /** {@inheritDoc} */
    @Override
    protected ActionGroup getSelectionActionGroup() {
        return manager.getActionManager().findActionGroup("AlignmentSelectionActionGroup");
    }

    /** {@inheritDoc} */
    @Override
    protected void adjustSelectionFeatureInfo(final Sequence sequence, final FeatureInfo featureInfo) {
        // The alignment selection's region is used whatever the sequence argument is.
        featureInfo.region = getAlignment().getSelection().getRegion();
    }

    /** {@inheritDoc} */
    @Override
    protected ZoomType getInitialZoom() {
        return ZoomType.ZOOM_MAX;
    }

    /** {@inheritDoc} */
    @Override
    public double[] getHorizontalPositionRanges(final double start, final double end, final double maxWidth) {
        return rootNode.getPageLimitsX(start, end, maxWidth);
    }

    /** {@inheritDoc} */
    @Override
    public double[] getVerticalPositionRanges(final double start, final double end, final double maxHeight) {
        return rootNode.getVerticalPositionRanges(start, end, maxHeight);
    }

    /**
     * Skips the message when the selection has no region. The loop finds the one selected row and
     * resets to -1 on a second: rows {2} give 2, and the region is converted into that sequence's
     * own coordinates for the message; rows {1, 3} give -1 and a message with alignment
     * coordinates only.
     */
    private void setSelectionMessage() {
        AlignmentSelection selection = getAlignment().getSelection();
        Region region = selection.getRegion();
        if (region == null) {
            return;
        }
        int seqNum = -1;
        for (int i = 0; i < getAlignment().getSequenceCount(); i++) {
            if (selection.isSequenceSelected(i)) {
                if (seqNum != -1) {
                    seqNum = -1;
                    break;
                }
                seqNum = i;
            }
        }
        if (seqNum != -1) {
            BasicIndexer indexer = new AlignmentSequenceIndexer(getAlignment(), seqNum);
            Region sequenceSelection = RegionTools.convertFromAlignmentCoordinates(region, indexer);
            manager.getMainFrame().postInformation(getMessageForRegion("Alignment selection:", region, getAlignment().getSequence(seqNum), sequenceSelection, true, true));
        } else {
            manager.getMainFrame().postInformation(getMessageForRegion("Alignment selection:", region, true, true));
        }
    }

    /** {@inheritDoc} */
    @Override
    protected String getMessageForPositionRange(final MousePositionRange mpr) {
        // The locator is cast to an index locator whose index is the sequence row; the hovered
        // range is reported both in alignment coordinates and converted to that sequence's
        // coordinates.
        int sequenceNumber = ((IndexSequenceLocator) mpr.locator()).getIndex();
        Sequence sequence = getAlignment().getSequence(sequenceNumber);
        Region regionInAlignmentCoord = mpr.asRegion();
        Region regionInSeqCoord = RegionTools.convertFromAlignmentCoordinates(regionInAlignmentCoord, new AlignmentSequenceIndexer(getAlignment(), sequenceNumber));
        return getMessageForRegion("Alignment position:", regionInAlignmentCoord, sequence, regionInSeqCoord, true, false);
    }

    @Override
    protected String getMessageForFeature(final FeatureOnSequence featureOnSequence) {
        Region regionInSeqCoord = featureOnSequence.feature.getRegion();
        // The feature region is in sequence coordinates and is mapped to alignment coordinates
        // through the indexer of the row that holds the feature's sequence.
        Region regionInAlignmentCoord = RegionTools.convertToAlignmentCoordinates(regionInSeqCoord, (BasicIndexer) new AlignmentSequenceIndexer(getAlignment(), getAlignment().getSequenceNumber(featureOnSequence.sequence)));
        return getMessageForRegion("Annotation: " + featureOnSequence.feature.getType(), regionInAlignmentCoord,
                featureOnSequence.sequence,
                regionInSeqCoord, true, true);
    }

    @Override
    protected void objectHighlighted(final Object source, final Object object) {
        super.objectHighlighted(source, object);
        // A highlighted sequence selection also refreshes the status-bar message, as alignment
        // events do.
        if (object instanceof SequenceSelection) {
            setSelectionMessage();
        }
    }

    @Override
    public SequenceLayoutView createSequenceLayoutView() {
        return new SequenceLayoutView(editorModel.getLayoutModel(), true);
    }

    /** {@inheritDoc} */
    @Override
    public String getClcHelpId() {
        return "free_alignment_editor";
    }

    /** {@inheritDoc} */
    @Override
    public int getPreferredLocation() {
        return 5;
    }

    /** {@inheritDoc} */
    @Override
    public void transferUserStateFrom(final Class<? extends Editor> source, final Serializable s) {
        // The full user state is taken only from alignment editors; from any other editor the
        // superclass decides what to transfer.
        if (AlignmentEditor.class.isAssignableFrom(source)) {
            // only do the full state transfer from alignment editors
            transferUserState(s);
        } else {
            super.transferUserStateFrom(source, s);
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean canZoom(final ZoomType type) {
        // Zoom-to-selection is always supported, but canZoomNow enables it only while a selection
        // exists.
        if (type == ZoomType.ZOOM_SELECTION) {
            return true;
        }
        return super.canZoom(type);
    }

    /** {@inheritDoc} */
    @Override
    public boolean canZoomNow(final ZoomType type) {
        if (type == ZoomType.ZOOM_SELECTION) {
            return hasSelection();
        }
        return super.canZoomNow(type);
    }

    /** {@inheritDoc} */
    @Override
    public void doZoom(final ZoomType type) {
        if (type == ZoomType.ZOOM_SELECTION) {
            AlignmentSelection selection = getAlignment().getSelection();
            Region region = selection.getRegion();
            if (region != null) {
                // Finds the first selected row; the zoom spans from the minimum of the region's
                // first position to the maximum of its last position and is centered on that row's
                // sequence.
                int firstActiveSequenceNumber = -1;
                for (int i = 0; i < getAlignment().getSequenceCount(); i++) {
                    if (selection.isSequenceSelected(i)) {
                        firstActiveSequenceNumber = i;
                        break;
                    }
                }
                Sequence firstActiveSequence = getAlignment().getSequence(firstActiveSequenceNumber);

                rootNode.zoomToAndCenter(region.getFirstPos().getMin(), region.getLastPos().getMax(), firstActiveSequence);
            }
        } else {
            super.doZoom(type);
        }
    }
}
