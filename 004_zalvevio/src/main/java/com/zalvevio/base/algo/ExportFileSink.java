/*
 * Declares the operations an export writer provides: opening a stream for a named file or a
 * default stream, finishing the export with or without zipping, and listing the files written.
 */
package com.zalvevio.base.algo;

import com.zalvevio.api.base.persistence.PersistenceException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

interface ExportFileSink {
  public BufferedOutputStream openStream(final String outputFileName)
    throws PersistenceException, FileNotFoundException, IOException;

  BufferedOutputStream openDefaultStream() throws PersistenceException, FileNotFoundException, IOException;

  void finish(boolean isZipped) throws IOException;

  List<File> getWrittenFiles();
}
