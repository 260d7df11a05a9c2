package com.zalvevio.api.free.gui.components;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.JToggleButton;

/**
 * A class for creating groups of toggle buttons where it can be limited how many
 * buttons can be pushed at the same time within the group.
 */
public final class ToggleButtonGroup {
    private final int minimumSelectedButtonCount;
    private final int maximumSelectedButtonCount;
    private List<JToggleButton> buttons;

    /**
     * Constructs a ToggleButtonGroup from a set of JToggleButtons and limits the
     * selection to the allowed number of selected buttons (the maximum can not exceed
     * the number of buttons in the group, and the minimum can not exceed the maximum)
     */
    public ToggleButtonGroup(Set<? extends JToggleButton> buttons, int minimumSelectedButtonCount, int maximumSelectedButtonCount) {
        // The bounds are enforced only when a button changes state. The selection present at
        // construction is not checked.
        if (minimumSelectedButtonCount < 0 || maximumSelectedButtonCount > buttons.size() || maximumSelectedButtonCount < minimumSelectedButtonCount) {
            throw new IllegalArgumentException("Minimum >= 0, Maximum <= buttons.size(), Minumum <= Maximum required!");
        }
        this.minimumSelectedButtonCount = minimumSelectedButtonCount;
        this.maximumSelectedButtonCount = maximumSelectedButtonCount;
        // List order decides which other button is picked when the selection is corrected.
        this.buttons = new ArrayList<JToggleButton>(buttons);

        ItemListener itemListener = new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                JToggleButton src = (JToggleButton) e.getSource();
                // This runs after the change, so the count already includes src's new state.
                int selectionCount = getSelectionCount();
                if (selectionCount < ToggleButtonGroup.this.minimumSelectedButtonCount) {
                    // One click moves the count by one, so changing one other button restores the
                    // bound. That change fires this listener again, and it then finds the count in
                    // range.
                    selectAnother(src);
                } else if (selectionCount > ToggleButtonGroup.this.maximumSelectedButtonCount) {
                    deselectAnother(src);
                }
            }

            // Takes the first other selected button in list order, so the button just clicked
            // keeps its new state.
            private void deselectAnother(JToggleButton src) {
                for (JToggleButton but : ToggleButtonGroup.this.buttons) {
                    if (but != src && but.isSelected()) {
                        but.setSelected(false);
                        break;
                    }
                }
            }

            // Selects the first other unselected button in list order, so the button just
            // deselected stays deselected.
            private void selectAnother(JToggleButton src) {
                for (JToggleButton but : ToggleButtonGroup.this.buttons) {
                    if (but != src && !but.isSelected()) {
                        but.setSelected(true);
                        break;
                    }
                }
            }
        };

        for (JToggleButton but : this.buttons) {
            but.addItemListener(itemListener);
        }
    }

    private int getSelectionCount() {
        int count = 0;
        for (JToggleButton but : buttons) {
            if (but.isSelected()) {
                count++;
            }
        }
        return count;
    }
}
