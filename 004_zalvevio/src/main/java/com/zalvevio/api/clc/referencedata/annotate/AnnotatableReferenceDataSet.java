package com.zalvevio.api.clc.referencedata.annotate;

import com.zalvevio.api.clc.referencedata.ReferenceDataSet;

/**
 * <p>
 * Interface for reference data sets which can have annotations.
 * </p>
 * 
 */
public interface AnnotatableReferenceDataSet extends ReferenceDataSet, ReferenceDataAnnotatable {
}
