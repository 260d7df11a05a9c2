/*
 * Lays out toolbar items in one row using a GridBagLayout with a single shared constraints object,
 * whose gridx advances after each add, so items appear in call order. Icon actions, action-group
 * popups and dialog buttons each adjust the shared constraints only while adding their component.
 * A filler with horizontal weight takes the spare width, so any item added after it sits at the
 * right edge.
 */
package com.zalvevio.api.free.editors.framework.sidepanel;

import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.gui.focus.ClcFocusLabel;
import com.zalvevio.api.free.gui.icon.ClcIconSize;
import com.zalvevio.api.free.gui.icon.ClcIconType;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Instances of this panel is used to place tools in the tool panel region just above the
 * side panel view.
 *
 */
class SidePanelToolbar extends JPanel {

    private static final long serialVersionUID = -3486695219262841370L;

    private final GridBagConstraints constraints;
    private Dimension buttonSize = new Dimension(120, 20);

    /**
     * Creates a new panel for the tools belonging to the given group.
     *
     * @param group belonging to this tool panel.
     */
    public SidePanelToolbar (SidePanelGroup group) {
        super();
        setName("side.panel.toolbar");
        setLayout(new GridBagLayout());
        // Row 0, anchored west, no fill, with 1-pixel top, left and bottom insets used by every
        // item unless an add method temporarily changes them.
        constraints = new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(1, 1, 1, 0), 0, 0);
    }

    /**
     * Each action becomes a mini button named after the action's class key.
     */
    public JComponent addAction(ClcAction action) {
        JLabel lab = new MiniToolbarButton(action);
        lab.setName(action.getClassKey());
        add(lab, constraints);
        constraints.gridx++;
        return lab;
    }

    /**
     * The label shows the group's popup at the click point. Hovering swaps in the HOT icon
     * variant, and leaving or clicking restores the NORMAL one.
     */
    public void addActionGroup(final ActionGroup group) {
        final ClcFocusLabel lab = new ClcFocusLabel();
        lab.setName(group.getClassKey());
        lab.setToolTipText(group.getName());
        lab.setIcon(group.getIcon().deriveIconVariant(ClcIconSize.size16, ClcIconType.NORMAL));
        lab.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent ev) {
                group.getPopup().show(lab, ev.getX(), ev.getY());
                lab.setIcon(group.getIcon().deriveIconVariant(ClcIconSize.size16, ClcIconType.NORMAL));
            }

            @Override
            public void mouseEntered(MouseEvent e) {
                lab.setIcon(group.getIcon().deriveIconVariant(ClcIconSize.size16, ClcIconType.HOT));
            }

            @Override
            public void mouseExited(MouseEvent e) {
                lab.setIcon(group.getIcon().deriveIconVariant(ClcIconSize.size16, ClcIconType.NORMAL));
            }

        });
        add(lab, constraints);
        constraints.gridx++;
    }

    /**
     * Dialog buttons get a fixed 120x20 size, except on macOS, where the height comes from the
     * button's own preferred height. The insets of 5 pixels on each side are restored afterwards
     * so later items keep the default spacing.
     */
    public JButton addDialogButton(ClcAction action) {
        JButton lab = new JButton(action);
        Dimension buttonDim = buttonSize;
        if (Platform.isMacOSX()) {
            buttonDim.height = (int) lab.getPreferredSize().getHeight();
        }
        lab.setMinimumSize(buttonDim);
        lab.setPreferredSize(buttonDim);
        lab.setMargin(new Insets(0, 0, 0, 0));
        Insets oldInsets = constraints.insets;
        constraints.insets = new Insets(0, 5, 0, 5);
        add(lab, constraints);
        constraints.insets = oldInsets;
        constraints.gridx++;
        return lab;
    }

    /**
     * The weight of 1.0 and horizontal fill apply only to the filler and are reset afterwards, so
     * it is the only stretching item.
     */
    public void addFiller() {
        ClcFocusLabel lab = new ClcFocusLabel();
        constraints.weightx = 1.0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        add(lab, constraints);
        constraints.gridx++;
        constraints.weightx = 0.0;
        constraints.fill = GridBagConstraints.NONE;
    }

}
