/*
 * Tracks which table columns are shown and in what order, keyed by column name so choices survive
 * changes in column positions. setTableModel reads names and tooltips from a
 * RepaintableTableModel, gives each not-yet-known name a default visibility, and rebuilds the
 * order. loadModel merges saved name sets and restores the order by name, and saveModel writes
 * them back. The order is held twice, as indices in columnOrderToIndex and as names in
 * orderedColumnNames, kept in step by updateOrderedColumnNames. Changes fire a model-changed
 * event, but the NoEditorUpdate moves fire a NoTableUpdateSidePanelEvent instead.
 */
package com.zalvevio.api.clc.plugins.editors.table;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.free.editors.framework.RepaintableTableModel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelEvent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.IntStream;

import org.slf4j.Logger;

/**
 * Driver for table side panel, the model encapsulates which table columns to show.
 */
public class TableSidePanelModel extends SidePanelModel {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.UserInterface, TableSidePanelModel.class);

    /**
     * Key for a positional boolean array; loadModel reads it, but saveModel writes only the
     * name-based keys.
     */
    static final String COLUMN_USED = "column_used";
    public static final String COLUMN_NAMES_USED = "columnNamesUsed";
    static final String COLUMN_NAMES_NOT_USED = "columnNamesNotUsed";
    static final String COLUMN_ORDER = "columnOrder";
    private String[] columnNames;
    private String[] columnTooltips;
    /**
     * Kept after loadModel so a later setTableModel can apply it when its length matches the
     * column count.
     */
    private boolean[] oldSettingUsedColumns = null;
    /**
     * A name can sit in both sets after loadModel; isColumUsed then reports it hidden.
     */
    private final Set<String> columnsUsed = new HashSet<>();
    private final Set<String> columnsNotUsed = new HashSet<>();

    /**
     * Position in the display maps to column index, so [2, 0, 1] shows column 2 first.
     */
    private LinkedList<Integer> columnOrderToIndex = new LinkedList<>();
    private List<String> orderedColumnNames = new ArrayList<>();

    public TableSidePanelModel(String title) {
        super(title);
    }

    public TableSidePanelModel() {
        this("Show column");
    }

    public void loadModel(State model) {
        oldSettingUsedColumns = model.get(COLUMN_USED, boolean[].class);
        // The positional array is applied only when it fits the current columns, and the saved
        // name sets merged below override it.
        if(oldSettingUsedColumns != null && columnNames != null && columnNames.length == oldSettingUsedColumns.length) {
            setColumnsUsed(oldSettingUsedColumns);
        }
        Set<String> newColumnsUsed = new HashSet<>();
        Set<String> newColumnsNotUsed = new HashSet<>();
        Set<?> set = model.get(COLUMN_NAMES_USED, Set.class);
        if(set != null) {
            newColumnsUsed.addAll((Set<String>)set);
        }
        set = model.get(COLUMN_NAMES_NOT_USED, Set.class);
        if(set != null) {
            newColumnsNotUsed.addAll((Set<String>)set);
        }
        // A name in both saved sets ends up in both live sets; names in neither keep their current
        // state.
        columnsUsed.removeAll(newColumnsNotUsed);
        columnsUsed.addAll(newColumnsUsed);
        columnsNotUsed.removeAll(newColumnsUsed);
        columnsNotUsed.addAll(newColumnsNotUsed);
        orderedColumnNames = new ArrayList<>();
        List<String> columnOrder = model.get(COLUMN_ORDER, List.class);
        if(columnOrder != null) {
            // Without known columns the saved names are kept as they are, and setTableModel later
            // resolves them to indices.
            if(columnNames != null && columnNames.length > 0) {

                LinkedList<Integer> columnOrderToIndexRestored = new LinkedList<>();
                boolean[] columnsRestoredByIndex = new boolean[columnNames.length];
                // Names match case-insensitively and each index is taken once, so with columns [A,
                // B, C] a saved order ["b", "a"] becomes [1, 0] and then gets 2 appended.
                for(String columnName : columnOrder) {
                    for(int i = 0; i < columnNames.length; i++) {
                        if(columnNames[i].equalsIgnoreCase(columnName)) {
                            if(!columnsRestoredByIndex[i]) {
                                columnOrderToIndexRestored.add(i);
                                columnsRestoredByIndex[i] = true;
                            }
                            break;
                        }
                    }
                }
                //Add columns not restored
                for(int i = 0; i < columnsRestoredByIndex.length; i++) {
                    if(!columnsRestoredByIndex[i]) {
                        columnOrderToIndexRestored.add(i);
                    }
                }
                columnOrderToIndexRestored.stream().forEach(i -> orderedColumnNames.add(columnNames[i]));
                columnOrderToIndex = columnOrderToIndexRestored;
                updateOrderedColumnNames();

            } else {
                orderedColumnNames.addAll(columnOrder);
                columnOrderToIndex = new LinkedList<>();
            }
        }
        fireModelChanged();
    }

    public State saveModel() {
        State map = new State();
        map.put(COLUMN_NAMES_USED, new HashSet<String>(columnsUsed));
        map.put(COLUMN_NAMES_NOT_USED, new HashSet<String>(columnsNotUsed));
        // The order is saved as names rather than indices so it still applies if columns are later
        // reordered or added.
        map.put(COLUMN_ORDER, new ArrayList<>(columnOrderToIndex.stream().map(i -> columnNames[i]).toList()));
        return map;
    }

    @Override
    public String getId() {
        return "TableSidePanelModel";
    }

    public String getColumnName(int column) {
        return columnNames[column];
    }

    public String getToolTip(int column) {
        return columnTooltips[column];
    }

    public void setTableModel(RepaintableTableModel tableModel, boolean[] defaultColumns) {
        LOGGER.debug("setTableModel with defaultColumns {}", defaultColumns);
        columnNames = new String[defaultColumns.length];
        columnTooltips = new String[defaultColumns.length];
        for(int i = 0; i < defaultColumns.length; i++) {
            String columnName = tableModel.getColumnName(i);
            columnNames[i] = columnName;
            columnTooltips[i] = tableModel.getToolTip(i);
            // Only names with no recorded choice get a default, so loaded or user choices persist
            // when the table model is replaced.
            if(!columnsUsed.contains(columnName) && !columnsNotUsed.contains(columnName)) {
                boolean columnUsed;
                if (oldSettingUsedColumns != null && oldSettingUsedColumns.length == defaultColumns.length) {
                    columnUsed = oldSettingUsedColumns[i];
                } else {
                    columnUsed = defaultColumns[i];
                }
                if(columnUsed){
                    columnsUsed.add(columnName);
                } else {
                    columnsNotUsed.add(columnName);
                }
            }
        }
        LinkedList<Integer> newColumnOrderToIndex = new LinkedList<>();
        boolean[] columnsMatchedByIndex = new boolean[columnNames.length];
        // Unlike loadModel this match is case-sensitive; with orderedColumnNames [C, A] and
        // columns [A, B, C] the result is [2, 0, 1].
        for(String orderedColumnName: orderedColumnNames) {
            for(int i = 0; i < columnNames.length; i++) {
                if(orderedColumnName.equals(columnNames[i])) {
                    newColumnOrderToIndex.add(i);
                    columnsMatchedByIndex[i] = true;
                }
            }
        }
        //Add remaining column
        for(int i = 0; i < columnsMatchedByIndex.length; i++) {
            if(!columnsMatchedByIndex[i]) {
                newColumnOrderToIndex.add(i);
            }
        }
        columnOrderToIndex = newColumnOrderToIndex;
        updateOrderedColumnNames();
        fireModelChanged();
    }

    public void setColumnUsed(int column, boolean isUsed) {
        setColumnUsed(column, isUsed, true);
    }

    /**
     * Passing refresh as false lets setColumnsUsed update many columns and fire one event at the
     * end.
     */
    private void setColumnUsed(int column, boolean isUsed, boolean refresh) {
        String columnName = columnNames[column];
        if(isUsed) {
            columnsNotUsed.remove(columnName);
            columnsUsed.add(columnName);
        } else {
            columnsNotUsed.add(columnName);
            columnsUsed.remove(columnName);
        }
        if(refresh) {
            fireModelChanged();
        }
    }

    /**
     * Only names already in one of the sets move; a column unknown to both stays unknown.
     */
    public void setColumnUsedAll(boolean isUsed) {
        if(isUsed) {
            columnsUsed.addAll(columnsNotUsed);
            columnsNotUsed.clear();
        } else {
            columnsNotUsed.addAll(columnsUsed);
            columnsUsed.clear();
        }
        fireModelChanged();
    }

    public void setColumnsUsed(boolean[] used) {
        for(int i = 0; i < used.length; i++) {
            // Index i of the array refers to columnNames[i], so the array must not be longer than
            // the column count.
            setColumnUsed(i, used[i], false);
        }
        fireModelChanged();
    }

    public boolean isColumUsed(int column) {
        String columnName = columnNames[column];
        // Requires the name to be in the used set and absent from the not-used set.
        return columnsUsed.contains(columnName) && !columnsNotUsed.contains(columnName);
    }

    public int getColumnCount() {
        return columnNames.length;
    }

    /**
     * True when no name is in both the used and not-used sets.
     */
    boolean isColumnsUsedConsistent() {
        //Sanity check
        Set<String> used = new HashSet<>(columnsUsed);
        used.retainAll(columnsNotUsed);
        return used.isEmpty();
    }

    /**
     * Restores the order 0 to n-1 of the current table model.
     */
    void setColumnOrderToDefault() {
        LinkedList<Integer> defaultColumnOrder = new LinkedList<>();
        IntStream.range(0, columnNames.length).forEach(i-> defaultColumnOrder.add(i));
        columnOrderToIndex = defaultColumnOrder;
        updateOrderedColumnNames();
        fireModelChanged();
    }

    /**
     * Returns the live list, not a copy.
     */
    List<Integer> getColumnOrderToIndex() {
        return columnOrderToIndex;
    }

    /**
     * Places the column with index directly after the column with movedToFollowIndex; nothing
     * happens if either is absent from the order.
     */
    void moveColumnNoEditorUpdate(int index, int movedToFollowIndex) {
        Integer order = null;
        Integer movedToFollowOrder = null;
        for(int i = 0; i < columnOrderToIndex.size(); i++) {
            if(columnOrderToIndex.get(i) == index) {
                order = i;
            }
            if(columnOrderToIndex.get(i) == movedToFollowIndex) {
                movedToFollowOrder = i;
            }
        }
        if(order != null && movedToFollowOrder != null) {

            // With order [0, 1, 2, 3], following 2 with 0 gives increment 2 and [1, 2, 0, 3];
            // following 0 with 3 gives increment -2 and [0, 3, 1, 2], because removal shifts later
            // positions down by one.
            int increment = movedToFollowOrder > order ? movedToFollowOrder - order : movedToFollowOrder - order + 1;
            moveColumnByOrder(order, increment);
            fireModelChanged(new NoTableUpdateSidePanelEvent());
        }
    }
    /**
     * Moves the column to the front by an increment of minus its position, which lands it at
     * position 0.
     */
    void moveColumnFirstNoEditorUpdate(int index) {
        Integer indexOrder = null;
        for(int i = 0; i < columnOrderToIndex.size(); i++) {
            if(columnOrderToIndex.get(i) == index) {
                indexOrder = i;
                break;
            }
        }
        if(indexOrder != null) {
            moveColumnByOrder(indexOrder, -indexOrder);
            fireModelChanged(new NoTableUpdateSidePanelEvent());
        }
    }

    /**
     * Shifts the column by increment positions, clamped to the list ends by moveColumnByOrder.
     */
    void moveColumn(int index, int increment) {
        Integer indexOrder = null;
        for(int i = 0; i < columnOrderToIndex.size(); i++) {
            if(columnOrderToIndex.get(i) == index) {
                indexOrder = i;
                break;
            }
        }
        if(indexOrder != null) {
            moveColumnByOrder(indexOrder, increment);
            fireModelChanged();
        }
    }

    /**
     * With four columns, moving position 1 by +5 leaves three after removal and inserts at min(6,
     * 3) = 3, the end; negative overshoot clamps to 0.
     */
    private void moveColumnByOrder(int order, int increment) {
        Integer movedIndex = columnOrderToIndex.remove(order);
        if(increment > 0) {
            columnOrderToIndex.add(Math.min(order + increment, columnOrderToIndex.size()), movedIndex);
        } else {
            columnOrderToIndex.add(Math.max(order + increment, 0), movedIndex);
        }
        // Called after every reorder so the name list matches the index list.
        updateOrderedColumnNames();
    }

    /**
     * Rebuilds names from indices, so columnNames must cover every index in the order.
     */
    private void updateOrderedColumnNames() {
        orderedColumnNames.clear();
        columnOrderToIndex.forEach(i -> orderedColumnNames.add(columnNames[i]));
    }

    /**
     * Marks moves made through the NoEditorUpdate methods so listeners can tell them apart from
     * other model changes.
     */
    public static class NoTableUpdateSidePanelEvent extends SidePanelEvent {

    }

}
