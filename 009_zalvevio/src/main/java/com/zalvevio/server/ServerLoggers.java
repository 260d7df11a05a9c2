/*
 * Declares the server's static slf4j loggers through ClcLogger. They are built once at class load,
 * one directly under the root logger and the rest as its children, so they form a small hierarchy.
 */
package com.zalvevio.server;

import com.zalvevio.api.base.logging.ClcLogger;

import org.slf4j.Logger;

public class ServerLoggers {

	/**
	 * Parent of every other logger in this class. It must stay first, because static fields
	 * initialize in textual order and the later fields pass it as their parent.
	 */
	public final static Logger serverLogger = ClcLogger
			.getLogger(ClcLogger.Root, decode(""));

	public final static Logger serverChildLogger = ClcLogger.getLogger(
			serverLogger, decode(""));

	public final static Logger serverSecondChildLogger = ClcLogger.getLogger(
			serverLogger, decode(""));

	public final static Logger gridLogger = ClcLogger.getLogger(serverLogger, "Grid");

	public final static Logger commandManagerLogger = ClcLogger.getLogger(serverLogger, "CommandManager");

	public final static Logger chronManagerLogger = ClcLogger.getLogger(serverLogger, "ChronManager");

	
	public static int counter;

	/**
	 * Decodes a string stored XOR-masked with a rotating five-value mask.
	 */
	private static String decode(String encoded) {
		// Each char is XORed with one of five masks chosen by its index modulo 5, so running the
		// routine twice restores the input; the result is interned.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 122;
				break;
			case 1:
				mask = 80;
				break;
			case 2:
				mask = 97;
				break;
			case 3:
				mask = 41;
				break;
			default:
				mask = 111;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}
}
