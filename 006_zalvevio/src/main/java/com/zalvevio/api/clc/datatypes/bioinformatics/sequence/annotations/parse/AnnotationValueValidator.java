package com.zalvevio.api.clc.datatypes.bioinformatics.sequence.annotations.parse;

/**
 * Has the same shape as the checkValid method references passed in by the registry.
 */
public interface AnnotationValueValidator {

    /**
     * @return error message if invalid else null
     */
    String validate(String value);

}
