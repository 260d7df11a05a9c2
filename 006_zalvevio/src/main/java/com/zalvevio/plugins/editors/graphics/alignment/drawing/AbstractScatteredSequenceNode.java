/*
 * Draws one sequence that the indexer splits into several child pieces, each shown by a data node
 * that a subclass creates. A layout pass removes the old nodes, creates new ones, adds them and
 * then lays them out. The pieces sit side by side along alignment positions or are stacked
 * vertically, chosen once from the indexer. In side-by-side mode the gaps between consecutive
 * pieces are drawn as connector lines or ticks. When names are shown, a name node carries a
 * tooltip built from the sequence's name, organism, description and length.
 */
package com.zalvevio.plugins.editors.graphics.alignment.drawing;

import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.tools.ColorTools;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.ChildSizeTracker;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.graphics.framework.ScalingSensitiveLayouter;
import com.zalvevio.api.clc.plugins.editors.graphics.SequentialCanvasRendererFactory;
import com.zalvevio.api.clc.plugins.editors.graphics.alignment.drawing.AbstractSequentialBlockChildNode;
import com.zalvevio.api.clc.plugins.editors.graphics.alignment.drawing.AbstractSequentialEditorRootNode;
import com.zalvevio.api.clc.plugins.editors.graphics.alignment.drawing.NameNode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.LineColorInfoProviderModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SequenceLayoutModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.SequenceClusterCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.SequenceClusterEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.sidepanel.CompactnessMode;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.DefaultSingleIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SingleIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.Wrap;
import com.zalvevio.api.free.framework.projecttree.SequenceNameFormatter;
import com.zalvevio.api.free.framework.projecttree.SequenceNameFormatterTools;
import com.zalvevio.plugins.editors.graphics.sequencecluster.drawing.MatchEndsNode;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * dataNodes keeps one slot per indexer child, in the indexer's order, with null for children
 * outside the indexed range. firstDataNode is the first non-null one; when it is null, drawing,
 * adding and most of the layout do nothing.
 */
public abstract class AbstractScatteredSequenceNode extends AbstractSequentialBlockChildNode implements Cleanupable, ScalingSensitiveLayouter, ChildSizeTracker {
    /**
     * Column width used both to wrap the description and as the limit passed to truncate the
     * tooltip text.
     */
    private static final int TOOL_TIP_WRAP_LENGTH = 80;
    private final AbstractSequentialEditorRootNode rootNode;
    private final SequenceClusterCanvasRendererContext canvasRendererContext;
    private final SequenceClusterEditorModel editorModel;
    private final SequencePart sequencePart;
    private final SingleIndexer indexer;
    private final int sequenceChildCount;
    private final ChildSizeTracker childSizeTracker;
    private final AbstractSequenceDataNode[] dataNodes;
    private final boolean useHorizontalLayout;
    /**
     * Reads the compactness from the assembly model on each get(), so callers see the current
     * setting rather than the value at construction.
     */
    private final Source<CompactnessMode> compactnessMode;
    private final SequentialCanvasRendererFactory canvasRendererFactory;

    private AbstractSequenceDataNode firstDataNode;
    private NameNode nameNode;
    private MatchEndsNode matchEndsNode;

    /**
     * NaN until the first layoutChildren call resets all three to 0.0.
     */
    private double minX=  Double.NaN;
    private double minY=  Double.NaN;
    private double maxY=  Double.NaN;

    public AbstractScatteredSequenceNode(final PositionProvider letterPositionProvider, final PositionProvider linePositionProvider, final SequenceClusterCanvasRendererContext canvasRendererContext, final AbstractSequentialEditorRootNode rootNode, final SequencePart sequencePart, final ChildSizeTracker childHeightTracker, final SequentialCanvasRendererFactory canvasRendererFactory) {
        super(letterPositionProvider, linePositionProvider);
        this.canvasRendererContext = canvasRendererContext;
        editorModel = canvasRendererContext.getEditorModel();
        this.rootNode = rootNode;
        this.sequencePart = sequencePart;
        indexer = new DefaultSingleIndexer(rootNode.getMultiIndexer(), sequencePart);
        sequenceChildCount = indexer.getSequenceChildCount();
        childSizeTracker = childHeightTracker;
        dataNodes = new AbstractSequenceDataNode[sequenceChildCount];
        // The layout is side by side when the indexer's minimum child distance is zero or more,
        // and stacked otherwise; this never changes for the node's lifetime.
        useHorizontalLayout = 0 <= indexer.getMinimumChildDistance();
        compactnessMode = new Source<CompactnessMode>() {
            @Override
            public CompactnessMode get() {
                return editorModel.getAssemblyModel().getCompactness();
            }
        };
        this.canvasRendererFactory = canvasRendererFactory;
    }

    protected abstract AbstractSequenceDataNode createDataNode(final PositionProvider letterPositionProvider, final PositionProvider linePositionProvider, final SequenceClusterCanvasRendererContext canvasRendererContext, final AbstractSequentialEditorRootNode rootNode, final SequencePart sequencePart, final ChildSizeTracker childSizeTracker, final boolean contributesToSize, final boolean drawGuideLine, final SequentialCanvasRendererFactory canvasRendererFactory);
    
    public Sequence getSequence() {
        return indexer.getSequence();
    }

    @Override
    public SequencePart getSequencePart() {
        return sequencePart;
    }

    @Override
    public int getChildIndex(final double x, final double y) {
        final int alignPos = currentPositionProvider.getPosition(x, getScaleX());
        if (useHorizontalLayout) {
            for (int i = 0; i < sequenceChildCount - 1; i++) {
                if (dataNodes[i] != null) {
                    // The unsigned shift halves the sum as an unsigned value, so the midpoint
                    // stays non-negative even if the int addition overflows.
                    if (alignPos < ((indexer.getSequenceEnd(i) + indexer.getSequenceStart(i + 1)) >>> 1)) {
                        return i;
                    }
                }
            }
        } else {
            for (int i = 0; i < sequenceChildCount - 1; i++) {
                if (dataNodes[i] != null) {
                    // In stacked mode, child i is returned when y lies between its own offset top
                    // and the offset top of child i+1; a pair whose next child is null is skipped.
                    if (dataNodes[i].getMinY() + dataNodes[i].getOffsetY() <= y && dataNodes[i + 1] != null) {
                        if (y < dataNodes[i + 1].getMinY() + dataNodes[i + 1].getOffsetY()) {
                            return i;
                        }
                    }
                }
            }
        }
        // Positions past every boundary fall back to the last non-null child, or to 0 when no
        // child exists.
        for (int i = dataNodes.length - 1; 0 <= i; i--) {
            if (dataNodes[i] != null) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public void doLayoutWithPresentScaling(final boolean ensureExactSize) {
        removeAllNodes();
        createChildren();
        addChildren(ensureExactSize);
        layoutChildren();
    }

    @Override
    public void sizeOfChildChanged(final ChildDrawingNode child) {
        layoutChildren();
        childSizeTracker.sizeOfChildChanged(this);
    }

    /**
     * Reused for every segment drawn, instead of allocating a new line each time.
     */
    private final Line2D line = new Line2D.Double();

    @Override
    protected DrawingResult internalDraw(final Graphics2D g2d, final boolean drawOutline, final DrawingLayer drawingLayer, final int start, final int end, final double offset) {
        // Nothing is drawn when no child is visible, when there is only one child and so no gap,
        // or in stacked layout.
        if (firstDataNode == null || sequenceChildCount == 1 || !useHorizontalLayout) return DrawingResult.NORMAL;
        final Sequence sequence = indexer.getSequence();
        for (int childIndex=0; childIndex < sequenceChildCount-1; childIndex++) {
            // The gap runs from the end of one child to the start of the next. It is skipped when
            // negative, or when it lies wholly outside the requested [start, end) range.
            int childStart = indexer.getSequenceEnd(childIndex);
            int childEnd   = indexer.getSequenceStart(childIndex+1);
            if (childEnd < childStart) continue;
            if (end <= childStart) continue;
            if (childEnd <= start) continue;
            // The line colour comes from the colour provider when it gives one, otherwise from the
            // graphics context's current colour, and is drawn at 70% alpha.
            LineColorInfoProviderModel colorProvider = editorModel.getSequenceInfoModel().getLineColorProvider();
            Color sequenceColor = g2d.getColor();
            if (colorProvider != null) {
                Color color = colorProvider.getLineColor(sequence);
                if (color != null) {
                    sequenceColor = color;
                }
            }
            g2d.setColor(ColorTools.getAlphaAdjusted(sequenceColor, 0.70f));
            g2d.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER));
            final int drawStart = Math.max(start, childStart);
            final int drawEnd   = Math.min(end, childEnd);
            // For a zero-length gap a short vertical tick is drawn instead: half-height 4 when
            // maxY exceeds 7, else 2. For example, maxY 10 gives a tick from -4 to 4.
            if (childEnd == childStart) {
                final double yDelta = maxY > 7 ? 4.0 : 2.0;
                final double xCoor = currentPositionProvider.getCoordinate(Math.max(start, drawStart), scaleX) - offset;
                line.setLine(xCoor, -yDelta, xCoor, yDelta);
                g2d.draw(line);
            } else {
                final double minCoor = currentPositionProvider.getCoordinate(Math.max(start, drawStart), scaleX) - offset;
                final double maxCoor = currentPositionProvider.getCoordinate(Math.min(end, drawEnd), scaleX) - offset;
                // A horizontal line at y 0 is drawn only when the clipped span is wider than 1.0
                // in coordinate space.
                if (minCoor < maxCoor-1.0) {
                    line.setLine(minCoor, 0.00, maxCoor, 0.00);
                    g2d.draw(line);
                }
            }
        }
        return DrawingResult.NORMAL;
    }

    private void removeAllNodes() {
        // Children are cleaned while holding the lock on the children collection, then every
        // reference is cleared. A rebuild therefore starts with firstDataNode null, which
        // createChild relies on.
        synchronized (getChildren()) {
            for(Iterator<ChildDrawingNode> i = getChildren().iterator(); i.hasNext();) {
                ChildDrawingNode node = i.next();
                node.cleanup();
            }
        }
        Arrays.fill(dataNodes, null);
        nameNode = null;
        matchEndsNode = null;
        firstDataNode = null;
        removeAllChildren();
    }

    private void createChildren() {
        // createChild sets firstDataNode on the first child it actually creates.
        for (int child=0; child<sequenceChildCount; child++) {
            dataNodes[child] = createChild(child);
        }
        // Without any visible child, neither the match-ends node nor the name node is built.
        if (firstDataNode == null) return;
        if (useHorizontalLayout) {
            // The match-ends node is given its own indexer over sequencePart.forSibling(Wrap.NO)
            // and the wrap of this part.
            matchEndsNode = new MatchEndsNode(
                    letterPositionProvider, linePositionProvider,
                    new DefaultSingleIndexer(rootNode.getMultiIndexer(), sequencePart.forSibling(Wrap.NO)),
                    sequencePart.wrap(), compactnessMode);
        }
        final SequenceLayoutModel layoutModel = editorModel.getLayoutModel();
        if (! layoutModel.isNamesHidden()) {
            final Sequence sequence = indexer.getSequence();
            // Tooltip lines in order: name, optional organism, optional wrapped description, then
            // the length formatted with locale grouping.
            StringBuffer sb = new StringBuffer();
            sb.append("Name: ").append(sequence.getName());
            sb.append(Platform.getLineSeparator());
            final String organismCommon = SequenceNameFormatterTools.getCommonSpeciesFormatter().getNameNoHtml(sequence);
            final String organismLatin  = SequenceNameFormatterTools.getSpeciesFormatter().getNameNoHtml(sequence);
            // The organism line appears if either formatter gives a label. It shows the Latin name
            // with the common name in parentheses, or only the common name when no Latin label
            // exists.
            if (! SequenceNameFormatter.NO_LABEL.equals(organismCommon) || ! SequenceNameFormatter.NO_LABEL.equals(organismLatin)) {
                sb.append("Organism: ");
                if (! SequenceNameFormatter.NO_LABEL.equals(organismLatin)) {
                    sb.append(organismLatin);
                    if (! SequenceNameFormatter.NO_LABEL.equals(organismCommon)) {
                        sb.append(" (").append(organismCommon).append(")");
                    }
                } else {
                    sb.append(organismCommon);
                } 
                sb.append(Platform.getLineSeparator());
            }
            // The description is skipped when null or empty, and otherwise wrapped at whole words
            // to 80 columns.
            if (sequence.getDescription() != null && sequence.getDescription().length() > 0) {
                sb.append(StringTools.wrapWholeWord("Description: " + sequence.getDescription(), TOOL_TIP_WRAP_LENGTH, Platform.getLineSeparator()));
            }
            sb.append("Length: ").append(NumberFormat.getIntegerInstance().format(sequence.getLength()));
            // The whole text is passed to StringTools.truncate with the line separator and the
            // same 80-column limit.
            StringTools.truncate(sb, Platform.getLineSeparator(), TOOL_TIP_WRAP_LENGTH);
            final SequenceNameFormatter selectedFormatter = layoutModel.getSelectedFormatter();
            // The displayed name comes from the formatter selected in the layout model, while the
            // tooltip always uses the raw sequence name.
            final String name = selectedFormatter.getName(sequence);
            nameNode = new NameNode(canvasRendererContext, canvasRendererContext.getNameListener(), name, sequence, sb.toString());
        }
    }

    private AbstractSequenceDataNode createChild(final int childIndex) {
        final int childStart = indexer.getSequenceStart(childIndex);
        final int childEnd   = indexer.getSequenceEnd(childIndex);
        // A child ending at or before 0, or starting at or after the indexer length, gets a null
        // slot. For example, with length 500, a child starting at 600 is skipped.
        if (childEnd <= 0) return null;
        if (indexer.getLength() <= childStart) return null;
        // contributesToSize follows the layout mode, and drawGuideLine is true for every child
        // created after the first. This node is the child's size tracker, so the child's size
        // changes come back through sizeOfChildChanged.
        final AbstractSequenceDataNode child = createDataNode(
                            letterPositionProvider, linePositionProvider, canvasRendererContext, rootNode, sequencePart.forChild(childIndex), this, useHorizontalLayout, firstDataNode != null, canvasRendererFactory);
        if (firstDataNode == null) {
            firstDataNode = child;
        }
        // Each child builds its own children immediately, before this node adds it.
        child.createChildren();
        return child;
    }

    private void addChildren(final boolean ensureExactSize) {
        if (firstDataNode == null) return;
        for (AbstractSequenceDataNode dataNode : dataNodes) {
            if (dataNode != null) {
                addChild(dataNode);
                dataNode.addChildren(ensureExactSize);
            }
        }
        // Name nodes for info rows are taken from the first data node only, one per info provider
        // row.
        if (! editorModel.getLayoutModel().isNamesHidden()) {
            final List<AbstractSequenceDataNode.InfoProviderNode> infoProviderNodes = firstDataNode.getInfoProviderNodes();
            for (AbstractSequenceDataNode.InfoProviderNode node : infoProviderNodes) {
                addChild(node.createNameNode(canvasRendererContext));
            }
        }
        if (matchEndsNode != null) addChild(matchEndsNode);
        // The sequence name node is added only while the current compactness mode shows symbols.
        if (compactnessMode.get().showSymbols() && nameNode != null) {
            addChild(nameNode);
        }
    }

    private void layoutChildren() {
        // Starting from 0.0 keeps minY and minX at or below zero and maxY at or above zero.
        minY = 0.0;
        maxY = 0.0;
        minX = 0.0;
        if (firstDataNode == null) return;
        if (useHorizontalLayout) {
            // Side by side, all children share one origin and the bounds are their union.
            for (int childIndex=0; childIndex < sequenceChildCount; childIndex++) {
                if (dataNodes[childIndex] != null) {
                    dataNodes[childIndex].layoutChildren();
                    minY = Math.min(minY, dataNodes[childIndex].getMinY());
                    maxY = Math.max(maxY, dataNodes[childIndex].getMaxY());
                    minX = Math.min(minX, dataNodes[childIndex].getMinX());
                }
            }
        } else {
            for (int childIndex=0; childIndex < sequenceChildCount; childIndex++) {
                if (dataNodes[childIndex] != null) {
                    dataNodes[childIndex].layoutChildren();
                    // Stacked, each later child is shifted so its top meets the running maxY. For
                    // example, if child 0 ends at 30 and child 1 has minY -5, the offset is 35 and
                    // maxY becomes 35 plus child 1's maxY.
                    dataNodes[childIndex].setOffset(0.0, childIndex == 0 ? 0.0 : maxY - dataNodes[childIndex].getMinY());
                    maxY = dataNodes[childIndex].getOffsetY() + dataNodes[childIndex].getMaxY();
                    minX = Math.min(minX, dataNodes[childIndex].getMinX());
                }
            }
            // In stacked mode the top edge is taken from the first data node only.
            minY = Math.min(minY, firstDataNode.getMinY());
        }
        if (nameNode != null) {
            // When a name node exists, its left edge plus its x offset replaces minX outright
            // rather than taking a minimum.
            minX = nameNode.getNameMinX() + nameNode.getOffsetX();
        }
        if (! editorModel.getLayoutModel().isNamesHidden()) {
            for (AbstractSequenceDataNode.InfoProviderNode infoProviderNode : firstDataNode.getInfoProviderNodes()) {
                final NameNode nameNode = infoProviderNode.nameNode;
                if (nameNode != null) {
                    // Each info-row name is centred on its graph node: its offset plus the
                    // midpoint of its min and max Y. For example, offset 40 with Y from 0 to 20
                    // gives 50. minX widens if the label reaches further left.
                    nameNode.setOffset(0, infoProviderNode.graphNode.getOffsetY() + (infoProviderNode.graphNode.getMaxY() + infoProviderNode.graphNode.getMinY()) / 2);
                    double nm = nameNode.getNameMinX();
                    if (nm < minX) {
                        minX = nm;
                    }
                }
            }
        }
        // The computed bounds become this node's own extent.
        setMinY(minY);
        setMaxY(maxY);
        setMinX(minX);
    }

    @Override
    public double getSequenceDistance() {
        // This node always reports a sequence distance of 0.0.
        return 0.0;
    }

    @Override
    public void cleanup() {
        // Cleans each current child under the same lock that removeAllNodes uses.
        synchronized (getChildren()) {
            for (final ChildDrawingNode node : getChildren()) {
                node.cleanup();
            }
        }
    }
}
