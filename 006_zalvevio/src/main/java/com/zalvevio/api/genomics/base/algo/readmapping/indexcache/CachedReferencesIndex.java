package com.zalvevio.api.genomics.base.algo.readmapping.indexcache;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Iterator;

/**
 * Provides access to cached reference index (#getCachedIndex).
 * Creates hash of references data (#createReferenceHashValue).
 * Digests reference data when iterated over (#iterator).
 * Creates index file objects (#createIndexFileObject).
 */
public final class CachedReferencesIndex implements Iterable<SymbolSource> {

	private final Iterable<SymbolSource> symbols;
	private final Genome.Circularity circularity;
	// length of whole genome. used in creating names of indeces and to calculate progress
	private final long genomeLength;
	private final String indexVersionString;

	/**
	 * Null until passed in or until one complete pass through iterator() sets it. Once it is set,
	 * iterator() returns the plain, undigested symbols.
	 */
	private String referenceHashValue;
	// a reference to the cache index file object
	private FileUtil.TemporaryFileManager indexFile;

	/**
	 * Used during calculation.
	 * @param symbols the symbols to calculate the index for
	 * @param circularity the circularity of the references
	 * @param referenceHashValue the hash that has already been calculated
	 * @param genomeLength length of whole genome. used in creating names of indeces and to calculate progress
	 * @param indexVersionString a string representing the version of the index we want to use
	 */
	public CachedReferencesIndex(
			Iterable<SymbolSource> symbols, Genome.Circularity circularity,
			String referenceHashValue, long genomeLength,
			String indexVersionString) {
		this.symbols = symbols;
		this.circularity = circularity;
		this.genomeLength = genomeLength;
		this.indexVersionString = indexVersionString;
		this.referenceHashValue = referenceHashValue;
	}


	/**
	 * Returns the cached index file if it can find it.
	 * If it finds a corresponding file for the references, the timestamp of the file is updated.
	 * returns null if it can't find one.
	 * @return cached index file if it can find it.
	 */
	public FileUtil.TemporaryFileManager getCachedIndex() {
		final FileUtil.TemporaryFileManager cachedIndex = resolveCachedIndex();
		if (knowsCachedIndex(cachedIndex)) {
			// the file was found;
			// update timestamp of file.
			cachedIndex.file.setLastModified(System.currentTimeMillis());
			ReferencesIndexCacheTools.logCacheFileEvent("Updated modified time for index cache", cachedIndex.file, ReferencesIndexCacheTools.CacheLogDetailLevel.ALL);
			return cachedIndex;
		}
		return null;

	}

	// Checks if we have a cached index
	public boolean knowsCachedIndex() {
		return knowsCachedIndex(indexFile);
	}

	private boolean knowsCachedIndex(final FileUtil.TemporaryFileManager cachedIndex) {
		return cachedIndex != null && cachedIndex.file.exists();
	}

	// looks for the index in the cache folder
	private FileUtil.TemporaryFileManager resolveCachedIndex() {
		// The remembered index is reused only while its file still exists. Otherwise the cache
		// folder is scanned again.
		if (knowsCachedIndex()) {
			// we know it, return it
			return indexFile;
		}
		// Get candidates from directory that have the same genome length
		String[] cachedIndexes = ReferencesIndexCacheTools.getCacheFolder().list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				final ReferenceIndexFileNameHandler indexFileName = ReferenceIndexFileNameHandler.createHandlerFromFilename(name);
				return indexFileName.isValid() && (indexFileName.getTotalLength() == genomeLength);
			}
		});
		// File.list returns null when the folder is not a directory or cannot be read.
		if (cachedIndexes == null || cachedIndexes.length == 0) {
			return null;
		}
		// calculate the hash value of the chromosomes
		createReferenceHashValue();

		// compare each index with the hash
		for (String name : cachedIndexes) {
			final ReferenceIndexFileNameHandler indexFileName = ReferenceIndexFileNameHandler.createHandlerFromFilename(name);
			if (indexFileName.isValid() && indexFileName.getHashValue().equals(getReferenceHashValue())) {
				// found it!
				indexFile = new FileUtil.TemporaryFileManager(new File(ReferencesIndexCacheTools.getCacheFolder(), name));
				return indexFile;
			}
		}
		return null; // don't have a cached index
	}

	// goes through each symbol source and digests the symbol sources
	void calculateReferenceHashValue(Activity activity) throws InterruptedException {
		long done = 0;
		byte[] buffer = new byte[1024 * 1024];
		for (SymbolSource ss : this) {
			activity.checkStop();
			final BulkByteIterator symIt = ss.getSymbolIterator();
			for (int read = symIt.fill(buffer); read > 0; read = symIt.fill(buffer)) {
				done += read;
				activity.setProgress((double)done / genomeLength);
			}
		}
	}

	/**
	 * If we already know a hash, that one is used
	 * Otherwise, a hash is calculated and returned.
	 * @return a hash of the references.
	 */
	public String createReferenceHashValue() {
		if (referenceHashValue == null) {
			ReferencesIndexCacheTools.logCacheFileEvent("Hashing reference symbols", null, ReferencesIndexCacheTools.CacheLogDetailLevel.COMMON);
			try {
				// This should not throw InterruptedException
				calculateReferenceHashValue(NullActivity.INSTANCE);
			} catch (InterruptedException e) {
				// Swallow exceptions
			}
		} else {
			ReferencesIndexCacheTools.logCacheFileEvent("Using hash from reference element", null, ReferencesIndexCacheTools.CacheLogDetailLevel.COMMON);
		}
		return referenceHashValue;
	}

	// gets the reference hash value that has been set
	String getReferenceHashValue() {
		if (referenceHashValue == null) {
			throw new IllegalStateException();
		}
		return referenceHashValue;
	}
    /**
     * Get a hash of the reference currently in the calculation. This is null if the hash has not been calculated yet.
     *
     * @return Hash which can be used to identify a reference.
     */
    public String getCurrentReferenceHashValue() {
        return referenceHashValue;
    }

	/**
	 * Creates a file handler for the cached index
	 * @return a file handler for the cached index
	 */
	public FileUtil.TemporaryFileManager createIndexFileObject() {
		// The hash must be known first, for example through createReferenceHashValue. This
		// replaces any remembered index file.
		final ReferenceIndexFileNameHandler indexFileName = ReferenceIndexFileNameHandler.createHandlerFromReference(genomeLength, getReferenceHashValue());
		indexFile = new FileUtil.TemporaryFileManager(new File(ReferencesIndexCacheTools.getCacheFolder(), indexFileName.getFileName()));
		return indexFile;
	}

	@Override
	public Iterator<SymbolSource> iterator() {
		// Checked when the iterator is created, so iterators made before the first pass ends each
		// digest with their own ReferenceDigester.
		if (referenceHashValue != null) {
			// this is a subsequent iteration, don't digest again
			return symbols.iterator();
		}
		return new Iterator<SymbolSource>() {

			final ReferenceDigester rd = new ReferenceDigester(circularity, indexVersionString);
			final Iterator<SymbolSource> it = symbols.iterator();
			SymbolSource prevSymbolSource = null;

			@Override
			public boolean hasNext() {
				final boolean hasNext = it.hasNext();
				if (!hasNext) {
					// The guard keeps repeated hasNext calls at the end from finishing the
					// digester a second time and overwriting the hash. With no symbols,
					// prevSymbolSource is null, but the end markers are still added once because
					// finishDigestOfSymbolSource ignores its argument.
					if (referenceHashValue == null) {
						rd.finishDigestOfSymbolSource(prevSymbolSource);
						referenceHashValue = rd.finish();						
					}

				}

				return hasNext;
			}

			@Override
			public SymbolSource next() {
				// The previous source's markers go into the shared digest here, so its symbols
				// must be fully read before next is called. Otherwise later reads land after the
				// markers.
				if (prevSymbolSource != null) {
					rd.finishDigestOfSymbolSource(prevSymbolSource);
				}
				prevSymbolSource = it.next();
				// Only bytes the caller actually reads through this wrapper's symbol iterator
				// enter the digest.
				return rd.getDigestSymbolSource(prevSymbolSource);
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}
}
