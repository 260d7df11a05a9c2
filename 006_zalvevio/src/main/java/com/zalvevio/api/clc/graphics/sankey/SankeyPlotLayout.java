package com.zalvevio.api.clc.graphics.sankey;

/**
 * Class responsible for layout of the Sankey diagram.  Holds the
 * dimensions shared by the drawing nodes and determines the width
 * of and distance between stacks.
 */
public class SankeyPlotLayout {
        
    /** Margin added on each side of the widest title to get the preferred stack width. */
    private static final double HORIZONTAL_MARGIN_PER_STACK = 10d;

    /** The minimum amount of width a bar must be given. */
    private static final double MIN_STACK_WIDTH = 30d;
    
    /** The minimum amount of distance between two bars.  If we can't
     * fit the bars at their preferred width with this minimum distance,
     * then how much actual space is being assigned to each bar
     * is just decreased.
     */
    private static final double MIN_DISTANCE_BETWEEN_STACKS = 50d;
    
    /** Initial width of the visible area, used until it is set. */
    private static final double VISIBLE_WIDTH_INITIAL = 500d;
    
    /** Initial content height, used until it is set. */
    private static final double CONTENT_HEIGHT_INITIAL = 400d;
    
    /**
     * Zero until the titles node measures captions and reports back through the setters.
     */
    private double maxStackTitleWidth = 0d;
    private double titleAreaHeight = 0d;
    private double maxElementTitleWidth = 0d;
    private double visibleWidth = VISIBLE_WIDTH_INITIAL;
    private double contentHeight = CONTENT_HEIGHT_INITIAL;
    
    public double getVisibleWidth() {
        return visibleWidth;
    }

    public void setVisibleWidth(double visibleWidth) {
        this.visibleWidth = visibleWidth;
    }
    
    public double getContentHeight() {
        return contentHeight;
    }

    public void setContentHeight(double contentHeight) {
        this.contentHeight = contentHeight;
    }
    
    /**
     * @return width of the widest bar title.
     */
    public double getMaxStackTitleWidth() {
        return maxStackTitleWidth;
    }

    /**
     * @param maxTitleWidth width of the widest bar title.
     */
    public void setMaxStackTitleWidth(double maxTitleWidth) {
        this.maxStackTitleWidth = maxTitleWidth;
    }
    
    public double getMaxElementTitleWidth() {
        return maxElementTitleWidth;
    }

    public void setMaxElementTitleWidth(double maxElementTitleWidth) {
        this.maxElementTitleWidth = maxElementTitleWidth;
    }

    public double getTitleAreaHeight() {
        return titleAreaHeight;
    }

    public void setTitleAreaHeight(double titleHeight) {
        this.titleAreaHeight = titleHeight;
    }
    
    /**
     * Spacing is recomputed from the current fields on every call, so setter changes take effect
     * immediately.
     */
    public double getWidthPerStack(int stackCount) {
        final StackSpacing stackSpacing = determineStackSpacing(stackCount);
        return stackSpacing.getWidthPerStack();
    }

    public double getHorizontalDistanceBetweenStacks(int stackCount) {
        final StackSpacing stackSpacing = determineStackSpacing(stackCount);
        return stackSpacing.getDistanceBetweenStacks();
    }
    
    /**
     * Preferred width is 10 + widest title + 10. Spare width goes into the gaps; if the gaps would
     * drop below 50, they are fixed at 50 and stacks shrink, but never below 30. That floor can
     * make the total exceed the visible width. With visible 500 and titles 60 (preferred 80): 3
     * stacks give gaps (500-240)/2 = 130. 6 stacks give 4 < 50, so width (500-250)/6 ≈ 41.7. 10
     * stacks give width 30, totalling 750.
     */
    private StackSpacing determineStackSpacing(int stackCount) {
        final double availableWidth = getVisibleWidth();
        
        // Ensure enough room to actually draw the titles without overlapping:
        final double preferredWidthPerStack = HORIZONTAL_MARGIN_PER_STACK
                + Math.max(maxStackTitleWidth, maxElementTitleWidth)
                + HORIZONTAL_MARGIN_PER_STACK;

        if (stackCount > 1) {
            // See how much spacing there is if the prefWidthPerStack is used
            final double distanceGivenPreferredWidthPerStack =
                    (availableWidth - stackCount * preferredWidthPerStack) / (stackCount - 1);
            
            if (distanceGivenPreferredWidthPerStack >= MIN_DISTANCE_BETWEEN_STACKS) {
                // Use the preferred width and the calculate distance between stacks
                return new StackSpacing(preferredWidthPerStack,
                        distanceGivenPreferredWidthPerStack);
            } else {
                // Use min distance
                double distanceBetweenStacks = MIN_DISTANCE_BETWEEN_STACKS;
                double availablePerStack = (availableWidth - (stackCount - 1) * distanceBetweenStacks)
                        / stackCount;
                double widthPerStack = Math.max(MIN_STACK_WIDTH, availablePerStack);
                return new StackSpacing(widthPerStack, distanceBetweenStacks);
            }
        } else {
            // Single stack
            double widthPerStack = Math.min(availableWidth, preferredWidthPerStack);
            return new StackSpacing(widthPerStack, 0d);
        }
    }
    
    private static class StackSpacing {
        private final double widthPerStack;
        private final double distanceBetweenStacks;
        
        public StackSpacing(double widthPerStack, double distanceBetweenStacks) {
            this.widthPerStack = widthPerStack;
            this.distanceBetweenStacks = distanceBetweenStacks;
        }
        
        public double getWidthPerStack() {
            return widthPerStack;
        }
        
        public double getDistanceBetweenStacks() {
            return distanceBetweenStacks;
        }
    }
}
