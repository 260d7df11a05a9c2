package com.zalvevio.api.clc.editors.sidepanel;

import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelView;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Methods for formatting, navigating and triggering resize events in side
 * panels. Includes recurrent generics such as indented {@link JComponent}s or
 * {@link GridBagConstraints} caught in an aesthetically pleasing panel.
 */
public class SidePanelTools {

    /*
     * All in pixels
     */
    // Padding
    private static final int TOP = 0;
    /**
     * Every inset built here keeps LEFT, BOTTOM and RIGHT. The indent and vertical-space variants
     * only grow the left or top side.
     */
    private static final int LEFT = 2;
    private static final int BOTTOM = 2;
    private static final int RIGHT = 5;

    /**
     * A generic {@link GridBagConstraints}
     *
     * @return Returns a {@link GridBagConstraints} with {gridx, gridy} = 0, {@link
     * #getDefaultInsets()} for {insets} , {fill} = {@link
     * GridBagConstraints#HORIZONTAL}
     */
    public static GridBagConstraints newGridBagConstraints() {
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.insets = getDefaultInsets();
        constraints.fill = GridBagConstraints.HORIZONTAL;
        return constraints;
    }

    /**
     * The default {@link Insets} on direct members of the side panel
     *
     * @return Returns {top, left, bottom, right} = {0, 2, 2, 5}
     */
    public static Insets getDefaultInsets() {
        return new Insets(TOP, LEFT, BOTTOM, RIGHT);
    }

    /**
     * Verticalspace {@link Insets}
     *
     * @return Returns { {@link #getVerticalspaceInsets(int)} (space = 1) }
     */
    public static Insets getVerticalspaceInsets() {
        return getVerticalspaceInsets(1);
    }

    /**
     * Verticalspace {@link Insets}
     *
     * @param space How much vertical space for the {@link Insets}
     * @return Returns {top, left, bottom, right} = {4 * space, 2, 2, 5}
     */
    public static Insets getVerticalspaceInsets(final int space) {
        // Each unit of space adds 4 pixels above. For example, space = 2 gives a top of 8, and
        // space = 0 gives the default insets.
        return new Insets(TOP + 4 * space, LEFT, BOTTOM, RIGHT);
    }

    /**
     * Indent {@link Insets}
     *
     * @return Returns { {@link #getIndentInsets(int) } (indent = 1) }
     */
    public static Insets getIndentInsets() {
        return getIndentInsets(1);
    }

    /**
     * Indent {@link Insets}
     *
     * @param indent How much indent the {@link Insets} provide
     * @return Returns {top, left, bottom, right} = {0, 2 + 8 * indent, 2, 5}
     */
    public static Insets getIndentInsets(final int indent) {
        // Each indent level adds 8 pixels on the left. For example, indent = 2 gives 2 + 16 = 18.
        return new Insets(TOP, LEFT + 8 * indent, BOTTOM, RIGHT);
    }

    /**
     * Trigger resize on a {@link SidePanelView}
     *
     * @param sidePanelView The {@link SidePanelView} to resize
     */
    public static void triggerResize(final SidePanelView sidePanelView) {
        triggerResize(sidePanelView.getModel());
    }

    /**
     * Trigger resize on a {@link SidePanelModel}
     *
     * @param model The {@link SidePanelModel} to resize
     */
    public static void triggerResize(final SidePanelModel model) {
        // Collapsing and re-expanding makes the panel lay itself out again. A collapsed panel is
        // left untouched, so a resize never opens it.
        if (model.getExpanded()) {
            model.setExpanded(false);
            model.setExpanded(true);
        }
    }

    /**
     * Render a horizontally aligned {@link JPanel} with several {@link JButton}
     * s
     *
     * @param jButtons Array of {@link JButton}s to place horizontally
     * @return Returns a {@link JPanel} of {@link FlowLayout} , {align} = {@link
     * FlowLayout#CENTER} providing a
     * {@link JPanel} of {@link GridBagLayout}, {gridx, gridy} = {0},
     * with the {@link JButton}s as components
     */
    public static JComponent createHorizontalButtonPanel(final JButton... jButtons) {
        // The outer FlowLayout keeps the inner grid at its preferred size and centres it instead
        // of stretching the buttons.
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        JPanel innerButtonPanel = new JPanel();
        GridBagConstraints constraints = SidePanelTools.newGridBagConstraints();
        innerButtonPanel.setLayout(new GridBagLayout());
        // One constraints object is reused and only gridx advances, so the buttons sit in one row
        // in the order given. GridBagLayout copies the constraints on add, so later increments do
        // not move earlier buttons.
        for (final JButton jButton : jButtons) {
            innerButtonPanel.add(jButton, constraints);
            constraints.gridx++;
        }
        buttonPanel.add(innerButtonPanel);
        return buttonPanel;
    }

    /**
     * Detect if a component needs to be not enabled, disabled and if so, set a
     * tooltip explaining why
     *
     * @param component The {@link JComponent} to enable/disable
     * @param disabledReason Justification of the disable request as a
     * {@link String}
     */
    public static void setDisabledIfReason(final JComponent component, final String disabledReason) {
        // A null reason enables the component and clears any earlier tooltip. Any non-null reason
        // disables it and shows the reason as the tooltip.
        if (disabledReason == null) {
            component.setEnabled(true);
            component.setToolTipText(null);
        } else {
            component.setEnabled(false);
            component.setToolTipText(disabledReason);
        }
    }
}
