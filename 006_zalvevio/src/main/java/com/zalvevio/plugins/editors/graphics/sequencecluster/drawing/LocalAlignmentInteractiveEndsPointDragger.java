/*
 * Lets a user drag either end of a read's local alignment in the cluster editor, through the hooks
 * of AbstractSequenceTypeEndPointDragger. createDraggableObjectInfo decides whether the pointer
 * sits on a movable aligned start or end, and builds a LocalAlignmentDraggableEndPointInfo holding
 * the old region. handleDrag runs while dragging: it clamps the proposed region and stores it with
 * a status message in that same info object. dragFinished applies the stored region to the cluster
 * as one undoable step with a history entry, and isEnabled gates the whole interaction on mouse
 * mode, display settings, zoom and permission.
 */
package com.zalvevio.plugins.editors.graphics.sequencecluster.drawing;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.clc.editors.graphics.sequence.drawing.MousePositionRange;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.AlignmentPosition;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.ForwardBackwardPosition;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.SequenceClusterCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.SequenceClusterEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.SequenceClusterEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.sidepanel.CompactnessMode;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequenceLocator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.RenderPosition;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceClusterFacade;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceClusterFacadeFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.index.ConsensusIndexer;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsBasic;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.editors.framework.MouseMode;
import com.zalvevio.plugins.editors.graphics.alignment.drawing.AbstractSequenceTypeEndPointDragger;

import java.awt.Cursor;

/**
 * Lets the user drag the start and end points of a read's local alignment.
 */
public class LocalAlignmentInteractiveEndsPointDragger extends AbstractSequenceTypeEndPointDragger
{

    /**
     * Created once per dragger and used for all endpoint tests, for unwrapping and for the final
     * move.
     */
    private final AssemblySequenceClusterFacade clusterFacade;
    private final SequenceClusterRootNode rootNode;
    private final SequenceClusterEditor editor;
    /**
     * Cast of the root node's cluster, taken once at construction; the cast requires the root node
     * to hold an AssemblySequenceCluster.
     */
    private final AssemblySequenceCluster cluster;

    public LocalAlignmentInteractiveEndsPointDragger(SequenceClusterRootNode rootNode, SequenceClusterEditor editor)
    {
        super(rootNode, editor);
        this.clusterFacade = AssemblySequenceClusterFacadeFactory.createFacade();
        this.rootNode = rootNode;
        this.editor = editor;
        this.cluster = (AssemblySequenceCluster)rootNode.getCluster();
    }

    /**
     * Returns null when nothing under the pointer can be dragged. Otherwise returns info for
     * exactly one end, the aligned end or the aligned start, anchored at the read's outer
     * boundary.
     */
    @Override
    protected DraggableEndPointInfo createDraggableObjectInfo(MousePositionRange positionRange)
    {
        AlignmentPosition pos;
        int alignIndex;
        MultiIndexer multiIndexer = this.rootNode.getMultiIndexer();

        // Ignore position not in consensus
        MousePositionRange sequencePositionRange = positionRange.getSequenceRange(multiIndexer);
        // A null range means the pointer is outside any sequence.
        if (sequencePositionRange == null)
        {
            return null;
        }

        final SequencePart sequencePart = positionRange.getSequencePart();

        // Ignore if ends are not included in the multiIndexer.
        if (multiIndexer.isIncludingUnalignedEnds())
        {
            // This cast only runs when unaligned ends are included. The exclude-ends partner gives
            // the read's current aligned start and end, while this indexer gives the full extent
            // including clipped ends.
            final ConsensusIndexer includeEndsIndexer = (ConsensusIndexer)multiIndexer;
            final MultiIndexer excludeEndsIndexer = includeEndsIndexer.getExcludeEndsIndexer();
            final int oldAlignmentStart = excludeEndsIndexer.getSequenceStart(sequencePart);
            final int oldAlignmentEnd   = excludeEndsIndexer.getSequenceEnd(sequencePart);

            final double anchorY;
            final ForwardBackwardPosition anchorPosition;
            final Cursor dragCursor;
            final boolean isAlignmentStart;

            // The end is tested before the start, so if the pointer range covers both the aligned
            // end (forward side) and the aligned start (backward side), the end wins. The facade
            // must also confirm that the index is a real alignment end point.
            if (positionRange.containsPosition(Region.STRAND_UNDEFINED, oldAlignmentEnd, RenderPosition.DIRECTION_FORWARD) &&
                clusterFacade.isAlignmentEndPoint(cluster, includeEndsIndexer, sequencePart, oldAlignmentEnd))
            {
                // The anchor is the read's outer end from the include-ends indexer, not the
                // aligned end; handleDrag later uses this position as the outer limit of the drag.
                alignIndex = includeEndsIndexer.getSequenceEnd(sequencePart);
                pos = new AlignmentPosition(sequencePart, alignIndex, Region.STRAND_UNDEFINED);
                anchorY = this.rootNode.findY(sequencePart, alignIndex);
                anchorPosition = new ForwardBackwardPosition(pos, pos);
                dragCursor = Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
                isAlignmentStart = false;
            }
            else if (positionRange.containsPosition(Region.STRAND_UNDEFINED, oldAlignmentStart, RenderPosition.DIRECTION_BACKWARD) &&
                     clusterFacade.isAlignmentStartPoint(cluster, includeEndsIndexer, sequencePart, oldAlignmentStart))
            {
                // Mirror of the end case: the anchor is the read's outer start, and a different
                // cursor marks the start.
                alignIndex = includeEndsIndexer.getSequenceStart(sequencePart);
                pos = new AlignmentPosition(sequencePart, alignIndex, Region.STRAND_UNDEFINED);
                anchorY = this.rootNode.findY(sequencePart, alignIndex);
                anchorPosition = new ForwardBackwardPosition(pos, pos);
                dragCursor = Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
                isAlignmentStart = true;
            }
            else
            {
                // The pointer is on the read but on neither aligned boundary.
                return null;
            }

            // The old region is stored unwrapped through the facade, so dragFinished can compare
            // it directly with the unwrapped region that handleDrag produces.
            final DraggableEndPointInfo draggableObjectInfo = new LocalAlignmentDraggableEndPointInfo(anchorY, anchorPosition, dragCursor, isAlignmentStart,
                                                                                                      clusterFacade.unwrapAlignmentEndPointRange(cluster, includeEndsIndexer, sequencePart,
                                                                                                                                                 oldAlignmentStart, oldAlignmentEnd));
            return draggableObjectInfo;

        }
        else
        {
            // The casts above need an indexer that includes ends, so no drag is offered otherwise.
            return null;
        }
    }

    /**
     * Turns the current pointer position (end) into a candidate aligned region and records it in
     * the info only if the facade allows the move. The info's message is updated in both cases.
     */
    @Override
    protected void handleDrag(DraggableEndPointInfo info, AlignmentPosition start, AlignmentPosition end)
    {
        final MultiIndexer multiIndexer = rootNode.getMultiIndexer();
        // Assumes the drag began through createDraggableObjectInfo, so the root indexer is a
        // ConsensusIndexer.
        final MultiIndexer excludeEndsIndexer = ((ConsensusIndexer)multiIndexer).getExcludeEndsIndexer();

        final LocalAlignmentDraggableEndPointInfo localAlignmentInfo = (LocalAlignmentDraggableEndPointInfo)info;

        final int alignStart;
        final int alignEnd;
        // start.position equal to the read's outer start means the start is being dragged. With
        // start 10, aligned end 50 and pointer 70, alignStart becomes 50; with pointer 5 it
        // becomes 10. The new start thus stays between the read's outer start and the current
        // aligned end.
        if (start.position == multiIndexer.getSequenceStart(start.part()))
        {
            alignEnd   = excludeEndsIndexer.getSequenceEnd(start.part());
            alignStart = Math.max(start.position, Math.min(alignEnd, end.position));
        }
        else
        {
            // Otherwise the end is dragged: the pointer is clamped to the range from the current
            // aligned start up to start.position. For example, aligned start 20, start.position 90
            // and pointer 95 give 90.
            alignStart = excludeEndsIndexer.getSequenceStart(start.part());
            alignEnd = Math.min(start.position, Math.max(alignStart, end.position));
        }
        final DoubleInt unwrapped = clusterFacade.unwrapAlignmentEndPointRange(cluster,
                                                                               (ConsensusIndexer) multiIndexer,
                                                                               start.part(), alignStart, alignEnd);
        SequenceLocator locator = start.locator();
        final int childIndex = start.childIndex();
        // When the move is refused, the region from the last accepted step stays stored, so
        // releasing the mouse applies that region and only the message changes.
        if ( clusterFacade.canMoveLocalAlignmentEnds((AssemblySequenceCluster)rootNode.getCluster(),
                                                     (ConsensusIndexer)multiIndexer,
                                                     locator, childIndex, unwrapped.n1, unwrapped.n2))
        {
            localAlignmentInfo.setNewAlignmentRegion(unwrapped);
            // toUserString turns the indices into read-relative coordinates for the message.
            localAlignmentInfo.setMessage("Aligned region: " + toUserString(unwrapped, locator, childIndex));
        }
        else
        {
            localAlignmentInfo.setMessage("Can't move local alignment endpoint here");
        }
    }

    /**
     * Applies the last accepted region only if it differs from the region recorded when the drag
     * began. Permission is checked again just before the move.
     */
    @Override
    protected void dragFinished(DraggableEndPointInfo info)
    {
        final MultiIndexer multiIndexer = rootNode.getMultiIndexer();
        final AssemblySequenceCluster cluster = (AssemblySequenceCluster)rootNode.getCluster();
        LocalAlignmentDraggableEndPointInfo localAlignmentInfo = (LocalAlignmentDraggableEndPointInfo)info;

        // Do the move if and only if the new coordinates differ from the old.
        if (!localAlignmentInfo.getNewAlignmentRegion().equals(localAlignmentInfo.getOldAlignmentRegion()))
        {
            // The read comes from the anchor's backward position, which was set when the drag
            // began.
            SequencePart sequencePart = localAlignmentInfo.getSequencePart();
            SequenceLocator locator = sequencePart.locator();
            final int childIndex = sequencePart.childIndex();
            DoubleInt oldAlignedRegion = localAlignmentInfo.getOldAlignmentRegion();
            DoubleInt newAlignedRegion = localAlignmentInfo.getNewAlignmentRegion();

            // Do a final check prior to actually doing the move
            if (clusterFacade.canMoveLocalAlignmentEnds(cluster, multiIndexer,
                                                        locator, childIndex, newAlignedRegion.n1, newAlignedRegion.n2))
            {

                // The move and the history entry share one undo and event block, so they are
                // undone together and appear as a single change.
                cluster.startUndoAndEventBlock("moved local alignment");
                clusterFacade.moveLocalAlignmentEndsUndoable(cluster, multiIndexer,
                                                             locator, childIndex, newAlignedRegion.n1, newAlignedRegion.n2);

                // Record the contig history
                final HistoryEntry historyEntry = new HistoryEntry("Moved aligned region", editor.getManager());
                historyEntry.addParameterEntry("Read name", multiIndexer.getBasicSequence(locator).getName());
                historyEntry.addParameterEntry("Old aligned region", toUserString(oldAlignedRegion, locator, childIndex));
                historyEntry.addParameterEntry("New aligned region", toUserString(newAlignedRegion, locator, childIndex));
                cluster.addHistory(historyEntry);
                cluster.endUndoAndEventBlock();
            }
        }
    }

    /**
     * Stays enabled while this dragger owns the mouse mode. Otherwise the editor must own it in
     * select mode, with sequence ends shown, a compactness not after LOW in enum order (LOW itself
     * compares as 0), a horizontal scale above 0.99, and alignment-change permission.
     */
    @Override
    protected boolean isEnabled()
    {
        final SequenceClusterEditorModel editorModel = ((SequenceClusterCanvasRendererContext)editor).getEditorModel();
        return editor.isMouseModeSource(this) ||
               (editor.isMouseModeSource(editor) &&
                editor.getBaseMouseMode() == MouseMode.SELECT_MODE &&
                editorModel.getAssemblyModel().showSequenceEnds() &&
                editor instanceof SequenceClusterEditor &&
                0 <= CompactnessMode.LOW.compareTo(editorModel.getAssemblyModel().getCompactness()) &&
                0.99 < rootNode.getScaleX() &&
                PermissionToolsBasic.isAllowedIfWillNotify(
                                                             cluster,
                                                             Permissions.ALIGNMENT_CHANGE_ALIGNMENT, this));
    }

    /**
     * Maps unwrapped alignment indices to positions on the read and formats them as a region. A
     * negative end position is made non-negative by bitwise complement, so -6 becomes 5; the start
     * gets no such step.
     */
    private String toUserString(DoubleInt alignRange, SequenceLocator locator, int childIndex)
    {
        MultiIndexer multiIndexer = this.rootNode.getMultiIndexer();
        int seqStart = multiIndexer.getSequencePosition(locator, childIndex, alignRange.n1);
        int seqEnd = multiIndexer.getSequencePosition(locator, childIndex, alignRange.n2);
        if (seqEnd < 0) seqEnd = seqEnd^0xffffffff;

        return new Region(seqStart, seqEnd).toUserString();
    }
}
