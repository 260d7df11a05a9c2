/*
 * Renders an RnaSecondaryStructure table cell by drawing it, scaled to fit, on one shared panel.
 * Each renderer call records the table, row and column and builds a new RnaDrawer for the value.
 * The panel's paint then reads those fields, so it draws whichever cell was configured last.
 */
package com.zalvevio.plugins.editors;

import com.zalvevio.api.clc.datatypes.bioinformatics.structure.twodimensions.RnaSecondaryStructure;
import com.zalvevio.api.free.gui.components.ClcTable;
import com.zalvevio.graphics.rna.RnaDrawer;
import com.zalvevio.graphics.rna.VecRectangle;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;
import javax.swing.JTable;

public class SecondaryStructureCellRenderer extends ClcTable.DefaultCLCTableCellRenderer {

    private static final long serialVersionUID = 5523866549625895340L;
    private RnaDrawer drawer;
    private int column;
    private int row;
    private JTable table;
    private final JPanel panel = new JPanel() {
        private static final long serialVersionUID = 6691360330879853224L;

        public void paint(Graphics g) {
            super.paint(g);

            // Measures the structure first, adding one font line to its height, then takes the
            // smaller of the two fit ratios capped at 1, so large structures shrink but small ones
            // are never enlarged: in a 200 by 120 cell with 20-pixel text, a 400 by 220 structure
            // gets min(0.5, 0.5) = 0.5, while a 100 by 80 one gets min(2.0, 1.2), capped to 1.
            int fontHeight = g.getFontMetrics().getHeight();
            final VecRectangle vr = drawer.drawStructures((Graphics2D) g, false);
            final int width = vr.getWidth();
            final int height = vr.getHeight() + fontHeight;

            final int colWidth = table.getColumnModel().getColumn(column).getWidth();
            final int rowHeight = table.getRowHeight(row);
            final double horScale = (double) colWidth / (double) width;
            final double verScale = (double) rowHeight / (double) height;

            drawer.draw(g, 0, 0, colWidth, rowHeight, Math.min(1, Math.min(horScale, verScale)));
        }

        public Dimension getPreferredSize() {
            return new Dimension(super.getPreferredSize().width, 120);
        }
    };

    /**
     * The value must be an RnaSecondaryStructure or the cast throws; the same panel instance is
     * returned for every cell.
     */
    protected Component getLocalTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

        this.table = table;
        this.column = column;
        this.row = row;

        drawer = new RnaDrawer((RnaSecondaryStructure) value, panel);
        drawer.calculate();

        return panel;
    }
}
