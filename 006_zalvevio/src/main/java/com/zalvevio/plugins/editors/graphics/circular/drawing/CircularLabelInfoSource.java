/*
 * Callback contract for label providers in the circular view: submitLabelInfo hands each one a
 * CircularLabelLayouter, and the other four methods are called with the affected label and the
 * triggering mouse event.
 */
package com.zalvevio.plugins.editors.graphics.circular.drawing;

import com.zalvevio.plugins.editors.graphics.circular.layout.CircularLabelInfo;
import com.zalvevio.plugins.editors.graphics.circular.layout.CircularLabelLayouter;

import java.awt.event.MouseEvent;

public interface CircularLabelInfoSource {

    public void submitLabelInfo(final CircularLabelLayouter labelLayouter);

    public void mouseEnteredLabel(final CircularLabelInfo labelInfo, final MouseEvent event);
    
    public void mouseExitedLabel(final CircularLabelInfo labelInfo, final MouseEvent event);
    
    public void mouseClickedOnLabel(final CircularLabelInfo labelInfo, final MouseEvent event);
    
    public void popupInvokedOnLabel(final CircularLabelInfo labelInfo, final MouseEvent event);

}
