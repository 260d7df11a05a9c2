package com.zalvevio.api.clc.datatypes.referencedata;

import java.util.List;

/**
 * Information on the files related to a reference data set.
 */
public class OnlineReferenceDataVersion {

  /**
   * Version string
   */
  private String version;
  /**
   * Files related to reference data being available for download
   */
  private List<OnlineReferenceDataFile> files;
  /**
   * Identifier for the reference data
   */
  private String reference_id;

  /**
   * Identifier for the group of reference data
   */
  private String group_id;

  /**
   * Returns the stored list itself, which is null until setFiles is called.
   */
  public List<OnlineReferenceDataFile> getFiles() {
    return files;
  }

  public String getVersion() {
    return version;
  }

  public String getReference_id() {
    return reference_id;
  }

  public String getGroup_id() {
    return group_id;
  }

  /**
   * The list is kept as given, not copied.
   */
  public void setFiles(List<OnlineReferenceDataFile> files) {
    this.files = files;
  }

  public void setVersion(String version) {
    this.version = version;
  }

  public void setReference_id(String reference_id) {
    this.reference_id = reference_id;
  }

  public void setGroup_id(String group_id) {
    this.group_id = group_id;
  }

  @Override
  public String toString() {
    // group_id is not part of this text.
    return "OnlineReferenceDataVersion [version=" + version + ", files=" + files + ", reference_id=" + reference_id
        + "]";
  }

}
