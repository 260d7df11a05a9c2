/*
 * Builds a side panel with one check box per object name from a
 * MultipleValueSelectionSidePanelModel, followed by Select All and Deselect All buttons.
 * getComponent creates the panel on first call, and updateUI rebuilds it and then sets each box
 * from the model's isEnabled state. Ticking a box calls setEnabled for that one name. The two
 * buttons change only the model, and the boxes show that change once updateUI runs again.
 */
package com.zalvevio.api.clc.plugins.editors.table;

import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelView;
import com.zalvevio.api.free.gui.StandardLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;

public final class MultipleValueSelectionSidePanelView extends SidePanelView {

    /**
     * Stays null until getComponent first runs. repopulatePanel does nothing while it is null, so
     * an earlier updateUI leaves boxList empty.
     */
    private StandardLayout panel = null;

    /**
     * Holds the current check boxes in the model's name order so updateUI can sync them by label
     * text. It is cleared and refilled on each rebuild.
     */
    private List<JCheckBox> boxList = new ArrayList<JCheckBox>();

    private static final long serialVersionUID = 1L;


    public MultipleValueSelectionSidePanelView(MultipleValueSelectionSidePanelModel model) {

        super(model);

    }

    public JComponent getComponent() {

        if (panel == null) {

            panel = new StandardLayout();

            repopulatePanel();

        }

        return panel;

    }

    private MultipleValueSelectionSidePanelModel getSidePanelModel() {

        return (MultipleValueSelectionSidePanelModel) getModel();

    }

    /**
     * Drops every component and box, then recreates them from the current object names, so names
     * added to or removed from the model appear. New boxes start unselected until updateUI sets
     * them.
     */
    private void repopulatePanel() {

        if (panel != null) {

            panel.clear();

            boxList.clear();

            for (final String objectName : getSidePanelModel().getObjectNames()) {

                // Each listener captures its own objectName, so toggling a box updates only that
                // name in the model.
                ActionListener actionListener = new ActionListener() {

                    public void actionPerformed(ActionEvent event) {

                        JCheckBox box = (JCheckBox) event.getSource();

                        getSidePanelModel().setEnabled(objectName, box.isSelected());

                    }

                };

                JCheckBox checkBox = new JCheckBox(objectName);

                checkBox.addActionListener(actionListener);


                panel.addComp(checkBox);

                boxList.add(checkBox);

            }

            JButton noneBut = new JButton("Deselect All");

            noneBut.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    getSidePanelModel().setAllUsed(false);
                }

            });

            JButton allBut = new JButton("Select All");

            allBut.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    getSidePanelModel().setAllUsed(true);
                }
            });

            panel.addComp(allBut);
            panel.addComp(noneBut);

        }

    }

    /**
     * The model argument is not used; state is read through getSidePanelModel. The rebuild must
     * run first because it replaces the boxes that the loop then sets.
     */
    public void updateUI(SidePanelModel model) {

        repopulatePanel();

        for (JCheckBox box : boxList) {

            // A box is matched back to its name by its label, so duplicate names all take the
            // state of that name.
            box.setSelected(getSidePanelModel().isEnabled(box.getText()));

        }

    }

}
