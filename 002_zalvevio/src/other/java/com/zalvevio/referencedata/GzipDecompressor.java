/*
 * Decompresses a gzip archive into a target file in 64 KiB chunks and reports progress to an
 * Activity. Progress counts the compressed bytes pulled through a counting stream and measures
 * them against the archive's size on disk, so it reaches its total even though the output is
 * larger. After each chunk is written, the activity is asked whether to stop.
 */
package com.zalvevio.referencedata;

import com.zalvevio.api.base.process.Activity;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPInputStream;

public final class GzipDecompressor {
	
	private GzipDecompressor() {}

	public static void decompressGzip(final File archive, final File unzippedFile, Activity activity) throws IOException {
		final int bufferSize = 64 * 1024;
		GZIPInputStream in = null;
		BufferedOutputStream out = null;
		try {
			long totalGzipBytesToRead = archive.length();
			final AtomicLong gzipBytesRead = new AtomicLong(0);
			activity.setProgress(0, totalGzipBytesToRead);
			in = new GZIPInputStream(new CountingFileInputStream(archive, gzipBytesRead), bufferSize);
			FileOutputStream fileOut = new FileOutputStream(unzippedFile);
			byte[] buffer = new byte[bufferSize];
			out = new BufferedOutputStream(fileOut, bufferSize);
			while (true) {
				int nRead = in.read(buffer, 0, bufferSize);
				if (nRead == -1) {
					break;
				}
				out.write(buffer, 0, nRead);
				try {
					activity.checkStop();
					activity.setProgress(gzipBytesRead.get(), totalGzipBytesToRead);
				} catch (InterruptedException e) {
					out.flush();
					out.close();
					break;

				}
			}
		} finally {
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.flush();
				out.close();
			}
		}
	}

}
