/*
 * Records the screen areas of each stack's element rectangles and flow paths, then reports which
 * single element or flow lies under a point. For each stack, callers make one beginStack call, any
 * number of record calls and then an endStack call. The record methods write into the stack opened
 * by beginStack, so calling them outside that pair fails on a null current stack. Every record
 * call also grows one bounding box, which hasNearPosition tests cheaply. getEntitiesAtPosition
 * picks the stack whose x range holds the point, or else the gap to a stack's left, and returns a
 * shared empty result when nothing matches.
 */
package com.zalvevio.api.clc.graphics.sankey;

import com.zalvevio.api.base.util.ListTools;

import java.awt.geom.GeneralPath;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A helper class for implementing {@link SankeyPlot#getEntitiesAtPosition(double, double)}.
 */
class SankeyPlotEntitiesAtPositionHelper {
    /**
     * Completed stacks, in the order endStack added them. The gap search treats neighbours in this
     * list as the left and right side of one gap, so stacks must be ended from left to right.
     */
    private final List<PositionsForStack> positionsForStacks = new ArrayList<PositionsForStack>();
    /**
     * The stack being recorded between beginStack and endStack; it is null at other times.
     */
    private PositionsForStack currentPositionsForStack;
    /**
     * The bounding box over every recorded stack edge and y range. It starts empty (infinite min,
     * negative infinite max), so the first record sets it, and while nothing is recorded
     * hasNearPosition is false for every point.
     */
    private double minX = Double.POSITIVE_INFINITY;
    private double maxX = Double.NEGATIVE_INFINITY;
    private double minY = Double.POSITIVE_INFINITY;
    private double maxY = Double.NEGATIVE_INFINITY;

    /**
     * An inclusive box test. True does not mean an entity is hit, only that getEntitiesAtPosition
     * may find one.
     */
    public boolean hasNearPosition(double x, double y) {
        return this.minX <= x && x <= this.maxX &&
                this.minY <= y && y <= this.maxY;
    }

    public SankeyPlotEntitiesAtPosition getEntitiesAtPosition(double x, double y) {
        // A point inside a stack's rectangle column, edges included, is matched against that
        // stack's elements only, never its flows.
        for (PositionsForStack positionsForStack : this.positionsForStacks) {
            if (positionsForStack.getScaledRectXLeft() <= x &&
                    x <= positionsForStack.getScaledRectXRight()) {
                return this.getForElementsIn(positionsForStack, y);
            }
        }
        // Otherwise the point is looked up in the open gap between two consecutive stacks. Only
        // flows recorded while the right-hand stack was current are searched, so a flow must be
        // recorded under the stack to its right to be found here. Points left of the first stack
        // or right of the last fall through to the empty result.
        for (int i = 1; i < this.positionsForStacks.size(); i++) {
            PositionsForStack forPrevStack = this.positionsForStacks.get(i - 1);
            PositionsForStack forCurStack = this.positionsForStacks.get(i);
            if (forPrevStack.getScaledRectXRight() < x && x < forCurStack.getScaledRectXLeft()) {
                return this.getForFlowsIn(forCurStack, x, y);
            }
        }
        return NullSankeyPlotEntitiesAtPosition.NULL_INSTANCE;
    }

    /**
     * Drops the recorded stacks so that a new layout pass can record them again.
     */
    public void clear() {
        this.positionsForStacks.clear();
    }

    /**
     * Opens a new stack and widens the x bounds to its rectangle; the stack index is not stored.
     * endStack must follow before the next beginStack, or this stack is replaced without being
     * added to the list.
     */
    public void beginStack(int stackIndex, int scaledRectXLeft, int scaledRectXRight) {
        this.minX = Math.min(this.minX, scaledRectXLeft);
        this.maxX = Math.max(this.maxX, scaledRectXRight);
        this.currentPositionsForStack = new PositionsForStack(scaledRectXLeft, scaledRectXRight);
    }

    /**
     * Elements must be recorded in ascending scaledYEnd order, because the lookup runs a binary
     * search on that value.
     */
    public void recordElementRectangle(SankeyPlotElement element, double scaledYStart, double scaledYEnd) {
        this.currentPositionsForStack.addForElement(new PositionForElement(element, scaledYStart, scaledYEnd));
        this.minY = Math.min(this.minY, scaledYStart);
        this.maxY = Math.max(this.maxY, scaledYEnd);
    }

    public ContinuousFlowSegmentDefinition recordContinuousFlowPath(int startStackIndex, int startElementIndex, int leftStackIndex, int leftElementIndex, int rightStackIndex, int rightElementIndex, double scaledPrevY, double scaledY, double scaledYHeight, GeneralPath gp) {
        // Both ends share one height, so the y range runs from the smaller top to the larger
        // bottom. For example, prevY 100, y 40 and height 10 give a range of 40 to 110.
        double flowMinY = Math.min(scaledPrevY, scaledY);
        double flowMaxY = Math.max(scaledPrevY + scaledYHeight, scaledY + scaledYHeight);
        this.minY = Math.min(this.minY, flowMinY);
        this.maxY = Math.max(this.maxY, flowMaxY);
        PositionForContinuousFlow positionForFlow = new PositionForContinuousFlow(startStackIndex, startElementIndex, leftStackIndex, leftElementIndex, rightStackIndex, rightElementIndex, flowMinY, flowMaxY, gp);
        this.currentPositionsForStack.addForFlow(positionForFlow);
        // The stored position is also the returned segment definition, so the caller gets the same
        // object that a later hit on this flow reports.
        return positionForFlow;
    }

    public void recordAdjacentFlowPath(AdjacentFlowDefinition flowDefinition, double y1Top, double y1BottomY, double y2Top, double y2Bottom, GeneralPath gp) {
        // The range spans both ends' tops and bottoms. It lets the lookup skip the exact path test
        // for points outside it.
        double flowMinY = Math.min(y1Top, y2Top);
        double flowMaxY = Math.max(y1BottomY, y2Bottom);
        this.minY = Math.min(this.minY, flowMinY);
        this.maxY = Math.max(this.maxY, flowMaxY);
        PositionForAdjacentFlow positionForFlow = new PositionForAdjacentFlow(flowDefinition, flowMinY, flowMaxY, gp);
        this.currentPositionsForStack.addForFlow(positionForFlow);
    }

    /**
     * Commits the current stack; further record calls fail until beginStack is called again.
     */
    public void endStack() {
        this.positionsForStacks.add(this.currentPositionsForStack);
        this.currentPositionsForStack = null;
    }

    private SankeyPlotEntitiesAtPosition getForElementsIn(PositionsForStack positionsForStack, double y) {
        PositionForElement positionAtElement = getClosestPositionAtElement(positionsForStack, y);
        if (positionAtElement == null) {
            return NullSankeyPlotEntitiesAtPosition.NULL_INSTANCE;
        }
        // The element found is the first one whose end is not less than y, so y may still lie in
        // the gap above its start. With elements at 10–20 and 30–50, y 25 picks the second element
        // and returns empty, while y 40 hits it.
        double scaledYStart = positionAtElement.scaledYStart;
        if (y < scaledYStart) {
            return NullSankeyPlotEntitiesAtPosition.NULL_INSTANCE;
        }
        SankeyPlotElement element = positionAtElement.element;
        return new SankeyPlotEntitiesAtPositionHelper.SankeyPlotElementEntitiesAtPosition(element);
    }

    /**
     * Returns the first element whose scaledYEnd is not less than y, or null if y lies past the
     * last end. With ends 20 and 50, y 20 gives the first element and y 60 gives null.
     */
    private static SankeyPlotEntitiesAtPositionHelper.PositionForElement getClosestPositionAtElement(PositionsForStack positionsForStack, double y) {
        List<PositionForElement> forElements = positionsForStack.getForElements();
        // A negative result is read as minus the insertion point minus one, the same convention
        // Collections.binarySearch uses.
        int index = ListTools.binarySearch(forElements, y, element -> element.scaledYEnd);
        if (index < 0) {
            int insertionPoint = -index - 1;
            if (insertionPoint < forElements.size()) {
                return forElements.get(insertionPoint);
            } else {
                return null;
            }
        } else {
            return forElements.get(index);
        }
    }

    /**
     * Wraps the hit in a result of the matching kind. An adjacent hit exposes its stored flow
     * definition, while a continuous hit is itself the definition.
     */
    private SankeyPlotEntitiesAtPosition getForFlowsIn(PositionsForStack positionsForStack, double x, double y) {
        PositionForFlow positionAtFlow = getClosestFlowAtElement(positionsForStack, x, y);
        if (positionAtFlow == null) {
            return NullSankeyPlotEntitiesAtPosition.NULL_INSTANCE;
        }
        if (positionAtFlow instanceof PositionForContinuousFlow){
            return new SankeyPlotEntitiesAtPositionHelper.SankeyPlotContinuousFlowEntitiesAtPosition((PositionForContinuousFlow) positionAtFlow);
        }
        if (positionAtFlow instanceof PositionForAdjacentFlow) {
            return new SankeyPlotEntitiesAtPositionHelper.SankeyPlotAdjacentFlowEntitiesAtPosition(((PositionForAdjacentFlow) positionAtFlow).flowDefinition);
        }
        // Only the two flow kinds built by the record methods are handled; this is reached for any
        // other subclass.
        throw new UnsupportedOperationException("Unexpected kind of flow " + positionAtFlow);
    }

    private static SankeyPlotEntitiesAtPositionHelper.PositionForFlow getClosestFlowAtElement(PositionsForStack positionsForStack, double x, double y) {
        List<PositionForFlow> forFlows = positionsForStack.getForFlows();
        // Scans from newest to oldest, so where paths overlap, the flow recorded last wins.
        for (int i = forFlows.size() - 1; i >= 0; i--) {
            PositionForFlow forFlow = forFlows.get(i);
            // The y range check is a cheap filter before the exact GeneralPath containment test.
            if (forFlow.flowMinY <= y && y <= forFlow.flowMaxY) {
                if (forFlow.gp.contains(x, y)) {
                    return forFlow;
                }
            }
        }
        return null;
    }

    /**
     * The empty result, shared through NULL_INSTANCE and returned for every miss in place of null.
     */
    private static class NullSankeyPlotEntitiesAtPosition implements SankeyPlotEntitiesAtPosition {

        public static final SankeyPlotEntitiesAtPosition NULL_INSTANCE = new SankeyPlotEntitiesAtPositionHelper.NullSankeyPlotEntitiesAtPosition();

        @Override
        public boolean isEmpty() {
            return true;
        }

        @Override
        public Collection<? extends SankeyPlotElement> getElements() {
            return Collections.emptySet();
        }

        @Override
        public Collection<? extends ContinuousFlowSegmentDefinition> getContinuousFlows() {
            return Collections.emptySet();
        }

        @Override
        public Collection<? extends AdjacentFlowDefinition> getAdjacentFlows() {
            return Collections.emptySet();
        }

        @Override
        public String toString() {
            return "Empty";
        }

    }

    /**
     * The result for a hit on one element rectangle: it is not empty, and only the element
     * collection holds a value.
     */
    private static class SankeyPlotElementEntitiesAtPosition implements SankeyPlotEntitiesAtPosition {

        private final SankeyPlotElement element;

        public SankeyPlotElementEntitiesAtPosition(SankeyPlotElement element) {
            this.element = element;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        public Collection<? extends SankeyPlotElement> getElements() {
            return Collections.singleton(this.element);
        }

        @Override
        public Collection<? extends ContinuousFlowSegmentDefinition> getContinuousFlows() {
            return Collections.emptySet();
        }

        @Override
        public Collection<? extends AdjacentFlowDefinition> getAdjacentFlows() {
            return Collections.emptySet();
        }

        @Override
        public String toString() {
            return this.element.toString();
        }

    }

    /**
     * The result for a continuous flow hit: it holds that one flow, and the other collections are
     * empty.
     */
    private static class SankeyPlotContinuousFlowEntitiesAtPosition implements SankeyPlotEntitiesAtPosition {

        private final ContinuousFlowSegmentDefinition flow;

        public SankeyPlotContinuousFlowEntitiesAtPosition(ContinuousFlowSegmentDefinition flow) {
            this.flow = flow;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        public Collection<? extends SankeyPlotElement> getElements() {
            return Collections.emptySet();
        }

        @Override
        public Collection<? extends ContinuousFlowSegmentDefinition> getContinuousFlows() {
            return Collections.singleton(this.flow);
        }

        @Override
        public Collection<? extends AdjacentFlowDefinition> getAdjacentFlows() {
            return Collections.emptySet();
        }

        @Override
        public String toString() {
            return this.flow.toString();
        }

    }

    /**
     * The result for an adjacent flow hit, holding only the flow definition given at recording
     * time.
     */
    private static class SankeyPlotAdjacentFlowEntitiesAtPosition implements SankeyPlotEntitiesAtPosition {

        private final AdjacentFlowDefinition flow;

        public SankeyPlotAdjacentFlowEntitiesAtPosition(AdjacentFlowDefinition flow) {
            this.flow = flow;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        public Collection<? extends SankeyPlotElement> getElements() {
            return Collections.emptySet();
        }

        @Override
        public Collection<? extends ContinuousFlowSegmentDefinition> getContinuousFlows() {
            return Collections.emptySet();
        }

        @Override
        public Collection<? extends AdjacentFlowDefinition> getAdjacentFlows() {
            return Collections.singleton(this.flow);
        }

        @Override
        public String toString() {
            return this.flow.toString();
        }

    }

    /**
     * The x extent of one stack's rectangle column, plus the elements and flows recorded for it,
     * each kept in recording order.
     */
    private static class PositionsForStack {

        private final int scaledRectXLeft;
        private final int scaledRectXRight;
        private final List<PositionForElement> forElements = new ArrayList<PositionForElement>();
        private final List<PositionForFlow> forFlows = new ArrayList<PositionForFlow>();

        public PositionsForStack(int scaledRectXLeft, int scaledRectXRight) {
            this.scaledRectXLeft = scaledRectXLeft;
            this.scaledRectXRight = scaledRectXRight;
        }

        public int getScaledRectXLeft() {
            return scaledRectXLeft;
        }

        public int getScaledRectXRight() {
            return scaledRectXRight;
        }

        /**
         * Returns the live list, which the binary search reads directly.
         */
        public List<PositionForElement> getForElements() {
            return forElements;
        }

        public void addForElement(PositionForElement forElement) {
            this.forElements.add(forElement);
        }

        public List<PositionForFlow> getForFlows() {
            return forFlows;
        }

        public void addForFlow(PositionForFlow forFlow) {
            this.forFlows.add(forFlow);
        }

    }

    /**
     * The vertical span of one element; in the hit test, start is the lower bound and end is the
     * upper bound.
     */
    private static class PositionForElement {

        private final SankeyPlotElement element;
        private final double scaledYStart;
        private final double scaledYEnd;

        public PositionForElement(SankeyPlotElement element, double scaledYStart, double scaledYEnd) {
            this.element = element;
            this.scaledYStart = scaledYStart;
            this.scaledYEnd = scaledYEnd;
        }

    }

    /**
     * The part shared by both flow kinds: the y range used as a filter and the path used for the
     * exact test.
     */
    private static abstract class PositionForFlow {
        private final double flowMinY;
        private final double flowMaxY;
        private final GeneralPath gp;

        public PositionForFlow(double flowMinY, double flowMaxY, GeneralPath gp) {
            this.flowMinY = flowMinY;
            this.flowMaxY = flowMaxY;
            this.gp = gp;
        }

    }

    /**
     * Stores the left and right indices under from and to names; the left getters return the from
     * fields and the right getters return the to fields.
     */
    private static class PositionForContinuousFlow extends SankeyPlotEntitiesAtPositionHelper.PositionForFlow implements ContinuousFlowSegmentDefinition {

        private final int startStackIndex;
        private final int startElementIndex;
        private final int fromStackIndex;
        private final int fromElementIndex;
        private final int toStackIndex;
        private final int toElementIndex;

        public PositionForContinuousFlow(int startStackIndex, int startElementIndex, int fromStackIndex, int fromElementIndex, int toStackIndex, int toElementIndex, double flowMinY, double flowMaxY, GeneralPath gp) {
            super(flowMinY, flowMaxY, gp);
            this.startStackIndex = startStackIndex;
            this.startElementIndex = startElementIndex;
            this.fromStackIndex = fromStackIndex;
            this.fromElementIndex = fromElementIndex;
            this.toStackIndex = toStackIndex;
            this.toElementIndex = toElementIndex;
        }

        @Override
        public int getStartStackIndex() {
            return this.startStackIndex;
        }

        @Override
        public int getStartElementIndex() {
            return this.startElementIndex;
        }

        @Override
        public int getLeftStackIndex() {
            return this.fromStackIndex;
        }

        @Override
        public int getLeftElementIndex() {
            return this.fromElementIndex;
        }

        @Override
        public int getRightStackIndex() {
            return this.toStackIndex;
        }

        @Override
        public int getRightElementIndex() {
            return this.toElementIndex;
        }

        @Override
        public String toString() {
            // For example, this prints "Starting at (0,1): between (1,2) and (2,0)".
            return "Starting at (" + this.startStackIndex + "," + this.startElementIndex + "): " +
                    "between (" + this.fromStackIndex + "," + this.fromElementIndex + ") " +
                    "and (" + this.toStackIndex + "," + this.toElementIndex + ")";
        }

    }

    /**
     * Keeps the caller's adjacent flow definition, which a hit returns unchanged.
     */
    private static class PositionForAdjacentFlow extends SankeyPlotEntitiesAtPositionHelper.PositionForFlow {

        private final AdjacentFlowDefinition flowDefinition;

        public PositionForAdjacentFlow(AdjacentFlowDefinition flowDefinition, double flowMinY, double flowMaxY, GeneralPath gp) {
            super(flowMinY, flowMaxY, gp);
            this.flowDefinition = flowDefinition;
        }

    }

}
