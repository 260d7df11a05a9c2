package com.zalvevio.api.free.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.event.TrackListSelectionEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.selection.TrackSelection;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Interface for a track containing TrackItem instances
 * <p>
 *
 * @param <I> the type of items on this track
 */
public interface Track<I> extends ClcObject {

  /** Classification storing latin name, see {@link #getClassifications()} */
  public final static String ORGANISM_LATIN_NAME_KEY = StringTools.id("clc_organism_latin_name"); //$NON-NLS-1$
  /** Classification storing common item name (if possible a shared singular name for the items) , see {@link #getClassifications()} */
  public final static String ITEM_NAME_KEY = "item name";  //$NON-NLS-1$
  /** Classification storing very brief format description. Format name and version number.
   * If several formats, same format appears more than once. See {@link #getClassifications()} */
  public final static String ITEM_FORMAT_KEY = "item format"; //$NON-NLS-1$

  /** A {@link Genome} with the reference sequence of the track */
  Genome getGenome();

  /** Type of track, e.g. counts, expression etc. */
  TrackType<I> getTrackType();

  /** Modifiable, needed for (de)serialization style access */
  Map<String, String> getClassifications();
  
  /** Convenience for putting a value in the result of {@link #getClassifications()}.
   * @return the old value, or {@code null}. */
  String putClassification(String key, String value);

  /**
   * Sets a property, overwriting previous value if there is one.
   *
   * @param key
   *          property key, unique among properties stored on this track
   * @param value
   *          the property value or {@code null} if for deletion
   */
  void setTrackProperty(String key, Object value);

  /**
   * Returns the property stored for {@code key}, or the {@code defaultValue}, if there is no property for that key.
   *
   * @see #setTrackProperty(String, Object)
   * @param key
   *          property key
   * @param clazz
   *          the class of the property value
   * @param defaultValue
   *          the value to return if there is no property for given {@code key}
   * @return the value of correct {@code clazz} or the {@code defaultValue}
   */
  <T> T getTrackProperty(String key, Class<T> clazz, T defaultValue);

  /**
   * Returns the {@link Tracklet} for the given {@code chromosome}.
   */
  Tracklet<I> getTracklet(Chromosome chromosome);

  /**
   * Returns the tracklets for this track.
   * <p>
   * The preferred way to access the tracklets are {@link #getTracklet(Chromosome)}.
   *
   * @return a list with all tracklets of this track
   */
  default List<? extends Tracklet<I>> getTracklets() {
    // The default builds a new list on each call. Changing the returned list never changes the
    // track. Subinterfaces override this only to narrow the element type.
    List<Tracklet<I>> tracklets = new ArrayList<>();
    // Calls getTracklet once for every chromosome, so the cost grows with the chromosome count. To
    // reach one chromosome, call getTracklet directly. Entries follow genome iteration order.
    for (Chromosome chromosome : getGenome()) {
      tracklets.add(getTracklet(chromosome));
    }
    // The list has one element per chromosome; an empty genome gives an empty list.
    return tracklets;
  }
  
  /**
   * Return the {@link TrackSelection} for this track. 
   */
  TrackSelection<?> getSelection();

  /** Add a {@link Consumer} to be notified about changes in the track list selection */
  void addTrackListSelectionListener(Consumer<TrackListSelectionEvent> selectionListener);

  /** Remove a {@link Consumer} to be notified about changes in the track list selection */
  void removeTrackListSelectionListener(Consumer<TrackListSelectionEvent> selectionListener);

  /** Inform all listeners added via {@link #addTrackListSelectionListener(Consumer)} that the track list selection
   * was changed, as described by {@code event}. */
  void trackListSelectionChanged(TrackListSelectionEvent event);
}
