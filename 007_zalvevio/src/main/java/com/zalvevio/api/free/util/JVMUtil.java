/*
 * Builds the path to the java executable. On Mac it is just "java"; otherwise it is
 * java.home/bin/java when that bin directory exists, and if not, a bin directory beside
 * java.home's last path element is used.
 */
package com.zalvevio.api.free.util;

import com.zalvevio.api.base.tools.Platform;

import java.io.File;

public final class JVMUtil {
	private JVMUtil() {
	}

	public static String getJavaPath() {
		if ( Platform.getCurrentPlatform() == Platform.MAC )
			return "java";
		String jre = System.getProperty("java.home");
		String pathname = jre+File.separatorChar+"bin";

		File file = new File(pathname);
		if ( file.exists() )
		    return pathname+File.separatorChar+"java";

		// Fall back to a "bin" directory next to the last path element of java.home
		int pos = 0;
		for (int i = jre.length()-1; i >= 0; i--) {
			char c = jre.charAt(i);
			if ( c == File.separatorChar ) {
				pos = i;
				break;
			}
		}
		// For example, java.home "/opt/jdk/jre" without a bin directory gives "/opt/jdk/bin/java".
		return jre.substring(0, pos+1)+"bin"+File.separatorChar+"java";
	}
}
