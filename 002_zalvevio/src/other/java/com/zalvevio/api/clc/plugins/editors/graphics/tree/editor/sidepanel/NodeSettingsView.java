/*
 * Builds the node-settings side-panel section: leaf and internal symbol choice, a symbol-size
 * slider, an overlap checkbox and a node fill color, each bound to NodeSettingsModel by a
 * synchronizer whose modelChanged copies the model value into the control and whose
 * componentChanged writes user edits back. Each control is wrapped in a MetadataShadower that
 * disables it and shows a warning icon while the metadata layout model sets that option from a
 * metadata category. updateUI pushes model state into every registered synchronizer, and the
 * static helpers, shared with SettingsPanelColorPicker, place a color swatch beside its label.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.sidepanel;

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
	private final TreeMetadataLayoutModel metadataLayoutModel;
	/**
	 * Every control and shadower built in createUI, in creation order; updateUI walks this list,
	 * so a shadower added after its control runs after it.
	 */
	private final List<SidePanelModelViewSynchronizer> modelSynchronizers = new ArrayList<SidePanelModelViewSynchronizer>();
	private ParameterPanel panel = null;

	public NodeSettingsView(NodeSettingsModel nodeSettingsModel) {
		super(nodeSettingsModel);
		this.nodeSettingsModel = nodeSettingsModel;
		// Looked up once; the view keeps using this metadata model for all later shadowing checks.
		this.metadataLayoutModel = this.nodeSettingsModel.getEditor().getMetadataLayoutModel();
		createUI();
	}
	
	@Override
	public JComponent getComponent() {
		return panel;
	}
	
	private void createUI() {
		// Guards against building the controls twice, which would register duplicate
		// synchronizers.
		if(panel != null)
			return;
		
		panel = new ParameterPanel();
		List<String> symbols = Arrays.asList(nodeSettingsModel.getSymbolNames());
		{ // Leaf nodes symbol
			SidePanelModelViewSynchronizer.ComboBox combo = new SidePanelModelViewSynchronizer.ComboBox(symbols.toArray()) {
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
			final MetadataShadower shadower = new MetadataShadower(new ParameterPair("Leaf node symbol ", combo)) {
				private static final long serialVersionUID = 1L;
				@Override
				public boolean metadataIsShadowing() {
					// Leaf and internal symbols are both shadowed by the single node shape
					// category, so setting it disables both combos.
					return metadataLayoutModel.getNodeShapeCategory() != null;
				}
			};
			modelSynchronizers.add(combo);
			modelSynchronizers.add(shadower);
			panel.addPair(shadower);
		}
		{ // Internal nodes symbol
			SidePanelModelViewSynchronizer.ComboBox combo = new SidePanelModelViewSynchronizer.ComboBox(symbols.toArray()) {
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
			final MetadataShadower shadower = new MetadataShadower(new ParameterPair("Internal nodes symbol ", combo)) {
				private static final long serialVersionUID = 1L;
				@Override
				public boolean metadataIsShadowing() {
					return metadataLayoutModel.getNodeShapeCategory() != null;
				}
			};
			modelSynchronizers.add(combo);
			modelSynchronizers.add(shadower);
			panel.addPair(shadower);
		}
		{ // Node symbol size slider
			// Range 0 to 500 with start value 100 corresponds to symbol sizes 0.0 to 5.0, starting
			// at 1.0.
			SidePanelModelViewSynchronizer.Slider slider = new SidePanelModelViewSynchronizer.Slider(0, 500, 100) {
				private static final long serialVersionUID = 1L;
				@Override
				public void modelChanged() {
					// The small offset keeps truncation from losing a percent when the stored
					// double lies just below the intended value: 0.29 * 100 evaluates to
					// 28.999999999999996 and would truncate to 28, whereas (0.29 + 0.000001) * 100
					// gives 29.0001 and truncates to 29.
					setValue((int) ((nodeSettingsModel.getNodeSymbolSize() + 0.000001) * 100)); // slider value is the symbol size in percent
				}
				@Override
				public void componentChanged() {
					// Converts back to a size, for example 150 becomes 1.5; the double casts avoid
					// integer division, which would turn 150 into 1.
					nodeSettingsModel.setNodeSymbolSize((double)getValue()/(double)100);
				}
			};
			modelSynchronizers.add(slider);
			ParameterPanel sliderPanel = new ParameterPanel();
			sliderPanel.addPair(new JLabel("Max. symbol size"));
			sliderPanel.addPair(slider, 1);
			// The label and slider sit in their own sub-panel so this shadower disables both,
			// since MetadataShadower only disables the wrapped component and its direct children.
			final MetadataShadower metadataShadower = new MetadataShadower(sliderPanel) {
				private static final long serialVersionUID = 1L;
				@Override
				public boolean metadataIsShadowing() {
					return metadataLayoutModel.getNodeSymbolSizeCategory() != null;
				}
			};
			modelSynchronizers.add(metadataShadower);
			panel.addPair(metadataShadower);
		}
		{ // Checkbox for avoiding overlapping symbols
			final SidePanelModelViewSynchronizer.CheckBox checkBox = new SidePanelModelViewSynchronizer.CheckBox("Avoid overlapping symbols") {
				private static final long serialVersionUID = 1L;
				// Set only around the programmatic setSelected(false) below so that
				// componentChanged ignores any callback it causes; the model's stored preference
				// is kept and shown again once the size category is removed.
				private boolean suppressChanges = false;
				@Override
				public void modelChanged() {
					// While symbol size comes from metadata the box is shown unchecked, whatever
					// the model holds.
					if(metadataLayoutModel.getNodeSymbolSizeCategory() != null) {
						suppressChanges = true;
						setSelected(false);
						suppressChanges = false;
					} else {
						setSelected(nodeSettingsModel.getAvoidOverlappingSymbols());
					}
				}
				@Override
				public void componentChanged() {
					if(suppressChanges)
						return;
					nodeSettingsModel.setAvoidOverlappingSymbols(isSelected());
				}
			};
			modelSynchronizers.add(checkBox);
			final MetadataShadower metadataShadower = new MetadataShadower(checkBox) {
				private static final long serialVersionUID = 1L;
				@Override
				public boolean metadataIsShadowing() {
					return metadataLayoutModel.getNodeSymbolSizeCategory() != null;
				}
			};
			modelSynchronizers.add(metadataShadower);
			panel.addPair(metadataShadower);
		}
		{ // Set node color
			SidePanelModelViewSynchronizer.ColorPicker colorPicker = new SidePanelModelViewSynchronizer.ColorPicker("Choose the node fill color") {
				private static final long serialVersionUID = 1L;
				@Override
				public void modelChanged() {
					setColor(nodeSettingsModel.getNodeColor());
					// The shadower for this picker is registered after it, so in updateUI its
					// modelChanged runs later and sets the picker's enabled state last.
					setEnabled(metadataLayoutModel.getNodeColorCategory() != null);
				}
				@Override
				public void componentChanged() {
					nodeSettingsModel.setNodeColor(getColor());
				}
			};
			modelSynchronizers.add(colorPicker);
			final MetadataShadower metadataShadower = new MetadataShadower(createColorComponent(colorPicker, new JLabel("Node color"))) {
				private static final long serialVersionUID = 1L;
				@Override
				public boolean metadataIsShadowing() {
					return metadataLayoutModel.getNodeColorCategory() != null;
				}
			};
			modelSynchronizers.add(metadataShadower);
			panel.addPair(metadataShadower);
		}
	}
	
	public void updateUI(SidePanelModel model) {
		// Refreshes each control from the model, then its shadower, in registration order.
		for(SidePanelModelViewSynchronizer modelSync : modelSynchronizers)
			modelSync.modelChanged();
	}
	
	static JPanel createColorComponent(ColorPickerLabel component, JLabel label) {
		// Clearing the text and fixing the size at 25 by 15 pixels makes the picker show as a
		// small color swatch.
		component.setText("");
		component.setPreferredSize(new Dimension(25, 15));
		return createComponentAndLabel(component, label);
	}
	
	static JPanel createComponentAndLabel(JComponent component, JLabel label) {
		JPanel ret = new JPanel();
		GridBagConstraints gc = new GridBagConstraints(0,0,1,1,0.0,1,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL, new Insets(0,0,0,5),0,0);
		ret.setLayout(new GridBagLayout());
		gc.gridx=0;
		gc.weightx=0;
		gc.fill=GridBagConstraints.NONE;
		// The component keeps its preferred size, with 5 pixels of space to its right.
		ret.add(component,gc);
		gc.gridx=1;
		gc.fill=GridBagConstraints.HORIZONTAL;
		gc.weightx=1;
		gc.insets=new Insets(0,0,0,0);
		// The label takes all extra width, so the swatch stays at the left edge.
		ret.add(label,gc);
		return ret;
	}
	
	/**
	 * A synchronizer with no value of its own: it lays out one component, a horizontal glue and a
	 * warning icon, and modelChanged toggles them from metadataIsShadowing.
	 */
	static abstract class MetadataShadower extends SidePanelModelViewSynchronizer.Panel {
		private static final long serialVersionUID = 1L;
		private final JComponent component;
		private final boolean doDisableComponent;
		private final JLabel fromMetadataLabel;
		
		public MetadataShadower(final JComponent component) {
			this(component, true, "<html>This setting is inactive as it is being defined from a metadata category.<br>Remove the corresponding settings from the metadata part of the side-panel to activate this settings.</html>");
		}
		
		public MetadataShadower(final JComponent component, boolean doDisableComponent, final String toolTipFromMetadata) {
			this.component = component;
			this.doDisableComponent = doDisableComponent;
			setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
			add(component);
			add(Box.createHorizontalGlue());
			fromMetadataLabel = new JLabel(new DefaultClcIcon("messages/alert_or_warning_1_16_n_p.png"));
			fromMetadataLabel.setToolTipText(toolTipFromMetadata);
			fromMetadataLabel.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseEntered(MouseEvent e) {
					// Saves the global tooltip delay and sets it to zero so the explanation
					// appears at once over the icon; the delay applies to all tooltips until
					// mouseExited restores it.
					defaultInitialDelay = ToolTipManager.sharedInstance().getInitialDelay();
					ToolTipManager.sharedInstance().setInitialDelay(0);
				}
				private Integer defaultInitialDelay = null;
				@Override
				public void mouseExited(MouseEvent e) {
					// Skips the restore if no mouseEntered stored a delay first.
					if(defaultInitialDelay != null)
						ToolTipManager.sharedInstance().setInitialDelay(defaultInitialDelay);
				}
			});
			// Widens the icon label by 2 pixels beyond the icon's own preferred width.
			fromMetadataLabel.setPreferredSize(new Dimension(fromMetadataLabel.getPreferredSize().width + 2, fromMetadataLabel.getPreferredSize().height));
			add(fromMetadataLabel);
		}
		
		/**
		 * @return true if the setting is defined from a metadata category, in which case the component is disabled and the warning icon is shown.
		 */
		public abstract boolean metadataIsShadowing();
		
		@Override
		public void componentChanged() {
		}
		
		@Override
		public void modelChanged() {
			boolean metadataIsShadowing = metadataIsShadowing();
			if(doDisableComponent) {
				// Only the wrapped component and its direct children are toggled, deeper nested
				// components keep their state; with doDisableComponent false only the icon
				// changes.
				this.component.setEnabled(!metadataIsShadowing);
				Component[] subcomponents = this.component.getComponents();
				for(Component subcomponent : subcomponents)
					subcomponent.setEnabled(!metadataIsShadowing);
			}
			fromMetadataLabel.setVisible(metadataIsShadowing);
		}
	}
}
