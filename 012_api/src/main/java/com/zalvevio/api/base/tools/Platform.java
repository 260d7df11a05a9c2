/*
 * Classifies the running JVM's host from system properties into shared Platform,
 * ProcessorArchitecture and JavaSpecificationVersion constants, which are compared by identity. It
 * also exposes memory, processor and property readings for printing or logging. The host platform
 * is decided once during class initialization, and the keyboard helpers branch on it to pick the
 * command key on macOS and control elsewhere. Processor limits are resolved lazily in
 * getMaxProcessorCount from a system property, a value set through setConfiguredMaxProcessorCount,
 * or local cpu settings. The result is cached in static fields and then used to size the single
 * shared ForkJoinPool when it is first requested.
 */
package com.zalvevio.api.base.tools;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceFactory;
import com.zalvevio.api.base.util.StringTools;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;

import org.slf4j.Logger;

/**
 *
 * Knows about the supported platforms.
 *
 *
 */
public final class Platform
{
    /**
     * Identity constants: callers compare with ==, and the private constructor keeps these four as
     * the only Platform instances. Any os.name not matched in internalGetCurrentPlatform yields
     * C64.
     */
    public static final Platform LINUX   = new Platform();
    public static final Platform MAC     = new Platform();
    public static final Platform WINDOWS = new Platform();
    public static final Platform C64     = new Platform();

    /**
     * Returned by getCurrentArch; the private nested constructor keeps these four as the only
     * instances.
     */
    public static final ProcessorArchitecture ARCH_X86    = new ProcessorArchitecture();
    public static final ProcessorArchitecture ARCH_X86_64 = new ProcessorArchitecture();
    public static final ProcessorArchitecture ARCH_PPC    = new ProcessorArchitecture();
    public static final ProcessorArchitecture ARCH_ARM    = new ProcessorArchitecture();

    public static final JavaSpecificationVersion JRE1_4 = new JavaSpecificationVersion();
    public static final JavaSpecificationVersion JRE1_5 = new JavaSpecificationVersion();
    public static final JavaSpecificationVersion JRE1_6 = new JavaSpecificationVersion();
    public static final JavaSpecificationVersion JRE1_7 = new JavaSpecificationVersion();

    public static String applicationRootDirectory;

    /**
     * Overwrites the public field with no checks, so null is stored as given.
     */
    public static void setApplicationRootDirectory(String rootDir) {
        applicationRootDirectory = rootDir;
    }

    /**
     * -1 means not yet computed; getMaxProcessorCount fills it on the next call, and
     * setConfiguredMaxProcessorCount puts it back to -1 to force a recompute.
     */
    private static int maxProcessors = -1;
    /**
     * Becomes true once getMaxProcessorCount applies a positive limit from the property, the
     * configured count or the settings.
     */
    private static boolean maxProcessorsRestricted = false;
    /**
     * -1 means no value was set in code; any other value takes precedence over local settings but
     * not over the clc.cpu.maxcores property.
     */
    private static Integer configuredMaxProcessorCount = -1;

    /**
     * Declared before the static block so this default is assigned first, because static
     * initializers run in textual order; the block then overwrites it when an Xmx argument is
     * found.
     */
    private static String xmxValue = "unknown";

    /**
     * Created lazily, under the class lock, by getCommonForkJoinPool.
     */
    private static ForkJoinPool commonForkJoinPool;

    static
    {
        // Scans the JVM input arguments; the last argument containing Xmx wins, and substring(4)
        // drops the four-character -Xmx prefix, so -Xmx8g is stored as 8g.
        RuntimeMXBean bean = ManagementFactory.getRuntimeMXBean();
        List<String> aList = bean.getInputArguments();

        for (int i = 0; i < aList.size(); i++)
        {
            String entry = aList.get(i);

            if (entry.contains("Xmx"))
                xmxValue = entry.substring(4);
        }
    }

    /**
     * Private constructor; the only instances are the platform constants.
     */
    private Platform() {}

    public static final class ProcessorArchitecture
    {
        private ProcessorArchitecture() {}
    }

    public static final class JavaSpecificationVersion
    {
        private JavaSpecificationVersion() {}
    }

    /**
     * Must stay below the four Platform constants: static fields initialize in textual order, so
     * declaring it earlier would make internalGetCurrentPlatform return constants that are still
     * null. It is computed once, so later changes to os.name are not seen.
     */
    private static final Platform PLATFORM = internalGetCurrentPlatform();

    public static final Platform getCurrentPlatform() {
        return PLATFORM;
    }

    /**
     * Determines the platform from the os.name system property.
     */
    private static Platform internalGetCurrentPlatform()
    {
        // Lower-casing first lets the prefixes match regardless of case, so 'Mac OS X' becomes
        // 'mac os x'.
        String osName = System.getProperty("os.name").toLowerCase();

        if (osName.startsWith("linux"))
        {
            return LINUX;
        }
        else if (osName.startsWith("mac os x"))
        {
            return MAC;
        }
        else if (osName.startsWith("windows"))
        {
            return WINDOWS;
        }
        else
        {
            return C64;
        }
    }

    public static final String getCurrentOS() {
        return System.getProperty("os.name");
    }

    public static final String getCurrentOSVersion() {
        return System.getProperty("os.version");
    }

    public static final String getCurrentArchName() {
        return System.getProperty("os.arch");
    }

    /**
     * Maps the raw os.arch value by exact match: i386 to x86, amd64 or x86_64 to 64-bit x86, and
     * aarch64 to ARM. Any other value, including x86 or arm, returns null, so callers must handle
     * null.
     */
    public static final ProcessorArchitecture getCurrentArch()
    {
        String arch = System.getProperty("os.arch");
        if ("i386".equals(arch))
        {
            return ARCH_X86;
        }
        else if ("ppc".equals(arch))
        {
            return ARCH_PPC;
        }
        else if ("amd64".equals(arch) || "x86_64".equals(arch))
        {
            return ARCH_X86_64;
        }
        else if ("aarch64".equals(arch)) {
            return ARCH_ARM;
        }
        else
        {
            return null;
        }
    }

    public static final String getCurrentJvmVersion() {
        return System.getProperty("java.version");
    }

    public static final String getCurrentJvmVendor() {
        return System.getProperty("java.vendor");
    }

    public static final String getUserHome() {
        return System.getProperty("user.home");
    }

    public static final String getUser() {
        return System.getProperty("user.name");
    }

    public static final String getLineSeparator() {
        return System.getProperty("line.separator");
    }

    /**
     * All three memory figures are bytes from the Runtime: free and total cover only the currently
     * allocated heap, while getMaxHeapMem reports the heap ceiling.
     */
    public static long getFreeMem() {
        return Runtime.getRuntime().freeMemory();
    }

    public static long getMaxHeapMem() {
        return Runtime.getRuntime().maxMemory();
    }

    public static long getHeapMem() {
        return Runtime.getRuntime().totalMemory();
    }

    public static String getXmxSetting() {
        return xmxValue;
    }

    /**
     * Adds the committed bytes of heap and non-heap memory as reported by the memory MXBean.
     */
    public static long getCommittedProcessMemory()
    {
        return ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage().getCommitted() +
                ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getCommitted();
    }

    /**
     * MemoryUsage.getMax returns -1 when a maximum is undefined, and that -1 enters the sum
     * unchanged.
     */
    public static long getMaxProcessMemory()
    {
        return ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage().getMax() +
                ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getMax();
    }

    /**
     * On macOS the command key sets the meta modifier, so meta is tested there and control is
     * tested on every other platform. The helpers below follow the same split for key code,
     * modifier mask and display names.
     */
    public static boolean isControlOrCommandDown(InputEvent e)
    {
        if (isMacOSX())
        {
            return e.isMetaDown();
        }
        else
        {
            return e.isControlDown();
        }
    }

    public static int getControlOrCommandKey()
    {
        if (isMacOSX())
        {
            return KeyEvent.VK_META;
        }
        else
        {
            return KeyEvent.VK_CONTROL;
        }
    }

    public static int getControlOrCommandMask()
    {
        if (isMacOSX())
        {
            return InputEvent.META_DOWN_MASK;
        }
        else
        {
            return InputEvent.CTRL_DOWN_MASK;
        }
    }
    public static String getControlOrCommandName()
    {
        if (isMacOSX())
        {
            return "cmd";
        }
        else
        {
            return "Ctrl";
        }
    }
    public static String getControlOrCommandShortName()
    {
        if (isMacOSX())
        {
            return "\u2318";
        }
        else
        {
            return "Ctrl";
        }
    }
    /**
     * Separator placed between modifier and key in shortcut text: empty on macOS, a hyphen on
     * Linux, and a plus on any other platform.
     */
    public static String getAccelatorDelimiter()
    {
        if (isMacOSX())
        {
            return "";
        }
        else
        {
            if (isLinux())
                return "-";
            else
                return "+";
        }
    }
    public static String getFileSeparator()
    {
        return System.getProperty("file.separator");
    }

    /**
     * Writes a fixed summary and then every system property; the max memory and physical memory
     * lines are human-readable sizes from StringTools.
     */
    public static void printPlatformInfo(PrintStream stream) {
        stream.println("OS:  " + getCurrentOS() + " " + getCurrentOSVersion() + " " + getCurrentArchName());
        stream.println("JVM: " + getCurrentJvmVersion() + " " + getCurrentJvmVendor());
        long maxMem = Runtime.getRuntime().maxMemory();
        stream.println("Max memory: " + StringTools.humanReadableSizeFromBytes(maxMem));
        stream.println("Xmx: " + xmxValue);
        stream.println("Current Directory: " + System.getProperty("user.dir"));
        stream.println("Cores: " + Runtime.getRuntime().availableProcessors());
        stream.println("System memory: " + getTotalPhysicalMemory());

        printSystemProperties(stream);
    }


    /**
     * Produces the same content as printPlatformInfo, but sends each line to the given logger at
     * info level.
     */
    public static void logPlatformInfo(org.slf4j.Logger log)
    {
        log.info("OS:  " + getCurrentOS() + " " + getCurrentOSVersion() + " " + getCurrentArchName());
        log.info("JVM: " + getCurrentJvmVersion() + " " + getCurrentJvmVendor());
        long maxMem = Runtime.getRuntime().maxMemory();
        log.info("Max memory: " + StringTools.humanReadableSizeFromBytes(maxMem));
        log.info("Xmx: " + xmxValue);
        log.info("Current Directory: " + System.getProperty("user.dir"));
        log.info("Cores: " + Runtime.getRuntime().availableProcessors());
        log.info("System memory: " + getTotalPhysicalMemory());

        logSystemProperties(log);
    }

    /**
     * The extended com.sun.management bean is needed to read total physical memory. When the JVM's
     * bean is not that type, the text 'Unable to detect' is returned instead of a size.
     */
    private static String getTotalPhysicalMemory()
    {
        OperatingSystemMXBean osBean = ManagementFactory.getOperatingSystemMXBean();
        if (osBean instanceof com.sun.management.OperatingSystemMXBean)
        {
            long physicalMemorySize = ((com.sun.management.OperatingSystemMXBean) osBean).getTotalMemorySize();
            return StringTools.humanReadableSizeFromBytes(physicalMemorySize);
        }
        else
            return "Unable to detect";
    }

    /**
     * Prints one 'key value' line per property, in the enumeration order of the Properties table,
     * which is not sorted.
     */
    public static void printSystemProperties(PrintStream stream) {
        Properties properties = System.getProperties();
        Enumeration<Object> enume = properties.keys();
        while (enume.hasMoreElements()) {
            String key = (String) enume.nextElement();
            stream.println(key + " " + properties.getProperty(key));
        }
    }


    public static void logSystemProperties(org.slf4j.Logger log) {
        Properties properties = System.getProperties();
        Enumeration<Object> enume = properties.keys();
        while (enume.hasMoreElements()) {
            String key = (String) enume.nextElement();
            log.info(key + " " + properties.getProperty(key));
        }
    }

    /**
     * Each of these checks compares the cached PLATFORM by identity, so the answer cannot change
     * during a run.
     */
    public static boolean isMacOSX()
    {
        return getCurrentPlatform() == MAC;
    }

    public static boolean isLinux()
    {
        return getCurrentPlatform() == LINUX;
    }

    public static boolean isWindows()
    {
        return getCurrentPlatform() == WINDOWS;
    }

    public static boolean isWindowsVista()
    {
        return isWindows();
    }

    /**
     * True only on Windows when the lower-cased name contains 'windows 8' or 'windows server
     * 2012', so 'Windows 8.1' also matches.
     */
    public static boolean isWindows8()
    {
        String osName = System.getProperty("os.name").toLowerCase();
        return isWindows() && isWindows8(osName);
    }

    private static boolean isWindows8(String osName)
    {
        return 0 <= osName.indexOf("windows 8") ||
                0 <= osName.indexOf("windows server 2012");
    }

    /**
     * The number of processors of the machine, whatever getMaxProcessorCount allows.
     */
    public static int getProcessorCount()
    {
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * True when os.arch contains 64 anywhere, for example amd64 or aarch64; this is independent of
     * getCurrentArch.
     */
    public static boolean is64BitArch()
    {
        return System.getProperty("os.arch").contains("64");
    }

    public static boolean isMaxProcessorCountRestricted()
    {
        // need to call getMaxProcessorCount to initialize the value.
        getMaxProcessorCount();

        return maxProcessorsRestricted;
    }

    /**
     * Resetting maxProcessors to -1 makes the next getMaxProcessorCount call read the new value; a
     * common pool that already exists keeps its original parallelism.
     */
    public static void setConfiguredMaxProcessorCount(Integer maxProcessorCount)
    {
        configuredMaxProcessorCount = maxProcessorCount;
        maxProcessors = -1;
    }

    /**
     * Looks first at the clc.cpu.maxcores system property, then at a count set through
     * setConfiguredMaxProcessorCount, then at the maxcores entry of the local cpu settings. The
     * result is cached until the configured count changes.
     */
    public static int getMaxProcessorCount()
    {
        if (maxProcessors == -1)
        {
            // Default before any override. It also stays the result if reading settings or parsing
            // throws, since the catch only logs.
            maxProcessors = Runtime.getRuntime().availableProcessors();

            try
            {
                String maxCoresStr = null;

                // check system property.
                maxCoresStr = System.getProperty("clc.cpu.maxcores");

                if(maxCoresStr == null)
                {
                    Properties cpuProperties = PersistenceFactory.getLocalSettingsManager().getSettings("cpu");

                    // check if a value has been configured
                    if(configuredMaxProcessorCount != -1)
                    {
                        maxCoresStr = configuredMaxProcessorCount.toString();
                    }
                    // check local cpu settings
                    else if (cpuProperties != null && cpuProperties.containsKey("maxcores"))
                    {
                        maxCoresStr = cpuProperties.getProperty("maxcores");
                    }
                }

                if (maxCoresStr != null)
                {
                    // Surrounding whitespace is trimmed. A zero or negative value is ignored,
                    // leaving the available processor count and the restricted flag as they were;
                    // for example ' 4 ' gives 4 and marks the count restricted.
                    int propMaxCores = Integer.parseInt(maxCoresStr.trim());
                    if (propMaxCores > 0)
                    {
                        maxProcessors = propMaxCores;
                        maxProcessorsRestricted = true;
                        LOGGER.info("Max CPU Cores set to: " + maxProcessors);
                    }
                }
            }
            catch (Exception e)
            {
                LOGGER.error("Unable to configure max CPU cores: " + e.getMessage(), e);
            }
        }

        return maxProcessors;
    }

    /**
     * Returns a shared ForkJoinPool whose parallelism is the max processor count.
     * @return the common Fork pool used by the parallel calculations
     */
    public static synchronized ForkJoinPool getCommonForkJoinPool() {
        // Parallelism is fixed from getMaxProcessorCount on the first call, so later limit changes
        // do not resize the pool. Passing null as the handler and false as asyncMode keeps default
        // uncaught-exception handling and stack-based local task scheduling.
        if (commonForkJoinPool == null) {
            commonForkJoinPool = new ForkJoinPool(getMaxProcessorCount(), new CommonForkJoinWorkerThreadFactory(), null, false);
        }
        return commonForkJoinPool;
    }

    /**
     * Wraps the default factory only to rename each worker; all workers get the same name.
     */
    private static final class CommonForkJoinWorkerThreadFactory implements ForkJoinPool.ForkJoinWorkerThreadFactory {
        @Override
        public final ForkJoinWorkerThread newThread(ForkJoinPool pool) {
            final ForkJoinWorkerThread worker = ForkJoinPool.defaultForkJoinWorkerThreadFactory.newThread(pool);
            worker.setName("ForkJoinPool.commonPool-worker-platform");
            return worker;
        }
    }

    /**
     * Declared at the end of the class; it is used only from getMaxProcessorCount, which runs
     * after class initialization has finished.
     */
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, Platform.class);

}
