/*
 * Serializes all writes to one Lucene index directory through a single worker thread: callers
 * enqueue add, update, delete, clear, milestone and stop elements, and run takes them one at a
 * time. The worker opens an IndexWriter on demand. It commits and closes the writer when the queue
 * drains, at a milestone, and on clear or stop, and each such close bumps version.
 * getIndexSearcher compares version with readerVersion and opens a fresh reader only after a
 * close, so searches see data as of the last commit. Outside server mode a shared timer also bumps
 * every handler's version every five minutes.
 */
package com.zalvevio.api.clc.persistence.fulltextsearch;

import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.clc.persistence.fulltextsearch.queue.AddElement;
import com.zalvevio.api.clc.persistence.fulltextsearch.queue.ClearElement;
import com.zalvevio.api.clc.persistence.fulltextsearch.queue.DeleteElement;
import com.zalvevio.api.clc.persistence.fulltextsearch.queue.MileStoneElement;
import com.zalvevio.api.clc.persistence.fulltextsearch.queue.QueueElement;
import com.zalvevio.api.clc.persistence.fulltextsearch.queue.StopElement;
import com.zalvevio.api.clc.persistence.fulltextsearch.queue.UpdateElement;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.LockObtainFailedException;
import org.slf4j.Logger;

public class LuceneIndexQueueHandlerThread extends Thread {
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "LuceneIndexQueueHandlerThread");
	/**
	 * Unbounded queue, so producers never block; the worker thread is its only consumer.
	 */
	private final BlockingQueue<QueueElement> queue;
	private FSDirectory directory;
	// always access version through the mechanisms in the functions
	// or synchronize yourself.
	private AtomicLong version = new AtomicLong(0);
	/**
	 * The version value captured when the current indexSearcher was opened; a lower value than
	 * version means the searcher is stale.
	 */
	private AtomicLong readerVersion = new AtomicLong(0);
	private AtomicReference<IndexSearcher> indexSearcher = new AtomicReference<IndexSearcher>();

	{
		setName("Index queue handler");
	}

	private boolean closed = false;

	/**
	 * Five minutes in milliseconds (5 * 60 * 1000 = 300000), used both as the first delay and as
	 * the period.
	 */
	private static final long TIMER_DELAY = 5 * 60 * 1000;
	/**
	 * Static and shared by every handler; it stays null in server mode.
	 */
	private static Timer updateTimer;

	/**
	 * Version counters of every constructed handler, read by the timer task; all access
	 * synchronizes on the list itself.
	 */
	private static final List<AtomicLong> VERSION_LIST = new ArrayList<>();

	/**
	 * Consecutive failed writer opens tolerated before the index is recreated empty.
	 */
	private static final int CORRUPT_LIMIT = 10;
	/**
	 * Lock retries at 500 ms each, so roughly 25 seconds pass before the write.lock file is
	 * removed by force.
	 */
	private static final int LOCK_LIMIT = 50;

	static {
		// Each tick increments every registered version, so open searchers are replaced at least
		// every five minutes even without commits.
		if (!ProgramInfo.isServer()) {
			updateTimer = new Timer("Lucene Update Timer", true); // daemon thread
			updateTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					synchronized (VERSION_LIST) {
						for (AtomicLong v : VERSION_LIST) {
							v.addAndGet(1);
						}
					}
				}
			}, TIMER_DELAY, TIMER_DELAY);
		}
	}

	public LuceneIndexQueueHandlerThread(FSDirectory directory) {
		this.queue = new LinkedBlockingQueue<>();
		this.directory = directory;

		synchronized (VERSION_LIST) {
			VERSION_LIST.add(version);
		}
	}

	@Override
	public void run() {
		int elmProcessed = 0;
		// The writer reference is local to this thread; the shutdown hook registered here closes
		// whatever writer is open at JVM exit.
		AtomicReference<IndexWriter> indexWriter = getIndexWriterReference();
		QueueElement element = null;

		try {
			// Opening and closing once before the loop means the directory holds a committed index
			// before the first element is handled.
			getIndexWriter(indexWriter);
			closeIndexWriter(indexWriter);
		} catch (IOException e) {
			LOGGER.warn("Error while working with index", e);
		}
		while (true) {
			try {
				// Interrupts are ignored, so only a StopElement ends this loop.
				element = queue.take();
			} catch (InterruptedException e) {
				continue;
			}
			// The writer is opened before dispatch, even for clear, milestone and stop, so the
			// closeIndexWriter calls below find a non-null writer.
			getIndexWriter(indexWriter);
			elmProcessed++;
			if (elmProcessed % 1000 == 0) {
				LOGGER.info("Processed " + elmProcessed + ", queue size: " + queue.size());
			}

			// Clear closes the current writer and then opens one in CREATE mode, which replaces
			// the index with an empty one, and commits it. If the first close fails, the writer is
			// dropped and version is still bumped.
			if (element instanceof ClearElement) {
				try {
					closeIndexWriter(indexWriter);
				} catch (Exception e) {
					// Ignore, just continue the cleared IndexWriter
					indexWriter.set(null);
					version.addAndGet(1);
				}
				try {
					getIndexWriter(indexWriter, true);
					closeIndexWriter(indexWriter);
				} catch (IOException e) {
					LOGGER.warn("Failed to reset index", e);
				}
				continue;
			}
			// Committing here means that whoever waits on the milestone sees every element queued
			// before it.
			if (element instanceof MileStoneElement) {
				try {
					closeIndexWriter(indexWriter);
				} catch (IOException e) {
					// Ignore, just continue to process
					LOGGER.warn("Error flushing index", e);
				}
				((MileStoneElement) element).setProcessed();
				continue;
			}
			// Cancelling the static timer stops the periodic version bump for all handlers, not
			// only this one; closed makes later waitInQueue calls throw.
			if (element instanceof StopElement) {
				try {
					if (updateTimer != null) {
						updateTimer.cancel();
					}
					closeIndexWriter(indexWriter);
				} catch (Throwable t) {
					LOGGER.error("Failed to close index", t);
				}
				closed = true;
				return;
			}
			try {
				if (element instanceof UpdateElement) {
					Document document = ((UpdateElement) element).getDocument();
					// The replacement is keyed on the idterm field, using the value of the id
					// field; LuceneIndexerTools writes the same id into both.
					String id = document.get("id");
					if (id != null) {
						indexWriter.get().updateDocument(new Term("idterm", id), document);
					} else {
						LOGGER.error("id was null in update document. No indexing done.");
					}
				} else if (element instanceof AddElement) {
					Document document = ((AddElement) element).getDocument();
					indexWriter.get().addDocument(document);
				} else if (element instanceof DeleteElement) {
					indexWriter.get().deleteDocuments(
							new Term("idterm", ((DeleteElement) element).getPersistenceId()));
				}
				// Committing only once the queue is empty turns a burst of changes into one
				// commit; searchers do not see the changes until then.
				if (queue.isEmpty()) {
					closeIndexWriter(indexWriter);
				}
			} catch (IOException e) {
				// Just keep processing...
			}
		}
	}

	/**
	 * Requires an open writer, otherwise get() returns null and the call fails. The version bump
	 * is what makes the next getIndexSearcher call reopen the reader.
	 */
	private void closeIndexWriter(AtomicReference<IndexWriter> indexWriter) throws IOException {
		indexWriter.get().commit();
		indexWriter.get().close();
		indexWriter.set(null);
		version.addAndGet(1);
	}

	/**
	 * Each call registers one more JVM shutdown hook.
	 */
	private AtomicReference<IndexWriter> getIndexWriterReference() {
		AtomicReference<IndexWriter> indexWriter = new AtomicReference<IndexWriter>();
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				try {
					if (updateTimer != null) {
						updateTimer.cancel();
					}
					if (indexWriter.get() != null) {
						indexWriter.get().close();
					}
				} catch (IOException e) {
					// No warning output, it might be closed already
				}
			}
		});
		return indexWriter;
	}

	private void getIndexWriter(AtomicReference<IndexWriter> indexWriter) {
		getIndexWriter(indexWriter, false);
	}

	/**
	 * Returns at once when a writer is already open. Otherwise it retries until an open succeeds,
	 * sleeping 500 ms per lock failure and 1 s per other IOException. An interrupt during a sleep
	 * surfaces as a RuntimeException.
	 */
	private void getIndexWriter(AtomicReference<IndexWriter> indexWriter, boolean reset) {

		if (indexWriter.get() != null) {
			return;
		}

		int corruptLimit = CORRUPT_LIMIT;
		int lockLimit = LOCK_LIMIT;
		while (true) {
			IndexWriterConfig conf = new IndexWriterConfig(new StandardAnalyzer());
			conf.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);

			if (reset) {
				conf.setOpenMode(IndexWriterConfig.OpenMode.CREATE);
			}

			// After CORRUPT_LIMIT failed opens (10 failures, about 10 s), CREATE mode discards the
			// existing index content.
			if (corruptLimit == 0) {
				LOGGER.warn("Index is corrupt. Recreating empty index");
				conf.setOpenMode(IndexWriterConfig.OpenMode.CREATE);
			}
			try {
				indexWriter.set(new IndexWriter(directory, conf));
				break;
			} catch (LockObtainFailedException e) {
				if (lockLimit == 0) {
					LOGGER.warn("Could not obtain lock within limit. Forcefully removing lock");
					// Deleting write.lock lets the next attempt take the lock; the lock counter
					// restarts at LOCK_LIMIT afterwards.
					new File(directory.getDirectory().toFile(), "write.lock").delete();
					lockLimit = LOCK_LIMIT;
				} else {
					sleep(500);
					lockLimit--;
				}
			} catch (IOException e) {
				corruptLimit--;
				sleep(1000);
			}
		}
	}

	public void clear() {
		queue.add(new ClearElement());
	}

	public void add(Document document) {
		queue.add(new AddElement(document));
	}

	public void update(Document document) {
		queue.add(new UpdateElement(document));
	}

	public void delete(String persistenceId) {
		queue.add(new DeleteElement(persistenceId));
	}

	public void stopIndex() {
		queue.add(new StopElement());
	}

	/**
	 * Throws once the handler has stopped. It waits 50 ms, then blocks until the worker has
	 * committed everything queued ahead of the milestone.
	 */
	public void waitInQueue() {
		handleIndexClosed();
		sleep(50);
		MileStoneElement milestone = new MileStoneElement();
		queue.add(milestone);
		try {
			milestone.waitProcessed();
		} catch (InterruptedException e) {
			// Just continue
		}
	}

	private void handleIndexClosed() {
		if (closed) {
			throw new RuntimeException("Index is closed");
		}
	}

	private void sleep(int msec) {
		try {
			Thread.sleep(msec);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns 0 when the searcher cannot be opened; the count reflects the last commit.
	 */
	public int getIndexSize() {
		try {
			return getIndexSearcher().getIndexReader().numDocs();
		} catch (IOException e) {
			LOGGER.warn("Failed to get index size", e);
		}
		return 0;
	}

	/**
	 * Get the index searcher. A new searcher is opened when the index version has
	 * changed since the current one was opened.
	 */
	public synchronized IndexSearcher getIndexSearcher() throws IOException {
		// Both counters are read before the reader is opened. A bump during the open therefore
		// leaves readerVersion below version, and the next call reopens again.
		long currentVersion = version.get();
		long currentReaderVersion = readerVersion.get();
		if (indexSearcher.get() == null || currentVersion > currentReaderVersion) {
			IndexReader indexReader = DirectoryReader.open(directory);
			IndexSearcher localIndexSearcher = new IndexSearcher(indexReader);
			readerVersion.set(currentVersion);
			indexSearcher.set(localIndexSearcher);
		}
		return indexSearcher.get();
	}

	/**
	 * Does not check closed, unlike waitInQueue, and does not sleep before queueing the milestone.
	 */
	void indexAndWait(Document document) {

		queue.add(new AddElement(document));
		MileStoneElement milestone = new MileStoneElement();
		queue.add(milestone);
		try {
			milestone.waitProcessed();
		} catch (InterruptedException e) {
			// Just continue
		}
	}
}
