package com.zalvevio.api.clc.gui.components.table;

import java.awt.Component;
import java.awt.Dimension;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * A group of table columns (and of nested groups) shown under one heading that spans them, in a
 * GroupableTableHeader.
 */
public class ColumnGroup {

    private final Vector<Object> children = new Vector<>();
    private final String text;
    private TableCellRenderer renderer;
    private int margin = 0;

    public ColumnGroup(String text) {
        this(null, text);
    }

    public ColumnGroup(TableCellRenderer renderer, String text) {
        this.renderer = renderer;
        this.text = text;
    }

    /**
     * Adds a TableColumn or a nested ColumnGroup; anything else is ignored.
     */
    public void add(Object obj) {
        if (obj instanceof TableColumn || obj instanceof ColumnGroup) {
            children.addElement(obj);
        }
    }

    /**
     * Collects the groups from this one down to the group that holds the column.
     *
     * @param group the groups above this one
     * @return the groups, outermost first, or null when the column is not in this group
     */
    public Vector<ColumnGroup> getColumnGroups(TableColumn column, Vector<ColumnGroup> group) {
        group.addElement(this);
        if (children.contains(column)) {
            return group;
        }
        for (Object child : children) {
            if (child instanceof ColumnGroup) {
                @SuppressWarnings("unchecked")
                Vector<ColumnGroup> found = ((ColumnGroup) child).getColumnGroups(column, (Vector<ColumnGroup>) group.clone());
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public TableCellRenderer getHeaderRenderer() {
        return renderer;
    }

    public void setHeaderRenderer(TableCellRenderer renderer) {
        this.renderer = renderer;
    }

    public Object getHeaderValue() {
        return text;
    }

    /**
     * The size of the group heading: as wide as its columns, as high as the header renderer needs.
     */
    public Dimension getSize(JTable table) {
        TableCellRenderer r = renderer;
        if (r == null) {
            JTableHeader header = table.getTableHeader();
            r = header == null ? null : header.getDefaultRenderer();
        }
        int height = 0;
        if (r != null) {
            Component comp = r.getTableCellRendererComponent(table, getHeaderValue(), false, false, -1, -1);
            height = comp.getPreferredSize().height;
        }
        int width = 0;
        for (Object child : children) {
            if (child instanceof TableColumn) {
                width += ((TableColumn) child).getWidth() + margin;
            } else {
                width += ((ColumnGroup) child).getSize(table).width;
            }
        }
        return new Dimension(width, height);
    }

    public void setColumnMargin(int margin) {
        this.margin = margin;
        for (Object child : children) {
            if (child instanceof ColumnGroup) {
                ((ColumnGroup) child).setColumnMargin(margin);
            }
        }
    }
}
