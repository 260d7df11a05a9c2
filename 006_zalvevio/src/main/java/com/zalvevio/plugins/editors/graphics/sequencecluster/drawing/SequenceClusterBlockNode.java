/*
 * Builds and manages one block of a sequence cluster (assembly) editor canvas. Layout, hit-testing
 * and child indexing are passed on to a SequenceClusterBlockNodeLayout, and this node acts as that
 * layout's ChildFactory for the children it places: scattered match rows, a packed match track, a
 * selection node, header sequences, ticks and info plots. Editor settings reach the layout through
 * a strategy that reads the editor model on every call. While drawing, the visible horizontal
 * bounds are turned into alignment positions and stored on the root node, and the layout is asked
 * to refresh its match range. Size changes from children go through sizeOfChildChanged to the
 * layout first and then up to the child size tracker.
 */
package com.zalvevio.plugins.editors.graphics.sequencecluster.drawing;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.ProgressMeasurer;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.editors.graphics.sequence.SequentialChildNode;
import com.zalvevio.api.clc.graphics.EffectOfChange;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.ChildSizeTracker;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.gui.binding.DefaultProperty;
import com.zalvevio.api.clc.gui.binding.Properties;
import com.zalvevio.api.clc.gui.binding.Property;
import com.zalvevio.api.clc.plugins.editors.graphics.InsertionPositionProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.InsertionPositionProviderTools;
import com.zalvevio.api.clc.plugins.editors.graphics.SequentialCanvasRendererFactory;
import com.zalvevio.api.clc.plugins.editors.graphics.alignment.drawing.AbstractSequentialBlockChildNode;
import com.zalvevio.api.clc.plugins.editors.graphics.alignment.drawing.AbstractSequentialBlockNode;
import com.zalvevio.api.clc.plugins.editors.graphics.alignment.drawing.AbstractSequentialEditorRootNode;
import com.zalvevio.api.clc.plugins.editors.graphics.alignment.drawing.NameNode;
import com.zalvevio.api.clc.plugins.editors.graphics.alignment.drawing.NodeContainer;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.context.ActiveRenderingContext;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.context.BackgroundRenderingContext;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.context.DelegatingActiveRenderingContext;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.AbstractTrackSessionNode;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.RendererConfiguration;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.tracks.match.DefaultMatchColorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.AbstractPrefetchModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.InsertionPositionsModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.PrefetchModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.TrackSessionViewModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.TrackSessionViewModelProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.font.AbstractFontModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.font.FontModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.height.AbstractHeightModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.height.HeightModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.match.MatchColorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.match.MatchStackModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.EditorNameListener;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.drawing.AlignmentGraphNode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.drawing.FeatureNode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.drawing.TickChildNode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AlignmentPlotInfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AlignmentPlotInfoProviderModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureStrandMode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SequenceInfoModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SequenceLayoutModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.AssemblyEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.SequenceClusterCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.SequenceClusterEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.sidepanel.AssemblyMatchColorSidePanelModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.sidepanel.AssemblySidePanelModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.sidepanel.CompactnessMode;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.MatchTrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackDataAccessException;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequenceProvider;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.index.ConsensusIndexer;
import com.zalvevio.plugins.editors.graphics.gis.tracks.match.ClusterEditorMatchTrackSessionRendererPresentationModel;
import com.zalvevio.plugins.editors.graphics.gis.tracks.match.DefaultMatchStackModel;
import com.zalvevio.plugins.editors.graphics.gis.tracks.match.MatchTrackSessionNode;
import com.zalvevio.plugins.editors.graphics.sequence.features.GlobalSequenceClusterSelectionFeatureProvider;
import com.zalvevio.plugins.editors.graphics.sequence.info.AlignmentGraphNodeProvider;
import com.zalvevio.plugins.editors.graphics.sequence.info.AlignmentGraphNodeProviderModel;

import java.awt.Font;
import java.awt.Graphics2D;
import java.util.concurrent.Executor;

import org.slf4j.Logger;

/**
 * Block node that is also the layout's child factory, so the layout creates its children through
 * the create methods below.
 */
final class SequenceClusterBlockNode extends AbstractSequentialBlockNode
		implements SequenceClusterBlockNodeLayout.ChildFactory {
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "SequenceClusterBlockNode");
	/**
	 * Taken from the root's consensus indexer at construction and handed to every info node that
	 * createInfoNodes builds.
	 */
	private final ConsensusIndexer excludeEndsIndexer;
	private final SequenceClusterCanvasRendererContext canvasRenderingContext;
	private final SequenceClusterEditorModel editorModel;
	private final SequenceClusterRootNode rootNode;
	private final SequentialCanvasRendererFactory canvasRendererFactory;
	/**
	 * Owns the child nodes and their vertical positions; most public queries here only forward to
	 * it.
	 */
	private final SequenceClusterBlockNodeLayout layout;

	/**
	 * The root node must be a SequenceClusterRootNode whose multi-indexer is a ConsensusIndexer;
	 * otherwise the casts below throw ClassCastException. The cast uses the field stored by the
	 * superclass constructor.
	 */
	SequenceClusterBlockNode(PositionProvider letterPositionProvider, PositionProvider linePositionProvider,
			SequenceClusterCanvasRendererContext canvasRenderingContext, AbstractSequentialEditorRootNode rootNode,
			ChildSizeTracker childSizeTracker, SequentialCanvasRendererFactory canvasRendererFactory) {
		super(letterPositionProvider, linePositionProvider, canvasRenderingContext, rootNode, childSizeTracker);
		SequenceClusterRootNode clusterRootNode = (SequenceClusterRootNode) super.rootNode;
		this.canvasRenderingContext = canvasRenderingContext;
		this.editorModel = canvasRenderingContext.getEditorModel();
		this.rootNode = clusterRootNode;
		this.canvasRendererFactory = canvasRendererFactory;
		// Each strategy method reads the editor model when it is called, not when it is built, so
		// setting changes reach the next layout pass without rebuilding the strategy.
		SequenceClusterBlockNodeLayout.LayoutStrategy layoutStrategy = new SequenceClusterBlockNodeLayout.LayoutStrategy() {
			public boolean filterSequencesByRangeQuery() {
				return SequenceClusterBlockNode.this.editorModel.getAssemblyModel().isOnlySequencesInView();
			}

			public boolean showUnalignedEnds() {
				return SequenceClusterBlockNode.this.editorModel.getAssemblyModel().showSequenceEnds();
			}

			public CompactnessMode getCompactnessMode() {
				return SequenceClusterBlockNode.this.editorModel.getAssemblyModel().getCompactness();
			}

			// Ticks show only when numbers are not locked and ticks are switched on; a
			// locked-numbers setting hides ticks even if isTicked is true.
			public boolean showTicks() {
				return (!SequenceClusterBlockNode.this.editorModel.getLayoutModel().isNumbersLocked())
						&& (SequenceClusterBlockNode.this.editorModel.getLayoutModel().isTicked());
			}

			public SequenceInfoModel getSequenceInfoModel() {
				return SequenceClusterBlockNode.this.editorModel.getSequenceInfoModel();
			}

			// Names are shown exactly when the layout model does not mark them hidden.
			public boolean showInfoNames() {
				return !SequenceClusterBlockNode.this.editorModel.getLayoutModel().isNamesHidden();
			}
		};
		ConsensusIndexer indexer = (ConsensusIndexer) clusterRootNode.getMultiIndexer();
		this.excludeEndsIndexer = indexer.getExcludeEndsIndexer();
		// The layout is built last, after every field above is set, so any factory call it makes
		// back into this node sees those fields initialised. This node is passed twice: once as
		// the owning block and once as the child factory.
		this.layout = new SequenceClusterBlockNodeLayout(this, clusterRootNode, layoutStrategy, this);
	}

	public AbstractSequentialBlockChildNode getBlockChildNode(int index) {
		return this.layout.getBlockChildNode(index);
	}

	public SequencePart getSequencePart(double x, double y) {
		return this.layout.getSequencePart(x, y);
	}

	public int getBlockChildNodeCount() {
		return this.layout.getBlockChildNodeCount();
	}

	protected int getIndex(double y) {
		return this.layout.getIndex(y);
	}

	public int getChildNodeIndexForSequencePart(SequencePart sequencePart) {
		return this.layout.getChildNodeIndexForSequencePart(sequencePart);
	}

	/**
	 * The layout updates its own child positions first, then this block reports itself to the
	 * tracker, so the parent reads a size that already includes the child's change.
	 */
	public void sizeOfChildChanged(ChildDrawingNode childNode) {
		this.layout.sizeOfChildChanged(childNode);
		this.childSizeTracker.sizeOfChildChanged(this);
	}

	public void doLayoutWithPresentScaling(boolean includeHiddenChildren) {
		this.layout.doLayoutWithPresentScaling(includeHiddenChildren);
	}

	protected DrawingResult internalDraw(Graphics2D g, boolean baselineOnly, DrawingLayer drawingLayer, int drawFrom,
			int drawTo, double y) {
		// When the draw range ends at the first position the range is empty, so nothing is
		// recomputed.
		if (drawTo == this.currentPositionProvider.getStartPosition().position) {
			return DrawingResult.NORMAL;
		}
		// Track the visible alignment range and relayout the matches when it moves
		double boundsLeft = this.canvasRenderingContext.getMainHorizontalBounds().getPosition();
		// The right edge is the left edge plus the canvas width divided by zoom. For example, left
		// 100, width 400 and zoom 2 give a right edge of 300.
		double boundsRight = boundsLeft + this.canvasRenderingContext.getMainHorizontalBounds().getWidth()
				/ this.canvasRenderingContext.getCanvasZoomFactor();
		// Half a position's width is added on each side so that partly visible letters count as in
		// view. With a position width of 10, positions are looked up at 95 and 305 in the example
		// above.
		double widthExtra = this.currentPositionProvider.getPositionWidth(this.scaleX) / 2.0D;
		int positionLeft = this.currentPositionProvider.getPosition(boundsLeft - widthExtra, this.scaleX);
		int positionRight = this.currentPositionProvider.getPosition(boundsRight + widthExtra, this.scaleX);
		// The range on the root node is only rewritten when either end has moved, so an unchanged
		// view skips the layout check.
		if ((positionLeft != this.rootNode.getCurrentAlignmentStart())
				|| (positionRight != this.rootNode.getCurrentAlignmentEnd())) {
			this.rootNode.setCurrentAlignmentStart(positionLeft);
			this.rootNode.setCurrentAlignmentEnd(positionRight);
			// A relayout is reported only if the layout says the new range changed its matches.
			// REVALIDATED then tells the caller that sizes moved during this draw.
			if (this.layout.updateMatchRangeIfNecessary()) {
				this.childSizeTracker.sizeOfChildChanged(this);
				return DrawingResult.REVALIDATED;
			}
		}
		return DrawingResult.NORMAL;
	}

	public void cleanup() {
		this.layout.cleanup();
	}

	public double[] getVerticalPositionRanges(double totalTopAndBottomFudgeYPosition, double couldAlsoBeHeaderH,
			double startYPosition) {
		return this.layout.getVerticalPositionRanges(totalTopAndBottomFudgeYPosition, couldAlsoBeHeaderH,
				startYPosition);
	}

	/**
	 * Creates the container for scattered match rows. It builds one node per index lazily and
	 * passes on the synchronous flag to both creation and revalidation.
	 */
	public NodeContainer createMatchNodeContainer(boolean synchronous, int childCount,
			SequenceClusterBlockNodeLayout.MatchNodeIndexer indexer) {
		// Captured as locals so the anonymous container uses the providers this block had when the
		// container was made.
		PositionProvider childLetterPositionProvider = this.letterPositionProvider;
		PositionProvider childLinePositionProvider = this.linePositionProvider;

		return new NodeContainer(synchronous, childCount, 501) {
			// The container's scale is applied before the first layout so the new node is laid out
			// at the container's current scaling. Each node shows the sequence part the indexer
			// maps to that index.
			protected SequentialChildNode getNewNode(int index) {
				AbstractSequentialBlockChildNode node = new SequenceClusterScatteredSequenceNode(
						childLetterPositionProvider, childLinePositionProvider,
						SequenceClusterBlockNode.this.canvasRenderingContext, SequenceClusterBlockNode.this.rootNode,
						indexer.partFor(index), this, SequenceClusterBlockNode.this.canvasRendererFactory);

				node.setScale(this.scaleX, this.scaleY);
				node.doLayoutWithPresentScaling(synchronous);
				return node;
			}

			protected void sizeChanged() {
				// Size changes are dropped while the canvas context is not valid, so nothing is
				// propagated to the block during that time.
				if (!SequenceClusterBlockNode.this.canvasRenderingContext.isValid()) {
					return;
				}
				SequenceClusterBlockNode.this.sizeOfChildChanged(this);
			}

			protected void revalidate(SequentialChildNode child) {
				((AbstractSequentialBlockChildNode) child).doLayoutWithPresentScaling(synchronous);
			}
		};
	}

	/**
	 * Builds the packed (stacked) match view. It wires a track session to this block's position
	 * providers and editor settings through two rendering contexts.
	 */
	public AbstractTrackSessionNode<?> createPackedMatchNode(boolean synchronous) {
		// Everything is delegated to the canvas context except revalidate, which reports a size
		// change for this block with a null child so the layout and tracker recompute.
		ActiveRenderingContext activeRenderingContext = new DelegatingActiveRenderingContext(
				this.canvasRenderingContext) {
			public void revalidate() {
				SequenceClusterBlockNode.this.sizeOfChildChanged(null);
			}
		};
		// Background work here shows no progress. Each activity is a fresh ProgressMeasurer, and
		// ending or stopping it sets progress to 1 and stops it.
		BackgroundRenderingContext backgroundRenderingContext = new BackgroundRenderingContext() {
			public synchronized Activity startBackgroundActivity(String message) {
				return new ProgressMeasurer();
			}

			public synchronized void backgroundActivityEnded(Activity activity) {
				activity.setProgress(1.0D);
				activity.stopProcess();
			}

			public void stopBackgroundActivity(Activity activity) {
				activity.setProgress(1.0D);
				activity.stopProcess();
			}

			public void handleException(Activity activity, TrackDataAccessException ex) {
				// Track data errors are only logged and are not passed on to the caller.
				SequenceClusterBlockNode.LOGGER.error("", ex);
			}

			// Tells the session whether to load synchronously, using the flag the factory was
			// called with.
			public boolean isSynchronous() {
				return synchronous;
			}

			public Executor getExecutor() {
				return SequenceClusterBlockNode.this.editorModel.getExecutor();
			}

			public boolean reportRendering() {
				return false;
			}

			public void objectsRendered(Object... objects) {
			}
		};
		// The match session is created on the editor model's executor at Granularity.ONE. The
		// editor's match tracklet must yield a MatchTrackSession, or the cast fails.
		ClusterEditorMatchTrackSessionRendererPresentationModel pm = new ClusterEditorMatchTrackSessionRendererPresentationModel(
				activeRenderingContext, backgroundRenderingContext,
				(MatchTrackSession) this.editorModel.getMatchTracklet()
						.createTrackSession(backgroundRenderingContext.getExecutor(), Granularity.ONE),
				createTrackSessionViewModelProvider(synchronous));

		// The packed node shares this block's letter and line position providers, so it lines up
		// with the other children, and it shows no insertion positions.
		return new MatchTrackSessionNode(pm, new RendererConfiguration() {
			public PositionProvider getLinePositionProvider() {
				return SequenceClusterBlockNode.this.linePositionProvider;
			}

			public PositionProvider getLetterPositionProvider() {
				return SequenceClusterBlockNode.this.letterPositionProvider;
			}

			public InsertionPositionProvider getInsertionPositionProvider() {
				return InsertionPositionProviderTools.getNothingInsertionProvider();
			}
		});
	}

	/**
	 * Supplies view models by exact class identity, so a subclass or any other requested class
	 * gets null. Every model except the height model either reads the editor model live or holds
	 * fixed settings.
	 */
	private TrackSessionViewModelProvider createTrackSessionViewModelProvider(boolean synchronous) {
		return new TrackSessionViewModelProvider() {
			@SuppressWarnings("unchecked")
			public <T extends TrackSessionViewModel> T getTrackSessionViewModel(Class<T> modelClass,
					TrackSession<?> trackSession) {
				AssemblySidePanelModel assemblySidePanelModel = SequenceClusterBlockNode.this.editorModel
						.getAssemblyModel();
				SequenceLayoutModel sequenceLayoutModel = SequenceClusterBlockNode.this.editorModel.getLayoutModel();
				if (modelClass == MatchStackModel.class) {
					// In synchronous mode the stack height drives layout. Mismatches are
					// prioritised exactly when they are shown, and the remaining stack options are
					// fixed constants.
					boolean heightDeterminesLayout = synchronous;
					int stackRowLimit = assemblySidePanelModel.getStackRowLimit();
					String stackRowLimitExceededMessage = assemblySidePanelModel.getStackRowLimitExceededMessage();
					boolean showMismatches = assemblySidePanelModel.isPackedShowMismatches();
					boolean prioritizeMismatches = showMismatches;
					boolean showMatchingAsDots = sequenceLayoutModel.showAlignmentDots();
					boolean showUnalignedEnds = assemblySidePanelModel.showSequenceEnds();
					boolean pairDisconnected = assemblySidePanelModel.isPairsDisconnected();
					int scrollStep = 1;
					double insertionsThreshold = 0.0D;
					boolean showOverflowGraphOnly = false;
					boolean stackCoverageTypes = true;
					boolean highlightReversePairedReads = true;
					return (T) modelClass.cast(new DefaultMatchStackModel(heightDeterminesLayout, stackRowLimit,
							stackRowLimitExceededMessage, showMismatches, prioritizeMismatches, showMatchingAsDots,
							showUnalignedEnds, pairDisconnected, scrollStep, insertionsThreshold, showOverflowGraphOnly,
							stackCoverageTypes, highlightReversePairedReads));
				}
				if (modelClass == MatchColorModel.class) {
					// Assembly editors share their side panel's match color model, so color
					// changes there apply to this node. Other editors get a new default model on
					// each request.
					if (SequenceClusterBlockNode.this.editorModel instanceof AssemblyEditorModel) {
						AssemblyEditorModel assemblyEditorModel = (AssemblyEditorModel) SequenceClusterBlockNode.this.editorModel;

						AssemblyMatchColorSidePanelModel assemblyColorModel = assemblyEditorModel
								.getAssemblyColorModel();
						MatchColorModel matchColorModel = assemblyColorModel.getMatchColorModel();
						return (T) modelClass.cast(matchColorModel);
					}
					return (T) modelClass.cast(new DefaultMatchColorModel());
				}
				if (modelClass == HeightModel.class) {
					// The stack never has more rows than the side panel limit or the alignment's
					// maximum coverage.
					int rowCount = Math.min(assemblySidePanelModel.getStackRowLimit(),
							SequenceClusterBlockNode.this.editorModel.getGlobalAlignment().getMaxCoverage());
					// The height is fixed when the model is requested: 50 plus 13 per row at
					// scaleX of 1 or more, else 5 per row. For example, a limit of 20 with max
					// coverage 8 gives 8 rows, so 154 at scaleX 1.5 or 90 at 0.5. Later changes to
					// scale or coverage need a new model.
					final double height = 50.0D + rowCount
							* (1.0D <= SequenceClusterBlockNode.this.getScaleX() ? 13.0D : 5.0D);
					return (T) modelClass.cast(new AbstractHeightModel() {
						public double getHeight() {
							return height;
						}

						// Minimum and maximum equal the height, so the track cannot be resized.
						public double getMinHeight() {
							return height;
						}

						public double getMaxHeight() {
							return height;
						}

						public Properties getProperties() {
							return Properties.create();
						}
					});
				}
				if (modelClass == FontModel.class) {
					// The font is read from the text layout model on each call. Any property
					// change is treated as needing a rescale.
					return (T) modelClass.cast(new AbstractFontModel() {
						public Font getFont() {
							return SequenceClusterBlockNode.this.editorModel.getTextLayoutModel().getFont();
						}

						public Properties getProperties() {
							return Properties.create(new Property[] { new DefaultProperty("font", Font.class,
									SequenceClusterBlockNode.this.editorModel.getTextLayoutModel().getFont()) });
						}

						public EffectOfChange getEffectOfChange(Property<?> property) {
							return EffectOfChange.RESCALE;
						}
					});
				}
				if (modelClass == PrefetchModel.class) {
					return (T) modelClass.cast(new AbstractPrefetchModel() {
						public int getPrefetch(Granularity granularity) {
							// Prefetch grows in step with the granularity level, for example level
							// 2 gives 200.
							return granularity.level * 100;
						}
					});
				}
				if (modelClass == InsertionPositionsModel.class) {
					// An insertion positions model that keeps no state or properties and always
					// returns the provider with no insertion positions. Changes to it call for a
					// revalidate.
					return (T) modelClass.cast(new InsertionPositionsModel() {
						public State save() {
							return null;
						}

						public void load(State state) {
						}

						public Properties getProperties() {
							return null;
						}

						public String getId() {
							return null;
						}

						public EffectOfChange getEffectOfChange(Property<?> property) {
							return EffectOfChange.REVALIDATE;
						}

						public InsertionPositionProvider getInsertionPositionProvider() {
							return InsertionPositionProviderTools.getNothingInsertionProvider();
						}
					});
				}
				return null;
			}
		};
	}

	/**
	 * The selection node shows the cluster's global selection as features on all strands. Its
	 * sequence provider reads the root cluster's active sequence on each call, so a change of
	 * active sequence needs no new node.
	 */
	public SequentialChildNode createSelectionNode() {
		ConsensusIndexer indexer = (ConsensusIndexer) this.rootNode.getMultiIndexer();
		return new FeatureNode(this.canvasRenderingContext, this.editorModel.getFeatureShowModel(),
				this.letterPositionProvider, this.linePositionProvider,
				new GlobalSequenceClusterSelectionFeatureProvider(this.editorModel.getCluster(), indexer),
				FeatureStrandMode.ALL, new SequenceProvider() {
					public Sequence getSequence() {
						return SequenceClusterBlockNode.this.rootNode.getCluster().getActiveSequence();
					}
				}, this.rootNode.getSelectionLinesOverlayRenderSettings(), null);
	}

	/**
	 * Header sequence nodes get this block where scattered nodes get their match container.
	 */
	public AbstractSequentialBlockChildNode createHeaderSequenceNode(SequencePart subPart) {
		return new SequenceClusterSequenceNode(this.letterPositionProvider, this.linePositionProvider,
				this.canvasRenderingContext, this.rootNode, subPart, this, this.canvasRendererFactory);
	}

	/**
	 * Ticks are numbered from the main indexer of the root's multi-indexer.
	 */
	public SequentialChildNode createTickNode() {
		return new TickChildNode(this.letterPositionProvider, this.linePositionProvider, this.canvasRenderingContext,
				this.rootNode.getMultiIndexer().getMainIndexer());
	}

	/**
	 * Only graph-node providers and alignment-plot providers are supported; for any other provider
	 * this returns null rather than a pair. Both kinds use the exclude-ends indexer.
	 */
	public Pair<SequentialChildNode, NameNode> createInfoNodes(InfoProvider infoProvider, boolean drawNameLabel) {
		SequentialChildNode infoNode;
		String canvasName;
		if ((infoProvider instanceof AlignmentGraphNodeProvider)) {
			AlignmentGraphNodeProvider agnp = (AlignmentGraphNodeProvider) infoProvider;
			AlignmentGraphNodeProviderModel nodeProviderModel = agnp.getNodeProviderModel();

			// For graph providers, both the node and its canvas name come from the provider's
			// model, given the same position providers, context and indexer.
			infoNode = nodeProviderModel.getSequenceNode(this.letterPositionProvider, this.linePositionProvider,
					this.canvasRenderingContext, this.excludeEndsIndexer);
			canvasName = nodeProviderModel.getCanvasName(this.letterPositionProvider, this.linePositionProvider,
					this.canvasRenderingContext, this.excludeEndsIndexer);
		} else {
			if ((infoProvider instanceof AlignmentPlotInfoProvider)) {
				AlignmentPlotInfoProvider apip = (AlignmentPlotInfoProvider) infoProvider;

				AlignmentPlotInfoProviderModel infoProviderModel = apip.getInfoProviderModel();

				infoNode = new AlignmentGraphNode(this.letterPositionProvider, this.linePositionProvider,
						this.canvasRenderingContext, infoProviderModel, this.excludeEndsIndexer,
						this.canvasRendererFactory);

				canvasName = infoProviderModel.getCanvasName();
			} else {
				return null;
			}
		}
		NameNode nameNode;
		// A name label is made only when the provider gives a canvas name and labels are wanted;
		// otherwise the pair's second element is null.
		if ((canvasName != null) && (drawNameLabel)) {
			// The info node is passed as name listener only if it implements EditorNameListener;
			// otherwise the label gets a null listener.
			EditorNameListener nameListener = (infoNode instanceof EditorNameListener)
					? (EditorNameListener) infoNode
					: (EditorNameListener) null;

			nameNode = new NameNode(this.canvasRenderingContext, nameListener, canvasName, infoNode);
			// The label is attached as a child of the info node, so it is placed and drawn with
			// that node.
			infoNode.addChild(nameNode);
		} else {
			nameNode = null;
		}
		return Pair.of(infoNode, nameNode);
	}
}
