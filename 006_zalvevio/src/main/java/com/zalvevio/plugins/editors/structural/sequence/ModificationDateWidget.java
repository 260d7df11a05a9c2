/*
 * Read-only fixed-field widget, keyed "moddate", that shows a sequence's modification date. No
 * setter is overridden, so this widget only displays the value.
 */
package com.zalvevio.plugins.editors.structural.sequence;

import com.zalvevio.api.clc.plugins.editors.structural.ClcObjectInfoEditorContributionInput;
import com.zalvevio.api.clc.plugins.editors.structural.ClcObjectInfoEditorWidgetGroup;
import com.zalvevio.api.clc.plugins.editors.structural.DefaultClcObjectInfoEditorWidgetGroup;
import com.zalvevio.api.clc.plugins.editors.structural.TextInfoEditorWidget;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

class ModificationDateWidget extends TextInfoEditorWidget<Sequence> {

    public ModificationDateWidget ( ClcObjectInfoEditorContributionInput input ) {
        super(input);
    }

    @Override
    public String getCaption() {
        return "Modification Date";
    }

    @Override
    public ClcObjectInfoEditorWidgetGroup getGroup() {
        return DefaultClcObjectInfoEditorWidgetGroup.FIXED_FIELDS;
    }

    @Override
    public String getKey() {
        return "moddate";
    }

    /**
     * The sequence already returns a String, which is displayed as is, with no date parsing or
     * formatting here.
     */
    @Override
    protected String getStringValueForDisplay ( Sequence sequence ) {
        return sequence.getModificationDate();
    }

}
