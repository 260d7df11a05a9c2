/*
 * Lists the column constraints, each fixing whether a column accepts null values and duplicate
 * values: NONE accepts both and KEY accepts neither.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.metadata;

public enum MetadataColumnConstraint {
  NONE(true, true, "None"),
  KEY(false, false, "Key");

  private final boolean allowsNull;
  private final boolean allowsDuplicates;
  /**
   * Text shown to users; MetadataColumn stores the constant's name, not this text, when
   * serialized.
   */
  private final String userString;


  private MetadataColumnConstraint(boolean allowsNull, boolean allowsDuplicates, String userString) {
    this.allowsNull = allowsNull;
    this.allowsDuplicates = allowsDuplicates;
    this.userString = userString;
  }

  public boolean allowsNull() {
    return allowsNull;
  }

  public boolean allowsDuplicates() {
    return allowsDuplicates;
  }
  
  public String toUserString(){
	return this.userString;
	  
  }
}
