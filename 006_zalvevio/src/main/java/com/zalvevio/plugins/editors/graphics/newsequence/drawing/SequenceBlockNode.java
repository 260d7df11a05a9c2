package com.zalvevio.plugins.editors.graphics.newsequence.drawing;

import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.ChildSizeTracker;
import com.zalvevio.api.clc.plugins.editors.graphics.SequentialCanvasRendererFactory;
import com.zalvevio.api.clc.plugins.editors.graphics.alignment.drawing.AbstractSequenceNode;
import com.zalvevio.api.clc.plugins.editors.graphics.alignment.drawing.AbstractSequentialBlockNode;
import com.zalvevio.api.clc.plugins.editors.graphics.alignment.drawing.AbstractSequentialEditorRootNode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.LinearSequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.drawing.TickChildNode;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.DefaultBasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;

import java.util.Iterator;

/**
 * A block has the responsibility to draw itself and
 * to manage its children, which are both the
 * ticks and the sequence strip.
 *
 */
public class SequenceBlockNode extends AbstractSequentialBlockNode {
		
    // children
	private TickChildNode tickChildNode;
	/**
	 * Null between removeChildren and createAndAddChildren, and before the first layout; after
	 * createAndAddChildren it always holds exactly one sequence node.
	 */
	private AbstractSequenceNode[] childNodes;
	
	private final SequenceTypeEditorModel editorModel;
	
    // args from clients
	private final SequencePart sequencePart;
	private final SequentialCanvasRendererFactory canvasRendererFactory;

    // constructor

    /**
     * Create a basic block node.
     * 
     * @param   letterPositionProvider
     *          a position provider for letters
     *
     * @param   linePositionProvider
     *          a position provider for lines
     *
     * @param   canvasRendererContext
     *          holds painters and other styling information
     *
     * @param   rootNode
     *          root node including this block node
     *
     * @param   sequencePart
     *          id for the sequence part
     *
     * @param   childSizeTracker
     *          object interested in size changes of this object
     */
    public SequenceBlockNode(final PositionProvider letterPositionProvider, final PositionProvider linePositionProvider, final LinearSequenceTypeCanvasRendererContext canvasRendererContext, final AbstractSequentialEditorRootNode rootNode, final SequencePart sequencePart, final ChildSizeTracker childSizeTracker, final SequentialCanvasRendererFactory canvasRendererFactory) {
        super(letterPositionProvider, linePositionProvider, canvasRendererContext, rootNode, childSizeTracker);

        this.editorModel = canvasRendererContext.getEditorModel();
        this.sequencePart = sequencePart;
        this.canvasRendererFactory = canvasRendererFactory;
    }

    // public methods

    /**
     * @see AbstractSequentialBlockNode#getBlockChildNode
     */
    public final AbstractSequenceNode getBlockChildNode(final int inx) {
    	// Only index 0 exists once layout has run; any other index throws
    	// ArrayIndexOutOfBoundsException.
    	return this.childNodes[inx];
    }

// START_SNIPPET: determine_part
    /**
     * @see AbstractSequentialBlockNode#getSequencePart
     */
    public final SequencePart getSequencePart(final double absoluteX, final double absoluteY) {
        // we only can display one seqeunce
    	return this.sequencePart;
    }
// END_SNIPPET: determine_part

    /**
     * @see AbstractSequentialBlockNode#getBlockChildNodeCount
     */
    public final int getBlockChildNodeCount() {
		// we only have one child
    	return childNodes.length;
    }

	/**
     * @see AbstractSequentialBlockNode#getChildNodeIndexForSequencePart
     */
	public final int getChildNodeIndexForSequencePart(final SequencePart sequencePart) {
		// we only have one child
		return 0;
	}

    /**
     * @see AbstractSequentialBlockNode#sizeOfChildChanged
     */
    public final void sizeOfChildChanged(final ChildDrawingNode childNode) {
        // we only have one child, and therefore nobody else to consult,
        // but if we have more than one child, we should ask other children first
        // for their size
    	layoutChildren();

        // the size has changed so we report that to the parent
        childSizeTracker.sizeOfChildChanged(this);
    }

    // private methods

    /**
     * @see AbstractSequentialBlockNode#doLayoutWithPresentScaling
     */
    public final void doLayoutWithPresentScaling(final boolean hasCompleteRenderThread) {
        // Order matters: old children are cleaned up and dropped before new ones are added, and
        // layoutChildren reads the bounds of the child just created.
        removeChildren();
        createAndAddChildren(hasCompleteRenderThread);
        layoutChildren();
    }

// START_SNIPPET: children
    /**
     * Remove existing children because positioning has changed
     */
    private void removeChildren() {
    	// Locks the child list so it cannot change while each child is cleaned up.
    	synchronized (getChildren()) {
            // request children to clean up
            for (final Iterator<ChildDrawingNode> i = this.getChildren().iterator(); i.hasNext(); ) {
                    final ChildDrawingNode childNode = i.next();
                    childNode.cleanup();
            }
        }
    	
    	// Drops references to the cleaned-up nodes so they are not reused before new ones are
    	// created.
    	this.childNodes = null;
    	this.tickChildNode = null;
    	
        // remove children from list (which will insure cleanup will not be called for them second time)
    	removeAllChildren();
    }

    /**
     * Create children because positioning has changed
     * 
     * @param   hasCompleteRenderThread
     *          decides if it can deliver the full graphics now
     */
    private void createAndAddChildren(final boolean hasCompleteRenderThread) {
		// The tick row is built only when ticks are on and numbers are not locked; otherwise the
		// field stays null and layoutChildren leaves ticks out of the bounds.
		if (editorModel.getLayoutModel().isTicked() && !editorModel.getLayoutModel().isNumbersLocked()) {
			this.tickChildNode = new TickChildNode(letterPositionProvider, linePositionProvider, this.canvasRendererContext, new DefaultBasicIndexer(rootNode.getMultiIndexer(), this.sequencePart));
			addChild(this.tickChildNode);
		}
		else {
			this.tickChildNode = null;
		}

        this.childNodes = new AbstractSequenceNode[1];
        this.childNodes[0] = createSequenceNode();
        addChild(this.childNodes[0]);
        // The child must be laid out here, since layoutChildren reads its min and max Y right
        // after.
        this.childNodes[0].doLayoutWithPresentScaling(hasCompleteRenderThread);
    }

    /**
     * This method is called when new sequence node children are discovered.
     * It can be overridden to create a more specialized form of sequence node, which
     * could have more behavior or more specialized painting.
     */
    protected AbstractSequenceNode createSequenceNode() {
		return new SequenceNode(this.letterPositionProvider, this.linePositionProvider, this.canvasRendererContext, this.rootNode, this.sequencePart, this, this.canvasRendererFactory);
    }

    /**
     * Layout children because they spread beyond the left boundary
     */
    private void layoutChildren() {
        // determine the children's bounds  so we can determine
        // this node's bounds
    	double minX = 0;
    	double minY = 0;
    	double maxY = 0;
        // Leaves 5 units of space above the sequence strip.
        minY = this.childNodes[0].getMinY() - 5;
        maxY = this.childNodes[0].getMaxY();
        final double childMinX = this.childNodes[0].getMinX();
	    // The block's left edge is 0 unless the child reaches further left, so minX is never
	    // positive.
	    if (childMinX < minX) {
	        minX = childMinX;
	    }
    	if (this.tickChildNode != null) {
    		// Lifts the ticks by half the sequence distance; for a distance of 20 the tick row
    		// sits 10 units up.
    		tickChildNode.setOffset(0, -this.childNodes[0].getSequenceDistance()/2);
    		// The tick top in block coordinates is its own minY plus its offset, and it raises the
    		// block top only if it lies higher.
    		final double tickMinY = tickChildNode.getMinY() + tickChildNode.getOffsetY();
    		if (tickMinY < minY) {
    			minY = tickMinY;
    		}
    	}
        // set bounds of block
        // normally left is always 0 for a block, but it might be different if
        // we want to add extra space around the block, e.g. to provide space 
        // for a name
        setMinX(minX);
        setMinY(minY);
        setMaxY(maxY);
        // Splits the block at the top of the sequence strip, with the ticks above it.
        setSplitY(this.childNodes[0].getMinY());
        
    }
}
