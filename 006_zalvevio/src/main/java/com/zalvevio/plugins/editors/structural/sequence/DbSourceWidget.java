/*
 * Read-only fixed-field widget, keyed "dbsource", that shows a sequence's database source. It
 * extends the plain text widget and overrides no setter, so this widget displays the value but
 * offers no way to change it.
 */
package com.zalvevio.plugins.editors.structural.sequence;

import com.zalvevio.api.clc.plugins.editors.structural.ClcObjectInfoEditorContributionInput;
import com.zalvevio.api.clc.plugins.editors.structural.ClcObjectInfoEditorWidgetGroup;
import com.zalvevio.api.clc.plugins.editors.structural.DefaultClcObjectInfoEditorWidgetGroup;
import com.zalvevio.api.clc.plugins.editors.structural.TextInfoEditorWidget;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

class DbSourceWidget extends TextInfoEditorWidget<Sequence> {

    public DbSourceWidget ( ClcObjectInfoEditorContributionInput input ) {
        super(input);
    }

    @Override
    public String getCaption() {
        return "Db Source";
    }

    @Override
    public ClcObjectInfoEditorWidgetGroup getGroup() {
        return DefaultClcObjectInfoEditorWidgetGroup.FIXED_FIELDS;
    }

    @Override
    public String getKey() {
        return "dbsource";
    }

    /**
     * Returns the sequence's value as is, with no formatting or escaping.
     */
    @Override
    protected String getStringValueForDisplay ( Sequence sequence ) {
        return sequence.getDbSource();
    }

}
