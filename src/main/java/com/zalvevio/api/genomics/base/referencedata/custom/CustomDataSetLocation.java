package com.zalvevio.api.genomics.base.referencedata.custom;

/**
 * Where a custom reference data set is stored (a database or a file), as passed to
 * {@link CustomReferenceDataSetBuilder#setDataSetLocation(CustomDataSetLocation)}.
 */
public interface CustomDataSetLocation {
}
