/*
 * Stores a table's molecules in a DefaultIoList wrapped by an IoListWrapper, and keeps the table's
 * issues pointing at molecules by row. Adding or removing molecules fires MoleculeListChanged.
 * Whenever issues come from another source (a deep copy, deserialization or an imported Project),
 * their molecule references are rebuilt as TableMoleculeReference objects created by the wrapper
 * for a row, and their atom references are rebuilt as TableAtomReference objects tied to those.
 * Serialization goes through LargeMoleculeTableValue in writeReplace and restoreState. The table
 * listens to its own wrapper, dropping MoleculeIssues whose molecule is gone, and writes changed
 * molecules back.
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
 * Large Molecule Table keeps the molecules in a {@link DefaultIoList}.
 * <p> The DefaultIoList is wrapped inside an {@link IoListWrapper}.
 * <p> To access molecules in a LargeMoleculeTable use {@link #getMolecule(int)} or {@link #getMolecules()}.
 */
public class LargeMoleculeTable extends AbstractMoleculeTable implements Replaceable, Tabular, MoleculeTable, LazyReferenceUser, EventListener<Object> {

    private static final long serialVersionUID = 1L;
    /**
     * Used to access the molecules through references
     */
    private IoListWrapper<Molecule> molecules;

    /**
     * Every instance starts with an empty wrapper that already has this table registered as its
     * external-references listener, so ExternalReferencesDeadEvent reaches eventReceived from the
     * start.
     */
    protected LargeMoleculeTable() {
        this.molecules = new IoListWrapper<>(new DefaultIoList(300));
        this.molecules.addExternalReferencesListener(this);
        getIssueList().setOwner(this);
    }

    /**
     * Builds an empty table and fills it between startNoUndoBlock and endNoUndoBlock, then marks
     * the clone dirty before returning it.
     */
    protected ClcObject createObjectInner() {
        LargeMoleculeTable clone = new LargeMoleculeTable();
        clone.startNoUndoBlock();
        deepCopyFieldsTo(clone);
        clone.setDirty(true);
        clone.endNoUndoBlock();

        return clone;
    }

    /** Deep copies this table into the supplied object.
     *
     * @param clone the table to deep copy this table into
     */
    protected void deepCopyFieldsTo(LargeMoleculeTable clone) {
        // The superclass fields are copied first. addMolecule asserts that each copied molecule's
        // header equals the clone's header, so that header must already be in place when the loop
        // runs.
        super.deepCopyFieldsTo(clone);
        // Each molecule is deep copied and added one at a time through addMolecule, so the clone
        // fires one MoleculeListChanged per molecule.
        for (int i = 0; i < molecules.size(); i++) {
            Molecule cm = molecules.get(i).createDeepCopy();
            clone.addMolecule(cm);
        }

        // The molecules have to exist before this point because updateIssueListForThisTable
        // creates references by row in the clone's list. That turns the copied issues' row numbers
        // into references into the clone rather than into this table.
        clone.setIssueList(getIssueList().createDeepCopy());
        clone.updateIssueListForThisTable();
    }

    /**
     * Create a new LargeMoleculeTable
     *
     * @param name   The table's name
     * @param header The header for the molecules in the table
     * @return The created table
     */
    public static LargeMoleculeTable create(String name, DataHeader header) {
        // Only the name is set inside the no-undo block; the header is assigned straight to the
        // field afterwards, with no setter and no event.
        LargeMoleculeTable lmt = new LargeMoleculeTable();
        lmt.startNoUndoBlock();
        lmt.setName(name);
        lmt.endNoUndoBlock();
        lmt.header = header;
        return lmt;
    }

    /**
     * Rebinds an issue's references to this table by looking up each molecule's current row; the
     * field is transient, so it is not written with the table.
     */
    private transient Issue.ReferenceUpdater referenceUpdater = new TableReferenceUpdater();

    @Override
    public Issue.ReferenceUpdater getReferenceUpdater() {
        return referenceUpdater;
    }

    /**
     * Used for serialization
     *
     * @return a new MoleculeTable
     */
    public static LargeMoleculeTable createForDeserialization() {
        return new LargeMoleculeTable();
    }

    @Override
    public String getClassKey() {
        return "com.zalvevio.api.structure.base.datatypes.LargeMoleculeTable";
    }

    @Override
    public String getTypeName() {
        return "Large Molecule Table";
    }

    /**
     * Returns a fresh live view on every call, not a copy: each get goes through getMolecule and
     * size is reread, so later additions and removals show up. Structural changes through the view
     * fall back to AbstractList, which throws UnsupportedOperationException.
     */
    @Override
    public List<Molecule> getMolecules() {
        return new LazyMoleculeTableList();
    }

    @Override
    public synchronized Molecule getMolecule(int row) {
        Molecule m = molecules.get(row);
        m.addProjectItemChangedListener(this);
        return m;
    }

    @Override
    public int getMoleculeCount() {
        return molecules.size();
    }

    /**
     * Get the row index of a molecule
     *
     * @param m Molecule to find row for
     * @return Row index or -1 if not found
     */
    public int getRowForMolecule(Molecule m) {
        // molecules.getRow throws IllegalArgumentException for a molecule it does not hold; that
        // case is turned into -1 here.
        int row = -1;
        try {
            row = molecules.getRow(m);
        } catch (IllegalArgumentException e) {
            // not in list
        }
        return row;
    }

    @Override
    public synchronized Range addTableMolecules(List<Molecule> mls, boolean mapItems) {
        for (Molecule m : mls) {
            assert (m.getMoleculeData().getHeader().equals(header)) : "MoleculeData header must match table header.";
        }
        int from = molecules.size();
        molecules.addAll(mls, mapItems);
        fireEvent(new MoleculeListChanged(this));
        Range r = new RangeImpl(from, molecules.size());
        return r;
    }

    @Override
    public synchronized void removeMolecules(Range range) {
        removeMolecules(range.toIntArray());
        fireEvent(new MoleculeListChanged(this));
    }

    @Override
    public synchronized void removeMolecules(int[] indices) {
        molecules.remove(indices);
        fireEvent(new MoleculeListChanged(this));
    }

    @SuppressWarnings("unchecked")
    @Override
    public void eventReceived(Object event) {
        if (event instanceof MoleculeChangedEvent) {
            MoleculeChangedEvent mce = (MoleculeChangedEvent) event;
            molecules.update(mce.getMolecule());
        } else if (event instanceof ExternalReferencesDeadEvent) {
            // The issue count is taken before removal and passed in IssueListChanged, and that
            // event fires only if at least one issue was removed.
            int issuesBefore = getIssueList().getIssues().size();
            Iterator<Issue> iter = getIssueList().getIssues().iterator();
            boolean removedIssue = false;
            while (iter.hasNext()) {
                Issue i = iter.next();
                if (i instanceof MoleculeIssue && ((MoleculeIssue) i).getMolecule() == null) {
                    iter.remove();
                    removedIssue = true;
                }
            }
            if (removedIssue) {
                fireEvent(new IssueList.IssueListChanged(this, issuesBefore));
            }
        }
    }

    @Override
    public void addMolecule(Molecule m) {
        // The header check runs only with assertions enabled. The molecule is added without
        // mapping items, which is the same flag importParts passes.
        assert (m.getMoleculeData().getHeader().equals(header)) : "MoleculeData header must match table header.";
        molecules.add(m, false);
        fireEvent(new MoleculeListChanged(this));
    }

    @Override
    public Object getMoleculeData(int row, int col) {
        return molecules.get(row).getMoleculeData().getData().get(col);
    }

    @Override
    public void setMoleculeData(int row, int col, Object o) {
        // The value is set in the molecule's data list, and then set(row, m) stores the changed
        // molecule back in the wrapper at the same row.
        Molecule m = molecules.get(row);
        m.getMoleculeData().getData().set(col, o);
        molecules.set(row, m);
    }

    @Override
    public List<LazyReference<?>> getLazyChildren() {
        return molecules.getLazyChildren();
    }

    @Override
    public void setLazyReferenceParent(LazyReference<?> lazyReferenceParent) {
        // The wrapper is given the parent before the superclass records it.
        molecules.setLazyReferenceParent(lazyReferenceParent);
        super.setLazyReferenceParent(lazyReferenceParent);
    }

    @Override
    public int getRowIndex(MoleculeReference reference) {
        if (reference instanceof TableMoleculeReference) {
            TableMoleculeReference r = (TableMoleculeReference) reference;
            return r.getRow();
        } else {
            throw new AssertionError("Only TableMoleculeReference queries are valid for LargeMoleculeTable.");
        }
    }

    @Override
    public void importParts(Project p) {
        // An empty table header is replaced with the header of the Project's first molecule, so
        // the header checks in addTableMolecules pass for that Project's molecules.
        if (header.getHeaders().isEmpty() && !p.getMolecules().isEmpty()) {
            setHeader(p.getMolecules().get(0).getMoleculeData().getHeader());
        }
        boolean mapItems = false;
        MoleculeTable.Range addedRange = addTableMolecules(p.getMolecules(), mapItems);
        boolean enable = true;
        if (p.getIssueList().getIssues().size() > 0 && enable) {
            // Maps each imported molecule to its new row, which is its index in the Project plus
            // the range start. With 10 rows already present, the Project's molecule at index 2
            // lands on row 12.
            final Map<Molecule, Integer> moleculeToRow = new HashMap<>();
            for (int i = 0; i < p.getMolecules().size(); i++) {
                Molecule m = p.getMolecules().get(i);
                moleculeToRow.put(m, i + addedRange.getFrom());
            }

            for (Issue issue : p.getIssueList().getIssues()) {
                issue.substituteReferences(new Issue.ReferenceUpdater() {
                    TableMoleculeReference moleculeReference;

                    @Override
                    public MoleculeReference updateMoleculeReference(MoleculeReference oldReference) {
                        // A molecule that is not among the Project's molecules gives a null
                        // Integer here, and unboxing it throws NullPointerException.
                        int row = moleculeToRow.get(oldReference.getMolecule());
                        moleculeReference = new TableMoleculeReference(molecules.createReference(row));
                        return moleculeReference;
                    }

                    // Keeps the atom index and ties it to the most recently created molecule
                    // reference, so substituteReferences must visit an issue's molecule reference
                    // before that issue's atom references.
                    @Override
                    public AtomReference updateAtomReference(AtomReference oldReference) {
                        assert (moleculeReference != null);
                        int atomIndex = oldReference.get().getIndex();
                        return new TableAtomReference(atomIndex, moleculeReference);
                    }
                });
                // The issue object itself moves into this table's issue list with its rewritten
                // references.
                getIssueList().add(issue);
            }
        }
    }

    /**
     * Sort the table.
     * <em> Do not sort a Large Molecule Table which contains data with references!</em>
     *
     * @param comparator Comparator to use for sorting
     * @param activity Activity to report progress and cancellation to
     * @throws InterruptedException Thrown if canceled during the activity.
     */
    @SuppressWarnings("UnusedDeclaration")
    protected void sort(Comparator<Molecule> comparator, Activity activity) throws InterruptedException {
        // The check runs only with assertions enabled. The sort works directly on the underlying
        // DefaultIoList and can end with InterruptedException if the activity is cancelled.
        assert (molecules.safeToUseIoList()) : "Don't sort a table with references.";
        molecules.getDefaultIoList().sort(comparator, activity);
    }

    @Override
    public void restoreState(Object obj) throws ObjectStreamException {
        LargeMoleculeTableValue mtv = (LargeMoleculeTableValue) obj;
        // The wrapper must exist before updateIssueListForThisTable, which creates references by
        // row in it. A null issue list in the value is replaced with an empty one first.
        this.molecules = new IoListWrapper<>((DefaultIoList) mtv.molecules);
        setIssueListNoEvents((IssueList) mtv.issues);
        if (getIssueList() == null) {
            setIssueListNoEvents(new IssueList());
        }
        updateIssueListForThisTable();
        this.header = (DataHeader) mtv.header;
        Logger.dev("LargeMoleculeTable[" + System.identityHashCode(this) + "] restoreState() molecules: " + molecules.size());
        // A new wrapper has no listeners, so the table registers itself again, just as the
        // constructor does.
        molecules.addExternalReferencesListener(this);
        super.restoreStateClcObject(mtv);
    }

    /**
     * Restored or copied issues carry only a row in each TableMoleculeReference and an index in
     * each TableAtomReference. This binds them to this table's list: each row gets a fresh
     * reference from molecules.createReference, and each atom reference is rebuilt on the latest
     * molecule reference. A reference of any other type trips the asserts when they are enabled.
     */
    private void updateIssueListForThisTable() {
        getIssueList().setOwner(this);
        for (Issue issue : getIssueList().getIssues()) {
            issue.substituteReferences(new Issue.ReferenceUpdater() {
                TableMoleculeReference moleculeReference;

                @Override
                public MoleculeReference updateMoleculeReference(MoleculeReference oldReference) {
                    assert (oldReference instanceof TableMoleculeReference) : "Could not deserialize. Expected TableMoleculeReference.";
                    int row = ((TableMoleculeReference)oldReference).getRow();
                    moleculeReference = new TableMoleculeReference(molecules.createReference(row));
                    return moleculeReference;
                }

                @Override
                public AtomReference updateAtomReference(AtomReference oldReference) {
                    assert (moleculeReference != null);
                    assert (oldReference instanceof TableAtomReference) : "Could not deserialize. Expected TableAtomReference.";
                    TableAtomReference tar = (TableAtomReference) oldReference;
                    int atomIndex = tar.getIndex();
                    return new TableAtomReference(atomIndex, moleculeReference);
                }
            });
        }
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        LargeMoleculeTableValue mtv = new LargeMoleculeTableValue();
        writeReplace(mtv);
        Logger.dev("LargeMoleculeTable[" + System.identityHashCode(LargeMoleculeTable.this) + "] writeReplace() molecules: " + molecules.size());
        return mtv;
    }

    public void writeReplace(LargeMoleculeTableValue mtv) throws ObjectStreamException {
        // The value gets the table's own DefaultIoList, header and issue list objects, assigned
        // directly and not copied.
        mtv.molecules = molecules.getDefaultIoList();
        mtv.header = header;
        mtv.issues = getIssueList();
        Logger.dev("LargeMoleculeTable[" + System.identityHashCode(LargeMoleculeTable.this) + "] writeReplace(mtv) molecules: " + molecules.size());
        super.writeReplaceClcObject(mtv);
    }

    private class LazyMoleculeTableList extends AbstractList<Molecule> {

        public LazyMoleculeTableList() {
        }

        @Override
        public Molecule get(int index) {
            return getMolecule(index);
        }

        @Override
        public int size() {
            return getMoleculeCount();
        }
    }

    /**
     * Points at a molecule through the wrapper's ExternalReference; only the row is written out.
     * After restoreState the reference holds a null target and that row until
     * updateIssueListForThisTable replaces it with one made by the table.
     */
    public static class TableMoleculeReference implements MoleculeReference, Replaceable {

        private ExternalReference<Molecule> reference;

        TableMoleculeReference(ExternalReference<Molecule> reference) {
            this.reference = reference;
        }

        public TableMoleculeReference() {
        }

        @Override
        public void setIndexFrozen(boolean value) {
            reference.setIndexFrozen(value);
        }

        @Override
        public Molecule getMolecule() {
            return reference.get();
        }

        public int getRow() {
            return reference.getRow();
        }

        public void restoreState(Object obj) throws ObjectStreamException {
            TableMoleculeReferenceValue s = (TableMoleculeReferenceValue)obj;
            reference = new ExternalReference<>(null, s.row);
        }

        public Object writeReplace() throws ObjectStreamException {
            TableMoleculeReferenceValue s = new TableMoleculeReferenceValue();
            s.row = reference.getRow();
            return s;
        }

        @Override
        public boolean references(Molecule ref) {
            return reference.references(ref);
        }

    }

    /**
     * Refers to an atom by its index within the molecule of a TableMoleculeReference. get returns
     * null if that molecule resolves to null, or if the index is at or past its atom count; for
     * example, index 7 on a 5-atom molecule gives null. Only the index is serialized, so
     * restoreState leaves the molecule reference unset until the table rebuilds the atom
     * reference.
     */
    public static class TableAtomReference implements AtomReference, Replaceable {

        private int index;
        private LargeMoleculeTable.TableMoleculeReference molecule;

        public TableAtomReference() {
        }

        public TableAtomReference(int index, LargeMoleculeTable.TableMoleculeReference molecule) {
            assert (index != -1);
            this.index = index;
            this.molecule = molecule;
        }

        public int getIndex() {
            return index;
        }

        @Override
        public Atom get() {
            Molecule m = molecule.getMolecule();
            if (m == null) {
                return null;
            }
            if (index >= m.getAtoms().size()) {
                return null;
            }
            return m.getAtoms().get(index);
        }

        @Override
        public void restoreState(Object obj) throws ObjectStreamException {
            TableAtomReferenceValue v = (TableAtomReferenceValue) obj;
            index = v.atomIndex;
        }

        @Override
        public Object writeReplace() throws ObjectStreamException {
            TableAtomReferenceValue v = new TableAtomReferenceValue();
            v.atomIndex = index;
            return v;
        }
    }

    /**
     * Looks up the molecule's current row with molecules.getRow, which throws
     * IllegalArgumentException for a molecule not in this table. Atom references read their index
     * from the atom that the old reference resolves to now, and attach to the molecule reference
     * made just before.
     */
    private class TableReferenceUpdater implements Issue.ReferenceUpdater {
        TableMoleculeReference moleculeReference;

        @Override
        public MoleculeReference updateMoleculeReference(MoleculeReference oldReference) {
            int row = molecules.getRow(oldReference.getMolecule());
            moleculeReference = new TableMoleculeReference(molecules.createReference(row));
            return moleculeReference;
        }

        @Override
        public AtomReference updateAtomReference(AtomReference oldReference) {
            assert (moleculeReference != null);
            int atomIndex = oldReference.get().getIndex();
            return new TableAtomReference(atomIndex, moleculeReference);
        }
    }
}
