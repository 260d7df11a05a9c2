/*
 * Default factory that builds a NameNode from the rendering context, passing on the name, named
 * object and tooltip.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.alignment.drawing.factories;

import com.zalvevio.api.clc.plugins.editors.graphics.alignment.drawing.NameNode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.NameCanvasRendererContext;

public class DefaultSequenceNodeChildFactory implements SequenceNodeChildFactory {

    @Override
    public NameNode createNameNode(
            NameCanvasRendererContext canvasRendererContext, String name,
            Object namedObject, String toolTipText) {
        // The name listener comes from the same context, so the node reports to that context's
        // listener.
        return new NameNode(
                canvasRendererContext,
                canvasRendererContext.getNameListener(),
                name,
                namedObject,
                toolTipText);
    }

}
