package com.zalvevio.plugins.blast.util;

import com.zalvevio.api.base.algorithm.blast.BlastDatabaseEntry;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.NativeExecutables;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.data.bioinformatics.blastdbcache.BlastDBEntry;
import com.zalvevio.data.bioinformatics.blastdbcache.Location;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;

/**
 * Utils for dealing with BLAST databases
 */
public final class GenerateDatabaseInformation
{
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, GenerateDatabaseInformation.class.getSimpleName());
	private static String[] locations = {BlastPathTools.getDefaultDBPath()};
	private static String blastDbUrl = "ftp://ftp.ncbi.nlm.nih.gov/blast/db/";
	private static HashMap<String, Location> cache = new HashMap<String, Location>();
	private static boolean hasTriedToRestore = false;
	private static String tmpDir = FileUtil.getTempRootFolder().getAbsolutePath();
	public static String prefix = "server";

	public static String getBlastDatabaseFile()
	{
		// With prefix "server" this gives <temp root>/BLASTserver.dbcache. Changing prefix
		// switches to a different cache file.
		return tmpDir + File.separatorChar + "BLAST" + prefix + ".dbcache";
	}

	public static String getBlastDbUrl()
	{
		return blastDbUrl;
	}

	public static void setBlastDbUrl(String newUrl)
	{
		blastDbUrl = newUrl;
	}

	public static synchronized void saveCache()
	{
		try {
			File cacheFile = new File(getBlastDatabaseFile());
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(cacheFile));
			out.writeObject(cache);
			out.close();
		} catch (Throwable e) {
			LOGGER.error("", e);
		}
	}

	public static synchronized void restoreCache()
	{
		try {
			File cacheFile = new File(getBlastDatabaseFile());
			if (!cacheFile.exists()) {
				return;
			}
			// Restricts deserialization to classes accepted by isCacheClass. Any other class
			// raises InvalidClassException, which the outer catch swallows, so the current cache
			// stays in place.
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(cacheFile)) {

				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
				{
					Class<?> cls = super.resolveClass(desc);
					if (!isCacheClass(cls)) {
						throw new InvalidClassException(desc.getName(), "Unexpected class in cache file");
					}
					return cls;
				}
			};
			try {
				@SuppressWarnings("unchecked")
				HashMap<String, Location> newCache = (HashMap<String, Location>)in.readObject();
				Set<String> keySet = newCache.keySet();
				// Looks up every key once so that a broken entry fails here, before the assignment
				// below. A failure keeps the previous cache.
				for (String key : keySet) {
					newCache.get(key);
				}
				// The cache is replaced only after the whole file has been read without error.
				cache = newCache;
			} catch (Throwable e) {
			}
			in.close();
		} catch (Throwable e) {
		}
	}

	private static boolean isCacheClass(Class<?> cls)
	{
		// An array class is judged by its element type, and primitives are always accepted.
		while (cls.isArray()) {
			cls = cls.getComponentType();
		}
		if (cls.isPrimitive()) {
			return true;
		}
		String name = cls.getName();
		int dot = name.lastIndexOf('.');
		// The package must match exactly, so subpackages such as java.util.concurrent are
		// rejected. A class in the default package gets "" and is rejected unless its name starts
		// with com.zalvevio.
		String pkg = dot > 0 ? name.substring(0, dot) : "";
		return pkg.equals("java.lang") || pkg.equals("java.util") || name.startsWith("com.zalvevio.");
	}

	public static void setDatabaseLocations(String[] locs)
	{
		for (String loc : locs) {
			File file = new File(loc);
			if (!file.exists()) {
				try {
					file.mkdir();
				} catch (Exception e) {
					LOGGER.error("", e);
				}
			}
		}
		Arrays.sort(locs);
		if (locs != null) {
			locations = locs;
		}
	}

	public static String[] getDatabaseLocations()
	{
		for (String loc : locations) {
			File file = new File(loc);
			if (!file.exists()) {
				file.mkdir();
			}
		}
		return locations;
	}

	public static HashMap<String, Location> getCache()
	{
		return cache;
	}

	public static void setCache(HashMap<String, Location> ncache)
	{
		if (ncache != null) {
			cache = ncache;
		}
	}

	public static ArrayList<String> recursiveDirScan(File root)
	{
		ArrayList<String> res = new ArrayList<String>();
		res.add(root.getAbsolutePath());
		File[] fileList = root.listFiles();
		if (fileList == null) {
			return res;
		}
		for (File f : fileList) {
			// Temporary mkblasttmp folders are not descended into. The root is always listed
			// first, even if it cannot be read.
			if (f.isDirectory() && !f.getName().startsWith("mkblasttmp")) {
				res.addAll(recursiveDirScan(f));
			}
		}
		return res;
	}

	static public class BlastInfoHolder
	{
		/**
		 * Shared by the worker tasks. done drives progress, and resetCache blocks saving and
		 * clears the cache at the end.
		 */
		public int done = 0;
		public boolean resetCache = false;
	}

	public static Set<String> findErrorReason(File alias, int maxdepth)
	{
		Set<String> result = new HashSet<String>();
		try {
			BufferedReader br = new BufferedReader(new FileReader(alias));
			String line = br.readLine();
			HashSet<String> filelist = new HashSet<String>();
			while (line != null) {
				// The first token is the keyword itself. Remaining tokens are database names, with
				// quotes removed.
				if (line.startsWith("DBLIST") || line.startsWith("OIDLIST")) {
					StringTokenizer strtok = new StringTokenizer(line, " ");
					strtok.nextElement();
					while (strtok.hasMoreTokens()) {
						String tok = strtok.nextToken();
						filelist.add(tok.replace("\"", ""));
					}
				}
				line = br.readLine();
			}

			br.close();
			for (String file : filelist) {
				if (!new File(alias.getParent(), file).exists() && !new File(alias.getParent(), file + ".nal").exists()
						&& !new File(alias.getParent(), file + ".psi").exists()
						&& !new File(alias.getParent(), file + ".pal").exists()) {
					result.add(file);
				}
			}
			// Nested aliases are searched only when nothing is missing at this level, one level
			// shallower each time. The caller starts at depth 3.
			if (result.size() == 0 && maxdepth > 0) {
				for (String file : filelist) {
					if (new File(alias.getParent(), file + ".nal").exists()) {
						result.addAll(findErrorReason(new File(alias.getParent(), file + ".nal"), maxdepth - 1));
					} else if (new File(alias.getParent(), file + ".pal").exists()) {
						result.addAll(findErrorReason(new File(alias.getParent(), file + ".pal"), maxdepth - 1));
					} else if (new File(alias.getParent(), file + ".psi").exists()) {
						result.addAll(findErrorReason(new File(alias.getParent(), file + ".psi"), maxdepth - 1));
					}

				}
			}
		} catch (Throwable e) {
			LOGGER.error("", e);
		}
		return result;
	}

	public static BlastDBEntry checkFilesDbFromAlias(File alias)
	{
		String dbname = alias.getName();
		// The alias name must contain a dot. Callers pass .pal or .nal files.
		dbname = dbname.substring(0, dbname.lastIndexOf("."));
		String name = dbname;
		Set<String> missing = findErrorReason(alias, 3);
		ArrayList<String> missingList = new ArrayList<String>();
		missingList.addAll(missing);

		Collections.sort(missingList);
		String desc = "";
		if (missingList.size() > 0) {
			desc = "Missing: ";
			for (String m : missingList) {
				desc += m + " ";
			}
		} else {
			desc = "Invalid database";
		}

		Date date = null;

		try {
			SimpleDateFormat df = new SimpleDateFormat(dateformat, Locale.US);
			// Formatting then parsing truncates the current time to the minute precision of
			// dateformat, matching dates read from blastdbcmd.
			date = df.parse(df.format(new Date()));
		} catch (ParseException e) {
			LOGGER.error("", e);
		}

		String type = "Error";
		long len = 0;
		String location = alias.getParentFile().getAbsolutePath() + File.separatorChar + dbname;

		BlastDBEntry db = new BlastDBEntry(name, desc, date, type, len, len, location);

		return db;
	}

	public static boolean canAddNewDatabase(List<BlastDatabaseEntry> blastDatabasesFromLocations, String location, String name)
	{
		for (BlastDatabaseEntry entry : blastDatabasesFromLocations) {
			// Matches case-insensitively with either path separator.
			if (entry.getLocation().toLowerCase().equals(location.toLowerCase() + "/" + name.toLowerCase())
					|| entry.getLocation().toLowerCase().equals(location.toLowerCase() + "\\" + name.toLowerCase())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Get the BLASTable databases
	 * 
	 * @param context Application context
	 * @param monitor Process monitor
	 * @param forceResetCache If set to true, cache will be reset
	 * @return List of BLAST databases
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static synchronized List<BlastDBEntry> getBlastDatabasesFromLocations(final ApplicationContext context, final Activity monitor,
			final boolean forceResetCache)
	{
		// The restore is attempted once per process, even if it fails.
		if (!hasTriedToRestore) {
			restoreCache();
			hasTriedToRestore = true;
		}

		List<BlastDBEntry> alldbs = new ArrayList<BlastDBEntry>();
		final List<BlastDBEntry> dbs = Collections.synchronizedList(alldbs);
		ArrayList<String> contains = new ArrayList<String>();
		ArrayList<Object[]> uniqueDBNames = new ArrayList<Object[]>();
		ArrayList<String> windowsUniqueDBNames = new ArrayList<String>();

		if (monitor != null) {
			monitor.setCurrentActivity("Identifying databases");
		}

		final BlastInfoHolder holder = new BlastInfoHolder();

		for (String location : getDatabaseLocations()) { // search through all blast database paths
			try {
				ArrayList<String> toScan = new ArrayList<String>();
				toScan.add(location);

				// Only the default database path is scanned recursively. Other locations are
				// scanned at the top level only.
				if (new File(location).equals(new File(BlastPathTools.getDefaultDBPath()))) { // and sub-folders if it is the shared blast folder
					toScan = recursiveDirScan(new File(location));
				}

				for (String loc : toScan) { // for each of the paths we scan
					if (monitor != null) {
						monitor.checkStop();
					}

					Location cacheEntry = null;
					try {
						cacheEntry = cache.get(loc);
					} catch (Exception e) {
						LOGGER.error("", e);
						cache = new HashMap<String, Location>(); // if we can't get the cacheEntry then something is wrong ...
					}
					boolean addEntryToCache = false;

					if (!forceResetCache && cacheEntry != null) {
						// A cache hit requires the same file list and sizes. The cached entries
						// are then reused without running blastdbcmd.
						if (verifyWithLoc(cacheEntry.files, cacheEntry.sizes, loc)) { // if verification was okay we can use cached data
							dbs.addAll(cacheEntry.dbs);
							continue;
						} else {
							cache.remove(loc); // if something is wrong with a cache entry
							addEntryToCache = true; // we can't trust current state
						}
					} else {
						addEntryToCache = true; // we have to rebuild the cache for this one
					}

					if (addEntryToCache || forceResetCache) {
						Location newLoc = new Location();
						newLoc.location = loc;
						newLoc.files = new ArrayList<String>();
						newLoc.sizes = new ArrayList<Long>();

						// An unreadable folder prevents saving and clears the cache at the end, so
						// the next call rescans it.
						if (!new File(loc).canRead()) { // if we cant read we reset the cache, this will ensure we try again shortly, in case the read error is temporary.
							holder.resetCache = true;
						}

						if (new File(loc).listFiles() != null) {
							for (File f : new File(loc).listFiles()) { // for all the files
								if (monitor != null) {
									monitor.checkStop();
								}

								if (!f.isDirectory()) {
									newLoc.files.add(f.getAbsolutePath()); // store absolute filename
									newLoc.sizes.add(f.length()); // store size
								}
							}
						}
						cache.put(loc, newLoc);
					}

					File[] filesInDir = new File(loc).listFiles();
					if (filesInDir != null) {
						for (File f : filesInDir) {
							if (monitor != null) {
								monitor.checkStop();
							}
							if (f.isFile() && f.getName().lastIndexOf(".") > 0) {
								String dbName = f.getName().substring(0, f.getName().lastIndexOf("."));
								// Volume files such as nt.00.nhr give dbName "nt.00". The part
								// after the last dot parses as an integer, so the file is skipped
								// and only the base name nt is listed. Any name ending in
								// ".<digits>" is skipped the same way.
								try // if file structure db.00.phr
								{
									int indexPos = dbName.lastIndexOf(".");
									if (indexPos != -1) {
										Integer.parseInt(dbName.substring(indexPos + 1));
										continue;
									}
								} catch (Throwable e) {
								}

								// The key is the parent path and dbName joined with no separator.
								// It collapses nt.nhr, nt.nin and nt.nsq into one database to
								// query.
								if (!contains.contains(f.getParent() + dbName)) {
									contains.add(f.getParent() + dbName);
									// windowsUniqueDBNames holds one entry per uniqueDBNames
									// entry, with "" off Windows, so both lists share indices.
									if (Platform.isWindows()) {
										String tmp = FileUtil.getShortPathName(f.getAbsolutePath());
										if (tmp.lastIndexOf(".") > 0) {
											windowsUniqueDBNames.add(tmp.substring(0, tmp.lastIndexOf(".")));
										} else {
											windowsUniqueDBNames.add(tmp);
										}
									} else {
										windowsUniqueDBNames.add("");
									}
									uniqueDBNames.add(new Object[] {new File(f.getParent()), dbName});
								}
							}
						}
					}
				}
			} catch (InterruptedException ie) {
				holder.resetCache = true;
			}
		}

		// Up to four blastdbcmd processes run at once.
		ExecutorService executor = Executors.newFixedThreadPool(4);
		List<Future<?>> future = new ArrayList<Future<?>>();
		try {
			for (int i = 0; i < uniqueDBNames.size(); i++) {
				final Object[] fdata = uniqueDBNames.get(i);
				if (monitor != null && monitor.shouldStop()) {
					// Tasks already submitted keep running. Only the remaining databases are not
					// submitted.
					cache = new HashMap<String, Location>(); // if cancelled the cache is probably broken ... avoid using it again
					break;
				}

				Runnable fetchDB = new Runnable() {

					@SuppressWarnings({"unchecked", "rawtypes"})
					@Override
					public void run()
					{
						BlastDBEntry db = null;
						try {
							if (monitor != null) {
								monitor.checkStop();
							}

							// An unreadable directory flags a cache reset. The task returns
							// without adding an entry or counting progress.
							if (!((File)fdata[0]).canRead()) {
								throw new Exception("Read error");
							}

							db = extractDBInfoFromBlast((File)fdata[0], (String)fdata[1], context);
							if (monitor != null) {
								monitor.setProgress((double)holder.done / uniqueDBNames.size());
								monitor.setCurrentActivity("Scanning database: " + (File)fdata[0] + File.separator + fdata[1]);
							}
						} catch (Exception e) {
							holder.resetCache = true;
							LOGGER.error("", e);
							return;
						}

						if (db != null) { // if valid database information was read
							dbs.add(db);
							// The lookup uses the absolute path, so it finds the Location stored
							// above only if loc was stored as an absolute path.
							Location thisLoc = cache.get(((File)fdata[0]).getAbsolutePath());
							thisLoc.dbs.add(db);
						} else {
							File pal = new File((File)fdata[0], ((String)fdata[1]) + ".pal");
							File nal = new File((File)fdata[0], ((String)fdata[1]) + ".nal");
							File alias = null;
							if (pal.exists()) {
								alias = pal;
							} else if (nal.exists()) {
								alias = nal;
							}
							if (alias != null) { // we have a blast alias. So we check the files in the alias to get some info
								BlastDBEntry bdb = checkFilesDbFromAlias(alias);
								Location thisLoc = cache.get(((File)fdata[0]).getAbsolutePath());
								thisLoc.dbs.add(bdb);
								dbs.add(bdb);
							}
						}
						holder.done++;
					}
				};
				future.add(executor.submit(fetchDB));
			}

			boolean doBreak;
			// Polls every 50 ms instead of blocking on Future.get, so checkStop can run. An
			// interrupt only flags a cache reset, and the loop keeps waiting until every task is
			// done.
			do // wait for the threads to finish
			{
				try {
					if (monitor != null) {
						monitor.checkStop();
					}
					Thread.sleep(50);
				} catch (InterruptedException e) {
					holder.resetCache = true;
				}
				doBreak = true;
				for (Future<?> f : future) {
					if (!f.isDone()) {
						doBreak = false;
						break;
					}
				}
			} while (!doBreak);

			if (holder.resetCache) {
				cache = new HashMap<String, Location>(); // we reset the cache. We should have avoided it above, tho.
			}

			try {
				// remove(null) takes out one null per call, hence the loop.
				while (dbs.contains(null)) {
					LOGGER.warn("Warning. Found null entry in list of BLAST-Databases.");
					dbs.remove(null);
				}

				Collections.sort(dbs, new Comparator<BlastDBEntry>() {

					@Override
					public int compare(BlastDBEntry o1, BlastDBEntry o2)
					{
						return o1.getName().compareTo(o2.getName());
					}

				});
			} catch (Exception e1) {
				LOGGER.error("", e1);
				holder.resetCache = true;
			}

			// The cache is written only when no task or step flagged an error.
			if (!holder.resetCache) {
				saveCache();
			}

			return dbs;
		} finally {
			// shutdown does not interrupt tasks. It only stops new submissions.
			executor.shutdown();
		}
	}

	/**
	 * Parsed with Locale.US so month names read the same under any default locale.
	 */
	public static String dateformat = "MMM d, yyyy h:mm a";

	/**
	 * Read the database information from a BLAST database
	 * 
	 * @param dbName Name of the database
	 * @param dbPathName Full path of the database
	 * @param applicationContext Application context
	 * @return The database entry, or null if the information could not be read
	 * @throws IOException
	 * @throws InterruptedException
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static BlastDBEntry extractDBInfoFromBlast(final String dbName, final String dbPathName,
			final ApplicationContext applicationContext) throws IOException, InterruptedException
	{
		final NativeExecutables nativeExecutables = NativeExecutables.getInstance();
		File executableFile = nativeExecutables.getExecutableFile("blast", "progene-base", applicationContext, "blastdbcmd");
		String execPath = executableFile.getAbsolutePath();
		
		ArrayList<String> cmd = new ArrayList<String>();
		cmd.add(execPath);
		cmd.add("-db");
		cmd.add(BlastPathTools.getOSSpecificBlastDatabasePath(dbPathName));
		cmd.add("-info");
		// The lib folder next to blastdbcmd is appended after any existing library path.
		// LD_LIBRARY_PATH is used on Linux and DYLD_LIBRARY_PATH on other non-Windows platforms.
		String ldPath = new File(execPath).getParent() + File.separator + "lib";

		ProcessBuilder builder = new ProcessBuilder(cmd);
		// Stderr is merged into stdout so that reading stdout to the end cannot stall on a full
		// stderr pipe. Error text also ends up in the logged lines.
		builder.redirectErrorStream(true);
		if (!Platform.isWindows()) {
			Map<String, String> env = builder.environment();
			if (Platform.isLinux()) {
				String ld = "";
				String newLd = "";
				try {
					ld = env.get("LD_LIBRARY_PATH");
				} catch (Exception e) {
				}

				if (StringTools.isEmptyOrNull(ld)) {
					newLd = ldPath;
				} else {
					newLd = ld + File.pathSeparator + ldPath;
				}

				env.put("LD_LIBRARY_PATH", newLd);
			} else {
				String ld = "";
				String newLd = "";
				try {
					ld = env.get("DYLD_LIBRARY_PATH");
				} catch (Exception e) {
				}

				if (StringTools.isEmptyOrNull(ld)) {
					newLd = ldPath;
				} else {
					newLd = ld + File.pathSeparator + ldPath;
				}

				env.put("DYLD_LIBRARY_PATH", newLd);
			}
		}

		Process process = builder.start();
		BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		// All output is read before waitFor, so the child never blocks on a full pipe. Blank lines
		// are dropped, so indices 0 to 2 are the first three non-empty lines.
		String line = reader.readLine();
		ArrayList<String> lines = new ArrayList<String>();
		while (line != null) {
			if (!line.equals(""))
				lines.add(line);
			line = reader.readLine();
		}

		reader.close();
		int waitFor = process.waitFor();

		if (waitFor != 0) {
			LOGGER.warn("blastdbcmd non-zero exit code " + waitFor + " for database " + dbPathName);
			for (String s : lines) {
				LOGGER.warn("blastdbcmd: " + s);
			}
		} else {
			if (lines.size() >= 3 && lines.get(0).length() >= 9 && lines.get(1).contains("sequences;") && lines.get(2).contains("Longest")) {
				String lineA = lines.get(0);
				String lineB = lines.get(1);
				String lineC = lines.get(2);

				// Drops the 9-character label at the start of the first line.
				String dbdesc = lineA.substring(9).trim();
				String tmp = "";
				// For "1,234 sequences; 5,678,901 total bases", seqs is 1234. The text after
				// "sequences;" (10 characters) becomes "5678901 total bases", so tlen is 5678901.
				tmp = lineB.substring(0, lineB.indexOf(" "));
				long seqs = Long.parseLong(tmp.replace(",", "").trim());

				tmp = lineB.substring(lineB.indexOf("sequences;") + 10);
				tmp = tmp.replace(",", "").trim();
				long tlen = Long.parseLong(tmp.substring(0, tmp.indexOf(" ")).trim());

				// Skips the first space and the following "total " (7 characters), leaving "bases"
				// or "residues". Only "residues" maps to protein.
				String type = tmp.substring(tmp.indexOf(" ") + 7).trim();
				if ("residues".equalsIgnoreCase(type)) {
					type = AlphabetTools.PROTEINTYPE;
				} else {
					type = AlphabetTools.DNATYPE;
				}

				// Drops the 6-character label and keeps the text up to "Longest".
				String date = lineC.substring(6, lineC.indexOf("Longest")).trim();

				String location = dbPathName;

				BlastDBEntry db = null;

				try {
					SimpleDateFormat df = new SimpleDateFormat(dateformat, Locale.US);
					Date realDate = df.parse(date);

					db = new BlastDBEntry(dbName, dbdesc, realDate, type, seqs, tlen, location);
				} catch (ParseException e) {
					// An unparsable date still yields an entry, stamped with the current time.
					db = new BlastDBEntry(dbName, dbdesc, new Date(), type, seqs, tlen, location);
				}

				return db;
			} else {
				LOGGER.warn("blastdbcmd output not as expected. Ignoring database");
				for (String s : lines) {
					LOGGER.warn("blastdbcmd: " + s);
				}
			}
		}

		return null;
	}

	/**
	 * @param dir Directory containing the database
	 * @param dbName Name of the database
	 * @param applicationContext Application context
	 * @return The database entry, or null if the information could not be read
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public static BlastDBEntry extractDBInfoFromBlast(final File dir, final String dbName, final ApplicationContext applicationContext)
			throws IOException, InterruptedException
	{
		return extractDBInfoFromBlast(dbName, dir.getAbsolutePath() + File.separatorChar + dbName, applicationContext);
	}

	/**
	 * Get BLAST-database subfiles matching the given prefix
	 * 
	 * @param fullPrefixPath Full path to BLAST database
	 * @return List of subfiles
	 */
	public static List<File> getDatabasesToDelete(String fullPrefixPath)
	{
		String dbName = new File(fullPrefixPath).getName();
		File toLookIn = new File(fullPrefixPath).getParentFile();
		ArrayList<File> toRemove = new ArrayList<File>();

		for (File f : toLookIn.listFiles()) { // select all the files matching the prefix
			// The trailing dot makes "nt" match nt.nhr and nt.00.nhr but not nt2.nhr.
			if (f.getName().startsWith(dbName + ".")) {
				toRemove.add(f);
			}
		}

		return toRemove;
	}

	/**
	 * Remove all directories from a list of files
	 * 
	 * @param files List of files
	 * @return The filtered list
	 */
	public static ArrayList<File> filterRealFiles(File[] files)
	{
		ArrayList<File> res = new ArrayList<File>();
		if (files != null) {
			for (File f : files) {
				if (!f.isDirectory()) {
					res.add(f);
				}
			}
		}
		return res;
	}

	/**
	 * Check if the provided files and location has changed since the cache was created
	 * 
	 * @param files List of given files
	 * @param sizes List of given file-sizes
	 * @param loc Path of the location to compare with
	 * @return True if the given files and locations match
	 */
	public static boolean verifyWithLoc(ArrayList<String> files, ArrayList<Long> sizes, String loc)
	{
		ArrayList<File> compareFiles = filterRealFiles(new File(loc).listFiles());
		if (compareFiles.size() != files.size()) { // if the number of files have changed, we can't use the cache
			return false;
		}

		for (File f : compareFiles) {
			// .dbcache files count toward the file total but are not matched by name.
			if (f.getName().equals(".dbcache")) {
				continue;
			}

			int index = files.indexOf(f.getAbsolutePath());
			if (index == -1) { // if a file was not found assume cache is broken
				return false;
			} else {
				// Only the length is compared, so a rewrite of the same size counts as unchanged.
				if (f.length() != sizes.get(index)) { // compare the filesize, if it has been modified, the cache must be broken
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Delete the BLAST-database files given by prefix-path
	 * 
	 * @param fullPrefixPath Prefix-path to search for
	 * @return True if all files were deleted
	 */
	public static boolean deleteDatabase(String fullPrefixPath)
	{
		List<File> databases = getDatabasesToDelete(fullPrefixPath);
		boolean ok = true;
		for (File f : databases) {
			// Deletion continues past failures. An empty match list returns true.
			boolean status = f.delete();
			if (!status) {
				ok = false;
			}
		}
		return ok;
	}

}
