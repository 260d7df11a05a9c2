package com.zalvevio.api.clc.persistence.fulltextsearch;

/**
 * An object which supports local lucene indexing.
 */
public interface LocalLuceneEnabled extends LuceneEnabled {
    /**
     * Returns the front this object's documents are indexed into.
     */
    public LuceneFront getLuceneFront();


    public void setLuceneFront(LuceneFront front);
}
