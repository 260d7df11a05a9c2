/*
 * Editable fixed-field widget that shows a sequence's comments under the key "comments" and writes
 * each edit back through SequenceEditingTools together with the widget's manager.
 */
package com.zalvevio.plugins.editors.structural.sequence;

import com.zalvevio.api.clc.datatypes.bioinformatics.sequence.SequenceEditingTools;
import com.zalvevio.api.clc.plugins.editors.structural.ClcObjectInfoEditorContributionInput;
import com.zalvevio.api.clc.plugins.editors.structural.ClcObjectInfoEditorWidgetGroup;
import com.zalvevio.api.clc.plugins.editors.structural.DefaultClcObjectInfoEditorWidgetGroup;
import com.zalvevio.api.clc.plugins.editors.structural.EditableTextInfoEditorWidget;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

class CommentsWidget extends EditableTextInfoEditorWidget<Sequence> {

    public CommentsWidget ( ClcObjectInfoEditorContributionInput input ) {
        super(input);
    }

    @Override
    public String getCaption() {
        return "Comments";
    }

    @Override
    public ClcObjectInfoEditorWidgetGroup getGroup() {
        return DefaultClcObjectInfoEditorWidgetGroup.FIXED_FIELDS;
    }

    @Override
    public String getKey() {
        return "comments";
    }

    @Override
    protected String getStringValueForDisplay ( Sequence sequence ) {
        return sequence.getComments();
    }

    /**
     * The new text is not validated here; SequenceEditingTools receives it unchanged along with
     * getManager(), which comes from the base widget.
     */
    @Override
    protected void setValueByString ( Sequence sequence, String newStringValue ) {
        SequenceEditingTools.setComments(sequence, newStringValue, getManager());
    }

    /**
     * CommentsWidget and KeywordsWidget are the only widgets in this package that return true
     * here, which lets the field accept text spanning several lines.
     */
    @Override
    protected boolean isMultipleLinesSupported() {
        return true;
    }

}
