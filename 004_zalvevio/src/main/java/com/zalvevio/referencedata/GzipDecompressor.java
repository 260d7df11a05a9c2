package com.zalvevio.referencedata;

import com.zalvevio.api.base.process.Activity;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPInputStream;

/**
 * This class is able to decompress data in the gzip format.
 */

public final class GzipDecompressor {

	private GzipDecompressor() {  /* Utility classes should not have public constructors */ }

	/**
	 * Decompresses a gzip file to a target file.
	 *
	 * @param source The path of the input file
	 * @param target The path of the output file
	 * @param activity Receives progress and is checked for stop requests
	 */
	public static void gunzipFile(final File source, final File target, Activity activity) throws IOException {
		// 64 * 1024 = 65536 bytes, used for the gzip input buffer, the output buffer and the copy
		// buffer.
		final int bufferSize = 64 * 1024;
		GZIPInputStream in = null;
		BufferedOutputStream out = null;
		try {

			final long total_size = source.length();
			// Updated from inside the anonymous stream, so it needs a final holder.
			final AtomicLong bytes_decompressed = new AtomicLong(0);
			activity.setProgress(0, total_size);
			in = new GZIPInputStream(new FileInputStream(source) {

				@Override
				public int read(byte[] buffer, int offset, int len) throws IOException {
					final int read = super.read(buffer, offset, len);
					bytes_decompressed.addAndGet(read);
					return read;
				}
			}, bufferSize);

			out = new BufferedOutputStream(new FileOutputStream(target), bufferSize);
			final byte[] buforek = new byte[bufferSize];
			int len = 0;
			while ((len = in.read(buforek, 0, bufferSize)) != -1) {
				out.write(buforek, 0, len);
				// On a stop request the output is flushed and closed, and the method returns
				// normally. target keeps the partial data and the caller gets no exception.
				try {
					activity.checkStop();
					activity.setProgress(bytes_decompressed.get(), total_size);
				} catch (InterruptedException e) {
					out.flush();
					out.close();
					return;
				}
			}
		} finally {
			if (in != null) in.close();
			if (out != null) {
				out.flush();
				out.close();
			}
		}
	}
}
