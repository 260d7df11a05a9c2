/*
 * Supplies input read from one file. The stream is opened once in the constructor, and each call
 * returns that same stream; path, base name and uncompressed length all come from the file.
 */
package com.zalvevio.base.algo;

import com.zalvevio.api.base.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FilenameUtils;

/**
 * A file-based input source.
 */
public class FileInputSource implements InputSource {

  private final File file;
  private final InputStream stream;

  public FileInputSource(File file) throws IOException {
    this.file = file;
    this.stream = FileUtil.getInputStream(file);
  }

  @Override
  public InputStream getStream() {
    return stream;
  }

  @Override
  public String getCanonicalPath() {
    try {
      return file.getCanonicalPath();
    } catch (IOException e) {
      return file.getAbsolutePath();
    }
  }

  @Override
  public String getBaseName() {
    // Only the last extension is removed, so "reads.fa.gz" gives "reads.fa".
    return FilenameUtils.removeExtension(file.getName());
  }

  @Override
  public Long getUncompressedLength() {
    return FileUtil.getUncompressedLength(file);
  }
}
