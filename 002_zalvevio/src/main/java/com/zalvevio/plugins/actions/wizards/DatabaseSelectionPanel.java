/*
 * Builds a Swing panel of toggle buttons, one per database choice in the given DatabaseSelection
 * model, and copies the user's picks back into that model. The constructor stores the model and
 * builds the panel at once. When there are several choices, buildPanel uses radio buttons in one
 * ButtonGroup for the ONLY_ONE policy and independent check boxes otherwise; otherwise it shows
 * the single choice as a plain label. getSelectedIndices reads button states by position, commit
 * writes them into the model, and updateSelection pushes the model's indices back onto the
 * buttons. Button i stands for choice i of getChoices().
 */
package com.zalvevio.plugins.actions.wizards;

import com.zalvevio.api.clc.gui.framework.ParameterPanel;
import com.zalvevio.api.clc.search.DatabaseChoice;
import com.zalvevio.api.clc.search.DatabaseSelectionPolicy;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.gui.focus.ClcFocusLabel;
import com.zalvevio.api.free.gui.focus.ClcFocusPanel;
import com.zalvevio.api.free.util.bugsubmission.BugSubmission;
import com.zalvevio.search.DatabaseSelection;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JToggleButton;

public class DatabaseSelectionPanel
{

	/**
	 * One button per database choice, in the same order as the model's choices. With a single
	 * choice it holds a radio button that is never added to the panel, so the button selected by
	 * default keeps commit reporting index 0.
	 */
	private JToggleButton[] toggleButtons;

	/**
	 * Null until buildPanel runs; commit skips writing to the model while it is still null.
	 */
	private ClcFocusPanel panel = null;

	private DatabaseSelection searchModel;

	/**
	 * The model is stored before buildPanel runs, because buildPanel reads the choices and the
	 * selection policy from it.
	 */
	public DatabaseSelectionPanel(final DatabaseSelection searchModel)
	{
		try
		{
			this.searchModel = searchModel;
		} catch (Exception e)
		{
			ClcMessages
					.showError(panel, "Wrong argument",
							"Wrong usage of model", e, BugSubmission.CLC_URL);
		}

		buildPanel();
	}

	/**
	 * Clears every button first, so check boxes that the model no longer lists do not stay
	 * checked, then selects each model index. For example, model indices [0, 2] on three check
	 * boxes leave buttons 0 and 2 checked and button 1 cleared. An index outside the button array
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public void updateSelection()
	{
		for (int i = 0; i < toggleButtons.length; i++)
		{
			toggleButtons[i].setSelected(false);
		}

		for (int i : searchModel.getSelectedIndices())
		{
			toggleButtons[i].setSelected(true);
		}

	}

	public JComponent getPanel()
	{
		return panel;
	}

	private void buildPanel()
	{
		// The null check makes repeated calls build the panel only once.
		if (panel == null)
		{
			panel = new ParameterPanel();
			panel.setLayout(new GridBagLayout());

			DatabaseChoice[] modelChoices = searchModel.getChoices();
			// The label sits in column 0 and choice i goes to column i + 1, so all choices line up
			// in one row.
			if (modelChoices.length > 1)
			{
				panel.add(new ClcFocusLabel("Choose database:"),
						new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
								GridBagConstraints.LINE_START,
								GridBagConstraints.NONE,
								new Insets(15, 15, 15, 15), 0, 0));

				// The ButtonGroup lets only one radio button stay selected; choosing one deselects
				// the previous one.
				if (searchModel.getSelectionPolicy() == DatabaseSelectionPolicy.ONLY_ONE)
				{
					toggleButtons = new JRadioButton[modelChoices.length];
					ButtonGroup buttonGroup = new ButtonGroup();
					for (int i = 0; i < modelChoices.length; i++)
					{
						toggleButtons[i] = new JRadioButton(modelChoices[i]
								.getHumanReadableName());
						buttonGroup.add(toggleButtons[i]);

						panel.add(toggleButtons[i],
								new GridBagConstraints(i + 1, 0, 1, 1, 0.0,
										0.0, GridBagConstraints.LINE_START,
										GridBagConstraints.NONE, new Insets(15,
												15, 15, 0), 0, 0));

					}
				} else
				{
					toggleButtons = new JCheckBox[modelChoices.length];
					for (int i = 0; i < modelChoices.length; i++)
					{
						toggleButtons[i] = new JCheckBox(modelChoices[i]
								.getHumanReadableName());

						panel.add(toggleButtons[i],
								new GridBagConstraints(i + 1, 0, 1, 1, 0.0,
										0.0, GridBagConstraints.LINE_START,
										GridBagConstraints.NONE, new Insets(15,
												15, 15, 0), 0, 0));

					}
				}
			} else
			{
				panel.add(new ClcFocusLabel("Database:"),
						new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
								GridBagConstraints.LINE_START,
								GridBagConstraints.NONE,
								new Insets(15, 15, 15, 15), 0, 0));

				// The user sees only a JLabel here. The hidden radio button exists so that
				// getSelectedIndices and commit work the same way as in the multi-choice case.
				toggleButtons = new JRadioButton[1];
				String choice = modelChoices[0].getHumanReadableName();
				toggleButtons[0] = new JRadioButton(choice);

				panel.add(new JLabel(choice), new GridBagConstraints(1, 0, 1,
						1, 0.0, 0.0, GridBagConstraints.LINE_START,
						GridBagConstraints.NONE, new Insets(15, 15, 15, 0), 0,
						0));
			}

			// This empty label has weightx and weighty of 1.0, so its cell takes the panel's spare
			// space.
			panel.add(new ClcFocusLabel(), new GridBagConstraints(
					modelChoices.length, 0, 1, 1, 1.0, 1.0,
					GridBagConstraints.LINE_START, GridBagConstraints.NONE,
					new Insets(15, 15, 15, 15), 0, 0));

			/*
			 * Select the first database by default
			 */
			toggleButtons[0].setSelected(true);
		}
	}

	/**
	 * Writes the selected positions into the model only once the panel exists. It always returns
	 * true, so it never blocks the caller.
	 */
	public boolean commit()
	{
		if (panel != null)
		{
			List<Integer> selectedIndices = getSelectedIndices();
			searchModel.setSelectedIndices(selectedIndices);
		}
		return true;
	}

	/**
	 * Scans the buttons in order and returns the selected positions in ascending order. For
	 * example, if check boxes 1 and 3 of four are checked, the result is [1, 3]. With check boxes
	 * and nothing checked, the list is empty.
	 */
	public List<Integer> getSelectedIndices()
	{
		List<Integer> test = new ArrayList<Integer>();

		for (int i = 0; i < toggleButtons.length; i++)
		{
			if (toggleButtons[i].isSelected())
				test.add(i);
		}

		return test;
	}
}
