/*
 * Uses the base editor environment unchanged, only narrowing the constructor to accept a
 * ReportEditor.
 */
package com.zalvevio.api.clc.graphics.env;

import com.zalvevio.api.clc.editors.report.ReportEditor;

public class ReportEditorAsDrawingNodeEnvironments extends GraphicsEditorAsAllDrawingNodeEnvironments {

    public ReportEditorAsDrawingNodeEnvironments(ReportEditor editor) {
        super(editor);
    }
}
