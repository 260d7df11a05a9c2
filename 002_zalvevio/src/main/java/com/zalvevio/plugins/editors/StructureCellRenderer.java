/*
 * Renders an RnaSecondaryStructure cell value by laying it out with a PopupMenuStyler bound to one
 * shared panel and returning that panel for every cell. getLocalTableCellRendererComponent stores
 * the table, row and column in fields, and the panel's paint reads them later to scale the drawing
 * into that cell's bounds.
 */
package com.zalvevio.plugins.editors;

import com.zalvevio.api.clc.datatypes.bioinformatics.structure.twodimensions.RnaSecondaryStructure;
import com.zalvevio.api.free.gui.components.ClcTable;
import com.zalvevio.Rect;
import com.zalvevio.PopupMenuStyler;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;
import javax.swing.JTable;

public class StructureCellRenderer extends ClcTable.DefaultCLCTableCellRenderer 
{

	private static final long serialVersionUID = 5523866549625895340L;
	private PopupMenuStyler structurePainter;
	
	private int column;

	private int row;

	private JTable table;
	
	private final JPanel panel = new JPanel()
	{
		private static final long serialVersionUID = 6691360330879853224L;

		public void paint(Graphics g)
		{
			super.paint(g);
			int lineSpacing  = g.getFontMetrics().getHeight();
			// The drawn bounds plus one line height give the unscaled size that has to fit.
			Rect structureBounds = structurePainter.drawStructure((Graphics2D) g, false);
			int xScale, yScale;
			xScale = structureBounds.getWidth();
			yScale = structureBounds.getHeight() + lineSpacing*1;

			int width = table.getColumnModel().getColumn(column).getWidth();
			int height = table.getRowHeight(row);

			// Zoom fits both axes but never enlarges: a 200x150 structure with a 15-pixel line is
			// 200x165, so in a 100x120 cell the width ratio is 0.5 and the height ratio about
			// 0.73, giving 0.5; a larger cell gives 1.
			double zoom = Math.min(1, Math.min((double)width / xScale, (double)height / yScale));

			structurePainter.paint(g, 0, 0, width, height, zoom);
		}
	};

	protected Component getLocalTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) 
	{
		// Kept for paint, which runs later and reads these fields to find the cell size.
		this.table = table;
		this.column = column;
		this.row = row;
		
		// lay out the structure that the panel paints in the cell
		structurePainter = new PopupMenuStyler((RnaSecondaryStructure) value, panel);
		structurePainter.layout();
		
		Dimension preferredSize = panel.getPreferredSize();
		// Height is forced to 120 pixels while the preferred width is kept.
		panel.setPreferredSize(new Dimension(preferredSize.width, 120));
		return panel;
	}
}
