/*
 * Draws a sequence cluster as an alignment and turns mouse and side-panel input into selection
 * changes, scrolling, read rearrangement and local-alignment edits. The canvas keeps a
 * MultiIndexer built from the cluster, its global alignment and the side panel's
 * show-sequence-ends flag. refreshAlignment rebuilds that indexer, and ClusterEventListener with
 * ClusterRefreshTask schedule the rebuild when the cluster changes. Inner classes handle selection
 * dragging, moving local alignment endpoints, and the side panel's inconsistency and low-coverage
 * searches. Low-coverage searches run on a single-thread executor, and the cluster's alignment
 * changes are denied until the result is delivered.
 */
package com.zalvevio.plugins.editors.graphics.sequencecluster;

import com.zalvevio.api.base.algorithm.Edt;
import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.math.permutation.Permutation;
import com.zalvevio.api.base.math.permutation.PermutationTools;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.base.util.iterator.MovableByteIterator;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.LowCoverageRegionSearcher;
import com.zalvevio.api.clc.editors.graphics.sequence.drawing.MousePositionRange;
import com.zalvevio.api.clc.graphics.GraphicsEditor;
import com.zalvevio.api.clc.graphics.util.PositionMouseDragger;
import com.zalvevio.api.clc.graphics.util.ScalablePosition;
import com.zalvevio.api.clc.graphics.util.ScalableVerticalPosition;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SequenceLayoutModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureRenderSettings;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.SequenceClusterEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.drawing.SelectionLinesOverlayNode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.sidepanel.AssemblySearchListener;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.sidepanel.AssemblySidePanelModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.sidepanel.CompactnessMode;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceCenterSelectionEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.DefaultBasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.IndexSequenceLocator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequenceLocator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.RenderPosition;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.SequenceSelection;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceClusterFacade;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceClusterFacadeFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.GlobalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterConflictTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterConsensusTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.index.ConsensusIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.index.SequenceClusterIndexer;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectListener;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsBasic;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.editors.framework.MouseMode;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelListener;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelEvent;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelNoVisualChangeEvent;
import com.zalvevio.plugins.editors.graphics.alignment.AbstractEndpointMouseHandler;
import com.zalvevio.plugins.editors.graphics.alignment.AbstractSelectionMouseHandler;
import com.zalvevio.plugins.editors.graphics.alignment.AbstractSequenceIndexNode;
import com.zalvevio.plugins.editors.graphics.alignment.AlignmentDrawingNode;
import com.zalvevio.plugins.editors.graphics.alignment.AlignmentLayoutBase;
import com.zalvevio.plugins.editors.graphics.alignment.AlignmentMouseSupport;
import com.zalvevio.plugins.editors.graphics.alignment.NameLabelNode;
import com.zalvevio.plugins.editors.graphics.sequence.AlignmentPosition;
import com.zalvevio.plugins.editors.graphics.sequence.SequenceRange;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Node that holds all graphics elements in a SequenceClusterEditor. Handles all interaction between mouse and
 * graphics of the editor.
 */
public final class SequenceClusterCanvas
    extends AlignmentDrawingNode
    implements SequenceClusterLayout.ClusterSource {

    /**
     * Wires the canvas to its editor: adds the selection-lines overlay, stores the alignment
     * version and full length, and registers the cluster and side-panel listeners and the mouse
     * handlers. The endpoint handler and the read dragger are installed only when the cluster and
     * editor enable them.
     */
    public SequenceClusterCanvas(final FreeSequenceClusterEditor editor) {
        // The indexer is passed to the superclass constructor, so it is built by a static method
        // before any field of this class is set.
        super(
            editor,
            SequenceClusterCanvas.createIndexer(editor.getCluster(), editor.getGlobalAlignment(), editor.getAssemblyModel()));
        selectionLinesNode = new SelectionLinesOverlayNode(editor);
        addOverlayNode(selectionLinesNode);
        sidePanelModel = editor.getAssemblyModel();
        clusterEditor = editor;
        final SequenceCluster cluster = editor.getCluster();
        final GlobalAlignment globalAlignment = editor.getGlobalAlignment();
        // Recording the version here lets ClusterEventListener tell later alignment changes from
        // the one just drawn.
        alignmentVersion = cluster.getGlobalAlignmentVersion();
        alignmentOffset = 0;
        alignmentLength = globalAlignment.getLength(true);
        // The listener is kept in a field so cleanup can remove it from the cluster again.
        clusterListener = createClusterListener();
        cluster.addListener(clusterListener);

        sidePanelModel.addSidePanelListener(
            new SidePanelListener() {

                // Remembers the last seen flag, so the alignment and indexer are rebuilt only when
                // showing sequence ends actually toggles.
                private boolean lastShowSequenceEnds = 
                    sidePanelModel.showSequenceEnds();
                
                @Override
                public void modelChanged(SidePanelModel model, SidePanelEvent object) {
                    // Events marked as having no visual change are ignored, so neither the indexer
                    // nor the blocks are rebuilt for them.
                    if (object instanceof SidePanelNoVisualChangeEvent) {
                        return;
                    }

                    // showing sequence ends or not changes the alignment, so the indexer is rebuilt
                    if (lastShowSequenceEnds != sidePanelModel.showSequenceEnds()) {
                        // The stored flag differed from the model, so flipping it brings it back
                        // in line with the model's new value.
                        lastShowSequenceEnds = !lastShowSequenceEnds;
                        refreshAlignment();
                    }

                    // Every other visual change recreates the blocks, whether or not the flag
                    // toggled.
                    editor.recreateBlocksAndUpdateEditor();
                }
            }
        );
        // One search listener per canvas; its searchPosition, lastRegionEnd and last conflict
        // persist between searches.
        sidePanelModel.addSearchListener( new InconsistencySearchListener() );

        mouseHandler = new SequenceSelectionHandler(this);
        addMouseInputListener( mouseHandler );

        // LocalAlignmentEndpointHandler casts the cluster to AssemblySequenceCluster in its
        // constructor, so it is created only for that type; otherwise assemblyHandler stays null,
        // which ClusterRefreshTask checks.
        if ( cluster instanceof AssemblySequenceCluster
            && editor.isLocalAlignmentEditingEnabled() ) {
            assemblyHandler = new LocalAlignmentEndpointHandler();
            addMouseInputListener( assemblyHandler );
        } else {
            assemblyHandler = null;
        }

        if ( editor.isReadDraggingEnabled() ) {
            // Anonymous dragger that swaps the highlighted read with a neighbouring row while the
            // user drags up or down; each swap is a rearrangement of the cluster's matches.
            final PositionMouseDragger dragger = new PositionMouseDragger(editor, this, false) {

                // True from drag start until the first swap, so one drag adds a single history
                // entry while all its swaps share one undo block.
                boolean historyPending = false;

                @Override
                public void objectHighLighted( final GraphicsEditor editor, final Object key, final Object object ) {
                    // Drag mode is offered only over the name label of a non-special sequence and
                    // only when the view is not limited to sequences; in every other case the
                    // mouse mode is cleared.
                    if ( 
                        !( 
                            key instanceof NameLabelNode 
                            && 
                            object instanceof Sequence
                        ) 
                        || 
                        indexer.getSequenceLocator((Sequence) object).isSpecial()
                        || 
                        sidePanelModel.isOnlySequencesInView()
                    ) {
                        editor.setMouseMode(this, null);
                        return;
                    }
                    // The mode is also cleared when rearranging sequences is not allowed on the
                    // cluster.
                    if( PermissionToolsBasic.isAllowedIfWillNotify(cluster, Permissions.ALIGNMENT_REARRANGE_SEQUENCES, cluster)) {
                        editor.setMouseMode(this, MouseMode.DRAG_UP_DOWN_MODE);
                    } else {
                        editor.setMouseMode(this, null);
                    }
                }

                @Override
                protected boolean isActive( final MouseEvent event ) {
                    return editor.isMouseModeSource(this);
                }


                @Override
                protected boolean positionStart(final double x,  final double y) {
                    // The undo block opened here is closed in positionEnd, so all swaps of one
                    // drag form a single undo step.
                    cluster.startUndoBlock("rearrange reads");
                    editor.getCanvas().simpleDrawStart();
                    // Sets up the three candidate positions around the current row at offset 0;
                    // index 1 is the current position.
                    updatePositions(0);
                    historyPending = true;
                    return true;
                }

                @Override
                protected void positionChanged(final MouseEvent event, final int leadingPosition, final int sign ) {
                    final SequenceLocator locator = findHighlightedLocator();
                    if ( locator == null ) {
                        return;
                    }

                    // Builds an identity permutation over all matches and swaps the highlighted
                    // row with its neighbour: sign 0 targets pos - 1, sign 2 targets pos + 1, and
                    // sign 1 swaps a row with itself. For example, pos 4 with sign 2 gives target
                    // 5, so entries 4 and 5 exchange.
                    final int[] permutation = new int[cluster.getMatchCount()];
                    for ( int i = 0 ; i < permutation.length ; i++ ) {
                        permutation[i] = i;
                    }
                    final int pos = ((IndexSequenceLocator) locator).getIndex();
                    final int target = pos + sign - 1;
                    permutation[pos] = target;
                    permutation[target] = pos;
                    final Permutation p = PermutationTools.getRearrangement(permutation);
                    if ( historyPending ) {
                        cluster.rearrangeMatches(p);
                        cluster.addHistory(new HistoryEntry("Reads rearranged", SequenceClusterCanvas.this.getEditor().getManager()));
                        historyPending = false;
                    } else {
                        cluster.rearrangeMatches(p);
                    }
                    // Positions are rebuilt around the y of the chosen neighbour, and the event is
                    // passed on again, so a continued drag can swap from the new row.
                    updatePositions(positions[sign].getFixedY());
                    mouseDragged(event);
                }

                @Override
                protected void positionEnd() {
                    cluster.endUndoBlock();
                    editor.getCanvas().simpleDrawEnd();
                }

                // positions[0] and positions[2] lie one row height above and below fixedY; at the
                // first or last row the missing neighbour falls back to the current position.
                private void updatePositions(final double fixedY) {
                    final SequenceLocator locator = findHighlightedLocator();
                    // With no highlighted sequence rowIndex is -1, so positions[0] equals the
                    // current position and positions[2] uses the height of row 0.
                    final int rowIndex = (locator == null) ? -1 : ((IndexSequenceLocator) locator).getIndex();
                    positions = new ScalablePosition[3];
                    positions[1] = new ScalableVerticalPosition(0, fixedY, 0, 0);
                    if (rowIndex > 0) {
                        positions[0] = new ScalableVerticalPosition(0, fixedY - rowHeight(rowIndex - 1), 0, 0);
                    } else {
                        positions[0] = positions[1];
                    }
                    if (rowIndex < cluster.getMatchCount() - 1) {
                        positions[2] = new ScalableVerticalPosition(0, fixedY + rowHeight(rowIndex + 1), 0, 0);
                    } else {
                        positions[2] = positions[1];
                    }
                    setPosition(1);
                }

                private SequenceLocator findHighlightedLocator() {
                    final Object highlightedObject = editor.getHighlightedObject();
                    if (!(highlightedObject instanceof Sequence)) {
                        return null;
                    }
                    final Sequence sequence = (Sequence) highlightedObject;
                    return indexer.getSequenceLocator(sequence);
                }

                private double rowHeight(final int row) {
                    // Match index row is read as layout row row + 1 of the first child layout.
                    final AbstractSequenceIndexNode leadingRow = ((AlignmentLayoutBase)layout.getChild(0)).getRow( row + 1 );
                    return leadingRow.getMaxY() - leadingRow.getMinY();
                }
            };

            addMouseInputListener( dragger );
            editor.addHighlightListener( dragger );
        }
    }

    @Override
    public AlignmentLayoutBase createChild( final int wrapLength ) {
        final int length = getWrapLength();
        return new SequenceClusterBlockNode(
            createPositionProvider(wrapLength, length), createSpacedPositionProvider(wrapLength, length), editor, this, layout);
    }

    /**
     * getStart and getEnd report alignmentOffset and alignmentLength, which ClusterRefreshTask
     * resets to 0 and to the full alignment length.
     */
    @Override
    
    public int getEnd() {
        return alignmentLength;
    }

    public void setAlignmentLength(int alignmentLength) 
    {
        this.alignmentLength = alignmentLength;
    }


    @Override
    
    public int getStart() {
        return alignmentOffset;
    }

    public void setAlignmentOffset(int alignmentOffset) 
    {
        this.alignmentOffset = alignmentOffset;
    }


    @Override
    public void relayout() {
        // minTop and minBottom can only decrease through setMinX and setMinY, so they are reset to
        // 0 before each layout pass collects new minima.
        minTop = minBottom = 0;
        super.relayout();
    }

    @Override
    public void setMinX( final double x ) {
        // setMinX feeds minTop and setMinY feeds minBottom; each keeps the smallest value
        // reported, never above 0 after the reset.
        minTop = Math.min( minTop, x );
    }

    @Override
    
    public double getMinX2() {
        return minTop;
    }

    @Override
    public void setMinY( final double y ) {
        minBottom = Math.min( minBottom, y );
    }

    @Override
    
    public double getMinY2() {
        return minBottom;
    }

    /**
     * Chooses the head or tail part of a sequence for its current selection: the minimum of the
     * first interval's first position, or 0 without a selection, is passed to sequencePartAt.
     */
    static SequencePart sequencePartForSelection(final Sequence sequence, final MultiIndexer indexer, final boolean circular ) {
        final Region selection = sequence.getSelection().getRegion();
        final int pos = selection == null ? 0 : ((Interval) selection.iterator().next()).getFirstPos().getMin();
        return sequencePartAt(sequence, indexer, circular, pos);
    }

    /**
     * Special locators and non-circular clusters map to the whole sequence. Otherwise the position
     * is mapped to an alignment column, and a column at or past the indexer length means the tail.
     * For example, with length 1000, column 1020 yields the tail part and column 30 the head.
     */
    private static SequencePart sequencePartAt( final Sequence sequence, final MultiIndexer indexer, final boolean circular, final int pos ) {
        final SequenceLocator locator = indexer.getSequenceLocator(sequence);
        if ( locator.isSpecial() || !circular ) {
            return SequencePart.valueOf(locator); // no circle interpretation
        }
        final int coord = indexer.getAlignmentPosition(locator, pos, true);
        return (coord >= indexer.getLength()) ? SequencePart.tailOf(locator) : SequencePart.headOf(locator);
    }


    private ObjectListener createClusterListener() {
        return new ClusterEventListener(this);
    }

    /**
     * Each call queues its own ClusterRefreshTask on the event dispatch thread, so several events
     * in a row lead to several rebuilds.
     */
    final void refreshAsync() {
        Edt.execute(new ClusterRefreshTask(this));
    }

    final void refreshAlignment() {
        // The global alignment is refreshed before the indexer is rebuilt, because the new indexer
        // is created from it; callers still have to recreate the blocks, as ClusterRefreshTask and
        // the side-panel listener do.
        clusterEditor.refreshGlobalAlignment();
        // refreshes the in-place maintained index:
        indexer = SequenceClusterCanvas.createIndexer(clusterEditor.getCluster(), clusterEditor.getGlobalAlignment(), sidePanelModel);
    }

    @Override
    public SequenceCluster getCluster() {
        return clusterEditor.getCluster();
    }
    
    @Override
    public GlobalAlignment getAlignment() {
        return clusterEditor.getGlobalAlignment();
    }


    /**
     * Clears the active sequence's selection, if there is one; the searches call this when they
     * find nothing more.
     */
    @Override
    public void refresh() {     
        if (getCluster().getActiveSequence() != null)
        {
            getCluster().getActiveSequence().getSelection().clear();
        }        
    }


    @Override
    public void setPosition2( final SequenceRange position ) {
        final SequenceSelection selection = getSelection2(position.start.getLocator());
        selection.addRegion( null );
    }


    private SequenceSelection getSelection2(final SequenceLocator locator) {
        return indexer.getSequence(locator).getSelection();
    }
    
    /**
     * The side panel's show-sequence-ends flag decides the indexer's coordinate space, so it is
     * read again each time an indexer is built.
     */
    private static MultiIndexer createIndexer( final SequenceCluster cluster, final GlobalAlignment alignment, final AssemblySidePanelModel model ) {
        return new SequenceClusterIndexer( cluster, alignment, model.showSequenceEnds() );
    }
    
    /**
     * Moves the active end of the active sequence's last selected interval by dx. It returns
     * unchanged when there is no active sequence, interval or active position, or when the move
     * would go below 0 or past the sequence length. Only an interval whose first or last position
     * equals the active position is changed.
     */
    public void shiftActiveSelection( int dx )
    {
        Sequence seq = getCluster().getActiveSequence();
        if (seq == null) return;

        SequenceLocator locator = indexer.getSequenceLocator(seq);

        SequenceSelection selection = seq.getSelection();
        Interval selectionLast = selection.getLastInterval();
        if (selectionLast == null) return;
        
        if (selection.getActivePosition() == null) return;
        int activePos = selection.getActivePosition().position;
        if (dx < 0 && activePos == 0) return;
        if (dx > 0 && activePos == selection.getSequence().getLength()) return;

        int firstPos = selectionLast.getFirstPos().getMin();
        int lastPos = selectionLast.getLastPos().getMax();
        boolean updated = false;
        if (firstPos == activePos) {
            firstPos += dx;
            updated = true;
        } else if (lastPos == activePos) {
            lastPos += dx;
            updated = true;
        }

        if (updated) {
            // New bounds are divided by the locator's step. When the ends crossed they are swapped
            // and rounded by half a step: with step 3, firstPos 10 and lastPos 4 give (4 + 1) / 3
            // = 1 to (10 + 1) / 3 = 3.
            int step = indexer.getStep(locator);
            int off = step / 2;
            selection.setActivePosition( activePos + dx );
            Region.Strand strand = selection.getRegion().getStrand();
            if( firstPos > lastPos ) {
                selection.setLastInterval(
                    new SimpleInterval(
                        (lastPos + off) / step,
                        (firstPos + off) / step,
                        strand
                    )
                );
            } else {
                selection.setLastInterval(
                    new SimpleInterval(
                        firstPos / step, 
                        lastPos / step, 
                        strand
                    )
                );
            }
        }       
    }

    public FeatureRenderSettings getFeatureRenderSettings() {
        // Works on a clone of the inherited selection render settings, so setting the selection
        // lines here leaves the inherited settings object's fields unchanged.
        final FeatureRenderSettings settings = (FeatureRenderSettings)super.getSelectionRenderSettings().clone();
        settings.selectionLines = SequenceLayoutModel.SelectionLines.INFINITE;
        settings.selectionLinesOverlayNode = selectionLinesNode;
        return settings;
    }

    @Override
    public void cleanup() 
    {
        // Removes the cluster listener added in the constructor, so the discarded canvas no longer
        // receives cluster events.
        super.cleanup();
        if (getCluster() != null) {
            getCluster().removeListener(clusterListener);
        }
    }


    public void selectSequenceRange(final int start, final int end, final Sequence sequence) {
        // The sequence part is chosen from start, so for a circular sequence the scroll goes to
        // the head or tail part that holds the range start.
        scrollToRange(start, end, sequencePartAt(sequence, indexer, clusterEditor.getCluster().isCircular(), start), false);
    }

    /**
     * Null unless the cluster is an AssemblySequenceCluster and local alignment editing is
     * enabled.
     */
    final LocalAlignmentEndpointHandler assemblyHandler;

    private final ObjectListener clusterListener;

    private final SelectionLinesOverlayNode selectionLinesNode;

    /**
     * Read by ClusterEventListener to skip following the selection while a drag is in progress.
     */
    final SequenceSelectionHandler mouseHandler;

    private final AssemblySidePanelModel sidePanelModel;

    final SequenceClusterEditor clusterEditor;

    private double minTop;

    private double minBottom;

    /**
     * Start of the shown alignment range, reported by getStart.
     */
    int alignmentOffset;

    /**
     * End of the shown alignment range, reported by getEnd.
     */
    int alignmentLength;

    /**
     * Global alignment version the indexer was last built for; ClusterEventListener compares it
     * with the cluster's current version.
     */
    long alignmentVersion;


    /**
     * Side-panel search handler that lives as long as the canvas. Inconsistency searches scan
     * columns synchronously on the calling thread. Low-coverage searches run on a single-thread
     * executor, during which this object, registered as a permission controller, denies any
     * alignment change. searchPosition holds the resume point, and -2 means the previous search
     * reached the end.
     */
    final class InconsistencySearchListener implements AssemblySearchListener, PermissionController {

        private InconsistencySearchListener() {
            // searchPosition keeps its default 0 rather than -2, so the first search starts from
            // the current selection or, without one, from alignmentOffset.
            lastConflictPosition = null;
            lastRegionEnd = -1;
        }

        @Override
        public void lowCoverageSearch( final int coverageThreshold, final Runnable done ) {
            // After a finished search the next one starts at 0; otherwise the start comes from the
            // main sequence's selection, which findSearchStart clears.
            if (searchPosition == -2) {
                searchPosition = 0;
            } else {
		searchPosition = findSearchStart( false );
		if ( searchPosition == -1 ) {
                    searchPosition = alignmentOffset;
		}
            }
            startLowCoverageSearch( coverageThreshold, done );
        }

	/**
	 * Also called by LowCoverageResultHandler to continue from lastRegionEnd without recomputing
	 * the start.
	 */
	void startLowCoverageSearch( final int coverageThreshold, final Runnable done ) {
	    editor.setStatusInformation( this, "Searching for low coverage..." );
            runSearchTask(coverageThreshold, new LowCoverageResultHandler(this, done, coverageThreshold));
        }

        private void runSearchTask( final int coverageThreshold, final Target<Region> resultHandler ) {
            // SearchResultDelivery removes the controller again on the event dispatch thread;
            // until then getDeniedPermissions denies ALIGNMENT_ANY_CHANGE.
            cluster.addPermissionController(this); // block alignment changes during search
            executor.submit(new LowCoverageSearchTask(this, coverageThreshold, resultHandler));
        }

        @Override
        public void inconsistencySearchForward() {
            if (searchPosition == -2) {
                searchPosition = 0;
            } else {
                searchPosition = findSearchStart( true );
                if ( searchPosition == -1 ) {
                    searchPosition = alignmentOffset;
                }
            }
            final GlobalAlignment alignment = getAlignment();
            final BulkByteIterator mainIterator = cluster.getMainSequence().getResidueIterator();
            final BulkByteIterator consensusIterator =
                (cluster.getConsensus() == null) ? null : cluster.getConsensus().getSequence().getResidueIterator();
            // checkPositionForConflict selects and centers a found conflict itself, so the loop
            // only has to return.
            for( int pos = searchPosition ; pos < indexer.getLength() ; pos++ ) {
                if ( checkPositionForConflict(alignment, indexer, mainIterator, consensusIterator, pos)) {
                    return;
                }
            }
            editor.getManager().getMainFrame().postInformation(
                    "Found no inconsistency, search again to start over", true, 5000);
            refresh();
            searchPosition = -2;
            lastConflictPosition = null;
        }

        @Override
        public void inconsistencySearchBackward() {
            if (searchPosition == -2) {
                searchPosition = indexer.getLength() + 1;
            } else {
                searchPosition = findSearchStart( true );
                if ( searchPosition == -1 ) {
                    searchPosition = alignmentLength;
                }
            }
            final GlobalAlignment alignment = getAlignment();
            final BulkByteIterator mainIterator = cluster.getMainSequence().getResidueIterator();
            final BulkByteIterator consensusIterator =
                (cluster.getConsensus() == null) ? null : cluster.getConsensus().getSequence().getResidueIterator();
            for( int pos = searchPosition - 2 ; pos >= 0 ; pos-- ) {
                if ( checkPositionForConflict(alignment, indexer, mainIterator, consensusIterator, pos)) {
                    return;
                }
            }
            editor.getManager().getMainFrame().postInformation(
                    "Found no inconsistency, search again to start over", true, 5000);
            refresh();
            searchPosition = -2;
        }

        /**
         * Resume point taken from the current selection. Conflict searches use the consensus
         * sequence when there is one; otherwise the main sequence is used. The region's last
         * position is converted to an alignment column, passing whether the region is a single
         * position, and the selection is cleared. Returns -1 when nothing is selected.
         */
        private int findSearchStart( final boolean findConflict ) {
            final BasicIndexer basicIndexer;
            final Sequence sequence;
            if (findConflict && cluster.getConsensus() != null) {
                sequence = cluster.getConsensus().getSequence();
                basicIndexer = ((ConsensusIndexer) indexer).getConsensusIndexer();
            } else {
                sequence = cluster.getMainSequence();
                basicIndexer = indexer.getMainIndexer();
            }

            final SequenceSelection selection = sequence.getSelection();
            final Region region = selection.getRegion();
            if (region != null) {
                final int firstPos = region.getFirstPos().getMin();
                final int lastPos = region.getLastPos().getMax();
                selection.clear();
                return RegionTools.convertPosition(lastPos, firstPos == lastPos, basicIndexer);
            } else {
                return -1;
            }
        }


        /**
         * Checks one column against the consensus when there is one, otherwise against the main
         * sequence; null means no conflict. A conflict equal to lastConflictPosition is skipped,
         * so repeating a search moves past the one just shown.
         */
        private boolean checkPositionForConflict(
                final GlobalAlignment alignment,
                final MultiIndexer indexer,
                final MovableByteIterator mainIterator, 
                final MovableByteIterator consensusIterator,
                final int pos) {

            final Integer conflict;
            final Sequence sequence;
            if ( cluster.getConsensus() == null ) {
                conflict = SequenceClusterConflictTools.getConflictPosition( cluster, alignment, mainIterator, pos );
                sequence = cluster.getMainSequence();
            } else {
                conflict =
                    SequenceClusterConsensusTools.getConflictPosition(
                            cluster, indexer, alignment, mainIterator, consensusIterator, pos );
                sequence = cluster.getConsensus().getSequence();
            }
            if ( conflict == null ){
                return false;
            }

            if (conflict.equals(lastConflictPosition)) {
                return false;
            }

            selectConflict(sequence, conflict);
            lastConflictPosition = conflict;
            return true;
        }

        /**
         * A non-negative value is a residue position and is selected as Region(pos, pos + 1). A
         * negative value marks a gap and its bitwise complement is the position: -6 gives 5 and
         * Region(5, 5).
         */
        private void selectConflict(final Sequence sequence, final int gapOrPos) {
            final Region conflict;
            if ( gapOrPos < 0 ) {
                conflict = new Region(~gapOrPos, ~gapOrPos); // select only one alignment position, not the actual gap length
            } else {
                conflict = new Region(gapOrPos, gapOrPos+1);
            }
            sequence.getSelection().setRegion(conflict);
            sequence.fireEvent(new SequenceCenterSelectionEvent(sequence));
            editor.repaint();
        }

        // Interface inherited from PermissionController
        public String getReason() {
            return "Search in progress";
        }

        /**
         * While registered, this controller denies only ALIGNMENT_ANY_CHANGE; its notify, reserved
         * and warn sets are all empty.
         */
        public Permissions getDeniedPermissions( final ClcObject source, final Object arg ) {
            return Permissions.ALIGNMENT_ANY_CHANGE;
        }

        @Override
        public Permissions getNotifyPermissions( final ClcObject source, final Object arg ) {
            return Permissions.NO_PERMISSIONS;
        }

        public Permissions getReservedPermissions( final ClcObject source, final Object arg ) {
            return Permissions.NO_PERMISSIONS;
        }

        public Permissions getWarnPermissions( final ClcObject source, final Object arg ) {
            return Permissions.NO_PERMISSIONS;
        }

        final SequenceClusterCanvas canvas = SequenceClusterCanvas.this;

        /**
         * A single thread runs all low-coverage searches of this canvas, one after another.
         */
        private final ExecutorService executor = Executors.newSingleThreadExecutor();

        /**
         * Cluster read once, when the listener is built during the canvas constructor.
         */
        final SequenceCluster cluster = getCluster();

        final LowCoverageRegionSearcher coverageSearcher = new LowCoverageRegionSearcher(cluster);

        private Integer lastConflictPosition;

        /**
         * Column where the next search starts; -2 means the last search ran to the end and the
         * next one starts over.
         */
        int searchPosition;

        /**
         * Last position of the previously found low-coverage region, or -1 when none is recorded.
         */
        int lastRegionEnd;
    }

    /**
     * Lets the user drag the start or end of a read's aligned region across its unaligned ends.
     * Targets are found with the indexer that includes unaligned ends and with its exclude-ends
     * counterpart. A drag tracks a candidate range that the facade must accept. onRelease applies
     * it in one undo and event block, with a history entry.
     */
    class LocalAlignmentEndpointHandler
        extends AbstractEndpointMouseHandler {


        public LocalAlignmentEndpointHandler() {
            super( SequenceClusterCanvas.this );
            cluster = (AssemblySequenceCluster) SequenceClusterCanvas.this.getCluster();
        }

        @Override
        protected HighlightTarget findTarget( final MousePositionRange range ) {
            // Applies only over a sequence and only when the indexer includes unaligned ends.
            if ( range.getSequenceRange( indexer ) == null ) {
                return null;
            }

            final SequencePart sequencePart = range.getSequencePart();
            if ( !indexer.isIncludingUnalignedEnds() ) {
                return null;
            }

            final ConsensusIndexer oldIndexer = (ConsensusIndexer) indexer;
            final MultiIndexer indexer = oldIndexer.getExcludeEndsIndexer();
            // startPos and endPos bound the aligned part in exclude-ends coordinates; the end is
            // tested first with a forward direction, then the start with a backward one.
            final int startPos = indexer.getSequenceStart(sequencePart);
            final int endPos = indexer.getSequenceEnd(sequencePart);
            final double rowY;
            final SequenceRange cursorRange;
            final Cursor cursor;
            final boolean isStart;
            if (
                range.containsPosition(
                    Region.STRAND_UNDEFINED, endPos, RenderPosition.DIRECTION_FORWARD)
                && facade.isAlignmentEndPoint( cluster, oldIndexer, sequencePart, endPos)) {
                // The cursor sits at the full end, including unaligned residues, as counted by the
                // indexer that shows ends.
                final int fullEndPos = oldIndexer.getSequenceEnd( sequencePart );
                final AlignmentPosition cursorPosition =
                    new AlignmentPosition( sequencePart, fullEndPos, Region.STRAND_UNDEFINED );
                rowY = getRowY(sequencePart, fullEndPos);
                cursorRange = new SequenceRange(cursorPosition, cursorPosition);
                cursor = Cursor.getPredefinedCursor( Cursor.W_RESIZE_CURSOR );
                isStart = false;
            } else if (
                range.containsPosition(
                    Region.STRAND_UNDEFINED, startPos, RenderPosition.DIRECTION_BACKWARD)
                && facade.isAlignmentStartPoint( cluster, oldIndexer, sequencePart, startPos)) {
                final int fullStartPos = oldIndexer.getSequenceStart(sequencePart);
                final AlignmentPosition cursorPosition =
                    new AlignmentPosition( sequencePart, fullStartPos, Region.STRAND_UNDEFINED );
                rowY = getRowY(sequencePart, fullStartPos);
                cursorRange = new SequenceRange(cursorPosition, cursorPosition);
                cursor = Cursor.getPredefinedCursor( Cursor.E_RESIZE_CURSOR );
                isStart = true;
            } else {
                return null;
            }

            return new LocalAlignmentEndDrag(
                rowY,
                cursorRange,
                cursor,
                isStart,
                facade.unwrapAlignmentEndPointRange(cluster, oldIndexer, sequencePart, startPos, endPos) );
        }

        @Override
        protected void moveEndpoint( final HighlightTarget target, final AlignmentPosition oldPosition, final AlignmentPosition newPosition ) {

            final MultiIndexer extendedIndexer = ((ConsensusIndexer) indexer).getExcludeEndsIndexer();
            final LocalAlignmentEndDrag highlight = (LocalAlignmentEndDrag) target;
            final int minPos;  // in aligned coordinates, but with changed position
            final int maxPos;  // in aligned coordinates, but with changed position
            // Clamps the new position so the dragged end stays between the old full start and the
            // other aligned end. For example, start 50, aligned end 80 and a drag of the start to
            // 95 give minPos = max(50, min(80, 95)) = 80.
            if ( oldPosition.position == SequenceClusterCanvas.this.indexer.getSequenceStart(oldPosition.getSequencePart()) ) {
                final int oldEndPos = extendedIndexer.getSequenceEnd( oldPosition.getSequencePart() );
                maxPos = oldEndPos;
                minPos = Math.max( oldPosition.position, Math.min( oldEndPos, newPosition.position));
            } else {
                minPos = extendedIndexer.getSequenceStart( oldPosition.getSequencePart() );
                final int oldStartPos = minPos;
                maxPos = Math.min( oldPosition.position, Math.max( oldStartPos, newPosition.position));
            }

            final DoubleInt range =
                facade.unwrapAlignmentEndPointRange(
                    cluster,
                    (ConsensusIndexer) indexer,
                    oldPosition.getSequencePart(),
                    minPos,
                    maxPos);
            final SequenceLocator locator = oldPosition.getLocator();
            final int index = oldPosition.getChildIndex();
            // The highlight takes the range only when the facade accepts it; otherwise the tooltip
            // says so and the previous range stays.
            if (
                facade.canMoveLocalAlignmentEnds(
                    (AssemblySequenceCluster) getCluster(),
                    (ConsensusIndexer) indexer,
                    locator,
                    index,
                    range.n1,
                    range.n2) ) {
                highlight.setCurrentRange( range );
                highlight.setTooltip( "Aligned region: " + describeAlignedRegion( range, locator, index) );
            } else{
                highlight.setTooltip("Can't move local alignment endpoint here");
            }

        }

        @Override
        protected void onRelease(final HighlightTarget target) {
            final AssemblySequenceCluster cluster = (AssemblySequenceCluster) getCluster();
            final LocalAlignmentEndDrag highlight = (LocalAlignmentEndDrag) target;
            // Releasing with the cursor range equal to the original location changes nothing.
            if ( highlight.getCursor().equals( highlight.getLocation() ) ) {
                return;
            }

            final SequencePart position = highlight.getSequencePart();
            final SequenceLocator locator = position.locator();
            final int index = position.childIndex();
            final DoubleInt oldRange = highlight.getLocation();
            final DoubleInt newRange = highlight.getCursor();
            if (
                facade.canMoveLocalAlignmentEnds(
                    cluster, indexer, locator, index, newRange.n1, newRange.n2)) {
                // The move and its history entry share one undo and event block.
                cluster.startUndoAndEventBlock("moved local alignment");
                facade.moveLocalAlignmentEndsUndoable(
                    cluster, indexer, locator, index, newRange.n1, newRange.n2);
                final HistoryEntry history =
                    new HistoryEntry("Moved aligned region", getEditor().getManager());
                history.addParameterEntry("Read name", indexer.getBasicSequence(locator).getName());
                history.addParameterEntry("Old aligned region", describeAlignedRegion(oldRange, locator, index));
                history.addParameterEntry("New aligned region", describeAlignedRegion(newRange, locator, index));
                cluster.addHistory(history);
                cluster.endUndoAndEventBlock();
            }
        }
     
        @Override
        protected boolean getLocation() {
            // Endpoint dragging is active when this handler already owns the mouse mode. It is
            // also active when the editor owns it in select mode with sequence ends shown,
            // compactness no later than LOW in enum order, horizontal scale above 0.99, and
            // alignment changes allowed.
            return 
                  editor.isMouseModeSource( this )
                  || 
                      editor.isMouseModeSource( editor )
                      && clusterEditor.getBaseMouseMode() == MouseMode.SELECT_MODE
                      &&   sidePanelModel.showSequenceEnds()
                      &&   editor instanceof SequenceClusterEditor
                      &&   // compactness mode less than or equal to low?
                           0 <= CompactnessMode.LOW.compareTo( ((SequenceClusterEditor)editor).getAssemblyModel().getCompactness() )
                      &&   0.99 < SequenceClusterCanvas.this.getScaleX()
                      && PermissionToolsBasic.isAllowedIfWillNotify( cluster, Permissions.ALIGNMENT_CHANGE_ALIGNMENT, this );
        }
        
        private String describeAlignedRegion(
            final DoubleInt range, final SequenceLocator locator, final int index) {
           // Converts the range's alignment columns to sequence positions for display; a negative
           // end position is complemented, so -8 becomes 7.
           final int p1 = indexer.getSequencePosition(locator, index, range.n1);
           int p2 = indexer.getSequencePosition(locator, index, range.n2);
           if (p2 < 0) {
               p2 = ~p2;
           }
           return new Region(p1, p2).toUserString();
        }

        private final AssemblySequenceCluster cluster;
        private final AssemblySequenceClusterFacade facade =
            AssemblySequenceClusterFacadeFactory.createFacade();
    }

    /**
     * Edits selections on sequence rows. It shows resize cursors over interval boundaries and
     * anchors a drag at the opposite end of a grabbed boundary. On each drag it rewrites the last
     * interval.
     */
    class SequenceSelectionHandler
        extends AbstractSelectionMouseHandler {


        private SequenceSelectionHandler(final AlignmentMouseSupport support) {
            super(support);
        }

        @Override
        protected Cursor getCursorFor( final MousePositionRange range ) {

            // Show a resize cursor when the mouse is over a boundary
            // of a selected interval.

            final SequencePart position = range.getSequencePart();
            final SequenceLocator locator = position.locator();
            final SequenceSelection selection = getSelection2(locator);
            final Region region = selection.getRegion();
            if (region == null) {
                return null;
            }
            final MousePositionRange mousePosition = range.getSequenceRange(indexer);
            if ( mousePosition == null ) {
                return null;
            }

            // The first interval with a boundary under the mouse decides the cursor, and start
            // boundaries are checked before end boundaries.
            final Iterator<Interval> intervals = region.getIntervalIterator();
            while (intervals.hasNext()) {
                final Interval interval = intervals.next();
                if ( mousePosition.containsFirstPosition( interval ) ) {
                    return Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
                } else if ( mousePosition.containsLastPosition( interval ) ) {
                    return Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
                }
            }

            return null;
        }

        @Override
        protected boolean isOverDragHandle( final MousePositionRange position ) {
            // This handler never reports a drag handle.
            return false;
        }

        @Override
        protected Anchor findAnchor(final MousePositionRange range) {
            // Grabbing an interval's start anchors the drag at its last position and grabbing its
            // end anchors it at its first, so the grabbed end moves while the other stays. The
            // grabbed interval is made the last one, which dragTo replaces.
            final SequencePart position = range.getSequencePart();
            final SequenceSelection selection = getSelection2(position.locator());
            final Region region = selection.getRegion();
            if (region == null) {
                return null;
            }

            final MousePositionRange playhead = range.getSequenceRange(indexer);
            if (playhead == null) {
                return null;
            }

            for( final Iterator<Interval> i = region.iterator() ; i.hasNext() ; ) {
                final Interval interval = i.next();
                final int start = interval.getFirstPos().getMin();
                final int pos = interval.getLastPos().getMax();
                if (playhead.containsFirstPosition( interval )) {
                    selection.makeLastInterval( interval );

                    // The child index is looked up from the fixed end's position, so for a
                    // circular sequence the head or tail part holding that end is used.
                    final SequencePart sequencePart =
                        position.forChild(indexer.getSequenceChildIndex(position.locator(), pos));
                    final BasicIndexer newIndexer = new DefaultBasicIndexer(
                            indexer, sequencePart);
                    final int alignedPos =
                        RegionTools.convertLastPositionBounded( pos, newIndexer);
                    final AlignmentPosition cursorPosition = new AlignmentPosition( sequencePart, alignedPos, interval.getStrand() );
                    return new Anchor( getRowY(sequencePart, alignedPos), new SequenceRange(cursorPosition, cursorPosition));
                } else if ( playhead.containsLastPosition(interval) ) {
                    selection.makeLastInterval( interval );

                    final SequencePart sequencePart =
                        position.forChild(indexer.getSequenceChildIndex(position.locator(), start));
                    final BasicIndexer newIndexer = new DefaultBasicIndexer(
                            indexer, sequencePart);
                    final int alignedPos =
                        RegionTools.convertFirstPositionBounded(start, newIndexer);
                    final AlignmentPosition cursorPosition = new AlignmentPosition( sequencePart, alignedPos, interval.getStrand() );
                    return new Anchor( getRowY(sequencePart, alignedPos), new SequenceRange(cursorPosition, cursorPosition));
                }
            }

            return null;
        }

        @Override
        protected void dragTo( final AlignmentPosition oldPosition, final AlignmentPosition newPosition ) {
            // Converts both alignment positions to sequence positions, each with an indexer for
            // its own sequence part; if the mouse left the sequence, the old part's indexer is
            // reused. The end position becomes the active position. When it lies before the start,
            // the bounds swap and the direction is backward, which ClusterEventListener uses to
            // scroll to the first position.
            final SequencePart oldSequencePart = oldPosition.getSequencePart();
            final DefaultBasicIndexer oldIndexer =
                new DefaultBasicIndexer(indexer, oldSequencePart );
            final SequenceLocator locator = oldPosition.getLocator();
            int startPosition =
                RegionTools.convertFromAlignmentCoordinates(
                    oldPosition.position, oldIndexer);
            final DefaultBasicIndexer newIndexer;
            if ( locator.equals( newPosition.getLocator() )) {
                final SequencePart newSequencePart = newPosition.getSequencePart();
                newIndexer = new DefaultBasicIndexer( indexer, newSequencePart );
            } else {
                newIndexer = oldIndexer;
            }
            int endPosition;

            endPosition =
                RegionTools.convertFromAlignmentCoordinates(
                    newPosition.position, newIndexer);
            final int activePosition = endPosition;
            RenderPosition.RenderPositionDirection dir =
                RenderPosition.DIRECTION_FORWARD;

            if ( startPosition > endPosition ) {
                dir = RenderPosition.DIRECTION_BACKWARD;
                final int tmp = startPosition;
                startPosition = endPosition;
                endPosition = tmp;
            }

            final Region.Strand strand;
            // The strand is kept only if the drag stays on the same sequence with the same strand.
            if (locator.equals( newPosition.getLocator() )
                && oldPosition.strand == newPosition.strand) {
                strand = oldPosition.strand;
            } else {
                strand = Region.STRAND_UNDEFINED;
            }

            // Positions are divided by the locator's step with half-step rounding: with step 3,
            // positions 7 and 13 give the interval 2 to 4.
            final int step = SequenceClusterCanvas.this.indexer.getStep( locator );
            final int off = step / 2;
            final Interval selected = new SimpleInterval(
                (startPosition + off) / step,
                (endPosition + off) / step,
                strand
            );
            final SequenceSelection selection = getSelection2( locator );
            selection.setActivePosition( new RenderPosition( activePosition, dir ) );
            selection.setLastInterval( selected );
            editor.repaint();
        }
    }    
}
