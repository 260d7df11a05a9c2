/*
 * Output handler contract for heat map results: whether to generate one, optional help set and id
 * names, whether to permute, optional per-source metadata columns, and a callback that receives
 * the finished HeatMap.
 */
package com.zalvevio.api.genomics.base.immune.compare;

import com.zalvevio.api.main.base.data.experiment.heatmap.HeatMap;

import java.util.List;

public interface HeatMapOutputHandler extends CompareImmuneRepertoireOutputHandler {

    boolean isGenerateHeatMap();

    default String getHeatMapHelpSetName() {
        return null;
    }

    default String getHeatMapHelpIdName() {
        return null;
    }

    default boolean isPermuteHeatMap() {
        return true;
    }

    default boolean hasMetadataForHeatMap() {
        return false;
    }

    /**
     * Implementations that return true from hasMetadataForHeatMap must override this, because the
     * default throws instead of returning a strategy.
     */
    default HeatMapMetadataStrategy getHeatMapMetadataStrategy() {
        throw new UnsupportedOperationException("This must be overridden when hasMetadataForHeatMap returns true");
    }

    void heatMap(final HeatMap heatMap);

    public interface HeatMapMetadataStrategy {

        List<String> getColumnNames() throws CompareImmuneRepertoireUserException, CompareImmuneRepertoireException;

        String getValue(final ComparableClonotypesSource clonotypesSource, final String columnName) throws CompareImmuneRepertoireUserException, CompareImmuneRepertoireException;
    }
}
