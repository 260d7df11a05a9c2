/*
 * Binds the C library's mkfifo through JNA, loading it only on Linux or macOS.
 */
package com.zalvevio.api.clc.util.namedpipes;

import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.clc.util.obfuscation.ClcObfuscationExclude;
import com.sun.jna.Library;
import com.sun.jna.Native;

@ClcObfuscationExclude
public interface Posix extends Library {
	/**
	 * Stays null on any other platform, so callers must check before use.
	 */
	final static Posix INSTANCE = (!Platform.isLinux() && !Platform.isMacOSX()) ? null : (Posix) Native.loadLibrary("c", Posix.class);

	public int mkfifo(String path, int mode);
}
