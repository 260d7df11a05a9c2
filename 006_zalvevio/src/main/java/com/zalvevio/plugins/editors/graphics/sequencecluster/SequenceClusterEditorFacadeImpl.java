/*
 * Supplies the assembly editor with its root drawing node and its GUI provider.
 */
package com.zalvevio.plugins.editors.graphics.sequencecluster;

import com.zalvevio.api.clc.plugins.editors.graphics.alignment.drawing.AbstractSequentialEditorRootNode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AbstractEditorGuiProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.AssemblyEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.SequenceClusterCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.SequenceClusterEditorFacade;
import com.zalvevio.plugins.editors.graphics.newsequence.FreeBasicEditorGuiProvider;
import com.zalvevio.plugins.editors.graphics.sequencecluster.drawing.SequenceClusterRootNode;

public class SequenceClusterEditorFacadeImpl implements SequenceClusterEditorFacade {

    @Override
    public AbstractSequentialEditorRootNode createRootDrawingNode(SequenceClusterCanvasRendererContext canvasRendererContext) {
        // The root node always receives the interactive factory, whatever the context. Any handler
        // the node asks that factory for therefore needs a context that is a SequenceTypeEditor,
        // or the factory throws IllegalStateException.
        return new SequenceClusterRootNode(canvasRendererContext,
                new SequenceClusterInteractiveCanvasRendererFactory());
    }

    @Override
    public AbstractEditorGuiProvider createEditorGuiProvider(AssemblyEditor editor) {
        // The basic GUI provider built for this editor is wrapped by the assembly-specific
        // provider.
        return new FreeAssemblyEditorGuiProvider(new FreeBasicEditorGuiProvider(editor));
    }
}
