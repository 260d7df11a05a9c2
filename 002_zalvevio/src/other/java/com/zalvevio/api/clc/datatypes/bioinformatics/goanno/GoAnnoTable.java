/*
 * Wraps a Swing AbstractTableModel as a ClcObject with class key "GoAnnoTable". writeReplace
 * copies the base ClcObject state and the model into a new GoAnnoTableValue. restoreState reads
 * both back from such a value and casts the stored table to AbstractTableModel.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.goanno;

import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.goanno.GoAnnoTableValue;

import java.io.ObjectStreamException;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

public class GoAnnoTable extends AbstractClcObject implements Replaceable
{	
	private static final long serialVersionUID = 2890757278325893122L;
	
	/**
	 * Stays null after the no-argument constructor until restoreState assigns it, so getTableModel
	 * can return null.
	 */
	private AbstractTableModel table = null;
	
	public GoAnnoTable() 
	{
	}
	
	public GoAnnoTable( AbstractTableModel tableModel )
	{
		this.table = tableModel;		
	}
	
	public TableModel getTableModel()
	{
		return table;
	}

	@Override
	public String getClassKey()
	{
		return "GoAnnoTable";
	}

	@Override
	public void restoreState( Object restoreState ) throws ObjectStreamException
	{

		super.restoreStateClcObject( ( GoAnnoTableValue ) restoreState );
		this.table = ( AbstractTableModel ) ( ( GoAnnoTableValue ) restoreState).goAnnoTable;		
	}

	// Replaceable
	public Object writeReplace() throws ObjectStreamException
	{
		GoAnnoTableValue returnItem = new GoAnnoTableValue();
		super.writeReplaceClcObject( returnItem );
		returnItem.goAnnoTable = this.table;		
		return returnItem;
	}
}
