package com.zalvevio.plugins.editors.graphics.sequencecluster;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.editors.EditorThresholds;
import com.zalvevio.api.clc.editors.graphics.sequence.SequentialChildNode;
import com.zalvevio.api.clc.graphics.framework.AbstractDrawingNode;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.ChildSizeTracker;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.TrackSessionRenderer;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SequenceInfoModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.sidepanel.CompactnessMode;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.IndexSequenceLocator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.Wrap;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.GlobalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchIntersection;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchListIntersections;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchListSession;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.UnalignedEnds;
import com.zalvevio.framework.PageLimitCalculator;
import com.zalvevio.plugins.editors.graphics.alignment.AbstractSequenceIndexNode;
import com.zalvevio.plugins.editors.graphics.alignment.AlignmentChildNode;
import com.zalvevio.plugins.editors.graphics.alignment.ColumnBoundNode;
import com.zalvevio.plugins.editors.graphics.alignment.NameLabelNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Knows how to lay out blocks of nodes in a sequence cluster node, including match layout.
 */
class BlockLayoutHelper implements Cleanupable, ChildSizeTracker {

    /**
     * Parent that receives every node built here. A full clear cleans up and removes all of its
     * children, not only the ones added by this class.
     */
    private final SequentialChildNode clusterNode;
    private final ClusterSource source;
    private final ViewSettings settings;
    private final NodeFactory nodeFactory;
    /**
     * Parallel to childLayouts: the graph at index i is labelled by childLayouts[i]. Label entries
     * may be null, and positionNodes skips them.
     */
    private final List<SequentialChildNode> childNodes = new ArrayList<SequentialChildNode>(0);
    private final List<NameLabelNode> childLayouts = new ArrayList<NameLabelNode>(0);
    private SequentialChildNode mainNode;
    private SequentialChildNode rulerNode;
    /**
     * Holds one row (MAIN) without a consensus and two (MAIN, CONSENSUS) with one. It is null
     * after a full clear until the next full build.
     */
    private AbstractSequenceIndexNode[] alignmentNodes;
    private AlignmentChildNode matchNode;
    /**
     * Starts as the empty CIRCULAR or LINEAR default. A cluster with no matches then compares
     * equal on the first refresh and reports no change.
     */
    private MatchRange matchRange;
    private SequentialChildNode packedNode;

    /**
     * Creates a new BlockLayoutHelper, client must do layout separately.
     * Notice: When BlockLayoutHelper creates new child nodes, they will be added to the
     * given parent node.
     *
     * @param clusterNode parent node the data is added to
     * @param source      cluster data source
     * @param settings    presentation settings source
     * @param nodeFactory mechanism for node creation
     */
    BlockLayoutHelper(final SequentialChildNode clusterNode,
                      final ClusterSource source,
                      final ViewSettings settings,
                      final NodeFactory nodeFactory) {
        super();
        this.clusterNode = clusterNode;
        this.source = source;
        this.settings = settings;
        this.nodeFactory = nodeFactory;
        this.matchRange = MatchRange.defaultFor(source);
    }

    /**
     * Re-layout all nodes that this class creates.
     *
     * @param presentScaling if true, calculate presentation scaling
     */
    void relayout(final boolean presentScaling) {
        layout(presentScaling, false);
    }

    /**
     * Rebuilds and positions the nodes that this class creates.
     *
     * @param presentScaling if true, calculate presentation scaling
     * @param matchOnly      refresh only the match node
     */
    private void layout(final boolean presentScaling, final boolean matchOnly) {
        // Nodes are cleared first and positioned only after all are built, because positionNodes
        // reads the sizes of every row, graph and match node.
        clearChildren(matchOnly);
        buildNodes(presentScaling, matchOnly);
        positionNodes();
    }

    @Override
    public void cleanup() {
        // Full clear: every child of clusterNode is cleaned up and removed, and all node
        // references are dropped.
        clearChildren(false);
    }

    /**
     * Clears child nodes we have added to the given parent node.
     *
     * @param matchOnly if true, only remove matches node
     */
    private final void clearChildren(final boolean matchOnly) {
        if (matchOnly) {
            if (matchNode != null) {
                matchNode.cleanup();
                clusterNode.removeChild(matchNode);
                matchNode = null;
            }
        } else {
            // Cleanup runs while holding the children list's monitor. Removal happens afterwards,
            // outside the loop.
            synchronized (clusterNode.getChildren()) {
                for (final ChildDrawingNode node : clusterNode.getChildren()) {
                    node.cleanup();
                }
            }
            alignmentNodes = null;
            matchNode = null;
            packedNode = null;
            rulerNode = null;
            mainNode = null;
            childNodes.clear();
            childLayouts.clear();
            clusterNode.removeAllChildren();
        }
    }

    /**
     * Adjust the offsets of reference rows, matches, ruler, and info graphs to stack them vertically.
     */
    private void positionNodes() {
        // Requires a completed full build, so alignmentNodes is non-null with at least one row.
        // The minima start from the source's stored values and only ever decrease.
        double minX = source.getMinX2();
        double minY = source.getMinY2();
        final int nodeCount = alignmentNodes.length;
        double currentY = alignmentNodes[0].getMinY();
        // Keeps at least 5 units of room above the first row.
        minY = Math.min(minY, alignmentNodes[0].getMinY() - 5.0);
        for (int i = 0; i < nodeCount; ++i) {
            minX = Math.min(minX, alignmentNodes[i].getMinX());
            // Shifts each row so its top lands on currentY, then advances currentY to its bottom.
            // E.g. rows spanning 0..20 and 0..15 get offsets 0 and 20, leaving currentY at 35.
            final double newOffset = currentY - alignmentNodes[i].getMinY();
            alignmentNodes[i].setOffset(0.0, newOffset);
            currentY = newOffset + alignmentNodes[i].getMaxY();
        }
        if (rulerNode != null) {
            // The ruler only widens the top bound; it is not stacked here.
            minY = Math.min(minY, rulerNode.getMinY());
        }
        final int childCount = childNodes.size();
        for (int i = 0; i < childCount; ++i) {
            final SequentialChildNode child = childNodes.get(i);
            // Info graphs stack like the rows, but with a 2.5 gap above each.
            final double newOffset = currentY + 2.5 - child.getMinY();
            child.setOffset(0.0, newOffset);
            currentY = newOffset + child.getMaxY();
            final NameLabelNode childLayout = childLayouts.get(i);
            if (childLayout != null) {
                // The label is centred on the graph's vertical midpoint, and its text may extend
                // the left bound.
                childLayout.setOffset(0.0, (child.getMaxY() + child.getMinY()) / 2.0);
                minX = Math.min(minX, childLayout.getTextOffsetX());
            }
            if (child instanceof ColumnBoundNode) {
                minX = Math.min(minX, ((ColumnBoundNode)child).getColumnMinX());
            }
        }

        // A 5-unit gap. The split line sits below the rows and graphs and above the packed and
        // match nodes.
        currentY += 5.0;

        clusterNode.setSplitY(currentY);

        if (packedNode != null) {
            // The renderer must lay itself out before its maxY is read.
            if (packedNode instanceof TrackSessionRenderer) {
                ((TrackSessionRenderer)packedNode).doLayout();
            }
            packedNode.setOffset(0, currentY);
            // Advancing by maxY alone treats the packed node's content as starting at its local y
            // = 0.
            currentY += packedNode.getMaxY();
        }

        if (matchNode != null) {
            // Aligns the top of the first match child with currentY. The match node's bottom then
            // becomes the running bottom.
            matchNode.setChildOffset(0, currentY - matchNode.getChildNode(0).getMinY());
            minX = Math.min(minX, matchNode.getMinLabelX());
            currentY = matchNode.getBottomY();
        }

        // The bounds go both to the source and to the cluster node, so indexAt sees the new minY
        // and maxY.
        source.setMinX(minX);
        source.setMinY(minY);
        clusterNode.setMinX(minX);
        clusterNode.setMinY(minY);
        clusterNode.setMaxY(currentY);
    }

    /**
     * Replaces matchRange only when the freshly computed range differs by value, and returns
     * whether it changed. Because equality compares fields, an identical rebuilt range counts as
     * unchanged.
     */
    private boolean refreshMatchRange() {
        final MatchRange incoming = MatchRange.forCluster(source, settings);
        if (!Null.equals(incoming, matchRange)) {
            matchRange = incoming;
            return true;
        }
        return false;
    }

    /**
     * Build the set of nodes maintained by this class, including match node.
     *
     * @param presentScaling if true, calculate presentation scaling
     * @param matchOnly      refresh only the match node
     */
    private final void buildNodes(final boolean presentScaling, final boolean matchOnly) {

        // no match node in packed mode
        if (settings.getCompactness() != CompactnessMode.PACKED) {
            // The return value is ignored here; the call only brings matchRange up to date before
            // the node is sized from it.
            refreshMatchRange();
            if (matchRange.size() == 0) {
                // An empty range gives no match node, so nodeCount() covers the alignment rows
                // alone.
                matchNode = null;
            } else {
                matchNode = nodeFactory.createMatchNode(presentScaling, matchRange.size(), matchRange);
            }
        } else {
            matchNode = null;
        }

        if (!matchOnly) {
            // Always create main seq node:
            mainNode = nodeFactory.createMainNode();
            clusterNode.addChild(mainNode);
            // number of alignment rows depends on the presence of consensus:
            final int nodeCount = source.getCluster().getConsensus() == null ? 1 : 2;
            alignmentNodes = new AbstractSequenceIndexNode[nodeCount];
            for (int i = 0; i < alignmentNodes.length; ++i) {
                // Row 0 is always MAIN and row 1 CONSENSUS, which indexOf relies on.
                final SequencePart sequencePart = (i == 0 ? SequencePart.MAIN : SequencePart.CONSENSUS);
                alignmentNodes[i] = nodeFactory.createAlignmentNode(sequencePart);
                // Scale is set before layout so the row is laid out at the cluster's current
                // scale.
                alignmentNodes[i].setScale(clusterNode.getScaleX(), clusterNode.getScaleY());
                alignmentNodes[i].doLayoutWithPresentScaling(presentScaling);
                clusterNode.addChild(alignmentNodes[i]);
            }

            if (settings.isShowRuler()) {
                rulerNode = nodeFactory.createRuler();
                clusterNode.addChild(rulerNode);
            }

            final SequenceInfoModel infoModel = settings.getInfoModel();
            final InfoProvider[] dataProviders = infoModel.getDataProviders();
            for (int i = 0; i < dataProviders.length; ++i) {
                if (infoModel.showGraph(i)) {
                    final Pair<SequentialChildNode,NameLabelNode> infoGraph =
                            nodeFactory.createInfoGraph(dataProviders[i], settings.isShowFeatures());
                    // A null graph from the factory is skipped entirely, keeping childNodes and
                    // childLayouts aligned.
                    if (infoGraph != null) {
                        final SequentialChildNode childNode = infoGraph.left();
                        final NameLabelNode nameNode = infoGraph.right();
                        clusterNode.addChild(childNode);
                        childNodes.add(childNode);
                        childLayouts.add(nameNode);
                    }
                }
            }

            if (settings.getCompactness() == CompactnessMode.PACKED) {
                packedNode = nodeFactory.createPackedNode(presentScaling);
                clusterNode.addChild(packedNode);
            }
        }
        // The match node is added last in both full and match-only builds, so it stays after all
        // other children.
        if (settings.getCompactness() != CompactnessMode.PACKED && matchNode != null) {
            clusterNode.addChild(matchNode);
        }
    }

    /**
     * Returns the alignment node at the given offset in the list of alignment nodes this class maintains.
     * Offsets past the alignment rows refer to the children of the match node; if there is no match node,
     * alignment node #0 is returned for them.
     *
     * @param i offset in virtual list
     * @return alignment node at given offset
     */
    AbstractSequenceIndexNode alignmentNodeAt(final int i) {
        // Example: with a consensus row, i = 2 is match child 0 and i = 3 is match child 1.
        if (i < alignmentNodes.length) {
            return alignmentNodes[i];
        } else if (matchNode != null) {
            return (AbstractSequenceIndexNode) matchNode.getChildNode(i - alignmentNodes.length);
        }
        return alignmentNodes[0];
    }

    /**
     * Returns the sequence part for block of nodes containing the point [x, y] - includes alignment rows/match nodes.
     *
     * @param x horizontal position
     * @param y vertical position
     * @return sequence part containing the given point, the last match part for points below the match node,
     *         or MAIN if no component is located at specified point
     */
    SequencePart partAt(final double x, final double y) {
        final int i = indexAt(y);
        if (i < 0) {
            // A y below the match node's bottom maps to the last match part rather than MAIN.
            if (matchNode != null && matchNode.getOffsetY() + matchNode.getBottomY() < y) {
                return matchRange.partAt(matchRange.size() - 1);
            }
            return SequencePart.MAIN;
        }
        if (i < alignmentNodes.length) {
            return alignmentNodes[i].getSequencePart();
        } else if (matchNode != null) {
            return matchRange.partAt(i - alignmentNodes.length);
        }
        return SequencePart.MAIN;
    }

    /**
     * Returns the alignment node containing the given vertical position, with match nodes and alignment
     * rows considered one block.
     *
     * @param y vertical offset
     * @return index of alignment node that contains given vertical offset, or <code>-1</code>
     *         if there are no nodes at that offset
     */
    int indexAt(final double y) {
        // The cluster spans [minY, maxY); both bounds come from the last positionNodes.
        if (y < clusterNode.getMinY() || clusterNode.getMaxY() <= y) {
            return -1;
        }
        for (int i = 0; i < alignmentNodes.length; ++i) {
            final AbstractSequenceIndexNode node = alignmentNodes[i];
            // Row bounds are half-open and include the row's offset, so a y on the border between
            // two rows belongs to the lower one.
            if (node.getMinY() + node.getOffsetY() <= y && y < node.getMaxY() + node.getOffsetY()) {
                return i;
            }
        }
        if (matchNode == null) {
            return -1;
        }
        final int matchesIndex = matchNode.indexAt(y);
        // Rejects a match index at or beyond the match node's own node count.
        if (matchesIndex < 0 || matchNode.getNodeCount() <= matchesIndex) {
            return -1;
        }
        return alignmentNodes.length + matchesIndex;
    }

    /**
     * Return the total number of nodes - this includes reference rows and matches.
     *
     * @return number of nodes in total
     */
    int nodeCount() {
        return alignmentNodes.length + (matchNode == null ? 0 : matchNode.getNodeCount());
    }

    /**
     * Return the index of a single node defined by a sequence part.
     *
     * @param part sequence part
     * @return an index in the range [0, nodeCount()[ indicating the offset of the node representing the given part
     *         in the list of all child nodes, <code>-1</code> if none
     *         is found
     */
    int indexOf(final SequencePart part) {
        // MAIN and CONSENSUS map to fixed rows 0 and 1; match parts are shifted past the rows.
        if (part == SequencePart.MAIN) {
            return 0;
        } else if (part == SequencePart.CONSENSUS) {
            return 1;
        } else if (matchNode == null) {
            return -1;
        } else if (0 <= matchRange.indexOf(part)) {
            return matchRange.indexOf(part) + alignmentNodes.length;
        }
        return -1;
    }

    /**
     * Returns the minimum and maximum bases on the sequences (before offsets are taken into account)
     * of the specified nodes - the given index limits are inclusive.
     *
     * @param index0 lower index
     * @param index1 upper index
     * @param pad    pad the base limit with <code>pad</code> bases at each side
     * @return a double array of size 2 where the first argument indicates the minimum index
     *         and the second the maximum index
     */
    double[] getSpans(final double index0, final double index1, final double pad) {
        if (matchNode != null) {
            return PageLimitCalculator.computeLimits(matchNode, index0, index1, pad);
        } else if (packedNode != null) {
            // Packed mode: the rows plus the packed node define the limits.
            final AbstractDrawingNode[] nodes = new AbstractDrawingNode[alignmentNodes.length + 1];
            System.arraycopy(alignmentNodes, 0, nodes, 0, alignmentNodes.length);
            nodes[alignmentNodes.length] = packedNode;
            return PageLimitCalculator.computeLimits(nodes, index0, index1, pad);
        } else {
            // Only reached with matchNode null, so nodeCount() equals alignmentNodes.length and
            // this covers just the rows.
            final AbstractSequenceIndexNode[] nodes = new AbstractSequenceIndexNode[nodeCount()];
            for (int i = 0; i < nodes.length; ++i) {
                nodes[i] = alignmentNodeAt(i);
            }
            return PageLimitCalculator.computeLimits(nodes, index0, index1, pad);
        }
    }

    /**
     * Ensure that reference rows and match node are correct, recalculating them if necessary.
     *
     * @return <code>true</code> if layout was done
     */
    boolean refreshIfChanged() {
        // Order matters. refreshMatchRange updates matchRange, so it runs only when the view is
        // not packed and matches are visible.
        if (settings.getCompactness() != CompactnessMode.PACKED
                && settings.isMatchesVisible()
                && refreshMatchRange()) {
            // Only the match node is rebuilt; rows and graphs keep their nodes, and everything is
            // then repositioned.
            layout(false, true);
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public void sizeOfChildChanged(final ChildDrawingNode child) {
        // Repositions without rebuilding, so a completed full build is required.
        positionNodes();
    }

    /**
     * Sets of sequence indexes that will define a new match node.
     * Either I am a contiguous match node, going from minimum to maximum,
     * or a lengthy list of random sequence parts.
     */
    private static final class MatchRange implements PartLocator {

        /**
         * Sentinels with no ranges: size() is 0, so no match node is created for them.
         */
        private static final MatchRange CIRCULAR =
                new MatchRange(null, null, null, true);

        private static final MatchRange LINEAR =
                new MatchRange(null, null, null, false);

        private final DoubleInt headMatches;
        private final DoubleInt tailMatches;
        /**
         * When non-null, this overrides both ranges for size, partAt and indexOf. Tails are listed
         * before heads.
         */
        private final List<SequencePart> explicitParts;
        private final boolean circular;

        private MatchRange(final DoubleInt headMatches, final DoubleInt tailMatches,
                           final List<SequencePart> explicitParts, final boolean circular) {
            super();
            this.headMatches = headMatches;
            this.tailMatches = tailMatches;
            this.explicitParts = explicitParts;
            this.circular = circular;
        }

        /**
         * Returns a default match range fitting for the given cluster -
         * this will be either 'circular' or 'linear' cases.
         *
         * @param source the cluster source
         * @return minimum match range
         */
        static MatchRange defaultFor(final ClusterSource source) {
            return source.getCluster().isCircular() ? CIRCULAR : LINEAR;
        }

        /**
         * Determine what range of matches must be created.
         * Method will find the match range according to the visible part of
         * the sequence cluster and various options specified by <code>settings</code>.
         *
         * @param source   the cluster source
         * @param settings logical view settings source
         * @return match range filling match requirement
         */
        static MatchRange forCluster(final ClusterSource source,
                                     final ViewSettings settings) {
            final boolean matchesVisible = settings.isMatchesVisible();
            final boolean circular = source.getCluster().isCircular();

            final GlobalAlignment globalAlignment = source.getAlignment();
            final int wrapLength = globalAlignment.getLength(true);
            final int totalMatches = source.getCluster().getMatchCount();

            final boolean includeUnaligned = settings.isIncludeUnalignedEnds();
            final UnalignedEnds ue = includeUnaligned ? UnalignedEnds.INCLUDE : UnalignedEnds.EXCLUDE;

            if (totalMatches == 0) {
                return MatchRange.defaultFor(source);
            } else if (matchesVisible) {
                // try to find all required matches:
                final DoubleInt headMatches = globalAlignment.getIntersectingMatches(
                        includeUnaligned, source.getStart(), source.getEnd());
                DoubleInt tailMatches = null;

                // Wrapped tails are only wanted when the window starts before the wrap length.
                if (circular && source.getStart() < globalAlignment.getWrapLength(includeUnaligned)) {
                    final DoubleInt wrapMatches = globalAlignment.getWrappedMatches(includeUnaligned);
                    if (0 < countMatches(wrapMatches)) {
                        tailMatches = wrapMatches;
                    }
                }
                final int numHeadTail = countMatches(headMatches) + countMatches(tailMatches);
                if (numHeadTail == 0) {
                    return MatchRange.defaultFor(source);
                } else if (numHeadTail < EditorThresholds.TOO_MANY_CHILDREN) {
                    // due to tail offsets, literal set of matches may be required:
                    final List<SequencePart> tailArray = new ArrayList<SequencePart>(countMatches(tailMatches));
                    final List<SequencePart> headArray = new ArrayList<SequencePart>(countMatches(headMatches));
                    final MatchIntersection mx = MatchListIntersections.alignRange(
                            MatchListSession.forCluster(source.getCluster(), source.getAlignment()),
                            source.getStart(), source.getEnd());
                    while (mx.findMatch(ue)) {
                        // A wrapped match counts as a tail only if its end, moved back by
                        // wrapLength, passes the start. E.g. wrapLength 1000, end 1050 and start
                        // 30 give 50 > 30.
                        if (mx.currentMatchIsWrapped(ue) && source.getStart() < mx.currentMatchAlignEnd(ue) - wrapLength) {
                            tailArray.add(SequencePart.tailOf(mx.currentMatchLocator()));
                        }
                        if (circular) {
                            // On circular clusters a head part is kept only if it starts before
                            // the window end.
                            if (mx.currentMatchAlignStart(ue) < source.getEnd()) {
                                headArray.add(SequencePart.headOf(mx.currentMatchLocator()));
                            }
                        } else {
                            headArray.add(SequencePart.valueOf(mx.currentMatchLocator()));
                        }
                    }
                    // When the walk yields exactly as many parts as the ranges count, the ranges
                    // describe them and no explicit list is stored.
                    if (tailArray.size() + headArray.size() == numHeadTail) {
                        return new MatchRange(headMatches, tailMatches, null, circular);
                    } else {
                        return new MatchRange(headMatches, tailMatches, CreateList.asConcatenationOf(tailArray, headArray), circular);
                    }
                } else {
                    return new MatchRange(headMatches, tailMatches, null, circular);
                }
            }
            // matches not visible: range over the whole alignment
            else {
                // Matches hidden: the ranges cover the whole alignment, with no explicit list.
                final DoubleInt headMatches = globalAlignment.getIntersectingMatches(includeUnaligned, 0, globalAlignment.getLength(includeUnaligned));
                DoubleInt tailMatches = null;
                if (circular) {
                    final DoubleInt wrapMatches = globalAlignment.getWrappedMatches(includeUnaligned);
                    if (0 < countMatches(wrapMatches)) {
                        tailMatches = wrapMatches;
                    }
                }
                return new MatchRange(headMatches, tailMatches, null, circular);
            }
        }

        /**
         * Return the natural size of this node's match range.
         *
         * @return the number of tail and head matches that this node
         *         will create
         */
        int size() {
            // Having no ranges at all means an empty range.
            if (tailMatches == null && headMatches == null) {
                return 0;
            } else if (explicitParts == null) {
                return countMatches(tailMatches) + countMatches(headMatches);
            } else {
                return explicitParts.size();
            }
        }

        /**
         * {@inheritDoc}
         */
        public SequencePart partAt(final int i) {
            if (explicitParts != null) {
                return explicitParts.get(i);
            } else if (circular) {
                final int tailCount = countMatches(tailMatches);
                if (i < tailCount) {
                    // Circular indices list tails first, then heads. E.g. tails [5,6] and heads
                    // [10,12]: i = 1 is tail 6, i = 2 is head 10, i = 4 is head 12.
                    return SequencePart.tailOf(tailMatches.n1 + i);
                } else {
                    return SequencePart.headOf(headMatches.n1 + i - tailCount);
                }
            } else {
                return SequencePart.valueOf(headMatches.n1 + i);
            }
        }


        /**
         * Get the index of the given sequence part, if this range creates a
         * node representing that part.
         *
         * @param part sequence part
         * @return index of the match node that would be if this range created
         *         a node representing the given sequence part, <code>-1</code> if no such node is created
         */
        int indexOf(final SequencePart part) {
            if (explicitParts != null) {
                // binarySearch gives a defined result only if explicitParts is sorted in
                // SequencePart's natural order.
                final int index = Collections.binarySearch(explicitParts, part);
                return 0 <= index ? index : -1;
            } else if (!circular) {
                // Linear ranges hold only unwrapped parts.
                return part.wrap() == Wrap.NO ? indexInRange(part, headMatches, 0) : -1;
            } else {
                switch (part.wrap()) {
                    case TAIL:
                        return indexInRange(part, tailMatches, 0);
                    case HEAD:
                        // Head indices are shifted past the tail entries, mirroring partAt.
                        return indexInRange(part, headMatches, countMatches(tailMatches));
                    case NO:
                        return -1;
                }
            }
            return -1;
        }

        /**
         * Determines if <code>part</code> is in the range represented by
         * <code>matches</code>.  If so, return the index of part, with
         * <code>tailMatches</code> already accounted for.
         */
        private int indexInRange(final SequencePart part, final DoubleInt matches, final int tailMatchesCount) {
            // The part's locator must be an IndexSequenceLocator, or the cast throws. Bounds are
            // inclusive; e.g. heads [10,12] with 2 tails gives index 11 the result 3.
            final int index = ((IndexSequenceLocator) part.locator()).getIndex();
            if (matches != null && matches.n1 <= index && index <= matches.n2) {
                return index - matches.n1 + tailMatchesCount;
            } else {
                return -1;
            }
        }

        @Override
        public boolean equals(final Object o) {
            if (o == this) return true;
            if (!(o instanceof MatchRange)) return false;
            final MatchRange other = (MatchRange) o;
            // Uses the same four fields as hashCode, keeping the two consistent. refreshMatchRange
            // depends on this value equality.
            return Null.equals(tailMatches, other.tailMatches)
                    && Null.equals(headMatches, other.headMatches)
                    && Null.equals(explicitParts, other.explicitParts)
                    && circular == other.circular;
        }

        @Override
        public int hashCode() {
            return 31 * (31 * (31 * (31 * 19 + Null.hashCode(tailMatches))
                    + Null.hashCode(headMatches)) + Null.hashCode(explicitParts))
                    + (circular ? 1 : 0);
        }

        @Override
        public String toString() {
            return "MatchRange[" + tailMatches + ", " + headMatches + ", " + explicitParts + ", " + circular + "]";
        }

        private static int countMatches(final DoubleInt matchRange) {
            // The range is inclusive; null or n2 < n1 counts as empty. E.g. [3,7] gives 5.
            return matchRange == null || matchRange.n2 < matchRange.n1 ? 0 : matchRange.n2 - matchRange.n1 + 1;
        }

    }

    /**
     * Aggregates all node creation for reference rows, matches nodes, and info graphs so they can be tuned from
     * the outside.
     */
    interface NodeFactory {

        SequentialChildNode createRuler();

        SequentialChildNode createMainNode();

        AbstractSequenceIndexNode createAlignmentNode(SequencePart sequencePart);

        /**
         * May return null, in which case that graph is omitted.
         */
        Pair<SequentialChildNode, NameLabelNode> createInfoGraph(InfoProvider dataProvider, boolean linkSelectionToFeatures);

        SequentialChildNode createPackedNode(boolean presentScaling);

        /**
         * When called from buildNodes, numberOfMatches equals matchRange.size().
         */
        AlignmentChildNode createMatchNode(boolean presentScaling, int numberOfMatches, PartLocator matchRange);

    }

    interface ViewSettings {

        public boolean isMatchesVisible();

        CompactnessMode getCompactness();

        SequenceInfoModel getInfoModel();

        public boolean isIncludeUnalignedEnds();

        /**
         * @return true if show ruler option is selected.
         */
        boolean isShowRuler();

        /**
         * @return true if show features option is selected.
         */
        boolean isShowFeatures();

    }

    /**
     * Maps a match index in [0, size()) to its sequence part.
     */
    interface PartLocator {
        SequencePart partAt(int i);
    }

    /**
     * Source for data not found elsewhere, like the source cluster node.
     */
    interface ClusterSource {

        /**
         * positionNodes starts its minima from these values and writes the results back through
         * setMinX and setMinY.
         */
        double getMinX2();

        double getMinY2();

        void setMinX(double minX);

        void setMinY(double minY);

        GlobalAlignment getAlignment();

        int getStart();

        int getEnd();

        SequenceCluster getCluster();

    }

}
