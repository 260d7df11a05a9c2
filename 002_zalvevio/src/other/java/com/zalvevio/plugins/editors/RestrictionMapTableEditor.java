/*
 * Shows a restriction map's fragments as a table whose rows come from the map's fragment table
 * model. The seventh column gets a renderer that wraps its text and colours its background. The
 * editor accepts exactly RestrictionMap, not subclasses, and is not marked as the default editor
 * for it.
 */
package com.zalvevio.plugins.editors;

import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.RestrictionMap;
import com.zalvevio.api.clc.plugins.editors.table.GeneralTableEditor;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.editors.framework.RepaintableTableModel;
import com.zalvevio.api.free.framework.workspace.Workspace;
import com.zalvevio.api.free.gui.components.ClcTable;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public final class RestrictionMapTableEditor extends GeneralTableEditor {
    public final static String PLUGIN_GROUP = "progene";
    
    @Override
    public boolean canEdit(Class<?>[] editarr) {
        if (editarr != null && editarr.length == 1) {
            // equals rather than isAssignableFrom, so subclasses of RestrictionMap are not
            // accepted.
            if (RestrictionMap.class.equals(editarr[0])) {
                return true;
            }
        }
        return false;
    }

    
    
	@Override
	public boolean isDefaultEditor() {
	    return false;
	}

	@Override
	public String getClassKey() {
		return "com.zalvevio.plugins.editors.RestrictionMapTableEditor";
	}





	@Override
	public void initEditorInstance(WorkbenchManager m, ClcObject[] data,
			Workspace w) {
		super.initEditorInstance(m, data, w);
	}

	@Override
	protected RepaintableTableModel createTableModel() {
		// clcTabular must be a RestrictionMap and its fragment model must implement
		// RepaintableTableModel, or a ClassCastException follows.
		RestrictionMap rm =(RestrictionMap)clcTabular;
		return (RepaintableTableModel)rm.getFragmentTableModel();
	}

	@Override
	protected ClcTable createTable() {
		ClcTable t = super.createTable();
		// Column index 6 is fixed, so the model must have at least seven columns or getColumn
		// throws.
		TableColumn fc = t.getColumnModel().getColumn(6);
		fc.setCellRenderer(new FragmentCellRenderer(t));
		return t;
	}



	@Override
	public String getName() {
		return "Fragments";
	}

	@Override
	public String getClcHelpId() {
		return "fragment_table";
	}

	@Override
	public ClcIcon getMenuIcon() {
		return new DefaultClcIcon("editors/fragment_table");
	}

	@Override
	public int getPreferredLocation() {
		return 11;
	}


	/**
	 * Renderer which uses a text area to wrap lines.
	 */
	protected class FragmentCellRenderer extends JTextArea implements TableCellRenderer {
		private static final long serialVersionUID = 1162863420993239296L;
		private final Color RED = new Color(200,0,0);
		private final Color PINK = new Color(214,135,135);
		/**
		 * The table's default String renderer, used to draw the null case and to supply the normal
		 * background for empty cells.
		 */
		private final TableCellRenderer r;
		public FragmentCellRenderer(JTable table){
			// Long text breaks at word boundaries instead of in the middle of a word.
			setLineWrap(true);
			setWrapStyleWord(true);
			r = table.getDefaultRenderer(String.class);
		}

		@Override
		public Component getTableCellRendererComponent(JTable table,Object value, boolean isSelected, boolean hasFocus, int row, int column){
			if (value==null){
				// A null value is drawn as the text Not calculated by the default renderer rather
				// than by this text area.
				return r.getTableCellRendererComponent(table, "Not calculated", isSelected, hasFocus, row, column);
			}
			else {
				String s = value.toString();
				setText(s);
				// Empty text takes the background the default renderer would give this cell;
				// non-empty text is red when selected and pink otherwise.
				if (s.length()==0){
					setBackground(r.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column).getBackground());
				}
				else if(isSelected){
					setBackground(RED);
				}
				else{
					setBackground(PINK);
				}
			}

			// The same text area instance is returned for every cell, which is why each non-null
			// branch resets both the text and the background.
			return this;
		}

	}
}
