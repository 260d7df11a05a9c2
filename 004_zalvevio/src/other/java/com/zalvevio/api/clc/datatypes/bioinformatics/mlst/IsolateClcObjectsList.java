package com.zalvevio.api.clc.datatypes.bioinformatics.mlst;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcObjectListenerAdapter;
import com.zalvevio.api.free.datatypes.ClcUndoableEdit;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.datatypes.report.ReportSource;
import com.zalvevio.data.bioinformatics.mlst.IsolateClcObjectsListValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.undo.CannotRedoException;

import org.slf4j.Logger;

/**
 * A representation of the sequence type of an isolate. The list holds one
 * entry per gene of the MLST scheme, in the scheme's gene order, together with
 * the allele and sequence type numbers of the isolate.
 */
public class IsolateClcObjectsList extends AbstractClcObjectsList implements
        ReportSource {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Datatype, "IsolateClcObjectsList");
    private static final long serialVersionUID = -5938989503291060142L;
    private String schemeId;
    private Date schemeVersion;
    private String[] geneOrder;
    private MlstReport report;
    private Integer[] sequenceType;
    /**
     * Map with gene name as key and number of corresponding allele as value.
     */
    Map<String, Integer> alleleType = new HashMap<String, Integer>();

    private boolean checkVersion = true;

    /**
     * Used for deserialization only.
     */
    public IsolateClcObjectsList() {
    }

    /**
     * Create an object holding sequence type data.
     * 
     * @param name
     *            of the updating isolate
     * @param schemeId
     *            MLST scheme id
     */
    public IsolateClcObjectsList(String name, String schemeId) {
        // The list first holds one null slot per scheme gene. Entries are then written into those
        // slots by position and are never appended.
        getObjectHolder().setName(name);

        // setting the initial scheme is not recorded as an undoable edit
        startNoUndoBlock();
        // set the scheme id
        setScheme(schemeId);
        endNoUndoBlock();
        MlstScheme scheme = getScheme();
        if (scheme != null) {
            // update isolate with scheme version
            setSchemeVersion(scheme.getVersion());
            // updating isolate with genes to search for
            String[] genes = scheme.getGenes();
            geneOrder = genes;
            initList(genes.length);
        } else {
            LOGGER.error("Isolate's scheme couldn't be found -> not set yet");
        }
        // create report object
        setReport(new MlstReport(getName() + " Report"));
        initListeners();
    }

    @Override
    public String getTypeName() {
        return "MLST isolate";
    }

    /**
     * Should be called after instantiation or deserialization. Add clc listener
     * to synchronize setting scheme and firing dirty event.
     */
    private void initListeners() {
        // when dirty status changes we need to take care of scheme id.
        addClcObjectListener(new ClcObjectListenerAdapter() {
            @Override
            public void dirtyChanged(ClcObject coc, boolean dirty) {
                // make the report change status accordingly
                getReport().setDirty(dirty || getReport().isDirty());
                // for every save to set or change, add this isolate to related
                // scheme
                if (!dirty && schemeId != null && getScheme() != null) {
                    addIsolateToScheme(getScheme(), getId());
                }
            }
        });
    }

    private void initList(int numEntries) {// of given integer size
        // The list is cleared first so that a repeated call rebuilds exactly numEntries slots
        // instead of appending to old ones.
        if (null != getList()) {
            getList().clear();
        }
        for (int i = 0; i < numEntries; i++) {
            // This goes through add(ClcObject) to the superclass, which appends. It is only used
            // to create the empty slots.
            add(null);
        }
    }

    /**
     * Add a new entry to the list.
     * 
     * @param o
     *            object to add
     */
    @Override
    public boolean add(ClcObject o) {
        return super.add(o);
    }

    /**
     * Remove an entry from the list.
     * 
     * @param o
     *            object to remove
     */
    @Override
    public boolean remove(ClcObject o) {
        // The slot is set to null rather than removed, so every later gene keeps its position.
        // Passing null clears the first empty slot it finds.
        boolean ret = false;
        int index = getList().indexOf(o);
        if (index >= 0 && index < getList().size()) {
            getList().set(index, null);
            fireEvent(new ClcObjectsListChangedEvent(this));
            // RemoveUndo takes a 1-based position, so the 0-based list index is shifted by one
            // here.
            postEdit(new RemoveUndo(o, index + 1));
            ret = true;
            setDirty(true);
        }
        return ret;
    }

    /**
     * Remove an entry from the list by index. The index is according to the
     * order specifed by the MLST scheme.
     * 
     * @param index
     *            the index of the object to remove
     */
    @Override
    public void remove(int index) {
        // Positions outside 1 to getGeneCount() are ignored, including the -1 that getGenePosition
        // returns for an unknown gene.
        if (index >= 1 && index <= getGeneCount()) {
            ClcObject o = getElmAt(index);
            getList().set(index - 1, null);
            fireEvent(new ClcObjectsListChangedEvent(this));
            postEdit(new RemoveUndo(o, index));
            setDirty(true);
        }
    }

    /**
     * Add a new object to the list, by the gene order specified by the MLST
     * scheme.
     * 
     * @param o
     *            the object to insert
     * @param index
     *            the order position of the object (starting from 1 and not 0)
     * 
     * @return true if the object is inserted else false
     */
    @Override
    public boolean add(ClcObject o, int index) {
        // Positions are 1-based, so the valid range is 1 to getGeneCount(). With 7 genes, position
        // 7 is stored at list index 6, and 0 or 8 returns false without any change.
        if (index < 1 || index > getGeneCount()) {
            return false;
        }
        getList().set(index - 1, o);
        if (o != null) {
            o.setContainerObject(this);
        }
        fireEvent(new ClcObjectsListChangedEvent(this));
        postEdit(new AddUndo(o, index));
        setDirty(true);
        return true;
    }

    /**
     * Get the unique key of the class.
     * 
     * @return string indication the class
     */
    @Override
    public String getClassKey() {
        return "com.zalvevio.api.clc.datatypes.bioinformatics.mlst.IsolateClcObjectsList";
    }

    /**
     * Get an element in the list at an index position according to the scheme.
     * Index starts at 1 and not 0.
     * 
     * @param index
     *            at which to get element from
     */
    @Override
    public ClcObject getElmAt(int index) {
        // This converts the 1-based scheme position to the 0-based list index.
        return super.getElmAt(index - 1);
    }

    /**
     * Get the number of genes used in the MLST scheme.
     * 
     * @return number of genes
     */
    public int getGeneCount() {
        return geneOrder.length;
    }

    /**
     * Get the order of the genes from the MLST scheme.
     * 
     * @return genes of the scheme
     */
    public String[] getGenes() {
        return geneOrder;
    }

    /**
     * Get the position of a named gene.
     * 
     * @param geneName
     *            the name of the gene to get position for
     * @return the number of the gene or -1 if the gene name isn't found
     */
    public int getGenePosition(String geneName) {
        for (int i = 0; i < geneOrder.length; i++) {
            // Appending "" turns a null name into the text "null", so the comparison never
            // receives null.
            if (geneOrder[i].equals(geneName + "")) {
                return i + 1;
            }
        }
        return -1;
    }

    /**
     * Get the gene name from a position.
     * 
     * @param geneNumber
     *            the position number of the gene
     * @return gene name
     * @throws ArrayIndexOutOfBoundsException
     *             if gene number is out of range
     */
    public String getGeneName(int geneNumber) {
        // A position of 0 is rejected because positions start at 1.
        if (geneNumber <= 0 || geneNumber > geneOrder.length) {
            throw new ArrayIndexOutOfBoundsException();
        }
        return geneOrder[geneNumber - 1];
    }

    /**
     * Replace the object at the position of the given gene.
     * 
     * @param element
     *            the object to insert
     * @param geneName
     *            the gene to look up with
     */
    public void addElemAt(ClcObject element, String geneName) {
        int geneNum = getGenePosition(geneName);
        // For a gene name not in the scheme, the position is -1, so both calls leave the list
        // unchanged. For a known gene, two undo edits are recorded.
        remove(geneNum);
        add(element, geneNum);
    }

    /**
     * Get the object pointed to by this gene. If value for gene does not exist
     * then null is returned.
     * 
     * @param geneName
     *            the gene to look up with
     * @return object connected to the gene
     */
    public ClcObject getElmOfGene(String geneName) {
        return getElmAt(getGenePosition(geneName));
    }

    /**
     * Get the sequence pointed to by the gene. Can handle pointers to consensus
     * sequences, thus is not limited to pointing exclusively to a single
     * sequence, like getElemOfGene
     * 
     * @param geneName
     *            the name of the gene to get the sequence for
     * @return sequence pointed to, or null if it was not possible to find a
     *         sequence
     */
    public Sequence getSequenceOfElm(String geneName) {
        ClcObject elm = getElmOfGene(geneName);
        if (elm == null) {
            return null;
        } else if (elm instanceof Sequence) {
            return (Sequence) elm;
        } else if (elm instanceof SequenceCluster) {
            SequenceCluster seqClu = (SequenceCluster) elm;
            // For a cluster, the consensus sequence is preferred and the main sequence is the
            // fallback. Any other element type yields null.
            if (seqClu.getConsensus() != null) {
                return ((SequenceCluster) elm).getConsensus().getSequence();
            }
            return seqClu.getMainSequence();
        }
        return null;
    }

    /**
     * Restore this object from a ClcEntityValue.
     * 
     * @param obj
     *            object to reconstruct from
     * @throws ObjectStreamException
     */
    @Override
    public void restoreState(Object obj) throws ObjectStreamException {
        if (obj instanceof IsolateClcObjectsListValue) {
            IsolateClcObjectsListValue v = (IsolateClcObjectsListValue) obj;
            schemeId = v.schemeId;
            geneOrder = v.geneOrder;
            report = (MlstReport) v.report;
            alleleType = v.alleleType;
            sequenceType = v.sequenceType;

            schemeVersion = v.schemeVersion;

            // The superclass state is restored before the report is re-parented to this object.
            super.restoreStateClcObject(v);

            report.setContainerObject(this);
            // Listeners are not part of the stored value, and the no-argument constructor adds
            // none, so they are attached again here.
            initListeners();
        } else {
            throw new IllegalStateException("Not right type of ObjectsList");
        }
    }

    /**
     * Reconstruct a ClcEntityValue from this object.
     * 
     * @return ClcEntityValue object
     * @throws ObjectStreamException
     */
    @Override
    public Object writeReplace() throws ObjectStreamException {
        IsolateClcObjectsListValue v = new IsolateClcObjectsListValue();
        // The arrays, map and report are handed over as references and are not copied.
        super.writeReplace(v);
        v.schemeId = schemeId;
        v.geneOrder = geneOrder;
        v.report = (MlstReport) report;
        v.alleleType = alleleType;
        v.sequenceType = sequenceType;

        v.schemeVersion = schemeVersion;

        return v;
    }

    /**
     * Get the scheme. Null is returned if no scheme has been set before.
     * 
     * @return MlstScheme
     */
    public MlstScheme getScheme() {
        // The scheme is fetched again on every call and is not cached. Any exception, including a
        // failed cast to MlstScheme, is reported as null, the same as "no scheme".
        if (schemeId != null) {
            try {
                PersistenceModelManager manager =
                        PersistenceModelManager.getInstance();
                PersistenceStructure fetched = manager.fetch(schemeId);
                if (fetched == null) {
                    return null;
                }
                return (MlstScheme) fetched.getObject();
            } catch (Exception e) {
                return null;
            }
        } else {
            return null;
        }
    }

    private String getSchemeId() {
        return schemeId;
    }

    /*
     * Sets the scheme id without comparing it to the current one. The id is
     * kept even if the scheme cannot be found; an undo edit is only recorded
     * for a non-null id.
     */
    public void forceSetScheme(String schemeId) {
        boolean schemeChanged = false;
        String oldSchemeId = getSchemeId();
        if (schemeId != null) {
            this.schemeId = schemeId;
            // When the id does not resolve, it is kept anyway and the previous scheme version
            // stays unchanged.
            if (getScheme() == null) {
                schemeChanged = true;
            } else {
                setSchemeVersion(getScheme().getVersion());
                schemeChanged = true;
            }
        } else {
            this.schemeId = schemeId;
        }
        if (schemeChanged) {
            postEdit(new SchemeUndo(oldSchemeId, getSchemeId()));
            setDirty(true);
            fireFieldsChanged();
        }
    }

    /**
     * Set the scheme to belong to. Nothing happens if the id equals the current
     * one. A null argument, or a scheme that cannot be found in the
     * PersistenceModelManager, clears the scheme id.
     * 
     * @param schemeId
     *            to set
     * @return true if the scheme was changed
     */
    public boolean setScheme(String schemeId) {
        boolean schemeChanged = false;
        String oldSchemeId = getSchemeId();
        // The same id returns false with no edit, no dirty flag and no event.
        if (oldSchemeId != null && schemeId != null){
            if (oldSchemeId.compareTo(schemeId) == 0){
                return false;
            }
        }
        
        if (schemeId != null) {
            this.schemeId = schemeId;
            if (getScheme() == null) {
                // An id that cannot be fetched is not kept. It still counts as a change, and the
                // edit records the old id going to null.
                this.schemeId = null;
                schemeChanged = true;
            } else {
                setSchemeVersion(getScheme().getVersion());
                schemeChanged = true;
            }
        } else {
            this.schemeId = null;
            schemeChanged = true;
        }
        if (schemeChanged) {
            postEdit(new SchemeUndo(oldSchemeId, getSchemeId()));
            setDirty(true);
            fireFieldsChanged();
        }
        return schemeChanged;
    }

    private final class SchemeUndo extends ClcUndoableEdit {

        private static final long serialVersionUID = -2399044262927029668L;
        private String newScheme;
        private String oldScheme;

        public SchemeUndo(String oldScheme, String newScheme) {
            super(IsolateClcObjectsList.this);
            this.newScheme = newScheme;
            this.oldScheme = oldScheme;
        }

        @Override
        protected void performRedo() throws CannotRedoException {
            // Undo and redo go through setScheme, so an id that no longer resolves is restored as
            // null.
            setScheme(newScheme);
        }

        @Override
        protected void performUndo() throws CannotRedoException {
            setScheme(oldScheme);
        }

        @Override
        protected Permissions getPermissionsForRedo() {
            return Permissions.CLC_OBJECT_CHANGE_FIELDS;
        }

        @Override
        protected Permissions getPermissionsForUndo() {
            return Permissions.CLC_OBJECT_CHANGE_FIELDS;
        }

        @Override
        public String getUndoPresentationName() {
            return "Undo setting scheme";
        }

        @Override
        public String getRedoPresentationName() {
            return "Redo setting scheme";
        }
    }

    /**
     * Get the report.
     * 
     * @return the report
     */
    @Override
    public MlstReport getReport() {
        return report;
    }

    /**
     * Set the report.
     * 
     * @param report
     *            to set
     */
    public void setReport(MlstReport report) {
        this.report = report;
        // The report is re-parented to this isolate, so it shows up in getContainedObjects and
        // follows its dirty state.
        report.setContainerObject(this);
    }

    /**
     * A map of the allele types pointed to by the isolate. The HashMap has key
     * values as names of the genes and the value as the number of the
     * corresponding gene implemented by the sequence pointed to by this gene.
     * 
     * @return the HashMap pointing to allele types of the isolate
     */
    public Map<String, Integer> getAlleleType() {
        return alleleType;
    }

    /**
     * Set alleles for an isolate object.
     * 
     * @param alleleType
     *            to set
     */
    public void setAlleleType(Map<String, Integer> alleleType) {
        if (!this.alleleType.equals(alleleType)) {
        }
        this.alleleType = alleleType;
    }

    /**
     * Get the sequence type of the isolate.
     * 
     * @return an object array holding the sequence type numbers
     */
    public Integer[] getSequenceType() {
        return sequenceType;
    }

    /**
     * Set the sequence type of the isolate.
     * 
     * @param sequenceType
     *            to set
     */
    public void setSequenceType(Integer[] sequenceType) {
        this.sequenceType = sequenceType;
    }

    @Override
    public int size() {
        // Only the filled slots are counted, so size() can be less than getGeneCount(). A new
        // isolate reports 0.
        int counter = 0;
        Iterator<ClcObject> it = iterator();
        while (it.hasNext()) {
            ClcObject object = it.next();
            if (null != object) {
                counter++;
            }
        }
        return counter;
    }

    @Override
    public List<ClcObject> getContainedObjects() {
        List<ClcObject> ret = new ArrayList<ClcObject>(super.getContainedObjects());
        MlstReport mlstReport = getReport();
        if (null != mlstReport) {
            // The report is included with the list entries and can be absent only while it is
            // still null. The returned list cannot be modified.
            ret.add(mlstReport);
        }
        return Collections.unmodifiableList(ret);
    }

    /**
     * Add this isolate to the underlying scheme.
     * 
     * @param scheme
     * @param isolateID
     */
    private void addIsolateToScheme(MlstScheme scheme, String isolateID) {
        if (scheme != null) {
            scheme.addIsolates(isolateID);
        }
    }

    public Date getSchemeVersion() {
        // The version is filled in lazily from the scheme the first time it is read while unset,
        // and a fields-changed event is fired.
        if (schemeVersion == null && getScheme() != null) {
            setSchemeVersion(getScheme().getVersion());
            fireFieldsChanged();
        }
        return schemeVersion;
    }

    public void setSchemeVersion(Date schemeVersion) {
        this.schemeVersion = schemeVersion;
    }

    public boolean isVersionEqual() {
        MlstScheme scheme = getScheme();
        // This is false when no scheme resolves, or when the version stored on the isolate differs
        // from the scheme's current version.
        if (scheme == null || getScheme().getVersion().compareTo(getSchemeVersion()) != 0) {

            return false;
        }
        return true;
    }

    public boolean checkVersion() {
        return checkVersion;
    }

    public void setCheckVersion(boolean checkVersion) {
        this.checkVersion = checkVersion;
    }

    protected final void copyFields(IsolateClcObjectsList out) {
        super.copyFields(out);

        // No undos should be generated when copying fields
        out.startNoUndoBlock();

        String schemeId = this.schemeId;
        // These copies require this object to have a non-null scheme version and gene order. The
        // date, arrays and map are copied so that the copy never shares them with this object.
        Date schemeVersion = new Date();
        schemeVersion.setTime(this.schemeVersion.getTime());
        String[] geneOrder = new String[this.geneOrder.length];
        for (int i = 0; i < geneOrder.length; i++) {
            geneOrder[i] = this.geneOrder[i];
        }
        MlstReport report = (MlstReport) this.report.createObject();
        Integer[] sequenceType;
        if (this.sequenceType == null) {
            sequenceType = null;
        } else {
            sequenceType = new Integer[this.sequenceType.length];
            for (int i = 0; i < sequenceType.length; i++) {
                sequenceType[i] = this.sequenceType[i];
            }
        }
        Map<String, Integer> alleleType = new HashMap<String, Integer>(this.alleleType);

        MlstScheme scheme = getScheme();
        // The copy's id, not this object's id, is registered with the scheme.
        addIsolateToScheme(scheme, out.getId());

        // These assignments overwrite what the copy's constructor derived from the scheme, so the
        // copy keeps this object's gene order and version.
        out.schemeId = schemeId;
        out.schemeVersion = schemeVersion;
        out.geneOrder = geneOrder;
        out.report = report;
        report.setContainerObject(out);
        out.sequenceType = sequenceType;
        out.alleleType = alleleType;
        initListeners();

        // Restore undo habits
        out.endNoUndoBlock();
    }

    /** {@inheritDoc} */
    @Override
    protected ClcObject createObjectInner() {
        // The history entry is built before the copy exists, so it refers to this source object.
        HistoryEntry entry = new HistoryEntry("Created a copy");
        entry.addReferredObject(this);

        IsolateClcObjectsList out =
                new IsolateClcObjectsList(getName() + "_copy", getSchemeId());

        this.copyFields(out);

        out.addHistory(entry);

        return out;
    }

    private final class AddUndo extends ClcUndoableEdit {

        private static final long serialVersionUID = 532032742667232153L;
        private ClcObject obj;
        private int index;

        public AddUndo(ClcObject obj, int index) {
            super(IsolateClcObjectsList.this);
            this.obj = obj;
            this.index = index;
        }

        @Override
        protected void performRedo() throws CannotRedoException {
            add(obj, index);
        }

        @Override
        protected void performUndo() throws CannotRedoException {
            // Undo looks the object up by equality, not by the stored position. An added null
            // therefore clears the first empty slot.
            remove(obj);
        }

        @Override
        protected Permissions getPermissionsForRedo() {
            return Permissions.CLC_OBJECT_CHANGE_FIELDS;
        }

        @Override
        protected Permissions getPermissionsForUndo() {
            return Permissions.CLC_OBJECT_CHANGE_FIELDS;
        }

        @Override
        public String getUndoPresentationName() {
            return "Undo add";
        }

        @Override
        public String getRedoPresentationName() {
            return "Redo add";
        }
    }

    private final class RemoveUndo extends ClcUndoableEdit {

        private static final long serialVersionUID = 184951223066075948L;
        private ClcObject obj;
        private int index;

        public RemoveUndo(ClcObject obj, int index) {
            super(IsolateClcObjectsList.this);
            this.obj = obj;
            this.index = index;
        }

        @Override
        protected void performRedo() throws CannotRedoException {
            remove(obj);
        }

        @Override
        protected void performUndo() throws CannotRedoException {
            // The stored 1-based position puts the object back into its original gene slot.
            add(obj, index);
        }

        @Override
        protected Permissions getPermissionsForRedo() {
            return Permissions.CLC_OBJECT_CHANGE_FIELDS;
        }

        @Override
        protected Permissions getPermissionsForUndo() {
            return Permissions.CLC_OBJECT_CHANGE_FIELDS;
        }

        @Override
        public String getUndoPresentationName() {
            return "Undo remove";
        }

        @Override
        public String getRedoPresentationName() {
            return "Redo remove";
        }
    }

}
