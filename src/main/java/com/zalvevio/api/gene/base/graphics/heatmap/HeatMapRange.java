package com.zalvevio.api.gene.base.graphics.heatmap;

/**
 * The smallest and largest value of a heat map, used to scale the values to colours.
 */
public class HeatMapRange {

    private final double minValue;
    private final double maxValue;

    public HeatMapRange(double minValue, double maxValue) {
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    /**
     * Scans every cell of the accessor; NaN cells are skipped. An accessor without values gives
     * the range 0 to 0.
     */
    public static HeatMapRange computeFrom(HeatMapAccessor heatMapAccessor) {
        double min = Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;
        int rows = heatMapAccessor.getRowCount();
        int columns = heatMapAccessor.getColumnCount();
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                double value = heatMapAccessor.getValue(row, column);
                if (Double.isNaN(value)) {
                    continue;
                }
                if (value < min) {
                    min = value;
                }
                if (value > max) {
                    max = value;
                }
            }
        }
        if (min > max) {
            return new HeatMapRange(0, 0);
        }
        return new HeatMapRange(min, max);
    }

    public double getMinValue() {
        return minValue;
    }

    public double getMaxValue() {
        return maxValue;
    }
}
