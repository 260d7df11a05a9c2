package com.zalvevio.api.base.io;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.MessageHandler;

import java.util.Map;

/**
 * Class that holds the information that is needed to do an export
 *
 */
public interface ExportContext {

	public Map<String, Object> getProperties();
	public ExportDestination getDestination();
	public boolean isOneFile();
	public MessageHandler getMessageHandler();
	public Activity getActivity();
}
