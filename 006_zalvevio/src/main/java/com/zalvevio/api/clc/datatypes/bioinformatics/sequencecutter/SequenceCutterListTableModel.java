/*
 * Adapts a list of restriction-enzyme cutters to a nine-column table: one row per cutter, with
 * cell values, hover descriptions and header tooltips chosen by column index. The model keeps its
 * own row list, which addCutter, removeCutter and setCutters change, and each change fires the
 * matching table event so the view redraws. Selected rows arrive through rowsSelected and are kept
 * for later reads. When the user right-clicks with rows selected, getCellActionGroup offers an
 * action that builds a new cutter list and receives this model.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter;

import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.plugins.actions.CreateCutterListFromSelectionAction;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.editors.framework.RepaintableTableModel;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JTable;

public class SequenceCutterListTableModel extends RepaintableTableModel implements CutterListTableModel {

    private static final long serialVersionUID = 6294622469868089781L;
    private List<SequenceCutter> cutters;
    /**
     * Header texts in display order; the column indices used by getValueAt, getDescription and
     * getToolTip follow this array, so reordering it means updating all three switches.
     */
    private final String[] columnNames = {"Name", "Recognition sequence", "Length", "Overhang", "Suppliers", "Methylation sensitivity", "Recognizes palindrome", "Star activity", "Popularity"};
    private int[] selectedRows;
    /**
     * The cutter list object passed to the two-argument constructor, returned as given by
     * getSequenceCutterObject; the no-argument constructor leaves it null.
     */
    private SequenceCutterList seqcutterobj;

    public SequenceCutterListTableModel(List<SequenceCutter> cutters,SequenceCutterList sco) {
        if(cutters != null) {
            // Copies the caller's list, so later adds and removes on this model do not change the
            // caller's list.
            this.cutters = new ArrayList<SequenceCutter>(cutters);
        }
        seqcutterobj=sco;
    }

    public SequenceCutterList getSequenceCutterObject() {
        return seqcutterobj;
    }

    @Override
    public ActionGroup getCellActionGroup(int row, int col, int[] selectedRows, JTable table, MouseEvent event) {
        // The popup is offered only when at least one row is selected; with no selection the
        // method returns null.
        if(selectedRows.length >= 1) {
            CreateCutterListFromSelectionAction action = new CreateCutterListFromSelectionAction(this);
            action.init(WorkbenchManager.getSharedInstance());
            
            ActionGroup group = new ActionGroup(WorkbenchManager.getSharedInstance(), "", "", ActionGroup.AREATYPE, null);
            group.addAction(action);
            return  group;
        }
        return null;
    }


    /**
     * Starts with an empty row list and no cutter list object.
     */
    public SequenceCutterListTableModel() {
        cutters = new ArrayList<SequenceCutter>();
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public String getHeaderText() {
        return "Table of restriction enzymes";
    }

    @Override
    public String getDescription(int row, int col) {
        switch (col) {
            case 0:
                return "Name of the enzyme";
            case 1:
                return "The DNA pattern recognized by the enzyme";
            case 2:
                return "The restriction site length";
            case 3:
                return "The overhang type produced after cutting";
            case 4:
                // Joins the row's supplier names into one HTML block with a line break between
                // names, so names A and B give "<html>A<br>B</html>", and no suppliers give
                // "<html></html>".
                List<String> names = getCutter(row).getSuppliers();
                StringBuilder s = new StringBuilder();
                s.append("<html>");
                for (int i = 0; i < names.size(); i++) {
                    if (i == names.size() - 1) {
                        s.append(names.get(i));
                    } else {
                        s.append(names.get(i)).append("<br>");
                    }
                }
                s.append("</html>");
                return s.toString();
            case 5:
                return "Type of methylation which inhibits cutting";
            case 6:
                return "Is the recognition sequence a palindrome?";
            case 7:
                return "References: " + getCutter(row).getStarActivityReferences();
            case 8:
                return "Index of the number of references to this enzyme";
            default:
                return null;
        }
    }

    @Override
    public String getToolTip(int columnIndex) {
        switch (columnIndex) {
            case 0:
                return "Name of the Enzyme";
            case 1:
                return "The DNA pattern recognized by the enzyme";
            case 2:
                return "The restriction site length";
            case 3:
                return "The overhang type produced after cutting";
            case 4:
                return "Commercial suppliers of the enzyme";
            case 5:
                return "Type of methylation which inhibits cutting";
            case 6:
                return "Is the recognition sequence a palindrome?";
            case 7:
                return "Does it provide star activity?";
            case 8:
                return "Index of the number of references to this enzyme";
            default:
                return super.getToolTip(columnIndex);
        }
    }

    @Override
    public String getColumnName(int column) {
        return columnNames[column];
    }

    @Override
    public int getRowCount() {
        return cutters.size();
    }

    /*
     * Adds a cutter to the list.
     * Only cutters with unique names are added.
     */
    @Override
    public void addCutter(SequenceCutter cutter) {

        // Rejects a cutter whose name equals that of any existing row, using a linear scan over
        // all rows.
        boolean canBeAdded = true;
        for (SequenceCutter element : cutters) {
            if (cutter.getName().equals(element.getName())) {
                canBeAdded = false;
                break;
            }
        }
        if (canBeAdded) {
            cutters.add(cutter);
            // The new row is always appended at the end, so with three existing rows the event
            // covers index 3 only.
            fireTableRowsInserted(cutters.size() - 1, cutters.size() - 1);
        }

    }

    @Override
    public void rowsSelected(int[] rowsSelected) {
        // Stores the caller's array as given; getSelectedRows returns the same array, or null
        // before any selection.
        this.selectedRows = rowsSelected;
    }

    public int[] getSelectedRows() {
        return selectedRows;
    }

    @Override
    public void removeCutter(int[] removed) {

        // Sorts the caller's array in place so the single pass below can step through the indices
        // in order alongside the rows.
        Arrays.sort(removed);
        List<SequenceCutter> newCutters = new ArrayList<SequenceCutter>();
        int i = 0;
        int n = cutters.size();
        for (int j = 0; j < n; j++) {
            // Keeps row j unless it equals the next index to remove. For five rows and indices {3,
            // 1}: after sorting to {1, 3}, rows 0, 2 and 4 are kept and rows 1 and 3 are skipped.
            if (i == removed.length || j < removed[i]) {
                newCutters.add(cutters.get(j));
            } else if (i < removed.length && removed[i] <= j) {
                i++;
            }
        }
        cutters = newCutters;
        // A full data-changed event is fired because several rows may have gone from anywhere in
        // the table.
        fireTableDataChanged();
    }

    @Override
    public SequenceCutter getCutter(int rowNumber) {
        return cutters.get(rowNumber);
    }

    @Override
    public Object getValueAt(int row, int col) {
        SequenceCutter cutter = cutters.get(row);
        switch (col) {
            case 0:
                return cutter.getName();
            case 1:
                return cutter.getPattern();
            case 2:
                // The site length is the length of the recognition pattern string.
                return cutter.getPattern().length();
            case 3:
                // The overhang sequence is added after the type, as "type - overhang", only when
                // it is not empty.
                if (cutter.getOverhang().length() > 0) {
                    return cutter.getOverhangType() + " - " + cutter.getOverhang();
                } else {
                    return cutter.getOverhangType();
                }
            case 4:
                return cutter.getSuppliersAsString();
            case 5:
                return cutter.getMethylationDescription();
            case 6:
                if (cutter.isPalindromic()) {
                    return "Yes";
                } else {
                    return "No";
                }
            case 7:
                return cutter.getStarActivity();
            case 8:
                // The popularity value is shown as text built by StringTools.createStringOf with
                // the '*' character.
                return StringTools.createStringOf(cutter.getPopularity(), '*');
            default:
                return "Not available";
        }
    }

    @Override
    public List<SequenceCutter> getAllCutters() {
        return cutters;
    }

    @Override
    public void setCutters(List<SequenceCutter> newCutters) {
        // Stores the given list itself rather than a copy, then tells the view that all rows
        // changed.
        this.cutters = newCutters;
        fireTableDataChanged();
    }
}
