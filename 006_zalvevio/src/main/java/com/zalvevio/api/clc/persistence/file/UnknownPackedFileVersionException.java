/*
 * Checked IOException subtype that carries only a message and adds no fields or behaviour.
 */
package com.zalvevio.api.clc.persistence.file;

import java.io.IOException;

public class UnknownPackedFileVersionException extends IOException {
	private static final long serialVersionUID = -6006993378350734816L;

	public UnknownPackedFileVersionException(String message) {
		super(message);
	}
	
}
