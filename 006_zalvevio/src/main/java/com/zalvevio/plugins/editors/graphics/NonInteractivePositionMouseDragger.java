/*
 * Position dragger whose highlight callback does nothing; its mouse handling is
 * MouseInputAdapter's empty default, so drags never react.
 */
package com.zalvevio.plugins.editors.graphics;

import com.zalvevio.api.clc.graphics.framework.CanvasRendererContext;
import com.zalvevio.api.clc.graphics.util.PositionMouseDragger;

import javax.swing.event.MouseInputAdapter;

public class NonInteractivePositionMouseDragger extends MouseInputAdapter implements PositionMouseDragger {
    @Override
    public void objectHighLighted(CanvasRendererContext canvasRendererContext, Object source, Object highlightedObject) {

    }
}
