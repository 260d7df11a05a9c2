package com.zalvevio.plugins.editors.graphics.gis.tracks.match.gispluginclone;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.ProgressMeasurer;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.plugins.editors.graphics.InsertionPositionProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.context.ActiveRenderingContext;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.context.BackgroundRenderingContext;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.TrackSessionRenderer;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.TrackSessionRendererPresentationModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.InsertionPositionsModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.PrefetchModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.TrackSessionViewModelProvider;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.implementation.EagerResultPart;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.ResultPart;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSessionDataHandler;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackDataAccessException;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.slf4j.Logger;

public abstract class AbstractTrackSessionRendererPresentationModel<D, S extends TrackSession<D>, R extends TrackSessionRenderer<R>> implements TrackSessionRendererPresentationModel<R> {

	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.UserInterface, "AbstractTrackSessionRendererPresentationModel");
	
	public static final String FETCHING_DATA = "Fetching data";

	private final int prefetchPositions;
	private final int sessionLength;
	protected final ActiveRenderingContext activeContext;
	private final BackgroundRenderingContext backgroundContext;
	protected final S session;
	
	protected final Granularity granularity;
	
	protected final InsertionPositionProvider insPoser;
	
	/**
	 * Holds an immutable Fetch snapshot. All changes go through compareAndSet against the snapshot
	 * that was read.
	 */
	private final AtomicReference<Fetch<D>> fetchHolder;
	//used to ensure only one pre-renderer is operating on data at any one time
	private final Object preRendererLock = new Object();

	protected AbstractTrackSessionRendererPresentationModel(
			ActiveRenderingContext activeContext, BackgroundRenderingContext backgroundContext,
			S session, TrackSessionViewModelProvider viewModelProvider) {
		this.backgroundContext = backgroundContext;
		this.activeContext = activeContext;
		this.session = session;
		this.fetchHolder = new AtomicReference<>(Fetch.<D>createNothing());
		this.granularity = session.getGranularity();
		// The prefetch margin is read once, for the session's granularity.
		this.prefetchPositions = viewModelProvider.getTrackSessionViewModel(PrefetchModel.class, session).getPrefetch(granularity);
		this.sessionLength = session.getLength();
		InsertionPositionsModel insPosModel = viewModelProvider.getTrackSessionViewModel(InsertionPositionsModel.class, session);
		this.insPoser = insPosModel == null ? null : insPosModel.getInsertionPositionProvider();
	}

	/**
	 * Layout track data.
	 * @param renderer Renderer to draw data layout on.
	 */
	protected abstract void layout(R renderer, BackgroundRenderingContext backgroundContext);

	/**
	 * Render track metadata.
	 * @param renderer Renderer to draw track on.
	 * @param drawOutline Whether to draw outlines (editing feedback).
	 * @param drawingLayer Layer to render metadata on. The metadata should only be rendered when this is BASE.
	 */
	protected abstract DrawingResult renderMetadata(R renderer, boolean drawOutline, DrawingLayer drawingLayer);

	/**
	 * This method is called prior to fetching track data for visualization. It may e.g. be
	 * used to determine whether a fetch operation should be done based on the current
	 * resource amount estimate. If false is returned from this method, rendering will proceed
	 * with an appropriate message indicating a failure to render.
	 * 
	 * @param start position to fetch from
	 * @param end position to fetch to
	 * @return whether to perform a fetch operation for data visualization
	 */
	protected boolean proceedWithFetch(int start, int end) {
		return true;
	}

	/**
	 * Render the track data.
	 * @param renderer Renderer to draw track on.
	 * @param drawOutline Whether to draw outlines (editing feedback).
	 * @param drawingLayer Layer to render data on.
	 * @param start Region to draw data for.
	 * @param end Region to draw data for.
	 * @param data Data to render.
	 * @param transformed Potentially transformed data (result of pre-renderer), otherwise NULL.
	 * @param dataStart Start position for data.
	 * @param done Whether data refers to the whole region of interest.
	 */
	protected abstract DrawingResult renderData(R renderer, boolean drawOutline, DrawingLayer drawingLayer, int start, int end, Supplier<D> data, Object transformed, int dataStart, boolean done);

	/**
	 * Render missing data (while it's being fetched).
	 * @param renderer Renderer to draw missing data on.
	 * @param drawOutline Whether to draw outlines (editing feedback).
	 * @param drawingLayer Layer to render missing data on. The data should only be rendered when this is AUTO_REFRESH.
	 * @param start Start position for missing data being fetched.
	 * @param end End position for missing data being fetched.
	 * @param progressProvider Can be used to determine how much data has been fetched.
	 */
	protected abstract DrawingResult renderMissingData(R renderer, boolean drawOutline, DrawingLayer drawingLayer, int start, int end, Activity progressProvider);

	/**
	 * Pre-renderer to transform data into a pretty output. Note that pre-rendering is done
	 * asynchronously.
	 */
	protected PreRenderer<D> getPreRenderer() {
		return null;
	}

	@Override
	public final void layout(R renderer) {
		layout(renderer, backgroundContext);
	}
	
	protected void invalidatePreRendering() {
		Fetch<D> fetch = fetchHolder.get();
		// Cleared with compareAndSet so a newer state stored meanwhile is not overwritten.
		if (fetch.transformed != null) {
			fetchHolder.compareAndSet(fetch, Fetch.<D>createNothing());
		}
	}

	@Override
	public final DrawingResult render(R renderer, boolean drawOutline, DrawingLayer drawingLayer, int insStart, int insEnd) {
		DrawingResult result = renderMetadata(renderer, drawOutline, drawingLayer);
		// Any metadata result other than NORMAL skips drawing data.
		if (result != DrawingResult.NORMAL) {
			return result;
		}
		// An empty or reversed range draws only metadata.
		if (insEnd <= insStart) {
			return DrawingResult.NORMAL;
		}
		return renderData(renderer, drawOutline, drawingLayer, insStart, insEnd);
	}

	private final DrawingResult renderData(R renderer, boolean drawOutline, DrawingLayer drawingLayer, int insStart, int insEnd) {
		
		// Insertion positions are converted to reference positions. All fetch bounds and results
		// use reference coordinates.
		int refStart = insPoser.getReferencePosition(insStart);
		int refEnd = insPoser.getReferencePosition(insEnd);

		if (backgroundContext.isSynchronous()) {
			Activity activity = backgroundContext.startBackgroundActivity(FETCHING_DATA);
			try {
				Fetch<D> fetch = fetchHolder.get();
				// The cached result is reused only if it covers the whole visible range and its
				// pre-rendering was not a DrawingResult.
				if (fetch.fetched != null &&
						!(fetch.transformed instanceof DrawingResult)) {
					ResultPart<D> rp = fetch.fetched;
					if (rp.getStart() <= refStart && refEnd <= rp.getEnd()) {
						backgroundContext.backgroundActivityEnded(activity);
						return renderData(renderer, drawOutline, drawingLayer, insStart, insEnd, 
								() -> rp.getResult(), fetch.transformed, rp.getStart(), rp.isComplete());
					}
				}
				int fetchStart, fetchEnd;
				// If the last fetched bounds overlap the view, only the visible range is fetched.
				// Otherwise prefetch margins are added and clipped, e.g. refStart 30 with prefetch
				// 100 gives fetchStart 0.
				if (fetch.bounds != null && fetch.bounds.n2 > refStart && refEnd > fetch.bounds.n1) {
					fetchStart = refStart;
					fetchEnd = refEnd;
				} else {
					fetchStart = Math.max(0, refStart - prefetchPositions);
					fetchEnd = Math.min(sessionLength, refEnd + prefetchPositions);
				}
				D data = session.getData(fetchStart, fetchEnd, activity);
				PreRenderer<D> preRenderer = getPreRenderer();
				Object transformed;
				// The lock keeps synchronous renders and background handlers from running
				// prepareForRendering at the same time.
				synchronized(preRendererLock) {
					transformed = preRenderer == null?null:preRenderer.prepareForRendering(new EagerResultPart<D>(data, fetchStart, fetchEnd, true), activity);
				}
				backgroundContext.backgroundActivityEnded(activity);
				// A DrawingResult from the pre-renderer is returned as is, not drawn. The cached
				// transform is dropped and a revalidate requested.
				if (transformed instanceof DrawingResult) {
					invalidatePreRendering();
					activeContext.revalidate();
					return (DrawingResult) transformed;
				}
				return renderData(renderer, drawOutline, drawingLayer, insStart, insEnd, 
						() -> data, transformed, fetchStart, true);
			} catch (TrackDataAccessException e) {
				backgroundContext.handleException(activity, e);
			} catch (InterruptedException e) {
			}
			return DrawingResult.NORMAL;
		}
		try {
			Fetch<D> fetch = fetchHolder.get();
			// While a failure is stored, rendering shows it and starts no new fetch.
			if (fetch.failure != null) {
				return renderer.renderSessionFailure(fetch.failure.getShortMessage());
			}
			ResultPart<D> partialData = null;
			if (fetch.fetched != null) {
				if (fetch.transformed instanceof DrawingResult) {
					invalidatePreRendering();
					activeContext.revalidate();
					return (DrawingResult) fetch.transformed;
				}
				ResultPart<D> rp = fetch.fetched;
				if (rp.getStart() <= refStart && refEnd <= rp.getEnd()) {
					return renderDataLayerCheck(renderer, drawOutline, drawingLayer, insStart, insEnd,
							() -> rp.getResult(), fetch.transformed, rp.getStart(), rp.isComplete());
				} else if (refStart < rp.getEnd() && rp.getStart() < refEnd) {
					partialData = rp; 
				}
			}
			if (shouldRestartFetch(fetch, refStart, refEnd)) {
				int fetchStart = Math.max(0, refStart - prefetchPositions);
				int fetchEnd = Math.min(sessionLength, refEnd + prefetchPositions);
				// No fetch is started and the stored state stays unchanged.
				if (!proceedWithFetch(fetchStart, fetchEnd)) {
					renderer.renderSessionFailure(getTooMuchDataMessage());
					return DrawingResult.NORMAL;
				}
				Fetch<D> refetch = Fetch.createNew(fetch,
						new ProgressMeasurer(),
						new Handler<D>(activeContext, backgroundContext, fetchHolder, getPreRenderer(), preRendererLock),
						new DoubleInt(fetchStart, fetchEnd));

				// Installed only if no handler replaced the snapshot since it was read. A handler
				// whose Fetch is not the current one drops its results.
				fetchHolder.compareAndSet(fetch, refetch);
				// The handler may store a result before this returns, which is why fetchHolder is
				// read again below.
				session.getData(fetchStart, fetchEnd, refetch.activity, refetch.handler);
				// The old fetch is stopped only after the new one is requested. Stopping cleans up
				// its handler, so its late results are ignored.
				fetch.stop(backgroundContext); //stop any old data fetches and pre-renders

				fetch = fetchHolder.get(); //in case an error occurred (fetch was invalidated) or already rendered
				if (fetch.fetched != null && fetch.fetched.getStart() <= refStart && refEnd <= fetch.fetched.getEnd()) {
					ResultPart<D> resultPart = fetch.fetched;
					return renderDataLayerCheck(renderer, drawOutline, drawingLayer, insStart, insEnd, 
							() -> resultPart.getResult(), fetch.transformed, fetch.fetched.getStart(), fetch.fetched.isComplete());
				}
			}
			if (partialData != null) {
				DrawingResult drawingResult = DrawingResult.NORMAL;
				// Partial data bounds are mapped back to insertion positions. Each later step runs
				// only while the previous one returned NORMAL.
				final int partialDataInsStart = insPoser.getInsertionPosition(partialData.getStart());
				
				if (insStart < partialDataInsStart) {
					drawingResult = renderMissingData(renderer, drawOutline, drawingLayer, insStart, partialDataInsStart, fetch.activity);
				}
				
				int partialDataInsEnd  = insPoser.getInsertionPosition(partialData.getEnd());
				if (drawingResult == DrawingResult.NORMAL) {
					ResultPart<D> partData = partialData;
					drawingResult = renderDataLayerCheck(renderer, drawOutline, drawingLayer, 
							Math.max(insStart, partialDataInsStart), Math.min(insEnd, partialDataInsEnd),
							() -> partData.getResult(), fetch.transformed, partialData.getStart(), partialData.isComplete());
				}
				
				if (drawingResult == DrawingResult.NORMAL && partialDataInsEnd < insEnd) {
					drawingResult = renderMissingData(renderer, drawOutline, drawingLayer, partialDataInsEnd, insEnd, fetch.activity);
				}
				
				return drawingResult;
			}
			return renderMissingData(renderer, drawOutline, drawingLayer, insStart, insEnd, fetch.activity);
		} catch (TrackDataAccessException e) {
			LOGGER.error("Problem fetching track data for visualization", e);
			renderer.renderSessionFailure(e.getMessage());
			return DrawingResult.NORMAL;
		}
	}
	
	private boolean shouldRestartFetch(Fetch<D> fetch, int refStart, int refEnd) {
		if (fetch.bounds == null) {
			return true;
		}
		// The visible range does not overlap the bounds of the current fetch, so its data can
		// never be used.
		if (fetch.bounds.n2 <= refStart || refEnd <= fetch.bounds.n1) {
			return true;
		}
		// Visible reference span plus the prefetch margin on each side, clipped at 0 and
		// sessionLength. For example refStart 50, refEnd 150, prefetch 100 and length 1000 give
		// 100 + 50 + 100 = 250. Against a 300-position fetch (allowed range 150 to 450) this does
		// not restart.
		int currentLength = refEnd - refStart + Math.min(prefetchPositions, refStart) + Math.min(prefetchPositions, sessionLength - refEnd);
		int fetchLength = fetch.bounds.n2 - fetch.bounds.n1;
		// A running fetch is replaced only while under 70% progress and only if the needed span is
		// less than half or more than 1.5 times its bounds. A nearly finished fetch is always
		// kept.
		return fetch.activity.getProgress() < 0.7 &&  
				(currentLength < 0.5 * fetchLength || currentLength > 1.5 * fetchLength);
	}

	@Override
	public void renderingDone(R renderer) {
		if (backgroundContext.reportRendering()) {
			ResultPart<D> fetched = fetchHolder.get().fetched;
			// Objects are reported only once the complete result is stored.
			if (fetched != null && fetched.isComplete()) {
				backgroundContext.objectsRendered(session);
			}			
		}
	}

	//Checks whether rendering is allowed on current drawing layer
	private DrawingResult renderDataLayerCheck(R renderer, boolean drawOutline, DrawingLayer drawingLayer, int start, int end, 
			Supplier<D> data, Object transformedData, int dataStart, boolean done) {
		// Complete data is drawn only on BASE and partial data only on AUTO_REFRESH, so each layer
		// draws it once.
		if (done && drawingLayer == DrawingLayer.AUTO_REFRESH) {
			//done - don't draw on auto refresh layer
			return DrawingResult.NORMAL;
		}
		if (!done && drawingLayer == DrawingLayer.BASE) {
			//not done - don't draw partial data on base layer
			return DrawingResult.NORMAL;
		}
		return renderData(renderer, drawOutline, drawingLayer, start, end, data, transformedData, dataStart, done);
	}

	@Override
	public void cleanup() {
		stopFetch();
	}

	private void stopFetch() {
		// The empty state is installed before the old fetch is stopped, so its handler no longer
		// matches.
		fetchHolder.getAndSet(Fetch.<D>createNothing()).stop(backgroundContext);
	}
	
	protected String getTooMuchDataMessage() {
		return "Too much data for rendering. Either zoom in to view data, or adjust data aggregation threshold.";
	}

	public interface PreRenderer<D> {

		Object prepareForRendering(ResultPart<D> drawingData, Activity activity) throws InterruptedException;

	}

	/**
	 * Immutable state of one fetch: the running activity, handler and requested bounds, plus the
	 * last result, its transform or a failure.
	 */
	private static final class Fetch<D> {

		final Activity activity;
		final Handler<D> handler;
		final DoubleInt bounds;
		final ResultPart<D> fetched;
		final Object transformed;
		final TrackDataAccessException failure;

		static <D> Fetch<D> createNothing() {
			return new Fetch<D>(null, null, null, null, null, null);
		}

		static <D> Fetch<D> createNew(Fetch<D> old, Activity activity, Handler<D> handler, DoubleInt bounds) {
			// Keeps the previous result, so it can still be drawn as partial data while the new
			// fetch runs.
			return new Fetch<D>(activity, handler, bounds, old.fetched, old.transformed, old.failure);
		}
		
		static <D> Fetch<D> createFailure(Fetch<D> failed, TrackDataAccessException failure) {
			return new Fetch<D>(null, null, null, null, null, failure);
		}
		
		static <D> Fetch<D> createPartialResult(Fetch<D> current, ResultPart<D> partialResult, Object transformed) {
			return new Fetch<D>(current.activity, current.handler, current.bounds, partialResult, transformed, null);
		}
		
		static <D> Fetch<D> createCompleteResult(Fetch<D> current, ResultPart<D> completeResult, Object transformed) {
			return new Fetch<D>(null, null, null, completeResult, transformed, null);
		}

		private Fetch(Activity activity, Handler<D> handler,
				DoubleInt bounds, ResultPart<D> fetched, Object transformed, TrackDataAccessException failure) {
			this.activity = activity;
			this.handler = handler;
			this.bounds = bounds;
			this.fetched = fetched;
			this.transformed = transformed;
			this.failure = failure;
		}

		void stop(BackgroundRenderingContext context) {
			if (handler != null) {
				handler.cleanup();
			}
			if (activity != null) {
				context.stopBackgroundActivity(activity);
			}
		}

	}

	private static final class Handler<D> implements TrackSessionDataHandler<D>, Cleanupable {

		private final AtomicBoolean isCleanedUp = new AtomicBoolean(false);
		private final AtomicReference<Fetch<D>> fetchHolder;
		private final ActiveRenderingContext activeContext;
		private final BackgroundRenderingContext backgroundContext;
		private final PreRenderer<D> preRenderer;
		private final Object preRendererLock;
		
		Handler(ActiveRenderingContext activeContext, BackgroundRenderingContext context,
				AtomicReference<Fetch<D>> fetchHolder, PreRenderer<D> preRenderer, Object preRendererLock) {
			this.activeContext = activeContext;
			this.backgroundContext = context;
			this.fetchHolder = fetchHolder;
			this.preRenderer = preRenderer;
			this.preRendererLock = preRendererLock;
		}
		
		@Override
		public void handleException(TrackDataAccessException e) {
			if (isCleanedUp.get()) {
				return;
			}
			Fetch<D> fetch = fetchHolder.get();
			// Only the handler of the current Fetch may change state.
			if (fetch.handler == this) {
				fetchHolder.compareAndSet(fetch, Fetch.<D>createFailure(fetch, e));
				backgroundContext.handleException(fetch.activity, e);
			}			
		}

		@Override
		public void handleResult(ResultPart<D> result) {
			if (isCleanedUp.get()) {
				return;
			}
			Fetch<D> fetch = fetchHolder.get();
			if (fetch.handler == this) {
				Object transformed = null;
				try {
					// Throws if the activity was stopped, and the result is then dropped.
					fetch.activity.checkStop();
					synchronized(preRendererLock) {
						transformed = preRenderer==null?null:preRenderer.prepareForRendering(result, fetch.activity);						
					}
				} catch (InterruptedException e) {
					return;
				}
				boolean complete = result.isComplete();
				// Counts as complete only if the result covers the whole requested bounds. The
				// complete state drops activity, handler and bounds, so the next render that is
				// not covered restarts the fetch.
				if (complete && result.getStart() <= fetch.bounds.n1 && fetch.bounds.n2 <= result.getEnd()) {
					fetchHolder.compareAndSet(fetch, Fetch.<D>createCompleteResult(fetch, result, transformed));
					backgroundContext.backgroundActivityEnded(fetch.activity);
				} else {
					// A partial state keeps activity, handler and bounds so later parts from the
					// same handler still pass the handler check.
					fetchHolder.compareAndSet(fetch, Fetch.<D>createPartialResult(fetch, result, transformed));
				}
				// Complete data repaints BASE and partial data repaints AUTO_REFRESH, matching the
				// layer rule in renderDataLayerCheck.
				activeContext.repaint(complete ? DrawingLayer.BASE : DrawingLayer.AUTO_REFRESH);
			}			
		}

		@Override
		public void cleanup() {
			isCleanedUp.set(true);
		}
	}

}
