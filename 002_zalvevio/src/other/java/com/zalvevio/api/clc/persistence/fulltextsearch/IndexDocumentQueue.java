/*
 * Serialises all changes to a Lucene full-text index through one background thread. Callers queue
 * add, update, delete, clear, size and milestone requests and return at once. The exceptions are
 * waitInQueue and sizeOfIndex, which poll until the worker has handled their element. The worker
 * takes elements in FIFO order and opens an IndexWriter on the shared directory only when one is
 * needed. It commits and closes that writer whenever the queue runs dry, so writes are batched
 * while work keeps arriving. A failure to get the index lock makes the worker wait for the lock to
 * clear and retry the same element; any other failure is logged and the element is dropped.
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
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, IndexDocumentQueue.class.getSimpleName());

    private final BlockingQueue<QueueElement> queue;

    private final EmptyThread emptyThread;

    private FSDirectory directory;

    /**
     * Age in seconds that the write.lock must exceed, measured against the directory's own file
     * timestamps, before waitForUnlock removes it by force. It is public and mutable, and is read
     * anew on each check.
     */
    public static int DELAY_BEFORE_FORCE_UNLOCK = 120;

    /**
     * The worker thread starts here, so elements queued right after construction are processed.
     * The name set here replaces the one set in the EmptyThread constructor.
     */
    public IndexDocumentQueue(FSDirectory dir) throws IOException {
        directory = dir;
        queue = new LinkedBlockingQueue<QueueElement>();

        emptyThread = new EmptyThread();
        emptyThread.setName("IndexQueue emptythread");
        emptyThread.start();
    }

    /**
     * Queued like any other request, so the index is wiped only after all earlier queued changes
     * have been applied, and changes queued after it land in the fresh index.
     */
    public void clear(){
        queue.add(new ClearElement());
    }

    public void add(Document doc) {
        if (doc != null) {
            queue.add(new AddElement(doc));            
        }
    }

    /**
     * The worker replaces any indexed document whose id term equals this document's id field; a
     * document without an id is logged and not indexed.
     */
    public void update(Document doc) {
        if (doc != null) {
            queue.add(new UpdateElement(doc));
        }
    }

    /**
     * The worker thread returns when it reaches this element, so requests queued after it are
     * never processed.
     */
    public void stop() {
        queue.add(new StopElement());
    }

    /**
     * Null or empty ids are dropped without queuing anything.
     */
    public void delete(String persistenceId) {
        if (persistenceId != null && persistenceId.length() > 0) {
            queue.add(new DeleteElement(persistenceId));
        }
    }

    /**
     * Blocks the caller until every element queued before this call has been handled and the
     * writer, if open, has committed. The milestone's volatile flag is polled every 20 ms, and
     * interrupts are logged while the wait goes on.
     */
    public void waitInQueue(){
        MileStoneElement milestone = new MileStoneElement();
        queue.add(milestone);
        while(!milestone.isProcessed()){
            try {
                Thread.sleep(20);                
            } catch (InterruptedException e) {
                LOGGER.error("",e);
            }
        }
    }

    /**
     * The count is numDocs from an open or newly opened writer, so it includes changes applied but
     * not yet committed. A size of -1 means not yet answered, so the caller polls every 500 ms
     * until the worker sets a real count.
     */
    public int sizeOfIndex(){
        IndexSizeElement element = new IndexSizeElement();
        queue.add(element);
        while(element.getSize()==-1){
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                LOGGER.error("",e);
            }
        }
        return element.getSize();
    }

    /**
     * Common type of all queue requests; the description is used in log messages.
     */
    private interface QueueElement {
        String getDescription();
    }

    private static class AddElement implements QueueElement {
        protected Document document;

        public AddElement(Document doc) {
            document = doc;
        }

        public Document getDocument() {
            return document;
        }

        @Override
        public String toString() {
            return getDescription();
        }

        public String getDescription(){
            return "Add Id: "+ document.getField("id") + "   Name: "+ document.getField("name");
        }
    }

    /**
     * Carries a document that replaces, rather than adds to, the index entries that share its id.
     */
    private static class UpdateElement extends AddElement {
        public UpdateElement(Document doc) {
            super(doc);
        }

        @Override
        public String getDescription(){
            return "Update Id: "+ document.getField("id") + "   Name: "+ document.getField("name");
        }
    }

    public static class ClearElement implements QueueElement {
        @Override
        public String getDescription() {
            return "Clear index";
        }
    }

    private static class DeleteElement implements QueueElement {
        private final String persistenceId;

        public DeleteElement(String id){
            persistenceId = id;
        }
        public String getPersistenceId() {
            return persistenceId;
        }

        public String getDescription(){
            return "Delete pId: " + persistenceId;
        }
    }

    private static class StopElement implements QueueElement {
        public String getDescription(){
            return "STOP";
        }
    }

    private static class IndexSizeElement implements QueueElement {
        /**
         * -1 doubles as the not-yet-answered marker that sizeOfIndex polls for.
         */
        int size=-1;

        public void setSize(int size) {
            this.size = size;
        }

        public int getSize() {
            return size;
        }

        public String getDescription(){
            return "IndexSize request. Processed: " + (size==-1 ? "no" : "yes: "+size);
        }
    }

    private static class MileStoneElement implements QueueElement {

        /**
         * Volatile because the worker thread writes it while the thread in waitInQueue polls it.
         */
        private volatile boolean isProcessed=false;

        public boolean isProcessed() {
            return isProcessed;
        }

        public void setProcessed(){
            isProcessed = true;
        }

        public String getDescription(){
            return "Milestone, is processed: "+isProcessed;
        }
    }

    private class EmptyThread extends Thread {
        private static final int UN_OPTIMIZED_LIMIT = 1000;
        final String clcLock;

        private EmptyThread() {
            setName("Index queue handler");
            // The lock-file name is unique per JVM through the VMID hash. The file is used only as
            // a probe to read the directory's current file time.
            clcLock = "clc"+new VMID().toString().hashCode()+".lock";
       }

        @Override
        public void run() {
            super.run();
            // Counts changes since the last optimize. It survives writer closes, so several small
            // batches can add up to the optimize threshold.
            int unoptimized = 0;
            // Counts elements since the queue last drained. Because it resets on each drain, the
            // progress line at each multiple of 1000 appears only during long, unbroken bursts.
            int processed = 0;

            IndexWriter writer = null;
            while (true) {

                QueueElement element = null;

                try {
                    // take blocks until an element exists, so the thread idles without polling. An
                    // interrupt is logged and the loop simply waits again.
                    element = queue.take();
                } catch (InterruptedException e) {
                    LOGGER.error("",e);
                    continue;
                }
                processed++;

                if (processed%UN_OPTIMIZED_LIMIT==0) {
                    LOGGER.info("Processed " + processed + ", queue size: " + queue.size());
                }


                boolean retry;

                // Loops over the same element while it fails on a locked index. Each attempt runs
                // the finally block, which may commit and close the writer.
                do {
                    retry = false;
                    try {
                        try {
                            // Checked before AddElement because UpdateElement is a subclass of it;
                            // in the other order, updates would be applied as plain adds.
                            if (element instanceof UpdateElement) {
                                Document doc = ((UpdateElement)element).getDocument();
                                writer = getIndexWriter(writer);
                                String id = doc.get("id");
                                if (id != null) {
                                    writer.updateDocument(new Term("id", id), doc);
                                    unoptimized++;
                                } else {
                                    LOGGER.error("id was null in update document. No indexing done.");
                                }
                            } else if (element instanceof AddElement) {
                                Document doc = ((AddElement)element).getDocument();
                                writer = getIndexWriter(writer);
                                writer.addDocument(doc);
                                unoptimized++;
                            } else if (element instanceof DeleteElement) {
                                writer = getIndexWriter(writer);
                                writer.deleteDocuments(new Term("id", ((DeleteElement)element).getPersistenceId()));
                                unoptimized++;
                            } else if (element instanceof ClearElement){
                                if (writer!=null) {
                                    writer.close();
                                }
                                try {
                                    // Passing true for create makes Lucene start an empty index in
                                    // the directory, discarding all existing documents.
                                    writer = new IndexWriter(directory, new StandardAnalyzer(Version.LUCENE_29, Collections.EMPTY_SET), true, IndexWriter.MaxFieldLength.LIMITED);
                                    unoptimized=0;
                                } catch (CorruptIndexException e) {
                                    File f = directory.getFile();
                                    FileUtil.deleteDirectory(f);
                                    f.mkdirs();
                                    directory = DirectoryTools.getDirectory(f);
                                    writer = new IndexWriter(directory, new StandardAnalyzer(Version.LUCENE_29, Collections.EMPTY_SET), true, IndexWriter.MaxFieldLength.LIMITED);
                                }
                            } else if (element instanceof MileStoneElement){
                                // Committing makes everything before the milestone durable before
                                // the waiter is released; with no open writer, the last drain has
                                // already committed. Only a lock failure escapes, to be retried;
                                // other commit errors are ignored and the milestone still
                                // completes.
                                if (writer!=null) {
                                    try {
                                        writer.commit();
                                    } catch (Exception e) {
                                        if (e instanceof LockObtainFailedException) {
                                            throw e;
                                        }
                                    }
                                }
                                ((MileStoneElement)element).setProcessed();
                            } else if (element instanceof IndexSizeElement){
                                try {
                                    // On failure the size goes back to -1 and the exception is
                                    // rethrown, so a lock failure leads to a retry.
                                    writer = getIndexWriter(writer);
                                    ((IndexSizeElement)element).setSize(writer.numDocs());
                                } catch(Exception e) {
                                    ((IndexSizeElement)element).setSize(-1);
                                    throw e;
                                }
                            } else if (element instanceof StopElement) {
                                // Returning still runs the finally block, so pending changes are
                                // committed and the writer is closed if the queue is empty.
                                return;
                            }
                        } catch (Exception e) {
                            // Lock contention is treated as passing: block in waitForUnlock, then
                            // retry the same element.
                            if (e instanceof LockObtainFailedException) {
                                LOGGER.error("Operation "+element.getDescription() + " could not be performed because index was locked. Retrying in a bit.");
                                retry = true;
                                waitForUnlock();
                            } else {
                                LOGGER.error("Operation "+element.getDescription() + " could not be performed. Skipping.",e);
                            }
                        }
                    } finally {
                        // The writer stays open while more work is queued. It is committed and
                        // closed only once the queue is empty, which releases the index lock
                        // between bursts.
                        boolean end = queue.isEmpty() && writer != null;
                        if (end) {
                            try {
                                IndexWriter writer2 = getIndexWriter(writer);
                                writer2.commit();
                                // Optimizes only after more than 1000 changes since the last
                                // optimize. For example, 1001 adds spread over several drains
                                // trigger it here, and the counter then restarts.
                                if (unoptimized > UN_OPTIMIZED_LIMIT) {
                                    writer2.optimize();

                                    unoptimized = 0;
                                }
                                processed = 0;
                                writer2.close();
                            } catch (IOException e) {
                                LOGGER.error("",e);
                            }
                            // Cleared even when commit or close failed, so the next element opens
                            // a fresh writer.
                            writer = null;
                        }
                    }
                } while(retry);
            }
        }

        /**
         * Reuses the given writer or opens one on the current directory without the create flag,
         * which appends to the existing index. Opening takes the directory's write lock and throws
         * LockObtainFailedException while another writer holds it.
         */
        private IndexWriter getIndexWriter(IndexWriter writer) throws CorruptIndexException, LockObtainFailedException, IOException {
            if (writer == null ) {
                writer = new IndexWriter(directory, new StandardAnalyzer(Version.LUCENE_29, Collections.EMPTY_SET), IndexWriter.MaxFieldLength.LIMITED);
            }
            return writer;
        }

        /**
         * Blocks until the index is no longer locked. The lock's age comes from creating and
         * deleting a probe file and comparing its modification time with that of write.lock, so
         * both times come from the same file system clock.
         */
        private void waitForUnlock() {
            while(true) {
                try {
                    boolean locked = IndexWriter.isLocked(directory);
                    while(locked) {
                        long timestamp = directory.fileModified("write.lock");
                        long now;

                        IndexOutput l = directory.createOutput(clcLock);
                        now = directory.fileModified(clcLock);
                        try {
                            l.close();
                        } catch (Exception e) {

                        }
                        directory.deleteFile(clcLock);
                        // Age in whole seconds: a lock modified at 1,000,000 ms and a probe at
                        // 1,130,000 ms give 130. That exceeds the default of 120 and forces an
                        // unlock; ages of zero or less are ignored.
                        long diff = (now-timestamp)/1000;
                        if (diff > 0 ) {
                            if (diff>DELAY_BEFORE_FORCE_UNLOCK) {
                                    LOGGER.info("Directory lock is " + diff + " seconds old. Now trying to force open lock!");
                                    IndexWriter.unlock(directory);
                                    locked = IndexWriter.isLocked(directory);
                                    if (locked) {
                                        LOGGER.info(" Unlock failed");
                                    } else {
                                        LOGGER.info(" Unlock succeeded.");
                                        return;
                                    }
                            } else {
                                // With one check per second, this logs the age about once every
                                // ten seconds.
                                if (diff%10==0){
                                    LOGGER.info("Directory lock is " + diff + " seconds old");
                                }
                            }
                        }
                        Thread.sleep(1000);
                        locked = IndexWriter.isLocked(directory);
                    }
                    // Reached once the directory reports no lock.
                    return;
                } catch (Exception e) {
                    LOGGER.error("",e);
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e1) {
                        LOGGER.error("",e);
                    }
                }
            }
        }
    }
}
