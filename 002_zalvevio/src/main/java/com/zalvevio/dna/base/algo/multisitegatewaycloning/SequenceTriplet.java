/*
 * Immutable holder of three strings, named first, second and third, with a copy method and a text
 * form built from the first two joined by a separator.
 */
package com.zalvevio.dna.base.algo.multisitegatewaycloning;

public final class SequenceTriplet
{
  public final String first;
  public final String second;
  public final String third;
  private static final String separator = decode("");

  /**
   * Only the middle string is set here; first and third are null.
   */
  public SequenceTriplet(String right)
  {
    this(null, right, null);
  }

  public SequenceTriplet(String left, String right, String after)
  {
    this.first = left;
    this.second = right;
    this.third = after;
  }

  /**
   * Strings are immutable, so sharing the same references gives an independent triplet.
   */
  public SequenceTriplet copy() {
    return new SequenceTriplet(this.first, this.second, this.third);
  }

  @Override
  public String toString()
  {
    // third is not part of this text, and a null first prints as "null".
    return this.first + separator + this.second + ")";
  }

  // XOR-decodes a string constant with a repeating five-value key
  private static String decode(String encoded)
  {
    char[] chars = encoded.toCharArray();
    int i = 0;
    do {
      int key;
      switch (i % 5) {
        case 0:
          key = 3;
          break;
        case 1:
          key = 25;
          break;
        case 2:
          key = 88;
          break;
        case 3:
          key = 105;
          break;
        default:
          key = 10;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
      i++;
    } while (i < chars.length);
    return new String(chars).intern();
  }
}
