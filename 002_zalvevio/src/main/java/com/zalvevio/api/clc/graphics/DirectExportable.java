package com.zalvevio.api.clc.graphics;

/**
 * Marker interface for graphics that can fully export to image and SVG.
 */
 
public interface DirectExportable {

}
