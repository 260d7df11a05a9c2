/*
 * Shows a custom attribute as a checkbox whose tick is derived from the stored string, and writes
 * the string form of the new state back when the user toggles it. A mute counter separates
 * programmatic changes during updateWidget from user clicks, so refreshing the widget does not
 * write to the object.
 */
package com.zalvevio.plugins.editors.structural.custattr;

import com.zalvevio.api.base.attribute_custom.CustomAttribute;
import com.zalvevio.api.clc.base.custattr.CustomAttributeEditingTools;
import com.zalvevio.api.clc.plugins.editors.structural.ClcObjectInfoEditorContributionInput;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;

public class CustomBooleanAttributeWidget extends CustomAttributeWidget<JCheckBox, CustomAttribute> {
    /**
     * Above zero while updateWidget changes the selection; the item listener ignores events during
     * that time.
     */
    private int muteCount = 0;

    public CustomBooleanAttributeWidget(ClcObjectInfoEditorContributionInput input, CustomAttribute customAttribute) {
        super(input, customAttribute);
    }

    @Override
    protected JCheckBox createAttributeComponent() {
        JCheckBox checkbox = new JCheckBox();
        checkbox.addItemListener(new CheckboxActionListener());
        return checkbox;
    }

    @Override
    protected void updateWidget(String newValue) {
        // Incremented before and decremented in finally, so the counter returns to its earlier
        // value even if setSelected throws.
        muteCount++;
        try {
            getAttributeComponent().setSelected(isTrue(newValue));
        } finally {
            muteCount--;
        }
    }

    @Override
    public boolean isFillHorizontal() {
        return false;
    }

    @Override
    protected boolean isShowAttributeComponentWhenNotSet() {
        // The checkbox stays visible when unset; the empty string goes through isTrue like any
        // other value.
        return true;
    }

    private static boolean isTrue(String stringValue) {
        return CustomAttributeEditingTools.getBooleanFromCustomAttributeValue(stringValue);
    }

    private class CheckboxActionListener implements ItemListener {
        @Override
        public void itemStateChanged(ItemEvent e) {
            // Only user-driven changes reach here; the new state is converted to the stored string
            // form before writing.
            if (muteCount == 0) {
                final boolean selected = getAttributeComponent().isSelected();
                setAttributeOnObject(CustomAttributeEditingTools.getCustomAttributeValueFromBoolean(selected));
            }
        }
    }

}
