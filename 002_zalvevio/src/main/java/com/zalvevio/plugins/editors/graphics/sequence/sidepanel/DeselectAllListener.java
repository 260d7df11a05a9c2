/*
 * Deselect All button handler: each action casts the owner view's model to FeatureShowModel and
 * calls setShowNone; the event itself is ignored.
 */
package com.zalvevio.plugins.editors.graphics.sequence.sidepanel;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureShowModel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DeselectAllListener implements ActionListener {
    final FeatureShowView owner;

    DeselectAllListener(FeatureShowView owner)
    {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent ae)
    {
        FeatureShowModel model = (FeatureShowModel)owner.getModel();
        model.setShowNone();
    }

}
