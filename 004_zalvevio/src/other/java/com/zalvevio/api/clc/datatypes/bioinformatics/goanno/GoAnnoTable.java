/*
 * Holds a Swing table model and converts it to and from a GoAnnoTableValue for serialization:
 * writeReplace fills a new value with the superclass state and the table, and restoreState reads
 * both back, so the two methods must stay in step.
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
	private AbstractTableModel table = null;

	public GoAnnoTable() {
	}

	public GoAnnoTable(AbstractTableModel table) {
		this.table = table;
	}

	/**
	 * Returns null for an instance made with the no-argument constructor that has not yet been
	 * restored.
	 */
	public TableModel getTableModel() {
		return table;
	}

	@Override
	public String getClassKey() {
		return "GoAnnoTable";
	}

	@Override
	public void restoreState(Object state) throws ObjectStreamException {
		super.restoreStateClcObject((GoAnnoTableValue)state);
		table = (AbstractTableModel)((GoAnnoTableValue)state).goAnnoTable;
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		final GoAnnoTableValue _value = new GoAnnoTableValue();
		super.writeReplaceClcObject(_value);
		_value.goAnnoTable = table;
		return _value;
	}
}
