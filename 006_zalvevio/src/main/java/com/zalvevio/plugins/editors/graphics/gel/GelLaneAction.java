package com.zalvevio.plugins.editors.graphics.gel;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.clc.datatypes.bioinformatics.gel.GelLane;

/**
 * Every action in the gel lane action group must implement this; the editor casts to it.
 */
public interface GelLaneAction extends Cleanupable {
    
    /**
     * Called from GelEditor when the lane is right-clicked upon.
     */
    public void setContext(GelEditor editor, GelLane lane);    

}
