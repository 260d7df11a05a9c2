/*
 * Builds the search-parameter form: rows of field combo, value input and close button stacked in a
 * GridBag, above a bar with an add button, a wildcard box and a search button. updateUI creates
 * rows from the model's saved pairs, or one default row, and fills their values later on the event
 * queue. The search button and Enter in any text field both call searchPressed. It runs commit,
 * which checks that some row has text and stores pairs, non-empty rows and the wildcard flag on
 * the model, then forwards the search. Each ParameterLine swaps its value component when its field
 * changes, and the view's newState override places that component in the grid.
 */
package com.zalvevio.plugins.actions.wizards.search;

import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.search.SearchField;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.gui.focus.ClcFocusLabel;
import com.zalvevio.api.free.gui.focus.ClcFocusPanel;
import com.zalvevio.api.free.gui.focus.ClcFocusScrollPane;
import com.zalvevio.api.free.gui.icon.ClcIconButton;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.gui.theme.CloseButton;
import com.zalvevio.api.free.util.bugsubmission.BugSubmission;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class SearchParameterView {

	private ClcFocusPanel allPanel = null;
	private ClcFocusPanel parameterPanel = null;
	private JButton moreButton = null;
	private JButton searchButton = null;
	private ClcFocusPanel butPanel;
	private final ClcFocusLabel filler = new ClcFocusLabel();
	/**
	 * Next free GridBag row. It only grows, so removing a row leaves its grid row empty and every
	 * row keeps the index it was given.
	 */
	private int yLoc = 0;
	private SearchParameterModel model;
	/**
	 * Last committed or loaded pairs; updateUI's deferred task reads row i's value from entry i.
	 */
	private List<List<String>> settings = null;
	private final List<ParameterLine> parameterLines = new ArrayList<ParameterLine>();
	private JCheckBox wildCardBox = null;
	/**
	 * Placeholder for empty text fields. The focus listeners swap it with "", and updateUI
	 * preselects it so typing replaces it.
	 */
	private static final String STDSTR = "<enter search string>";
	private boolean disableSearch;
	private final List<CloseButton> closeButtons = new ArrayList<CloseButton>();

	public SearchParameterView(SearchParameterModel model, boolean disableSearch) {
		try {
			this.model = model;
			this.disableSearch = disableSearch;
		}
		catch (Exception e) {
			ClcMessages.showError(allPanel, "Wrong argument", "Wrong usage of model", e, BugSubmission.CLC_URL);
		}
		initUI();
	}

	/**
	 * True once any row has a non-empty value; a row still showing the placeholder text counts as
	 * having one.
	 */
	private boolean verifyData() {
		for (ParameterLine parameterLine : parameterLines) {
			String value = parameterLine.getValueComponent().getValue();
			if (value != null && value.length() > 0)
				return true;
		}
		return false;
	}


	/**
	 * With no rows or only empty values it shows an error and returns false. Otherwise it stores
	 * every row as a pair, empty ones included, then stores only the rows that have a value. It
	 * returns true without changes if the panel was never built.
	 */
	private boolean commit() {
		if (allPanel != null) {
			settings = new ArrayList<List<String>>();

			if (parameterLines.size() == 0) {
				ClcMessages.showError(parameterPanel, "Error", "Enter a search string.");
				return false;				
			}

			if (!verifyData()) {
				ClcMessages.showError(parameterPanel, "Error", "Enter a search string.");
				return false;
			}

			for (ParameterLine parameterLine : parameterLines) {
				List<String> pair = new ArrayList<String>();
				// The type is stored as the field's toString, and updateUI later matches that
				// string with hasType.
				pair.add(parameterLine.getSelectedParamType().toString());
				pair.add(parameterLine.getValueComponent().getValue());
				settings.add(pair);
			}
			model.setParams(settings);

			// Only lines with a value are passed on as parameter lines
			List<ParameterLine> newPlines = new ArrayList<ParameterLine>();
			// Filters a copy, so the view's own row list is left intact.
			newPlines.addAll(parameterLines);
			Iterator<ParameterLine> iter = newPlines.iterator();
			while (iter.hasNext()) {
				ParameterLine pLine = iter.next();
				String value = pLine.getValueComponent().getValue();
				if (Null.isEmpty(value)) {
					iter.remove();
				}
			}                                  

			model.setParamLines(newPlines);
			model.setUseWildCards(wildCardBox.isSelected());
		}
		return true;

	}

	/**
	 * Without saved pairs it uses one "All Fields" row holding the placeholder. Rows are added
	 * only while there are fewer rows than pairs, so a repeated call adds none. For each pair,
	 * every search field whose hasType matches adds a row, and so does QUERY.
	 */
	public void updateUI() {
		settings = model.getParams();
		if (settings == null || settings.size() == 0) {
			List<String> tmp = new ArrayList<String>();
			tmp.add("All Fields");
			tmp.add(STDSTR);
			settings = new ArrayList<List<String>>();
			settings.add(tmp);
		}

		for (final List<String> pair : settings) {
			if (parameterLines.size() < settings.size()) {
				String paramType = pair.get(0);
				for (SearchField searchField : model.getSearchFields()) {
					if (searchField.hasType(paramType)) {
						addParameterLine(searchField);
					}
				}
				if (SearchField.QUERY.hasType(paramType)) {
					addParameterLine(SearchField.QUERY);
				}
			}

			// Values are applied on the event queue after the rows exist. Row i takes pair i's
			// value, so rows and pairs must line up by position; one such task is queued per pair.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					for (int i = 0; i < parameterLines.size(); i++) {
						String value = settings.get(i).get(1);
						ValueComponent valueComponent = parameterLines.get(i).getValueComponent();
						valueComponent.setValue(value);
						// Selecting the whole placeholder makes the first keystroke replace it.
						if (valueComponent instanceof ValueField && value.equals(STDSTR)) {
							((ValueField)valueComponent).setSelectionStart(0);
							((ValueField)valueComponent).setSelectionEnd(value.length());
						}
					}
					
					// Request focus in a second invokeLater, after the values above have been set.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							parameterLines.get(0).getValueComponent().getComponent().requestFocusInWindow();
						}
					});
				}
			});
		}
		wildCardBox.setSelected(model.useWildCards());
	}

	public JComponent getUI() {
		return allPanel;
	}


	/**
	 * Builds the frame once; rows come later from updateUI or the add button.
	 */
	private void initUI() {
		if (allPanel == null) {
			allPanel = new ClcFocusPanel();
			allPanel.setLayout(new BorderLayout());
			parameterPanel = new ClcFocusPanel();
			parameterPanel.setLayout(new GridBagLayout());

			moreButton = new JButton("Add search parameters");
			moreButton.setToolTipText("Add more search parameters");

			wildCardBox = new JCheckBox("Append wildcard (*) to search words");
			wildCardBox.setToolTipText("Find matches that start with your search term but are longer");

			butPanel = new ClcFocusPanel();
			butPanel.setLayout(new GridBagLayout());
			butPanel.add(wildCardBox, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,
					GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 2, 0, 2), 0, 0));
			butPanel.add(moreButton, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
					GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));

			searchButton = new ClcIconButton("Start search",
					new DefaultClcIcon("actions/search_database"));
			if (disableSearch) {
				searchButton.setEnabled(false);
				searchButton.setToolTipText("This search is not available in CLC Free Workbench");
			}
			searchButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent arg0) {
					searchPressed();
				}
			});
			butPanel.add(searchButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
					GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));

			moreButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// New rows start on QUERY, and focus moves to the new row's input after the
					// row has been added.
					addParameterLine(SearchField.QUERY);
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							parameterLines.get(parameterLines.size()-1).getValueComponent().getComponent().requestFocusInWindow();
						}
					});
				}
			});

			allPanel.add(new ClcFocusScrollPane(parameterPanel), BorderLayout.CENTER);
			allPanel.add(butPanel, BorderLayout.SOUTH);

		}
	}


	private void searchPressed() {
		boolean ret = commit();
		if (!ret)
			return;

		model.searchPressed();
	}

	public JButton getSearchButton() {
		return searchButton;
	}

	/**
	 * Returns null and adds nothing before initUI has built the panel. Column 0 holds the combo,
	 * column 1 the value component (placed by newState) and column 2 the close button; the filler
	 * moves to the row below.
	 */
	private ParameterLine addParameterLine(SearchField selectedField) {
		ParameterLine line = null;
		if (parameterPanel != null) {
			line = new ParameterLine(selectedField, yLoc) {
				// Replaces the row's input in column 1 at the row's fixed index. The deferred pass
				// lays the panel out again once pending events have run.
				protected void newState(ParameterLine line, Object newState, ValueComponent oldValComp, ValueComponent newValComp) {
					if (oldValComp != null)
						parameterPanel.remove((JComponent)oldValComp);
					parameterPanel.add((JComponent)newValComp, 
							new GridBagConstraints(1 , line.getIndex(), 1, 1,
									1, 0.0, GridBagConstraints.WEST , GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
					parameterPanel.revalidate();
					parameterPanel.repaint();
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							parameterPanel.revalidate();
							parameterPanel.validate();
							parameterPanel.repaint();
						}
					});
				}
			};

			parameterLines.add(line);

			parameterPanel.add(line.getCombo(), new GridBagConstraints(0, yLoc, 1, 1, 0.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));

			CloseButton clBut = new CloseButton("Remove this option", line) {
				private static final long serialVersionUID = -9085231735246832356L;

				protected void close(Object userObject) {
				// The last remaining row cannot be removed, so at least one row always stays.
				if (parameterLines.size() > 1)
					clos(this, userObject);
				}
			};

			closeButtons.add(clBut);

			parameterPanel.add(clBut, 
					new GridBagConstraints(2, yLoc, 1, 1, 0.0, 0.0,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));

			// Re-adding the filler below the newest row with weighty 1 lets it take the spare
			// height, which keeps the rows at the top.
			parameterPanel.remove(filler);
			parameterPanel.add(filler, new GridBagConstraints(0, yLoc+1, 2, 1, 0.0, 1.0,
					GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(5, 5, 0, 5), 0, 0));

			allPanel.revalidate();
			allPanel.repaint();
			yLoc ++;
		}
		return line;
	}

	/**
	 * A row's input, either a free-text field or a combo of fixed values.
	 */
	public interface ValueComponent {
		public String getValue();
		public void setValue(Object val);
		public JComponent getComponent();
	}

	public abstract class ParameterLine {
		private JComboBox<SearchField> combo = null; // type of search field
		private ValueComponent valueComponent = null; // value input component
		
		private SearchField defaultField = null;
		/**
		 * While true, stateChanged ignores field changes.
		 */
		private boolean updating = false;
		private final int index; // layout position
		public boolean isUpdating() {
			return updating;
		}

		public void setUpdating(boolean updating) {
			this.updating = updating;
		}

		private ParameterLine(SearchField defaultField, int index) {
			this.defaultField = defaultField;
			ComboBoxModel<SearchField> model = createParameterComboModel();
			combo = new JComboBox<SearchField>(model);
			combo.setToolTipText("Limit the search query to selected fields");
			combo.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					stateChanged(ParameterLine.this, e.getItem());
				}
			});
			combo.setSelectedItem(defaultField);
			combo.setMaximumRowCount(10);

			this.index = index;

			stateChanged(this, defaultField);
		}

		public SearchField getDefault() {
			return defaultField;
		}

		public int getIndex() {
			return index;
		}

		/**
		 * Gaining focus clears the placeholder, and losing focus while empty restores it.
		 */
		private void addListenerToField(final ValueField field) {
			FocusListener focusListener = new FocusListener() {

				public void focusLost(FocusEvent e) {
					if (field.getValue().equals(""))
						field.setValue(STDSTR);
				}

				public void focusGained(FocusEvent e) {
					if (field.getValue().equals(STDSTR)) {
						field.setValue("");
					}
				}

			};
			field.addFocusListener(focusListener);
		}

		/**
		 * QUERY, or a field whose getSearchFieldsValues is null, gets a text field; a field with
		 * values gets a combo of them. Text carries over only from text field to text field: e.g.
		 * "kinase" typed under QUERY stays after switching to a free-text field.
		 */
		private void stateChanged(ParameterLine line, Object newState) {
			if (!line.isUpdating()) {
				ValueComponent oldValComp = valueComponent;
				String oldVal = null;
				if (oldValComp != null)
					oldVal = oldValComp.getValue();
				if (SearchField.QUERY.equals(newState)) {
					ValueField field = new ValueField();
					addListenerToField(field);
					valueComponent = field;
				} else {
					for (int i = 0; i < model.getSearchFields().length; i++) {
						SearchField searchField = model.getSearchFields()[i];
						if (searchField.equals(newState)) {
							String[] values = searchField.getSearchFieldsValues();
							if (values == null) {
								ValueField field = new ValueField();
								addListenerToField(field);
								valueComponent = field;
							} else {
								DefaultComboBoxModel<String> valModel = new DefaultComboBoxModel<String>(searchField.getSearchFieldsValues());
								valueComponent = new ValueCombo(valModel);
							}
						}
					}
				}
				ValueComponent newValComp = valueComponent;
				if (oldVal != null && oldValComp instanceof ValueField && newValComp instanceof ValueField)
					newValComp.setValue(oldVal);

				newState(line, newState, oldValComp, newValComp);
			}
		}

		protected abstract void newState(ParameterLine line, Object newState, ValueComponent oldValComp, ValueComponent newValComp);



		public SearchField getSelectedParamType() {
			return (SearchField)combo.getSelectedItem();
		}

		/**
		 * The explicit call rebuilds the input even when the item was already selected and the
		 * combo fires no event.
		 */
		public void setSelectedParamType(SearchField field) {
			combo.setSelectedItem(field);
			stateChanged(this, field);
		}

		public Object getParameterValue() {
			return valueComponent.getValue();
		}

		public JComboBox<SearchField> getCombo() {
			return combo;
		}

		public ValueComponent getValueComponent() {
			return valueComponent;
		}
	}

	/**
	 * QUERY comes first, then the editor's fields in their order.
	 */
	private ComboBoxModel<SearchField> createParameterComboModel() {
		DefaultComboBoxModel<SearchField> comboModel = new DefaultComboBoxModel<SearchField>();
		comboModel.addElement(SearchField.QUERY);
		for (int i = 0; i < model.getSearchFields().length; i++) {
			SearchField searchField = model.getSearchFields()[i];
			comboModel.addElement(searchField);
		}
		return comboModel;
	}

	/**
	 * Removes the row's three components and drops it from both lists; yLoc is not lowered.
	 */
	private void clos(CloseButton button, Object userObject) {
		ParameterLine thisLine = (ParameterLine) userObject;
		parameterPanel.remove(thisLine.getCombo());
		parameterPanel.remove(thisLine.getValueComponent().getComponent());
		parameterPanel.remove(button);
		closeButtons.remove(button);
		parameterLines.remove(thisLine);
		parameterPanel.revalidate();
		parameterPanel.repaint();
		allPanel.revalidate();
		allPanel.repaint();
	}

	private class ValueField extends JTextField implements ValueComponent {

		private static final long serialVersionUID = 3398162883830561741L;

		public ValueField() {
			// 50 columns wide; pressing Enter runs the same commit-and-search as the button.
			super(50);
			addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent arg0) {
					searchPressed();
				}
			});
		}

		public String getValue() {
			return getText();
		}

		/**
		 * Values that are not Strings are ignored.
		 */
		public void setValue(Object val) {
			if (val instanceof String)
				setText((String) val);
		}

		public JComponent getComponent() {
			return this;
		}
	}

	private class ValueCombo extends JComboBox<String> implements ValueComponent {

		private static final long serialVersionUID = 8298078277567940874L;

		public ValueCombo(ComboBoxModel<String> aModel) {
			super(aModel);
		} 

		public String getValue() {
			return getSelectedItem().toString();
		}

		/**
		 * Selects the first equal item; a value not in the list leaves the selection unchanged.
		 */
		public void setValue(Object o) {
			for (int i = 0; i < getItemCount(); i++) {
				if (o.equals(getItemAt(i))) {
					setSelectedIndex(i);
					break;
				}
			}
		}

		public JComponent getComponent() {
			return this;
		}
	}
}
