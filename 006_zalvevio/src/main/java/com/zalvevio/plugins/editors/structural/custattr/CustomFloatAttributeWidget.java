/*
 * Edits decimal custom attributes with the inherited text widget, asserting through the editing
 * tools before each update that decimals are stored as strings, so the stored text can be shown
 * unchanged.
 */
package com.zalvevio.plugins.editors.structural.custattr;

import com.zalvevio.api.base.attribute_custom.CustomNumberAttribute;
import com.zalvevio.api.clc.base.custattr.CustomAttributeEditingTools;
import com.zalvevio.api.clc.plugins.editors.structural.ClcObjectInfoEditorContributionInput;

public class CustomFloatAttributeWidget extends CustomTextAttributeWidget {

    public CustomFloatAttributeWidget(ClcObjectInfoEditorContributionInput input, CustomNumberAttribute customAttribute) {
        super(input, customAttribute);
    }

    @Override
    protected void updateWidget(String newValue) {
        CustomAttributeEditingTools.assertCustomAttributeDecimalsStoredAsString();
        super.updateWidget(newValue);
    }

}
