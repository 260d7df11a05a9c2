/*
 * A Swing table header that keeps a list of column groups and always installs a
 * GroupableTableHeaderUI, whatever UI is passed to setUI. Column reordering is always off, since
 * the override ignores its argument. getColumnGroups asks each top-level group in turn for the
 * groups it reports for a column. getToolTipText uses those groups to stack group bands from the
 * top of each column and picks the one under the mouse.
 */
package com.zalvevio.api.clc.gui.components.table;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.plaf.TableHeaderUI;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Table header that can show column groups spanning several columns.
 */
public class GroupableTableHeader extends JTableHeader {
    private static final long serialVersionUID = 4865691452798182618L;
    protected Vector<ColumnGroup> columnGroups = new Vector<>();

    public GroupableTableHeader(TableColumnModel model) {
        super(model);
        // The override below ignores its argument, so the header stays non-reorderable whatever
        // value is requested.
        setReorderingAllowed(false);
    }

    @Override
    public void setUI(TableHeaderUI ui) {
        // The given UI is discarded, and a fresh GroupableTableHeaderUI is created each time,
        // including when updateUI runs after a look-and-feel change.
        super.setUI(new GroupableTableHeaderUI());
    }

    @Override
    public void setReorderingAllowed(boolean b) {
        reorderingAllowed = false;
    }

    public void addColumnGroup(ColumnGroup g) {
        columnGroups.addElement(g);
    }

    @Override
    public void removeAll() {
        // Only the group list is cleared; unlike the inherited method, no child components are
        // removed from the header.
        columnGroups.removeAllElements();
    }

    // the column groups containing the given column, or null if there are none
    public Enumeration<ColumnGroup> getColumnGroups(TableColumn col) {
        if (columnGroups.isEmpty()) return null;
        Enumeration<ColumnGroup> groupElements = columnGroups.elements();
        while (groupElements.hasMoreElements()) {
            ColumnGroup cGroup = groupElements.nextElement();
            // The first top-level group that returns a non-null result wins, and later groups are
            // never consulted for this column.
            Vector<ColumnGroup> vRet = cGroup.getColumnGroups(col, new Vector<ColumnGroup>());
            if (vRet != null) {
                return vRet.elements();
            }
        }
        return null;
    }

    @Override
    public String getToolTipText(MouseEvent event) {
        Point p = event.getPoint();
        ColumnGroup currentColumnGroup = null;

        // Find the group, show the tooltip
        // Look under the pointer for a ColumnGroup.
        int index = 0;
        // Tracks the top-left corner of the current column's header cell, moving right by each
        // column's width and resetting y to 0 after each column.
        Point pLocation = new Point(0, 0);
        Enumeration<TableColumn> enumeration = getColumnModel().getColumns();
        while (enumeration.hasMoreElements()) {
            TableColumn aColumn = enumeration.nextElement();
            Enumeration<ColumnGroup> cGroups = getColumnGroups(aColumn);
            boolean foundColumnGroup = false;
            if (cGroups != null) {
                int groupHeight = 0;
                while (cGroups.hasMoreElements() && !foundColumnGroup) {
                    ColumnGroup cGroup = cGroups.nextElement();
                    Rectangle groupRectangle = new Rectangle(pLocation);
                    Dimension d = cGroup.getSize(getTable());
                    groupRectangle.width = d.width;
                    groupRectangle.height = d.height;
                    // Groups are stacked downward in enumeration order, each band starting where
                    // the previous one ended. For example, with heights 20 and 20 and p.y 30, the
                    // first band ends at 20 and is skipped, while the second ends at 40 and holds
                    // the point.
                    groupHeight += groupRectangle.height;
                    pLocation.y = groupHeight;
                    if (p.y >= groupHeight) {
                        // this group does not contain the p y position, continue search for the right one
                        continue;
                    }

                    foundColumnGroup = true;
                    // currentColumnGroup lives across columns within this call, so a group
                    // spanning several columns is tested once, at the first column whose band
                    // holds p.y. Because its rectangle has the group's full width, that one test
                    // covers the whole span.
                    if (currentColumnGroup == cGroup) {
                        continue; // still under the same column group
                    }

                    currentColumnGroup = cGroup;
                    if (groupRectangle.contains(p)) {
                        return cGroup.getHeaderValue().toString();
                    }
                }
            }

            pLocation.x = pLocation.x + aColumn.getWidth();
            pLocation.y = 0;
            index++;
        }

        // If no group rectangle holds the point, for example below all group bands, the column
        // under the mouse supplies the tooltip text. Outside every column, the header's own
        // tooltip text is used.
        if ((index = columnAtPoint(p)) != -1) {
            TableColumn column = columnModel.getColumn(index);
            return column.getHeaderValue().toString();
        }
        return getToolTipText();
    }
}
