/*
 * Adapts heat map row and column metadata into the model used by the multiple-category legend.
 * getCategories asks the subclass's HeatMapAccessor for column metadata and then row metadata. It
 * wraps each metadata category in a legend category, and that wrapper in turn wraps each of the
 * category's values as a legend item. getItems and getColor unwrap these wrappers, so they accept
 * only categories and items produced here. Every category is reported as defining colour, and each
 * item's colour comes from its metadata value.
 */
package com.zalvevio.api.gene.base.graphics.heatmap;

import com.zalvevio.api.clc.graphics.legend.AbstractMultipleCategoryLegendNodeEnvironment;
import com.zalvevio.api.clc.graphics.legend.LegendCategory;
import com.zalvevio.api.clc.graphics.legend.LegendItem;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class AbstractHeatMapMetadataLegendNodeEnvironment extends AbstractMultipleCategoryLegendNodeEnvironment {

    protected abstract HeatMapAccessor getHeatMapAccessor();

    @Override
    public Collection<? extends LegendCategory> getCategories() {
        // A fresh list and fresh wrappers are built on every call, so the item list cached inside
        // a wrapper lives only as long as a caller keeps that wrapper.
        Collection<HeatMapMetadataCategoryAsLegendCategory> result = new ArrayList<HeatMapMetadataCategoryAsLegendCategory>();
        HeatMapAccessor heatMapAccessor = getHeatMapAccessor();
        // Column categories are added before row categories. Either block is skipped when the
        // accessor reports no metadata on that axis, so with neither the result is empty.
        if (heatMapAccessor.hasColumnMetadatas()) {
            HeatMapMetadataAccessor columnMetadatas = heatMapAccessor.getColumnMetadatas();
            List<? extends HeatMapMetadataCategory> categories = columnMetadatas.getCategories();
            for (HeatMapMetadataCategory category : categories) {
                result.add(new ColumnHeatMapMetadataCategoryAsLegendCategory(category));
            }
        }
        if (heatMapAccessor.hasRowMetadatas()) {
            HeatMapMetadataAccessor rowMetadatas = heatMapAccessor.getRowMetadatas();
            List<? extends HeatMapMetadataCategory> categories = rowMetadatas.getCategories();
            for (HeatMapMetadataCategory category : categories) {
                result.add(new RowHeatMapMetadataCategoryAsLegendCategory(category));
            }
        }
        return result;
    }

    @Override
    public List<? extends LegendItem> getItems(LegendCategory category) {
        // Throws ClassCastException for any category not created by getCategories, because only
        // the wrapper holds the way to its items.
        HeatMapMetadataCategoryAsLegendCategory cast = (HeatMapMetadataCategoryAsLegendCategory) category;
        return cast.getItems();
    }

    @Override
    public boolean isCategoryDefinesColor(LegendCategory category) {
        return true;
    }

    @Override
    public Color getColor(LegendCategory category, LegendItem item) {
        // Same cast rule as getItems: the item must be one of the wrappers built by getItems.
        HeatMapMetadataValueAsLegendItem castItem = (HeatMapMetadataValueAsLegendItem) item;
        return castItem.getValue().getColor();
    }


    /**
     * Base wrapper holding one metadata category; subclasses only choose the key suffix that tells
     * a row category from a column category.
     */
    private static abstract class HeatMapMetadataCategoryAsLegendCategory implements LegendCategory {

        private final HeatMapMetadataCategory heatMapMetadataCategory;

        public HeatMapMetadataCategoryAsLegendCategory(HeatMapMetadataCategory heatMapMetadataCategory) {
            this.heatMapMetadataCategory = heatMapMetadataCategory;
        }

        @Override
        public String getCaption() {
            return heatMapMetadataCategory.getCaption();
        }

        @Override
        public String getKey() {
            // The suffix keeps keys distinct when rows and columns share a caption, e.g. caption
            // "Tissue" gives "Tissue-col" for the column category and "Tissue-row" for the row
            // category.
            return heatMapMetadataCategory.getCaption()+"-"+getKeySuffix();
        }

        protected abstract String getKeySuffix();

        private List<HeatMapMetadataValueAsLegendItem> items;

        public List<HeatMapMetadataValueAsLegendItem> getItems() {
            // The list is built on the first call and reused afterwards, keeping the order of the
            // category's values. Values the category gains later are not picked up by this
            // wrapper.
            if (items == null) {
                Collection<? extends HeatMapMetadataValue> values = heatMapMetadataCategory.getValues();
                List<HeatMapMetadataValueAsLegendItem> result = new ArrayList<HeatMapMetadataValueAsLegendItem>(values.size());
                for (HeatMapMetadataValue value : values) {
                    result.add(new HeatMapMetadataValueAsLegendItem(value));
                }
                items = result;
            }
            return items;
        }
    }

    private static class ColumnHeatMapMetadataCategoryAsLegendCategory extends HeatMapMetadataCategoryAsLegendCategory {

        public ColumnHeatMapMetadataCategoryAsLegendCategory(HeatMapMetadataCategory heatMapMetadataCategory) {
            super(heatMapMetadataCategory);
        }

        @Override
        protected String getKeySuffix() {
            return "col";
        }
    }

    private static class RowHeatMapMetadataCategoryAsLegendCategory extends HeatMapMetadataCategoryAsLegendCategory {

        public RowHeatMapMetadataCategoryAsLegendCategory(HeatMapMetadataCategory heatMapMetadataCategory) {
            super(heatMapMetadataCategory);
        }

        @Override
        protected String getKeySuffix() {
            return "row";
        }
    }

    /**
     * Legend item that shows the value's caption and keeps the value itself so that getColor can
     * read its colour.
     */
    private static class HeatMapMetadataValueAsLegendItem implements LegendItem {

        private final HeatMapMetadataValue value;

        public HeatMapMetadataValueAsLegendItem(HeatMapMetadataValue value) {
            this.value = value;
        }
        @Override
        public String getCaption() {
            return value.getCaption();
        }

        public HeatMapMetadataValue getValue() {
            return value;
        }
    }
}
