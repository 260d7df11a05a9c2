/*
 * Mouse listener for dragging alignment end points that can be told to cancel an ongoing drag.
 */
package com.zalvevio.plugins.editors.graphics.sequencecluster;

import javax.swing.event.MouseInputListener;

public interface SequenceTypeEndPointDragger extends MouseInputListener {

    public void cancelDrag();
}
