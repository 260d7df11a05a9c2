/*
 * Color-pick model that gives alignment gaps their own foreground and background colors and
 * applies only to alignment editors.
 */
package com.zalvevio.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.clc.plugins.editors.graphics.alignment.DefaultAlignmentEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractColorPickInfoProviderModel;

public class GapColorInfoProviderModel extends AbstractColorPickInfoProviderModel{
    
    public static final String ID = "GapColorInfoProvider";
    private static final String NAME = "Color gaps";

    public GapColorInfoProviderModel(){
        super(NAME);
    }

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public GapColorInfoProviderModel createClone(SequenceTypeEditorModel editorModel){
        // Cloning works only for DefaultAlignmentEditorModel; every other editor gets null.
        if (!(editorModel instanceof DefaultAlignmentEditorModel)){
            return null;
        }
        GapColorInfoProviderModel clone = new GapColorInfoProviderModel();
        // The clone takes the editor's alphabet before its gap colors are assigned.
        clone.setAlphabet(editorModel.getAlphabet());
        clone.setColors();
        return clone;
    }

    @Override
    protected void setColors(){
        // gaps use the currently chosen foreground and background colors
        fgGapColor = getFgColor();
        // The background gap color likewise follows the current background color.
        bgGapColor = getBgColor();
    }
}
