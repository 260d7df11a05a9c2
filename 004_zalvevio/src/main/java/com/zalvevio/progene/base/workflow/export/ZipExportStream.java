package com.zalvevio.progene.base.workflow.export;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipOutputStream;

public class ZipExportStream extends ZipOutputStream {
		
		/**
		 * While false, close only flushes, so wrapping code can close this stream without ending
		 * the archive.
		 */
		boolean finished = false;
	
		public ZipExportStream(OutputStream out) {
			super(out);
		}
		
		/**
		 * Call after the last entry; the next close then finishes the zip and closes the wrapped
		 * stream.
		 */
		public void markFinished() {
			finished = true;
		}
	
		@Override
		public void close() throws IOException {
			// Only finish and close the zip when it was marked as finished; otherwise just flush.
			try {
				if (finished) {
					super.close();
				} else {
					flush();
				}
		
			} catch (IOException e) {
				throw asIOException(e);
			}
		}
	
		private static IOException asIOException(IOException e) {
			return e;
		}
	
	}
