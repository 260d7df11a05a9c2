package com.zalvevio.api.clc.graphics.framework;

import com.zalvevio.api.clc.graphics.graph.AbstractPlotContentNode;
import com.zalvevio.api.clc.graphics.graph.EditableStringNode;
import com.zalvevio.api.clc.graphics.graph.EditableTextNode;
import com.zalvevio.api.clc.graphics.graph.PointNode;
import com.zalvevio.api.clc.graphics.graph.StringNode;
import com.zalvevio.api.clc.graphics.graph.TextNode;
import com.zalvevio.api.clc.graphics.graph.ToolTipCallback;

/**
 * Union of all sub-environments, to be used by the CanvasEnvironment.
 *
 */
public interface AllDrawingNodeEnvironments extends
        EditableStringNode.EditableStringNodeEnvironment,
        EditableTextNode.EditableTextNodeEnvironment,
        AbstractPlotContentNode.PlotContentNodeEnvironment,
        AbstractPlotFrameNode.PlotFrameNodeEnvironment,
        PointNode.PointNodeEnvironment,
        StringNode.StringNodeEnvironment,
        TextNode.TextNodeEnvironment,
        ToolTipCallback
{
    
}
