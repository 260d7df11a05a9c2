/*
 * Provides the Swing view for the column picker. When the sorted input objects change, it shows a
 * loading label, disables the preset buttons and blocks commit. It then computes the column states
 * on a background thread and builds one checkbox per header on the event thread. The preset
 * buttons set every checkbox according to a ColumnChecker rule. On commit, the checked names are
 * copied into the model as the export selection.
 */
package com.zalvevio.plugins.actions.export;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepLayout;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepView;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

class ColumnSelectStepView extends ClcWizardStepView {
	private final ColumnSelectStepModel model;
	private final ClcWizardStepLayout layout = new ClcWizardStepLayout();
	private final JPanel checkBoxPanel = new JPanel(new GridBagLayout());
	private final JPanel buttonPanel = new JPanel(new GridBagLayout());
	/**
	 * Holds the last loaded input, kept sorted, so that updateUI skips reloading when the
	 * selection is unchanged.
	 */
	private ClcObject[] inputObjects;
	/**
	 * Points to the most recently started loader; results from older loaders are dropped when they
	 * arrive.
	 */
	private Thread latestLoadHeadersAndUpdateUI;
	
	public ColumnSelectStepView(ColumnSelectStepModel m) {
		super(m);
		this.model = m;
		inputObjects = null;
		JScrollPane scrollPane = new JScrollPane(checkBoxPanel);
		layout.addComponentGroup("Select columns: ", scrollPane, 1);
		layout.addComponentGroup("Predefined column sets: ", buttonPanel, 2);
		createButtonPanel();
	}

	@Override
	public boolean commit() {
		saveSelectionToModel();
		return true;
	}

	@Override
	public void updateUI() {
		ClcObject[] newObjects = this.model.getInputObjects();
		// Sorting by id makes the same objects in a different order compare equal below.
		Arrays.sort(newObjects, new Comparator<ClcObject>() {
			@Override
			public int compare(ClcObject arg0, ClcObject arg1) {
				return arg0.getId().compareTo(arg1.getId());
			}
		});
		if (!Arrays.equals(newObjects, inputObjects)) {
			inputObjects = newObjects;
			checkBoxPanel.removeAll();
			checkBoxPanel.add(new JLabel("Loading columns, this may take a while..."));
			setButtonsEnabled(false);
			// Without this, a commit during loading would find no checkboxes and store an empty
			// selection.
			this.model.setCommitAllowed(false);
			Thread t = new HeaderLoaderThread();
			latestLoadHeadersAndUpdateUI = t;
			t.start();
		}
	}
	
	private void setButtonsEnabled(boolean enabled) {
		for (Component c : buttonPanel.getComponents()) {
			if (c instanceof JButton) {
				((JButton) c).setEnabled(enabled);
			}
		}
	}

	private class HeaderLoaderThread extends Thread {
		@Override
		public void run() {
			// Runs off the event thread. Passing false lets the editor's reported columns decide
			// the states when it has any.
			final Map<String, Boolean> columns = model.computeColumnStates(false);
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {					
					// Only the most recently started loader may update the panel
					if (HeaderLoaderThread.this == latestLoadHeadersAndUpdateUI) {
						// Lays the checkboxes out in one column, one row per header, with gridy
						// advancing for each one.
						GridBagConstraints gbc = new GridBagConstraints();
						gbc.fill = GridBagConstraints.HORIZONTAL;
						gbc.gridx = 0;
						gbc.gridy = 0;
						checkBoxPanel.removeAll();
						for (Map.Entry<String, Boolean> entry : columns.entrySet()) {
							String name = entry.getKey();
							boolean selected = entry.getValue();
							JCheckBox checkBox = new JCheckBox(name, selected);
							checkBoxPanel.add(checkBox, gbc);
							gbc.gridy++;
						}
						setButtonsEnabled(true);
						model.setCommitAllowed(true);
						// Fires a change so the wizard re-reads isCommitable now that it is true
						// again.
						model.fireModelChanged();
						checkBoxPanel.repaint();
						getUI().validate();
					}
				}
			});
		}
	}
	
	/**
	 * The panel's components are read at click time, so the button also covers checkboxes built
	 * after it was created.
	 */
	private JButton createButton(String caption, final JPanel targetPanel, 
			final ColumnChecker columnChecker) {
		JButton button = new JButton(caption);
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				for (Component c : targetPanel.getComponents()) {
					if (c instanceof JCheckBox) {
						JCheckBox checkBox = (JCheckBox) c;
						boolean select = columnChecker.shouldSelect(checkBox.getText());
						checkBox.setSelected(select);
					}
				}
			}
		});
		return button;
	}
	
	interface ColumnChecker {
		boolean shouldSelect(String columnName);
	}
	
	private void createButtonPanel() {
		buttonPanel.removeAll();
		
		// Creates an "All" button
		JButton allButton = createButton("All", checkBoxPanel, new ColumnChecker() {
			@Override
			public boolean shouldSelect(String columnName) {
				return true;
			}
		});
		
		// Creates a "None" button
		JButton noneButton = createButton("None", checkBoxPanel, new ColumnChecker() {
			@Override
			public boolean shouldSelect(String columnName) {
				return false;
			}
		});
		
		// Creates a "Default" button
		JButton defaultButton = createButton("Default", checkBoxPanel, new ColumnChecker() {
			// Filled on the first click from the selection at that moment, then reused for every
			// later click.
			Map<String, Boolean> cache = null;
			
			@Override
			public boolean shouldSelect(String columnName) {
				if (cache == null) {
					// Passing true ignores the editor's columns, so variant defaults are used, or
					// all columns are selected.
					cache = model.computeColumnStates(true);
				}
				return cache.get(columnName);
			}
		});
		
		// Creates a "Last Export" button
		JButton lastExportButton = createButton("Last export", checkBoxPanel, new ColumnChecker() {
			Set<String> cache = null;
			
			@Override
			public boolean shouldSelect(String columnName) {
				if (cache == null) {
					// Uses the columns stored by the last commit, read through the export
					// parameters.
					cache = CreateSet.from(model.getSavedColumns());
				}
				return cache.contains(columnName);
			}
		});
		
		buttonPanel.add(allButton);
		buttonPanel.add(noneButton);
		buttonPanel.add(defaultButton);
		buttonPanel.add(lastExportButton);
		
		// The Active Editor button is added only when an editor is open at the moment the view is
		// built.
		if (model.hasCurrentEditor()) {
			// Creates an "Active Editor" button
			JButton activeEditorButton = createButton("Active Editor", checkBoxPanel, new ColumnChecker() {
				Map<String, Boolean> cache = null;
				
				@Override
				public boolean shouldSelect(String columnName) {
					if (cache == null) {
						// Passing false gives the editor's columns when it reports them, and
						// otherwise the same result as Default.
						cache = model.computeColumnStates(false);
					}
					return cache.get(columnName);
				}
			});
			buttonPanel.add(activeEditorButton);
		}
	}
	
	private void saveSelectionToModel() {
		// Collects the checked names in panel order, skipping the loading label and any other
		// non-checkbox component.
		List<String> columns = CreateList.of();
		for(Component component : checkBoxPanel.getComponents()) {
			if (component instanceof JCheckBox) {
				JCheckBox checkbox = (JCheckBox) component;
				if (checkbox.isSelected()) {
					columns.add(checkbox.getText());
				}
			}
		}
		this.model.storeColumnSelection(columns);
	}
	
	@Override
	public JComponent getUI() {
		return layout;
	}
}
