package com.zalvevio.api.clc.datatypes.referencedata;

import java.util.Objects;

/**
 * One file of a reference data version that is available for download.
 */
public class OnlineReferenceDataFile {

  /**
   * Name of the file
   */
  private String name;
  /**
   * Download link; relative links are resolved against the reference data location
   */
  private String link;
  /**
   * Checksum of the file, used to verify the download
   */
  private String checksum;
  /**
   * Size of the file in bytes
   */
  private long size;

  public String getName() {
    return name;
  }

  public String getLink() {
    return link;
  }

  public String getChecksum() {
    return checksum;
  }

  public long getSize() {
    return size;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setLink(String link) {
    this.link = link;
  }

  public void setChecksum(String checksum) {
    this.checksum = checksum;
  }

  public void setSize(long size) {
    this.size = size;
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, link, checksum, size);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    OnlineReferenceDataFile other = (OnlineReferenceDataFile) obj;
    return size == other.size && Objects.equals(name, other.name) && Objects.equals(link, other.link)
        && Objects.equals(checksum, other.checksum);
  }

  @Override
  public String toString() {
    return "OnlineReferenceDataFile [name=" + name + ", link=" + link + ", checksum=" + checksum + ", size=" + size
        + "]";
  }

}
