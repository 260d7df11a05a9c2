/*
 * A panel that stacks components in one GridBagLayout column, each wrapped in its own bordered
 * panel. Appended groups take rows counting up from 100, and groups added above take rows counting
 * down from 99, so each new above group lands on top of the ones added before it. The map from
 * each component to its wrapper lets setVisible show or hide the whole bordered group.
 */
package com.zalvevio.api.free.wizard.dynamic;

import com.zalvevio.api.free.actions.framework.ClcAction;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

public final class ClcWizardStepLayout
extends JPanel {
    private static final long serialVersionUID = 7121449842181095958L;
    /**
     * Both counters start at 100 so that rows above can be handed out with decreasing indices,
     * from 99 down to 0, while appended rows grow upward from 100.
     */
    int minGridy = 100;
    int gridy = 100;
    /**
     * Holds only the wrapped groups; components added through addSingleComponent are not stored
     * here.
     */
    private HashMap<JComponent, JPanel> map = new HashMap();

    public ClcWizardStepLayout() {
        this.setLayout(new GridBagLayout());
    }

    public void addComponentGroup(String title, JComponent component, int expands) {
        boolean bl = ClcWizardStepModel.a;
        // expands uses the GridBagConstraints fill values: 1 both, 2 horizontal, 3 vertical
        int expandsX = expands;
        if (!bl) {
            // Example: expands 2 gives expandsX 1 and expandsY 0, so weightX is 1.0 and weightY is
            // 0.0, and the group stretches only horizontally.
            expandsX = expands == 2 || expands == 1 ? 1 : 0;
        }
        int expandsY = expands;
        if (!bl) {
            expandsY = expands == 3 || expands == 1 ? 1 : 0;
        }
        double weightX = expandsX != 0 ? 1.0 : 0.0;
        double weightY = expandsY != 0 ? 1.0 : 0.0;
        JPanel wrapperPanel = new JPanel();
        wrapperPanel.setLayout(new GridBagLayout());
        // The component sits in row 0, anchored to the west (17), and uses expands directly as its
        // fill.
        wrapperPanel.add(component, new GridBagConstraints(0, 0, 1, 1, weightX, weightY, 17, expands, new Insets(1, 2, 0, 2), 0, 0));
        // An empty filler panel in row 1 fills horizontally (fill 2) and keeps the wrapper
        // stretched across its width.
        wrapperPanel.add(new JPanel(), new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, 17, 2, new Insets(2, 2, 0, 2), 0, 0));
        if (!bl) {
            if (title != null) {
                if (!title.equals("")) {
                    wrapperPanel.setBorder(BorderFactory.createTitledBorder(title));
                    // The outer fill is BOTH when the group expands vertically and HORIZONTAL
                    // otherwise, and titled groups get 5-pixel side insets.
                    this.add(wrapperPanel, new GridBagConstraints(0, this.gridy, 1, 1, 1.0, weightY, 17, expandsY != 0 ? 1 : 2, new Insets(2, 5, 0, 5), 0, 0));
                    if (!bl) {
                        this.map.put(component, wrapperPanel);
                        ++this.gridy;
                        return;
                    }
                    ClcAction.a = !ClcAction.a;
                }
            }
            // A null or empty title still gets a titled border, just with an empty title, and such
            // a group gets 7-pixel side insets.
            wrapperPanel.setBorder(BorderFactory.createTitledBorder(""));
        }
        this.add(wrapperPanel, new GridBagConstraints(0, this.gridy, 1, 1, 1.0, weightY, 17, expandsY != 0 ? 1 : 2, new Insets(2, 7, 0, 7), 0, 0));
        this.map.put(component, wrapperPanel);
        ++this.gridy;
    }

    public void addComponentGroup(String title, JComponent component) {
        this.addComponentGroup(title, component, 0);
    }

    public void addComponentGroupAbove(String title, JComponent component, int expands) {
        boolean bl = ClcWizardStepModel.a;
        // The row is taken before placement, so the first group added above gets row 99, the next
        // gets row 98 above it, and so on.
        --this.minGridy;
        JPanel wrapperPanel = new JPanel();
        wrapperPanel.setLayout(new GridBagLayout());
        // Unlike the appended groups, the component gets zero weight inside its wrapper, and the
        // outer constraints use zero vertical weight, so these groups never take extra height.
        wrapperPanel.add(component, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, 17, expands, new Insets(2, 2, 2, 2), 0, 0));
        wrapperPanel.add(new JPanel(), new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, 17, 2, new Insets(2, 2, 2, 2), 0, 0));
        placed: {
            if (!bl) {
                if (title != null) {
                    if (!title.equals("")) {
                        wrapperPanel.setBorder(BorderFactory.createTitledBorder(title));
                        this.add(wrapperPanel, new GridBagConstraints(0, this.minGridy, 1, 1, 1.0, 0.0, 17, 2, new Insets(5, 5, 0, 5), 0, 0));
                        if (!bl) break placed;
                    }
                }
                wrapperPanel.setBorder(BorderFactory.createTitledBorder(""));
            }
            this.add(wrapperPanel, new GridBagConstraints(0, this.minGridy, 1, 1, 1.0, 0.0, 17, 2, new Insets(5, 7, 5, 7), 0, 0));
        }
        this.map.put(component, wrapperPanel);
        if (!ClcAction.a) return;
        ClcWizardStepModel.a = !bl;
    }

    public void addComponentGroupAbove(String title, JComponent component) {
        this.addComponentGroupAbove(title, component, 0);
    }

    public void addSingleComponent(JComponent component) {
        // Takes the next row at gridy and then advances it, with no wrapper or border, so
        // setVisible cannot find this component.
        this.add(component, new GridBagConstraints(0, this.gridy++, 1, 1, 1.0, 0.0, 17, 2, new Insets(5, 8, 5, 8), 0, 0));
    }

    /**
     * Hides or shows the wrapper registered for the component, including its border; a component
     * that has no wrapper is ignored.
     */
    public void setVisible(JComponent component, boolean visible) {
        JPanel wrapperPanel = this.map.get(component);
        JPanel nullJudge = wrapperPanel;
        if (!ClcWizardStepModel.a) {
            if (wrapperPanel == null) {
                return;
            }
            nullJudge = wrapperPanel;
        }
        nullJudge.setVisible(visible);
    }
}
