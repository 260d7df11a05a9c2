/*
 * Read-only fixed-field widget, keyed "length" and captioned "Length", that shows the sequence
 * length as text.
 */
package com.zalvevio.plugins.editors.structural.sequence;

import com.zalvevio.api.clc.plugins.editors.structural.ClcObjectInfoEditorContributionInput;
import com.zalvevio.api.clc.plugins.editors.structural.ClcObjectInfoEditorWidgetGroup;
import com.zalvevio.api.clc.plugins.editors.structural.DefaultClcObjectInfoEditorWidgetGroup;
import com.zalvevio.api.clc.plugins.editors.structural.TextInfoEditorWidget;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

class LengthDivisionWidget extends TextInfoEditorWidget<Sequence> {

    public LengthDivisionWidget ( ClcObjectInfoEditorContributionInput input ) {
        super(input);
    }

    @Override
    public String getCaption() {
        return "Length";
    }

    @Override
    public ClcObjectInfoEditorWidgetGroup getGroup() {
        return DefaultClcObjectInfoEditorWidgetGroup.FIXED_FIELDS;
    }

    @Override
    public String getKey() {
        return "length";
    }

    /**
     * The length is an int, so the text is never null and always a decimal number; for example, a
     * sequence of length 1200 shows "1200".
     */
    @Override
    protected String getStringValueForDisplay ( Sequence sequence ) {
        return Integer.toString(sequence.getLength());
    }

}
