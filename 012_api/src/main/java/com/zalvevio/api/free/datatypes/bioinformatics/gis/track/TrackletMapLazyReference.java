package com.zalvevio.api.free.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.lazycontainer.ClcObjectIoList;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReference;
import com.zalvevio.data.bioinformatics.gis.track.AbstractTrackValue;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 *
 * Lazy reference for a map of chromosomes to their tracklet in an abstract track.
 * <p>
 * Used both for the newly serialized and the legacy serialized format. When upgrading from the latter, a map is held
 * until the tracklet list is first created, where its tracklets are moved into the list.
 *
 *
 */
class TrackletMapLazyReference<I> extends LazyReference<ClcObjectIoList<Tracklet<I>>> {
  /**
   * An explicit serial version, so the id does not depend on the compiled shape of the class.
   */
  private static final long serialVersionUID = 1L;
  /** Block size of the lazy container */
  private static final int BLOCK_SIZE = 100;

  /**
   *
   * the track that this lazy reference refers tracklets in
   */
  private final AbstractTrack<I> track;

  /**
   *
   * used to hold references when upgrading legacy serialization format
   */
  private Map<Chromosome, Tracklet<I>> legacyTrackletMap;

  /** 
   * Map with the index of each chromosome in the tracklet list. 
   */
  private Map<Chromosome, Integer> chromosomeIndex;

  /**
   * Constructor for newly created references.
   *
   * @param track the track that this lazy reference refers tracklets in
   * @param trackUniqueId the unique id of this reference
   */
  TrackletMapLazyReference(AbstractTrack<I> track, String trackUniqueId) {
    super(track, trackUniqueId);
    this.track = track;
  }

  /**
   * Constructor for legacy references.
   *
   * @param track the track that this lazy reference refers tracklets in
   * @param trackUniqueId the unique id of this reference
   * @param tracklets the map holding the references until the next store for later upgrade to the new serialization
   *          format
   */
  TrackletMapLazyReference(AbstractTrack<I> track, String trackUniqueId, Map<Chromosome, Tracklet<I>> tracklets) {
    this(track, trackUniqueId);
    // The legacy map is held until createObject first builds the list and moves the tracklets into
    // it.
    legacyTrackletMap = tracklets;
  }

  /**
   * Constructor for references in the new serialization format.
   *
   * @param track the track that this lazy reference refers tracklets in
   * @param trackUniqueId the unique id of this reference
   * @param id the id of the reference to use
   */
  TrackletMapLazyReference(AbstractTrack<I> track, String trackUniqueId, int id) {
    this(track, trackUniqueId);
    setId(id);
    // A new-format reference holds no legacy map, so writeToTrackValue writes ids only.
    legacyTrackletMap = null;
  }

  /**
   * Writes this reference into {@code value}: the legacy map if it is still held, otherwise the ids.
   *
   * @param value the value
   */
  void writeToTrackValue(AbstractTrackValue value) {
    // The legacy map is non-null only until the list is first created. Until then it is written
    // back in legacy form, and afterwards only the ids are written.
    if (legacyTrackletMap != null) {
      value.tracklets = legacyTrackletMap;
    } 
    else {
      value.trackletsId = getId();
      value.trackletsUniqueId = getUniqueId();
    }
  }

  @Override
  public synchronized ClcObjectIoList<Tracklet<I>> checkOut() throws PersistenceExceptionUnchecked {
    // Every checked-out list gets the owning track as its transient context, just as setContextOn
    // does.
    ClcObjectIoList<Tracklet<I>> result = super.checkOut();
    result.setTransientContext(track, null);
    return result;
  }

  private synchronized Map<Chromosome, Integer> getChromosomeIndexMap() {
    // Built once under the lock, then reused. Indices follow genome iteration order, the same
    // order createObject uses to fill the list, so index i is the tracklet of the i-th chromosome.
    if (chromosomeIndex == null) {
      chromosomeIndex = new HashMap<>();
      int index  = 0;
      for (Chromosome c : track.getGenome()) {
        chromosomeIndex.put(c, index++);
      }
    }
    return chromosomeIndex;
  }
  
  
  int getChromosomeIndex(Chromosome chromosome) {
    Map<Chromosome, Integer> lookup = getChromosomeIndexMap();
    // Checking containsKey first avoids unboxing a null Integer.
    if (lookup.containsKey(chromosome)) {
      return lookup.get(chromosome);
    }

    // See if we can match compatible chromosomes
    for (Chromosome c : track.getGenome()) {
      if (c.isCompatible(chromosome)) {
        return lookup.get(c);
      }
    }
    
    // A chromosome that is neither equal nor compatible is rejected.
    throw new IllegalArgumentException("Chromosome not compatible with genome");
  }
  
  Tracklet<I> getTrackletFor(Chromosome chromosome) {
    // Checks out the whole list, loading it if needed. An unknown chromosome throws
    // IllegalArgumentException from getChromosomeIndex.
    ClcObjectIoList<Tracklet<I>> list = checkOut();
    return list.get(getChromosomeIndex(chromosome));
  }

  @Override
  public synchronized void setContextOn(ClcObjectIoList<Tracklet<I>> object) throws PersistenceExceptionUnchecked {
    object.setTransientContext(track, null);
  }

  /**
   * A basic map iterator, for upgrading legacy model
   *
   *
   * @param <K> the key type
   * @param <V> the value type
   */
  private class MapIterator<K, V> implements Iterator<V> {
    private Iterator<K> it;
    private Map<K, V> map;

    /**
     * Walks the keys from it and yields map.get for each, so the output order is the key order,
     * not the map order.
     */
    MapIterator(Iterator<K> it, Map<K, V> map) {
      this.it = it;
      this.map = map;
    }

    @Override
    public boolean hasNext() {
      return it.hasNext();
    }

    @Override
    public V next() {
      return map.get(it.next());
    }

    @Override
    public void remove() {
      // Read-only: the iterator only feeds list.replace.
      throw new UnsupportedOperationException();
    }
  }

  @Override
  protected ClcObjectIoList<Tracklet<I>> createObject() {
    // The list knows this reference as its parent.
    ClcObjectIoList<Tracklet<I>> list = new ClcObjectIoList<>(track, null, BLOCK_SIZE);
    list.setLazyReferenceParent(this);
    if (legacyTrackletMap != null) {
      // Legacy tracklets are inserted in genome order, so their list positions match
      // getChromosomeIndex.
      Iterator<Tracklet<I>> trackletIt = new MapIterator<>(track.getGenome().iterator(), legacyTrackletMap);
      list.replace(0, 0, track.getGenome().size(), trackletIt, null);
      // The map is dropped after the move, so the upgrade happens only once and later writes store
      // ids.
      legacyTrackletMap = null;
    }
    return list;
  }

}
