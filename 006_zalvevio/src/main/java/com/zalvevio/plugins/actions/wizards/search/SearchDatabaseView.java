/*
 * Builds a Swing panel where the user picks databases from the model's available choices, and
 * keeps that choice in step with the model by position index. The constructor calls initUI once.
 * It creates one toggle button per database in a single GridBag row: radio buttons in one
 * ButtonGroup when the policy is ONLY_ONE, check boxes otherwise. With a single database, a plain
 * label shows its name instead. updateUI pushes the model's selected indices onto the buttons, and
 * commit reads them back through getSelectedDbIndices. Both directions rely on button i matching
 * entry i of getAvailableDbs.
 */
package com.zalvevio.plugins.actions.wizards.search;

import com.zalvevio.api.clc.gui.framework.ParameterPanel;
import com.zalvevio.api.clc.search.DatabaseChoice;
import com.zalvevio.api.clc.search.DatabaseSelectionPolicy;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.gui.focus.ClcFocusLabel;
import com.zalvevio.api.free.gui.focus.ClcFocusPanel;
import com.zalvevio.api.free.util.bugsubmission.BugSubmission;
import com.zalvevio.search.swissprot.SearchDatabaseModel;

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

public class SearchDatabaseView {

	private SearchDatabaseModel model;
	/**
	 * Holds one button per available database, in getAvailableDbs order; the element type depends
	 * on the policy and the database count.
	 */
	private JToggleButton[] dbButtons;
	private ClcFocusPanel parameterPanel = null;

	public SearchDatabaseView(SearchDatabaseModel model) {
		try {
			this.model = model;
		}
		catch (Exception e) {
			ClcMessages.showError(parameterPanel, "Wrong argument", "Wrong usage of model", e, BugSubmission.CLC_URL);
		}
		initUI();
	}

	/**
	 * Clears every button, then selects those the model lists. An index outside 0..length-1 throws
	 * ArrayIndexOutOfBoundsException; in a radio group, only the last selected index stays
	 * selected.
	 */
	public void updateUI() {
		for (int i = 0; i < dbButtons.length; i++) {
			JToggleButton cBut = dbButtons[i];
			cBut.setSelected(false);
		}
		for (Integer integer : model.getSelectedDbs()) {
			int i = integer;
			dbButtons[i].setSelected(true);
		}
	}

	public JComponent getUI() {
		return parameterPanel;
	}


	private void initUI() {
		if (parameterPanel == null) {
			parameterPanel = new ParameterPanel();
			parameterPanel.setLayout(new GridBagLayout());
	
			// An empty array falls into the else branch and fails when it reads databases[0].
			DatabaseChoice[] databases = model.getAvailableDbs();
	
			if (databases.length > 1) {	
				parameterPanel.add(new ClcFocusLabel("Choose database:"), 
						new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(15, 15, 15, 15), 0, 0));
				
				if (model.getPolicy() == DatabaseSelectionPolicy.ONLY_ONE) {
					dbButtons = new JRadioButton[databases.length];
					ButtonGroup bg = new ButtonGroup();
					for (int i = 0; i < databases.length; i++) {
						dbButtons[i] = new JRadioButton(databases[i].getHumanReadableName());
						dbButtons[i].setToolTipText(databases[i].getToolTip());
						bg.add(dbButtons[i]);
						parameterPanel.add(dbButtons[i], 
								new GridBagConstraints(i+1, 0, 1, 1, 0, 0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(15, 15, 15, 0), 0, 0));
					}
				} else {
					dbButtons = new JCheckBox[databases.length];
					for (int i = 0; i < databases.length; i++) {
						dbButtons[i] = new JCheckBox(databases[i].getHumanReadableName());
						dbButtons[i].setToolTipText(databases[i].getToolTip());
						parameterPanel.add(dbButtons[i], 
								new GridBagConstraints(i+1, 0, 1, 1, 0, 0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(15, 15, 15, 0), 0, 0));
					}
				}
			} else {
				parameterPanel.add(new ClcFocusLabel("Database:"), 
						new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(15, 15, 15, 15), 0, 0));
				// This radio button is never added to the panel; it only lets dbButtons[0] be
				// selected, so getSelectedDbIndices yields [0].
				dbButtons = new JRadioButton[1];
				String humanReadableName = databases[0].getHumanReadableName();
				dbButtons[0] = new JRadioButton(humanReadableName);
				parameterPanel.add(new JLabel(humanReadableName), 
						new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(15, 15, 15, 0), 0, 0));				
			}
			// The trailing empty label has weight 1 in both directions, so it takes the spare
			// space and keeps the buttons packed at the start.
			parameterPanel.add(new ClcFocusLabel(), 
					new GridBagConstraints(databases.length, 0, 1, 1, 1, 1, GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(15, 15, 15, 15), 0, 0));				

			// The default is the first database; with check boxes, only the first starts checked.
			dbButtons[0].setSelected(true);
		}	
	}


	/**
	 * Writes to the model only once the panel exists, and the result is always true.
	 */
	public boolean commit() {
		boolean ret = true;
		if (parameterPanel != null) {
			List<Integer> tmp = getSelectedDbIndices();
			model.setSelectedDbs(tmp);
		}		
		return ret;
	}

	/**
	 * Returns the selected positions in ascending order, e.g. check boxes 0 and 2 checked gives
	 * [0, 2].
	 */
	public List<Integer> getSelectedDbIndices() {
		List<Integer> tmp = new ArrayList<Integer>();
		for (int i = 0; i < dbButtons.length; i++) {
			if (dbButtons[i].isSelected())
				tmp.add(i);
		}
		return tmp;
	}
}
