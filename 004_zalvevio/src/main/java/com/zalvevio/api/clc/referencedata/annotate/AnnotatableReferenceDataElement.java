package com.zalvevio.api.clc.referencedata.annotate;

import com.zalvevio.api.clc.referencedata.ReferenceDataElement;

/**
 * <p>
 * Interface for reference data elements which can have annotations.
 * </p>
 * 
 */
public interface AnnotatableReferenceDataElement extends
		ReferenceDataElement, ReferenceDataAnnotatable {
}
