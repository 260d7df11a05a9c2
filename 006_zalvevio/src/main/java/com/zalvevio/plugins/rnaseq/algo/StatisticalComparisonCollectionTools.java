package com.zalvevio.plugins.rnaseq.algo;

import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.Tag;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.TagProvider;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.TagProviderObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class StatisticalComparisonCollectionTools {

  public static final String TAG_NAME_HEADER = "Name";
  public static final String CHROMOSOME_HEADER = "Chromosome";
  public static final String REGION_HEADER = "Region";

  /**
   * Returns true if all of the {@link TagProviderObject}s created from {@code objItr} have the same tag
   * names, in the same order, as the first one.  If a problem is found, {@code problems} is given a
   * message describing it.
   * 
   * @param problems receives a message describing the first incompatibility found
   * @param objItr non-empty collection of objects
   * @param n the number of tags to examine or any number if not positive
   * @return true if all of the objects are probably compatible
   */
  public static final boolean checkForApproximateCompatibility(Target<String> problems, Iterator<? extends TagProviderObject> objItr, int n) {
    // If objItr is empty, next() throws NoSuchElementException, as the Iterator contract
    // specifies.
    TagProvider first = objItr.next().asTagProvider();
    final List<String> nNames;
    // With a positive n, only the first object's first n tag names are collected, or fewer if that
    // object has fewer tags.
    if (n > 0) {
      Iterator<Tag> firstItr = first.getTagIterator();
      nNames = new ArrayList<>(n);
      for (int i = 0; i < n && firstItr.hasNext(); i++) {
        nNames.add(firstItr.next().getName());
      }
    } else {
      nNames = first.getNames();
    }
    final String firstObjectName = first.getObject().getName();
    while (objItr.hasNext()) {
      TagProvider otherTagProvider = objItr.next().asTagProvider();
      Iterator<Tag> otherItr = otherTagProvider.getTagIterator();
      String otherObjectName = otherTagProvider.getObject().getName();
      // Each later object is compared against the first, name by name and in order. The first
      // mismatch ends the whole check.
      for (String name : nNames) {
        if (!otherItr.hasNext()) {
          problems.put(otherObjectName + " is not compatible with " + firstObjectName + " (had fewer tags)");
          return false;
        }
        String otherName = otherItr.next().getName();
        if (!otherName.equals(name)) {
          problems.put(otherObjectName + " is not compatible with " + firstObjectName + " (had tag " + otherName + " vs expected " + name);
          return false;
        }
      }
      // Extra tags are flagged only when the first object had fewer than n tags. For example, with
      // n = 3 and a first object with 2 tags, a later object with 3 tags fails. When n is not
      // positive, longer objects are never flagged.
      if (n > nNames.size() && otherItr.hasNext()) {
        problems.put(otherObjectName + " is not compatible with " + firstObjectName + "(had more tags)");
        return false;
      }
    }
    return true;
  }

  /**
   * Checks if there are objects with duplicate names in {@code itr}.  Puts a message in {@code problems} if
   * a duplicate is found.
   *
   * @param problems not null, receives a message for the first duplicate found
   * @param itr non-empty collection of unique objects
   * @return true if there are no duplicates found in {@code itr}
   */
  public static final boolean checkForDuplicateObjectNames(Target<String> problems, Iterator<? extends ClcObject> itr) {
    // Only the iterator-only overload passes a null target, and this overload checks problems
    // before scanning.
    Null.check(problems);
    return privateCheckForDuplicateObjectNames(problems, itr);
  }

  /**
   * Checks if there are objects with duplicate names in {@code itr}.
   * @see #checkForDuplicateObjectNames(com.zalvevio.api.base.math.misc.Target, java.util.Iterator)
   *
   * @param itr non-empty collection of unique objects
   * @return true if there are no duplicates found in {@code itr}
   */
  public static final boolean checkForDuplicateObjectNames(Iterator<? extends ClcObject> itr) {
    return privateCheckForDuplicateObjectNames(null, itr);
  }

  private static final boolean privateCheckForDuplicateObjectNames(Target<String> problems, Iterator<? extends ClcObject> itr) {
    Set<String> names = CreateSet.of();
    while(itr.hasNext()) {
      ClcObject o = itr.next();
      // Names are compared by equals. The scan stops at the first repeat, so at most one message
      // is put, and an empty iterator yields true.
      if (!names.add(o.getName())) {
        if (problems != null) {
          problems.put("Duplicate name " + o.getName() + " not allowed");
        }
        return false;
      }
    }
    return true;
  }

}
