/*
 * Runs two step-by-step searches over a sequence-cluster alignment for the editor: a low-coverage
 * search, which runs on a single background thread and reports back through Edt.execute, and a
 * forward or backward inconsistency search, which scans alignment columns on the calling thread.
 * Each search starts from the alignment column behind the current selection, or from the visible
 * start or end when nothing is selected. It marks its hit by selecting and centring it on the main
 * or consensus sequence. Shared fields hold where the next search starts and the last hit, with -2
 * marking an exhausted search so that the next call wraps to the other end. While a low-coverage
 * search runs, this object is registered on the cluster as a permission controller that denies
 * alignment changes.
 */
package com.zalvevio.plugins.editors.graphics.sequencecluster.drawing;

import com.zalvevio.api.base.algorithm.Edt;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.util.iterator.MovableByteIterator;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.LowCoverageRegionSearcher;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.SequenceClusterCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.SequenceClusterEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.sidepanel.AssemblySearchListener;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceCenterSelectionEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.GlobalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterConflictTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterConsensusTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.index.ConsensusIndexer;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SequenceClusterInteractiveAssemblySearchListener implements AssemblySearchListener, PermissionController
{
    /**
     * Single-thread executor, so low-coverage searches run one after another and off the calling
     * thread.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private final SequenceClusterRootNode rootNode;
    private final SequenceClusterEditor editor;
    private final LowCoverageRegionSearcher lowCoverageSearcher;

    /**
     * Sequence position of the last reported inconsistency, used to avoid reporting it twice in a
     * row; null when none has been reported since the last exhausted forward search.
     */
    private Integer currentInconsistencySearchSequencePosition = null;
    /**
     * Alignment column where the next search begins; -2 means the previous search found nothing,
     * so the next call restarts at the first column (forward) or the last column (backward).
     */
    private int currentAlignmentOffset;
    /**
     * Last position of the most recent low-coverage hit, or -1 when there is none.
     */
    private int currentLowCoverageEnd = -1;

    public SequenceClusterInteractiveAssemblySearchListener(SequenceClusterRootNode rootNode, SequenceClusterEditor editor)
    {
        this.rootNode = rootNode;
        this.editor = editor;
        // The searcher is bound to the cluster present at construction, and the editor must also
        // be a SequenceClusterCanvasRendererContext or the cast fails.
        lowCoverageSearcher = new LowCoverageRegionSearcher(((SequenceClusterCanvasRendererContext)editor).getEditorModel().getCluster());
    }

    public void lowCoverageSearch(final int lowCoverageThreshold, final Runnable whenDone)
    {
        // A previous search that ran out wraps around to column 0.
        if(currentAlignmentOffset==-2)
        {
            currentAlignmentOffset = 0;
        }
        else
        {
            // Otherwise the search starts at the main-sequence selection, which is consumed; -1
            // means there was no selection, so it falls back to the visible alignment start.
            currentAlignmentOffset = getAlignmentOffsetFromSelection(false);
            if(currentAlignmentOffset==-1)
            {
                currentAlignmentOffset = rootNode.getCurrentAlignmentStart();
            }
        }
        continueLowCoverageSearch(lowCoverageThreshold,whenDone);
    }

    private void continueLowCoverageSearch(final int lowCoverageThreshold, final Runnable whenDone)
    {
        // Runs on every search step, including the chained search below.
        editor.setStatusInformation(this,"Searching for low coverage...");
        submitLowCoverageSearch(lowCoverageThreshold, new Target<Region>()
        {
            public void put(Region lowCoverageRegion)
            {
                // A null region means nothing was found from the start offset onward; resetting
                // the offset to -2 makes the next lowCoverageSearch begin at column 0.
                if(lowCoverageRegion==null)
                {
                    editor.setStatusInformation(this,"Found no low coverage, search again to start over");
                    rootNode.clearSelection();
                    currentAlignmentOffset = -2;
                    currentLowCoverageEnd = -1;
                    whenDone.run();
                }
                else
                {
                    final int lowCoverageEnd = lowCoverageRegion.getLastPos().getMax();
                    // A region that ends where the previous hit ended is that same hit again, so
                    // the offset moves to that end and a new search is chained from there.
                    if(lowCoverageEnd==currentLowCoverageEnd)
                    {
                        currentAlignmentOffset = currentLowCoverageEnd;
                        currentLowCoverageEnd=-1;
                        continueLowCoverageSearch(lowCoverageThreshold, whenDone);
                    }
                    // The searcher works in alignment columns, but the selection needs
                    // main-sequence coordinates, so the region is mapped through the main indexer.
                    Region lowCoverageRegionMain = RegionTools.convertFromAlignmentCoordinates(lowCoverageRegion,
                            rootNode.getMultiIndexer().getMainIndexer());
                    SequenceCluster cluster = ((SequenceClusterCanvasRendererContext)editor).getEditorModel().getCluster();
                    cluster.getMainSequence().getSelection().setRegion(lowCoverageRegionMain);
                    cluster.getMainSequence().fireEvent(new SequenceCenterSelectionEvent(cluster.getMainSequence()));
                    // Remembered so that the next result can be recognised as a repeat of this
                    // hit.
                    currentLowCoverageEnd = lowCoverageEnd;
                    whenDone.run();
                }
            }
        });
    }

    /**
     * Registers this object as a permission controller, which denies ALIGNMENT_ANY_CHANGE while
     * the background search reads the cluster, and removes it again on the Edt thread once the
     * result is in.
     */
    private void submitLowCoverageSearch(final int lowCoverageThreshold, final Target<Region> resultHandler)
    {
        ((SequenceClusterCanvasRendererContext)editor).getEditorModel().getCluster().addPermissionController(this);
        executor.submit(new Callable<Void>(){
            public Void call() throws Exception
            {
                // Reads currentAlignmentOffset when the task actually runs, so the search uses
                // whatever value the field holds at that moment.
                final Region r = lowCoverageSearcher.findNext(lowCoverageThreshold,currentAlignmentOffset);
                // The result goes back through Edt.execute, and the controller is removed there in
                // every case; the handler is skipped when the editor is no longer valid.
                Edt.execute(new Runnable()
                {
                    public void run()
                    {
                        ((SequenceClusterCanvasRendererContext)editor).getEditorModel().getCluster().removePermissionController(SequenceClusterInteractiveAssemblySearchListener.this);
                        if(editor.isValid())
                        {
                            resultHandler.put(r);
                        }
                    }
                });
                return null;
            }
        });
    }

    /**
     * Scans forward column by column from the start offset and stops at the first inconsistency
     * that differs from the last one reported.
     */
    public void inconsistencySearchForward()
    {
        if(currentAlignmentOffset==-2)
        {
            currentAlignmentOffset = 0;
        }
        else
        {
            // Uses the consensus selection when a consensus exists, because hits are selected on
            // the consensus in that case.
            currentAlignmentOffset= getAlignmentOffsetFromSelection(true);
            if(currentAlignmentOffset==-1)
            {
                currentAlignmentOffset = rootNode.getCurrentAlignmentStart();
            }
        }
        GlobalAlignment globalAlignment = rootNode.getGlobalAlignment();
        SequenceCluster cluster = ((SequenceClusterCanvasRendererContext)editor).getEditorModel().getCluster();
        MultiIndexer multiIndexer = rootNode.getMultiIndexer();
        MovableByteIterator mainResidues = cluster.getMainSequence().getResidueIterator();
        // Null when the cluster has no consensus; selectPositionIfInconsistent then uses the
        // conflict tools on the main sequence instead.
        MovableByteIterator consensusResidues = cluster.getConsensus()==null ? null : cluster.getConsensus().getSequence().getResidueIterator();

        for(int j = currentAlignmentOffset; j<multiIndexer.getLength(); ++j)
        {
            if(selectPositionIfInconsistent(globalAlignment, multiIndexer, mainResidues, consensusResidues, j))
            {
                return;
            }
        }

        // Reached only when no column up to the end qualified; setting -2 and forgetting the last
        // hit makes the next search start over at column 0.
        editor.getManager().getMainFrame().postInformation("Found no inconsistency, search again to start over",true,5000);
        rootNode.clearSelection();
        currentAlignmentOffset = -2;
        currentInconsistencySearchSequencePosition = null;
    }

    /**
     * Mirror of the forward search, scanning toward column 0.
     */
    public void inconsistencySearchBackward()
    {
        if(currentAlignmentOffset==-2)
        {
            // After an exhausted search, length+1 makes the loop below start at length-1, which is
            // the last column.
            currentAlignmentOffset = rootNode.getMultiIndexer().getLength()+1;
        }
        else
        {
            currentAlignmentOffset = getAlignmentOffsetFromSelection(true);
            if(currentAlignmentOffset==-1)
            {
                currentAlignmentOffset = rootNode.getCurrentAlignmentEnd();
            }
        }

        GlobalAlignment globalAlignment = rootNode.getGlobalAlignment();
        SequenceCluster cluster = ((SequenceClusterCanvasRendererContext)editor).getEditorModel().getCluster();
        MovableByteIterator mainResidues = cluster.getMainSequence().getResidueIterator();
        MovableByteIterator consensusResidues = cluster.getConsensus()==null ? null : cluster.getConsensus().getSequence().getResidueIterator();

        // Starts two columns before the stored offset; for example, an offset of 10 scans columns
        // 8, 7 and so on down to 0.
        for(int j= currentAlignmentOffset-2; j>=0; --j)
        {
            if(selectPositionIfInconsistent(globalAlignment, rootNode.getMultiIndexer(), mainResidues, consensusResidues,j))
            {
                return;
            }
        }
        editor.getManager().getMainFrame().postInformation("Found no inconsistency, search again to start over",true,5000);
        rootNode.clearSelection();
        currentAlignmentOffset = -2;

    }	

    /**
     * Turns the current selection into an alignment column and clears the selection; returns -1
     * when nothing is selected, which callers replace with the visible start or end.
     */
    private int getAlignmentOffsetFromSelection(boolean useConsensusIfPresent)
    {
        SequenceCluster cluster = ((SequenceClusterCanvasRendererContext)editor).getEditorModel().getCluster();
        MultiIndexer multiIndexer = rootNode.getMultiIndexer();
        Sequence sequence;
        BasicIndexer indexer;
        if(useConsensusIfPresent && cluster.getConsensus()!=null)
        {
            sequence = cluster.getConsensus().getSequence();
            // Relies on the multi-indexer being a ConsensusIndexer whenever the cluster has a
            // consensus.
            indexer = ((ConsensusIndexer) multiIndexer).getConsensusIndexer();
        }
        else
        {
            sequence = cluster.getMainSequence();
            indexer = multiIndexer.getMainIndexer();
        }
        Region region = sequence.getSelection().getRegion();
        if(region!=null)
        {
            int min = region.getFirstPos().getMin();
            int max = region.getLastPos().getMax();
            sequence.getSelection().clear();
            // Only the selection's last position is converted; the flag tells convertPosition
            // whether the selection is a single point, meaning the first min equals the last max.
            return RegionTools.convertPosition(max, min==max,indexer);
        }
        else
        {
            return -1;
        }
    }


    /**
     * Returns true and selects the hit when column alignPos holds a conflict other than the
     * previous hit.
     */
    private boolean selectPositionIfInconsistent(GlobalAlignment globalAlignment, MultiIndexer multiIndexer, MovableByteIterator mainResidues, MovableByteIterator consensusResidues, int alignPos)
    {
        SequenceCluster cluster = ((SequenceClusterCanvasRendererContext)editor).getEditorModel().getCluster();
        Integer conflictPos;
        Sequence sequence;
        // Without a consensus, conflicts are checked against the main sequence; with one, they are
        // checked against the consensus, and the hit is selected on that same sequence.
        if(cluster.getConsensus()==null)
        {
            conflictPos  = SequenceClusterConflictTools.getConflictPosition(cluster, globalAlignment, mainResidues, alignPos);
            sequence = cluster.getMainSequence();
        }
        else
        {
            conflictPos  = SequenceClusterConsensusTools.getConflictPosition(cluster, multiIndexer, globalAlignment, mainResidues, consensusResidues, alignPos);
            sequence = cluster.getConsensus().getSequence();
        }
        if(conflictPos==null)
        {
            return false;
        }
        else if(conflictPos.equals(currentInconsistencySearchSequencePosition))
        {
            return false;
        }

        selectInconsistentPosition(sequence, conflictPos);
        currentInconsistencySearchSequencePosition = conflictPos;
        return true;
    }

    private void selectInconsistentPosition(Sequence sequence, int position)
    {
        Region region;
        // A negative position carries a position in bitwise complement: -4 becomes ~(-4) = 3 and
        // gives Region(3,3), whereas a plain 5 gives Region(5,6).
        if(position<0)
        {
            region =  new Region(~position,~position);
        }
        else
        {
            region = new Region(position, position+1);
        }
        sequence.getSelection().setRegion(region);
        sequence.fireEvent(new SequenceCenterSelectionEvent(sequence));
        editor.repaint();
    }

    /**
     * Reason reported with the denial while a low-coverage search has this controller registered
     * on the cluster.
     */
    public String getReason()
    {
        return "Search in progress";
    }

    /**
     * Denies every alignment change for any object and seeker; this takes effect only while the
     * controller is registered.
     */
    public Permissions getDeniedPermissions(ClcObject clcObject, Object permissionSeeker)
    {
        return Permissions.ALIGNMENT_ANY_CHANGE;
    }

    /**
     * Asks for no notification, reservation or warning in any case.
     */
    public Permissions getNotifyPermissions(ClcObject clcObject, Object permissionSeeker)
    {
        return Permissions.NO_PERMISSIONS;
    }

    public Permissions getReservedPermissions(ClcObject clcObject, Object permissionSeeker)
    {
        return Permissions.NO_PERMISSIONS;
    }

    public Permissions getWarnPermissions(ClcObject clcObject, Object permissionSeeker)
    {
        return Permissions.NO_PERMISSIONS;
    }

}
