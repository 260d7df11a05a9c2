/*
 * Lets the user drag a read's name up or down to swap it with its neighbour in the sequence
 * cluster. objectHighLighted switches the drag mode on or off for the highlighted name. A drag
 * then runs positionStart, any number of positionChanged calls and positionEnd, which open and
 * close one undo block around the rearrangements. Each positionChanged call swaps the highlighted
 * match with the neighbour in the drag direction through a permutation, then rebuilds the three
 * vertical snap positions (above, current, below) around the read at its new index.
 */
package com.zalvevio.plugins.editors.graphics.sequencecluster.drawing;

import com.zalvevio.api.base.math.permutation.Permutation;
import com.zalvevio.api.base.math.permutation.PermutationTools;
import com.zalvevio.api.clc.graphics.framework.CanvasRendererContext;
import com.zalvevio.api.clc.graphics.util.AbstractPositionMouseDragger;
import com.zalvevio.api.clc.graphics.util.ScalablePosition;
import com.zalvevio.api.clc.graphics.util.ScalableVerticalPosition;
import com.zalvevio.api.clc.plugins.editors.graphics.alignment.drawing.NameNode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.SequenceClusterCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.SequenceClusterEditor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.IndexSequenceLocator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequenceLocator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsBasic;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.editors.framework.MouseMode;

import java.awt.event.MouseEvent;

public class SequenceClusterInteractiveRootNodePositionMouseDragger extends AbstractPositionMouseDragger
{
    /**
     * True from positionStart until the first swap, so the history entry is added only once per
     * drag.
     */
    private boolean firstMove;
    private final SequenceClusterRootNode rootNode;
    private final SequenceClusterEditor editor;

    /**
     * nodeIsListener is passed straight to the superclass.
     */
    public SequenceClusterInteractiveRootNodePositionMouseDragger(SequenceClusterRootNode rootNode, SequenceClusterEditor editor, boolean nodeIsListener)
    {
        super(editor, rootNode, nodeIsListener);
        this.rootNode = rootNode;
        this.editor = editor;
        firstMove = false;
    }
    
    public void objectHighLighted(CanvasRendererContext canvasRendererContext, Object source, Object highlightedObject)
    {
        // Drag mode applies only to a Sequence highlighted on a NameNode; anything else clears
        // this dragger's mouse mode.
        if(!(source instanceof NameNode) || !(highlightedObject instanceof Sequence))
        {
            canvasRendererContext.setMouseMode(this, null);
            return;
        }
    
        SequenceLocator locator = rootNode.getMultiIndexer().getSequenceLocator((Sequence)highlightedObject);
        SequenceCluster cluster = ((SequenceClusterCanvasRendererContext)editor).getEditorModel().getCluster();
        // Drag mode is also off for special locators, in the sequences-only view, or when
        // rearranging sequences is not allowed for the cluster.
        if(locator.isSpecial() || ((SequenceClusterCanvasRendererContext)editor).getEditorModel().getAssemblyModel().isOnlySequencesInView() || !PermissionToolsBasic.isAllowedIfWillNotify(cluster,Permissions.ALIGNMENT_REARRANGE_SEQUENCES,cluster))
        {
            canvasRendererContext.setMouseMode(this, null);
        }
        else
        {
            canvasRendererContext.setMouseMode(this, MouseMode.DRAG_UP_DOWN_MODE);
        }
    }

    protected boolean isActive(MouseEvent event)
    {
        // Responds only while this dragger owns the editor's mouse mode.
        return editor.isMouseModeSource(this);
    }

    /**
     * Opens an undo block and simple drawing that positionEnd closes, then centres the three snap
     * positions on y = 0.
     */
    protected boolean positionStart(double x, double y)
    {
        ((SequenceClusterCanvasRendererContext)editor).getEditorModel().getCluster().startUndoBlock("rearrange reads");
        editor.simpleCanvasDrawStart();
        setPositions(0.0D);
        firstMove=true;
        return true;
    }

    protected void positionChanged(MouseEvent mouseEvent, int oldPosition, int newPosition)
    {
        SequenceLocator sequenceLocator = getLocatorOfHighlightedMatch();
        if(sequenceLocator==null)
        {
            return;
        }
        SequenceCluster cluster = ((SequenceClusterCanvasRendererContext)editor).getEditorModel().getCluster();
        // Starts from the identity mapping over all matches.
        int[] newIDs = new int[cluster.getMatchCount()];
        for(int k = 0; k < newIDs.length; k++)
        {
            newIDs[k] = k;
        }

        // Swap the dragged match with its neighbour in the drag direction
        int index = ((IndexSequenceLocator)sequenceLocator).getIndex();
        // Slot 0 lies above, slot 1 is current and slot 2 lies below, so newPosition - 1 is -1, 0
        // or +1; for example, index 4 dragged to slot 2 swaps matches 4 and 5.
        int otherIndex = (index + newPosition) - 1;
        newIDs[index] = otherIndex;
        newIDs[otherIndex] = index;
        Permutation permutation = PermutationTools.getRearrangement(newIDs);
        // Both branches rearrange the matches; only the first swap of a drag also adds a history
        // entry.
        if(firstMove)
        {
            cluster.rearrangeMatches(permutation);
            cluster.addHistory(new HistoryEntry("Reads rearranged",editor.getManager()));
            firstMove=false;
        }
        else
        {
            cluster.rearrangeMatches(permutation);
        }
        // Recentres the snap positions on the slot just reached, because the read now sits at its
        // new index, then passes the same event on to mouseDragged.
        setPositions(positions[newPosition].getFixedY());
        mouseDragged(mouseEvent);
    }

    protected void positionEnd()
    {
        ((SequenceClusterCanvasRendererContext)editor).getEditorModel().getCluster().endUndoBlock();
        editor.simpleCanvasDrawEnd();
    }

    /**
     * Neighbour slots are offset by the heights of nodes index-1 and index+1; at the first or last
     * match, the missing neighbour reuses the centre slot.
     */
    private void setPositions(double y)
    {
        SequenceLocator sequenceLocator = getLocatorOfHighlightedMatch();
        // -1 when nothing is highlighted as a Sequence.
        int index = sequenceLocator==null ? -1 : ((IndexSequenceLocator)sequenceLocator).getIndex();
        positions = new ScalablePosition[3];
        positions[1] = new ScalableVerticalPosition(0.0D, y, 0.0D, 0.0D);
        if(index>0)
        {
            positions[0] = new ScalableVerticalPosition(0.0D, y - rootNode.getHeightOfReferenceNode(index - 1), 0.0D, 0.0D);
        }
        else
        {
            positions[0] = positions[1];
        }
        if(index<((SequenceClusterCanvasRendererContext)editor).getEditorModel().getCluster().getMatchCount()-1)
        {
            positions[2] = new ScalableVerticalPosition(0.0D, y + rootNode.getHeightOfReferenceNode(index + 1), 0.0D, 0.0D);
        }
        else
        {
            positions[2] = positions[1];
        }
        setPosition(1);
    }

    /**
     * Returns null when the highlighted object is not a Sequence, which makes positionChanged do
     * nothing.
     */
    private SequenceLocator getLocatorOfHighlightedMatch()
    {
        Object helpObject = editor.getHighlightedObject();
        if(!(helpObject instanceof Sequence))
        {
            return null;
        }
        return rootNode.getMultiIndexer().getSequenceLocator((Sequence)helpObject);
    }

}
