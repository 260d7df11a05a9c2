/*
 * Lays out the aligned reads of a match track session as stacked rows with a coverage graph
 * beneath them, and handles hover and click highlighting and vertical scrolling of those rows.
 * Fetched result parts are wrapped lazily into LocalAlignmentWrapper lists and passed through
 * computeLayout into a MatchLayouter. renderLayout then draws the visible rows, the coverage graph
 * and any excess mismatches or insertions. prepareForRendering records this drawing in a
 * CaptureReplayMatchTrackSessionRenderer, which renderData later replays and redraws when the
 * first visible row, the symbol mode or the row count changes. The current LayoutInfo, layouter
 * and reference range are held in atomics, and subclasses supply coordinate mapping, block drawing
 * and the hooks computeLayout calls in order: startingIteratingAlignments, a first and a second
 * pass per alignment, then endingIteratingAlignments.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.match;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.tools.ColorTools;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.JoinedCollections;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.clc.editors.graph.LineType;
import com.zalvevio.api.clc.editors.graph.LineWidth;
import com.zalvevio.api.clc.graphics.ClcDrawingEventListener;
import com.zalvevio.api.clc.graphics.SequenceCallbackClcDrawingEvent;
import com.zalvevio.api.clc.graphics.SequenceCallbackEvent;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.gui.binding.Property;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.context.ActiveRenderingContext;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.context.BackgroundRenderingContext;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.TrackSessionRendererPresentationModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.stamps.LineGraphRenderer;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.MatchTrackFirstVisibleRowModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.TrackSessionViewModelProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.font.FontModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.height.HeightModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.match.AggregationModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.match.MatchColorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.match.MatchStackModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.MatchTrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.ResultPart;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.annotation.ReverseTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AlignmentFlag;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.CompoundLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.GlobalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Insertion;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.SequenceAlteration;
import com.zalvevio.framework.components.PopupClosingClcDrawingEvent;
import com.zalvevio.plugins.editors.graphics.gis.tracks.match.gispluginclone.AbstractTrackSessionRendererPresentationModel;
import com.zalvevio.plugins.editors.graphics.gis.tracks.match.util.MismatchedAlignment;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.text.NumberFormat;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.lang3.ArrayUtils;

public abstract class AbstractMatchTrackSessionRendererPresentationModel
		extends AbstractTrackSessionRendererPresentationModel<List<ScatteredLocalAlignment>, MatchTrackSession, MatchTrackSessionRenderer>
		implements TrackSessionRendererPresentationModel<MatchTrackSessionRenderer>,
						   AbstractTrackSessionRendererPresentationModel.PreRenderer<List<ScatteredLocalAlignment>>,
						   AlignmentPositionProvider {
	/**
	 * Sorts mismatched alignments by first mismatch position, then by mismatched residue byte.
	 * computeLayoutPrioritizeMismatches lays them out in this order, so reads sharing a first
	 * mismatch position and symbol are placed one after another.
	 */
	private static final Comparator<MismatchedAlignment> COMPARATOR_FIRST_MISMATCH
			= Comparator.comparingInt(MismatchedAlignment::getFirstMismatchPosition).thenComparingInt(MismatchedAlignment::getMismatchedResidue);
	/**
	 * Sorts perfect matches by end position, so the merge loop in
	 * computeLayoutPrioritizeMismatches can take them in order with a single index that only moves
	 * forward.
	 */
	private static final Comparator<LocalAlignmentWrapper> COMPARATOR_END_POSITION
			= Comparator.comparingInt(LocalAlignmentWrapper::getEndPosition);
	/**
	 * Limit on the number of alignments in a fetched range. renderDataExplicit draws the session
	 * failure message instead of a layout once data.size() is above it, so 2,000,001 alignments
	 * fail and 2,000,000 still lay out.
	 */
	public static final int MAX_DATA = 2000000;
	/**
	 * proceedWithFetch refuses a fetch when the insertion-coordinate range is this wide or wider.
	 */
	private static final int MAX_WIDTH = 200000;

	/**
	 * Row height when residues are drawn as symbols; the next constant is used when reads are
	 * drawn as lines. Each row also takes ROW_GAP, so a symbol row occupies 13 and a line row 5.
	 */
	private static final double ROW_HEIGHT_WITH_SYMBOLS = 12;
	private static final double ROW_HEIGHT_WITH_LINES = 4;
	private static final double ROW_GAP = 1;
	/**
	 * Graph height used by setHeightFromLayout when no preferred height is set.
	 * setLayoutFromHeight caps its graph at the smaller of SMALL_GRAPH_HEIGHT and one third of the
	 * available height.
	 */
	private static final double GRAPH_HEIGHT = 50;
	private static final double SMALL_GRAPH_HEIGHT = 60;
	/**
	 * Passed to MatchLayouter and used in the mismatch-priority merge: a perfect match is placed
	 * before the remaining mismatches only if it ends at least 5 positions before the smallest of
	 * their start positions.
	 */
	private static final int MINIMUM_MATCH_SEPARATION = 5;
	/**
	 * Half-transparent white (alpha 128 of 255), offered to subclasses for drawing deleted
	 * symbols.
	 */
	protected static final Color DELETED_SYMBOL_COLOR = new Color(255, 255, 255, 128);

	/**
	 * Multiplier on the view width used by filterMismatchAlignments to skip alignments far outside
	 * the view. For a view 1000..1200 (width 200), alignments ending before max(0, 1000 - 1000) =
	 * 0 or starting after min(sessionLength, 2200) are left out.
	 */
	private static final int TRUNCATE_SCALE_FACTOR = 5;

	/**
	 * Almost transparent black (alpha 20), laid over a row range for the click selection and the
	 * hover highlights.
	 */
	private static final Color HIGHLIGHT_COLOR = new Color(0, 0, 0, 20);

	/**
	 * Symbol index of the DNA gap. findFirstMismatchInAlignment uses it as the mismatch symbol
	 * when an alteration has no alternative symbols.
	 */
	private static final byte GAP = AlphabetTools.getDnaAlphabet().getSymbolIndex(AlphabetTools.getDnaAlphabet().getGapSymbol());

	// Orders variants by their first symbol, longer variants first
	private static final Comparator<Map.Entry<List<Byte>, Integer>> RENDER_EXCESS_VARIANTS_COMPARATOR
			= Comparator.comparing(Map.Entry::getKey, new Comparator<List<Byte>>() {
				@Override
				public int compare(List<Byte> variant1, List<Byte> variant2) {
					// If either list is empty, only the length decides, so an empty variant sorts
					// after any non-empty one.
					if (!variant1.isEmpty() && !variant2.isEmpty()) {
						int res = variant1.get(0).compareTo(variant2.get(0));
						if (res != 0) {
							return res;
						}
						// Equal first symbols: the longer list comes first.
						return Integer.compare(variant2.size(), variant1.size());
					}
					return Integer.compare(variant2.size(), variant1.size());
				}
			});

	/**
	 * The colour, stack and font models come from the view model provider for this session, and
	 * the model listener is registered on all three.
	 */
	protected final MatchColorModel matchColorModel;
	protected final MatchStackModel matchStackModel;
	/**
	 * Can be null, as cleanup checks. setLayoutFromHeight reads it, and updateLayout calls that
	 * method only when the stack model lets the height determine the layout.
	 */
	private final HeightModel heightModel;
	protected final FontModel fontModel;

	/**
	 * A single listener registered on every property of the colour, stack and font models. Any
	 * property change invalidates the pre-rendering, so the next paint lays out and captures
	 * again.
	 */
	private final ChangeListener viewModelListener;

	/**
	 * Kept in fields so that cleanup can unregister the same listener instances that were
	 * registered.
	 */
	private ClcDrawingEventListener<MouseMovedSelectionClcEvent> mouseMovedDrawingEventListener;
	private ClcDrawingEventListener<SequenceCallbackClcDrawingEvent> sequenceCallbackDrawingEventListener;
	private ClcDrawingEventListener<PopupClosingClcDrawingEvent> popupClosingDrawingEventListener;

	/**
	 * Current layout snapshot, null until layout first runs. It is replaced as a whole, and
	 * renderData compares it by identity with the snapshot stored in a capture to detect a layout
	 * change.
	 */
	private final AtomicReference<LayoutInfo> layoutReference = new AtomicReference<LayoutInfo>(null);
	/**
	 * The MatchLayouter built by the most recent computeLayout, or null before the first one. Hit
	 * testing, row lookups and metadata all read this value.
	 */
	private final AtomicReference<MatchLayouter> layouter = new AtomicReference<>(null);
	/**
	 * Absolute index of the topmost displayed row. setFirstVisibleRow clamps it to
	 * 0..maxOverlappingReads - numVisibleRows.
	 */
	private final AtomicInteger currentFirstVisibleRow;
	/**
	 * Set whenever the first visible row changes, and consumed with getAndSet(false) in renderData
	 * so that the capture is redrawn once for the new scroll position. It starts true.
	 */
	private final AtomicBoolean firstVisibleRowDirty = new AtomicBoolean(true);
	/**
	 * Reference range of the most recent computeLayout. It is used for max coverage lookups, the
	 * row-limit check and the alteration iteration in findFirstMismatchInAlignment.
	 */
	private final AtomicInteger latestRefStart = new AtomicInteger(0);
	private final AtomicInteger latestRefEnd = new AtomicInteger(0);
	/**
	 * Incremented each time a new layouter is installed. renderMetadata compares it with
	 * latestMatchLayouterCounter (initially -1, so the first comparison always misses) to know
	 * whether its cached max coverage is stale.
	 */
	private final AtomicInteger matchLayouterCounter = new AtomicInteger(0);
	/**
	 * Set by both layout methods. renderLayout skips the coverage graph when it is 0, and
	 * renderMetadata draws the coverage label only when it is at least 10.
	 */
	private double graphHeight;
	private int latestMetadataRefStart;
	private int latestMetadataRefEnd;
	private int latestMetadataMaxCoverage;
	private int latestMatchLayouterCounter = -1;

	/**
	 * Set once a circular session turns out to contain reads starting before position 0. From then
	 * on isCircular reports false for this model; the shown code never resets it.
	 */
	private boolean forceLinearRendering;

	/**
	 * The most recent capture made by prepareForRendering, with the reference end and insertion
	 * end it was made for. renderData maps that reference end again to find out whether the
	 * insertion layout has shifted since the capture.
	 */
	private int currentCRRendererRefEnd;
	private int currentCRRendererInsEnd;
	private CaptureReplayMatchTrackSessionRenderer currentCRRenderer;
	/**
	 * A negative value means no preference, and both layout methods then fall back to their
	 * default graph heights.
	 */
	private double preferredGraphHeight = -1;
	private boolean mouseIsInsideSelection;
	/**
	 * A RegionSelection with a null region means no region is selected; the mouse-moved listener
	 * replaces this object on each event.
	 */
	private RegionSelection selectedRegion = new RegionSelection(null);

	/**
	 * The read under the last click, drawn on the BASE layer. markedHighlights holds the hovered
	 * read and, for separated pairs, its mate, drawn on the MOUSE_HOVER layer.
	 */
	private SelectionHighlight selectionHighlight;
	private final List<SelectionHighlight> markedHighlights = new ArrayList<>();

	/**
	 * Answer given to sequence callback events. setSelectedHighlighting sets it, and closing a
	 * popup clears it.
	 */
	private Sequence hoveredSequence;

	/**
	 * Volatile because rendering writes it and hover drawing reads it. While it is set, hover
	 * highlights and the scroll bar are not drawn.
	 */
	private volatile boolean tooMuchData;

	AbstractMatchTrackSessionRendererPresentationModel(final ActiveRenderingContext activeContext, final BackgroundRenderingContext backgroundContext, final MatchTrackSession session, final TrackSessionViewModelProvider viewModelProvider) {
		super(activeContext, backgroundContext, session, viewModelProvider);
		matchColorModel = viewModelProvider.getTrackSessionViewModel(MatchColorModel.class, session);
		matchStackModel = viewModelProvider.getTrackSessionViewModel(MatchStackModel.class, session);
		heightModel = viewModelProvider.getTrackSessionViewModel(HeightModel.class, session);
		fontModel = viewModelProvider.getTrackSessionViewModel(FontModel.class, session);
		AggregationModel aggregationModel = viewModelProvider.getTrackSessionViewModel(AggregationModel.class, session);
		if (aggregationModel != null) {
			// The aggregation model is marked as aggregated whenever the session's granularity is
			// anything other than Granularity.ONE.
			aggregationModel.setAggregated(granularity != Granularity.ONE);
		}
		// The drawing listeners only touch the selection and hover fields, so they can be
		// registered before the row counter and model listeners are set up.
		addDrawingEventListeners();
		MatchTrackFirstVisibleRowModel firstVisibleRowModel = viewModelProvider.getTrackSessionViewModel(MatchTrackFirstVisibleRowModel.class, session);
		if (firstVisibleRowModel == null) {
			// Without a model the first visible row is kept in transient state
			currentFirstVisibleRow = new AtomicInteger(0);
		} else {
			// The counter object comes from the model for this tracklet, so setFirstVisibleRow
			// writes straight into the model's value.
			currentFirstVisibleRow = firstVisibleRowModel.getFirstVisibleRow(session.getTracklet());
		}
		viewModelListener = new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				invalidatePreRendering();
			}
		};
		// Each registration here is paired with a removal in cleanup; without cleanup the model
		// properties keep this object reachable through the listener.
		for (Property<?> p : matchColorModel.getProperties()) {
			p.addChangeListener(viewModelListener);
		}
		for (Property<?> p : matchStackModel.getProperties()) {
			p.addChangeListener(viewModelListener);
		}
		for (Property<?> p : fontModel.getProperties()) {
			p.addChangeListener(viewModelListener);
		}
	}

	protected MatchLayouter getLayouter() {
		return layouter.get();
	}

	private void addDrawingEventListeners() {
		mouseMovedDrawingEventListener = new ClcDrawingEventListener<MouseMovedSelectionClcEvent>() {
			@Override
			public void handle(MouseMovedSelectionClcEvent event) {
				// Each mouse move replaces the region selection. A null selection in the event
				// leaves no region, which drawSelection, setSelectedHighlighting and
				// getMarkedHighlight all check.
				setMouseIsInsideSelection(event.isInsideSelection());
				selectedRegion = new RegionSelection(event.getSelection());
			}
		};
		sequenceCallbackDrawingEventListener = new ClcDrawingEventListener<SequenceCallbackClcDrawingEvent>() {
			@Override
			public void handle(SequenceCallbackClcDrawingEvent event) {
				// With no hovered sequence the callback is never invoked, so the event gets no
				// answer.
				if (hoveredSequence != null) {
					event.callback(hoveredSequence);
				}
			}
		};
		popupClosingDrawingEventListener = new ClcDrawingEventListener<PopupClosingClcDrawingEvent>() {
			@Override
			public void handle(PopupClosingClcDrawingEvent event) {
				// Closing a popup drops the click highlight (with a BASE repaint) and the sequence
				// offered to callbacks.
				clearSelectionHighlighting();
				hoveredSequence = null;
			}
		};
		activeContext.addClcDrawingEventListener(MouseMovedSelectionClcEvent.class, mouseMovedDrawingEventListener);
		activeContext.addClcDrawingEventListener(SequenceCallbackEvent.class, sequenceCallbackDrawingEventListener);
		activeContext.addClcDrawingEventListener(PopupClosingClcDrawingEvent.class, popupClosingDrawingEventListener);
	}

	@Override
	protected boolean proceedWithFetch(int insStart, int insEnd) {
		// Fetch only narrower ranges: 0..199999 is fetched, while 0..200000 is not.
		return insEnd - insStart < MAX_WIDTH;
	}

	@Override
	public void cleanup() {
		// Base cleanup runs first, then every listener added in the constructor and in
		// addDrawingEventListeners is unregistered.
		super.cleanup();
		for (Property<?> p : matchColorModel.getProperties()) {
			p.removeChangeListener(viewModelListener);
		}
		for (Property<?> p : matchStackModel.getProperties()) {
			p.removeChangeListener(viewModelListener);
		}
		for (Property<?> p : fontModel.getProperties()) {
			p.removeChangeListener(viewModelListener);
		}
		if (heightModel != null) {
			for (Property<?> p : heightModel.getProperties()) {
				p.removeChangeListener(viewModelListener);
			}
		}

		// Listeners are removed under the same event classes used when they were added.
		activeContext.removeClcDrawingEventListener(MouseMovedSelectionClcEvent.class, mouseMovedDrawingEventListener);
		activeContext.removeClcDrawingEventListener(SequenceCallbackEvent.class, sequenceCallbackDrawingEventListener);
		activeContext.removeClcDrawingEventListener(PopupClosingClcDrawingEvent.class, popupClosingDrawingEventListener);
	}

	@Override
	protected void layout(MatchTrackSessionRenderer renderer, BackgroundRenderingContext context) {
		// Before any layout exists, an overlap count of 0 is used, so the height-from-layout case
		// starts with only the graph height.
		LayoutInfo layoutInfo = layoutReference.get();
		updateLayout(renderer, layoutInfo == null ? 0 : layoutInfo.maxOverlappingReads);
	}

	private void updateLayout(MatchTrackSessionRenderer renderer, int maxOverlappingReads) {
		// Exactly one dimension is fixed. Either the height is given and the row count follows, or
		// the row limit and overlap count give the height.
		if (matchStackModel.heightDeterminesLayout()) {
			layoutReference.set(setLayoutFromHeight(renderer, maxOverlappingReads));
		} else {
			layoutReference.set(setHeightFromLayout(renderer, maxOverlappingReads));
		}
		// Verify the firstVisibleRow
		LayoutInfo layoutInfo = layoutReference.get();
		// Example: 100 overlapping reads and 30 visible rows allow a first row of at most 70. A
		// current first row of 85 is reset to 70, which marks the capture dirty and repaints.
		int maxFirstVisibleRow = Math.max(0, layoutInfo.maxOverlappingReads - layoutInfo.numVisibleRows);
		if (firstVisibleRow() > maxFirstVisibleRow) {
			setFirstVisibleRow(maxFirstVisibleRow);
		}
	}

	double getPreferredGraphHeight() {
		return preferredGraphHeight;
	}

	void setPreferredGraphHeight(double preferredGraphHeight) {
		this.preferredGraphHeight = preferredGraphHeight;
	}

	/**
	 * Sets the height necessary to render the session at a specific layout.
	 *
	 * @param renderer the data renderer
	 * @return a new LayoutInfo containing the height, etc
	 */
	private LayoutInfo setHeightFromLayout(MatchTrackSessionRenderer renderer, int maxOverlappingReads) {
		// Example in symbol mode: each row takes 12 + 1 = 13. With a stack limit of 20, 8
		// overlapping reads and no preferred graph height, the height is min(8, 20) * 13 + 50 =
		// 154.
		boolean canRenderSymbols = renderer.canRenderSymbols();
		double rowHeight = canRenderSymbols ? ROW_HEIGHT_WITH_SYMBOLS : ROW_HEIGHT_WITH_LINES;
		double fullRowHeight = rowHeight + ROW_GAP;
		int numVisibleRows = matchStackModel.getStackRowLimit();
		double preferredGraphHeight = getPreferredGraphHeight() >= 0 ? getPreferredGraphHeight() : GRAPH_HEIGHT;
		double height = Math.min(maxOverlappingReads, numVisibleRows) * fullRowHeight + preferredGraphHeight;
		// 40 more are added when isRowCountLimited holds, which is also when renderLayout draws
		// the row-limit message.
		if (isRowCountLimited()) {
			height += 40.0;
		}
		graphHeight = preferredGraphHeight;
		// In overflow-graph-only mode no rows are shown and the whole height goes to the graph.
		if (matchStackModel.isShowOverflowGraphOnly()) {
			renderer.setLayout(height, 0, rowHeight, ROW_GAP, height);
		} else {
			renderer.setLayout(height, numVisibleRows, rowHeight, ROW_GAP, preferredGraphHeight);
		}
		// numVisibleRows stays at the stack limit even when fewer reads overlap; only the height
		// shrinks.
		return new LayoutInfo(height, canRenderSymbols, maxOverlappingReads, numVisibleRows);
	}

	/**
	 * Sets the layout for the given height.
	 *
	 * @param renderer the data renderer
	 * @return a new LayoutInfo containing the number of visible rows, whether symbols can be rendered, etc
	 */
	private LayoutInfo setLayoutFromHeight(MatchTrackSessionRenderer renderer, int maxOverlappingReads) {
		// Example: available height 200 with no preferred graph height gives a graph of min(60,
		// 66.7) = 60 and (200 - 60) / 13 = 10.77, truncated to 10 symbol rows. A height of 90
		// gives a graph of 30 and 4 rows.
		boolean canRenderSymbols = renderer.canRenderSymbols();
		double rowHeight = canRenderSymbols ? ROW_HEIGHT_WITH_SYMBOLS : ROW_HEIGHT_WITH_LINES;
		double fullRowHeight = rowHeight + ROW_GAP;
		double availableHeight = heightModel.getHeight();
		double graphHeight;
		if (getPreferredGraphHeight() >= 0) {
			graphHeight = getPreferredGraphHeight();
		} else {
			graphHeight = Math.min(SMALL_GRAPH_HEIGHT, availableHeight / 3.0);
		}
		// Sets the field; the local variable of the same name shadows it within this method.
		this.graphHeight = graphHeight;
		int numVisibleRows = (int) ((availableHeight - graphHeight) / fullRowHeight);
		if (matchStackModel.isShowOverflowGraphOnly()) {
			renderer.setLayout(availableHeight, 0, rowHeight, ROW_GAP, availableHeight);
		} else {
			renderer.setLayout(availableHeight, numVisibleRows, rowHeight, ROW_GAP, graphHeight);
		}
		// The overlap count passes through unchanged; only the row count and height come from the
		// height model.
		return new LayoutInfo(availableHeight, canRenderSymbols, maxOverlappingReads, numVisibleRows);
	}

	@Override
	protected DrawingResult renderMetadata(MatchTrackSessionRenderer renderer, boolean drawOutline, DrawingLayer drawingLayer) {
		// Metadata is drawn only on the bottom-most layer, and only after both a layouter and a
		// layout exist.
		if (DrawingLayer.isBottomMost(drawingLayer)) {
			MatchLayouter matchLayouter = layouter.get();
			LayoutInfo matchLayout = layoutReference.get();
			if (matchLayouter == null || matchLayout == null) {
				return DrawingResult.NORMAL;
			}
			// Computing the max coverage over the range may be costly, so it is cached per
			// reference range and per layouter counter value.
			int maxCoverage;
			int latestRefStart = this.latestRefStart.get();
			int latestRefEnd = this.latestRefEnd.get();
			// Reuse the cached max coverage when the range and the layouter are unchanged
			if (latestRefStart == latestMetadataRefStart && latestRefEnd == latestMetadataRefEnd && matchLayouterCounter.get() == latestMatchLayouterCounter) {
				maxCoverage = latestMetadataMaxCoverage;
			} else {
				maxCoverage = matchLayouter.getMaxCoverage(latestRefStart, latestRefEnd);
				latestMetadataRefStart = latestRefStart;
				latestMetadataRefEnd = latestRefEnd;
				latestMetadataMaxCoverage = maxCoverage;
				latestMatchLayouterCounter = matchLayouterCounter.get();
			}
			// A graph under 10 high gets no coverage label.
			if (graphHeight >= 10) {
				renderer.drawCoverageMetadata(fontModel.getFont(), String.valueOf(maxCoverage), showCoverageTitle());
			}
		}

		return DrawingResult.NORMAL;
	}

	/**
	 * Hook for subclasses; returning true asks drawCoverageMetadata to include a title.
	 */
	protected boolean showCoverageTitle() {
		return false;
	}

	@Override
	protected DrawingResult renderMissingData(MatchTrackSessionRenderer renderer, boolean drawOutline, final DrawingLayer drawingLayer, final int insStart, final int insEnd, final Activity activity) {
		// Progress is drawn only on the AUTO_REFRESH layer. For example, a progress of 0.42 is
		// shown as the locale's percent format of 42%.
		if (drawingLayer == DrawingLayer.AUTO_REFRESH) {
			renderer.renderMissingData(insStart, insEnd, NumberFormat.getPercentInstance().format(activity.getProgress()), fontModel.getFont(), Color.GRAY);
			// Schedule a repaint so the shown progress gets refreshed
			Timer timer = new Timer(100, e -> activeContext.repaint(DrawingLayer.AUTO_REFRESH));
			// A one-shot 100 ms timer repaints AUTO_REFRESH. While data is still missing, that
			// repaint calls this method again, so the progress text updates about ten times a
			// second.
			timer.setRepeats(false);
			timer.start();
		}
		return DrawingResult.NORMAL;
	}

	@Override
	protected PreRenderer<List<ScatteredLocalAlignment>> getPreRenderer() {
		return this;
	}

	@Override
	public final Object prepareForRendering(final ResultPart<List<ScatteredLocalAlignment>> resultPart, Activity activity)
			throws InterruptedException {
		// The raw alignment list is wrapped lazily with the part's reference range before the
		// overridable overload does the work.
		return prepareForRendering(resultPart, wrapAlignmentList(resultPart.getResult(), resultPart.getStart(), resultPart.getEnd()), activity);
	}

	protected Object prepareForRendering(final ResultPart<List<ScatteredLocalAlignment>> resultPart, List<LocalAlignmentWrapper> data, Activity activity)
			throws InterruptedException {
		// Requires that layout has already run, because the layout snapshot's fields are read
		// without a null check.
		activity.checkStop();
		LayoutInfo layoutInfo = layoutReference.get();
		// The capture remembers the layout snapshot it was drawn with, so renderData can detect a
		// later layout change by identity.
		CaptureReplayMatchTrackSessionRenderer crRenderer = new CaptureReplayMatchTrackSessionRenderer(layoutInfo);
		int insStart = getInsertionPosition(resultPart.getStart());
		int insEnd = getInsertionPosition(resultPart.getEnd());
		// Records which capture is newest and the range it covers, for the insertion-change check
		// in renderData.
		currentCRRenderer = crRenderer;
		currentCRRendererRefEnd = resultPart.getEnd();
		currentCRRendererInsEnd = insEnd;
		renderDataExplicit(crRenderer, session.getMainResidueIterator(), insStart, insEnd, data, null, resultPart.getStart(), layoutInfo.canRenderSymbols, resultPart.isComplete(), activity);
		// Progress is set to complete once the full layout has been drawn into the capture.
		activity.setProgress(1);
		return crRenderer;
	}

	private void drawSelection(final SelectionHighlight selection, final FourArgLambda<Integer, Integer, Integer, Color> lambda) {
		// Highlights store absolute rows, and drawing needs the row relative to the first visible
		// one.
		int row = selection.row - firstVisibleRow();

		boolean isWrapping = false;
		CompoundLocalAlignment alignment = null;
		// A highlight made where no read was hit has no info, and is drawn as a plain range on its
		// row.
		if (selection.info != null) {
			isWrapping = selection.info.isWrapping();
			alignment = selection.info.alignment;
		}

		drawSelection(selection.start, selection.end, row, isWrapping, alignment, lambda);
	}

	private void drawSelection(int start, int end, int row, boolean isWrapping, CompoundLocalAlignment alignment,
							   final FourArgLambda<Integer, Integer, Integer, Color> lambda) {
		// Without a region selection, a read wrapping the circular end is highlighted in up to
		// three pieces. Example with length 1000 and a selection of 950..1050: the wrapped tail
		// 0..50 goes on its own row, the pre-wrap part from the read's start to 1000 goes on its
		// row, and 950 % 1000..1050 % 1000 = 950..50 goes on the given row.
		if (alignment != null && isWrapping && !selectedRegion.hasSelection()) {
			int wrappedRow = getVisibleRowForWrappedAlignment(alignment);
			// Rows found as Integer.MIN_VALUE (not visible) fail this check and are skipped.
			if (rowIsVisible(wrappedRow)) {
				int wrappedStart = Math.max(0, start - getInsertionAdjustedLength());
				int wrappedEnd = end - getInsertionAdjustedLength();
				lambda.apply(wrappedStart, wrappedEnd, wrappedRow, HIGHLIGHT_COLOR);
			}

			int preWrappedRow = getVisibleRowForPreWrappedAlignment(alignment);
			if (rowIsVisible(preWrappedRow)) {
				int unwrappedStart = getStartPosition(alignment, true);
				int unwrappedEnd = getInsertionAdjustedLength();
				lambda.apply(unwrappedStart, unwrappedEnd, preWrappedRow, HIGHLIGHT_COLOR);
			}

			lambda.apply(start % getInsertionAdjustedLength(), end % getInsertionAdjustedLength(), row, HIGHLIGHT_COLOR);
		} else {
			// In the ordinary case the end is capped at the insertion-adjusted session length.
			lambda.apply(start, Math.min(end, getInsertionAdjustedLength()), row, HIGHLIGHT_COLOR);
		}
	}


	@Override
	protected DrawingResult renderData(final MatchTrackSessionRenderer renderer, boolean drawOutline, final DrawingLayer drawingLayer, final int insStart, final int insEnd, final Supplier<List<ScatteredLocalAlignment>> data, final Object transformed, final int dataStart, final boolean done) {
		// BASE layer: the click selection, drawn whether or not data is ready.
		if (drawingLayer == DrawingLayer.BASE && selectionHighlight != null) {
			drawSelection(selectionHighlight, (start, end, row, color) -> renderer.drawRowSelection(start, end, row, color));
		}
		if (drawingLayer == DrawingLayer.MOUSE_HOVER) {
			// While the too-much-data message is shown, no hover highlights or scroll bar are
			// drawn.
			if (tooMuchData) {
				return DrawingResult.NORMAL;
			}
			for (final SelectionHighlight markedHighlight : markedHighlights) {
				// A marked highlight on the same row as the click selection is skipped, so the row
				// does not get two overlays; rows that are not visible are skipped too.
				if (markedHighlight != null && (selectionHighlight == null || markedHighlight.row != selectionHighlight.row) && rowIsVisible(markedHighlight.row)) {
					drawSelection(markedHighlight, (start, end, row, color) -> renderer.drawRowHighlighting(start, end, row, color));
				}
			}

			LayoutInfo layoutInfo = layoutReference.get();
			if (layoutInfo != null) {
				// The scroll bar shows the first visible row against the visible row count and the
				// total overlap count.
				renderer.drawScrollBar(currentFirstVisibleRow.get(), layoutInfo.numVisibleRows, layoutInfo.maxOverlappingReads);
			}
		}
		// Everything below draws data and runs only on the bottom-most layer.
		if (!DrawingLayer.isBottomMost(drawingLayer)) {
			return DrawingResult.NORMAL;
		}
		LayoutInfo layoutInfo = layoutReference.get();
		// A capture from prepareForRendering is replayed instead of laying out again.
		if (transformed instanceof CaptureReplayMatchTrackSessionRenderer) {
			CaptureReplayMatchTrackSessionRenderer crRenderer = (CaptureReplayMatchTrackSessionRenderer) transformed;
			// The layout changed after this capture was made, so it is recomputed with the overlap
			// count the current snapshot holds.
			if (layoutInfo != crRenderer.getLayoutInfo()) {
				updateLayout(renderer, layoutInfo.maxOverlappingReads);
			}
			// If the capture's layout is stale and either the layout follows the data or too much
			// data was seen, the capture is discarded. The component is revalidated when its
			// height follows the layout, and REVALIDATED is returned without drawing.
			if (layoutInfo != crRenderer.getLayoutInfo() && (!matchStackModel.heightDeterminesLayout() || tooMuchData)) {
				updateLayout(renderer, layoutInfo.maxOverlappingReads);
				invalidatePreRendering();
				if (!matchStackModel.heightDeterminesLayout()) {
					activeContext.revalidate();
				}
				return DrawingResult.REVALIDATED;
			} else if (renderer.getHeight() != layoutInfo.height) {
				if (!matchStackModel.heightDeterminesLayout()) {
					activeContext.revalidate();
				}
				return DrawingResult.REVALIDATED;
			} else {
				// Checked only for the newest capture. Example: reference end 500 was captured at
				// insertion 520; if it now maps to 530, insertions elsewhere have shifted and the
				// captured drawing is out of date.
				boolean insertionsChangedUnexpectedly = crRenderer == currentCRRenderer && currentCRRendererInsEnd != insPoser.getInsertionPosition(currentCRRendererRefEnd);
				if (layouter.get() != null) {
					// The capture is redrawn from the current layouter when the scroll row
					// changed, insertions shifted, or the symbol mode or visible row count differ
					// from the capture's layout.
					if (firstVisibleRowDirty.getAndSet(false) || insertionsChangedUnexpectedly
								|| crRenderer.getLayoutInfo().canRenderSymbols != layoutInfo.canRenderSymbols
								|| crRenderer.getLayoutInfo().numVisibleRows != layoutInfo.numVisibleRows) {
						// The recorded drawing is cleared first so that the new one replaces it
						// rather than adding to it.
						crRenderer.cleanup();
						renderLayout(layouter.get(), session.getMainResidueIterator(), crRenderer, renderer.canRenderSymbols());
						// Tagging the capture with the current snapshot makes the layout-change
						// checks above pass on the next paint.
						crRenderer.setLayoutInfo(layoutInfo);
					}
				}
				// Only the requested insertion range is replayed from the capture.
				crRenderer.replay(renderer, insStart, insEnd);
				return DrawingResult.NORMAL;
			}
		} else {
			// Without a capture, the data is laid out and drawn directly. It is rewrapped with the
			// reference range of the visible insertion range and run with a null activity.
			try {
				return renderDataExplicit(renderer, session.getMainResidueIterator(), insStart, insEnd,
						wrapAlignmentList(data.get(), getReferencePosition(insStart), getReferencePosition(insEnd)), transformed,
						dataStart, layoutReference.get().canRenderSymbols, done, NullActivity.INSTANCE);
			} catch (InterruptedException e) {
				// An interruption during this synchronous drawing is treated as an internal error.
				throw new AssertionError(e);
			}
		}
	}

	protected abstract void setMouseHoverPosition(MouseEvent event, Integer position);

	private DrawingResult renderDataExplicit(
			MatchTrackSessionRenderer renderer, BulkByteIterator mainResidueIterator, int insStart, int insEnd,
			List<LocalAlignmentWrapper> data, Object transformed, int dataStart, boolean renderSymbols, boolean done, Activity activity) throws InterruptedException {
		// Nothing is drawn until the fetched data is complete.
		if (!done) {
			return DrawingResult.NORMAL;
		}
		// The wrapper list reports the fetched list's size until it has been fully iterated, so
		// this compares the whole fetched count against MAX_DATA.
		boolean newTooMuchData = data.size() > MAX_DATA;
		// Leaving the too-much-data state invalidates the pre-rendering, so a capture that holds
		// only the failure message gets replaced.
		if (tooMuchData && !newTooMuchData) {
			invalidatePreRendering();
		}
		DrawingResult result;
		if (newTooMuchData) {
			result = renderer.renderSessionFailure(getTooMuchDataMessage());
		} else {
			result = renderDataExplicit(renderer, mainResidueIterator, insStart, insEnd, data, renderSymbols, activity);
		}
		// Updated after drawing, so the hover layer still uses the previous state while this pass
		// runs.
		tooMuchData = newTooMuchData;
		return result;
	}

	void renderDataExplicit(
			MatchTrackSessionRenderer renderer, List<ScatteredLocalAlignment> data, Activity activity)
			throws InterruptedException {
		// Lays out and draws the whole session from 0 to the session length, with symbols and
		// without a done check or data limit.
		BulkByteIterator mainResidueIterator = session.getMainResidueIterator();
		int insMaxLength = getSessionLength();
		renderDataExplicit(renderer, mainResidueIterator, 0, insMaxLength, wrapAlignmentList(data, 0, insMaxLength), true, activity);
	}

	List<LocalAlignmentWrapper> wrapAlignmentList(List<ScatteredLocalAlignment> data, int refStart, int refEnd) {
		// Only refEnd is used: in a linear session the list stops pulling alignments once one
		// starts beyond it.
		return new AlignmentWrapperList(data, refEnd);
	}

	LocalAlignmentWrapper wrapAlignment(CompoundLocalAlignment alignment) {
		// The pairs-disconnected flag is read when the wrapper is created, so a flag change needs
		// new wrappers. The stack model listener triggers them by invalidating the pre-rendering.
		return new LocalAlignmentWrapper(this, alignment, matchStackModel.isPairsDisconnected());
	}

	/**
	 * Render the provided data list
	 *
	 * @param renderer            the data renderer
	 * @param mainResidueIterator all residues for the current sequence | or null if no sequence is available
	 * @param insStart            start position of render range.
	 * @param insEnd              end position of render range.
	 * @param data                the alignments to render
	 * @param renderSymbols       whether to render ACGT text, or just a line
	 * @return DrawingResult.NORMAL
	 */
	private DrawingResult renderDataExplicit(
			MatchTrackSessionRenderer renderer, BulkByteIterator mainResidueIterator, int insStart, int insEnd,
			List<LocalAlignmentWrapper> data, boolean renderSymbols, Activity activity) throws InterruptedException {
		// Layout gets 95% of the activity's progress. The layouter is published and the counter
		// incremented before drawing, so metadata and hit tests see the new one.
		MatchLayouter matchLayouter = computeLayout(insStart, insEnd, data, activity.getChildActivity(0.95));
		layouter.set(matchLayouter);
		matchLayouterCounter.addAndGet(1);
		LayoutInfo layoutInfo = layoutReference.get();
		// If the max coverage has changed repeat the layout
		int maxCoverage = matchLayouter.getMaxCoverage();
		// Example: the snapshot was built with 0 overlapping reads and the new layouter finds 37,
		// so heights and the row clamp are recomputed before the rows are drawn.
		if (maxCoverage != layoutInfo.maxOverlappingReads) {
			updateLayout(renderer, maxCoverage);
		}
		DrawingResult result = renderLayout(matchLayouter, mainResidueIterator, renderer, renderSymbols);
		return result;
	}

	private MatchLayouter computeLayout(int insStart, int insEnd, List<LocalAlignmentWrapper> alignments, Activity activity) throws InterruptedException {
		// The reference range is stored before the start hook and the alteration iteration, both
		// of which depend on it.
		int refStart = getReferencePosition(insStart);
		int refEnd = getReferencePosition(insEnd);
		latestRefStart.set(refStart);
		latestRefEnd.set(refEnd);
		startingIteratingAlignments(refStart, refEnd);
		LayoutInfo layoutInfo = layoutReference.get();
		// When the height drives the layout, rows are unlimited and scrolling shows them.
		// Otherwise the layouter stops at the visible row count.
		int maxLayoutRow = matchStackModel.heightDeterminesLayout() ? Integer.MAX_VALUE : layoutInfo.numVisibleRows;
		MatchLayouter layouter;
		// All layout work, including every hook call, runs while holding the global alignment's
		// monitor.
		synchronized (session.getGlobalAlignment()) {
			layouter = new MatchLayouter(refStart, refEnd, MINIMUM_MATCH_SEPARATION, maxLayoutRow, getSessionLength(),
											   session.getGlobalAlignment().isCircular(), this, session.getMainResidueIterator(), matchStackModel.isShowMismatches(),
											   getReadPositionToReferencePositionTranslator());
			activity.checkStop();
			// With mismatch prioritising, filtering, both passes and sorting all happen in
			// computeLayoutPrioritizeMismatches.
			if (matchStackModel.isPrioritizeMismatches()) {
				computeLayoutPrioritizeMismatches(insStart, insEnd, alignments, activity, layouter);
			} else {
				// Each of the two passes over the alignments reports half of this activity's
				// progress.
				int timesAlignmentsAreIterated = 2;
				final int alignmentsTotal = alignments.size();
				if (isCircular()) {
					activity.checkStop();
					// Start rolling over the reads
					int alignmentsProcesed = 0;
					Activity subActivity = activity.getChildActivity(1D / (double) timesAlignmentsAreIterated);
					for (LocalAlignmentWrapper alignment : alignments) {
						// In a circular session the wrapped tails are laid out during the first
						// pass, before any main part, so they take their rows first.
						layoutCompoundLocalAlignmentWraparound(alignment, layouter);
						firstPassAlignment(alignment, AlignmentOption.UNKNOWN);
						updateActivity(subActivity, alignmentsProcesed++, alignmentsTotal);
					}
				} else {
					activity.checkStop();
					// Start rolling over the reads
					int alignmentsProcesed = 0;
					Activity subActivity = activity.getChildActivity(1D / (double) timesAlignmentsAreIterated);
					for (final LocalAlignmentWrapper alignment : alignments) {
						firstPassAlignment(alignment, AlignmentOption.UNKNOWN);
						updateActivity(subActivity, alignmentsProcesed++, alignmentsTotal);
					}
				}

				// Start rolling over the reads
				activity.checkStop();
				int alignmentsProcesed = 0;
				Activity subActivity = activity.getChildActivity(1D / (double) timesAlignmentsAreIterated);
				for (final LocalAlignmentWrapper alignment : alignments) {
					// Second pass: each main part is placed in a row and then given to the
					// subclass hook with an unknown mismatch state.
					layoutCompoundLocalAlignment(alignment, layouter);
					secondPassAlignment(alignment, AlignmentOption.UNKNOWN);
					updateActivity(subActivity, alignmentsProcesed++, alignmentsTotal);
				}
			}

			// The layouter is closed for additions before the ending hook runs.
			layouter.finishedAddingRows();
			endingIteratingAlignments(refStart, refEnd);
		}
		return layouter;
	}

	private void computeLayoutPrioritizeMismatches(final int insStart, final int insEnd, final List<LocalAlignmentWrapper> alignments, Activity activity, final MatchLayouter layouter) throws InterruptedException {
		// Progress shares: filtering takes 2, wrapped tails 1 (circular only) and layout 1. A
		// circular session therefore splits 0.5 / 0.25 / 0.25 and a linear one 2/3 / 1/3.
		int timesAlignmentsAreIterated = 3;
		if (isCircular()) {
			timesAlignmentsAreIterated++;
		}
		int renderCount = 0;
		final int alignmentsTotal = alignments.size();

		// Place alignments on a temporary list, and add them from this list later
		final List<LocalAlignmentWrapper> endPositionSortedPerfectMatchAlignments = new ArrayList<>();
		final List<MismatchedAlignment> firstOccurrenceSortedMismatchAlignments = new ArrayList<>();
		final List<LocalAlignmentWrapper> wrappedEndPositionSortedPerfectMatchAlignments = new ArrayList<>();
		final List<MismatchedAlignment> wrappedFirstOccurrenceSortedMismatchAlignmentsOutput = new ArrayList<>();
		// Filtering also runs the first-pass hook for each kept alignment, with its mismatch state
		// known.
		filterMismatchAlignments(alignments, insStart, insEnd, endPositionSortedPerfectMatchAlignments,
										firstOccurrenceSortedMismatchAlignments, wrappedEndPositionSortedPerfectMatchAlignments,
										wrappedFirstOccurrenceSortedMismatchAlignmentsOutput,
										activity.getChildActivity(2D / (double) timesAlignmentsAreIterated));

		// Wrapped tails with mismatches are placed before perfectly matching tails.
		if (isCircular()) {
			Activity subActivity = activity.getChildActivity(1D / (double) timesAlignmentsAreIterated);
			int alignmentsProcesed = 0;
			final int wrappedAlignmentsTotal = wrappedEndPositionSortedPerfectMatchAlignments.size() + wrappedFirstOccurrenceSortedMismatchAlignmentsOutput.size();
			for (final MismatchedAlignment mismatchWraparound : wrappedFirstOccurrenceSortedMismatchAlignmentsOutput) {
				layoutCompoundLocalAlignmentWraparound(mismatchWraparound.getWrapper(), layouter);
				updateActivity(subActivity, alignmentsProcesed++, wrappedAlignmentsTotal);
			}

			for (LocalAlignmentWrapper perfectMatchAlignment : wrappedEndPositionSortedPerfectMatchAlignments) {
				layoutCompoundLocalAlignmentWraparound(perfectMatchAlignment, layouter);
				updateActivity(subActivity, alignmentsProcesed++, wrappedAlignmentsTotal);
			}
		}

		Activity renderActivity = activity.getChildActivity(1D / (double) timesAlignmentsAreIterated);
		int matchIndex = 0;

		// Find the lowest start pos
		int[] minimumStartPos = getMinimumStartPositions(firstOccurrenceSortedMismatchAlignments);

		// Layout the mismatches in priority order
		// Perfect matches that end sufficiently far before the remaining mismatches are layouted before them
		for (int mismatchIndex = 0; mismatchIndex < firstOccurrenceSortedMismatchAlignments.size(); mismatchIndex++) {
			MismatchedAlignment mismatch = firstOccurrenceSortedMismatchAlignments.get(mismatchIndex);
			// Check if any perfect matches must be layouted before the mismatch
			while (matchIndex < endPositionSortedPerfectMatchAlignments.size() && minimumStartPos[mismatchIndex] >= endPositionSortedPerfectMatchAlignments.get(matchIndex).getEndPosition() + MINIMUM_MATCH_SEPARATION) {
				LocalAlignmentWrapper alignment = endPositionSortedPerfectMatchAlignments.get(matchIndex++);
				secondPassAlignment(alignment, AlignmentOption.NO_MISMATCHES);
				layoutCompoundLocalAlignment(alignment, layouter);
				updateActivity(renderActivity, renderCount++, alignmentsTotal);
			}
			// Layout the mismatch
			layoutCompoundLocalAlignment(mismatch.getWrapper(), layouter);
			secondPassAlignment(mismatch.getWrapper(), AlignmentOption.HAS_MISMATCHES);
			updateActivity(renderActivity, renderCount++, alignmentsTotal);
		}
		// Layout the remaining perfect matches if any
		while (matchIndex < endPositionSortedPerfectMatchAlignments.size()) {
			LocalAlignmentWrapper alignment = endPositionSortedPerfectMatchAlignments.get(matchIndex++);
			secondPassAlignment(alignment, AlignmentOption.NO_MISMATCHES);
			layoutCompoundLocalAlignment(alignment, layouter);
			updateActivity(renderActivity, renderCount++, alignmentsTotal);
		}
	}

	private int[] getMinimumStartPositions(List<MismatchedAlignment> mismatchAlignments) {
		// Suffix minima: starts [120, 100, 150] give [100, 100, 150]. An empty list gives an empty
		// array.
		int[] minimumStartPos = new int[mismatchAlignments.size()];
		int minStart = Integer.MAX_VALUE;
		for (int i = mismatchAlignments.size() - 1; i >= 0; i--) {
			final MismatchedAlignment mismatchedAlignment = mismatchAlignments.get(i);
			minStart = Math.min(minStart, mismatchedAlignment.getWrapper().getStartPosition());
			minimumStartPos[i] = minStart;
		}
		return minimumStartPos;
	}

	protected abstract MatchLayouter.ReadPositionToReferencePositionTranslator getReadPositionToReferencePositionTranslator();

	private DrawingResult renderLayout(MatchLayouter layouter, BulkByteIterator mainResidueIterator, MatchTrackSessionRenderer renderer, boolean renderSymbols) {
		// The drawing below reads the layout snapshot without a null check, so layout must already
		// exist.
		@SuppressWarnings("ConstantConditions") GlobalAlignment globalAlignment = session.getGlobalAlignment();
		boolean includeUnaligned = matchStackModel.isShowUnalignedEnds();
		int rowCountLimit = rowCountLimit();
		// In overflow-graph-only mode no rows are drawn, only the graph.
		if (!matchStackModel.isShowOverflowGraphOnly()) {
			int insStart = getInsertionPosition(layouter.getViewStart());
			int insEnd = getInsertionPosition(layouter.getViewEnd());
			int firstVisibleRow = firstVisibleRow();
			// Only absolute rows from the first visible row up to rowCountLimit are drawn, each at
			// its position relative to the first visible row.
			for (int row = firstVisibleRow; row < rowCountLimit; row++) {
				int displayRow = row - firstVisibleRow;
				// The wrapping parts of matches are rendered first, afterwards the non-wrapping parts
				for (CompoundLocalAlignment cla : layouter.getWrappedAlignmentsForRow(row)) {
					// Wrapped entries of a row are drawn first, and only when some child extends
					// past the session length.
					if (sequenceClippedAtRightEdgeOfGlobalAlignment(globalAlignment, cla, includeUnaligned)) {
						renderCompoundLocalAlignmentSingle(renderer, mainResidueIterator, cla, displayRow, insStart, insEnd, renderSymbols, true);
					}
				}
				for (CompoundLocalAlignment cla : layouter.getAlignmentsForRow(row)) {
					renderCompoundLocalAlignmentSingle(renderer, mainResidueIterator, cla, displayRow, insStart, insEnd, renderSymbols, false);
				}
			}
			// The row-limit message is drawn only when the layout follows the data and coverage
			// exceeds the stack row limit.
			if (isRowCountLimited()) {
				String message = matchStackModel.getStackRowLimitExceededMessage();
				renderer.renderRowCountLimited(fontModel.getFont(), message);
			}
		}

		// Coverage, mismatches and insertions are drawn whenever the graph has any height,
		// including in overflow-only mode.
		if (graphHeight != 0) {
			renderCoverageGraph(renderer, layouter);
		}

		return DrawingResult.NORMAL;
	}

	boolean isRowCountLimited() {
		// No layouter yet, or height-driven scrolling, means rows are never cut off.
		MatchLayouter matchLayouter = layouter.get();
		if (matchLayouter == null) {
			return false;
		}
		if (matchStackModel.heightDeterminesLayout()) {
			return false;
		}
		int stackRowLimit = matchStackModel.getStackRowLimit();
		int maxCoverage = matchLayouter.getMaxCoverage(latestRefStart.get(), latestRefEnd.get());
		// Example: a stack limit of 50 with a max coverage of 80 over the last range gives true.
		return stackRowLimit < maxCoverage;
	}

	private static void updateActivity(Activity activity, int count, int total) throws InterruptedException {
		// Stop checks and progress updates happen on every 100th item only (counts 0, 100, 200,
		// ...). For example, count 300 of 1200 reports 0.25. An empty list never calls this, so
		// total is never 0 here.
		if (count % 100 == 0) {
			activity.checkStop();
			activity.setProgress(((double) count) / ((double) total));
		}
	}

	protected abstract void startingIteratingAlignments(int refStart, int refEnd);

	protected abstract void firstPassAlignment(LocalAlignmentWrapper alignment, AlignmentOption option);

	protected abstract void secondPassAlignment(LocalAlignmentWrapper alignment, AlignmentOption option);

	protected abstract void endingIteratingAlignments(int refStart, int refEnd);

	/**
	 * Tells the pass hooks whether an alignment is known to have mismatches, known not to, or was
	 * not examined (UNKNOWN, used by the non-prioritising path).
	 */
	protected enum AlignmentOption {
		HAS_MISMATCHES,
		NO_MISMATCHES,
		UNKNOWN
	}

	/**
	 * Interface to draw an "excess variant" (a mismatch, an insertion).
	 */
	private interface VariantDrawer {

		/**
		 * Draws one block of rowCount rows, starting at centeredRowFrom, for one distinct variant
		 * at curRefPos in the coverage graph.
		 */
		void drawVariant(MatchTrackSessionRenderer renderer,
						 int curRefPos,
						 List<Byte> variantSymbols,
						 int centeredRowFrom,
						 int rowCount,
						 int maxCoverage);

	}

	private void filterMismatchAlignments(final List<LocalAlignmentWrapper> source, final int insStart, final int insEnd,
										  final List<LocalAlignmentWrapper> perfectMatchAlignments,
										  final List<MismatchedAlignment> firstOccurrenceSortedMismatchAlignmentsOutput,
										  final List<LocalAlignmentWrapper> wrappedPerfectMatchAlignments,
										  final List<MismatchedAlignment> wrappedFirstOccurrenceSortedMismatchAlignmentsOutput,
										  final Activity activity) throws InterruptedException {
		// Without reference residues nothing can be compared, so every alignment counts as a
		// perfect match, the wrapped lists stay empty and no first-pass hook runs.
		final BulkByteIterator mainResidueIterator = session.getMainResidueIterator();
		if (mainResidueIterator == null) {
			perfectMatchAlignments.addAll(source);
			return;
		}

		// The skip window extends TRUNCATE_SCALE_FACTOR view widths to each side and is clamped to
		// 0..session length.
		final int refStart = getReferencePosition(insStart);
		final int refEnd = getReferencePosition(insEnd);
		final int truncateBelowPosition = Math.max(0, refStart - (refEnd - refStart) * TRUNCATE_SCALE_FACTOR);
		final int truncateAbovePosition = Math.min(getSessionLength(), refEnd + (refEnd - refStart) * TRUNCATE_SCALE_FACTOR);
		int includeAbove = Integer.MAX_VALUE;

		// In a circular view that starts inside the session, alignments reaching the session end
		// are kept even when they start right of the window.
		if (isCircular() && refStart < getSessionLength()) { // Only under this condition should we include alignemnts above 0
			includeAbove = getSessionLength();
		}

		int alignmentCount = 0;
		final int alignmentTotal = source.size();

		for (final LocalAlignmentWrapper alignment : source) {
			final int endPosition = alignment.getEndPosition();
			if (endPosition < truncateBelowPosition) {
				continue;
			}

			final int startPosition = alignment.getStartPosition();
			// A read starting before 0 in a circular session switches the model to linear
			// rendering. The warning is logged only the first time, and alignments reaching the
			// session end are no longer kept for wrapping.
			if (startPosition < 0) {
				if (session.getGlobalAlignment().isCircular() && !forceLinearRendering) {
					ClcLogger.Datatype.warn("Rendering circular reads as linear (found wrapped reads with positions less than the reference sequence length)");
					forceLinearRendering = true;
				}
				includeAbove = Integer.MAX_VALUE;
			}

			// Truncate alignment rendering above
			if (startPosition > truncateAbovePosition && endPosition < includeAbove) {
				continue;
			}

			// Each kept alignment is classified by whether it has any alteration, and the
			// first-pass hook receives that result.
			final MismatchedAlignment mismatchAlignment = findFirstMismatchInAlignment(mainResidueIterator, alignment, false);
			if (mismatchAlignment != null) {
				firstOccurrenceSortedMismatchAlignmentsOutput.add(mismatchAlignment);
				firstPassAlignment(alignment, AlignmentOption.HAS_MISMATCHES);
			} else {
				perfectMatchAlignments.add(alignment);
				firstPassAlignment(alignment, AlignmentOption.NO_MISMATCHES);
			}

			// Check if there is a wrapped alignment part
			if (isCircular() && MatchLayouter.hasWrappedPart(alignment, getSessionLength())) {
				final MismatchedAlignment wrappedMismatchAlignment = findFirstMismatchInAlignment(mainResidueIterator, alignment, true);
				if (wrappedMismatchAlignment != null) {
					wrappedFirstOccurrenceSortedMismatchAlignmentsOutput.add(wrappedMismatchAlignment);
				} else {
					wrappedPerfectMatchAlignments.add(alignment);
				}
			}

			updateActivity(activity, alignmentCount++, alignmentTotal);
		}
		// Sort the alignments once
		activity.checkStop();
		// The sorts run once after all alignments are classified, with stop checks between them.
		Collections.sort(perfectMatchAlignments, COMPARATOR_END_POSITION);
		activity.checkStop();
		Collections.sort(firstOccurrenceSortedMismatchAlignmentsOutput, COMPARATOR_FIRST_MISMATCH);

		activity.checkStop();
		activity.checkStop();
		Collections.sort(wrappedPerfectMatchAlignments, COMPARATOR_END_POSITION);
		activity.checkStop();
		Collections.sort(wrappedFirstOccurrenceSortedMismatchAlignmentsOutput, COMPARATOR_FIRST_MISMATCH);
		activity.checkStop();
	}

	/**
	 * Find the left-most mismatched position from the specified alignment
	 *
	 * @param mainResidueIterator Main residue iterator
	 * @param wrapper The local alignment wrapper to examine
	 * @return The first mismatch in the alignment, or null if there is none
	 */
	private MismatchedAlignment findFirstMismatchInAlignment(final BulkByteIterator mainResidueIterator, final LocalAlignmentWrapper wrapper, final boolean inWrappedPart) {
		// Alterations are iterated only over the range of the latest layout. Outside wrapped mode,
		// only the first alteration decides the result.
		if (mainResidueIterator != null) {
			// The session length is passed as the chromosome length only for circular alignments;
			// otherwise null.
			final Integer circularChromosomeLength = session.getGlobalAlignment().isCircular() ? session.getLength() : null;
			final Iterator<SequenceAlteration> it = wrapper.getAlterationIterator(mainResidueIterator, latestRefStart.get(), latestRefEnd.get(), circularChromosomeLength);
			while (it.hasNext()) {
				final SequenceAlteration seqAlt = it.next();
				final byte[] alternativeSymbols = seqAlt.getAlternativeSymbols();
				// An alteration without alternative symbols, such as a deletion, is recorded with
				// the gap symbol.
				byte mismatchSymbol = alternativeSymbols.length == 0 ? GAP : alternativeSymbols[0];
				int seqAltStart = seqAlt.getStart();
				int seqAltEnd = seqAlt.getEnd();
				// Insertions are moved one position to the left, the same shift
				// renderExcessVariants applies to insertion symbols.
				if (seqAlt instanceof Insertion) {
					seqAltStart--;
					seqAltEnd--;
				}
				int firstMismatchPos = seqAltStart;
				// Wrapped mode skips alterations that lie wholly before the session end and
				// reports the first one that reaches past it.
				if (inWrappedPart) {
					// Example with length 1000: an alteration at 1020 is reported at 20.
					if (seqAltStart >= getSessionLength()) {
						firstMismatchPos = seqAltStart - getSessionLength();
					} else if (seqAltEnd > getSessionLength()) {
						// Mismatch starts before the end of the chromosome, but wraps around it
						firstMismatchPos = 0;
						// Example: an alteration 998..1003 crosses the end, so it is reported at 0
						// with the alternative symbol at index 1000 - 998 = 2, if one exists.
						int firstMismatchSymbolIndex = getSessionLength() - seqAltStart;
						if (firstMismatchSymbolIndex < alternativeSymbols.length) {
							mismatchSymbol = alternativeSymbols[firstMismatchSymbolIndex];
						}
					} else {
						continue;
					}
					return new MismatchedAlignment(wrapper, firstMismatchPos, mismatchSymbol);
				} else {
					// An alteration at or beyond the session length does not count for the main
					// part, so the whole alignment is treated as having no mismatch.
					if (firstMismatchPos >= getSessionLength()) {
						return null;
					} else {
						return new MismatchedAlignment(wrapper, firstMismatchPos, mismatchSymbol);
					}
				}
			}
		}
		return null;
	}

	private void layoutCompoundLocalAlignment(LocalAlignmentWrapper wrapper, MatchLayouter layouter) {
		// Main parts are placed with the current circular flag, which is false after forced linear
		// rendering.
		layouter.layoutMatch(wrapper, isCircular());
	}

	private void layoutCompoundLocalAlignmentWraparound(LocalAlignmentWrapper wrapper, MatchLayouter layouter) {
		layouter.layoutWrappedMatch(wrapper);
	}

	private void renderCompoundLocalAlignmentSingle(MatchTrackSessionRenderer renderer, BulkByteIterator mainResidueIterator,
													CompoundLocalAlignment cla, final int displayRow, int insStart, int insEnd, boolean renderSymbols,
													boolean wrappedTail) {
		// The reference range of the view is used only to cull alignments that lie wholly outside
		// it.
		boolean includeUnaligned = matchStackModel.isShowUnalignedEnds();
		int refStart = getReferencePosition(insStart);
		int refEnd = getReferencePosition(insEnd);
		int endPos = getEndPosition(cla, includeUnaligned);
		int startPos = getStartPosition(cla, includeUnaligned);

		int startRenderPos;
		int posDelta;
		int endRenderPos;
		// In circular mode the alignment is shifted by whole session lengths, and every block is
		// drawn with the same delta.
		if (isCircular()) {
			startRenderPos = startRenderPosition(startPos, wrappedTail);
			posDelta = startRenderPos - startPos;
			endRenderPos = endPos + posDelta;
		} else {
			startRenderPos = startPos;
			endRenderPos = endPos;
			posDelta = 0;
		}

		// Don't render if outside viewport
		if (endRenderPos < refStart || startRenderPos > refEnd) {
			return;
		}

		// Colour follows the read type, with reverse pairs merged into pairs unless they are
		// highlighted.
		Color readTypeColor = getReadTypeColor(cla);

		//Render the alignment
		//Either rendering the paired end left and right line as two different lines
		if (cla instanceof PairedEndLocalAlignment) {
			PairedEndLocalAlignment pela = ((PairedEndLocalAlignment) cla);

			final CompoundLocalAlignment leftCompoundLocalAlignment = pela.getLeftLocalAlignment();
			// Analyses are built with the shift so that both mates land in the same copy of the
			// circle.
			final List<MatchRenderingAnalysis> leftMatchRenderingAnalyses = createRenderingAnalysesForCompoundLocalAlignment(mainResidueIterator, leftCompoundLocalAlignment, pela.getBasicSequence(), includeUnaligned, posDelta);
			// The largest end among the left mate's blocks and the largest start among the right
			// mate's blocks decide whether the mates overlap.
			int leftMatchRenderingAnalysisEnd = 0;
			for (MatchRenderingAnalysis leftMra : leftMatchRenderingAnalyses) {
				leftMatchRenderingAnalysisEnd = Math.max(leftMatchRenderingAnalysisEnd, leftMra.getEndPosition(includeUnaligned));
			}

			final CompoundLocalAlignment rightCompoundLocalAlignment = pela.getRightLocalAlignment();
			final List<MatchRenderingAnalysis> rightMatchRenderingAnalyses = createRenderingAnalysesForCompoundLocalAlignment(mainResidueIterator, rightCompoundLocalAlignment, pela.getBasicSequence(), includeUnaligned, posDelta);
			int rightMatchRenderingAnalysisStart = 0;
			for (MatchRenderingAnalysis rightMra : rightMatchRenderingAnalyses) {
				rightMatchRenderingAnalysisStart = Math.max(rightMatchRenderingAnalysisStart, rightMra.getStartPosition(includeUnaligned));
			}

			//If the pair does not overlap render both reads separately, otherwise join them into one
			if (leftMatchRenderingAnalysisEnd <= rightMatchRenderingAnalysisStart) {

				Color readTypeColorLeft = readTypeColor;
				Color readTypeColorRight = readTypeColor;
				// Disconnected pairs colour each mate by its own read type; the connecting line
				// keeps the pair's colour.
				if (matchStackModel.isPairsDisconnected()) {
					//Unless the pairs are being rendered as if they were not related to each other in which case
					// they are colored individually
					readTypeColorLeft = getReadTypeColor(leftCompoundLocalAlignment);
					readTypeColorRight = getReadTypeColor(rightCompoundLocalAlignment);
				}
				renderMatchRenderingAnalyses(renderer, leftMatchRenderingAnalyses, includeUnaligned, displayRow, readTypeColorLeft, renderSymbols);

				//Draw the line between the reads
				drawLineConnectingPairedReads(renderer, leftCompoundLocalAlignment, rightCompoundLocalAlignment, readTypeColor, displayRow, includeUnaligned, posDelta);

				renderMatchRenderingAnalyses(renderer, rightMatchRenderingAnalyses, includeUnaligned, displayRow, readTypeColorRight, renderSymbols);
				final List<MatchRenderingAnalysis> matchRenderingAnalyses = JoinedCollections.joinedList(leftMatchRenderingAnalyses, rightMatchRenderingAnalyses);
				// Clip markers are computed over both mates together, so a marker shows only where
				// the pair as a whole crosses an edge.
				renderClipSymbols(renderer, matchRenderingAnalyses, displayRow, includeUnaligned);
			} else {

				List<MatchRenderingAnalysis> matchRenderingAnalyses = leftMatchRenderingAnalyses;
				matchRenderingAnalyses.addAll(rightMatchRenderingAnalyses);
				// Sort and merge so there are no (or minimum) number of gaps between the reads
				matchRenderingAnalyses = MatchRenderingAnalysisTools.mergeMatchRenderingAnalyses(matchRenderingAnalyses, includeUnaligned);
				renderMatchRenderingAnalyses(renderer, matchRenderingAnalyses, includeUnaligned, displayRow, readTypeColor, renderSymbols);
				renderClipSymbols(renderer, matchRenderingAnalyses, displayRow, includeUnaligned);
			}
		} else {
			final ScatteredLocalAlignment sla = cla.getRootLocalAlignment();
			final List<MatchRenderingAnalysis> matchRenderingAnalyses = createRenderingAnalysesForCompoundLocalAlignment(mainResidueIterator, cla, sla.getBasicSequence(), includeUnaligned, posDelta);
			renderMatchRenderingAnalyses(renderer, matchRenderingAnalyses, includeUnaligned, displayRow, readTypeColor, renderSymbols);

			//If this is the first read
			if (matchStackModel.isPairsDisconnected() && sla instanceof PairedEndLocalAlignment) {
				final PairedEndLocalAlignment pela = (PairedEndLocalAlignment) sla;
				//And the paired read is rendered separately then render a line coming from left to connecte the pairs
				//(but only if the pair is in a different row than the current alignment)
				if (wrapAlignment(sla).needsTwoRows() && isSameAlignments(cla, pela.getLeftLocalAlignment()) && hasRootAlignmentOnRow(cla, firstVisibleRow() + displayRow + 1)) {
					drawLineConnectingPairedReads(renderer,
												  pela.getLeftLocalAlignment(),
												  pela.getRightLocalAlignment(),
												  getReadTypeColor(pela),
												  displayRow,
												  includeUnaligned,
												  posDelta);
				}
			}
			renderClipSymbols(renderer, matchRenderingAnalyses, displayRow, includeUnaligned);
		}
	}

	boolean isCircular() {
		// Forced linear rendering overrides the session's circular flag.
		if (forceLinearRendering) {
			return false;
		}
		return session.getGlobalAlignment().isCircular();
	}

	private boolean sequenceClippedAtRightEdgeOfGlobalAlignment(final GlobalAlignment globalAlignment, final CompoundLocalAlignment cla, final boolean includeUnaligned) {
		// True as soon as any child, with unaligned ends if requested, ends past the session
		// length; renderLayout draws wrapped entries only then.
		boolean sequenceClippedAtRightEdge = false;
		for (int childIndex = 0; childIndex < cla.getChildLocalAlignmentCount(); childIndex++) {
			final BasicLocalAlignment childLocalAlignment = cla.getChildLocalAlignment(childIndex);
			final int childLocalAlignmentSeparator = cla.getChildLocalAlignmentSeparator(childIndex + 1);
			final int childEnd = getEndPosition(childLocalAlignment, childLocalAlignmentSeparator, includeUnaligned);
			if (childEnd > getSessionLength()) {
				sequenceClippedAtRightEdge = true;
				break;
			}
		}
		return sequenceClippedAtRightEdge;
	}


	protected int getSessionLength() {
		return session.getLength();
	}

	private int startRenderPosition(final int position, final boolean wrappedTail) {
		// Shift the position by full multiples of the chromosome length
		int globalLength = getSessionLength();
		// Example with length 1000: position 1200 gives 200 (wrapped tail -800), position -50
		// gives 950, and position 300 stays 300 (wrapped tail -700).
		final int indexOffset = ((position + globalLength) % globalLength) - position;
		if (wrappedTail) {
			return position + indexOffset - getSessionLength();
		} else {
			return position + indexOffset;
		}
	}


	/**
	 * Render the list of MatchRenderingAnalysis's at the display row and connect them with dashed lines.
	 *
	 * @param renderer              Renderer
	 * @param matchRenderingAnalyses List of renderable analysis
	 * @param displayRow            Current display row
	 * @param readTypeColor         Color of the paired end read
	 * @param renderSymbols         If gaps are rendered as gray lines or symbols
	 */
	private void renderMatchRenderingAnalyses(MatchTrackSessionRenderer renderer, List<MatchRenderingAnalysis> matchRenderingAnalyses, boolean includeUnaligned, int displayRow, Color readTypeColor, boolean renderSymbols) {
		// A null or empty list draws nothing.
		if (matchRenderingAnalyses == null || matchRenderingAnalyses.size() == 0) {
			return;
		}

		renderMatchRenderingAnalysis(renderer, matchRenderingAnalyses.get(0), displayRow, readTypeColor, includeUnaligned, renderSymbols);

		// Each later block is preceded by a thin dashed line from the previous block's end to its
		// own start, showing the gap between them.
		for (int i = 1; i < matchRenderingAnalyses.size(); i++) {
			renderer.drawLine(readTypeColor, LineType.LONG_DASH.createStroke(LineWidth.THIN),
							  (matchRenderingAnalyses.get(i - 1).getEndPosition(includeUnaligned)),
							  (matchRenderingAnalyses.get(i).getStartPosition(includeUnaligned)), displayRow);
			renderMatchRenderingAnalysis(renderer, matchRenderingAnalyses.get(i), displayRow, readTypeColor, includeUnaligned, renderSymbols);
		}
	}

	protected abstract void renderMatchRenderingAnalysis(MatchTrackSessionRenderer renderer, MatchRenderingAnalysis matchRenderingAnalysis, int displayRow, Color readTypeColor, boolean includeUnaligned, boolean renderSymbols);


	/**
	 * Render clip symbols if a match rendering analysis is clipped on the edges of the view
	 *
	 * @param renderer                Renderer
	 * @param matchRenderingAnalyses  List of renderable analysis
	 * @param renderRow               Current display row
	 * @param includeUnalignedEnds    TRUE if unaligned ends should be included
	 */
	private void renderClipSymbols(MatchTrackSessionRenderer renderer, final List<MatchRenderingAnalysis> matchRenderingAnalyses, final int renderRow, final boolean includeUnalignedEnds) {
		// Clipping is judged on the combined extent of all blocks, because the list is not sorted.
		if (matchRenderingAnalyses.isEmpty()) {
			return;
		}
		int startPosition = Integer.MAX_VALUE;
		int endPosition = Integer.MIN_VALUE;
		for (MatchRenderingAnalysis mra : matchRenderingAnalyses) {
			startPosition = Math.min(mra.getStartPosition(includeUnalignedEnds), startPosition);
			endPosition = Math.max(mra.getEndPosition(includeUnalignedEnds), endPosition);
		}

		boolean circular = isCircular();
		// Example: blocks spanning -20..80 cross position 0. That gives a wrap marker in a
		// circular session and a clip marker otherwise.
		if (startPosition < 0 && endPosition >= 0) {
			if (circular) {
				renderer.circularWrappedAtLeftEdge(renderRow);
			} else {
				renderer.sequenceClippedAtLeftEdge(renderRow);
			}
		}

		//NOTE: The start and end positions are taken over all analyses, since the list is not necessarily sorted.
		int sessionLength = getInsertionPosition(getSessionLength());
		// The right edge is the session length in insertion coordinates, the same space the block
		// positions use.
		if (endPosition > sessionLength && startPosition < sessionLength) {
			if (circular) {
				renderer.circularWrappedAtRightEdge(renderRow);
			} else {
				renderer.sequenceClippedAtRightEdge(renderRow);
			}
		}
	}


	/**
	 * Creates a rendering analysis for each child of the compound local alignment and merges them.
	 *
	 * @param mainResidueIterator The iterator to receive residues from
	 * @param compoundLocalAlignment CompoundLocalAlignment
	 * @param matchSequence The match sequence
	 * @param includeUnalignedEnds If unaligned ends should be included
	 * @param posDelta              Delta to transform read position to reference position
	 * @return MatchRenderingAnalysis defining the blocks of the local alignment
	 */
	private List<MatchRenderingAnalysis> createRenderingAnalysesForCompoundLocalAlignment(BulkByteIterator mainResidueIterator, CompoundLocalAlignment compoundLocalAlignment, BasicSequence matchSequence, boolean includeUnalignedEnds, int posDelta) {
		// Child i is bracketed by separators i and i + 1. The per-child analyses are then merged
		// into as few blocks as possible.
		List<MatchRenderingAnalysis> analyses = new ArrayList<>();
		for (int i = 0; i < compoundLocalAlignment.getChildLocalAlignmentCount(); i++) {
			MatchRenderingAnalysis renderingAnalysis = createRenderingAnalysis(compoundLocalAlignment.getChildLocalAlignment(i), matchSequence, compoundLocalAlignment.getChildLocalAlignmentSeparator(i), compoundLocalAlignment.getChildLocalAlignmentSeparator(i + 1), mainResidueIterator, posDelta);
			analyses.add(renderingAnalysis);
		}
		return MatchRenderingAnalysisTools.mergeMatchRenderingAnalyses(analyses, includeUnalignedEnds);
	}

	/**
	 * Create a rendering analysis for the given local alignment
	 */
	protected abstract MatchRenderingAnalysis createRenderingAnalysis(final BasicLocalAlignment localAlignment, final BasicSequence matchSequence, int startSeparator, int endSeparator, BulkByteIterator mainResidueIterator, int posDelta);

	/**
	 * Get the start position of the provided CompoundLocalAlignment
	 *
	 * @param compoundLocalAlignment CompoundLocalAlignment to find the start position of
	 * @param includeUnaligned Include unaligned parts
	 * @return Start position of the alignment
	 */
	@Override
	public int getStartPosition(CompoundLocalAlignment compoundLocalAlignment, boolean includeUnaligned) {
		// Minimum over the children's starts, each taken at its own start separator. With no
		// children the result is Integer.MAX_VALUE.
		int lowestStartPosition = Integer.MAX_VALUE;
		for (int i = 0; i < compoundLocalAlignment.getChildLocalAlignmentCount(); i++) {
			final BasicLocalAlignment childLocalAlignment = compoundLocalAlignment.getChildLocalAlignment(i);
			final int childStartIncludingUnaligned = getStartPosition(childLocalAlignment, compoundLocalAlignment.getChildLocalAlignmentSeparator(i), includeUnaligned);
			lowestStartPosition = Math.min(lowestStartPosition, childStartIncludingUnaligned);
		}
		return lowestStartPosition;
	}

	/**
	 * Get the end position of the provided CompoundLocalAlignment
	 *
	 * @param compoundLocalAlignment CompoundLocalAlignment to find the end position of
	 * @param includeUnaligned Include unaligned parts
	 * @return End position of the alignment
	 */
	@Override
	public int getEndPosition(CompoundLocalAlignment compoundLocalAlignment, boolean includeUnaligned) {
		// Maximum over the children's ends, each taken at the separator after it. It starts from
		// 0, so no children or only negative ends give 0.
		int highestEndPosition = 0;
		for (int i = 0; i < compoundLocalAlignment.getChildLocalAlignmentCount(); i++) {
			final BasicLocalAlignment childLocalAlignment = compoundLocalAlignment.getChildLocalAlignment(i);
			final int childEndIncludingUnaligned = getEndPosition(childLocalAlignment, compoundLocalAlignment.getChildLocalAlignmentSeparator(i + 1), includeUnaligned);
			highestEndPosition = Math.max(highestEndPosition, childEndIncludingUnaligned);
		}
		return highestEndPosition;
	}

	/**
	 * Start position for a {@link BasicLocalAlignment} including any unaligned ends
	 *
	 * @param localAlignment   the aligment to examine
	 * @param includeUnaligned include unaligned ends in the position
	 * @return the start position
	 */
	@Override
	public abstract int getStartPosition(BasicLocalAlignment localAlignment, int offset, boolean includeUnaligned);

	/**
	 * End position for a {@link BasicLocalAlignment} including any unaligned ends
	 *
	 * @param localAlignment   the aligment to examine
	 * @param includeUnaligned include unaligned ends in the position
	 * @return the end position
	 */
	@Override
	public abstract int getEndPosition(BasicLocalAlignment localAlignment, int offset, boolean includeUnaligned);

	boolean inInsertion(int insPos) {
		// Delegates to insPoser with an insertion-coordinate position.
		return insPoser.inInsertion(insPos);
	}

	Color getReadTypeColor(CompoundLocalAlignment cla) {
		// The colour is chosen after the reverse-pair merge, so reverse pairs share the pair
		// colour unless highlighting is on.
		return matchColorModel.getReadColor(getMergedOverflowReadType(getReadType(cla)));
	}

	private MatchColorModel.ReadTypeEnum getMergedOverflowReadType(MatchColorModel.ReadTypeEnum type) {
		// PAIRED_REVERSE becomes PAIRED unless reverse paired reads are highlighted; every other
		// type is returned unchanged.
		if (matchStackModel.isHighlightingPairedReverseReads()) {
			return type;
		}
		if (type == MatchColorModel.ReadTypeEnum.PAIRED_REVERSE) {
			return MatchColorModel.ReadTypeEnum.PAIRED;
		}
		return type;
	}

	private void renderCoverageGraph(final MatchTrackSessionRenderer renderer, final MatchLayouter layouter) {
		int refStart = layouter.getViewStart();
		int refEnd = layouter.getViewEnd();

		// One coverage array per merged type. When coverage types are stacked, each array holds
		// the total of itself and all earlier present types.
		final Map<MatchColorModel.ReadTypeEnum, int[]> coverageByType = new EnumMap<>(MatchColorModel.ReadTypeEnum.class);
		int[] prevCoverage = null;
		for (MatchColorModel.ReadTypeEnum type : MatchColorModel.ReadTypeEnum.values()) {
			if (layouter.hasCoverage(type)) {
				final MatchColorModel.ReadTypeEnum mergeType = getMergedOverflowReadType(type);
				final int[] coverage = layouter.getCoverage(type);
				if (coverageByType.containsKey(mergeType)) {
					// A merged type may only add to the array entered just before it, which
					// requires the merged types to be adjacent in enum order.
					if (prevCoverage != coverageByType.get(mergeType)) {
						throw new IllegalStateException("Read type must only be merged with the previous read type");
					}
					// addCoverageArrays writes into the arrays returned by the layouter.
					addCoverageArrays(coverageByType.get(mergeType), coverage);
				} else {
					// Stacking example: type A [2, 3] then type B [1, 1] makes B [3, 4], which is
					// the top of A plus B.
					if (matchStackModel.isStackCoverageTypes() && prevCoverage != null) {
						addCoverageArrays(coverage, prevCoverage);
					}
					prevCoverage = coverage;
					coverageByType.put(mergeType, coverage);
				}
			}
		}

		int maxCoverage = layouter.getMaxCoverage(refStart, refEnd);

		// Maps each reference position of the view, both ends included, to its insertion
		// coordinate for the graph's x values.
		final int[] insPoss = new int[refEnd - refStart + 1];
		for (int i = 0; i < insPoss.length; i++) {
			insPoss[i] = insPoser.getInsertionPosition(refStart + i);
		}
		// Types are drawn in reverse enum order. With stacking, the tallest cumulative graph is
		// painted first and the lower ones end up on top.
		for (int j = MatchColorModel.ReadTypeEnum.values().length - 1; j >= 0; j--) {
			MatchColorModel.ReadTypeEnum type = MatchColorModel.ReadTypeEnum.values()[j];
			if (coverageByType.containsKey(type)) {
				renderer.graphInitialize(maxCoverage, LineGraphRenderer.GraphTypeEnum.STEP);
				final int[] readCoverage = coverageByType.get(type);
				for (int i = 0; i < readCoverage.length; i++) {
					renderer.graphDrawTo(insPoss[i], readCoverage[i]);
				}
				// A final step at last position + 1 gives the last coverage value a width of one
				// position.
				renderer.graphDrawTo(insPoss[readCoverage.length - 1] + 1, readCoverage[readCoverage.length - 1]);
				final Color graphColor;
				// Unstacked graphs overlap, so they are drawn at 75% alpha.
				if (matchStackModel.isStackCoverageTypes()) {
					graphColor = matchColorModel.getDimReadColor(type);
				} else {
					graphColor = ColorTools.getAlphaAdjusted(matchColorModel.getDimReadColor(type), 0.75f);
				}
				renderer.graphFinalize(null, graphColor, false);
			}
		}

		// Mismatch and insertion blocks are drawn over the coverage only when the stack model
		// shows mismatches.
		if (matchStackModel.isShowMismatches()) {
			renderMismatches(renderer, layouter, refStart, refEnd, coverageByType, maxCoverage);
			renderInsertions(renderer, layouter, refStart, refEnd, coverageByType, maxCoverage);
		}
	}

	private static void addCoverageArrays(int[] coverage, int[] addCoverage) {
		// Adds element by element into the first array; the second must be at least as long.
		for (int i = 0; i < coverage.length; i++) {
			coverage[i] = coverage[i] + addCoverage[i];
		}
	}

	private void renderMismatches(final MatchTrackSessionRenderer renderer,
								  final MatchLayouter layouter,
								  final int refStart,
								  final int refEnd,
								  final Map<MatchColorModel.ReadTypeEnum, int[]> coverageByType,
								  final int maxCoverage) {

		VariantDrawer mismatchDrawer = new VariantDrawer() {

			@Override
			public void drawVariant(MatchTrackSessionRenderer renderer, int curRefPos, List<Byte> variantSymbols, int centeredRowFrom, int rowCount, int maxCoverage) {
				// A mismatch with no symbols, a deletion, is coloured for a null symbol.
				Byte mismatchSymbol = variantSymbols.isEmpty() ? null : variantSymbols.get(0);
				drawMismatchInExcessReads(renderer, getMismatchColor(mismatchSymbol), curRefPos, centeredRowFrom, rowCount, maxCoverage);
			}

		};

		// Mismatches in the view's reference range feed the shared grouping and drawing logic with
		// the insertion flag off.
		Iterator<MatchLayouter.OverflowGraphVariant> mismatches = layouter.getMismatches(refStart, refEnd);

		renderExcessVariants(renderer, layouter, mismatches, mismatchDrawer, refStart, refEnd, coverageByType, maxCoverage, false);

	}

	private void renderInsertions(final MatchTrackSessionRenderer renderer,
								  final MatchLayouter layouter,
								  final int refStart,
								  final int refEnd,
								  final Map<MatchColorModel.ReadTypeEnum, int[]> coverageByType,
								  final int maxCoverage) {

		VariantDrawer insertionDrawer = new VariantDrawer() {

			@Override
			public void drawVariant(MatchTrackSessionRenderer renderer, int curRefPos, List<Byte> variantSymbols, int centeredRowFrom, int rowCount, int maxCoverage) {
				// Insertions receive their whole symbol list, not just the first symbol.
				drawInsertionInCoverageGraph(renderer, curRefPos, variantSymbols, centeredRowFrom, rowCount, maxCoverage);
			}

		};

		Iterator<MatchLayouter.OverflowGraphVariant> insertions = layouter.getInsertions(refStart, refEnd);

		renderExcessVariants(renderer, layouter, insertions, insertionDrawer, refStart, refEnd, coverageByType, maxCoverage, true);

	}

	/**
	 * Renders either mismatches or insertions.
	 *
	 * @param insertions
	 *            if true, we draw insertions instead of mismatches.
	 */
	private void renderExcessVariants(final MatchTrackSessionRenderer renderer,
									  final MatchLayouter layouter,
									  final Iterator<MatchLayouter.OverflowGraphVariant> inputVariants,
									  final VariantDrawer variantDrawer,
									  final int refStart,
									  final int refEnd,
									  final Map<MatchColorModel.ReadTypeEnum, int[]> coverageByType,
									  final int maxCoverage,
									  final boolean insertions) {

		// A trailing null marks the end, so the loop runs one more time and flushes the last group
		// of variants.
		Iterator<MatchLayouter.OverflowGraphVariant> variants = appendNullIterator(inputVariants);

		// Map from ReadTypes to Map of variant-area symbols to amount of such variants.
		Map<MatchColorModel.ReadTypeEnum, Map<List<Byte>, Integer>> readTypeToVariantSymbolsToAmount = new EnumMap<>(MatchColorModel.ReadTypeEnum.class);
		Map<MatchColorModel.ReadTypeEnum, Integer> readTypeToAmount = new EnumMap<>(MatchColorModel.ReadTypeEnum.class);

		// Merged types in enum order; iterating them finds the types stacked below the current
		// one.
		Set<MatchColorModel.ReadTypeEnum> mergedTypes = EnumSet.noneOf(MatchColorModel.ReadTypeEnum.class);
		for (MatchColorModel.ReadTypeEnum type : MatchColorModel.ReadTypeEnum.values()) {
			mergedTypes.add(getMergedOverflowReadType(type));
		}

		int curRefPos = 0;

		// Variants at the same refPos must arrive one after another, because a group is drawn as
		// soon as refPos changes.
		for (MatchLayouter.OverflowGraphVariant variant : IteratorTools.foreach(variants)) {
			// curRefPos - 1 <insertionSymbols>
			//            ^^^^ render this area

			if ((variant == null || variant.refPos != curRefPos)) {
				// Index into the coverage arrays, which begin at refStart.
				int index = curRefPos - refStart;
				if (insertions) {
					index--; // The symbols of an insertion are drawn one position to the left
				}
				// Groups left of the view are dropped. This includes an insertion at refStart,
				// whose index becomes -1.
				if (index >= 0) {
					// Render the variants collected for the previous refPos

					for (Map.Entry<MatchColorModel.ReadTypeEnum, Map<List<Byte>, Integer>> entry : readTypeToVariantSymbolsToAmount.entrySet()) {
						MatchColorModel.ReadTypeEnum curReadType = entry.getKey();
						Map<List<Byte>, Integer> variantSymbolsToAmount = entry.getValue();
						int curReadTypeMismatchAmount = readTypeToAmount.get(curReadType);

						// If stacked coverage types are displayed, then rowFrom is the row where this data type starts:
						int rowFrom = 0;
						if (matchStackModel.isStackCoverageTypes()) {
							// The loop leaves rowFrom at the cumulative top of the last present
							// type before the current one, which is the base of the current type's
							// stacked graph.
							for (MatchColorModel.ReadTypeEnum mergedType : mergedTypes) {
								if (mergedType == curReadType) {
									break;
								}
								if (coverageByType.containsKey(mergedType)) {
									rowFrom = coverageByType.get(mergedType)[index];
								}
							}
						}

						// Reads of this type at the position, above its stacked base.
						int readsAmountInCurrentReadTypeGraph = coverageByType.get(curReadType)[index] - rowFrom;

						// Try to center the graph for the -current- mismatch within the range allocated by short reads.
						// Note: this does not center the entire group of mismatches (the data of some reads are hidden in the depth graph).
						int centeredRowFrom = rowFrom + Math.max(0, readsAmountInCurrentReadTypeGraph / 2 - curReadTypeMismatchAmount / 2);

						// Draw each distinct variant as one block.
						List<Map.Entry<List<Byte>, Integer>> variantSymbolsToAmounts = new ArrayList<>(variantSymbolsToAmount.entrySet());
						// Distinct variants are drawn in comparator order, each as one contiguous
						// block.
						Collections.sort(variantSymbolsToAmounts, RENDER_EXCESS_VARIANTS_COMPARATOR);

						int maxRow = rowFrom + readsAmountInCurrentReadTypeGraph;
						for (Map.Entry<List<Byte>, Integer> entry2 : variantSymbolsToAmounts) {
							List<Byte> variantSymbols = entry2.getKey();

							// Blocks are clipped at the top of this type's graph. Continuing the
							// example with A:4 and C:2, A fills rows 7..10 and C fills rows
							// 11..12.
							int rowCount = Math.min(maxRow - centeredRowFrom, entry2.getValue());
							if (rowCount > 0) {
								variantDrawer.drawVariant(renderer, curRefPos, variantSymbols, centeredRowFrom, rowCount, maxCoverage);
								centeredRowFrom += rowCount;
							}
						}
					}
				}
				// The null sentinel ends the loop after the last group has been drawn.
				if (variant == null) {
					// Final iteration, the remaining variants have been drawn above
					return;
				}
				// A new position starts fresh counts for every type.
				readTypeToVariantSymbolsToAmount.clear();
				readTypeToAmount.clear();
				curRefPos = variant.refPos;
			}
			// Variants are counted under their merged read type, so reverse pairs add to the pair
			// counts unless they are highlighted.
			MatchColorModel.ReadTypeEnum variantReadType = getMergedOverflowReadType(variant.readType);
			Map<List<Byte>, Integer> variantSymbolsToAmount = readTypeToVariantSymbolsToAmount.get(variantReadType);
			if (variantSymbolsToAmount == null) {
				variantSymbolsToAmount = new HashMap<>();
				readTypeToVariantSymbolsToAmount.put(variantReadType, variantSymbolsToAmount);
			}
			int rowCount = variant.count;
			// Symbol arrays are turned into lists so that equal symbol sequences share one map
			// key; arrays compare by identity.
			List<Byte> variantSymbolsList = ArrayTools.toList(variant.variantSymbols);

			Integer oldVariantSymbolsAmount = variantSymbolsToAmount.get(variantSymbolsList);
			if (oldVariantSymbolsAmount == null) {
				oldVariantSymbolsAmount = 0;
			}
			// Counts accumulate per distinct symbol list and per read type, the latter for
			// centring.
			variantSymbolsToAmount.put(variantSymbolsList, oldVariantSymbolsAmount + rowCount);

			Integer amount = readTypeToAmount.get(variantReadType);
			if (amount == null) {
				amount = 0;
			}
			amount += rowCount;
			readTypeToAmount.put(variantReadType, amount);
		}
	}

	private <T> Iterator<T> appendNullIterator(final Iterator<T> inputIterator) {
		// Yields every input element, then one null, after which hasNext is false and next throws
		// IllegalStateException.
		return new Iterator<T>() {

			boolean returnedNull;

			@Override
			public boolean hasNext() {
				return !returnedNull;
			}

			@Override
			public T next() {
				if (inputIterator.hasNext()) {
					return inputIterator.next();
				}
				if (!returnedNull) {
					returnedNull = true;
					return null;
				}
				throw new IllegalStateException();
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}

		};
	}

	protected Color getMismatchColor(final Byte symbol) {
		// The colour model chooses the colour; a null symbol stands for a deletion.
		return matchColorModel.getSymbolColor(symbol);
	}

	protected abstract void drawMismatchInExcessReads(final MatchTrackSessionRenderer renderer, final Color color, final int curRefPos, final int centeredRowFrom, final int rowCount, final int maxCoverage);

	protected abstract void drawInsertionInCoverageGraph(MatchTrackSessionRenderer renderer, int curRefPos, List<Byte> variantSymbols, int centeredRowFrom, int rowCount, int maxCoverage);

	protected abstract void drawRectangle(MatchTrackSessionRenderer renderer, Color color, int start, int end, double graphHeight);

	protected abstract void graphDrawTo(MatchTrackSessionRenderer renderer, int position, int value, int[] coverage);

	/**
	 * Maps a reference coordinate to the insertion coordinate the renderer draws in; the next
	 * method maps back.
	 */
	protected abstract int getInsertionPosition(int referencePosition);

	protected abstract int getReferencePosition(int insertionPosition);

	protected abstract void drawLineConnectingPairedReads(MatchTrackSessionRenderer renderer, CompoundLocalAlignment leftAlignment, CompoundLocalAlignment rightAlignmnet, Color readTypeColor, int displayRow, boolean includeUnaligned, int posDelta);

	protected void drawLineConnectingPairedReads(MatchTrackSessionRenderer renderer, int left, int right, int displayRow, Color readTypeColor) {
		// Mates with a gap between them get a straight line from left to right on the row.
		if (left <= right) {
			// The reads are sufficiently far away that we just draw the line
			renderer.drawLine(readTypeColor, LineType.LINE.createStroke(LineWidth.THIN), left, right, displayRow);
		}
		// Overlapping disconnected mates in the session range get a line below the row. Example:
		// left 120 and right 100 draw the line over 100..119.
		if (left > right && matchStackModel.isPairsDisconnected() && (right >= 0 && left - 1 < getSessionLength())) {
			// The reads cannot both fit on the same row, so render the line below the alignment.
			renderer.drawLineBelowRow(readTypeColor, LineType.LINE.createStroke(LineWidth.THIN), right, left - 1, displayRow);
		}
	}


	protected static Color getUnalignedLineColor(Color lineColor) {
		// Unaligned line colour is the given colour at 30% alpha.
		return ColorTools.getAlphaAdjusted(lineColor, 0.3F);
	}

	private static MatchColorModel.ReadTypeEnum getReadType(final ScatteredLocalAlignment alignment) {
		// Multi-mapping wins over every other type, then pair direction, then read direction.
		if (alignment.getMultiMatchCount() > 1) {
			return MatchColorModel.ReadTypeEnum.AMBIGUOUS;
		}
		if (alignment instanceof PairedEndLocalAlignment) {
			return ReverseTools.isReversePairedRead((PairedEndLocalAlignment) alignment) ? MatchColorModel.ReadTypeEnum.PAIRED_REVERSE : MatchColorModel.ReadTypeEnum.PAIRED;
		} else if (ReverseTools.isReversed(alignment)) {
			return MatchColorModel.ReadTypeEnum.REVERSE;
		} else {
			return MatchColorModel.ReadTypeEnum.FORWARD;
		}
	}

	public static MatchColorModel.ReadTypeEnum getReadType(final CompoundLocalAlignment alignment) {
		// Whole reads use the rules above. A mate part takes ambiguity from its root and otherwise
		// only its own direction, so it is never PAIRED.
		if (alignment instanceof ScatteredLocalAlignment) {
			return getReadType((ScatteredLocalAlignment) alignment);
		}

		final ScatteredLocalAlignment rootLocalAlignment = alignment.getRootLocalAlignment();
		if (rootLocalAlignment != null && rootLocalAlignment.getMultiMatchCount() > 1) {
			return MatchColorModel.ReadTypeEnum.AMBIGUOUS;
		}

		if (ReverseTools.isReversed(alignment)) {
			return MatchColorModel.ReadTypeEnum.REVERSE;
		} else {
			return MatchColorModel.ReadTypeEnum.FORWARD;
		}
	}

	/**
	 * Immutable layout snapshot. Each layout creates a new one, so comparing references detects
	 * that a layout has run.
	 */
	static final class LayoutInfo {
		final boolean canRenderSymbols;
		final private int maxOverlappingReads;
		final private int numVisibleRows;
		final double height;

		private LayoutInfo(final double height, final boolean canRenderSymbols, final int maxOverlappingReads, final int numVisibleRows) {
			this.height = height;
			this.canRenderSymbols = canRenderSymbols;
			this.maxOverlappingReads = maxOverlappingReads;
			this.numVisibleRows = numVisibleRows;
		}

		@Override
		public String toString() {
			return String.format("LayoutInfo[height=%f, numVisibleRows=%d, maxOverlappingReads=%d, canRenderSymbols=%s]", height, numVisibleRows, maxOverlappingReads, canRenderSymbols);
		}
	}

	private int firstVisibleRow() {
		// Absolute index of the topmost displayed row.
		return currentFirstVisibleRow.get();
	}

	private int rowCountLimit() {
		// Exclusive upper bound of the visible absolute rows; it needs a layout.
		LayoutInfo layoutInfo = layoutReference.get();
		return firstVisibleRow() + layoutInfo.numVisibleRows;
	}

	void verticalScroll(final int scrollAmount, final boolean fastScroll) {
		LayoutInfo layoutInfo = layoutReference.get();
		// Scrolling applies only when the height determines the layout; otherwise all rows are
		// shown.
		if (layoutInfo != null && matchStackModel.heightDeterminesLayout()) {
			int firstVisibleRow = currentFirstVisibleRow.get();
			// Example: line mode with 40 visible rows steps 10 rows, or 100 with fast scroll, so a
			// scrollAmount of -2 asks for 200 rows up, clamped at 0.
			int step = layoutInfo.canRenderSymbols ? 1 : Math.max(1, layoutInfo.numVisibleRows / 4);
			if (fastScroll) {
				step = step * 10;
			}
			setFirstVisibleRow(firstVisibleRow + scrollAmount * step);
		}
	}

	void setVerticalScroll(final double scrollFraction) {
		LayoutInfo layoutInfo = layoutReference.get();
		if (layoutInfo != null && matchStackModel.heightDeterminesLayout()) {
			// Example: 100 overlapping reads and 30 visible rows with a fraction of 0.5 give row
			// 35.
			int maxFirstVisibleRow = layoutInfo.maxOverlappingReads - layoutInfo.numVisibleRows;
			setFirstVisibleRow((int) (scrollFraction * maxFirstVisibleRow));
		}
	}

	private void setFirstVisibleRow(int newFirstRow) {
		LayoutInfo layoutInfo = layoutReference.get();
		int maxFirstVisibleRow = layoutInfo.maxOverlappingReads - layoutInfo.numVisibleRows;
		// When the rows fit entirely, the upper bound is negative and the result is 0.
		int firstVisibleRow = Math.max(0, Math.min(newFirstRow, maxFirstVisibleRow));
		currentFirstVisibleRow.set(firstVisibleRow);
		// we mark this as dirty so that the CapturePlayRenderer is re-rendered:
		firstVisibleRowDirty.set(true);
		// The BASE repaint reaches renderData, which consumes the dirty flag and redraws the
		// capture.
		activeContext.repaint(DrawingLayer.BASE);
	}

	public final boolean isMouseInsideSelection() {
		return mouseIsInsideSelection;
	}

	private final void setMouseIsInsideSelection(final boolean insideSelection) {
		mouseIsInsideSelection = insideSelection;
	}

	final void setSelectedHighlighting(final int position, final int row) {
		// The row argument is relative to the view, while the layouter works with absolute rows.
		int actualRow = firstVisibleRow() + row;

		AlignmentInfo alignment = getAlignmentAtPosition(position, actualRow);
		// A click away from any read highlights the whole row unless a region narrows it.
		int start = 0;
		int end = Integer.MAX_VALUE;
		if (alignment != null) {
			start = alignment.getStartPosition();
			end = alignment.getEndPosition();
		}

		if (selectedRegion.hasSelection()) {
			int selStart = selectedRegion.getRegionStart();
			int selEnd = selectedRegion.getRegionEnd();

			// A selection that ends before the read's start is taken as lying in the wrapped copy
			// and is shifted by one length. Example with length 1000 and a read at 950..1080:
			// selection 10..40 becomes 1010..1040.
			if (selEnd < start) {
				selStart += getInsertionAdjustedLength();
				selEnd += getInsertionAdjustedLength();
			}

			// The range is clamped into the selection: start into selStart..selEnd, end into
			// selStart..selEnd.
			start = Math.min(selEnd, Math.max(start, selStart));
			end = Math.max(selStart, Math.min(end, selEnd));
		}

		selectionHighlight = new SelectionHighlight(alignment, start, end, actualRow);

		// With no read hit, callbacks get an empty sequence named after the tracklet.
		if (alignment == null) {
			String name = session.getTracklet().getName();
			hoveredSequence = FactoryManager.getInstance().getSequenceFactory().createSequence(name, "", AlphabetTools.DNATYPE);
		} else {
			hoveredSequence = getSequenceFromLocalAlignment(alignment, session.getMainResidueIterator(), start, end);
		}
	}

	private static boolean isPositionInInterval(final int pos, final int intervalStart, final int intervalEnd) {
		// Half-open interval: the start is inside, the end is not.
		return pos >= intervalStart && pos < intervalEnd;
	}

	private AlignmentInfo getAlignmentAtPosition(final int pos, final int row) {
		// Ordinary entries of the row are tested first, then wrapped tails at the position shifted
		// by one length. Full analyses are built for each candidate tested.
		MatchLayouter matchLayouter = layouter.get();
		if (matchLayouter != null) {
			List<CompoundLocalAlignment> data = matchLayouter.getAlignmentsForRow(row);
			for (final CompoundLocalAlignment cla : data) {
				final List<MatchRenderingAnalysis> list = createRenderingAnalysis(cla);
				if (isInsideMatchRendering(list, pos)) {
					return new AlignmentInfo(cla, list);
				}
			}

			// Possibly a wrapped alignment?
			List<CompoundLocalAlignment> wrapped = matchLayouter.getWrappedAlignmentsForRow(row);
			for (final CompoundLocalAlignment cla : wrapped) {
				final List<MatchRenderingAnalysis> list = createRenderingAnalysis(cla);
				if (isInsideMatchRendering(list, insPoser.getReferencePosition(pos) + getInsertionAdjustedLength())) {
					return new AlignmentInfo(cla, list);
				}
			}
		}

		return null;
	}

	private int getVisibleRowForWrappedAlignment(final CompoundLocalAlignment alignment) {
		// Searches only the visible rows, and returns Integer.MIN_VALUE, which is never visible,
		// when not found.
		MatchLayouter matchLayouter = layouter.get();
		int firstRow = firstVisibleRow();
		int visibleRows = layoutReference.get().numVisibleRows;

		for (int row = firstRow; row < firstRow + visibleRows; row++) {
			List<CompoundLocalAlignment> wrappedAlignments = new ArrayList<>(matchLayouter.getWrappedAlignmentsForRow(row));
			if (wrappedAlignments.contains(alignment)) {
				return row;
			} else if (matchStackModel.isPairsDisconnected() && alignment.getRootLocalAlignment() instanceof PairedEndLocalAlignment) {
				for (CompoundLocalAlignment wrappedAlignment : wrappedAlignments) {
					if (isSameAlignments(wrappedAlignment, alignment)) {
						return row;
					}
				}
			}
		}
		return Integer.MIN_VALUE;
	}

	private int getVisibleRowForPreWrappedAlignment(final CompoundLocalAlignment alignment) {
		// Returns Integer.MIN_VALUE when no visible row ends with this alignment.
		MatchLayouter matchLayouter = layouter.get();
		int firstRow = firstVisibleRow();
		int visibleRows = layoutReference.get().numVisibleRows;

		for (int row = firstRow; row < firstRow + visibleRows; row++) {
			List<CompoundLocalAlignment> list = matchLayouter.getAlignmentsForRow(row);

			// NOTE:
			// Wrapped alignments begin (left) where other alignments end (right)
			// so only the last alignment of the row needs to be checked
			if (!list.isEmpty()) {
				CompoundLocalAlignment cla = list.get(list.size() - 1);

				if (isSameAlignments(cla, alignment)) {
					return row;
				}
			}
		}

		return Integer.MIN_VALUE;
	}

	private boolean isSameAlignments(final CompoundLocalAlignment alignment1, final CompoundLocalAlignment alignment2) {
		if (alignment1 == alignment2) {
			return true;
		}

		// Different objects count as the same when they share the root read and the match start
		// position.
		if (alignment1.getRootLocalAlignment() == alignment2.getRootLocalAlignment() && alignment1.getMatchStartPosition() == alignment2.getMatchStartPosition()) {
			return true;
		}

		return false;
	}

	private boolean hasRootAlignmentOnRow(final CompoundLocalAlignment alignment, final int row) {
		// Rows outside the visible window are never searched, so a mate scrolled out of view is
		// not found.
		int firstRow = firstVisibleRow();
		if (row >= firstRow && row < firstRow + layoutReference.get().numVisibleRows) {
			MatchLayouter matchLayouter = layouter.get();
			for (final CompoundLocalAlignment rowAlignment : matchLayouter.getAlignmentsForRow(row)) {
				if (rowAlignment.getRootLocalAlignment() == alignment.getRootLocalAlignment()) {
					return true;
				}
			}
		}
		return false;
	}

	private int getVisibleRowForSameRootAlignment(final CompoundLocalAlignment alignment, final int alignmentRow) {
		MatchLayouter matchLayouter = layouter.get();
		int firstRow = firstVisibleRow();
		// Inclusive last visible absolute row.
		int lastRows = firstRow + layoutReference.get().numVisibleRows - 1;

		// The row above is searched before the row below, and only rows inside the visible window
		// count.
		if (alignmentRow - 1 >= firstRow && alignmentRow - 1 <= lastRows) {
			for (final CompoundLocalAlignment rowAlignment : matchLayouter.getAlignmentsForRow(alignmentRow - 1)) {
				if (rowAlignment.getRootLocalAlignment() == alignment.getRootLocalAlignment()) {
					return alignmentRow - 1;
				}
			}
		}

		if (alignmentRow + 1 >= firstRow && alignmentRow + 1 <= lastRows) {
			for (final CompoundLocalAlignment rowAlignment : matchLayouter.getAlignmentsForRow(alignmentRow + 1)) {
				if (rowAlignment.getRootLocalAlignment() == alignment.getRootLocalAlignment()) {
					return alignmentRow + 1;
				}
			}
		}

		return Integer.MIN_VALUE;
	}

	/**
	 * Generate an expanded MRA list for the given alignment
	 */
	protected List<MatchRenderingAnalysis> createRenderingAnalysis(CompoundLocalAlignment alignment) {
		// Built from the root read's sequence, with unaligned ends included and no circular shift,
		// which is the form hit testing and highlighting use.
		BasicSequence seq = (alignment).getRootLocalAlignment().getBasicSequence();
		return createRenderingAnalysesForCompoundLocalAlignment(session.getMainResidueIterator(), alignment, seq, true, 0);
	}

	/**
	 * Finds the segments of the <code>alignment</code> relevant for
	 * the interval [<code>start</code>,<code>end</code>[ and returns them as Sequence.
	 */
	private Sequence getSequenceFromLocalAlignment(final AlignmentInfo alignment, final BulkByteIterator mainResidueIterator, int start, int end) throws AssertionError {

		StringBuilder sb = new StringBuilder();

		int offsetStart = start;
		int offsetEnd = end;

		// In case of wrapping, allign the start/end to the first span of the alignment
		if (alignment.isWrapping()) {
			if (start < alignment.getWrappedEndPosition()) {
				offsetEnd = offsetEnd + getInsertionAdjustedLength();
				offsetStart = offsetStart + getInsertionAdjustedLength();
			}
		}

		// Collect the symbols of the overlapping rendering analyses
		for (MatchRenderingAnalysis mra : alignment.rendering) {

			String sequence = new String(symbolListToCharArray(mra.getSymbols()));

			int analysisStart = mra.getStartPosition(true);
			int analysisEnd = mra.getEndPosition(true);

			// No overlap, continue
			if (analysisEnd < offsetStart || analysisStart > offsetEnd) {
				continue;
			}

			// Adjust start/end if needed
			int adjustedStart = offsetStart < analysisStart ? analysisStart : offsetStart;
			int adjustedEnd = offsetEnd > analysisEnd ? analysisEnd : offsetEnd;

			// Example: block 100..150 and range 120..200 give 120..150, so 30 symbols are taken
			// starting 20 into the block.
			int length = adjustedEnd - adjustedStart;
			String substring = substringWithOffset(sequence, analysisStart, offsetStart, length);

			sb.append(substring);
		}

		// The collected symbols can never exceed the width of the range; more would mean the block
		// positions disagree with their symbols.
		if (sb.length() > offsetEnd - offsetStart) {
			throw new AssertionError("Selected string is bigger than selected area. String: " + sb);
		}

		final BasicSequence basicSequence = alignment.getBasicSequence();
		String name = alignment.getName();

		// The result carries the read's name and alphabet type and is fully selected.
		final Sequence sequence = FactoryManager.getInstance().getSequenceFactory().createSequence(name, sb.toString(), basicSequence.getAlphabetType());
		sequence.getSelection().addRegion(new Region(Interval.createSimple(0, sequence.getLength())));
		return sequence;
	}

	private static String substringWithOffset(String str, int seqStart, int start, int length) {
		// Example: a 50-symbol string at seqStart 100 with start 120 and length 30 gives
		// characters 20..50, clipped to the string's end. A start before seqStart begins at 0.
		int offsetStart = Math.max(0, start - seqStart);
		int l = (length + offsetStart) > str.length() ? str.length() : (length + offsetStart);

		return str.substring(offsetStart, l);
	}

	private static char[] symbolListToCharArray(List<Byte> symbols) {
		// The Byte list is unboxed and turned into DNA symbol characters.
		return AlphabetTools.getDnaAlphabet().getCharNames(ArrayUtils.toPrimitive(symbols.toArray(new Byte[0])));
	}

	final void clearSelectionHighlighting() {
		// Only the BASE layer shows the click selection, so only it is repainted.
		selectionHighlight = null;
		activeContext.repaint(DrawingLayer.BASE);
	}

	final void setMarkedHighlighting(final int pos, final int row) {
		// A negative row means the pointer is off the rows.
		if (row < 0) {
			clearMarkedHighlighting();
			return;
		}
		int actualRow = row + firstVisibleRow();
		AlignmentInfo alignment = getAlignmentAtPosition(pos, actualRow);
		if (alignment != null) {
			// The status bar shows the read's name while it is hovered.
			activeContext.setStatusInformation(this, "Read name: " + alignment.getName());

			// Only one read, plus its mate, is marked at a time.
			markedHighlights.clear();
			markedHighlights.add(getMarkedHighlight(alignment, pos, actualRow));

			// Add the other pair-end part if separated
			if (matchStackModel.isPairsDisconnected()) {
				if (alignment.alignment.getRootLocalAlignment() instanceof PairedEndLocalAlignment) {
					PairedEndLocalAlignment pela = (PairedEndLocalAlignment) alignment.alignment.getRootLocalAlignment();
					// The mate is added only when the pair is split across two rows.
					if (wrapAlignment(pela).needsTwoRows()) {
						// Add the other paired-end part
						final CompoundLocalAlignment otherPair = isSameAlignments(alignment.alignment, pela.getLeftLocalAlignment()) ? pela.getRightLocalAlignment() : pela.getLeftLocalAlignment();
						final AlignmentInfo otherPairAlignment = new AlignmentInfo(otherPair, createRenderingAnalysis(otherPair));
						final int otherPairRow;
						// A wrapping read's row is the one holding its pre-wrap part, and the mate
						// is searched next to that row.
						if (alignment.isWrapping()) {
							int alignmentPreWrappedRow = getVisibleRowForPreWrappedAlignment(alignment.alignment);
							otherPairRow = getVisibleRowForSameRootAlignment(otherPair, alignmentPreWrappedRow);
						} else {
							otherPairRow = getVisibleRowForSameRootAlignment(otherPair, actualRow);
						}
						// Position -1 keeps getMarkedHighlight from switching to wrapped
						// coordinates. A mate row of Integer.MIN_VALUE is skipped when drawing,
						// because it is never visible.
						markedHighlights.add(getMarkedHighlight(otherPairAlignment, -1, otherPairRow));
					}
				}
			}
		} else {
			clearMarkedHighlighting();
		}
	}

	private SelectionHighlight getMarkedHighlight(final AlignmentInfo alignment, final int pos, final int actualRow) {
		// A hover left of a wrapping read's start is on its wrapped tail, so the tail's
		// coordinates are used.
		int start = alignment.getStartPosition();
		int end = alignment.getEndPosition();
		if (alignment.isWrapping()) {
			// Highlighting a wrapped alignment?
			if (pos >= 0 && pos < start) {
				start = alignment.getWrappedStartPosition();
				end = alignment.getWrappedEndPosition();
			}
		}
		if (selectedRegion.hasSelection()) {
			int selectionMin = selectedRegion.getRegionStart();
			int selectionMax = selectedRegion.getRegionEnd();

			// As in setSelectedHighlighting, a selection before the read's start on a wrapping
			// read is shifted into the wrapped copy. Here the shift is by the session length.
			if (end > getInsertionAdjustedLength() && selectionMax < start) {
				selectionMin += getSessionLength();
				selectionMax += getSessionLength();
			}
			start = Math.max(selectionMin, start);
			end = Math.min(selectionMax, end);
		}
		return new SelectionHighlight(alignment, start, end, actualRow);
	}

	final void clearMarkedHighlighting() {
		// Only clears the list; the next hover paint shows the change.
		markedHighlights.clear();
	}

	public final SelectionHighlight getSelctionHighlighting() {
		return selectionHighlight;
	}

	void stopAutoPan() {
		// Delegates to the active rendering context.
		activeContext.stopAutoPan();
	}

	private boolean rowIsVisible(int row) {
		// Uses the same bounds as renderLayout: from the first visible row, up to rowCountLimit
		// excluded.
		return firstVisibleRow() <= row && row < rowCountLimit();
	}

	private static <T> T firstElementOfList(List<T> list) {
		// Returns null for an empty list.
		if (!list.isEmpty()) {
			return list.get(0);
		}
		return null;
	}

	private final boolean isInsideMatchRendering(List<MatchRenderingAnalysis> renderings, int pos) {
		// Expects a non-empty list. If the first block starts at or past the length, every block
		// is shifted back by one length, so blocks at 1020..1080 with length 1000 are tested as
		// 20..80.
		int length = getInsertionAdjustedLength();
		int offset = 0;
		// Renderings starting beyond the session length are shifted back by one length
		int startPosition = firstElementOfList(renderings).getStartPosition(true);
		if (startPosition >= length) {
			offset = length;
		}
		for (MatchRenderingAnalysis mra : renderings) {
			int start = mra.getStartPosition(true) - offset;
			int end = mra.getEndPosition(true) - offset;
			if (isPositionInInterval(pos, start, end)) {
				return true;
			}
		}
		return false;
	}

	private int getInsertionAdjustedLength() {
		// The session length in insertion coordinates, the bound used for wrapping tests and
		// modulo arithmetic.
		return insPoser.getInsertionPosition(session.getLength());
	}

	/**
	 * A highlighted range on an absolute row, in insertion coordinates; info is null when no read
	 * was hit.
	 */
	private static final class SelectionHighlight {
		private final int row;
		private final int start;
		private final int end;
		private final AlignmentInfo info;

		private SelectionHighlight(final AlignmentInfo info, int start, int end, int row) {
			this.info = info;
			this.row = row;
			this.start = start;
			this.end = end;
		}
	}

	/**
	 * An Alignment to visually render
	 */
	private class AlignmentInfo {
		/**
		 * A hit read together with its blocks, which include unaligned ends. Start and end come
		 * from the first and last block.
		 */
		private final CompoundLocalAlignment alignment;
		private final List<MatchRenderingAnalysis> rendering;

		public AlignmentInfo(final CompoundLocalAlignment alignment, final List<MatchRenderingAnalysis> rendering) {
			this.alignment = alignment;
			this.rendering = rendering;
		}

		public String getName() {
			return getBasicSequence().getName();
		}

		public int getStartPosition() {
			return rendering.get(0).getStartPosition(true);
		}

		public int getEndPosition() {
			return rendering.get(rendering.size() - 1).getEndPosition(true);
		}

		/**
		 * A read wraps only in circular mode, and only when its last block ends past the
		 * insertion-adjusted length.
		 */
		public boolean isWrapping() {
			MatchRenderingAnalysis mra = rendering.get(rendering.size() - 1);
			return isCircular() && mra.getEndPosition(true) > getInsertionAdjustedLength();
		}

		/**
		 * Takes the first block starting past the length and maps it through reference coordinates
		 * modulo the session length back to insertion coordinates. Returns Integer.MIN_VALUE when
		 * no block does.
		 */
		public int getWrappedStartPosition() {
			for (final MatchRenderingAnalysis mra : rendering) {
				final int start = mra.getStartPosition(true);
				if (start > AbstractMatchTrackSessionRendererPresentationModel.this.getInsertionAdjustedLength()) {
					final int refPos = insPoser.getReferencePosition(start) % getSessionLength();
					return AbstractMatchTrackSessionRendererPresentationModel.this.insPoser.getInsertionPosition(refPos);
				}
			}
			return Integer.MIN_VALUE;
		}

		/**
		 * Same mapping for the last block's end, or Integer.MIN_VALUE when it stays within the
		 * length.
		 */
		public int getWrappedEndPosition() {
			MatchRenderingAnalysis mra = rendering.get(rendering.size() - 1);
			final int end = mra.getEndPosition(true);
			if (end > AbstractMatchTrackSessionRendererPresentationModel.this.getInsertionAdjustedLength()) {
				final int refPos = insPoser.getReferencePosition(end) % getSessionLength();
				return AbstractMatchTrackSessionRendererPresentationModel.this.insPoser.getInsertionPosition(refPos);
			}
			return Integer.MIN_VALUE;
		}

		public BasicSequence getBasicSequence() {
			final ScatteredLocalAlignment rootLocalAlignment = alignment.getRootLocalAlignment();
			// A whole pair uses the pair's sequence. A mate part picks the left or right mate
			// sequence by comparing its first-segment flag with the right mate's.
			if (alignment instanceof PairedEndLocalAlignment) {
				PairedEndLocalAlignment aln = (PairedEndLocalAlignment) alignment;
				return aln.getBasicSequence();
			} else if (rootLocalAlignment instanceof PairedEndLocalAlignment) {
				PairedEndLocalAlignment aln = (PairedEndLocalAlignment) rootLocalAlignment;

				boolean isThisAlignmentR1 = alignment.hasFlag(AlignmentFlag.FIRST_SEGMENT);
				boolean isRightAlignmentR1 = aln.getRightLocalAlignment().getFlags().contains(AlignmentFlag.FIRST_SEGMENT);

				if (isThisAlignmentR1 == isRightAlignmentR1) {
					return aln.getRightSequence();
				} else {
					return aln.getLeftSequence();
				}
			} else {
				return alignment.getRootLocalAlignment().getBasicSequence();
			}
		}

		@Override
		public final String toString() {
			StringJoiner sb = new StringJoiner(";");
			for (MatchRenderingAnalysis r : rendering) {
				sb.add("[" + r.getStartPosition(true) + "," + r.getEndPosition(true) + "]");
			}
			return sb.toString();
		}
	}

	private class RegionSelection {
		/**
		 * A null region means nothing is selected, and the getters below require a region.
		 */
		private final Region region;

		public RegionSelection(final Region region) {
			this.region = region;
		}

		public boolean hasSelection() {
			return region != null;
		}

		/**
		 * The first position's minimum and the last position's maximum are mapped to insertion
		 * coordinates.
		 */
		public int getRegionStart() {
			return insPoser.getInsertionPosition(region.getFirstPos().getMin());
		}

		public int getRegionEnd() {
			return insPoser.getInsertionPosition(region.getLastPos().getMax());
		}
	}

	/**
	 * Callback taking start, end, display row and colour, so drawSelection can serve both
	 * selection drawing and hover highlighting.
	 */
	@FunctionalInterface
	private static interface FourArgLambda<A, B, C, D> {

		void apply(A a, B b, C c, D d);

	}

	/**
	 * A list of alignment wrappers, filled lazily while it is iterated.
	 *
	 */
	private class AlignmentWrapperList extends AbstractList<LocalAlignmentWrapper> {

		/**
		 * Wrappers are created lazily while iterating. The list can only be iterated; get throws.
		 * In a linear session iteration stops at the first alignment starting after this end.
		 */
		protected final int refEnd;

		/**
		 * Shared source iterator. Every iterator of this list reads from it and fills the same
		 * cache, so a second iteration reuses the wrappers already made.
		 */
		protected Iterator<ScatteredLocalAlignment> dataIt;

		/**
		 * Will be gradually constructed while we refer to the list.
		 * There is no guarantee that we will traverse the entire list!
		 */
		protected List<LocalAlignmentWrapper> cached = new ArrayList<>();

		/**
		 * Starts as the source size and is reduced to the cached count once the source ends or
		 * refEnd is passed.
		 */
		protected int wrapperSize;

		protected boolean circular;

		protected AlignmentWrapperList(List<ScatteredLocalAlignment> data, int refEnd) {
			super();
			// The circular flag is taken once, when the list is created.
			this.circular = isCircular();
			this.refEnd = refEnd;
			this.dataIt = data.iterator();
			this.wrapperSize = data.size();

		}

		protected void addToCache(ScatteredLocalAlignment alignment) {
			cached.add(wrapAlignment(alignment));
		}

		/**
		 * Does nothing here; it runs when the source is exhausted or the range is passed.
		 */
		protected void handleEnd() {
		}

		@Override
		public LocalAlignmentWrapper get(int index) {
			throw new UnsupportedOperationException("Wrapped list should only be accessed by iterator");
		}

		@Override
		public int size() {
			return wrapperSize;
		}

		@Override
		public Iterator<LocalAlignmentWrapper> iterator() {
			return new Iterator<LocalAlignmentWrapper>() {

				/** Only increases ! */
				private int index;

				@Override
				public boolean hasNext() {
					// New wrappers are made only when this iterator has caught up with the cache.
					if (index == cached.size()) {
						// Reaching the known size means the end.
						if (index == wrapperSize) {
							return false;
						}
						if (!dataIt.hasNext()) {
							handleEnd();
							wrapperSize = cached.size();
						} else {
							ScatteredLocalAlignment alignment = dataIt.next();
							// In a linear session, an alignment starting past refEnd ends the list
							// and is not cached.
							if (alignment.getMainStartPosition() > refEnd && !circular) {
								handleEnd();
								wrapperSize = cached.size();
							} else {
								addToCache(alignment);
							}
						}
					}
					// True when a cached wrapper, existing or just added, is available at this
					// index.
					return index < cached.size();
				}

				@Override
				public LocalAlignmentWrapper next() {
					// next calls hasNext only when the cache is exhausted, so it can also pull the
					// next source alignment.
					if (index == cached.size() && !hasNext()) {
						throw new NoSuchElementException("No more data (index = " + index + ")");
					}
					return cached.get(index++);
				}
			};
		}
	}
}
