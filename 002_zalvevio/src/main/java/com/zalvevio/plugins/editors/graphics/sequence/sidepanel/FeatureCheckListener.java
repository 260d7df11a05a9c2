/*
 * Keeps one feature type's visibility in step with its checkbox. On any item event it reads the
 * box's current state, not the event, and passes it to setShouldShow for the stored type.
 * Programmatic setSelected calls, such as those from updateUI, trigger it too.
 */
package com.zalvevio.plugins.editors.graphics.sequence.sidepanel;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureShowModel;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;

// Helper class used as listener for a checkbox associated with a feature type
class FeatureCheckListener implements ItemListener {
    final String type;
    final JCheckBox box;
    final FeatureShowView owner;

    FeatureCheckListener(FeatureShowView owner, String type, JCheckBox box)
    {
        this.owner = owner;
        this.type = type;
        this.box = box;
    }

    @Override
    public void itemStateChanged(ItemEvent ie)
    {
        boolean on = box.isSelected();
        FeatureShowModel model = (FeatureShowModel)owner.getModel();
        model.setShouldShow(type, on);
    }

}
