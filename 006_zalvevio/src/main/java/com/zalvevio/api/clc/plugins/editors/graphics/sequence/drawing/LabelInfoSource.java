/*
 * Declares callbacks that notify an implementer when the mouse enters, leaves, clicks or requests
 * a popup on a label, passing its LabelInfo and the MouseEvent.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.drawing;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.layout.LabelInfo;

import java.awt.event.MouseEvent;

public interface LabelInfoSource {
    public void mouseEnteredLabel(LabelInfo li, MouseEvent event);
    public void mouseExitedLabel(LabelInfo li, MouseEvent event);
    public void mouseClickedOnLabel(LabelInfo li, MouseEvent event);
    public void popupInvokedOnLabel(LabelInfo li, MouseEvent event);
} // LabelInfoSource
