package com.zalvevio.api.base.persistence.model;

/**
 * Marks a persistence model with its own optimized handling of its recycle bin.
 */
public interface RecycleBinOptimized {

}
