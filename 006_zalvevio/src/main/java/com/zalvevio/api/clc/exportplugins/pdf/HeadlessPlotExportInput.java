package com.zalvevio.api.clc.exportplugins.pdf;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.ClcObject;

/**
 * Wraps all the information required to export a plot from a view.
 */
public class HeadlessPlotExportInput
{
    /**
     * All three values are set once in the constructor and only handed back. Nothing is checked,
     * so null arguments are kept as given.
     */
    private final ApplicationContext applicationContext;
    private final ClcObject object;
    /**
     * Font sizes are multiplied by this on export. With 1.0 sizes stay the same; with 0.5 a size
     * of 12 becomes 6.
     */
    private final float fontAdjustmentRatio;
    
    /**
     * Constructor.
     * @param applicationContext The application context.
     * @param object The object to export.
     * @param fontAdjustmentRatio Ratio to multiply font size by.
     */
    public HeadlessPlotExportInput( final ApplicationContext applicationContext, final ClcObject object, final float fontAdjustmentRatio )
    {
        this.applicationContext = applicationContext;
        this.object = object;
        this.fontAdjustmentRatio = fontAdjustmentRatio;
    }
    
    /**
     * The application context.
     * @return An application context.
     */
    public ApplicationContext getApplicationContext()
    {
        return applicationContext;
    }
    
    /**
     * The object to export.
     * @return Returns the object to export.
     */
    public ClcObject getObject()
    {
        return object;
    }
    
    /**
     * Get the ratio to multiply font size by on export.
     * @return Returns the ratio to multiply font size by on export.
     */
    public float getFontAdjustmentRatio()
    {
        return fontAdjustmentRatio;
    }
}
