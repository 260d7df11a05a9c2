package com.zalvevio.api.free.datatypes.bioinformatics.dotplot;

import java.util.EventListener;

/**
 * Listens to changes of the names of a dot plot.
 */
public interface DotPlotListener extends EventListener {

    public void titleChanged(DotPlot plot);

    public void verticalNameChanged(DotPlot plot);

    public void horizontalNameChanged(DotPlot plot);
}
