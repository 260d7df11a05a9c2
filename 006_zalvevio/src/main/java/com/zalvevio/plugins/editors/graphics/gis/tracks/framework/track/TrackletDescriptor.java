/*
 * Produces short, contents and long text descriptions of a tracklet. It also offers a caching
 * wrapper that keeps each kind of description in its own bounded, synchronized map. The wrapper
 * asks the wrapped descriptor only when its cache has no entry. Entries beyond the size limit are
 * dropped oldest-inserted first, and clearCache empties all three maps.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.framework.track;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public interface TrackletDescriptor {

  String getShortDescription(Tracklet<?> tracklet);

  String getContentsDescription(Tracklet<?> tracklet);

  String getLongDescription(Tracklet<?> tracklet);

  public static class TrackletDescriptorCached implements TrackletDescriptor {

    private final TrackletDescriptor wrap;
    private final Map<Tracklet<?>, String> shortDescriptionCache;
    private final Map<Tracklet<?>, String> contentsDescriptionCache;
    private final Map<Tracklet<?>, String> longDescriptionCache;

    public TrackletDescriptorCached(final TrackletDescriptor trackletDescriptor, final int cacheSize) {
      this.wrap = trackletDescriptor;
      // Each description kind gets its own cache of cacheSize entries, wrapped for synchronized
      // access.
      shortDescriptionCache = Collections.synchronizedMap(new MapCache<Tracklet<?>, String>(cacheSize));
      contentsDescriptionCache = Collections.synchronizedMap(new MapCache<Tracklet<?>, String>(cacheSize));
      longDescriptionCache = Collections.synchronizedMap(new MapCache<Tracklet<?>, String>(cacheSize));
    }

    public void clearCache() {
      shortDescriptionCache.clear();
      contentsDescriptionCache.clear();
      longDescriptionCache.clear();
    }

    @Override
    public String getShortDescription(final Tracklet<?> tracklet) {
      // containsKey is used instead of a null check, so a null description is also cached and not
      // computed again.
      if (!shortDescriptionCache.containsKey(tracklet)) {
        shortDescriptionCache.put(tracklet, wrap.getShortDescription(tracklet));
      }
      // The value is read back from the map; with cacheSize 0 the new entry is evicted as soon as
      // it is put, so this returns null.
      return shortDescriptionCache.get(tracklet);
    }

    @Override
    public String getContentsDescription(final Tracklet<?> tracklet) {
      if (!contentsDescriptionCache.containsKey(tracklet)) {
        contentsDescriptionCache.put(tracklet, wrap.getContentsDescription(tracklet));
      }
      return contentsDescriptionCache.get(tracklet);
    }

    @Override
    public String getLongDescription(final Tracklet<?> tracklet) {
      if (!longDescriptionCache.containsKey(tracklet)) {
        longDescriptionCache.put(tracklet, wrap.getLongDescription(tracklet));
      }
      return longDescriptionCache.get(tracklet);
    }

    // Insertion-ordered map that drops its oldest entry once it holds more than maxElements
    private static class MapCache<K, V> extends LinkedHashMap<K, V> {

      private static final long serialVersionUID = 1L;
      private final int maxElements;

      public MapCache(final int maxElements) {
        super();
        this.maxElements = maxElements;
      }

      @Override
      protected boolean removeEldestEntry(final Map.Entry<K, V> eldest) {
        // With maxElements 2, putting a third key makes the size 3, so the first inserted entry is
        // removed. The map keeps insertion order, so reading an entry does not keep it longer.
        return size() > maxElements;
      }

    }

  }

}
