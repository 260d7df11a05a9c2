/*
 * Editable fixed-field widget, keyed "common", for a sequence's common name: it reads the name
 * directly from the sequence for display and sends each edit to SequenceEditingTools.setCommonName
 * with the widget's manager.
 */
package com.zalvevio.plugins.editors.structural.sequence;

import com.zalvevio.api.clc.datatypes.bioinformatics.sequence.SequenceEditingTools;
import com.zalvevio.api.clc.plugins.editors.structural.ClcObjectInfoEditorContributionInput;
import com.zalvevio.api.clc.plugins.editors.structural.ClcObjectInfoEditorWidgetGroup;
import com.zalvevio.api.clc.plugins.editors.structural.DefaultClcObjectInfoEditorWidgetGroup;
import com.zalvevio.api.clc.plugins.editors.structural.EditableTextInfoEditorWidget;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

class CommonNameWidget extends EditableTextInfoEditorWidget<Sequence> {

    public CommonNameWidget ( ClcObjectInfoEditorContributionInput input ) {
        super(input);
    }

    @Override
    public String getCaption() {
        return "Common name";
    }

    @Override
    public ClcObjectInfoEditorWidgetGroup getGroup() {
        return DefaultClcObjectInfoEditorWidgetGroup.FIXED_FIELDS;
    }

    @Override
    public String getKey() {
        return "common";
    }

    @Override
    protected String getStringValueForDisplay ( Sequence sequence ) {
        return sequence.getCommonName();
    }

    /**
     * No parsing or validation happens in this widget; the edited string goes unchanged to
     * SequenceEditingTools, together with getManager() from the base class.
     */
    @Override
    protected void setValueByString ( Sequence sequence, String newStringValue ) {
        SequenceEditingTools.setCommonName(sequence, newStringValue, getManager());
    }

}
