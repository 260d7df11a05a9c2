/*
 * Serves as the root node of the single-sequence editor. It resolves the sequence for one part
 * through the multi-indexer, builds a SequenceBlockNode for each block index it is asked for, and
 * keeps the view in step with the sequence through a listener. The listener is added to the
 * sequence in the constructor and removed in cleanup, so cleanup is what stops sequence events
 * from reaching this node. Mouse selection goes through a listener from the renderer factory, and
 * that listener's isSelecting state suppresses view following during a drag.
 */
package com.zalvevio.plugins.editors.graphics.newsequence.drawing;

import com.zalvevio.api.base.algorithm.Edt;
import com.zalvevio.api.clc.plugins.editors.graphics.alignment.drawing.AbstractSequentialBlockNode;
import com.zalvevio.api.clc.plugins.editors.graphics.alignment.drawing.AbstractSequentialEditorRootNode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.LinearSequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.ForwardBackwardPosition;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.drawing.RootNodeSelectionMouseInputListener;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceCenterSelectionEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceFeatureEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceResiduesReplacedEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceSelectionChangedEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.SequenceSelection;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectListener;
import com.zalvevio.plugins.editors.graphics.newsequence.SequenceCanvasRendererFactory;

public class SequenceRootNode extends AbstractSequentialEditorRootNode {
	
	private final SequencePart sequencePart;
	private final SequenceCanvasRendererFactory canvasRendererFactory;
	
    private final Sequence sequence;
    private final ObjectListener sequenceListener;
    
    protected final RootNodeSelectionMouseInputListener selectionMouseListener;
    
    /**
     * Create a linear sequence root node.
     * This node holds information about the sequence that should be drawn
     * 
     * @param   linearSequenceTypeCanvasRendererContext
     *          holds painters and other styling information
     *
     * @param   multiIndexer
     *          index that helps with converting between coordinates etc.
     *
     * @param   sequencePart
     *          id for the sequence part
     */
    public SequenceRootNode(final LinearSequenceTypeCanvasRendererContext linearSequenceTypeCanvasRendererContext, final MultiIndexer multiIndexer, final SequencePart sequencePart, SequenceCanvasRendererFactory canvasRendererFactory) {
        super(linearSequenceTypeCanvasRendererContext, multiIndexer);
        
        this.sequencePart = sequencePart;
        this.canvasRendererFactory = canvasRendererFactory;
        // The sequence is looked up once by the part's locator and kept for the node's lifetime.
        // The selection code, the sequence listener and the block children all work on this
        // instance.
        this.sequence = multiIndexer.getSequence(sequencePart.locator());

        // Listen and react to sequence events, e.g. selections
        this.sequenceListener = getNewSequenceListener();
        this.sequence.addListener(this.sequenceListener);
        
        // The mouse listener comes from the factory and receives this node, so the factory decides
        // its concrete type. The sequence listener also reads it to check whether a drag is in
        // progress.
        this.selectionMouseListener = this.canvasRendererFactory.createSequenceRootNodeSelectionMouseInputListener(this, linearSequenceTypeCanvasRendererContext);
        addMouseInputListener(this.selectionMouseListener);
    }

    public AbstractSequentialBlockNode getNewBlock(final int blockIndex) {
   		// The wrap length is read at call time. Each block gets letter and line position providers
   		// for its own index at that length.
   		final int wrapLength = this.getCurrentWrapLength();
   		
   		// The root's nodeContainer is passed as the block's size tracker, so the block reports its
   		// size changes to it.
   		final AbstractSequentialBlockNode sequenceBlockNode = new SequenceBlockNode(this.getLetterPositionProvider(blockIndex, wrapLength), this.getLinePositionProvider(blockIndex, wrapLength), this.canvasRendererContext, this, this.sequencePart, this.nodeContainer, this.canvasRendererFactory);
		
   		return sequenceBlockNode;
    }
    
    public void cleanup() {
        super.cleanup();

        // unregister to events
        this.sequence.removeListener(this.sequenceListener);
    }

    /**
     * Subclasses can override this to supply other reactions. The event checks are separate ifs
     * rather than an else chain, and a repaint is requested after every event, including types
     * that no branch handles.
     */
    protected ObjectListener getNewSequenceListener() {
    	return new ObjectListener() {
			@Override
			public void eventOccurred(ObjectEvent event) {
				// react to the sequence selection; the method will report 
				// selection, even if it is for an invisible part of the sequence
				// so we make sure that we are in the mood for following sequence
				// before reacting to selection
	            if (event instanceof SequenceSelectionChangedEvent) {
	            	final SequenceSelection selection = ((SequenceEvent) event).getSequence().getSelection();
	            	// Following needs an active position and the context's follow-selection
	            	// setting. It is skipped while the mouse listener is selecting, so the view
	            	// does not scroll under the user's own drag.
	            	if (selection.getActivePosition() != null && !selectionMouseListener.isSelecting()) {
	            		if (canvasRendererContext.shouldFollowSelection()) {
		            		setViewPosition(selection.getActivePosition().position, sequencePart);
	            		}
	            	}
	            }
	            if (event instanceof SequenceFeatureEvent) {
                    // Feature changes are handed to Edt.execute. When the length changed, the
                    // blocks are recreated before the feature types are updated.
                    Edt.execute(new Runnable() {
                        public void run() {
                			// funnel feature events into update
                        	if (isLengthChanged()) {
                                canvasRendererContext.recreateBlocksAndUpdateEditor();
                        	}
                        	canvasRendererContext.updateFeatureTypes();
                        }
                    });
	            }
	            if (event instanceof SequenceResiduesReplacedEvent) {
                    // Replaced residues are also handled through Edt.execute. The blocks are
                    // recreated only when the length changed; otherwise the existing blocks are
                    // just revalidated.
                    Edt.execute(new Runnable() {
                        public void run() {
	                        // recreate the blocks if the length has changed,
	                        // otherwise only revalidate them
                			if (isLengthChanged()) {
                                canvasRendererContext.recreateBlocksAndUpdateEditor();
                			}
                			else {
                                canvasRendererContext.revalidateBlocksAndUpdateEditor();
                			}
                        }
                    });
	            }
	            if (event instanceof SequenceCenterSelectionEvent) {
	            	// user wants to center the current selection
	            	final Sequence sequence = (Sequence) ((SequenceCenterSelectionEvent) event).getSequence();
	            	final SequenceSelection selection = sequence.getSelection();
	            	final Region region = selection.getRegion();
	            	// Centering uses the smallest value of the region's first position. With no
	            	// selection region, the view is left where it is.
	            	if (region != null) {
						centerViewPosition(region.getFirstPos().getMin(), sequencePart);
	            	}	            	
	            }
	             canvasRendererContext.repaint();
			}
		};
    }

	public Sequence getSequence() {
		return sequence;
	}
	
	public SequencePart getSequencePart() {
		return sequencePart;
	}
	
	@Override
	public void clearSelection() {
		sequence.getSelection().clear();
	}
	
	@Override
	public void addSelectionRegion(ForwardBackwardPosition forwardBackwardPosition) {
		sequence.getSelection().addRegion(null);
	}
}
