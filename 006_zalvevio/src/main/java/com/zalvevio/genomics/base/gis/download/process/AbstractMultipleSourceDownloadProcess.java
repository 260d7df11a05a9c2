package com.zalvevio.genomics.base.gis.download.process;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.download.FileSource;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.genomics.base.gis.download.DownloadResult;
import com.zalvevio.genomics.base.gis.download.tasks.DownloadTaskProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * Abstract implementation of a process that downloads multiple sources, using a {@link DownloadTaskProvider}. The
 * downloads are run on an {@link ExecutorService}.
 *
 * @param <OUT> The type of the result wrapped in each {@link DownloadResult}.
 * @param <IN>  The type of sources to download
 */
abstract class AbstractMultipleSourceDownloadProcess<IN extends FileSource, OUT> extends AbstractSourceDownloadProcess {

    private final ExecutorService executorService;
    /**
     * Filled by call() and read by subclasses afterwards. It is keyed by source, so it relies on
     * the source's equals/hashCode, and when sources are equal only the later one's result is
     * kept.
     */
    protected final Map<IN, DownloadResult<OUT>> sourceToDownloadResults = new HashMap<>();
    protected final ApplicationContext applicationContext;

    protected AbstractMultipleSourceDownloadProcess(final Activity activity, final DownloadTaskProvider taskProvider,
                                                    final ExecutorService executorService, final ApplicationContext applicationContext) {
        super(activity, taskProvider);
        this.executorService = executorService;
        this.applicationContext = applicationContext;
    }

    /**
     * Callback where a subclass should provide the sources to download.
     */
    protected abstract Collection<IN> sources();


    /**
     * Callback after all downloads are complete.
     *
     * @param results   The downloaded results.
     * @param activity  The current activity.
     * @return The ClcObjects resulting and successfully downloaded. Null or empty collections are accepted.
     */
    protected abstract List<? extends ClcObject> afterCall(final List<DownloadResult<OUT>> results, final Activity activity) throws InterruptedException, AlgoException;

    @Override
    public final List<? extends ClcObject> call() throws Exception {
        // Copied once so that the index order used to build tasks matches the order of results in
        // the loop below.
        final List<IN> sources = new ArrayList<>(sources());
        // 60% of the progress is split evenly across the downloads, and the remaining 40% goes to
        // afterCall. With 3 sources each download gets 0.2. With no sources this is Infinity, but
        // then no child activity is created from it.
        final double eachFraction = 0.6 / sources.size();
        final List<Callable<DownloadResult<OUT>>> tasks = new ArrayList<>();
        for (final IN source : sources) {
            final Callable<DownloadResult<OUT>> callable = taskProvider.get(source, activity.getChildActivity(eachFraction));
            tasks.add(callable);
        }
        // Blocks until every task has finished. The futures come back in task order, which is
        // source order.
        final List<Future<DownloadResult<OUT>>> futures = executorService.invokeAll(tasks);
        // Results are index-aligned with sources, which the loop below relies on.
        final List<DownloadResult<OUT>> results = collectResult(futures);
        for (int i = 0; i < sources.size(); i++) {
            IN source = sources.get(i);
            DownloadResult<OUT> downloadResult = results.get(i);
            sourceToDownloadResults.put(source, downloadResult);
        }
        final List<? extends ClcObject> objects = afterCall(results, activity.getChildActivity(0.4));
        return objects;
    }

    /**
     * Never waits, since invokeAll has already completed every task. The first failed task's
     * exception surfaces as an ExecutionException, and the results after it are dropped.
     */
    private List<DownloadResult<OUT>> collectResult(final List<Future<DownloadResult<OUT>>> list) throws InterruptedException, ExecutionException {
        final List<DownloadResult<OUT>> result = new ArrayList<>();
        for (final Future<DownloadResult<OUT>> future : list) {
            result.add(future.get());
        }
        return result;
    }

}
