/*
 * Gives metadata drawing code a read-only view of its Environment: names, categories from the
 * metadata accessor, visibility and label flags for each side, and the label font. Every getter
 * forwards on each call, so nothing is cached here.
 */
package com.zalvevio.api.gene.base.graphics.heatmap;

import java.awt.Font;
import java.util.List;

public class MetadataNodePresentationModel {
    private final Environment environment;

    public MetadataNodePresentationModel(Environment environment) {
        this.environment = environment;
    }

    public List<String> getNames() {
        return environment.getNames();
    }

    public List<? extends HeatMapMetadataCategory> getCategories() {
        return environment.getMetadatasAccessor().getCategories();
    }

    /**
     * The leading flag picks which side's visibility setting applies.
     */
    public boolean isVisible(boolean leading) {
        return leading ? environment.isShowLeading() : environment.isShowTrailing();
    }

    public boolean isShowLabelLeading() {
        return environment.isShowLabelLeading();
    }

    public boolean isShowLabelTrailing() {
        return environment.isShowLabelTrailing();
    }

    public Font getLabelFont() {
        return environment.getFont();
    }

    public interface Environment {
        List<String> getNames();

        HeatMapMetadataAccessor getMetadatasAccessor();

        boolean isShowLeading();

        boolean isShowLabelLeading();

        boolean isShowTrailing();

        boolean isShowLabelTrailing();

        Font getFont();
    }
}
