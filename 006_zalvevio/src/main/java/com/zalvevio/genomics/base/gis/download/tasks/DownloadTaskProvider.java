/*
 * Creates a Callable that downloads one file source under an activity, with the result type OUT
 * chosen at the call site.
 */
package com.zalvevio.genomics.base.gis.download.tasks;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.download.FileSource;
import com.zalvevio.genomics.base.gis.download.DownloadResult;

import java.util.concurrent.Callable;

public interface DownloadTaskProvider {
    
    public <OUT> Callable<DownloadResult<OUT>> get(FileSource source ,Activity activity ) ;
}
