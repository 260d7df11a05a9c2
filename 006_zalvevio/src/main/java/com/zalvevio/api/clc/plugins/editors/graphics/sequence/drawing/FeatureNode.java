/*
 * Draws the features of one sequence as a track in a sequence view, turns mouse activity over that
 * track into feature-listener calls, and can lay out stacked feature labels through a child
 * LabelNode. doLayoutWithPresentScaling and internalDraw both refill the shared featureList
 * through reloadFeatureList. internalDraw then hands each entry to the FeatureShapeTool, which
 * positions shapes through the shared FeatureBoxTool, and draws highlighted features last. Mouse
 * handlers hit-test against the same featureList and the highlighted entries remembered from the
 * last draw. getMinY and getMaxY report a vertical extent that only grows, and in stacked-label
 * mode they depend on the label node built during layout.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.drawing;

import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.editors.graphics.sequence.SequentialChildNode;
import com.zalvevio.api.clc.graphics.TextDrawingContext;
import com.zalvevio.api.clc.graphics.framework.ChildSizeTracker;
import com.zalvevio.api.clc.graphics.framework.ClcMouseEvent;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.graphics.framework.ScalingSensitiveLayouter;
import com.zalvevio.api.clc.graphics.util.HorizontalAlignment;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.FeatureListener;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.FeatureMotionListener;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.FeatureOnSequence;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.features.FeatureInfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.layout.LabelInfo;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.layout.LabelLayouter;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.layout.LayeredLabelLayouter;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureNameMode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeaturePositionMode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureShowModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureStrandMode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureInfo;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureRenderSettings;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.SelectionLines;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequenceProvider;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.RenderPosition;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.SequenceSelection;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.MouseInputAdapter;

/**
 * Track node that is both a scaling-aware layouter and the source of label data for its own
 * LabelNode, receiving label mouse events back through the LabelInfoSource callbacks.
 */
public final class FeatureNode extends SequentialChildNode implements
        ScalingSensitiveLayouter, LabelInfoSource {

    private final TextDrawingContext drawingContext;
    private final SequenceProvider sequenceProvider;
    private final FeatureShowModel featureShowModel;
    private final FeatureInfoProvider featureProvider;
    private final FeatureStrandMode showMode;
    private final FeatureBoxTool fbt;
    private final FeatureShapeTool fst;
    private final FeatureRenderSettings frs;
    /**
     * Exists only when frs.isSelection is set; otherwise null. drawFeature fills it during each
     * draw, and the overlay node reads it, so it is a copy-on-write list that can be read while it
     * is being refilled.
     */
    private final List<Double> selectionLines;
    /**
     * Position range of the last full load. reloadFeatureList sets these to MAX_VALUE and
     * MIN_VALUE when it skips loading, so the next internalDraw sees any range as outside the
     * cache and reloads.
     */
    private int cachedStart, cachedEnd;
    /**
     * NaN never equals any value, so the scaleX comparison in internalDraw counts as changed until
     * a real load stores a scale.
     */
    private double cachedScaleX = Double.NaN;
    private final List<FeatureInfo> featureList = new ArrayList<FeatureInfo>();
    /**
     * Highest rank seen in any load. Loads never reset it, so it can only rise, and getLim uses it
     * to size the track.
     */
    private int maxRank;
    /**
     * Largest extent getLim has ever computed; the reported height never shrinks, even when fewer
     * ranks are loaded later.
     */
    private double maxLim;
    /**
     * True only for the constructor without a ChildSizeTracker, which makes every draw reload the
     * feature list.
     */
    private final boolean alwaysUpdate;
    /**
     * Up to two entries whose feature equals the highlighted object. They are set during
     * internalDraw, drawn last, and hit-tested first in getFeature.
     */
    private FeatureInfo highlightedFeatureInfo = null;
    private FeatureInfo highlightedFeatureInfoMate = null;
    private final FeatureListener featureListener;
    /**
     * Font used for the last label layout; internalDraw compares it by identity to detect a font
     * change.
     */
    private Font cachedFont;
    private LabelLayouter labelLayouter;
    private LabelNode labelNode;
    private final ChildSizeTracker childSizeTracker;
    /**
     * Feature whose label is under the pointer; while it is set, getFeature returns it without
     * hit-testing shapes.
     */
    private FeatureInfo featureInfoFromLabel;

    /**
     * Used with a size tracker: internalDraw reloads only when the range, scale or label font
     * changes, and it reports any growth in height to the tracker.
     */
    public FeatureNode(
            TextDrawingContext drawingContext,
            FeatureShowModel featureShowModel,
            PositionProvider letterPositionProvider,
            PositionProvider linePositionProvider,
            FeatureInfoProvider featureProvider,
            FeatureStrandMode showMode,
            SequenceProvider sequenceProvider,
            FeatureRenderSettings frs,
            FeatureListener featureListener,
            ChildSizeTracker childSizeTracker) {
        this(drawingContext, featureShowModel, letterPositionProvider, linePositionProvider,
                featureProvider, showMode, sequenceProvider, frs, featureListener, childSizeTracker, false);
    }

    /**
     * Used without a size tracker: alwaysUpdate is true, so every draw reloads the features, and
     * label layout is always exact.
     */
    public FeatureNode(
            TextDrawingContext drawingContext,
            FeatureShowModel featureShowModel,
            PositionProvider letterPositionProvider,
            PositionProvider linePositionProvider,
            FeatureInfoProvider featureProvider,
            FeatureStrandMode showMode,
            SequenceProvider sequenceProvider,
            FeatureRenderSettings frs,
            FeatureListener featureListener) {
        this(drawingContext, featureShowModel, letterPositionProvider, linePositionProvider,
                featureProvider, showMode, sequenceProvider, frs, featureListener, null, true);
    }

    private FeatureNode(
            TextDrawingContext drawingContext,
            FeatureShowModel featureShowModel,
            PositionProvider letterPositionProvider,
            PositionProvider linePositionProvider,
            FeatureInfoProvider featureProvider,
            FeatureStrandMode showMode,
            SequenceProvider sequenceProvider,
            FeatureRenderSettings frs,
            FeatureListener featureListener,
            ChildSizeTracker childSizeTracker,
            boolean alwaysUpdate) {
        super(letterPositionProvider, linePositionProvider, -7.5, 7.5);
        this.drawingContext = drawingContext;
        this.featureShowModel = featureShowModel;
        this.featureProvider = featureProvider;
        this.showMode = showMode;
        this.frs = frs;
        this.sequenceProvider = sequenceProvider;
        this.featureListener = featureListener;
        this.childSizeTracker = childSizeTracker;
        this.alwaysUpdate = alwaysUpdate;
        if (frs.isSelection) {
            selectionLines = new CopyOnWriteArrayList<Double>();
        } else selectionLines = null;
        // Strand direction is fixed for the node's lifetime, so it is computed once and given to
        // both tools.
        boolean drawMinus = drawMinus();

        this.fbt = new FeatureBoxTool();
        this.fbt.setRenderSettings(frs);
        this.fbt.setDrawMinus(drawMinus);
        this.fbt.setPositionProvider(currentPositionProvider);
        // The shape tool positions through this box tool, so later offset and scale changes on fbt
        // also apply to fst.
        this.fst = new FeatureShapeTool(drawingContext, fbt);
        this.fst.setRenderSettings(frs);
        this.fst.setDrawMinus(drawMinus);

        // Listeners:
        if (featureListener != null) {
            // Motion events are registered only when the listener can receive them.
            if (featureListener instanceof FeatureMotionListener) {
                this.addMouseInputListener(new MouseInputAdapter() {
                    FeatureInfo featureInfo = null;

                    @Override
                    public void mouseMoved(MouseEvent event) {
                        // Remembers the feature under the pointer, so a drag reports the feature
                        // that was under the pointer before the button went down, because
                        // mouseMoved does not fire during a drag.
                        featureInfo = getFeature(event);
                        ((FeatureMotionListener) featureListener).mouseMoved(sequenceProvider.getSequence(), featureInfo, event);
                    }

                    @Override
                    public void mouseDragged(MouseEvent event) {
                        ((FeatureMotionListener) featureListener).mouseDragged(sequenceProvider.getSequence(), featureInfo, event);
                    }

                    @Override
                    public void mouseExited(MouseEvent event) {
                        // Leaving the node reports null, which tells the listener nothing is
                        // hovered.
                        featureInfo = null;
                        ((FeatureMotionListener) featureListener).mouseMoved(sequenceProvider.getSequence(), featureInfo, event);
                    }
                });
            }
            this.addMouseListener(new MouseInputAdapter() {
                @Override
                public void mouseClicked(MouseEvent event) {
                    FeatureInfo featureInfo = getFeature(event);
                    // Clicks on empty space are not forwarded.
                    if (featureInfo != null)
                        featureListener.mouseClicked(sequenceProvider.getSequence(), featureInfo, event);
                }

                @Override
                public void mousePressed(MouseEvent event) {
                    // Swing can report the popup trigger on press or on release depending on the
                    // platform, so both events are checked.
                    if (event.isPopupTrigger()) {
                        popup(event);
                    }
                }

                @Override
                public void mouseReleased(MouseEvent event) {
                    if (event.isPopupTrigger()) {
                        popup(event);
                    }
                }

                private void popup(MouseEvent event) {
                    FeatureInfo featureInfo = getFeature(event);
                    if (featureInfo != null) {
                        featureListener.popup(sequenceProvider.getSequence(), featureInfo, event);
                        // Consumed only when a feature was hit, so a popup on empty track space
                        // still reaches other listeners.
                        event.consume();
                    }
                }
            });
        }

    }

    @Override
    public void doLayoutWithPresentScaling(boolean ensureExactSize) {
        // Loads features for the whole range the provider spans. With ensureExactSize set, the
        // 100-feature limit in reloadFeatureList is bypassed.
        int start = currentPositionProvider.getStartPosition().position;
        int end = currentPositionProvider.getEndPosition().position;
        reloadFeatureList(start, end, ensureExactSize);
        // Stacked labels get their own layouter and child node, rebuilt on every layout. Selection
        // tracks never show labels.
        if (!frs.isSelection && frs.nameMode == FeatureNameMode.STACKED) {
            double labelOffset;
            if (frs.position == FeaturePositionMode.ON_SEQUENCE) {
                labelOffset = 35.0;
            } else if (frs.position == FeaturePositionMode.NEXT_TO_SEQUENCE) {
                labelOffset = 20.0;
            } else {
                labelOffset = 20.0;
            }
            // The signs follow the strand. Minus-strand tracks grow downward (positive y), so
            // labels go below; otherwise they go above. For example, a plus-strand track with
            // features on the sequence passes 10, -15 and -35.
            labelLayouter = new LayeredLabelLayouter(10.0,
                    drawMinus() ? 15.0 : -15.0,
                    drawMinus() ? labelOffset : -labelOffset,
                    currentPositionProvider.getStartCoordinate(scaleX),
                    currentPositionProvider.getEndCoordinate(scaleX));
            labelNode = new LabelNode(drawingContext, labelLayouter, letterPositionProvider, linePositionProvider);
            labelNode.addLabelInfoSource(this);
            this.addChild(labelNode);
            // Records the font this layout used, so internalDraw can relayout the labels when the
            // text model supplies a different font object.
            frs.font = this.cachedFont = drawingContext.getTextLayoutModel().getFont();
            // Labels must be submitted before the label node lays them out.
            submitLabelInfo();
            labelNode.doLayoutWithPresentScaling(ensureExactSize);
        }
    }

    /**
     * When forceLoadAll is false and more than 100 features of the shown types lie in the range,
     * nothing is loaded. The cache is then marked empty, so the next draw reloads with forcing.
     */
    private void reloadFeatureList(int start, int end, boolean forceLoadAll) {
        featureList.clear();
        List<FeatureInfo> allFeatures;
        if (!forceLoadAll && sequenceProvider.getSequence().getFeatureCount(featureShowModel.getTypes(), start, end) > 100) {
            allFeatures = new ArrayList<FeatureInfo>();
            cachedStart = Integer.MAX_VALUE;
            cachedEnd = Integer.MIN_VALUE;
            cachedScaleX = Double.NaN;
        } else {
            allFeatures = featureProvider.getFeatures(featureShowModel, showMode, start, end, scaleX);
            cachedStart = start;
            cachedEnd = end;
            cachedScaleX = this.getScaleX();
        }
        for (FeatureInfo featureInfo : allFeatures) {
            // Keeps only features that overlap start..end, inclusive at both ends. For example, a
            // feature spanning 10..20 is kept for range 15..30 because 20 >= 15 and 10 <= 30.
            if (featureInfo.region.getLastPos().getMax() >= start && featureInfo.region.getFirstPos().getMin() <= end) {
                maxRank = Math.max(maxRank, featureInfo.rank);
                featureList.add(featureInfo);
            }
        }
    }

    /**
     * Checks the shapes in drawing order reversed: first the highlighted entries, which are
     * painted last, then the list from its end. Where shapes overlap, the one drawn on top wins.
     */
    private FeatureInfo getFeature(MouseEvent event) {
        if (featureInfoFromLabel != null) return featureInfoFromLabel;

        double x = ((ClcMouseEvent) event).getDoubleX();
        double y = ((ClcMouseEvent) event).getDoubleY();
        // Points left or right of the node's coordinate span never hit a feature.
        if (x < currentPositionProvider.getStartCoordinate(this.getScaleX()) ||
                x > currentPositionProvider.getEndCoordinate(this.getScaleX())) return null;
        if (highlightedFeatureInfo != null && isInside(x, y, highlightedFeatureInfo)) {
            return highlightedFeatureInfo;
        } else if (highlightedFeatureInfoMate != null && isInside(x, y, highlightedFeatureInfoMate)) {
            return highlightedFeatureInfoMate;
        }
        for (int i = featureList.size() - 1; i >= 0; i--) {
            FeatureInfo fi = featureList.get(i);
            if (isInside(x, y, fi)) return fi;
        }
        return null;
    }

    private boolean isInside(double x, double y, FeatureInfo fi) {
        // Moves the box tool's offset to the pointer x, so the test runs at origin 0 with the clip
        // bounds shifted by -x. internalDraw sets the offset again before it draws, so this change
        // does not affect drawing.
        fbt.setOffset(x);
        if (fst.isInside(fi, 0, 0, y, (float) (currentPositionProvider.getStartCoordinate(this.getScaleX()) - x),
                (float) (currentPositionProvider.getEndCoordinate(this.getScaleX()) - x))) return true;
        return false;
    }

    @Override
    protected DrawingResult internalDraw(Graphics2D g2d, boolean drawOutline, DrawingLayer drawingLayer, int start, int end, double offset) {
        // Draws only on the topmost layer and only for a non-empty range.
        if (DrawingLayer.isTopMost(drawingLayer) && end > start) {
            // The PDF branch changes frs, so these values are saved here and restored in the
            // finally block.
            boolean oldGradient = frs.gradient; // Save and restore as this class is not allowed to change it
            boolean oldSubPixelRendering = frs.allowSubPixelRendering;
            if (drawingContext.isPdf()) {
                // Selection tracks draw nothing in PDF output.
                if (frs.isSelection) return DrawingResult.NORMAL; // TODO: Make the indicator work in PDF too
                frs.gradient = false;
                frs.allowSubPixelRendering = false;
            }
            try {
                // Widens the range by 20 drawing units on each side, converted to positions, so
                // shapes that reach into the visible area are drawn. For example, at scaleX 4 it
                // adds 5 positions on each side, then clamps the range to the provider's bounds.
                start = (int) (start - 20.0 / this.getScaleX());
                if (start < currentPositionProvider.getStartPosition().position) start = currentPositionProvider.getStartPosition().position;
                end = (int) (end + 20.0 / this.getScaleX());
                if (end > currentPositionProvider.getEndPosition().position) end = currentPositionProvider.getEndPosition().position;
                fbt.setPositionProvider(currentPositionProvider);
                fbt.setScaleX(this.getScaleX());
                fbt.setOffset(offset);
                fst.setSimple(drawOutline);
                // Features drawn over the letters themselves are pale, so the sequence text stays
                // readable.
                fst.setPale(currentPositionProvider == letterPositionProvider
                        && !frs.isSelection && frs.position == FeaturePositionMode.ON_SEQUENCE);
                // Narrows the graphics clip to the node's span. The x range it returns is passed
                // on to the selection overlay.
                double[] horzClip = clip(g2d, offset);

                frs.font = drawingContext.getTextLayoutModel().getFont();
                g2d.setFont(frs.font);
                Object highlightObject = drawingContext.getHighlightedObject();
                boolean highlightForSure = false;
                // A selection track is drawn highlighted when the highlighted object is a
                // selection on this exact sequence instance.
                if (frs.isSelection && highlightObject instanceof SequenceSelection) {
                    if (((SequenceSelection) highlightObject).getSequence() == sequenceProvider.getSequence()) {
                        highlightForSure = true;
                    }
                }
                // Reloads when the widened range leaves the cached one, when the scale changed, or
                // when the label font object changed. The reload is forced, so the 100-feature
                // limit does not apply here.
                if (alwaysUpdate || start < cachedStart || cachedEnd < end || scaleX != cachedScaleX ||
                        (labelLayouter != null && frs.font != cachedFont)) {
                    // The 0.01 margins keep rounding noise from counting as growth in the
                    // comparison below.
                    double oldMinY = getMinY() - 0.01;
                    double oldMaxY = getMaxY() + 0.01;
                    reloadFeatureList(start, end, true);
                    if (labelLayouter != null) {
                        labelLayouter.clear();
                        cachedFont = frs.font;
                        submitLabelInfo();
                        // Label layout is exact only for nodes without a size tracker.
                        labelNode.doLayoutWithPresentScaling(childSizeTracker == null);
                    }
                    // Only growth on the side the track extends toward matters: downward for minus
                    // strands, upward otherwise. When the track grows, the tracker is told and the
                    // draw ends early with REVALIDATED, so the parent can lay out again.
                    if (childSizeTracker != null && ((drawMinus() && (oldMaxY < getMaxY())) ||
                            (!drawMinus() && (getMinY() < oldMinY)))) {
                        childSizeTracker.sizeOfChildChanged(this);
                        return DrawingResult.REVALIDATED;
                    }
                }

                // drawFeature refills this list from scratch on each draw.
                if (frs.isSelection) selectionLines.clear();


                Feature highlightedFeature;
                if (drawingContext.getHighlightedObject() instanceof FeatureOnSequence)
                    highlightedFeature = ((FeatureOnSequence) drawingContext.getHighlightedObject()).feature;
                else highlightedFeature = null;
                // Highlighted entries are cleared and found again on each draw. They are skipped
                // in the loop and painted afterwards, so they end up on top. If more than two
                // entries share the feature, the last one overwrites the mate.
                highlightedFeatureInfo = null;
                highlightedFeatureInfoMate = null;
                float startX = (float) (currentPositionProvider.getStartCoordinate(this.getScaleX()) - offset);
                float endX = (float) (currentPositionProvider.getEndCoordinate(this.getScaleX()) - offset);
                int n = featureList.size();
                for (int i = 0; i < n; i++) {
                    FeatureInfo fi = featureList.get(i);
                    fi.prepareForRendering(drawingContext);
                    if (fi.feature == highlightedFeature) {
                        if (highlightedFeatureInfo == null) highlightedFeatureInfo = fi;
                        else highlightedFeatureInfoMate = fi;
                    } else if (isWithinBounds(start, end, fi)) {
                        fst.drawFeature(g2d, offset, fi, startX, endX, highlightForSure, selectionLines);
                    }
                }
                if (highlightedFeatureInfo != null && isWithinBounds(start, end, highlightedFeatureInfo))
                    fst.drawFeature(g2d, offset, highlightedFeatureInfo, startX, endX, true, selectionLines);
                if (highlightedFeatureInfoMate != null && isWithinBounds(start, end, highlightedFeatureInfoMate))
                    fst.drawFeature(g2d, offset, highlightedFeatureInfoMate, startX, endX, true, selectionLines);
                // Passes the current transform and clip x range, so the overlay can place the
                // selection lines in its own coordinates.
                if (frs.selectionLinesOverlayNode != null)
                    frs.selectionLinesOverlayNode.submitSelectionLines(this, g2d.getTransform(), horzClip[0], horzClip[1], selectionLines, highlightForSure);
            } finally {
                frs.gradient = oldGradient;
                frs.allowSubPixelRendering = oldSubPixelRendering;
            }
            return DrawingResult.NORMAL;
        }
        return DrawingResult.NORMAL;
    }

    private boolean isWithinBounds(int start, int end, FeatureInfo fi) {
        // Inclusive overlap test, the same test reloadFeatureList uses for filtering.
        return (fi.region.getFirstPos().getMin() <= end && start <= fi.region.getLastPos().getMax());
    }

    @Override
    public void cleanup() {
        super.cleanup();
        // Unregisters from the shared overlay so it stops using this node's selection lines.
        if (frs.selectionLinesOverlayNode != null)
            frs.selectionLinesOverlayNode.sourceCleanedUp(this);
    }

    private double[] clip(Graphics2D g2d, double offset) {
        double[] result = new double[2];
        Rectangle2D clipBounds = g2d.getClipBounds();
        result[0] = Math.max(clipBounds.getMinX(), getClipLeft(offset));
        result[1] = Math.min(clipBounds.getMaxX(), getClipRight(offset));
        // Only the horizontal span is restricted. The vertical band from -20000 to 20000 leaves
        // every row visible.
        g2d.clip(new Rectangle2D.Double(result[0], -20000.0, result[1] - result[0], 40000.0));
        return result;
    }

    private double getClipLeft(double offset) {
        // Leaves a one-unit margin to the left of the node's origin in the current translation.
        return -offset - 1.0;
    }

    private double getClipRight(double offset) {
        // Extends two units past the last coordinate, so shape edges at the end are not cut off.
        return currentPositionProvider.getEndCoordinate(getScaleX()) + 2.0;
    }

    private boolean drawMinus() {
        // Both negative modes draw features below the sequence line, which changes the sign of
        // label offsets and which vertical bound grows.
        return showMode == FeatureStrandMode.NEGATIVE ||
                showMode == FeatureStrandMode.NEGATIVE_AND_UNDEFINED;
    }

    /**
     * Builds the extent from the shape half-width, the arrow distance, a per-rank spread and room
     * for labels. For example, halfWidth 5 without arrow ends, maxRank 2 with spread offset 10,
     * and OVER names give 2.5 + 5 + 20 + 10 = 37.5. In STACKED mode the label node's bounds are
     * used instead, which requires the node that doLayoutWithPresentScaling creates.
     */
    private double getLim() {
        double lim = 2.5 + frs.halfWidth;
        if (frs.frontEndType == FeatureRenderSettings.ARROW_END) lim += frs.arrowDist;
        if (maxRank >= 0) {
            lim += frs.spread.getOffset() * maxRank;
            if (frs.nameMode == FeatureNameMode.OVER) {
                lim += 10.0;
            } else if (frs.nameMode == FeatureNameMode.FLAG) {
                lim += 22.5;
            } else if (frs.nameMode == FeatureNameMode.STACKED) {
                lim = Math.max(lim, Math.abs(labelNode.getMinY()));
                lim = Math.max(lim, Math.abs(labelNode.getMaxY()));
            }
        }
        // The extent only ever grows
        maxLim = Math.max(maxLim, lim);
        return maxLim;
    }


    @Override
    public double getMaxY() {
        // A plus-strand track extends upward, so its bottom comes from the superclass and the line
        // bottom. A minus-strand track uses getLim. Infinite selection lines make the bound
        // infinite.
        if (!drawMinus()) return Math.max(super.getMaxY(), frs.selectionLines == SelectionLines.INFINITE ? Double.POSITIVE_INFINITY : frs.lineBottom);
        else return Math.max(getLim(), frs.selectionLines == SelectionLines.INFINITE ? Double.POSITIVE_INFINITY : frs.lineBottom);
    }

    @Override
    public double getMinY() {
        // Mirror of getMaxY: the strand the track grows toward takes -getLim, and the other side
        // takes the superclass bound and the line top.
        if (drawMinus()) return Math.min(super.getMinY(), frs.selectionLines == SelectionLines.INFINITE ? Double.NEGATIVE_INFINITY : frs.lineTop);
        else return Math.min(-getLim(), frs.selectionLines == SelectionLines.INFINITE ? Double.NEGATIVE_INFINITY : frs.lineTop);
    }

    @Override
    public void mouseClickedOnLabel(LabelInfo info, MouseEvent e) {
        if (info.getInfo() instanceof FeatureInfo) {
            // Clicks on a label are forwarded as clicks on its feature.
            featureListener.mouseClicked(sequenceProvider.getSequence(), (FeatureInfo) info.getInfo(), e);
        }
    }

    @Override
    public void mouseExitedLabel(LabelInfo info, MouseEvent e) {
        if (featureListener instanceof FeatureMotionListener) {
            ((FeatureMotionListener) featureListener).mouseMoved(sequenceProvider.getSequence(), null, e);
            // Cleared only for motion listeners, matching mouseEnteredLabel, which sets it only
            // for them.
            featureInfoFromLabel = null;
        }
    }

    @Override
    public void mouseEnteredLabel(LabelInfo info, MouseEvent e) {
        if (info.getInfo() instanceof FeatureInfo && featureListener instanceof FeatureMotionListener) {
            // While the pointer is on this label, getFeature returns this feature for every shape
            // hit test.
            featureInfoFromLabel = (FeatureInfo) info.getInfo();
            ((FeatureMotionListener) featureListener).mouseMoved(sequenceProvider.getSequence(), (FeatureInfo) info.getInfo(), e);
        }
    }

    @Override
    public void popupInvokedOnLabel(LabelInfo info, MouseEvent e) {
        if (info.getInfo() instanceof FeatureInfo) {
            featureListener.popup(sequenceProvider.getSequence(), (FeatureInfo) info.getInfo(), e);
        }
    }

    private void submitLabelInfo() {
        // Must run after featureList is loaded and labelLayouter exists; each visible feature
        // gives one label.
        double startX = currentPositionProvider.getStartCoordinate(scaleX);
        double endX = currentPositionProvider.getEndCoordinate(scaleX);
        for (FeatureInfo featureInfo : featureList) {
            // Names are cut to 35 characters before layout.
            String name = StringTools.truncate(featureInfo.feature.getName(), 35);
            double y = FeatureShapeTool.getOffsetY(frs, featureInfo, drawMinus());
            // Moves the label anchor past the shape's edge, on the side away from the sequence
            // line.
            if (drawMinus()) {
                y += frs.halfWidth;
            } else {
                y -= frs.halfWidth;
            }
            // Zero-length features keep their exact coordinate; others are nudged half a unit
            // inward from their edge.
            double xAdjust = featureInfo.region.getSize() == 0 ? 0 : 0.5;
            HorizontalAlignment justification;
            double x;
            // Minus-strand labels are right-aligned at the feature's end, and others left-aligned
            // at its start, both clamped to the visible span. For example, a plus feature starting
            // at coordinate 80 with startX 100 is placed at 100, and one starting at 120 is placed
            // at 120.5.
            if (featureInfo.region.getStrand() == Region.STRAND_MINUS) {
                justification = HorizontalAlignment.RIGHT;
                x = Math.min(endX, currentPositionProvider.getCoordinate(featureInfo.region.getLastPos().getMax(), RenderPosition.DIRECTION_BACKWARD, scaleX) - xAdjust);
            } else {
                justification = HorizontalAlignment.LEFT;
                x = Math.max(startX, currentPositionProvider.getCoordinate(featureInfo.region.getFirstPos().getMin(), RenderPosition.DIRECTION_FORWARD, scaleX) + xAdjust);
            }
            // The FeatureOnSequence lets the label act as a highlightable object, and the
            // FeatureInfo comes back through the label callbacks.
            labelLayouter.add(new LabelInfo(new FeatureOnSequence(sequenceProvider.getSequence(), featureInfo.feature), featureInfo,
                    name, justification, null, null, frs.font, x, y));
        }
    }
}
