/*
 * Presents an enumerated custom attribute as a combo box of its valid values and writes the chosen
 * value back as a string. When the box is first built, a stored value is preselected if it matches
 * a valid value. Otherwise the value is removed from the object outside the undo history. Later
 * updates select the stored string directly.
 */
package com.zalvevio.plugins.editors.structural.custattr;

import com.zalvevio.api.base.attribute_custom.CustomEnumAttribute;
import com.zalvevio.api.clc.plugins.editors.structural.ClcObjectInfoEditorContributionInput;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.Serializable;
import java.util.Objects;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

public class CustomEnumAttributeWidget extends CustomAttributeWidget<JComboBox<Serializable>, CustomEnumAttribute> {

    public CustomEnumAttributeWidget(ClcObjectInfoEditorContributionInput input, CustomEnumAttribute customAttribute) {
        super(input, customAttribute);
    }

    @Override
    protected JComboBox<Serializable> createAttributeComponent() {
        Serializable[] validValues = customAttribute.getValidValues();
        DefaultComboBoxModel<Serializable> model = new DefaultComboBoxModel<Serializable>(validValues);
        JComboBox<Serializable> valBox = new JComboBox<Serializable>(model);
        String val = getValueString();
        // getIndexOf compares with equals, so the stored string matches only a valid value equal
        // to it; a value without a match is removed below.
        if (model.getIndexOf(val) < 0) {
            ClcObject object = getObject();
            object.startNoUndoBlock();
            // Runs inside a no-undo block and passes false, whereas the Clear action passes true
            // inside an undo block, so this removal is not an undoable step.
            object.removeAttributeInfo(customAttribute.getClassKey(), false);
            object.endNoUndoBlock();
        } else {
            valBox.setSelectedItem(val);
        }
        // Attached after the initial selection, so preselecting the stored value writes nothing
        // back.
        valBox.addItemListener(new ComboBoxListener());
        return valBox;
    }

    @Override
    protected void updateWidget(String newValue) {
        // Any selection change here fires ComboBoxListener, and setAttributeOnObject writes only
        // if the selected item's string differs from the stored value.
        getAttributeComponent().setSelectedItem(newValue);
    }

    @Override
    public boolean isFillHorizontal() {
        return false;
    }

    @Override
    protected boolean isShowAttributeComponentWhenNotSet() {
        return true;
    }

    private class ComboBoxListener implements ItemListener {
        @Override
        public void itemStateChanged(ItemEvent e) {
            // The listener fires for both the deselected and the selected item of one change, and
            // each call reads the current selection. After the first call stores the value, the
            // equality check keeps the second call from writing. A null selection becomes the
            // empty string.
            final String newValueString = Objects.toString(getAttributeComponent().getSelectedItem(), ""); //$NON-NLS-1$
            setAttributeOnObject(newValueString);
        }
    }
}
