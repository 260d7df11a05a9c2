/*
 * Base for a tracklet, one chromosome's part of a track, whose length is that chromosome's length.
 * The owning track is the container object, cast on read. Copies are made by the subclass's
 * createObjectInner; the public createObject also refreshes the copy's holder cache, while the
 * inherited no-activity path runs it with NullActivity. The serialization helpers write and
 * restore the superclass state before the chromosome, so subclasses call them from their own
 * replace and restore code.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.data.bioinformatics.gis.track.AbstractTrackletValue;

import java.io.ObjectStreamException;

public abstract class AbstractTracklet<I> extends AbstractClcObject implements Tracklet<I> {

    private static final long serialVersionUID = 1L;

    private Chromosome chromosome;
    
    protected AbstractTracklet(Chromosome chromosome) {
        this.chromosome = chromosome;
    }
    
    /**
     * Unchecked because the container is stored untyped; a container that is not a Track gives a
     * ClassCastException.
     */
    @SuppressWarnings("unchecked")
    public Track<I> getTrack() {
        return (Track<I>)getContainerObject();
    }

    @Override
    public final String getTypeName() {
        return "".intern();
    }

    public int getLength() {
        return chromosome.getLength();
    }

    public Chromosome getChromosome() {
        return chromosome;
    }
    
    /**
     * Assumes other is an AbstractTracklet, otherwise the cast throws; only the chromosomes are
     * compared, and subclasses add their own data.
     */
    @Override
    protected boolean sameContentsAsInner(AbstractClcObject other) {
        AbstractTracklet<?> otherTracklet = (AbstractTracklet<?>)other;
        return chromosome.equals(otherTracklet.chromosome);
    }

    /**
     * NullActivity is not expected to interrupt, so an InterruptedException here is treated as
     * impossible and rethrown as an AssertionError.
     */
    @Override
    protected final ClcObject createObjectInner() {
        try {
            return createObjectInner(NullActivity.INSTANCE);
        } catch(InterruptedException e) {
            throw new AssertionError(e);
        }
    }
    
    /**
     * Updates the new object's holder cache right after creation, a step the inherited no-activity
     * path above does not take.
     */
    public final Tracklet<I> createObject(Activity activity) throws InterruptedException {
        Tracklet<I> ret = createObjectInner(activity);
        ret.getObjectHolder().updateCache(ret);
        return ret;
    }
    
    @Override
    public void copyFields(AbstractClcObject source) {
        AbstractTracklet<I> sourceCast = (AbstractTracklet<I>)source;
        super.copyFields(sourceCast);
        sourceCast.chromosome = this.chromosome;
    }
    
    /**
     * Implemented by subclasses to build the copy; both creation paths above end here.
     */
    protected abstract Tracklet<I> createObjectInner(Activity activity) throws InterruptedException;

    //
    // Serialization
    //

    protected AbstractTracklet() {
    }

    /**
     * Superclass fields go into the peer first, then the chromosome.
     */
    protected final void writeReplaceAbstractTracklet(AbstractTrackletValue serialPeer) throws ObjectStreamException {
        super.writeReplaceClcObject(serialPeer);
        serialPeer.chromosome = this.chromosome;
    }

    protected final void restoreStateAbstractTracklet(AbstractTrackletValue serialPeer) {
        super.restoreStateClcObject(serialPeer);
        // The peer field must hold a Chromosome, otherwise this cast throws.
        this.chromosome = (Chromosome)serialPeer.chromosome;
    }    

}
