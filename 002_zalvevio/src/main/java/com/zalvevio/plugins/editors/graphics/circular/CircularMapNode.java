/*
 * Builds and holds the tree of child nodes that make up a circular sequence map. The constructor
 * adds the outline first. Next come the optional feature node and the shown motif or
 * restriction-site graphs. Nodes that can carry labels go through FeatureLabelBuilder, which adds
 * one shared label renderer and then those nodes. After them come the selection overlay, tick
 * marks when enabled, and the centre label. The node draws nothing itself, and computeBounds joins
 * the circle's extents, the label bounds and a margin.
 */
package com.zalvevio.plugins.editors.graphics.circular;

import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.editors.graphics.sequence.sidepanel.NameMode;
import com.zalvevio.api.clc.graphics.components.SelectionTools;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.MotifInfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.RestrictionSiteInfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureStrandMode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SequenceInfoModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureRenderSettings;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequenceIndexer;
import com.zalvevio.plugins.editors.graphics.sequence.FastFeatureProvider;
import com.zalvevio.plugins.editors.graphics.sequence.SequenceSelectionFeatureSource;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

class CircularMapNode extends ChildDrawingNode {

    private final SequenceTypeEditor editor;
    /**
     * Collects label-capable nodes while the constructor runs; attachTo must run before
     * computeBounds whenever any labels were registered.
     */
    private final FeatureLabelBuilder labelBuilder;

    CircularMapNode(SequenceTypeEditor editor, Sequence sequence, PositionProvider posProvider,
                    FeatureRenderSettings featureSettings) {
        this.editor = editor;
        labelBuilder = new FeatureLabelBuilder(editor);

        addChild(new CircleOutlineNode());
        SequenceInfoModel sim = editor.getSequenceInfoModel();
        InfoProvider[] dataProviders = sim.getDataProviders();

        if (editor.getFeatureLayoutModel().showFeatures()) {
            FastFeatureProvider annotationProvider;
            annotationProvider = new FastFeatureProvider(
                    editor.getFeatureShowModel(),
                    new SequenceIndexer(sequence));
            FeatureNode featureNode = new FeatureNode(
                    editor,
                    sequence,
                    posProvider,
                    annotationProvider,
                    FeatureStrandMode.ALL,
                    featureSettings,
                    editor.getFeatureListener(0));
            // The feature node is never added with addChild here; the builder adds it as a child
            // in attachTo even when its name mode is NONE.
            labelBuilder.addItem(featureNode, editor.getFeatureLayoutModel().getFeatureNameMode().asNameMode());
        }

        // Index i selects both the provider and its showGraph flag. Providers that are neither
        // motif nor restriction-site providers are skipped.
        for (int i = 0; i < dataProviders.length; i++) {
            if (!sim.showGraph(i)) {
                continue;
            }
            InfoProvider dp = dataProviders[i];
            final ChildDrawingNode circularNode;
            final NameMode nameMode;
            if (dp instanceof MotifInfoProvider) {
                final MotifInfoProvider mdp = (MotifInfoProvider) dp;
                circularNode = mdp.getCircularNode(posProvider, editor, sequence);
                nameMode = mdp.getNameMode();
            } else if (dp instanceof RestrictionSiteInfoProvider) {
                final RestrictionSiteInfoProvider rdp = (RestrictionSiteInfoProvider) dp;
                circularNode = rdp.getCircularNode(posProvider, editor, sequence);
                nameMode = rdp.getNameMode();
            } else {
                continue;
            }
            // Nodes without label support are added at once, so in the child list they come before
            // the label renderer and the label-capable nodes.
            if (circularNode instanceof LabelMouseListener) {
                labelBuilder.addItem((LabelMouseListener) circularNode, nameMode);
            } else {
                addChild(circularNode);
            }
        }
        labelBuilder.attachTo(this);

        // The selection overlay uses its own settings rather than featureSettings: translucent,
        // unconnected, blunt-ended, and half a base band wide.
        FeatureRenderSettings fs = new FeatureRenderSettings();
        fs.transparency = SelectionTools.SELECTION_TRANSPARENCY;
        fs.connect = false;
        fs.halfWidth = (float) (CircularMetrics.featureBandBase / 2.0);
        fs.frontEndType = FeatureRenderSettings.BLUNT_END;
        fs.isSelection = true;
        FeatureNode featureNode = new FeatureNode(
                editor,
                sequence,
                posProvider,
                new SequenceSelectionFeatureSource(sequence),
                FeatureStrandMode.ALL,
                fs,
                editor.getSelectionListener(0));
        addChild(featureNode);

        if (editor.getLayoutModel().isTicked()) {
            addChild(new TickMarkNode(editor, posProvider));
        }

        addChild(new CenterLabelNode(editor, sequence));
    }

    protected DrawingResult internalDraw(Graphics2D g, boolean inhalt, DrawingLayer ld, double d, double d1, double d2,
                                         double d3)
    {
        return DrawingResult.NORMAL;
    }

    Rectangle2D computeBounds() {

        // The box spans the scaled outer radius plus each extent; for example ir = 50 and o = 200
        // give x from -250 with width 500.
        double ir = CircularMetrics.horizontalExtent(editor);
        double or = CircularMetrics.verticalExtent(editor);
        double o = scaleX * CircularMetrics.outerRadius;
        Rectangle2D bounds = new Rectangle2D.Double(-(ir + o), -(or + o), 2.0 * (ir + o), 2.0 * (or + o));

        bounds.add(labelBuilder.computeBounds());

        // Pads by baseRadius on the left and right and by innerRadius on the top and bottom, after
        // the label bounds are merged in.
        bounds.add(bounds.getMinX() - CircularMetrics.baseRadius, bounds.getMinY() - CircularMetrics.innerRadius);
        bounds.add(bounds.getMaxX() + CircularMetrics.baseRadius, bounds.getMaxY() + CircularMetrics.innerRadius);

        return bounds;
    }

    /**
     * Handles nodes that layout text to be displayed around this {@link CircularMapNode}.
     */
    private static class FeatureLabelBuilder {

        private final SequenceTypeEditor editor;
        private final List<LabelMouseListener> items;
        private final List<ChildDrawingNode> nodes;

        private LabelLayout layout;
        private FeatureRendererNode renderer;
        /**
         * Name mode of the last item added with a mode other than NONE. It alone decides which
         * layout every label uses.
         */
        private NameMode nameMode = null;

        public FeatureLabelBuilder(SequenceTypeEditor editor) {
            this.editor = editor;
            items = new ArrayList<LabelMouseListener>();
            nodes = new ArrayList<ChildDrawingNode>();
        }

        /**
         * Every ChildDrawingNode item is kept for attachTo whatever its mode, but only items whose
         * mode is not NONE get labels.
         */
        public void addItem(LabelMouseListener item, NameMode nm) {
            if (item instanceof ChildDrawingNode) {
                nodes.add((ChildDrawingNode) item);
            }
            if (nm == NameMode.NONE) {
                return;
            }
            items.add(item);
            nameMode = nm;
        }

        /**
         * Returns an empty rectangle at the origin when there are no labels. Otherwise it clears
         * the layout and registers each item with it again before the renderer measures the
         * placements.
         */
        public Rectangle2D computeBounds() {
            if (items.isEmpty()) {
                return new Rectangle2D.Double();
            }
            layout.clear();
            for (LabelMouseListener item : items) {
                item.setLayout(layout);
            }
            return renderer.computeBounds();
        }

        /**
         * STACKED selects CircularLabelStacker and STACKED_SEQUENCE_ORDER selects
         * StackedLabelLayout; any other mode gets a radial layout. Each label width includes the
         * feature band width.
         */
        public void attachTo(ChildDrawingNode parent) {
            if (!items.isEmpty()) {
                if (nameMode == NameMode.STACKED) {
                    layout = new CircularLabelStacker(CircularMetrics.ringGap, CircularMetrics.stackedLabelWidth +
                            CircularMetrics.featureBandWidth(editor.getFeatureLayoutModel()));
                } else if (nameMode == NameMode.STACKED_SEQUENCE_ORDER) {
                    layout = new StackedLabelLayout(CircularMetrics.ringGap, CircularMetrics.stackedLabelWidth +
                            CircularMetrics.featureBandWidth(editor.getFeatureLayoutModel()));
                } else {
                    layout = new RadialLabelLayout(CircularMetrics.tickGap, CircularMetrics.tickLength,
                            CircularMetrics.radialNameWidth + CircularMetrics.featureBandWidth(editor.getFeatureLayoutModel()));

                }

                renderer = new FeatureRendererNode(editor, layout, CircularMetrics.outerRadius);
                for (LabelMouseListener item : items) {
                    renderer.addItem(item);
                }
                parent.addChild(renderer);
            }
            // These nodes are added after the renderer, so they follow it in the child list.
            for (ChildDrawingNode child : nodes) {
                parent.addChild(child);
            }
        }

    }
}
