package com.zalvevio.api.gene.base.graphics.heatmap;

import java.util.Collection;

/***
 * Each metadata category is a named collection of metadata values,
 * each with its own caption and colour.
 *
 */
public interface HeatMapMetadataCategory {

    /**
     * Display width used by getWidth unless a category overrides it.
     */
    public final static int DEFAULT_WIDTH = 100;

    /***
     * @return caption of the category
     */ 
    String getCaption();

    /**
     * @param caption of the value to retrieve.
     * @return the metadata value who matches the caption.
     * @throws IllegalArgumentException if there is no value that matches the caption.
     */
    HeatMapMetadataValue getValue(String caption) throws IllegalArgumentException;

    /**
     * The values a caption lookup through getValue can return.
     */
    Collection<? extends HeatMapMetadataValue> getValues();

    /***
     * Width of the metadata when displayed
     */
    default int getWidth(){
        return DEFAULT_WIDTH;
    };
}
