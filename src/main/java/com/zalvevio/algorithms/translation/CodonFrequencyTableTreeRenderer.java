package com.zalvevio.algorithms.translation;

import com.zalvevio.api.base.translation.CodonFrequencyTableDB;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Draws the tree of codon frequency tables: a table gets the leaf icon, and every other node (the
 * root and the groups) a folder icon, open or closed, also when a group holds no tables.
 */
class CodonFrequencyTableTreeRenderer extends DefaultTreeCellRenderer {

	private static final long serialVersionUID = 1L;

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
			boolean leaf, int row, boolean hasFocus) {
		final boolean isTable = value instanceof CodonFrequencyTableDB.CodonFrequencyTableNode;
		return super.getTreeCellRendererComponent(tree, value, selected, expanded, isTable, row, hasFocus);
	}
}
