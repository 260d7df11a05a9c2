/*
 * Serializes objects into LZ4-compressed files, either on a bounded background thread pool or
 * synchronously in the caller when the service is built with a queue size of 0 or less.
 * writeBehind returns a Future that yields the file once it is written. Both paths end in
 * writeDirectWithRetry, which retries failed writes with growing pauses, and writeDirect, which
 * streams through a pooled buffer. Two atomic counters, the bytes written and the pending
 * background jobs, are shared by the calling and saving threads.
 */
package com.zalvevio.api.free.datatypes.lazyreference;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.data.BufferPool;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.jpountz.lz4.LZ4BlockOutputStream;

/**
 * A service that writes serialized, compressed objects to files in the
 * background (written behind).
 *
 */
public class WriteBehindService {

    private final ExecutorService savingService;

    /**
     * Sum of the on-disk, compressed sizes of successfully written files.
     */
    private final AtomicLong bytesWritten = new AtomicLong(0L);

    /**
     * Incremented when a SaveJob is created and decremented after its write returns, so it counts
     * queued and running jobs.
     */
    private final AtomicInteger slotsFilled = new AtomicInteger(0);

    /**
     * @param queueSize - the max size (units unspecified and not important).
     * Set this to 0 to turn it off.
     */
    public WriteBehindService(int queueSize) {
        if (0 < queueSize) {
            BlockingQueue<Runnable> saveJobQueue = new ArrayBlockingQueue<>(queueSize);
            // With one core thread, extra threads up to the processor count start only once the
            // bounded queue is full. When threads and queue are both saturated, the rejection
            // handler runs the job in the submitting thread, which slows producers down instead of
            // failing.
            savingService = new ThreadPoolExecutor(
                    1,
                    Platform.getMaxProcessorCount(),
                    60, TimeUnit.SECONDS,
                    saveJobQueue,
                    new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    return new SavingThread(r);
                }
            },
                    new RejectedExecutionHandler() {
                @Override
                public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                    // when the queue is full, write synchronously in the caller
                    r.run();
                }
            });
        } else {
            savingService = null;
        }
    }

    public long getBytesWritten() {
        return bytesWritten.get();
    }

    public int getSlotsFilled() {
        return slotsFilled.get();
    }

    /**
     * Writes the object to the file, compressed, in the background if the
     * service is enabled and directly otherwise.
     *
     * @param f the file to write to
     * @param o the object to write
     * @return a future giving the file once it has been written
     */
    public Future<File> writeBehind(final File f, final Object o) {
        // Disabled service: the write happens now, so any failure reaches the caller directly, and
        // the returned future is already done, get always returns f, and cancel is unsupported.
        if (savingService == null) {
            writeDirectWithRetry(f, o);
            return new Future<File>() {

                @Override
                public boolean cancel(boolean mayInterruptIfRunning) {
                    throw new UnsupportedOperationException();
                }

                @Override
                public File get() throws InterruptedException, ExecutionException {
                    return f;
                }

                @Override
                public File get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
                    return f;
                }

                @Override
                public boolean isCancelled() {
                    return false;
                }

                @Override
                public boolean isDone() {
                    return true;
                }

            };
        } else {
            // The future yields f once the SaveJob has run, and a write failure comes out of get
            // as an ExecutionException. A job run by the rejection handler still completes this
            // future, because the handler receives the submitted task.
            return savingService.submit(new SaveJob(f, o), f);
        }
    }

    private static final class SavingThread extends Thread {

        SavingThread(Runnable r) {
            super(r, "LazyRefTmpWriter");
            setDaemon(true);
            setPriority(ClcProcess.getThreadPriority());
        }
    }

    private final class SaveJob implements Runnable {

        private File f;
        private Object o;

        SaveJob(File f, Object o) {
            this.f = f;
            this.o = o;
            slotsFilled.incrementAndGet();
        }

        @Override
        public void run() {
            writeDirectWithRetry(f, o);
            // Drops the file and object after the write so the object can be collected while the
            // job is still referenced; toString then shows nulls.
            f = null;
            o = null;
            slotsFilled.decrementAndGet();
        }

        @Override
        public String toString() {
            return "SaveJob[" + f + ", " + o + "]";
        }
    }

    private void writeDirectWithRetry(File file, Object o) {
        boolean done = false;
        int attempts = 0;
        while (!done) {
            try {
                writeDirect(file, o);
                done = true;
            } catch (RuntimeException e) {
                // Gives up after the sixth failed try or once interrupted. The pauses double from
                // 200 ms (200, 400, 800, 1600, 3200 ms), 6.2 s in total before the last try.
                if ((attempts == 5) || Thread.currentThread().isInterrupted()) {
                    throw e;
                }
                attempts++;
                ClcLogger.Persistence.warn("Write-behind cache: redoing serialization (attempts: " + attempts + ")", e);
                try {
                    Thread.sleep(100 * (1 << attempts));
                } catch (InterruptedException ie) {
                    // Restores the interrupt flag and rethrows the write failure rather than the
                    // interruption.
                    Thread.currentThread().interrupt();
                    throw e;
                }
            }
        }
    }

    private void writeDirect(File file, Object o) {
        // Creates any missing parent directories first, since opening the file's output stream
        // does not.
        file.getParentFile().mkdirs();
        boolean success = false;
        BufferPool.Buffer buffer = BufferPool.get();
        // Layers, outermost first: object serialization, buffering in the pooled bytes, LZ4 block
        // compression, then the file. Closing the resources flushes the compressor before the
        // finally block returns the buffer to the pool.
        try (OutputStream fos = Files.newOutputStream(file.toPath());
                ObjectOutputStream oos = new ObjectOutputStream(
                        new ReusableBufferedOutputStream(new LZ4BlockOutputStream(fos), buffer.getBytes()))) {
            oos.writeObject(o);
            oos.flush();
            success = true;
        } catch (FileNotFoundException e) {
            throw new PersistenceExceptionUnchecked(e);
        } catch (IOException e) {
            throw new PersistenceExceptionUnchecked(e);
        } finally {
            buffer.release();
        }
        // Counted only after the streams are closed, so file.length() is the full compressed size.
        if (success) {
            bytesWritten.addAndGet(file.length());
        }
    }

}
