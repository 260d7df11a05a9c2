/*
 * ZIP output stream whose close only flushes until okToClose has been called. Code that closes it
 * early therefore leaves the archive open for further entries. After okToClose, close finishes the
 * ZIP normally.
 */
package com.zalvevio.progene.base.workflow.export;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipOutputStream;

public class RegulatedClosingStream extends ZipOutputStream {
	boolean closeFlag = false;
	public RegulatedClosingStream(OutputStream out) {
		super(out);
	}

	public void okToClose() {
		closeFlag = true;
	}

	@Override
	public void close() throws IOException {
		if(closeFlag) {
			super.close();
		} else {
			this.flush();
		}
	}
}
