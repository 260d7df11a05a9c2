/*
 * Builds and sizes the node tree of a circular sequence drawing without painting anything itself.
 * The constructor adds a sequence line, then routes label-producing nodes to a LabelCoordinator:
 * features if shown, plus motif and restriction site nodes for visible graphs. The coordinator
 * later adds one shared label node followed by those nodes. Selection, optional tick and info
 * nodes come after that. calculateBounds joins the circle and its margins with the laid-out label
 * area, so label layout is redone every time bounds are computed.
 */
package com.zalvevio.plugins.editors.graphics.circular.drawing;

import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.editors.graphics.sequence.sidepanel.NameMode;
import com.zalvevio.api.clc.graphics.components.SelectionTools;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.features.FastFeatureProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.features.FeatureInfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.MotifInfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.MotifInfoProviderModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.RestrictionSiteInfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.RestrictionSiteInfoProviderModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureStrandMode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SequenceInfoModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureRenderSettings;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequenceIndexer;
import com.zalvevio.plugins.editors.graphics.circular.layout.CircularLabelLayouter;
import com.zalvevio.plugins.editors.graphics.circular.layout.CircularLayoutConstants;
import com.zalvevio.plugins.editors.graphics.circular.layout.MonotoneStackCircularLabelLayouter;
import com.zalvevio.plugins.editors.graphics.circular.layout.RadialCircularLabelLayouter;
import com.zalvevio.plugins.editors.graphics.circular.layout.StackCircularLabelLayouter;
import com.zalvevio.plugins.editors.graphics.sequence.features.SequenceSelectionFeatureProvider;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Top node of Circular drawing. Everything is laid out here. Used as a
 * container, ie. no real drawing is done.
 */
class CircularChildNode extends ChildDrawingNode {

    /**
     * Kept for the editor model lookups that calculateBounds makes on each call.
     */
    private final SequenceTypeCanvasRendererContext canvasRendererContext;
    /**
     * Gathers label sources during construction. Its addChildren must run before doLayout, because
     * only addChildren creates the layouter and label node.
     */
    private final CircularChildNode.LabelCoordinator labelCoordinator;

    CircularChildNode(SequenceTypeCanvasRendererContext canvasRendererContext, Sequence sequence, PositionProvider positionProvider, FeatureRenderSettings renderSettings) {
        this.canvasRendererContext = canvasRendererContext;
        // Created before any source is submitted, since the feature and info nodes below go
        // through it.
        this.labelCoordinator = new CircularChildNode.LabelCoordinator(canvasRendererContext);
        this.addChild(new CircularSequenceLineNode());
        SequenceInfoModel sequenceInfoModel = canvasRendererContext.getEditorModel().getSequenceInfoModel();
        InfoProvider[] infoProviders = sequenceInfoModel.getDataProviders();

        FeatureInfoProvider featureInfoProvider;
        if (canvasRendererContext.getEditorModel().getFeatureLayoutModel().showFeatures()) {
            featureInfoProvider = new FastFeatureProvider(canvasRendererContext.getEditorModel().getFeatureShowModel(), new SequenceIndexer(sequence));
            // The feature node is always handed to the coordinator, with the feature layout's name
            // mode converted to a NameMode.
            CircularFeatureNode featureNode = new CircularFeatureNode(canvasRendererContext, sequence, positionProvider, featureInfoProvider, FeatureStrandMode.ALL, renderSettings, canvasRendererContext.getFeatureListener(0));
            this.labelCoordinator.submitLabelSource(featureNode, canvasRendererContext.getEditorModel().getFeatureLayoutModel().getFeatureNameMode().asNameMode());
        }

        // The same index i feeds showGraph and the provider array, so visibility flags match
        // providers by position. Only motif and restriction site providers yield a circular node;
        // any other provider type is skipped.
        for (int i = 0; i < infoProviders.length; ++i) {
            if (sequenceInfoModel.showGraph(i)) {
                InfoProvider infoProvider = infoProviders[i];
                ChildDrawingNode child;
                NameMode nameMode;
                if (infoProvider instanceof MotifInfoProvider) {
                    MotifInfoProviderModel infoProviderModel = ((MotifInfoProvider) infoProvider).getInfoProviderModel();
                    child = infoProviderModel.getCircularNode(positionProvider, canvasRendererContext, sequence);
                    nameMode = infoProviderModel.getNameMode();
                } else {
                    if (!(infoProvider instanceof RestrictionSiteInfoProvider)) {
                        continue;
                    }
                    RestrictionSiteInfoProviderModel infoProviderModel = ((RestrictionSiteInfoProvider) infoProvider).getInfoProviderModel();
                    child = infoProviderModel.getCircularNode(positionProvider, canvasRendererContext, sequence);
                    nameMode = infoProviderModel.getNameMode();
                }

                // Nodes that supply label info are added later by the coordinator; any other node
                // is added right away.
                if (child instanceof CircularLabelInfoSource) {
                    this.labelCoordinator.submitLabelSource((CircularLabelInfoSource) child, nameMode);
                } else {
                    this.addChild(child);
                }
            }
        }

        // Must follow every submitLabelSource call, because the layouter is chosen from the mode
        // of the sources gathered so far.
        this.labelCoordinator.addChildren(this);

        // The selection is drawn as an unconnected, blunt-ended, semi-transparent band. halfWidth
        // is half the feature width, so a FEATURE_WIDTH of 20 gives 10.
        FeatureRenderSettings selectionRenderSettings = new FeatureRenderSettings();
        selectionRenderSettings.transparency = SelectionTools.SELECTION_TRANSPARENCY;
        selectionRenderSettings.connect = false;
        selectionRenderSettings.halfWidth = (float) (CircularLayoutConstants.FEATURE_WIDTH / 2.0);
        selectionRenderSettings.frontEndType = FeatureRenderSettings.BLUNT_END;
        selectionRenderSettings.isSelection = true;
        CircularFeatureNode selectionNode = new CircularFeatureNode(canvasRendererContext, sequence, positionProvider, new SequenceSelectionFeatureProvider(sequence), FeatureStrandMode.ALL, selectionRenderSettings, canvasRendererContext.getSelectionListener(0));
        this.addChild(selectionNode);
        // Tick marks are added only when the editor's layout model has ticks switched on.
        if (canvasRendererContext.getEditorModel().getLayoutModel().isTicked()) {
            this.addChild(new CircularTickNode(canvasRendererContext.getEditorModel(), positionProvider));
        }

        this.addChild(new CircularInfoNode(canvasRendererContext, sequence));
    }

    /**
     * Works as a container only: the children do the drawing, so this returns NORMAL without
     * painting.
     */
    @Override
    protected DrawingResult internalDraw(Graphics2D g2d, boolean drawOutline, DrawingLayer drawingLayer, double minX, double maxX, double minY, double maxY) {
        return DrawingResult.NORMAL;
    }

    /**
     * Centres the box on the origin. With marginX 10, scaleX 1 and a SCALABLE_RADIUS of 100, x
     * runs from -110 to 110, a width of 220. The label box is merged in, then BASE_MARGIN_X and
     * BASE_MARGIN_Y are added on every side by growing the box to two outer corner points.
     */
    Rectangle2D calculateBounds() {
        double marginX = CircularLayoutConstants.getMarginX(this.canvasRendererContext.getEditorModel());
        double marginY = CircularLayoutConstants.getMarginY(this.canvasRendererContext.getEditorModel());
        // The radius scales with scaleX only, and the same radius is used for both axes.
        double radius = this.scaleX * CircularLayoutConstants.SCALABLE_RADIUS;
        Rectangle2D bounds = new Rectangle2D.Double(-(marginX + radius), -(marginY + radius), 2.0 * (marginX + radius), 2.0 * (marginY + radius));
        bounds.add(this.labelCoordinator.doLayout());
        bounds.add(bounds.getMinX() - CircularLayoutConstants.BASE_MARGIN_X, bounds.getMinY() - CircularLayoutConstants.BASE_MARGIN_Y);
        bounds.add(bounds.getMaxX() + CircularLayoutConstants.BASE_MARGIN_X, bounds.getMaxY() + CircularLayoutConstants.BASE_MARGIN_Y);
        return bounds;
    }

    /**
     * Collects the nodes that can supply circular labels, picks one layouter for all of them, and
     * owns the single label node that shows their labels.
     */
    private static class LabelCoordinator {

        private final SequenceTypeCanvasRendererContext canvasRendererContext;
        /**
         * Sources whose labels are shown, that is, those submitted with a mode other than NONE.
         */
        private final List<CircularLabelInfoSource> sources;
        /**
         * Every submitted source that is a ChildDrawingNode, whether or not its labels are shown.
         */
        private final List<ChildDrawingNode> children;
        private CircularLabelLayouter labelLayouter;
        private CircularLabelNode labelNode;
        /**
         * Mode of the last source submitted with a non-NONE mode; it stays null until the first
         * such submission.
         */
        private NameMode nameMode;

        public LabelCoordinator(SequenceTypeCanvasRendererContext canvasRendererContext) {
            this.nameMode = null;
            this.canvasRendererContext = canvasRendererContext;
            this.sources = new ArrayList<>();
            this.children = new ArrayList<>();
        }

        /**
         * A source submitted with NONE is still added as a node but gives no labels. When sources
         * disagree, the later mode wins: features with STACKED followed by a motif node with
         * STACKED_SEQUENCE_ORDER yield the monotone stack layouter.
         */
        public void submitLabelSource(CircularLabelInfoSource infoSource, NameMode nameMode) {
            if (infoSource instanceof ChildDrawingNode) {
                this.children.add((ChildDrawingNode) infoSource);
            }

            if (nameMode == NameMode.NONE) {
                return;
            }

            this.sources.add(infoSource);
            this.nameMode = nameMode;
        }

        public Rectangle2D doLayout() {
            // With no label sources the layouter and label node are never created, so an empty
            // rectangle at the origin is returned instead.
            if (this.sources.isEmpty()) {
                return new Rectangle2D.Double();
            } else {
                // The layouter is cleared and refilled on every call so it holds only the labels
                // just submitted, and the label node then measures the result.
                this.labelLayouter.clear();
                for (CircularLabelInfoSource source : this.sources) {
                    source.submitLabelInfo(this.labelLayouter);
                }

                return this.labelNode.calculateBounds();
            }
        }

        public void addChildren(ChildDrawingNode parent) {
            if (!this.sources.isEmpty()) {
                // STACKED and STACKED_SEQUENCE_ORDER use stack layouters, and any other mode falls
                // to the radial one. Each layouter's offset adds the feature drawing space from
                // the feature layout model.
                if (this.nameMode == NameMode.STACKED) {
                    this.labelLayouter = new StackCircularLabelLayouter(CircularLayoutConstants.MIN_LABEL_DISTANCE, CircularLayoutConstants.LABEL_STACK_OFFSET + CircularLayoutConstants.getFeatureDrawingSpace(this.canvasRendererContext.getEditorModel().getFeatureLayoutModel()));
                } else if (this.nameMode == NameMode.STACKED_SEQUENCE_ORDER) {
                    this.labelLayouter = new MonotoneStackCircularLabelLayouter(CircularLayoutConstants.MIN_LABEL_DISTANCE, CircularLayoutConstants.LABEL_STACK_OFFSET + CircularLayoutConstants.getFeatureDrawingSpace(this.canvasRendererContext.getEditorModel().getFeatureLayoutModel()));
                } else {
                    this.labelLayouter = new RadialCircularLabelLayouter(CircularLayoutConstants.MIN_VERTICAL_LABEL_DISTANCE, CircularLayoutConstants.MIN_HORIZONTAL_LABEL_DISTANCE, CircularLayoutConstants.LABEL_RADIAL_OFFSET + CircularLayoutConstants.getFeatureDrawingSpace(this.canvasRendererContext.getEditorModel().getFeatureLayoutModel()));
                }

                // One label node serves all sources, so labels from features and info graphs are
                // placed by the same layouter.
                this.labelNode = new CircularLabelNode(this.canvasRendererContext, this.labelLayouter, CircularLayoutConstants.SCALABLE_RADIUS);
                for (CircularLabelInfoSource source : this.sources) {
                    this.labelNode.addLabelInfoSource(source);
                }

                parent.addChild(this.labelNode);
            }

            // Source nodes follow the label node in the parent, in the order they were submitted.
            for (ChildDrawingNode child : this.children) {
                parent.addChild(child);
            }

        }
    }
}
