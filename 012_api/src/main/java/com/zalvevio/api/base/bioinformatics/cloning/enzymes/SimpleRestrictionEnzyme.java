package com.zalvevio.api.base.bioinformatics.cloning.enzymes;

import com.zalvevio.api.base.bioinformatics.cloning.Cutter;
import com.zalvevio.api.base.bioinformatics.cloning.SequenceEnd;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.util.CreateMap;
import com.zalvevio.api.base.util.StringTools;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * Simple immutable implementation of a restriction enzyme.
 * <p>
 * Methylation maps are kept in a global cache keyed by the pair of
 * methylation types, so that all instances that have the same methylation
 * types share exactly the same map object.
 *
 */
public class SimpleRestrictionEnzyme implements RestrictionEnzyme {

  /**
   * No methylation map shared by enzymes that have no methylation.
   */
  private static final Map<SequenceEnd, String> NO_METHYLATION = new EnumMap<SequenceEnd, String>(SequenceEnd.class);

  /**
   * Map of shared methylation maps.
   */
  private static final Map<Pair<String, String>, Map<SequenceEnd, String>> METHYLATION_MAPS =
          CreateMap.of(Pair.of(null, null), Collections.unmodifiableMap(NO_METHYLATION));

  /**
   * The cutter of this enzyme.
   */
  private final Cutter cutter;

  /**
   * The name of this restriction enzyme.
   */
  private final String name;

  /**
   * Indicates whether the enzyme has star activity.
   */
  private final boolean starActivity;

  /**
   * Map of methylation.
   */
  private final Map<SequenceEnd, String> methylation;


  /**
   * Construct instance.
   *
   * @param name the name of this enzyme
   * @param cutter the cutter of this enzyme
   * @throws NullPointerException if cutter is null
   * @throws NullPointerException if name is null
   */
  public SimpleRestrictionEnzyme(String name, Cutter cutter) {
    // No star activity and no methylation types, so the enzyme shares the cached empty methylation
    // map.
    this(name, cutter, false, null, null);
  }


  /**
   * Construct instance.
   *
   * @param name the name of this enzyme
   * @param cutter the cutter of this enzyme
   * @param starActivity indicates whether this enzyme has star activity
   * @param methylationType5 the methylation type at the 5' end
   * @param methylationType3 the methylation type at the 3' end
   * @throws NullPointerException if cutter is null
   * @throws NullPointerException if name is null
   */
  public SimpleRestrictionEnzyme(String name, Cutter cutter, boolean starActivity,
          String methylationType5, String methylationType3) {
    // The name is checked before the cutter, so when both are null the message reports the name.
    if (name == null) {
      throw new NullPointerException("null name not allowed");
    }
    if (cutter == null) {
      throw new NullPointerException("null cutter not allowed");
    }
    this.name = name;
    this.cutter = cutter;
    this.starActivity = starActivity;
    // Get the shared methylation map if it exists or create one if it doesn't
    this.methylation = getMethylationMap(nullForEmpty(methylationType5),
            nullForEmpty(methylationType3));
  }


  /**
   * Helper method replacing empty strings with null.
   *
   * @param s the string which might be empty
   * @return null if s is null or empty, s otherwise
   */
  private String nullForEmpty(String s) {
    // Null and empty types map to the same cache key, so both select the shared empty map.
    return StringTools.isEmptyOrNull(s) ? null : s;
  }


  /**
   * Helper method that retrieves a methylation map from cache
   * given a pair of methylation type strings. If it does not
   * exist it is created and stored in cache.
   *
   * @param type5 the 5' methylation type
   * @param type3 the 3' methylation type
   * @return the shared map that should be assigned to the enzyme
   */
  private static Map<SequenceEnd, String> getMethylationMap(String type5, String type3) {
    // The key may hold nulls. The cache is pre-seeded with (null, null) mapped to an unmodifiable
    // view of NO_METHYLATION.
    Pair<String, String> key = Pair.of(type5, type3);
    Map<SequenceEnd, String> result = METHYLATION_MAPS.get(key);
    // On a miss the new map is cached, so later enzymes with the same pair of types get the very
    // same map instance.
    if (result == null) {
      // Create the map
      Map<SequenceEnd, String> map = new EnumMap<SequenceEnd, String>(SequenceEnd.class);
      // Only ends with a type get an entry, so a type at one end only gives a one-entry map.
      if (type5 != null) {
        map.put(SequenceEnd.FIVE_PRIME, type5);
      }
      if (type3 != null) {
        map.put(SequenceEnd.THREE_PRIME, type3);
      }
      // Put an unmodifiable version in the cache and share it
      result = Collections.unmodifiableMap(map);
      METHYLATION_MAPS.put(key, result);
    }
    return result;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public Cutter asCutter() {
    return cutter;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public String name() {
    return name;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public int compareTo(RestrictionEnzyme o) {
    // Ordering uses the name alone, so two enzymes with the same name compare as 0 even when
    // equals is false.
    return name.compareTo(o.name());
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public String toString() {
    return "SimpleRestrictionEnzyme[" + name + ", " + cutter + "]";
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public Map<SequenceEnd, String> methylation() {
    return methylation;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public boolean hasStarActivity() {
    return starActivity;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof SimpleRestrictionEnzyme)) {
      return false;
    }
    SimpleRestrictionEnzyme other = (SimpleRestrictionEnzyme) obj;
    // The methylation maps are compared by content, so equality does not depend on both enzymes
    // sharing a cached instance.
    return cutter.equals(other.cutter) && name.equals(other.name) && methylation.equals(other.methylation)
            && starActivity == other.starActivity;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public int hashCode() {
    int result = 19;
    result = 31 * result + cutter.hashCode();
    result = 31 * result + name.hashCode();
    result = 31 * result + methylation.hashCode();
    // Star activity contributes 0 when true and 1 when false.
    result = 31 * result + (starActivity ? 0 : 1);
    return result;
  }
}
