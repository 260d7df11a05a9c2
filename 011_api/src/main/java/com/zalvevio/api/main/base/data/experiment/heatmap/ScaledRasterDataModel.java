/*
 * Wraps a RasterDataModel and resamples a source rectangle into a destination grid of any size.
 * Each destination cell gets the combined result of the source cells that cover it, computed
 * through an Aggregate byte session. Single-cell reads, size, range and descriptions pass straight
 * to the base model. For large rasters the constructor also builds a chain of coarse models. It
 * does this by running getValues on the base with any side above the threshold halved, then
 * wrapping that result in another instance, which recurses until both sides are at most 400.
 */
package com.zalvevio.api.main.base.data.experiment.heatmap;

import com.zalvevio.api.base.math.misc.Aggregate;

public final class ScaledRasterDataModel extends AbstractRasterDataModel implements ScalableRasterDataModel {
    /**
     * A side is halved only when it is strictly greater than this, so 400 stays at 400 while 401
     * becomes 200.
     */
    private static final int COARSE_GRAINED_MODEL_THRESHOLD = 400;

    private final RasterDataModel baseModel;
    private final Aggregate aggregate;
    private final ScalableRasterDataModel coarseGrainedModel;

    public ScaledRasterDataModel(RasterDataModel baseModel, Aggregate aggregate) {
        this.baseModel = baseModel;
        this.aggregate = aggregate;

        final int width = baseModel.getWidth();
        final int height = baseModel.getHeight();

        // Integer halving: a 1000 by 300 base gives a 500 by 300 coarse grid. The nested model
        // halves 500 again to 250 and then stops, because 250 and 300 are both within the
        // threshold.
        final int cgmWidth = COARSE_GRAINED_MODEL_THRESHOLD < width ? width / 2 : width;
        final int cgmHeight = COARSE_GRAINED_MODEL_THRESHOLD < height ? height / 2 : height;

        // When neither side exceeds the threshold there is no coarse level, and this is also what
        // ends the recursion.
        if (cgmWidth == width && cgmHeight == height) {
            coarseGrainedModel = null;
        } else {
            byte[][] cgmValues = new byte[cgmWidth][cgmHeight];
            // coarseGrainedModel is still null while this runs, so getValues takes only the base
            // pass and aggregates the full rectangle straight from baseModel.
            getValues(cgmValues, cgmWidth, cgmHeight, 0.0, width, 0.0, height);
            coarseGrainedModel = new ScaledRasterDataModel(new SimpleRasterDataModel(cgmValues), aggregate);
        }
    }

    @Override
    public byte getValue(int x, int y) {
        return baseModel.getValue(x, y);
    }

    @Override
    public String getShortDescription(int x, int y) {
        return baseModel.getShortDescription(x, y);
    }

    @Override
    public String getLongDescription(int x, int y) {
        return baseModel.getLongDescription(x, y);
    }

    @Override
    public int getWidth() {
        return baseModel.getWidth();
    }

    @Override
    public int getHeight() {
        return baseModel.getHeight();
    }

    @Override
    public byte getMinValue() {
        return baseModel.getMinValue();
    }

    @Override
    public byte getMaxValue() {
        return baseModel.getMaxValue();
    }

    /**
     * dst is written as dst[x][y] and must be at least dstWidth by dstHeight. Source bounds are in
     * base cell units.
     */
    @Override
    public void getValues(byte[][] dst,
                          int dstWidth,
                          int dstHeight,
                          double srcUpperLeftX,
                          double srcLowerRightX,
                          double srcUpperLeftY,
                          double srcLowerRightY) {
        // Maps the requested rectangle into coarse coordinates by the ratio of the sizes: with
        // width 1000 and coarse width 500, x from 200 to 600 becomes 100 to 300.
        if (coarseGrainedModel != null) {
            final int subWidth = coarseGrainedModel.getWidth();
            final double subStartX = subWidth * srcUpperLeftX / getWidth();
            final double subEndX = subWidth * srcLowerRightX / getWidth();
            final int subHeight = coarseGrainedModel.getHeight();
            final double subStartY = subHeight * srcUpperLeftY / getHeight();
            final double subEndY = subHeight * srcLowerRightY / getHeight();
            // The coarse model is queried only when it still has at least one cell per destination
            // cell on both axes; in the example above, that means dstWidth of 200 or less.
            if (dstWidth <= subEndX - subStartX && dstHeight <= subEndY - subStartY) {
                coarseGrainedModel.getValues(dst,
                                             dstWidth, dstHeight,
                                             subStartX, subEndX,
                                             subStartY, subEndY);
            }
        }

        final int baseWidth = baseModel.getWidth();
        final int baseHeight = baseModel.getHeight();

        // Each destination cell spans xDelta by yDelta source units; for x from 0 to 10 into 4
        // cells, xDelta is 2.5.
        final double xDelta = (srcLowerRightX - srcUpperLeftX) / dstWidth;
        final double yDelta = (srcLowerRightY - srcUpperLeftY) / dstHeight;

        final int[] firstYs = new int[dstHeight];
        final int[] lastYs = new int[dstHeight];

        // Row windows are computed once and reused for every column. floor and ceil widen each
        // window to whole source cells, so neighbouring windows can share a boundary cell: with
        // the 2.5 spacing, cell 1 covers 2 up to 5, exclusive.
        for (int ry = 0; ry < dstHeight; ry++) {
            firstYs[ry] = (int) Math.floor(srcUpperLeftY + ry * yDelta);
            lastYs[ry] = (int) Math.ceil(srcUpperLeftY + (ry + 1) * yDelta);
        }
        // ceil can run past the base height, and only the last window needs clamping. The size
        // check keeps an empty destination from indexing position -1.
        if (dstHeight >= 1 && baseHeight < lastYs[dstHeight - 1]) {
            lastYs[dstHeight - 1] = baseHeight;
        }

        // One session serves the whole call and is reset before each destination cell.
        final Object session = aggregate.createByteSession();
        
        for (int rx = 0; rx < dstWidth; rx++) {
            final int firstX = (int) Math.floor(srcUpperLeftX + rx * xDelta);
            int lastX = (int) Math.ceil(srcUpperLeftX + (rx + 1) * xDelta);
            // The same clamp as for rows, applied here to every column window.
            if (baseWidth < lastX) {
                lastX = baseWidth;
            }
            for (int ry = 0; ry < dstHeight; ry++) {
                aggregate.resetByteSession(session);
                
                for (int x = firstX; x < lastX; x++) {
                    for (int y = firstYs[ry]; y < lastYs[ry]; y++) {
                        aggregate.updateByteSession(baseModel.getValue(x,y), session);
                    }
                }
                // For an empty window, where first is not below last, this stores whatever the
                // aggregate yields for a session with no updates.
                dst[rx][ry] = aggregate.getByteResult(session);
            }
        }
    }
}
