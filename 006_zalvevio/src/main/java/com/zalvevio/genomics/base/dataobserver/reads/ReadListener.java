package com.zalvevio.genomics.base.dataobserver.reads;

/**
 * Callbacks come as start, then for each source startSource followed by its reads.
 */
public interface ReadListener {

    // called once before any calls to startSource
    void start();
    
    // called for each ReadSource
    void startSource(ReadSourceBean source);
    
    // called multiple times for each source (or maybe not at all)
    void readSeen(ReadBean readBean);
    
    void done();
}
