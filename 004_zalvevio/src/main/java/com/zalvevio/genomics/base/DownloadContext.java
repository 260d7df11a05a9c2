/*
 * Defines the callbacks a download task uses to report back: hand over to a follow-on task, reach
 * its temp data source and loader, and end as cancelled, suspended, failed or complete.
 */
package com.zalvevio.genomics.base;

import com.zalvevio.referencedata.TempDirectory;

import java.util.Collection;

abstract interface DownloadContext {

    void attach(AbstractDownloadTask oldActivity);

    String getProperty(String key);

    void setProperty(String key, String value);

    TempDirectory getDataSource();

    void cancel();
    
    void suspend();

    void fail(String message, Exception ex);

    void complete();

    Collection<DownloadListener> getListeners();

    ReferenceDataImporter getLoader();

}
