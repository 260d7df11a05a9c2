/*
 * An action the gel editor runs on a clicked lane before showing its popup, and cleans up on
 * close.
 */
package com.zalvevio.plugins.editors.graphics.gel;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.clc.datatypes.bioinformatics.gel.GelLane;

public interface GelLaneAction extends Cleanupable {

    public void perform(GelEditor editor, GelLane lane);
}
