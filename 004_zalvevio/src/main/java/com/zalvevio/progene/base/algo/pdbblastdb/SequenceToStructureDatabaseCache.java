/*
 * Finds, loads and caches serialized sequence-to-structure databases that sit beside BLAST protein
 * structure sequence databases. listDatabaseLocations collects BLAST database entries, keeps those
 * whose location ends with "ProteinStructureSequences", and orders them newest first. It reads the
 * entries from a server proxy when the context is a SessionServiceProvider, and from the local
 * BlastFactory otherwise. findCompatibleDatabase walks that list and loads each entry's parent
 * directory through loadDatabase until one meets the required version. Loaded databases are held
 * in a static map of soft references keyed by directory string, guarded by the synchronized
 * loadDatabase and invalidate. The download algo calls invalidate after writing new files into a
 * directory.
 */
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

public final class SequenceToStructureDatabaseCache {

	private static final Logger LOG = ClcLogger.getLogger (ClcLogger.Algo, SequenceToStructureDatabaseCache.class);
	
	/**
	 * Keyed by the exact directory string given to loadDatabase. Soft references let the garbage
	 * collector reclaim a database when memory is low, after which the next load reads the file
	 * again. Touch it only inside the synchronized methods.
	 */
	private static Map<String, SoftReference<SequenceToStructureDatabase>> DATABASE_CACHE = new HashMap<String, SoftReference<SequenceToStructureDatabase>>();	

	/**
	 * Private constructor, since all members are static.
	 */
	private SequenceToStructureDatabaseCache() {}

	/**
	 * Returns the path of the first compatible database found.
	 */
	public static Pair<String, SequenceToStructureDatabase> findCompatibleDatabase(ApplicationContext context, int requiredVersion, Target<String> problems) {

		// The list is already sorted newest first, so the loop below returns the newest database
		// that meets the version.
		List<String> allDatabases = listDatabaseLocations(context, problems);
				
		for (String next : allDatabases) {
			
			// The listed location names the BLAST database itself, while the serialized file lives
			// in its parent directory, which is also the cache key. A load failure throws
			// IllegalStateException out of this loop.
			SequenceToStructureDatabase database = loadDatabase(new File(next).getParent());
			// Example: required version 3 and databases (newest first) with versions 2 and 4; the
			// first is skipped and the second is returned, even though it is older by date.
			if (database.getVersion() >= requiredVersion) {
				return Pair.of(next, database);
			}			
		}
		
		// The message differs depending on whether no database existed at all or none met the
		// version.
		if (allDatabases.isEmpty()) {
			StringBuilder noDatabaseFound = new StringBuilder();
			noDatabaseFound.append("No '" + SequenceToStructureDatabase.getDisplayName() + "' database was found.\n\n");
			noDatabaseFound.append("Please check if you have downloaded the latest database.\n\n");
			noDatabaseFound.append("The database can be downloaded using the 'Download " + SequenceToStructureDatabase.getDisplayName() + " Database' tool available from the Toolbox.");
			problems.put(noDatabaseFound.toString());
		} else {
			StringBuilder message = new StringBuilder();
			message.append("None of the available '");
			message.append(SequenceToStructureDatabase.getDisplayName());			
			message.append("' databases were compliant with the tool ");
			message.append("(version " + requiredVersion + " is required).\n\n");
			message.append("Please check if you have downloaded the latest database.\n\n");
			message.append("The database can be downloaded using the 'Download " + SequenceToStructureDatabase.getDisplayName() + " Database' tool available from the Toolbox.");
			problems.put(message.toString());
		}
		
		// On failure both members of the pair are null, so callers must check them and read
		// problems.
		return Pair.of(null, null);
	}
	
	/**
	 * Lists locations of all blast-formatted protein structure sequence databases.
	 * 
	 * @return blast-formatted protein structure sequence database, latest first
	 */
	public static List<String> listDatabaseLocations(ApplicationContext context, Target<String> problems) {
		
		List<BlastDatabaseEntry> blastDatabaseEntries;
		
		if (context instanceof SessionServiceProvider) {
			SessionServiceProvider ssp = (SessionServiceProvider) context;
			blastDatabaseEntries = new ArrayList<BlastDatabaseEntry>();

			try {
				IServerBlastDbManager serverBlastDbManager = ssp.createDirectCommandProxyInstance(IServerBlastDbManager.class);				

				List<BlastIndexVO> list = serverBlastDbManager.getBlastIndexes();
				for (BlastIndexVO next : list) {					
					blastDatabaseEntries.add(toDatabaseEntry(next));					
				}

			} catch (ServiceException e) {
				// Server errors give an empty list rather than an exception, so
				// findCompatibleDatabase then reports that no database was found.
				return Collections.emptyList();

			} catch (IllegalBlastDbLocation e) {
				return Collections.emptyList();
			}

		} else {
			blastDatabaseEntries = BlastFactory.getInstance().getDatabaseEntries(context, NullActivity.INSTANCE);
		}
		
		List<BlastDatabaseEntry> stsEntries = new ArrayList<BlastDatabaseEntry>();		
		for (BlastDatabaseEntry next : blastDatabaseEntries) {			
			// Selection is only a suffix match on the location string.
			if (next.getLocation().endsWith("ProteinStructureSequences")) {
				stsEntries.add(next);
			}   
		}

		// Newer dates sort first. Entries with equal dates keep their relative order because
		// Collections.sort is stable.
		Collections.sort(stsEntries, new Comparator<BlastDatabaseEntry>() {

			@Override
			public int compare(BlastDatabaseEntry o1, BlastDatabaseEntry o2) {
				if (o1.getDate().equals(o2.getDate())) {
					return 0;
				} else {
					return o1.getDate().after(o2.getDate()) ? -1 : 1;
				}
			}
		});
		
		List<String> result = new ArrayList<String>();
		for (BlastDatabaseEntry stsEntry : stsEntries) {
			result.add(stsEntry.getLocation());
		}

		return result;
	}

	/**
	 * Loads the sequence-to-structure database from the location. The
	 * expectation is that the location is a valid blast database.
	 * 
	 * @return database initialized from location
	 */
	public static synchronized SequenceToStructureDatabase loadDatabase(String location) {
		
		// The map entry can exist while its referent has been cleared; in that case control falls
		// through and the file is reloaded.
		if (DATABASE_CACHE.get(location) != null) {
			SequenceToStructureDatabase cachedStruct = DATABASE_CACHE.get(location).get();
			if (cachedStruct != null) {
				return cachedStruct;
			}
		}
		
		// Reads ProteinStructureSequences.ser from the directory with Java serialization through a
		// 64 KB buffer. The three streams close in reverse order.
		try (FileInputStream fis = new FileInputStream(new File(location, "ProteinStructureSequences.ser"));
				BufferedInputStream bis = new BufferedInputStream(fis, 65536);
				ObjectInputStream ois = new ObjectInputStream(bis)) {
			SequenceToStructureDatabase result = (SequenceToStructureDatabase) ois.readObject();			
			LOG.info("Loading ProteinStructureSequences database (version: " + result.getVersion() + ", created: " + result.getFormattedDate() + ")");
			// Replaces any cleared entry for this location.
			DATABASE_CACHE.put(location, new SoftReference<SequenceToStructureDatabase>(result));
			
			return result;
		} catch (IOException e) {
			// Both I/O and class-resolution errors become an unchecked IllegalStateException, so
			// callers need not declare them.
			throw new IllegalStateException(e);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * Invalidates the database cached at the provided location. If no database
	 * was cached at that location, nothing happens.
	 */
	static synchronized void invalidate(String location) {
		// Forces the next loadDatabase with this exact string to read from disk. A differently
		// spelled path to the same directory is a separate key.
		DATABASE_CACHE.remove(location);
	}
	
	/**
	 * Adapts the server value object to BlastDatabaseEntry by delegating each getter to it on
	 * every call, so listDatabaseLocations can filter and sort both sources alike.
	 */
	private static BlastDatabaseEntry toDatabaseEntry(final BlastIndexVO blastIndexVO) {
		BlastDatabaseEntry result = new BlastDatabaseEntry() {
			
			private static final long serialVersionUID = 1L;

			public BlastDatabaseType getType() {
				// Enum valueOf throws IllegalArgumentException if the string matches no constant.
				return BlastDatabaseType.valueOf(blastIndexVO.getType());
			}

			public long getNumberOfSequences() {
				return blastIndexVO.getNumberOfSequences();
			}

			public long getNumberOfResidues() {
				return blastIndexVO.getNumberOfResidues();
			}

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
				// Builds a new Date from the object's long value on each call.
				return new Date(blastIndexVO.getDate());
			}
		};
		
		return result;
	}
}
