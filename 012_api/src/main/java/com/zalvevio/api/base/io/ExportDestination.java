package com.zalvevio.api.base.io;

import com.zalvevio.api.free.datatypes.ClcObject;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.List;

public interface ExportDestination {

	/**
	 * Configuring calls return the receiver, so they can be chained. endItem returns the
	 * destination, so a further beginItem can follow.
	 */
	public interface ExportReceiver {

		ExportReceiver filename(String filename)
			throws IllegalStateException;

		ExportReceiver subDirectories(List<String> subDirectories)
			throws IllegalStateException;

		ExportReceiver nameByObject(ClcObject object)
			throws IllegalStateException;

		ExportReceiver extension(String extension)
			throws IllegalStateException;

		ExportReceiver forceNotCompressed()
			throws IllegalStateException;

		BufferedOutputStream getOutputStream()
			throws IOException, IllegalStateException;

		String getFilename()
			throws IOException, IllegalStateException;

		ExportDestination endItem()
			throws IOException;
	}

	/**
	 * Begin to export an item
	 *
	 * @return an ExportReceiver for configuring the exported item
	 * @throws IOException if the item cannot be started
	 */
	public ExportReceiver beginItem()
		throws IOException;
}
