/*
 * Shows a hyperlink custom attribute as a clickable browser link label whose target follows the
 * stored value on each update. Because the component is hidden when unset, the base shows only the
 * not-set label then. Editing happens in a dialog offered ahead of the inherited Clear action. A
 * blank stored value is replaced by a default preamble as the dialog's starting text.
 */
package com.zalvevio.plugins.editors.structural.custattr;

import com.zalvevio.api.base.attribute_custom.CustomAttribute;
import com.zalvevio.api.clc.base.custattr.CustomAttributeEditingTools;
import com.zalvevio.api.clc.plugins.editors.structural.ClcObjectInfoEditorContributionInput;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.gui.components.BrowserLinkLabel;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class CustomHyperlinkAttributeWidget extends CustomAttributeWidget<BrowserLinkLabel, CustomAttribute> {

    public CustomHyperlinkAttributeWidget(ClcObjectInfoEditorContributionInput input, CustomAttribute customAttribute) {
        super(input, customAttribute);
    }

    @Override
    protected BrowserLinkLabel createAttributeComponent() {
        // The first link target is the value stored when the component is built; each update sets
        // it again.
        return new BrowserLinkLabel(getValueString());
    }

    @Override
    protected void updateWidget(String newValue) {
        BrowserLinkLabel label = getAttributeComponent();
        label.setHref(newValue);
    }

    @Override
    protected boolean isShowAttributeComponentWhenNotSet() {
        // When unset, the base moves the not-set label into the center in place of the link.
        return false;
    }

    @Override
    public List<? extends ClcAction> getActions() {
        ArrayList<ClcAction> result = new ArrayList<ClcAction>();
        // The edit action comes first, followed by the base list holding Clear.
        result.add(new EditLinkAction());
        result.addAll(super.getActions());
        return result;
    }

    private class EditLinkAction extends EditAttributeAction {
        private static final long serialVersionUID = 1L;

        @Override
        protected String getValueToEdit() {
            String oldValue = CustomHyperlinkAttributeWidget.this.getValueString();
            // Blank covers null, empty and whitespace-only strings; only the dialog's starting
            // text changes, and the stored value stays as it is until a confirmed edit.
            if (StringUtils.isBlank(oldValue)) {
                return CustomAttributeEditingTools.getDefaultHyperlinkPreamble();
            } else {
                return oldValue;
            }
        }
    }

}
