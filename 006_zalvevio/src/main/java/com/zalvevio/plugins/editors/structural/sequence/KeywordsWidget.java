/*
 * Editable fixed-field widget, keyed "keywords", that shows a sequence's keywords as a multi-line
 * string. The value is read from the sequence's Keywords object and written back as plain text
 * through SequenceEditingTools with the widget's manager.
 */
package com.zalvevio.plugins.editors.structural.sequence;

import com.zalvevio.api.clc.datatypes.bioinformatics.sequence.SequenceEditingTools;
import com.zalvevio.api.clc.plugins.editors.structural.ClcObjectInfoEditorContributionInput;
import com.zalvevio.api.clc.plugins.editors.structural.ClcObjectInfoEditorWidgetGroup;
import com.zalvevio.api.clc.plugins.editors.structural.DefaultClcObjectInfoEditorWidgetGroup;
import com.zalvevio.api.clc.plugins.editors.structural.EditableTextInfoEditorWidget;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Keywords;

class KeywordsWidget extends EditableTextInfoEditorWidget<Sequence> {

    public KeywordsWidget ( ClcObjectInfoEditorContributionInput input ) {
        super(input);
    }

    @Override
    public String getCaption() {
        return "Keywords";
    }

    @Override
    public ClcObjectInfoEditorWidgetGroup getGroup() {
        return DefaultClcObjectInfoEditorWidgetGroup.FIXED_FIELDS;
    }

    @Override
    public String getKey() {
        return "keywords";
    }

    @Override
    protected String getStringValueForDisplay ( Sequence sequence ) {
        // The sequence stores a Keywords object rather than a string, so a missing object must be
        // checked and shown as null before its keyword text is read.
        Keywords keywords = sequence.getKeywords();
        if( keywords != null ) {
            return keywords.getKeywords();
        } else {
            return null;
        }
    }

    /**
     * As with comments, returning true lets the keyword text span several lines.
     */
    @Override
    protected boolean isMultipleLinesSupported() {
        return true;
    }

    /**
     * SequenceEditingTools receives the raw string; this widget does not build a Keywords object
     * itself.
     */
    @Override
    protected void setValueByString ( Sequence sequence, String newStringValue ) {
        SequenceEditingTools.setKeywords(sequence, newStringValue, getManager());
    }

}
