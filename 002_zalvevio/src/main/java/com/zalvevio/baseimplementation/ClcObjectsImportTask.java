/*
 * Wraps one plain-object import as a Callable so it can be handed to an executor. It holds the
 * plugin, prefix, stream and properties, and when called passes them to the runner, which produces
 * the resulting object array.
 */
package com.zalvevio.baseimplementation;

import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.io.BufferedInputStream;
import java.util.Map;
import java.util.concurrent.Callable;

class ClcObjectsImportTask implements Callable<ClcObject[]> {
  private final ImportTaskRunner runner;
  private final ImportPlugin importPlugin;
  private final String prefix;
  private final BufferedInputStream stream;
  private final Map properties;

  ClcObjectsImportTask(final ImportTaskRunner runner, final ImportPlugin importPlugin, final String prefix,
      final BufferedInputStream stream, final Map properties) {
    this.runner = runner;
    this.importPlugin = importPlugin;
    this.prefix = prefix;
    this.stream = stream;
    this.properties = properties;

  }

  @Override
  public ClcObject[] call() throws Exception {
    // The runner's progress source is read when the task runs, not when it is built, so whatever
    // source is current at that moment is used.
    return runner.createPlainClcObject(importPlugin, prefix, stream, properties, runner.progressSource);
  }
}
