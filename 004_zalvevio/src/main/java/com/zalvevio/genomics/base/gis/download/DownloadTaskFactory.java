/*
 * Turns a Source into a callable that downloads it and yields a DownloadResult whose value type
 * the caller chooses.
 */
package com.zalvevio.genomics.base.gis.download;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.download.Source;

import java.util.concurrent.Callable;

/**
 * Creates the download tasks for sources.
 */
public interface DownloadTaskFactory {

    public <OUT> Callable<DownloadResult<OUT>> createTask(Source source, Activity activity);

}
