package com.zalvevio.baseimplementation;

/**
 * Simple task which adds a message to the entry log of the import.
 */
class MessageEntryTask implements Runnable {
  private final ImportTaskRunner runner;
  private final String message;

  MessageEntryTask(ImportTaskRunner runner, String message) {
    this.runner = runner;
    this.message = message;
  }

  @Override
  public void run() {
    runner.entryLog.addEntry(message);
  }
}
