/*
 * Root drawing node for the primer editor: it indexes a single sequence for the inherited renderer
 * and turns model changes into redraws. Side-panel changes on the primer model trigger a recalc
 * followed by a block rebuild. Sequence events scroll, center, recompute or rebuild the view, and
 * every event ends in a repaint. Both reactions go through the shared PrimerCanvasRendererContext,
 * which is kept as a field so the sequence listener can reach it.
 */
package com.zalvevio.gene.editors.primer.drawing;

import com.zalvevio.api.base.algorithm.Edt;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceCenterSelectionEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceFeatureEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceResiduesReplacedEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceSelectionChangedEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequenceIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.SequenceSelection;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectListener;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelListener;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelEvent;
import com.zalvevio.gene.editors.primer.PrimerCanvasRendererContext;
import com.zalvevio.plugins.editors.graphics.newsequence.SequenceCanvasRendererFactory;
import com.zalvevio.plugins.editors.graphics.newsequence.drawing.SequenceRootNode;

import javax.swing.SwingUtilities;

public final class PrimerRootNode
    extends SequenceRootNode {
    private final PrimerCanvasRendererContext canvasRendererContext;

    public PrimerRootNode(final PrimerCanvasRendererContext canvasRendererContext, Sequence sequence,
                          SequenceCanvasRendererFactory sequenceCanvasRendererFactory) {
        super(canvasRendererContext, new SequenceIndexer(sequence), SequencePart.SINGLE, sequenceCanvasRendererFactory);

        this.canvasRendererContext = canvasRendererContext;

        // Any side-panel change, whatever its event, triggers a full recalc followed by a block
        // rebuild.
        final SidePanelListener sidePanelListener = new SidePanelListener() {
            public void modelChanged(SidePanelModel model, SidePanelEvent event) {
                canvasRendererContext.recalc();
                canvasRendererContext.recreateBlocksAndUpdateEditor();
            }
        };
        // Registration is deferred with invokeLater, so the listener is attached on the Swing
        // event thread after this constructor has returned.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                canvasRendererContext.getEditorModel().getPrimerEngine().getPrimerModel().addSidePanelListener(
                    sidePanelListener, true);
            }
        });
    }

    /**
     * Returns a fresh listener on each call. It dispatches on the concrete event type, handles at
     * most one branch per event, and repaints after every event, including types it does not
     * recognize.
     */
    protected ObjectListener getNewSequenceListener() {
        return new ObjectListener() {
            public void eventOccurred(ObjectEvent event) {
                if (event instanceof SequenceSelectionChangedEvent) {
                    SequenceSelection selection = ((SequenceEvent)event).getSequence().getSelection();
                    // A selection without an active position causes no scroll. Scrolling is also
                    // skipped while the inherited selectionMouseListener reports a selection in
                    // progress, so the view is not moved during a mouse selection.
                    if (selection.getActivePosition() != null && !selectionMouseListener.isSelecting()) {
                        // Scroll the view to show the
                        // selected position.
                        setViewPosition(selection.getActivePosition().position, SequencePart.SINGLE);
                    }
                } else if (event instanceof SequenceFeatureEvent) {
                    Edt.execute(new Runnable() {
                        public void run() {
                            canvasRendererContext.updateFeatureTypes();
                            // recalc and recreate blocks
                            // as the number of blocks can
                            // change when adding/removing
                            // features
                            canvasRendererContext.recalc();
                            canvasRendererContext.recreateBlocksAndUpdateEditor();
                        }
                    });
                } else if (event instanceof SequenceResiduesReplacedEvent) {
                    // Final copy so the deferred Runnable can read the old and new end positions.
                    final SequenceResiduesReplacedEvent seqEvent = (SequenceResiduesReplacedEvent)event;
                    Edt.execute(new Runnable() {
                        public void run() {
                            // Blocks are rebuilt only when the end position moves. For example, an
                            // old end of 20 and a new end of 25 rebuilds the blocks, while 20 and
                            // 20 only recalculates.
                            if (seqEvent.getOldEnd() != seqEvent.getNewEnd()) {
                                canvasRendererContext.recreateBlocksAndUpdateEditor();
                            }
                            canvasRendererContext.recalc();
                        }
                    });
                } else if (event instanceof SequenceCenterSelectionEvent) {
                    Sequence sequence = ((SequenceCenterSelectionEvent)event).getSequence();
                    SequenceSelection selection = sequence.getSelection();
                    Region region = selection.getRegion();
                    // A selection with no region centers nothing. Otherwise the view is centered
                    // on the minimum of the region's first position, not on the region's middle.
                    if (region != null) {
                        centerViewPosition(region.getFirstPos().getMin(), SequencePart.SINGLE);
                    }
                }
                // Runs for every event type, including the branches whose work was handed to
                // Edt.execute.
                canvasRendererContext.repaint();
            }
        };
    }
}
