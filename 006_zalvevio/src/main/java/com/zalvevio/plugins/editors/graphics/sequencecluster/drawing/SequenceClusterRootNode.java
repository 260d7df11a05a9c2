/*
 * Acts as the root drawing node of the sequence cluster editor canvas: it builds a multi-indexer
 * from the cluster, its global alignment and the side panel's show-ends flag, and it creates a
 * SequenceClusterBlockNode for each block. A cluster listener and a side panel listener watch for
 * changes; structural changes rebuild the indexer on the event thread, record the new alignment
 * version, reset the alignment window and recreate the blocks. Selection events move or center the
 * view, using a sequence part derived from the selection's first position. Mouse listeners for
 * selection, endpoint dragging and read rearranging are installed depending on the context's
 * settings. Cached minimum X and Y values are reset to zero whenever blocks are revalidated.
 */
package com.zalvevio.plugins.editors.graphics.sequencecluster.drawing;

import com.zalvevio.api.base.algorithm.Edt;
import com.zalvevio.api.clc.graphics.util.PositionMouseDragger;
import com.zalvevio.api.clc.plugins.editors.graphics.alignment.drawing.AbstractSequentialBlockChildNode;
import com.zalvevio.api.clc.plugins.editors.graphics.alignment.drawing.AbstractSequentialBlockNode;
import com.zalvevio.api.clc.plugins.editors.graphics.alignment.drawing.AbstractSequentialEditorRootNode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureRenderSettings;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.ForwardBackwardPosition;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.SelectionLines;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.SequenceClusterCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.SequenceClusterEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.drawing.RootNodeSelectionMouseInputListener;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.drawing.SelectionLinesOverlayNode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.sidepanel.AssemblySidePanelModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceCenterSelectionEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceSelectionChangedEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.DefaultSingleIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequenceLocator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SingleIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.RenderPosition;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.SequenceSelection;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.GlobalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterChangedEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.index.SequenceClusterIndexer;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectListener;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelListener;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelEvent;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelNoVisualChangeEvent;
import com.zalvevio.plugins.editors.graphics.sequencecluster.SequenceClusterCanvasRendererFactory;
import com.zalvevio.plugins.editors.graphics.sequencecluster.SequenceTypeEndPointDragger;

import java.util.Optional;

/**
 * Passed as the layout context to every block node made in getNewBlock.
 */
public final class SequenceClusterRootNode
        extends AbstractSequentialEditorRootNode
        implements SequenceClusterBlockNodeLayout.LayoutContext {
    private final SequenceClusterCanvasRendererContext
            canvasRendererContext;
    private final SequenceClusterEditorModel editorModel;
    private final SequenceClusterCanvasRendererFactory canvasRendererFactory;
    private final AssemblySidePanelModel assemblyModel;
    
    private final SelectionLinesOverlayNode selectionLinesOverlay;
    private final ObjectListener clusterListener;
    private final RootNodeSelectionMouseInputListener selectionMouseListener;
    private final SequenceTypeEndPointDragger
            localAlignmentEndsMouseListener;
    /**
     * The alignment version the indexer was last built for; unmatched cluster events trigger a
     * rebuild only when the cluster reports a higher version.
     */
    private long globalAlignmentVersion;
    
    /**
     * Running minima that start at zero after revalidateBlocks and can only go down; for example,
     * updates of -3 and then -1 leave -3.
     */
    private double cachedMinX;
    private double cachedMinY;
    
    /**
     * The alignment window, held as start 0 and the full global alignment length (getLength(true))
     * at construction and after every clusterChanged; the setters store any value without checking
     * it.
     */
    private int currentAlignmentStart;
    private int currentAlignmentEnd;


    public SequenceClusterRootNode(
            SequenceClusterCanvasRendererContext
                    canvasRendererContext,
            SequenceClusterCanvasRendererFactory canvasRendererFactory
    ) {
        // The indexer is built by a static helper because it must exist before super runs, when no
        // instance fields are set yet.
        super(canvasRendererContext, createMultiIndexer(
                canvasRendererContext.getEditorModel()));
        this.canvasRendererContext = canvasRendererContext;
        editorModel = canvasRendererContext.getEditorModel();
        this.canvasRendererFactory = canvasRendererFactory;
        selectionLinesOverlay = new SelectionLinesOverlayNode(
                canvasRendererContext);
        addOverlayNode(selectionLinesOverlay);
        assemblyModel = editorModel.getAssemblyModel();

        SequenceCluster cluster = editorModel.getCluster();
        GlobalAlignment globalAlignment = editorModel.getGlobalAlignment();
        // Recording the current version here means only later increases are treated as changes by
        // the catch-all listener branch.
        globalAlignmentVersion = cluster.getGlobalAlignmentVersion();
        currentAlignmentStart = 0;
        currentAlignmentEnd = globalAlignment.getLength(true);

        clusterListener = getNewClusterListener();
        cluster.addListener(clusterListener);

        assemblyModel.addSidePanelListener(
                new SidePanelListener() {
                    // Holds the last seen show-ends state, so the indexer, which is built with
                    // that flag, is rebuilt only when the flag actually flips.
                    private boolean showEnds =
                            assemblyModel.showSequenceEnds();

                    public void modelChanged(
                            SidePanelModel model,
                            SidePanelEvent event
                    ) {
                        // Events marked as causing no visual change skip both the indexer rebuild
                        // and the block recreation.
                        if (event instanceof SidePanelNoVisualChangeEvent)
                            return;

                        if (showEnds != assemblyModel.showSequenceEnds()) {
                            showEnds = !showEnds;
                            updateCachedGlobalAlignmentInfo();
                        }

                        // Blocks are recreated on every visual change, even when the show-ends
                        // flag stayed the same.
                        canvasRendererContext.
                            recreateBlocksAndUpdateEditor();
                    }
                });
        assemblyModel.addSearchListener(
                canvasRendererFactory
                    .createSequenceClusterAssemblySearchListener(
                        this,
                        canvasRendererContext
                    )
                );
        selectionMouseListener =
                canvasRendererFactory
                    .createSequenceClusterRootNodeSelectionMouseInputListener(
                            this,
                            canvasRendererContext
                    );
        addMouseInputListener(
                selectionMouseListener
        );
        // Endpoint dragging exists only for assembly clusters when the context allows it;
        // otherwise the field stays null, and clusterChanged checks for that before cancelling a
        // drag.
        if (cluster instanceof AssemblySequenceCluster &&
                canvasRendererContext.enableDragAlignmentEndpoints())
        {
            localAlignmentEndsMouseListener =
                    canvasRendererFactory
                            .createLocalAlignmentEndsMouseListener(
                                    this,
                                    canvasRendererContext
                            );
            addMouseInputListener(
                    localAlignmentEndsMouseListener
            );
        } else
            localAlignmentEndsMouseListener = null;
        // The read dragger is registered both as a mouse listener and as a highlight listener, and
        // it is not kept in a field.
        if (canvasRendererContext.enableRearrangeReads()) {
            PositionMouseDragger readDragger =
                    canvasRendererFactory
                            .createSequenceClusterRootNodePositionMouseDragger(
                                    this,
                                    canvasRendererContext,
                                    false
                            );
            addMouseInputListener(
                    readDragger);
            canvasRendererContext.addHighlightListener(readDragger);
        }
    }

    /**
     * Measures the height from the first block only; the child index is shifted by one, so
     * refIndex 0 reads child 1.
     */
    public double getHeightOfReferenceNode(int refIndex) {
        AbstractSequentialBlockNode block = (AbstractSequentialBlockNode) nodeContainer.getNode(0);
        /*
         The first child to a block node is the scale node. The scale node is then followed by the reference.
         */
        AbstractSequentialBlockChildNode child = block.getBlockChildNode(refIndex + 1);
        return child.getMaxY() - child.getMinY();
    }

    @Override
    @SuppressWarnings({"SuspiciousMethodCalls"})
    public AbstractSequentialBlockNode getNewBlock(
            int index
    ) {
        // Both position providers are built for the same block index and the current wrap length,
        // so letters and lines of a block stay aligned.
        int wrapLength = getCurrentWrapLength();
        AbstractSequentialBlockNode block =
                new SequenceClusterBlockNode(
                        getLetterPositionProvider(index,
                                wrapLength
                        ),
                        getLinePositionProvider(index,
                                wrapLength
                        ),
                        canvasRendererContext,
                        this,
                        nodeContainer,
                        canvasRendererFactory
                );
        return block;
    }

    public int getCurrentAlignmentEnd() {
        return currentAlignmentEnd;
    }

    public void setCurrentAlignmentEnd(int currentAlignmentEnd)
    {
        this.currentAlignmentEnd = currentAlignmentEnd;
    }

    public int getCurrentAlignmentStart() {
        return currentAlignmentStart;
    }

    public void setCurrentAlignmentStart(int currentAlignmentStart) {
        this.currentAlignmentStart = currentAlignmentStart;
    }

    /**
     * The minima are reset before the base revalidation, so values recorded afterwards start from
     * zero and not from the previous layout.
     */
    public void revalidateBlocks() {
      cachedMinX = 0;
      cachedMinY = 0;
      super.revalidateBlocks();
    }

    public void updateCachedMinX(double minX) {
      cachedMinX = Math.min(cachedMinX, minX);
    }

    public double getCachedMinX() {
      return cachedMinX;
    }

    public void updateCachedMinY(double minY) {
      cachedMinY = Math.min(cachedMinY, minY);
    }

    public double getCachedMinY() {
      return cachedMinY;
    }

    /**
     * Uses the minimum of the first position of the selection region's first interval, or 0 when
     * there is no region, as the position that decides the sequence part.
     */
    private static SequencePart
    createSequencePartFromSelection(
            Sequence sequence,
            MultiIndexer multiIndexer,
            boolean isReferenceCircular
    ) {
        Region region = sequence.getSelection().getRegion();
        int sequencePosition;
        if (region == null)
            sequencePosition = 0;
        else
            sequencePosition =
                    region.iterator().next().getFirstPos().getMin();
        return createSequencePart(
                sequence,
                multiIndexer,
                isReferenceCircular,
                sequencePosition
        );
    }

    /**
     * A special locator or a non-circular reference always gives the whole part. Otherwise the
     * sequence position is mapped to an alignment position: a result at or past the indexer length
     * gives the tail, and anything else gives the head. For example, with length 1000, position
     * 1020 gives the tail and 500 gives the head.
     */
    private static SequencePart createSequencePart(
            Sequence sequence,
            MultiIndexer multiIndexer,
            boolean isReferenceCircular,
            int sequencePosition
    ) {
        SequenceLocator locator = multiIndexer.getSequenceLocator(sequence);
        if (locator.isSpecial() || !isReferenceCircular)
            return SequencePart.valueOf(locator);
        int startOfSelectionAlignmentPosition =
                multiIndexer.getAlignmentPosition(locator,
                        sequencePosition,
                        true
                );
        if (startOfSelectionAlignmentPosition >= multiIndexer.getLength())
            return SequencePart.tailOf(locator);
        return SequencePart.headOf(locator);
    }

    /**
     * The order of the instanceof checks decides which branch handles an event that matches more
     * than one of the tested types.
     */
    private ObjectListener getNewClusterListener() {
        return new ObjectListener() {
            
            @SuppressWarnings({"ConstantConditions"})
            public void eventOccurred(ObjectEvent event) {
                if (event instanceof SequenceSelectionChangedEvent) {
                    Sequence sequence =
                            ((SequenceSelectionChangedEvent) event).
                                    getSequence();
                    SequenceSelection selection = sequence.getSelection();
                    // The view follows only when there is an active position, no mouse selection
                    // is in progress, and following is enabled; the repaint below happens in every
                    // case.
                    if (selection.getActivePosition() != null &&
                            !selectionMouseListener.isSelecting() &&
                            canvasRendererContext.shouldFollowSelection())
                    {
                        RenderPosition pos =
                                selection.getActivePosition();
                        SequencePart
                                sequencePart = createSequencePartFromSelection(
                                        sequence,
                                        multiIndexer,
                                        editorModel.getCluster().isCircular()
                                );

                        SingleIndexer indexer =
                                new DefaultSingleIndexer(multiIndexer,
                                        sequencePart
                                );
                        // A backward active position scrolls to the converted first position and a
                        // forward one to the converted last position, both within the part chosen
                        // from the selection.
                        if (pos.direction ==
                                RenderPosition.DIRECTION_BACKWARD)
                            setViewPosition(
                                    RegionTools.convertFirstPosition(pos.position,
                                            indexer
                                    ),
                                    sequencePart
                            );
                        else
                            setViewPosition(
                                    RegionTools.convertLastPosition(pos.position,
                                            indexer
                                    ),
                                    sequencePart
                            );
                    }
                    canvasRendererContext.repaint();
                } else if (event instanceof SequenceCenterSelectionEvent) {
                    Sequence sequence =
                            ((SequenceCenterSelectionEvent) event).
                                    getSequence();
                    SequenceSelection selection =
                            sequence.getSelection();
                    Region region = selection.getRegion();
                    // Centering needs a region; it centers on the minimum of the region's first
                    // position.
                    if (region != null) {
                        SequencePart sequencePart =
                                createSequencePartFromSelection(
                                        sequence, multiIndexer,
                                        editorModel.getCluster().isCircular()
                                );
                        centerViewPosition(region.getFirstPos().getMin(), sequencePart);
                     }
                } else if (event instanceof SequenceEvent ||
                        event instanceof SequenceClusterChangedEvent) {
                    clusterChanged();
                } else {
                    // Any other event causes a rebuild only if the cluster's alignment version has
                    // moved past the recorded one.
                    SequenceCluster sc = editorModel.getCluster();
                    if (sc.getGlobalAlignmentVersion() >
                            globalAlignmentVersion)
                      clusterChanged();
                }
            }
        };
    }

    /**
     * Posts the work through Edt.execute. The indexer is rebuilt first, so the recreated blocks
     * use it, and an endpoint drag in progress is cancelled because the alignment it was based on
     * has been replaced.
     */
    private void clusterChanged() {
      Edt.execute(
          new Runnable() {
            public void run() {
              updateCachedGlobalAlignmentInfo();
              globalAlignmentVersion =
                  editorModel.getCluster().getGlobalAlignmentVersion();
              currentAlignmentStart = 0;
              currentAlignmentEnd =
                  editorModel.getGlobalAlignment().getLength(true);
              canvasRendererContext.recreateBlocksAndUpdateEditor();
              canvasRendererContext.updateFeatureTypes();
              if (localAlignmentEndsMouseListener != null)
                  localAlignmentEndsMouseListener.cancelDrag();
              canvasRendererContext.repaint();
            }
          });
      
    }
    
    
    /**
     * The model's global alignment is refreshed before the indexer is built, because
     * createMultiIndexer reads it from the model.
     */
    private void updateCachedGlobalAlignmentInfo() {
        canvasRendererContext
                .getEditorModel()
                    .refreshGlobalAlignment();
        multiIndexer = createMultiIndexer(editorModel);
    }

    public SequenceCluster getCluster() {
        return editorModel.getCluster();
    }

    public GlobalAlignment getGlobalAlignment() {
        return editorModel.getGlobalAlignment();
    }

    /**
     * Clears only the active sequence's selection and does nothing when no sequence is active.
     */
    @Override
    public void clearSelection() {
        if (getCluster().getActiveSequence() != null)
          getCluster().getActiveSequence().getSelection().clear();
    }

    @Override
    public void addSelectionRegion(
            ForwardBackwardPosition
                    forwardBackwardPosition
    ) {
        SequenceSelection selection =
                getSelection(
                        forwardBackwardPosition.forwardPos.locator()
                );
        selection.addRegion(null);
    }

    /**
     * Resolves the locator to its sequence through the current indexer, so the result depends on
     * the indexer built at the last rebuild.
     */
    public SequenceSelection getSelection(
            SequenceLocator sequenceLocator
    ) {
        return multiIndexer.getSequence(sequenceLocator).getSelection();
    }

    /**
     * The indexer depends on the cluster, the global alignment and the show-ends flag, so it must
     * be rebuilt whenever any of them changes.
     */
    private static MultiIndexer createMultiIndexer(
            SequenceClusterEditorModel editorModel
    ) {
        SequenceCluster cluster = editorModel.getCluster();
        GlobalAlignment globalAlignment = editorModel.getGlobalAlignment();
        AssemblySidePanelModel
                assemblyModel = editorModel.getAssemblyModel();
        boolean showSequenceEnds = assemblyModel.showSequenceEnds();
        return new SequenceClusterIndexer(
                cluster,
                globalAlignment,
                showSequenceEnds
        );
    }

    /**
     * Moves the selection edge that sits at the active position by the given amount. It returns
     * early when there is no active sequence, no last interval or no active position, or when
     * moving left from 0 or right from the sequence length. The start edge is checked first, so a
     * single-point interval moves its start. For example, with start 5, end 10, active position
     * 10, amount 1 and step 1, end becomes 11, the interval becomes 5..11 and the active position
     * becomes 11.
     */
    public void moveSelection(
            int amount
    ) {
        Sequence sequence = getCluster().getActiveSequence();
        if (sequence == null) return;
        SequenceLocator
                sequenceLocator =
                multiIndexer.getSequenceLocator(sequence);
        SequenceSelection selection = sequence.getSelection();
        Interval interval = selection.getLastInterval();
        if (interval == null) return;
        if (selection.getActivePosition() == null) return;
        int pos = selection.getActivePosition().position;
        if (amount < 0 && pos == 0) return;
        if (amount > 0 && pos == selection.getSequence().getLength())
            return;
        int start = interval.getFirstPos().getMin();
        int end = interval.getLastPos().getMax();
        boolean changed = false;
        if (start ==  pos) {
            start += amount;
            changed = true;
        } else if (end == pos) {
            end += amount;
            changed = true;
        }
        if (changed) {
            // The step comes from the indexer for this sequence's locator; each edge is divided by
            // it when the interval is stored.
            int step = multiIndexer.getStep(sequenceLocator);
            int offset = step / 2;
            selection.setActivePosition(pos + amount);
            Region.Strand strand = selection.getRegion().getStrand();
            // Crossed edges are swapped and rounded with half a step. With step 1 the offset is 0,
            // so start 6 and end 5 give the interval 5..6.
            if (start > end)
                selection.setLastInterval(
                        new SimpleInterval(
                                (end + offset) / step,
                                (start + offset) / step,
                                strand
                        )
                );
            else
                selection.setLastInterval(
                        new SimpleInterval(start / step,
                                end / step,
                                strand
                        )
                );
        }
    }

    /**
     * Works on a clone, so setting infinite selection lines and the overlay node affects only the
     * returned settings.
     */
    public FeatureRenderSettings getSelectionLinesOverlayRenderSettings() {
        FeatureRenderSettings
                frs =
                (FeatureRenderSettings)
                        getSelectionRenderSettings().clone();
        frs.selectionLines = SelectionLines.INFINITE;
        frs.selectionLinesOverlayNode = selectionLinesOverlay;
        return frs;
    }

    /**
     * The cluster listener is removed only when a cluster is present.
     */
    public void cleanup() {
        super.cleanup();
        if (getCluster() != null)
            getCluster().removeListener(clusterListener);
    }

    /**
     * Chooses head, tail or whole part from the start position, then uses the four-argument
     * overload with false as its last argument.
     */
    public void zoomToAndCenter(int startPosition, int endPosition,
                                Sequence activeSequence) {
        SequencePart sequencePart = createSequencePart(
                activeSequence,
                multiIndexer,
                editorModel.getCluster().isCircular(),
                startPosition
        );
        zoomToAndCenter(startPosition, endPosition, sequencePart, false);
    }

    /**
     * When the main indexer knows alignment positions, the sequence position is first converted to
     * an alignment position; otherwise it is passed to the base unchanged.
     */
    @Override
    public Optional<Double> getCoordinate(int sequencePosition, double scale) {
      int position = sequencePosition;
      BasicIndexer mainIndexer = multiIndexer.getMainIndexer();

      if (mainIndexer.knowsAlignmentPositions()) {
        position = mainIndexer.getAlignmentPosition(sequencePosition, false);
      }

      return super.getCoordinate(position, scale);
    }
}
