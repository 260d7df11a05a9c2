/*
 * Builds a Swing form of search rows, each made of a field selector, a value editor and a remove
 * button, plus controls for adding rows, appending a wildcard and starting the search. Rows live
 * both in the rows list and in a GridBagLayout grid keyed by a row index that only grows.
 * populateRows fills the rows from the model's stored parameters and queues tasks that write the
 * values and move focus. Starting a search writes every row back to the model as [field name,
 * value] pairs, hands over the non-empty rows as entries, and calls refresh.
 */
package com.zalvevio.plugins.actions.wizards;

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

/**
 * Panel to be used to allow input of search parameters.
 * 
 */
public class SearchWizardPanel {

    private ClcFocusPanel mainPanel = null;
	/**
	 * The grid that holds the rows; it is package-visible so the row and task classes can add,
	 * remove and lay out components.
	 */
	ClcFocusPanel rowsPanel = null;
	private JButton addButton = null;
    private JButton searchButton = null;
    private ClcFocusPanel optionsPanel;
    private final ClcFocusLabel fillerLabel = new ClcFocusLabel();
	/**
	 * The next free grid row; it only grows, so rows added after a removal never collide with
	 * surviving rows, which keep their old index.
	 */
	private int rowCount = 0;
	private SearchParametersModel model;
	/**
	 * A list of [field name, value] pairs, set by populateRows or submitSearch and read by
	 * RefreshRowsTask by row position.
	 */
	List<List<String>> searchTerms = null;
	/**
	 * The live rows in display order; the focus tasks read the first and the last entries.
	 */
	final List<SearchRow> rows = new ArrayList<SearchRow>();
	private JCheckBox wildcardCheckBox = null;
    private boolean searchUnavailable;
    private final List<CloseButton> removeButtons = new ArrayList<CloseButton>();

	/**
	 * Creates a wizard panel with the specified model.
	 * @param model The model to base the search parameters.
	 */
	public SearchWizardPanel(SearchParametersModel model, boolean searchUnavailable) {
		try {
			this.model = model;
			this.searchUnavailable = searchUnavailable;
		} catch (Exception e) {
			ClcMessages.showError(mainPanel, "Wrong argument", "Wrong usage of model", e, BugSubmission.CLC_URL);

		}
		// buildUi runs after the model and the availability flag are stored, because it reads
		// searchUnavailable to disable the search button.
		buildUi();
	}

	/**
	 * Returns true as soon as any row's editor gives non-null, non-empty text, so rows with values
	 * "" and "abc" yield true.
	 */
	private boolean hasSearchText() {
		for(SearchRow row:rows){
			String text = row.getValueEditor().getValue();
			if(text!=null&&text.length()>0)return true;
		}
		return false;
	}
	
	/**
	 * Validates the rows and copies them into the model; it returns false after showing an error
	 * when no row has text, so startSearch skips the refresh.
	 */
	private boolean submitSearch() {
		if(mainPanel!=null){
			searchTerms = new ArrayList<List<String>>();
			if(rows.size()==0){
				ClcMessages.showError(rowsPanel, "Error", "Enter a search string.");
				return false;
			}
			if(!hasSearchText()){
				ClcMessages.showError(rowsPanel, "Error", "Enter a search string.");
				return false;
			}
			// Every row is stored, including empty ones, which keeps searchTerms aligned with rows
			// by index.
			for(SearchRow row:rows){
				List<String> terms = new ArrayList<String>();
				terms.add(row.getSelectedField().toString());
				terms.add(row.getValueEditor().getValue());
				searchTerms.add(terms);
			}
			model.setParams(searchTerms);
			{
				// A copy of rows is filtered, so dropping empty rows leaves the live rows list
				// untouched.
				List<SearchRow> entries = new ArrayList<SearchRow>();
				entries.addAll(rows);
				Iterator<SearchRow> it = entries.iterator();
				while(it.hasNext()){
					if(Null.isEmpty(it.next().getValueEditor().getValue()))it.remove();
				}
				model.setEntries(entries);
			}
			model.setWildcard(wildcardCheckBox.isSelected());
		}
		return true;
	}
	
	/**
	 * Synchronizes the rows with the model.
	 */
	public void populateRows(){
		// Falls back to a single placeholder term when the model has none; the placeholder text is
		// the same one RefreshRowsTask selects.
		searchTerms = model.getParams(); 
		if(searchTerms==null||searchTerms.size()==0){
			List<String>list=new ArrayList<String>();
			list.add("All Fields");
			list.add("<enter search string>");
			searchTerms = new ArrayList<List<String>>();
			searchTerms.add(list);
		}
		for(List<String>terms:searchTerms){
			// Rows are added only while there are fewer rows than terms, so once the counts match
			// no further rows are added.
			if(rows.size()<searchTerms.size()){
				String searchField = terms.get(0);
				for (SearchField field: model.getSearchFields()) {
					if(field.hasType(searchField)){
						addRow(field);
					}
				}
				if(SearchField.QUERY.hasType(searchField)){
					addRow(SearchField.QUERY);
				}
			}
			// Filling the values is deferred so the task runs after the rows and editors created
			// above are in the grid.
			SwingUtilities.invokeLater(new RefreshRowsTask(this));
		}
		// Requires buildUi to have run, because the checkbox is created there.
		wildcardCheckBox.setSelected(model.isWildcard());
	}

	public JComponent getPanel(){
		return this.mainPanel;
	}

	/**
	 * Builds the component tree once; the null check makes any later call do nothing.
	 */
	private void buildUi() {
		if (mainPanel == null) {
			mainPanel = new ClcFocusPanel();
			mainPanel.setLayout(new BorderLayout());
			rowsPanel = new ClcFocusPanel();
			rowsPanel.setLayout(new GridBagLayout());
			// add row button
			addButton = new JButton("Add search parameters");
			addButton.setToolTipText("Add more search parameters");
			// add wildcard option
			wildcardCheckBox = new JCheckBox("Append wildcard (*) to search words");
			wildcardCheckBox.setToolTipText("Find matches that start with your search term but are longer");
			// Bottom panel with buttons etc.
			optionsPanel = new ClcFocusPanel();
			optionsPanel.setLayout(new GridBagLayout());
			// Options grid layout: the add button at (0,0), the search button at (2,0), and the
			// wildcard checkbox below at (0,1).
			optionsPanel.add(wildcardCheckBox, 
					new GridBagConstraints(
							0, 1, 1, 1, 
							1, 0, 
							GridBagConstraints.CENTER, 
							GridBagConstraints.NONE, 
							new Insets(2, 2, 0, 2), 
							0, 0
							)
					);
			optionsPanel.add(addButton, new GridBagConstraints(
					0, 0, 1, 1, 0, 0, 
					GridBagConstraints.CENTER, 
					GridBagConstraints.NONE, 
					new Insets(2, 2, 2, 2), 0, 0));
			searchButton = new ClcIconButton("Start search", new DefaultClcIcon("actions/search_database"));
			if(this.searchUnavailable) {
			    searchButton.setEnabled(false);
			    searchButton.setToolTipText("This search is not available in CLC Free Workbench");
			}
			searchButton.addActionListener(new SearchButtonListener(this));
			optionsPanel.add(searchButton, 
					new GridBagConstraints(
							2, 0, 1, 1, 
							0, 0, 
							GridBagConstraints.EAST, 
							GridBagConstraints.NONE, 
							new Insets(2, 2, 2, 2), 0, 0
							)
					);

			addButton.addActionListener(new AddRowListener(this));

			// finish up
			mainPanel.add(new ClcFocusScrollPane(rowsPanel), BorderLayout.CENTER);
			mainPanel.add(optionsPanel, BorderLayout.SOUTH);
		}
	}
	
	/**
	 * The model refreshes only after submitSearch has accepted and stored the rows.
	 */
	final void startSearch(){
		if(!submitSearch())return;
		model.refresh();
	}

	/**
	 * Gets the button that starts the search.
	 */
	public JButton getSearchButton() {
			return this.searchButton;
		}


	/**
	 * Appends a row at grid row rowCount, with the selector in column 0, the editor in column 1
	 * placed by the row's constructor through onEditorChanged, and the remove button in column 2.
	 * Returns null without any change when the grid is not built.
	 */
	final SearchRow addRow(SearchField field) {
		SearchRow row = null;
		if (rowsPanel != null) {
			//First create a new row
			row = new ConcreteSearchRow(this, field, rowCount);
			rows.add(row);
			rowsPanel.add(row.getFieldSelector(), 
					new GridBagConstraints(
							0, rowCount, 
							1, 1, 
							0, 0, 
							GridBagConstraints.WEST, 
							GridBagConstraints.NONE, 
							new Insets(5, 5, 0, 5), 0, 0
							)
					);
			RemoveRowButton removeButton = new RemoveRowButton(this, "Remove this option", row);
			removeButtons.add(removeButton);
			rowsPanel.add(removeButton, 
					new GridBagConstraints(
							2, rowCount, 
							1, 1, 
							0, 0, 
							GridBagConstraints.WEST, 
							GridBagConstraints.NONE, 
							new Insets(5, 5, 0, 5), 0, 0
							)
					);
            // The filler moves below the newest row with vertical weight 1 and takes up the spare
            // height so the rows stay at the top; for the third row (rowCount 2) it goes to grid
            // row 3.
            rowsPanel.remove(fillerLabel);
			rowsPanel.add(fillerLabel, new GridBagConstraints(0, rowCount + 1, 2, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.VERTICAL,
			    new Insets(5, 5, 0, 5), 0, 0));
			mainPanel.revalidate();
			mainPanel.repaint();
			rowCount++;
		}
		return row;
	}
	
	/**
	 * QUERY is added first, so a new selector starts with it selected, followed by the model's
	 * fields in their order.
	 */
	private ComboBoxModel<SearchField> createFieldModel(){
		DefaultComboBoxModel<SearchField> m = new DefaultComboBoxModel<SearchField>();
		m.addElement(SearchField.QUERY);
		for(int i=0;i<model.getSearchFields().length;i++){
			m.addElement(model.getSearchFields()[i]);
		}
		return m;
	}

	/**
	 * Removes the row's three components and drops the row from rows and removeButtons; the other
	 * rows keep their grid indices, which leaves that grid row empty.
	 */
	final void removeRow(CloseButton button, Object obj) {
	    SearchRow row = (SearchRow) obj;
		rowsPanel.remove(row.getFieldSelector());
		rowsPanel.remove(row.getValueEditor().getComponent());
		rowsPanel.remove(button);
		removeButtons.remove(button);
		rows.remove(row);
		rowsPanel.revalidate();
		rowsPanel.repaint();
		mainPanel.revalidate();
		mainPanel.repaint();
	}

	public interface ValueEditor{
		public String getValue();
		public void setValue(Object value);
		public JComponent getComponent();
	}

	/**
	 * An inner class bound to the panel instance so it can reach the model, createFieldModel and
	 * startSearch.
	 */
	public abstract class SearchRow {
		private JComboBox<SearchField> fieldSelector=null;
		private ValueEditor valueEditor=null;
		private SearchField field = null;
		/**
		 * While true, updateEditor does nothing, so field changes leave the current editor in
		 * place.
		 */
		private boolean active=false;

		/**
		 * 
		 * @return true when this row is active.
		 */
		public boolean isActive() {
			return active;
		}

		public void setActive(boolean active) {
			this.active = active;
		}
		
		SearchRow(SearchField field, final int index) {
			this.field = field;
			ComboBoxModel<SearchField> m = createFieldModel(); 
			fieldSelector = new JComboBox<SearchField>(m);
			fieldSelector.setToolTipText("Limit the search query to selected fields");
			// The listener ignores the event's state change, so switching items calls updateEditor
			// for the deselected item and then for the selected one, which ends with the editor
			// for the new selection.
			fieldSelector.addItemListener(new ItemListener(){
				public void itemStateChanged(ItemEvent e) {
					updateEditor(SearchRow.this, e.getItem());
				}});
			// The listener is registered before this call, so selecting a field other than QUERY
			// here already triggers editor updates.
			fieldSelector.setSelectedItem(field);
			fieldSelector.setMaximumRowCount(10);
			this.index = index;
			// Makes sure an editor exists even when field is QUERY, which is already selected and
			// so fires no event.
			updateEditor(this, field);
		}
		public SearchField getField(){
			return this.field;
		}
		public int getIndex() {
			return index;
		}
		final private int index;

		// The enclosing panel, available already while the row is being constructed.
		SearchWizardPanel getOwner() {
			return SearchWizardPanel.this;
		}

		/**
		 * Chooses an editor for field: a text editor for QUERY or for a field without fixed
		 * values, otherwise a combo box of those values. If field matches none of the model's
		 * fields, the previous editor stays and is passed as both the old and the new editor.
		 */
		private void updateEditor(SearchRow row, Object field) {
			if(!row.isActive()){
				ValueEditor oldEditor = this.valueEditor;
				String text = null;
				if(oldEditor!=null){
					text = oldEditor.getValue();
				}
				if(SearchField.QUERY.equals(field)){
					valueEditor = new TextValueEditor();
				} else {
					for (int i=0;i<model.getSearchFields().length;i++) {
						SearchField tmp = model.getSearchFields()[i];
						if(tmp.equals(field)){
							if(tmp.getSearchFieldsValues()==null){
								valueEditor = new TextValueEditor();
							}else{
								ComboBoxModel<String> m = new DefaultComboBoxModel<String>(tmp.getSearchFieldsValues());
								valueEditor = new ComboBoxValueEditor(m);
							}
						}	
					}
				}
				ValueEditor newEditor = valueEditor;
				// Typed text carries over only from one text editor to another; a combo box
				// selection is not copied.
				if(text!=null&&oldEditor instanceof TextValueEditor&&newEditor instanceof TextValueEditor){
					newEditor.setValue(text);
				}
				onEditorChanged(row, field, oldEditor, newEditor);
			}
		}
		protected abstract void onEditorChanged(
				SearchRow row, Object field,
				ValueEditor oldEditor, ValueEditor newEditor);

	
		public SearchField getSelectedField(){
			return (SearchField) fieldSelector.getSelectedItem();
		}
		
		public void setField(SearchField field) {
			fieldSelector.setSelectedItem(field);
			updateEditor(this, field);
		}
		
		public Object getValue(){
			return this.valueEditor.getValue();
		}
		
		public JComboBox<SearchField> getFieldSelector() {
			return fieldSelector;
		}
		public ValueEditor getValueEditor() {
			return valueEditor;
		}
	}
	
	private class ComboBoxValueEditor extends JComboBox<String> implements ValueEditor{

		private static final long serialVersionUID = 8298078277567940874L;

		public ComboBoxValueEditor(ComboBoxModel<String> aModel) {
			super(aModel);
		}

		@Override
		public String getValue() {
			return this.getSelectedItem().toString();
		}

		@Override
		public void setValue(Object field) {
			// Selects the first item equal to the given value; a value not in the list leaves the
			// current selection unchanged.
			for(int i=0;i<this.getItemCount();i++){
				String value = this.getItemAt(i);
				if(field.equals(value)){
					setSelectedIndex(i);
					break;
				}
			}
		}

		@Override
		public JComponent getComponent() {
			return this;
		}
		
	}
	class TextValueEditor extends JTextField implements ValueEditor{

		private static final long serialVersionUID = 3398162883830561741L;

		public TextValueEditor(){
			super();
			// Pressing Enter in the field starts the search directly.
			addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					startSearch();
				}});
		}
		
		@Override
		public String getValue() {
			return this.getText();
		}

		@Override
		public void setValue(Object field) {
			// Values that are not Strings are ignored and the current text stays.
			if(field instanceof String)this.setText((String) field);
		}

		@Override
		public JComponent getComponent() {
			return this;
		}
		
	}
}
