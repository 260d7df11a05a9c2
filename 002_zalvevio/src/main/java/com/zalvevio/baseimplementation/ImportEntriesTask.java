package com.zalvevio.baseimplementation;

import com.zalvevio.api.base.io.ImportPlugin;

/**
 * Task which adds the collected entries to the entry log and passes them on to
 * the callbacks.
 */
class ImportEntriesTask implements Runnable {
  private final ImportTaskRunner runner;
  private final ImportPlugin plugin;

  ImportEntriesTask(ImportTaskRunner runner, ImportPlugin plugin) {
    this.runner = runner;
    this.plugin = plugin;
  }

  @Override
  public void run() {
    for (String entry : runner.entries) {
      runner.entryLog.addEntry(entry);
    }
    runner.callbacks.importEntries(runner.entries, plugin);
  }

}
