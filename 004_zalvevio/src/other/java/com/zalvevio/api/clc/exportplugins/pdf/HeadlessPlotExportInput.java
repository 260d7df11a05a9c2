/*
 * Bundles the application context and the object to export into one argument for
 * HeadlessPlotExportProvider.createGraphics. Both are stored as given and are not checked by the
 * constructor, so either may be null.
 */
package com.zalvevio.api.clc.exportplugins.pdf;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.ClcObject;

public class HeadlessPlotExportInput {
    private final ApplicationContext applicationContext;
    private final ClcObject object;

    public HeadlessPlotExportInput(ApplicationContext applicationContext, ClcObject object){
        this.applicationContext = applicationContext;
        this.object = object;
    }

    public ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    public ClcObject getObject() {
        return object;
    }
}
