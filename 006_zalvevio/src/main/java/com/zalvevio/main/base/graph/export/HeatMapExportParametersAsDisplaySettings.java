/*
 * Translates export parameters into the display settings that the heat map rendering reads. Labels
 * follow their switch alone, while trees and metadata also need the accessor to have that data.
 * Any enabled part is placed LEADING. Only the column legend can appear, TRAILING, when showLegend
 * is on, and room for highlighted-only labels is never reserved.
 */
package com.zalvevio.main.base.graph.export;

import com.zalvevio.api.gene.base.graphics.heatmap.DisplayPosition;
import com.zalvevio.api.gene.base.graphics.heatmap.HeatMapAccessor;
import com.zalvevio.api.gene.base.graphics.heatmap.HeatMapDisplaySettings;

class HeatMapExportParametersAsDisplaySettings implements HeatMapDisplaySettings {
    private final HeatMapAccessor heatMapAccessor;
    private final HeatMapGraphicsExportAlgoParameters params;

    public HeatMapExportParametersAsDisplaySettings(HeatMapAccessor heatMapAccessor, HeatMapGraphicsExportAlgoParameters params) {
        this.heatMapAccessor = heatMapAccessor;
        this.params = params;
    }
    
    @Override
    public DisplayPosition getColumnLabelDisplayPosition() {
        // Label positions depend only on the parameter, not on the accessor.
        return toDisplayPosition(params.columnParameters.showLabels.get());
    }
    
    @Override
    public DisplayPosition getRowLabelDisplayPosition() {
        return toDisplayPosition(params.rowParameters.showLabels.get());
    }

    @Override
    public DisplayPosition getColumnTreeDisplayPosition() {
        // Example: a heat map without a column tree gives NONE even when showTree is true.
        if (!heatMapAccessor.hasColumnTree()) {
            return DisplayPosition.NONE;
        }
        return toDisplayPosition(params.columnParameters.showTree.get());
    }

    @Override
    public DisplayPosition getRowTreeDisplayPosition() {
        if (!heatMapAccessor.hasRowTree()) {
            return DisplayPosition.NONE;
        }
        return toDisplayPosition(params.rowParameters.showTree.get());
    }

    @Override
    public DisplayPosition getColumnMetadataDisplayPosition() {
        // Metadata needs both data in the accessor and the showMetadata switch; if either is
        // missing the position is NONE.
        if (!heatMapAccessor.hasColumnMetadatas()) {
            return DisplayPosition.NONE;
        }
        return toDisplayPosition(params.columnParameters.showMetadata.get());
    }

    @Override
    public DisplayPosition getRowMetadataDisplayPosition() {
        if (!heatMapAccessor.hasRowMetadatas()) {
            return DisplayPosition.NONE;
        }
        return toDisplayPosition(params.rowParameters.showMetadata.get());
    }

    @Override
    public DisplayPosition getColumnLegendDisplayPosition() {
        if (params.showLegend.get()) {
            return DisplayPosition.TRAILING;
        } else {
            return DisplayPosition.NONE;
        }
    }

    /**
     * Rows never get a legend, whatever showLegend says.
     */
    @Override
    public DisplayPosition getRowLegendDisplayPosition() {
        return DisplayPosition.NONE;
    }

    @Override
    public boolean isMakeRoomForHighlightedOnlyLabels() {
        return false;
    }
    
    /**
     * Maps true to LEADING and false to NONE; TRAILING is never produced here.
     */
    private static DisplayPosition toDisplayPosition(boolean visible) {
        return visible ? DisplayPosition.LEADING : DisplayPosition.NONE;
    }
    
}
