/*
 * Reacts to events from the sequence cluster for a SequenceClusterCanvas, choosing by event type
 * between following a selection, centering on a selection and scheduling a rebuild. Selection
 * changes scroll the canvas to the active end of the selection and then repaint. Scrolling is
 * skipped while the mouse handler is dragging or when the editor does not follow the selection.
 * Center-selection events scroll to the start of the selected region. Sequence and cluster change
 * events call refreshAsync. So does any other event once the cluster's global alignment version is
 * newer than the canvas's, which puts ClusterRefreshTask on the event dispatch thread.
 */
package com.zalvevio.plugins.editors.graphics.sequencecluster;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceCenterSelectionEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceSelectionChangedEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.DefaultSingleIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.RenderPosition;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.SequenceSelection;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterChangedEvent;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectListener;

final class ClusterEventListener implements ObjectListener {


    ClusterEventListener(SequenceClusterCanvas canvas) {
        this.canvas = canvas;
    }

    @Override
    public void eventOccurred(ObjectEvent objectEvent) {
        if (objectEvent instanceof SequenceSelectionChangedEvent) {
            final Sequence sequence = ((SequenceSelectionChangedEvent) objectEvent).getSequence();
            final SequenceSelection selection = sequence.getSelection();
            if ( selection.getActivePosition() != null ) {
                // Following is skipped during a mouse drag and when the editor is set not to
                // follow the selection; the repaint below still runs in either case.
                if (!canvas.mouseHandler.isDragging()
                        &&  canvas.editor.shouldFollowSelection()
                    ) {
                    final RenderPosition position = selection.getActivePosition();
                    
                    // For a circular cluster the part says whether the selection lies in the head
                    // or the tail part of the sequence, so the indexer built next maps positions
                    // into the right row part.
                    final SequencePart part = 
                        SequenceClusterCanvas.sequencePartForSelection(
                            sequence, canvas.indexer, canvas.clusterEditor.getCluster().isCircular());
                    
                    final DefaultSingleIndexer sequenceIndexer = new DefaultSingleIndexer(canvas.indexer, part);
                    // A backward selection has its active end at its smaller position, so that
                    // first position is converted; otherwise the last position is, and the view
                    // follows whichever end the user is moving.
                    if (position.direction == RenderPosition.DIRECTION_BACKWARD) {
                        canvas.scrollToPositionClamped(
                                RegionTools.convertFirstPosition(position.position, sequenceIndexer),
                                part
                            );
                    } else {
                        canvas.scrollToPositionClamped(
                                RegionTools.convertLastPosition(position.position, sequenceIndexer),
                                part
                            );
                    }
                }
            }
            canvas.editor.repaint();
        } else if (objectEvent instanceof SequenceCenterSelectionEvent) {
            final Sequence sequence = ((SequenceCenterSelectionEvent) objectEvent).getSequence();
            final Region region = sequence.getSelection().getRegion();
            // Only an existing region is centered; the scroll target is the minimum of the
            // region's first position, paired with the part chosen for the selection.
            if (region != null) {
                final SequencePart part = 
                    SequenceClusterCanvas.sequencePartForSelection(
                        sequence, canvas.indexer, canvas.clusterEditor.getCluster().isCircular());
                canvas.scrollToPosition(region.getFirstPos().getMin(), part);
            }
        } else if ( objectEvent instanceof SequenceEvent
                    || objectEvent instanceof SequenceClusterChangedEvent) {
            canvas.refreshAsync();
        } else if (canvas.clusterEditor.getCluster().getGlobalAlignmentVersion() > canvas.alignmentVersion) {
            canvas.refreshAsync();
        }
    }

    /**
     * Canvas whose package-visible state (mouse handler, editor, indexer, alignment version) this
     * listener reads.
     */
    final SequenceClusterCanvas canvas;

}
