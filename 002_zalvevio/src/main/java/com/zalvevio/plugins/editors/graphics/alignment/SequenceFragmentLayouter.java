package com.zalvevio.plugins.editors.graphics.alignment;

import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.tools.ColorTools;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.editors.graphics.sequence.DefaultPositionProvider;
import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.ChildSizeTracker;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.graphics.framework.ScalingSensitiveLayouter;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AbstractLinearSequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.LineColorInfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.SequenceClusterEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.sidepanel.CompactnessMode;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.DefaultSingleIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SingleIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.Wrap;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.RenderPosition;
import com.zalvevio.api.free.framework.projecttree.SequenceNameFormatter;
import com.zalvevio.api.free.framework.projecttree.SequenceNameFormatterTools;
import com.zalvevio.plugins.editors.graphics.sequencecluster.WrapEdgeMarkerNode;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.text.NumberFormat;
import java.util.Arrays;

/**
 * Layouter for a sequence that is split into fragments. Each fragment is
 * displayed by its own row node.
 * <p>
 * Positioning is limited to determine the correct position for all the children
 * in the sequence node according to the position configuration in the
 * sequenceIndexer. The contents of this view is data from the portion of the
 * Sequence represented by the sequenceIndexer
 * <p>
 * The node has a size that fits the displayed data
 */
public abstract class SequenceFragmentLayouter extends AbstractSequenceIndexNode implements Cleanupable, ScalingSensitiveLayouter, ChildSizeTracker {

    /**
     * Container which this layouter is a part of.
     */
    private final AlignmentDrawingNode sequenceContainer;
    /**
     * Editor in which the sequence is displayed.
     */
    private final AbstractLinearSequenceTypeEditor editor;
    /**
     * Part of the sequence this node displays.
     */
    private final SequencePart sequencePart;
    /**
     * Index which maps the sequence's position to index of its child.
     */
    private final SingleIndexer indexer;
    /**
     * Number of child fragments in the indexer.
     */
    private final int childCount;
    /**
     * Size tracker used to notify the owner that the layout bounds changed.
     */
    private final ChildSizeTracker sizeTracker;
    /**
     * The rows which act as sub-layouters for this layouter
     */
    private final AlignmentRowNode[] children;
    /**
     * True if the children do not overlap. Contiguous children are placed on
     * one line and joined by lines; otherwise they are stacked below each
     * other.
     */
    private final boolean contiguous;
    /**
     * Used to show the wrapping boxes if they are present.
     */
    private WrapEdgeMarkerNode wrapLayout;
    /**
     * The first row created in the layout. Used to find the info labels for
     * this sequence.
     */
    private AlignmentRowNode firstChild;
    /**
     * Label displaying the sequence name.
     */
    private NameLabelNode nameLabel;
    /**
     * Maximal and minimal coordinates for this layouter. These are updated when
     * children are created and/or added for this layouter.
     */
    private double minX = Double.NaN, minY = Double.NaN, maxY = Double.NaN;
    /**
     * Coordinates used by internalDraw
     */
    private final Line2D line = new Line2D.Double();
    private final Source<CompactnessMode> compactnessSource;

    public SequenceFragmentLayouter(PositionProvider lp, PositionProvider lineP, AbstractLinearSequenceTypeEditor editor, AlignmentDrawingNode sequenceContainer, SequencePart sequencePart, ChildSizeTracker sizeTracker) {
        super(lp, lineP);
        this.editor = editor;
        this.sequenceContainer = sequenceContainer;
        this.sequencePart = sequencePart;
        indexer = new DefaultSingleIndexer(sequenceContainer.getIndexer(), sequencePart);
        childCount = indexer.getSequenceChildCount();
        this.sizeTracker = sizeTracker;
        children = new AlignmentRowNode[childCount];
        // A minimum distance of zero or more means no two fragments overlap, so all rows can share
        // one line.
        contiguous = 0 <= indexer.getMinimumChildDistance();

        this.compactnessSource = new Source<CompactnessMode>() {
            @Override
            public CompactnessMode get() {
                // The cast assumes the editor is a SequenceClusterEditor. It runs lazily on every
                // get(), so the current compactness is always read.
                return ((SequenceClusterEditor) editor).getAssemblyModel().getCompactness();
            }
        };
    }

    protected abstract AlignmentRowNode createFragment(PositionProvider letterProvider, PositionProvider linePositionProvider, AbstractLinearSequenceTypeEditor pluginEditor,
            AlignmentDrawingNode container, SequencePart sequencePart, ChildSizeTracker tracker, boolean contiguous, boolean hasFirstChild);

    public Sequence getSequence() {
        return indexer.getSequence();
    }

    @Override
    public SequencePart getSequencePart() {
        return sequencePart;
    }

    @Override
    public int indexAt(double x, double y) {
        // Only x decides the sequence position; y matters only for stacked rows.
        int pos = currentPositionProvider.getPosition(x, getScaleX());
        if (contiguous) {
            for (int i = 0; i < childCount - 1; i++) {
                // Because + binds tighter than >>>, this compares against (end of fragment i +
                // start of fragment i+1) >>> 1, the midpoint of the gap. The unsigned shift keeps
                // the halving right even when the sum of two non-negative positions passes
                // Integer.MAX_VALUE. Example: end 100 and next start 120 give 110, so position 109
                // picks fragment i.
                if (children[i] != null && pos < indexer.getSequenceEnd(i) + indexer.getSequenceStart(i + 1) >>> 1) {
                    return i;
                }
            }
        } else {
            for (int i = 0; i < childCount - 1; i++) {
                // Stacked rows: y must lie between the top of row i and the top of row i+1. A null
                // row on either side makes the test fail, so such a pair falls through to the
                // fallback below.
                if (children[i] != null && children[i].getMinY() + children[i].getOffsetY() <= y && children[i + 1] != null && y < children[i + 1].getMinY() + children[i + 1].getOffsetY()) {
                    return i;
                }
            }
        }
        // Fallback is the last displayed row, or 0 when no row exists at all.
        for (int i = children.length - 1; 0 <= i; i--) {
            if (children[i] != null) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Creates or recreates all the children of this Sequence and arranges them.
     */
    @Override
    public void doLayoutWithPresentScaling(boolean doSimplify) {
        // Order matters: clearing resets firstChild, which createFragments relies on to find the
        // first row, and bounds need the rows to be added first.
        clearChildren();
        createFragments();
        addChildren(doSimplify);
        updateLayoutBounds();
    }

    @Override
    public void sizeOfChildChanged(ChildDrawingNode node) {
        // Own bounds are recomputed before the owner is told, so the owner reads the new values.
        updateLayoutBounds();
        sizeTracker.sizeOfChildChanged(this);
    }

    /**
     * @return The coordinate for the start of the child with the given index
     */
    private double getStartCoordinate(int childIndex) {
        int sequenceStart = indexer.getSequenceStart(childIndex);
        return currentPositionProvider.getCoordinate(sequenceStart, RenderPosition.DIRECTION_FORWARD, getScaleX());
    }

    /**
     * draws contiguity lines between rows as appropriate for which children are
     * contiguous.
     */
    @Override
    protected DrawingResult internalDraw(Graphics2D graphics2D, boolean renderVerySmall, DrawingLayer layer, int visibleStart, int visibleEnd, double dx) {
        // Joining lines are drawn only between two or more rows that sit on one line.
        if (firstChild == null || childCount == 1 || !contiguous) {
            return DrawingResult.NORMAL;
        }
        Sequence seq = indexer.getSequence();
        for (int i = 0; i < childCount - 1; i++) {
            final int end = indexer.getSequenceEnd(i), start = indexer.getSequenceStart(i + 1);
            // Skip overlapping fragments, and gaps that lie wholly outside the visible range.
            if (start < end || visibleEnd <= end || start <= visibleStart) {
                continue;
            }
            LineColorInfoProvider lineColorProvider = editor.getSequenceInfoModel().getLineColorProvider();

            Color base = graphics2D.getColor();
            if (lineColorProvider != null) {
                Color lineColor = lineColorProvider.getLineColor(seq);
                if (lineColor != null) {
                    base = lineColor;
                }
            }
            // Lines are drawn with the base colour at 0.7 alpha.
            Color lineColor = ColorTools.getAlphaAdjusted(base, 0.7f);

            graphics2D.setColor(lineColor);
            // Width 1 with butt caps and miter joins.
            graphics2D.setStroke(new BasicStroke(1, 0, 0));
            // The gap clamped to the visible range.
            final int lower = Math.max(visibleStart, end), upper = Math.min(visibleEnd, start);
            if (start == end) {
                // Adjacent fragments: draw a vertical tick at the junction
                final double h = 7.0 < maxY ? 4.0 : 2.0;
                double x = currentPositionProvider.getCoordinate(Math.max(visibleStart, lower), scaleX) - dx;
                line.setLine(x, -h, x, +h);
                graphics2D.draw(line);
            } else {
                double x1 = currentPositionProvider.getCoordinate(Math.max(visibleStart, lower), scaleX) - dx;
                double x2 = currentPositionProvider.getCoordinate(Math.min(visibleEnd, upper), scaleX) - dx;
                if (x1 < x2 - 1) { // Only draw lines longer than one pixel
                    line.setLine(x1, 0, x2, 0);
                    graphics2D.draw(line);
                }
            }
        }
        return DrawingResult.NORMAL;
    }

    private void clearChildren() {
        synchronized (getChildren()) {
            for (ChildDrawingNode node : getChildren()) {
                node.cleanup();
            }
        }
        // firstChild must be null again, because createChild treats the first non-null child it
        // creates as the first row.
        Arrays.fill(children, null);
        nameLabel = null;
        wrapLayout = null;
        firstChild = null;
        removeAllChildren();
    }

    private void createFragments() {
        for (int i = 0; i < childCount; i++) {
            children[i] = createChild(i);
        }
        // firstChild is null when every fragment fell outside the displayed range.
        if (firstChild == null) {
            // No children are displayed for the present range for this sequences
            // nothing more to do
            return;
        }
        if (contiguous) {
            // Wrap markers are only shown for contiguous rows.
            wrapLayout = new WrapEdgeMarkerNode(letterPositionProvider, linePositionProvider, new DefaultSingleIndexer(sequenceContainer.getIndexer(), sequencePart.forSibling(Wrap.NO)), sequencePart.wrap(), compactnessSource);
        }
        if (!editor.getLayoutModel().isNamesHidden()) {
            final Sequence seq = indexer.getSequence();

            StringBuffer labelTipBuffer = new StringBuffer();
            labelTipBuffer.append("Name: ").append(seq.getName());

            labelTipBuffer.append(Platform.getLineSeparator());
            String niceTaxon = SequenceNameFormatterTools.getCommonSpeciesFormatter().getNameNoHtml(seq);
            String organism = SequenceNameFormatterTools.getSpeciesFormatter().getNameNoHtml(seq);

            // The organism line appears only if either formatter yields a label. The species comes
            // first, with the common name in parentheses.
            if (!SequenceNameFormatter.NO_LABEL.equals(niceTaxon) || !SequenceNameFormatter.NO_LABEL.equals(organism)) {
                labelTipBuffer.append("Organism: ");
                if (!SequenceNameFormatter.NO_LABEL.equals(organism)) {
                    labelTipBuffer.append(organism);
                    if (!SequenceNameFormatter.NO_LABEL.equals(niceTaxon)) {
                        labelTipBuffer.append(" (").append(niceTaxon).append(")");
                    }
                } else {
                    labelTipBuffer.append(niceTaxon);
                }
                labelTipBuffer.append(Platform.getLineSeparator());
            }

            if (seq.getDescription() != null && seq.getDescription().length() > 0) {
                // The description is wrapped at whole words to 80 characters per line.
                labelTipBuffer.append(StringTools.wrapWholeWord("Description: " + seq.getDescription(), 80, Platform.getLineSeparator()));
            }
            labelTipBuffer.append("Length: ").append(NumberFormat.getIntegerInstance().format(seq.getLength()));

            StringTools.truncate(labelTipBuffer, Platform.getLineSeparator(), 80);

            nameLabel = new NameLabelNode(editor, editor.getNameListener(), editor.getLayoutModel().getSelectedFormatter().getName(seq), seq, labelTipBuffer.toString());
        }
    }

    private AlignmentRowNode createChild(int childIndex) {
        final int start = indexer.getSequenceStart(childIndex);
        final int end = indexer.getSequenceEnd(childIndex);
        // A fragment gets a row only if it ends after 0 and starts before the indexer length.
        // Otherwise its slot stays null, so children may have gaps.
        if (end > 0 && indexer.getLength() > start) {
            // hasFirstChild is false only for the first row created.
            AlignmentRowNode child = createFragment(createLetterPositionProvider(start, end), createLinePositionProvider(start, end), editor, sequenceContainer, sequencePart.forChild(childIndex), this, contiguous, firstChild != null);
            // Remember the first displayed row
            if (firstChild == null) {
                firstChild = child;
            }
            // Child nodes are built here but attached later, in addChildren.
            child.createChildNodes();
            return child;
        }
        return null;
    }

    private PositionProvider createLetterPositionProvider(int start, int end) {
        // Covers start forward to end backward, with the parent's spacing mode and width per
        // position.
        return new DefaultPositionProvider(new RenderPosition(start, RenderPosition.DIRECTION_FORWARD), new RenderPosition(end, RenderPosition.DIRECTION_BACKWARD), letterPositionProvider.getSpacingMode(), letterPositionProvider.getPositionWidth(1));
    }

    private PositionProvider createLinePositionProvider(int start, int end) {
        return new DefaultPositionProvider(new RenderPosition(start, RenderPosition.DIRECTION_FORWARD), new RenderPosition(end, RenderPosition.DIRECTION_BACKWARD), linePositionProvider.getSpacingMode(), linePositionProvider.getPositionWidth(1));
    }

    private void addChildren(boolean doSimplify) {
        if (firstChild == null) {
            // No children are displayed for the present range for this sequences
            // nothing more to do
            return;
        }
        for (final AlignmentRowNode child : children) {
            if (child != null) {
                addChild(child);
                child.addChildNodes(doSimplify);
            }
        }
        if (!editor.getLayoutModel().isNamesHidden()) {
            // Info labels are taken from the first row only.
            for (AlignmentRowNode.InfoEntry infoLabel : firstChild.getInfoEntries()) {
                addChild(infoLabel.createLabel(editor));
            }
        }
        if (wrapLayout != null) {
            addChild(wrapLayout);
        }
        // The name label is shown only in compactness modes that show symbols.
        if (compactnessSource.get().showSymbols() && nameLabel != null) {
            addChild(nameLabel);
        }
    }

    private void updateLayoutBounds() {
        // Bounds start at 0 rather than NaN, so an empty layout reports zero size and the bounds
        // always include the origin.
        minY = 0;
        maxY = 0;
        minX = 0;
        if (firstChild == null) {
            // No children are displayed for the present range for this sequences
            // nothing more to do
            return;
        }
        if (contiguous) {
            for (int i = 0; i < childCount; i++) {
                if (children[i] != null) {
                    final double x = getStartCoordinate(i);
                    // Contiguous rows all share y offset 0 and sit at their start coordinate.
                    children[i].setOffset(x, 0);
                    children[i].updateBounds();
                    minY = Math.min(minY, children[i].getMinY());
                    maxY = Math.max(maxY, children[i].getMaxY());
                    minX = Math.min(minX, x + children[i].getMinX());
                }
            }
        } else {
            for (int i = 0; i < childCount; i++) {
                if (children[i] != null) {
                    final double x = getStartCoordinate(i);
                    // Bounds must be updated before the offset, because the offset uses the row's
                    // minY.
                    children[i].updateBounds();
                    // Each row is stacked so that its top touches the previous bottom. Example:
                    // previous maxY 20 and row minY -5 give offsetY 25.
                    children[i].setOffset(x, i == 0 ? 0 : maxY - children[i].getMinY());
                    maxY = children[i].getOffsetY() + children[i].getMaxY();
                    minX = Math.min(minX, x + children[i].getMinX());
                }
            }
            // Later rows lie below the first one, so only the first row can raise minY.
            minY = Math.min(minY, firstChild.getMinY());
        }

        if (nameLabel != null) {
            // The name label replaces minX rather than taking a minimum; the info labels below may
            // still push it further left.
            minX = nameLabel.getTextOffsetX() + nameLabel.getOffsetX();
        }

        // Center the info labels vertically on their rows
        if (!editor.getLayoutModel().isNamesHidden()) {
            for (AlignmentRowNode.InfoEntry infoLabel : firstChild.getInfoEntries()) {
                NameLabelNode labelNode = infoLabel.labelNode;
                if (labelNode != null) {
                    // The label is centred on the row's vertical midpoint. Example: offsetY 30,
                    // minY -4 and maxY 10 give 33.
                    labelNode.setOffset(0, infoLabel.node.getOffsetY() + (infoLabel.node.getMaxY() + infoLabel.node.getMinY()) / 2);
                    final double textOffsetX = labelNode.getTextOffsetX();
                    if (textOffsetX < minX) {
                        minX = textOffsetX;
                    }
                }
            }
        }

        setMinY(minY);
        setMaxY(maxY);
        setMinX(minX);
    }

    @Override
    public double getResolution() {
        return 0;
    }

    /**
     * Cleans up all child nodes.
     */
    @Override
    public void cleanup() {
        // The child list is locked while each node is cleaned up, as in clearChildren.
        synchronized (getChildren()) {
            for (final ChildDrawingNode node : getChildren()) {
                node.cleanup();
            }
        }
    }
}
