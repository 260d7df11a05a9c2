package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcObjectTools;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.AbstractTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackDataAccessException;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.data.bioinformatics.gis.track.AbstractClcObjectTrackletValue;

import java.io.ObjectStreamException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Holds one ClcObject in one of two ways. When contained, idPath is null and the object is held
 * directly. When referenced, idPath is set and the object is fetched lazily.
 */
abstract class AbstractClcObjectTracklet<I> extends AbstractTracklet<I> implements Tracklet<I>
{
  private static final long serialVersionUID = 1L;

  /* package private */ AbstractClcObjectTracklet(Chromosome chromosome, ClcObject object, boolean contained)
  {
    super(chromosome);
    this.object = object;
    // if the object is in a container, we directly reference it, but preserve the containment
    // if it is not in a container, we support it only by an id path and do not physically contain it
    if (contained)
      object.getObjectHolder().setContainerObject(this, object, false);
    else
      idPath = ClcObjectTools.getArrayIdPath(object);
  }

  @Override
  public void copyFields(AbstractClcObject other)
  {
    super.copyFields(other);
    AbstractClcObjectTracklet<?> tracklet = (AbstractClcObjectTracklet<?>) other;
    if (idPath == null)
    {
      // a contained object is copied and contained by the copy
      tracklet.object = this.object.createObject();
      tracklet.object.getObjectHolder().setContainerObject(tracklet, tracklet.object, false);
      return;
    }
    // A referenced copy shares the id path and whatever object was already fetched; a null object
    // is fetched on first use.
    tracklet.idPath = idPath;
    tracklet.object = this.object;
  }

  @Override
  public List<ClcObject> getContainedObjects()
  {
    // A referenced object is not reported as contained.
    if (idPath != null)
      return Collections.emptyList();
    return Collections.singletonList(object);
  }

  protected final ClcObject getReferencedObject()
  {
    // Once a fetch has failed, every later call fails with the same exception and no retry is
    // made.
    if (notFoundException != null)
      throw TrackDataAccessException.notFoundInPersistence(notFoundException);
    try
    {
      // a referenced object is fetched lazily by its id path
      if (object == null)
        object = ClcObjectTools.fetchDeep(idPath, getTrack().getPersistenceModel());
      return object;
    }
    catch (PersistenceException pex)
    {
      this.notFoundException = pex;
      throw TrackDataAccessException.notFoundInPersistence(pex);
    }
  }
  /**
   * Transient, so a restored tracklet tries the fetch again.
   */
  private transient PersistenceException notFoundException = null;

  @Override
  protected boolean sameContentsAsInner(AbstractClcObject other)
  {
    AbstractClcObjectTracklet<?> tracklet = (AbstractClcObjectTracklet<?>) other;
    if (!super.sameContentsAsInner(other))
      return false;
    // Two null paths compare equal, so contained tracklets go on to compare their objects, while
    // referenced ones are equal on the path alone.
    if (!Arrays.equals(idPath, tracklet.idPath))
      return false;
    if (idPath != null)
      return true;
    return (object.sameContentsAs(tracklet.object));
  }

  private String[] idPath;
  private ClcObject object;

  /* package private */ AbstractClcObjectTracklet()
  {
  }

  protected final void writeReplaceAbstractClcObjectTracklet(final AbstractClcObjectTrackletValue output) throws ObjectStreamException
  {
    super.writeReplaceAbstractTracklet(output);
    output.idPath = idPath;
    if (idPath == null)
      output.clcObject = object;
  }

  protected final void restoreStateAbstractClcObjectTracklet(final AbstractClcObjectTrackletValue restoredState)
  {
    super.restoreStateAbstractTracklet(restoredState);
    this.idPath = restoredState.idPath;
    // only a contained object is stored; a referenced one is fetched again by its id path
    if (idPath == null)
      this.object = (ClcObject) restoredState.clcObject;
    // Runs after the object is set, so getContainedObjects returns the restored object.
    super.initializeContainedObjects();
  }

}
