/*
 * Converts a heat map's double values into a byte raster and sets up a colour gradient to fit that
 * raster. createRasterDataModel scales each value from the accessor's range into the signed byte
 * range -128..127. It wraps the bytes in a raster model that builds tooltip text from the
 * accessor's names and raw values, and then in a scaled model that aggregates cells by averaging.
 * setColorGradientToDefault samples that raster and takes a percentile band of its byte values. It
 * maps the band onto the gradient's start and end fractions and then selects the default gradient.
 */
package com.zalvevio.api.gene.base.graphics.heatmap;

import com.zalvevio.api.base.math.misc.Aggregate;
import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.clc.editors.graphics.components.ColorGradientModel;
import com.zalvevio.api.clc.graphics.components.ColorGradient;
import com.zalvevio.api.clc.graphics.components.ColorGradientManager;
import com.zalvevio.api.main.base.data.experiment.heatmap.ScalableRasterDataModel;
import com.zalvevio.api.main.base.data.experiment.heatmap.ScaledRasterDataModel;
import com.zalvevio.api.main.base.data.experiment.heatmap.SimpleRasterDataModel;

import java.text.NumberFormat;

public class RasterModelUtils {

    /**
     * Gradient that setColorGradientDefaultSelection selects, with custom gradients switched off.
     */
    public static final ColorGradient DEFAULT_COLOR_GRADIENT = ColorGradientManager.BLUE_RED;

    public static ScalableRasterDataModel createRasterDataModel(HeatMapAccessor heatMapAccessor) {

        int width = heatMapAccessor.getColumnCount();
        int height = heatMapAccessor.getRowCount();
        // The array is indexed [column][row], while the accessor is read as getValue(row, column).
        byte array[][] = new byte[width][height];
        HeatMapRange range = heatMapAccessor.getRange();

        double min = range.getMinValue();
        double max = range.getMaxValue();
        // If min is not below max, the factor stays 1, so each value lands at its offset from min
        // minus 128.
        double normalizer = 1;
        if (min < max) {
            // Maps the range onto 256 steps. For min 0 and max 10 the factor is 25.6, so 0 gives
            // -128, 5 gives 0, and 10 gives 128, which is clamped to 127.
            normalizer = (256.0 / (max - min));
        }
        for (int i = 0; i < width; i++) {
            for (int j = 0; j < height; j++) {
                double hmv = heatMapAccessor.getValue(j, i);
                // For NaN, Math.round returns 0, so the value computed below is also -128 and the
                // cell ends at the bottom of the byte range.
                if (Double.isNaN(hmv)) {
                    array[i][j] = -128;
                }
                int normalizedValue = ((int) Math.round((normalizer * (hmv - min))) - 128);
                if (127 < normalizedValue) {
                    normalizedValue = 127;
                }
                array[i][j] = (byte) normalizedValue;
            }
        }
        // Descriptions read the accessor when asked, so tooltips show the original double rather
        // than the stored byte.
        SimpleRasterDataModel simpleRasterDataModel = new SimpleRasterDataModelWithDescriptions(array, heatMapAccessor);
        // The scaled model uses average aggregation; the sampling and drawing code read values
        // through it at a requested size.
        return new ScaledRasterDataModel(simpleRasterDataModel, Aggregate.AVERAGE);

    }

    /**
     * Raster model whose tooltip text comes from the accessor's column and row names and the
     * unscaled value.
     */
    private static class SimpleRasterDataModelWithDescriptions extends SimpleRasterDataModel {

        private final HeatMapAccessor heatMapAccessor;
        private final NumberFormat formatter = NumberFormat.getNumberInstance();

        public SimpleRasterDataModelWithDescriptions(byte[][] values, HeatMapAccessor heatMapAccessor) {
            super(values);
            this.heatMapAccessor = heatMapAccessor;
        }

        @Override
        public String getShortDescription(int x, int y) {
            // x is the column and y the row, and outside the name lists the text is empty. The
            // result looks like "col (detail) / row (detail): 1.5", with a bracket part left out
            // when its detail is null.
            if (x < heatMapAccessor.getColumnNames().size() && y < heatMapAccessor.getRowNames().size()) {
                StringBuilder sb = new StringBuilder();
                String columnName = heatMapAccessor.getColumnNames().get(x);
                sb.append(columnName);
                String columnExtraDetails = heatMapAccessor.getColumnExtraDetails(columnName);
                if (columnExtraDetails != null) {
                    sb.append(" (").append(columnExtraDetails).append(")");
                }
                sb.append(" / ");
                String rowName = heatMapAccessor.getRowNames().get(y);
                sb.append(rowName);
                String rowExtraDetails = heatMapAccessor.getRowExtraDetails(rowName);
                if (rowExtraDetails != null) {
                    sb.append(" (").append(rowExtraDetails).append(")");
                }
                double value = heatMapAccessor.getValue(y, x);
                // Uses the default locale's number format.
                sb.append(": ").append(formatter.format(value));
                return sb.toString();
            }
            return "";
        }

        @Override
        public String getLongDescription(int x, int y) {
            return getShortDescription(x, y);
        }
    }

    public static ColorGradientModel createColorGradientModel(){
               return ColorGradientModel.begin()
                                        .minMaxString()
                                        .finish();
    }

    /**
     * Order matters: the band comes from the data, start and end are set from it, and then the
     * default gradient replaces any custom one.
     */
    public static void setColorGradientToDefault(ScalableRasterDataModel rasterDataModel,
                                                  HeatMapRange heatMapRange, ColorGradientModel target) {
        DoubleInt range = getApproxValueRange(rasterDataModel);
        setColorGradientRange(rasterDataModel, range, heatMapRange, target);
        setColorGradientDefaultSelection(target);
    }

    public static void setColorGradientRange(ScalableRasterDataModel rasterDataModel, DoubleInt range,
                                             HeatMapRange heatMapRange, ColorGradientModel target) {
        int min = rasterDataModel.getMinValue();
        int max = rasterDataModel.getMaxValue();
        // Converts the byte band into fractions of the model's min..max. With min -128, max 127
        // and band 0..50, the start is 128/255 ≈ 0.50 and the end is 178/255 ≈ 0.70.
        float sf = ((float)range.n1 - min) / (max - min);
        float ef = ((float)range.n2 - min) / (max - min);
        float diff = ef - sf;
        // Only the end is widened, by a fifth of the span: in the example by about 0.039, to
        // roughly 0.74, and never past 1.
        ef += diff / 5.0;
        if (ef > 1f) ef = 1f;
        // The heat map's real min and max are handed over before the fractions are set.
        setColorGradientRangeStartEndIndicators(heatMapRange, target);
        target.setStart(sf);
        target.setEnd(ef);
    }

    public static void setColorGradientRangeStartEndIndicators(HeatMapRange heatMapRange,
                                                                ColorGradientModel target) {
        target.setStartEndDecimals(heatMapRange.getMinValue(), heatMapRange.getMaxValue());
    }

    public static void setColorGradientDefaultSelection(ColorGradientModel colorGradientModel){
        colorGradientModel.setSelectedGradient(DEFAULT_COLOR_GRADIENT);
        colorGradientModel.setUseCustomGradient(false);
    }

    public static DoubleInt getApproxValueRange(ScalableRasterDataModel rasterDataModel) {
        // Defaults to the band from the 55th to the 99th percentile of the sampled byte values.
        return getApproxValueRange(rasterDataModel, 0.55, 0.99);
    }

    public static DoubleInt getApproxValueRange(ScalableRasterDataModel rasterDataModel,
                                                double percentileLow, double percentileHigh) {
        int w = rasterDataModel.getWidth();
        int h = rasterDataModel.getHeight();
        // Caps the sample at 1000 columns and about one million cells. A 5000 x 3000 model is read
        // as 1000 x 1000 over its full extent.
        if (w > 1000) w = 1000;
        if (w*h > 1000000) h = 1000000 / w;
        byte[][] buffer = new byte[w][h];
        rasterDataModel.getValues(buffer, w, h, 0, w, 0, h);
        int sum = 0;
        int[] histo = new int[256];
        for (int i = 0; i < buffer.length; i++) {
            for (int j = 0; j < buffer[i].length; j++) {
                // Shifts -128..127 to bins 0..255.
                histo[buffer[i][j]-(-128)]++;
                sum++;
            }
        }
        byte min = rasterDataModel.getMinValue();
        byte max = rasterDataModel.getMaxValue();
        int sm = 0;
        int low = -1;
        int high = -1;
        for(int i = 0; i< histo.length; i++){
            sm += histo[i];
            // Low is the bin just before the one where the running count first passes the low
            // fraction, kept at or above the model min. With 100 samples and 0.55, that is one bin
            // below where the 56th sample falls.
            if (low == -1 && sum*percentileLow < sm) {low = i-1-128; if (low < min) low = min;}
            // High is the first bin whose running count passes the high fraction, and the scan
            // stops there.
            if (sum*percentileHigh < sm) {high = i-128; break;}
        }
        // Without a crossing, the band falls back to the model's min or max.
        if (low == -1) low = min;
        if (high == -1) high = max;
        // A one-value band is widened by one step upward if there is room, otherwise downward, so
        // start and end differ.
        if (low == high){
            if (high < max) high++;
            else if (min < low) low--;
        }

        return new DoubleInt(low, high);
    }
}
