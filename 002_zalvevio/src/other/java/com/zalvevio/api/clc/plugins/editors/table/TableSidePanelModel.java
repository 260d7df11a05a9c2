package com.zalvevio.api.clc.plugins.editors.table;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.free.editors.framework.RepaintableTableModel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Model class used for saving state.
 * <p>
 * Saving/loading of used columns is a bit complicated because we want to transfer settings between different runs and even
 * different tables with non-exactly-same columns.
 *
 */
public class TableSidePanelModel extends SidePanelModel {

	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.UserInterface, TableSidePanelModel.class);

	/**
	 * Per-index flags from the "column_used" key. They are applied only when their length equals
	 * the current column count.
	 */
	private boolean[] oldSettingUsedColumns = null;
	private String[] columnNames;
	private String[] columnTooltips;
	/**
	 * Each column's setting is keyed by name, so it carries over to tables whose columns differ in
	 * order or number. A name in neither set is unknown and gets a value in setTableModel.
	 */
	private final Set<String> columnsUsed = new HashSet<>();
	private final Set<String> columnsNotUsed = new HashSet<>();

	/**
	 * Creates a new TableSidePanelModel with a title of "Show column".
	 */
	public TableSidePanelModel() {
		super("Show column");
	}

	public void loadModel(State state) {
		oldSettingUsedColumns = state.get("column_used", boolean[].class);
		// While columnNames is still null, the flags are kept and used later by setTableModel for
		// columns not yet known by name.
		if (oldSettingUsedColumns != null && columnNames != null) {
			if (columnNames.length == oldSettingUsedColumns.length) {
				setColumnsUsed(oldSettingUsedColumns);
			}
		}

		Set<String> columnNamesUsed = new HashSet<String>();
		Set<String> columnNamesNotUsed = new HashSet<String>();

		Set<String> nameSetUsed = state.get("columnNamesUsed", Set.class);
		if (nameSetUsed != null) {
			columnNamesUsed.addAll(nameSetUsed);
		}

		Set<String> nameSetNotUsed = state.get("columnNamesNotUsed", Set.class);
		if (nameSetNotUsed != null) {
			columnNamesNotUsed.addAll(nameSetNotUsed);
		}
		// Names from the state win. Each one is taken out of the opposite set, so a name saved as
		// used does not stay in columnsNotUsed. Names the state does not mention keep their
		// current setting.
		columnsUsed.removeAll(columnNamesNotUsed);
		columnsUsed.addAll(columnNamesUsed);
		columnsNotUsed.removeAll(columnNamesUsed);
		columnsNotUsed.addAll(columnNamesNotUsed);
	}

	public State saveModel() {
		State state = new State();
		state.put("columnNamesUsed", new HashSet<String>(columnsUsed));
		state.put("columnNamesNotUsed", new HashSet<String>(columnsNotUsed));
		return state;
	}

	@Override
	public String getId() {
		return TableSidePanelModel.class.getSimpleName();
	}

	public String getColumnName(int i) {
		return columnNames[i];
	}

	public String getToolTip(int i) {
		return columnTooltips[i];
	}

	/**
	 * Tries to set informations from the table model.
	 * @param model will not retain a reference to this model
	 * @param defaultColumns true if column is default selected
	 */
	public void setTableModel(RepaintableTableModel model, boolean[] defaultColumns) {
		LOGGER.debug("setTableModel with defaultColumns {}", defaultColumns);
		// defaultColumns.length sets the column count, so the model must supply names and tooltips
		// for indexes 0 to length - 1.
		columnNames = new String[defaultColumns.length];
		columnTooltips = new String[defaultColumns.length];

		// TODO Another solution would be to just add the non-previously-set columns.
		// The problem with this is that we would want to call setModelSettings after setting the table model in the
		// DelegatingTable and that is not trivial. At least not where the settings have the same names

		for (int i = 0; i < defaultColumns.length; i++) {
			String columnName = model.getColumnName(i);
			columnNames[i] = columnName;
			columnTooltips[i] = model.getToolTip(i);
			// Columns already known by name keep their setting. For example, with used {A} and a
			// new table A,B,C, only B and C fall back to the old flags or the defaults.
			if (!columnsUsed.contains(columnName) && !columnsNotUsed.contains(columnName)) {
				// not recognized from before
				boolean use;
				if (oldSettingUsedColumns != null && oldSettingUsedColumns.length == defaultColumns.length) {
					// from loadModel - use that
					use = oldSettingUsedColumns[i];
				} else {
					// use default
					use = defaultColumns[i];
				}
				if (use) {
					columnsUsed.add(columnName);
				} else {
					columnsNotUsed.add(columnName);
				}
			}
		}

		fireModelChanged();
	}

	public void setColumnUsed(int i, boolean used) {
		setColumnUsed(i, used, true);
	}

	private void setColumnUsed(int i, boolean used, boolean fire) {
		String columnName = columnNames[i];
		if (used) {
			columnsNotUsed.remove(columnName);
			columnsUsed.add(columnName);
		} else {
			columnsNotUsed.add(columnName);
			columnsUsed.remove(columnName);
		}
		if (fire) {
			fireModelChanged();
		}
	}

	public void setColumnUsedAll(boolean used) {
		if (used) {
			columnsUsed.addAll(columnsNotUsed);
			columnsNotUsed.clear();
		} else {
			columnsNotUsed.addAll(columnsUsed);
			columnsUsed.clear();
		}
		fireModelChanged();
	}

	public void setColumnsUsed(boolean[] usedColumns) {
		/* setColumnUsed(int, boolean) changes the collections - this way we don't create a temporary collection */
		for (int i = 0; i < usedColumns.length; i++) {
			setColumnUsed(i, usedColumns[i], false);
		}
		fireModelChanged();
	}

	public boolean isColumUsed(int i) {
		String name = columnNames[i];
		// A name found in both sets counts as not used.
		return columnsUsed.contains(name) && !columnsNotUsed.contains(name);
	}

	public int getColumnCount() {
		return columnNames.length;
	}

}
