/*
 * Wraps a proteolytic cleavage table as a persistable object that exposes it through the Tabular
 * interface. The data constructor builds a ProtCleavageTableModel from the cuts and the filter
 * bounds. writeReplace and restoreState move the common object state and that model into and out
 * of a ProtCleavageResultValue, so the same model reference survives a round trip.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.protcleavage;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.Tabular;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.protcleavage.ProtCleavageResultValue;

import java.io.ObjectStreamException;
import java.util.List;

public class ProtCleavageResult extends AbstractClcObject implements Replaceable, Tabular
{
	private static final long serialVersionUID = 1L;
		
	/**
	 * Stays null after the no-argument constructor until restoreState assigns it.
	 */
	private ProtCleavageTableModel tableModel = null;
	
	public ProtCleavageResult()
	{
	}
	
	public ProtCleavageResult(List<ProtCleavage> proteaseCuts, Sequence seq,int minLength, int maxLength, double minMass, double maxMass) throws PersistenceException
	{
		tableModel = new ProtCleavageTableModel(proteaseCuts, seq,minLength,maxLength,minMass,maxMass);
	}
	
	public ClcTableModel getTableModel()
	{
		return tableModel;
	}
	
	public String getTypeName() { return "Proteolytic cleavage result"; }

	public Object writeReplace() throws ObjectStreamException
    {
        ProtCleavageResultValue value = new ProtCleavageResultValue();
        writeReplaceClcObject(value);
        value.tableModel  = tableModel;
        return value;
    }

    /**
     * Expects the ProtCleavageResultValue built by writeReplace; any other type fails with
     * ClassCastException.
     */
    public void restoreState(Object state) throws ObjectStreamException
    {
        ProtCleavageResultValue value = (ProtCleavageResultValue) state;
        restoreStateClcObject(value);
        tableModel = (ProtCleavageTableModel)value.tableModel;
    }
    
    public String getClassKey()
    {
        return "com.zalvevio.api.free.datatypes.bioinformatics.sequence.protcleavage.ProtCleavageResult";
    }
}
