/*
 * Lays out and draws one block of a sequence cluster view. Row lookup, hit testing, relayout, span
 * coordinates and size bookkeeping are delegated to a SequenceClusterLayout. This node feeds that
 * layout view settings read live from the editor and acts as its factory for match, packed-track,
 * feature, alignment, ruler and info-graph nodes. While drawing, it recomputes which part of the
 * cluster lies in the horizontal scroll window. When that window moves and the layout changes, it
 * requests revalidation instead of finishing the draw.
 */
package com.zalvevio.plugins.editors.graphics.sequencecluster;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.editors.graphics.sequence.SequentialChildNode;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.ChildSizeTracker;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.context.BackgroundRenderingContext;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.AbstractTrackSessionNode;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.TrackSessionViewModelProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AbstractLinearSequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.EditorNameListener;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractAlignmentPlotInfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureStrandMode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SequenceInfoModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.sidepanel.CompactnessMode;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.MatchTrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.index.ConsensusIndexer;
import com.zalvevio.plugins.editors.graphics.MatchTrackRenderer;
import com.zalvevio.plugins.editors.graphics.SequenceTrackNode;
import com.zalvevio.plugins.editors.graphics.alignment.AbstractSequenceIndexNode;
import com.zalvevio.plugins.editors.graphics.alignment.AlignmentChildNode;
import com.zalvevio.plugins.editors.graphics.alignment.AlignmentDrawingNode;
import com.zalvevio.plugins.editors.graphics.alignment.AlignmentLayoutBase;
import com.zalvevio.plugins.editors.graphics.alignment.NameLabelNode;
import com.zalvevio.plugins.editors.graphics.sequence.AlignmentPlotGraph;
import com.zalvevio.plugins.editors.graphics.sequence.ClusterSelectionFeatureSource;
import com.zalvevio.plugins.editors.graphics.sequence.FeatureLayerNode;
import com.zalvevio.plugins.editors.graphics.sequence.RulerNode;
import com.zalvevio.plugins.editors.graphics.sequence.info.SequenceNodeFactory;

import java.awt.Graphics2D;

import org.slf4j.Logger;

final class SequenceClusterBlockNode extends AlignmentLayoutBase implements SequenceClusterLayout.NodeFactory
{
	
	static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, "SequenceClusterBlockNode");

	/**
	 * Typed views of the base class's editor and layout owner, so helper classes in this package
	 * can reach cluster-specific accessors.
	 */
	final FreeSequenceClusterEditor editor3;
	final SequenceClusterCanvas clusterModel;
	/**
	 * Consensus indexer without unaligned ends; info graphs are built against it.
	 */
	private final ConsensusIndexer excludeEndsIndexer;
	private final SequenceClusterLayout blockHelper;
	
	SequenceClusterBlockNode(PositionProvider letterPositionProvider, PositionProvider linePositionProvider, AbstractLinearSequenceTypeEditor editor, AlignmentDrawingNode drawingNode, ChildSizeTracker sizeTracker)
	{
		super(letterPositionProvider, linePositionProvider, editor, drawingNode, sizeTracker);
		// Precondition: the editor must be a FreeSequenceClusterEditor and the layout owner a
		// SequenceClusterCanvas, or these casts throw ClassCastException.
		FreeSequenceClusterEditor editor2 = (FreeSequenceClusterEditor)this.editor;
		SequenceClusterCanvas clusterModel = (SequenceClusterCanvas)this.layoutOwner;
		this.editor3 = editor2;
		this.clusterModel = clusterModel;
		// Each setting is read from the editor's models at call time, not cached, so the layout
		// sees side panel changes whenever it asks.
		SequenceClusterLayout.ViewSettings viewSettings = new SequenceClusterLayout.ViewSettings()
		{
			
			@Override
			public boolean isMatchesVisible()
			{
				return editor2.getAssemblyModel().isOnlySequencesInView();
			}

			
			@Override
			public boolean isIncludeUnalignedEnds()
			{
				return editor2.getAssemblyModel().showSequenceEnds();
			}
			
			@Override
			public CompactnessMode getCompactness()
			{
				return editor2.getAssemblyModel().getCompactness();
			}

			
			@Override
			public boolean isShowRuler()
			{
				// The ruler is shown only when numbers are not locked and ticks are on.
				return !editor2.getLayoutModel().isNumbersLocked() && editor2.getLayoutModel().isTicked();		
			}

			@Override
			public SequenceInfoModel getInfoModel()
			{
				return editor2.getSequenceInfoModel();
			}

			
			@Override
			public boolean isShowFeatures()
			{
				// Features follow the names setting: hiding names also hides features.
				boolean showFeatures = !editor2.getLayoutModel().isNamesHidden();
				return showFeatures;
			}

		};
		// Requires the canvas indexer to be a ConsensusIndexer. It is set before the layout is
		// built, so it is already available if the layout calls back into this factory during
		// construction.
		this.excludeEndsIndexer = ((ConsensusIndexer) clusterModel.getIndexer()).getExcludeEndsIndexer();
		SequenceClusterLayout blockHelper = new SequenceClusterLayout(this, clusterModel, viewSettings, this);
		this.blockHelper = blockHelper;
	}

	
	@Override
	public AbstractSequenceIndexNode getRow(int row)
	{
		return blockHelper.alignmentNodeAt(row);
	}

	
	@Override
	public SequencePart getSequencePartAt(double x, double y)
	{
		return blockHelper.partAt(x, y);
	}

	
	@Override
	public int getRowCount()
	{
		return blockHelper.nodeCount();
	}

	@Override
	protected int findRowIndex(double y)
	{
		return blockHelper.indexAt(y);
	}

	
	@Override
	public int indexOfPart(SequencePart sequencePart)
	{
		return blockHelper.indexOf(sequencePart);
	}

	
	@Override
	public void sizeOfChildChanged(ChildDrawingNode child)
	{
		// The helper updates first, so the tracker reads the new size when this block reports
		// itself changed. A null child, as sent by the rendering context, also arrives here.
		blockHelper.sizeOfChildChanged(child);
		sizeTracker.sizeOfChildChanged(this);
	}

	
	@Override
	public void doLayoutWithPresentScaling(boolean synchronous)
	{
		blockHelper.relayout(synchronous);
	}

	
	@Override
	protected DrawingResult internalDraw(Graphics2D g2, boolean selected, DrawingLayer layer, int firstVisibleRowIndex, int lastVisibleRowIndex, double currentPosition)
	{
		if (lastVisibleRowIndex == currentPositionProvider.getStartPosition().position)
			return DrawingResult.NORMAL;
		{
			// The visible range in canvas units is the scroll position plus the scroll bar width
			// divided by the zoom factor. With position 100, width 400 and zoom 2, the range is
			// 100 to 300.
			double swStart = editor3.getMainHorizontalBounds().getPosition();
			double swEnd = swStart + (double)editor3.getMainHorizontalBounds().scrollBar.getWidth()/editor3.getCanvas().getZoomFactor();
			// Half a position width is added on each side, so positions only partly inside the
			// window still count.
			double position = currentPositionProvider.getPositionWidth(scaleX)/2;
			int clusterStart = currentPositionProvider.getPosition(swStart-position, scaleX);
			int clusterEnd  = currentPositionProvider.getPosition(swEnd+position, scaleX);
				
			// The canvas is updated only when the computed window differs from its current start
			// or end.
			if (clusterStart!=clusterModel.getStart() || clusterEnd!=clusterModel.getEnd())
			{
				clusterModel.setAlignmentOffset(clusterStart);
				clusterModel.setAlignmentLength(clusterEnd);
				// If the new window changes the layout, the tracker is told and drawing stops with
				// REVALIDATED. Otherwise drawing goes on normally.
				if (blockHelper.refreshIfChanged())
				{
					this.sizeTracker.sizeOfChildChanged(this);
					// drawing will happen again soon.
					return DrawingResult.REVALIDATED;
				}
			}
			
		}

		return DrawingResult.NORMAL;
	}

	@Override
	public void cleanup()
	{
		blockHelper.cleanup();
	}

	
	@Override
	public double[] getCoordinates(double scaleX, double scaleY, double offsetX)
	{
		return blockHelper.getSpans(scaleX, scaleY, offsetX);
	}

	
	@Override
	public AlignmentChildNode createMatchNode(boolean synchronous, int index, final SequenceClusterLayout.PartLocator indexer)
	{
		// The synchronous flag is passed both as the node's synchronous mode and as its exact-size
		// flag.
		return new ClusterChildLayoutNode(this, synchronous, index, 501, letterPositionProvider, linePositionProvider, indexer, synchronous);
	}

	
	@Override
	public AbstractTrackSessionNode<?> createPackedNode(boolean synchronous)
	{
		// Every part of the packed track points back to this block. The rendering context routes
		// revalidation here, and the background context's executor, taken from the editor, also
		// backs the track session at granularity ONE.
		ClusterRenderingContext rm = new ClusterRenderingContext(this, editor3);
		BackgroundRenderingContext cx = new ClusterBackgroundContext(this, synchronous);
		TrackSession<?> session = editor3.getMatchTracklet().createTrackSession(cx.getExecutor(), Granularity.ONE);
		TrackSessionViewModelProvider model = this.createViewModelProvider(synchronous);
		// The session is cast to MatchTrackSession, so the editor's match tracklet must create
		// one.
		MatchTrackRenderer r = new MatchTrackRenderer(rm, cx, (MatchTrackSession)session, model);
		ClusterRendererConfiguration config = new ClusterRendererConfiguration(this);
		SequenceTrackNode node = new SequenceTrackNode(r, config);
		return node;
	}
	
	private TrackSessionViewModelProvider createViewModelProvider(boolean synchronous)
	{
		return new SequenceClusterViewModelProvider(this, synchronous);
	}

	
	@Override
	public SequentialChildNode createMainNode()
	{
		ConsensusIndexer indexer = (ConsensusIndexer) clusterModel.getIndexer();
		// The main node is a feature layer over the cluster's selection features on all strands.
		// It is tied to the active sequence through a provider that reads it on each call.
		return new FeatureLayerNode(editor3, editor3.getFeatureShowModel(), letterPositionProvider, linePositionProvider, new ClusterSelectionFeatureSource(editor3.getCluster(), indexer), FeatureStrandMode.ALL, new ActiveSequenceProvider(this), clusterModel.getFeatureLayout(), null);
	}

	
	@Override
	public AbstractSequenceIndexNode createAlignmentNode(SequencePart part)
	{
		return new ClusterSequenceView(letterPositionProvider, linePositionProvider, editor3, clusterModel, part, this);
	}

	
	@Override
	public SequentialChildNode createRuler()
 	{
 		return new RulerNode(letterPositionProvider, linePositionProvider, editor3, clusterModel.getIndexer().getMainIndexer());
 	}

	
	@Override
	public Pair<SequentialChildNode, NameLabelNode> createInfoGraph(InfoProvider infoProvider, boolean addNames)
	{
		SequentialChildNode node;
		String name;
		// Two provider kinds are handled, and both use the indexer without unaligned ends. Node
		// factories build and name their own node, while alignment plot providers get an
		// AlignmentPlotGraph named after their canvas name.
		if (infoProvider instanceof SequenceNodeFactory)
		{
			node = ((SequenceNodeFactory)infoProvider).createNode(letterPositionProvider, linePositionProvider, editor3, excludeEndsIndexer);
			name = ((SequenceNodeFactory)infoProvider).describe(letterPositionProvider, linePositionProvider, editor3, excludeEndsIndexer);
		}
		else
			if (infoProvider instanceof AbstractAlignmentPlotInfoProvider)
			{
				AbstractAlignmentPlotInfoProvider alignmentPlotInfoProvider = (AbstractAlignmentPlotInfoProvider)infoProvider;
				node = new AlignmentPlotGraph(letterPositionProvider, linePositionProvider, editor3, alignmentPlotInfoProvider, excludeEndsIndexer);
				name = alignmentPlotInfoProvider.getCanvasName();	
			}
			else
			{
				// Any other provider yields null rather than a pair, so callers must check for it.
				return null;
			}
		NameLabelNode label = null;		
		// A label is added only when a name exists and names are requested; otherwise the pair's
		// label is null.
		if (name!=null && addNames)
		{
			// Nodes that listen for name edits are passed to the label; other nodes give it a null
			// listener.
			EditorNameListener l = node instanceof EditorNameListener ? ((EditorNameListener) node) : null;
			label = new NameLabelNode(editor3, l, name, node);
			node.addChild(label);	
		}
		return Pair.of(node, label);
	}
}
