/*
 * Raster model over a caller-supplied byte matrix indexed values[x][y], so width is the outer
 * length and height the inner length. The constructor checks that all inner arrays have the same
 * length and finds the minimum and maximum once. Both text descriptions are the cell value
 * formatted with the default locale's number format.
 */
package com.zalvevio.api.main.base.data.experiment.heatmap;

import java.text.NumberFormat;

public class SimpleRasterDataModel extends AbstractRasterDataModel {
    private final NumberFormat valueFormatter = NumberFormat.getNumberInstance();
    private final byte[][] values;
    private final int width;
    private final int height;
    private final byte min;
    private final byte max;

    public SimpleRasterDataModel(byte[][] values) {
        // The array is kept by reference, so later writes by the caller show up in getValue but
        // not in the stored min and max.
        this.values = values;
        this.width = values.length;
        this.height = values.length == 0 ? 0 : values[0].length;
        // Seeded from the first cell, or 0 when there is no cell at all; for {{3,-1},{5,2}}, the
        // loop ends with min -1 and max 5.
        byte min = values.length == 0 || values[0].length == 0
            ? 0 : values[0][0];
        byte max = values.length == 0 || values[0].length == 0
            ? 0 : values[0][0];
        for (byte[] row : values) {
            // Every row is compared with the first row's length, so a jagged matrix is rejected
            // even when the first row is empty.
            if (row.length != values[0].length) {
                throw new IllegalArgumentException("values must be a matrix: all rows must have same length");
            }
            for (byte value : row) {
                if (value < min) {
                    min = value;
                }
                if (max < value) {
                    max = value;
                }
            }
        }
        this.min = min;
        this.max = max;
    }


    @Override
    public final int getWidth() {
        return width;
    }

    @Override
    public final int getHeight() {
        return height;
    }

    @Override
    public final byte getMinValue() {
        return min;
    }

    @Override
    public final byte getMaxValue() {
        return max;
    }

    @Override
    public final byte getValue(int x, int y) {
        return values[x][y];
    }

    @Override
    public String getShortDescription(final int x, final int y) {
        return valueFormatter.format(values[x][y]);
    }

    @Override
    public String getLongDescription(final int x, final int y) {
        return valueFormatter.format(values[x][y]);
    }
}
