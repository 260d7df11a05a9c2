/*
 * Editable fixed-field widget, keyed "taxonomy", for a sequence's taxonomy string: the display
 * reads it directly from the sequence, and each edit goes to SequenceEditingTools.setTaxonomy with
 * the widget's manager.
 */
package com.zalvevio.plugins.editors.structural.sequence;

import com.zalvevio.api.clc.datatypes.bioinformatics.sequence.SequenceEditingTools;
import com.zalvevio.api.clc.plugins.editors.structural.ClcObjectInfoEditorContributionInput;
import com.zalvevio.api.clc.plugins.editors.structural.ClcObjectInfoEditorWidgetGroup;
import com.zalvevio.api.clc.plugins.editors.structural.DefaultClcObjectInfoEditorWidgetGroup;
import com.zalvevio.api.clc.plugins.editors.structural.EditableTextInfoEditorWidget;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

class TaxonomyWidget extends EditableTextInfoEditorWidget<Sequence> {

    public TaxonomyWidget ( ClcObjectInfoEditorContributionInput input ) {
        super(input);
    }

    @Override
    public String getCaption() {
        return "Taxonomy";
    }

    @Override
    public ClcObjectInfoEditorWidgetGroup getGroup() {
        return DefaultClcObjectInfoEditorWidgetGroup.FIXED_FIELDS;
    }

    @Override
    public String getKey() {
        return "taxonomy";
    }

    @Override
    protected String getStringValueForDisplay ( Sequence sequence ) {
        return sequence.getTaxonomy();
    }

    /**
     * The edited text is passed on unchanged, with no parsing or validation in this widget;
     * getManager() comes from the base class.
     */
    @Override
    protected void setValueByString ( Sequence sequence, String newStringValue ) {
        SequenceEditingTools.setTaxonomy(sequence, newStringValue, getManager());
    }

}
