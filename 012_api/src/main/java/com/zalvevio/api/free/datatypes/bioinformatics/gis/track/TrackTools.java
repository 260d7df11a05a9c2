package com.zalvevio.api.free.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;

import java.util.Comparator;
import java.util.Set;

/** Tools for track handling. */
public class TrackTools {

  /**
   * Returns a unique track name for a desired name.
   *
   * @param existingNames a collection of existing names
   * @param desiredName name to be made unique
   * @return a unique name for the track
   */
  public static String getUniqueName(Set<String> existingNames, String desiredName) {
    // A free name is returned unchanged. Otherwise suffixes start at 1 and count up, e.g. with
    // {"A", "A-1"} the desired name "A" gives "A-2".
    if (!existingNames.contains(desiredName)) {
      return desiredName;
    }
    int i = 1;
    String name;
    do {
      name = desiredName + "-" + (i++);
    } while (existingNames.contains(name));
    return name;
  }

  /** Returns a comparator for comparing by name, case insensitive (null tracks first, null names compared as empty). */
  public static Comparator<Track<?>> createCaseInsensitiveNameComparator() {
    return new Comparator<Track<?>>() {

      @Override
      public int compare(Track<?> o1, Track<?> o2) {
        // Identical references, including both null, compare equal.
        if (o1 == o2) {
          return 0;
        }
        if (o1 == null || o2 == null) {
          // A null track sorts before any non-null track.
          return o1 == null ? -1 : 1;
        }
        String name1 = o1.getName();
        String name2 = o2.getName();
        // A null name is compared as "", so it sorts before any non-empty name.
        return String.CASE_INSENSITIVE_ORDER.compare(name1 == null ? "" : name1, name2 == null ? "" : name2); //$NON-NLS-1$ //$NON-NLS-2$
      }
    };
  }

  /** Returns true iff {@code track} has no items */
  public static boolean isEmpty(Track<?> track) {
    // Stops at the first chromosome whose cursor has an item. An empty genome counts as empty.
    for (Chromosome chromosome : track.getGenome()) {
      TrackCursor<?> cursor = track.getTracklet(chromosome).getCursor();
      if (cursor.hasNext()) {
        return false;
      }
    }
    return true;
  }
}
