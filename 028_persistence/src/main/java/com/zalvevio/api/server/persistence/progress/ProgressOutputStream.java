/*
 * Counts bytes passed on to a wrapped stream and reports bytesWritten/length to an Activity at
 * roughly each hundredth of length. Array writes first check whether the activity should stop and
 * abort with an exception if so.
 */
package com.zalvevio.api.server.persistence.progress;

import com.zalvevio.api.base.process.Activity;

import java.io.IOException;
import java.io.OutputStream;

public class ProgressOutputStream extends OutputStream{
	private OutputStream os;
	private long length;
	private long bytesWritten;
	private long progressSinceLastFraction;
	private Activity activity;
	private long fraction;

	public ProgressOutputStream(OutputStream os, Activity activity, long length) {
		this.os = os;
		this.activity = activity;
		this.length = length;
		// One hundredth of the expected length, e.g. length 250 gives 2 bytes per report step.
		this.fraction = this.length/100; //length is long so long/100 yields long
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		// The stop check happens before any bytes of this call reach the wrapped stream, and the
		// interruption is wrapped in an IOException.
		if( this.activity.shouldStop()) {
			throw new IOException(new InterruptedException());
		}
		this.os.write(b, off, len);
		bytesWritten+=len;
		progressSinceLastFraction+=len;
		if( progressSinceLastFraction>= this.fraction){
			// Subtracting keeps the overshoot, e.g. fraction 2 and a 5-byte write leave 3, so only
			// one report is made per call.
			progressSinceLastFraction-= this.fraction;
			activity.setProgress(((double)bytesWritten)/this.length);
		}
	}

	@Override
	public void flush() throws IOException {
		super.flush();
		this.os.flush();
	}

	@Override
	public void close() throws IOException {
		super.close();
		this.os.close();
	}

	@Override
	public void write(int b) throws IOException {
		os.write(b);
		bytesWritten++;
		progressSinceLastFraction++;
		// Single-byte writes step by one, so the counter is reset once it reaches the fraction
		// exactly.
		if( progressSinceLastFraction== this.fraction){
			progressSinceLastFraction=0;
			activity.setProgress(((double)bytesWritten)/this.length);
		}

	}	

}
