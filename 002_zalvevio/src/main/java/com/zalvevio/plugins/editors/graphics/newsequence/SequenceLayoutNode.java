/*
 * Lays out one sequence part as a single row: an optional number ruler above one alignment block,
 * with this node's bounds derived from both. doLayoutWithPresentScaling drives the work in a fixed
 * order: clean up and drop the old children, create the ruler and block, lay out the block, then
 * recompute bounds. Row and part lookups answer from that one block and the stored part. A child's
 * size change recomputes bounds and then reports this node to its own size tracker.
 */
package com.zalvevio.plugins.editors.graphics.newsequence;

import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.ChildSizeTracker;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AbstractLinearSequenceTypeEditor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.DefaultBasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;
import com.zalvevio.plugins.editors.graphics.alignment.AbstractAlignmentLayout;
import com.zalvevio.plugins.editors.graphics.alignment.AlignmentDrawingNode;
import com.zalvevio.plugins.editors.graphics.alignment.AlignmentLayoutBase;
import com.zalvevio.plugins.editors.graphics.sequence.RulerNode;

public class SequenceLayoutNode extends AlignmentLayoutBase {

    /**
     * Null when ticks are off or numbers are locked, and between a clear and the next layout.
     */
    private RulerNode numberRuler;
    /**
     * Holds exactly one block after layout; it is null before the first layout and right after
     * clearChildren.
     */
    private AbstractAlignmentLayout[] blocks;
    private final SequencePart part;

	public SequenceLayoutNode(PositionProvider letterPositionProvider, PositionProvider linePositionProvider, AbstractLinearSequenceTypeEditor editor, AlignmentDrawingNode contigView, SequencePart part, ChildSizeTracker sizeTracker) {
		super(letterPositionProvider, linePositionProvider, editor, contigView, sizeTracker);
		this.part = part;
	}

	@Override
	public final AbstractAlignmentLayout getRow(final int i) {
		// Only index 0 is valid, and only after a layout has run.
		return blocks[i];
	}

	@Override
    public final SequencePart getSequencePartAt(double x, double y) {
        // The node shows a single part, so every point maps to it whatever x and y are.
        return part; 
	}
	
	@Override
	public final int getRowCount() {
		return blocks.length;
	}

	@Override
	public final int indexOfPart(SequencePart valueOf) {
		return 0;
	}

	@Override
    public final void sizeOfChildChanged(ChildDrawingNode child) {
		// Bounds are recomputed first, so the parent tracker reads the new size when it is
		// notified.
		updateBounds();
		sizeTracker.sizeOfChildChanged(this);
    }
	
	@Override
	public final void doLayoutWithPresentScaling(final boolean presentScaling) {
		clearChildren();
		layoutBlocks(presentScaling);
		updateBounds();
	}

	private void clearChildren() {
		// Each child is cleaned up while the children collection is locked; removal happens after
		// the lock is released.
		synchronized(getChildren()) {
			for (ChildDrawingNode child: getChildren()) {
				child.cleanup();
			}
		}
		blocks = null;
		numberRuler = null;
        removeAllChildren();
	}

	private void layoutBlocks(final boolean presentScaling) {
		// The ruler's indexer combines the owner's indexer with this part, so its numbers follow
		// this part's positions.
		if (editor.getEditorModel().getLayoutModel().isTicked() && !editor.getEditorModel().getLayoutModel().isNumbersLocked()) {
			numberRuler = new RulerNode(letterPositionProvider, linePositionProvider, editor, new DefaultBasicIndexer(layoutOwner.getIndexer(), part));
			addChild(numberRuler);
		} else {
			numberRuler = null;
		}
		blocks = new AbstractAlignmentLayout[1];
		blocks[0] = createBlock();
		addChild(blocks[0]);
		// The block was created with this node as its size tracker, so its layout can call back
		// into sizeOfChildChanged, which reads blocks[0] and so needs the array filled above.
		blocks[0].doLayoutWithPresentScaling(presentScaling);
	}
	
	protected AbstractAlignmentLayout createBlock() {
		return new SequenceAlignmentBlock(letterPositionProvider, linePositionProvider, editor, layoutOwner, part, this);
	}

	private void updateBounds() {
        double baseMinX = 0, baseMaxX = 0, baseMinY = 0, baseMaxY = 0;
        double baseSplitY = 0;
        
        // Content begins 5 units above the block, e.g. a block minY of 20 gives 15, unless the
        // ruler reaches higher.
        double contentStart = blocks[0].getMinY() - 5;
        double contentEnd = blocks[0].getMaxY();
        
        // minX never rises above 0: a block starting at 12 leaves minX at 0, while one starting at
        // -3 moves it to -3.
        double newMinX = blocks[0].getMinX();
        
        if (newMinX < baseMinX) {
            baseMinX = newMinX;
        }
        
        if (numberRuler != null) {
            // The ruler moves up by half the block resolution. With resolution 10 the offset is
            // -5, so a ruler minY of 0 gives -5, which is below 15 and becomes the content start.
            numberRuler.setOffset(0, -blocks[0].getResolution() / 2.0);
            double offsetContentStart = numberRuler.getMinY() + numberRuler.getOffsetY();
            if (offsetContentStart < contentStart) {
                contentStart = offsetContentStart;
            }
        }
        
        baseMinY = contentStart;
        baseMaxY = contentEnd;
        // The split sits at the block's top, below any ruler.
        baseSplitY = blocks[0].getMinY();
        
        setMinX(baseMinX);
        setMinY(baseMinY);
        setMaxY(baseMaxY);
        setSplitY(baseSplitY);
	}
    
}
