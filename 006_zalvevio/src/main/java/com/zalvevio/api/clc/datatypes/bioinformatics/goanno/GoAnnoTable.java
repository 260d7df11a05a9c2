/*
 * Wraps a Swing AbstractTableModel of GO annotation results so that it can be persisted.
 * writeReplace stores the common object state from AbstractClcObject plus the table in a
 * GoAnnoTableValue, and restoreState reads both back in the same way.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.goanno;

import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.goanno.GoAnnoTableValue;

import java.io.ObjectStreamException;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

public class GoAnnoTable extends AbstractClcObject implements Replaceable {
	private static final long serialVersionUID = 2890757278325893122L;
	/**
	 * Stays null when the no-argument constructor is used, until restoreState assigns it.
	 */
	private AbstractTableModel table = null;

	public GoAnnoTable() {

	}

	public GoAnnoTable(AbstractTableModel tab) {
		table = tab;
	}

	public TableModel getTableModel_2() {
		return table;
	}

	@Override
	public String getClassKey() {
		return "GoAnnoTable";
	}

	@Override
	public void restoreState(Object value) throws ObjectStreamException {
		super.restoreStateClcObject((GoAnnoTableValue) value);
		// The stored table must be an AbstractTableModel, or the cast throws ClassCastException.
		table = (AbstractTableModel) ((GoAnnoTableValue) value).goAnnoTable;

	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		GoAnnoTableValue goannovalue = new GoAnnoTableValue();
		super.writeReplaceClcObject(goannovalue);
		goannovalue.goAnnoTable = table;

		return goannovalue;
	}

}
