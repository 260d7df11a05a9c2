/*
 * A DataHandler subclass whose only constructor passes a URL straight to DataHandler.
 */
package com.zalvevio.server.model;

import java.net.URL;

import javax.activation.DataHandler;

public class ClcServerInVMDatahandler extends DataHandler {

	public ClcServerInVMDatahandler(URL url) {
		super(url);
	}

}
