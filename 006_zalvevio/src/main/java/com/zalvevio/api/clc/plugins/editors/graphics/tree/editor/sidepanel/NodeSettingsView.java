/*
 * Builds the node settings side panel with five controls: leaf and internal node symbols, maximum
 * symbol size, overlap avoidance and node fill color. Each control is bound to a NodeSettingsModel
 * through a synchronizer whose modelChanged copies the model value into the widget and whose
 * componentChanged writes the widget value back. Each control sits inside a MetadataShadower,
 * which asks the editor's metadata layout model whether a metadata category already drives that
 * setting; if one does, it disables the control and shows a warning icon. updateUI replays
 * modelChanged on every registered synchronizer, in the order they were added, to refresh the
 * whole panel.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.sidepanel;

import com.zalvevio.api.clc.editors.sidepanel.SidePanelTools;
import com.zalvevio.api.clc.gui.framework.ParameterPair;
import com.zalvevio.api.clc.gui.framework.ParameterPanel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelView;
import com.zalvevio.api.free.gui.components.ColorPickerLabel;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ToolTipManager;

public class NodeSettingsView extends SidePanelView {

  private static final long serialVersionUID = -9024823610094084451L;

  private final NodeSettingsModel nodeSettingsModel;
  /**
   * This is fetched once from the editor at construction. The shadowers and the overlap checkbox
   * query it each time their modelChanged runs.
   */
  private final TreeMetadataLayoutModel metadataLayoutModel;

  /**
   * The list is filled by createUI in build order. Each control is added before its
   * MetadataShadower, so when updateUI runs them in order, the shadower's enabled state is applied
   * last.
   */
  private final List<SidePanelModelViewSynchronizer> modelSynchronizers = new ArrayList<>();

  /**
   * The panel stays null until createUI runs; getComponent returns it.
   */
  private ParameterPanel panel = null;

  public NodeSettingsView(NodeSettingsModel model) {
    super(model);
    nodeSettingsModel = model;
    // getEditor must return an editor here, because the metadata model is read before any control
    // exists.
    metadataLayoutModel = nodeSettingsModel.getEditor().getMetadataLayoutModel();
    // The UI is built only after both fields are assigned, because the anonymous synchronizers
    // created there read them.
    createUI();
  }

  @Override
  public JComponent getComponent() {
    return panel;
  }


  private void createUI() {
    // This guard keeps a second call from building the controls again and registering duplicate
    // synchronizers.
    if (panel != null) {
      return;
    }
    
    panel = new ParameterPanel();

    // Both symbol combo boxes are filled from this same list of names taken from the model.
    List<String> items = Arrays.asList(nodeSettingsModel.getSymbolNames());

    SidePanelModelViewSynchronizer.ComboBox leafNodeSymbol = new SidePanelModelViewSynchronizer.ComboBox(items.toArray()) {
      private static final long serialVersionUID = 1L;

      @Override
      public void modelChanged() {
        setSelectedItem(nodeSettingsModel.getSymbolMode());
      }

      @Override
      public void componentChanged() {
        nodeSettingsModel.setSymbolMode(getSelectedItem().toString());
      }
    };
    
    
    MetadataShadower leafNodeSymbolPanel = new MetadataShadower(new ParameterPair("Leaf node symbol ", leafNodeSymbol)) {
      private static final long serialVersionUID = 1L;
      @Override
      public boolean metadataIsShadowing() {
        // Node shape counts as metadata-driven whenever a shape category is set. Both symbol
        // choices share this test and are greyed out together.
        return metadataLayoutModel.getNodeShapeCategory() != null;
      }
    };
    modelSynchronizers.add(leafNodeSymbol);
    modelSynchronizers.add(leafNodeSymbolPanel);
    panel.addPair(leafNodeSymbolPanel);


    SidePanelModelViewSynchronizer.ComboBox internalNodeSymbol = new SidePanelModelViewSynchronizer.ComboBox(items.toArray()) {
      private static final long serialVersionUID = 1L;

      @Override
      public void modelChanged() {
        setSelectedItem(nodeSettingsModel.getInternalSymbol());
      }

      @Override
      public void componentChanged() {
        nodeSettingsModel.setInternalSymbol(getSelectedItem().toString());
      }
    };
    
    MetadataShadower internalNodeSymbolPanel = new MetadataShadower(new ParameterPair("Internal nodes symbol ", internalNodeSymbol)) {
      private static final long serialVersionUID = 1L;
      @Override
      public boolean metadataIsShadowing() {
        return metadataLayoutModel.getNodeShapeCategory() != null;
      }
    };
    modelSynchronizers.add(internalNodeSymbol);
    modelSynchronizers.add(internalNodeSymbolPanel);
    panel.addPair(internalNodeSymbolPanel);
    
    
    SidePanelModelViewSynchronizer.Slider nodeSymbolSize = new SidePanelModelViewSynchronizer.Slider(0, 500, 100) {
      private static final long serialVersionUID = 1L;

      @Override
      public void modelChanged() {
        // The slider holds the size times 100. The tiny offset keeps truncation from losing a
        // step: 0.29 * 100 is 28.999999999999996 in double arithmetic and would become 28, while
        // 0.290001 * 100 gives 29.0001 and becomes 29.
        setValue((int) ((nodeSettingsModel.getNodeSymbolSize()+0.000001) * 100.0));
      }

      @Override
      public void componentChanged() {
        // This is the inverse mapping, so a slider value of 125 stores a size of 1.25.
        nodeSettingsModel.setNodeSymbolSize(getValue() / 100.0);
      }
    };
    modelSynchronizers.add(nodeSymbolSize);
    
    ParameterPanel nodeSymbolSizePanel = new ParameterPanel();
    nodeSymbolSizePanel.addPair(new JLabel("Max. symbol size"));
    nodeSymbolSizePanel.addPair(nodeSymbolSize, 1);
    MetadataShadower nodeSymbolSizePanelPanel = new MetadataShadower(nodeSymbolSizePanel){
      private static final long serialVersionUID = 1L;

      @Override
      public boolean metadataIsShadowing() {
        // Symbol size counts as metadata-driven when a size category is set. The same test also
        // forces the overlap checkbox off below.
        return metadataLayoutModel.getNodeSymbolSizeCategory() != null;
      }};
    modelSynchronizers.add(nodeSymbolSizePanelPanel);
    panel.addPair(nodeSymbolSizePanelPanel);
    
    
    SidePanelModelViewSynchronizer.CheckBox avoidOverlappingSymbols = new SidePanelModelViewSynchronizer.CheckBox("Avoid overlapping symbols") {
      private static final long serialVersionUID = 1L;
      // This flag is set only while modelChanged forces the box off. Any componentChanged call
      // triggered by that setSelected is then ignored, instead of writing false into the model.
      private boolean suppressChanges = false;
      
      @Override
      public void modelChanged() {
        // While a size category is active, the box shows unchecked but the model keeps its stored
        // choice. That choice reappears once the category is removed.
        if (metadataLayoutModel.getNodeSymbolSizeCategory() != null) {
          suppressChanges = true;
          setSelected(false);
          suppressChanges = false;
        } else {        
          setSelected(nodeSettingsModel.getAvoidOverlappingSymbols());
        }
      }

      @Override
      public void componentChanged() {
        if (suppressChanges) {
          return;
        }       
        nodeSettingsModel.setAvoidOverlappingSymbols(isSelected());
      }
    };
    modelSynchronizers.add(avoidOverlappingSymbols);
    
    MetadataShadower avoidOverlappingSymbolsPanel = new MetadataShadower(avoidOverlappingSymbols){
      private static final long serialVersionUID = 1L;

      @Override
      public boolean metadataIsShadowing() {
        return metadataLayoutModel.getNodeSymbolSizeCategory() != null;
      }};
    modelSynchronizers.add(avoidOverlappingSymbolsPanel);
    panel.addPair(avoidOverlappingSymbolsPanel);

    // The normal node color.
    
    
    SidePanelModelViewSynchronizer.ColorPicker nodeColorFixedColor = new SidePanelModelViewSynchronizer.ColorPicker("Choose the node fill color") {
      private static final long serialVersionUID = 1L;
      @Override
      public void modelChanged() {
        setColor(nodeSettingsModel.getNodeColor());
        setEnabled(metadataLayoutModel.getNodeColorCategory() != null); 
      }

      @Override
      public void componentChanged() {
        nodeSettingsModel.setNodeColor(getColor());
      }
    };
    modelSynchronizers.add(nodeColorFixedColor);
    // createColorComponent reduces the picker to a small swatch placed left of the title.
    MetadataShadower nodeColorFixedColorPanel = new MetadataShadower(createColorComponent(nodeColorFixedColor, new JLabel("Node color"))){
      private static final long serialVersionUID = 1L;
      @Override
      public boolean metadataIsShadowing() {
        return metadataLayoutModel.getNodeColorCategory() != null;
      }};
    modelSynchronizers.add(nodeColorFixedColorPanel);
    panel.addPair(nodeColorFixedColorPanel);
  }

  public void updateUI(SidePanelModel model) {
    // Every synchronizer is run in insertion order; the model argument is not used.
    for (SidePanelModelViewSynchronizer modelSynchronizer : modelSynchronizers) {
      modelSynchronizer.modelChanged();
    }
  }

  public static JPanel createColorComponent(ColorPickerLabel colorLabel, JLabel title) {
    // Clearing the text leaves only the colored swatch, at 15 by 15 pixels.
    colorLabel.setText("");
    colorLabel.setPreferredSize(new Dimension(15, 15));
    GridBagConstraints constraints = SidePanelTools.newGridBagConstraints();
    JPanel panel = new JPanel(new GridBagLayout());
    panel.add(colorLabel, constraints);
    // GridBagLayout stores its own copy of the constraints on add, so the same object can be moved
    // to the next column and reused.
    constraints.gridx++;
    panel.add(Box.createHorizontalStrut(5), constraints);
    constraints.gridx++;
    // Only the title column takes extra width, which keeps the swatch and the 5-pixel gap at a
    // fixed size on the left.
    constraints.weightx = 1;
    panel.add(title, constraints);
    return panel;
  }

  public static JPanel createComponentAndLabel(JComponent comp, JLabel title) {
    JPanel p = new JPanel();
    // The constraints start with a 5-pixel right inset that separates the component from the
    // title.
    GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 5), 0, 0);
    p.setLayout(new GridBagLayout());
    gbc.gridx = 0;
    gbc.weightx = 0;
    gbc.fill = GridBagConstraints.NONE;
    p.add(comp, gbc);
    gbc.gridx = 1;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.weightx = 1;
    // Reusing gbc is possible because GridBagLayout copied it on the earlier add. The inset is
    // cleared for the title, which also takes all spare width.
    gbc.insets = new Insets(0, 0, 0, 0);
    p.add(title, gbc);
    return p;
  }

  /**
   * A utility panel that disables a component and shows a warning icon if a metadata category is shadowing the value.
   */
  static abstract class MetadataShadower extends SidePanelModelViewSynchronizer.Panel {

    private static final long serialVersionUID = 1L;

    private final JComponent component;
    private final boolean doDisableComponent;
    private final JLabel fromMetadataLabel;
    
    public MetadataShadower(JComponent component) {
      this(component, true, "<html>This setting is inactive as it is being defined from a metadata category."
          + "<br>Remove the corresponding settings from the metadata part of the side-panel to activate this settings.</html>");
    }

    public MetadataShadower(JComponent component, boolean doDisableComponent, String tooltip) {
      this.component = component;
      this.doDisableComponent = doDisableComponent;
      // The row holds the wrapped component, then glue that pushes the warning icon to the right
      // end, then the icon.
      setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
      add(component);
      add(Box.createHorizontalGlue());
      fromMetadataLabel = new JLabel(new DefaultClcIcon("messages/alert_or_warning_1_16_n_p.png"));
      fromMetadataLabel.setToolTipText(tooltip);
      fromMetadataLabel.addMouseListener(new MouseAdapter() {
        private Integer defaultInitialDelay = null;

        @Override
        public void mouseEntered(MouseEvent e) {
          // The ToolTipManager delay is shared by all tooltips. It is saved here and set to zero
          // only while the pointer is over the icon, so this tooltip appears at once; mouseExited
          // restores the saved value.
          defaultInitialDelay = ToolTipManager.sharedInstance().getInitialDelay();
          ToolTipManager.sharedInstance().setInitialDelay(0);
        }

        @Override
        public void mouseExited(MouseEvent e) {
          // The restore is skipped if the pointer leaves before any enter was recorded.
          if (defaultInitialDelay != null) {
            ToolTipManager.sharedInstance().setInitialDelay(defaultInitialDelay);
          }
        }
      });
      // This widens the icon label by 2 pixels beyond its preferred width.
      fromMetadataLabel.setPreferredSize(new Dimension(fromMetadataLabel.getPreferredSize().width + 2, fromMetadataLabel.getPreferredSize().height));
      add(fromMetadataLabel);
    }

    /**
     * Returns true when a metadata category drives this setting. Each subclass in createUI tests
     * one category getter of the metadata layout model.
     */
    public abstract boolean metadataIsShadowing();
    
    /**
     * The shadower has no input of its own, so there is nothing to write back.
     */
    @Override
    public void componentChanged() {
    }

    @Override
    public void modelChanged() {
      boolean metadataIsShadowing = metadataIsShadowing();
      if (doDisableComponent) {
        // This disables the component and its direct children only; deeper descendants are not
        // touched. With doDisableComponent false only the icon changes, but the constructor used
        // in createUI always passes true.
        component.setEnabled(!metadataIsShadowing);
        for (Component childComponent : component.getComponents()) {
          childComponent.setEnabled(!metadataIsShadowing);
        }
      }
      // The warning icon is visible exactly while the setting is shadowed by metadata.
      fromMetadataLabel.setVisible(metadataIsShadowing);
    }
  }
}
