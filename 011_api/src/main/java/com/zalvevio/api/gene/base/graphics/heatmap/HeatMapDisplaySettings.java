/*
 * Default display choices for a heat map, each of which an implementer can override. By default
 * the font is the shared StringNode.DEFAULT_FONT, and column and row labels are LEADING. Trees and
 * metadata bars are NONE and both tree sizes come from TreeSize.getDefault(). The column legend is
 * TRAILING and the row legend NONE. Metadata labels, metadata legends and room for
 * highlighted-only labels all default to true.
 */
package com.zalvevio.api.gene.base.graphics.heatmap;

import com.zalvevio.api.clc.graphics.graph.StringNode;

import java.awt.Font;

public interface HeatMapDisplaySettings {

    default Font getFont(){
        return StringNode.DEFAULT_FONT;
    }

    default DisplayPosition getColumnLabelDisplayPosition(){
        return DisplayPosition.LEADING;
    }

    default DisplayPosition getRowLabelDisplayPosition(){
        return DisplayPosition.LEADING;
    }

    default DisplayPosition getColumnTreeDisplayPosition(){
        return DisplayPosition.NONE;
    }

    default DisplayPosition getRowTreeDisplayPosition(){
        return DisplayPosition.NONE;
    }

    default TreeSize getColumnTreeSize(){
        return TreeSize.getDefault();
    }

    default TreeSize getRowTreeSize(){
        return TreeSize.getDefault();
    }

    default DisplayPosition getColumnMetadataDisplayPosition(){
        return DisplayPosition.NONE;
    }

    default DisplayPosition getRowMetadataDisplayPosition(){
        return DisplayPosition.NONE;
    }

    default boolean isShowColumnMetadataLabels(){
        return true;
    }

    default boolean isShowRowMetadataLabels(){
        return true;
    }

    default boolean isShowMetadataLegends(){
        return true;
    }

    default DisplayPosition getColumnLegendDisplayPosition(){
        return DisplayPosition.TRAILING;
    }

    default DisplayPosition getRowLegendDisplayPosition(){
        return DisplayPosition.NONE;
    }
    default boolean isMakeRoomForHighlightedOnlyLabels(){
        return true;
    }
}
