package com.zalvevio.api.clc.referencedata.annotate;

import com.zalvevio.api.clc.referencedata.ReferenceDataItem;

/**
 * <p>
 * Interface for reference data items which can have annotations.
 * </p>
 * 
 */
public interface AnnotatableReferenceDataItem extends ReferenceDataItem, ReferenceDataAnnotatable {
}
