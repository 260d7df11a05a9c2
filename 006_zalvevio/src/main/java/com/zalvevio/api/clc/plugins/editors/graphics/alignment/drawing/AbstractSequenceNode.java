/*
 * Builds and lays out the drawing nodes that show one sequence of an alignment as a row. The row
 * has a plus strand (gap line, features, letters, selection, optional restriction sites and
 * motifs), a minus strand when the layout is double stranded, name, mark, end number and end
 * markers, and a stack of information graphs below. doLayoutWithPresentScaling drives each cycle:
 * removeAllNodes disposes the previous nodes, createChildren builds fresh ones from the editor
 * model, addChildren attaches the visible ones, and layoutChildren computes vertical offsets and
 * the row's bounds. The inner Nodes class groups one strand's nodes so both strands are built,
 * offset and measured the same way. The visibility checks are read from the model on every call
 * rather than stored.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.alignment.drawing;

import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.base.math.misc.Sources;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.editors.graphics.sequence.SequentialChildNode;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.ChildSizeTracker;
import com.zalvevio.api.clc.graphics.framework.ScalingSensitiveLayouter;
import com.zalvevio.api.clc.plugins.editors.graphics.SequentialCanvasRendererFactory;
import com.zalvevio.api.clc.plugins.editors.graphics.alignment.drawing.factories.DefaultSequenceNodeChildFactory;
import com.zalvevio.api.clc.plugins.editors.graphics.alignment.drawing.factories.SequenceNodeChildFactory;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.EditorNameListener;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.FeatureListener;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.LinearSequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.MultiSequenceCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.drawing.AlignmentSequenceGraphNode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.drawing.FeatureNode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.drawing.SequenceLineNode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.features.FeatureInfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.features.GapFeatureProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.features.HeadsAndTailsFeatureProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractSequencePlotInfoProviderModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProviderModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.MotifInfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.MotifInfoProviderModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.RestrictionSiteInfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.RestrictionSiteInfoProviderModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.SequenceGraphNodeProviderModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeaturePositionMode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureSpreadMode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureStrandMode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SequenceInfoModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureRenderSettings;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.SelectionLines;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.sidepanel.CompactnessMode;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.DefaultBasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;
import com.zalvevio.api.free.framework.projecttree.SequenceNameFormatter;
import com.zalvevio.api.free.framework.projecttree.SequenceNameFormatterTools;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Alignment representation of a sequence
 */
public abstract class AbstractSequenceNode extends AbstractSequentialBlockChildNode implements Cleanupable, ScalingSensitiveLayouter,
        ChildSizeTracker {
    /**
     * Formats the sequence length for the name tooltip with the default locale's integer grouping,
     * e.g. 12345 becomes "12,345" in an English locale.
     */
    private final NumberFormat nf = NumberFormat.getIntegerInstance();
    /**
     * Column width at which the description in the name tooltip is wrapped on whole words; the
     * same limit is passed when the tooltip text is truncated.
     */
    private static final int TOOL_TIP_WRAP_LENGTH = 80;
    /**
     * Ids of the providers that the strand builders draw inside the strands; addInfoProviderNodes
     * skips them so they are not drawn a second time in the stack below the sequence.
     */
    private static final Set<String> SPECIAL_INFO_PROVIDER_IDS = CreateSet.of("RestrictionSiteInfoProvider", "MotifInfoProvider");
    private final AbstractSequentialEditorRootNode rootNode;
    private final LinearSequenceTypeCanvasRendererContext canvasRendererContext;
    private final SequenceTypeEditorModel editorModel;
    private final SequencePart sequencePart;
    /**
     * Index view of this row, built from the root's multi-indexer and the sequence part; the row's
     * sequence and the feature, gap and line providers read through it.
     */
    private final BasicIndexer basicIndexer;
    private final ChildSizeTracker childSizeTracker;
    /**
     * Calls getSequenceDistance on every get, so the restriction site node sees the current strand
     * spacing rather than a value fixed when the node was created.
     */
    private final Source<Double> sequenceDistanceSource = new Source<Double>() {
        public Double get() {
            return getSequenceDistance();
        }
    };
    private SequentialChildNode sequenceEndNode;
    private SequentialChildNode shadeNode;
    private NameNode nameNode;
    private MarkNode markNode;
    private NumberNode endNumberNode;
    /**
     * Info graph nodes stacked under the sequence, in the order they were added; nameNodes holds
     * one entry per element at the same index.
     */
    private final List<SequentialChildNode> belowSequenceNodes;
    /**
     * Name node for each entry of belowSequenceNodes, or null where that graph has no name, so
     * both lists always have the same size.
     */
    private final List<NameNode> nameNodes;
    /**
     * Nodes of the plus strand; set by every createChildren, and read without a null check by
     * addChildren and layoutChildren.
     */
    private Nodes plusStrandNodes;
    /**
     * Nodes of the minus strand; null unless the layout model is double stranded, and
     * getSequenceDistance and layoutChildren use that null to tell single from double stranded.
     */
    private Nodes minusStrandNodes;
    private SequenceNodeChildFactory childFactory;
    private final SequentialCanvasRendererFactory canvasRendererFactory;


    /**
     * A new AbstractSequenceNode
     *
     * @param letterPositionProvider PositionProvider
     * @param linePositionProvider   PositionProvider
     * @param canvasRendererContext  LinearSequenceTypeCanvasRendererContext
     * @param rootNode               AbstractSequentialEditorRootNode
     * @param sequencePart           SequencePart
     * @param childHeightTracker     ChildSizeTracker
     */
    public AbstractSequenceNode(PositionProvider letterPositionProvider, PositionProvider linePositionProvider,
                                LinearSequenceTypeCanvasRendererContext canvasRendererContext,
                                AbstractSequentialEditorRootNode rootNode,
                                SequencePart sequencePart, ChildSizeTracker childHeightTracker, SequenceNodeChildFactory childFactory, SequentialCanvasRendererFactory canvasRendererFactory) {
        super(letterPositionProvider, linePositionProvider);
        this.canvasRendererContext = canvasRendererContext;
        this.editorModel = canvasRendererContext.getEditorModel();
        this.rootNode = rootNode;
        this.sequencePart = sequencePart;
        this.childSizeTracker = childHeightTracker;
        this.childFactory = childFactory;
        this.canvasRendererFactory = canvasRendererFactory;
        belowSequenceNodes = new ArrayList<SequentialChildNode>(0);
        nameNodes = new ArrayList<NameNode>(0);
        // The indexer is created once here and kept across relayouts; removeAllNodes and
        // createChildren do not replace it.
        basicIndexer = new DefaultBasicIndexer(rootNode.getMultiIndexer(), sequencePart);
    }

    public AbstractSequenceNode(PositionProvider letterPositionProvider, PositionProvider linePositionProvider, LinearSequenceTypeCanvasRendererContext canvasRendererContext, AbstractSequentialEditorRootNode rootNode, SequencePart sequencePart, ChildSizeTracker childHeightTracker, SequentialCanvasRendererFactory canvasRendererFactory) {
        // Supplies a DefaultSequenceNodeChildFactory, so the name node comes from the default
        // factory.
        this(letterPositionProvider, linePositionProvider, canvasRendererContext, rootNode, sequencePart, childHeightTracker, new DefaultSequenceNodeChildFactory(), canvasRendererFactory);
    }

    public Sequence getSequence() {
        return basicIndexer.getSequence();
    }

    @Override
    public void doLayoutWithPresentScaling(boolean ensureExactSize) {
        // The order is required: old children are cleaned up before new ones are created,
        // addChildren needs the nodes createChildren built, and layoutChildren measures nodes
        // after the scaling layout done inside addChildren.
        removeAllNodes();
        createChildren();
        addChildren(ensureExactSize);
        layoutChildren();
    }

    @Override
    public void sizeOfChildChanged(ChildDrawingNode child) {
        // Recomputes this row's offsets and bounds from the child's new size, then reports this
        // row to its own tracker so the change propagates upward.
        layoutChildren();
        childSizeTracker.sizeOfChildChanged(this);
    }

    private void removeAllNodes() {
        // Locks the children collection while each child is cleaned up, so the iteration does not
        // interleave with other code that synchronizes on the same collection.
        synchronized (getChildren()) {
            for (Iterator<ChildDrawingNode> i = getChildren().iterator(); i.hasNext(); ) {
                ((ChildDrawingNode) i.next()).cleanup();
            }
        }
        belowSequenceNodes.clear();
        nameNodes.clear();
        endNumberNode = null;
        // The strand bundles are cleaned as a group as well, which also reaches feature, motif or
        // restriction site nodes that were not added as children because their display was off.
        if (plusStrandNodes != null) {
            plusStrandNodes.cleanup();
            plusStrandNodes = null;
        }
        if (minusStrandNodes != null) {
            minusStrandNodes.cleanup();
            minusStrandNodes = null;
        }
        markNode = null;
        nameNode = null;
        sequenceEndNode = null;
        // All references are cleared before the children are removed, so nothing from the previous
        // layout carries into createChildren.
        removeAllChildren();
    }

    private void createChildren() {

        // The feature, gap and selection providers are shared by both strands; each strand filters
        // them through its own FeatureStrandMode.
        FeatureInfoProvider featureInfoProvider = new HeadsAndTailsFeatureProvider(editorModel.getFeatureShowModel(),
                basicIndexer, basicIndexer.getBasicSequence());
        FeatureInfoProvider gapInfoProvider = new GapFeatureProvider(basicIndexer);
        Sequence sequence = basicIndexer.getSequence();
        FeatureInfoProvider selectionInfoProvider = getSelectionInfoProvider(rootNode);
        boolean isDoubleStranded = editorModel.getLayoutModel().isDoubleStranded();


        sequenceEndNode = new SequenceEndNode(letterPositionProvider, linePositionProvider, basicIndexer,
                rootNode.keepCircularityMarkersWithSequence());

        // With one strand all features go on it (ALL); with two, the plus strand takes positive
        // and undefined-strand features and the minus strand only negative ones.
        plusStrandNodes = createPlusStrandNodes(featureInfoProvider, isDoubleStranded ? FeatureStrandMode.POSITIVE_AND_UNDEFINED : FeatureStrandMode.ALL, gapInfoProvider, selectionInfoProvider);

        if (!editorModel.getLayoutModel().isNamesHidden()) {
            nameNode = createNameNode(sequence);
        }

        if (rootNode.showEndNumbers()) {
            endNumberNode = new NumberNode(letterPositionProvider, linePositionProvider, canvasRendererContext, basicIndexer);
        }

        // The mark needs the multi-sequence context, so with any other context no mark node exists
        // even when the layout asks for one.
        if (canvasRendererContext instanceof MultiSequenceCanvasRendererContext && editorModel.getLayoutModel().showMark()) {
            markNode = new MarkNode((MultiSequenceCanvasRendererContext) canvasRendererContext, sequencePart.locator(), canvasRendererFactory);
            markNode.setOffset(-10, 0);
        }

        if (markNode != null && nameNode != null) {
            // Both offsets are horizontal: the mark sits 10 units left and the name 15, so with a
            // mark present the name moves 5 units beyond the mark.
            nameNode.setOffset(-15, 0);
        }

        // The minus strand is built last, so while the plus strand is created minusStrandNodes is
        // still null.
        if (isDoubleStranded) {
            minusStrandNodes = createMinusStrandNodes(featureInfoProvider, gapInfoProvider, selectionInfoProvider);
        }
    }

    private Nodes createPlusStrandNodes(FeatureInfoProvider featureInfoProvider, FeatureStrandMode mode, FeatureInfoProvider gapInfoProvider, FeatureInfoProvider selectionInfoProvider) {
        Nodes nodes = new Nodes();
        // Must be set before createFeatureNode, which reads this field; each strand gets its own
        // clone of the root's feature settings.
        nodes.featureRenderSettings = getChildRenderSettings();
        nodes.createLineNode(gapInfoProvider);
        nodes.createFeatureNode(mode, featureInfoProvider, canvasRendererContext.getFeatureListener(0));
        nodes.createLettersNode(true);
        // A separate clone per strand is needed because Nodes.layout writes strand-specific
        // lineTop and lineBottom values into this object.
        nodes.selectionRenderSettings = (FeatureRenderSettings) rootNode.getSelectionRenderSettings().clone();
        nodes.createSelectionNode(mode, selectionInfoProvider, canvasRendererContext.getSelectionListener(0));

        // Looked up by id; a missing provider leaves restrictionSiteNode null, which Nodes.cleanup
        // and the Nodes extent helpers accept.
        RestrictionSiteInfoProvider restrictionSiteProvider = (RestrictionSiteInfoProvider) editorModel.getSequenceInfoModel().getDataProvider("RestrictionSiteInfoProvider");
        if (restrictionSiteProvider != null) {
            nodes.createRestrictionSiteNode(restrictionSiteProvider.getInfoProviderModel());
        }

        MotifInfoProvider motifProvider = (MotifInfoProvider) editorModel.getSequenceInfoModel().getDataProvider("MotifInfoProvider");
        if (motifProvider != null) {
            nodes.createMotifNode(motifProvider.getInfoProviderModel(), mode);
        }
        return nodes;
    }

    private Nodes createMinusStrandNodes(FeatureInfoProvider featureInfoProvider, FeatureInfoProvider gapInfoProvider,
                                         FeatureInfoProvider selectionInfoProvider) {
        Nodes nodes = new Nodes();

        nodes.featureRenderSettings = getChildRenderSettings();
        nodes.createLineNode(gapInfoProvider);
        // Listener index 1 is the minus-strand counterpart of index 0 used for the plus strand.
        nodes.createFeatureNode(FeatureStrandMode.NEGATIVE, featureInfoProvider,
                canvasRendererContext.getFeatureListener(1));
        nodes.createLettersNode(false);
        nodes.selectionRenderSettings = (FeatureRenderSettings) rootNode.getSelectionRenderSettings().clone();
        // Selection uses NEGATIVE_AND_UNDEFINED while features use NEGATIVE, so an
        // undefined-strand selection shows on both strands but an undefined-strand feature only on
        // the plus strand.
        nodes.createSelectionNode(FeatureStrandMode.NEGATIVE_AND_UNDEFINED, selectionInfoProvider,
                canvasRendererContext.getSelectionListener(1));

        // Only motifs are added here; restriction sites exist on the plus strand alone, and
        // calculateMinusStrandFeatureNodeOffset reads them from plusStrandNodes.
        MotifInfoProvider motifProvider = (MotifInfoProvider) editorModel.getSequenceInfoModel().getDataProvider("MotifInfoProvider");
        if (motifProvider != null) {
            nodes.createMotifNode(motifProvider.getInfoProviderModel(), FeatureStrandMode.NEGATIVE);
        }

        return nodes;
    }

    private NameNode createNameNode(Sequence sequence) {
        // Builds the tooltip text; the visible label is taken separately from the layout model's
        // selected formatter when the node is created.
        StringBuffer sb = new StringBuffer();
        sb.append("Name: ").append(sequence.getName());
        sb.append(Platform.getLineSeparator());
        String organismCommon = SequenceNameFormatterTools.getCommonSpeciesFormatter().getNameNoHtml(sequence);
        String organismLatin = SequenceNameFormatterTools.getSpeciesFormatter().getNameNoHtml(sequence);
        // An organism line appears when either formatter yields something other than NO_LABEL.
        // With both, the Latin name leads and the common name follows in parentheses, e.g.
        // "Organism: Homo sapiens (human)"; with only one, that one stands alone.
        if (!SequenceNameFormatter.NO_LABEL.equals(organismCommon) || !SequenceNameFormatter.NO_LABEL.equals(organismLatin)) {
            sb.append("Organism: ");
            if (!SequenceNameFormatter.NO_LABEL.equals(organismLatin)) {
                sb.append(organismLatin);
                if (!SequenceNameFormatter.NO_LABEL.equals(organismCommon)) {
                    sb.append(" (").append(organismCommon).append(")");
                }
            } else {
                sb.append(organismCommon);
            }
            sb.append(Platform.getLineSeparator());
        }

        // A null or empty description adds nothing; otherwise the "Description: " prefix and text
        // are wrapped on whole words at 80 columns.
        if (sequence.getDescription() != null && sequence.getDescription().length() > 0) {
            sb.append(StringTools.wrapWholeWord("Description: " + sequence.getDescription(), TOOL_TIP_WRAP_LENGTH, Platform.getLineSeparator()));
        }
        sb.append("Length: ").append(nf.format(sequence.getLength()));
        StringTools.truncate(sb, Platform.getLineSeparator(), TOOL_TIP_WRAP_LENGTH);

        // The factory given to the constructor decides which NameNode is built from the label,
        // sequence and tooltip.
        return childFactory.createNameNode(canvasRendererContext, editorModel.getLayoutModel().getSelectedFormatter().getName(sequence), sequence, sb.toString());
    }

    /**
     * This check and the two below read the model on every call, and they decide which nodes are
     * added, measured, offset and laid out.
     */
    private boolean showMotifs() {
        return editorModel.getSequenceInfoModel().showGraph("MotifInfoProvider");
    }

    private boolean showRestrictionSites() {
        return editorModel.getSequenceInfoModel().showGraph("RestrictionSiteInfoProvider");
    }

    private boolean showFeatures() {
        return editorModel.getFeatureLayoutModel().showFeatures();
    }

    private void addChildren(boolean ensureExactSize) {
        // The gap line and end markers are always added; features, motifs and restriction sites
        // only when their display is switched on, even though their nodes may already exist.
        addChild(plusStrandNodes.lineNode);
        addChild(sequenceEndNode);
        if (showFeatures()) {
            addChild(plusStrandNodes.featureNode);
        }
        if (showMotifs()) {
            addChild(plusStrandNodes.motifNode);
        }
        addChild(plusStrandNodes.lettersNode);

        if (showRestrictionSites()) {
            addChild(plusStrandNodes.restrictionSiteNode);
        }

        // Runs the scaling-sensitive layout of the plus strand's visible feature, restriction site
        // and motif nodes now, so their extents are set when layoutChildren measures the strand.
        plusStrandNodes.doLayoutWithPresentScaling(ensureExactSize);

        if (endNumberNode != null) {
            addChild(endNumberNode);
        }
        if (nameNode != null) {
            addChild(nameNode);
        }
        if (markNode != null && editorModel.getLayoutModel().showMark()) {
            addChild(markNode);
        }
        if (minusStrandNodes != null) {

            addChild(minusStrandNodes.lineNode);
            if (showFeatures()) {
                addChild(minusStrandNodes.featureNode);
            }
            if (showMotifs()) {
                addChild(minusStrandNodes.motifNode);
            }
            addChild(minusStrandNodes.lettersNode);

            minusStrandNodes.doLayoutWithPresentScaling(ensureExactSize);
        }

        // Generic info graphs are added after both strands, so belowSequenceNodes fills in
        // provider order and layoutInfoProviderNodes stacks them below everything else.
        addInfoProviderNodes(ensureExactSize, SPECIAL_INFO_PROVIDER_IDS);

        // Selection nodes come after the info graphs, followed only by the shade node when one is
        // set.
        addChild(plusStrandNodes.selectionNode);
        if (minusStrandNodes != null) {
            addChild(minusStrandNodes.selectionNode);
        }
        if (shadeNode != null) {
            addChild(shadeNode);
        }
    }

    private void addInfoProviderNodes(boolean ensureExactSize, Set<String> exclude) {
        SequenceInfoModel model = editorModel.getSequenceInfoModel();
        InfoProvider[] infoProviders = model.getDataProviders();
        for (int j = 0; j < infoProviders.length; j++) {
            // The same index j addresses both showGraph and the provider array, so the model's
            // graph flags follow the order of getDataProviders.
            if (model.showGraph(j) && !exclude.contains(infoProviders[j].getId())) {
                addInfoProviderGraphs(infoProviders[j].getInfoProviderModel(), ensureExactSize);
            }
        }
    }

    private void addInfoProviderGraphs(InfoProviderModel infoProviderModel, boolean ensureExactSize) {
        // Graph-node providers may yield several nodes, each with its own canvas name and name
        // listener; plot providers yield at most one graph node, and only when showForSequence
        // accepts this row's sequence. Models of any other type add nothing.
        if (infoProviderModel instanceof SequenceGraphNodeProviderModel) {
            SequenceGraphNodeProviderModel graphNodeProvider = (SequenceGraphNodeProviderModel) infoProviderModel;
            SequenceGraphNodeProviderModel.SequenceGraphNodeSpec[] graphNodeSpecs = graphNodeProvider.getSequenceGraphNodeSpecs(letterPositionProvider, linePositionProvider, canvasRendererContext, rootNode, rootNode.getMultiIndexer(), sequencePart);
            for (int i = 0; i < graphNodeSpecs.length; i++) {
                addSequentialChildNode(infoProviderModel, graphNodeSpecs[i].node, graphNodeSpecs[i].canvasName, graphNodeSpecs[i].editorNameListener);
            }
        } else if (infoProviderModel instanceof AbstractSequencePlotInfoProviderModel) {
            AbstractSequencePlotInfoProviderModel plotProvider = (AbstractSequencePlotInfoProviderModel) infoProviderModel;
            if (plotProvider.showForSequence(basicIndexer.getSequence())) {
                SequentialChildNode graphNode = new AlignmentSequenceGraphNode(letterPositionProvider, linePositionProvider,
                                                                               canvasRendererContext, basicIndexer, plotProvider, canvasRendererFactory);
                String canvasName = plotProvider.getCanvasName();
                addSequentialChildNode(infoProviderModel, graphNode, canvasName, null);
            }
        }
    }

    /**
     * Add a SequentialChildNode to the node, and store it in a list for layout later
     *
     * @param infoProviderModel    InfoProviderModel
     * @param infoNode             SequentialChildNode
     * @param canvasName           String
     * @param editorNameListener   EditorNameListener
     */
    private void addSequentialChildNode(InfoProviderModel infoProviderModel, SequentialChildNode infoNode, String canvasName, EditorNameListener editorNameListener) {
        addChild(infoNode);
        belowSequenceNodes.add(infoNode);

        // add nodes for the name
        if (canvasName != null && !editorModel.getLayoutModel().isNamesHidden()) {
            // add the name node
            NameNode nameNode = new NameNode(canvasRendererContext, editorNameListener, canvasName, infoNode);
            // The name node is a child of the info node, so it moves with that node and its offset
            // is relative to it.
            infoNode.addChild(nameNode);
            nameNodes.add(nameNode);
        } else {
            // A null entry is still added when there is no canvas name or names are hidden,
            // keeping nameNodes index-aligned with belowSequenceNodes for layoutInfoProviderNodes.
            nameNodes.add(null);
        }
    }

    private void layoutChildren() {
        // All fields start as NaN and are assigned from the letters node before any comparison is
        // made.
        MinMaxValues minMaxValues = new MinMaxValues();

        // Y:
        minMaxValues.minY = plusStrandNodes.lettersNode.getMinY();
        minMaxValues.maxY = plusStrandNodes.lettersNode.getMaxY();
        minMaxValues.minX = plusStrandNodes.lettersNode.getMinX();

        // Clamps the gap line to at most 5 units either side of the baseline and never beyond the
        // letters: letters spanning -7..7 give a line of -5..5, letters spanning -3..3 keep -3..3.
        plusStrandNodes.lineNode.setMinY(Math.max(-2.5 * 2, minMaxValues.minY));
        plusStrandNodes.lineNode.setMaxY(Math.min(2.5 * 2, minMaxValues.maxY));

        if (showFeatures()) {
            // Features are placed before the strand is measured, so their offset is part of
            // plusStrandNodes.getMinY and getMaxY.
            double featureOffset = calculatePlusStrandFeatureNodeOffset();
            plusStrandNodes.featureNode.setOffset(0, featureOffset);
        }

        minMaxValues.minY = plusStrandNodes.getMinY();
        minMaxValues.maxY = plusStrandNodes.getMaxY();

        // both strands for double stranded sequences:
        if (minusStrandNodes != null) {
            // add a little room above the plus strand when features are hidden or piled:
            if (!editorModel.getFeatureLayoutModel().showFeatures() || (editorModel.getFeatureLayoutModel().getFeatureSpread() == FeatureSpreadMode.PILED)) {
                minMaxValues.minY -= 2.5;
            }

            // Pulls the strands apart symmetrically: with features shown and not piled the
            // distance is 20, so the plus strand moves to -10 and the minus strand to +10;
            // otherwise 15, giving -7.5 and +7.5. Feature and restriction site nodes are not moved
            // by setOffset, and the feature offsets already include this half distance.
            double halfDistance = getSequenceDistance() / 2;
            plusStrandNodes.setOffset(-halfDistance);
            // The minus line copies the plus line's clamped extents instead of being clamped
            // against the minus letters.
            minusStrandNodes.lineNode.setMinY(plusStrandNodes.lineNode.getMinY());
            minusStrandNodes.lineNode.setMaxY(plusStrandNodes.lineNode.getMaxY());
            minusStrandNodes.setOffset(halfDistance);

            // The top was measured before the plus strand moved up, so the upward shift is added
            // here.
            minMaxValues.minY -= halfDistance;

            if (showFeatures()) {
                double featureOffset = calculateMinusStrandFeatureNodeOffset();
                minusStrandNodes.featureNode.setOffset(0, featureOffset);
            }

            // the offset for the minus strand depends on the plus strand:
            if (!showFeatures() && !showRestrictionSites() && !showMotifs()) {
                // if not more data add just as much on the other side:
                minMaxValues.maxY = -minMaxValues.minY;
            } else {
                // When any of the three is shown the bottom is the lower of the two strands'
                // bottoms; without them the row is symmetric, e.g. a top at -12.5 gives a bottom
                // at 12.5.
                minMaxValues.maxY = Math.max(plusStrandNodes.getMaxY(), minusStrandNodes.getMaxY());
            }
        }

        // Now done with creating the complex, do check name length etc:
        if (nameNode != null) {
            // The left edge comes from the name text plus its horizontal offset, else from the
            // mark, else stays at the letters' left edge; info-graph names may push it further
            // left later.
            minMaxValues.minX = nameNode.getNameMinX() + nameNode.getOffsetX();
        } else if (markNode != null) {
            minMaxValues.minX = markNode.getMinX() + markNode.getOffsetX();
        }

        // Info graphs are stacked from the current bottom, so this runs only after both strands
        // have set maxY.
        layoutInfoProviderNodes(minMaxValues);

        setMinY(minMaxValues.minY);
        setMaxY(minMaxValues.maxY);
        setMinX(minMaxValues.minX);

        // Selection lines on both strands span the row's final height, so this runs after every
        // bound is known.
        plusStrandNodes.layout(minMaxValues.minY, minMaxValues.maxY);
        if (minusStrandNodes != null) {
            minusStrandNodes.layout(minMaxValues.minY, minMaxValues.maxY);
        }
    }

    /**
     * Vertical offset of the plus-strand features: 0 on the sequence, -15 in other modes, -40 in
     * SEPARATED mode with ticks shown. In SEPARATED mode it is lowered further when needed so the
     * features' bottom ends 5 units above the restriction sites and motifs. The half strand
     * distance is then subtracted; e.g. SEPARATED with ticks, two strands and unpiled features
     * gives -40 - 10 = -50.
     */
    protected double calculatePlusStrandFeatureNodeOffset() {
        double result = 0;

        FeaturePositionMode positionMode = editorModel.getFeatureLayoutModel().getFeaturePositionMode();
        if (positionMode != FeaturePositionMode.ON_SEQUENCE) {
            result = -15;
        }

        if (positionMode == FeaturePositionMode.SEPARATED) {
            if (ticksShown()) {
                result = -40;
            }
            if (showRestrictionSites()) {
                result = Math.min(result, plusStrandNodes.restrictionSiteNode.getMinY() - 5 - plusStrandNodes.featureNode.getMaxY());
            }
            if (showMotifs()) {
                result = Math.min(result, plusStrandNodes.motifNode.getOffsetY() + plusStrandNodes.motifNode.getMinY() - 5 - plusStrandNodes.featureNode.getMaxY());
            }
        }
        return result - getSequenceDistance() / 2;
    }

    /**
     * Mirror of the plus-strand offset with positive values: 15 when off the sequence, raised in
     * SEPARATED mode so the features' top sits 5 units below the plus strand's restriction sites
     * and the minus strand's motifs, then the half distance is added. Ticks play no part on this
     * side.
     */
    protected double calculateMinusStrandFeatureNodeOffset() {
        double result = 0;

        FeaturePositionMode positionMode = editorModel.getFeatureLayoutModel().getFeaturePositionMode();
        if (positionMode != FeaturePositionMode.ON_SEQUENCE) {
            result = 15;
        }

        if (positionMode == FeaturePositionMode.SEPARATED) {
            if (showRestrictionSites()) {
                result = Math.max(result, plusStrandNodes.restrictionSiteNode.getMaxY() + 5 - minusStrandNodes.featureNode.getMinY());
            }
            if (showMotifs()) {
                result = Math.max(result, minusStrandNodes.motifNode.getOffsetY() + minusStrandNodes.motifNode.getMaxY() + 5 - minusStrandNodes.featureNode.getMinY());
            }
        }
        return result + getSequenceDistance() / 2;
    }

    /**
     * Stacks each info graph below the running bottom with a 2.5 gap, shifting it so its own top
     * meets that line. E.g. bottom 10 and a graph spanning -4..6: 10 + 2.5 = 12.5, offset 12.5 + 4
     * = 16.5, new bottom 22.5. After the last graph 5 more units are added; with no graphs the
     * bottom is unchanged.
     */
    private void layoutInfoProviderNodes(MinMaxValues minMaxValues) {
        int n = belowSequenceNodes.size();
        for (int i = 0; i < n; i++) {
            SequentialChildNode infoNode = belowSequenceNodes.get(i);
            minMaxValues.maxY += 2.5;
            minMaxValues.maxY -= infoNode.getMinY();
            infoNode.setOffset(0, minMaxValues.maxY);
            minMaxValues.maxY += infoNode.getMaxY();
            NameNode nameNode = nameNodes.get(i);
            if (nameNode != null) {
                // Centres the name vertically on its graph in the graph's own coordinates, since
                // the name node is its child; a graph spanning -4..6 puts it at 1.
                nameNode.setOffset(0, (infoNode.getMaxY() + infoNode.getMinY()) / 2);
                double nm = nameNode.getNameMinX();
                // Only ever lowers minX, so a name that ends right of the current edge leaves it
                // unchanged.
                minMaxValues.minX(nm);
            }
            // NameSpaceNode graphs report their own left extent, which can widen the row further.
            if (infoNode instanceof NameSpaceNode) {
                double nm = ((NameSpaceNode) infoNode).getSpaceMinX();
                if (nm < minMaxValues.minX) {
                    minMaxValues.minX = nm;
                }
            }
        }
        if (!belowSequenceNodes.isEmpty()) {
            minMaxValues.maxY += 2.5 * 2;
        }
    }

    public SequencePart getSequencePart() {
        return sequencePart;
    }

    /**
     * The coordinates are ignored; every point of this row maps to the sequence part's child
     * index.
     */
    public int getChildIndex(double x, double y) {
        return sequencePart.childIndex();
    }

    /**
     * Distance between plus and minus strand is different, depending on whether features are displayed
     *
     * @return double
     */
    public double getSequenceDistance() {
        // Reads minusStrandNodes, so it returns 0 for a single strand and also while
        // createChildren runs, before the minus strand is assigned.
        if (minusStrandNodes != null) {
            if (editorModel.getFeatureLayoutModel().showFeatures() && (editorModel.getFeatureLayoutModel().getFeatureSpread() != FeatureSpreadMode.PILED)) {
                return 15 + 5;
            }
            return 15;
        }
        return 0;
    }

    /**
     * Subclasses supply the provider of selected regions; createChildren calls it once per
     * relayout and both strands share the result.
     */
    protected abstract FeatureInfoProvider getSelectionInfoProvider(AbstractSequentialEditorRootNode rootNode);

    /**
     * Each call returns a fresh clone of the root's feature settings, so the two strands never
     * share one settings object.
     */
    private FeatureRenderSettings getChildRenderSettings() {
        return (FeatureRenderSettings) rootNode.getFeatureRenderSettings().clone();
    }


    /**
     * @return true, if ticks are shown
     */
    private boolean ticksShown() {
        // Ticks count as shown only when the layout is ticked and numbers are not locked; this
        // moves separated plus-strand features to -40.
        return editorModel.getLayoutModel().isTicked() && !editorModel.getLayoutModel().isNumbersLocked();
    }

    public void cleanup() {
        // Unlike removeAllNodes, this cleans the children but leaves them attached and leaves the
        // strand bundles and lists as they are.
        synchronized (getChildren()) {
            for (ChildDrawingNode node : getChildren()) {
                node.cleanup();
            }
        }
    }

    /**
     * Holds one strand's nodes and the two settings objects they were built with; the create
     * methods are called in a set order because each reads fields assigned before it.
     */
    private final class Nodes implements Cleanupable {
        public FeatureRenderSettings featureRenderSettings;
        public FeatureRenderSettings selectionRenderSettings;
        public SequenceLineNode lineNode;
        public FeatureNode featureNode;
        public SequentialChildNode motifNode;
        public SequentialChildNode lettersNode;
        public SequentialChildNode restrictionSiteNode;
        public FeatureNode selectionNode;

        public void cleanup() {
            // The four core nodes are always created by both strand builders; motif and
            // restriction site nodes are optional.
            lineNode.cleanup();
            featureNode.cleanup();
            lettersNode.cleanup();
            selectionNode.cleanup();
            if (motifNode != null) {
                motifNode.cleanup();
            }
            if (restrictionSiteNode != null) {
                restrictionSiteNode.cleanup();
            }
        }

        public void setOffset(double yOffset) {
            // Moves the line, letters, selection and, when shown, motif nodes; feature and
            // restriction site nodes keep the offsets set elsewhere.
            lineNode.setOffset(0, yOffset);
            lettersNode.setOffset(0, yOffset);
            selectionNode.setOffset(0, yOffset);
            if (showMotifs()) {
                motifNode.setOffset(0, yOffset);
            }
        }

        public double getMinY() {
            // Top of the union of the strand's visible nodes, each measured with its offset; a
            // null node counts as 0, which keeps the baseline inside the range.
            double result = getMinY(lineNode);
            result = Math.min(result, getMinY(lettersNode));
            if (showFeatures()) {
                result = Math.min(result, getMinY(featureNode));
            }
            if (showMotifs()) {
                result = Math.min(result, getMinY(motifNode));
            }
            if (showRestrictionSites()) {
                result = Math.min(result, getMinY(restrictionSiteNode));
            }
            return result;
        }

        public double getMaxY() {
            // Counterpart of getMinY for the bottom edge, with the same visibility checks and null
            // handling.
            double result = getMaxY(lineNode);
            result = Math.max(result, getMaxY(lettersNode));
            if (showFeatures()) {
                result = Math.max(result, getMaxY(featureNode));
            }
            if (showMotifs()) {
                result = Math.max(result, getMaxY(motifNode));
            }
            if (showRestrictionSites()) {
                result = Math.max(result, getMaxY(restrictionSiteNode));
            }
            return result;
        }

        private double getMinY(SequentialChildNode node) {
            if (null == node) {
                return 0;
            } else {
                return node.getOffsetY() + node.getMinY();
            }
        }

        private double getMaxY(SequentialChildNode node) {
            if (null == node) {
                return 0;
            } else {
                return node.getOffsetY() + node.getMaxY();
            }
        }

        public void doLayoutWithPresentScaling(boolean ensureExactSize) {
            // Only visible nodes that implement ScalingSensitiveLayouter are laid out; the rest
            // are left as they are.
            if (showFeatures()) {
                doLayoutWithPresentScaling(ensureExactSize, featureNode);
            }
            if (showRestrictionSites()) {
                doLayoutWithPresentScaling(ensureExactSize, restrictionSiteNode);
            }
            if (showMotifs()) {
                doLayoutWithPresentScaling(ensureExactSize, motifNode);
            }
        }

        private void doLayoutWithPresentScaling(boolean ensureExactSize, SequentialChildNode node) {
            if (node instanceof ScalingSensitiveLayouter) {
                ((ScalingSensitiveLayouter) node).doLayoutWithPresentScaling(ensureExactSize);
            }
        }

        public void createLineNode(FeatureInfoProvider gapInfoProvider) {
            // The line is drawn in NOT_COMPACT mode, given as a constant source like the letters
            // node's.
            lineNode = new SequenceLineNode(letterPositionProvider, linePositionProvider, canvasRendererContext,
                    basicIndexer.getSequence(), gapInfoProvider, Sources.constant(CompactnessMode.NOT_COMPACT));
        }

        private void createSelectionNode(FeatureStrandMode mode, FeatureInfoProvider selectionInfoProvider, FeatureListener selectionListener) {
            selectionNode = new FeatureNode(canvasRendererContext, editorModel.getFeatureShowModel(), letterPositionProvider, linePositionProvider, selectionInfoProvider, mode, basicIndexer, selectionRenderSettings, selectionListener);
        }

        private void createLettersNode(boolean isPositive) {
            // isPositive chooses which strand's letters this node draws.
            lettersNode = new ClusterSequenceLettersNode(letterPositionProvider, linePositionProvider,
                    canvasRendererContext, rootNode.getMultiIndexer(), sequencePart, isPositive,
                    Sources.constant(CompactnessMode.NOT_COMPACT), canvasRendererFactory);
        }

        private void createFeatureNode(FeatureStrandMode mode, FeatureInfoProvider featureInfoProvider, FeatureListener featureListener) {
            featureNode = new FeatureNode(canvasRendererContext, editorModel.getFeatureShowModel(), letterPositionProvider, linePositionProvider, featureInfoProvider, mode, basicIndexer, featureRenderSettings, featureListener, AbstractSequenceNode.this);
        }

        private void createRestrictionSiteNode(RestrictionSiteInfoProviderModel providerModel) {
            // Restriction sites get the live distance source, while the motif node below receives
            // the number computed at the moment of its creation.
            restrictionSiteNode = (SequentialChildNode) providerModel.getSequenceNode(letterPositionProvider, linePositionProvider, AbstractSequenceNode.this, canvasRendererContext, basicIndexer.getSequence(), sequenceDistanceSource, false);
        }

        private void createMotifNode(MotifInfoProviderModel providerModel, FeatureStrandMode mode) {
            motifNode = (SequentialChildNode) providerModel.getSequenceNode(letterPositionProvider, linePositionProvider, AbstractSequenceNode.this, canvasRendererContext, basicIndexer.getSequence(), getSequenceDistance(), mode, false);
        }

        private void layout(double minY, double maxY) {
            // The selection lines span the row from minY to maxY; subtracting the selection node's
            // offset converts them to its local coordinates, e.g. a row of -30..40 with offset -10
            // gives -20..50.
            SelectionLines selectionLines = editorModel.getLayoutModel().getSelectionLines();
            selectionRenderSettings.selectionLines = selectionLines;
            selectionRenderSettings.lineTop = (float) (minY - selectionNode.getOffsetY());
            selectionRenderSettings.lineBottom = (float) (maxY - selectionNode.getOffsetY());
        }
    }

    /**
     * Running bounds during layout; the helpers only move a bound outward, and a bound that is
     * still NaN stays NaN because comparisons with NaN are false.
     */
    private static class MinMaxValues {
        double minX = Double.NaN;
        double minY = Double.NaN;
        double maxY = Double.NaN;

        public void minX(double minX) {
            if (minX < this.minX) {
                this.minX = minX;
            }
        }

        public void minY(double minY) {
            if (minY < this.minY) {
                this.minY = minY;
            }
        }

        public void maxY(double maxY) {
            if (maxY > this.maxY) {
                this.maxY = maxY;
            }
        }
    }
}
