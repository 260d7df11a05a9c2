/*
 * Holds an ordered list of tracks over one genome, loading the list lazily through an inner
 * TracksReference backed by a block-stored ClcObjectIoList. Accessors go through checkOutTracks,
 * which returns an empty list while the reference has no stored id, and they hand out unmodifiable
 * views. Persistence writes and reads only the reference ids and the genome through TrackSetValue,
 * and RESOLVABLE supplies a blank instance to restore into. Cloning rebuilds the list from cloned
 * tracks re-parented to the copy. A listener checks the list back in whenever the set reports a
 * change.
 */
package com.zalvevio.main.tracks.conversion;

import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.util.CollectionTools;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcObjectListenerAdapter;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.lazycontainer.ClcObjectIoList;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReference;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceClcObjectContainer;
import com.zalvevio.api.free.datatypes.lazyreference.SizeEstimateable;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.gis.track.TrackSetValue;
import com.zalvevio.data.bioinformatics.gis.track.TracksStatisticsValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TrackSetImpl extends AbstractClcObject implements Replaceable, LazyReferenceClcObjectContainer, SizeEstimateable {
  /**
   * The block size passed to every ClcObjectIoList that TracksReference creates.
   */
  final static int BLOCK_SIZE = 10;
	private static final long serialVersionUID = 1L;
  /**
   * An id of 0 means no list has been stored yet. Accessors, cloning and the change listener all
   * treat that case as empty.
   */
  private TracksReference tracks;
  private Genome genome;

  /**
   * Used by RESOLVABLE and by cloning. It leaves tracks and genome null until restoreState, or
   * createObjectInner and copyTrackSourceFields, fill them in.
   */
  private TrackSetImpl() {
	  initAutomaticCheckIn();
  }

  /**
   * Rejects a null genome. The new reference gets a fresh unique id.
   */
  TrackSetImpl(Genome genome) {
    if (genome == null) {
      throw new IllegalArgumentException("genome cannot be null");
    }
    this.genome = genome;
    initAutomaticCheckIn();
    tracks = new TracksReference();
  }

  /**
   * The genome part uses grouping separators, so a length of 1000000 prints as "1,000,000bp
   * genome".
   */
  public String getSizeDescription() {
    return String.format("%s, %,dbp genome", StringTools.getCountString(tracks.checkOut().size(), "track", "%,d"), getGenome().getLength());
  }

  public List<Track<?>> getTracks() {
    return Collections.unmodifiableList(checkOutTracks());
  }

  public Iterator<Track<?>> iterator() {
    return getTracks().iterator();
  }

  public int getTrackCount() {
    return checkOutTracks().size();
  }

  public String getClassKey() {
    return "com.zalvevio.datatypes.bioinformatics.gis.track.TrackSetImpl";
  }

  public String getTypeName() {
    return "Track set";
  }

  /**
   * Compares base fields through the superclass first, then compares the two track lists with
   * sameContents.
   */
  protected boolean sameContentsAsInner(AbstractClcObject o) {
    if (!super.sameContentsAsInner(o)) {
      return false;
    }
    TrackSetImpl other = (TrackSetImpl) o;
    List<Track<?>> tracks = checkOutTracks();
    List<Track<?>> otherTracks = other.checkOutTracks();
    return sameContents(tracks, otherTracks);
  }

  public List<ClcObject> getContainedObjects() {
    return CollectionTools.upcastUnmodifiableList(checkOutTracks());
  }

  /**
   * Creates a bare instance with its own reference. If the original has a stored list, each track
   * is cloned lazily through the mapping iterator and given the clone as its container. The
   * clone's list is then filled from that iterator, sized by the original's track count, and
   * checked in. Genome and base fields are copied afterwards.
   */
  protected ClcObject createObjectInner() {
    final TrackSetImpl clone = new TrackSetImpl();
    // The clone.new form binds the reference to the clone, so checkOut sets the clone, not this
    // object, as the list's transient context.
    clone.tracks = clone.new TracksReference();
    if (tracks.getId() != 0) {
      Iterator<Track<?>> cloningIterator = IteratorTools.getMappedIterator(tracks.checkOut().iterator(), new Mapper<Track<?>, Track<?>>() {
        public Track<?> getMappingOf(Track<?> source) {
          Track<?> result = (Track<?>) source.createObject();
          result.getObjectHolder().setContainerObject(clone, result, false);
          return result;
        }
      });
      ClcObjectIoList<Track<?>> clonedTracks = clone.tracks.checkOut();
      clonedTracks.replace(0, 0, tracks.checkOut().size(), cloningIterator, null);
      clone.tracks.checkIn(clonedTracks);
    }
    copyTrackSourceFields(clone);
    return clone;
  }

  private List<Track<?>> checkOutTracks() {
    if (tracks.getId() == 0) {
      return Collections.emptyList();
    }
    return tracks.checkOut();
  }

  /**
   * The track list is the only lazy child; there are no eager children.
   */
  public List<LazyReference<?>> getLazyChildren() {
    return Collections.<LazyReference<?>>singletonList(tracks);
  }

  public List<ClcObject> getEagerContainedObjects() {
    return Collections.emptyList();
  }

  public void effectEagerToLazyTransition() {
  }

  /**
   * Estimated as one object plus three references.
   */
  public int getEstimatedSizeInBytes() {
    return SizeUnit.CLC_OBJECTS.toBytes(1) + SizeUnit.REFERENCES.toBytes(3);
  }

  public static final Resolvable RESOLVABLE = new Resolvable() {
    public Replaceable getReplaceable() {
      return new TrackSetImpl();
    }

    public Class<?> getValueObjectClass() {
      return TrackSetValue.class;
    }
  };

  /**
   * Rebuilds the reference with the stored unique id and id rather than a new unique id, so it
   * points at the already-stored list.
   */
  public void restoreState(Object o) throws ObjectStreamException {
    TrackSetValue value = (TrackSetValue) o;
    tracks = new TracksReference(value.tracksUniqueId, value.tracksId);
    genome = (Genome) value.genome;
    super.restoreStateClcObject(value);
  }

  /**
   * Mirrors restoreState: it writes the reference's id and unique id and the genome, then the base
   * fields.
   */
  public Object writeReplace() throws ObjectStreamException {
    TrackSetValue value = new TrackSetValue();
    value.tracksId = tracks.getId();
    value.tracksUniqueId = tracks.getUniqueId();
    value.genome = genome;
    super.writeReplaceClcObject(value);
    return value;
  }

  /**
   * Bound to its enclosing set. Every list it checks out or receives in setContextOn gets that set
   * as its transient context. createObject yields an empty list using BLOCK_SIZE.
   */
  private final class TracksReference extends LazyReference<ClcObjectIoList<Track<?>>> {
		private static final long serialVersionUID = 1L;

    TracksReference() {
      super(TrackSetImpl.this, getNewUniqueId());
    }

    TracksReference(final String uniqueId, final int id) {
      super(TrackSetImpl.this, uniqueId);
      setId(id);
    }

    public synchronized ClcObjectIoList<Track<?>> checkOut() throws PersistenceExceptionUnchecked {
      ClcObjectIoList<Track<?>> result = super.checkOut();
      result.setTransientContext(TrackSetImpl.this, null);
      return result;
    }

    public synchronized void setContextOn(ClcObjectIoList<Track<?>> list) throws PersistenceExceptionUnchecked {
      list.setTransientContext(TrackSetImpl.this, null);
    }

    protected ClcObjectIoList<Track<?>> createObject() {
      ClcObjectIoList<Track<?>> result = new ClcObjectIoList<Track<?>>(TrackSetImpl.this, null, BLOCK_SIZE);
      return result;
    }
  }

  /**
   * A map of names to name sets, persisted through TracksStatisticsValue by writeReplace and
   * restored by restoreState.
   */
  public static final class TracksStatistics implements Replaceable {
    private Map<String, Set<String>> blockNames = new HashMap<String, Set<String>>();

    TracksStatistics() {
    }

    public static final Resolvable RESOLVABLE = new Resolvable() {
      public Replaceable getReplaceable() {
        return new TracksStatistics();
      }

      public Class<?> getValueObjectClass() {
        return TracksStatisticsValue.class;
      }
    };

    @SuppressWarnings("unchecked")
    public void restoreState(Object o) throws ObjectStreamException {
      TracksStatisticsValue value = (TracksStatisticsValue) o;
      blockNames = (Map<String, Set<String>>) value.blockNames;
    }

    public Object writeReplace() throws ObjectStreamException {
      TracksStatisticsValue value = new TracksStatisticsValue();
      value.blockNames = blockNames;
      return value;
    }
  }

	private void initAutomaticCheckIn() {
    // checks the track list back in whenever this object changes
    addClcObjectListener(new ClcObjectListenerAdapter() {
      public void objectChanged(ClcObject o) {
        // Sets whose list was never stored have nothing to check in. Otherwise, checking the
        // current list back in stores its state after the change.
        if (tracks.getId() != 0) {
          tracks.checkIn(tracks.checkOut());
        }
      }
    });
  }

  /**
   * The clone shares the genome reference, and base fields are copied through super.copyFields.
   * The loop reads cloneTracks.get(i) for each original index, so it must run after the clone's
   * list is filled, or a non-empty original would index past an empty clone list.
   */
  protected final void copyTrackSourceFields(TrackSetImpl clone) {
    clone.genome = genome;
    List<Track<?>> originalTracks = getTracks();
    List<Track<?>> cloneTracks = clone.getTracks();
    Map<String, String> originalToCloneIds = new HashMap<String, String>();
    for (int i = 0, n = originalTracks.size(); i < n; i++) {
      originalToCloneIds.put(originalTracks.get(i).getId(), cloneTracks.get(i).getId());
    }
    super.copyFields(clone);
  }

  public final Genome getGenome() {
    return genome;
  }

}
