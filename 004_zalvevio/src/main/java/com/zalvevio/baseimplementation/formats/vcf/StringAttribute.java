package com.zalvevio.baseimplementation.formats.vcf;

/**
 * Represents special case of unstructured metadata line
 */
public class StringAttribute implements VcfMetaDeclaration {
  /**
   * Stored exactly as given. This class neither validates nor splits it.
   */
  public final String value;

  public StringAttribute(String value) {
    this.value = value;
  }
}
