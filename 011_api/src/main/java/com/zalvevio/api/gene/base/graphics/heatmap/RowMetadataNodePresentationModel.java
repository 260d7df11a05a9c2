/*
 * Extends the metadata presentation model with a rotate-label flag, which is read from the
 * RowEnvironment on every call rather than stored.
 */
package com.zalvevio.api.gene.base.graphics.heatmap;

public class RowMetadataNodePresentationModel extends MetadataNodePresentationModel {

    private final RowEnvironment rowEnvironment;

    public RowMetadataNodePresentationModel(RowEnvironment environment) {
        super(environment);
        this.rowEnvironment = environment;
    }

    public boolean isRotateLabel() {
        return rowEnvironment.isRotateLabel();
    }

    public interface RowEnvironment extends Environment {
        boolean isRotateLabel();
    }
}
