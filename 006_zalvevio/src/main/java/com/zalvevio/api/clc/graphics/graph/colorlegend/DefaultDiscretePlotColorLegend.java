/*
 * Builds a discrete color legend from a list of captioned colors. Builder holds the title, the
 * text shown when there are no items and the growing item list. beginItem() hands out an inner
 * ItemBuilder, and its endItem() checks the item, appends it to the outer builder's list and
 * returns that builder so the chain can go on. finish() wraps the collected values in the legend,
 * and the getters return them as stored.
 */
package com.zalvevio.api.clc.graphics.graph.colorlegend;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

public class DefaultDiscretePlotColorLegend implements DiscretePlotColorLegend {
    private final LegendText title;
    private final List<? extends PlotColorLegendItem> items;
    private final LegendText noItemsText;

    private DefaultDiscretePlotColorLegend(LegendText title, List<? extends PlotColorLegendItem> items, LegendText noItemsText) {
        this.title = title;
        this.items = items;
        this.noItemsText = noItemsText;
    }

    @Override
    public LegendText getTitle() {
        return title;
    }

    @Override
    public List<? extends PlotColorLegendItem> getItems() {
        return items;
    }

    @Override
    public LegendText getNoItemsText() {
        return noItemsText;
    }

    public static Builder begin() {
        return new Builder();
    }

    /**
     * A plain caption and color pair. endItem does the null checks, but this public constructor
     * itself accepts any values.
     */
    public static class DefaultPlotColorLegendItem implements PlotColorLegendItem {
        private final LegendText caption;
        private final Color color;

        public DefaultPlotColorLegendItem(LegendText caption, Color color) {
            this.caption = caption;
            this.color = color;
        }

        @Override
        public LegendText getCaption() {
            return caption;
        }

        @Override
        public Color getColor() {
            return color;
        }
    }

    public static class Builder {
        private LegendText title = DEFAULT_TITLE;
        private final List<PlotColorLegendItem> items = new ArrayList<>();
        /**
         * The no-items text starts as NO_ITEMS_TEXT_DEFAULT. noNoItemsText() sets it to null,
         * which getNoItemsText then returns instead of the interface default.
         */
        private LegendText noItemsText = NO_ITEMS_TEXT_DEFAULT;

        public Builder title(String title) {
            return title(LegendText.of(title));
        }
        public Builder title(LegendText title) {
            this.title = title;
            return this;
        }

        public Builder noTitle() {
            this.title = null;
            return this;
        }

        public Builder noItemsText(String noItemsText) {
            return noItemsText(LegendText.of(noItemsText));
        }
        public Builder noItemsText(LegendText noItemsText) {
            this.noItemsText = noItemsText;
            return this;
        }

        public Builder noNoItemsText() {
            this.noItemsText = null;
            return this;
        }

        /**
         * Each call gives a fresh ItemBuilder. Nothing reaches the list until its endItem(), so an
         * ItemBuilder that is dropped adds no item.
         */
        public ItemBuilder beginItem() {
            return new ItemBuilder();
        }

        /**
         * The legend keeps the builder's own list rather than a copy, so items ended later on the
         * same builder also appear in an already finished legend.
         */
        public DefaultDiscretePlotColorLegend finish() {
            return new DefaultDiscretePlotColorLegend(title, items, noItemsText);
        }

        /**
         * This is an inner, not a static, class so that endItem can append to the enclosing
         * builder's items and return Builder.this.
         */
        public class ItemBuilder {
            private LegendText caption;
            private Color color;

            public ItemBuilder caption(String caption) {
                return caption(LegendText.of(caption));
            }

            /**
             * List.of throws NullPointerException on a null element, so captionMultiLines("a",
             * null) fails there, before LegendText's own null check.
             */
            public ItemBuilder captionMultiLines(String... captions) {
                return captionMultiLines(List.of(captions));
            }
            public ItemBuilder captionMultiLines(List<? extends String> captionLines) {
                return caption(LegendText.ofMultipleLines(captionLines));
            }

            public ItemBuilder caption(LegendText caption) {
                this.caption = caption;
                return this;
            }

            public ItemBuilder color(Color color) {
                this.color = color;
                return this;
            }

            /**
             * Both checks run before anything is added, so a failed endItem leaves the item list
             * unchanged.
             */
            public Builder endItem() {
                if (caption == null) {
                    throw new IllegalStateException("A caption must be set");
                }
                if (color == null) {
                    throw new IllegalStateException("A color must be set");
                }
                // Items keep the order of their endItem calls, because each one is appended to the
                // ArrayList.
                items.add(new DefaultPlotColorLegendItem(caption, color));
                return Builder.this;
            }
        }
    }
}
