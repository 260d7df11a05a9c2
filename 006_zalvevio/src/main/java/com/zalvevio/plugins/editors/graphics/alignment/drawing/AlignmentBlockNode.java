/*
 * Builds and lays out one block of the alignment view. It creates one sequence node per alignment
 * sequence, an optional tick row above the first sequence, and then graph or plot nodes below the
 * sequences. doLayoutWithPresentScaling discards every child, rebuilds them from the editor model
 * and stacks them vertically. sizeOfChildChanged repeats only the stacking step and passes the
 * change up to the parent tracker. belowAlignmentNodes and nameNodes are parallel lists that
 * layoutChildren reads by the same index, and getSequencePart maps a vertical coordinate back to a
 * sequence row.
 */
package com.zalvevio.plugins.editors.graphics.alignment.drawing;

import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.editors.graphics.sequence.SequentialChildNode;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.ChildSizeTracker;
import com.zalvevio.api.clc.plugins.editors.graphics.SequentialCanvasRendererFactory;
import com.zalvevio.api.clc.plugins.editors.graphics.alignment.AlignmentCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.alignment.AlignmentEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.alignment.drawing.AbstractSequenceNode;
import com.zalvevio.api.clc.plugins.editors.graphics.alignment.drawing.AbstractSequentialBlockChildNode;
import com.zalvevio.api.clc.plugins.editors.graphics.alignment.drawing.AbstractSequentialBlockNode;
import com.zalvevio.api.clc.plugins.editors.graphics.alignment.drawing.AbstractSequentialEditorRootNode;
import com.zalvevio.api.clc.plugins.editors.graphics.alignment.drawing.NameNode;
import com.zalvevio.api.clc.plugins.editors.graphics.alignment.drawing.NameSpaceNode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.EditorNameListener;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.drawing.AlignmentGraphNode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.drawing.TickChildNode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AlignmentPlotInfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AlignmentPlotInfoProviderModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SequenceInfoModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.IndexSequenceLocator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;
import com.zalvevio.plugins.editors.graphics.sequence.info.AlignmentGraphNodeProvider;
import com.zalvevio.plugins.editors.graphics.sequence.info.AlignmentGraphNodeProviderModel;

import java.util.ArrayList;
import java.util.List;

class AlignmentBlockNode extends AbstractSequentialBlockNode implements ChildSizeTracker {

    private final AlignmentCanvasRendererContext canvasRendererContext;


    private final AlignmentEditorModel editorModel;
    private final AlignmentRootNode rootNode;
    private final SequentialCanvasRendererFactory canvasRendererFactory;
    /**
     * Info nodes in the order they were added below the sequences. They are stacked in this order,
     * and each has the entry with the same index in nameNodes.
     */
    private final List<SequentialChildNode> belowAlignmentNodes;
    /**
     * Holds one entry per info node, with null where no name label is shown, so it always has the
     * same size as belowAlignmentNodes.
     */
    private final List<NameNode> nameNodes;
    /**
     * Index i is the node for sequence i of the alignment. It is null between removeChildren and
     * createAndAddChildren, so layout must not run in that window.
     */
    private AbstractSequenceNode[] childNodes;
    /**
     * Set only when ticks are on and numbers are not locked. layoutChildren checks the same
     * condition before using it.
     */
    private TickChildNode tickChildNode;


    AlignmentBlockNode(final PositionProvider letterPositionProvider,
                              final PositionProvider linePositionProvider,
                              final AlignmentCanvasRendererContext canvasRendererContext,
                              final AbstractSequentialEditorRootNode rootNode,
                              final ChildSizeTracker childHeightTracker,
                              final SequentialCanvasRendererFactory canvasRendererFactory) {
        super(letterPositionProvider, linePositionProvider, canvasRendererContext, rootNode, childHeightTracker);
        this.canvasRendererContext = canvasRendererContext;
        this.editorModel = canvasRendererContext.getEditorModel();
        // The root passed in must be an AlignmentRootNode, or this cast throws ClassCastException.
        this.rootNode = (AlignmentRootNode) rootNode;
        this.canvasRendererFactory = canvasRendererFactory;
        this.belowAlignmentNodes = new ArrayList<SequentialChildNode>(0);
        this.nameNodes = new ArrayList<NameNode>(0);
    }

    /**
     * Scans the rows in order and returns the first whose span [offset+minY, offset+maxY) contains
     * y, so x is not used. A y that falls in a gap or outside every row yields sequence 0.
     * Example: a row at offset 20 with minY -5 and maxY 5 covers 15 <= y < 25.
     */
    public SequencePart getSequencePart(final double x, final double y) {
        for (int i = 0; i < childNodes.length; i++) {
            final double offset = childNodes[i].getFullOffsetY();
            if (offset + childNodes[i].getMinY() <= y && y < offset + childNodes[i].getMaxY()) {
                return SequencePart.valueOf(i, 0);
            }
        }
        return SequencePart.valueOf(0, 0);
    }

    public AbstractSequentialBlockChildNode getBlockChildNode(final int index) {
        return childNodes[index];
    }

    /**
     * Reads the index from the part's locator, so the locator must be an IndexSequenceLocator. The
     * result is -1 when that index is not a valid child index.
     */
    public int getChildNodeIndexForSequencePart(final SequencePart sequencePart) {
        final int result = ((IndexSequenceLocator) sequencePart.locator()).getIndex();
        if (result >= 0 && childNodes.length > result) {
            return result;
        } else {
            return -1;
        }
    }

    public int getBlockChildNodeCount() {
        return childNodes.length;
    }

    /**
     * Re-stacks the whole block because one child's new height shifts every row below it, then
     * reports this block to its own tracker so the change spreads upward.
     */
    public void sizeOfChildChanged(final ChildDrawingNode child) {
        layoutChildren();
        childSizeTracker.sizeOfChildChanged(this);
    }

    /**
     * Children must exist and be laid out individually before layoutChildren reads their extents
     * and offsets.
     */
    public void doLayoutWithPresentScaling(final boolean ensureExactSize) {
        removeChildren();
        createAndAddChildren(ensureExactSize);
        layoutChildren();
    }


    /**
     * Each existing child gets cleanup while the children collection is locked. The lists and
     * fields are then reset so the next build starts with empty, index-aligned lists.
     */
    private void removeChildren() {
        synchronized (getChildren()) {
            for (final ChildDrawingNode node : getChildren()) {
                node.cleanup();
            }
        }
        belowAlignmentNodes.clear();
        nameNodes.clear();
        childNodes = null;
        tickChildNode = null;
        removeAllChildren();
    }


    private void createAndAddChildren(final boolean ensureExactSize) {
        final int sequenceCount = editorModel.getAlignment().getSequenceCount();

        // Sized from the alignment's current sequence count. layoutChildren reads the count again,
        // so the model must not change between the two calls.
        childNodes = new AlignmentSequenceNode[sequenceCount];
        for (int i = 0; i < sequenceCount; ++i) {
            // create child
            childNodes[i] = new AlignmentSequenceNode(letterPositionProvider, linePositionProvider, canvasRendererContext, rootNode, i, this, canvasRendererFactory);
            addChild(childNodes[i]);

            // layout child
            childNodes[i].doLayoutWithPresentScaling(ensureExactSize);

            // add tick node on top
            if (i == 0 && editorModel.getLayoutModel().isTicked() && !editorModel.getLayoutModel().isNumbersLocked()) {
                tickChildNode = new TickChildNode(letterPositionProvider, linePositionProvider, canvasRendererContext);
                addChild(tickChildNode);
            }
        }

        // sequence graphs etc. comes last:
        final SequenceInfoModel model = editorModel.getSequenceInfoModel();
        final InfoProvider[] infoProviders = model.getDataProviders();

        for (int j = 0; j < infoProviders.length; j++) {
            // Only providers whose graph is switched on get a node. Providers of any type other
            // than the two handled below leave infoNode null and are skipped.
            if (model.showGraph(j)) {

                SequentialChildNode infoNode = null;
                String canvasName = null;
                if (infoProviders[j] instanceof AlignmentGraphNodeProvider) {
                    final AlignmentGraphNodeProviderModel nodeProviderModel = ((AlignmentGraphNodeProvider) infoProviders[j]).getNodeProviderModel();
                    infoNode = nodeProviderModel.getSequenceNode(letterPositionProvider, linePositionProvider, canvasRendererContext, rootNode.getMultiIndexer());
                    canvasName = nodeProviderModel.getCanvasName(letterPositionProvider, linePositionProvider, canvasRendererContext, rootNode.getMultiIndexer());
                } else if (infoProviders[j] instanceof AlignmentPlotInfoProvider) {
                    final AlignmentPlotInfoProviderModel infoProviderModel = ((AlignmentPlotInfoProvider) infoProviders[j]).getInfoProviderModel();
                    infoNode = new AlignmentGraphNode(letterPositionProvider,
                            linePositionProvider,
                            canvasRendererContext,
                            (AlignmentPlotInfoProviderModel) infoProviders[j].getInfoProviderModel(),
                            rootNode.getMultiIndexer(), canvasRendererFactory);
                    canvasName = infoProviderModel.getCanvasName();
                }

                if (infoNode != null) {
                    addChild(infoNode);
                    belowAlignmentNodes.add(infoNode);
                    // The name label becomes a child of the info node. It receives the node as a
                    // listener only if the node implements EditorNameListener.
                    if (canvasName != null && !editorModel.getLayoutModel().isNamesHidden()) {
                        final EditorNameListener listener = (infoNode instanceof EditorNameListener) ? (EditorNameListener) infoNode : null;
                        final NameNode nameNode = new NameNode(canvasRendererContext, listener, canvasName, infoNode);
                        infoNode.addChild(nameNode);
                        nameNodes.add(nameNode);
                    } else {
                        // This null placeholder keeps nameNodes index-aligned with
                        // belowAlignmentNodes.
                        nameNodes.add(null);
                    }

                }
            }
        }
    }

    /**
     * Stacks the rows top to bottom. maxY tracks the running bottom edge, and each later row is
     * offset by minus its own minY so its top meets the previous bottom. Example: two rows with
     * minY -5 and maxY 5 give minY=-10, row 0 at offset 0, maxY=5, then row 1 at offset 10, and
     * maxY ends at 15.
     */
    private void layoutChildren() {
        double minX = 0;
        double minY = 0;
        double maxY = 0;

        final int sequenceCount = editorModel.getAlignment().getSequenceCount();

        for (int i = 0; i < sequenceCount; i++) {
            // layout children (stacked)
            if (i == 0) {
                // The block's top is 5 units above the first row's top. The first row sits at
                // offset 0, so its coordinates set the block's origin.
                minY = childNodes[0].getMinY() - 5;
            } else {
                maxY -= childNodes[i].getMinY();
            }
            childNodes[i].setOffset(0, maxY);
            maxY += childNodes[i].getMaxY();

            final double childMinX = childNodes[i].getMinX();
            if (childMinX < minX) {
                minX = childMinX;
            }

            // tickChildNode is exceptional - at top with no name and for numbering of first
            if (i == 0 && editorModel.getLayoutModel().isTicked() && !editorModel.getLayoutModel().isNumbersLocked()) {
                //noinspection MagicNumber
                tickChildNode.setOffset(0.0, -childNodes[0].getSequenceDistance() / 2.0);
                // The tick row sits half a sequence distance above the first row. Its top can
                // raise the block's minY beyond the first row's margin.
                final double tickMinY = tickChildNode.getMinY() + tickChildNode.getOffsetY();
                if (tickMinY < minY) {
                    minY = tickMinY;
                }
            }
        }

        // split point at the top of the block, including the tick row when present
        setSplitY(minY);

        final int infoNodeCount = belowAlignmentNodes.size();
        for (int j = 0; j < infoNodeCount; j++) {
            final SequentialChildNode infoNode = belowAlignmentNodes.get(j);

            // layout children (stacked)
            maxY += 2.5;
            // A 2.5-unit gap goes in before each info node, which is then aligned like a sequence
            // row: minus its minY, then plus its maxY.
            maxY -= infoNode.getMinY();
            infoNode.setOffset(0, maxY);
            maxY += infoNode.getMaxY();

            final NameNode nameNode = nameNodes.get(j);
            if (nameNode != null) {
                // The label is centred vertically on its info node, and its left extent may push
                // the block's minX further left.
                nameNode.setOffset(0, (infoNode.getMaxY() + infoNode.getMinY()) / 2.0);
                final double nameMinX = nameNode.getNameMinX();
                if (nameMinX < minX) {
                    minX = nameMinX;
                }
            }
            // Info nodes that reserve name space can also widen the block to the left.
            if (infoNode instanceof NameSpaceNode) {
                final double spaceMinX = ((NameSpaceNode) infoNode).getSpaceMinX();
                if (spaceMinX < minX) {
                    minX = spaceMinX;
                }
            }
        }

        // minX starts at 0 and only ever decreases, so it stays at or below 0.
        setMinX(minX);
        setMinY(minY);
        setMaxY(maxY);
    }
}
