package com.zalvevio.base.algo.gis.imports.feature;

import com.zalvevio.api.clc.formats.FeatureParserCallback;

/**
 * Extends {@link FeatureParserCallback} adding a method to check if chromosomes are circular
 */
public interface FeatureParserCallbackInternal extends FeatureParserCallback {
    /**
     * The argument is a chromosome name exactly as it appears in the parsed file.
     */
    boolean isCircular(String string );    
}
