package com.zalvevio.api.free.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;

/**
 * Convenience for table specifying a column in the variant table
 */
public interface VariantTableColumn {

    /**
     * @return The header name of this column
     */
    String getHeader();

    /**
     * @return The class used to describe the object contained in this column
     */
    Class<?> getColumnClass();

    /**
     * @param variant The variant to be described in this column
     * @return The object with which this {@code variant} should be described in this column
     */
    Object getValue(Variant variant);

    /**
     * @return true iff this column should be hidden in the default UI if there are no values in the variants.
     */
    boolean isHideColumnIfNoValues();
}
