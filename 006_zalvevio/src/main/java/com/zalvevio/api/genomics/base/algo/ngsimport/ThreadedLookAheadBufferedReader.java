/*
 * Reads text lines from a stream on a background thread so the caller can fetch each line and peek
 * at the next one without waiting on I/O. The constructor reads the first ten lines itself, then
 * starts a single-thread executor that reads groups of lines into a bounded queue of 16 groups,
 * blocking while the queue is full. readLine hands out lines from the current group and takes the
 * next group as it hands out the last one, so getLookAheadLine keeps seeing the following line. At
 * end of input the thread queues an empty group and then a sentinel, and an error it hit is
 * rethrown to the caller when the sentinel is taken. An optional task runs on the reader thread at
 * a fixed interval of groups.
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

/*package*/ class ThreadedLookAheadBufferedReader implements LookAheadLineReader, Closeable
{
    private final static int NUMBER_OF_READ_AHEAD_LINEGROUPS = 16;

    /**
     * A group ends at 8192 lines or once its characters reach 8388608, whichever comes first; the
     * character check runs before each line, so a group can pass the limit by one line's length.
     */
    private final static int MAX_LINES_PER_LINEGROUP = 8192;
    private final static int MAX_CHARS_PER_LINEGROUP = 8388608;


    /**
     * The counter starts at 1 and grows after each put, so the task first runs after the 99th
     * group and then after every further 100 groups (199th, 299th and so on).
     */
    private final static int TASK_INTERVAL_LINEGROUPS = 100;

    /**
     * Compared by identity in readLine, which tells it apart from the empty ArrayList that
     * readLines returns at end of input.
     */
    private final static List<String> EOF_OBJECT = Collections.emptyList();

    private final BufferedReader reader;
    private final ExecutorService readerExecutor;

    private final BlockingQueue<List<String>> lineGroups = new ArrayBlockingQueue<>(NUMBER_OF_READ_AHEAD_LINEGROUPS, false);

    /**
     * Written by the reader thread and read by the consumer after it takes EOF_OBJECT; volatile
     * makes that write visible across the two threads.
     */
    private volatile Exception exception = null;

    private List<String> lookAheadLines = Collections.emptyList();
    private int lookAheadIndex = 0;

    // Task run by the reader thread every TASK_INTERVAL_LINEGROUPS line groups
    @FunctionalInterface
    interface RegularTask
    {
        void doTask() throws IOException;
    }

    ThreadedLookAheadBufferedReader(InputStream in) throws IOException
    {
        this(in, null);
    }

    ThreadedLookAheadBufferedReader(InputStream in, final RegularTask task) throws IOException
    {
        this.reader = new BufferedReader(new InputStreamReader(in), 16 * 1024 * 1024);
        // Filled synchronously so the first lines, and the first look-ahead line, exist before the
        // background thread starts; an empty stream leaves this empty and readLine returns null at
        // once.
        this.lookAheadLines = readLines(10);
        readerExecutor = Executors.newSingleThreadExecutor();

        // Read next line in a separate thread (support for look-ahead)
        readerExecutor.execute(new Runnable()
        {
            @Override public void run()
            {
                try
                {
                    int noOfLineGroupsRead = 1;
                    List<String> lines = Collections.emptyList();
                    do
                    {
                        // An empty group means end of input; it is still queued, so the consumer
                        // that reaches it sees zero lines and returns null from then on.
                        lines = readLines(MAX_LINES_PER_LINEGROUP);
                        lineGroups.put(lines);

                        noOfLineGroupsRead++;
                        if (task != null && noOfLineGroupsRead % TASK_INTERVAL_LINEGROUPS == 0)
                        {
                            // Only a RuntimeException from the task is caught here; an IOException
                            // from it reaches the outer catch. Either way the exception is stored
                            // and reading stops.
                            try { task.doTask(); }
                            catch (RuntimeException rte)
                            {
                                exception = rte;
                                break;
                            }
                        }
                    }
                    while (!lines.isEmpty());
                }
                catch (IOException ioe)
                {
                    exception = ioe;
                }
                catch (InterruptedException e)
                {
                }
                finally
                {
                    // Queued after a normal end as well as after an error, so the consumer reaches
                    // the sentinel and can see the stored exception.
                    try {lineGroups.put(EOF_OBJECT);}
                    catch (final InterruptedException e){}
                }
            } // run()
        });
    } // Constructor


    /**
     * Read until MAX_LINES_PER_LINEGROUP or MAX_CHARS_PER_LINEGROUP has been reached (or end of file).
     * The lines are taken from the underlying bufferedReader.
     *
     * @param maxLinesInLineGroup No more than THIS number of lines in lineGroup
     * @return lines read from underlying bufferedReader since last call to this method.
     * @throws IOException only if thrown by underlying bufferedReader.
     */
    private List<String> readLines(final int maxLinesInLineGroup) throws IOException
    {
        final List<String> lines = new ArrayList<>();
        long charsInGroup = 0;
        int i = 0;

        while (i < maxLinesInLineGroup
            && (charsInGroup < MAX_CHARS_PER_LINEGROUP))
        {
            final String line = reader.readLine();
            if (line == null) break;

            lines.add(line);
            charsInGroup += line.length();

            i++;
        }

        return lines;
    } // readLines()


    @Override public String readLine() throws IOException
    {
        if (lookAheadIndex < lookAheadLines.size())
        {
            String result = lookAheadLines.get(lookAheadIndex++);
            // Refilling as soon as the last line of a group is handed out, rather than on the next
            // call, keeps the look-ahead line available across group boundaries; take blocks until
            // the reader thread has queued the next group.
            if (lookAheadIndex == lookAheadLines.size())
            {
                try
                {
                    lookAheadLines = lineGroups.take();
                    if (lookAheadLines == EOF_OBJECT && exception != null)
                    {
                        if (exception instanceof IOException)
                            throw (IOException) exception;
                        else if (exception instanceof RuntimeException)
                            throw (RuntimeException) exception;

                        // Any other Exception subtype is wrapped, keeping it as the cause.
                        throw new IllegalStateException(exception+"", exception);
                    }
                }
                catch (InterruptedException ioe)
                {
                    // On interruption reading ends as if at end of input, and the interrupt flag
                    // is restored for the caller.
                    lookAheadLines = EOF_OBJECT;
                    Thread.currentThread().interrupt();
                }
                lookAheadIndex = 0;
            }
            return result;
        }
        else
        {
            return null;
        }
    } // readLine()


    @Override public String getLookAheadLine()
    {
        // Returns the line the next readLine call would return, without consuming it, or null at
        // end.
        if (lookAheadIndex < lookAheadLines.size())
            return lookAheadLines.get(lookAheadIndex);

        return null;
    }


    @Override public void close() throws IOException
    {
        // shutdown does not interrupt the reader thread; closing the reader makes that thread's
        // next readLine fail, and clearing the queue frees room for a put blocked on a full queue.
        readerExecutor.shutdown();

        try
        {
            reader.close();
        }
        finally
        {
            lineGroups.clear();
        } // finally
    } // close()

} // ThreadedLookAheadBufferedReader
