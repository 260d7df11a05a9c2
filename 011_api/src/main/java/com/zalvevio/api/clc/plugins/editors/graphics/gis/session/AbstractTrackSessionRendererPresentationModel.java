/*
 * Fetches track session data for a visible range and renders it, caching the latest fetch in one
 * immutable Fetch snapshot held in an AtomicReference. render draws metadata first and then maps
 * the insertion range to reference positions. In synchronous mode it fetches and draws at once. In
 * asynchronous mode it draws whatever cached data covers the range, starts a background fetch
 * widened by the prefetch margin, and draws missing-data placeholders for the rest. A Handler
 * receives fetch results, optionally pre-renders them under a shared lock, installs a new snapshot
 * only while it still owns the current fetch, and requests a repaint.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.gis.session;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.plugins.editors.graphics.InsertionPositionProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.context.ActiveRenderingContext;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.context.BackgroundRenderingContext;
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

import org.slf4j.Logger;

public abstract class AbstractTrackSessionRendererPresentationModel<D, S extends TrackSession<D>, R extends TrackSessionRenderer<R>>
implements TrackSessionRendererPresentationModel<R>
{
  private static final Logger LOGGER =
          ClcLogger.getLogger(ClcLogger.UserInterface, "AbstractTrackSessionRendererPresentationModel");

  // Name of the background activity while data is fetched
  public static final String FETCHING_DATA = "Fetching data";

  /**
   * Margin, in reference positions, added on each side of a fresh fetch; it comes from the
   * prefetch view model for this granularity.
   */
  private final int prefetchPositions;
  /**
   * Upper clamp for fetch ends; the lower clamp is 0.
   */
  private final int sessionLength;

  protected final ActiveRenderingContext activeContext;
  protected final BackgroundRenderingContext backgroundContext;
  protected final S session;
  protected final Granularity granularity;
  /**
   * Maps between insertion positions, used for drawing, and reference positions, used for data; it
   * is null when no InsertionPositionsModel is configured.
   */
  protected final InsertionPositionProvider insPoser;

  /**
   * Current fetch snapshot. Updates replace the whole snapshot, mostly by compareAndSet, so a
   * writer holding a stale snapshot loses instead of overwriting newer state.
   */
  private AtomicReference<Fetch<D>> fetchHolder;

  /**
   * One lock object shared with every Handler, so synchronous and callback pre-rendering never run
   * at the same time.
   */
  private final Object preRendererLock = new Object();

  protected AbstractTrackSessionRendererPresentationModel(
          ActiveRenderingContext activeContext, // handler for display information of this presentation model
          BackgroundRenderingContext backgroundContext, // handler for activities in the background
          S session, // underlying track session
          TrackSessionViewModelProvider viewModelProvider) // to configure presentation
  {
    this.backgroundContext = backgroundContext;
    this.activeContext = activeContext;
    this.session = session;

    // Starts empty, with no data and no bounds, so the first render always fetches.
    this.fetchHolder = new AtomicReference<>(Fetch.<D>createNothing());

    this.granularity = session.getGranularity();
    this.prefetchPositions = viewModelProvider.getTrackSessionViewModel(PrefetchModel.class, session).getPrefetch(granularity);
    this.sessionLength = session.getLength();

    InsertionPositionsModel insPosModel =
            viewModelProvider.getTrackSessionViewModel(InsertionPositionsModel.class, session);
    this.insPoser = insPosModel == null
            ? null
            : insPosModel.getInsertionPositionProvider();
  }

  protected abstract void layout(R renderer, BackgroundRenderingContext backgroundContext);

  protected abstract DrawingResult renderMetadata(R renderer, boolean drawOutline, DrawingLayer drawingLayer);

  /**
   * Hook that can veto an asynchronous fetch of the given reference range; returning false draws
   * the too-much-data message instead.
   */
  protected boolean proceedWithFetch(int start, int end)
  {
    return true;
  }

  protected abstract DrawingResult renderData(
          R renderer,
          boolean drawOutline,
          DrawingLayer drawingLayer,
          int insStart,
          int insEnd,
          D data,
          Object transformed,
          int dataStart,
          boolean complete);

  protected abstract DrawingResult renderMissingData(
          R renderer,
          boolean drawOutline,
          DrawingLayer drawingLayer,
          int insStart,
          int insEnd);

  // null means no pre-rendering
  protected PreRenderer<D> getPreRenderer()
  {
    return null;
  }

  public final void layout(R renderer)
  {
    layout(renderer, backgroundContext);
  }

  /**
   * Drops the snapshot only when it carries pre-rendered data, and compareAndSet leaves a snapshot
   * that changed meanwhile untouched. The replacement is empty, so the fetched data goes too and
   * the next render fetches again.
   */
  protected void invalidatePreRendering()
  {
    Fetch<D> fetch = fetchHolder.get();
    if(fetch.transformed != null)
    {
      fetchHolder.compareAndSet(fetch, Fetch.<D>createNothing());
    }
  }

  public final DrawingResult render(R renderer,
                                    boolean drawOutline,
                                    DrawingLayer drawingLayer,
                                    int insStart,
                                    int insEnd)
  {
    // Any non-NORMAL metadata result short-circuits data drawing.
    DrawingResult result = renderMetadata(renderer, drawOutline, drawingLayer);
    if(result != DrawingResult.NORMAL)
    {
      return result;
    }

    // An empty or inverted range draws metadata only.
    if(insEnd <= insStart)
    {
      return DrawingResult.NORMAL;
    }

    return renderData(renderer, drawOutline, drawingLayer, insStart, insEnd);
  }

  private final DrawingResult renderData(R renderer,
                                              boolean drawOutline,
                                              DrawingLayer drawingLayer,
                                              int insStart,
                                              int insEnd)
  {
    // Data is fetched in reference positions, while drawing below stays in insertion positions.
    int refStart = insPoser.getReferencePosition(insStart);
    int refEnd = insPoser.getReferencePosition(insEnd);

    // In synchronous mode the fetch blocks and its result is drawn in the same call.
    if(backgroundContext.isSynchronous())
    {
      Activity activity = backgroundContext.startBackgroundActivity(FETCHING_DATA);

      try
      {
        Fetch<D> fetch = fetchHolder.get();

        // Cached data is reused only when it covers the whole range and its pre-render did not
        // produce a DrawingResult.
        if(fetch.fetched != null && !(fetch.transformed instanceof DrawingResult))
        {
          ResultPart<D> rp = fetch.fetched;

          if(rp.getStart() <= refStart && refEnd <= rp.getEnd())
          {
            backgroundContext.backgroundActivityEnded(activity);
            return renderData(
                    renderer, drawOutline, drawingLayer, insStart, insEnd, rp.getResult(), fetch.transformed, rp.getStart(), rp.isComplete());
          }
        }

        int fetchStart;
        int fetchEnd;

        // With a prefetch of 500 and a session length of 10000, a fresh request for 9800 to 9900
        // fetches 9300 to 10000. A request overlapping the recorded bounds fetches only the
        // requested range.
        if (fetch.bounds == null || // Fetch inactive
                fetch.bounds.n2 <= refStart || // New part after old fetch
                refEnd <= fetch.bounds.n1) // New part before old fetch
        {
          // New position range - needs re-fetching
          fetchStart = Math.max(0, refStart - prefetchPositions);
          fetchEnd = Math.min(sessionLength, refEnd + prefetchPositions);

        }
        else
        {
          // Overlaps the current fetch range, so fetch only the requested range
          fetchStart = refStart;
          fetchEnd = refEnd;
        }

        // This result is not stored in fetchHolder, so a later synchronous render fetches again
        // unless cached data covers it.
        D data = session.getData(fetchStart, fetchEnd, activity);

        PreRenderer<D> preRenderer = getPreRenderer();
        Object transformed;

        synchronized(preRendererLock)
        {
          // Synchronous data is wrapped as a complete part spanning exactly the fetched range.
          transformed = preRenderer == null
                  ? null
                  : preRenderer.prepareForRendering(
                  new EagerResultPart<>(data, fetchStart, fetchEnd, true), activity);
        }

        backgroundContext.backgroundActivityEnded(activity);

        // A DrawingResult from the pre-renderer is returned instead of drawing, after the cached
        // pre-render is dropped and revalidation is requested.
        if(transformed instanceof DrawingResult)
        {
          invalidatePreRendering();
          activeContext.revalidate();
          return (DrawingResult)transformed;
        }

        // Passed as complete because the synchronous fetch returned the whole requested range.
        return renderData(renderer, drawOutline, drawingLayer, insStart, insEnd, data, transformed, fetchStart, true);
      }
      catch(TrackDataAccessException e)
      {
        // Access errors are reported to the background context; both errors and interruption end
        // in a plain NORMAL result with no data drawn.
        backgroundContext.handleException(activity, e);
      }
      catch(InterruptedException e)
      {
        // Interrupted: nothing is rendered
      }

      return DrawingResult.NORMAL;
    }

    // ----------
    // Asynchronous data fetch begins here
    // ----------

    try
    {
      Fetch<D> fetch = fetchHolder.get();

      // A stored failure is drawn and returned before any new fetch is considered.
      if (fetch.failure != null)
      {
        return renderer.renderSessionFailure(fetch.failure.getShortMessage());
      }

      ResultPart<D> partialData = null;

      if(fetch.fetched != null)
      {
        // A pre-render that produced a DrawingResult is returned once, and the snapshot is cleared
        // so that a later render fetches again.
        if(fetch.transformed instanceof DrawingResult)
        {
          invalidatePreRendering();
          activeContext.revalidate();
          return (DrawingResult)fetch.transformed;
        }

        ResultPart<D> rp = fetch.fetched;

        if(rp.getStart() <= refStart && refEnd <= rp.getEnd())
        {
          return renderDataLayerCheck(
                  renderer, drawOutline, drawingLayer, insStart, insEnd, rp.getResult(), fetch.transformed, rp.getStart(), rp.isComplete());
        }

        // Half-open overlap test: cached data from 1000 to 2000 overlaps a request from 1500 to
        // 2500, but not one from 2000 to 2500.
        if(refStart < rp.getEnd() && rp.getStart() < refEnd)
        {
          // There is some overlap with the fetched object, partial rendering; we save this data for rendering later
          partialData = rp;
        }
      }


      // A new fetch starts only when the range lies outside the bounds of the fetch in flight. An
      // overlapping request waits for that fetch and meanwhile draws cached parts and
      // placeholders.
      if (fetch.bounds == null || // Fetch inactive
              fetch.bounds.n2 <= refStart || // New part after old fetch
              refEnd <= fetch.bounds.n1) // New part before old fetch
      {
        // New part needs fetching
        int fetchStart = Math.max(0, refStart - prefetchPositions);
        int fetchEnd = Math.min(sessionLength, refEnd + prefetchPositions);

        if (proceedWithFetch(fetchStart, fetchEnd))
        {
          // createNew carries the cached data, pre-render and failure forward, so partial drawing
          // keeps working while the new fetch runs.
          Fetch<D> refetch = Fetch.createNew(
                  fetch,
                  backgroundContext.startBackgroundActivity(FETCHING_DATA),
                  new Handler<>(activeContext, backgroundContext, fetchHolder, getPreRenderer(), preRendererLock),
                  new DoubleInt(fetchStart, fetchEnd));

          fetchHolder.compareAndSet(fetch, refetch);
          // Results delivered before getData returns are picked up by reading the snapshot again
          // below.
          session.getData(fetchStart, fetchEnd, refetch.activity, refetch.handler);

          // The previous fetch is stopped only after the new one has been started
          fetch.stop(backgroundContext);

          // If the new fetch already covers the range, it is drawn now instead of as placeholders.
          Fetch<D> immediateFetch = fetchHolder.get();
          if(immediateFetch.fetched != null && immediateFetch.fetched.getStart() <= refStart && refEnd <= immediateFetch.fetched.getEnd())
          {
            return renderDataLayerCheck(
                    renderer, drawOutline, drawingLayer, insStart, insEnd, immediateFetch.fetched.getResult(), immediateFetch.transformed,
                    immediateFetch.fetched.getStart(), immediateFetch.fetched.isComplete());
          }
        }
        else
        {
          // The vetoed fetch leaves the snapshot unchanged, and only the message is drawn.
          renderer.renderSessionFailure(getTooMuchDataMessage());
          return DrawingResult.NORMAL;
        }
      }

      // For an insertion range 0 to 1000 with cached data mapping to 300 to 700, placeholders
      // cover 0 to 300, data covers 300 to 700 and placeholders cover 700 to 1000; each step runs
      // only while the previous one returned NORMAL.
      if(partialData != null)
      {
        DrawingResult drawingResult = DrawingResult.NORMAL;
        int partialDataInsStart = insPoser.getInsertionPosition(partialData.getStart());

        if(insStart < partialDataInsStart)
        {
          drawingResult = renderMissingData(renderer, drawOutline, drawingLayer, insStart, partialDataInsStart);
        }

        int partialDataInsEnd = insPoser.getInsertionPosition(partialData.getEnd());

        if(drawingResult == DrawingResult.NORMAL)
        {
          drawingResult = renderDataLayerCheck(
                  renderer,
                  drawOutline,
                  drawingLayer,
                  Math.max(insStart, partialDataInsStart),
                  Math.min(insEnd, partialDataInsEnd),
                  partialData.getResult(),
                  fetch.transformed,
                  partialData.getStart(),
                  partialData.isComplete());
        }

        if(drawingResult == DrawingResult.NORMAL && partialDataInsEnd < insEnd)
        {
          drawingResult = renderMissingData(renderer, drawOutline, drawingLayer, partialDataInsEnd, insEnd);
        }

        return drawingResult;
      }

      // No cached data overlaps, so the whole range is drawn as missing.
      return renderMissingData(renderer, drawOutline, drawingLayer, insStart, insEnd);
    }
    catch(TrackDataAccessException e)
    {
      // Access errors are logged and shown as a session failure with the exception message.
      LOGGER.error("Problem fetching track data for visualization", e);
      renderer.renderSessionFailure(e.getMessage());
    }

    return DrawingResult.NORMAL;
  }

  /**
   * Reports rendering only when the background context asks for it and the current snapshot holds
   * complete data.
   */
  public void renderingDone(R renderer)
  {
    if(backgroundContext.reportRendering())
    {
      ResultPart<D> fetched = fetchHolder.get().fetched;
      if(fetched != null && fetched.isComplete())
      {
        backgroundContext.objectsRendered(session);
      }
    }
  }

  /**
   * Complete data is skipped on the AUTO_REFRESH layer and incomplete data on the BASE layer. This
   * matches Handler, which repaints BASE for complete results and AUTO_REFRESH for partial ones.
   */
  private DrawingResult renderDataLayerCheck(
          R renderer,
          boolean drawOutline,
          DrawingLayer drawingLayer,
          int start,
          int end,
          D data,
          Object transformedData,
          int dataStart,
          boolean done)
  {
    if(done && drawingLayer == DrawingLayer.AUTO_REFRESH)
    {
      return DrawingResult.NORMAL;
    }

    if(!done && drawingLayer == DrawingLayer.BASE)
    {
      return DrawingResult.NORMAL;
    }

    return renderData(renderer, drawOutline, drawingLayer, start, end, data, transformedData, dataStart, done);
  }

  protected ResultPart<D> getCurrentData()
  {
    // Returns null until a fetch has delivered data, and again after the snapshot has been cleared
    // or has failed.
    return fetchHolder.get().fetched;
  }

  protected Object getCurrentTransformedData()
  {
    return fetchHolder.get().transformed;
  }

  public void cleanup()
  {
    stopFetch();
  }

  private void stopFetch()
  {
    // Swaps in an empty snapshot unconditionally and stops the old one's handler and activity, so
    // later Handler callbacks find a different handler and do nothing.
    fetchHolder.getAndSet(Fetch.<D>createNothing()).stop(backgroundContext);
  }

  protected String getTooMuchDataMessage()
  {
    return "Too much data for rendering. Either zoom in to view data, or adjust data aggregation threshold.";
  }

  /**
   * Immutable snapshot. The activity, handler and bounds describe a fetch in flight; fetched and
   * transformed hold the latest data and its pre-render; failure holds the last error.
   */
  private static final class Fetch<D>
  {
    final Activity activity;
    final Handler<D> handler;
    final DoubleInt bounds;
    final ResultPart<D> fetched;
    final Object transformed;
    final TrackDataAccessException failure;

    static <D> Fetch<D> createNothing()
    {
      return new Fetch<D>(null, null, null, null, null, null);
    }

    static <D> Fetch<D> createNew(Fetch<D> old,
                                  Activity activity,
                                  Handler<D> handler,
                                  DoubleInt bounds)
    {
      // We maintain old cache
      return new Fetch<D>(activity, handler, bounds, old.fetched, old.transformed, old.failure);
    }

    /**
     * Keeps only the exception, discarding the data and any in-flight state.
     */
    static <D> Fetch<D> createFailure(Fetch<D> failed,
                                      TrackDataAccessException failure)
    {
      return new Fetch<D>(null, null, null, null, null, failure);
    }

    /**
     * Keeps the fetch running, since more data may still arrive for its bounds.
     */
    static <D> Fetch<D> createPartialResult(Fetch<D> current,
                                            ResultPart<D> partialResult,
                                            Object transformed)
    {
      return new Fetch<D>(
              current.activity, current.handler, current.bounds, partialResult, transformed, null);
    }

    static <D> Fetch<D> createCompleteResult(Fetch<D> current,
                                             ResultPart<D> completeResult,
                                             Object transformed)
    {
      // Activity and handler are not needed anymore -- this result is good enough
      return new Fetch<D>(null, null, null, completeResult, transformed, null);
    }

    private Fetch(Activity activity,
                  Handler<D> handler,
                  DoubleInt bounds,
                  ResultPart<D> fetched,
                  Object transformed,
                  TrackDataAccessException failure)
    {
      this.activity = activity;
      this.handler = handler;
      this.bounds = bounds;
      this.fetched = fetched;
      this.transformed = transformed;
      this.failure = failure;
    }

    /**
     * Either field may be null, as in empty, complete or failed snapshots. The handler is cleaned
     * up before the activity is stopped.
     */
    void stop(BackgroundRenderingContext context)
    {
      if(handler != null)
      {
        handler.cleanup();
      }

      if(activity != null)
      {
        context.stopBackgroundActivity(activity);
      }
    }
  }

  /**
   * Callback for one asynchronous fetch. It acts only while it has not been cleaned up and is
   * still the handler of the current snapshot, so results from superseded fetches are dropped.
   */
  private static final class Handler<D> implements TrackSessionDataHandler<D>, Cleanupable
  {
    private final AtomicBoolean isCleanedUp;
    private final AtomicReference<Fetch<D>> fetchHolder;
    private final ActiveRenderingContext activeContext;
    private final BackgroundRenderingContext backgroundContext;
    private final PreRenderer<D> preRenderer;
    private final Object preRendererLock;

    Handler(ActiveRenderingContext activeContext,
            BackgroundRenderingContext context,
            AtomicReference<Fetch<D>> fetchHolder,
            PreRenderer<D> preRenderer,
            Object preRendererLock)
    {
      this.isCleanedUp = new AtomicBoolean(false);
      this.activeContext = activeContext;
      this.backgroundContext = context;
      this.fetchHolder = fetchHolder;
      this.preRenderer = preRenderer;
      this.preRendererLock = preRendererLock;
    }

    public void handleException(TrackDataAccessException e)
    {
      if(isCleanedUp.get())
      {
        return;
      }

      Fetch<D> fetch = fetchHolder.get();

      if(fetch.handler == this) // Not cleared or updated
      {
        fetchHolder.compareAndSet(fetch, Fetch.<D>createFailure(fetch, e));
        // The error is reported against the activity of the fetch this handler served.
        backgroundContext.handleException(fetch.activity, e);
      }
    }

    @Override
    public void handleResult(ResultPart<D> result)
    {
      if(isCleanedUp.get())
      {
        return;
      }

      Fetch<D> fetch = fetchHolder.get();

      if(fetch.handler == this) // Not cleared or updated
      {
        Object transformed = null;

        try
        {
          // checkStop throws InterruptedException once the activity is stopped, and the result is
          // then dropped without changing the snapshot.
          fetch.activity.checkStop();
          synchronized(preRendererLock)
          {
            transformed = preRenderer == null
                    ? null
                    : preRenderer.prepareForRendering(result, fetch.activity);
          }
        }
        catch(InterruptedException e)
        {
          return;
        }

        boolean complete = result.isComplete();

        // With bounds 500 to 3500, a complete result from 0 to 4000 covers them, ends the activity
        // and becomes a complete snapshot. A complete result from 1000 to 3500 does not cover them
        // and is stored as partial while the fetch continues.
        if(complete && result.getStart() <= fetch.bounds.n1 && fetch.bounds.n2 <= result.getEnd())
        {
          // Total coverage, so we can dispose of the fetcher
          fetchHolder.compareAndSet(fetch, Fetch.<D>createCompleteResult(fetch, result, transformed));
          backgroundContext.backgroundActivityEnded(fetch.activity);
        }
        else
        {
          fetchHolder.compareAndSet(fetch, Fetch.<D>createPartialResult(fetch, result, transformed));
        }

        // Complete results repaint the BASE layer and partial ones the AUTO_REFRESH layer, which
        // renderDataLayerCheck relies on.
        activeContext.repaint(complete ? DrawingLayer.BASE : DrawingLayer.AUTO_REFRESH);
      }
    }

    /**
     * Only sets the flag; both callbacks check it first and then return without touching the
     * snapshot.
     */
    public void cleanup()
    {
      isCleanedUp.set(true);
    }
  }

  /**
   * Transforms data from the session into a (hopefully) more rendering friendly form.
   * @param <D> data type
   */
  public static interface PreRenderer<D>
  {
    /**
     * Returns pre-rendered object. If a {@link DrawingResult} is returned, that is returned from the renderer.
     *
     * @param result data to prepare
     * @param activity to guide execution
     * @return object to be used by rendering, or {@link DrawingResult} for immediate return
     * @throws InterruptedException if the activity is stopped
     */
    Object prepareForRendering(ResultPart<D> result, Activity activity) throws InterruptedException;
  }
}
