/*
 * Wraps a restriction site search as a named object whose only data is a RestrictionMapTableModel
 * built from the enzyme cut sites. writeReplace and restoreState round-trip the object through
 * RestrictionSearchResultValue, carrying the base object state and the table model.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter;

import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.restriction.RestrictionSearchResultValue;

import java.io.ObjectStreamException;
import java.util.List;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

public class RestrictionSearchResult extends AbstractClcObject implements Replaceable {

    private static final long serialVersionUID = 1L;
    private AbstractTableModel model;

    /**
     * Leaves the model null until restoreState sets it.
     */
    public RestrictionSearchResult() {
    }

    public RestrictionSearchResult(String name, List<CutterAndSites> sites) {
        setName(name);
        model = new RestrictionMapTableModel(sites);
    }

    public TableModel getTableModel() {
        return model;
    }

    @Override
    public String getTypeName() {
        return "Restriction site analysis result";
    }

    @Override
    public void restoreState(Object stateObject) throws ObjectStreamException {
        RestrictionSearchResultValue v = (RestrictionSearchResultValue) stateObject;
        super.restoreStateClcObject(v);
        // The stored model must be a RestrictionMapTableModel, or this cast throws
        // ClassCastException.
        model = (com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.RestrictionMapTableModel) v.tableModel;
    }

    public Object writeReplace() throws ObjectStreamException {
        RestrictionSearchResultValue v = new RestrictionSearchResultValue();
        super.writeReplaceClcObject(v);
        v.tableModel = model;
        return v;
    }

    @Override
    public String getClassKey() {
        return "com.zalvevio.api.free.datatypes.bioinformatics.sequence.restriction.RestrictionSearchResult";
    }
}
