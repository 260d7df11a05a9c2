/*
 * Places text labels, each anchored at an x position, into stacked layers so that no two labels in
 * one layer come closer than labelSpacing. addLabel only records the label and its extremes and
 * drops the cached result; refresh then measures each label, clamps aligned labels at the limits
 * and puts it into the first layer with room. Every getter calls refresh first, so the layout is
 * rebuilt at most once per change. A negative layerSpacing flips the direction, mirroring offsets
 * and swapping what getWidth2 and getHeight2 report.
 */
package com.zalvevio.plugins.editors.graphics.sequence;

import com.zalvevio.api.clc.graphics.framework.ClcCanvas;
import com.zalvevio.api.clc.graphics.util.HorizontalAlignment;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

public final class LayeredLabelLayout implements LabelLayer {
    private final double labelSpacing;
    private final double layerSpacing;
    private final double baseOffset;
    private final double leftLimit;
    private final double rightLimit;

    private final List<LabelInfo> items;

    private double maxHeight = 0.0;
    private double maxWidth = 0.0;
    private double minPosition = Double.POSITIVE_INFINITY;
    private double maxPosition = Double.NEGATIVE_INFINITY;
    /**
     * Either 1 or -1, taken from the sign of layerSpacing and multiplied into the stored spacing,
     * base offset and label y offsets.
     */
    private int direction = 1;

    /**
     * Cached layout; null means refresh must rebuild it.
     */
    private List<LabelItem> layoutInfos = null;

    private int layerCount;
    private FontRenderContext fontRenderContext;

    public LayeredLabelLayout(double labelSpacing, double layerSpacing, double baseOffset, double leftLimit, double rightLimit) {
        this.labelSpacing = labelSpacing;
        if(layerSpacing < 0) {
            direction = -1;
        }
        // The stored spacing is made non-negative, and baseOffset takes the same sign factor, so a
        // positive base offset is negated when direction is -1.
        this.layerSpacing = direction*layerSpacing;
        this.baseOffset = direction*baseOffset;
        this.leftLimit = leftLimit;
        this.rightLimit = rightLimit;
        items = new ArrayList<LabelInfo>();
    }

    @Override
    public void addLabel(LabelInfo label) {
        // maxWidth holds the largest label y offset in the layout direction and shifts every layer
        // outward.
        maxWidth = Math.max(maxWidth, direction*label.getYOffset());
        minPosition = Math.min(minPosition, label.getXOffset());
        maxPosition = Math.max(maxPosition, label.getXOffset());
        layoutInfos = null;
        items.add(label);
    }

    @Override
    public void refresh() {
        if(layoutInfos!=null) {
            return;
        }

        layoutInfos = new ArrayList<LabelItem>();
        maxHeight = 0;

        List<SortedSet<LayeredLabelInfo>> layers = new ArrayList<SortedSet<LayeredLabelInfo>>();

        int size = items.size();
        for(int i=0; i<size; i++) {
            LabelInfo label = items.get(i);
            maxHeight = Math.max(maxHeight, measureTextHeight(label.getFont()));
            double textWidth = measureTextWidth(label.getText(), label.getFont());
            double leftExtent = label.getAlignment().getLeftExtent(textWidth);
            double rightExtent = label.getAlignment().getRightExtent(textWidth);
            double left = label.getXOffset()-leftExtent;
            double right = label.getXOffset()+rightExtent;
            double center = label.getXOffset();

            // Keep labels within the limits by flipping their anchor to the limit
            if(left<leftLimit && label.getAlignment() == HorizontalAlignment.RIGHT) {
                left = leftLimit;
                right = leftLimit+leftExtent;
                center = right;
            } else if(rightLimit<right && label.getAlignment() == HorizontalAlignment.LEFT) {
                left = rightLimit-rightExtent;
                right = rightLimit;
                center = left;
            }

            LayeredLabelInfo layoutInfo = new LayeredLabelInfo(label, center, left, right);
            layoutInfos.add(layoutInfo);

            // Place the label in the first layer where it does not overlap its neighbours
            int layerSize = layers.size();
            // The extra pass at j == layerSize adds an empty layer, which always passes the
            // overlap test, so every label gets placed.
            for(int j=0; j<=layerSize; j++) {
                SortedSet<LayeredLabelInfo> layer;
                if(j<layerSize) {
                    layer = layers.get(j);
                } else {
                    layer = new TreeSet<LayeredLabelInfo>(positionComparator);
                    layers.add(layer);
                }
                // Neighbours are found by left edge: the nearest label before must end at least
                // labelSpacing before this left edge, and the next must start at least
                // labelSpacing after this right edge.
                SortedSet<LayeredLabelInfo> headSet = layer.headSet(layoutInfo);
                SortedSet<LayeredLabelInfo> tailSet = layer.tailSet(layoutInfo);
                if((headSet.isEmpty() || headSet.last().right <= left-labelSpacing) &&
                           (tailSet.isEmpty() || right+labelSpacing <= tailSet.first().left))
                {
                    // With direction 1, layerSpacing 10, baseOffset 5 and maxWidth 3, layer 2
                    // gives y = 20 + 5 + 3 = 28.
                    layoutInfo.y = direction*(j*layerSpacing+baseOffset+maxWidth);
                    layer.add(layoutInfo);
                    break;
                }
            }
        }
        layerCount = layers.size();
    }

    @Override
    public void clear() {
        // maxHeight and layerCount are kept, but the null layout makes the next refresh recompute
        // both.
        items.clear();
        minPosition = Double.POSITIVE_INFINITY;
        maxPosition = Double.NEGATIVE_INFINITY;
        maxWidth = 0.0;
        layoutInfos = null;
    }

    @Override
    public List<LabelItem> getLabels() {
        refresh();
        return layoutInfos;
    }

    @Override
    public List<LabelItem> getLabelsInRange(double start, double end) {
        refresh();
        List<LabelItem> result = new ArrayList<LabelItem>();
        int size = layoutInfos.size();
        for(int i=0; i<size; i++) {
            LabelItem item = layoutInfos.get(i);
            // Inclusive overlap test of the label's left-to-right span, read through getMinY and
            // getMaxY, against the given range.
            if(start<=item.getMaxY() && item.getMinY()<=end) {
                result.add(item);
            }
        }
        return result;
    }

    @Override
    public double getWidth2() {
        refresh();
        if(layerCount == 0) {
            return 0.0;
        }
        // In direction 1 the width is the fixed offset and the height grows with the layers;
        // direction -1 swaps the two formulas.
        if(direction == 1) {
            return maxWidth + baseOffset;
        } else {
            return direction*((layerCount-1)*layerSpacing + baseOffset + maxWidth + maxHeight/2);
        }
    }

    @Override
    public double getHeight2() {
        refresh();
        if(layerCount == 0) {
            return 0.0;
        }
        if(direction == 1) {
            // Example: 3 layers, layerSpacing 10, baseOffset 5, maxWidth 3 and maxHeight 12 give
            // 20 + 5 + 3 + 6 = 34.
            return (layerCount-1)*layerSpacing + baseOffset + maxWidth + maxHeight/2;
        } else {
            return direction*(maxWidth + baseOffset);
        }
    }

    private double measureTextWidth(String s, Font font) {
        if(fontRenderContext == null) {
            fontRenderContext = ClcCanvas.FONT_RENDERING_CONTEXT_APPROXIMATIVE;
        }
        double width = font.createGlyphVector(fontRenderContext, s).getLogicalBounds().getWidth();
        // Adds 5 units of padding to the logical glyph width; the render context is set to the
        // approximative canvas context on first use.
        return width+5;
    }

    private double measureTextHeight(Font font) {
        if(fontRenderContext == null) {
            fontRenderContext = ClcCanvas.FONT_RENDERING_CONTEXT_APPROXIMATIVE;
        }
        // The height of a single X glyph serves as the line height for every label in that font.
        return font.createGlyphVector(fontRenderContext, "X").getLogicalBounds().getHeight();
    }

    /**
     * Accessors map onto the layout axes: getMinY and getMaxY return the left and right span,
     * getMinX the anchor centre and getMaxX the layer offset y.
     */
    private final static class LayeredLabelInfo implements LabelItem {
        private final LabelInfo item;
        private final double left;
        private final double right;
        private final double center;

        private double y;

        public LayeredLabelInfo(LabelInfo item, double center, double left, double right) {
            this.item = item;
            this.center = center;
            this.left = left;
            this.right = right;
        }

        @Override
        public double getMinX() {
            return center;
        }

        @Override
        public double getMaxX() {
            return y;
        }

        @Override
        public LabelInfo getLabel() {
            return item;
        }

        @Override
        public String toString() {
            return "LayeredLabelDrawingInfo["+item+": "+left+"-"+right+", "+y+"]";
        }

        @Override
        public double getMaxY() {
            return right;
        }

        @Override
        public double getMinY() {
            return left;
        }
    }

    private final static Comparator<LabelItem> positionComparator = new LabelPositionComparator();

    private final static class LabelPositionComparator implements Comparator<LabelItem> {
        @Override
        public int compare(final LabelItem first, final LabelItem second) {
            // Orders by left edge only, so two labels with the same left edge count as equal in a
            // layer's TreeSet.
            return Double.compare(first.getMinY(), second.getMinY());
        }
    }
}
