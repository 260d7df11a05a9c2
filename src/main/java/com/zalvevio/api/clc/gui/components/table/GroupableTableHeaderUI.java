/*
 * Painting walks the columns left to right; for each column it paints the chain of groups from
 * GroupableTableHeader.getColumnGroups stacked top down, then the column's own heading in the
 * space left below them. A group's rectangle is fixed the first time one of its columns is met and
 * is reused afterwards, so later columns paint the same spanning heading rather than starting a
 * new one. Preferred size adds up the columns' preferred widths and takes the tallest stack of a
 * column heading plus its group headings. The header and rendererPane fields come from
 * BasicTableHeaderUI.
 */
package com.zalvevio.api.clc.gui.components.table;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.plaf.basic.BasicTableHeaderUI;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Paints a GroupableTableHeader: each column under the headings of the groups it belongs to, each
 * group heading once, spanning its columns.
 */
public class GroupableTableHeaderUI extends BasicTableHeaderUI {

    @Override
    public void paint(Graphics g, JComponent c) {
        Rectangle clipBounds = g.getClipBounds();
        // With no column model there is nothing to lay out, so painting stops before getColumns
        // would be called on null.
        if (header.getColumnModel() == null) {
            return;
        }
        // The model index of the column being painted; cellRect.x advances by each column's width,
        // so it tracks that column's left edge.
        int column = 0;
        Dimension size = header.getSize();
        Rectangle cellRect = new Rectangle(0, 0, size.width, size.height);
        Map<ColumnGroup, Rectangle> painted = new HashMap<>();
        Enumeration<TableColumn> columns = header.getColumnModel().getColumns();
        while (columns.hasMoreElements()) {
            // Height and top are reset for each column because the group loop below shrinks and
            // lowers cellRect.
            cellRect.height = size.height;
            cellRect.y = 0;
            TableColumn aColumn = columns.nextElement();
            Enumeration<ColumnGroup> groups = ((GroupableTableHeader) header).getColumnGroups(aColumn);
            if (groups != null) {
                int groupHeight = 0;
                while (groups.hasMoreElements()) {
                    ColumnGroup group = groups.nextElement();
                    Rectangle groupRect = painted.get(group);
                    // First column met for this group: its heading starts at this column's x,
                    // takes its width from getSize, which sums all its columns plus the margin,
                    // and takes its height from the renderer.
                    if (groupRect == null) {
                        groupRect = new Rectangle(cellRect);
                        Dimension d = group.getSize(header.getTable());
                        groupRect.width = d.width;
                        groupRect.height = d.height;
                        painted.put(group, groupRect);
                    }
                    // The group heading is painted again for each of its member columns, in the
                    // same rectangle each time.
                    paintCell(g, groupRect, group);
                    groupHeight += groupRect.height;
                    // Each group level pushes the column cell down; with a header 60 high and
                    // group headings 20 and 15 high, the cell starts at y 35 with height 25.
                    cellRect.height = size.height - groupHeight;
                    cellRect.y = groupHeight;
                }
            }
            cellRect.width = aColumn.getWidth();
            // Only columns that touch the clip region are rendered, but x still advances past
            // every column.
            if (cellRect.intersects(clipBounds)) {
                paintCell(g, cellRect, column);
            }
            cellRect.x += cellRect.width;
            column++;
        }
    }

    /**
     * Uses the column's own header renderer when it has one, otherwise the header's default, and
     * passes the column index so the renderer can tell columns apart.
     */
    private void paintCell(Graphics g, Rectangle cellRect, int columnIndex) {
        TableColumn aColumn = header.getColumnModel().getColumn(columnIndex);
        TableCellRenderer renderer = aColumn.getHeaderRenderer();
        if (renderer == null) {
            renderer = header.getDefaultRenderer();
        }
        Component component = renderer.getTableCellRendererComponent(header.getTable(), aColumn.getHeaderValue(), false, false, -1, columnIndex);
        rendererPane.paintComponent(g, component, header, cellRect.x, cellRect.y, cellRect.width, cellRect.height, true);
    }

    private void paintCell(Graphics g, Rectangle cellRect, ColumnGroup group) {
        TableCellRenderer renderer = group.getHeaderRenderer();
        if (renderer == null) {
            renderer = header.getDefaultRenderer();
        }
        // Row and column are both -1, since a group heading belongs to no single column.
        Component component = renderer.getTableCellRendererComponent(header.getTable(), group.getHeaderValue(), false, false, -1, -1);
        rendererPane.paintComponent(g, component, header, cellRect.x, cellRect.y, cellRect.width, cellRect.height, true);
    }

    /**
     * The header is as tall as its tallest stack: for each column, its heading's preferred height
     * plus the heights of all the groups above it, with the maximum taken over all columns.
     */
    private int getHeaderHeight() {
        int height = 0;
        TableColumnModel columnModel = header.getColumnModel();
        JTable table = header.getTable();
        for (int column = 0; column < columnModel.getColumnCount(); column++) {
            TableColumn aColumn = columnModel.getColumn(column);
            TableCellRenderer renderer = aColumn.getHeaderRenderer();
            if (renderer == null) {
                renderer = header.getDefaultRenderer();
            }
            Component comp = renderer.getTableCellRendererComponent(table, aColumn.getHeaderValue(), false, false, -1, column);
            int cHeight = comp.getPreferredSize().height;
            Enumeration<ColumnGroup> groups = ((GroupableTableHeader) header).getColumnGroups(aColumn);
            if (groups != null) {
                while (groups.hasMoreElements()) {
                    cHeight += groups.nextElement().getSize(table).height;
                }
            }
            height = Math.max(height, cHeight);
        }
        return height;
    }

    /**
     * Adds the column margin once per column and works in long, so a very wide table is clamped to
     * Integer.MAX_VALUE instead of wrapping around in the int Dimension.
     */
    private Dimension createHeaderSize(long width) {
        TableColumnModel columnModel = header.getColumnModel();
        width += columnModel.getColumnMargin() * columnModel.getColumnCount();
        if (width > Integer.MAX_VALUE) {
            width = Integer.MAX_VALUE;
        }
        return new Dimension((int) width, getHeaderHeight());
    }

    @Override
    public Dimension getPreferredSize(JComponent c) {
        // Preferred widths are summed, not current widths, so the size reflects what the columns
        // ask for before the table resizes them.
        long width = 0;
        Enumeration<TableColumn> columns = header.getColumnModel().getColumns();
        while (columns.hasMoreElements()) {
            width += columns.nextElement().getPreferredWidth();
        }
        return createHeaderSize(width);
    }
}
