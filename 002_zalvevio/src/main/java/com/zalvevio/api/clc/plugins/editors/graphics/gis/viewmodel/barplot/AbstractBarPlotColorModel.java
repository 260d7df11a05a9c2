/*
 * Base for bar-plot color models whose final getId always returns BarPlotColorModel.ID, so
 * subclasses cannot change the identifier.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.barplot;

import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.AbstractTrackSessionViewModel;

public abstract class AbstractBarPlotColorModel extends AbstractTrackSessionViewModel implements BarPlotColorModel {
    public final String getId() {
        return ID;
    }
}
