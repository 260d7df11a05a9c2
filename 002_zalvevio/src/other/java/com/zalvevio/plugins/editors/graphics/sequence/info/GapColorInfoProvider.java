/*
 * Color-pick provider labelled "Color gaps" that applies only to FreeAlignmentEditor contexts. For
 * any other editor createClone returns null. Otherwise it makes a provider for the editor's
 * alphabet and copies the picked foreground and background colors into the inherited gap color
 * fields.
 */
package com.zalvevio.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractColorPickInfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProvider;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.plugins.editors.graphics.alignment.FreeAlignmentEditor;

public class GapColorInfoProvider extends AbstractColorPickInfoProvider {

    public GapColorInfoProvider(WorkbenchManager wbm) {
        super(wbm, "Color gaps");
    }

    public InfoProvider createClone(SequenceTypeEditor editor) {
        if (!(editor instanceof FreeAlignmentEditor)) {
            return null;
        }
        GapColorInfoProvider clone = new GapColorInfoProvider(getManager());
        clone.setAlphabet(editor.getAlphabet());
        // Called after setAlphabet, so the colors are read with the clone's alphabet in place.
        clone.setColors();
        return clone;
    }

    protected void setColors() {
        fgGapColor = getFgColor();
        bgGapColor = getBgColor();
    }

    public String getId() {
        return "GapColorInfoProvider";
    }
}
