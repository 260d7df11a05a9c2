package com.zalvevio.plugins.editors.graphics.sequence.sidepanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JComboBox;

// Listener for when the user selects an annotation. We're using an actionlistener on a combo-box, to get easy access to a listened for when the user selects an other entry.
// When an entry is selected, we set the region to the  selected region
class AnnotationSelectListener implements ActionListener {
    final JComboBox regionBox;
    final List actionListeners;
    final AnnotationPopupListener popupListener;

    AnnotationSelectListener(AnnotationPopupListener popupListener, JComboBox regionBox, List actionListeners)
    {
        this.popupListener = popupListener;
        this.regionBox = regionBox;
        this.actionListeners = actionListeners;
    }

    @Override
    public void actionPerformed(ActionEvent eE)
    {
        // Skips the preselection that AnnotationPopupListener makes while updatingSelection is
        // set. Without this, the view would jump and the popup would close.
        if (popupListener.owner.updatingSelection) {
            return;
        }
        int index = regionBox.getSelectedIndex();
        // Notes added after the real entries have no action, so choosing one only records the
        // choice and closes the popup.
        if (index < actionListeners.size()) {
            ActionListener l = (ActionListener)actionListeners.get(index);
            l.actionPerformed(eE);
        }
        // Remembered so the next popup for this type opens with this entry selected.
        popupListener.selectedValue = regionBox.getSelectedItem();
        popupListener.owner.popup.hide();
    }
}
