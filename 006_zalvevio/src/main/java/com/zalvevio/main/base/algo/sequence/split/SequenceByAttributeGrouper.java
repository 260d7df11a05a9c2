/*
 * Decides which group each sequence belongs to from one attribute value, read through a
 * SequencePropertyGetter. create looks up the getter by name among those available for the input
 * lists and reads the remaining settings from the parameters. With no attribute values configured,
 * the raw value is itself the group name. Otherwise the value is tested against each configured
 * pattern, and the first pattern that matches becomes the group. A null result means no group, and
 * callers use isIncludeNoGroup and getNoGroupName to decide whether such sequences are kept and
 * what their list is called.
 */
package com.zalvevio.main.base.algo.sequence.split;

import com.zalvevio.api.clc.util.string.WildcardMatcher;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.main.base.algo.sequence.common.SingleSequenceSource;
import com.zalvevio.main.base.algo.sequence.split.attribute.SequencePropertyGetter;
import com.zalvevio.main.base.algo.sequence.split.attribute.SequencePropertyGetters;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SequenceByAttributeGrouper
{
  public static final String NO_ATTRIBUTE_VALUE_TAG = "no value";
  public static final String NO_ATTRIBUTE_MATCH_TAG = "no match";
  public static final String NO_GETTER_ERROR_PREFIX = "No getter for ";
  
  private final SequencePropertyGetter getter;
  private final boolean includeNoMatch;
  private final List<String> attributeValues; // Possibly containing wildcards
  private final GrouperCallback callback;

  public SequenceByAttributeGrouper(SequencePropertyGetter getter, boolean includeNoMatch, List<String> attributeValues,
                                    GrouperCallback callback)
  {
    this.getter = getter;
    this.includeNoMatch = includeNoMatch;
    this.attributeValues = attributeValues;
    this.callback = callback;
  }

  public boolean isIncludeNoGroup()
  {
    return includeNoMatch;
  }
  
  /**
   * With no patterns, a null group can only come from a missing value. With patterns, the "no
   * match" tag covers both a missing value and a value that matched no pattern.
   */
  public String getNoGroupName()
  {
    if (attributeValues.isEmpty())
      return NO_ATTRIBUTE_VALUE_TAG;

    return NO_ATTRIBUTE_MATCH_TAG;
  }

  public String getGroup(SequenceList sequenceList, int sequenceIndex)
  {
    String value = this.getValue(sequenceList, sequenceIndex);
    // A missing value yields no group whatever patterns are configured.
    if (value == null)
    {
      return null;
    }
    if (attributeValues.isEmpty())
    {
      return value;
    }
    // Every pattern is tested so that overlaps can be reported. For example, if the patterns are
    // ["chr*", "chr1"] and both match a value, the callback receives both and "chr*" is returned
    // because it comes first in the list.
    List<String> matches = new ArrayList<>(attributeValues.size());
    for (String attributeValue : attributeValues)
    {
      if (WildcardMatcher.matches(value, attributeValue))
      {
        matches.add(attributeValue);
      }
    }
    if (matches.isEmpty())
    {
      return null;
    }
    if (matches.size() > 1)
    {
      callback.onMultipleMatches(sequenceList, sequenceIndex, matches);
    }
    return matches.get(0);
  }

  private String getValue(SequenceList sequenceList, int sequenceIndex)
  {
    return getValue(getter, sequenceList, sequenceIndex);
  }

  /**
   * Static so a value can be read with any getter without building a grouper. The sequence at the
   * given index is wrapped as a SingleSequenceSource for the getter.
   */
  public static String getValue(SequencePropertyGetter getter, SequenceList sequenceList, int sequenceIndex)
  {
    SingleSequenceSource sss = SingleSequenceSource.of(sequenceList, sequenceIndex);
    return getter.getValue(sss);
  }

  /**
   * Names are compared with exact, case-sensitive equals. When nothing matches, the exception
   * message lists every available getter name.
   */
  private static SequencePropertyGetter getGetter(List<? extends SequenceList> sequenceLists, String attributeName)
    throws SequenceByAttributeGrouperException
  {
    Collection<? extends SequencePropertyGetter> getters = SequencePropertyGetters.getSequencePropertyGetters(sequenceLists);
    for (SequencePropertyGetter getter : getters)
    {
      if (attributeName.equals(getter.getName()))
      {
        return getter;
      }
    }

    Collection<String> availableGetterNames = new ArrayList<>(getters.size());
    for (SequencePropertyGetter getter : getters)
    {
      availableGetterNames.add(getter.getName());
    }
    throw new SequenceByAttributeGrouperException(NO_GETTER_ERROR_PREFIX + attributeName + " - had " + availableGetterNames);
  }

  public static SequenceByAttributeGrouper create(List<? extends SequenceList> sequenceLists,
                                                  SplitSequenceListParameters params, GrouperCallback callback)
    throws SequenceByAttributeGrouperException
  {
    String attributeName = params.attributeName.get();
    SequencePropertyGetter getter = getGetter(sequenceLists, attributeName);
    boolean includeNoMatch = params.attributeIncludeNoMatch.get();
    // An empty list here switches the grouper to grouping by raw value.
    List<String> attributeValues = params.attributeValues.getAll();

    return new SequenceByAttributeGrouper(getter, includeNoMatch, attributeValues, callback);
  }

  /**
   * Lets the caller react when one value matches several patterns. The grouper itself always goes
   * on with the first match.
   */
  public interface GrouperCallback
  {

    void onMultipleMatches(SequenceList sequenceList, int sequenceIndex, Collection<String> matchingGroupNames);

  }

  /**
   * A callback that ignores multiple matches. NULL_INSTANCE is one shared instance.
   */
  public static class NullGrouperCallback implements GrouperCallback
  {

    public static final GrouperCallback NULL_INSTANCE = new NullGrouperCallback();

    @Override
    public void onMultipleMatches(SequenceList sequenceList, int sequenceIndex, Collection<String> matchingGroupNames)
    {
    }

  }

}
