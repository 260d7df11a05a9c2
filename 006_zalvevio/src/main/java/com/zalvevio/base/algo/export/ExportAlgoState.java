/*
 * Bundles what an export run needs in one object: the algo, its output handler, compression,
 * destination, filename pattern, user name and a property map. The map holds this state and the
 * current file, and an output stream generator supplies new streams.
 */
package com.zalvevio.base.algo.export;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ExportAlgoParameters;
import com.zalvevio.api.base.persistence.PersistenceException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Helper class that holds the state of an export algo, so this can be passed
 * around in one instance.
 */
public class ExportAlgoState
{
  public static final String EXPORT_ALGO_STATE_PROPERTY_KEY = "export_algo_state";

  private final Map<String, Object> properties = new HashMap<String, Object>();
  private final Algo algo;
  private final OutputHandler handler;
  private final ExportAlgoParameters.Compression compression;
  private final File outputDestination;
  private final String filenamePattern;
  private final String userName;
  private ExportOutputStreamGenerator oStreamGenerator;

  ExportAlgoState(Algo algo, OutputHandler handler, File outputDestination, ExportAlgoParameters.Compression compression, String filenamePattern, String userName)
  {
    this.algo = algo;
    this.handler = handler;
    this.compression = compression;
    this.outputDestination = outputDestination;
    this.filenamePattern = filenamePattern;
    this.userName = userName;

    // Storing itself in the map lets code that only receives getProperties reach the full state
    // through EXPORT_ALGO_STATE_PROPERTY_KEY.
    properties.put(EXPORT_ALGO_STATE_PROPERTY_KEY, this);
  }

  final void setFile(File file)
  {
    // Each call replaces the earlier entry, so "file" always names the most recently set file.
    properties.put("file", file);
  }

  final Map<String, Object> getProperties()
  {
    return properties;
  }

  final ExportAlgoParameters.Compression getCompression()
  {
    return compression;
  }

  final OutputHandler getHandler()
  {
    return handler;
  }

  final File getOutputDestination()
  {
    return this.outputDestination;
  }

  final String getAbsolutePathOfOutputDir()
  {
    return getOutputDestination().getAbsolutePath();
  }

  final String getFilenamePattern()
  {
    return filenamePattern;
  }

  public final String getUserName()
  {
    return userName;
  }

  /**
   * Must be called before either getOutputStream overload, which dereference this field directly
   * and would throw NullPointerException otherwise.
   */
  final void setOutputStreamGenerator(ExportOutputStreamGenerator oStreamGenerator)
  {
    this.oStreamGenerator = oStreamGenerator;
  }

  public BufferedOutputStream getOutputStream(String extension) throws FileNotFoundException, PersistenceException, IOException
  {
    return oStreamGenerator.newStream(extension);
  }
  public BufferedOutputStream getOutputStream() throws FileNotFoundException, PersistenceException, IOException
  {
    return oStreamGenerator.newStream();
  }

  public boolean isSingleStreamFormat()
  {
    // Only ZIP compression counts as single-stream; every other compression value returns false.
    return compression == ExportAlgoParameters.Compression.ZIP;
  }

  public void postStatus(String status)
  {
    // Status messages are posted to the handler with this run's algo as the sender.
    handler.postStatus(status, algo);
  }

}
