/*
 * Defers importing one file into a persistence container and destination until call, so the work
 * can be submitted to an executor and run through the runner.
 */
package com.zalvevio.baseimplementation;

import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;

import java.io.File;
import java.util.concurrent.Callable;

/**
 * Class which represents the task of importing the actual file.
 */
class ContainerImportTask implements Callable<Void> {
  private final ImportTaskRunner runner;
  private final PersistenceContainer importContainer;
  private final PersistenceStructure importDestination;
  private final File file;

  ContainerImportTask(ImportTaskRunner runner, File file, PersistenceContainer importContainer, PersistenceStructure importDestination) {
    this.runner = runner;
    this.file = file;
    this.importContainer = importContainer;
    this.importDestination = importDestination;
  }

  @Override
  public Void call() throws Exception {
    // The progress source is taken from the runner when the task runs; null is returned because
    // the import produces no result value.
    runner.doImport(file, importContainer, importDestination, runner.progressSource);
    return null;
  }
}
