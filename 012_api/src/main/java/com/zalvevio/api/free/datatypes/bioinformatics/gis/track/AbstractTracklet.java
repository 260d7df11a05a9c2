/*
 * Base for a tracklet, the per-chromosome piece of a track, which holds its chromosome and reaches
 * the track through its container object. Copies go through createObject, which lets a subclass
 * build the copy and then refreshes the copy's cache. copyFields, writeReplaceAbstractTracklet and
 * restoreStateAbstractTracklet carry the chromosome alongside the base object's state.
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
	/**
	 * Fixed once set: the constructor or a restore supplies it, and setChromosome only fills it
	 * while it is still null.
	 */
	private Chromosome chromosome;
	
	protected AbstractTracklet(Chromosome chromosome) {
		this.chromosome = chromosome;
	}

	@Override
	public Track<I> getTrack() {
		// Casts the container to a track; a container of another type fails with
		// ClassCastException.
		return (Track<I>) this.getContainerObject();
	}

	@Override
	public final String getTypeName() {
		return "Tracklet";
	}

	@Override
	public int getLength() {
		return chromosome.getLength();
	}

	@Override
	public Chromosome getChromosome() {
		return chromosome;
	}
	
	protected void setChromosome(Chromosome chromosome) {
		if(chromosome==null) {
			throw new IllegalArgumentException("Cannot set chromosome to null");
		}
		if(this.chromosome!=null) {
			throw new IllegalStateException("Cannot change chromosomes of a tracklet");
		}
		this.chromosome = chromosome;
	}


	
	@Override
	protected boolean sameContentsAsInner(AbstractClcObject arg) {
		AbstractTracklet<?> other = (AbstractTracklet<?>)arg;  // well, it has to be if same type
		// Contents match when the chromosomes are equal by equals.
		return chromosome.equals(other.chromosome);
	}

	
	protected abstract Tracklet<I> createObjectInner(Activity p) throws InterruptedException;
	
	
	@Override
	/** made final so (hopefully) all subclasses will get updateCache called
	 * (but subclasses must still override createObjectInner(...)
	 */
	protected final ClcObject createObjectInner() {
		try {
			return this.createObjectInner(NullActivity.INSTANCE);
		} catch (InterruptedException e) {
			// Execution should actually never reach here..
			throw new AssertionError(e);
		}
	}
	
	public final Tracklet<I> createObject(Activity p) throws InterruptedException{
		Tracklet<I> clone = createObjectInner(p);
		// The copy's cache is refreshed only after the subclass has built the copy completely.
		clone.getObjectHolder().updateCache(clone);
		return clone;
	}

	@Override
	public void copyFields(AbstractClcObject clone) {
		AbstractTracklet<?> trackletClone = (AbstractTracklet<?>)clone;
		super.copyFields(trackletClone);
		// Shares the chromosome reference rather than copying it.
		trackletClone.chromosome = this.chromosome;
	}

	/**
	 * Leaves the chromosome null so restoreStateAbstractTracklet or setChromosome can fill it.
	 */
	protected AbstractTracklet() {
		// used when restoring from file
	}

	protected final void writeReplaceAbstractTracklet(AbstractTrackletValue atv) throws ObjectStreamException {
		super.writeReplaceClcObject(atv);
		atv.chromosome = this.chromosome;
	}

	protected final void restoreStateAbstractTracklet(AbstractTrackletValue arg) {
		super.restoreStateClcObject(arg);
		this.chromosome = (Chromosome)arg.chromosome;
	}

}
