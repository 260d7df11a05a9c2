/*
 * Holds the outcome of a protease cleavage run as a single ProtCleavageTableModel, built from the
 * cleavage sites, the sequence and the length and mass limits. The model is returned as the
 * object's table. For persistence the object swaps itself for a ProtCleavageResultValue carrying
 * the base object state plus the model, and restoreState reads both back.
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

/**
 * Class representing the result of a Protein cleavage task. It simply contain a result table.
 * 
 */
public class ProtCleavageResult extends AbstractClcObject implements Replaceable, Tabular {

    private static final long serialVersionUID = 1L;
    /**
     * Stays null after the no-argument constructor until restoreState assigns the persisted model.
     */
    private ProtCleavageTableModel tableModel = null;

    public ProtCleavageResult () {		
    }

    public ProtCleavageResult ( List<ProtCleavage> protCleavages, Sequence sequence, int minLgt, int maxLgt,
                                double minMass, double maxMass ) throws PersistenceException {
        tableModel = new ProtCleavageTableModel(protCleavages, sequence, minLgt, maxLgt, minMass, maxMass);
    }

    /**
     * Returns the result of the protein cleavage task
     */
    @Override
    public ClcTableModel getTableModel() {
        return tableModel;
    }

    @Override
    public String getTypeName() {
        return "Proteolytic cleavage result";
    }

    @Override
    public Object writeReplace () throws ObjectStreamException {
        ProtCleavageResultValue rv = new ProtCleavageResultValue();
        // The base object state is written into the value object first, then the model reference
        // is added alongside it.
        super.writeReplaceClcObject(rv);
        rv.tableModel = tableModel;
        return rv;
    }

    @Override
    public void restoreState (Object value) throws ObjectStreamException {
        ProtCleavageResultValue rv = (ProtCleavageResultValue)value;
        super.restoreStateClcObject(rv);
        // The cast requires the persisted model to be a ProtCleavageTableModel; any other type
        // fails with ClassCastException.
        tableModel = (ProtCleavageTableModel)rv.tableModel;
    }

    /**
     * Class key
     */
    @Override
    public String getClassKey() {
        return "com.zalvevio.api.free.datatypes.bioinformatics.sequence.protcleavage.ProtCleavageResult";
    }
}
