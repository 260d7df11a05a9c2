/*
 * A reusable input for choosing feature types. It shows the current choice as comma-separated text
 * in a read-only field, and that text is the only place the selection is stored: the getters parse
 * it back and the setters rewrite it. A browse icon opens a modal SelectFeatureDialog seeded with
 * the available types and the current text. The user moves types between two tables, and pressing
 * OK writes the result back into the field. Change listeners are notified only when that text
 * actually differs, and when enabled the text carries an "Include: " or "Exclude: " prefix taken
 * from radio buttons.
 */
package com.zalvevio.api.free.gui.components;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.actions.framework.toolbar.ActionIconLabel;
import com.zalvevio.api.free.framework.help.HelpFetcher;
import com.zalvevio.api.free.gui.StandardLayout;
import com.zalvevio.api.free.gui.dialog.ClcDialog;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.ClcIconButton;
import com.zalvevio.api.free.gui.icon.ClcIconSize;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventListener;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;
import javax.swing.table.AbstractTableModel;

/**
 * The SelectFeaturePanel contains a JTextField and an ActionIconLabel for
 * selecting feature types using the FeatureTypeBrowser. 
 */
public class SelectFeaturePanel extends JPanel implements Cleanupable {

	private static final long serialVersionUID = 758955755958510114L;
	
	private JTextField textField;
	/**
	 * Pool of types the dialog offers; replaced by setAvailableFeatures and passed to each new
	 * dialog.
	 */
	private Set<String> featureTypes = new HashSet<String>();
	private WorkbenchManager manager;
	private DefaultClcAction browseAction;
	private ActionIconLabel browseLabel;
	/**
	 * When false, the dialog hides the radio buttons and OK writes plain comma-separated text with
	 * no prefix.
	 */
	private boolean showIncludePanel;
	private String toolTipText;
	/**
	 * A null helpId gives a dialog without a Help button.
	 */
	private final String helpId;
	/**
	 * Holds ChangeListeners, which are fired from fireStateChangedEvent.
	 */
	private final EventListenerList eventListeners;
	private String dialogTitle;
	private String dialogLeftPaneLabel;
	private String dialogRightPaneLabel;
	
	public SelectFeaturePanel(WorkbenchManager manager) {
		this(manager, true, null);
		
	}
	
	public SelectFeaturePanel(WorkbenchManager manager, String helpId) {
		this(manager, true, helpId);
	}
	
	public SelectFeaturePanel(WorkbenchManager manager, boolean showIncludePanel) {
		this(manager, showIncludePanel, null);
	}
	
	public SelectFeaturePanel(WorkbenchManager manager, boolean showIncludePanel, String helpId) {
		this.manager = manager;
		this.showIncludePanel = showIncludePanel;
		this.helpId = helpId;
		this.eventListeners = new EventListenerList();
		// init must run here so that textField and browseAction exist before setEnabled or any
		// selection method is called.
		init();
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		// The browse action is disabled as well, so the dialog cannot be opened while the panel is
		// off.
		super.setEnabled(enabled);
		textField.setEnabled(enabled);
		browseAction.setEnabled(enabled);
	}
	
	public void setDialogTitle(String text) {
		this.dialogTitle = text;
	}
	
	public String getDialogTitle() {
		return this.dialogTitle;
	}
	
	/**
	 * Change events are fired whenever the selected features change.
	 */
	public void addChangeListener(ChangeListener l) {
		eventListeners.add(ChangeListener.class, l);
	}
	
	public void removeChangeListener(ChangeListener l) {
		eventListeners.remove(ChangeListener.class, l);
	}
	
	public ChangeListener[] getChangeListeners() {
		return getListeners(ChangeListener.class);
	}
	
	public <T extends EventListener> T[] getListeners(Class<T> listenerType) {
		return eventListeners.getListeners(listenerType);
	}

	private void fireStateChangedEvent() {
		// getListeners returns a fresh array, so listeners added or removed inside stateChanged do
		// not affect this loop.
		List<ChangeListener> changeListeners = Arrays.asList(eventListeners.getListeners(ChangeListener.class));
		// One event object with this panel as its source is shared by every listener.
		ChangeEvent ce = new ChangeEvent(this);
		for (ChangeListener cl: changeListeners) {
			cl.stateChanged(ce);
		}
	}
	
	public void setDialogLeftPaneLabel(String text) {
		this.dialogLeftPaneLabel = text;
	}
	
	public String getDialogLeftPaneLabel() {
		return this.dialogLeftPaneLabel;
	}
	
	public void setDialogRightPaneLabel(String text) {
		this.dialogRightPaneLabel = text;
	}
	
	public String getDialogRightPaneLabel() {
		return this.dialogRightPaneLabel;
	}
	
	public void setAvailableFeatures(Set<String> featureTypes) {
		// The set is stored as given, and later dialogs read it.
		this.featureTypes = featureTypes;
		
		// Also update the selected features
		Set<String> selection = new LinkedHashSet(Arrays.asList(getSelectedFeatures()));
		selection.retainAll(featureTypes);
		setSelectedFeatures(selection.toArray(new String[0]));
	}
	
	public void setSelectedFeatures(String features) {
		// Comparing first means that setting the same text again fires no event. A null argument
		// throws here.
		if (!features.equals(textField.getText())) {
			textField.setText(features);
			fireStateChangedEvent();
		}
	}
	
	public void setSelectedFeatures(String[] features) {
		// The joined text has no prefix, such as ["gene", "CDS"] to "gene, CDS".
		setSelectedFeatures(getSelectedFeaturesAsText(features));
	}
	
	public String[] getSelectedFeatures() {
		// Parses the field text, so any prefix is stripped and the names are trimmed.
		return getSelectedFeatures(getSelectedFeaturesAsText());
	}
	
	public String getSelectedFeaturesAsText() {
		return textField.getText();
	}
	
	/**
	 * Example: ["gene", "CDS"] with include=true gives "Include: gene, CDS". An empty array gives
	 * "" with no prefix, and reading that back with getIncludeFeatures yields false.
	 */
	public static String getSelectedFeaturesAsText(String[] features, boolean include) {
		if (features.length == 0) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		sb.append(include ? "Include: " : "Exclude: ");
		boolean first = true;
		for (String feature : features) {
			if (!first) {
				sb.append(", ");
			}
			sb.append(feature);
			first = false;
		}
		return sb.toString();
	}
	
	public static String getSelectedFeaturesAsText(String[] features) {
		if (features.length == 0) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (String feature : features) {
			if (!first) {
				sb.append(", ");
			}
			sb.append(feature);
			first = false;
		}
		return sb.toString();
	}
	
	/**
	 * Only an exact "Include: " prefix counts. Text that is plain, empty or starts with "Exclude:
	 * " all return false.
	 */
	public static boolean getIncludeFeatures(String selectedFeaturesText) {
		return selectedFeaturesText.startsWith("Include: ");
	}
	
	/**
	 * Inverse of both getSelectedFeaturesAsText forms; null or empty text gives an empty array.
	 */
	public static String[] getSelectedFeatures(String selectedFeaturesText) {
		if (StringTools.isEmptyOrNull(selectedFeaturesText)) {
			return new String[0];
		}
		
		// Text with exactly one colon is treated as prefixed and only the part after it is kept.
		// For example, "Include: gene, CDS" splits into ["Include", " gene, CDS"], and the second
		// part becomes [" gene", "CDS"] and then, after trimming, ["gene", "CDS"].
		String[] tmp = selectedFeaturesText.split(":");
		String[] features;
		if (tmp.length==2) {
			features = tmp[1].split(", ");
		} else {
			// With no colon, the whole text is the list; with more than one colon, only the part
			// before the first is used.
			features = tmp[0].split(", ");
		}
		
		if (features.length < 1) {
			return new String[0];
		} else {
			for (int i = 0; i < features.length; i++) {
				features[i] = features[i].trim();
			}
		}
		return features;
	}

	/**
	 * Stores the value only for getToolTipText; it is not passed on to the text field.
	 */
	public void setToolTipText(String s) {
		this.toolTipText = s;
	}

	public String getToolTipText() {
		return this.toolTipText;
	}
	
	private void init() {
		textField = new JTextField();
		// Forty-two columns set the field's preferred width, and the grid bag still stretches it.
		textField.setColumns(42);
		browseAction = new DefaultClcAction(){
			private static final long serialVersionUID = 1L;
			
			// getName, getClassKey, getVersion and createIcon give the action the label, key and
			// icon the ActionIconLabel needs.
			public String getName() {
				return "Select Annotation type";
			}
			public String getClassKey() {
				return "FeatureTypeBrowser";
			}
			public double getVersion() {
				return 1.0;
			}
			public ClcIcon createIcon() {
				return new DefaultClcIcon("editoractions/add_annotation");
			}
			@Override
			protected void execute(ActionEvent e) {
				showBrowser();
			}
		};
		// The action is initialised with the manager before the label wraps it.
		browseAction.init(manager);
		browseLabel = new ActionIconLabel(browseAction, ClcIconSize.size16);
		// Read-only, so the field changes only through the setters and the dialog's OK.
		textField.setEditable(false);
		
		this.setLayout(new GridBagLayout());
		// The text field takes all the extra width (weightx 1, horizontal fill), and the icon
		// label in the next cell keeps its natural size.
		GridBagConstraints con = new GridBagConstraints(0,0,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,
				new Insets(0,2,0,0),0,0);
		this.add(textField, con);
		con.gridx++;
		con.weightx = 0;
		con.fill = GridBagConstraints.NONE;
		this.add(browseLabel, con);
		// Runs inside the constructor, where toolTipText has not been set yet.
		textField.setToolTipText(toolTipText);
	}
	
	private void showBrowser() {
		// A new dialog is built on each click, seeded with the current text so that earlier
		// choices and the Include/Exclude state reappear.
		SelectFeatureDialog dlg = new SelectFeatureDialog(manager, featureTypes, getSelectedFeaturesAsText(), helpId) {
			
			private static final long serialVersionUID = 1L;

			@Override
			protected void confirmPressed() {
				if (showIncludePanel) {
					setSelectedFeatures(getSelectedFeaturesAsText(getSelectedFeatures(), isIncludeFeatures()));
				} else {
					setSelectedFeatures(getSelectedFeatures());
				}
				setVisible(false);
			}
			
		};
		// These setters must run before setVisible, because the dialog is modal and
		// setVisible(true) blocks until it is hidden.
		dlg.setTitle(dialogTitle);
		dlg.setLeftPaneLabel(dialogLeftPaneLabel);
		dlg.setRightPaneLabel(dialogRightPaneLabel);
		dlg.setVisible(true);
	}

	@Override
	public void cleanup() {
		
	}
	
	
/**
 * Two-table picker: the left table lists available types not yet chosen and the right table lists
 * chosen ones. Both models wrap the dialog's own lists directly, so moving rows updates what
 * getSelectedFeatures returns.
 */
class SelectFeatureDialog extends ClcDialog {
		
		private static final long serialVersionUID = 1L;

		private final WorkbenchManager manager;
		private final List<String> featureTypes;
		private final List<String> selectedTypes;
		private ClcTable leftTable;
		private ClcTable rightTable;
		private String userSelection;
		private JRadioButton includeFeatures;
		private JRadioButton excludeFeatures;
		private JScrollPane leftTablePane;
		private JScrollPane rightTablePane;
		
		public SelectFeatureDialog(WorkbenchManager manager, Set<String> featureTypesSet, String userSelection, String helpId) {
			// The Help button label is passed only when helpId is given, otherwise null.
			super(manager.getCurrentMainFrame(), "OK", "Cancel", (helpId != null ? "Help" : null));
			this.manager = manager;
			this.userSelection = userSelection;
			// Preselected names come from parsing the panel's text, so they keep their displayed
			// order.
			this.selectedTypes = new ArrayList(Arrays.asList(SelectFeaturePanel.getSelectedFeatures(userSelection)));
			featureTypes = new ArrayList(featureTypesSet);
			// Drops from the available list each type already chosen, so that no type shows in
			// both tables. Chosen names not in the set stay only on the right. The left order
			// follows the set's iteration order.
			ListIterator<String> i = featureTypes.listIterator();
			while (i.hasNext()) {
				String feature = i.next();
				for (String selected : selectedTypes) {
					if (selected.equals(feature)) {
						i.remove();
						break;
					}
				}
			}
			if(helpId!=null){
				manager.getHelpBroker().enableHelpOnButton(getHelpButton(), HelpFetcher.fetchHelpReference(helpId), manager.getHelpBroker().getHelpSet());
			}
			init();
		}
		
		public String[] getSelectedFeatures() {
			return selectedTypes.toArray(new String[0]);
		}
		
		public boolean isIncludeFeatures() {
			return includeFeatures.isSelected();
		}
		
		public void setLeftPaneLabel(String text) {
			leftTablePane.setBorder(BorderFactory.createTitledBorder(text));
		}
		
		public void setRightPaneLabel(String text) {
			rightTablePane.setBorder(BorderFactory.createTitledBorder(text));
		}
		
		private void init() {
			// Modal, so the caller's setVisible(true) waits until OK, Cancel or close hides the
			// dialog.
			setModal(true);
			setSize(400, 400);
			setLocationRelativeTo(manager.getCurrentMainFrame());
			addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent windowEvent) {
					// Closing the window is routed through the same path as the Cancel button.
					cancelPressed();
				}
			});
			
			EditableTableModel leftTableModel = new EditableTableModel(featureTypes);
			EditableTableModel rightTableModel = new EditableTableModel(selectedTypes);
			leftTable = new ClcTable(leftTableModel);
			leftTablePane = new JScrollPane(leftTable);
			leftTable.addMouseListener(new MouseAdapter() {
				
				public void mouseReleased(MouseEvent e) {
					// Acting on release with a click count of 2 makes a double-click move the
					// clicked selection to the other table.
					if (e.getClickCount()==2) {
						addFeature();
					}
				}
				
			});
			rightTable = new ClcTable(rightTableModel);
			rightTablePane = new JScrollPane(rightTable);
			rightTable.addMouseListener(new MouseAdapter() {
				
				public void mouseReleased(MouseEvent e) {
					if (e.getClickCount()==2) {
						removeFeature();
					}
				}
				
			});
			
			JButton addButton =new ClcIconButton("", new DefaultClcIcon("buttons/blue_arrow_right"));
			addButton.setToolTipText("Add annotations to list");
			addButton.addActionListener(new ActionListener(){
				@Override
				public void actionPerformed(ActionEvent arg0) {
					addFeature();
				};
			});
			JButton removeButton = new ClcIconButton("", new DefaultClcIcon("buttons/blue_arrow_left"));
			removeButton.setToolTipText("Remove annotations from list");
			removeButton.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					removeFeature();
				}
				
			});
			
			JPanel buttonPanel = new JPanel(new BorderLayout());
			buttonPanel.add(addButton, BorderLayout.PAGE_START);
			buttonPanel.add(removeButton, BorderLayout.PAGE_END);
			
			JPanel tablePanel = new JPanel(new GridBagLayout());
			GridBagConstraints grid = new GridBagConstraints();
			grid.weightx = 1;
			grid.weighty = 1;
			grid.gridx = 0;
			grid.gridy = 0;
			grid.fill = GridBagConstraints.BOTH;
			tablePanel.add(leftTablePane, grid);
			grid.gridx = 1;
			grid.weightx = 0;
			grid.weighty = 0;
			grid.fill = GridBagConstraints.NONE;
			tablePanel.add(buttonPanel, grid);
			grid.gridx = 2;
			grid.weighty = 1;
			grid.weightx = 1;
			grid.fill = GridBagConstraints.BOTH;
			tablePanel.add(rightTablePane, grid);
			
			final StandardLayout radioButtonPanel = new StandardLayout();
			includeFeatures = new JRadioButton("Include", true);
			includeFeatures.setToolTipText("<html>Reads will only be mapped to regions<br> covered by annotations of the selected type<html>");
			excludeFeatures = new JRadioButton("Exclude", false);
			excludeFeatures.setToolTipText("<html>Sequence will be masked excluding the regions <br>covered by annotations of the selected type</html>");
			ButtonGroup bg = new ButtonGroup();
			bg.add(includeFeatures);
			bg.add(excludeFeatures);
			
			// Overrides the default Include state from the incoming text. For "" or "gene, CDS"
			// this is false, so Exclude starts selected.
			boolean includeSelected = getIncludeFeatures(userSelection);
			includeFeatures.setSelected(includeSelected);
			excludeFeatures.setSelected(!includeSelected);
		
			radioButtonPanel.addComp(includeFeatures);
			radioButtonPanel.addComp(excludeFeatures);
			radioButtonPanel.setBorder(BorderFactory.createTitledBorder(""));
			
			JPanel mainPanel = new JPanel(new BorderLayout());
			mainPanel.add(tablePanel, BorderLayout.CENTER);
			// The radio buttons always exist and answer isIncludeFeatures, but they are shown only
			// when the panel asks for them.
			if (showIncludePanel) {
				mainPanel.add(radioButtonPanel, BorderLayout.PAGE_END);
			}
			setComponent(mainPanel);
		}
		
		/**
		 * Remove the selected features from the right table and add them 
		 * back to the left table.
		 */
		protected void removeFeature() {
			if (rightTable.getSelectedRowCount()==0) {
				return; // Do nothing
			}
			EditableTableModel rightModel = (EditableTableModel) rightTable.getModel();
			EditableTableModel leftModel = (EditableTableModel) leftTable.getModel();
			
			int[] selection = rightTable.getSelectedRows();
			// Values are read before removing, because removal shifts the indices that the
			// selection refers to.
			String[] selectedFeatures = rightModel.getValues(selection);
			rightModel.remove(selection);
			// Returned types go to the end of the left table, not back to their former place.
			leftModel.add(selectedFeatures);
		}

		/**
		 * Add the selected features from the left table to the right table.
		 */
		protected void addFeature() {
			if (leftTable.getSelectedRowCount()==0) {
				return; // Do nothing
			}
			EditableTableModel rightModel = (EditableTableModel) rightTable.getModel();
			EditableTableModel leftModel = (EditableTableModel) leftTable.getModel();
			
			int[] selection = leftTable.getSelectedRows();
			String[] selectedFeatures = leftModel.getValues(selection);
			leftModel.remove(selection);
			rightModel.add(selectedFeatures);
		}

		class EditableTableModel extends AbstractTableModel {

			private static final long serialVersionUID = 1L;
			private List<String> tableData;

			/**
			 * Keeps the passed list itself, so edits here change the dialog's featureTypes or
			 * selectedTypes.
			 */
			public EditableTableModel(List<String> tableData) {
				this.tableData = tableData;
			}

			@Override
			public int getColumnCount() {
				return 1;
			}

			@Override
			public int getRowCount() {
				return tableData.size();
			}

			@Override
			public Object getValueAt(int row, int column) {
				return tableData.get(row);
			}
			
			@Override
			public String getColumnName(int column) {
				return "Annotation type";
			}
			
			/**
			 * Return a String[] with the values (in the first column) at 
			 * the specified rows
			 */
			public String[] getValues(int[] rows) {
				String[] values = new String[rows.length];
				for (int i = 0; i < rows.length; i++) {
					values[i] = tableData.get(rows[i]);
				}
				return values;
			}

			/**
			 * Remove the rows with the specified indices
			 */
			public void remove(int[] rows) {
				// Copying to Integers lets the indices be sorted with a comparator and removed by
				// index rather than by value.
				List<Integer> list = new ArrayList<Integer>();
				for (int row: rows){
					list.add(row);
				}
				// Remove from the highest index down so the remaining indices stay valid
				Collections.sort(list, new Comparator<Integer>() {
					public int compare(Integer a, Integer b) {
						// Descending order: rows {1, 3} remove index 3 and then 1, so the lower
						// index still points at the intended item.
						return -a.compareTo(b);
					}}
				);
				for (int row : list) {
					// Each index is checked against the list's current size, which shrinks as
					// earlier rows are removed.
					if (row < 0 || row >= tableData.size()){
						throw new IndexOutOfBoundsException("Row (" + row + ") should be between 0 and " + (tableData.size()-1));
					}
					tableData.remove(row);
				}
				// One full-table refresh after all removals, rather than one event per row.
				fireTableDataChanged();
			}

			/**
			 * Add values at the end of the table
			 */
			public void add(String[] rows) {
				for (String text : rows) {
					tableData.add(text);
				}
				fireTableDataChanged();
			}

		}
	}
}
