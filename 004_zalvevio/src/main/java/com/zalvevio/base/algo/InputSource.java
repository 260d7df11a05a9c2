package com.zalvevio.base.algo;

import java.io.InputStream;

/**
 * Input for the reading process.
 */
public interface InputSource {

  /**
   * Access to a stream of data.
   *
   * @return a stream of data from the source
   */
  public InputStream getStream();

  /**
   * Path of the current input source.
   *
   * @return a canonical path describing the current input source
   */
  public String getCanonicalPath();

  /**
   * Name of the current input source, without its extension and its path.
   *
   * @return name of the current input source.
   */
  public String getBaseName();

  /**
   * Length of the uncompressed input data.
   *
   * @return the uncompressed length
   */
  public Long getUncompressedLength();

}
