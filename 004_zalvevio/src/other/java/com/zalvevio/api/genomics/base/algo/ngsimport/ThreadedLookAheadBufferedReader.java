/*
 * Serves lines from an input stream while one background thread reads ahead in groups, so a caller
 * can read and peek at lines without waiting on each read. The constructor reads a first group of
 * up to 10 lines on the calling thread. It then starts a worker that reads groups of up to 8192
 * lines into a queue holding at most 16 groups, blocking while the queue is full. readLine hands
 * out the current group and, on its last line, takes the next group from the queue, so the
 * look-ahead line is already in place. The worker ends with an empty group and then the shared end
 * marker, which carries any stored failure to the consumer.
 */
package com.zalvevio.api.genomics.base.algo.ngsimport;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class ThreadedLookAheadBufferedReader implements LookAheadLineReader, Closeable {
    private static final int NUMBER_OF_READ_AHEAD_LINEGROUPS = 16;
    private static final int MAX_LINES_PER_LINEGROUP = 8192;
    /**
     * The worker's counter starts at 1 and is incremented after each put, so the task first runs
     * after the 99th group, then after the 199th, and so on.
     */
    private static final int TASK_INTERVAL_LINEGROUPS = 100;
    /**
     * readLine compares against this by identity, so only this instance triggers rethrowing a
     * stored failure. An ordinary empty group read at end of stream just leaves nothing to hand
     * out.
     */
    private static final List<String> EOF_OBJECT = Collections.emptyList();

    @FunctionalInterface
    interface RegularTask {
        public void doTask() throws IOException;
    }

    // Regular members
    private final BufferedReader reader;
    private final ExecutorService readerExecutor;
    private final BlockingQueue<List<String>> lineGroups = new ArrayBlockingQueue<List<String>>(NUMBER_OF_READ_AHEAD_LINEGROUPS, false);
    /**
     * Written only by the worker, before it posts the end marker, and read by the consumer only
     * after it takes that marker.
     */
    private volatile Exception exception = null;

    // Look-ahead fields
    private List<String> lookAheadLines = Collections.emptyList();
    /**
     * Index of the next line to return within lookAheadLines. It points at an unread line unless
     * the input is exhausted.
     */
    private int lookAheadIndex = 0;

    ThreadedLookAheadBufferedReader(InputStream inputStream) throws IOException { //NO_UCD
        this(inputStream, null);
    }

    /**
     * The head start is read synchronously, so an empty stream gives an empty first group and
     * readLine returns null at once. The buffer holds 16,777,216 characters.
     */
    ThreadedLookAheadBufferedReader(InputStream inputStream, final RegularTask task) throws IOException {
        // Initialize the fields but do not start the thread yet ...
        reader = new BufferedReader(new InputStreamReader(inputStream), 1024 * 1024 * 16);
        // Require there to be 10 lines available as a head start
        lookAheadLines = readLines(10);
        // Start the thread - initialize the executor first!
        readerExecutor = Executors.newSingleThreadExecutor();
        readerExecutor.execute(new Runnable() {
            @Override
            public void run() {
                int lineGroupCounter = 1;
                try {
                    List<String> lines;
                    do {
                        lines = readLines(MAX_LINES_PER_LINEGROUP);
                        lineGroups.put(lines);
                        lineGroupCounter++;
                        if (task != null) {
                            if (lineGroupCounter % TASK_INTERVAL_LINEGROUPS == 0) {
                                try {
                                    task.doTask();
                                } catch (RuntimeException e) {
                                    exception = e;
                                    // Stops reading after a task failure; the finally block still
                                    // posts the end marker, so the consumer sees the stored
                                    // exception.
                                    break;
                                }
                            }
                        }
                    } while (!lines.isEmpty());
                } catch (IOException e) {
                    exception = e;
                } catch (InterruptedException e) {
                    // Just exit quietly ...
                } finally {
                    try {
                        // Make sure the consuming thread does not sleep forewer, when the main loop has been terminated.
                        lineGroups.put(EOF_OBJECT);
                    } catch (InterruptedException ignored) {
                    }
                }
            }
        });
    }

    /**
     * Read lines into a new list
     * @param maxLineCount stops reading after this many lines
     * @return the lines
     * @throws IOException if an error has occured while reading
     */
    private List<String> readLines(int maxLineCount) throws IOException {
        List<String> lines = new ArrayList<String>();
        for (int i = 0; i < maxLineCount; ++i) {
            String line = reader.readLine();
            // A null from the underlying reader ends the group early, so a short or empty list
            // marks end of stream for both the worker loop and the consumer.
            if (line == null) {
                return lines;
            }
            lines.add(line);
        }
        return lines;
    }

    @Override
    public String readLine() throws IOException {
        if (lookAheadIndex < lookAheadLines.size()) {
            String line = lookAheadLines.get(lookAheadIndex++);
            if (lookAheadIndex == lookAheadLines.size()) {
                try {
                    lookAheadLines = lineGroups.take();
                    if (lookAheadLines == EOF_OBJECT) {
                        if (exception != null) {
                            if (exception instanceof IOException) {
                                throw (IOException) exception;
                            } else if (exception instanceof RuntimeException) {
                                throw (RuntimeException) exception;
                            } else {
                                // Covers failures that are neither IOException nor
                                // RuntimeException, since readLine can throw only those.
                                throw new IllegalStateException("" + exception, exception);
                            }
                        }
                    }
                } catch (InterruptedException ignored) {
                    // Treat an interrupt as end of input
                    lookAheadLines = EOF_OBJECT;
                    Thread.currentThread().interrupt();
                }
                // The reset also applies to an empty group or the marker, leaving size 0 so later
                // calls return null.
                lookAheadIndex = 0;
            }
            return line;
        } else {
            return null;
        }
    }

    @Override
    public String getLookAheadLine() {
        if (lookAheadIndex < lookAheadLines.size()) {
            return lookAheadLines.get(lookAheadIndex);
        } else {
            return null;
        }

    }

    @Override
    public void close() throws IOException {
        // shutdown does not stop a running worker; clearing the queue afterwards frees space, so a
        // worker blocked in put can proceed.
        readerExecutor.shutdown();
        try {
            reader.close();
        } finally {
            lineGroups.clear();
        }
    }
}
