/*
 * Sampling schemes that turn an interval into a sequence of pairs, each holding a sequence
 * position and a canvas position. Each constant sets where sampling starts and how fine the step
 * is. The iterator only maps the interval's two ends and interpolates canvas positions linearly
 * between them, stepping both coordinates together.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.graphlet;

import com.zalvevio.api.base.math.misc.DoubleDouble;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;

import java.util.Iterator;

public enum GraphletResolution {

    AT_NUCLEOTIDES,
    BETWEEN_NUCLEOTIDES,
    AT_AND_BETWEEN_NUCLEOTIDES,
    CONTINUOUS;

    // Largest canvas step allowed between sampled positions in continuous resolution
    private static final double CONTINUOUS_RESOLUTION = 2;

    /**
     * Returns a fresh iterator on each call; iterators share no state.
     */
    public Iterator<DoubleDouble> iterate(Interval interval, Mapper<Integer, Double> posMapper) {
        return new PositionIterator(interval, posMapper);
    }

    /**
     * Not static, so the constructor can switch on the enclosing constant.
     */
    private class PositionIterator implements Iterator<DoubleDouble> {

        private double pos;
        private double canvasPos;
        private double posStep;
        private double canvasStep;
        private int n;

        public PositionIterator(Interval interval, Mapper<Integer, Double> posMapper) {

            int startPos = interval.getFirstPos().getMin();
            int endPos = interval.getLastPos().getMax();
            double startCanvasPos = posMapper.getMappingOf(startPos);
            double endCanvasPos = posMapper.getMappingOf(endPos);
            // Canvas units per base. Start 10 at canvas 100 and end 20 at canvas 300 gives 20. A
            // single-position interval gets 0, which avoids dividing by zero.
            canvasStep = startPos == endPos ? 0 : (endCanvasPos - startCanvasPos)/(endPos - startPos);

            switch(GraphletResolution.this) {
                case AT_NUCLEOTIDES:
                    // Start at the center of the first base
                    pos = startPos + 0.5;
                    canvasPos = startCanvasPos + 0.5 * canvasStep;
                    posStep = 1;
                    // One sample per base centre, so 10 to 20 gives 10 samples: 10.5, 11.5, …,
                    // 19.5.
                    n = endPos - startPos;
                    break;
                case BETWEEN_NUCLEOTIDES:
                    // Start at the left edge of the first base
                    pos = startPos;
                    canvasPos = startCanvasPos;
                    posStep = 1;
                    // One more sample than bases so both edges are covered, so 10 to 20 gives 11
                    // samples: 10, 11, …, 20.
                    n = endPos - startPos + 1;
                    break;
                case AT_AND_BETWEEN_NUCLEOTIDES:
                    // Start at the left edge of the first base
                    pos = startPos;
                    canvasPos = startCanvasPos;
                    posStep = 0.5;
                    canvasStep *= 0.5;
                    // Half steps alternate edges and centres, so 10 to 20 gives 21 samples.
                    // canvasStep is halved too, keeping both coordinates in step.
                    n =  (endPos - startPos)*2 + 1;
                    break;
                case CONTINUOUS:
                    // Start at the left edge of the first base
                    pos = startPos;
                    canvasPos = startCanvasPos;
                    posStep = 0.5;
                    canvasStep *= 0.5;
                    n =  (endPos - startPos)*2 + 1;
                    // Halves the step until neighbouring samples are at most 2 canvas units apart.
                    // Setting n to n*2-1 keeps the last sample on the end position. With
                    // canvasStep 10 and n 21, three rounds give canvasStep 1.25, posStep 0.0625
                    // and n 161.
                    while (canvasStep > CONTINUOUS_RESOLUTION) {
                        posStep *= 0.5;
                        canvasStep *= 0.5;
                        n = n*2 - 1;
                    }
                    break;
            }
        }

        @Override
        public boolean hasNext() {
            return n > 0;
        }

        @Override
        public DoubleDouble next() {
            // Captures the current pair before advancing, so the first call yields the start
            // position.
            DoubleDouble positions = new DoubleDouble(pos, canvasPos);
            pos += posStep;
            canvasPos += canvasStep;
            n--;
            return positions;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }
}
