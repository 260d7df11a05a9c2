/*
 * Read-only fixed-field widget, keyed "gbdiv", that shows a sequence's GenBank division. It
 * extends the plain text widget and overrides no setter, so this widget displays the value without
 * offering a way to edit it.
 */
package com.zalvevio.plugins.editors.structural.sequence;

import com.zalvevio.api.clc.plugins.editors.structural.ClcObjectInfoEditorContributionInput;
import com.zalvevio.api.clc.plugins.editors.structural.ClcObjectInfoEditorWidgetGroup;
import com.zalvevio.api.clc.plugins.editors.structural.DefaultClcObjectInfoEditorWidgetGroup;
import com.zalvevio.api.clc.plugins.editors.structural.TextInfoEditorWidget;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

class GbDivisionWidget extends TextInfoEditorWidget<Sequence> {

    public GbDivisionWidget ( ClcObjectInfoEditorContributionInput input ) {
        super(input);
    }

    @Override
    public String getCaption() {
        return "Gb Division";
    }

    @Override
    public ClcObjectInfoEditorWidgetGroup getGroup() {
        return DefaultClcObjectInfoEditorWidgetGroup.FIXED_FIELDS;
    }

    @Override
    public String getKey() {
        return "gbdiv";
    }

    /**
     * The value is taken directly from the sequence, with no formatting.
     */
    @Override
    protected String getStringValueForDisplay ( Sequence sequence ) {
        return sequence.getGbDivision();
    }

}
