/*
 * Serves a Lucene index kept in a local file-system directory. Add, update, delete, clear and size
 * requests go to an IndexDocumentQueue created over that directory in the constructor. Searches
 * instead open the directory again on each call and read it through DirectorySearcher.
 */
package com.zalvevio.api.clc.persistence.fulltextsearch;

import com.zalvevio.api.base.logging.ClcLogger;

import java.io.File;
import java.io.IOException;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.store.FSDirectory;
import org.slf4j.Logger;

public class LuceneFrontLocal implements LuceneFront {
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Persistence, "LuceneFrontLocal");

    IndexDocumentQueue queue;
    File dir;

    /**
     * Throws IOException if the Lucene directory cannot be opened, leaving no queue.
     */
    public LuceneFrontLocal(final File dir) throws IOException {
        final FSDirectory lucDir = DirectoryTools.getDirectory(dir);
        queue = new IndexDocumentQueue(lucDir);
        this.dir = dir;
    }

    @Override
    public void add(final Document doc) {
        queue.add(doc);
    }

    @Override
    public void delete(final String objectId) {
        queue.delete(objectId);
    }

    @Override
    public FullTextSearchResult[] search(final Query q, final int startIndex, final int limit) throws IndexException, QueryException {
        try {
            // The directory is reopened from the stored file each time, so searches go through
            // DirectorySearcher rather than the queue.
            final FSDirectory luceneDir = DirectoryTools.getDirectory(dir);
            // A directory with no index yet gives an empty result array instead of an error.
            if (!IndexReader.indexExists(luceneDir)) {
                return new FullTextSearchResult[0];
            }
            return DirectorySearcher.search(luceneDir, q, startIndex, limit);
        } catch (final BooleanQuery.TooManyClauses e) {
            throw new QueryException("Too many results. Try to enter a more precise search query.");
        } catch (final ParseException e) {
            throw new QueryException(e.getMessage());
        } catch (final IOException ioe) {
            LOGGER.error("", ioe);
            throw new IndexException("The index seems to be corrupt. Try again later. Rebuild index if problem persists.");
        }

    }

    @Override
    public int sizeOfIndex() {
        // The count comes from the queue, not from the reader used by search.
        return queue.sizeOfIndex();
    }

    @Override
    public void update(final Document doc) {
        queue.update(doc);
    }

    @Override
    public void waitInQueue() {
        queue.waitInQueue();
    }

    @Override
    public void clearIndex() {
        queue.clear();
    }
}
