/*
 * Splits a vertical range, from p1_top down to p1_bottom, into spans that follow the Y extents of
 * drawing nodes, then joins neighbouring spans and returns them flattened as start/end pairs. Each
 * computeLimits overload walks its nodes in order, collects PageLimits spans in a list, and hands
 * the list to mergeLimits, which merges them and calls toFlatArray. The two overloads use the same
 * span rules and differ only in where the nodes come from.
 */
package com.zalvevio.framework;

import com.zalvevio.api.clc.editors.graphics.sequence.SequentialChildNode;
import com.zalvevio.api.clc.graphics.framework.AbstractDrawingNode;
import com.zalvevio.api.clc.graphics.framework.RootDrawingNode;
import com.zalvevio.plugins.editors.graphics.alignment.AlignmentChildNode;

import java.util.ArrayList;
import java.util.List;

public class PageLimitCalculator {

    /**
     * Mutable start/end pair; mergeLimits widens end in place, so the objects in the list passed
     * to it are changed.
     */
    public static class PageLimits {

        public double start, end;

        public PageLimits(double start, double end) {
            this.start = start;
            this.end = end;
        }

        public String toString() {
            return "PageLimits["+start+".."+end+"]";
        }
    }

    /**
     * Walks limits in order and keeps one open span. A following span is absorbed when its end
     * minus the open span's start is at most gapSize, so the test limits the whole merged length,
     * not the gap between the spans. Example with gapSize 40 and [0..10], [10..30], [30..50]:
     * 30-0=30, so the open span becomes [0..30]; then 50-0=50, so [0..30] is emitted and [30..50]
     * opens; the result is [0,30,30,50]. An empty list gives an empty array.
     */
    private static double[] mergeLimits(List<PageLimits> limits, double gapSize) {
        List<PageLimits> result = new ArrayList<PageLimits>();
        // Iterate all limits, merging neighbours whose combined span is within the gap size.
        PageLimits lastEndLimit = null;
        for (PageLimits limit: limits) {
            if (lastEndLimit == null ) {
                lastEndLimit = limit;
            } else {
                try {
                    double distance = limit.end - lastEndLimit.start;
                    if (distance<=gapSize) {
                        // This node merge with last.
                        lastEndLimit.end = limit.end;
                    } else {
                        // No merge. Output the last merged node, and remember this.
                        result.add(lastEndLimit);
                        lastEndLimit = limit;
                    }
                } catch (IllegalArgumentException iae) {
                    throw iae;
                }

            }
        }
        if (lastEndLimit!=null) {
            result.add(lastEndLimit);
        }

        // Move limits to flat array, for easier access later.
        return toFlatArray(result);
    }

    /**
     * Element 2i holds span i's start and 2i+1 its end; an empty list gives a length-zero array.
     */
    public static double[] toFlatArray(List<PageLimits> result) {
        double[] res = new double[result.size()*2];
        for (int i=0; i<result.size(); i++) {
            PageLimits limit = result.get(i);
            res[i*2] = limit.start;
            res[i*2+1] = limit.end;
        }
        return res;
    }


    /**
     * SequentialChildNode extents add the global Y offset, RootDrawingNode extents are used as
     * they are, and any other type throws IllegalArgumentException. Example with p1_top 0,
     * p1_bottom 100 and nodes at [10..40] and [50..80]: the first node adds [0..10] and [10..40],
     * the second adds [50..80], and the tail adds [80..100].
     */
    public static double[] computeLimits(AbstractDrawingNode[] theNodes, double p1_top, double p1_bottom, double bottomLimit) {
        List<PageLimits> result = new ArrayList<PageLimits>();
        // Stays false until a node reaches below p1_top; nodes lying wholly at or above p1_top add
        // no span but still move p1_node_bottom.
        boolean not_first_node = false;
        // Bottom of the last node visited; it starts at p1_top, so an empty node array yields the
        // single span [p1_top..p1_bottom] when p1_top < p1_bottom.
        double p1_node_bottom = p1_top;

        for (int nodeIndex = 0; nodeIndex < theNodes.length; nodeIndex++) {
            final double theMinYOffset;
            final double theMaxYOffset;
            if (theNodes[nodeIndex] instanceof SequentialChildNode) {
                SequentialChildNode theNode = (SequentialChildNode) theNodes[nodeIndex];


                theMinYOffset = theNode.getMinY() + theNode.getGlobalFullOffsetY();
                theMaxYOffset = theNode.getMaxY() + theNode.getGlobalFullOffsetY();
            } else if (theNodes[nodeIndex] instanceof RootDrawingNode) {
                RootDrawingNode theNode = (RootDrawingNode) theNodes[nodeIndex];

                theMinYOffset = theNode.getMinY();
                theMaxYOffset = theNode.getMaxY();
            } else {
                throw new IllegalArgumentException("Only implemented SequentialChildNode and RootDrawingNode.");
            }

            // For the first node reaching past p1_top, the space before it becomes its own span,
            // and a node straddling p1_top is clipped to start at p1_top.
            if (not_first_node == false) {
                if (p1_top < theMinYOffset) {
                    result.add(new PageLimits(p1_top, theMinYOffset));
                    result.add(new PageLimits(theMinYOffset, theMaxYOffset));
                    not_first_node = true;
                } else if (p1_top < theMaxYOffset) {
                    result.add(new PageLimits(p1_top, theMaxYOffset));
                    not_first_node = true;
                }
            } else {
                try {
                    // The node starts after p1_bottom, so the space from the previous node's
                    // bottom to p1_bottom is added and later nodes are not visited.
                    if (p1_bottom < theMinYOffset) {
                        // This node does not fit on first page, meaning it is not displayed on first page
                        result.add(new PageLimits(p1_node_bottom, p1_bottom));
                        break; // Break out of for loop
                    }
                } catch (IllegalArgumentException iae) {
                    throw iae;
                }
                try {
                    // The node crosses p1_bottom and is clipped to end there.
                    if (p1_bottom < theMaxYOffset) {
                        result.add(new PageLimits(theMinYOffset, p1_bottom));
                        break; // Break out of for loop
                    }
                } catch (IllegalArgumentException iae) {
                    throw iae;
                }
                result.add(new PageLimits(theMinYOffset, theMaxYOffset));
            }
            // Skipped after a break, so the trailing check below still sees the previous node's
            // bottom.
            p1_node_bottom = theMaxYOffset;
        }
        try {
            // Fills from the last visited node's bottom to p1_bottom when there is room left.
            if (p1_node_bottom < p1_bottom) {
                result.add(new PageLimits(p1_node_bottom, p1_bottom));
            }
        } catch (IllegalArgumentException iae) {
            throw iae;
        }

        return mergeLimits(result, bottomLimit);
    }

    /**
     * Same span rules as the array overload, applied to the child nodes of theAlignmentsNode, each
     * shifted by its global Y offset.
     */
    public static double[] computeLimits(AlignmentChildNode theAlignmentsNode, double p1_top, double p1_bottom, double bottomLimit) {
        List<PageLimits> result = new ArrayList<PageLimits>();
        boolean not_first_node = false;
        double p1_node_bottom = p1_top;

        // One-element array handed to getChildNode; this method never reads its contents.
        double[] xOffset = new double[1];

        final int ssegCount = theAlignmentsNode.getChildNodeCount();
        for (int ii = 0; ii < ssegCount; ii++)
        {
            final double theMinYOffset;
            final double theMaxYOffset;

            SequentialChildNode theNode = theAlignmentsNode.getChildNode(ii, xOffset);
            theMinYOffset = theNode.getMinY() + theNode.getGlobalFullOffsetY();
            theMaxYOffset = theNode.getMaxY() + theNode.getGlobalFullOffsetY();

            if (not_first_node == false) {
                try {

                    if (p1_top < theMinYOffset) {
                        result.add(new PageLimits(p1_top, theMinYOffset));
                        result.add(new PageLimits(theMinYOffset, theMaxYOffset));
                        not_first_node = true;
                    } else if (p1_top < theMaxYOffset) {
                        result.add(new PageLimits(p1_top, theMaxYOffset));
                        not_first_node = true;
                    }

                } catch (IllegalArgumentException iae) {
                    throw iae;
                }
            }
            else {
                try {
                    if (p1_bottom < theMinYOffset) {
                        // This node does not fit on first page, meaning it is not displayed on first page
                        result.add(new PageLimits(p1_node_bottom, p1_bottom));
                        break; // Break out of for loop
                    }
                } catch (IllegalArgumentException iae) {
                    throw iae;
                }
                try {
                    if (p1_bottom < theMaxYOffset) {
                        result.add(new PageLimits(theMinYOffset, p1_bottom));
                        break; // Break out of for loop
                    }
                } catch (IllegalArgumentException iae) {
                    throw iae;
                }
                result.add(new PageLimits(theMinYOffset, theMaxYOffset));
            }
            p1_node_bottom = theMaxYOffset;
        }

        try {
            if (p1_node_bottom < p1_bottom) {
                result.add(new PageLimits(p1_node_bottom, p1_bottom));
            }
        } catch (IllegalArgumentException iae) {
            throw iae;
        }

        return mergeLimits(result, bottomLimit);
    }

}
