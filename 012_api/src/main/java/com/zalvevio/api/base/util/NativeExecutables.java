package com.zalvevio.api.base.util;

import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.Platform;

import java.io.File;
import java.lang.reflect.Constructor;

import org.slf4j.Logger;

/**
 * The {@code NativeExecutables} class contains methods for managing native
 * executables in the application. The single instance is created reflectively
 * from the implementation class {@code com.zalvevio.base.util.NativeExecutablesImpl}.
 */
public abstract class NativeExecutables {

  /**
  * Standard logger
  */
  final protected static Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core,NativeExecutables.class);

	/**
	 * Null when the implementation class cannot be loaded or constructed; the error is logged and
	 * getInstance then returns null.
	 */
	private static final NativeExecutables INSTANCE = createInstance();

  private static NativeExecutables createInstance() {
    try {
      Class implementationClass = Class.forName("com.zalvevio.base.util.NativeExecutablesImpl");
      @SuppressWarnings({ "unchecked" })
			Constructor c = implementationClass.getDeclaredConstructor();
      return (NativeExecutables)c.newInstance();
    }
    catch (ReflectiveOperationException ex) {
      LOGGER.error("Error initializing 'com.zalvevio.base.util.NativeExecutablesImpl'", ex);
      return null;
    }
  }
	
	/**
	* Returns the instance of NativeExecutables, or null if it could not be created.
	*/
	public static NativeExecutables getInstance() {
		return INSTANCE;
	}
	
	/**
	 * Returns the location of the requested executable as a file.
	 * 
	 * @param id The ID of the executable
	 * @param version The version of the executable
	 * @param session The application context
	 * @param executableName Name of the executable file
	 * @return Full path, as a File, of the requested executable.
	 */
	public abstract File getExecutableFile(String id, String version, ApplicationContext session, String executableName);

  /**
   * Builds "<os>_<arch>", e.g. "linux_x86_64". An unrecognised OS leaves the OS part out
   * ("_x86_64"). Any architecture other than ARM is reported as x86_64.
   */
  public static String getOsSpecificFolder() {
    StringBuilder pathPart = new StringBuilder();
    if (Platform.isLinux())
      pathPart.append("linux");
    else if (Platform.isMacOSX())
      pathPart.append("macosx");
    else if (Platform.isWindows())
      pathPart.append("win32");
    pathPart.append("_");
    if (Platform.getCurrentArch() == Platform.ARCH_ARM)
      pathPart.append("aarch64");
    else
      pathPart.append("x86_64");
    return pathPart.toString();
  }

  /**
   * Empty unless this is a developer kit product; otherwise the same folder name as
   * getOsSpecificFolder.
   */
  public static String getDevKitPathContribution() {
    String devKitPathContribution = "";
    if (ProgramInfo.isADeveloperKitProduct()) {
      devKitPathContribution = getOsSpecificFolder();
    }
    return devKitPathContribution;
  }

}
