/*
 * Draws one part of an indexed sequence as an alignment-style node and lets the mouse resize the
 * sequence's selection. The constructor resolves the sequence for the part, registers a
 * SequenceEventListener on it and installs a drag handler. Cleanup removes that listener, so
 * cleanup must run when the node is discarded. Children are SequenceLayoutNode rows built with the
 * current wrap length. The inner drag handler finds selection edges under the mouse, anchors at
 * the opposite end, and rewrites the selection's last interval as the mouse moves.
 */
package com.zalvevio.plugins.editors.graphics.newsequence;

import com.zalvevio.api.clc.editors.graphics.sequence.drawing.MousePositionRange;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AbstractLinearSequenceTypeEditor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.RenderPosition;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.SequenceSelection;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectListener;
import com.zalvevio.plugins.editors.graphics.alignment.AbstractSelectionMouseHandler;
import com.zalvevio.plugins.editors.graphics.alignment.AlignmentDrawingNode;
import com.zalvevio.plugins.editors.graphics.alignment.AlignmentLayoutBase;
import com.zalvevio.plugins.editors.graphics.alignment.AlignmentMouseSupport;
import com.zalvevio.plugins.editors.graphics.sequence.AlignmentPosition;
import com.zalvevio.plugins.editors.graphics.sequence.SequenceRange;

import java.awt.Cursor;
import java.util.Iterator;

public class SequenceRegionEditor extends AlignmentDrawingNode {

	final SequencePart part;
	private final Sequence sequence;
	/**
	 * Kept so that cleanup can remove the same instance that the constructor added.
	 */
	private final ObjectListener sequenceListener;

	protected final AbstractSelectionMouseHandler dragHandler;

	public SequenceRegionEditor(AbstractLinearSequenceTypeEditor editor,
                                MultiIndexer indexer, SequencePart part) {
		super(editor, indexer);

		this.part = part;
		this.sequence = indexer.getSequence(part.locator());

		// Subclasses can supply a different listener through createSequenceListener; it runs
		// during construction, so subclass fields are not yet assigned when it is called.
		sequenceListener = createSequenceListener();
		sequence.addListener(sequenceListener);

		dragHandler = new SelectionDragHandler(this);
		addMouseInputListener(dragHandler);
	}

	@Override
	public AlignmentLayoutBase createChild(int ix) {
        // Read once, so both position providers for the row use the same wrap length.
        int wrapLength = getWrapLength();

		return new SequenceLayoutNode(
				createPositionProvider(ix, wrapLength),
                createSpacedPositionProvider(ix, wrapLength),
                editor, this, part, layout);
	}

	@Override
	public void cleanup() {
		super.cleanup();
		// After this, the sequence no longer calls into this node.
		sequence.removeListener(sequenceListener);
	}

	/**
	 * Listen to sequence events.
	 * @return a ObjectListener for the document
	 */
	protected ObjectListener createSequenceListener() {
		return new SequenceEventListener(this);
	}

	public Sequence getSequence() {
		return sequence;
	}

	@Override
	public void refresh() {
		sequence.getSelection().clear();
	}

    @Override
    public void setPosition2(com.zalvevio.plugins.editors.graphics.sequence.SequenceRange range) {
        sequence.getSelection().addRegion(null);
    }

    /**
     * Mouse handler that resizes selected intervals by their edges; it works on the enclosing
     * node's sequence selection and part.
     */
    private final class SelectionDragHandler extends AbstractSelectionMouseHandler {
        SelectionDragHandler(AlignmentMouseSupport am) {
            super(am);
        }

        @Override
        protected Cursor getCursorFor(MousePositionRange range) {
            // Returns a west-resize cursor over the first position of a selected interval and an
            // east-resize cursor over its last position. The first matching interval decides, and
            // null means the mouse is over no edge.
            final SequenceSelection sel = sequence.getSelection();
            final Region reg = sel.getRegion();
            if (reg == null)
                return null;
            for (Iterator it = reg.iterator(); it.hasNext();) {
                final Interval inv = (Interval) it.next();
                if (range.containsFirstPosition(inv))
                    return Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
                if (range.containsLastPosition(inv))
                    return Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
            }
            return null;
        }

        @Override
        protected boolean isOverDragHandle(MousePositionRange range) {
            return false;
        }

        @Override
        protected Anchor findAnchor(MousePositionRange range) {
            // Grabbing an interval's first edge anchors at its last position, and grabbing its
            // last edge anchors at its first, so the grabbed end moves while the other stays
            // fixed. For example, with interval 10..20, pressing on 10 anchors at 20 on the row of
            // position 20. The grabbed interval is made the last interval first because dragTo
            // replaces the last interval.
            SequenceSelection sel = sequence.getSelection();
            final Region reg = sel.getRegion();
            if (reg == null)
                return null;
            for (Iterator it = reg.iterator(); it.hasNext();) {
                final Interval inv = (Interval) it.next();
                int min = inv.getFirstPos().getMin();
                int max = inv.getLastPos().getMax();
                if (range.containsFirstPosition(inv)) {
                    sel.makeLastInterval(inv);
                    AlignmentPosition alignmentPosition = new AlignmentPosition(part, max, inv.getStrand());
                    return new Anchor(
                            getRowY(part, max),
                            new SequenceRange(alignmentPosition, alignmentPosition));
                }
                if (range.containsLastPosition(inv)) {
                    sel.makeLastInterval(inv);
                    AlignmentPosition alignmentPosition = new AlignmentPosition(part, min, inv.getStrand());
                    return new Anchor(getRowY(part, min), new SequenceRange(alignmentPosition, alignmentPosition));
                }
            }
            return null;
        }

        @Override
        protected void dragTo(final AlignmentPosition startPos, final AlignmentPosition endPos) {
            // The strand is kept only when both ends share the same part and strand; otherwise the
            // new interval's strand is undefined.
            Region.Strand str = Region.STRAND_UNDEFINED;
            if (startPos.getSequencePart().equals(endPos.getSequencePart()) && startPos.strand == endPos.strand) {
                str = startPos.strand;
            }
            SequenceSelection sel = sequence.getSelection();
            // The active position is the end under the mouse, taken before the two ends are
            // ordered.
            int pos1 = endPos.position;
            int min = startPos.position;
            int max = endPos.position;
            RenderPosition.RenderPositionDirection dir = RenderPosition.DIRECTION_FORWARD;
            // For example, a drag from 20 back to 12 gives interval 12..20 with backward direction
            // and active position 12.
            if (min > max) {
                int swap = min;
                min = max;
                max = swap;
                dir = RenderPosition.DIRECTION_BACKWARD;
            }
            sel.setActivePosition(new RenderPosition(pos1, dir));
            // Replaces the last interval, which findAnchor set to the interval being dragged.
            sel.setLastInterval(new SimpleInterval(min, max, str));
        }
    }
}
