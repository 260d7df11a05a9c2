/*
 * Lets the user drag a sequence's name up or down to reorder the rows of an alignment, one
 * neighbouring row at a time. objectHighLighted switches the editor into up/down drag mode only
 * when a Sequence is highlighted from a NameNode and rearranging is permitted. The base dragger
 * then calls positionStart, positionChanged for each step and positionEnd. Start opens an undo
 * block and end closes it, so a whole drag undoes as one unit. The three-slot positions array
 * always holds the centre Y of the row above, the dragged row and the row below.
 */
package com.zalvevio.plugins.editors.graphics.alignment.drawing;

import com.zalvevio.api.base.math.permutation.Permutation;
import com.zalvevio.api.base.math.permutation.PermutationTools;
import com.zalvevio.api.clc.graphics.framework.CanvasRendererContext;
import com.zalvevio.api.clc.graphics.util.AbstractPositionMouseDragger;
import com.zalvevio.api.clc.graphics.util.ScalablePosition;
import com.zalvevio.api.clc.graphics.util.ScalableVerticalPosition;
import com.zalvevio.api.clc.plugins.editors.graphics.alignment.AlignmentCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.alignment.drawing.NameNode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AlignmentEditor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsBasic;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.editors.framework.MouseMode;

import java.awt.event.MouseEvent;

public class AlignmentInteractiveSequencePositionMouseDragger extends AbstractPositionMouseDragger {

    private final AlignmentEditor editor;
    private final ProgeneAlignmentRootNode rootNode;
    /**
     * Set at the start of each drag and cleared after the first swap, so only one history entry is
     * added per drag, however many swaps follow.
     */
    private boolean firstMove = false;

    public AlignmentInteractiveSequencePositionMouseDragger(ProgeneAlignmentRootNode rootNode, AlignmentEditor editor, boolean nodeIsListener) {
        super(editor, rootNode, nodeIsListener);
        this.rootNode = rootNode;
        this.editor = editor;
    }

    @Override
    public void objectHighLighted(CanvasRendererContext canvasRendererContext, Object source, Object highlightedObject) {
        // The alignment permission is checked on every highlight, so rows never become draggable
        // while rearranging is not allowed.
        if(highlightedObject instanceof Sequence && source instanceof NameNode
				&& PermissionToolsBasic.isAllowedIfWillNotify(
						((AlignmentCanvasRendererContext) editor).getEditorModel().getAlignment(),
						Permissions.ALIGNMENT_REARRANGE_SEQUENCES, this)) {
            editor.setMouseMode(this,MouseMode.DRAG_UP_DOWN_MODE);
        }
        else{
            // Clearing the mode here also makes isActive false, which stops drags that begin
            // anywhere else.
            editor.setMouseMode(this,null);
        }
    }

    @Override
    protected boolean isActive(MouseEvent event) {
        return editor.isMouseModeSource(this);
    }

    @Override
    protected boolean positionStart(double xPos, double yPos) {
        ((AlignmentCanvasRendererContext) editor).getEditorModel().getAlignment().startUndoBlock("rearrange sequences");
		editor.getCanvas().simpleDrawStart();
        // The drag starts at a relative Y of 0, with slot 1 as the current position.
        setPositions(0);
        firstMove=true;
        return true;
    }

    @Override
    protected void positionChanged(MouseEvent event, int start, int end) {
        final Alignment alignment = ((AlignmentCanvasRendererContext) editor).getEditorModel().getAlignment();

        // Before we can move we have to know the index of the highlighted sequence
        int index = getIndexOfHighlightedSequence();
        // Returns without change when the highlighted object is not a Sequence.
        if(index<0){ return; }

        // Construct the permutation representing the change
        final int[] newSequencing = new int[alignment.getSequenceCount()];
        for(int i=0; i<newSequencing.length;i++){ newSequencing[i]=i; }
        // end is a slot index from 0 to 2, so end-1 is -1, 0 or +1. For example, index 3 and end 2
        // give newIndex 4, and entries 3 and 4 of the identity array are swapped; end 1 leaves the
        // array as the identity.
        int newIndex = index+end-1;
        newSequencing[index] = newIndex;
        newSequencing[newIndex] = index;
        final Permutation permutation = PermutationTools.getRearrangement(newSequencing);

        // Re-arrange
        if(firstMove) {
            alignment.rearrangeSequences(permutation);
            alignment.addHistory(new HistoryEntry("Sequences rearranged",editor.getManager()));
            firstMove=false;
        }
        else{
            alignment.rearrangeSequences(permutation);
        }
        // After the swap the dragged sequence has a new row number, so the slots are rebuilt
        // around the Y of the slot just reached. mouseDragged then re-runs the drag logic from
        // that new origin.
        setPositions(positions[end].getFixedY());
        mouseDragged(event);
    }

    @Override
    protected void positionEnd() {
        ((AlignmentCanvasRendererContext) editor).getEditorModel().getAlignment().endUndoBlock();
		editor.getCanvas().simpleDrawEnd();
    }

    private void setPositions(double currentY){
        final int index = getIndexOfHighlightedSequence();
        // Uses the row heights at the current index. With currentY 0 and neighbouring rows 20
        // high, the slots hold -20, 0 and 20.
        positions = new ScalablePosition[3];
        positions[1]= new ScalableVerticalPosition(0, currentY, 0, 0);
        if(index>0){
            double lastPosition = currentY-rootNode.getHeightOfSequenceNode(index-1);
            positions[0] = new ScalableVerticalPosition(0, lastPosition, 0, 0);
        }
        else{ positions[0] = positions[1]; }
        if(index<((AlignmentCanvasRendererContext) editor).getEditorModel().getAlignment().getSequenceCount()-1){
            double lastPosition = currentY+rootNode.getHeightOfSequenceNode(index+1);
            positions[2] = new ScalableVerticalPosition(0, lastPosition, 0, 0);
        }
        else { positions[2] = positions[1]; }
        setPosition(1);
    }

    private int getIndexOfHighlightedSequence(){
        final Object highlightedObject = editor.getHighlightedObject();
        // Returns -1 when nothing or a non-sequence is highlighted; callers test for a negative
        // value.
        if(!(highlightedObject instanceof Sequence)) return -1;
        final Alignment alignment = ((AlignmentCanvasRendererContext) editor).getEditorModel().getAlignment();
        return alignment.getSequenceNumber((Sequence)editor.getHighlightedObject());
    }
}
