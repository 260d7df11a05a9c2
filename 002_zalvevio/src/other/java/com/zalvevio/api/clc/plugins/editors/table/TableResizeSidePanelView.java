/*
 * Shows one combo box listing every TableResizeMode and keeps it in step with the
 * TableResizeSidePanelModel that getModel() returns. User selections go into the model. updateUI
 * copies the model's mode into the box while suppressEvents is raised, so the listener does not
 * write it back.
 */
package com.zalvevio.api.clc.plugins.editors.table;

import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelView;
import com.zalvevio.api.free.gui.StandardLayout;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;
import javax.swing.JComponent;

/**
 * This view is used to display the TableResizeSidePanelModel.
 *
 */
public class TableResizeSidePanelView extends SidePanelView {

	private static final long serialVersionUID = -5819237636123943863L;

	private final StandardLayout panel;
	private final JComboBox<TableResizeMode> resizeModeComboBox;
	/**
	 * Set only while updateUI changes the selection, so the listener can tell model-driven changes
	 * from user choices.
	 */
	private boolean suppressEvents = false;

	/**
	 * Creates a TableResizeSidePanelView to visualize the model.
	 * @param model the model to visualize
	 */
	public TableResizeSidePanelView(SidePanelModel model) {
		super(model);

		panel = new StandardLayout();

		TableResizeMode[] modes = TableResizeMode.VALUES.toArray(new TableResizeMode[TableResizeMode.VALUES.size()]);
		resizeModeComboBox = new JComboBox<>(modes);
		resizeModeComboBox.setSelectedItem(((TableResizeSidePanelModel) getModel()).getResizeMode());
		resizeModeComboBox.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				// A selection change also fires DESELECTED for the old item; only SELECTED carries
				// the new mode.
				if (!suppressEvents && e.getStateChange() == ItemEvent.SELECTED) {
					((TableResizeSidePanelModel) getModel()).setResizeMode((TableResizeMode) e.getItem());
				}
			}
		});
		panel.addComp(resizeModeComboBox);
	}

	@Override
	public JComponent getComponent() {
		return panel;
	}

	public void updateUI(SidePanelModel model) {
		suppressEvents = true;
		resizeModeComboBox.setSelectedItem(((TableResizeSidePanelModel) getModel()).getResizeMode());
		suppressEvents = false;
	}

}
