package com.zalvevio.genomics.base.combinedvariantcaller.filters;

import com.zalvevio.api.genomics.base.algo.variation.iterator.PositionInfo;
import com.zalvevio.genomics.base.combinedvariantcaller.framework.PositionFilter;
import com.zalvevio.genomics.base.combinedvariantcaller.framework.PositionFilterFactory;

/**
 * Leaves read bases of poor quality out of the count at a position: a base whose own quality is
 * below the central minimum, or whose neighborhood (the bases of the read segment within the
 * radius on either side, the base itself included) has a mean quality below the neighborhood
 * minimum. A deletion has no quality of its own; it takes the lower quality of the two bases around
 * it. A left-out base gets alternative symbol 2 set to -2, as the other position filters mark what
 * is not counted. Reads without qualities are not filtered.
 */
public class QualityPositionFilterFactory implements PositionFilterFactory {
    private final byte minCentralQuality;
    private final byte minNeighborhoodQuality;
    private final int radius;

    public QualityPositionFilterFactory(byte minCentralQuality, byte minNeighborhoodQuality, int radius) {
        this.minCentralQuality = minCentralQuality;
        this.minNeighborhoodQuality = minNeighborhoodQuality;
        this.radius = radius;
    }

    @Override
    public PositionFilterFactory createCopy() {
        // The factory holds no state between positions.
        return this;
    }

    @Override
    public PositionFilter createPositionFilter() {
        return new QualityPositionFilter();
    }

    private class QualityPositionFilter implements PositionFilter {

        @Override
        public void init(int start, int end, int ploidy, byte refSymbol) {
        }

        @Override
        public void filterInfo(PositionInfo info) {
            final byte[] qualities = info.getQualities();
            if (qualities == null || qualities.length == 0) {
                return;
            }
            final int segmentStart = info.getSegmentStart();
            final int segmentEnd = info.getSegmentEnd();
            if (segmentEnd <= segmentStart) {
                return;
            }
            // The qualities are in read order; a reverse read has its position mirrored within
            // the segment, as the other position filters do.
            int pos = info.getReadPosition();
            if (info.isReverse()) {
                pos = segmentStart + segmentEnd - pos;
                if (!info.isDelete()) {
                    pos--;
                }
            }

            final int central;
            if (info.isDelete()) {
                // The deletion lies between read positions pos - 1 and pos.
                final int before = quality(qualities, Math.max(segmentStart, pos - 1));
                final int after = quality(qualities, Math.min(segmentEnd - 1, pos));
                central = Math.min(before, after);
            } else {
                central = quality(qualities, clamp(pos, segmentStart, segmentEnd - 1));
            }

            final int from = Math.max(segmentStart, pos - radius);
            final int to = Math.min(segmentEnd - 1, pos + radius);
            long sum = 0;
            int count = 0;
            for (int i = from; i <= to; i++) {
                sum += quality(qualities, i);
                count++;
            }
            final double mean = count == 0 ? central : (double) sum / count;

            if (central < minCentralQuality || mean < minNeighborhoodQuality) {
                info.setAlternativeSymbol2((byte) -2);
            }
        }

        private int clamp(int value, int min, int max) {
            return Math.max(min, Math.min(max, value));
        }

        private int quality(byte[] qualities, int index) {
            if (index < 0 || index >= qualities.length) {
                return 0;
            }
            return qualities[index];
        }
    }
}
