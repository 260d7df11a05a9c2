/*
 * Routes font reads and font-name changes to one shared TextLayoutModel, replacing the base
 * class's fixed default font and ignored setter, so every text drawn through this environment
 * follows the same model.
 */
package com.zalvevio.api.clc.graphics.env;

import com.zalvevio.api.clc.editors.graphics.sequence.sidepanel.TextLayoutModel;
import com.zalvevio.api.clc.graphics.GraphicsEditor;

import java.awt.Font;

/**
 * Uses a separate text layout model for FONT values. Shares the FONT values between all texts.
 */
public class GraphicsEditorAndTextLayoutModelAsAllDrawingNodeEnvironments extends GraphicsEditorAsAllDrawingNodeEnvironments {

    private final TextLayoutModel model;

    public GraphicsEditorAndTextLayoutModelAsAllDrawingNodeEnvironments(GraphicsEditor editor, TextLayoutModel model) {
        super(editor);
        this.model = model;
    }

    /**
     * Leaves the editor unset, so editor-backed calls throw IllegalStateException until setEditor
     * is called.
     */
    public GraphicsEditorAndTextLayoutModelAsAllDrawingNodeEnvironments(TextLayoutModel model) {
        this.model = model;
    }

    public Font getFont() {
        return model.getFont();
    }

    public void setFontName(String fontName) {
        model.setFontName(fontName);
    }
}
