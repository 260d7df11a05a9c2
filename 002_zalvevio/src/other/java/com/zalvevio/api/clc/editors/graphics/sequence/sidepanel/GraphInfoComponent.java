/*
 * Shows one info provider of a SubSequenceInfoModel as a panel with an optional clickable title
 * and a checkbox for each role the provider supports: foreground, background, sequence color and
 * graph. Ticking a box makes this provider's id the main model's provider for that role, and
 * unticking clears it. A listener on the main model calls setUI on every color or graph change, so
 * the boxes follow the model even when another component changed it. update rebuilds the whole
 * GridBag layout from the box states and the expanded flag, showing each ticked role's settings
 * component under its box.
 */
package com.zalvevio.api.clc.editors.graphics.sequence.sidepanel;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.ColorInfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.GraphInfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.LineColorInfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SequenceInfoAdapter;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SequenceInfoModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SubSequenceInfoModel;
import com.zalvevio.api.free.gui.components.FlippingTitleComponent;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Each box field stays null when the provider lacks that role, and every later use checks for
 * null.
 */
public class GraphInfoComponent extends JPanel {

	private static final long serialVersionUID = -4041426987637582157L;
	private SubSequenceInfoModel model;
	private JCheckBox isFgBox = null;
	private JCheckBox isBgBox = null;
	private JCheckBox isLineBox = null;
	private JCheckBox isGraphBox = null;
	private String id;
	private boolean isSimple;

	/**
	 * @param isSimple
	 *            true if no expandable title should be shown
	 */
	public GraphInfoComponent(final SubSequenceInfoModel model, final String id, final boolean isSimple) {

		setFocusable(true);
		this.model = model;
		this.id = id;
		this.isSimple = isSimple;

		InfoProvider dp = model.getDataProvider(id);
		title = new JLabel(dp.getName());
		title.setToolTipText(dp.getToolTipText());
		// Clicking the title flips the expanded flag in the model and rebuilds. It calls
		// revalidate itself, because update returns early when the panel is collapsed.
		MouseAdapter ma = new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				model.setExpanded(id, !model.isExpanded(id));
				update();
				revalidate();
			}
		};
		title.addMouseListener(ma);

		// A ColorInfoProvider gets both a foreground and a background box, built in two separate
		// blocks.
		if (dp instanceof ColorInfoProvider) {
			isFgBox = new JCheckBox("Foreground color");
			isFgBox.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (isFgBox.isSelected())
						model.setFgColorProvider(id);
					else
						model.setFgColorProvider(null);
				}
			});
		}
		if (dp instanceof ColorInfoProvider) {
			isBgBox = new JCheckBox("Background color");
			isBgBox.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (isBgBox.isSelected())
						model.setBgColorProvider(id);
					else
						model.setBgColorProvider(null);
				}
			});
		}
		if (dp instanceof LineColorInfoProvider) {
			isLineBox = new JCheckBox("Sequence color");
			isLineBox.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (isLineBox.isSelected())
						model.setLineColorProvider(id);
					else
						model.setLineColorProvider(null);
				}
			});
		}
		// The graph box label comes from the provider, not a fixed string.
		if (dp instanceof GraphInfoProvider) {
			isGraphBox = new JCheckBox(((GraphInfoProvider) dp).getGraphLabel());
			isGraphBox.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					model.setShowGraph(id, isGraphBox.isSelected());
				}
			});
		}

		model.getMainModel().addListener(new SequenceInfoAdapter() {
			public void fgColorProviderChanged(int feature1, int feature2) {
				setUI();
			}

			public void bgColorProviderChanged(int feature1, int feature2) {
				setUI();
			}

			public void lineColorProviderChanged(int feature1, int feature2) {
				setUI();
			}

			public void showGraphChanged(int feature, boolean pos) {
				setUI();
			}
		});

		setLayout(new GridBagLayout());
		update();
	}

	/**
	 * Ticks the color boxes by identity (==) against the main model's current providers, so a box
	 * is ticked only when this very provider object holds the role. The graph box reads the flag
	 * stored for this id.
	 */
	public void setUI() {
		InfoProvider dp = model.getDataProvider(id);
		SequenceInfoModel mm = model.getMainModel();
		if (isFgBox != null)
			isFgBox.setSelected(mm.getFgColorProvider() == dp);
		if (isBgBox != null)
			isBgBox.setSelected(mm.getBgColorProvider() == dp);
		if (isLineBox != null)
			isLineBox.setSelected(mm.getLineColorProvider() == dp);
		if (isGraphBox != null)
			isGraphBox.setSelected(mm.showGraph(id));
		update();
	}

	private JLabel title;

	/**
	 * If focus is on one of this panel's children, the panel takes focus before removeAll so focus
	 * does not leave the window. It gives focus back to that child at the end if the child was
	 * added again.
	 */
	private void update() {
		KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		Component c = kfm.getFocusOwner();
		if (c != null && c.getParent() == this)
			requestFocusInWindow();
		else
			c = null;
		removeAll();
		// T2 indents the checkboxes by 9 pixels and T4 indents their settings components by 15.
		Insets T0 = new Insets(0, 0, 0, 2);
		Insets T2 = new Insets(0, 9, 0, 2);
		Insets T4 = new Insets(0, 15, 0, 2);
		// gridy starts at 0 and is raised before each add. Example: expanded, provider component
		// present, foreground ticked with a component: title 0, provider component 1, foreground
		// box 2, its component 3, background box 4.
		GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, T0, 0, 0);
		// In simple mode no title is added and the body always shows; otherwise a collapsed panel
		// shows only the title.
		if (!isSimple) {
			if (model.isExpanded(id))
				title.setIcon(FlippingTitleComponent.OPENED_ICON);
			else
				title.setIcon(FlippingTitleComponent.CLOSED_ICON);
			add(title, gbc);
			if (!model.isExpanded(id))
				return;
		}
		gbc.insets = T2;
		Component c2 = model.getDataProvider(id).getComponent();
		if (c2 != null) {
			gbc.insets = T4;
			gbc.gridy++;
			// The provider's own component is enabled only while at least one of its roles is
			// ticked.
			boolean isUsed = (isFgBox != null && isFgBox.isSelected()) || (isBgBox != null && isBgBox.isSelected()) || (isLineBox != null && isLineBox.isSelected()) || (isGraphBox != null && isGraphBox.isSelected());
			c2.setEnabled(isUsed);
			add(c2, gbc);
			gbc.insets = T2;
		}
		if (isFgBox != null) {
			gbc.gridy++;
			add(isFgBox, gbc);
			if (isFgBox.isSelected()) {
				Component c3 = ((ColorInfoProvider) model.getDataProvider(id)).getFgColorComponent();
				if (c3 != null) {
					gbc.insets = T4;
					gbc.gridy++;
					add(c3, gbc);
					gbc.insets = T2;
				}
			}
		}
		if (isBgBox != null) {
			gbc.gridy++;
			add(isBgBox, gbc);
			if (isBgBox.isSelected()) {
				Component comp = ((ColorInfoProvider) model.getDataProvider(id)).getBgColorComponent();
				if (comp != null) {
					gbc.insets = T4;
					gbc.gridy++;
					add(comp, gbc);
					gbc.insets = T2;
				}
			}
		}
		if (isLineBox != null) {
			gbc.gridy++;
			add(isLineBox, gbc);
			if (isLineBox.isSelected()) {
				Component comp = ((LineColorInfoProvider) model.getDataProvider(id)).getLineColorComponent();
				if (comp != null) {
					gbc.insets = T4;
					gbc.gridy++;
					add(comp, gbc);
					gbc.insets = T2;
				}
			}
		}
		if (isGraphBox != null) {
			gbc.gridy++;
			add(isGraphBox, gbc);
			if (isGraphBox.isSelected()) {
				GraphInfoProvider dp = (GraphInfoProvider) model.getDataProvider(id);
				Component comp = dp.getGraphComponent();
				if (comp != null) {
					gbc.insets = T4;
					gbc.gridy++;
					add(comp, gbc);
					gbc.insets = T2;
				}
			}
		}
		if (c != null && c.getParent() == this)
			c.requestFocusInWindow();
		revalidate();
	}

}
