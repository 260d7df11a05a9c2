package com.zalvevio.api.genomics.base.algo.readmapping.indexcache;

/**
 * Class for encoding and decoding filenames for reference cache index files.
 */
final class ReferenceIndexFileNameHandler {
  /**
   * Prefix and length are joined with no separator, so parsing takes the length from the end of
   * this prefix up to the last dash.
   */
  private static final String INDEX_FILE_PREFIX = "clc_refcache";
  private static final String INDEX_FILE_SUFFIX = "idx";

  private final long totalLength;
  private final String hashValue;
  private final String fileName;

  /**
   * No general constructor. Use static helpers.
   */
  private ReferenceIndexFileNameHandler(long totalLength, String hashValue, String filename) {
    this.totalLength = totalLength;
    this.hashValue = hashValue;
    this.fileName = filename;
  }

  /**
   * Creates a handler for a given reference from the total length of the reference and a checksum.
   * The filename is then constructed from these items.
   *
   * @param referenceLength The total number of bases of the reference.
   * @param checksum The checksum value.
   * @return A handler to convert back and forth between filename and values.
   */
  static ReferenceIndexFileNameHandler createHandlerFromReference(long referenceLength, String checksum) {
    // Example: length 3000 and checksum "ab12" give "clc_refcache3000-ab12.idx".
    String filename = INDEX_FILE_PREFIX + String.valueOf(referenceLength) + "-" + checksum + "." + INDEX_FILE_SUFFIX;
    return new ReferenceIndexFileNameHandler(referenceLength, checksum, filename);
  }

  /**
   * Creates a handler for the given filename. The filename is not checked strictly for validity. The validity of the
   * file name can be asserted by calling isValid on the returned handler. If valid, the reference length and checksum
   * values are extracted from the filename.
   *
   * @param filename The proposed index file name.
   * @return A handler to convert between filename and values. This handler is only valid if the file name was
   * correctly encoded in such a way that the reference length and checksum values could be extracted.
   */
  static ReferenceIndexFileNameHandler createHandlerFromFilename(String filename) {
    if (!filename.startsWith(INDEX_FILE_PREFIX)) {
      return initNotValid(filename);
    }
    // The last dash is taken, so a checksum containing '-' leaves a non-numeric length part and
    // the name is rejected.
    int dashIndex = filename.lastIndexOf('-');
    int dotIndex = filename.lastIndexOf('.');

    if (dashIndex == -1 || dotIndex == -1) {
      return initNotValid(filename);
    }
    long totalLength;
    try {
      totalLength = Long.parseLong(filename.substring(INDEX_FILE_PREFIX.length(), dashIndex));
    } catch (NumberFormatException nfe) {
      return initNotValid(filename);
    }

    // The extension is not compared with INDEX_FILE_SUFFIX; only the position of the last dot is
    // used.
    String hashValue = filename.substring(dashIndex + 1, dotIndex);

    return new ReferenceIndexFileNameHandler(totalLength, hashValue, filename);
  }

  /**
   * Creates a handler for an invalid filename. The filename is saved, but otherwise this instance is not designed to
   * properly handle the filename.
   *
   * @param filename The otherwise invalid filename.
   * @return A handler for an invalid filename.
   */
  private static ReferenceIndexFileNameHandler initNotValid(String filename) {
    // Long.MIN_VALUE and a null checksum make isValid return false.
    return new ReferenceIndexFileNameHandler(Long.MIN_VALUE, null, filename);
  }

  /**
   * Returns the previously registered reference length as a number of bases.
   *
   * @return The total number of bases in the previously registered reference.
   */
  public long getTotalLength() {
    return this.totalLength;
  }

  /**
   * Returns the previously registered checksum.
   *
   * @return The checksum value for the registered reference.
   */
  public String getHashValue() {
    return this.hashValue;
  }

  /**
   * Gets the previously created filename.
   *
   * @return The previously created filename.
   */
  public String getFileName() {
    return this.fileName;
  }

  /**
   * Indicate if a valid filename was given to the handler. Valid can in this case be taken to imply that the reference
   * length and checksum values were correctly extracted from the filename.
   *
   * @return true if the filename was valid, false otherwise.
   */
  public boolean isValid() {
    // A parsed negative length, such as from "clc_refcache-5-x.idx", also counts as invalid.
    return this.totalLength >= 0 && this.hashValue != null;
  }
}
