/*
 * Orders chromosomes by name the way people read them, splitting each name into alternating runs
 * of digits and non-digits. Digit runs compare as numbers and other runs compare as plain text.
 * Ties fall back to name length, then chromosome length, then circularity, so it gives 0 only when
 * all three properties match.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.gis;

import java.util.Comparator;

public final class ChromosomeNameComparator implements Comparator<Chromosome>  {

  public static final ChromosomeNameComparator LEXICOGRAPHIC = new ChromosomeNameComparator();

  @Override
  public int compare(Chromosome chr0, Chromosome chr1)  {

    String name0 = chr0.getName();
    String name1 = chr1.getName();

    int nameLength0 = name0.length();
    int nameLength1 = name1.length();

    int charPosition0 = 0;
    int charPosition1 = 0;
    // Both names advance block by block; the loop stops as soon as either name runs out.
    while (charPosition0 < nameLength0 && charPosition1 < nameLength1) {

      String block0 = getBlock(name0, charPosition0);
      String block1 = getBlock(name1, charPosition1);

      charPosition0 += block0.length();
      charPosition1 += block1.length();

      int blockDiff;
      // A shorter digit run counts as the smaller number: "chr2" vs "chr10" gives "2" vs "10", a
      // length difference of -1, so chr2 sorts first. Leading zeros make a run longer, so "01"
      // sorts after "1".
      if (isANumber(block0.charAt(0)) && isANumber(block1.charAt(0))) {
        int blockLengthDiff = block0.length() - block1.length();
        if (blockLengthDiff == 0) {
          blockDiff = block0.compareTo(block1);
        } else {
          blockDiff = blockLengthDiff;
        }
      } else {
        blockDiff = block0.compareTo(block1);
      }
      if (blockDiff != 0) {
        return blockDiff;
      }
    }

    // Reached when one name is a block-wise prefix of the other, such as "chr1" and "chr1a", so
    // the shorter name comes first.
    int nameLengthDiff = nameLength0 - nameLength1;
    if (nameLengthDiff != 0) {
      return nameLengthDiff;
    }

    int lengthDiff = chr0.getLength() - chr1.getLength();
    if (lengthDiff != 0) {
      return lengthDiff;
    }

    return Boolean.compare(chr0.isCircular(), chr1.isCircular());
  }

  /**
   * Returns the longest run starting at start whose characters are all digits or all non-digits,
   * as decided by the character at start.
   */
  private String getBlock(String string, int start)  {

    int length = string.length();

    boolean isANumber = isANumber(string.charAt(start));

    int end;
    for (end = start + 1; end < length; ++end) {
      if (isANumber == isANumber(string.charAt(end))) {
        // Same block type as start.
      } else {
        // Block type changed.
        break;
      }
    }

    return string.substring(start, end);
  }

  private boolean isANumber(char c)  {
    return '0' <= c && c <= '9';
  }
}
