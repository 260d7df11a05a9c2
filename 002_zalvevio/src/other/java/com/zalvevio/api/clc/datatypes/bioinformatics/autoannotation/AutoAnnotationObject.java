/*
 * Tracks one automatic annotation run for a query sequence: the BLAST outputs for its subsequences
 * and ORFs, the hit and result sequences collected from them, and status strings for the BLAST,
 * hit-sequence and annotation stages. Each add, reset or status setter changes a list or field and
 * then fires an AutoAnnotationObjectChangedEvent, whose constructor saves this object, so the
 * change is persisted at once. Hit and result sequences are held as references into subfolders
 * that are created on the first add, with the add blocking until the persistence layer answers.
 * writeReplace copies the persistent fields into an AutoAnnotationValue, and restoreState copies
 * them back.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.autoannotation;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastHit;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.framework.listener.AbstractObjectEvent;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;
import com.zalvevio.api.free.framework.persistence.PersistenceContainerResultHandlerEventThread;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.autoannotation.AutoAnnotationValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.table.TableModel;

import org.slf4j.Logger;

/**
 * writeReplace has the signature of the Java serialization hook, so the serialized form of this
 * object is an AutoAnnotationValue rather than the object itself.
 */
public class AutoAnnotationObject extends AbstractClcObject implements Replaceable {
    
    private static final Logger LOGGER = ClcLogger.getLogger( ClcLogger.Core, AutoAnnotationObject.class.getSimpleName() );
    

    private static final long serialVersionUID = -2733526525957506230L;

    /**
     * Reference to the sequence being annotated; getQuerySequence resolves it to the Sequence.
     */
    protected QuerySequence querySeq;

    protected String blastStatus;       // "disabled", "ready", "running", "done", "error"
    protected String hitSeqStatus;      // "disabled", "ready", "running", "done", "error"
    /**
     * annoStatus is recomputed from blastStatus on every getAnnoStatus call, so a value stored by
     * setAnnoStatus lasts only until the next read.
     */
    protected String annoStatus;        // "disabled", "ready", "running", "done", "error"

    protected List<HitSequence> hitSeqs;
    /**
     * This list is created here, while the other three lists are created in the no-argument
     * constructor; restoreState replaces all four with the lists held by the stored value.
     */
    protected List<SubSeqBlastOutput> subSeqBos = new ArrayList<SubSeqBlastOutput>();
    protected List<OrfBlastOutput> orfBos;
    protected List<ResultSequence> resultSeqs;

    /**
     * Id of the "Hit Sequences" container. It is null until the first addHitSequence creates that
     * container, and resetHitSequences sets it back to null so that the next add creates a new
     * one.
     */
    protected String hitSeqFolderId;
    /**
     * Id of the "Annotated Sequences" container, set by the first addResultSequence; nothing in
     * this class clears it.
     */
    protected String resultSeqFolderId;
    protected TableModel tableModell;
    protected TableModel subSeqBosTableModel;
    protected TableModel orfBosTableModel;
    protected TableModel hitSeqTableModel;
    protected TableModel resultSeqTableModel;

    /**
     * Holds one of the SHOW_ constants. getElementAt treats any other value as a request for the
     * ORF outputs.
     */
    protected String tableToShow;

    public static final String SHOW_SUBSEQBOS = id("show subsequence blastoutputs");
    public static final String SHOW_ORFBOS = id("show orf blastoutputs");
    public static final String SHOW_HITSEQS = id("show hitsequences");
    public static final String SHOW_RESULTSEQS = id("show resultsequences");

    public static final String STATUS_DISABLED = id("disabled");
    public static final String STATUS_READY = id("ready");
    public static final String STATUS_RUNNIG = id("running");
    public static final String STATUS_DONE = id("done");
    public static final String STATUS_ERROR = id("error");
    public static final String STATUS_STOPPING = id("stopping");
    public static final String STATUS_CANCELED = id("cancelled");
    public static final String STATUS_UNKNOWN = id("unknown");

    /**
     * Returns its argument unchanged, so each constant holds its literal text; for example
     * STATUS_DONE is "done" and SHOW_HITSEQS is "show hitsequences".
     */
    private static String id(String id) {
        return id;
    }

    /**
     * Inner, non-static class so that its constructor can call the enclosing object's save(). A
     * failed save is only logged, so the caller still goes on to fire the event.
     */
    public class AutoAnnotationObjectChangedEvent extends AbstractObjectEvent {

        /**
         * Creates an event signalling a change of the given object. The
         * enclosing auto annotation object is saved on creation.
         * 
         * @param aTarget the object to which the event relates
         */
        public AutoAnnotationObjectChangedEvent(ClcObject aTarget) {
            super( aTarget );
            try {
                save();
            } catch (PersistenceException ex) {
                LOGGER.error( "", ex );
            }
        }

        /**
         * Returning false means a change event never merges with a newer one.
         */
        @Override
        public boolean join(ObjectEvent aNewEvent) {
            return false;
        }
    };

    /**
     * Creates the three lists and selects the subsequence table. The status fields stay null
     * unless a caller or restoreState sets them.
     */
    @Deprecated
    public AutoAnnotationObject() {
        hitSeqs = new ArrayList<HitSequence>();
        orfBos = new ArrayList<OrfBlastOutput>();
        resultSeqs = new ArrayList<ResultSequence>();
        tableToShow = SHOW_SUBSEQBOS;
    }

    /**
     * A new run starts with BLAST ready and the hit-sequence stage disabled. annoStatus stays null
     * until getAnnoStatus derives it.
     */
    public AutoAnnotationObject(String nodeName, boolean clearFolder, QuerySequence qry) {
        this();
        this.querySeq = qry;
        blastStatus = STATUS_READY;
        hitSeqStatus = STATUS_DISABLED;
    }

    /**
     * Synchronized on this object, so concurrent calls to this method and addOrfBlastOutput append
     * one at a time.
     */
    public synchronized void addSubSeqBlastOutput(SubSeqBlastOutput sbo) {
        subSeqBos.add(sbo);
        fireEvent(new AutoAnnotationObjectChangedEvent(this));
    }

    public synchronized void addOrfBlastOutput(OrfBlastOutput bo) {
        orfBos.add(bo);
        fireEvent(new AutoAnnotationObjectChangedEvent(this));
    }

    /**
     * Collects the accession of every hit in the last iteration of each output that found hits,
     * taking subsequence outputs first and then ORF outputs, and keeps the first occurrence only.
     * For example, subsequence hits A, B and ORF hits B, C give [A, B, C]. Each duplicate check is
     * a linear scan of the list built so far.
     */
    public List<String> getAllHitIds() throws PersistenceException {
        List<String> allids = new ArrayList<String>();
        String id;
        // get all subseqbos
        for (SubSeqBlastOutput subseqbo : subSeqBos) {
            if (!subseqbo.isNoHitsFound()) {
                // Only the last iteration's hits are counted; hits from earlier iterations are
                // ignored.
                BlastHit[] hits = subseqbo.getBo().getLastIteration().getHits();
                for (int i = 0; i < hits.length; i++) {
                    id = hits[i].getAccession();
                    if (allids.contains( id )) {
                        continue;
                    }
                    try {
                        allids.add( id );
                    } catch (PersistenceException ex) {
                        throw ex;
                    }
                }
            }
        }
        // get all orf bos
        for (OrfBlastOutput orfbo : orfBos) {
            if (!orfbo.isNoHitsFound()) {
                BlastHit[] hits = orfbo.getBo().getLastIteration().getHits();
                for (int i = 0; i < hits.length; i++) {
                    id = hits[i].getAccession();
                    if (allids.contains( id )) {
                        continue;
                    }
                    try {
                        allids.add( id );
                    } catch (PersistenceException ex) {
                        throw ex;
                    }
                }
            }
        }

        return allids;
    }

    /**
     * Casts the state to AutoAnnotationValue, restores the base object state first, then takes
     * over the value's lists by reference. The folder ids and tableToShow are not part of this
     * state, so after a restore the next addHitSequence or addResultSequence creates a fresh
     * subfolder.
     */
    @Override
    public void restoreState(Object stateObj) throws ObjectStreamException {
        AutoAnnotationValue value = (AutoAnnotationValue) stateObj;
        super.restoreStateClcObject( value );
        this.querySeq = (QuerySequence) value.querySeq;
        this.blastStatus = value.blastStatus;
        this.hitSeqStatus = value.hitSeqStatus;
        this.annoStatus = value.annoStatus;
        this.hitSeqs = value.hitSeqs;
        this.subSeqBos = value.subSeqBos;
        this.orfBos = value.orfBos;
        this.resultSeqs = value.resultSeqs;
    }

    /**
     * The ArrayList casts require each list to be an ArrayList. That holds for lists created in
     * this class, but restoreState installs whatever lists the value held.
     */
    public Object writeReplace() throws ObjectStreamException {
        AutoAnnotationValue tmp = new AutoAnnotationValue();
        super.writeReplaceClcObject( tmp );
        tmp.querySeq = querySeq;
        tmp.blastStatus = blastStatus;
        tmp.hitSeqStatus = hitSeqStatus;
        tmp.annoStatus = annoStatus;
        tmp.hitSeqs = (ArrayList<HitSequence>) hitSeqs;
        tmp.subSeqBos = (ArrayList<SubSeqBlastOutput>) subSeqBos;
        tmp.orfBos = (ArrayList<OrfBlastOutput>) orfBos;
        tmp.resultSeqs = (ArrayList<ResultSequence>) resultSeqs;
        return tmp;
    }

    /**
     * Compares each stored accession with id, ignoring case, and returns the first match. If
     * nothing matches it logs a warning and returns null.
     */
    public HitSequence getHitSequenceReferenceByName(String id) {
        for (HitSequence hseq : hitSeqs) {
            if (hseq.getAccession().equalsIgnoreCase( id )) {
                return hseq;
            }
        }
        LOGGER.warn( "Sequence " + id + "not found!! why???" );
        return null;
    }

    /**
     * Precondition: id must match a stored hit sequence, because the result of the lookup is
     * dereferenced directly.
     */
    public Sequence getHitSequenceByName(String id) throws PersistenceException {
        return getHitSequenceReferenceByName( id ).getSeq();
    }

    /**
     * Returns the first ORF output whose region is equal to orfReg according to Region.equals, or
     * null when there is none.
     */
    public OrfBlastOutput getOrfBlastOutputReferenceByRegion(Region orfReg) {
        for (OrfBlastOutput bo : orfBos) {
            if (bo.getOrfRegion().equals( orfReg )) {
                return bo;
            }
        }
        return null;
    }

    /**
     * Returns the first subsequence output whose offset is exactly equal to the given one, or
     * null. If several outputs share an offset, the one added earliest is returned.
     */
    public SubSeqBlastOutput getSubSeqBlastOutputReferenceByOffset(int offset) {
        // go through subseqbo's and find the one with the given offset
        for (SubSeqBlastOutput bo : subSeqBos) {
            if (bo.getOffset() == offset) {
                return bo;
            }
        }
        return null;
    }

    @Override
    public String getClassKey() {
        return "com.clc.api.clc.datatypes.bioinformatics.autoannotationobject";
    }

    /**
     * Requires querySeq to be set, as it is by the three-argument constructor or restoreState.
     */
    public Sequence getQuerySequence() throws PersistenceException {
        return querySeq.getSeq();
    }

    /**
     * Chooses the list by comparing tableToShow, ignoring case. Hit and result rows are resolved
     * to their Sequence, while BLAST rows return the reference object itself. An index outside the
     * chosen list makes List.get throw.
     */
    public Object getElementAt(int index) throws PersistenceException {
        if (tableToShow.equalsIgnoreCase( SHOW_HITSEQS )) {
            return hitSeqs.get( index ).getSeq();
        } else if (tableToShow.equalsIgnoreCase( SHOW_SUBSEQBOS )) {
            return subSeqBos.get( index );
        } else if (tableToShow.equalsIgnoreCase( SHOW_RESULTSEQS )) {
            return resultSeqs.get( index ).getSeq();
        } else {
            return orfBos.get( index );
        }
    }

    /**
     * On the first call it asks the parent to create a "Hit Sequences" container and waits for the
     * answer. Every hit sequence added afterwards is wrapped in a HitSequence that points at that
     * folder, and the change is saved through the change event.
     */
    public void addHitSequence(Sequence seq) {
        if (null == hitSeqFolderId) {
            // A one-element array lets the anonymous handler pass its result back, because local
            // variables captured by an inner class must be final.
            final Object[] result1 = new Object[1];
            // make subfolder and store
            getParent().createContainerBefore(new PersistenceContainerResultHandlerEventThread() {
                @Override
                protected void handleException(PersistenceException exception) {
                    result1[0] = exception;
                }
                @Override
                protected void handleResult(PersistenceContainer result) {
                    result1[0] = result;
                }
            }, "Hit Sequences", null, null);

            // Polls every 200 ms. An interrupt is only logged and the loop continues, so the wait
            // ends only when one of the two handler methods stores a value.
            while (result1[0] == null) {
                try {
                    Thread.sleep( 200 );
                } catch (InterruptedException ex) {
                    LOGGER.error( "", ex );
                }
            }
            
            // on failure the folder id stays unset
            if (!(result1[0] instanceof PersistenceException)) {
                // The new container's id is kept and reused by every later add until
                // resetHitSequences clears it.
                hitSeqFolderId = ((PersistenceContainer) result1[0]).getId();
            }
        }
        // create reference to the sequence
        HitSequence ts = new HitSequence( hitSeqFolderId, seq, "" );
        hitSeqs.add( ts );
        fireEvent(new AutoAnnotationObjectChangedEvent(this));
    }

    /**
     * Only the reference list and the folder id are cleared here; the container already created is
     * left as it is.
     */
    public void resetHitSequences() {
        hitSeqs.clear();
        hitSeqFolderId = null;
        fireEvent(new AutoAnnotationObjectChangedEvent(this));
    }

    public void resetOrfBos() {
        orfBos.clear();
        fireEvent(new AutoAnnotationObjectChangedEvent(this));
    }

    public void resetSubSeqBos() {
        subSeqBos.clear();
        fireEvent(new AutoAnnotationObjectChangedEvent(this));
    }

    /**
     * Same steps as addHitSequence, but it uses an "Annotated Sequences" container and
     * ResultSequence references. Because resultSeqFolderId is never cleared here, the container is
     * created only once for each object.
     */
    public void addResultSequence(Sequence seq) {
        if (null == resultSeqFolderId) {
            final Object[] result1 = new Object[1];
            // make subfolder and store
            getParent().createContainerBefore(new PersistenceContainerResultHandlerEventThread() {
                @Override
                protected void handleException(PersistenceException exception) {
                    result1[0] = exception;
                }
                @Override
                protected void handleResult(PersistenceContainer result) {
                    result1[0] = result;
                }
            }, "Annotated Sequences", null, null);
            
            while (result1[0] == null) {
                try {
                    Thread.sleep( 200 );
                } catch (InterruptedException ex) {
                    LOGGER.error( "", ex );
                }
            }

            // on failure the folder id stays unset
            if (!(result1[0] instanceof PersistenceException)) {
                resultSeqFolderId = ((PersistenceContainer) result1[0]).getId();
            }
        }
        // create reference to the sequence
        ResultSequence ts = new ResultSequence( resultSeqFolderId, seq, "" );
        resultSeqs.add( ts );
        fireEvent(new AutoAnnotationObjectChangedEvent(this));
    }

    /**
     * Returns the live list, so changes made through it fire no event and are not saved.
     */
    public List<SubSeqBlastOutput> getSubSeqBos() {
        return subSeqBos;
    }

    /**
     * Builds a new list of the outputs that found hits, in their original order.
     */
    public List<SubSeqBlastOutput> getNonEmptySubSeqBos() {
        List<SubSeqBlastOutput> nonEmpty = new ArrayList<SubSeqBlastOutput>();
        for (SubSeqBlastOutput subSeqBo : subSeqBos) {
            if (!subSeqBo.isNoHitsFound()) {
                nonEmpty.add( subSeqBo );
            }
        }
        return nonEmpty;
    }

    public List<OrfBlastOutput> getOrfBos() {
        return orfBos;
    }

    /**
     * Builds a new list of the ORF outputs that found hits, in their original order.
     */
    public List<OrfBlastOutput> getNonEmptyOrfBos() {
        List<OrfBlastOutput> nonEmpty = new ArrayList<OrfBlastOutput>();
        for (OrfBlastOutput orfBo : orfBos) {
            if (!orfBo.isNoHitsFound()) {
                nonEmpty.add( orfBo );
            }
        }
        return nonEmpty;

    }

    public String getBlastStatus() {
        return blastStatus;
    }

    /**
     * Setting a status saves the object through the change event.
     */
    public void setBlastStatus(String status) {
        this.blastStatus = status;
        fireEvent(new AutoAnnotationObjectChangedEvent(this));
    }

    public String getHitSeqStatus() {
        return hitSeqStatus;
    }

    public void setHitSeqStatus(String status) {
        this.hitSeqStatus = status;
        fireEvent(new AutoAnnotationObjectChangedEvent(this));
    }

    public String getTableToShow() {
        return tableToShow;
    }

    /**
     * Fires no event and saves nothing; the selection affects only getElementAt.
     */
    public void setTableToShow(String name) {
        this.tableToShow = name;
    }

    public QuerySequence getQuerySeq() {
        return querySeq;
    }

    /**
     * Derives the annotation status from the BLAST status: "done" (compared ignoring case) gives
     * ready, and any other value, null included, gives disabled. For example, a blastStatus of
     * "running" yields "disabled".
     */
    public String getAnnoStatus() {
        if (STATUS_DONE.equalsIgnoreCase( getBlastStatus() )) {
            annoStatus = STATUS_READY;
        } else {
            annoStatus = STATUS_DISABLED;
        }
        return annoStatus;
    }

    public void setAnnoStatus(String status) {
        this.annoStatus = status;
        fireEvent(new AutoAnnotationObjectChangedEvent(this));
    }

    public boolean hasSubSeqBos() {
        return subSeqBos.size() > 0;
    }

    public boolean hasOrfBos() {
        return orfBos.size() > 0;
    }
}
