/*
 * Collects a track's tracklets, one per chromosome, into the tracklet list checked out of the
 * track, then checks that list back in. add appends tracklets in arrival order, while put and
 * putAtChromosomePosition take an index and queue early arrivals until the gap before them fills.
 * With a genome, each tracklet must fit the genome chromosome at its position; without one, the
 * tracklets' chromosomes are gathered to make a new genome. A subclass ends the build with finish,
 * or abandons it with cleanup.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.lazycontainer.ClcObjectIoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoListBuffer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public abstract class AbstractTrackBuilder<I, T extends Track<I>, TL extends Tracklet<I>> implements TrackBuilder<I, T, TL> {
	protected T track;
	private final IoListBuffer<Tracklet<I>> buffer;
	/**
	 * Set only when the track had no genome; it keeps chromosomes in first-seen order, and whether
	 * it is null tells the finish methods which mode applies.
	 */
	private Set<Chromosome> trackletChromosomes;
	private Iterator<Chromosome> chromosomeIterator;
	/**
	 * Created by the first put; it holds tracklets indexed ahead of nextTrackletIndex, and once it
	 * exists add fails.
	 */
	private Map<Integer, TL> trackletQueue;
	private int nextTrackletIndex;
	private boolean isFinished;
	
	protected AbstractTrackBuilder(String name, T track) {
		this.track = track;
		buffer = new IoListBuffer<Tracklet<I>>( trackAsAbstractTrack().checkOutTrackletIoList() );
		if(track.getGenome()==null) {
			trackletChromosomes = new LinkedHashSet<Chromosome>();
		} else {
			chromosomeIterator = track.getGenome().iterator();
		}
		track.startNoUndoBlock();
		track.setName(name);
		track.endNoUndoBlock();
		isFinished = false;
	}
	
	private void internalAdd(TL tracklet) {
		if(isFinished) {
			throw new IllegalStateException("Tracklet added to finished track builder");
		}
		if(track.getGenome()==null) {
			trackletChromosomes.add(tracklet.getChromosome());
		} else {
			if(!chromosomeIterator.hasNext()) {
				throw new IllegalStateException("More tracklets added to track than there are chromosomes in supplied genome (" + track.getGenome().size() + ")");
			}
			// The n-th tracklet added is compared with the n-th genome chromosome, so tracklets
			// must arrive in genome order.
			Chromosome nextGenomeChromosome = chromosomeIterator.next();
			if(!nextGenomeChromosome.isCompatible(tracklet.getChromosome())) {
				throw new IllegalArgumentException("Chromosome of tracklet added to track (" + tracklet.getChromosome().getName() + ") not compatible with corresponding chromosome in supplied genome (" + nextGenomeChromosome.getName() + ")");	
			}	
		}
		tracklet.getObjectHolder().setContainerObject(track, tracklet, false);
		buffer.add(tracklet);
	
	}
	
	@Override
	public void add(TL tracklet) {
		if(trackletQueue!=null) {
			throw new IllegalStateException("Mixing put and add on a track builder");
		}
		internalAdd(tracklet);
	}
	
	@Override
	public synchronized void put(int index, TL tracklet) {
		if(track.getGenome()!=null && (index<0 || index>=track.getGenome().size())) {
			throw new IndexOutOfBoundsException("Tracklet index " + index + " out of bounds of number of chromosomes (" + track.getGenome().size() +")");
		}
		if(trackletQueue==null) {
			trackletQueue = new HashMap<Integer, TL>();
			nextTrackletIndex = 0;
		}
		// Lower indexes are already added and queued ones are waiting, so both count as
		// duplicates; without a genome there is no upper bound.
		if(index<nextTrackletIndex || trackletQueue.containsKey(index)) {
			throw new IllegalStateException("Tracklet already added at index " + index);
		}
		// Example: put(2,c) queues c; put(0,a) adds a; put(1,b) adds b, then drains c, leaving
		// nextTrackletIndex at 3.
		if(index==nextTrackletIndex) {
			internalAdd(tracklet);
			nextTrackletIndex++;
			while(trackletQueue.containsKey(nextTrackletIndex)) {
				internalAdd(trackletQueue.remove(nextTrackletIndex++));
			}
		} else {
			trackletQueue.put(index, tracklet);
		}
	}
	
	/** adds a tracklet at the correct place in the chromosome list, finds the index of the tracklet.. */
	@Override
	public synchronized void putAtChromosomePosition(TL tracklet) {
		if(track.getGenome()==null) {
			throw new IllegalStateException("No genome supplied");
		}
		put(trackAsAbstractTrack().getChromosomeIndex(tracklet.getChromosome()), tracklet);
	}

	private AbstractTrack<I> trackAsAbstractTrack() {
		return (AbstractTrack<I>) track;
	}
	
	protected T finish(TrackType<I> type) {
		if(isFinished) {
			throw new IllegalStateException("Track builder already finished");
		}
		if(trackletQueue!=null && !trackletQueue.isEmpty()) {
			throw new IllegalStateException("Non-contiguous list of chromosomes supplied");
		}
		// The list is checked in and the type set before the genome checks, so this happens even
		// when those checks throw.
		buffer.flush();
		trackAsAbstractTrack().checkInTrackletIoList((ClcObjectIoList<Tracklet<I>>) buffer.getList());
		trackAsAbstractTrack().setTrackType(type);
		if(track.getGenome()==null) {
			if(trackletChromosomes==null) {
				throw new IllegalStateException("No genome supplied for track");
			} else {
				throw new IllegalStateException("No genome name supplied for track");
			}
		}
		// Catches too few tracklets; internalAdd already rejects too many.
		if(buffer.getList().size()!=track.getGenome().size()) {
			throw new IllegalArgumentException("Number of tracklets (" + buffer.getList().size() + ") did not match genome size: " + track.getGenome().size());
		}
		isFinished = true;
		return track;
	}

	/**
	 * Makes the genome from the collected chromosomes, in tracklet arrival order, then runs the
	 * ordinary finish.
	 */
	protected T finish(TrackType<I> type, String genomeName) {
		if(trackletChromosomes==null) {
			throw new IllegalStateException("Genome name supplied for track but track has a genome already");
		}
		trackAsAbstractTrack().setGenome(new Genome(genomeName, trackletChromosomes));
		return this.finish(type);
	}
	
	@Override
	public void cleanup() {
		// Only the track and tracklets still queued get the usage round trip; marking the builder
		// finished makes later adds fail.
		if(!isFinished) {
			track.increaseUsage();
			track.decreaseUsage();
			if(trackletQueue!=null) {
				for(TL tracklet : trackletQueue.values()) {
					tracklet.increaseUsage();
					tracklet.decreaseUsage();
				}
			}
			isFinished = true;
		}		
	}

}
