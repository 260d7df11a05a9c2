/*
 * Builds the branch-layout side panel lazily, on the first getComponent or updateUI call. It holds
 * a font selector, a line-colour picker, a line-width combo box, curvature and minimum-length
 * sliders, and a show-branch-lengths checkbox. Each control is registered as a synchronizer:
 * updateUI copies BranchLayoutModel values into all of them, and their componentChanged callbacks
 * write edits back. A listener on the TreeLayoutModel calls updateUI on each tree-layout change,
 * so the sliders' enabled state follows the current layout strategy.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.sidepanel;

import com.zalvevio.api.clc.gui.framework.ParameterPair;
import com.zalvevio.api.clc.gui.framework.ParameterPanel;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.TreeEditorIF;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelListener;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelView;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelEvent;
import com.zalvevio.api.free.gui.components.ColorPickerLabel;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class BranchLayoutView extends SidePanelView {
	
    private static final long serialVersionUID = -6750202605020485341L;
	private final BranchLayoutModel branchLayoutModel;
	private final TreeLayoutModel treeModel;
	private final TreeEditorIF treeEditor;
	private final List<SidePanelModelViewSynchronizer> modelSynchronizers = new ArrayList<SidePanelModelViewSynchronizer>();
	private ParameterPanel panel = null;

	public BranchLayoutView(WorkbenchManager wbm, BranchLayoutModel model, TreeLayoutModel treeModel, TreeEditorIF editor) {
		super(model);
		this.branchLayoutModel = model;
		// Each tree-layout change re-runs updateUI, which re-checks the slider disablers against
		// the new layout strategy.
		treeModel.addSidePanelListener(new SidePanelListener() {
			@Override
			public void modelChanged(SidePanelModel model, SidePanelEvent event)
			{
				updateUI(treeModel);
			};
		}, true);
		this.treeModel = treeModel;
		this.treeEditor = editor;
	}
	@Override
	public JComponent getComponent() {
		// Builds the panel on the first call; later calls reuse it.
		createUI();
		return panel;
	}

	private void createUI()
	{
		if (panel == null) {
			panel = new ParameterPanel();
			SidePanelModelViewSynchronizer.FontSelector branchLengthFontView = new SidePanelModelViewSynchronizer.FontSelector(branchLayoutModel.getBranchLengthFontModel(), branchLayoutModel.getBranchLengthFontModel(), "Branch length font settings");
			modelSynchronizers.add(branchLengthFontView);
			panel.addPair(branchLengthFontView);
			// line color
			{
				SidePanelModelViewSynchronizer.ColorPicker lineColor = new SidePanelModelViewSynchronizer.ColorPicker("Choose the line color")
				{
					private static final long serialVersionUID = 1L;

					@Override
					public void modelChanged() {
						setColor(branchLayoutModel.getLineColor());
					}
					
					@Override
					public void componentChanged() {
						branchLayoutModel.setLineColor(getColor());
					}
				};
				modelSynchronizers.add(lineColor);
				// Wraps the colour row in a metadata shadower, which reports shadowing while the
				// metadata layout model has a branch colour category set.
				NodeSettingsView.MetadataShadower lineColorLabelPanel = new NodeSettingsView.MetadataShadower(createColorComponent(lineColor, "Line color")) {
					private static final long serialVersionUID = 1L;

					@Override
					public boolean metadataIsShadowing()
					{
						return treeEditor.getMetadataLayoutModel().getBranchColorCategory() != null;
					}
				};
				modelSynchronizers.add(lineColorLabelPanel);
				panel.addPair(lineColorLabelPanel);
			}
			//line width
			{
				// The selected index is passed straight through as the model's width index, so the
				// combo entries must stay in POSSIBLE_LINE_WIDTHS order.
				SidePanelModelViewSynchronizer.ComboBox lineWidth = new SidePanelModelViewSynchronizer.ComboBox(BranchLayoutModel.POSSIBLE_LINE_WIDTHS) {
					private static final long serialVersionUID = 1L;

					@Override
					public void modelChanged() {
						setSelectedIndex(branchLayoutModel.getLineWidthIndex());
					}
					
					@Override
					public void componentChanged() {
						branchLayoutModel.setLineWidthIndex(getSelectedIndex());
					}
				};
				modelSynchronizers.add(lineWidth);
				panel.addPair(getLabelled(lineWidth,new JLabel("Line width")));
			}
			// Curve radius
			{
				SidePanelModelViewSynchronizer.Slider curveRadius = new SidePanelModelViewSynchronizer.Slider(0, 100, 50) {
					private static final long serialVersionUID = 1L;

					@Override
					public void modelChanged() {
						// The model's curvature is written directly as the slider value, and the
						// slider's int value is written back unchanged.
						setValue(branchLayoutModel.getCurveRadius());
					}
					@Override
					public void componentChanged() {
						branchLayoutModel.setCurveRadius(getValue());
					}
				};
				modelSynchronizers.add(curveRadius);
				JComponent curveRadiusPanel = new ParameterPair("Curvature ", curveRadius);
				// Disabled while the current layout strategy does not use curvature. It is
				// re-checked on each tree-layout change through the constructor's listener.
				modelSynchronizers.add(new SidePanelModelViewSynchronizer.JComponentDisabler(curveRadiusPanel) {
					private static final long serialVersionUID = 1L;

					@Override
					public boolean shouldDisable() {
						return !treeModel.getLayoutStrategy().usesCurvature();
					}
				});
				curveRadius.setPreferredSize(new Dimension(150, 20));
				panel.addPair(curveRadiusPanel);
			}
			// Additional line length
			{
				SidePanelModelViewSynchronizer.Slider addLineLength = new SidePanelModelViewSynchronizer.Slider(0, 100, 50) {
					private static final long serialVersionUID = 1L;

					@Override
					public void modelChanged() {
						setValue(branchLayoutModel.getAddLineLength());
					}
					@Override
					public void componentChanged() {
						branchLayoutModel.setAddLineLength(getValue());
					}
				};
				modelSynchronizers.add(addLineLength);
				ParameterPair addLineLengthPanel = new ParameterPair("Min. length ", addLineLength);
				// Disabled while the current layout strategy cannot add line length.
				modelSynchronizers.add(new SidePanelModelViewSynchronizer.JComponentDisabler(addLineLengthPanel) {
					private static final long serialVersionUID = 1L;

					@Override
					public boolean shouldDisable() {
						return !treeModel.getLayoutStrategy().canAddLineLength();
					}
				});
				addLineLength.setPreferredSize(new Dimension(150, 20));
				panel.addPair(addLineLengthPanel);
			}
			//show branch lengths
			{	
				SidePanelModelViewSynchronizer.CheckBox showBranchLengths = new SidePanelModelViewSynchronizer.CheckBox("Show branch lengths") {
					private static final long serialVersionUID = 1L;

					@Override
					public void modelChanged() {
						setSelected(branchLayoutModel.showBranchLengths());
					}
					
					@Override
					public void componentChanged() {
						branchLayoutModel.setShowBranchLengths(isSelected());
					}
				};
				modelSynchronizers.add(showBranchLengths);
				panel.addPair(showBranchLengths);
			}
		}
	}

	
	/**
	 * Lays out a row with the colour swatch cleared of text at a fixed 25x15 size and a 5-pixel
	 * gap to its right. The title label follows and takes all extra width, because only it has
	 * weightx 1.
	 */
	private JPanel createColorComponent(ColorPickerLabel colorLabel, String title)
	{
		JPanel p = new JPanel();
		GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 5), 0, 0);
		colorLabel.setText("");
		colorLabel.setPreferredSize(new Dimension(25, 15));
		p.setLayout(new GridBagLayout());
		gbc.gridx = 0;
		gbc.weightx = 0;
		gbc.fill = GridBagConstraints.NONE;
		p.add(colorLabel, gbc);
		gbc.gridx = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1;
		gbc.insets = new Insets(0, 0, 0, 0);
		p.add(new JLabel(title), gbc);
		return p;
	}


	/**
	 * Puts the title and the component side by side, both sharing horizontal space. REMAINDER
	 * makes the component end the row.
	 */
	private JPanel getLabelled(JComponent cmp, JLabel title) {
		JPanel p = new JPanel();
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 1;
		p.setLayout(new GridBagLayout());
		p.add(title, gbc);
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		p.add(cmp, gbc);
		return p;
	}

	public void updateUI(SidePanelModel model) {
		// createUI runs first so the synchronizer list is filled even when the tree-layout
		// listener fires before getComponent has been called.
		createUI();
		for (SidePanelModelViewSynchronizer modelSynchronizer : modelSynchronizers)
			modelSynchronizer.modelChanged();
	}
	
	
}
