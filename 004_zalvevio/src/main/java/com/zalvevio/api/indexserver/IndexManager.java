/*
 * Keeps one LuceneIndexer per index model id and sends add, update, delete, clear, size and search
 * calls to it. Each model lives in its own subdirectory under indexDirRoot. getQueue creates
 * indexers lazily under the lock of the synchronized queueMap and creates the model's directory at
 * the same time, so the write, size and clear methods on an unknown id create an empty index.
 * search and getLastModification read the directory straight from disk, and search only reaches
 * the indexer once an index exists there. I/O failures in the void methods are logged and
 * swallowed, so callers see no error.
 */
package com.zalvevio.api.indexserver;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.fulltext.LuceneDocument;
import com.zalvevio.api.base.persistence.fulltext.LuceneQuery;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.clc.persistence.fulltextsearch.DirectoryTools;
import com.zalvevio.api.clc.persistence.fulltextsearch.FullTextSearchResult;
import com.zalvevio.api.clc.persistence.fulltextsearch.LuceneIndexer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.store.FSDirectory;
import org.slf4j.Logger;

public class IndexManager {
	/**
	 * Public parent logger: both server implementations derive their loggers from it, so all index
	 * server output shares one parent.
	 */
	public static final Logger INDEX_SERVER_LOGGER = ClcLogger.getLogger(ClcLogger.Root, "IndexServer");
	private static final Logger LOGGER = ClcLogger.getLogger(INDEX_SERVER_LOGGER, IndexManager.class);
	/**
	 * Shared instance created when the class loads; its constructor creates the index root
	 * directory.
	 */
	private static IndexManager instance = new IndexManager();
	/**
	 * Maps an index model id to its indexer. Lookup and creation in getQueue both run under this
	 * map's lock, so one id never gets two indexers.
	 */
	private Map<String, LuceneIndexer> queueMap = Collections.synchronizedMap(new HashMap<String, LuceneIndexer>());
	/**
	 * Root of all indexes: the directory named by the system property, or the working directory
	 * when the property is unset, plus searchindex.
	 */
	public File indexDirRoot = new File(System.getProperty("com.zalvevio.server.configuration.searchindexpath", System.getProperty("user.dir")), "searchindex/");
	
	
	public static IndexManager getInstance() {
		return instance;
	}
	/**
	 * Package-private factory for a manager with its own indexer map. The root directory is
	 * derived the same way, so it points at the same files on disk as the shared instance unless
	 * the property changes in between.
	 */
	static IndexManager getNewInstance() {
		return new IndexManager();
	}
	public Collection<String> getIndexModelIds() {
		synchronized (queueMap) {
			// The key set of a synchronized map is not itself synchronized,
			// so the keys are copied into a new list while holding the map's lock.
			Collection<String> result = Collections.unmodifiableCollection(new ArrayList<String>(queueMap.keySet()));
			return result;
		}
	}
	private IndexManager() {
		indexDirRoot.mkdirs();
	}
	/**
	 * Keys the new indexer by the directory's name, which getFile builds from the model id.
	 */
	private LuceneIndexer createDirAndAddToMap(File dir) throws IOException {
		LuceneIndexer result = new LuceneIndexer(DirectoryTools.getDirectory(dir));
		queueMap.put(dir.getName(), result);
		return result;
	}
	public void add(String indexModelId, LuceneDocument document) {
		try {
			getQueue(indexModelId).add(document);
		} catch (IOException e) {
			LOGGER.error("", e);
		}
	}
	/**
	 * The whole lookup and creation runs under the map's lock, so concurrent first calls for one
	 * id share a single indexer and directory.
	 */
	private LuceneIndexer getQueue(String indexModelId) throws IOException {
		synchronized (queueMap) {
			LuceneIndexer result = queueMap.get(indexModelId);
			if(result == null) {
				File dir = getFile(indexModelId);
				LOGGER.info("Using " + dir + ". Exists:" + dir.exists());
				dir.mkdirs();
				result = createDirAndAddToMap(dir);
			}
			return result;
		}
	}
	private File getFile(String indexModelId) {
		return new File(indexDirRoot, indexModelId + "/");
	}
	public void update(String indexModelId, LuceneDocument document) {
		try {
			getQueue(indexModelId).update(document);
		} catch (IOException e) {
			LOGGER.error("", e);
		}		
	}
	/**
	 * Reads the map without creating an indexer, so for an id that has had no write, size or clear
	 * call yet this returns at once.
	 */
	public void waitInQueue(String indexModelId) {
		LuceneIndexer indexDocumentQueue = queueMap.get(indexModelId);
		if(indexDocumentQueue == null) {
			return;
		}
		indexDocumentQueue.waitInQueue();
	}
	public void delete(String indexModelId, String id) {
		try {
			getQueue(indexModelId).delete(id);
		} catch (IOException e) {
			LOGGER.error("", e);
		}
	}
	/**
	 * Returns -1 when the indexer cannot be opened or counted; calling it for a new id creates an
	 * empty index.
	 */
	public int sizeOfIndex(String indexModelId) {
		try {
			return getQueue(indexModelId).getIndexSize();
		} catch (IOException e) {
			LOGGER.error("", e);
			return -1;
		}
	}
	public void clear(String indexModelId) {
		try {
			getQueue(indexModelId).clear();
		} catch (IOException e) {
			LOGGER.error("", e);
		}		
	}
	/**
	 * The indexer is removed from the map before it is stopped and its directory deleted, so a
	 * later call for the same id builds a fresh one. For an unknown id, getQueue first creates an
	 * indexer only for it to be discarded.
	 */
	public void deleteIndex(String indexModelId) {
		try {
			LuceneIndexer queue = getQueue(indexModelId);
			queueMap.remove(indexModelId);
			queue.stopWaitForDone();			
			FileUtil.deleteDirectory(getFile(indexModelId));
		} catch (IOException e) {
			LOGGER.error("", e);
		}
	}
	public FullTextSearchResult[] search(String indexModelId, LuceneQuery query, int fromIndexInclusive, int toIndexExclusive) throws CorruptIndexException, IOException, ParseException, ClassNotFoundException {
		FSDirectory directory = DirectoryTools.getDirectory(getFile(indexModelId));
		try {
			// Checking the disk first returns an empty array for a model without an index, without
			// creating an indexer and directory through getQueue.
			if(!DirectoryReader.indexExists(directory)) {
				return new FullTextSearchResult[0];
			}
		} catch(CorruptIndexException e) {
			throw passThrough(e);
		}
        return getQueue(indexModelId).search(query, fromIndexInclusive, toIndexExclusive);
	}
	/**
	 * Return the time of last modification
	 */
	public String getLastModification(String indexModelId) {
		try {
			FSDirectory directory = DirectoryTools.getDirectory(getFile(indexModelId));
			String fileNames[] = directory.listAll();
			// Keeps the newest modification time of all files in the index directory: for files
			// stamped 1000 and 2500 ms the result is the Date for 2500. With no files it stays 0,
			// the epoch.
			long lastModified = 0;
			for (int i = 0; i < fileNames.length; i++) {
				long thisModified = Files.getLastModifiedTime(directory.getDirectory().resolve(fileNames[i])).toMillis();
				lastModified = Math.max(lastModified, thisModified);
			}
			return new Date(lastModified).toString();
		} catch (Exception e) {
			LOGGER.error("", e);
			return "Not available";
		}
	}
	private static CorruptIndexException passThrough(CorruptIndexException e) {
		return e;
	}
}
