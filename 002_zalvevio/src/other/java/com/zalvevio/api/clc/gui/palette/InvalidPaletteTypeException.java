/*
 * An IllegalArgumentException subtype that carries only a message, for rejected palette types.
 */
package com.zalvevio.api.clc.gui.palette;

public class InvalidPaletteTypeException extends IllegalArgumentException {
	private static final long serialVersionUID = 1L;
	public InvalidPaletteTypeException(String s) {
		super(s);
	}
}
