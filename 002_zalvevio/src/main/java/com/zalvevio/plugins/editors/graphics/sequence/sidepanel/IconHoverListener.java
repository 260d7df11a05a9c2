/*
 * Gives the annotation-list icon a rollover effect. Entering the label swaps in the HOT size16
 * variant of the annotations_popup icon, and leaving it swaps in the NORMAL variant.
 */
package com.zalvevio.plugins.editors.graphics.sequence.sidepanel;

import com.zalvevio.api.free.gui.icon.ClcIconSize;
import com.zalvevio.api.free.gui.icon.ClcIconType;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;

// Small helper class for doing a roll over of the label.
class IconHoverListener extends MouseAdapter {
    final JLabel popupLabel;
    final FeatureShowView owner;

    IconHoverListener(FeatureShowView owner, JLabel popupLabel)
    {
        this.owner = owner;
        this.popupLabel = popupLabel;
    }

    @Override
    public void mouseEntered(MouseEvent e)
    {
        // The icon name must match the one FeatureShowView puts on the label, so the resting and
        // hover images stay the same icon.
        popupLabel.setIcon(new DefaultClcIcon("editors/annotations_popup").deriveIconVariant(ClcIconSize.size16, ClcIconType.HOT));

    }

    @Override
    public void mouseExited(MouseEvent e)
    {
        popupLabel.setIcon(new DefaultClcIcon("editors/annotations_popup").deriveIconVariant(ClcIconSize.size16, ClcIconType.NORMAL));

    }
}
