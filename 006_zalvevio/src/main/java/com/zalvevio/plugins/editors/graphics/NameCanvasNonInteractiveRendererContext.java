/*
 * Name-canvas context for non-interactive rendering. It returns the text layout model of the
 * editor model held by the base class and offers no name listener, as getNameListener always
 * returns null.
 */
package com.zalvevio.plugins.editors.graphics;

import com.zalvevio.api.clc.editors.graphics.sequence.sidepanel.TextLayoutModel;
import com.zalvevio.api.clc.graphics.framework.AbstractNonInteractiveCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.EditorNameListener;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.NameCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.NameEditorModel;
import com.zalvevio.api.free.datatypes.ClcObject;

public abstract class NameCanvasNonInteractiveRendererContext<S extends NameEditorModel, U extends ClcObject> extends AbstractNonInteractiveCanvasRendererContext<S, U> implements NameCanvasRendererContext {

    @Override
    public TextLayoutModel getTextLayoutModel() {
        return editorModel.getTextLayoutModel();
    }
    @Override
    public EditorNameListener getNameListener() {
        return null;
    }
}
