/*
 * Builds and lays out one row of an alignment view for a single sequence part. The row holds a
 * sequence line, an optional feature row, a name/baseline node, an aligned-feature layer, optional
 * info graphs and optional boundary and wrap markers. A layout pass discards the old child nodes,
 * creates new ones, attaches them in drawing order and then computes the row's X/Y bounds and
 * selection line geometry from them. The compactness mode, read from the editor's assembly model
 * on every use, decides row height, feature settings and whether info graphs appear. Size changes
 * in children are passed up to the size tracker given at construction.
 */
package com.zalvevio.plugins.editors.graphics.alignment;

import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.editors.graphics.sequence.SequentialChildNode;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.ChildSizeTracker;
import com.zalvevio.api.clc.graphics.framework.ScalingSensitiveLayouter;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AbstractLinearSequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.EditorNameListener;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractSequencePlotInfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureLayoutModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureNameMode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeaturePositionMode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureSpreadMode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureStrandMode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SequenceInfoModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SequenceLayoutModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureRenderSettings;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.AssemblyEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.SequenceClusterEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.sidepanel.CompactnessMode;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.DefaultBasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.DefaultSingleIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.Wrap;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.index.ConsensusIndexer;
import com.zalvevio.plugins.editors.graphics.sequence.ChildGapFeatureSource;
import com.zalvevio.plugins.editors.graphics.sequence.FastFeatureProvider;
import com.zalvevio.plugins.editors.graphics.sequence.FeatureLayerNode;
import com.zalvevio.plugins.editors.graphics.sequence.FeatureProvider;
import com.zalvevio.plugins.editors.graphics.sequence.LabelledGraphLayer;
import com.zalvevio.plugins.editors.graphics.sequence.SequenceLineNode;
import com.zalvevio.plugins.editors.graphics.sequence.SequencePlotGraph;
import com.zalvevio.plugins.editors.graphics.sequence.info.CutSiteLayout;
import com.zalvevio.plugins.editors.graphics.sequencecluster.ConsensusBoundaryNode;
import com.zalvevio.plugins.editors.graphics.sequencecluster.WrapEdgeMarkerNode;

import java.util.ArrayList;
import java.util.List;

public abstract class AlignmentRowNode extends SequentialChildNode implements Cleanupable, ScalingSensitiveLayouter, ChildSizeTracker {

    /**
     * Source of the shared alignment indexer and render settings; also handed to the
     * aligned-feature and cut-site factories.
     */
    private final AlignmentDrawingNode rowContext;
    private final AbstractLinearSequenceTypeEditor editor;
    protected final SequencePart sequencePart;
    private final BasicIndexer indexer;
    private final FeatureRenderSettings selectionSettings;
    private final FeatureRenderSettings secondarySettings;
    private final ChildSizeTracker sizeTracker;
    private final boolean omitWrappedRow;
    private final boolean labelsVisible;


    private SequentialChildNode sequenceNode;
    private FeatureLayerNode featureNode;
    private SequentialChildNode baselineNode;
    private FeatureLayerNode alignedFeatureNode;
    private SequentialChildNode singleIndexNode;
    private SequentialChildNode unalignedEndsNode;
    private final List<SequentialChildNode> graphNodes;
    private final List<InfoEntry> infoEntries;
    private final Source<CompactnessMode> compactness;
    /**
     * Bounds are NaN until the first updateBounds call fills them from the baseline node.
     */
    private double minX = Double.NaN;
    private double minY = Double.NaN;
    private double maxY = Double.NaN;


    public AlignmentRowNode(PositionProvider xPositionProvider, PositionProvider yPositionProvider, final AbstractLinearSequenceTypeEditor editor, AlignmentDrawingNode rowContext, SequencePart sequencePart, ChildSizeTracker sizeTracker, boolean omitWrappedRow, boolean labelsVisible) {
        super(xPositionProvider, yPositionProvider);
            this.editor = editor;
            this.rowContext = rowContext;
            this.sequencePart = sequencePart;
            this.sizeTracker = sizeTracker;
        graphNodes = new ArrayList<SequentialChildNode>(0);
        infoEntries = new ArrayList<InfoEntry>(0);
        // Reads compactness lazily so each layout sees the current assembly model setting; the
        // editor must be a SequenceClusterEditor or the cast throws on the first get().
        this.compactness = new Source<CompactnessMode>() {
            @Override
            public CompactnessMode get() {
                return ((SequenceClusterEditor)editor).getAssemblyModel().getCompactness();
            }
        };
            this.omitWrappedRow = omitWrappedRow;
            this.labelsVisible = labelsVisible;
            // Row-local indexer over the shared alignment indexer, restricted to this row's
            // sequence part.
            this.indexer = new DefaultBasicIndexer(rowContext.getIndexer(), sequencePart);
        // Both settings objects come from clone() of the context's selection settings;
        // updateBounds writes halfWidth and selection lines into these objects, not into the
        // context's own.
        this.selectionSettings = (FeatureRenderSettings)rowContext.getSelectionRenderSettings().clone();
        this.secondarySettings = (FeatureRenderSettings)rowContext.getSelectionRenderSettings().clone();
    }

    /**
     * Subclasses decide which features appear in the aligned-feature layer of this row.
     */
    protected abstract FeatureProvider createAlignedFeatures(AlignmentDrawingNode rowContext);

    public Sequence getSequence() {
        return this.indexer.getSequence();
    }

    /**
     * The order matters: updateBounds reads nodes built by createChildNodes and positions info
     * graphs that addChildNodes registered.
     */
    @Override
    public void doLayoutWithPresentScaling(boolean isFinalLayout) {
        this.resetLayout();
        this.createChildNodes();
        this.addChildNodes(isFinalLayout);
        this.updateBounds();
    }

    /**
     * Recomputes this row's bounds first, then reports this row as the changed child so the change
     * travels up the tree.
     */
    @Override
    public void sizeOfChildChanged( ChildDrawingNode childNode ) {
        this.updateBounds();
        this.sizeTracker.sizeOfChildChanged( this );
    }

    List<InfoEntry> getInfoEntries() {
        return this.infoEntries;
    }

    /**
     * The feature node is not attached as a child when the feature row is hidden, so it is cleaned
     * up separately when it has no parent; child fields are then dropped and all children removed
     * before the next build.
     */
    private void resetLayout() {
        synchronized (this.getChildren()) {
            for (ChildDrawingNode childNode : this.getChildren()) {
                childNode.cleanup();
            }
        }
        if (this.featureNode.getParent() == null) {
            this.featureNode.cleanup();
        }
        this.graphNodes.clear();
        this.infoEntries.clear();
        this.featureNode = null;
        this.baselineNode = null;
        this.sequenceNode = null;
        this.alignedFeatureNode = null;
        this.unalignedEndsNode = null;
        this.singleIndexNode = null;
        this.removeAllChildren();
    }

    /**
     * Creates every child node without attaching it. The unaligned-ends and wrap-marker nodes are
     * optional and stay null when skipped.
     */
    void createChildNodes() {
        FeatureRenderSettings st = this.createFeatureSettings();
        ChildGapFeatureSource childGapFeatureSource = new ChildGapFeatureSource( this.indexer );
        this.sequenceNode = new SequenceLineNode(this.letterPositionProvider, this.linePositionProvider, this.editor, this.indexer.getSequence(), childGapFeatureSource, this.compactness);
        FastFeatureProvider fastFeatureProvider = new FastFeatureProvider(this.editor.getFeatureShowModel(), this.indexer);
        // Double-stranded layouts restrict this layer to positive and undefined strands; otherwise
        // all strands are drawn.
        FeatureStrandMode fsm = FeatureStrandMode.ALL;
        if(editor.getLayoutModel().isDoubleStranded()) {
            fsm = FeatureStrandMode.POSITIVE_AND_UNDEFINED;
        }
        this.featureNode = new FeatureLayerNode(this.editor, this.editor.getFeatureShowModel(), this.letterPositionProvider, this.linePositionProvider, fastFeatureProvider, fsm, this.indexer, st, this.editor.getFeatureListener(2 * this.sequencePart.childIndex()), this);
        this.baselineNode = this.createBaselineNode(true);
        FeatureProvider featureSource = this.createAlignedFeatures(this.rowContext);
        this.alignedFeatureNode = new FeatureLayerNode(this.editor, this.editor.getFeatureShowModel(), this.letterPositionProvider, this.linePositionProvider, featureSource, fsm, this.indexer, this.selectionSettings, this.editor.getSelectionListener(2 * this.sequencePart.childIndex()));
        // Only built when the shared indexer includes unaligned ends, which also requires it to be
        // a ConsensusIndexer for the cast.
        if (this.rowContext.getIndexer().isIncludingUnalignedEnds()) {
            this.unalignedEndsNode = new ConsensusBoundaryNode(this, this.editor, (ConsensusIndexer)this.rowContext.getIndexer(), this.sequencePart);
        }
        if (!this.omitWrappedRow) {
            // The marker uses the sibling part with Wrap.NO plus this part's own wrap value.
            this.singleIndexNode = new WrapEdgeMarkerNode(this.letterPositionProvider, this.linePositionProvider, new DefaultSingleIndexer(this.rowContext.getIndexer(), this.sequencePart.forSibling(Wrap.NO)), this.sequencePart.wrap(), this.compactness);
        }
    }

    /**
     * Attach order sets drawing order: sequence, feature row, baseline, info graphs, aligned
     * features, then the optional markers.
     */
    void addChildNodes(boolean isFinalLayout) {
        this.addChild( this.sequenceNode );
        // The feature row is laid out right after attaching so its bounds are ready for
        // updateBounds.
        if (this.showsFeatureRow()) {
            this.addChild( this.featureNode );
            this.featureNode.doLayoutWithPresentScaling(isFinalLayout);
        }
        this.addChild( this.baselineNode );
        this.addInfoGraphs();
        this.addChild( this.alignedFeatureNode );
        if (this.unalignedEndsNode != null) {
            this.addChild( this.unalignedEndsNode );
        }
        if (this.singleIndexNode != null) {
            this.addChild( this.singleIndexNode );
        }
    }

    /**
     * True only for an assembly editor with features switched on and a compactness mode that shows
     * symbols.
     */
    private boolean showsFeatureRow() {
        return this.editor instanceof AssemblyEditor && this.editor.getFeatureLayoutModel().showFeatures() && this.compactness.get().showSymbols();
    }

    /**
     * Starts from the baseline node's bounds. A mode with a defined half row height overrides Y,
     * e.g. half height 3 gives minY -3 and maxY 3.
     */
    void updateBounds() {
        CompactnessMode mode = this.compactness.get();
        this.minY = this.baselineNode.getMinY();
        this.maxY = this.baselineNode.getMaxY();
        this.minX = this.baselineNode.getMinX();
        float halfRowHeight = mode.definedHalfRowHeight();
        if (!Float.isNaN(halfRowHeight)) {
            this.minY = -halfRowHeight;
            this.maxY = halfRowHeight;
        }
        // Clamps the sequence line to at most 5 units each side: baseline bounds -8..8 give the
        // sequence line -5..5, while -3..3 stays -3..3.
        this.sequenceNode.setMinY(Math.max(-5.0, this.minY));
        this.sequenceNode.setMaxY(Math.min(5.0, this.maxY));

        FeatureLayoutModel flm = this.editor.getFeatureLayoutModel();
        if (this.showsFeatureRow()) {
            // In non-compact mode features not drawn on the sequence are shifted above it
            boolean onSequence = mode == CompactnessMode.NOT_COMPACT ? flm.getFeaturePositionMode() == FeaturePositionMode.ON_SEQUENCE : true;
            // In compact modes onSequence is always true, so the feature row sits at offset 0;
            // otherwise a row not on the sequence gets offset -15 and the row's minY follows it.
            double featureRowOffset = onSequence ? 0.0 : -15.0;
            this.featureNode.setOffset(0.0, featureRowOffset);
            this.minY = this.featureNode.getMinY() + featureRowOffset;
            this.maxY = Math.max(this.maxY, this.featureNode.getMaxY() + featureRowOffset);
        }
        // Info graphs extend maxY below everything placed so far and may lower minX.
        this.layoutInfoNodes();
        this.setMinY(this.minY);
        this.setMaxY(this.maxY);
        this.setMinX(this.minX);
        // With a fixed row height, NORMAL selection lines are turned off, other kinds kept, and
        // both settings get the half height as their half width.
        if (!Double.isNaN(halfRowHeight)) {
            SequenceLayoutModel.SelectionLines lines = this.editor.getLayoutModel().getSelectionLines();
            this.selectionSettings.selectionLines = lines == SequenceLayoutModel.SelectionLines.NORMAL ? SequenceLayoutModel.SelectionLines.NONE : lines;
            this.selectionSettings.halfWidth = halfRowHeight;
            this.secondarySettings.halfWidth = halfRowHeight;
        } else {
            SequenceLayoutModel.SelectionLines selectionlines = this.editor.getLayoutModel().getSelectionLines();
            this.selectionSettings.selectionLines = selectionlines;
            // Selection lines span the whole row, measured relative to the aligned-feature layer's
            // own Y offset.
            this.selectionSettings.lineTop = (float)(this.minY - this.alignedFeatureNode.getOffsetY());
            this.selectionSettings.lineBottom = (float)(this.maxY - this.alignedFeatureNode.getOffsetY());
        }
    }

    /**
     * Info graphs appear only in NOT_COMPACT mode, and only for providers whose graph the info
     * model marks as shown.
     */
    private void addInfoGraphs() {
        SequenceInfoModel infoModel = this.editor.getSequenceInfoModel();
        InfoProvider[] infoProviders = infoModel.getDataProviders();
        if (this.compactness.get() != CompactnessMode.NOT_COMPACT) {
            return;
        }
        for (int infoProviderIndex = 0; infoProviderIndex < infoProviders.length; ++infoProviderIndex) {
            if (!infoModel.showGraph(infoProviderIndex)) continue;
            this.addInfoProvider(infoProviders[infoProviderIndex]);
        }
    }

    /**
     * Cut-site layouts may add several nodes, each with its own label and listener. Plot providers
     * add one graph, named after the canvas and without a name listener, and only when the
     * provider accepts this sequence. Other provider types add nothing.
     */
    private void addInfoProvider(InfoProvider provider) {
        if (provider instanceof CutSiteLayout) {
            CutSiteLayout cutSiteLayout = (CutSiteLayout)provider;
            CutSiteLayout.LayoutEntry[] cutSiteEntries = cutSiteLayout.layout(this.letterPositionProvider, this.linePositionProvider, this.editor, this.rowContext, this.rowContext.getIndexer(), this.sequencePart);
            for (int i = 0; i < cutSiteEntries.length; ++i) {
                this.addInfoNode(cutSiteEntries[i].node, cutSiteEntries[i].label, cutSiteEntries[i].listener);
            }
            return;
        }
        if (provider instanceof AbstractSequencePlotInfoProvider) {
            AbstractSequencePlotInfoProvider plotInfoProvider = (AbstractSequencePlotInfoProvider)provider;
            if (plotInfoProvider.showForSequence(this.indexer.getSequence())) {
                this.addInfoNode( new SequencePlotGraph(this.letterPositionProvider, this.linePositionProvider, this.editor, this.indexer, plotInfoProvider), plotInfoProvider.getCanvasName(), null);
            }
        }
    }

    /**
     * graphNodes and infoEntries grow together, so both stay in the order the nodes were added.
     */
    private void addInfoNode(SequentialChildNode node, String title, EditorNameListener nameListener) {
        this.addChild( node );
        this.graphNodes.add(node);
        this.infoEntries.add(new InfoEntry(node, title, nameListener, this.labelsVisible));
    }

    /**
     * Stacks graphs below the row with a 2.5 gap before each, aligning each node's minY to the
     * running bottom. Example: maxY 10 and a node spanning -4..6 gives offset 16.5 and new maxY
     * 22.5; after the loop 5 more gives 27.5. Column-bound nodes can push minX further left.
     */
    private void layoutInfoNodes() {
        int n = this.graphNodes.size();
        for (int i = 0; i < n; ++i) {
            SequentialChildNode node = this.graphNodes.get(i);
            this.maxY += 2.5;
            this.maxY -= node.getMinY();
            node.setOffset(0.0, this.maxY);
            this.maxY += node.getMaxY();
            if (!(node instanceof ColumnBoundNode)) continue;
            double boundX = ((ColumnBoundNode)node).getBoundX();
            if (boundX >= this.minX) continue;
            this.minX = boundX;
        }
        if (!this.graphNodes.isEmpty()) {
            this.maxY += 5.0;
        }
    }

    /**
     * Builds the node that supplies the row's base bounds; it works on the shared alignment
     * indexer rather than the row-local one.
     */
    private SequentialChildNode createBaselineNode(boolean paintSequenceName) {
        return new NameLabelNode(this.letterPositionProvider, this.linePositionProvider, this.editor, this.rowContext.getIndexer(), this.sequencePart, paintSequenceName, this.compactness);
    }

    public SequencePart getSequencePart() {
        return this.sequencePart;
    }

    /**
     * Rows are always aligned on their own origin.
     */
    public double getBaselineOffset() {
        return 0.0;
    }

    /**
     * Starts from a clone of the context's render settings. Compact modes force piled features on
     * the sequence with no names and no arrow spacing.
     */
    private FeatureRenderSettings createFeatureSettings() {
        FeatureRenderSettings st = (FeatureRenderSettings)this.rowContext.getRenderSettings().clone();
        if (this.compactness.get() == CompactnessMode.NOT_COMPACT) {
            return st;
        }
        st.arrowDist = 0.0f;
        st.spread = FeatureSpreadMode.PILED;
        st.nameMode = FeatureNameMode.NONE;
        st.position = FeaturePositionMode.ON_SEQUENCE;
        return st;
    }

    /**
     * Cleans up each attached child but leaves it attached.
     */
    @Override
    public void cleanup() {
        synchronized (this.getChildren()) {
            for (ChildDrawingNode childNode : this.getChildren()) {
                childNode.cleanup();
            }
        }
    }

    /**
     * Pairs an info graph node with its label text and name listener so a label node can be made
     * for it later.
     */
    static final class InfoEntry {

        final SequentialChildNode node;
        private final String label;
        private final EditorNameListener listener;
        InfoLabelNode labelNode;

        private InfoEntry(SequentialChildNode node, String label, EditorNameListener listener, boolean labelsVisible) {
            this.node = node;
            if (node instanceof LabelledGraphLayer) {
                ((LabelledGraphLayer)node).setLabelsHidden(labelsVisible);
            }
            this.label = label;
            this.listener = listener;
        }

        /**
         * Returns null for an entry without label text; otherwise builds the label node and keeps
         * it in labelNode.
         */
        InfoLabelNode createLabel(AbstractLinearSequenceTypeEditor editor) {
            if (this.label == null) {
                return null;
            }
            this.labelNode = new InfoLabelNode(editor, this.listener, this.label, this.node);
            return this.labelNode;
        }
    }
}
