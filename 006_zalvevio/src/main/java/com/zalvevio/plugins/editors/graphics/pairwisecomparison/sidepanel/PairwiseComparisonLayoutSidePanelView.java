/*
 * Shows the layout side panel as a "Lock headers" checkbox and a combo box for the sequence label
 * format. The combo box uses the model's formatter model directly, and the checkbox writes its
 * state through setLockHeaders. updateUI copies the model's lock flag back onto the checkbox.
 */
package com.zalvevio.plugins.editors.graphics.pairwisecomparison.sidepanel;

import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelView;
import com.zalvevio.api.free.gui.StandardLayout;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * View for {@link PairwiseComparisonLayoutSidePanelModel}.
 * 
 */
public final class PairwiseComparisonLayoutSidePanelView extends SidePanelView
{
	private static final long serialVersionUID = 1128741125730758765L;
	private final StandardLayout panel;
	private final JCheckBox lockHeaders;
	/**
	 * Set during updateUI so that the checkbox's own item event doesn't call setLockHeaders again.
	 */
	private boolean suppressEvents = false;

	public PairwiseComparisonLayoutSidePanelView(final PairwiseComparisonLayoutSidePanelModel model)
	{
		super(model);
		panel = new StandardLayout();
		lockHeaders = new JCheckBox("Lock headers");
		lockHeaders.addItemListener(new ItemListener()
		{
			@Override
			public void itemStateChanged(ItemEvent e)
			{
				if (!suppressEvents)
				{
					// Both SELECTED and DESELECTED events are handled here, as true and false
					// respectively.
					model.setLockHeaders(e.getStateChange() == ItemEvent.SELECTED);
				}
			}
		});
		panel.addComp(lockHeaders);
		panel.addComp(new JLabel("Sequence label"));
		panel.addComp(new JComboBox(model.getSequenceNameFormatterModel()), StandardLayout.FILL_ACROSS);
	}

	@Override
	public JComponent getComponent()
	{
		return panel;
	}

	public void updateUI(final SidePanelModel sidePanelModel)
	{
		final PairwiseComparisonLayoutSidePanelModel model = (PairwiseComparisonLayoutSidePanelModel) sidePanelModel;
		suppressEvents = true;
		// Only the checkbox needs syncing, because the combo box shares its model with the side
		// panel model.
		lockHeaders.setSelected(model.getLockHeaders());
		suppressEvents = false;
	}
}
