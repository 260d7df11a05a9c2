/*
 * Keeps a table of molecules in an IoListWrapper over a DefaultIoList and serves it as a
 * MoleculeTable, with rows fetched on demand through a List view. Issues in the table's issue list
 * point at molecules through TableMoleculeReference and TableAtomReference, which pair an
 * ExternalReference into the molecule list with an atom index. Whenever molecules arrive from a
 * deep copy, an imported project or deserialization, these references are rebuilt against this
 * table's own list. The table listens to molecules it hands out and to the list's
 * external-reference events, so edits are written back to the list and issues whose molecule has
 * gone are dropped.
 */
package com.zalvevio.api.structure.base.datatypes;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.Tabular;
import com.zalvevio.api.free.datatypes.lazycontainer.DefaultIoList;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReference;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceUser;
import com.zalvevio.api.structure.base.datatypes.events.EventListener;
import com.zalvevio.api.structure.base.datatypes.events.MoleculeChangedEvent;
import com.zalvevio.api.structure.base.datatypes.value.LargeMoleculeTableValue;
import com.zalvevio.api.structure.base.datatypes.value.TableAtomReferenceValue;
import com.zalvevio.api.structure.base.datatypes.value.TableMoleculeReferenceValue;
import com.zalvevio.api.structure.base.utils.Logger;
import com.zalvevio.data.Replaceable;

import java.io.ObjectStreamException;
import java.util.AbstractList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Implementation of a large molecule table using a lazy list backend.
 */
public class LargeMoleculeTable extends AbstractMoleculeTable
        implements MoleculeTable, Replaceable, Tabular, LazyReferenceUser,
             EventListener<Object> {

    /**
     * Storage of the molecules.
     */
    private IoListWrapper<Molecule> molecules;

    /**
     * The ReferenceUpdater for converting references to new molecule list.
     */
    private transient Issue.ReferenceUpdater referenceUpdater
            = new TableReferenceUpdater();

    /**
     * Gives the serialization machinery an empty table; its real contents arrive later through
     * restoreState.
     */
    public static LargeMoleculeTable createForDeserialization() {
        return new LargeMoleculeTable();
    }

    protected LargeMoleculeTable() {
        this.molecules = new IoListWrapper<Molecule>(new DefaultIoList<Molecule>(300));
        // Registering for external-reference events lets eventReceived prune dangling issues;
        // restoreState swaps in a new wrapper and must register again.
        molecules.addExternalReferencesListener(this);
        getIssueList().setOwner(this);
    }

    /**
     * The clone is filled inside startNoUndoBlock/endNoUndoBlock and then marked dirty, so the
     * copying steps happen within the clone's no-undo block.
     */
    protected ClcObject createObjectInner () {
        LargeMoleculeTable clone = new LargeMoleculeTable();

        clone.startNoUndoBlock();

        deepCopyFieldsTo(clone);
        clone.setDirty(true);

        clone.endNoUndoBlock();

        return clone;
    }

    /**
     * Molecules are appended in source order, so row n of the clone holds the copy of row n of the
     * source. The copied issues still carry row numbers, and updateIssueListForThisTable rebinds
     * each to the clone's list by that row: an issue on source row 5 ends up on the copy at clone
     * row 5.
     */
    protected void deepCopyFieldsTo(LargeMoleculeTable clone) {
        super.deepCopyFieldsTo(clone);
        for (int i=0; i<molecules.size(); ++i) {
            clone.addMolecule(molecules.get(i).createDeepCopy());
        }
        clone.setIssueList(getIssueList().createDeepCopy());
        clone.updateIssueListForThisTable();
    }

    @Override
    public Issue.ReferenceUpdater getReferenceUpdater() {
        return referenceUpdater;
    }

    /**
     * @return a new large molecule table with the given name and header.
     */
    public static LargeMoleculeTable create(String name, DataHeader header) {
        LargeMoleculeTable table = new LargeMoleculeTable();

        table.startNoUndoBlock();

        table.setName(name);

        table.endNoUndoBlock();
        table.header = header;

        return table;
    }

    @Override
    public String getClassKey() {
        // A literal rather than getClass().getName(), so the key does not change if the class is
        // renamed or moved.
        return "com.zalvevio.api.structure.base.datatypes.LargeMoleculeTable";
    }

    @Override
    public String getTypeName() {
        return "Large Molecule Table";
    }

    @Override
    public List<Molecule> getMolecules() {
        // Each call returns a new view that holds no molecules itself; every get and size goes
        // back to this table, so fetched rows pass through getMolecule and get the change
        // listener.
        return new LazyMoleculeTableList();
    }

    @Override
    public synchronized Molecule getMolecule(int row) {
        Molecule m = molecules.get(row);
        // Only listen to changes to molecules we pull out.
        m.addProjectItemChangedListener(this);
        return m;
    }

    public int getMoleculeCount() {
        return molecules.size();
    }

    public int getRowForMolecule(Molecule molecule) {
        int row = -1;
        // getRow signals a molecule that is not in the list with IllegalArgumentException; that is
        // mapped to -1 so callers test for -1 instead of catching.
        try {
            row = molecules.getRow(molecule);
        } catch(IllegalArgumentException e) {
            row = -1;
        }
        return row;
    }

    /**
     * The parameter shadows the field, so this.molecules is the table's list. The header checks
     * run only with assertions enabled. The returned range spans the old size to the new size: a
     * table with 10 rows given 3 molecules returns RangeImpl(10, 13).
     */
    public synchronized Range addTableMolecules(List<Molecule> molecules, boolean adjustIssueListReferencesToTable) {
        for (Molecule m : molecules) {
            assert m.getMoleculeData().getHeader().equals(header) : "MoleculeData header must match table header.";
        }
        int i = this.molecules.size();
        this.molecules.addAll(molecules, adjustIssueListReferencesToTable);
        fireEvent(new MoleculeListChanged(this));
        return new RangeImpl(i, this.molecules.size());
    }

    public synchronized void removeMolecules(Range r) {
        // Delegates to the int[] overload with the rows the range expands to.
        removeMolecules(r.toIntArray());
        fireEvent(new MoleculeListChanged(this));
    }

    public synchronized void removeMolecules(int[] rows) {
        // All given rows are removed in one call, followed by a single MoleculeListChanged event.
        molecules.remove(rows);
        fireEvent(new MoleculeListChanged(this));
    }

    public void eventReceived(Object event) {
        // MoleculeChangedEvent comes from molecules handed out by getMolecule and is written back
        // into the list with update; ExternalReferencesDeadEvent comes from the molecule list and
        // triggers removal of MoleculeIssues whose molecule now resolves to null.
        if (event instanceof MoleculeChangedEvent) {
            MoleculeChangedEvent moleculeChanged = (MoleculeChangedEvent) event;
            this.molecules.update(moleculeChanged.getMolecule());
        } else if (event instanceof ExternalReferencesDeadEvent) {
            // The count is taken before any removal, so IssueListChanged carries the old size:
            // with 4 issues and one dangling, the event gets 4.
            int nrIssues = getIssueList().getIssues().size();
            boolean remove = false;
            // Removing through the iterator keeps the loop valid while the issue list shrinks.
            for (Iterator<Issue> iterator = getIssueList().getIssues().iterator(); iterator.hasNext(); ) {
                Issue i = iterator.next();
                if (i instanceof MoleculeIssue &&
                    ((MoleculeIssue) i).getMolecule() == null) {
                    iterator.remove();
                    remove = true;
                }
            }
            // The event fires only when at least one issue was removed.
            if (remove) {
                fireEvent(new IssueList.IssueListChanged(this, nrIssues));
            }
        }
    }

    public void addMolecule(Molecule molecule) {
        assert molecule.getMoleculeData().getHeader().equals(header) : "MoleculeData header must match table header.";
        // Passes false as the flag that addTableMolecules receives as
        // adjustIssueListReferencesToTable.
        molecules.add(molecule, false);
        fireEvent(new MoleculeListChanged(this));
    }

    public Object getMoleculeData(int row, int column) {
        // The column indexes into the data list of that row's molecule.
        return molecules.get(row).getMoleculeData().getData().get(column);
    }

    public void setMoleculeData(int row, int column, Object value) {
        Molecule molecule = molecules.get(row);
        molecule.getMoleculeData().getData().set(column, value);
        // The edit is made on the molecule object taken from the list; set hands it back so the
        // list stores the changed molecule.
        molecules.set(row, molecule); // replace molecule in IO list
    }

    @Override
    public List<LazyReference<?>> getLazyChildren() {
        return molecules.getLazyChildren();
    }

    @Override
    public void setLazyReferenceParent(LazyReference<?> parent) {
        // The molecule list receives the parent before the superclass does.
        molecules.setLazyReferenceParent(parent);
        super.setLazyReferenceParent(parent);
    }

    public int getRowIndex(MoleculeReference moleculeReference) {
        if (moleculeReference instanceof TableMoleculeReference) {
            return ((TableMoleculeReference) moleculeReference).getRow();
        }
        // Thrown explicitly, so any other MoleculeReference fails even when assertions are
        // disabled.
        throw new AssertionError("Only TableMoleculeReference queries are valid for LargeMoleculeTable.");
    }

    public void importParts(Project project) {
        // A table with no header columns adopts the first imported molecule's header, so the
        // header checks in addTableMolecules can hold for the project's molecules.
        if (header.getHeaders().isEmpty() && !project.getMolecules().isEmpty()) {
            // we did not have a header but we now have one.
            setHeader(project.getMolecules().get(0).getMoleculeData().getHeader());
        }
        // False here because the project's issue references are rewritten by hand below.
        Range range = addTableMolecules(project.getMolecules(), false);
        if (project.getIssueList().getIssues().size() > 0) {
            // map issue references from project to table
            final Map<Molecule, Integer> moleculeToRow = new HashMap<Molecule, Integer>();
            for (int row=0; row<project.getMolecules().size(); ++row) {
                Molecule molecule = project.getMolecules().get(row);
                moleculeToRow.put(molecule, row + range.getFrom());
            }
            for (Issue issue : project.getIssueList().getIssues()) {
                // The updater remembers the last molecule reference it built and binds atom
                // references to it, so it depends on substituteReferences calling
                // updateMoleculeReference before updateAtomReference.
                issue.substituteReferences(new Issue.ReferenceUpdater() {
                    TableMoleculeReference moleculeReference;
                    public MoleculeReference updateMoleculeReference(MoleculeReference mr) {
                        // A molecule that is not in the map gives null, and unboxing it to int
                        // throws NullPointerException.
                        int row = moleculeToRow.get(mr.getMolecule());
                        moleculeReference = new TableMoleculeReference(molecules.createReference(row));
                        return moleculeReference;
                    }

                    public AtomReference updateAtomReference(AtomReference atomReference) {
                        assert moleculeReference != null;
                        int index = atomReference.get().getIndex();
                        return new TableAtomReference(index, moleculeReference);
                    }
                });
                // The issue is added to this table only after its references point into this
                // table's list.
                getIssueList().add(issue);
            }
        }
    }

    /**
     * Sorts the list with the comparator.
     * IMPORTANT: Don't do this if we have external references to molecules in this table.
     */
    protected void sort(Comparator<Molecule> comparator, Activity callback) throws InterruptedException {
        // The check runs only with assertions enabled; the sort runs on the DefaultIoList beneath
        // the wrapper.
        assert molecules.safeToUseIoList() : "Don't sort a table with references.";
        molecules.getDefaultIoList().sort(comparator, callback);
    }

    private class LazyMoleculeTableList extends AbstractList<Molecule> {
        public Molecule get(int row) {
            return getMolecule(row);
        }

        public int size() {
            return getMoleculeCount();
        }
    }

    /**
     * Rebinds issues by row number alone, which suits a deep copy and restoreState: a restored
     * TableMoleculeReference holds an ExternalReference with a null list and just a row, and a
     * restored TableAtomReference holds just an index. Each atom index is paired with the molecule
     * reference built just before it.
     */
    private void updateIssueListForThisTable() {
        getIssueList().setOwner(this);
        for (Issue issue : getIssueList().getIssues()) {
            issue.substituteReferences(new Issue.ReferenceUpdater() {
                TableMoleculeReference moleculeReference;
                public MoleculeReference updateMoleculeReference(MoleculeReference mr) {
                    assert mr instanceof TableMoleculeReference :
                            "Could not deserialize. Expected TableMoleculeReference.";
                    int row = ((TableMoleculeReference)mr).getRow();
                    moleculeReference = new TableMoleculeReference(molecules.createReference(row));
                    return moleculeReference;
                }
                public AtomReference updateAtomReference(AtomReference atomReference) {
                    assert moleculeReference != null;
                    assert atomReference instanceof TableAtomReference :
                            "Could not deserialize. Expected TableAtomReference.";
                    int index = ((TableAtomReference) atomReference).getIndex();
                    return new TableAtomReference(index, moleculeReference);
                }
            });
        }
    }

    //---------------------------------------------------------------------
    // Replaceable
    //---------------------------------------------------------------------
    public void restoreState(Object value) throws ObjectStreamException {
        LargeMoleculeTableValue mtv = (LargeMoleculeTableValue) value;
        // The molecule list is restored first because updateIssueListForThisTable builds
        // references from it.
        this.molecules = new IoListWrapper<Molecule>((DefaultIoList<Molecule>) mtv.molecules);
        this.setIssueListNoEvents((IssueList) mtv.issues);
        // A value without issues gets an empty list so later issue handling does not meet null.
        if (this.getIssueList() == null) {
            this.setIssueListNoEvents(new IssueList());
        }
        updateIssueListForThisTable();
        this.header = (DataHeader) mtv.header;
        Logger.dev("LargeMoleculeTable[" + System.identityHashCode(this) + "] " +
                "restoreState() molecules: " + molecules.size());
        // The constructor registered on the wrapper that was just replaced, so the new one needs
        // this listener too.
        molecules.addExternalReferencesListener(this);
        super.restoreStateClcObject(mtv);
    }

    public Object writeReplace() throws ObjectStreamException {
        LargeMoleculeTableValue mtv = new LargeMoleculeTableValue();
        writeReplace(mtv);
        Logger.dev("LargeMoleculeTable[" + System.identityHashCode(this) + "] " +
                "writeReplace() molecules: " + molecules.size());
        return mtv;
    }

    public void writeReplace(LargeMoleculeTableValue mtv) throws ObjectStreamException {
        // Stores the DefaultIoList under the wrapper, the type restoreState casts back and wraps
        // again.
        mtv.molecules = molecules.getDefaultIoList();
        mtv.header = header;
        mtv.issues = getIssueList();
        Logger.dev("LargeMoleculeTable[" + System.identityHashCode(this) + "] " +
                "writeReplace(mtv) molecules: " + molecules.size());
        super.writeReplaceClcObject(mtv);
    }

    /**
     * Points at a molecule by an ExternalReference into a table's molecule list; only the row
     * survives serialization.
     */
    public static class TableMoleculeReference
            implements MoleculeReference, Replaceable {
        private ExternalReference<Molecule> reference;

        TableMoleculeReference(ExternalReference<Molecule> reference) {
            this.reference = reference;
        }

        /**
         * Leaves reference null until restoreState runs.
         */
        public TableMoleculeReference() {
        }

        /**
         * Let this moleculeReference know that it should try to not reindex the parent io list if possible.
         */
        public void setIndexFrozen(boolean frozen) {
            reference.setIndexFrozen(frozen);
        }

        public Molecule getMolecule() {
            return reference.get();
        }

        public int getRow() {
            return reference.getRow();
        }

        //---------------------------------------------------------------------
        // Replaceable
        //---------------------------------------------------------------------
        public void restoreState(Object value) throws ObjectStreamException {
            TableMoleculeReferenceValue refValue = (TableMoleculeReferenceValue) value;
            // The ExternalReference is rebuilt with a null list and only the row; the owning table
            // binds it to real molecules in updateIssueListForThisTable.
            this.reference = new ExternalReference<Molecule>(null, refValue.row);
        }

        public Object writeReplace() throws ObjectStreamException {
            TableMoleculeReferenceValue refValue = new TableMoleculeReferenceValue();
            refValue.row = reference.getRow();
            return refValue;
        }

        public boolean references(Molecule molecule) {
            return reference.references(molecule);
        }
    }

    /**
     * Points at an atom by its index within the molecule of a TableMoleculeReference; only the
     * index is serialized.
     */
    public static class TableAtomReference
            implements AtomReference, Replaceable {
        private int index;
        private TableMoleculeReference molecule;

        public TableAtomReference() {
        }

        public TableAtomReference(int index, TableMoleculeReference moleculeReference) {
            assert index != -1;
            this.index = index;
            this.molecule = moleculeReference;
        }

        public int getIndex() {
            return index;
        }

        public Atom get() {
            Molecule m = molecule.getMolecule();
            // Returns null rather than failing when the molecule is gone or the index is past the
            // end: index 7 in a molecule with 5 atoms gives null.
            if (m == null) {

                return null;
            }
            if (index >= m.getAtoms().size()) {

                return null;
            }
            return m.getAtoms().get(index);
        }

        //---------------------------------------------------------------------
        // Replaceable
        //---------------------------------------------------------------------
        public void restoreState(Object value) throws ObjectStreamException {
            TableAtomReferenceValue atomValue = (TableAtomReferenceValue) value;
            // Only the index is restored; the molecule reference stays unset until the owning
            // table pairs it again.
            this.index = atomValue.atomIndex;
        }

        public Object writeReplace() throws ObjectStreamException {
            TableAtomReferenceValue atomValue = new TableAtomReferenceValue();
            atomValue.atomIndex = this.index;
            return atomValue;
        }
    }

    /**
     * Finds each molecule's current row in this table with the same getRow that getRowForMolecule
     * guards against IllegalArgumentException, so the molecules it is given must already be in
     * this table.
     */
    private class TableReferenceUpdater implements Issue.ReferenceUpdater {
        TableMoleculeReference moleculeReference;
        public MoleculeReference updateMoleculeReference(MoleculeReference mr) {
            int row = molecules.getRow(mr.getMolecule());
            moleculeReference = new TableMoleculeReference(molecules.createReference(row));
            return moleculeReference;
        }

        public AtomReference updateAtomReference(AtomReference atomReference) {
            assert moleculeReference != null;
            int index = atomReference.get().getIndex();
            return new TableAtomReference(index, moleculeReference);
        }
    }

    private static final long serialVersionUID = 1;
}
