/*
 * Checked exception that GWT RPC can send to the client, with fixed user-facing messages for
 * import, export and fetch failures.
 */
package com.zalvevio.server.model;

import com.google.gwt.user.client.rpc.IsSerializable;

public class ServerServiceException extends Exception implements IsSerializable {

	private static final long serialVersionUID = -6167476094885835966L;

	/**
	 * GWT serialization needs a no-argument constructor to rebuild the exception on the other
	 * side.
	 */
	public ServerServiceException() {
		super();
	}

	public static final String ERROR_NO_SUITABLE_IMPORT_FROM_FILE_FORMAT =
		"We are sorry, but no suitable importer was found for this format. You can force import in a selected format by choosing one.";
	public static final String ERROR_IMPORT_PLUGIN_DOES_NOT_EXIST =
		"We are sorry, but the selected import format is not supported at this server at this time. Please reload your page to reflect available formats.";
	public static final String ERROR_OBJECT_TO_EXPORT_NOT_SUPPORTED = "We are sorry, but the selected object could not be exported.";
	public static final String ERROR_EXPORT_FAILED = "We are sorry, but the selected object could not be exported.";
	public static final String ERROR_FETCH_OBJECT_FAILED = "We are sorry, but details for the selected object could not be fetched.";

	public ServerServiceException(String msg) {
		super(msg);
	}

	/**
	 * Unwraps one level: for a wrapper W whose cause is X, X becomes the cause; a throwable with
	 * no cause is kept as is.
	 */
	public ServerServiceException(Throwable cause) {
		super(cause.getCause() == null ? cause : cause.getCause());
	}

	/**
	 * Same unwrapping as the single-argument form, with friendlyMessage as the message; a null
	 * cause throws NullPointerException at cause.getCause().
	 */
	public ServerServiceException(Throwable cause, String friendlyMessage) {
		super(friendlyMessage, cause.getCause() == null ? cause : cause.getCause());
	}
}
