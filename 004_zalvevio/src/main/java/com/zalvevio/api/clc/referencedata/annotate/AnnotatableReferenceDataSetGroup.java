package com.zalvevio.api.clc.referencedata.annotate;

import com.zalvevio.api.clc.referencedata.ReferenceDataSetGroup;

/**
 * <p>
 * Interface for reference data set groups which can have annotations.
 * </p>
 * 
 */
public interface AnnotatableReferenceDataSetGroup
		extends ReferenceDataSetGroup, ReferenceDataAnnotatable {
}
