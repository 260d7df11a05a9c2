/*
 * Lays out one sequence row of an alignment view as child drawing nodes: a forward strand, a
 * reverse strand when the layout model is double-stranded, an optional name label, mark and number
 * ruler, and one stacked graph per visible info provider. A full relayout runs
 * doLayoutWithPresentScaling, which cleans up every child, rebuilds the nodes from the editor
 * model, adds them in a fixed order and then computes offsets and bounds. When a child reports a
 * new size, only the offset pass reruns and the parent tracker is told. Each strand's nodes are
 * grouped in an inner StrandLayout, and vertical extents are accumulated in a LayoutBounds. The
 * gap between strands comes from getResolution, which restriction nodes also read through
 * heightSource; subclasses supply only the provider behind the selection layer.
 */
package com.zalvevio.plugins.editors.graphics.alignment;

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
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AbstractLinearSequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.EditorNameListener;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.FeatureListener;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.MultiSequenceEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractSequencePlotInfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.MotifInfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.RestrictionSiteInfoProvider;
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
import com.zalvevio.plugins.editors.graphics.sequence.ChildGapFeatureSource;
import com.zalvevio.plugins.editors.graphics.sequence.FeatureLayerNode;
import com.zalvevio.plugins.editors.graphics.sequence.FeatureProvider;
import com.zalvevio.plugins.editors.graphics.sequence.LinearizedFeatureProvider;
import com.zalvevio.plugins.editors.graphics.sequence.SequenceLineNode;
import com.zalvevio.plugins.editors.graphics.sequence.SequencePlotGraph;
import com.zalvevio.plugins.editors.graphics.sequence.info.CutSiteLayout;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Abstract base class for alignment layouts.
 */
public abstract class AbstractAlignmentLayout extends AbstractSequenceIndexNode implements Cleanupable,
        ScalingSensitiveLayouter, ChildSizeTracker
{
    /**
     * Integer formatter for the default locale, used only to print the sequence length, with digit
     * grouping, in the name label text.
     */
    private final NumberFormat numberFormat = NumberFormat.getIntegerInstance();
    
    /**
     * Restriction-site and motif providers get their nodes inside each StrandLayout, so
     * addInfoNodes skips these IDs to avoid drawing them again as stacked graphs below the
     * strands.
     */
    private static final Set<String> excludedProviderIds = CreateSet.<String>of(
            "RestrictionSiteInfoProvider", "MotifInfoProvider");
    private final AlignmentDrawingNode settings;
    private final AbstractLinearSequenceTypeEditor<?> editor;
    private final SequencePart sequencePart;
    private final BasicIndexer indexer;
    private final ChildSizeTracker parentTracker;
    /**
     * Gives the restriction node the resolution lazily: each get() calls getResolution(), so the
     * node sees 15 or 20 once bottomStrand is set rather than the value at the time it was
     * created.
     */
    private final Source<Double> heightSource = new Source<Double>()
    {
        @Override
        public Double get()
        {
            return getResolution();
        }
    };
    private SequentialChildNode sequenceNode;
    private SequentialChildNode extraNode;
    private NameLabelNode nameLabel;
    private SequenceMarkNode markNode;
    private SequenceNumberNode rulerNode;
    /**
     * Graph nodes stacked below the strands in the order they were added; nameLabels is kept
     * parallel to this list, index for index.
     */
    private final List<SequentialChildNode> sequenceNodes;
    /**
     * Holds a null entry for every graph that has no label, so index i always pairs with
     * sequenceNodes.get(i) in layoutSequenceNodes.
     */
    private final List<NameLabelNode> nameLabels;
    private StrandLayout topStrand;
    /**
     * Stays null unless the layout model is double-stranded; getResolution, addNodes and
     * updateLayout all branch on this null.
     */
    private StrandLayout bottomStrand;

    public AbstractAlignmentLayout(PositionProvider letterProvider, PositionProvider lineProvider, 
            AbstractLinearSequenceTypeEditor editor, AlignmentDrawingNode settings, SequencePart sequencePart,
            ChildSizeTracker parentTracker)
    {
        super(letterProvider, lineProvider);
        this.editor = editor;
        this.settings = settings;
        this.sequencePart = sequencePart;
        this.parentTracker = parentTracker;
        this.sequenceNodes = new ArrayList<SequentialChildNode>(0);
        this.nameLabels = new ArrayList<NameLabelNode>(0);
        // Indexer restricted to this row's sequence part; every node of the row reads its sequence
        // through it, while the residue track is given the settings' unrestricted indexer plus the
        // part.
        this.indexer = new DefaultBasicIndexer(settings.getIndexer(), sequencePart);
    }

    public Sequence getSequence2()
    {
        return this.indexer.getSequence();
    }

    @Override
    public void doLayoutWithPresentScaling(boolean presentScaling)
    {
        // The order is required: addNodes reads the fields buildNodes fills, and updateLayout
        // reads node extents that only exist after addNodes has run the strands' layoutNodes.
        clearLayout();
        buildNodes();
        addNodes(presentScaling);
        updateLayout();
    }

    @Override
    public void sizeOfChildChanged(ChildDrawingNode node)
    {
        // Only offsets and bounds are recomputed; nodes are not rebuilt. The parent is then told
        // that this layout's own size changed.
        updateLayout();
        
        this.parentTracker.sizeOfChildChanged(this);
    }

    private void clearLayout()
    {
        // Cleanup runs while holding the children list's monitor, so it does not interleave with
        // other code that synchronizes on that list.
        synchronized (getChildren())
        {
            for (ChildDrawingNode node : getChildren())
            {
                node.cleanup();
            }
        }

        this.sequenceNodes.clear();
        this.nameLabels.clear();
        this.rulerNode = null;

        // Strand nodes are also children and were cleaned above; the strand is cleaned as a whole
        // and dropped so the next build starts with bottomStrand null.
        if (this.topStrand != null)
        {
            this.topStrand.cleanup();
            this.topStrand = null;
        }

        if (this.bottomStrand != null)
        {
            this.bottomStrand.cleanup();
            this.bottomStrand = null;
        }

        this.markNode = null;
        this.nameLabel = null;
        this.sequenceNode = null;

        removeAllChildren();
    }

    private void buildNodes()
    {
        FeatureProvider selectionProvider = new LinearizedFeatureProvider(this.editor.getEditorModel().getFeatureShowModel(), this.indexer, 
                this.indexer.getBasicSequence());
        FeatureProvider parentSequenceProvider = new ChildGapFeatureSource(this.indexer);

        Sequence sequence = this.indexer.getSequence();
        FeatureProvider augmentedFeatureProvider = createViewFor(this.settings);

        boolean doubleStranded = this.editor.getEditorModel().getLayoutModel().isDoubleStranded();

        // The residue row uses CircularEndMarker as this layout's sequenceNode, added right after
        // the top strand's sequence view.
        this.sequenceNode = new CircularEndMarker(this.letterPositionProvider, this.linePositionProvider, 
                this.indexer, this.settings.usesFeatureBlocks());

        // Arguments bind by position: the linearized provider feeds the feature view, the
        // child-gap source feeds the sequence view, and the createViewFor provider feeds the
        // selection layer. With two strands the top strand shows positive and undefined-strand
        // features and leaves negative ones to the bottom strand; with one strand it shows all.
        this.topStrand = createStrand(
                selectionProvider, doubleStranded ? FeatureStrandMode.POSITIVE_AND_UNDEFINED : FeatureStrandMode.ALL,
                parentSequenceProvider, augmentedFeatureProvider);

        if (!this.editor.getEditorModel().getLayoutModel().isNamesHidden())
        {
            this.nameLabel = createNameNode(sequence);
        }

        if (this.settings.showsNumbers())
        {
            this.rulerNode = new SequenceNumberNode(this.letterPositionProvider, this.linePositionProvider, this.editor,
                    this.indexer);
        }

        // A mark is only possible in a multi-sequence editor, since the node needs that editor
        // type.
        if (this.editor instanceof MultiSequenceEditor && this.editor.getEditorModel().getLayoutModel().showMark())
        {
            this.markNode = new SequenceMarkNode((MultiSequenceEditor)this.editor, this.sequencePart.locator());
            this.markNode.setOffset(-10, 0);
        }

        // With both a mark at -10 and a name label, the label is moved to -15 so it sits further
        // left than the mark.
        if (this.markNode != null && this.nameLabel != null)
        {
            this.nameLabel.setOffset(-15, 0);
        }

        if (doubleStranded)
        {
            this.bottomStrand = createReverseStrand(selectionProvider, parentSequenceProvider, augmentedFeatureProvider);
        }
    }

    /**
     * Builds the forward strand's nodes in order: sequence view, feature view, residue track, then
     * the selection layer and the optional restriction and motif nodes. Render and selection
     * settings are cloned per strand because updateSelection writes lineTop and lineBottom into
     * the selection settings, so each strand needs its own object.
     */
    private StrandLayout createStrand(FeatureProvider featureSource, FeatureStrandMode strandMode,
            FeatureProvider sequenceSource, FeatureProvider selectionProvider)
    {
        StrandLayout layout = new StrandLayout();
        layout.renderSettings = cloneRenderSettings();
        layout.createSequenceView(sequenceSource);
        layout.createFeatureView(strandMode, featureSource, this.editor.getFeatureListener(0));
        layout.createSequenceTrack(true);

        layout.selectionSettings = (FeatureRenderSettings)this.settings.getSelectionRenderSettings().clone();
        layout.createSelectionLayer(strandMode, selectionProvider, this.editor.getSelectionListener(0));
        // A node is created only when the info model has this provider; otherwise restrictionNode
        // stays null, which cleanup and getNodeMinY/getNodeMaxY allow for.
        RestrictionSiteInfoProvider restrictionProvider =
                (RestrictionSiteInfoProvider)this.editor.getEditorModel().getSequenceInfoModel().getDataProvider(
                        "RestrictionSiteInfoProvider");

        if (restrictionProvider != null)
        {
            layout.createRestrictionNode(restrictionProvider);
        }

        MotifInfoProvider motifProvider =
                (MotifInfoProvider)this.editor.getEditorModel().getSequenceInfoModel().getDataProvider("MotifInfoProvider");

        if (motifProvider != null)
        {
            layout.createMotifNode(motifProvider, strandMode);
        }

        return layout;
    }

    /**
     * Mirrors createStrand for the reverse strand: features limited to NEGATIVE, selection to
     * NEGATIVE_AND_UNDEFINED, residues drawn with regularStrand false, listener index 1. No
     * restriction node is made, so computeBottomOffset reads the top strand's restriction node.
     */
    private StrandLayout createReverseStrand(FeatureProvider featureSource, FeatureProvider sequenceSource, 
            FeatureProvider selectionProvider)
    {
        StrandLayout layout = new StrandLayout();
        layout.renderSettings = cloneRenderSettings();
        layout.createSequenceView(sequenceSource);
        layout.createFeatureView(FeatureStrandMode.NEGATIVE, featureSource, this.editor.getFeatureListener(1));
        layout.createSequenceTrack(false);
        layout.selectionSettings = (FeatureRenderSettings)this.settings.getSelectionRenderSettings().clone();
        layout.createSelectionLayer(FeatureStrandMode.NEGATIVE_AND_UNDEFINED, selectionProvider, this.editor.getSelectionListener(1));

        MotifInfoProvider motifProvider =
                (MotifInfoProvider)this.editor.getEditorModel().getSequenceInfoModel().getDataProvider("MotifInfoProvider");

        if (motifProvider != null)
        {
            layout.createMotifNode(motifProvider, FeatureStrandMode.NEGATIVE);
        }

        return layout;
    }

    /**
     * Builds the label's multi-line text: name, organism, wrapped description and length, each
     * separated by the platform line separator, then applies StringTools.truncate with 80. The
     * visible label text comes from the layout model's selected formatter.
     */
    private NameLabelNode createNameNode(Sequence sequence)
    {
        StringBuffer buf = new StringBuffer();
        buf.append("Name: ").append(sequence.getName());
        buf.append(Platform.getLineSeparator());

        String commonSpeciesName = SequenceNameFormatterTools.getCommonSpeciesFormatter().getNameNoHtml(sequence);
        String speciesName = SequenceNameFormatterTools.getSpeciesFormatter().getNameNoHtml(sequence);

        // The Organism line appears if either name is set. With both it reads "Homo sapiens
        // (human)"; with only one, just that name is printed.
        if (!SequenceNameFormatter.NO_LABEL.equals(commonSpeciesName)
                || !SequenceNameFormatter.NO_LABEL.equals(speciesName))
        {
            buf.append("Organism: ");

            if (!SequenceNameFormatter.NO_LABEL.equals(speciesName))
            {
                buf.append(speciesName);

                if (!SequenceNameFormatter.NO_LABEL.equals(commonSpeciesName))
                {
                    buf.append(" (").append(commonSpeciesName).append(")");
                }
            }
            else
            {
                buf.append(commonSpeciesName);
            }

            buf.append(Platform.getLineSeparator());
        }

        // The description is wrapped on whole words at 80 characters and skipped when it is null
        // or empty.
        if (sequence.getDescription() != null && sequence.getDescription().length() > 0)
        {
            buf.append(StringTools.wrapWholeWord("Description: " + sequence.getDescription(), 80,
                    Platform.getLineSeparator()));
        }

        // Length is the last line, so no separator follows it.
        buf.append("Length: ").append(this.numberFormat.format(sequence.getLength()));

        StringTools.truncate(buf, Platform.getLineSeparator(), 80);

        return new NameLabelNode(this.editor, this.editor.getNameListener(),
                this.editor.getEditorModel().getLayoutModel().getSelectedFormatter().getName(sequence), sequence, buf.toString());
    }

    private boolean showsMotifGraph()
    {
        return this.editor.getEditorModel().getSequenceInfoModel().showGraph("MotifInfoProvider");
    }

    private boolean showsRestrictionGraph()
    {
        return this.editor.getEditorModel().getSequenceInfoModel().showGraph("RestrictionSiteInfoProvider");
    }

    private boolean showsFeatures()
    {
        return this.editor.getEditorModel().getFeatureLayoutModel().showFeatures();
    }

    /**
     * Adds children in a fixed order: top strand nodes with the residue row, ruler, name label and
     * mark, then bottom strand nodes, then info graphs, then selection layers, and extraNode last
     * when set. Optional nodes are added only while their show flag is on.
     */
    private void addNodes(boolean presentScaling)
    {
        addChild(this.topStrand.sequenceView);
        addChild(this.sequenceNode);
        if (showsFeatures())
        {
            addChild(this.topStrand.featureView);
        }
        if (showsMotifGraph())
        {
            addChild(this.topStrand.motifNode);
        }
        addChild(this.topStrand.sequenceTrack);
        if (showsRestrictionGraph())
        {
            addChild(this.topStrand.restrictionNode);
        }
        // Strand subnodes are laid out only after they are added, so updateLayout can later read
        // their extents.
        this.topStrand.layoutNodes(presentScaling);
        if (this.rulerNode != null)
        {
            addChild(this.rulerNode);
        }
        if (this.nameLabel != null)
        {
            addChild(this.nameLabel);
        }
        if (this.markNode != null)
        {
            if (this.editor.getEditorModel().getLayoutModel().showMark())
            {
                addChild(this.markNode);
            }
        }

        if (this.bottomStrand != null)
        {
            addChild(this.bottomStrand.sequenceView);
            if (showsFeatures())
            {
                addChild(this.bottomStrand.featureView);
            }
            if (showsMotifGraph())
            {
                addChild(this.bottomStrand.motifNode);
            }
            addChild(this.bottomStrand.sequenceTrack);

            this.bottomStrand.layoutNodes(presentScaling);
        }

        // The info graphs are added last among content nodes; layoutSequenceNodes later stacks
        // them below both strands.
        addInfoNodes(presentScaling, excludedProviderIds);

        // Selection layers are added after all strand and graph nodes, each strand contributing
        // its own layer.
        addChild(this.topStrand.selectionLayer);
        if (this.bottomStrand != null)
        {
            addChild(this.bottomStrand.selectionLayer);
        }

        if (this.extraNode != null)
        {
            addChild(this.extraNode);
        }
    }

    private void addInfoNodes(boolean presentScaling, Set<String> excludedProviderIds)
    {
        SequenceInfoModel infoModel = this.editor.getEditorModel().getSequenceInfoModel();
        InfoProvider[] providers = infoModel.getDataProviders();

        for (int i = 0; i < providers.length; ++i)
        {
            // showGraph(i) is indexed in the same order as the getDataProviders array.
            if (infoModel.showGraph(i) && !excludedProviderIds.contains(providers[i].getId()))
            {
                addInfoProviderNodes(providers[i], presentScaling);
            }
        }
    }

    private void addInfoProviderNodes(InfoProvider provider, boolean presentScaling)
    {
        // A cut-site provider can yield several entries, and each becomes its own stacked node
        // with its own label and listener.
        if (provider instanceof CutSiteLayout)
        {
            CutSiteLayout.LayoutEntry[] lay = ((CutSiteLayout)provider).layout(this.letterPositionProvider,
                    this.linePositionProvider, this.editor, this.settings, this.settings.getIndexer(), this.sequencePart);

            for (int i = 0; i < lay.length; ++i)
            {
                addProviderNode(provider, lay[i].node, lay[i].label, lay[i].listener);
            }
        }
        else if (provider instanceof AbstractSequencePlotInfoProvider)
        {
            AbstractSequencePlotInfoProvider<?> p = (AbstractSequencePlotInfoProvider<?>)provider;

            // A plot graph is added only when the provider's model enables it for this row's
            // sequence, and it is labelled with the model's canvas name.
            if (p.getInfoProviderModel().showForSequence(this.indexer.getSequence()))
            {
                SequentialChildNode node = new SequencePlotGraph(this.letterPositionProvider,
                        this.linePositionProvider, this.editor, this.indexer, p);
                addProviderNode(provider, node, p.getInfoProviderModel().getCanvasName(), null);
            }
        }
    }

    private void addProviderNode(InfoProvider provider, SequentialChildNode node, String label,
            EditorNameListener listener)
    {
        addChild(node);
        this.sequenceNodes.add(node);

        // A label is attached as a child of the graph node itself, so it moves with the node's
        // offset; hidden names or a null label store null to keep the lists aligned.
        if (label != null && !this.editor.getEditorModel().getLayoutModel().isNamesHidden())
        {
            NameLabelNode lb = new NameLabelNode(this.editor, listener, label, node);
            node.addChild(lb);
            this.nameLabels.add(lb);
        }
        else
        {
            this.nameLabels.add(null);
        }
    }

    /**
     * Places the nodes and derives this layout's bounds in one pass: strand extents, the strand
     * split by half the resolution, the left edge from label or mark, stacked graphs below, and
     * finally the selection line span. It is rerun on every child size change.
     */
    private void updateLayout()
    {
        LayoutBounds bounds = new LayoutBounds();
        bounds.minY = this.topStrand.sequenceTrack.getMinY();
        bounds.maxY = this.topStrand.sequenceTrack.getMaxY();
        bounds.minX = this.topStrand.sequenceTrack.getMinX();
        // Clamps the sequence view to at most 5 units on each side of the row. For example, a
        // track spanning -8 to 3 gives a view from -5 to 3.
        this.topStrand.sequenceView.setMinY(Math.max(-5, bounds.minY));
        this.topStrand.sequenceView.setMaxY(Math.min(5, bounds.maxY));

        if (showsFeatures())
        {
            double topOffset = computeTopOffset();
            this.topStrand.featureView.setOffset(0, topOffset);
        }

        // Top-strand extents are read after the feature view has been offset, so they include it.
        bounds.minY = this.topStrand.getMinY();
        bounds.maxY = this.topStrand.getMaxY();

        if (this.bottomStrand != null)
        {
            // With features hidden or piled, 2.5 extra units are reserved above the strands.
            if (!this.editor.getEditorModel().getFeatureLayoutModel().showFeatures()
                    || this.editor.getEditorModel().getFeatureLayoutModel().getFeatureSpread() == FeatureSpreadMode.PILED)
            {
                bounds.minY -= 2.5;
            }

            // The strands move apart by half the resolution each. For example, a resolution of 15
            // shifts the top strand to -7.5 and the bottom to +7.5.
            double shift = getResolution() / 2.0;

            this.topStrand.shiftVertically(-shift);

            // The bottom sequence view copies the top view's clamped range rather than clamping
            // its own.
            this.bottomStrand.sequenceView.setMinY(this.topStrand.sequenceView.getMinY());
            this.bottomStrand.sequenceView.setMaxY(this.topStrand.sequenceView.getMaxY());

            this.bottomStrand.shiftVertically(shift);

            bounds.minY -= shift;

            if (showsFeatures())
            {
                double bottomOffset = computeBottomOffset();
                this.bottomStrand.featureView.setOffset(0, bottomOffset);
            }

            // With no features, restriction or motif graphs, the row is made symmetric. For
            // example, a minY of -5 becomes -7.5 and then -15 after the shift, and maxY becomes
            // 15.
            if (!showsFeatures() && !showsRestrictionGraph() && !showsMotifGraph())
            {
                bounds.maxY = -bounds.minY;
            }
            else
            {
                bounds.maxY = Math.max(this.topStrand.getMaxY(), this.bottomStrand.getMaxY());
            }
        }

        // The left edge follows the name label's text start, otherwise the mark's preferred
        // position, otherwise the residue track's minX.
        if (this.nameLabel != null)
        {
            bounds.minX = this.nameLabel.getTextOffsetX() + this.nameLabel.getOffsetX();
        }
        else if (this.markNode != null)
        {
            bounds.minX = this.markNode.getPreferredOffsetX() + this.markNode.getOffsetX();
        }

        // Stacked graphs start below maxY and push it down, and they can also move minX further
        // left.
        layoutSequenceNodes(bounds);

        setMinY(bounds.minY);
        setMaxY(bounds.maxY);
        setMinX(bounds.minX);

        // Each strand's selection lines span the final bounds of the whole row, not just the
        // strand itself.
        this.topStrand.updateSelection(bounds.minY, bounds.maxY);
        if (this.bottomStrand == null)
        {
            return;
        }
        this.bottomStrand.updateSelection(bounds.minY, bounds.maxY);
    }

    /**
     * Vertical offset for the top feature view: 0 on the sequence, -15 otherwise, -40 when
     * separated with ticks. It moves further up to keep 5 units clear of the restriction and motif
     * graphs, then lifts by half the resolution. For example, with SEPARATED mode, no ticks, a
     * restriction minY of -30 and a feature maxY of 10, min(-15, -45) gives -45, and a resolution
     * of 0 returns -45.
     */
    private double computeTopOffset()
    {
        double offset = 0;
        FeaturePositionMode positionMode = this.editor.getEditorModel().getFeatureLayoutModel().getFeaturePositionMode();

        if (positionMode != FeaturePositionMode.ON_SEQUENCE)
        {
            offset = -15;
        }

        if (positionMode == FeaturePositionMode.SEPARATED)
        {
            if (showsTicks())
            {
                offset = -40;
            }

            if (showsRestrictionGraph())
            {
                offset = Math.min(offset, this.topStrand.restrictionNode.getMinY() - 5 - this.topStrand.featureView.getMaxY());
            }

            if (showsMotifGraph())
            {
                offset = Math.min(offset, this.topStrand.motifNode.getOffsetY() + this.topStrand.motifNode.getMinY() - 5 - this.topStrand.featureView.getMaxY());
            }
        }

        // Half the resolution is applied here because shiftVertically does not move the feature
        // view.
        return offset - getResolution() / 2.0;
    }

    /**
     * Mirror of computeTopOffset for the bottom feature view: 15 off the sequence, then moved
     * further down so it stays 5 units below the top strand's restriction graph and the bottom
     * motif graph, and finally moved down by half the resolution.
     */
    private double computeBottomOffset()
    {
        double offset = 0;

        FeaturePositionMode positionMode = this.editor.getEditorModel().getFeatureLayoutModel().getFeaturePositionMode();

        if (positionMode != FeaturePositionMode.ON_SEQUENCE)
        {
            offset = 15;
        }

        if (positionMode == FeaturePositionMode.SEPARATED)
        {
            if (showsRestrictionGraph())
            {
                offset = Math.max(offset, this.topStrand.restrictionNode.getMaxY() + 5 - this.bottomStrand.featureView.getMinY());
            }

            if (showsMotifGraph())
            {
                offset = Math.max(offset, this.bottomStrand.motifNode.getOffsetY() + this.bottomStrand.motifNode.getMaxY() + 5 - this.bottomStrand.featureView.getMinY());
            }
        }

        return offset + getResolution() / 2.0;
    }

    /**
     * Stacks each graph 2.5 units below the previous bottom, aligning the node's minY there. For
     * example, with maxY 15 and a node spanning -4 to 6, the offset becomes 21.5 and maxY becomes
     * 27.5; a final 5-unit margin is added if any graph exists.
     */
    private void layoutSequenceNodes(LayoutBounds bounds)
    {
        int size = this.sequenceNodes.size();

        for (int i = 0; i < size; ++i)
        {
            SequentialChildNode node = this.sequenceNodes.get(i);
            bounds.maxY += 2.5;
            bounds.maxY -= node.getMinY();
            node.setOffset(0, bounds.maxY);
            bounds.maxY += node.getMaxY();

            NameLabelNode nameLabel = this.nameLabels.get(i);

            if (nameLabel != null)
            {
                // Each label is centred vertically on its node's local range.
                nameLabel.setOffset(0, (node.getMaxY() + node.getMinY()) / 2.0);
                // Because extendMinX compares with <, it would never change a NaN value; minX
                // already holds a number from updateLayout before this runs.
                bounds.extendMinX(nameLabel.getTextOffsetX());
            }

            // Column-bound nodes can move the left edge to their label offset when that offset
            // lies further left.
            if (node instanceof ColumnBoundNode)
            {
                double newMinX = ((ColumnBoundNode)node).getMinLabelOffset();

                if (newMinX < bounds.minX)
                {
                    bounds.minX = newMinX;
                }
            }
        }

        if (!this.sequenceNodes.isEmpty())
        {
            bounds.maxY += 5;
        }
    }

    @Override
    public SequencePart getSequencePart()
    {
        return this.sequencePart;
    }

    @Override
    public int indexAt(double x, double y)
    {
        // Any point inside this layout maps to the part's child index; x and y are not used.
        return this.sequencePart.childIndex();
    }

    /**
     * Vertical distance between the two strands: 0 with one strand, 20 with two strands and
     * spread-out features shown, 15 with two strands otherwise.
     */
    @Override
    public double getResolution()
    {
        if (this.bottomStrand != null)
        {
            if (this.editor.getEditorModel().getFeatureLayoutModel().showFeatures()
                    && this.editor.getEditorModel().getFeatureLayoutModel().getFeatureSpread() != FeatureSpreadMode.PILED)
            {
                return 20.0;
            }

            return 15.0;
        }

        return 0.0;
    }

    protected abstract FeatureProvider createViewFor(AlignmentDrawingNode settings);

    private FeatureRenderSettings cloneRenderSettings()
    {
        return (FeatureRenderSettings)this.settings.getRenderSettings().clone();
    }

    /**
     * Ticks count only when they are on and the numbers are not locked; computeTopOffset then uses
     * -40.
     */
    private boolean showsTicks()
    {
        return this.editor.getEditorModel().getLayoutModel().isTicked() && !this.editor.getEditorModel().getLayoutModel().isNumbersLocked();
    }

    /**
     * Cleans the children only; the strand and list fields stay set until clearLayout runs on the
     * next relayout.
     */
    @Override
    public void cleanup()
    {
        synchronized (getChildren())
        {
            for (ChildDrawingNode node : getChildren())
            {
                node.cleanup();
            }
        }
    }

    /**
     * Holds one strand's nodes and its cloned settings. The motif and restriction nodes may be
     * null, and the bottom strand never has a restriction node.
     */
    private final class StrandLayout implements Cleanupable
    {
        public FeatureRenderSettings renderSettings;
        public FeatureRenderSettings selectionSettings;
        public SequenceLineNode sequenceView;
        public FeatureLayerNode featureView;
        public SequentialChildNode motifNode;
        public SequentialChildNode sequenceTrack;
        public SequentialChildNode restrictionNode;
        public FeatureLayerNode selectionLayer;

        /**
         * The four core nodes are always created by createStrand and createReverseStrand, so only
         * the two optional nodes need null checks.
         */
        @Override
        public void cleanup()
        {
            this.sequenceView.cleanup();
            this.featureView.cleanup();
            this.sequenceTrack.cleanup();
            this.selectionLayer.cleanup();

            if (this.motifNode != null)
            {
                this.motifNode.cleanup();
            }

            if (this.restrictionNode != null)
            {
                this.restrictionNode.cleanup();
            }
        }

        /**
         * Moves the strand's sequence, residue and selection nodes, and its motif node when shown.
         * The feature view is not moved here because computeTopOffset and computeBottomOffset
         * already include half the resolution.
         */
        public void shiftVertically(double shift)
        {
            this.sequenceView.setOffset(0, shift);
            this.sequenceTrack.setOffset(0, shift);
            this.selectionLayer.setOffset(0, shift);

            if (showsMotifGraph())
            {
                this.motifNode.setOffset(0, shift);
            }
        }

        /**
         * Extent is taken over the nodes currently shown; a missing node counts as 0, which pulls
         * the range toward 0.
         */
        public double getMinY()
        {
            double result = Math.min(getNodeMinY(this.sequenceView), getNodeMinY(this.sequenceTrack));

            if (showsFeatures())
            {
                result = Math.min(result, getNodeMinY(this.featureView));
            }

            if (showsMotifGraph())
            {
                result = Math.min(result, getNodeMinY(this.motifNode));
            }

            if (showsRestrictionGraph())
            {
                result = Math.min(result, getNodeMinY(this.restrictionNode));
            }

            return result;
        }

        public double getMaxY()
        {
            double result = Math.max(getNodeMaxY(this.sequenceView), getNodeMaxY(this.sequenceTrack));

            if (showsFeatures())
            {
                result = Math.max(result, getNodeMaxY(this.featureView));
            }

            if (showsMotifGraph())
            {
                result = Math.max(result, getNodeMaxY(this.motifNode));
            }

            if (showsRestrictionGraph())
            {
                result = Math.max(result, getNodeMaxY(this.restrictionNode));
            }

            return result;
        }

        private double getNodeMinY(SequentialChildNode node)
        {
            if (node == null)
            {
                return 0.0;
            }

            // The offset is added so the value is in this layout's coordinates, not the node's
            // own.
            return node.getOffsetY() + node.getMinY();
        }

        private double getNodeMaxY(SequentialChildNode node)
        {
            if (node == null)
            {
                return 0.0;
            }

            return node.getOffsetY() + node.getMaxY();
        }

        /**
         * Only shown nodes that implement ScalingSensitiveLayouter are laid out, using the scaling
         * flag of the outer relayout.
         */
        public void layoutNodes(boolean presentScaling)
        {
            if (showsFeatures())
            {
                layoutNode(presentScaling, this.featureView);
            }
            if (showsRestrictionGraph())
            {
                layoutNode(presentScaling, this.restrictionNode);
            }
            if (showsMotifGraph())
            {
                layoutNode(presentScaling, this.motifNode);
            }
        }

        private void layoutNode(boolean presentScaling, SequentialChildNode node)
        {
            if (node instanceof ScalingSensitiveLayouter)
            {
                ((ScalingSensitiveLayouter)node).doLayoutWithPresentScaling(presentScaling);
            }
        }

        /**
         * Both strands' sequence views use the same sequence and source and are always
         * non-compact.
         */
        public void createSequenceView(FeatureProvider sequenceSource)
        {
            this.sequenceView = new SequenceLineNode(AbstractAlignmentLayout.this.letterPositionProvider,
                    AbstractAlignmentLayout.this.linePositionProvider, AbstractAlignmentLayout.this.editor,
                    AbstractAlignmentLayout.this.indexer.getSequence(), sequenceSource,
                    Sources.<CompactnessMode>constant(CompactnessMode.NOT_COMPACT));
        }

        private void createSelectionLayer(FeatureStrandMode strands, FeatureProvider featureProvider, 
                FeatureListener listener)
        {
            this.selectionLayer = new FeatureLayerNode(AbstractAlignmentLayout.this.editor, AbstractAlignmentLayout.this.editor.getEditorModel().getFeatureShowModel(),
                    AbstractAlignmentLayout.this.letterPositionProvider, AbstractAlignmentLayout.this.linePositionProvider, featureProvider, 
                    strands, AbstractAlignmentLayout.this.indexer,  this.selectionSettings, listener);
        }

        private void createFeatureView(FeatureStrandMode strands, FeatureProvider featureProvider, FeatureListener listener)
        {
            this.featureView = new FeatureLayerNode(AbstractAlignmentLayout.this.editor, 
                    AbstractAlignmentLayout.this.editor.getEditorModel().getFeatureShowModel(),
                    AbstractAlignmentLayout.this.letterPositionProvider, AbstractAlignmentLayout.this.linePositionProvider, 
                    featureProvider, strands, AbstractAlignmentLayout.this.indexer, this.renderSettings, listener, 
                    AbstractAlignmentLayout.this);
        }

        /**
         * The residue track is built from the settings' indexer and the sequence part;
         * regularStrand distinguishes forward from reverse rows.
         */
        private void createSequenceTrack(boolean regularStrand)
        {
            this.sequenceTrack = new AlignmentResidueNode(AbstractAlignmentLayout.this.letterPositionProvider,
                    AbstractAlignmentLayout.this.linePositionProvider, AbstractAlignmentLayout.this.editor,
                    AbstractAlignmentLayout.this.settings.getIndexer(), AbstractAlignmentLayout.this.sequencePart, regularStrand,
                    Sources.<CompactnessMode>constant(CompactnessMode.NOT_COMPACT));
        }

        private void createRestrictionNode(RestrictionSiteInfoProvider restrictionProvider)
        {
            this.restrictionNode = (SequentialChildNode)restrictionProvider.getInfoProviderModel().getSequenceNode(
                    AbstractAlignmentLayout.this.letterPositionProvider, AbstractAlignmentLayout.this.linePositionProvider, 
                    AbstractAlignmentLayout.this, AbstractAlignmentLayout.this.editor,
                    AbstractAlignmentLayout.this.indexer.getSequence(), AbstractAlignmentLayout.this.heightSource, false);
        }

        /**
         * Unlike the restriction node, the motif node receives the resolution as a plain value
         * computed when it is created, not through heightSource.
         */
        private void createMotifNode(MotifInfoProvider motifProvider, FeatureStrandMode strandMode)
        {
            this.motifNode = (SequentialChildNode)motifProvider.getInfoProviderModel().getSequenceNode(
                    AbstractAlignmentLayout.this.letterPositionProvider, AbstractAlignmentLayout.this.linePositionProvider, 
                    AbstractAlignmentLayout.this, AbstractAlignmentLayout.this.editor,
                    AbstractAlignmentLayout.this.indexer.getSequence(), AbstractAlignmentLayout.this.getResolution(), strandMode, false);
        }

        /**
         * Stores the line span relative to the selection layer's own offset. For example, with
         * bounds -15 to 15 and a layer offset of -7.5, lineTop is -7.5 and lineBottom is 22.5.
         */
        private void updateSelection(double minY, double maxY)
        {
            SelectionLines mode = AbstractAlignmentLayout.this.editor.getEditorModel().getLayoutModel().getSelectionLines();
            this.selectionSettings.selectionLines = mode;
            this.selectionSettings.lineTop = (float)(minY - this.selectionLayer.getOffsetY());
            this.selectionSettings.lineBottom = (float)(maxY - this.selectionLayer.getOffsetY());
        }
    }

    /**
     * Working bounds for updateLayout. Fields start as NaN and must be assigned directly before
     * the extend methods can change them, since any comparison with NaN is false.
     */
    private static class LayoutBounds
    {
        double minX;
        double minY;
        double maxY;

        private LayoutBounds()
        {
            this.minX = Double.NaN;
            this.minY = Double.NaN;
            this.maxY = Double.NaN;
        }

        public void extendMinX(double val)
        {
            if (val < this.minX)
            {
                this.minX = val;
            }
        }

        public void extendMinY(double val)
        {
            if (val < this.minY)
            {
                this.minY = val;
            }
        }

        public void extendMaxY(double val)
        {
            if (val > this.maxY)
            {
                this.maxY = val;
            }
        }
    }
}
