package com.zalvevio.progene.base.algo.pdbblastdb;

import com.zalvevio.api.base.algorithm.blast.BlastDatabaseEntry;
import com.zalvevio.api.base.algorithm.blast.BlastDatabaseType;
import com.zalvevio.api.base.algorithm.blast.BlastFactory;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.commands.direct.model.blast.BlastIndexVO;
import com.zalvevio.api.clc.commands.direct.model.blast.IServerBlastDbManager;
import com.zalvevio.api.clc.commands.direct.model.blast.IllegalBlastDbLocation;
import com.zalvevio.api.clientserver.provider.SessionServiceProvider;
import com.zalvevio.client.thin.model.exceptions.ServiceException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * A file utilities class for {@link SequenceToStructureDatabase} files.
 * Method overview:
 * <br>
 * <ul>
 *   <li>{@link #getBlastDatabaseLocations(ApplicationContext, Target)}. Get the locations of all
 * BLAST databases named "ProteinStructureSequences", newest first.</li>
 *   <li>{@link #getDatabase(String)}. Get a {@link SequenceToStructureDatabase} object for
 * a database directory. Use caching to avoid repeated requests to the filesystem.</li>
 * </ul>
 */
public final class SequenceToStructureDatabaseUtils {

  private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Algo, SequenceToStructureDatabaseUtils.class);
  /**
   * Cache keyed by database directory path. Soft references let the garbage collector drop a
   * loaded database under memory pressure, and the next lookup reloads it from disk. Only the
   * synchronized methods below touch this map.
   */
  private static Map<String, SoftReference<SequenceToStructureDatabase>> curatedDatabaseCache = new HashMap<String, SoftReference<SequenceToStructureDatabase>>();
  

  private SequenceToStructureDatabaseUtils() {
    // Util
  }
  
  /**
   * Given an application context get the database location of a BLAST database
   * with at least a specific version and a {@link SequenceToStructureDatabase} object with
   * this location.
   * If no database is found <code>null</code> values are returned
   * and an detailed explanation is printed to the problems target.
   * @param applicationContext The application context.
   * @param requiredDatabaseVersion The required database version.
   * @param problems A target for logging an error message.
   * @return A pair with the BLAST database location as the first value and a
   * SequenceToStructureDatabase object as the second value.
   */
  public static Pair<String, SequenceToStructureDatabase> getDatabase(
      ApplicationContext applicationContext, int requiredDatabaseVersion, Target<String> problems)
  {
    
    // Get all available database locations.
    List<String> locationsAvailable = getBlastDatabaseLocations(applicationContext, problems);
    
    // Locations arrive newest first, so the newest database meeting the version wins and older
    // ones are never loaded. A location whose serialized file cannot be read throws
    // IllegalStateException instead of being skipped.
    for (String location : locationsAvailable) {
      // A location ends in "ProteinStructureSequences", and its parent directory holds the .ser
      // file. For example, "/db/ProteinStructureSequences" gives "/db".
      String databasePath = new File(location).getParent();
      SequenceToStructureDatabase curatedDb = getDatabase(databasePath);
      // Check if version is at or above requested version.
      if (curatedDb.getVersion() >= requiredDatabaseVersion) {
        return Pair.of(location, curatedDb);
      }
    }
    
    // An empty list means nothing was found, or the server lookup failed. A non-empty list means
    // every database found was older than the required version.
    if (locationsAvailable.isEmpty()) {
      StringBuilder sb = new StringBuilder();
      sb.append("No '"+ SequenceToStructureDatabase.getDisplayName() + "' database was found.\n\n");
      sb.append("Please check if you have downloaded the latest database.\n\n");
      sb.append("The database can be downloaded using the 'Download "+ SequenceToStructureDatabase.getDisplayName() + " Database' tool available from the Toolbox.");
      
      problems.put(sb.toString());
      
    } else {
      StringBuilder sb = new StringBuilder();
      sb.append("None of the available '");
      sb.append(SequenceToStructureDatabase.getDisplayName());
      sb.append("' databases were compliant with the tool ");
      sb.append("(version "+requiredDatabaseVersion+" is required)");
      sb.append(".\n\n");
      sb.append("Please check if you have downloaded the latest database.\n\n");
      sb.append("The database can be downloaded using the 'Download "+ SequenceToStructureDatabase.getDisplayName() + " Database' tool available from the Toolbox.");
      
      problems.put(sb.toString());
    }
    
    // Both halves are null here, so callers must check before use.
    return Pair.of(null, null);
  }

  /**
   * Returns the locations whose text ends in "ProteinStructureSequences", newest first. On a
   * server session, any ServiceException or IllegalBlastDbLocation gives an empty list.
   */
  public static List<String> getBlastDatabaseLocations(ApplicationContext applicationContext, Target<String> problems) {
    List<BlastDatabaseEntry> blastDatabases = new ArrayList<BlastDatabaseEntry>();
    // On a server session the indexes are asked from the server; otherwise the local BLAST factory
    // lists them.
    if (applicationContext instanceof SessionServiceProvider) {
      SessionServiceProvider ssp = (SessionServiceProvider) applicationContext;
      try {
        IServerBlastDbManager dbManager = ssp.createDirectCommandProxyInstance(IServerBlastDbManager.class);
        List<BlastIndexVO> blastIndices = dbManager.getBlastIndexes();
        for (BlastIndexVO blastIndexVO : blastIndices) {
          BlastDatabaseEntry dbEntry = createDatabaseEntryFromIndex(blastIndexVO);
          blastDatabases.add(dbEntry);
        }
      } catch (ServiceException | IllegalBlastDbLocation e) {
        // Fail silently and return empty list
        return Collections.emptyList();
      }
    } else {
      blastDatabases = BlastFactory.getInstance().getDatabaseEntries(applicationContext, NullActivity.INSTANCE);
    }

    // Find all potential databases based on location: "ProteinStructureSequences".
    List<BlastDatabaseEntry> entriesFound = new ArrayList<BlastDatabaseEntry>();
    for (BlastDatabaseEntry e : blastDatabases) {
      // This is a plain suffix match, so any location whose text ends with this name is included.
      if (e.getLocation().endsWith("ProteinStructureSequences")) {
        entriesFound.add(e);
      }
    }
    
    // Sort by date: newest first.
    Collections.sort(entriesFound,new Comparator<BlastDatabaseEntry>(){
      @Override
      public int compare(BlastDatabaseEntry o1, BlastDatabaseEntry o2) {
        // A later date returns -1 and goes first. Equal dates return 0, and the stable sort keeps
        // their listed order.
        if (o1.getDate().equals(o2.getDate())) {
          return 0;
        } else {
          return o1.getDate().after(o2.getDate()) ? -1 : 1;
        }
      }
    });
    
    // Locations sorted with newest database first.
    List<String> locationsFound = new ArrayList<String>();
    for (BlastDatabaseEntry e : entriesFound) {
      locationsFound.add(e.getLocation());
    }
    return locationsFound;
  }
  
  /**
   * Returns the cached instance while its soft reference holds. Otherwise it deserializes
   * "ProteinStructureSequences.ser" from the directory and caches it. It is synchronized so the
   * same path is not loaded twice at once.
   */
  public static synchronized SequenceToStructureDatabase getDatabase(String databasePath) {
    // The entry may still exist with a cleared referent. Then it falls through, and the reload
    // replaces it.
    if (curatedDatabaseCache.get(databasePath) != null) {
      SequenceToStructureDatabase db = curatedDatabaseCache.get(databasePath).get();
      if (db != null) {
        return db;
      }
    }
    
    try {
      // A 64 * 1024 = 65536 byte buffer.
      try (FileInputStream fis = new FileInputStream(new File(databasePath, "ProteinStructureSequences.ser"));
        BufferedInputStream bis = new BufferedInputStream(fis, 64 * 1024);
        ObjectInputStream ois = new ObjectInputStream(bis);
      ) {
        SequenceToStructureDatabase db = (SequenceToStructureDatabase) ois.readObject();
        LOGGER.info("Loading ProteinStructureSequences database (version: " + db.getVersion() + ", created: " + db.getFormattedDate() + ")");
        curatedDatabaseCache.put(databasePath, new SoftReference<SequenceToStructureDatabase>(db));
        return db;
      }
    } catch (IOException | ClassNotFoundException e) {
      // Any read or class-resolution failure surfaces unchecked to the caller.
      throw new IllegalStateException(e);
    }
  }
  
  /**
   * The next getDatabase call for this path reads the file again.
   */
  static synchronized void removeDatabaseEntryFromCache(String databasePath) {
    curatedDatabaseCache.remove(databasePath);
  }
  
  /**
   * Adapts a BlastIndexVO to a BlastDatabaseEntry, reading the value object on every getter call.
   */
  private static BlastDatabaseEntry createDatabaseEntryFromIndex(final BlastIndexVO blastIndexVO) {
    return new BlastDatabaseEntry() {
      private static final long serialVersionUID = 1L;

      public BlastDatabaseType getType() {
        // valueOf throws IllegalArgumentException if the type string is not an enum constant name.
        return BlastDatabaseType.valueOf(blastIndexVO.getType());
      }
      
      public long getNumberOfSequences() {
        return blastIndexVO.getNumberOfSequences();
      }
      
      public long getNumberOfResidues() {
        return blastIndexVO.getNumberOfResidues();
      }
      
      @Override
      public String getName() {
        return blastIndexVO.getDatabaseName();
      }
      
      @Override
      public String getLocation() {
        return blastIndexVO.getLocation();
      }
      
      public String getDescription() {
        return blastIndexVO.getDescription();
      }
      
      @Override
      public Date getDate() {
        // The index date is taken as milliseconds since the epoch, and a new Date is built on each
        // call.
        return new Date(blastIndexVO.getDate());
      }
    };
  }
}
