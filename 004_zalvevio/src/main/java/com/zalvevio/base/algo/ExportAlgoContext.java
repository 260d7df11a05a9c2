package com.zalvevio.base.algo;

import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ExportAlgoParameters;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.persistence.PersistenceException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Context of an export run. Holds the export settings, the attributes of
 * the run and the current writer.
 */
public class ExportAlgoContext {
  /**
   * The constructor stores the context itself under this same key, so attribute users can fetch it
   * with STATE_KEY.
   */
  public static final String STATE_KEY = "export_algo_state";

  private final Map<String, Object> attributes = new HashMap<>();

  /**
   * The output handler to receive new files.
   */
  private final OutputHandler outputHandler;

  /**
   * Compression of the output.
   */
  private final ExportAlgoParameters.Compression compression;

  /**
   * Target of the export.
   */
  private final File outputFile;

  /**
   * Base name of the output.
   */
  private final String baseName;

  private final String label;

  private ExportFileSink writer;
  private Pair<File, String> fileEntry;

  ExportAlgoContext(OutputHandler outputHandler, File outputFile,
                           ExportAlgoParameters.Compression compression, String baseName,
                           String label) {
    this.outputHandler = outputHandler;
    this.compression = compression;
    this.outputFile = outputFile;
    this.baseName = baseName;
    this.label = label;
    attributes.put("export_algo_state", this);
  }

  /**
   * Each call replaces the "file" attribute with the new entry's file.
   */
  final void setFileEntry(Pair<File, String> file) {
    fileEntry = file;
    attributes.put("file", file.left());
  }

  final Map<String, Object> getAttributes() {
    return attributes;
  }

  final ExportAlgoParameters.Compression getCompression() {
    return compression;
  }

  final String getFileExtension() {
    return getCompression().getExtension();
  }

  final OutputHandler getOutputHandler() {
    return outputHandler;
  }

  final File getOutputFile() {
    return outputFile;
  }

  final String getOutputFilePath() {
    return getOutputFile().getAbsolutePath();
  }

  final String getBaseName() {
    return baseName;
  }

  /**
   * Besides the stream and zip methods, this is the only public accessor; everything else is
   * package-private.
   */
  public final String getLabel() {
    return label;
  }

  final void setWriter(ExportFileSink writer) {
    this.writer = writer;
  }

  final ExportFileSink getWriter() {
    return writer;
  }
  
  /**
   * Opens an output stream to a given file through the current writer.
   *
   * @param outputFileName the path and filename
   * @return a stream that may be written to
   */
  public BufferedOutputStream openStream(final String outputFileName)
    throws FileNotFoundException, PersistenceException, IOException {

    // setWriter must have been called first; a null writer throws NullPointerException here.
    return writer.openStream(outputFileName);
  }

  /**
   * Informs whether the output would be zipped.
   *
   * @return {@code true} if zipped
   */
  public boolean isZipped() {
    // Every compression other than ZIP reports false.
    return compression == ExportAlgoParameters.Compression.ZIP;
  }
  
}
