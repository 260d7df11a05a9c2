/*
 * Builds a Swing panel with one checkbox per layout setting of a VennDiagramLayoutModel and keeps
 * the panel and model in step in both directions. Clicking a checkbox calls the matching model
 * setter. updateUI copies all three values back into the checkboxes and enables the
 * area-proportional box only when the model's callback says that layout is supported.
 */
package com.zalvevio.api.clc.editors.venndiagram;

import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelView;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

final class VennDiagramLayoutView extends SidePanelView {

   private static final long serialVersionUID = -8419592697225601714L;
   private final VennDiagramLayoutModel model;
   private JPanel panel;
   private JCheckBox showLabelsCheckbox;
   private JCheckBox showCountsCheckbox;
   private JCheckBox areaProportionalCheckbox;

   VennDiagramLayoutView(VennDiagramLayoutModel model) {
      super(model);
      this.model = model;
      createUI();
   }

   /**
    * Lays out three rows. Each row puts its checkbox in column 0 with weightx 0 and horizontal
    * glue in column 1 with weightx 1, so the glue takes all spare width and the checkboxes stay
    * left-aligned. Each row resets gridx to 0 and advances gridy.
    */
   private void createUI() {
      panel = new JPanel(new GridBagLayout());
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.insets = new Insets(0, 2, 0, 2);
      gbc.gridx = 0;
      gbc.gridy = 0;
      gbc.weightx = 0;
      showLabelsCheckbox = new JCheckBox("Label circles");
      showLabelsCheckbox.setSelected(model.showLabels());
      // Action listeners fire on user clicks, not on setSelected, so updateUI setting the box does
      // not call back into the model.
      showLabelsCheckbox.addActionListener(e -> model.setShowLabels(showLabelsCheckbox.isSelected()));
      panel.add(showLabelsCheckbox, gbc);
      gbc.gridx++;
      gbc.weightx = 1;
      panel.add(Box.createHorizontalGlue(), gbc);
      gbc.gridx = 0;
      gbc.gridy++;
      gbc.weightx = 0;
      showCountsCheckbox = new JCheckBox("Show counts");
      showCountsCheckbox.setSelected(model.showCounts());
      showCountsCheckbox.addActionListener(e -> model.setShowCounts(showCountsCheckbox.isSelected()));
      panel.add(showCountsCheckbox, gbc);
      gbc.gridx++;
      gbc.weightx = 1;
      panel.add(Box.createHorizontalGlue(), gbc);
      gbc.gridx = 0;
      gbc.gridy++;
      gbc.weightx = 0;
      areaProportionalCheckbox = new JCheckBox("Area-proportional Venn diagram");
      areaProportionalCheckbox.setSelected(model.useAreaProportionalLayout());
      areaProportionalCheckbox.addActionListener(e -> {
         model.setAreaProportionalLayout(areaProportionalCheckbox.isSelected());
      });
      panel.add(areaProportionalCheckbox, gbc);
      gbc.gridx++;
      gbc.weightx = 1;
      panel.add(Box.createHorizontalGlue(), gbc);
   }

   @Override
   public JComponent getComponent() {
      return panel;
   }

   @Override
   public void updateUI(SidePanelModel model) {
      // The cast requires the panel's model to be a VennDiagramLayoutModel; any other type throws
      // ClassCastException.
      VennDiagramLayoutModel layoutModel = (VennDiagramLayoutModel) model;
      showLabelsCheckbox.setSelected(layoutModel.showLabels());
      showCountsCheckbox.setSelected(layoutModel.showCounts());
      areaProportionalCheckbox.setSelected(layoutModel.useAreaProportionalLayout());
      // Only enabling depends on support; the box still shows the stored flag as selected or not
      // while it is disabled.
      areaProportionalCheckbox.setEnabled(layoutModel.canUseAreaProportionalLayout());
   }

}
