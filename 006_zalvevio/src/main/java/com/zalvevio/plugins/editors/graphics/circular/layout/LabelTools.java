package com.zalvevio.plugins.editors.graphics.circular.layout;

import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public final class LabelTools {

    private LabelTools() {
    }

    /**
     * Aligns and adjusts labels such that they are never overlapping and align as well as possible. Pure overlaps are handled by
     * {@link #adjustPositions(double[], double, double)}.
     * 
     * @param positions The positions to adjust. The result is returned in the array
     * @param extent The integral distance of labels
     */
    public static void adjustPositions(final double[] positions, final double extent) {
        // An infinite limit means no merge is ever refused.
        adjustPositions(positions, extent, Double.POSITIVE_INFINITY);
    }

    /**
     * Aligns and adjusts labels such that they are never overlapping and align as well as possible.
     * 
     * @param positions The positions to adjust. The result is returned in the array
     * @param extent The integral distance of labels
     * @param limit The maximum displacement allowed
     */
    public static void adjustPositions(final double[] positions, final double extent, final double limit) {
        // Every position starts as its own one-label block of weight 1 that may move at most limit
        // either way. Only neighbouring blocks are compared, so positions should be ascending.
        List<LabelInfo> infoList = new LinkedList<LabelTools.LabelInfo>();
        for (int i = 0; i < positions.length; i++) {
            infoList.add(new LabelInfo(i, i, 1.0, positions[i], extent, positions[i] - limit, positions[i] + limit));
        }

        adjustPositions(infoList);

        // A merged block lays its labels out extent apart from its start, e.g. a block at -2.5
        // with extent 10 gives -2.5 and 7.5.
        for (LabelInfo info : infoList) {
            double pos = info.position;
            for (int i = info.start; i <= info.end; i++) {
                positions[i] = pos;
                pos += extent;
            }
        }
    }

    private static void adjustPositions(final List<LabelInfo> infoList) {
        ListIterator<LabelInfo> i = infoList.listIterator();
        while (i.hasNext()) {
            LabelInfo current = i.next();
            double distance;
            LabelInfo lastInfo = null;
            // A negative distance means current overlaps the previous block. The first block sees
            // -∞ and never merges backwards.
            while ((distance = current.position - getLastEnd(i)) < 0.0 && !Double.isNaN(distance)) {
                lastInfo = current;
                i.remove();
                current = i.previous();

                // The overlap is split by weight. Two single labels at 0 and 5 with extent 10 give
                // distance -5 and move -2.5, so the pair sits at -2.5 and 7.5 around their mean.
                double move = distance * lastInfo.weight / (lastInfo.weight + current.weight);
                // If the merged block would leave its limits, the removed block is put back in
                // place and both stay separate.
                if (current.position + move < current.leftMoveLimit || current.position + move > current.rightMoveLimit) {
                    i.next();
                    i.add(lastInfo);

                    // If limit is reached move on
                    break;
                }

                current.position += move;
                current.end = lastInfo.end;
                current.weight += lastInfo.weight;
                current.extent += lastInfo.extent;
                // A merged block may only move where both of its parts could.
                current.leftMoveLimit = Math.max(current.leftMoveLimit, lastInfo.leftMoveLimit);
                current.rightMoveLimit = Math.min(current.rightMoveLimit, lastInfo.rightMoveLimit);

                // The cursor is back after the merged block, so the loop checks it again against
                // its new predecessor and merges can cascade.
                i.next();
            }
        }
    }

    /**
     * Returns the end of the block before the one the iterator last returned, or -∞ if there is
     * none, and leaves the cursor where it was.
     */
    private static double getLastEnd(final ListIterator<LabelInfo> i) {
        i.previous();
        if (!i.hasPrevious()) {
            i.next();
            return Double.NEGATIVE_INFINITY;
        }
        LabelInfo labelInfo1 = i.previous();
        double pos = labelInfo1.position + labelInfo1.extent;
        i.next();
        i.next();
        return pos;
    }

    private static class LabelInfo implements Comparable<LabelInfo> {

        public int start;

        public int end;

        public double weight;

        public double position;

        public double extent;

        public double leftMoveLimit;

        public double rightMoveLimit;

        public LabelInfo(final int start, final int end, final double weight, final double position, final double extent, final double leftMoveLimit, final double rightMoveLimit) {
            this.start = start;
            this.end = end;
            this.weight = weight;
            this.position = position;
            this.extent = extent;
            this.leftMoveLimit = leftMoveLimit;
            this.rightMoveLimit = rightMoveLimit;
        }

        @Override
        public int compareTo(final LabelInfo o) {
            return Double.compare(this.position, o.position);
        }

        @Override
        public String toString() {
            return this.start + "-" + this.end + " (" + this.weight + ") " + this.position + " " + this.extent;
        }
    }
}
