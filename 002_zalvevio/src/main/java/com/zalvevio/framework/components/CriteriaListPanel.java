/*
 * Keeps the vertical list of criteria rows and a map from each row's generated key to its
 * criteria. setCriteria rebuilds the whole list, and createCriteriaRow builds one row holding a
 * value editor, an operator box, a text field, and add and remove icons. The row's own listeners
 * reach back into rowPanel, criteriaRows and listener to add or remove rows and to report edits.
 * All edits leave through the single FilterChangeListener given at construction.
 */
package com.zalvevio.framework.components;

import com.zalvevio.api.base.util.CreateMap;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.datatypes.bioinformatics.ClcFactoryManager;
import com.zalvevio.api.clc.filter.FilterCriteria;
import com.zalvevio.api.clc.filter.FilterCriteriaOperator;
import com.zalvevio.api.free.gui.focus.ClcFocusLabel;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

class CriteriaListPanel {
	final JPanel rowPanel;
	/**
	 * Keyed by a random UUID per row, so two rows holding equal or identical criteria stay
	 * distinct, and a remove icon drops exactly its own row.
	 */
	final Map<String, FilterCriteria> criteriaRows;
	final FilterChangeListener listener;

	CriteriaListPanel(final ValueComponentFactory rowEditorFactory, final FilterChangeListener listener) {
		super();
		this.criteriaRows = CreateMap.of();
		this.listener = listener;
		this.rowPanel = new JPanel();
		this.rowPanel.setLayout(new BoxLayout(rowPanel, BoxLayout.Y_AXIS));
	}

	/**
	 * Create a new row for a filter criteria
	 * 
	 * @param criteria
	 *            the criteria edited by the row
	 * @return the row panel
	 */
	JPanel createCriteriaRow(final ValueComponentFactory rowEditorFactory, final FilterCriteria criteria) {
		// Places every component in one grid row. Because gridx is bumped after each add, the
		// value editor sits in column 0, the operator box in 1, the text field in 2, the add icon
		// in 3 and the remove icon in 4. Each cell stretches horizontally with 5 pixels of inset
		// left and right.
		final GridBagConstraints gridbagConstraints = new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0);
		final JPanel panel = new JPanel(new GridBagLayout());
		final String criteriaId = UUID.randomUUID().toString();
		criteriaRows.put(criteriaId, criteria);
		final JComboBox operatorBox = new JComboBox(FilterCriteriaOperator.values());
		// The listener is attached before the stored operator is selected below. So selecting a
		// stored operator other than the first fires onOperatorChanged with that operator. The box
		// already starts on its first item, so setSelectedIndex(0) fires nothing.
		operatorBox.addItemListener(new OperatorChangeListener(this, operatorBox, criteria));
		final ValueComponent valueComponent = rowEditorFactory.createComponent(criteria, operatorBox);
		final FilterCriteriaOperator selectedOperator = criteria.getOperator();
		valueComponent.addListener(listener);
		final String columnName = criteria.getField();
		// An empty or null field name leaves the value editor cleared.
		if (!Null.isEmpty(columnName)) {
			valueComponent.setValue(columnName);
		} else {
			valueComponent.setValue((String) null);
		}
		if (selectedOperator != null) {
			operatorBox.setSelectedItem(selectedOperator);
		} else {
			operatorBox.setSelectedIndex(0);
		}
		panel.add(valueComponent.getComponent(), gridbagConstraints);
		gridbagConstraints.gridx++;
		panel.add(operatorBox, gridbagConstraints);
		gridbagConstraints.gridx++;
		final JTextField criteriaTextField = new JTextField();
		// The text is set before the document listener is added, so filling in the stored text is
		// not reported as a change.
		criteriaTextField.setText(criteria.getCriteria());
		criteriaTextField.getDocument().addDocumentListener(new CriteriaTextListener(this, criteria, criteriaTextField));
		criteriaTextField.setColumns(20);
		// Keeps the width between 150 and 300 pixels while the height stays at the field's minimum
		// height.
		criteriaTextField
				.setMinimumSize(new Dimension(150, (int) criteriaTextField.getMinimumSize().getHeight()));
		criteriaTextField
				.setMaximumSize(new Dimension(300, (int) criteriaTextField.getMinimumSize().getHeight()));
		panel.add(criteriaTextField, gridbagConstraints);
		gridbagConstraints.gridx++;

		final ClcFocusLabel addLabel = new ClcFocusLabel(new DefaultClcIcon("editoractions/add_new_parameter"));
		// Every row's add icon appends the new row at the bottom of the list, not beneath its own
		// row.
		addLabel.addMouseListener(new AddCriteriaClickListener(this, rowEditorFactory));
		panel.add(addLabel, gridbagConstraints);
		gridbagConstraints.gridx++;
		final ClcFocusLabel removeLabel = new ClcFocusLabel(
				new DefaultClcIcon("editoractions/remove_parameter"));
		removeLabel.addMouseListener(new RemoveCriteriaClickListener(this, criteriaId, panel));
		panel.add(removeLabel, gridbagConstraints);
		return panel;
	}

	/**
	 * Replaces the rows with one row per given criteria, or with a single row
	 * for a new criteria if the list is empty.
	 * 
	 * @param criterias
	 *            the criteria to show
	 */
	void setCriteria(final List<FilterCriteria> criterias, final ValueComponentFactory rowEditorFactory) {
		criteriaRows.clear();
		rowPanel.removeAll();
		// An empty list still shows one row. A fresh criteria is created for it and reported
		// through onCriteriaChanged, whereas rows built from a non-empty list are not reported.
		if (criterias.isEmpty()) {
			final FilterCriteria criteria = ClcFactoryManager.getInstance().getFilterCriteriaFactory()
					.createFilterCriteria();
			rowPanel.add(createCriteriaRow(rowEditorFactory, criteria));
			listener.onCriteriaChanged(criteria);
		} else {
			for (final FilterCriteria criteria : criterias) {
				rowPanel.add(createCriteriaRow(rowEditorFactory, criteria));
			}
		}
		rowPanel.revalidate();
	}

	/**
	 * Gets the panel containing the rows of criteria
	 * 
	 * @return the panel
	 */
	JComponent getComponent() {
		return this.rowPanel;
	}
}
