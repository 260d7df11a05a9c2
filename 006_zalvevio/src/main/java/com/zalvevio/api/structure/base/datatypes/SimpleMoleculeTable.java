/*
 * Holds the molecules of a table in one list whose order defines the row indices. Each change to
 * that list through add or remove methods fires a MoleculeListChanged event after the list is
 * updated. Cell values are read and written in the data list of the molecule at a row. Added
 * molecules get the table's header set on their data. For storage, the list, header and issue list
 * go into a MoleculeTableValue and are read back from it in restoreState.
 */
package com.zalvevio.api.structure.base.datatypes;

import com.zalvevio.api.free.datatypes.Tabular;
import com.zalvevio.api.structure.base.datatypes.value.MoleculeTableValue;
import com.zalvevio.data.Replaceable;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A molecule table is a MoleculeTable implementation that has an ArrayList for
 * the Molecule objects.
 */
public class SimpleMoleculeTable extends AbstractMoleculeTable implements Replaceable, Tabular, MoleculeTable {

    private static final long serialVersionUID = 1L;
    /**
     * Row i of the table is the molecule at position i here, for getMolecule, getMoleculeData,
     * getRowIndex and both removeMolecules methods.
     */
    private List<Molecule> molecules = new ArrayList<>();

    /**
     * Create an empty molecule table.
     */
    public SimpleMoleculeTable() {
        super();
        // Both constructors, and restoreState, make this table the owner of its issue list.
        getIssueList().setOwner(this);
    }

    public SimpleMoleculeTable(final String name, final DataHeader header) {
        super();
        setName(name);
        getIssueList().setOwner(this);
        this.header = header;
    }

    @Override
    public int getMoleculeCount() {
        return molecules.size();
    }

    @Override
    public String getClassKey() {
        return "com.zalvevio.api.structure.base.datatypes.MoleculeTable";
    }

    @Override
    public String getTypeName() {
        return "Molecule Table";
    }

    @Override
    public void removeMolecules(final MoleculeTable.Range range) {
        // The end of the range is exclusive: a range of 2 to 5 removes rows 2, 3 and 4.
        molecules.subList(range.getFrom(), range.getTo()).clear();
        fireEvent(new MoleculeListChanged(this));
    }

    @Override
    public void removeMolecules(final int[] indices) {
        // The caller's array is sorted in place, so its order changes after the call.
        Arrays.sort(indices);
        // Remove from the highest index down so earlier removals do not shift later ones.
        for (int i = indices.length - 1; i >= 0; i--) {
            molecules.remove(indices[i]);
        }

        fireEvent(new MoleculeListChanged(this));
    }

    @Override
    public MoleculeTable.Range addTableMolecules(final List<Molecule> mls, final boolean mapItems) {
        final int from = molecules.size(); // Look before adding.
        for (final Molecule m : mls) {
            // The assertion only runs with assertions enabled; the following setHeader makes each
            // molecule's data use the table header either way.
            assert m.getMoleculeData().getHeader().equals(header) : "MoleculeData header must match table header.";
            m.getMoleculeData().setHeader(header);
        }
        molecules.addAll(mls);
        fireEvent(new MoleculeListChanged(this));
        // Covers exactly the appended rows: a table of 3 molecules given 2 more returns the range
        // 3 to 5, which removeMolecules(Range) accepts.
        return new RangeImpl(from, molecules.size());
    }

    @Override
    public Molecule getMolecule(final int index) {
        return molecules.get(index);
    }

    @Override
    public void addMolecule(final Molecule m) {

        assert m.getMoleculeData().getHeader().equals(this.header) : "MoleculeData header must match table header.";
        m.getMoleculeData().setHeader(this.header);
        molecules.add(m);
        fireEvent(new MoleculeListChanged(this));
    }

    @Override
    public Object getMoleculeData(final int row, final int col) {
        assert molecules.get(row) != null : "Row not found.";
        assert molecules.get(row).getMoleculeData() != null : "No MoleculeData";
        assert molecules.get(row).getMoleculeData().getData() != null : "No GetData";
        // The row picks the molecule and the column indexes into its data list; an index outside
        // either list makes the list throw.
        return molecules.get(row).getMoleculeData().getData().get(col);
    }

    @Override
    public void setMoleculeData(final int row, final int col, final Object o) {
        molecules.get(row).getMoleculeData().getData().set(col, o);
    }

    @Override
    public List<Molecule> getMolecules() {
        return molecules;
    }

    @Override
    public int getRowIndex(final MoleculeReference reference) {
        for (int i = 0; i < molecules.size(); i++) {
            // Compares by identity, not equals, and the loop ends at the first match; -1 means the
            // referenced molecule is not in the table.
            if (molecules.get(i) == reference.getMolecule()) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public Issue.ReferenceUpdater getReferenceUpdater() {
        return null;
    }

    @Override
    public void restoreState(final Object obj) throws ObjectStreamException {
        final MoleculeTableValue mtv = (MoleculeTableValue)obj;
        molecules = (List<Molecule>)mtv.molecules;
        header = (DataHeader)mtv.header;
        // The issue list is set without firing events, an empty one replaces a missing one, and
        // ownership is then set as in the constructors.
        setIssueListNoEvents((IssueList)mtv.issues);
        if (getIssueList() == null) {
            setIssueListNoEvents(new IssueList());
        }
        getIssueList().setOwner(this);
        super.restoreStateClcObject(mtv);
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        final MoleculeTableValue mtv = new MoleculeTableValue();
        writeReplace(mtv);
        return mtv;
    }

    public void writeReplace(final MoleculeTableValue mtv) throws ObjectStreamException {
        // The value object gets the same list, header and issue list objects this table uses, not
        // new ones.
        mtv.molecules = molecules;
        mtv.header = header;
        mtv.issues = getIssueList();
        super.writeReplaceClcObject(mtv);
    }
}
