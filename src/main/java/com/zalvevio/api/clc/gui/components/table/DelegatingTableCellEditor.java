package com.zalvevio.api.clc.gui.components.table;

import java.awt.Component;
import java.util.EventObject;

import javax.swing.JTable;
import javax.swing.event.CellEditorListener;
import javax.swing.table.TableCellEditor;

/**
 * A cell editor that passes every call on to the editor {@link #getDelegate()} returns at the
 * time of the call, so a subclass can switch between editors from one edit to the next.
 */
public abstract class DelegatingTableCellEditor implements TableCellEditor {

	/**
	 * @return the editor that handles the current call.
	 */
	protected abstract TableCellEditor getDelegate();

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		return getDelegate().getTableCellEditorComponent(table, value, isSelected, row, column);
	}

	@Override
	public Object getCellEditorValue() {
		return getDelegate().getCellEditorValue();
	}

	@Override
	public boolean isCellEditable(EventObject anEvent) {
		return getDelegate().isCellEditable(anEvent);
	}

	@Override
	public boolean shouldSelectCell(EventObject anEvent) {
		return getDelegate().shouldSelectCell(anEvent);
	}

	@Override
	public boolean stopCellEditing() {
		return getDelegate().stopCellEditing();
	}

	@Override
	public void cancelCellEditing() {
		getDelegate().cancelCellEditing();
	}

	@Override
	public void addCellEditorListener(CellEditorListener l) {
		getDelegate().addCellEditorListener(l);
	}

	@Override
	public void removeCellEditorListener(CellEditorListener l) {
		getDelegate().removeCellEditorListener(l);
	}
}
