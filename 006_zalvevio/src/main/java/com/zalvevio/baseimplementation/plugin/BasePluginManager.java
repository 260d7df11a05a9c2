/*
 * Discovers, registers, installs and removes plugins. At construction it reads the load files of
 * the dynamic and regular plugin directories into two id-keyed descriptor maps, then installs any
 * archives waiting in the pre-installed cpa folder. registerPluginJars and
 * registerDeveloperClasses feed class names from jar descriptions, a classpath resource list and
 * developer package files through checkPluginLine, parsePluginLine and the license checks
 * (isAlwaysAllowed, validateLicense) into registerClass, which hands each class to the first
 * accepting PluginRegistrant. Registrants must therefore be added with addPluginRegistrant before
 * those calls, or every class is logged as not recognized. installFromFile and
 * uninstallInstallable keep the load files on disk and the descriptor maps in step, and all jars
 * go into one static plugin class loader.
 */
package com.zalvevio.baseimplementation.plugin;

import static com.zalvevio.api.base.framework.installables.BasicDescriptor.INSTALLABLE_TYPES.DYNAMIC_PLUGIN;
import static com.zalvevio.api.base.framework.installables.BasicDescriptor.INSTALLABLE_TYPES.PLUGIN;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.framework.ClcPlugin;
import com.zalvevio.api.base.framework.FeatureSet;
import com.zalvevio.api.base.framework.PolicyDenialException;
import com.zalvevio.api.base.framework.ProgramFeature;
import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.framework.installables.BasicDescriptor;
import com.zalvevio.api.base.framework.installables.BasicDescriptor.INSTALLABLE_TYPES;
import com.zalvevio.api.base.framework.installables.Downloadable;
import com.zalvevio.api.base.framework.installables.InstallableDescriptor;
import com.zalvevio.api.base.framework.installables.Version;
import com.zalvevio.api.base.license.FeaturesetNotAllowedException;
import com.zalvevio.api.base.license.LicenseManager;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.misc.SilentMonitor;
import com.zalvevio.api.base.misc.TaskMonitor;
import com.zalvevio.api.base.plugin.PluginClassEntry;
import com.zalvevio.api.base.plugin.PluginClassEntry.PluginSource;
import com.zalvevio.api.base.plugin.PluginManager;
import com.zalvevio.api.base.plugin.PluginRegistrant;
import com.zalvevio.api.base.plugin.PluginValidator;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.ClcPluginProvider;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.MapOfMaps;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.framework.Policy;
import com.zalvevio.api.clc.location.LocationManager;
import com.zalvevio.api.clc.location.LocationManagerFactory;
import com.zalvevio.baseimplementation.license.Encrypter;
import com.zalvevio.baseimplementation.license.LmxCenter;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import org.slf4j.Logger;

/**
 * Instance state is kept in plain HashMaps with no locking; the only threads used are in developer
 * registration, and they just load and check classes before registration continues on the calling
 * thread.
 */
public class BasePluginManager extends PluginManager {

    private static final Logger LOGGER = ClcLogger.PluginManager;
    private final ApplicationContext applicationContext;

    /**
     * Base used by calculatePluginURL unless the plugins.url system property is set to a non-blank
     * value.
     */
    public static final String DEFAULT_PLUGIN_BASE_URL = "https://downloads.example";

    /**
     * One of these two folder names is appended to the base URL, chosen by ProgramInfo.isServer().
     */
    private static final String SERVER_PLUGIN_FOLDER = "serverplugins";
    private static final String WORKBENCH_PLUGIN_FOLDER = "plugins";

    /**
     * Jar entry that marks a jar as a plugin in checkPluginJar; registerClassesFromJar reads its
     * first line as a feature set and every later line as a plugin class line.
     */
    private static final String PLUGIN_DESCRIPTION = "plugin_description";
    
    /**
     * Descriptor file that parseProperties reads from a plugin's root dir; also the file name
     * handed to DownloadableTool when listing remote plugins.
     */
    public static final String PLUGIN_PROPERTIES = "plugin.properties";
    /**
     * Kept apart from plugin.properties in the same root dir; it holds the disabled flag and
     * cpa_file, and savePluginInstallationProperties rewrites it.
     */
    private static final String INSTALLATION_PROPERTIES = "installation.properties";

    /**
     * Static but set by every constructor, so the most recently built manager decides the URL used
     * by the static getDownloadableDynamicPlugins.
     */
    private static String pluginUrl = null;


    /**
     * Jars in this folder are registered by registerPreinstalledPlugins even when safemode is set.
     */
    protected static final String PREINSTALLED_PLUGINDIR = ProgramInfo.getProductHomeDir() + fs + "clc_plugins";
    private static final String TMP_SUBDIR = "tmp";
    private static final String CPA_SUBDIR = "cpa";
    private static final String LOAD_SUBDIR = "load";
    private static final String INSTALLED_SUBDIR = "installed";
    /**
     * Fixed once per JVM when the class loads; the millisecond suffix gives each run its own
     * folder, such as classload-1234 under the temp root, for the jar copies made by
     * addJarToClasspath.
     */
    public static final String PLUGIN_WORK_DIR = FileUtil.getTempRootFolder().getAbsolutePath() + fs + "classload-" + Long.toString(System.currentTimeMillis());
    protected static final String CLASS_LOADER_PATH = PLUGIN_WORK_DIR;
    /**
     * Key in each load file that names the install subdirectory; scanInstalled skips an entry
     * whose value is empty or missing.
     */
    private static final String KEY_DIRNAME = "dir_name";

    protected static final String KEY_SKIPPED = "SkippedUpdatesMap";

    /**
     * Path of the developer package file, which the pluginpackages_file system property can
     * override; a relative path is resolved against the working directory.
     */
    private static final String PLUGIN_PACKAGES = System.getProperty("pluginpackages_file", "zalvevio_pluginpackages");
    /**
     * Classpath resource listing, one per line, the names of further resources that each describe
     * one plugin.
     */
    private static final String PLUGIN_CLASSPATH_PACKAGES = "plugin_classpath_packages";

    /**
     * System property naming an extra developer package file, read after the default one.
     */
    private static final String EXTRA_PLUGIN_PACKAGES_KEY = "extra_pluginpackages";

    /**
     * Base types whose subclasses may be registered even when the feature set of their description
     * is not licensed. isAlwaysAllowed tests them with isAssignableFrom, so each entry names a
     * supertype, and names that fail to load are skipped.
     */
    private static final List<String> ALWAYS_ALLOWED_PACKAGES = Collections.unmodifiableList(CreateList.of("com.zalvevio.api.free.editors.framework.Editor", "com.zalvevio.api.free.workbench.PluginInitializer", "com.zalvevio.api.base.clcobject.ClcObjectPlugin", "com.zalvevio.base.algo.export.ExportAlgo", "com.zalvevio.api.base.io.ExportPlugin", "com.zalvevio.api.base.io.ImportPlugin", "com.zalvevio.api.progene.actions.ImportActionGroup", "com.zalvevio.gene.editors.vectoreditor.actions.VectorSelectionActionGroup", "com.zalvevio.gene.editors.vectoreditor.actions.VectorNameActionGroup",
            "com.zalvevio.progene.actions.StandardImportActionGroup", "com.zalvevio.genomics.gis.imports.feature.TrackImportActionGroup", "com.zalvevio.genomics.gis.imports.feature.ImportTrackAction", "com.zalvevio.genomics.ngsimport.action.SamImportGroup", "com.zalvevio.genomics.sam.action.SamImportAction", "com.zalvevio.main.experiment.actions.AddAnnotationsToExistingExperimentAction", "com.zalvevio.genomics.actions.referencedata.ReferenceDataMenuManagerAction", "com.zalvevio.api.free.help.AbstractPluginHelpAction",
            "com.zalvevio.main.tracklist.CreateTrackListFileMenuAction", "com.zalvevio.genomics.gis.download.DownloadGenomeAction", "com.zalvevio.api.free.framework.preferences.PreferencePlugin", "com.zalvevio.progene.refdata.ReferenceDataNavigator", "com.zalvevio.main.actions.welcomecenter.WelcomeCenterAction", "com.zalvevio.genomics.workspace.GenomicsEmptyPanelPlugin", "com.zalvevio.client.server.login.LoginLogoutAction", "com.zalvevio.client.server.init.ServerPluginInitializer", "com.zalvevio.client.server.actions.ServerActionGroup",
            "com.zalvevio.client.server.login.LoginLogoutAction", "com.zalvevio.client.server.login.DummyServerLoginAction", "com.zalvevio.client.server.login.LoginLogoutInitializer", "com.zalvevio.client.server.actions.PermissionsAction", "com.zalvevio.client.server.actions.LoginPreference", "com.zalvevio.client.server.actions.ServerUsersAndGroupsAction", "com.zalvevio.progene.actions.location.RemoveLocationAction", "com.zalvevio.plugins.persistencemodelnavigator.RebuildIndexAction", "com.zalvevio.client.grid.GridInit"));

    /**
     * Checked before the allow list, so a subclass of any type here is never always-allowed, even
     * if it also extends an allowed type.
     */
    private static final List<String> NEVER_ALLOWED_PACKAGES = Collections.unmodifiableList(CreateList.of("com.zalvevio.progene.workflow.editor.AbstractWorkflowEditor"));

    /**
     * Cached answer of isLocallyWriteable; writableChecked makes the file probe run at most once
     * per instance.
     */
    private boolean writable = false;
    
    private boolean writableChecked = false;
    
    /**
     * If true, enable loading test plugins. 
     */
	private boolean testmode = false;
	
    /**
     * When true, registerPluginJars registers only the pre-installed jars.
     */
    private boolean safemode = false;
    
    /**
     * When true, installFromFile may replace a regular plugin with an older version.
     */
    private boolean allowPluginDowngrade = false;

	/**
	 * Keyed by descriptor id. scanInstalled fills it at construction, installFromFile adds or
	 * replaces entries and uninstallInstallable removes them, so it mirrors the load files of the
	 * PLUGIN type.
	 */
	private final Map<String, InstallableDescriptor> installedPlugins = new HashMap<>();

	/**
	 * getTypeMap returns this map for every type other than PLUGIN, so it holds DYNAMIC_PLUGIN
	 * descriptors.
	 */
	private final Map<String, InstallableDescriptor> dynamicPlugins = new HashMap<>();
	
	/**
	 * Only developer package lines that sit beside a plugin.properties get an entry here;
	 * getCombinedPlugins merges this map first, so installed and dynamic entries with the same id
	 * win.
	 */
	private final Map<String, InstallableDescriptor> developerPlugins = new HashMap<>();
	/**
	 * Class name to parsed line. When a line overloads another class, that class's entry is
	 * removed, so getRegisteredDeveloperClasses lists only the newest class in an overload chain.
	 */
	private final Map<String, PluginStringEntry> developerClassesMap = new HashMap<>();
	/**
	 * Names of the classes that some registrant accepted in registerClass.
	 */
	private final Set<String> inventory = new HashSet<>();
	
	/**
	 * Plugin id to class name to class, filled by registerClass and read by getRegisteredPlugins
	 * and BaseClcPluginProvider.
	 */
	private final MapOfMaps<String, String, Class<ClcPlugin>> registeredTools = MapOfMaps.createEmpty();
	
	/**
	 * Used both as the group id for the class-loader copy and as the id that pre-installed classes
	 * are registered under.
	 */
	public static final String SOURCE_PREINSTALLED_PLUGINS = "preinstalled_plugins";
	public static final String SOURCE_DEVELOPER_CLASSES = "developer_classes";

	/**
	 * Sub folder of the cpa folder holding pre-installed cpa files, which are installed at startup
	 */
	private static final String CPA_PREINSTALL_FOLDER_NAME = "preinstalled";

    /**
     * registerClass tries these in insertion order, and the first one whose fits returns true
     * takes the class.
     */
    private final List<PluginRegistrant<?>> pluginRegistrants = new ArrayList<>();
	/**
	 * Shared by all instances; reinitPluginClassloader replaces it and publishes it as
	 * ApplicationContext.PLUGIN_CLASS_LOADER, and addJarToClasspath adds jars to whichever loader
	 * is current.
	 */
	private static ClcClassLoader clcLoader;
	
	/**
	 * Set by failed compatibility, license, validation or registration steps and never cleared in
	 * this class.
	 */
	private boolean problemsObserved = false;

	/**
	 * Asked by installFromFile whether the user accepts a plugin's agreement text; protected so
	 * subclasses can supply another delegate.
	 */
	protected PluginAgreementDelegate agreementDelegate = new PluginAgreementDelegate();

	/**
	 * Call to create all needed plugin directories.
	 */
	private static void createAllDirs() {
		// For every type it makes the install and load dirs, plus the cpa dir when getCPADir
		// returns one. Each mkdirs sits in its own try, so a failure for one dir does not stop the
		// rest, and mkdirs simply returns false for dirs that already exist.
		for (INSTALLABLE_TYPES type : INSTALLABLE_TYPES.values()) {
			LOGGER.info("creating dirs for " + type);
			try {
				File dir = new File(getInstallDir(type));
				dir.mkdirs();
			} catch (Exception e) {
				LOGGER.error("", e);
			}
			try {
				File dir = new File(getLoadDir(type));
				dir.mkdirs();
			} catch (Exception e) {
				LOGGER.error("", e);
			}
			try {
				String d = getCPADir(type);
				if (d != null) {
					File dir = new File(d);
					dir.mkdirs();
				}
			} catch (Exception e) {
				LOGGER.error("", e);
			}
		}

		// The shared tmp dir sits under the PLUGIN location and is used by installFromFile for
		// every type.
		try {
			File dir = new File(getPluginTmpLocation());
			dir.mkdirs();
		} catch (Exception e) {
			LOGGER.error("", e);
		}
	}
	
	@Override
	public String getName() {
		return "plugins";
	}

    @Override
    public void addPluginRegistrant(PluginRegistrant<?> registrant) {
        pluginRegistrants.add(registrant);
    }

	/**
	 * Scans the installed plugins and installs any pre-installed cpa files.
	 */
	public BasePluginManager(ApplicationContext appContext) {
        // Only the exact string "true" turns test mode on; it lets checkPluginLine accept class
        // lines that start with "!".
        if (System.getProperty("testmode", "false").equals("true")) {
            LOGGER.info("Test mode enabled, enabling registration of test classes...");
            testmode = true;
        }
        this.applicationContext = appContext;
		// Computed before scanning and written to the static field that all instances share.
		pluginUrl = calculatePluginURL();
		try {
			// Load files are scanned first, so checkPreinstalledCpaFiles finds ids that are
			// already installed and treats matching archives as updates instead of failing on the
			// existing load file.
			scanPluginsAndResources();
		} catch (Exception e) {
			LOGGER.error("", e);
		}
		checkPreinstalledCpaFiles();
	}

    @Override
	public List<Downloadable> getAvailableUpdates(boolean includeSkippedUpdates) {
		return new ArrayList<>();
	}

    @Override
	public void installFromUrl(Downloadable d, TaskMonitor monitor) throws Exception {
	}
	
	/**
	 * Call to set all pugins from load folder to list.
	 */
	public void scanPluginsAndResources() {
		// Dynamic plugins are scanned before regular ones; each type goes into its own map, so the
		// order only affects the log.
		try {
			scanInstalled(INSTALLABLE_TYPES.DYNAMIC_PLUGIN);
			scanInstalled(INSTALLABLE_TYPES.PLUGIN);
		} catch (Exception e) {
			LOGGER.error("", e);
		}
	}

	/**
	 * Example: on a server, with the plugins.url property unset, the result is the default base,
	 * then "/serverplugins/", then the running API version formatted by toStringForUrl. A blank
	 * property falls back to the default base as well.
	 */
	private String calculatePluginURL() {
		String baseUrl = DEFAULT_PLUGIN_BASE_URL;
		if (!System.getProperty("plugins.url", "").isBlank()) {
			baseUrl = System.getProperty("plugins.url");
		}
		return baseUrl + "/" + (ProgramInfo.isServer() ? SERVER_PLUGIN_FOLDER : WORKBENCH_PLUGIN_FOLDER)
				+ "/" + ProgramInfo.getApiVersion().toStringForUrl();
	}


	private void checkPreinstalledCpaFiles() {
		// Picks every file in the preinstalled sub folder of the PLUGIN cpa dir whose name ends in
		// "cpa". A missing folder makes listFiles return null, and nothing is installed.
		File[] preInstalledCpaFiles = new File(getCPADir(INSTALLABLE_TYPES.PLUGIN), CPA_PREINSTALL_FOLDER_NAME).listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith("cpa");
			}
		});
		if (preInstalledCpaFiles != null) {
			for (File preInstalledCpaFile : preInstalledCpaFiles) {
				try {
					// Installed with retainOldInstallDir set, so an update keeps the previous
					// install directory on disk.
					installFromFile(
							preInstalledCpaFile,
							new SilentMonitor(),
							INSTALLABLE_TYPES.PLUGIN,
							true
					);
				}
				catch (Exception e) {
				}
				finally {
					// Deleted whether installation succeeded or failed, so each archive is tried
					// only once; failures are not logged here.
					preInstalledCpaFile.delete();
				}
			}
		}
	}

	/**
	 * Iterates the specified installed plugin dir, and generates descriptors
	 */
	private void scanInstalled(INSTALLABLE_TYPES type) {
		// Each load file in the type's load dir names, under dir_name, a subdirectory of the
		// install dir. That subdirectory is parsed into a descriptor that is marked
		// loaded-at-startup and stored by id, so a later file with the same id overwrites an
		// earlier one.
		try {
			LOGGER.info("Scanning " + type.getName() + " directory...");
			File installedDir = new File(getLoadDir(type));
			// Only names ending in .properties are read; other files in the load dir are ignored.
			File[] items = installedDir.listFiles(propertyFilter);
			if (items != null) {
				for (int i = 0; i < items.length; i++) {
					LOGGER.info("  - Processing entry: " + items[i].getCanonicalPath());
					try {
						Properties p = new Properties();
						InputStream in = new FileInputStream(items[i]);
						p.load(in);
						in.close();
						String resDirName = p.getProperty(KEY_DIRNAME, "");
						// An empty dir_name would resolve to the install dir itself, so it is
						// rejected and only this entry is skipped.
						if (resDirName.equals("")) {
							throw new Exception("Empty load record");
						}
						String resDir = getInstallDir(type) + fs + resDirName;
						InstallableDescriptor d = parseProperties(resDir, type);
						LOGGER.info("  - Adding resource to the list");
						d.setLoadedAtStartup(true);
						getTypeMap(type).put(d.getId(), d);
					} catch (Exception e) {
						// A failure on one load file is logged at info level, and the loop goes on
						// with the next file.
						LOGGER.info("Unable to load " + type.name() + " in: " + items[i] + " (ignoring)", e);
					}
				}
			} else {
				LOGGER.warn("Unable to list files in \"{}\" when scanning installed plugins of type \"{}\", ignoring",
						installedDir, type);
			}
		} catch (Exception e) {
			LOGGER.error("An error occurred when scanning installed plugins of type \"{}\"", type, e);
		}
	}

	/**
	 * Parse an InstalableDescriptor from the properties file
	 */
	private static InstallableDescriptor parseProperties(String path, INSTALLABLE_TYPES type) throws Exception {
		// path is the plugin root dir; a missing plugin.properties there throws to the caller,
		// which verify turns into a corrupt-description error.
		InputStream in = new FileInputStream(path + fs + PLUGIN_PROPERTIES);
		Properties p = new Properties();
		p.load(in);
		in.close();
		InstallableDescriptor d = new InstallableDescriptor(p, path, type);
		// A null type, as used for developer plugins, skips this block, so only the base
		// descriptor is built.
		if (type == INSTALLABLE_TYPES.PLUGIN || type == INSTALLABLE_TYPES.DYNAMIC_PLUGIN) {
			try {
				d.setPlugin(true);
				in = new FileInputStream(path + fs + INSTALLATION_PROPERTIES);
				// New instance, so the installation properties are not merged
				// with the plugin properties
				p = new Properties();
				// A missing installation.properties is not an error: the exception is caught
				// below, and the descriptor keeps its defaults of enabled and no cpa file.
				p.load(in);
				if (p.get("disabled").equals("true")) {
					d.setDisabled(true);
				}
				d.setCpaFile(p.getProperty("cpa_file", null));
				in.close();
			} catch (Exception e) {
				LOGGER.debug("No installation properties found");
			}
			try {
				// A missing jar is only logged and the descriptor is still returned; verify later
				// rejects it because its plugin jar file is null.
				File jar = getPluginJarFile(d);
				d.setPluginJarFile(jar);
			} catch (Exception e) {
				LOGGER.error("", e);
			}
			try {
				// A manifest attribute clcplugin equal to "true" marks jars whose
				// plugin_description and license.properties are read through Encrypter's cipher
				// stream.
				JarFile jar = d.getPluginJar();
				String clcAtt = jar.getManifest().getMainAttributes().getValue("clcplugin");
				if(clcAtt != null && clcAtt.equals("true")) {
					d.setClcPlugin(true);
				}
				jar.close();
			} catch (Exception e) {
				LOGGER.info("Error while checking clcplugin attribute (ignoring)", e);
			}
		}
		return d;
	}

	/**
	 * Get the plugin jar file. Throw exception on error
	 */
	private static File getPluginJarFile(InstallableDescriptor d) throws Exception {
		// Every .jar in the root dir that contains a plugin_description entry is a candidate; when
		// several match, the one listed last by listFiles is kept, and when none match an
		// exception is thrown.
		File dir = new File(d.getRootDir());
		File pluginJarFile = null;
		LOGGER.debug("Scanning " + dir.getPath() + " for jars");
		File[] jarList = dir.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(".jar");
			}
		});
		for (int i = 0; i < jarList.length; i++) {
			JarFile jar = checkPluginJar(jarList[i]);
			if (jar != null) {
				pluginJarFile = jarList[i];
			}
		}
		if (pluginJarFile == null) {
			throw new Exception("No plugin jar file found");
		}
		return pluginJarFile;
	}

	/**
	 * Get an instance of the license-properties embedded in a plugin jar file
	 * (license.properties inside the jar). Return null otherwise (error or
	 * doesn't exist)
	 */
	private static Properties getLicensePropertiesFromPlugin(InstallableDescriptor d) {
		// Returns properties only when the jar has a license.properties entry and the descriptor
		// is a clc plugin; the entry is decrypted through Encrypter before it is loaded. Any
		// failure is logged and gives null.
		try {
			JarFile jarFile = d.getPluginJar();
			JarEntry propEntry = jarFile.getJarEntry("license.properties");
			Properties pluginProps = new Properties();
			if (propEntry != null && d.isClcPlugin()) {
				InputStream is = jarFile.getInputStream(propEntry);
				InputStream inputS = new BufferedInputStream(Encrypter.getCipherInputStream(is));
				pluginProps.load(inputS);
				inputS.close();
			} else {
				jarFile.close();
				return null;
			}
			return pluginProps;
		} catch (Exception e) {
			LOGGER.warn("", e);
			return null;
		}
	}

	/**
	 * Checks for the developer plugin packages file (by default
	 * "zalvevio_pluginpackages") containing the lines needed to declare all the
	 * developer plugins. If the file exists, it will be read, syntax checked
	 * and required plugins registered.
	 */
	@Override
	public void registerDeveloperClasses() {
		// The default package file is always tried; when it does not exist the helper logs this at
		// info level and registers nothing from it.
		LOGGER.info("Registering Developer Plugins");
		File packageFile = new File(PLUGIN_PACKAGES);
		registerDeveloperClasses(packageFile);

		try {
			// The extra file is read only when the property is non-empty; it is processed
			// completely after the default file, so its classes register after all of the default
			// file's classes.
			String extraPluginClasses = System.getProperty(EXTRA_PLUGIN_PACKAGES_KEY, "");
			if(extraPluginClasses.length() > 0) {
				File extraPluginDescriptor = new File(extraPluginClasses);
				LOGGER.info("Registering Extra Developer Plugins in " + extraPluginDescriptor.getAbsolutePath());
				registerDeveloperClasses(extraPluginDescriptor);
			}
		} catch (Exception e) {
			LOGGER.error("", e);
		}
	}

	private void registerDeveloperClasses(File packageFile) {
		// Each non-comment, non-blank line is a path to a plugin file. That file's first line is a
		// feature set and each later line is a plugin class line, optionally followed by OVERLOAD
		// and the name of the class it replaces.
		try(BufferedReader reader = new BufferedReader(new FileReader(packageFile))) {
			String line = null;
			/**
			 * Classes are loaded and validated in parallel. Each entry gets a counter value, so the
			 * entries can be registered afterwards in the order they were declared.
			 */
			List<Pair<Integer, PluginClassEntry<ClcPlugin>>> entriesToLoad = Collections.synchronizedList(new ArrayList<>());
			// The pool is sized by Platform.getMaxProcessorCount; only Class.forName and
			// validateLicense run on it.
			ExecutorService executor = Executors.newFixedThreadPool(Platform.getMaxProcessorCount());
			// Shared across all plugin files named in one package file, so priorities follow
			// declaration order across files: two classes in the first file and one in the second
			// get 1, 2 and 3.
			int globalLineCounter = 0; //A counter used for load order.
			while ((line = reader.readLine()) != null) {
				if (line.startsWith("#") || line.isBlank()) {
					continue;
				}
//				Check to see if the specified file has description.
				File pluginFile = new File(line);
				File pluginPropFile = new File(pluginFile.getParent(), PLUGIN_PROPERTIES);
				InstallableDescriptor descriptor = null;
				try {
					// A plugin.properties beside the plugin file turns the entry into a developer
					// plugin with its own id; parseProperties is called with a null type, so no
					// installation properties or jars are read.
					if (pluginPropFile.exists()) { //Plugin description detected
						descriptor = parseProperties(pluginPropFile.getParentFile().getAbsolutePath(), null);
						descriptor.setPlugin(true);
						descriptor.setDeveloperPlugin(true);

					}
				} catch (Exception e) {
					LOGGER.debug("Failed to read plugin properties: {}" ,pluginPropFile.getAbsolutePath());
				}

				String pluginId;
				if (descriptor != null) { //Plugin description was found
					pluginId = descriptor.getId();
					// If two lines yield the same id, the later descriptor replaces the earlier
					// one.
					developerPlugins.put(pluginId, descriptor);
				}
				else {
					pluginId = null;
				}


				String pluginString = null;
				try(BufferedReader pReader = new BufferedReader(new FileReader(pluginFile))) {
					pluginString = pReader.readLine();
					LicenseManager licenseManager = applicationContext.getLicenseManager();
					// Approval needs both conditions: the feature set must be in the full feature
					// set and must also pass checkFeature.
					boolean approved = licenseManager.getFeatureSet().containedInFullSet(pluginString);
					
					if (!licenseManager.checkFeature(pluginString)) {
						approved = false;
						LOGGER.error("Loading of developer plugins from: " + line + " prohibited by license (Required featureset: " + pluginString + ")");
					}
					pluginString = pReader.readLine();
					while (pluginString != null) {
						// normal package test and remove overload
						ClassLoader cl = getClassLoader();
						String pluginStringName = pluginString;
						// Strips any OVERLOAD suffix and surrounding whitespace to get the plain
						// class name that isAlwaysAllowed loads; parsePluginLine does its own
						// split of the full line later.
						if (pluginStringName.contains("OVERLOAD")) {
							pluginStringName = pluginStringName.split("OVERLOAD")[0];
						}
						pluginStringName = pluginStringName.trim();
						if(checkPluginLine(pluginString)) {
							if (approved || isAlwaysAllowed(cl, pluginStringName)) {
								PluginStringEntry entry = parsePluginLine(pluginString);
								String pluginClassName = entry.getPluginClassName();
								// Records the class and drops the record of the class it
								// overloads, if any.
								developerClassesMap.put(pluginClassName, entry);
								String overloadingClassName = entry.getOverloadingClassName();
								if (overloadingClassName != null) {
									developerClassesMap.remove(overloadingClassName);
								}
								// The priority is taken on the reading thread before the task is
								// submitted, so the final order follows the file even though tasks
								// finish in any order.
								globalLineCounter++;
								int loadPriority = globalLineCounter;
								executor.submit(() -> {
									try {
										// Class.forName with one argument uses the loader that
										// defined this class, not the plugin class loader.
										Class<ClcPlugin> pClass = (Class<ClcPlugin>) Class.forName(pluginClassName);
										PluginClassEntry<ClcPlugin> classEntry = new PluginClassEntry(pClass, overloadingClassName,
												PluginClassEntry.PluginSource.DEVELOPER_CLASSES, pluginId);
										if (validateLicense(classEntry)) {
											// The list is synchronized because several pool
											// threads add to it at once.
											entriesToLoad.add(Pair.of(loadPriority,classEntry));
										}
									} catch (Throwable e1) {
										LOGGER.warn("Class '" + pluginClassName + "'", e1);
									}
								});
							} 
						}

						pluginString = pReader.readLine();
					}
					pReader.close();
				} catch (FileNotFoundException fnfe) {
					LOGGER.warn(pluginFile + " not found");
				} catch (IOException ioe) {
					LOGGER.warn("IO error when reading file: " + pluginFile);
				}
			}
			// All tasks must finish before sorting; the ten-day limit makes this wait in effect
			// unbounded, and an interrupt ends the wait early.
			executor.shutdown();
			try {
				executor.awaitTermination(10, TimeUnit.DAYS);
			} catch (InterruptedException e) {
			}
			//Sort by load priority
			Collections.sort(entriesToLoad, Comparator.comparingInt(entry -> entry.left()));
			//Register plugins here to avoid concurrency issues.
			for (Pair<Integer, PluginClassEntry<ClcPlugin>> pluginClassEntry : entriesToLoad) {
				// Registration runs on the calling thread, in priority order, so registrants and
				// the shared maps are touched by one thread only.
				registerClass(pluginClassEntry.right(), SOURCE_DEVELOPER_CLASSES);
			}

		} catch (FileNotFoundException fnfe) {
			LOGGER.info("\"zalvevio_pluginpackages\" file not found. No developer plugins are registered");
		} catch (IOException ioe) {
			LOGGER.warn("", ioe);
		}
	}

	/**
	 * This method will scan the classpath for any plugin description files
	 * (resources) that must be registered as plugins.
	 */
	private void registerClasspathPlugins() {
		// Each non-blank line of the plugin_classpath_packages resource that does not start with #
		// names another resource, which registerPluginFromClasspath handles; a failure for one
		// resource is logged, and reading goes on with the next line.
		LOGGER.info("Registering built-in plugins from classpath");
		ClassLoader cl = ApplicationContext.PLUGIN_CLASS_LOADER;
		InputStream packagesStream = cl.getResourceAsStream(PLUGIN_CLASSPATH_PACKAGES);
		if (packagesStream == null) {
			LOGGER.info("  - The resource: " + PLUGIN_CLASSPATH_PACKAGES + " resource was not found, no classpath plugins were registered");
			return;
		}
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(packagesStream))) {
			String line = null;
			try {
				line = reader.readLine();
			} catch (IOException ioe) {
				LOGGER.warn("IO error when reading " + PLUGIN_CLASSPATH_PACKAGES + ". No classpath/webstart plugins are registered");
				return;
			}
			while (line != null) {
				if (!line.startsWith("#") && !line.trim().equals("")) {
					try {
						registerPluginFromClasspath(line);
					} catch (Exception e) {
						LOGGER.error("", e);
					}
				}
				try {
					line = reader.readLine();
				} catch (IOException ioe) {
					LOGGER.error("", ioe);
					return;
				}
			}
		} catch (IOException ioe) {
			LOGGER.error("", ioe);
		}
	}

	/**
	 * Register a plugin from a specified classpath resource.
	 */
	private void registerPluginFromClasspath(String pluginDescriptorResource) throws Exception {
		// Resources are looked up through the plugin class loader. The first line is the feature
		// set; when checkFeature rejects it, only always-allowed classes are registered.
		ClassLoader cl = ApplicationContext.PLUGIN_CLASS_LOADER;
		InputStream pluginDescrInputStream = cl.getResourceAsStream(pluginDescriptorResource.trim());
		if (pluginDescrInputStream == null) {
			LOGGER.error("The plugin description: " + pluginDescriptorResource + " was not found, skipping plugin....");
			return;
		}
		BufferedReader pReader = null;
		pReader = new BufferedReader(new InputStreamReader(pluginDescrInputStream));
		String pluginString = pReader.readLine();
		boolean approved = true;
		if (!applicationContext.getLicenseManager().checkFeature(pluginString)) {
			LOGGER.info("Loading of plugin prohibited by license. Feature not allowed: " + pluginString + ". Will load editors and objects.");
			approved = false;
		}
		pluginString = pReader.readLine();
		while (pluginString != null) {
			if(checkPluginLine(pluginString)) {
				if (approved || isAlwaysAllowed(cl, pluginString)) {
					PluginStringEntry entry = parsePluginLine(pluginString);
					String pluginClassName = entry.getPluginClassName();
					// ClassLoader.loadClass loads the class without initializing it, unlike the
					// Class.forName call in loadClassFromJar.
					Class<ClcPlugin> pClass = (Class<ClcPlugin>) cl.loadClass(pluginClassName);
					String overloadingClassName = entry.getOverloadingClassName();
					// Built without a plugin id, unlike jar and developer entries.
					PluginClassEntry<ClcPlugin> pluginClassEntry = new PluginClassEntry<ClcPlugin>(pClass, overloadingClassName, PluginClassEntry.PluginSource.CLASSPATH_PLUGIN);
					if (validateLicense(pluginClassEntry)) {
						registerClass(pluginClassEntry, null); 
					}
				} 
			} 
			pluginString = pReader.readLine();
		}
		pReader.close();
	}


	private static void reinitPluginClassloader() {
		// Stores the loader returned by initPluginClassLoader both in the static field and in
		// ApplicationContext, so addJarToClasspath and class lookups use the same loader. It runs
		// in the static initializer and again at the start of registerPluginJars.
		clcLoader = DelegatingClassLoader.getSharedInstance().initPluginClassLoader();
		ApplicationContext.PLUGIN_CLASS_LOADER = clcLoader;
	}

	@Override
	public List<Throwable> registerPluginJars() {
		// Order: reset the loader, register the pre-installed jars, then, unless safemode is set,
		// the classpath list, the dynamic plugins and the installed plugins. Errors from class
		// loading are collected and returned; errors in the classpath list are only logged.
		ArrayList<Throwable> errors = new ArrayList<Throwable>();
		reinitPluginClassloader();
		errors.addAll(registerPreinstalledPlugins());
		if (!safemode) {
			registerClasspathPlugins();
			errors.addAll(registerDynamicPlugins());
			errors.addAll(registerInstalledPlugins());
		} else {
			LOGGER.info("Safe-mode enabled. Installed plugins will not be loaded.");
		}
		return errors;
	}

	private ArrayList<Throwable> registerPreinstalledPlugins() {
		LOGGER.info("Registering pre-installed plugins...");
		ArrayList<Throwable> errors = new ArrayList<>();
		File dir = new File(PREINSTALLED_PLUGINDIR);
		if (!dir.isDirectory()) {
			return errors;
		}
		File[] files = dir.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(".jar");
			}
		});
		// File sorts by path name, so a.jar registers before b.jar on every run.
		java.util.Arrays.sort(files);
		for (int i = 0; i < files.length; i++) {
			try {
				File pluginJarFile = files[i];
				JarFile jar = checkPluginJar(pluginJarFile);
				// A jar without a plugin_description entry is logged as an error and skipped.
				if (jar == null) {
					throw new Exception("Error reading the plugin jar file");
				}
				boolean isCLCPlugin = false;
				try {
					// Any failure reading the manifest leaves isCLCPlugin false, so the
					// description is then read unencrypted.
					JarFile tmpJar = new JarFile(pluginJarFile);
					String clcAtt = tmpJar.getManifest().getMainAttributes().getValue("clcplugin");
					if(clcAtt != null && clcAtt.equals("true")) {
						isCLCPlugin = true;
					}
					tmpJar.close();
				} catch (Exception e) {
					// nop
				}
				// Added as non-commercial and not uninstallable, so addJarToClasspath never copies
				// pre-installed jars.
				addJarToClasspath(SOURCE_PREINSTALLED_PLUGINS, pluginJarFile, false, false);
				errors.addAll(registerClassesFromJar(SOURCE_PREINSTALLED_PLUGINS, pluginJarFile,
						isCLCPlugin, false, false, PluginSource.PREINSTALED_PLUGIN));
			} catch (FeaturesetNotAllowedException fnae) {
				// ignored
			} catch (Exception e) {
				LOGGER.error("Error whle loading pre-installed plugin: " + files[i].getPath(), e);
			}
		}
		return errors;
	}
	
	private ArrayList<Throwable> registerDynamicPlugins() {
		LOGGER.info("Registering Dynamic plugins...");
		ArrayList<Throwable> errors = new ArrayList<Throwable>();
		// Works on a copy of the map values sorted ascending by getLoadOrder: orders 5, 1 and 3
		// register as 1, 3, 5. Disabled descriptors appear in the logged order but are not
		// registered.
		List<InstallableDescriptor> plugins = new ArrayList<InstallableDescriptor>(this.dynamicPlugins.values());
		Comparator<InstallableDescriptor> comp = new Comparator<InstallableDescriptor>() {
			@Override
			public int compare(InstallableDescriptor o1, InstallableDescriptor o2) {
				return o1.getLoadOrder() - o2.getLoadOrder();
			}
		};
		Collections.sort(plugins, comp);
		
		LOGGER.info("Plugin load-order:");
		for (InstallableDescriptor installableDescriptor : plugins) {
			LOGGER.info(installableDescriptor.getId() + " (Load order: " + installableDescriptor.getLoadOrder() + ")");
		}
		
		Iterator<InstallableDescriptor> it = plugins.iterator();
		while (it.hasNext()) {
			try {
				InstallableDescriptor d = it.next();
				LOGGER.info("  - Registering dynamic plugin: " + d.getId() + " - " + d.getName() + " "
						+ d.getLongVersionString());
				if (!d.isDisabled()) {
					errors.addAll(registerPlugin(d));
				}
			} catch (Exception e) {
				LOGGER.info("Error while registering plugin (ignoring). Message: " + e.getMessage());
			}
		}
		return errors;
	}
	
	private ArrayList<Throwable> registerInstalledPlugins() {
		LOGGER.info("Registering installed plugins...");
		ArrayList<Throwable> errors = new ArrayList<Throwable>();
		// Same sequence as registerDynamicPlugins, applied to the PLUGIN map; failures here are
		// logged with their stack trace.
		List<InstallableDescriptor> plugins = new ArrayList<InstallableDescriptor>(this.installedPlugins.values());
		Comparator<InstallableDescriptor> comp = new Comparator<InstallableDescriptor>() {
			@Override
			public int compare(InstallableDescriptor o1, InstallableDescriptor o2) {
				return o1.getLoadOrder() - o2.getLoadOrder();
			}
		};
		Collections.sort(plugins, comp);
		
		LOGGER.info("Plugin load-order:");
		for (InstallableDescriptor installableDescriptor : plugins) {
			LOGGER.info(installableDescriptor.getId() + " (Load order: " + installableDescriptor.getLoadOrder() + ")");
		}
		
		Iterator<InstallableDescriptor> it = plugins.iterator();
		while (it.hasNext()) {
			try {
				InstallableDescriptor d = it.next();
				LOGGER.info("  - Registering installed plugin: " + d.getId() + " - " + d.getName() + " "
						+ d.getLongVersionString());
				if (!d.isDisabled()) {
					errors.addAll(registerPlugin(d));
				}
			} catch (Exception e) {
				LOGGER.warn("Error while registrering plugin (ignoring).", e);
			}
		}
		return errors;
	}
	
	/**
	 * Load a plugin, performing all necessary checks
	 */
	private List<Throwable> registerPlugin(InstallableDescriptor d) throws Exception {
		// Every false result of checkPlugin has already marked the descriptor denied with a
		// reason.
		boolean okToLoad = checkPlugin(d);
		if (!okToLoad) {
			problemsObserved = true;
			throw new Exception("Error during plugin check");
		}
		try {
			JarFile jar = d.getPluginJar();
			if (jar == null) {
				problemsObserved = true;
				throw new Exception("Error reading the plugin jar file");
			}
			// The main jar is added as commercial when the descriptor says so. canUninstall is
			// true only for the PLUGIN type, which on Windows makes addJarToClasspath load a copy.
			addJarToClasspath(d.getName(), d.getPluginJarFile(), d.isCommercial(), d.getType().equals(INSTALLABLE_TYPES.PLUGIN));
			
			// Add any additional jars
			File libDir = new File(d.getLibDir());
			if (libDir.isDirectory()) {
				// Every .jar in the lib dir is added under the plugin's name; a name ending in
				// .enc.jar is added as commercial, whatever the descriptor says.
				for (File lib : libDir.listFiles((dir, name) -> name.endsWith(".jar"))) {
					boolean encrypted = lib.getName().endsWith(".enc.jar");
					addJarToClasspath(d.getName(), lib, encrypted, d.getType().equals(INSTALLABLE_TYPES.PLUGIN));
				}
			}
			
			// The validator class is looked up through the plugin class loader, so it can come
			// from the jars added just above.
			if (!validatePluginJar(ApplicationContext.PLUGIN_CLASS_LOADER, jar, d)) {
				displayPluginError(d, "    - Plugin validation failed");
				okToLoad = false;
			}
			try {
				jar.close();
			} catch (Exception ignorable) {
			}
			if (!okToLoad) {
				problemsObserved = true;
				// A validation failure is returned as an error instead of thrown, so the caller
				// records it and goes on.
				d.setDenied(true, "Plugin validation failed");
				List<Throwable> errors = new ArrayList<Throwable>();
				errors.add(new Exception("Error during plugin validation."));
				return errors;
			}
			// Classes are registered with the descriptor id as group, and that id becomes their
			// key in registeredTools.
			List<Throwable> errors = registerClassesFromJar(d.getId(), d.getPluginJarFile(), d.isClcPlugin(), d.isCommercial(), d.getType().equals(PLUGIN), PluginSource.INSTALLED_PLUGIN);
			jar.close();
			return errors;
		} catch (FeaturesetNotAllowedException fnae) {
			LOGGER.error("  - Error while registering plugin");
			d.setDenied(true, "Feature set not allowed by license");
			throw fnae;
		} catch (Exception e) {
			displayPluginError(d, e.getMessage());
			problemsObserved = true;
			LOGGER.error("  - Error while registering plugin", e);
			d.setDenied(true, "An error occurred while registering plugin classes");
			throw e;
		}
	}
	
	private List<Throwable> registerClassesFromJar(String groupdId, File jarFile, boolean isCLCPlugin, boolean isCommercial, boolean canUninstall, PluginSource source)
			throws FeaturesetNotAllowedException, Exception {
		// Opens the jar file afresh. With no plugin_description entry nothing is registered and an
		// empty list is returned.
		JarFile jar = new JarFile(jarFile);
		List<Throwable> errors = new ArrayList<Throwable>();
        LOGGER.info("Registering classes from jar: " + jarFile.getName());
		ZipEntry entry = jar.getEntry(PLUGIN_DESCRIPTION);
		if (entry != null) {
			InputStream zipStream;
			// Descriptions of clc plugins are decrypted through Encrypter; all others are read as
			// plain text.
			if (isCLCPlugin) {
				zipStream = Encrypter.getCipherInputStream(jar.getInputStream(entry));
			} else {
				zipStream = jar.getInputStream(entry);
			}
			if (zipStream != null) {
				// If no plugin class loader is set, the description is not read and nothing is
				// registered.
				if (ApplicationContext.PLUGIN_CLASS_LOADER != null) {
					InputStreamReader in = new InputStreamReader(zipStream);
					BufferedReader reader = new BufferedReader(in);
					// The first line is the feature set; if checkFeature rejects it, only
					// always-allowed classes from the later lines are loaded.
					String line = reader.readLine().trim();
					boolean approved = true;
					LicenseManager m = applicationContext.getLicenseManager();
					if (!m.checkFeature(line)) {
						LOGGER.info("Feature set not allowed: " + line);
						approved = false;
					}
					line = reader.readLine();
					while (line != null) {
						ClassLoader classLoader = ApplicationContext.PLUGIN_CLASS_LOADER;
						if(checkPluginLine(line)) {
							if(approved || isAlwaysAllowed(classLoader, line)) {
								PluginStringEntry parsePluginLine = parsePluginLine(line);
								// Load errors are collected per class, so one bad line does not
								// stop the remaining lines.
								errors.addAll(loadClassFromJar(groupdId, classLoader, parsePluginLine, source));
							} 
						} 
						line = reader.readLine();
					}
					in.close();
				}
				zipStream.close();
			}
		}
		jar.close();
		return errors;
	}

	private static Field getField(Class<?> clazz, String fieldName) {
		// getFields returns public fields only, inherited ones included; null means the class has
		// no such public field.
		Field[] fields = clazz.getFields();
		for (Field f : fields) {
			if(f.getName().equals(fieldName)) {
				return f;
			}
		}
		return null;
	}
	
	private static ProgramFeature getProgramFeatureFromClass(Class<?> clazz) {
		// Reads a public static String field PLUGIN_GROUP as a ProgramFeature. It returns null
		// when the field is missing, is not a String or cannot be accessed, and isAlwaysAllowed
		// treats null as no feature restriction.
		Field pluginGroup = getField(clazz, "PLUGIN_GROUP");
		if(pluginGroup == null) {
			return null;
		}
		try {
			Object value = pluginGroup.get(null);
			if (!(value instanceof String)) {
				return null;
			}
			String group = (String) value;
			ProgramFeature feature = ProgramFeature.instanceOf(group);
			return feature;
		} catch (IllegalArgumentException | IllegalAccessException e) {
			return null;
		}
	}
	
	private boolean isAlwaysAllowed(ClassLoader loader, String fullClassName) {
		// Checks run in this order: the class must load; a PLUGIN_GROUP feature outside the
		// licensed full set denies; a subtype of a never-allowed type denies; a subtype of an
		// always-allowed type allows; anything else is denied. Example: a class extending
		// ExportPlugin with no PLUGIN_GROUP is allowed even though its jar's feature set is not
		// licensed.
		Class<?> clazz = loadClass(loader, fullClassName.trim());
		if (clazz != null) {
			LicenseManager m = applicationContext.getLicenseManager();
			FeatureSet featureSet = m.getFeatureSet();
			ProgramFeature feature = getProgramFeatureFromClass(clazz);
			boolean hasRestriction = feature != null && !featureSet.containedInFullSet(feature);
			if(hasRestriction) {
				return false;
			}
			for (String dontInclude : NEVER_ALLOWED_PACKAGES) {
				Class<?> dontIncludeClass = loadClass(loader, dontInclude);
				// isAssignableFrom is also true for the listed type itself, not only for its
				// subclasses.
				if (dontIncludeClass != null && dontIncludeClass.isAssignableFrom(clazz)) {
					return false;
				}
			}
			for (String exception : ALWAYS_ALLOWED_PACKAGES) {
				Class<?> exceptionRoot = loadClass(loader, exception);
				if (exceptionRoot != null && exceptionRoot.isAssignableFrom(clazz)) {
					return true;
				}
			}
		}
		return false;

	}

	
	private static Class<?> loadClass(ClassLoader loader, String className) {
		// Only ClassNotFoundException becomes null; linkage errors still propagate to the caller.
		try {
			Class<?> clazz = loader.loadClass(className);
			return clazz;
		} catch (ClassNotFoundException e) {
			return null;
		}
	}


	/**
	 * This method dynamically loads a jar file into the plugin
	 * classloader.
	 */
	private final static void addJarToClasspath(String groupId, File jar, boolean commercial, boolean canUninstall) throws Exception {
		File jarFileToAdd = jar;
		// On Windows, uninstallable jars are copied to PLUGIN_WORK_DIR/<groupId>/ and the copy is
		// what the loader opens; on other platforms the original file is added.
		if (Platform.isWindows() && canUninstall) {
			File cpath = new File(PLUGIN_WORK_DIR);
			if (!cpath.exists()) {
				cpath.mkdirs();
				cpath.deleteOnExit();
			}
			File destDir = new File(CLASS_LOADER_PATH + fs + groupId);
			destDir.mkdirs();
			// deleteOnExit deletes in the reverse order of registration, so at JVM exit the copied
			// jar goes first and then its now-empty folders.
			destDir.deleteOnExit();
			File dest = new File(destDir, jar.getName());
			FileUtil.copyFile(jar, dest);
			dest.deleteOnExit();
			jarFileToAdd = dest;
		}
		LOGGER.info("    - Adding file to classloader: " + jarFileToAdd);
		// Commercial jars go through addCommercialJar and all others through addJar on the current
		// loader.
		if (commercial) {
			clcLoader.addCommercialJar(jarFileToAdd);
		} else {
			clcLoader.addJar(jarFileToAdd);
		}
	}

	/**
	 * Will return true if the descriptor represents a plugin that is
	 * compatible with the current software API.
	 */
	private final boolean checkCompatibility(InstallableDescriptor d) {
		LOGGER.info("Checking compatibility of plugin: " + d.getId());
		// Comma-separated workbench feature sets, each trimmed: "a, b" checks a and then b. Each
		// must pass checkFeature or, on a limited license, be among getFeatureIds(false).
		StringTokenizer featuresetTokenizer = new StringTokenizer(d.getWorkbenchFeatureset(), ",");
		LicenseManager licenseManager = applicationContext.getLicenseManager();
		while (featuresetTokenizer.hasMoreTokens()) {
			String featureset = featuresetTokenizer.nextToken().trim();
			boolean isLimitedButAllowed = licenseManager.isLimited() && licenseManager.getFeatureSet().getFeatureIds(false).contains(featureset);
			if (!licenseManager.checkFeature(featureset) && !isLimitedButAllowed) {
				LOGGER.warn("Feature set not found: " + featureset);
				d.setDenied(true, "The plugin " + d.getName() + " is not compatible with this software. Missing feature set: " + featureset + ".");
				problemsObserved = true;
				return false;
			}
		}
		// Denied feature sets work the other way round: any one that the license grants makes the
		// plugin incompatible.
		StringTokenizer deniedTokenizer = new StringTokenizer(d.getDeniedFeatureset(), ",");
		while (deniedTokenizer.hasMoreTokens()) {
			String featureset = deniedTokenizer.nextToken().trim();
			if (licenseManager.checkFeature(featureset)) {
				LOGGER.warn("Denied feature set found: " + featureset);
				d.setDenied(true, "The plugin " + d.getName() + " is not compatible with this software. Denied feature set: " + featureset + ".");
				problemsObserved = true;
				return false;
			}
		}
		// The message says the plugin is for an older product when the running API version is
		// greater than the plugin's, and for a newer one otherwise.
		if (!checkPluginApiVersion(d)) {
			LOGGER.warn("API version not allowed: " + d.getWbApiVersion());
			String apiVerisonErrString;
			if (ProgramInfo.getApiVersion().greaterThan(d.getWbApiVersion())) {
				apiVerisonErrString = "The plugin " + d.getName() + " is made for an older version of this product (plugin API version " + d.getWbApiVersion() + ").";
			} else {
				apiVerisonErrString = "The plugin " + d.getName() + " is made for a newer version of this product (plugin API version " + d.getWbApiVersion() + ").";
			}
			d.setDenied(true, apiVerisonErrString);
			problemsObserved = true;
			return false;
		}
		Optional<Date> expiryDate = d.getExpiryDate();
		// Only an expiry date strictly before now denies; for the message the date is formatted in
		// the default locale's medium style, with "unknown" used if formatting fails.
		if (expiryDate.isPresent() && expiryDate.get().before(new Date())) {
			String dateString = "unknown";
			try {
				DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
				dateString = df.format(expiryDate.get());
			} catch (Exception e) {
				// nop
			}
			d.setDenied(true, "The plugin " + d.getName() + " expired on: " + dateString);
			problemsObserved = true;
			return false;
		}
		return true;
	}
	
	/**
	 * Will return true if the descriptor can be loaded.
	 */
	private final boolean checkPlugin(InstallableDescriptor d) {
		// Rules run in this order and stop at the first failure: compatibility, then a license for
		// clc plugins, then the deny list. The deny list refuses the plugin when any id it denies
		// is installed, enabled and not itself denied.
		boolean compatible = checkCompatibility(d);
		if (!compatible) {
			return false;
		}
		if (d.isClcPlugin()) {
			boolean result = checkPluginLicense(d);
			if (!result) {
				d.setDenied(true, "No valid license could be found for the plugin");
				problemsObserved = true;
				return false;
			}
		}
		Iterator<String> denyIterator = d.getDenyIterator();
		while (denyIterator.hasNext()) {
			String denyId = (String) denyIterator.next();
			if (isInstalled(denyId, PLUGIN)) {
				InstallableDescriptor deniedDescriptor = getDescriptor(denyId, PLUGIN);
				if (!deniedDescriptor.isDisabled() && !deniedDescriptor.isDenied()) {
					String deniedByName = getDescriptor(denyId, PLUGIN).getName();
					d.setDenied(true, "The plugin " + d.getName() + " can not be loaded because " + deniedByName + " is installed.");
					return false;
				}
			}
		}
		return true;
	}

	private static boolean checkPluginApiVersion(BasicDescriptor pid) {
		// The plugin is allowed only when its API version is not above the running one and has the
		// same major number: running 24.1 accepts 24.0 and 24.1 but rejects 24.2 and 23.5.
		Version plugin = pid.getWbApiVersion();
		Version wb = ProgramInfo.getApiVersion();
		if (plugin.greaterThan(wb)) {
			return false;
		}
		if (plugin.getMajor() != wb.getMajor()) {
			return false;
		} else {
			return true;
		}
	}

	private static JarFile checkPluginJar(File file) {
        // Returns a non-null JarFile only when the file opens and has a plugin_description entry.
        // The jar is already closed, so callers use the result as a yes-or-no answer.
        ZipEntry entry = null;
        JarFile jar = null;
        try {
            jar = new JarFile(file);
            entry = jar.getEntry(PLUGIN_DESCRIPTION);
            jar.close();
        } catch (IOException e) {
        	LOGGER.error("", e);
        }
        if (entry == null) {
            return null;
        } else {
            return jar;
        }
	}
	
	private static boolean validatePluginJar(ClassLoader classloader, JarFile jar, InstallableDescriptor record) {
		// A null record or an empty validator class name allows registration. Otherwise the named
		// PluginValidator is built through its no-argument constructor and given the jar, and the
		// result of validate decides; any failure to load or run it denies.
		try {
			LOGGER.info("    - Validating plugin: " + jar.getName());
			boolean validationResult = false;
			if(record == null) {
				LOGGER.info("    - Plugin has no properties-file... registration allowed");
				return true;
			}
			String descClassName = record.getValidatorClass();
			if (descClassName.equals("")) {
				LOGGER.debug("    - No validator class found... registration allowed");
				return true;
			}
			try {
				LOGGER.info("      - Validator: " + descClassName);
				Class<?> descClass = classloader.loadClass(descClassName);
				PluginValidator v = (PluginValidator) descClass.getDeclaredConstructor().newInstance();
				v.setJarFile(jar);
				validationResult = v.validate();
			} catch (Exception cnfe) {
				LOGGER.error("    - Plugin validation failed... registration denied", cnfe);
				return false;
			}
			LOGGER.info("    - Plugin validated with result: " + validationResult);
			return validationResult;
		} catch (Exception e) {
			LOGGER.error("", e);
		}
		return false;
	}

	protected boolean checkPluginLicense(InstallableDescriptor d) {
		// Only commercial clc plugins need a license.properties inside the jar, which is stored on
		// the descriptor. A limited LmxCenter accepts at once; otherwise, for a non-workbench
		// feature set, LmxCenter.checkPluginLicense must not throw. All other plugins pass.
		if(d.isClcPlugin() && d.isCommercial()) {
			Properties licenseProps = getLicensePropertiesFromPlugin(d);
			if(licenseProps == null) {
				LOGGER.warn("    - No license key found");
				return false;
			}
			d.setLicenseProperties(licenseProps);
			try {
				if (LmxCenter.getInstance().isLimited()) {
					return true;
				}
				if (!LmxCenter.getInstance().getFeatureSet().isWorkbench()) {
					LmxCenter.getInstance().checkPluginLicense(d);
				}
			} catch (Exception e) {
				return false;
			}
			return true;
		} else {
			return true;
		}
	}

	private Map<String, InstallableDescriptor> getTypeMap(INSTALLABLE_TYPES type) {
		// PLUGIN maps to installedPlugins; every other type, DYNAMIC_PLUGIN included, maps to
		// dynamicPlugins.
		switch (type) {
		case PLUGIN:
			return this.installedPlugins;
		default:
			return this.dynamicPlugins;
		}
	}

	/**
	 * Return the InstallableDescriptor instance for the specified id and type, null on error (does not exist).
	 */
	private InstallableDescriptor getDescriptor(String id, INSTALLABLE_TYPES type) {
		try {
			return (InstallableDescriptor) getTypeMap(type).get(id);
		} catch (Exception e) {
			LOGGER.error("", e);
		}
		return null;
	}
	
	/**
	 * Get all the currently installed plugins, as a new sorted list.
	 */
	@Override
	public List<InstallableDescriptor> getInstalledPlugins() {
		// Sorted by InstallableDescriptor's natural order; callers may change the returned list
		// without affecting the map.
		ArrayList<InstallableDescriptor> l = new ArrayList<>(this.installedPlugins.values());
		Collections.sort(l);
		return l;
	}
	
	@Override
	public List<InstallableDescriptor> getDynamicPlugins() {
		ArrayList<InstallableDescriptor> l = new ArrayList<>(this.dynamicPlugins.values());
		Collections.sort(l);
		return l;
	}
	
	@Override
	public final boolean isLocallyWriteable() {
		// Probe: create a file named after the current millisecond in the PLUGIN install dir and
		// ask canWrite on it. Any exception records false, and the probe file is removed only at
		// JVM exit.
		if (writableChecked) {
			return writable;
		}
		try {
			File testFile = new File(getInstallDir(PLUGIN) + fs + System.currentTimeMillis());
			testFile.createNewFile();
			writable = testFile.canWrite();
			writableChecked = true;
			testFile.deleteOnExit();
		} catch (Exception e) {
			writable = false;
			writableChecked = true;
		}
		return writable;
	}
		
	@Override
	public final boolean isPluginDirectoryWritable() {
		return this.isLocallyWriteable();
	}
		
	private InstallableDescriptor getPluginDescriptor(String id) {
		// The dynamic map is searched first, so an id present in both maps resolves to its dynamic
		// descriptor.
		InstallableDescriptor d = getDescriptor(id, INSTALLABLE_TYPES.DYNAMIC_PLUGIN);
		if(d == null) {
			d = getDescriptor(id, INSTALLABLE_TYPES.PLUGIN);
		}
		if(d != null) {
			return d;
		}
		return null;
	}
	
	public boolean isPluginInstalled(String id) {
		return getPluginDescriptor(id) != null;
	}
	
	@Override
	public boolean exists(Downloadable downloadable) {
		return getPluginDescriptor(downloadable.getId()) != null;
	}

	private boolean isInstalled(String id, INSTALLABLE_TYPES type) {
		// Both types search both maps, so an id installed as a dynamic plugin also counts as
		// installed for PLUGIN.
		switch (type) {
		case PLUGIN:
			return isPluginInstalled(id);
		case DYNAMIC_PLUGIN:
			return isPluginInstalled(id);
		}
		return false;
	}
	
	/**
	 * Will return true if something went wrong during startup. 
	 */
	@Override
	public boolean problemsObserved() {
		return problemsObserved;
	}

	public String getPluginRootPath(String pluginId) {
        // Looks in the same order as getPluginDescriptor and returns null for an unknown id.
        InstallableDescriptor d = this.getDescriptor(pluginId, INSTALLABLE_TYPES.DYNAMIC_PLUGIN);
        if(d == null) {
            d = this.getDescriptor(pluginId, INSTALLABLE_TYPES.PLUGIN);
        }
        if(d != null) {
        	return d.getRootDir();
        }
        return null;
	}
	
	@Override
	public String getPluginExecPath(String pluginId) {
		InstallableDescriptor d = this.getDescriptor(pluginId, INSTALLABLE_TYPES.DYNAMIC_PLUGIN);
		if (d == null) {
			d = this.getDescriptor(pluginId, INSTALLABLE_TYPES.PLUGIN);
		}
		if (d != null) {
			return d.getExecDir();
		}
		return null;
	}
	
	@Override
	public void installPluginFromFile(File cpaFile, TaskMonitor monitor) throws Exception {
		// Updates schedule the old install directory for deletion at exit;
		// installPluginFromFileRetainOld keeps it.
		installFromFile(cpaFile, monitor, PLUGIN);
	}

	public void installPluginFromFileRetainOld(File cpaFile, TaskMonitor monitor) throws Exception {
		installFromFile(cpaFile, monitor, PLUGIN, true);
	}

	public void installFromFile(File file, TaskMonitor monitor, INSTALLABLE_TYPES type) throws Exception {
		installFromFile(file, monitor, type, false);
	}

	public String installFromFile(File file, TaskMonitor monitor, INSTALLABLE_TYPES type, boolean retainOldInstallDir) throws Exception {
		// The monitor is told to expect six steps. On any exception the tmp dir, the new install
		// dir and the copied archive are removed, the monitor ends with an error, and the
		// exception is rethrown.
		monitor.startSubTask("Installing " + type, 6);
		// One timestamp names both folders: id p at time 1700 extracts to tmp/1700 and installs to
		// p_1700.
		String timestamp = "" + System.currentTimeMillis();
		String tmpPath = getPluginTmpLocation() + fs + timestamp;
		File tmpDir = new File(tmpPath);
		File installDir = null;
		boolean update = false;
		File oldInstallDir = null;
		File cpaFile = null;
		try {
			LOGGER.info("Installing " + type + " from file: " + file.getName());
			InstallableDescriptor descriptor = extractAndVerify(file, tmpDir, monitor, type);
			installationStarted(descriptor, type);
			InstallableDescriptor alreadyInstalled = getDescriptor(descriptor.getId(), type);
			if (alreadyInstalled != null) { // Plugin exists
				// A downgrade is refused only for PLUGIN and only when allowPluginDowngrade is
				// false; equal versions pass, so reinstalling the same version counts as an
				// update.
				if (type.equals(PLUGIN) && !allowPluginDowngrade && alreadyInstalled.getVersion().greaterThan(descriptor.getVersion())) {
					throw new Exception("A more recent version of this " + type + " is already installed.");
				}
				LOGGER.info("An existing " + type + " will be replaced/updated");
				oldInstallDir = new File(alreadyInstalled.getRootDir());
				update = true;
			}
			LOGGER.info("Checks passed, installing...");
			// The agreement is shown for a new regular plugin, or for an update that changes the
			// major version; the second argument tells the delegate whether the vendor id differs
			// from the literal compared here.
			if (descriptor.getType().equals(PLUGIN) && (!update || (alreadyInstalled.getMajorVersion() != descriptor.getMajorVersion()))) {
                boolean agreementAccepted = agreementDelegate.showPluginAgreement(descriptor.getEulaText(), !descriptor.getVendorId().equals("zalvevio"), descriptor.getName());
                if (!agreementAccepted) {
                    throw new LicenseNotAcceptedException("Plugin license agreement was not accepted");
                }
			}
			monitor.step("Installing the " + type);
			guiDelay();
			String installDirName = descriptor.getId() + "_" + timestamp;
			// A fresh folder per install, so the old version's files remain until cleanup.
			String installPath = getInstallDir(type) + fs + installDirName;
			installDir = new File(installPath);
			install(descriptor, tmpDir, installDir);
			LOGGER.info("Files installed, configuring...");
			monitor.step("Configuring the " + type);
			guiDelay();
			if (type == PLUGIN || type == DYNAMIC_PLUGIN) {
				String cpaDir = getCPADir(type);
				if(cpaDir != null) {
					// The archive copy keeps its original file name. getCPADir is never null for
					// these two types, so this branch always runs.
					cpaFile = new File(cpaDir, file.getName());
					FileUtil.copyFile(file, cpaFile);
					descriptor.setCpaFile(cpaFile.getName());
				}
				checkIncludedWorkflows(tmpDir, descriptor, installDir, monitor);
				// Writes installation.properties into the new root, so the next scanInstalled
				// reads the disabled flag and cpa_file from there.
				savePluginInstallationProperties(descriptor);
				setExecPermmissions(descriptor.getExecDir());
				LOGGER.info("Successfully installed " + type);
				if (descriptor.isClcPlugin()) {
					// For commercial clc plugins this stores the license properties on the new
					// descriptor.
					checkPluginLicense(descriptor);
				}
			}
			File loaderFile = new File(getLoadDir(type) + fs + getLoadFileName(descriptor));
			// A new install fails if a load file <id>.properties already exists; an update
			// overwrites it with the new folder name.
			if (loaderFile.exists() && !update) {
				throw new Exception("A " + type + " with the same ID is already installed");
			}
			try {
				OutputStream out = new FileOutputStream(loaderFile);
				Properties p = new Properties();
				p.put(KEY_DIRNAME, installDirName);
				p.store(out, "Loader specification for " + type);
				out.close();
			} catch (IOException ioe) {
				throw new Exception("The " + type + " loader file could not be created.");
			}
			if (update) {
				// The map entry is swapped only after the load file is written, so memory never
				// points at a folder that disk does not name.
				getTypeMap(type).remove(descriptor.getId());
			}
			getTypeMap(type).put(descriptor.getId(), descriptor);
			monitor.step("Removing temporary files");
			guiDelay();
			if (update && !retainOldInstallDir) {
				try {
					FileUtil.deleteDirectoryOnExit(oldInstallDir);
				} catch (Exception ioe) {
					LOGGER.error("", ioe);
				}
			}
			try {
				// The old archive is deleted unless it is the very path just copied, which
				// File.equals detects when an identically named archive is reinstalled.
				if (alreadyInstalled != null) {
					String cpaDir = getCPADir(type);
					String cpaName = alreadyInstalled.getCpaFile();
					File oldCPAFile = new File(cpaDir, cpaName);
					if(cpaFile == null || !cpaFile.equals(oldCPAFile)) {
						oldCPAFile.delete();
					}
				}
				FileUtil.deleteDirectory(tmpDir);
			} catch (Exception ioe1) {
				LOGGER.error("", ioe1);
			}
			// Each id that the new descriptor replaces and that is installed is uninstalled with
			// the same monitor; a failure there is only logged.
			Iterator<String> replaceIterator = descriptor.getReplacesIterator();
			while (replaceIterator.hasNext()) {
				String replace = replaceIterator.next();
				if (isInstalled(replace, type)) {
					try {
						LOGGER.info("Uninstalling " + type + " with id: " + replace);
						uninstallInstallable(replace, type, monitor);
					} catch (Exception e1) {
						LOGGER.error("Unable to uninstall " + type + ": " + replace);
					}
				}
			}
			if (update) {
				monitor.endSubTaskWithSuccess("Update successful", "The " + type + "  was successfully updated.");
			} else {
				monitor.endSubTaskWithSuccess("Installation successful", "The " + type + " was successfully installed.");
			}
			return descriptor.getId();
		} catch (Exception e) {
			try {
				FileUtil.deleteDirectory(tmpDir);
				FileUtil.deleteDirectory(installDir);
				if (cpaFile != null) {
					cpaFile.delete();
				}
			} catch (Exception de) {
				LOGGER.error("", de);
			}
			if (update) {
				monitor.completeTask();
				monitor.endSubTaskWithError("Update error", e.getMessage());
			} else {
				monitor.completeTask();
				monitor.endSubTaskWithError("Installation error", e.getMessage());
			}
			// Declined agreements, incompatibility and cancellation are logged at info level
			// without a stack trace; all other errors at error level with one.
			if (e instanceof LicenseNotAcceptedException || e instanceof NotCompatibleException || e instanceof CancelledException) {
				LOGGER.info("The " + type + " file \"" + file.getName() + "\" could not be installed: " + e.getMessage());
			} else {
				LOGGER.error("The " + type + " file \"" + file.getName() + "\" could not be installed", e);
			}
			throw e;
		}
	}
	
	private void checkIncludedWorkflows(File tmpDir, InstallableDescriptor d, File installDir, TaskMonitor monitor) throws CancelledException {
		// Each file under workflows in the extracted archive goes to installWorkflow with the new
		// install dir. Cancellation is checked after each file, so a cancel throws once the
		// current workflow is done.
		File cpwTmpDir = new File(tmpDir, "workflows");
		if (cpwTmpDir.isDirectory()) {
			File[] listFiles = cpwTmpDir.listFiles();
			if (!Null.isEmpty(listFiles)) {
				int wfCounter = 1;
				monitor.startSubTask("Installing Plugin Workflows", listFiles.length);
				for (File each : listFiles) {
					monitor.step(FileUtil.removeExtension(each.getName()), wfCounter++);
					installWorkflow(each, installDir);
					if (monitor.isCancelled()) {
						throw new CancelledException("Installation was cancelled by the user");
					}
				}
			}
		}
	}

    /**
     * Does nothing in this class; it is called once for each extracted workflow file.
     */
    protected void installWorkflow(File file, File installDir) {
    }
	
	/**
	 * Extract the specified zipFile to the specified destDir and verify the content
	 */
	private InstallableDescriptor extractAndVerify(File zipFile, File destDir, TaskMonitor monitor, INSTALLABLE_TYPES type) throws Exception {
		// destDir must not exist yet: mkdirs returns false for an existing directory, which aborts
		// the install.
		if (!destDir.mkdirs()) {
			throw new Exception("Unable to create tmp dir");
		}
		monitor.step("Extracting the " + type);
		FileUtil.unzip(zipFile, destDir, false, NullActivity.INSTANCE);
		guiDelay();
		return verify(destDir, monitor, type);
	}
	
	/**
	 * Verify the extracted content of tmpDir
	 */
	private InstallableDescriptor verify(File tmpDir, TaskMonitor monitor, INSTALLABLE_TYPES type) throws Exception {
		// Parse failures become a corrupt-description error after the tmp dir is deleted, and
		// incompatibility becomes NotCompatibleException carrying the denial message. The deny
		// list is then checked as in checkPlugin, and a plugin without a detected jar is rejected.
		monitor.step("Verifying the " + type);
		guiDelay();
		InstallableDescriptor d = null;
		try {
			d = parseProperties(tmpDir.getPath(), type);
		} catch (Exception e) {
			LOGGER.error("", e);
		}
		if (d == null) {
			FileUtil.deleteDirectory(tmpDir);
			throw new Exception("The " + type + " description file is corrupt.");
		}
		boolean compatible = checkCompatibility(d);
		if (!compatible) {
			throw new NotCompatibleException(d.getDeniedMsg());
		}
		Iterator<String> denyIterator = d.getDenyIterator();
		while (denyIterator.hasNext()) {
			String denyId = (String) denyIterator.next();
			if (isInstalled(denyId, PLUGIN)) {
				InstallableDescriptor deniedDescriptor = getDescriptor(denyId, PLUGIN);
				if (!deniedDescriptor.isDisabled() && !deniedDescriptor.isDenied()) {
					String deniedByName = getDescriptor(denyId, PLUGIN).getName();
					throw new Exception("The " + type + " " + d.getName() + " can not be installed because " + deniedByName + " is installed.");
				}
			}
		}
		if ((type == PLUGIN || type == DYNAMIC_PLUGIN)) {
			if (d.getPluginJarFile() == null) {
				FileUtil.deleteDirectory(tmpDir);
				throw new Exception("No suitable plugin jar file was found");
			}
		}
		return d;
	}
	
	/**
	 * Copy the extracted files to the installation directory
	 */
	private static void install(InstallableDescriptor d, File tmpDir, File installDir) throws Exception {
		// installDir must be new; if copying fails, both the tmp and install dirs are removed.
		if (installDir.exists()) {
			FileUtil.deleteDirectory(tmpDir);
			throw new Exception("The installation dir already exists");
		}
		if (!installDir.mkdirs()) {
			FileUtil.deleteDirectory(tmpDir);
			throw new Exception("Unable to create installation directory.");
		}
		boolean filesCopied;
		try {
			FileUtil.copyDir(tmpDir, installDir);
			filesCopied = true;
		} catch (Exception e) {
			LOGGER.error("", e);
			filesCopied = false;
		}
		if (!filesCopied) {
			try {
				FileUtil.deleteDirectory(tmpDir);
				FileUtil.deleteDirectory(installDir);
			} catch (Exception de) {
			}
			throw new Exception("Unable to copy fles to the installation directory.");
		}
		// After the copy, the root dir becomes the canonical install path and the plugin jar is
		// looked up again there, keeping the name found.
		d.setRootDir(installDir.getCanonicalPath());
		if (d.isPlugin()) {
			try {
				File jar = getPluginJarFile(d);
				File newJar = new File(installDir.getCanonicalPath() + File.separator + jar.getName());
				d.setPluginJarFile(newJar);
				LOGGER.info("Setting main plugin jar-file to: " + newJar.getName());
			} catch (Exception e) {
				throw new Exception("The plugin " + d.getName() + " does not contain a valid jar-file.");
			}
		}
	}
	
	/**
	 * Thrown by installFromFile when the agreement is declined; it is logged at info level.
	 */
	public static final class LicenseNotAcceptedException extends Exception {
		private static final long serialVersionUID = 2597954186138693450L;

		public LicenseNotAcceptedException(String message) {
			super(message);
		}

	}
	/**
	 * Thrown by verify when checkCompatibility fails; the message is the descriptor's denial
	 * reason.
	 */
	public static final class NotCompatibleException extends Exception {
		private static final long serialVersionUID = 2597954186138693450L;

		public NotCompatibleException(String message) {
			super(message);
		}
	}
	/**
	 * Thrown by checkIncludedWorkflows when the monitor reports cancellation.
	 */
	public static final class CancelledException extends Exception {
		private static final long serialVersionUID = 2597954186138693450L;

		public CancelledException(String message) {
			super(message);
		}
	}

	/**
	 * Does nothing in this class; it is called after each monitor step of install and uninstall.
	 */
	protected void guiDelay() {
	}
	
	@Override
	public void uninstallPlugin(String id, TaskMonitor monitor) {
		uninstallInstallable(id, PLUGIN, monitor);
	}
	
	public void uninstallInstallable(String id, INSTALLABLE_TYPES type, TaskMonitor monitor) {
		// The monitor is told to expect three steps. Order: delete the archive copy, delete the
		// load file, and only if that succeeds remove the map entry and schedule the root dir for
		// deletion at exit. An unknown id, or a load file that cannot be deleted, ends the subtask
		// with an error and leaves the map unchanged.
		monitor.startSubTask("Uninstalling " + type.name(), 3);
		monitor.step("Unregistering " + type.name());
		guiDelay();
		InstallableDescriptor descriptor = getDescriptor(id, type);
		if (descriptor == null) {
			monitor.endSubTaskWithError("Unable to uninstall the " + type.name(), "The " + type.name() + " was not found.");
			return;
		}
		uninstallationStarted(descriptor, type);
		try {
			String cpaFileName = descriptor.getCpaFile();
			if (getCPADir(type) != null && cpaFileName != null) {
				File cpaFile = new File(getCPADir(type), cpaFileName);
				cpaFile.delete();
			}
		} catch (Exception e) {
			LOGGER.error("", e);
		}
		boolean success = false;
		try {
			File loadFile = new File(getLoadDir(type) + fs + getLoadFileName(descriptor));
			// File.delete returns false when the load file is missing or cannot be removed.
			success = loadFile.delete();
		} catch (Exception e) {
			LOGGER.error("", e);
		}
		if (!success) {
			monitor.endSubTaskWithError("Unable to uninstall the " + type.name(), "The files could not be removed.");
			return;
		}
		getTypeMap(type).remove(id);
		monitor.step("Deleting files");
		try {
			LOGGER.info("  - deleting the plugin dir");
			File pluginDir = new File(descriptor.getRootDir());
			FileUtil.deleteDirectoryOnExit(pluginDir);
		} catch (Exception e) {
			LOGGER.error("", e);
		}
		monitor.endSubTaskWithSuccess(StringTools.capitalizeFirstLetter(type.name().toLowerCase()) + " uninstalled", "The " + type.name().toLowerCase() + " was successfully uninstalled.");
	}

	protected void installationStarted(InstallableDescriptor descriptor, INSTALLABLE_TYPES type) {
	}

	protected void uninstallationStarted(InstallableDescriptor descriptor, INSTALLABLE_TYPES type) {
	}

	@Override
	public boolean enablePlugin(String pluginId, TaskMonitor monitor) {
		monitor.startSubTask("Enabling plugin", 1);
		// Looks only in the PLUGIN map. An already enabled plugin returns true at once; if saving
		// fails, the flag is set back so memory matches disk.
		InstallableDescriptor d = getDescriptor(pluginId, PLUGIN);
		if (!d.isDisabled()) {
			return true;
		}
		d.setDisabled(false);
		boolean saved = savePluginInstallationProperties(d);
		if (!saved) {
			d.setDisabled(true);
			monitor.endSubTaskWithError("Plugin enable error", "The plugin was not enabled because of an error.");
			return false;
		}
		return true;
	}
	
	@Override
	public boolean disablePlugin(String pluginId, TaskMonitor monitor) {
		monitor.startSubTask("Disabling plugin", 1);
		// Same pattern as enablePlugin, in the other direction, and it also ends the subtask with
		// success.
		InstallableDescriptor d = getDescriptor(pluginId, PLUGIN);
		if (d.isDisabled()) {
			return true;
		}
		d.setDisabled(true);
		boolean saved = savePluginInstallationProperties(d);
		if (!saved) {
			d.setDisabled(false);
			monitor.endSubTaskWithError("Plugin disable error", "The plugin was not disabled because of an error.");
			return false;
		}
		monitor.endSubTaskWithSuccess("Plugin disabled", "The plugin was successfully disabled.");
		return true;
	}
	
	private static boolean savePluginInstallationProperties(InstallableDescriptor d) {
		try {
			// Overwrites installation.properties in the plugin root with the descriptor's current
			// installation properties.
			OutputStream out = new FileOutputStream(d.getRootDir() + fs + INSTALLATION_PROPERTIES);
			d.getInstallationProperties().store(out, "Plugin Installation");
			out.close();
		} catch (IOException ioe) {
			LOGGER.error("", ioe);
			return false;
		}
		return true;
	}
	
	private static void setExecPermmissions(String path) {
		// Walks every file below the exec dir and sets it executable for all users, since
		// ownerOnly is false. A missing dir is skipped, and any error only logs a warning.
		try {
			File dir = new File(path);
			if (!dir.exists()) {
				return;
			}
			LOGGER.info("Setting exec permissions for: " + path);
			File[] list = dir.listFiles();
			for (File f : list) {
				Files.walkFileTree(f.toPath(), new SimpleFileVisitor<Path>() {
					public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
						file.toFile().setExecutable(true, false);
						return FileVisitResult.CONTINUE;
					}
				});
			}
		} catch (Exception e) {
			LOGGER.warn("There was an error setting Exec permissions");
		}
	}
	
	public final List<Downloadable> getDownloadablePlugins() throws IOException, PolicyDenialException {
		return getDownloadables();
	}

	public final List<Downloadable> getDownloadablePlugins(boolean includeLicenseContents) throws IOException, PolicyDenialException {
		return getDownloadables(includeLicenseContents);
	}
	
	@Override
	public final List<Downloadable> getDownloadables() throws IOException, PolicyDenialException {
		return getDownloadables(false);
	}
	
	private final List<Downloadable> getDownloadables(boolean includeLicenseContents) throws IOException, PolicyDenialException {
		// The policy entry plugin_download must be allowed, or PolicyDenialException is thrown.
		// The list comes from pluginUrl, and with includeLicenseContents the name license.html is
		// also passed to DownloadableTool.
		if (!Policy.getInstance().getPolicyEntryAllowed("plugin_download")) {
			throw new PolicyDenialException();
		}
		return DownloadableTool.getDownlodables(pluginUrl, "plugin_list", PLUGIN_PROPERTIES, true, (includeLicenseContents ? "license.html" : ""));
	}
	
	public static final List<Downloadable> getDownloadableDynamicPlugins() throws IOException {
		// Static variant that uses the URL set by the latest constructor and makes no policy
		// check.
		return DownloadableTool.getDownlodables(pluginUrl, "plugin_list", PLUGIN_PROPERTIES, true);
	}

	@Override
	public final boolean checkForUpdates(TaskMonitor monitor) {
		// For each remote plugin whose id is installed, an update is found when its version or API
		// version is higher, when at the same version the installed copy is beta and the remote is
		// not, when both are beta and the remote beta number is higher, or when it is marked
		// uninstall. Example: installed 2.0 beta 1 and remote 2.0 beta 3 is an update.
		monitor.startSubTask("Checking for updates", 4);
		monitor.step("Downloading lists...");
		List<Downloadable> plugins = null;
		try {
			plugins = getDownloadablePlugins();
		} catch (Exception e) {
			LOGGER.warn("Error when checking [" + pluginUrl + "] for updates: " + e.getMessage());
			monitor.endSubTaskWithError("An error occurred while checking for updates", "Please check " + (ProgramInfo.isServer() ? "the server" : "your") + " Internet connection and retry.");
			return false;
		}
		try {
			if (monitor.isCancelled()) {
				return false;
			}
			boolean found = false;
			monitor.step("Processing plugins...");
			Iterator<Downloadable> it = plugins.iterator();
			while (it.hasNext()) {
				Downloadable d = (Downloadable) it.next();
				if (isPluginInstalled(d.getId())) {
					InstallableDescriptor p = getDescriptor(d.getId(), PLUGIN);
					boolean update = false;
					if (d.getVersion().greaterThan(p.getVersion())) {
						update = true;
					}
					if (d.getWbApiVersion().greaterThan(p.getWbApiVersion())) {
						update = true;
					}
					if (d.getVersion().equals(p.getVersion())) {
						if (p.isBeta() && !d.isBeta()) {
							update = true;
						}
						if (p.isBeta() && d.isBeta() && d.getBetaVersion() > p.getBetaVersion()) {
							update = true;
						}
					}
					if (d.isUninstall()) {
						update = true;
					}
					// A candidate counts only if checkPluginApiVersion accepts it; otherwise any
					// earlier available update on the descriptor is cleared.
					if (update && checkPluginApiVersion(d)) {
						d.setUpdate(true);
						LOGGER.info(" - Update found for plugin: " + d.getId());
						p.setUpdateAvailable(d);
						found = true;
					} else {
						p.setUpdateAvailable(null);
					}
				}
				// Separately, every installed id that the remote plugin replaces gets it as its
				// available update.
				Iterator<String> replaceIterator = d.getReplacesIterator();
				while (replaceIterator.hasNext()) {
					String replace = replaceIterator.next();
					if (isPluginInstalled(replace)) {
						InstallableDescriptor r = getDescriptor(replace, PLUGIN);
						LOGGER.info(" - Replacement found for plugin: " + r.getId());
						d.setUpdate(true);
						r.setUpdateAvailable(d);
						found = true;
					}
				}
			}
			if (monitor.isCancelled()) {
				return false;
			}
			if (found) {
				monitor.endSubTaskWithSuccess("Updates are available", "Please use the manager to update your plugins.");
			} else {
				monitor.endSubTaskWithError("No updates found", "All your plugins are up to date.");
			}
			return found;
		} catch (Exception e) {
			monitor.endSubTaskWithError("Unable to check for updates", "An error occured while processing the list of updates.");
		}
		return false;
	}
	
	/**
	 * Returned paths end with the separator; any type other than these two gets "", whereas
	 * getCPADir returns null.
	 */
	private static String getInstallDir(INSTALLABLE_TYPES type) {
		LocationManager locationManager = LocationManagerFactory.getInstance();
		switch (type) {
		case PLUGIN:
			return locationManager.getPluginLocation() + fs + INSTALLED_SUBDIR + fs;
		case DYNAMIC_PLUGIN:
			return locationManager.getDynamicPluginLocation() + fs + INSTALLED_SUBDIR + fs;
		}
		return "";
	}
	
	private static String getLoadDir(INSTALLABLE_TYPES type) {
		LocationManager locationManager = LocationManagerFactory.getInstance();
		switch (type) {
		case PLUGIN:
			return locationManager.getPluginLocation() + fs + LOAD_SUBDIR + fs;
		case DYNAMIC_PLUGIN:
			return locationManager.getDynamicPluginLocation() + fs + LOAD_SUBDIR + fs;
		}
		return "";
	}
	
	protected static String getCPADir(INSTALLABLE_TYPES type) {
		LocationManager locationManager = LocationManagerFactory.getInstance();
		switch (type) {
		case PLUGIN:
			return locationManager.getPluginLocation() + fs + CPA_SUBDIR + fs;
		case DYNAMIC_PLUGIN:
			return locationManager.getDynamicPluginLocation() + fs + CPA_SUBDIR + fs;
		}
		return null;
	}

	public static String getPluginTmpLocation() {
		// Always under the PLUGIN location, for dynamic installs too.
		return LocationManagerFactory.getInstance().getPluginLocation() + fs + TMP_SUBDIR;
	}
	
	public static String getPluginInstallLocation() {
		return getInstallDir(PLUGIN);
	}
	
	public static String getDynamicPluginInstallLocation() {
		return getInstallDir(DYNAMIC_PLUGIN);
	}

	private List<Throwable> loadClassFromJar(String groupId, ClassLoader classLoader, PluginStringEntry classEntry, PluginSource source) {
		// Checked exceptions go to the handler registered for their class, and LinkageError is
		// logged; both are returned so callers can report them.
		List<Throwable> errorList = new ArrayList<Throwable>();
		try {
			classLoader.loadClass(classEntry.getPluginClassName());
			// forName with initialize set to true runs the class's static initializers through the
			// plugin loader.
			Class<ClcPlugin> pluginClass = (Class<ClcPlugin>) Class.forName(classEntry.getPluginClassName(), true, classLoader);
			PluginClassEntry<ClcPlugin> pluginClassEntry = new PluginClassEntry<ClcPlugin>(pluginClass, classEntry.getOverloadingClassName(), source, groupId);
			if (validateLicense(pluginClassEntry)) {
				registerClass(pluginClassEntry, groupId);
			}
		} catch (Exception e) {
			errorList.add(e);
			applicationContext.getExceptionHandlerRegister().getHandler(e.getClass()).handleException(e);
		} catch (LinkageError ncdfe) {
			errorList.add(ncdfe);
			LOGGER.error("Error while registering plugin class", ncdfe);
		}
		return errorList;
	}

	private boolean validateLicense(PluginClassEntry<?> entry) {
		// The class passes if it is always-allowed for its own loader or the license manager
		// approves it. An optional public static PLATFORM_DEPENDENCIES array then restricts
		// platforms: {LINUX} on Windows denies, an empty array denies, and a missing field allows.
		Class<?> pluginClass = entry.getPluginClass();
		String pluginClassName = pluginClass.getName();
		boolean isAllowed = isAlwaysAllowed(pluginClass.getClassLoader(), pluginClassName);
		boolean isApprovedByLicense = isAllowed || applicationContext.getLicenseManager().checkPluginClass(pluginClass);
		if (!isApprovedByLicense) {
			LOGGER.info("Plugin {} was denied by license manager", pluginClassName);
			return false;
		}
		try {
			Field platformField = pluginClass.getField("PLATFORM_DEPENDENCIES");
			Platform[] platforms = (Platform[]) platformField.get(null);
			boolean cont = false;
			for (int i = 0; i < platforms.length; i++) {
				Platform platform = platforms[i];
				cont = cont || (platform == Platform.getCurrentPlatform());
			}
			if (cont) {
				return true;
			}
			LOGGER.info("Plugin {} was denied by platform dependencies.", pluginClassName);
			return false;
		} catch (NoSuchFieldException nsfe) {
			return true;
		} catch (IllegalAccessException iae) {
			LOGGER.error("", iae);
			return true;
		}
	}

	/**
	 * Registers the specified PluginClassEntry with the first plugin registrant
	 * that accepts it.
	 */
	private void registerClass(PluginClassEntry<ClcPlugin> pluginClassEntry, String pluginSourceId) {
		// On success the class name enters inventory and registeredTools under the entry's plugin
		// id; a class that no registrant accepts is only logged.
		Class<ClcPlugin> pluginClass = pluginClassEntry.getPluginClass();
		String pluginClassName = pluginClass.getName();
		String overloadingClass = pluginClassEntry.getOverloadingClass();
		LOGGER.info("Registering {}{}", pluginClassName, (overloadingClass != null ? " Overloading " + overloadingClass : ""));
		Iterator<PluginRegistrant<?>> iterator = pluginRegistrants.iterator();
		while (iterator.hasNext()) {
			PluginRegistrant<ClcPlugin> pluginRegistrant = (PluginRegistrant<ClcPlugin>) iterator.next();
			if (pluginRegistrant.fits(pluginClassEntry)) {
				pluginRegistrant.registerEntry(pluginClassEntry);
				pluginClassEntry.setRegistrant(pluginRegistrant);
				inventory.add(pluginClassName);
				registeredTools.put(pluginClassEntry.getPluginId(), pluginClass.getName(), pluginClass);
				return;
			}
		}
		LOGGER.info("Plugin load error: {} not recognized", pluginClassName);
	}

	@Override
	public final Collection<Class<ClcPlugin>> getRegisteredPlugins(String pluginId) {
		return registeredTools.get(pluginId).values();
	}

	@Override
	public Map<String, InstallableDescriptor> getCombinedPlugins() {
		// Later putAll calls win: for the same id, dynamic beats installed, which beats developer.
		Map<String, InstallableDescriptor> combined = new HashMap<>();
		combined.putAll(developerPlugins);
		combined.putAll(installedPlugins);
		combined.putAll(dynamicPlugins);
		return combined;
	}

	private boolean checkPluginLine(String line) {
		// Rejects comment and empty lines; lines starting with "!" mark test plugins and pass only
		// in test mode.
		if (line.startsWith("#") || line.equals("")) {
			return false;
		}
		if (line.startsWith("!") && !testmode) {
			return false;
		}
		return true;
	}

	private static PluginStringEntry parsePluginLine(String line) {
		String pClass = null;
		String oClass = null;
        // Drops a trailing # comment and a leading "!", then splits at the first OVERLOAD,
        // skipping its eight letters. Example: "!a.B OVERLOAD c.D # x" gives plugin a.B and
        // overloading class c.D.
        line = line.replaceFirst("#.*$", "");
		if (line.startsWith("!")) {
			line = line.substring(1);
		}
		int index = line.indexOf("OVERLOAD");
		if (index >= 0) {
			pClass = line.substring(0, index).trim();
			oClass = line.substring(index + 8, line.length()).trim();
		} else {
			pClass = line.trim();
		}
		return new PluginStringEntry(pClass, oClass);
	}

	private static void displayPluginError(InstallableDescriptor d, String m) {
		// Uses the name of the plugin's main jar file to identify it in the warning.
		String n = d.getPluginJarFile().getName();
		LOGGER.warn("Plugin Error: " + m + " (" + n + ")");
	}
	
	@Override
	public Class<?> getClass(String className) throws ClassNotFoundException {
		// Tries the loader that defined this class first, then the plugin class loader with
		// initialization.
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			return Class.forName(className, true, ApplicationContext.PLUGIN_CLASS_LOADER);
		}
	}
	
	/**
	 * Return the properties file name on the format &lt;plugin id&gt;.properties
	 */
	private static String getLoadFileName(InstallableDescriptor d) {
		return d.getId() + ".properties";
	}

	/**
	 * One parsed description line; overloadingClass is null when the line has no OVERLOAD part.
	 */
	private static class PluginStringEntry {
		private String pluginClass = null;
		private String overloadingClass = null;

		public PluginStringEntry(String pluginClass, String overloadingClass) {
			this.pluginClass = pluginClass;
			this.overloadingClass = overloadingClass;
		}

		public String getPluginClassName() {
			return pluginClass;
		}

		public String getOverloadingClassName() {
			return overloadingClass;
		}
	}

	/*******************************************************************
	 * The below filter is used for accepting only files with the extension
	 * ".properties".
	 *******************************************************************/
	private final FilenameFilter propertyFilter = new FilenameFilter() {
		public boolean accept(File dir, String name) {
			return name.endsWith(".properties");
		}
	};

	static {
		// Runs once when the class loads, before any constructor, so the directories and a plugin
		// class loader exist before scanning starts.
		createAllDirs();
		reinitPluginClassloader();
	}
	
	public String getDebugString() {
	    // Installed plugins first, then dynamic ones, each sorted, one line of id and long version
	    // per plugin.
	    final StringBuffer buf = new StringBuffer();
	    buf.append("Plugins:\n");
	    Iterator<InstallableDescriptor> it = getInstalledPlugins().iterator();
	    while(it.hasNext()) {
	      final InstallableDescriptor plugin = it.next();
	      buf.append(" - ");
	      buf.append(plugin.getId());
	      buf.append(" " + plugin.getLongVersionString() + "\n");
	    }
	    buf.append("Dynamic Plugins:\n");
	    it = getDynamicPlugins().iterator();
	    while(it.hasNext()) {
	      final InstallableDescriptor plugin = it.next();
	      buf.append(" - ");
	      buf.append(plugin.getId());
	      buf.append(" " + plugin.getLongVersionString() + "\n");
	    }
	    return buf.toString();
	  }
	
	public void printPluginInventory() {
		// The inventory is a HashSet, so the logged order is arbitrary.
		LOGGER.info("Inventory size: " + inventory.size());
		Iterator<String> it = inventory.iterator();
		while (it.hasNext()) {
			String entry = it.next();
			LOGGER.info(entry);
		}
	}
	
	public boolean isPluginClassRegistered(String className) {
		return inventory.contains(className);
	}
	
	public List<String> getRegisteredDeveloperClasses() {
		// Lists classes from developer lines that passed the feature checks, including ones that
		// later failed to load or that no registrant accepted.
		ArrayList<String> list = new ArrayList<>();
		for (PluginStringEntry e : this.developerClassesMap.values()) {
			list.add(e.getPluginClassName());
		}
		return list;
	}
	
    @Override
    public ClcPluginProvider getClcPluginProvider() {
        // A new provider on each call; it snapshots the combined plugins and their registered
        // classes when built.
        return new BaseClcPluginProvider(this);
    }
    
    public boolean isSafemode() {
        return this.safemode;
    }

    public void setSafemode(boolean safemode) {
        this.safemode = safemode;
    }
    
    public void setAllowPluginDowngrade(boolean allowPluginDowngrade) {
        this.allowPluginDowngrade = allowPluginDowngrade;
    }

    /**
     * Maps each registered plugin class back to the id of the plugin it came from.
     */
    public static class BaseClcPluginProvider implements ClcPluginProvider {

        private final Map<String, InstallableDescriptor> plugins;
        private final Map<Class<ClcPlugin>, String> actionsToPlugin;

        public BaseClcPluginProvider(PluginManager manager) {
            this.plugins = manager.getCombinedPlugins();
            this.actionsToPlugin = new HashMap<>();
            // Only ids present in getCombinedPlugins are walked, so classes registered under any
            // other key are absent.
            for (String pluginId : plugins.keySet()) {
                Collection<Class<ClcPlugin>> registeredPlugins = manager.getRegisteredPlugins(pluginId);
                for (Class<ClcPlugin> cls : registeredPlugins) {
                    // A class registered under two ids keeps whichever id is seen last in the
                    // map's iteration order.
                    actionsToPlugin.put(cls, pluginId);
                }
            }
        }

        @Override
        public Algo getAlgo(WorkflowElement element) {
            return null;
        }

        @Override
        public ClcPlugin getClcPlugin(WorkflowElement element) {
            return null;
        }

        public ClcPlugin getClcPlugin(Algo algo) {
            return null;
        }

        @Override
        public InstallableDescriptor getInstallableDescriptor(Algo algo) {
            Class<? extends ClcPlugin> clazz;
            // ExportAlgo instances are resolved through their export plugin class; other algos go
            // through getClcPlugin(algo), and a null plugin gives null.
            if(algo instanceof com.zalvevio.base.algo.export.ExportAlgo) {
                clazz = ((com.zalvevio.base.algo.export.ExportAlgo)algo).getExportPluginClass();
            }else {
                ClcPlugin plugin = getClcPlugin(algo);
                if(plugin == null) {
                    return null;
                }
                clazz = plugin.getClass();

            }
            // The lookup matches the exact class, so a subclass of a registered class is not
            // found.
            String pluginId = actionsToPlugin.get(clazz);
            if(pluginId == null) {
                return null;
            }
            return plugins.get(pluginId);
        }

    }
}
