package com.zalvevio.main.base.graph.export;

/**
 * Screen size of the exported heat map: the requested pixel size divided by the scale factor.
 */
class HeatMapScreenSize {

    private final double width;
    private final double height;

    public HeatMapScreenSize(final HeatMapGraphicsExportAlgoParameters params) {
        double widthInPixels = params.getWidthInPixels();
        double heightInPixels = params.getHeightInPixels();

        HeatMapGraphicsExportAlgoParameters.ScaleFactor scaleFactor = params.scaleFactor.get();

        // Both sides use the same factor; for example, 1200 by 900 pixels at factor 2.0 gives 600
        // by 450.
        width = widthInPixels / scaleFactor.getFactor();
        height = heightInPixels / scaleFactor.getFactor();
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }
}
