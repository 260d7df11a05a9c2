/*
 * Forms the root of an alignment's drawing tree and keeps it in step with the alignment model. It
 * builds one AlignmentBlockNode per block, using the current wrap length. It subscribes to the
 * alignment's events in the constructor and drops that subscription in cleanup. Structural and
 * feature changes rebuild the blocks on the event dispatch thread, and selection changes may
 * scroll the view. It also offers keyboard-style extension of the last selection interval,
 * sideways by column or up and down by row.
 */
package com.zalvevio.plugins.editors.graphics.alignment.drawing;

import com.zalvevio.api.base.algorithm.Edt;
import com.zalvevio.api.clc.plugins.editors.graphics.alignment.AlignmentCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.alignment.drawing.AbstractSequentialBlockNode;
import com.zalvevio.api.clc.plugins.editors.graphics.alignment.drawing.AbstractSequentialEditorRootNode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.ForwardBackwardPosition;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.drawing.RootNodeSelectionMouseInputListener;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.AlignmentIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.AlignmentSelection;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.events.AlignmentChangedEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.events.AlignmentEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.events.AlignmentSelectionChangedEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.events.AlignmentSequencesPermutedEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceCenterSelectionEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceFeatureEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.IndexSequenceLocator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.SequenceSelection;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectListener;
import com.zalvevio.api.free.datatypes.framework.listener.SelectionEvent;
import com.zalvevio.plugins.editors.graphics.alignment.AlignmentCanvasRendererFactory;

/**
 * A multiple alignment is drawn as a list of {@link AlignmentBlockNode}s.
 * This class is the root of the drawing tree.
 */
public abstract class AlignmentRootNode extends AbstractSequentialEditorRootNode {

	private final AlignmentCanvasRendererContext canvasRendererContext;
	private final AlignmentCanvasRendererFactory canvasRendererFactory;
	protected final Alignment alignment;
	// Selections:
	protected final RootNodeSelectionMouseInputListener selectionMouseListener;

	/**
	 * Kept in a field so cleanup can unregister the same instance that the constructor registered.
	 */
	private final ObjectListener alignmentListener;

	AlignmentRootNode(AlignmentCanvasRendererContext canvasRendererContext, Alignment alignment, AlignmentCanvasRendererFactory canvasRendererFactory){
		super(canvasRendererContext,new AlignmentIndexer(alignment));
		this.canvasRendererContext = canvasRendererContext;
		this.alignment=alignment;
		this.canvasRendererFactory = canvasRendererFactory;
		this.alignmentListener = getNewAlignmentListener();
		alignment.addListener(alignmentListener);
		this.selectionMouseListener = canvasRendererFactory.createAlignmentRootNodeSelectionMouseInputListener(this, canvasRendererContext);
		this.addMouseInputListener(selectionMouseListener);
	}

	/**
	 * Some advanced editors support drag n drop of rectangular selections.
	 * @return true if the selection of the alignment is rectangular
	 */
	abstract boolean canMoveSelection();

	@Override
	@SuppressWarnings("synthetic-access")
	public AbstractSequentialBlockNode getNewBlock(int blockIndex) {
		// The wrap length is read when each block is created, so blocks made after a wrap change
		// get matching letter and line position providers.
		final int wrapLength = getCurrentWrapLength();
		final AlignmentBlockNode block = new AlignmentBlockNode(
											getLetterPositionProvider(blockIndex,wrapLength),
											getLinePositionProvider(blockIndex,wrapLength),
											canvasRendererContext, 
											this, nodeContainer,
											canvasRendererFactory);
		return block;
	}

	private ObjectListener getNewAlignmentListener(){
		return new ObjectListener(){

			@Override
			public void eventOccurred(ObjectEvent event) {
				// Selection events other than AlignmentSelectionChangedEvent return before the
				// repaint at the end. Each later instanceof test runs on its own, so one event may
				// trigger several branches.
				if(event instanceof SelectionEvent) {
					// Other selection event types are ignored
					if(!(event instanceof AlignmentSelectionChangedEvent)){
						return;
					}
					final AlignmentSelection selection = ((AlignmentEvent)event).getAlignment().getSelection();
					if (selection.getActivePosition() != null) {
						// Selection has changed
						if (!selectionMouseListener.isSelecting() && canvasRendererContext.shouldFollowSelection()) {
							setViewPosition(selection.getActivePosition().position, partOf(selection.getActiveSequence()));
						}
					}
				}
				if (event instanceof AlignmentSequencesPermutedEvent) {
					// Block recreation is handed to the event dispatch thread, so model events can
					// arrive on any thread.
					Edt.execute(new Runnable() {
						@Override
						public void run() {
							canvasRendererContext.recreateBlocksAndUpdateEditor();
						}
					});
				}
				if (event instanceof AlignmentChangedEvent) {
					Edt.execute(new Runnable() {
						@Override
						public void run() {
							canvasRendererContext.recreateBlocksAndUpdateEditor();
						}
					});
				}
				if (event instanceof SequenceFeatureEvent) {
					Edt.execute(new Runnable() {
						@Override
						public void run() {
							canvasRendererContext.recreateBlocksAndUpdateEditor();
							// Feature types are refreshed after the blocks are rebuilt, in the
							// same queued task.
							canvasRendererContext.updateFeatureTypes();
						}
					});
				}
				if(event instanceof SequenceCenterSelectionEvent){
					final Sequence sequence = ( (SequenceCenterSelectionEvent) event).getSequence();
					final SequenceSelection selection = sequence.getSelection();
					final Region region = selection.getRegion();
					if(region!=null){
						// Centres on the smallest first position of the selected region in that
						// sequence's row; a sequence with no selected region is ignored.
						centerViewPosition(region.getFirstPos().getMin(), partOf(sequence));
					}
				}
				canvasRendererContext.repaint();
			}
			
		};
	}
	
	@SuppressWarnings("synthetic-access")
	public int indexOf(SequencePart sequencePart){
		// Assumes the part's locator is an IndexSequenceLocator; any other locator makes the cast
		// throw ClassCastException.
		return ((IndexSequenceLocator)sequencePart.locator()).getIndex();
	}
	@SuppressWarnings("synthetic-access")
    private SequencePart partOf(int sequenceNumber){
		return SequencePart.valueOf(sequenceNumber,0);
	}
	@SuppressWarnings("synthetic-access")
    private SequencePart partOf(Sequence sequence){
		// Maps a sequence to its current row number in the alignment, at position 0.
		return SequencePart.valueOf(alignment.getSequenceNumber(sequence),0);
	}


	protected Alignment getAlignment(){
		return alignment;
	}

    @Override
	public void clearSelection() {
		alignment.getSelection().clear();
	}

    @SuppressWarnings("synthetic-access")
    @Override
	public void addSelectionRegion(ForwardBackwardPosition position) {
		// The row is taken from the backward position's locator. That locator must be an
		// IndexSequenceLocator.
		int sequenceNumber = ((IndexSequenceLocator)position.backwardPos.locator()).getIndex();
		alignment.getSelection().addRegion(null);
		// The row is only set when it is not already selected.
		if(!alignment.getSelection().isSequenceSelected(sequenceNumber)){
			alignment.getSelection().setSequenceSelected(sequenceNumber,true);
		}
	}	
	
	/**
	 * Move the last selection along the x-axis, while keeping in mind the last selection
	 * @param delta amount to move the active part of the selection. The selection cannot be moved to a position
	 * that is smaller or bigger than the minimum or maximum in the alignment.
	 */
	@SuppressWarnings("ConstantConditions")
	public void moveSelection(int delta) {
		final AlignmentSelection selection = alignment.getSelection();
		final Interval lastInterval = selection.getLastInterval();
		if(lastInterval==null){ return; }
		if(selection.getActivePosition() == null){ return; }
		int activePos = selection.getActivePosition().position;
		// Moves are refused that would take the active column below 0 or above the alignment
		// length.
		if(delta<0 && activePos ==0){ return; }
		if(delta>0 && activePos == alignment.getLength()){ return; }
		int intervalStart = lastInterval.getFirstPos().getMin();
		int intervalEnd = lastInterval.getLastPos().getMax();
		boolean updateNeeded=false;
		// Only the interval end that holds the active column moves; if the active column is at
		// neither end, nothing changes. For example, with 5..10, active column 10 and delta -1,
		// the end becomes 9 and the active column 9.
		if(intervalStart ==activePos ) {
			intervalStart += delta;
			updateNeeded = true;
		}
		else if(intervalEnd ==activePos ){
			intervalEnd+=delta;
			updateNeeded = true;
		}
		if(updateNeeded) {
			selection.setActivePosition(selection.getActiveSequence(), activePos + delta);
			final Region.Strand strand = selection.getRegion().getStrand();
			// Keeps the interval ordered when a move crosses the other end. For example, 5..5 with
			// delta +1 moves the start to 6 and is stored as 5..6.
			if(intervalStart <intervalEnd) {
				selection.setLastInterval(new SimpleInterval(intervalStart, intervalEnd, strand));
			}
			else{
				selection.setLastInterval(new SimpleInterval(intervalEnd, intervalStart, strand));
			}
		}
	}

	public void moveSelectionUpDown(int delta) {
		final AlignmentSelection selection = alignment.getSelection();
		final Interval lastInterval = selection.getLastInterval();
		if(lastInterval ==null){ return; }
		final int activeSequence = selection.getActiveSequence();
		if(delta<0 && activeSequence==0){ return; }
		if(delta>0 && activeSequence == alignment.getSequenceCount()-1){ return; }
		if(activeSequence==-1){ return; }
		if(!selection.lastIsSequenceSelected(activeSequence)){ return; }

		// Find the outmost part of the selection:
		int topm = activeSequence;
		// Walks to higher row indices while the rows form an unbroken selected block starting at
		// the active row.
		while(topm+1<alignment.getSequenceCount() && selection.lastIsSequenceSelected(topm + 1)){
			topm++;
		}
		int bottom = topm;
		// If the active row is that high end, the walk goes downward instead. Afterwards bottom is
		// the anchor row at the end of the block opposite the active row.
		if(bottom==activeSequence) {
			while (bottom > 0 && selection.lastIsSequenceSelected(bottom - 1)) {
				bottom--;
			}
		}

		int activePos = activeSequence+delta;
		// The active row moves by delta while the active column is kept.
		selection.setActivePosition(activePos,selection.getActivePosition());

		final boolean[] sequencesToSelect = new boolean[alignment.getSequenceCount()];
		// Selects every row between the anchor and the new active row. For example, with rows 2 to
		// 4 selected, active row 4 and delta +1, rows 2 to 5 are selected; with active row 2 and
		// delta -1, rows 1 to 4 are selected.
		if(activePos>bottom){
			for(int i=bottom;i<=activePos;i++){ sequencesToSelect[i]=true; }
		}
		else{
			for(int i=activePos;i<=bottom;i++){ sequencesToSelect[i]=true; }
		}

		selection.setLastInterval(sequencesToSelect,selection.getLastInterval());
	}

    @Override
	public void cleanup() {
		super.cleanup();
		// Balances the addListener in the constructor, so a discarded root node stops receiving
		// alignment events.
		this.alignment.removeListener(alignmentListener);
	}

	@Override
	protected boolean showEndNumbers() {
		return true;
	}

	public void zoomToAndCenter(int start,int end, Sequence forFocusSequence){
		// The focus sequence is turned into a part at its current row number.
		zoomToAndCenter(start,end, partOf(forFocusSequence), true);
	}

	public RootNodeSelectionMouseInputListener getSelectionMouseListener(){
		return selectionMouseListener;
	}
	
}
