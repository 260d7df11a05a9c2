/*
 * Describes one installed product version found on disk, with the version held as a plain number
 * whose hundreds and above form the major part, as isFromOlderMajor and isSameMajor divide by 100.
 * Version checks compare that number against ProgramInfo.getVersion(). Equality, hashing and
 * ordering use the version alone, so instances with different files or product ids but the same
 * number count as equal.
 */
package com.zalvevio.baseimplementation;

import com.zalvevio.api.base.framework.ProgramInfo;

import java.io.File;

public class InstalledVersion implements Comparable<InstalledVersion>{
  
  private final File file;
  private final String productId;
  private final long version;

  public InstalledVersion(File file, String productId, long version) {
    this.file = file;
    this.productId = productId;
    this.version = version;
  }

  public File getFile() {
    return file;
  }

  public String getProductId() {
    return productId;
  }

  public long getVersion() {
    return version;
  }
  
  public static String formatVersion(long version) {
    StringBuilder sb = new StringBuilder();
    // For 1203 this appends 12, then the remainder 3 gives tens 0 and units 3, so the result is
    // "12.0.3"; the last two parts are always single digits.
    sb.append(version / 100);
    version = version % 100;
    sb.append(".").append(version / 10);
    version = version % 10;
    sb.append(".").append(version);
    return sb.toString();
  }
  
  public String getDisplayVersion() {
    return formatVersion(version);
  }
  
  public boolean isNotNewer() {
    return version <= ProgramInfo.getVersion();
  }
  
  public boolean isOlderThanCurrent() {
    return version < ProgramInfo.getVersion();
  }
  
  public boolean isFromOlderMajor() {
    return (ProgramInfo.getVersion() / 100) > (version / 100);
  }
  
  public boolean isSameMajor() {
    return (ProgramInfo.getVersion() / 100) == (version / 100);
  }
  
  public boolean isSameMajorAndNotNewer() {
    return isNotNewer() && isSameMajor();
  }

  @Override
  public int hashCode() {
    return Long.hashCode(version);
  }

  @Override
  public boolean equals(Object obj) {
    if (obj instanceof InstalledVersion) {
      return version == ((InstalledVersion) obj).getVersion();
    } else {
      return false;
    }
  }

  @Override
  public int compareTo(InstalledVersion o) {
    return Long.compare(version, o.version);
  }
  
  @Override
  public String toString() {
    return productId + "." + Long.toString(version);
  }

}
