/*
 * Mouse events and cancelDrag all do nothing, so there is never a drag.
 */
package com.zalvevio.plugins.editors.graphics;

import com.zalvevio.plugins.editors.graphics.sequencecluster.SequenceTypeEndPointDragger;

import javax.swing.event.MouseInputAdapter;

public class NonInteractiveSequenceTypeEndPointDragger extends MouseInputAdapter implements SequenceTypeEndPointDragger {
    @Override
    public void cancelDrag() {

    }
}
