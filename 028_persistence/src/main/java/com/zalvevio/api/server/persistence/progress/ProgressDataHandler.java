/*
 * Wraps a data handler so that writing its content goes through a ProgressOutputStream, which
 * reports progress to the given Activity and can abort the write.
 */
package com.zalvevio.api.server.persistence.progress;

import com.zalvevio.api.base.process.Activity;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;

import javax.activation.DataHandler;
import javax.activation.DataSource;

public class ProgressDataHandler extends DataHandler{

	private Activity activity;
	private long length;
	
	public ProgressDataHandler(URL url, Activity activity, long length) {
		super(url);
		this.activity = activity;
		this.length = length;
	}

	public ProgressDataHandler(DataSource dataSource, Activity activity, long length) {
		super(dataSource);
		this.activity = activity;
		this.length = length;
	}


	@Override
	public void writeTo(OutputStream os) throws IOException {
		// The length passed in is the expected total byte count and divides bytesWritten to give
		// the progress ratio.
		ProgressOutputStream posp = new ProgressOutputStream(os, activity, length);
		super.writeTo(posp);
	}

}
