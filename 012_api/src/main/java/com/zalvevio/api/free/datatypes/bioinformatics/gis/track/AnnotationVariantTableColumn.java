/*
 * Variant table column that shows one annotation, using the annotation key as header and the
 * variant's first value under that key as the cell.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;

public class AnnotationVariantTableColumn implements VariantTableColumn {

    private final String annotationKey;

    private final Class<?> columnClass;

    public AnnotationVariantTableColumn(String annotationKey, Class<?> columnClass) {
        this.annotationKey = annotationKey;
        this.columnClass = columnClass;
    }

    /**
     * The column class defaults to String.
     */
    public AnnotationVariantTableColumn(String annotationKey) {
        this(annotationKey, String.class);
    }

    @Override
    public String getHeader() {
        return annotationKey;
    }

    @Override
    public Class<?> getColumnClass() {
        return columnClass;
    }

    @Override
    public Object getValue(Variant variant) {
        return variant.getFirstAnnotation(annotationKey);
    }

    @Override
    public boolean isHideColumnIfNoValues() {
        return true;
    }

}
