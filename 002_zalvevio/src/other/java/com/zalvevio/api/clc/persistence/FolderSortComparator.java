package com.zalvevio.api.clc.persistence;

import java.math.BigDecimal;
import java.util.Comparator;

/**
 * Comparator for sorting project folderobject entries.
 * 
 * Handles folders with numbers at the start of their names.
 * 
 */
public final class FolderSortComparator implements Comparator<String>
{
  /**
   * The one and only instance of this comparator
   */
  public static final Comparator<String> INSTANCE = new FolderSortComparator();

  // used to compare the names when their leading numbers do not decide the order
  private final java.text.Collator collator =
      java.text.Collator.getInstance(java.util.Locale.getDefault());

  /**
   * private constructor to ensure singleton usage.
   */
  private FolderSortComparator()
  {
    // SECONDARY strength ignores case differences but still tells accented letters apart from
    // plain ones.
    collator.setStrength(java.text.Collator.SECONDARY);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int compare(String s1, String s2)
  {
    int len1 = s1.length();
    int len2 = s2.length();

    int idx1 = 0;
    int idx2 = 0;

    while (idx1 < len1 && Character.isDigit(s1.charAt(idx1)))
    {
      idx1++;
    }
    while (idx2 < len2 && Character.isDigit(s2.charAt(idx2)))
    {
      idx2++;
    }

    try
    {
      // fall through and use collator comparison if the numbers are equal or missing
      if (idx1 > 0 && idx2 > 0)
      {
        // BigDecimal compares digit runs of any length without overflow, so "9 b" sorts before "10
        // a", and "007" equals "7".
        int retval = new BigDecimal(s1.substring(0, idx1)).compareTo(
            new BigDecimal(s2.substring(0, idx2)));
        if (retval != 0)
        {
          return retval;
        }
      }
    }
    catch (NumberFormatException e)
    {
      // do nothing, we'll fall through to compare on lowercase name
    }

    // Reached when either name lacks a leading number or both numbers are equal, so "2 x" and "02
    // y" are ordered by their whole lower-cased names.
    return collator.compare(s1.toLowerCase(), s2.toLowerCase());
  }
}
