/*
 * Serves as the root drawing node of the sequence list view, with one block per sequence of the
 * list. The constructor hands a SequenceListIndexer to the superclass, registers a list listener
 * and attaches the selection mouse listener made by the factory. The list listener turns
 * selection, list, feature, residue and centering events into scrolling, feature-type updates,
 * revalidation or centering, then repaints. Parts are converted to list indexes with indexOf, and
 * sequences are converted back to parts with partOf. cleanup must be called to unregister the list
 * listener.
 */
package com.zalvevio.plugins.editors.graphics.sequencelist.drawing;

import com.zalvevio.api.base.algorithm.Edt;
import com.zalvevio.api.clc.plugins.editors.graphics.alignment.drawing.AbstractSequentialBlockNode;
import com.zalvevio.api.clc.plugins.editors.graphics.alignment.drawing.AbstractSequentialEditorRootNode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.LinearSequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.ForwardBackwardPosition;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.drawing.RootNodeSelectionMouseInputListener;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceCenterSelectionEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceFeatureEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceResiduesReplacedEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceSelectionChangedEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.IndexSequenceLocator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.SequenceSelection;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectListener;
import com.zalvevio.plugins.editors.graphics.sequencelist.SequenceListCanvasRendererFactory;

public final class SequenceListRootNode extends AbstractSequentialEditorRootNode {

    /**
     * The list being drawn; block creation, index checks, selection access and listener
     * registration all use it.
     */
    private final SequenceList sequenceList;
    private final SequenceListCanvasRendererFactory canvasRendererFactory;
    /**
     * Held in a field so that cleanup can remove exactly the listener that was added.
     */
    private final ObjectListener sequenceListListener;
    /**
     * Its isSelecting state lets the list listener tell a mouse drag apart from caret movement.
     */
    private final RootNodeSelectionMouseInputListener selectionMouseListener;

    public SequenceListRootNode(LinearSequenceTypeCanvasRendererContext canvasRendererContext, SequenceList sequenceList, SequenceListCanvasRendererFactory canvasRendererFactory) {
        // The indexer wraps this same list, so the superclass indexes the sequences that this node
        // draws.
        super(canvasRendererContext, new SequenceListIndexer(sequenceList));
        this.sequenceList = sequenceList;
        this.canvasRendererFactory = canvasRendererFactory;
        sequenceListListener = getNewSequenceListListener();
        // Registered for the node's lifetime and removed only in cleanup.
        sequenceList.addListener(sequenceListListener);
        // Created by the factory with this node and the renderer context, then added to this
        // node's mouse input listeners.
        selectionMouseListener = canvasRendererFactory.createSequenceListRootNodeSelectionMouseInputListener(this, canvasRendererContext);
        this.addMouseInputListener(selectionMouseListener);
    }

    @Override
    public AbstractSequentialBlockNode getNewBlock(int sequenceNumber) {
        // Uses the sequence's full length as the wrap length for both position providers of that
        // sequence's block.
        int wrapLength = sequenceList.getSequence(sequenceNumber).getLength();
        AbstractSequentialBlockNode block =
                new SequenceListBlockNode(getLetterPositionProvider(0, wrapLength), getLinePositionProvider(0, wrapLength), canvasRendererContext, this, sequenceNumber, nodeContainer, canvasRendererFactory);
        return block;
    }

    @Override
    protected int getBlockChildCount() {
        return multiIndexer.getSequenceCount(false, true);
    }

    @Override
    protected int findNodeWithResidue(SequencePart part, int position) {
        // The position argument is not used: the node is the list index of the part, or -1 when
        // that index is negative or not below the list size (for example, index 3 in a list of 3
        // gives -1).
        int result = indexOf(part);
        if (result >= 0 && sequenceList.size() > result) {
            return result;
        }
        return -1;
    }


    public int indexOf(SequencePart part) {
        // Requires the part's locator to be an IndexSequenceLocator, or the cast throws.
        return ((IndexSequenceLocator) part.locator()).getIndex();
    }

    private SequencePart partOf(BasicSequence bs) {
        // Maps a sequence back to a part at offset 0 through the indexer's locator, as needed by
        // the scrolling, centering and zooming calls.
        return SequencePart.valueOf(multiIndexer.getSequenceLocator(bs), 0);
    }

    @Override
    protected boolean keepCircularityMarkersWithSequence() {
        return true;
    }

    @Override
    public void cleanup() {
        // remove listeners
        super.cleanup();
        // Unregisters the list listener after the superclass cleanup; without this step the list
        // keeps a reference to this node.
        sequenceList.removeListener(sequenceListListener);
    }

    private ObjectListener getNewSequenceListListener() {
        return new ObjectListener() {
            public void eventOccurred(ObjectEvent event) {
                // The checks below are independent ifs, so an event of several matching types
                // triggers each matching branch.
                if (event instanceof SequenceSelectionChangedEvent) {
                    Sequence sequence = ((SequenceEvent) event).getSequence();
                    SequenceSelection selection = sequence.getSelection();
                    if (selection.getActivePosition() != null) {
                        // Scrolling to the active position is skipped while the mouse listener
                        // reports a selection in progress, and is done only when the context says
                        // to follow the selection.
                        if (!selectionMouseListener.isSelecting()) {
                            // if in here, then the selection event was probably caused by caret movements so scroll if necessary
                            // also scroll depending on contents of preferences
                            if (canvasRendererContext.shouldFollowSelection()) {
                                setViewPosition(selection.getActivePosition().position, partOf(sequence));
                            }
                        }
                    }
                }

                if (event instanceof SequenceListEvent) {
                    // the list has changed, so update the feature types
                    Edt.execute(new Runnable() {
                        public void run() {
                            canvasRendererContext.startModelUpdateBlock();
                            canvasRendererContext.updateFeatureTypes();
                            canvasRendererContext.endModelUpdateBlock();
                        }
                    });
                }

                if (event instanceof SequenceFeatureEvent) {
                    // features have been updated, so also update the feature layer panels
                    Edt.execute(new Runnable() {
                        public void run() {
                            canvasRendererContext.updateFeatureTypes();
                        }
                    });
                }

                if (event instanceof SequenceResiduesReplacedEvent) {
                    // Changed residues need the blocks revalidated, again through Edt.execute.
                    Edt.execute(new Runnable() {
                        public void run() {
                            canvasRendererContext.revalidateBlocksAndUpdateEditor();
                        }
                    });
                }

                if (event instanceof SequenceCenterSelectionEvent) {
                    Sequence sequence = ((SequenceCenterSelectionEvent) event).getSequence();
                    SequenceSelection selection = sequence.getSelection();
                    Region region = selection.getRegion();
                    // Centering is done only when the sequence has a selection region, and it uses
                    // the region's first minimum position.
                    if (region != null) {
                        centerViewPosition(region.getFirstPos().getMin(), partOf(sequence));
                    }
                }
                // Runs for every event, including event types not handled above.
                canvasRendererContext.repaint();
            }
        };
    }

    public SequenceList getSequenceList() {
        return sequenceList;
    }

    @Override
    public void clearSelection() {
        // Only the active sequence's selection is cleared; with no active sequence nothing
        // happens.
        Sequence activeSequence = sequenceList.getActiveSequence();
        if (activeSequence != null) {
            activeSequence.getSelection().clear();
        }
    }

    @Override
    public void addSelectionRegion(ForwardBackwardPosition forwardBackwardPosition) {
        // Finds the sequence from the locator of the forward position.
        SequenceSelection selection = multiIndexer.getSequence(forwardBackwardPosition.forwardPos.locator()).getSelection();
        selection.addRegion(null);
    }

    public void zoomToAndCenter(int startPosition, int endPosition, Sequence activeSequence) {
        // Turns the sequence into a part at offset 0 and delegates to the inherited
        // zoomToAndCenter with false as the last argument.
        this.zoomToAndCenter(startPosition, endPosition, partOf(activeSequence), false);
    }
}
