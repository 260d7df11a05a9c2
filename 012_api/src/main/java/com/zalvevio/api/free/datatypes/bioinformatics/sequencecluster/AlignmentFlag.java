/*
 * Enumerates twelve alignment flag kinds, each of which gives its constant name as its tunnel
 * name.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster;

public enum AlignmentFlag
{
  MULTIPLE_SEGMENTS_IN_SEQUENCING,
  EACH_SEGMENT_PROPERLY_ALIGNED,
  NEXT_SEGMENT_UNMAPPED,
  SEQ_REVERSE_COMPLEMENTED,
  SEQ_NEXT_SEGMENT_REVERSE_COMPLEMENTED,
  FIRST_SEGMENT,
  LAST_SEGMENT,
  SECONDARY_ALIGNMENT,
  NOT_PASSING_QUALITY_CONTROL,
  DUPLICATE,
  READ_CONVERSION,
  REFERENCE_CONVERSION;

  /**
   *
   * @return The name used for tunneling this enumeration
   */
  public String getTunnelName() {
    // Uses name(), so renaming a constant changes the value it is tunneled under.
    return name();
  }
}
