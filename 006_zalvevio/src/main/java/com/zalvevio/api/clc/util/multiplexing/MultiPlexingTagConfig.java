package com.zalvevio.api.clc.util.multiplexing;

/**
 * Basically a tag with barcode values in it.
 */
public interface MultiPlexingTagConfig extends MultiPlexingTagStructureConfig {

}
