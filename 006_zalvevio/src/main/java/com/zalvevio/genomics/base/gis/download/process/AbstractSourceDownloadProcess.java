package com.zalvevio.genomics.base.gis.download.process;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.genomics.base.gis.download.tasks.DownloadTaskProvider;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Abstract implementation of a {@link Callable} process downloading one or more sources from some source.
 */
public abstract class AbstractSourceDownloadProcess implements Callable<List<? extends ClcObject>> {

    protected final Activity activity;
    protected final DownloadTaskProvider taskProvider;

    /**
     * Holds the activity and task provider shared by subclasses. call() itself is left to them.
     */
    public AbstractSourceDownloadProcess(final Activity activity, final DownloadTaskProvider taskProvider) {
        this.taskProvider = taskProvider;
        this.activity = activity;
    }

}
