/*
 * Serializes every write to a Lucene full-text index through one background thread. Callers put
 * add, update, delete, clear, commit-marker, size and stop requests on an unbounded blocking queue
 * and return at once, except `waitInQueue` and `sizeOfIndex`, which poll until the thread has
 * handled their element. The thread handles elements strictly in queue order and opens an
 * `IndexWriter` lazily. Whenever the queue runs dry it commits and closes that writer, so the
 * index lock is held only while work is pending. Lock failures make the thread wait and retry the
 * same element; any other failure drops the element.
 */
package com.zalvevio.api.clc.persistence.fulltextsearch;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.rmi.dgc.VMID;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.IndexOutput;
import org.apache.lucene.store.LockObtainFailedException;
import org.apache.lucene.util.Version;
import org.slf4j.Logger;

public class IndexDocumentQueue {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "IndexDocumentQueue");

    /**
     * Unbounded, so the producer methods never block; the worker thread is its one consumer.
     */
    final private BlockingQueue<QueueElement> queue;
    final private EmptyThread emptyThread;
    /**
     * Not final because the corruption recovery in the clear branch replaces it with a directory
     * over a freshly recreated folder.
     */
    private FSDirectory directory;


    public IndexDocumentQueue(FSDirectory directory) throws IOException {
        this.directory = directory;
        this.queue = new LinkedBlockingQueue<QueueElement>();
        this.emptyThread = new EmptyThread();
        // Overrides the name set in the `EmptyThread` constructor, so this is the name the running
        // thread carries.
        emptyThread.setName("IndexQueue emptythread");
        this.emptyThread.start();
    }

    public void clear() {
        this.queue.add(new ClearElement());
    }

    public void add(Document document) {
        if (document != null) this.queue.add(new AddElement(document));
    }

    public void update(Document document) {
        if (document != null) this.queue.add(new UpdateElement(document));
    }

    /**
     * Queued like any other request, so earlier elements are still handled first; elements added
     * after it are never taken.
     */
    public void stop() {
        this.queue.add(new StopElement());

    }

    /**
     * Null or empty ids are dropped silently. The id is matched against the "id" field of indexed
     * documents.
     */
    public void delete(String persistenceId) {
        if (persistenceId != null && persistenceId.length() > 0) queue.add(new DeleteElement(persistenceId));
    }


    /**
     * Blocks the caller until every element queued before the marker has been handled and
     * committed, polling every 20 ms. An interrupt is logged and the wait continues.
     */
    public void waitInQueue() {
        final MileStoneElement mileStoneElement = new MileStoneElement();
        this.queue.add(mileStoneElement);
        while (!mileStoneElement.isProcessed()) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                LOGGER.error("", e);

            }
        }
    }

    private class EmptyThread extends Thread {

        /**
         * Count of adds, updates and deletes since the last optimize. Once a drained-queue commit
         * finds more than this, the index is optimized.
         */
        private static final int UN_OPTIMIZED_LIMIT = 1000;
        final String clcLock;

        private EmptyThread() {
            setName("Index queue handler");
            // Name of a scratch file used to read the file system's clock. The VMID hash can be
            // negative, giving a name such as "clc-123456.lock".
            clcLock = "clc" + new VMID().toString().hashCode() + ".lock";
        }

        @Override
        public void run() {
            super.run();
            // Counts elements taken since the queue last drained with an open writer; used for the
            // progress log every 1000 elements.
            int unflushedCommits = 0;
            int numberOfUnOptimized = 0;
            // Null between batches. `getIndexWriter` reopens it on demand, and the drain logic in
            // the finally block closes it and resets it to null.
            IndexWriter indexWriter = null;
            main:
            while (true)
            { // This is the one run forever loop.
                QueueElement queueElement = null;
                try {
                    // Blocks until an element arrives. An interrupt is logged and the loop goes
                    // on, so interruption does not end the thread; a `StopElement` does.
                    queueElement = queue.take();
                } catch (InterruptedException e) {
                    LOGGER.error("", e);
                    continue;
                }
                ++unflushedCommits;
                if (unflushedCommits % 1000 == 0)
                    LOGGER.info("Processed " + unflushedCommits + ", queue size: " + queue.size());

                // The retry loop re-runs the same element after a lock failure; a break leaves it
                // on success and `continue main` leaves it on any other failure.
                main_try:
                while (true)
                {// This inner loop is used in case of exceptions to retry same operation.
                    try {
                        if (queueElement instanceof UpdateElement) {
                            Document document = ((UpdateElement) queueElement).getDocument();
                            indexWriter = getIndexWriter(indexWriter);
                            String id = document.get("id");
                            if (id != null) {
                                // `updateDocument` deletes any document whose "id" term equals
                                // this id and then adds the new one. Without an id nothing is
                                // written.
                                indexWriter.updateDocument(new Term("id", id), document);
                                ++numberOfUnOptimized;
                            } else {
                                LOGGER.error("id was null in update document. No indexing done.");
                            }
                        } else if (queueElement instanceof AddElement) {
                            Document document = ((AddElement) queueElement).getDocument();
                            indexWriter = getIndexWriter(indexWriter);
                            indexWriter.addDocument(document);
                            ++numberOfUnOptimized;
                        } else if (queueElement instanceof DeleteElement) {
                            indexWriter = getIndexWriter(indexWriter);
                            indexWriter.deleteDocuments(new Term("id", ((DeleteElement) queueElement).getPersistenceId()));
                            ++numberOfUnOptimized;
                        } else if (queueElement instanceof ClearElement) {
                            if (indexWriter != null) indexWriter.close();
                            try {
                                // Opening with create=true replaces the existing index contents.
                                // This is how clearing is done; no per-document deletes are
                                // involved.
                                indexWriter = new IndexWriter(directory, new StandardAnalyzer(Version.LUCENE_29, Collections.EMPTY_SET), true, IndexWriter.MaxFieldLength.LIMITED);
                                numberOfUnOptimized = 0;
                            } catch (CorruptIndexException e) {
                                // The index is corrupt: recreate the directory from scratch.
                                File externalFsDirectory = directory.getFile();
                                // Deletes and recreates the index folder so the retry with
                                // create=true starts on an empty directory.
                                FileUtil.deleteDirectory(externalFsDirectory);
                                externalFsDirectory.mkdirs();
                                directory = DirectoryTools.getDirectory(externalFsDirectory);
                                indexWriter = new IndexWriter(directory, new StandardAnalyzer(Version.LUCENE_29, Collections.EMPTY_SET), true, IndexWriter.MaxFieldLength.LIMITED);
                            }
                        } else if (queueElement instanceof MileStoneElement) {
                            try {
                                if (indexWriter != null) {
                                    // Commits pending changes before the marker is flagged, so a
                                    // released `waitInQueue` caller sees them in the index. A lock
                                    // failure is rethrown to the retry path; other commit errors
                                    // are ignored.
                                    indexWriter.commit();
                                }
                            } catch (Exception e) {
                                if (e instanceof LockObtainFailedException) {
                                    // If this happens we have to redo, but index is flushed below, so just forward.
                                    throw e;
                                }
                            }

                            ((MileStoneElement) queueElement).setProcessed();
                        } else if (queueElement instanceof IndexSizeElement) {
                            try {
                                // Opens a writer if needed just to read `numDocs`, which includes
                                // uncommitted additions from this writer.
                                indexWriter = getIndexWriter(indexWriter);
                                ((IndexSizeElement) queueElement).setSize(indexWriter.numDocs());
                            } catch (Exception e) {
                                ((IndexSizeElement) queueElement).setSize(-1);
                                throw e;
                            }
                        } else if (queueElement instanceof StopElement) {
                            // Ends the thread. The finally block below still runs first, so a
                            // drained queue still gets its final commit and close.
                            return;
                        }

                        // Out of retry loop
                        break main_try;
                    } catch (Exception e) {
                        // Waits until the write lock is gone or forced open, then repeats the same
                        // element.
                        if (e instanceof LockObtainFailedException) {
                            LOGGER.error("Operation " + queueElement.getDescription() + " could not be performed because index was locked. Retrying in a bit.");
                            waitForUnlock();
                            continue main_try;
                        } else {
                            LOGGER.error("Operation " + queueElement.getDescription() + " could not be performed. Skipping.", e);
                            // Any other failure discards this element and moves on to the next one
                            // taken from the queue.
                            continue main;
                        }
                    } finally {
                        // If no further operations, close and flush
                        if (queue.isEmpty()) {
                            // Runs after every outcome of the try, including retries and the stop
                            // return. When nothing else is waiting, it commits, optionally
                            // optimizes, and closes the writer so other processes can obtain the
                            // lock.
                            if (indexWriter != null)
                                try {
                                    indexWriter = getIndexWriter(indexWriter);
                                    indexWriter.commit();
                                    // For example, 1001 updates since the last optimize trigger
                                    // one now and reset the count; 1000 do not.
                                    if (numberOfUnOptimized > UN_OPTIMIZED_LIMIT) {
                                        indexWriter.optimize();
                                        numberOfUnOptimized = 0;
                                    }
                                    unflushedCommits = 0;
                                    indexWriter.close();
                                } catch (IOException e1) {
                                    LOGGER.error("", e1);
                                } finally {
                                    // Cleared even when commit or close threw, so the next element
                                    // opens a fresh writer.
                                    indexWriter = null;
                                }
                        }
                    }
                }
            }

        }

        /**
         * Returns the given writer unchanged, or opens one on `directory` that creates the index
         * if none exists yet. The empty stop-word set means no words are dropped at analysis time.
         */
        private IndexWriter getIndexWriter(IndexWriter indexWriter) throws CorruptIndexException, LockObtainFailedException, IOException {
            if (indexWriter == null)
                indexWriter = new IndexWriter(directory, new StandardAnalyzer(Version.LUCENE_29, Collections.EMPTY_SET), IndexWriter.MaxFieldLength.LIMITED);
            return indexWriter;
        }

        /**
         * Waits for the existence of "write.lock" file to vanish. If time passes and lock is still present an unlock is attempted.
         */
        private void waitForUnlock() {
            // The outer loop repeats the whole check after any exception, one second later, so
            // this method returns only once the lock is absent or forced open.
            while (true) {
                try {
                    while (IndexWriter.isLocked(directory)) {
                        long lockTheLock1 = directory.fileModified("write.lock");
                        // Create a temporary file to obtain the file system's current time
                        IndexOutput lockTheLock = directory.createOutput(clcLock);
                        // Writing a new file and reading its modified time gives "now" on the same
                        // file system as write.lock, so the age below avoids clock differences
                        // between machines.
                        long lockTheLock2 = directory.fileModified(clcLock);
                        try {
                            lockTheLock.close();
                        } catch (Exception lockTheLockCloseException) {
                            // We dont care.
                        }
                        directory.deleteFile(clcLock);
                        // Times are in milliseconds. For example, write.lock at 1000000 and the
                        // scratch file at 1130000 give age 130 seconds.
                        long age = (lockTheLock2 - lockTheLock1) / 1000;

                        // With the default 120, the age of 130 from the example forces an unlock,
                        // while an age of 60 only logs, since 60 % 10 == 0. An age of 0 does
                        // neither.
                        if (age > 0 && (age > DELAY_BEFORE_FORCE_UNLOCK)) {
                            try {
                                LOGGER.info("Directory lock is " + age + " seconds old. Now trying to force open lock!");
                                IndexWriter.unlock(directory);
                                if (IndexWriter.isLocked(directory))
                                    LOGGER.info(" Unlock failed");
                                else {
                                    LOGGER.info(" Unlock succeeded.");
                                    return;
                                }
                            } catch (Exception e) {
                                throw e;
                            }
                        } else if (age > 0 && age % 10 == 0) {
                            LOGGER.info("Directory lock is " + age + " seconds old");
                        }
                        // Polls the lock once per second.
                        Thread.sleep(1000);
                    }
                    break;
                } catch (Exception e) {
                    LOGGER.error("", e);
                    // Pauses before checking the lock again after an error.
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ee) {
                        LOGGER.error("", e);
                    }
                }
            }

        }

    }

    /**
     * In seconds, compared against the lock age computed in `waitForUnlock`. It is public and
     * mutable, so other code can change the threshold at run time.
     */
    public static int DELAY_BEFORE_FORCE_UNLOCK = 120;

    public static class ClearElement implements QueueElement {
        @Override
        public String getDescription() {
            return "Clear index";
        }
    }

    private static class StopElement implements QueueElement {
        @Override
        public String getDescription() {
            return "STOP";
        }
    }

    private static class IndexSizeElement implements QueueElement {
        /**
         * -1 means "not yet handled". `sizeOfIndex` polls on that value.
         */
        int size = -1;

        public void setSize(int size) {
            this.size = size;
        }

        public int getSize() {
            return size;
        }

        @Override
        public String getDescription() {
            return "IndexSize request. Processed: " + (size == -1 ? "no" : "yes: " + size);
        }
    }

    private static class AddElement implements QueueElement {
        protected Document document;

        public AddElement(Document document) {
            this.document = document;
        }

        public Document getDocument() {
            return document;
        }

        @Override
        public String toString() {
            return getDescription();
        }

        @Override
        public String getDescription() {
            return "Add Id: " + document.getField("id") + "   Name: " + document.getField("name");
        }
    }

    /**
     * Shares the stored document with `AddElement`. The worker checks for this subtype before
     * `AddElement`, so updates are not handled as plain adds.
     */
    private static class UpdateElement extends AddElement {
        public UpdateElement(Document document) {
            super(document);
        }

        @Override
        public String getDescription() {
            return "Update Id: " + document.getField("id") + "   Name: " + document.getField("name");
        }

    }


    private static class DeleteElement implements QueueElement {
        private final String persistenceId;

        public DeleteElement(String persistenceId) {
            this.persistenceId = persistenceId;
        }

        public String getPersistenceId() {
            return persistenceId;
        }

        @Override
        public String getDescription() {
            return "Delete pId: " + persistenceId;
        }

    }

    private static class MileStoneElement implements QueueElement {
        /**
         * Volatile so that the worker thread's `setProcessed` is seen by the caller polling in
         * `waitInQueue`.
         */
        private volatile boolean isProcessed = false;

        public MileStoneElement() {
        }

        public boolean isProcessed() {
            return isProcessed;
        }

        public void setProcessed() {
            isProcessed = true;
        }

        @Override
        public String getDescription() {
            return "Milestone, is processed: " + isProcessed;
        }
    }


    /**
     * Queues a size request behind all pending work and polls every 500 ms until the worker has
     * stored the document count.
     */
    public int sizeOfIndex() {
        final IndexSizeElement indexSizeElement = new IndexSizeElement();
        queue.add(indexSizeElement);
        while (indexSizeElement.getSize() == -1) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                LOGGER.error("", e);
            }
        }

        return indexSizeElement.getSize();
    }

    /**
     * Marker type for everything the worker thread accepts; the description is used in its error
     * logs.
     */
    private interface QueueElement {
        String getDescription();
    }
}
