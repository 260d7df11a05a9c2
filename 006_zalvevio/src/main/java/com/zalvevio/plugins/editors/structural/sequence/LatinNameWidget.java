/*
 * Editable fixed-field widget, keyed "latin", for a sequence's Latin name: the display reads the
 * name directly from the sequence, and each edit goes to SequenceEditingTools.setLatinName with
 * the widget's manager.
 */
package com.zalvevio.plugins.editors.structural.sequence;

import com.zalvevio.api.clc.datatypes.bioinformatics.sequence.SequenceEditingTools;
import com.zalvevio.api.clc.plugins.editors.structural.ClcObjectInfoEditorContributionInput;
import com.zalvevio.api.clc.plugins.editors.structural.ClcObjectInfoEditorWidgetGroup;
import com.zalvevio.api.clc.plugins.editors.structural.DefaultClcObjectInfoEditorWidgetGroup;
import com.zalvevio.api.clc.plugins.editors.structural.EditableTextInfoEditorWidget;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

class LatinNameWidget extends EditableTextInfoEditorWidget<Sequence> {

    public LatinNameWidget ( ClcObjectInfoEditorContributionInput input ) {
        super(input);
    }

    @Override
    public String getCaption() {
        return "Latin name";
    }

    @Override
    public ClcObjectInfoEditorWidgetGroup getGroup() {
        return DefaultClcObjectInfoEditorWidgetGroup.FIXED_FIELDS;
    }

    @Override
    public String getKey() {
        return "latin";
    }

    /**
     * The edited string is passed on unchanged, with no validation in this widget; getManager()
     * comes from the base class.
     */
    @Override
    protected void setValueByString ( Sequence sequence, String newStringValue ) {
        SequenceEditingTools.setLatinName(sequence, newStringValue, getManager());
    }

    @Override
    protected String getStringValueForDisplay ( Sequence sequence ) {
        return sequence.getLatinName();
    }

}
