/*
 * Holds only a newline character constant for shared use.
 */
package com.zalvevio.api.free.gui.components;

public class JTextAreaHelper {

	public static final char NEWLINE = '\n';

}
