/*
 * Factory hook that decides how name nodes are built for a sequence row.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.alignment.drawing.factories;

import com.zalvevio.api.clc.plugins.editors.graphics.alignment.drawing.NameNode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.NameCanvasRendererContext;

public interface SequenceNodeChildFactory {

    public NameNode createNameNode(NameCanvasRendererContext canvasRendererContext,
            String name, Object namedObject, String toolTipText);
}
