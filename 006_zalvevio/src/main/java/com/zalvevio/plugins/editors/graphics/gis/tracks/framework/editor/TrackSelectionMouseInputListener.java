/*
 * Turns left-button mouse input on a sequence node into a track selection on the editor's current
 * chromosome, acting only while the active rendering context is in select mode. A plain single
 * click clears the selection and records an anchor, and a shift-click selects from that anchor to
 * the clicked residue. A press records a start position and point and enters a waiting state. The
 * drag handler then decides once whether the gesture is horizontal or vertical, and only
 * horizontal drags update the selection and status text. Release resets the drag state.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor;

import com.zalvevio.api.clc.editors.graphics.sequence.SequentialChildNode;
import com.zalvevio.api.clc.graphics.framework.ClcMouseEvent;
import com.zalvevio.api.clc.plugins.editors.graphics.InsertionPositionProvider;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.editors.framework.MouseMode;
import com.zalvevio.plugins.editors.graphics.gis.tracks.coord.SelectionNodePresentationModel;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.event.MouseInputAdapter;

public class TrackSelectionMouseInputListener extends MouseInputAdapter {
	/**
	 * Distance in the event's double coordinates that the pointer must move on an axis before the
	 * drag direction is decided; a move of 4 in x and 6 in y counts as vertical.
	 */
	private static final double INITIAL_DRAG_LENGTH=5;
	private enum DragState{NOT_DRAGGING,WAITING_FOR_DIRECTION,HORIZONTAL_DRAGGING,VERTICAL_DRAGGING}
	private DragState dragState=DragState.NOT_DRAGGING;
	private final SequentialChildNode node;
	private final TrackEditorModel editorModel;
	/**
	 * Insertion position at the last qualifying press, used as the fixed end of a drag selection.
	 */
	private int startPos;
	/**
	 * Residue position of the last plain single click, used as the shift-click anchor; it stays 0
	 * until such a click happens.
	 */
	private int clickStartPosition;
	/**
	 * Press point, used only to measure how far the drag has moved on each axis.
	 */
	private double startX, startY;
	public TrackSelectionMouseInputListener(SequentialChildNode node,TrackEditorModel editorModel) {
		this.node=node;
		this.editorModel=editorModel;
	}
	
	/**
	 * Maps both insertion positions to reference positions and orders them, so dragging leftward
	 * also works; for example, reference positions 38 and 11 give Region(11, 38) on the model's
	 * current chromosome.
	 */
	private void updateSelection(int insPos1,int insPos2) {
		InsertionPositionProvider insPoser = editorModel.getInsertionPositionProvider();
		int refPos1 = insPoser.getReferencePositionBaseSplitCoordinates(insPos1);
		int refPos2 = insPoser.getReferencePositionBaseSplitCoordinates(insPos2);
		editorModel.updateTrackSelectionDontChangeView(null, editorModel.getChromosome(), new Region(Math.min(refPos1, refPos2), Math.max(refPos1, refPos2)));
	}
	
	/**
	 * Any mouse mode other than SELECT_MODE leaves every handler inert.
	 */
	private boolean inValidState(){
		MouseMode mouseMode = editorModel.getActiveRenderingContext().getMouseMode();
		return mouseMode==MouseMode.SELECT_MODE;
	}
	
	@Override
	public void mouseClicked(MouseEvent e) {
		// Other buttons and multi-clicks are skipped.
		if (e.getButton()==MouseEvent.BUTTON1 && e.getClickCount()<=1 && inValidState()){
			// Clicks use getResiduePosition, while press and drag use getPosition; the cast
			// requires a ClcMouseEvent.
			int position=node.getCurrentPositionProvider().getResiduePosition(((ClcMouseEvent) e).getDoubleX(), node.getScaleX());
			// The anchor is not moved, so repeated shift-clicks all extend from the same anchor.
			if (e.isShiftDown()){
				updateSelection(clickStartPosition, position);
				
			}
			else{
				editorModel.clearTrackSelection();
				clickStartPosition=position;
			}
		}
	}
	
    @Override
    public void mousePressed(MouseEvent e) {
    	// getModifiersEx reports the button state including this press, so the test passes
    	// whenever the left button is held.
    	if ((e
		.getModifiersEx() & InputEvent.BUTTON1_DOWN_MASK)!=0 && inValidState()){
    		ClcMouseEvent event = (ClcMouseEvent) e;
			int position=node.getCurrentPositionProvider().getPosition(event.getDoubleX(), node.getScaleX());
			// The direction is left open until the pointer passes the threshold in mouseDragged.
			dragState=DragState.WAITING_FOR_DIRECTION;
			startPos=position;
			startX=event.getDoubleX();
			startY=event.getDoubleY();
		}
    }
    
	@Override
	public void mouseDragged(MouseEvent e) {
		if ((e
		.getModifiersEx() & InputEvent.BUTTON1_DOWN_MASK)!=0 && inValidState()){
			ClcMouseEvent event=(ClcMouseEvent) e;
			if (dragState==DragState.WAITING_FOR_DIRECTION){
				boolean draggingVertically = Math.abs(startY-event.getDoubleY())>=INITIAL_DRAG_LENGTH;
				boolean draggingHorizontal = Math.abs(startX-event.getDoubleX())>=INITIAL_DRAG_LENGTH; 
				// Vertical wins whenever its threshold is reached, even if horizontal is reached
				// too. Once the state is VERTICAL it is never revisited before release, so that
				// gesture never selects. While neither threshold is reached, the state stays
				// waiting.
				if ((!draggingHorizontal && draggingVertically) || (draggingHorizontal && draggingVertically)){
					//probably dragging vertical, we don't want that when selection dragging 
					dragState=DragState.VERTICAL_DRAGGING; 
				}
				else if (draggingHorizontal && !draggingVertically){
					//OK we are draggin!
					dragState=DragState.HORIZONTAL_DRAGGING;
				}
			}
			// Each drag event rebuilds the selection from the press anchor to the current
			// position, so the selection can shrink as well as grow.
			if (dragState==DragState.HORIZONTAL_DRAGGING) {
				int position=node.getCurrentPositionProvider().getPosition(event.getDoubleX(), node.getScaleX());
				updateSelection(startPos, position);
				editorModel.getActiveRenderingContext().setStatusInformation(this, SelectionNodePresentationModel.getSelectionStatusInformation(editorModel.getSelection()));
			}
			
		}
	}
	
	@Override
	public void mouseReleased(MouseEvent e) {
		// Resets for any button and in any mode.
		dragState = DragState.NOT_DRAGGING;
	}
}
