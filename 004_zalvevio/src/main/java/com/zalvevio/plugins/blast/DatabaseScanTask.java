/*
 * Scans one candidate BLAST database for a registry scan, with fdata holding the directory File at
 * index 0 and the database name String at index 1. It first honours a stop request and checks that
 * the directory is readable, then asks BlastDatabaseRegistry.loadDatabase for a reference, falling
 * back to a .pal or .nal alias file. Each reference found is added both to the shared dbs list and
 * to the cache entry keyed by the directory's absolute path. The ScanState object is shared across
 * tasks: failures set its failed flag and successes increment scanned.
 */
package com.zalvevio.plugins.blast;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Scans a single database. If it can be loaded, that reference is used;
 * else the database is read from its .pal or .nal alias file.
 *
 *
 */
class DatabaseScanTask implements Runnable {

  final Activity monitor;
  final Object[] fdata;
  final String winpath;
  final ApplicationContext context;
  final BlastDatabaseRegistry.ScanState bih;
  final ArrayList uniqueDBNames;
  final List dbs;

  DatabaseScanTask(Activity monitor, Object[] fdata, String winpath, ApplicationContext context, BlastDatabaseRegistry.ScanState bih, ArrayList uniqueDBNames, List dbs) {
    this.monitor = monitor;
    this.fdata = fdata;
    this.winpath = winpath;
    this.context = context;
    this.bih = bih;
    this.uniqueDBNames = uniqueDBNames;
    this.dbs = dbs;
  }

  @Override
  public void run() {
    BlastDatabaseRegistry.BlastDatabaseRef ref;
    try {
      if (monitor != null) {
        monitor.checkStop();
      }
      // An unreadable directory is handled like any other exception: the catch marks the scan
      // failed and returns before scanned is counted.
      if (!((File) fdata[0]).canRead()) {
        BlastCommandRunner.logMessage("Cannot read from location. Dont cache");
        throw new Exception("Read error");
      }
      ref = BlastDatabaseRegistry.loadDatabase(winpath, (File) fdata[0], (String) fdata[1], context);
      if (monitor != null) {
        // Progress is scanned divided by the number of unique names, so 3 scanned out of 12 gives
        // 0.25.
        monitor.setProgress((double) bih.scanned / (double) uniqueDBNames.size());
        monitor.setCurrentActivity("Scanning database: " + fdata[0] + File.separator + fdata[1]);
      }
    } catch (Exception e) {
      // mark the scan as failed and log the cause
      bih.failed = true;
      BlastDatabaseRegistry.LOGGER.error("", e);
      return;
    }
    // cacheEntries must already hold an entry for this directory's absolute path, because the
    // found reference is added to it.
    if (ref != null) {
      dbs.add(ref);
      ((BlastDatabaseRegistry.CacheEntry)BlastDatabaseRegistry.cacheEntries.get(((File) fdata[0]).getAbsolutePath())).databases.add(ref);

    } else { // not loaded: read from the .pal or .nal alias file
      File paldb = new File((File) fdata[0], fdata[1] + ".pal");
      File naldb = new File((File) fdata[0], fdata[1] + ".nal");
      File f1 = null;
      // .pal is tried before .nal, so a name that has both files is read from its .pal alias.
      if (paldb.exists()) {
        f1 = paldb;
      }else if (naldb.exists()) {
        f1 = naldb;
      }
      if (f1 != null) {
        ref = BlastDatabaseRegistry.readAliasDatabase(f1);
        ((BlastDatabaseRegistry.CacheEntry)BlastDatabaseRegistry.cacheEntries.get(((File) fdata[0]).getAbsolutePath())).databases.add(ref);
        dbs.add(ref);
      }
    }


    // Reached only when no exception occurred, including when neither alias file exists.
    bih.scanned++;
  }
}
