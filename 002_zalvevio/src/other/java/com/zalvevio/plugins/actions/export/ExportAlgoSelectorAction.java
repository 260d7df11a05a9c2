package com.zalvevio.plugins.actions.export;

import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.plugins.editors.table.SearchTableModel;
import com.zalvevio.api.clc.plugins.editors.table.SearchTableTextField;
import com.zalvevio.api.clc.plugins.editors.table.TableSorter;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.framework.currentobject.CurrentObjectsContainer;
import com.zalvevio.api.free.framework.usersettings.UserSettingsStateable;
import com.zalvevio.api.free.gui.components.ClcTable;
import com.zalvevio.api.free.gui.dialog.ClcDialog;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.data.streams.BytePackable;
import com.zalvevio.data.streams.BytePackingInputStream;
import com.zalvevio.data.streams.BytePackingOutputStream;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;

/**
 * Exporter action. Basically this action allows you to register export
 * actions (e.g. export clc, export genbank) and then sets up a selector menu
 * where you can select the exporter you want to use.
 * 
 */
public class ExportAlgoSelectorAction extends ClcAction implements
		UserSettingsStateable {

	/**
	 * Plugin group in which this action will appear.
	 */
	public static final String PLUGIN_GROUP = "free";

	private static final long serialVersionUID = 1L;

	/**
	 * Last used methods.
	 */
	private static String lastFilterChoice = "";
	/**
	 * Static, so every instance shares the last filter and exporter; both are saved and restored
	 * through getUserState/setUserState.
	 */
	private static String lastExporterChoice = "";

	/**
	 * Mapping from exporter class key to export action.
	 */
	private final Map<String, ExportAlgoAction> actionsByClassKey = new HashMap<String, ExportAlgoAction>(
			30);

	/**
	 * A list of export plugins for which we have registered actions.
	 */
	private final List<ExportPlugin> plugins = new ArrayList<ExportPlugin>();

	private final PluginTableModel pluginTableModel = new PluginTableModel();

	private SearchTableModel searchModel;

	private TableSorter sorter;

	/**
	 * Types of the selected current objects, captured when the action is
	 * executed.
	 */
	private Class<?>[] currentObjectTypes;

	protected ClcIcon createIcon() {
		return new DefaultClcIcon("actions/previous_folder");
	}

	@Override
	public double getVersion() {
		return 1.0;
	}

	public boolean invokesDialog() {
		return true;
	}

	@Override
	public String getClassKey() {
		return "exportv2_action";
	}

	@Override
	public boolean appliesTo(Class<?>[] classes) {
		return true;
	}

	@Override
	public String getName() {
		return "Export";
	}

	@Override
	public int getPreferredMenuLocation() {
		return 21;
	}

	public boolean isInToolBar() {
		return true;
	}

	@Override
	public boolean isInMenu() {
		return true;
	}

	public JComponent getToolbarComponent() {
		return null;
	}

	@Override
	public void init(final WorkbenchManager manager) {
		super.init(manager);
		StaticActionGroupDefinitions.FILE_EXPORT_GROUP.addAction(this);

		putValue(MNEMONIC_KEY, new Integer(KeyEvent.VK_E)); // mark alt-E

		KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_E, Toolkit
				.getDefaultToolkit().getMenuShortcutKeyMask());
		putValue(ACCELERATOR_KEY, ks);
	}

	/**
	 * Register an action against the exporter that registered the action.
	 * 
	 */
	public void registerAction(final ExportPlugin plugin,
			final ExportAlgoAction action) {
		// Only the first registration per plugin class key counts; a later plugin or action with
		// the same key is ignored.
		if (actionsByClassKey.get(plugin.getClassKey()) == null) {
			actionsByClassKey.put(plugin.getClassKey(), action);
			plugins.add(plugin);
			// Keeps the list in name order after every add, so table rows appear alphabetically
			// before any column sort.
			Collections.sort(plugins, new PluginNameComparator(this));
		}
	}

	protected void execute(final ActionEvent e) throws Exception {

		// This manager will be relevant for the plugins to query in the
		// pluginTableModel.
		com.zalvevio.api.free.framework.currentobject.CurrentObjectsContainer containerManager = manager
				.getWorkspaceManager().getCurrentObjectsContainer();
		// Must be set before the table is built, because column 3 of PluginTableModel reads it to
		// compute support per exporter.
		currentObjectTypes = containerManager
				.getCurrentObjectTypes(CurrentObjectsContainer.Modifier.SELECTED);

		// A new search model and sorter wrap the same PluginTableModel on every run, so each
		// dialog starts unfiltered.
		searchModel = new SearchTableModel(pluginTableModel);
		sorter = new TableSorter(searchModel);

		final ClcTable table = new ClcTable(sorter);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		sorter.setClcTable(table);
		sorter.setTableHeader(table.getTableHeader());

		final ClcDialog dialog = new ClcDialog(manager.getCurrentMainFrame(),
				"Select", "Cancel", null) {
			private static final long serialVersionUID = -3603141858527243976L;

			@Override
			protected void confirmPressed() {
				super.confirmPressed();
				runSelectedExporter(table, e);
			}

			@Override
			protected void cancelPressed() {
				super.cancelPressed();
			}
		};

		table.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(final KeyEvent event) {

				if (event.getKeyCode() == KeyEvent.VK_ENTER) {
					// Enter and double-click close the selector before running the exporter,
					// passing on the event that opened the selector.
					dialog.dispose();
					runSelectedExporter(table, e);
				}
			}
		});

		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(final MouseEvent event) {
				super.mouseClicked(event);
				if (event.getClickCount() == 2) {
					dialog.dispose();
					runSelectedExporter(table, e);
				}
			}
		});

		// Confirm stays disabled until a row is selected or exactly one row is left, matching the
		// single-row fallback in runSelectedExporter.
		dialog.getConfirmButton().setEnabled(false);
		table.getSelectionModel().addListSelectionListener(
				new ListSelectionListener() {

					@Override
					public void valueChanged(final ListSelectionEvent e) {
						boolean enabled = table.getRowCount() == 1
								|| table.getSelectedRow() >= 0;

						dialog.getConfirmButton().setEnabled(enabled);

					}
				});

		// Filtering changes the row count without a selection event, so the confirm state must be
		// recomputed here as well.
		searchModel.addTableModelListener(new TableModelListener() {

			@Override
			public void tableChanged(final TableModelEvent e) {
				boolean enabled = table.getRowCount() == 1
						|| table.getSelectedRow() >= 0;

				dialog.getConfirmButton().setEnabled(enabled);

			}
		});

		JPanel panel = new JPanel();
		panel.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();

		final JTextField searchField = new SearchTableTextField(
				new SearchTableTextField.SearchStrategy() {

					@Override
					public void search(final String text) {
						searchModel.search(text);

					}
				}, 10);

		searchField.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(final KeyEvent e) {
				super.keyReleased(e);
				if (e.getKeyCode() == KeyEvent.VK_DOWN) {
					// Deferred so that the focus and selection change happen after the current key
					// event has been handled.
					SwingUtilities.invokeLater(new Runnable() {

						@Override
						public void run() {
							table.requestFocus();
							table.getSelectionModel().setSelectionInterval(
									0, 0);

						}
					});

				}
			}
		});

		table.setRowHeight(30);
		table.addFocusListener(new FocusListener() {

			@Override
			public void focusLost(final FocusEvent e) {
				// Do nothing
			}

			@Override
			public void focusGained(final FocusEvent e) {
				// Selects the first row on entry so that Enter works without first clicking a row.
				if (table.getSelectedRow() == -1 && table.getRowCount() > 0) {
					table.changeSelection(0, 0, false, false);
				}
			}
		});

		// First row: Filter buffer
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1;
		c.weighty = 0;
		c.gridx = 0;
		c.gridy = 0;
		panel.add(searchField, c);

		// Second row: Jtable with menu alternatives
		c.weightx = 1;
		c.weighty = 1;
		c.gridx = 0;
		c.gridy = 1;

		panel.add(new JScrollPane(table), c);

		// Preferred widths of the four columns
		table.getColumnModel().getColumn(0).setPreferredWidth(170);
		table.getColumnModel().getColumn(1).setPreferredWidth(350);
		table.getColumnModel().getColumn(2).setPreferredWidth(85);
		table.getColumnModel().getColumn(3).setPreferredWidth(145);

		dialog.setComponent(panel);
		dialog.setSize(750, 480);
		dialog.setTitle("Select export format");
		dialog.setLocationRelativeTo(manager.getCurrentMainFrame());
		dialog.setModal(true);
		searchField.addFocusListener(new FocusListener() {

			boolean firstFocus = true;

			@Override
			public void focusLost(final FocusEvent e) {
				// Do nothing
			}

			@Override
			public void focusGained(final FocusEvent e) {
				// Only the first focus restores the previous filter; selectAll lets typing replace
				// it.
				if (firstFocus) {
					searchField.setText(lastFilterChoice);
					searchField.requestFocus();
					searchField.selectAll();
					firstFocus = false;
				}

			}
		});
		// A restored filter triggers a search that changes the rows, so the last exporter is
		// selected only after the first search ends; with no filter it can be selected at once.
		if (lastFilterChoice != null && lastFilterChoice.length() > 0) {
			searchModel.addSearchListener(new SearchTableModel.SearchListener() {

				private boolean firstSearch = true;

				@Override
				public void searchStarted(final Activity activity)
						throws SearchTableModel.CannotSearchInCurrentStateException {
					// Do nothing
				}

				@Override
				public void searchEnded() {
					if (firstSearch) {
						selectLastExporterRow(table);
						firstSearch = false;
					}

				}
			});
		} else {
			selectLastExporterRow(table);
		}

		// Modal, so this blocks until the dialog closes; the filter text is then saved whether the
		// user confirmed or cancelled.
		dialog.setVisible(true);

		lastFilterChoice = searchField.getText();
	}

	@Override
	public Serializable getUserState() {

		HashMap<String, String> state = new HashMap<String, String>();
		state.put("last_filter_choice", lastFilterChoice);
		state.put("last_exporter_choice", lastExporterChoice);

		return state;
	}

	@Override
	public void setUserState(final java.io.Serializable state) {
		// The state must be the HashMap built by getUserState; a missing key yields null, and a
		// null exporter choice is handled in selectLastExporterRow.
		HashMap<String, String> stateMap = (HashMap<String, String>) state;
		lastFilterChoice = stateMap.get("last_filter_choice");
		lastExporterChoice = stateMap.get("last_exporter_choice");
	}

	private void selectLastExporterRow(final JTable table) {

		/*
		 * Sort on the supported format column before selecting the last used
		 * exporter.
		 */
		sorter.setSortingStatus(3, -1);
		// Null means no exporter was chosen before; the sort above still applies.
		if (lastExporterChoice == null) {
			return;
		}

		for (int i = 0; i < sorter.getRowCount(); i++) {

			// Column index 4, one past the visible columns, is the hidden column that returns the
			// plugin itself. Reading through the sorter keeps i in the table's row order.
			ExportPlugin plugin = (ExportPlugin) sorter.getValueAt(i,
					pluginTableModel.getColumnCount());
			if (plugin != null && plugin.getClassKey().equals(lastExporterChoice)) {
				table.setRowSelectionInterval(i, i);
				int rowHeight = table.getRowHeight();
				// Assumes a uniform row height (30 set above): row 5 starts at y = 5 * 30 = 150.
				table.scrollRectToVisible(new Rectangle(0, i * rowHeight, 1,
						rowHeight));
				break;
			}
		}

	}

	/**
	 * Try to show the selected exporter. If there is only one row left then
	 * that one gets selected even when the user haven't selected a plugin
	 * explicitly.
	 * 
	 * @param table
	 * @param eventTrigger
	 */
	private void runSelectedExporter(final JTable table,
			final ActionEvent eventTrigger) {
		String classKey = null;
		int row = table.getSelectedRow();

		// The user has actually selected a row
		if (row >= 0 && row < searchModel.getRowCount()) {

			ExportPlugin plugin = (ExportPlugin) sorter.getValueAt(row,
					pluginTableModel.getColumnCount());
			classKey = plugin.getClassKey();
			ExportAlgoAction action = actionsByClassKey.get(classKey);

			if (action != null) {
				action.actionPerformed(eventTrigger);
			}

		} else {
			// Simply pick the first row if there is only one left
			if (table.getRowCount() == 1) {

				ExportPlugin plugin = (ExportPlugin) sorter.getValueAt(0,
						pluginTableModel.getColumnCount());

				classKey = plugin.getClassKey();

				ExportAlgoAction action = actionsByClassKey.get(classKey);
				if (action != null) {
					action.actionPerformed(eventTrigger);
				}
			}
		}
		// If some of the cases above were met, then save the last choice
		if (classKey != null) {
			lastExporterChoice = classKey;
		}

	}

	/**
	 * Table model for exporter plugins.
	 */
	private class PluginTableModel extends AbstractTableModel {

		private static final long serialVersionUID = 1L;

		/** Column names. */
		private final String[] columnNames = { "Name", "Description",
				"Extension", "Supported format" };

		@Override
		public int getRowCount() {
			return plugins.size();
		}

		@Override
		public int getColumnCount() {
			return columnNames.length;
		}

		@Override
		public Object getValueAt(final int row, final int column) {

			ExportPlugin plugin = plugins.get(row);

			switch (column) {
			case 0:
				return plugin.getName();
			case 1:
				return plugin.getDescription();
			case 2:
				// Shows all extensions in Arrays.toString form, e.g. "[a, b]".
				return Arrays.toString(plugin.getExportFormat().getFileExtension());
			case 3:

				// Without known current objects every format counts as
				// supported.
				SupportLevel support = SupportLevel.YES;
				// Each type is tested on its own. YES if all pass, NO if none pass, PARTLY if
				// mixed. Example: [passes, fails] gives YES, then PARTLY; [fails, passes] gives
				// NO, then PARTLY. An empty type array stays YES.
				if (currentObjectTypes != null) {
					boolean anySupported = false;
					for (Class<?> type : currentObjectTypes) {
						if (plugin.canExport(new Class[] { type })) {
							anySupported = true;
							if (support == SupportLevel.NO) {
								support = SupportLevel.PARTLY;
							}
						} else {
							if (support == SupportLevel.YES) {
								support = anySupported ? SupportLevel.PARTLY : SupportLevel.NO;
							}
						}

					}
				}

				SupportValue supportValue = new SupportValue(support);

				return supportValue;
			// Not counted by getColumnCount, so the table never shows it; only direct getValueAt
			// calls with index 4 reach it.
			case 4:
				// Hidden column holding the plugin itself
				return plugin;

			default:
				break;
			}

			return null;
		}

		@Override
		public String getColumnName(final int column) {
			return columnNames[column];
		}

		@Override
		public Class<?> getColumnClass(final int column) {

			switch (column) {
			case 0:
				return String.class;
			case 1:
				return String.class;
			case 2:
				return String.class;
			case 3:
				return SupportValue.class;
			default:
				break;
			}
			return null;
		}
	}

	/**
	 * An enum like type with a simple adapter for the table comparator.
	 */
	private static final class SupportValue implements
			Comparable<SupportValue>, BytePackable, Serializable {

		private static final long serialVersionUID = 1L;

		/**
		 * The internal support level.
		 */
		private SupportLevel support;

		/**
		 * Create a support value container with a given level.
		 */
		public SupportValue(final SupportLevel support) {
			this.support = support;
		}

		/**
		 * Create an uninitialized support value - only used for building an
		 * empty object for the unpack function.
		 */
		private SupportValue() {
		}

		@Override
		public void pack(final BytePackingOutputStream out) throws IOException {
			// Stored as the enum ordinal, so reordering YES, NO and PARTLY changes what stored
			// values mean. An out-of-range int makes unpack throw ArrayIndexOutOfBoundsException.
			out.packInt(support.ordinal());

		}

		@Override
		public void unpack(final BytePackingInputStream in) throws IOException,
				ClassNotFoundException {
			support = SupportLevel.values()[in.unpackInt()];
		}

		@Override
		public String toString() {
			return support.toString();
		}

		/**
		 * Convenience implementation of write object in Serializable.
		 */
		private void writeObject(final ObjectOutputStream out)
				throws IOException {
			out.writeInt(support.ordinal());
		}

		/**
		 * Convenience implementation of read object in Serializable.
		 */
		private void readObject(final ObjectInputStream in) throws IOException,
				ClassNotFoundException {
			support = SupportLevel.values()[in.readInt()];
		}

		@Override
		public int compareTo(final SupportValue o) {
			// Compares by sortOrder, not ordinal: NO (0) < PARTLY (1) < YES (2).
			return support.getSortOrder().compareTo(o.support.getSortOrder());
		}

	}

	/**
	 * Internal enum type with the different support levels.
	 */
	private static enum SupportLevel {

		/** Support for all */
		YES("Yes", 2),
		/** Support for none */
		NO("No", 0),
		/** Support for some */
		PARTLY("For some elements", 1);

		/** Human readable version. */
		private final String label;

		/** Position when sorting. */
		private final Integer sortOrder;

		/**
		 * Create a new support level with a hardcoded human readable version.
		 */
		private SupportLevel(final String label, final Integer sortOrder) {
			this.label = label;
			this.sortOrder = sortOrder;
		}

		@Override
		public String toString() {
			return label;
		}

		/**
		 * @return the sortOrder
		 */
		public Integer getSortOrder() {
			return sortOrder;
		}
	}
}
