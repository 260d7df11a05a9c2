/*
 * Builds and lays out the drawing nodes for one sequence line of a cluster editor: the sequence
 * line, optional features, the letters, graph nodes from info providers, a selection overlay, and
 * optional shade and match-end nodes. doLayoutWithPresentScaling is the entry point. It cleans up
 * and drops the old children, creates new ones from the editor model, adds them, and then works
 * out this node's bounds from theirs. The bounds are held in minX, minY and maxY while
 * layoutChildren runs and are then copied onto the node. Subclasses supply only the feature
 * provider for the selection.
 */
package com.zalvevio.plugins.editors.graphics.alignment.drawing;

import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.editors.graphics.sequence.SequentialChildNode;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.ChildSizeTracker;
import com.zalvevio.api.clc.graphics.framework.ScalingSensitiveLayouter;
import com.zalvevio.api.clc.plugins.editors.graphics.SequentialCanvasRendererFactory;
import com.zalvevio.api.clc.plugins.editors.graphics.alignment.drawing.AbstractSequentialEditorRootNode;
import com.zalvevio.api.clc.plugins.editors.graphics.alignment.drawing.ClusterSequenceLettersNode;
import com.zalvevio.api.clc.plugins.editors.graphics.alignment.drawing.NameNode;
import com.zalvevio.api.clc.plugins.editors.graphics.alignment.drawing.NameSpaceNode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.EditorNameListener;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.LinearSequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.drawing.AlignmentSequenceGraphNode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.drawing.FeatureNode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.drawing.ScaledLetterBoxNode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.drawing.SequenceLineNode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.features.FastFeatureProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.features.FeatureInfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.features.GapFeatureProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractSequencePlotInfoProviderModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProviderModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.SequenceGraphNodeProviderModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureLayoutModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureNameMode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeaturePositionMode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureSpreadMode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureStrandMode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SequenceInfoModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureRenderSettings;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.SelectionLines;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.AssemblyCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.SequenceClusterCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.SequenceClusterEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.sidepanel.CompactnessMode;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.DefaultBasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.DefaultSingleIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.Wrap;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.index.ConsensusIndexer;
import com.zalvevio.plugins.editors.graphics.sequencecluster.drawing.MatchEndsNode;
import com.zalvevio.plugins.editors.graphics.sequencecluster.drawing.ShadeNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Base class for the content of a single sequence in a sequence type editor
 * cluster.
 *
 */
public abstract class AbstractSequenceDataNode extends
		SequentialChildNode implements Cleanupable,
		ScalingSensitiveLayouter, ChildSizeTracker {

	// -----------------------------------------------------------------------------------------------------//
	//--------------------------------------------------FIELDS----------------------------------------------//
	// -----------------------------------------------------------------------------------------------------//

	private final AbstractSequentialEditorRootNode rootNode;

	private final SequenceClusterCanvasRendererContext canvasRendererContext;

	private final SequenceClusterEditorModel editorModel;

	/** The part that we used for this line. */
	protected final SequencePart sequencePart;

	/**
	 * The basic indexer for this line.
	 */
	private final BasicIndexer basicIndexer;

	/**
	 * Both are cloned from the root's selection settings and then adjusted per line in
	 * layoutChildren; the plus settings are the ones handed to selectionNode.
	 */
	private final FeatureRenderSettings plusSelectionRenderSettings;
	private final FeatureRenderSettings minusSelectionRenderSettings;

	/**
	 * Parent that is told, through sizeOfChildChanged(this), after this node has laid itself out
	 * again.
	 */
	private final ChildSizeTracker childSizeTracker;

	/**
	 * When true, createChildren builds no match-ends node.
	 */
	private final boolean hideMatchEnds;
	/**
	 * Passed to each InfoProviderNode, which applies it to ScaledLetterBoxNode graphs.
	 */
	private final boolean hideInfoProviderScales;

	/**
	 * Children are rebuilt by createChildren and reset to null by removeAllNodes; shadeNode and
	 * matchEndsNode stay null when their condition does not hold.
	 */
	private SequentialChildNode lineNode;
	private FeatureNode featureNode;
	private SequentialChildNode lettersNode;
	private FeatureNode selectionNode;
	private SequentialChildNode matchEndsNode;

	private SequentialChildNode shadeNode;

	/**
	 * Graph nodes stacked under the sequence in the order they were added; layoutInfoProviderNodes
	 * offsets them downward one after another.
	 */
	private final List<SequentialChildNode> belowSequenceNodes;
	/**
	 * Wrappers that pair each below-sequence node with its canvas name and name listener; package
	 * code reads them through getInfoProviderNodes.
	 */
	private final List<InfoProviderNode> infoProviderNodes;

	/**
	 * Reads the compactness from the assembly model on every get(), so children given this source
	 * see the current mode rather than the one in force when they were built.
	 */
	private final Source<CompactnessMode> compactnessMode;

	/**
	 * Working bounds used by layoutChildren; they are NaN until the first layout.
	 */
	private double minX = Double.NaN;
	private double minY = Double.NaN;
	private double maxY = Double.NaN;

	private final SequentialCanvasRendererFactory canvasRendererFactory;

	// -----------------------------------------------------------------------------------------------------//
	//----------------------------------------------CONSTRUCTOR---------------------------------------------//
	// -----------------------------------------------------------------------------------------------------//

	public AbstractSequenceDataNode(PositionProvider letterPositionProvider,
			PositionProvider linePositionProvider,
			SequenceClusterCanvasRendererContext canvasRendererContext,
			AbstractSequentialEditorRootNode rootNode, SequencePart part,
			ChildSizeTracker childHeightTracker, boolean hideMatchEnds, boolean hideInfoProviderScales,
			SequentialCanvasRendererFactory canvasRendererFactory) {
		super(letterPositionProvider, linePositionProvider);
		this.canvasRendererContext = canvasRendererContext;
		editorModel = canvasRendererContext.getEditorModel();
		this.rootNode = rootNode;
		sequencePart = part;
		childSizeTracker = childHeightTracker;
		belowSequenceNodes = new ArrayList<SequentialChildNode>(0);
		infoProviderNodes = new ArrayList<InfoProviderNode>(0);
		compactnessMode  = new Source<CompactnessMode>() {
			@Override
			public CompactnessMode get() {
				return editorModel.getAssemblyModel().getCompactness();
			}
		};
		this.hideMatchEnds = hideMatchEnds;
		this.hideInfoProviderScales = hideInfoProviderScales;
		this.canvasRendererFactory = canvasRendererFactory;

		// Indexer over this line's part within the root's multi indexer; it feeds the sequence,
		// the gap, feature and selection nodes, and the plot graphs.
		basicIndexer = new DefaultBasicIndexer(rootNode.getMultiIndexer(), sequencePart);

		plusSelectionRenderSettings = (FeatureRenderSettings) rootNode.getSelectionRenderSettings().clone();
		minusSelectionRenderSettings = (FeatureRenderSettings) rootNode.getSelectionRenderSettings().clone();
	}

	/**
	 * Supplies the features drawn by the selection node; it is called once for each
	 * createChildren.
	 */
	protected abstract FeatureInfoProvider getSelectionInfoProvider(AbstractSequentialEditorRootNode rootNode);

	// --------------------------------------------------------------------------------------------------//
	//-------------------------------------CLASS-SPECIFIC METHODS--------------------------------------//
	// --------------------------------------------------------------------------------------------------//

	public Sequence getSequence() {
		return basicIndexer.getSequence();
	}

	/**
	 * Rebuilds the child nodes and lays them out.
	 */
	public void doLayoutWithPresentScaling(boolean ensureExactSize) {
		// The order matters: old children are cleaned up first, and createChildren must run before
		// addChildren and layoutChildren, which dereference the new nodes.
		removeAllNodes();
		createChildren();
		addChildren(ensureExactSize);
		layoutChildren();
	}

	/**
	 * A size change in any child lays out all the children again, then passes the change upward
	 * with this node as the changed child.
	 */
	public void sizeOfChildChanged(ChildDrawingNode child) {
		layoutChildren();
		childSizeTracker.sizeOfChildChanged(this);
	}

	/**
	 * The same list object is cleared and refilled on each rebuild, so entries held by callers go
	 * stale after doLayoutWithPresentScaling.
	 */
	List<InfoProviderNode> getInfoProviderNodes() {
		return infoProviderNodes;
	}

	private void removeAllNodes() {
		// Children are cleaned up while holding the lock on the child list, the same lock that
		// cleanup uses.
		synchronized (getChildren()) {
			Iterator<ChildDrawingNode> i = getChildren().iterator();
			while (i.hasNext()) {
				ChildDrawingNode node = i.next();
				node.cleanup();
			}
		}
		// featureNode is created on every rebuild but is only added as a child when showFeatures()
		// holds.
		if (featureNode != null && featureNode.getParent() == null) {
			// Feature node is not currently in the drawing children list, so it
			// must be cleaned up separately.
			featureNode.cleanup();
		}

		// Clearing these keeps nodes from an earlier build out of layoutInfoProviderNodes and
		// getInfoProviderNodes.
		belowSequenceNodes.clear();
		infoProviderNodes.clear();

		featureNode = null;
		lettersNode = null;
		lineNode = null;
		selectionNode = null;
		shadeNode = null;
		matchEndsNode = null;

		removeAllChildren();
	}

	void createChildren() {

		// The feature settings are cloned on each rebuild and, in compact modes, cut down to piled
		// features on the sequence.
		final FeatureRenderSettings frs = getChildRenderSettings();

		// Gap features for the line node, taken from the same indexer as the letters.
		final FeatureInfoProvider gapInfoProvider = new GapFeatureProvider(basicIndexer);

		lineNode = new SequenceLineNode(letterPositionProvider,
			linePositionProvider,
			canvasRendererContext,
			basicIndexer.getSequence(), gapInfoProvider, compactnessMode);

		final FeatureInfoProvider featureInfoProvider = new FastFeatureProvider(editorModel
				.getFeatureShowModel(), basicIndexer);

		/*
		 * Area where strand matters
		 */

		FeatureStrandMode mode = FeatureStrandMode.ALL;
		// With a double-stranded layout only positive and undefined-strand features are drawn
		// here; otherwise features on every strand are drawn.
		if (editorModel.getLayoutModel().isDoubleStranded()) {
			mode = FeatureStrandMode.POSITIVE_AND_UNDEFINED;
		}

		// The listener index is twice the part's child index; the selection node below uses the
		// same index for its selection listener.
		featureNode = new FeatureNode(canvasRendererContext, editorModel.getFeatureShowModel(),
			letterPositionProvider,
			linePositionProvider,
			featureInfoProvider, // info
			mode,
			basicIndexer, // positive strand
			frs, // settings
			canvasRendererContext.getFeatureListener(2 * sequencePart.childIndex()), this); // listener

		// The letters node is always built for the positive orientation.
		lettersNode = getLettersNode(true);

		final FeatureInfoProvider selectionInfoProvider = getSelectionInfoProvider(rootNode);

		// Uses the same strand mode and indexer as featureNode, but the selection provider and the
		// plus selection settings.
		selectionNode = new FeatureNode(canvasRendererContext, editorModel.getFeatureShowModel(),
			letterPositionProvider,
			linePositionProvider,
			selectionInfoProvider, // info
			mode,
			basicIndexer, // positive strand
			plusSelectionRenderSettings, // settings
			canvasRendererContext.getSelectionListener(2 * sequencePart.childIndex())); // listener

		// The shade node is built only when unaligned ends are included, and the multi indexer
		// must then be a ConsensusIndexer or the cast fails.
		if (rootNode.getMultiIndexer().isIncludingUnalignedEnds()) {
			shadeNode =
					new ShadeNode(this, canvasRendererContext, (ConsensusIndexer) rootNode.getMultiIndexer(),
							sequencePart);
		}

		// Match ends are drawn from the sibling part with Wrap.NO, while the wrap of the part
		// itself is passed separately.
		if(!hideMatchEnds){
			matchEndsNode = new MatchEndsNode(letterPositionProvider, linePositionProvider,
					new DefaultSingleIndexer(rootNode.getMultiIndexer(), sequencePart.forSibling(Wrap.NO)),
					sequencePart.wrap(), compactnessMode );
		}
}

	/**
	 * Adds the nodes built by createChildren in a fixed order: line, features when shown, letters,
	 * info-provider graphs, selection, then shade and match ends if they were built.
	 */
	void addChildren(boolean ensureExactSize) {
		addChild(lineNode);
		if (showFeatures()) {
			addChild(featureNode);
			// Laid out at once because layoutChildren reads featureNode's minimum and maximum Y.
			featureNode.doLayoutWithPresentScaling(ensureExactSize);
		}
		addChild(lettersNode);
		addInfoProviderNodes();
		addChild(selectionNode);
		if (shadeNode != null) {
			addChild(shadeNode);
		}
		if (matchEndsNode!=null){
			addChild(matchEndsNode);
		}
	}

	/**
	 * Features are shown only for an assembly renderer context, with features switched on in the
	 * layout model and a compactness that shows symbols.
	 */
	private boolean showFeatures() {
		return canvasRendererContext instanceof AssemblyCanvasRendererContext &&
				editorModel.getFeatureLayoutModel().showFeatures() && compactnessMode.get().showSymbols();
	}

	void layoutChildren() {

		// The compactness is read once, so every step below uses the same mode.
		final CompactnessMode compactness = compactnessMode.get();

		// Bounds start from the letters node; a compactness with a defined half row height
		// replaces the vertical ones, so a half height of 6 gives -6..6.
		minY = lettersNode.getMinY();
		maxY = lettersNode.getMaxY();
		minX = lettersNode.getMinX();

		float compactnessDefinedHalfRowHeight = compactness.definedHalfRowHeight();
		if (!Float.isNaN(compactnessDefinedHalfRowHeight)) {
			minY = -compactnessDefinedHalfRowHeight;
			maxY = compactnessDefinedHalfRowHeight;
		}

		// The line node is clamped to at most -5..5: letters spanning -8..8 give -5..5, while
		// -3..3 stays -3..3.
		lineNode.setMinY(Math.max(-5, minY));
		lineNode.setMaxY(Math.min(5, maxY));


		final FeatureLayoutModel featureLayoutModel = editorModel.getFeatureLayoutModel();
		if (showFeatures()) {
			final boolean featuresOnSequence;
			// Only the non-compact mode honours the feature position setting; compact modes always
			// put features on the sequence.
			if(compactness == CompactnessMode.NOT_COMPACT) {
				featuresOnSequence = featureLayoutModel.getFeaturePositionMode() == FeaturePositionMode.ON_SEQUENCE;
			}
			else {
				featuresOnSequence = true;
			}

			// Features off the sequence are shifted up by 15. minY then takes the feature node's
			// top, so a feature minimum of -20 gives -35, while maxY keeps the larger of the two
			// bottoms.
			final double featureNodeYOffset = featuresOnSequence ? 0 : -15;
			featureNode.setOffset(0, featureNodeYOffset);
			minY = featureNode.getMinY() + featureNodeYOffset;
			maxY = Math.max(maxY, featureNode.getMaxY() + featureNodeYOffset);
		}

		// The graphs are stacked only after the feature bounds are known, because they start from
		// the current maxY.
		layoutInfoProviderNodes();

		setMinY(minY);
		setMaxY(maxY);
		setMinX(minX);

		// With a defined row height, NORMAL selection lines become NONE and both selection
		// settings take the half height; otherwise the selection lines span this node's bounds
		// measured from the selection node's offset.
		if (!Double.isNaN(compactnessDefinedHalfRowHeight)) {
			final SelectionLines selectionLines = editorModel.getLayoutModel().getSelectionLines();
			plusSelectionRenderSettings.selectionLines = selectionLines == SelectionLines.NORMAL ? SelectionLines.NONE : selectionLines;
			plusSelectionRenderSettings.halfWidth = compactnessDefinedHalfRowHeight;
			minusSelectionRenderSettings.halfWidth = compactnessDefinedHalfRowHeight;
		} else {
			final SelectionLines selectionLines = editorModel.getLayoutModel().getSelectionLines();
			plusSelectionRenderSettings.selectionLines = selectionLines;
			plusSelectionRenderSettings.lineTop = (float) (minY - selectionNode.getOffsetY());
			plusSelectionRenderSettings.lineBottom = (float) (maxY - selectionNode.getOffsetY());
		}
	}

	private void addInfoProviderNodes() {
		final SequenceInfoModel model = editorModel.getSequenceInfoModel();
		final InfoProvider[] infoProviders = model.getDataProviders();
		// Graphs are added only in non-compact mode, and only for providers whose graph is
		// switched on.
		if (compactnessMode.get() == CompactnessMode.NOT_COMPACT) {
			for (int j = 0; j < infoProviders.length; j++) {
				if (model.showGraph(j)) {
					addInfoProviderGraphs(infoProviders[j].getInfoProviderModel());
				}
			}
		}
	}

	private void addInfoProviderGraphs(InfoProviderModel infoProviderModel) {
		// A graph-node provider may yield several nodes, each with its own name and listener; a
		// plot provider yields at most one node, and only if it accepts this sequence, with no
		// name listener.
		if (infoProviderModel instanceof SequenceGraphNodeProviderModel) {
			final SequenceGraphNodeProviderModel graphNodeProvider = (SequenceGraphNodeProviderModel) infoProviderModel;
			final SequenceGraphNodeProviderModel.SequenceGraphNodeSpec[] graphNodeSpecs = graphNodeProvider.getSequenceGraphNodeSpecs(
				letterPositionProvider,
				linePositionProvider,
				canvasRendererContext,
				rootNode,
				rootNode.getMultiIndexer(),
				sequencePart);
			for (int i = 0; i < graphNodeSpecs.length; i++) {
				addSequentialChildNode(graphNodeSpecs[i].node, graphNodeSpecs[i].canvasName, graphNodeSpecs[i].editorNameListener);
			}
		} else if( infoProviderModel instanceof AbstractSequencePlotInfoProviderModel ) {
			final AbstractSequencePlotInfoProviderModel plotProvider = (AbstractSequencePlotInfoProviderModel) infoProviderModel;
			if (plotProvider.showForSequence(basicIndexer.getSequence())) {
				final SequentialChildNode graphNode =
					new AlignmentSequenceGraphNode(
						letterPositionProvider,
						linePositionProvider,
						canvasRendererContext,
						basicIndexer,
						plotProvider, canvasRendererFactory);
				final String canvasName = plotProvider.getCanvasName();
				addSequentialChildNode(graphNode, canvasName, null);
			}
		}
	}

	/**
	 * Each info node goes three places: into the drawing children, onto the stack laid out below
	 * the sequence, and into a wrapper used for naming.
	 */
	private void addSequentialChildNode(SequentialChildNode infoNode, String canvasName, EditorNameListener editorNameListener) {
		addChild(infoNode);
		belowSequenceNodes.add(infoNode);
		infoProviderNodes.add(new InfoProviderNode(infoNode, canvasName,
			editorNameListener, hideInfoProviderScales));
	}

	/**
	 * Stacks the graphs downward, each with 2.5 of spacing and offset so that its top meets the
	 * running bottom. For example, maxY 5 and a node spanning -10..10 give an offset of 17.5 and a
	 * new maxY of 27.5; after the last node 5 more is added.
	 */
	private void layoutInfoProviderNodes() {
		int n = belowSequenceNodes.size();
		for (int i = 0; i < n; i++) {
			final SequentialChildNode infoNode = belowSequenceNodes.get(i);
			maxY += 2.5;
			maxY -= infoNode.getMinY();
			infoNode.setOffset(0, maxY);
			maxY += infoNode.getMaxY();
			// Name space nodes can widen the line to the left through their space min X.
			if( infoNode instanceof NameSpaceNode ){
				final double nm = ((NameSpaceNode) infoNode).getSpaceMinX();
				if (nm < minX) {
					minX = nm;
				}
			}

		}
		if (!belowSequenceNodes.isEmpty()) {
			maxY += 5;
		}
	}

	private SequentialChildNode getLettersNode(final boolean isPositive) {
		return new ClusterSequenceLettersNode(letterPositionProvider,
				linePositionProvider, canvasRendererContext, rootNode
						.getMultiIndexer(), sequencePart, isPositive, compactnessMode, canvasRendererFactory);
	}

	public SequencePart getSequencePart() {
		return sequencePart;
	}

	/**
	 * Always zero for this class.
	 */
	public double getSequenceDistance() {
		return 0;
	}

	private FeatureRenderSettings getChildRenderSettings() {
		FeatureRenderSettings frs = (FeatureRenderSettings) rootNode.getFeatureRenderSettings().clone();
		// Non-compact mode keeps the root's feature settings unchanged apart from the cloning.
		if (compactnessMode.get() == CompactnessMode.NOT_COMPACT) {
			return frs;
		}

		// Compact modes draw features piled on the sequence, without arrows or names
		frs.arrowDist = 0;

		frs.spread = FeatureSpreadMode.PILED;
		frs.nameMode = FeatureNameMode.NONE;
		frs.position = FeaturePositionMode.ON_SEQUENCE;

		return frs;
	}

	/**
	 * Cleans up the children under the child-list lock but leaves the fields and lists as they
	 * are; unlike removeAllNodes, it does not reach a feature node that is not a child.
	 */
	public void cleanup() {
		synchronized (getChildren()) {
			for (ChildDrawingNode node : getChildren()) {
				node.cleanup();
			}
		}
	}

	// -----------------------------------------------------------------------------------------------------//
	//----------------------------------------DESIGN/HELPER CLASSES---------------------------------------//
	// -----------------------------------------------------------------------------------------------------//

	static final class InfoProviderNode {

		/**
		 * The wrapped graph node, which is also held in belowSequenceNodes.
		 */
		final SequentialChildNode graphNode;
		private final String canvasName;
		private final EditorNameListener editorNameListener;
		/**
		 * Set by createNameNode; it stays null until then.
		 */
		NameNode nameNode;

		private InfoProviderNode(SequentialChildNode graphNode, String canvasName, EditorNameListener editorNameListener, boolean hideScales) {
			this.graphNode = graphNode;

			// Scale hiding applies only to ScaledLetterBoxNode graphs.
			if( graphNode instanceof ScaledLetterBoxNode ){
				((ScaledLetterBoxNode) graphNode).setHideScale(hideScales);
				}

			this.canvasName = canvasName;
			this.editorNameListener = editorNameListener;
		}

		NameNode createNameNode(LinearSequenceTypeCanvasRendererContext canvasRendererContext) {
			// Without a canvas name no name node is made, and nameNode keeps whatever value it had
			// before.
			if( canvasName==null ){
				return null;
			}
			nameNode = new NameNode(canvasRendererContext, editorNameListener, canvasName, graphNode);
			return nameNode;
		}

	}

}
