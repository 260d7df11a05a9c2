/*
 * Narrows the framework output-graphics interface so that implementers receive a WorkbenchManager.
 * The one-argument call fetches the shared manager and delegates to the two-argument form.
 */
package com.zalvevio.api.clc.editors.report;

import com.zalvevio.api.clc.graphics.framework.RootDrawingNode;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.workbench.WorkbenchManager;

public interface ClcOutputGraphicsIF extends com.zalvevio.api.clc.graphics.framework.ClcOutputGraphicsIF {

    @Override
    public default RootDrawingNode[] getInactiveGraphics(ClcObject[] models){
        WorkbenchManager manager = WorkbenchManager.getSharedInstance();
        return getInactiveGraphics(models, manager);
    }
    
    RootDrawingNode[] getInactiveGraphics(ClcObject[] models, WorkbenchManager manager);

}
