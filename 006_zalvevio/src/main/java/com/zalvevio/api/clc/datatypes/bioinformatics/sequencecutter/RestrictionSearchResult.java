/*
 * Wraps a single RestrictionMapTableModel built from the given CutterAndSites under a name. It is
 * persisted as a RestrictionSearchResultValue that carries the base object state and the model.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter;

import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.restriction.RestrictionSearchResultValue;

import java.io.ObjectStreamException;
import java.util.List;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

public class RestrictionSearchResult extends AbstractClcObject implements Replaceable{
	
	private static final long serialVersionUID = 1L;
	
	private AbstractTableModel model;
	
	public RestrictionSearchResult(){
		
	}
	
	public RestrictionSearchResult(String name, List<CutterAndSites> cutterAndSites){
		setName(name);
		model = new RestrictionMapTableModel(cutterAndSites);
	}
	
	public TableModel getTableModel(){
		return model;
	}

	public String getClassKey() {
		return "com.zalvevio.api.free.datatypes.bioinformatics.sequence.restriction.RestrictionSearchResult";
	}

	public String getTypeName() {
		return "Restriction site analysis result";
	}

	public void restoreState(Object value) throws ObjectStreamException {
		RestrictionSearchResultValue rv = (RestrictionSearchResultValue)value;
		super.restoreStateClcObject(rv);
		// The stored model must be a RestrictionMapTableModel, or this cast throws
		// ClassCastException.
		model = (RestrictionMapTableModel)rv.tableModel;
	}

	public Object writeReplace() throws ObjectStreamException {
		RestrictionSearchResultValue rv = new RestrictionSearchResultValue();
		super.writeReplaceClcObject(rv);
		
		rv.tableModel = model;
		return rv;
	}
}
