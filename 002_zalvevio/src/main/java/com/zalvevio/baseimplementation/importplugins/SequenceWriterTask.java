package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

import java.io.IOException;
import java.io.PipedOutputStream;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Class with a run method serialising the input sequence to output stream
 * Intended to be run on a separate thread.
 * 
 */
final class SequenceWriterTask implements Runnable {
	final Sequence seq;
	final PipedOutputStream out;
	final AtomicReference exceptionFromThread;

	/**
	 * Construct the runnable
	 * @param seq The sequence
	 * @param out The stream the sequence should be written to
	 * @param exceptionFromThread reference to place for any exception.
	 */
	SequenceWriterTask(final Sequence seq, final PipedOutputStream out, final AtomicReference exceptionFromThread) {
		this.seq = seq;
		this.out = out;
		this.exceptionFromThread = exceptionFromThread;
	}

	@Override
	public void run() {
		// Failures are stored in the shared reference instead of being thrown, because no caller
		// on this thread can catch them.
		try {
			EmblReader.writeSequence(seq, out, 12000);
		} catch (IOException e) {
			exceptionFromThread.set(e);
		} catch (RuntimeException e) {
			exceptionFromThread.set(e);
		} finally {
			// The pipe is flushed and closed even after a failure, so the reading end sees end of
			// stream instead of waiting.
			try {
				out.flush();
			} catch (IOException e) {
				// Ignored
			}
			try {
				out.close();
			} catch (IOException e) {
				// Ignored
			}
		}
	}
}
