/*
 * Keeps track of installed plugins, loads their classes, and installs, updates and removes them on
 * disk. Construction scans the load records of dynamic and regular plugins into two id-keyed
 * descriptor maps. registerPluginJars then adds plugin jars to the shared plugin class loader,
 * checks each descriptor against license, API version, expiry and deny lists, and offers every
 * class named in a plugin description to the first PluginRegistrant whose fits accepts it. An
 * entry is offered only to the registrants present at that moment, so they must be added before
 * registerPluginJars or registerDeveloperClasses runs. Installing unpacks a cpa archive into a
 * temporary folder, verifies it, copies it to a freshly named install folder and writes the load
 * record that the next scan reads; uninstalling deletes that record before the files. Dynamic
 * plugins can also be synchronized against a remote list, and installed plugins checked for newer
 * downloadables.
 */
package com.zalvevio.baseimplementation;

import com.zalvevio.api.base.framework.PolicyDenialException;
import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.framework.installables.BasicDescriptor;
import com.zalvevio.api.base.framework.installables.BasicDescriptor.INSTALLABLE_TYPES;
import com.zalvevio.api.base.framework.installables.Downloadable;
import com.zalvevio.api.base.framework.installables.InstallableDescriptor;
import com.zalvevio.api.base.framework.installables.Version;
import com.zalvevio.api.base.license.FeaturesetNotAllowedException;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.misc.LoudMonitor;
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
import com.zalvevio.api.base.util.FileDownloader;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.framework.Policy;
import com.zalvevio.api.clc.online.OnlineInfo;
import com.zalvevio.baseimplementation.license.Encrypter;
import com.zalvevio.baseimplementation.license.LicenseManager2;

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
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import org.slf4j.Logger;

public class DefaultPluginManager extends PluginManager {
	private static final Logger LOGGER = ClcLogger.PluginManager;

	private final ApplicationContext applicationContext;

	/**
	 * Base address of the remote plugin list, built once when the class loads by appending the API
	 * version in its URL form. getDownloadables and fetchPluginList both list from it, so plugins
	 * offered for download always match this API version's folder.
	 */
	private static final String pluginBaseUrl = ("http://plugins.examplesoft.example/plugins/" + ProgramInfo.getApiVersion().toStringForUrl());
	
	protected static final String SKIPPED_UPDATES_MAP_KEY = "SkippedUpdatesMap";
	
	// Plugin deployment constants
	private static final String pluginPackagesFile;
	static {
		// The system property pluginpackages_file overrides the path of the developer package list
		// that registerDeveloperClasses reads. A relative path resolves against the working
		// directory, as java.io.File does.
		pluginPackagesFile = System.getProperty("pluginpackages_file", "zalvevio_pluginpackages");
	}
	
	/**
	 * Cached result of the write probe in isLocallyWriteable. writeCheckDone records that the
	 * probe has run, so each instance probes the disk at most once.
	 */
	private boolean localWriteable = false;
	private boolean writeCheckDone = false;

	/**
	 * Set only in the constructor from the testmode system property. It makes isEntryLine accept
	 * class lines starting with "!", and makes the constructor install the files in the
	 * preinstalled folder.
	 */
	private boolean testMode = false;
        
	//Installed Plugins
	private final Map<String, InstallableDescriptor> installedPlugins = new HashMap<>();
	/**
	 * Both maps are keyed by plugin id. getDescriptorMap sends PLUGIN to installedPlugins and
	 * every other type here, so a later put for the same id replaces the earlier descriptor.
	 */
	private final Map<String, InstallableDescriptor> dynamicPlugins = new HashMap<>();
	
	//Plugin class specification from the pluginpackages-file
	private final Map<String, PluginClassSpec> developerClassSpecs = new HashMap<>();
        
    //The set of registered class names
	private final Set<String> registeredClassNames = new HashSet<>();
	
	/**
	 * Used both as the plugin name for the class loader and as the plugin id passed to
	 * registration when pre-installed jars are registered.
	 */
	public static final String PREINSTALLED_PLUGINS = "preinstalled_plugins";
	/**
	 * Passed as the plugin id to registerEntry for every class read from developer package files.
	 */
	public static final String DEVELOPER_CLASSES = "developer_classes";
	
	/**
	 * Kept in insertion order. registerEntry stops at the first registrant that fits, so a class
	 * that several registrants would accept goes to the one added first.
	 */
	private final List<PluginRegistrant<?>> registrants = new ArrayList<>();

	/**
	 * Shared by all instances. initPluginClassLoader assigns it in the static initializer and
	 * again on every registerPluginJars call, and publishes the same object as
	 * ApplicationContext.PLUGIN_CLASS_LOADER.
	 */
	private static PluginClassLoader pluginClassLoader;

	/**
	 * Sticky flag: check failures set it to true and nothing shown here resets it.
	 * problemsObserved() reports it to callers after registration.
	 */
	private boolean problemsObserved = false;

	// Pause in milliseconds between the steps of an installation
	protected int installDelayMillis = 200;

	/**
	 * Consulted by installPluginFile for PLUGIN-type installs, except for updates that keep the
	 * same major version.
	 */
	protected EulaHandler eulaHandler = new EulaHandler();

	static {
		// Directories are created before the class loader is obtained. Superclass initialization
		// runs before this block, so the directory constants it reads are already set.
		initPluginDirectories();
		initPluginClassLoader();
	}

	/**
	 * Creates the install, load and cpa folders of every installable type, plus the temporary
	 * folder. Each mkdirs sits in its own try, so one failure is logged and the remaining folders
	 * are still attempted. For types other than PLUGIN and DYNAMIC_PLUGIN the install and load
	 * paths are empty strings.
	 */
	private static void initPluginDirectories() {
		for (INSTALLABLE_TYPES type : INSTALLABLE_TYPES.values()) {
			LOGGER.info("creating dirs for " + type);
			
			try {
				new File(getInstallDir(type)).mkdirs();
			} catch (Exception e) {
				LOGGER.error("", e);
			}

			try {
				new File(getLoadDir(type)).mkdirs();
			} catch (Exception e) {
				LOGGER.error("", e);
			}

			try {
				// getCpaDir returns null for types without a managed cpa folder, so only the two
				// plugin types get one.
				String path = getCpaDir(type);
				if (path != null) {
					new File(path).mkdirs();					
				}
			} catch (Exception e) {
				LOGGER.error("", e);
			}
		}
		
		try {
			// Shared scratch folder for downloaded cpa files and for the per-install extraction
			// folders.
			new File(PLUGINTMPDIR).mkdirs();
		} catch (Exception e) {
			LOGGER.error("", e);
		}
	}

	@Override
	public String getName() {
		return "plugins";
	}
	
	@Override
	public void addPluginRegistrant(PluginRegistrant<?> r) {
		// Registrants added after registration has run are not offered the entries registered
		// earlier.
		registrants.add(r);
	}
	
    // Plugin Safemode: If true, only preinstalled plugins are loaded.
    private boolean safeMode = false;

    /**
     * Holds one parsed class line: the class to register and, when the line had an OVERLOAD part,
     * the name of the class it overloads. The overload name is null when there is none.
     */
    private static class PluginClassSpec {
        private String className = null;
        private String overloadClassName = null;

        public PluginClassSpec (String className, String overloadClassName) {
            this.className = className;
            this.overloadClassName = overloadClassName;
        }

        public String getClassName() {
            return className;
        }

        public String getOverloadClassName() {
            return overloadClassName;
        }
    }
        
    /**
     * testMode is read before anything else because loadPreinstalledPlugins and isEntryLine both
     * depend on it.
     */
    public DefaultPluginManager(ApplicationContext applicationContext) {	
		if (System.getProperty("testmode", "false").equals("true")) {
			LOGGER.info("Test mode enabled, enabling registration of test classes...");
			testMode  = true;
		}
		
		this.applicationContext = applicationContext;

		try {
			// A failing scan is only logged, so the manager is still built, just with empty or
			// partial descriptor maps.
			scanPluginsAndResources();
		} catch (Exception e)         {
            LOGGER.error("", e);
		}
		
        try {
        	// The preinstalled folder is installed only in test mode. Errors here are rethrown and
        	// abort construction, unlike scan errors.
        	if (testMode) {
        		loadPreinstalledPlugins();
        	}
        } catch (Exception e){
            throw e;
        }
	}
	
	@Override
	public List<Downloadable> getAvailableUpdates(boolean silentCheck) {
		return new ArrayList<Downloadable>();
	}
	
	@Override
	public void installFromUrl(Downloadable downloadable, TaskMonitor monitor) throws Exception {
	}
	
	/**
	 * Starts a FileDownloader on its own thread and polls it: first every 50 ms until it connects,
	 * so the content size is known for progress, then until it completes, fails or is cancelled.
	 * The finished file is installed with updateIfInstalled false, which deletes the old version's
	 * folder on update.
	 */
	private void downloadPlugin(Downloadable plugin, INSTALLABLE_TYPES type, TaskMonitor monitor) throws Exception {
		monitor.startSubTask("Downloading " + plugin.getName(), 0);
		monitor.step("Connecting to the web server...");
		
		// The temporary name is the current time in milliseconds plus a .cpa suffix, inside the
		// plugin temporary folder.
		File downloadedFile = new File(PLUGINTMPDIR + fs + System.currentTimeMillis() + ".cpa");
	    	
	    String url = plugin.getFileUrl().toString();
	    LOGGER.info("Downloading from: " + url.toString());
	    FileDownloader fd = new FileDownloader(url, downloadedFile.getPath());
	    fd.downloadInSeperateThread();

	    int sleepInterval = 50;
	    // Cancelling while connecting only breaks out of this loop; the main loop below then sees
	    // the cancellation and ends the subtask with an error.
	    while (!fd.isConnected()){
   			if(monitor.isCancelled()){
   				fd.cancel();
   				break;
   			}
   			// A failure before the connection ends the subtask with the downloader's message and
   			// returns without installing anything.
   			if(fd.isFailed()){
   				monitor.endSubTaskWithError("An error occurred while downloading", fd.getException().getMessage());
   				LOGGER.error("An error occurred while downloading", fd.getException());
   				return;
   			}
	   		try {
	   			Thread.sleep(sleepInterval);
	   		} catch (Exception ex) {}
	    }
		// The subtask is restarted with the content size, cast to int, as its total, so that the
		// byte counts passed to step show as progress.
		monitor.startSubTask("Downloading " + plugin.getName(), (int)fd.getContentSize());

	    // The main update loop
	    boolean loop = true;
	    // Each pass either ends the loop (cancelled, failed or completed) or reports the bytes
	    // read so far and sleeps 50 ms.
	    while (loop) {
    		if(monitor.isCancelled()){
    			fd.cancel();
    			monitor.endSubTaskWithError("Download cancelled", "The download was cancelled by the user.");
    			loop = false;
    		}
    		else if (!fd.isCompleted()){
    			if (fd.isFailed()){
    				loop = false;
    				monitor.endSubTaskWithError("An error occured while downloading.", fd.getException().getMessage());
    			}
    			else {
    				monitor.step("Downloading the file from the web-server...", (int)fd.getTotalBytesRead());
    				try {
    					Thread.sleep(50);
    				} catch (Exception ex) {}
    			}
    		}
    		else {
    			loop = false;
    		}
	    }

	    try {
	    	// Pause between download and install. Cancellation is checked again afterwards, so a
	    	// cancel during the pause still prevents installation.
	    	Thread.sleep(installDelayMillis);
	    } catch (Exception ex) {}
	    
	    if (monitor.isCancelled()) {
	    	monitor.endSubTaskWithError("Cancelled", "The download was cancelled by the user");
	    	return;
	    }

		// download finished, installing
    	installPluginFile(downloadedFile, monitor, type, false);
	    // Reached only when installPluginFile returns normally; an exception from it propagates to
	    // the caller before this line.
	    downloadedFile.delete();  
	}
	
	/**
	 * Scans the load records of the installed dynamic and regular plugins.
	 */
	public void scanPluginsAndResources() {
		// Dynamic plugins are scanned before regular ones. Each scan catches its own errors, so a
		// failure in the first still lets the second run.
		try {
			scanInstalledPlugins(INSTALLABLE_TYPES.DYNAMIC_PLUGIN);
            scanInstalledPlugins(INSTALLABLE_TYPES.PLUGIN);
		}
		catch (Exception e) {
			LOGGER.error("", e);
		}
	}
	
	/**
	 * Installs the plugin files found in the "preinstalled" folder of the plugin cpa dir
	 * (keeping existing versions) and deletes the files afterwards.
	 */
	private void loadPreinstalledPlugins() {
		// Files in the preinstalled subfolder of the PLUGIN cpa folder are installed as regular
		// plugins.
		File pluginDir = new File(getCpaDir(INSTALLABLE_TYPES.PLUGIN), "preinstalled");

		// listFiles returns null when the folder is missing or unreadable, in which case nothing
		// is installed.
		File[] resources = pluginDir.listFiles(new CpaFileFilter(this));
		if (resources != null) {
			for (int i = 0; i < resources.length; i++) {
				try {
					// Installed with updateIfInstalled true, so an existing version's folder is
					// kept. Install errors are ignored, and the finally block deletes each file
					// either way, so every file is consumed after one attempt.
					installPluginFile(resources[i], new SilentMonitor(), INSTALLABLE_TYPES.PLUGIN,true);
				}
				catch (Exception ex) {}
				finally {
					resources[i].delete();
				}
			}			
		}
	}
	
	/**
	 * Each .properties file in the type's load folder is a load record whose dir_name names a
	 * subfolder of the install folder. The descriptor read from that subfolder is flagged as
	 * loaded at startup and stored by id. Example: a record with dir_name=abc_123 makes
	 * loadDescriptor read plugin.properties from the abc_123 folder inside the install folder.
	 */
	private void scanInstalledPlugins(INSTALLABLE_TYPES type) {
		try {
			LOGGER.info("Scanning " + type.name() + " directory...");
	
			File installDir = new File(getLoadDir(type));
	
			// Only the .properties suffix is checked; the record's file name is not used to find
			// the plugin.
			File [] files = installDir.listFiles(pluginDescriptionFilter);
	        if (files!=null) {
                for (int i = 0; i < files.length; i++) {
                    LOGGER.info("  - Processing entry: " + files[i].getCanonicalPath());
                    try {
                        Properties descriptor = new Properties();
                        InputStream in = new FileInputStream(files[i]);
                        descriptor.load(in);
                        in.close();
                        // A missing or empty dir_name throws into the per-file catch, which logs
                        // it at info level and moves on to the next record.
                        String name = descriptor.getProperty("dir_name", "");
                        if (name.equals("")) {
                            throw new Exception("Empty load record");
                        }
                        
                        InstallableDescriptor id =  loadDescriptor(getInstallDir(type) + fs + name, type);
                        LOGGER.info("  - Adding resource to the list");
                        id.setLoadedAtStartup(true);
                        // Two records naming plugins with the same id leave whichever was
                        // processed last, and listFiles gives no defined order.
                        getDescriptorMap(type).put(id.getId(), id);
                    } catch (Exception ex) {
                        LOGGER.info("Unable to load " + type.name()  + " in: " + files[i] + " (ignoring)", ex);
                    }
                }
	        } else {
	            // listFiles returns null when the folder does not exist or cannot be read.
	            LOGGER.warn("Unable to list files in \"{}\" when scanning installed plugins of type \"{}\", ignoring", installDir, type);
	        }
		} catch (Exception e) {
			LOGGER.error("An error occurred when scanning installed plugins of type \"{}\"", type, e);
		}
	}

	/**
	 * Builds a descriptor from plugin.properties in rootDir. Non-plugin types stop there. For both
	 * plugin types it also reads installation.properties (disabled flag and cpa_file), locates the
	 * plugin jar and reads the clcplugin manifest attribute. Each of those three steps catches its
	 * own errors, so a descriptor is returned even when some of them fail.
	 */
	private InstallableDescriptor loadDescriptor(String rootDir, INSTALLABLE_TYPES type) throws Exception {
		InputStream in = new FileInputStream(rootDir + fs + "plugin.properties");
		Properties id = new Properties();
		id.load(in);
		in.close();
		InstallableDescriptor descriptor = new InstallableDescriptor(id, rootDir, type);
		
		if (type != INSTALLABLE_TYPES.PLUGIN && type != INSTALLABLE_TYPES.DYNAMIC_PLUGIN) {
			return descriptor;
		}

		try {
			descriptor.setPlugin(true);
            // Check if this plugin has been disabled
			InputStream idIn = new FileInputStream(rootDir + fs + "installation.properties");
			Properties ip = new Properties();
			try {
				ip.load(idIn);
				// The plugin is flagged disabled only when the value is exactly the string true.
				if (ip.get("disabled").equals("true")) {
					descriptor.setDisabled(true);
				}
			}
			catch (Exception ex) { 
				throw ex;
			}
			
			// cpa_file names the copy of the archive kept in the managed cpa folder;
			// uninstallInstalled and installPluginFile delete that file by this name.
			descriptor.setCpaFile(ip.getProperty("cpa_file", null));
			
			idIn.close();
		} catch(Exception ex) {
			// A missing installation.properties lands here, leaving the disabled flag and the cpa
			// file name unset.
			LOGGER.debug("No installation properties found");
		}
		
		try {
			// When no jar is found the jar file stays unset. verifyDescriptor rejects such plugins
			// at install time, and this logs the error for plugins that are already installed.
			descriptor.setPluginJarFile(findPluginJar(descriptor));
		}  catch (Exception ex) {
			LOGGER.error("", ex);
		}

		try {
			JarFile plugin = descriptor.getPluginJar();
			Attributes attrs = plugin.getManifest().getMainAttributes();
            String s = attrs.getValue("clcplugin");
            
			try {
				// Only the exact manifest value true sets isClcPlugin. That flag makes the plugin
				// description and license file be read through the Encrypter cipher stream, and
				// triggers the commercial license check.
				if(s != null && s.equals("true")) {
					descriptor.setClcPlugin(true);
				}
			}
			catch (Exception ex) {
				throw ex;
			}
			plugin.close();
		} catch (Exception ex) {
			// Failing to read the clcplugin attribute is not fatal (ignore)
			LOGGER.info("Error while checking clcplugin attribute (ignoring)", ex);
		}
		
		return descriptor;
	}
    
	/**
	 * Scans the plugin root with JarFileFilter and keeps the last jar, in listFiles order, that
	 * has a plugin_description entry. If no jar qualifies an exception is thrown, which callers
	 * treat as a missing jar.
	 */
	private File findPluginJar(InstallableDescriptor id) throws Exception {
		File pluging_root = new File(id.getRootDir());
		
		// Scan for jar files
		File pluginJarFile = null;
		LOGGER.debug("Scanning " + pluging_root.getPath() + " for jars");
		File[] jars = pluging_root.listFiles(new JarFileFilter(this));
		for (int i = 0; i < jars.length; i++) {
			// getValidPluginJar serves only as a yes/no test here; the JarFile it returns is
			// already closed.
			JarFile pluginjar = getValidPluginJar(jars[i]);
			if (pluginjar != null) {
				// The last valid jar file found is used
				pluginJarFile = jars[i];
			} 
		}
		
		try {
			if (pluginJarFile == null) {
				throw new Exception("No plugin jar file found");
			}		
		}
		catch (Exception ex) {
			throw ex;
		}
		
		return pluginJarFile;
	}
	
	/**
	 * Reads license.properties from the plugin jar through the Encrypter cipher stream. This
	 * happens only when the entry exists and the plugin is flagged isClcPlugin. Every other case,
	 * including read errors, returns null, which checkCommercialLicense treats as no license key
	 * found.
	 */
	private Properties loadLicenseProperties(InstallableDescriptor plugin) {
		try {
			JarFile jar = plugin.getPluginJar();
			JarEntry licenseEntry = jar.getJarEntry("license.properties");
			
			Properties licenseData = new Properties();
			if (licenseEntry != null && plugin.isClcPlugin()) {
				InputStream in = new BufferedInputStream(Encrypter.getCipherInputStream(jar.getInputStream(licenseEntry)));
				licenseData.load(in);
				in.close();
				return licenseData;
			} else {
				jar.close();
			}
		}
		catch (Exception ex) {
			LOGGER.warn("", ex);
		}
		return null;
	}
    /**
     * Register all plugin classes contained within the developed packages defined by the "zalvevio_pluginpackages" file.
     */
    @Override
    public void registerDeveloperClasses() {
		// The default package file is read first, then the one named by the extra_pluginpackages
		// property. A class spec from the later file replaces an earlier one of the same class
		// name in developerClassSpecs.
		LOGGER.info("Registering Developer Plugins");
		registerDeveloperPackages(new File(pluginPackagesFile));
		try{
			// Read package locations from system property
			
			String pluginpackageLocations=System.getProperty("extra_pluginpackages","");
			if (!pluginpackageLocations.isEmpty()) {
				File extra_pluginPackageFile=new File(pluginpackageLocations);
				LOGGER.info("Registering Extra Developer Plugins in " + extra_pluginPackageFile.getAbsolutePath());
				registerDeveloperPackages(extra_pluginPackageFile);
			}
		} catch (Exception e) {
			LOGGER.error("", e);                
		}
    }
    
    
    /**
     * Format of the package file: lines starting with # and empty lines are skipped, and every
     * other line is the path of a plugin file. The first line of a plugin file is a feature set
     * checked with the license manager; its remaining lines are class lines in the parseClassLine
     * format. A missing package file logs at info level and registers nothing.
     */
    private void registerDeveloperPackages(File pluginPackageFile) {
    	
    	BufferedReader r = null;
    	try {
			try {
				LOGGER.debug("Creating a file reader on '{}' (package file)", pluginPackageFile.getAbsolutePath());
				r = new BufferedReader(new FileReader(pluginPackageFile));
				LOGGER.debug("File reader on '{}' (package file) created", pluginPackageFile.getAbsolutePath());
			}
			catch (FileNotFoundException ex) {
				LOGGER.info("\"zalvevio_pluginpackages\" file not found. No developer plugins are registered");
				return;
			}

			String line;
			try {
				line = r.readLine();
			} catch (IOException ex) {
				LOGGER.warn("IO error when reading \"zalvevio_pluginpackages\". No developer plugins are registered");
				return;
			}
			while (line != null) {
				// Only an exactly empty line counts as blank, so a line of spaces is taken as a
				// file path and fails as not found.
				if (line.startsWith("#")) {
					// This is a comment line
				}
				else if (line.equals("")) {
					// This is a blank line
				}
				else {
					// This is a plugin entry
					File f = new File(line);
					BufferedReader pin;
					try {
						LOGGER.debug("Creating a file reader on '{}' (plugin file)", f.getAbsolutePath());
						pin = new BufferedReader(new FileReader(f));
						LOGGER.debug("File reader on '{}' (plugin file) created", f.getAbsolutePath());
					}
					catch (FileNotFoundException ex) {
						// Each early continue must read the next line itself, because continue
						// skips the readLine at the bottom of the loop; without it the same line
						// would be processed forever.
						LOGGER.warn("File: " + f + " not found. Breaking.");
						try {
							line = r.readLine();
						} catch (IOException ex1) {
							LOGGER.warn("Couldn't read from '" + r + "'", ex1);
						}
						continue;
					}
					try {
						String sfs = pin.readLine();
						// If the plugin file is empty, sfs is null and is passed to checkFeature
						// as it is.
						if (applicationContext.getLicenseManager().checkFeature(sfs)) {
							// Loading is ok, According to the license agreement
							String pline = pin.readLine();
							while (pline != null) {
								if (isEntryLine(pline)) {
									PluginClassSpec spec = null;
									try {
										spec = parseClassLine(pline);
										// The spec is stored before the class is loaded, so
										// getRegisteredDeveloperClasses also lists classes whose
										// loading fails below.
										developerClassSpecs.put(spec.getClassName(), spec);
										if (spec.getOverloadClassName() != null) {
											// Removing the overloaded class's spec leaves only the
											// overriding class listed. Example: "a.B OVERLOAD a.C"
											// stores a.B and drops any a.C entry.
											developerClassSpecs.remove(spec.getOverloadClassName());
										}
										// Class.forName with one argument uses the loader that
										// defined this manager, not the plugin class loader, so
										// developer classes must be on the application classpath.
										Class<?> pc = Class.forName(spec.getClassName());
										PluginClassEntry classEntry = new PluginClassEntry(pc, spec.getOverloadClassName(), PluginSource.DEVELOPER_CLASSES);
										registerEntry(classEntry, DEVELOPER_CLASSES);
									} catch (ClassNotFoundException | NoClassDefFoundError ex) {
										// A missing class is logged and the remaining lines of the
										// same plugin file are still processed.
										LOGGER.warn("Class '" + spec.getClassName() + "'", ex); 
									}
								}
								pline = pin.readLine();
							}
							pin.close();
						}
						else {
							// When the license refuses the feature set, every class in that plugin
							// file is skipped and the loop moves to the next package line.
							LOGGER.error("Loading of developer plugins from: " + line + " prohibited by license (Required featureset: " + sfs + ")");
							pin.close();
							try {
								line = r.readLine();
							} catch (IOException ex1) {
								LOGGER.warn("Couldn't read from '" + r + "'", ex1);
							}
							continue;
						}
					} catch (IOException ex) {
						// An I/O error while reading one plugin file abandons the rest of that
						// file but continues with the next package line.
						LOGGER.warn("IO error when reading File: " + f + ". Breaking");
						try {
							line = r.readLine();
						} catch (IOException ex1) {
							LOGGER.error("", ex);
						}
						continue;
					}
				}
				try {
					line = r.readLine();
				} catch (IOException ex) {
					LOGGER.error("", ex);
				}
			}
    	}
    	finally {
			// Runs on every exit, including the early returns, so the package file reader is
			// closed whenever it was opened.
			try {
				if (r != null) {
					r.close();
				}
			}
			catch (IOException ex) {
				LOGGER.warn("", ex);
			}
    	}
	}
    
    /**
     * Registers built-in plugins located in the classpath.
     * Used for registering both web-start resources and ordinary built-in classpath plugins.
     */
    private void registerClasspathPlugins() {
		// Reads the plugin_classpath_packages resource through the plugin class loader; each
		// non-comment, non-blank line names a plugin description resource. Errors from one
		// description are logged so the remaining ones are still registered. A missing resource
		// registers nothing.
		LOGGER.info("Registering built-in plugins from classpath");
		InputStream in = ApplicationContext.PLUGIN_CLASS_LOADER.getResourceAsStream("plugin_classpath_packages");
		if (in != null) {
			BufferedReader r = new BufferedReader(new InputStreamReader(in));
			String line;
			try {
				line = r.readLine();
			}
			catch (IOException ex) {
				LOGGER.warn("IO error when reading plugin_classpath_packages. No classpath/webstart plugins are registered");
				return;
			}
			
			while (line != null) {
				try {
					if (line.startsWith("#")) {
						// This is a comment line
					}
					else if (line.trim().equals("")) {
						// This is a blank line
					}
					else {
						// Unlike developer package files, lines that contain only whitespace are
						// skipped here because the line is trimmed before the blank test.
						registerPluginDescription(line);
					}
				}
				catch (Exception ex) {
					LOGGER.error("", ex);
				}
				
				try {
					line = r.readLine();
				} catch (IOException ex) {
					LOGGER.error("", ex);
					return;
				}
			}
			
			try {
				r.close();
			} catch (IOException ex) {
				LOGGER.error("", ex);
			}
		}
		else {
			LOGGER.info("  - The resource: plugin_classpath_packages resource was not found, no classpath plugins were registered");
		}
    }
    
    /**
     * Register plugins passed on as web-start startup arguments (JNLP)
     */
    private void registerWebstartPlugins() {
		LOGGER.info("Registering custom plugins from classpath");
		
		// Comma-separated list; each trimmed token gets _description appended. Example: "foo, bar"
		// yields foo_description and bar_description. An empty or unset property registers
		// nothing.
		String resourceString = System.getProperty("jnlp.webstart_plugins", "");
		StringTokenizer tk = new StringTokenizer(resourceString, ",");
		
		while (tk.hasMoreTokens()) {
			String descriptor = tk.nextToken().trim() + "_description";
			LOGGER.info("Loading: " + descriptor);
			
			try {
				registerPluginDescription(descriptor);
			}
			catch (Exception ex) {
				LOGGER.error("Unable to load plugin from: " + descriptor, ex);
			}
		}
    }
    
    /**
     * Register a plugin from the classpath based on a plugin description file template
     * into the framework (employs ClassLoader functionality)
     * 
     * @param descriptionFileName
     * 
     * @throws Exception on critical errors that should halt the loading of the plugin.
     */
    private void registerPluginDescription(String descriptionFileName) throws Exception {
    	// Loads the description resource and its classes through the plugin class loader. The
    	// first line is the feature set, checked with the license manager; every following entry
    	// line is registered with a null plugin id. A class that fails to load throws out of the
    	// loop and abandons the rest of that description, and the caller logs it.
    	ClassLoader classLoader = ApplicationContext.PLUGIN_CLASS_LOADER;
    	// The name is trimmed so that trailing spaces from list files do not break the resource
    	// lookup.
    	InputStream in = classLoader.getResourceAsStream(descriptionFileName.trim());    
    	
    	try {		
	    	if (in == null) {
	    		LOGGER.error("The plugin description: " + descriptionFileName + " was not found, skipping plugin....");
	    		return;
	    	}
    	} catch (Exception ex) {
    		throw ex;
    	}
    	
    	BufferedReader r = new BufferedReader(new InputStreamReader(in));
		
    	String featureSet = r.readLine();
		try {
			if (!applicationContext.getLicenseManager().checkFeature(featureSet)) {
				LOGGER.error("Loading of plugin prohibited by license. Feature not allowed: " + featureSet);
				return;
			}
		}
		catch (Exception ex) {
			throw ex;
		}
	
		// Lines are read until readLine returns null; comment and blank lines are filtered by
		// isEntryLine.
		String line = r.readLine();
		
		while (line != null) {
			try {
				
				if (isEntryLine(line)) {
					PluginClassSpec spec = parseClassLine(line);
					Class<?> pc = classLoader.loadClass(spec.getClassName());
					PluginClassEntry cp = new PluginClassEntry(pc, spec.getOverloadClassName(), PluginSource.CLASSPATH_PLUGIN); 
					// A null plugin id marks classpath plugins, which belong to no installed
					// plugin.
					registerEntry(cp, null);
				}	
			} 
			catch (Exception ex) {
				throw ex;
			}
			line = r.readLine();
		}
		r.close();
    }

    //Creates and configures the singleton classloader
    private static void initPluginClassLoader() {
        // The loader comes from the ClassLoaderProvider singleton. Publishing it in
        // ApplicationContext lets the registration code and getClass reach it without a reference
        // to this manager.
        pluginClassLoader = ClassLoaderProvider.getInstance().getPluginClassLoader();
        ApplicationContext.PLUGIN_CLASS_LOADER = pluginClassLoader;
    }
    
    /**
     * Registers all plugin jars contained in the plugin dir into the framework
     * @return a list of exceptions thrown while installing plugins
     */
	@Override
    public List<Throwable> registerPluginJars() {
    	// Order: refresh the loader, add the webstart endorsed jars, register pre-installed
    	// plugins, then, unless safe mode is on, classpath, webstart, dynamic and installed
    	// plugins. Only the pre-installed, dynamic and installed steps return error lists to
    	// collect here; the classpath and webstart steps log their own errors.
    	List<Throwable> allErrors = new ArrayList<Throwable>();
    	
    	initPluginClassLoader();

		// Webstart
	    if (System.getProperty("jnlp.webstart", "false").equals("true")) {
	    	// The endorsed folder under the product home is used only when jnlp.webstart is true.
	    	// Any failure to list or add its jars is logged and registration carries on.
	    	String endorsedDir = ProgramInfo.getProductHomeDir() + File.separator + "endorsed";
	    	LOGGER.debug("WEBSTART endorse dir: " + endorsedDir);
	    	try {
	    	    String[] endorsedJarFiles = (new File(endorsedDir)).list();
	    	    try {
	    	    	for(int i = 0;i<endorsedJarFiles.length;i++) {
	    	    		LOGGER.debug("Adding WEBSTART-endorsed Jar File: " + endorsedDir + File.separator+endorsedJarFiles[i]);
	    	    		pluginClassLoader.addFile(new File(endorsedDir + File.separator+endorsedJarFiles[i]));
	    	    	}
	    	    }
	    	    catch (Exception ex) {
	    	    	throw ex;
	    	    }
	    	} catch (Exception e) { 
                    LOGGER.error("",e);                
	    	}
	    }
		
        try {
        	// Pre-installed plugins are registered even in safe mode, matching the safe-mode rule
        	// that only they are loaded.
        	allErrors.addAll(this.registerPreinstalledPlugins()); // Preinstalled plugins.
            if (!safeMode) {
            	this.registerClasspathPlugins();        // Webstart and classpath plugins.
            	this.registerWebstartPlugins();
            	allErrors.addAll(this.registerDynamicPlugins());   // Dynamic plugins.
            	allErrors.addAll(this.registerInstalledPlugins()); // A list of installed plugins.
            }
            else {
                LOGGER.info("Safe-mode enabled. Installed plugins will not be loaded.");
            }
        } catch (Exception e) {
            throw e;
        }
        return allErrors;
    }	

    /**
     * Register classes contained within the jar-files specified by the preinstalled plugins
     */
    private ArrayList<Throwable> registerPreinstalledPlugins() {
    	LOGGER.info("Registering pre-installed plugins...");
    	ArrayList<Throwable> errors = new ArrayList<Throwable>();
    	// A missing or non-directory folder yields an empty error list.
    	File dir = new File(PREINSTALLED_PLUGINDIR);
        try {
        	if (!dir.isDirectory()) {
        		return errors;
        	}
        } catch (Exception e) {
            throw e;
        }

        File [] jars = dir.listFiles(new JarFileNameFilter(this));
        // File.compareTo compares path names, so the jars register in the same alphabetical order
        // on every start.
        Arrays.sort(jars);
        for (int i = 0; i < jars.length; i++) {
			try {
        	
	        	File f = jars[i];
	        	// A jar without a plugin_description entry throws here; the generic catch logs it
	        	// and the loop goes on with the next jar.
	        	JarFile plugin = getValidPluginJar(f);
	        	
	        	try {
	        		if (plugin == null) {
	        			throw new Exception("Error reading the plugin jar file");
	        		}
	        	}
	        	catch (Exception ex) {
	        		throw ex;
	        	}
	        	
	        	boolean clcPlugin = false;
	        	
	        	try {
		    		// The jar is reopened only to read the manifest; any failure here is ignored
		    		// and leaves clcPlugin false.
		    		plugin = new JarFile(f);
		    		Attributes attrs = plugin.getManifest().getMainAttributes();
		    		String s = attrs.getValue("clcplugin");
		    		try {
		    			if(s != null && s.equals("true")) {
		    				clcPlugin = true;
		    			}
		    		}
		    		catch (Exception ex) {
		    			throw ex;
		    		}
		    		plugin.close();
	        	}
	        	catch (Exception dontcare) {}

	        	// Added as a plain file, never as a class file, and never copied, since isBWPlugin
	        	// is false.
	        	addJarToClassPath(PREINSTALLED_PLUGINS, f, false, false);
	        	errors.addAll(registerJarClasses(PREINSTALLED_PLUGINS, f, clcPlugin, false, false, PluginSource.PREINSTALED_PLUGIN));
			}
			catch (FeaturesetNotAllowedException ex) {
			}
			catch (Exception e) {
				// FeaturesetNotAllowedException, thrown when the license refuses the description's
				// feature set, is caught silently just above; every other failure is logged here.
				LOGGER.error("Error whle loading pre-installed plugin: " + jars[i].getPath(), e);
			}
        }

        return errors;
    }
    
    /**
     * Register classes for the installed dynamic plugins in load order
     */
    private ArrayList<Throwable> registerDynamicPlugins() {
    	LOGGER.info("Registering Dynamic plugins...");   	
    	ArrayList<Throwable> errors = new ArrayList<Throwable>();

    	// Sorted with AscendingLoadOrderComparator, and registration follows that order, so
    	// plugins sorted first have their classes registered first.
    	List<InstallableDescriptor> plugins = new ArrayList<InstallableDescriptor>(dynamicPlugins.values());
    	Collections.sort(plugins, new AscendingLoadOrderComparator(this));

    	LOGGER.info("Plugin load-order:");
    	for(InstallableDescriptor plugin : plugins) {
    		LOGGER.info(plugin.getId() + " (Load order: " + plugin.getLoadOrder() +")");
    	}

    	for(InstallableDescriptor plugin : plugins) {
			try {
				LOGGER.info("  - Registering dynamic plugin: " + plugin.getId() + " - " + plugin.getName() + " " + plugin.getLongVersionString());
				// Disabled plugins are skipped without error. Exceptions from failed checks or
				// refused licenses are logged at info level and the next plugin is still
				// registered.
				if (!plugin.isDisabled()) {
                    errors.addAll(registerDescriptorClasses(plugin));
                }
			}
			catch (Exception ex) {
				LOGGER.info("Error while registering plugin (ignoring). Message: " + ex.getMessage());
			} 
    	}

        return errors;
    }

    /**
     * Register classes for the installed plugins in load order
     */
    private ArrayList<Throwable> registerInstalledPlugins() {
    	LOGGER.info("Registering installed plugins...");   	
    	ArrayList<Throwable> errors = new ArrayList<Throwable>();
	
		List<InstallableDescriptor> plugins = new ArrayList<InstallableDescriptor>(installedPlugins.values());
        // Installed plugins use LoadOrderComparator instead of the ascending comparator used for
        // dynamic plugins.
        Collections.sort(plugins, new LoadOrderComparator(this));
                
        LOGGER.info("Plugin load-order:");
        for(InstallableDescriptor plugin : plugins) {
        	LOGGER.info(plugin.getId() + " (Load order: " + plugin.getLoadOrder() +")");
        }
		
		for(InstallableDescriptor plugin : plugins) {
			try {
				LOGGER.info("  - Registering installed plugin: " + plugin.getId() + " - " + plugin.getName() + " " + plugin.getLongVersionString());
				if (!plugin.isDisabled()) {
                    errors.addAll(registerDescriptorClasses(plugin));
                }
			}
			catch (Exception ex) {
				// Unlike the dynamic loop, failures here are logged as warnings with the stack
				// trace.
				LOGGER.warn("Error while registrering plugin (ignoring).", ex);
			} 
		}
        return errors;
    }
    
    /**
     * Registers the classes contained for the given plugin descriptor which includes 
     * the following steps:
     *   - plugin checks
     *   - plugin validation
     *   - class registration
     * @param plugin
     * @return A list of exceptions generated under the registration process
     * @throws Exception with a message explaining the error
     */
	private List<Throwable> registerDescriptorClasses(InstallableDescriptor plugin) throws Exception {           
		// Checks run before any jar reaches the class loader, so a refused plugin adds nothing.
		// passesChecks has already set the denial message.
		boolean result = passesChecks(plugin);

		if (!result) {
			problemsObserved = true;
			throw new Exception("Error during plugin check");
		}

		try {
			// A null jar means the plugin jar could not be read; that is recorded as a problem and
			// handled by the generic catch below.
			JarFile pluginJar = plugin.getPluginJar();

			try {
				if (pluginJar == null) {
					problemsObserved = true;
					throw new Exception("Error reading the plugin jar file");
				}
			}
			catch (Exception ex) {
				throw ex;
			}

			// Load classes
			addJarToClassPath(plugin.getName(), plugin.getPluginJarFile(), plugin.isCommercial(), plugin.getType().equals(INSTALLABLE_TYPES.PLUGIN));

			// Jars in the lib folder are added after the main jar, with the same commercial and
			// Windows-copy flags.
			File libDir = new File(plugin.getLibDir());

			if (libDir.isDirectory()) {
				File [] jars = libDir.listFiles(new JarArchiveFilter(this));
				try {
					for (int i = 0; i < jars.length; i++) {
						addJarToClassPath(plugin.getName(), jars[i], plugin.isCommercial(), plugin.getType().equals(INSTALLABLE_TYPES.PLUGIN));
					}
				}
				catch (Exception ex) {
					throw ex;
				}
			}

			// Validation runs after all the plugin's jars are in the loader, so the validator
			// class can come from the plugin itself.
			if (!validatePlugin(ApplicationContext.PLUGIN_CLASS_LOADER, pluginJar, plugin)) {
				logPluginError(plugin, "    - Plugin validation failed");
				result = false;
			}

			try {
				pluginJar.close();
			} catch (Exception closeEx) {
				// Plugin jar couldn't be closed: Not a critical error.
			}

			// A failed validation does not throw: the plugin is denied and a one-element error
			// list is returned for the caller to collect.
			if (!result) {
				problemsObserved = true;
				plugin.setDenied(true, "Plugin validation failed");
				List<Throwable> errors = new ArrayList<Throwable>();
				errors.add(new Exception("Error during plugin validation."));
				return errors;
			}
			else {
				// Register the jar files
				List<Throwable> errors = registerJarClasses(plugin.getId(), plugin.getPluginJarFile(), plugin.isClcPlugin(), plugin.isCommercial(), plugin.getType().equals(INSTALLABLE_TYPES.PLUGIN),PluginSource.INSTALLED_PLUGIN);
				pluginJar.close();
				return errors;
			}
		}
		catch (FeaturesetNotAllowedException e) {
			// A refused feature set marks the plugin denied and is rethrown, but unlike the other
			// failures it does not set problemsObserved.
			LOGGER.error("  - Error while registering plugin");
			plugin.setDenied(true, "Feature set not allowed by license");
			throw e;
		}
		catch (Exception ex) {
			// Any other failure is logged with the jar name, recorded as a problem, and marks the
			// plugin denied before being rethrown.
			logPluginError(plugin, ex.getMessage());
			problemsObserved = true;
			LOGGER.error("  - Error while registering plugin", ex);
			plugin.setDenied(true, "An error occurred while registering plugin classes");
			throw ex;
		}
	}

	/**
     * Registers the classes listed in the plugin description of the supplied jar file.
     *
     * @return a list of errors that occurred while registering the classes
     * @throws FeaturesetNotAllowedException if the license does not allow the feature set of the plugin
     */
    private List<Throwable> registerJarClasses(String pluginId, File pluginFile, boolean isClcPlugin, boolean allowEncryption, boolean icPluginBased, PluginSource source) throws FeaturesetNotAllowedException, Exception {
    	// Reads the plugin_description entry, through the Encrypter cipher stream when isClcPlugin
    	// is true. Its first line, trimmed, is a feature set that the license must allow; each
    	// later entry line goes to registerClassEntry, whose errors are collected. A jar without
    	// the entry returns an empty list. A refused feature set throws
    	// FeaturesetNotAllowedException.
    	JarFile jarFile = new JarFile(pluginFile);  
    	List<Throwable> errorList = new ArrayList<Throwable>();

        // Register
    	LOGGER.info("Registering classes from jar: " + pluginFile.getName());
    	ZipEntry entry = jarFile.getEntry("plugin_description");
    	try {
	    	if (entry != null ) {
	        	InputStream in = null;
	        	if (isClcPlugin) {
	        	    in = Encrypter.getCipherInputStream(jarFile.getInputStream(entry));
	        	} else {
	        	    in = jarFile.getInputStream(entry);
	        	}

                if (in != null) {
	                // Without a plugin class loader the stream is closed unread and no classes are
	                // registered.
	                if (ApplicationContext.PLUGIN_CLASS_LOADER != null) {
		                InputStreamReader reader = new InputStreamReader(in);
		                BufferedReader bufReader = new BufferedReader(reader);
		                String featureSet = bufReader.readLine().trim();
		                try {
			                if (applicationContext.getLicenseManager().checkFeature(featureSet)) {
			                	// Loading is ok, According to the license agreement
			                	
			                	String line = bufReader.readLine();
			            		while (line != null) {
			            			if (isEntryLine(line)) {
			            				// Per-class failures are collected instead of thrown, so
			            				// one bad class does not stop the rest of the description.
			            				errorList.addAll(registerClassEntry(pluginId, ApplicationContext.PLUGIN_CLASS_LOADER, parseClassLine(line),source));
			            			}	
			            			line = bufReader.readLine();
			            		}
			        			reader.close();
			                }
			                else {
			                    LOGGER.info("Feature set not allowed: " + featureSet);
				                in.close();
			                    throw new FeaturesetNotAllowedException();
			                }
		                }
		                catch (FeaturesetNotAllowedException ex) {
		                	throw ex;
		                }
	                }
		        	in.close();
                }
	    	}
    	} catch (FeaturesetNotAllowedException ex) {
    		throw ex;
    	}
    	
    	jarFile.close();
    	return errorList;     
    }
    
    /**
     * Adds the specified jar-file to the plugin class loader.
     * If allowEncryption is set the file is added as a class file.
     * 
     * @param f
     * @throws Exception with message describing error
     */
    private final void addJarToClassPath(String pluginName, File f, boolean allowEncryption, boolean isBWPlugin) throws Exception {
    	// On Windows, PLUGIN-type jars are copied into a per-plugin folder under classLoaderPath
    	// and the copy is added, so the loader reads the copy rather than the file in the install
    	// folder. The copy, its folder and the main folder are marked for deletion at JVM exit.
    	File fileToAdd = f;
    	
    	try {
    	// On Windows, copy the plugin jar files to a temporary dir and add the copies.
        	if (Platform.isWindows() && isBWPlugin) {
        		
        		File mainTmpDir = new File(classLoaderPath);

        		try {
	        		if (!mainTmpDir.exists()) {
	        			mainTmpDir.mkdirs();
	        			// Marked for deletion only when this run created the main folder.
	        			mainTmpDir.deleteOnExit();
	        		}
        		}
        		catch (Exception ex) {
        			throw ex;
        		}

        		// Copies from different plugins are kept apart by using the plugin name as the
        		// subfolder name.
        		File pluginTmpDir = new File(classLoaderPath + fs + pluginName);
        		pluginTmpDir.mkdirs();
        		pluginTmpDir.deleteOnExit();
        		
        		File newFile = new File(pluginTmpDir, f.getName());
        		FileUtil.copyFile(f, newFile);
        		newFile.deleteOnExit();
        		fileToAdd = newFile;
        	}

	    	LOGGER.info("    - Adding file to classloader: " + fileToAdd);
			// Callers pass isCommercial as allowEncryption; it alone chooses between addClassFile
			// and addFile on the plugin loader.
			if (allowEncryption) {	
				pluginClassLoader.addClassFile(fileToAdd);
			} 
			else {
				pluginClassLoader.addFile(fileToAdd);
			}   		
    	}
    	catch (Exception ex) {
    		throw ex;
    	}
    }
    
    /**
     * Checks the required and denied feature sets, the API version and the expiry date
     * of the plugin, and whether the license allows user plugins.
     * The plugin is denied if a check fails.
     * 
     * @param plugin
     * @return
     */
	private final boolean isPluginCompatible(InstallableDescriptor plugin) {       
		// Checks run in this order: every required feature set must be licensed, none of the
		// denied sets may be licensed, the API version must be compatible, the plugin must not be
		// expired, and a plugin not flagged isClcPlugin needs the plugin license feature. The
		// first failing check sets the denial message and problemsObserved and returns false.
		try {
			LOGGER.info("Checking compatibility of plugin: " + plugin.getId());
			// Comma-separated and trimmed per token. Example: "a, b" checks a and then b, and
			// stops at the first one that is not licensed.
			StringTokenizer tk = new StringTokenizer(plugin.getWorkbenchFeatureset(), ",");
			while (tk.hasMoreTokens()) {
				String featureSet = tk.nextToken().trim();

				try {
					if (!applicationContext.getLicenseManager().checkFeature(featureSet)) {
						LOGGER.warn("Feature set not found: " + featureSet);
						plugin.setDenied(true, "The plugin " + plugin.getName() + " is not compatible with this Application (Required feature set not available: " + featureSet + ").");
						problemsObserved = true;
						return false;
					}
				}
				catch (Exception ex) {
					throw ex;
				}
			}

			// The reverse rule: a single licensed feature set from the denied list rejects the
			// plugin.
			tk = new StringTokenizer(plugin.getDeniedFeatureset(), ",");
			while (tk.hasMoreTokens()) {
				String featureSet = tk.nextToken().trim();
				try {
					if (applicationContext.getLicenseManager().checkFeature(featureSet)) {
						LOGGER.warn("Denied feature set found: " + featureSet);
						plugin.setDenied(true, "The plugin " + plugin.getName() + " is not compatible with this Application (Denied by feature set: " + featureSet + ").");
						problemsObserved = true;
						return false;
					}
				}
				catch (Exception ex) {
					throw ex;
				}
			}

			// Check api version
			try {
				if (!isApiVersionCompatible(plugin)) {
					LOGGER.warn("API version not allowed: " + plugin.getWbApiVersion());

					// The message depends on which side is higher. Example: with API 3.2, a plugin
					// for 3.5 gets the newer-version message, and a plugin for 2.0 fails on the
					// major version and gets the older-version message.
					String message;
					// message depends on if the API version has a too high or too low requirement
					if (ProgramInfo.getApiVersion().greaterThan(plugin.getWbApiVersion())) {
						message = "The plugin " + plugin.getName() + " is made for an older version of this product (plugin API version " + plugin.getWbApiVersion() + ").";
					}
					else {
						message = "The plugin " + plugin.getName() + " is made for a newer version of this product (plugin API version " + plugin.getWbApiVersion() + ").";
				}

					plugin.setDenied(true, message);
					problemsObserved = true;
					return false;
				}
			}
			catch (Exception ex) {
				throw ex;
			}
			
			Optional<Date> expiryDate = plugin.getExpiryDate();
			try {
				// Only an expiry date that is present and strictly before now rejects the plugin.
				if (expiryDate.isPresent() && expiryDate.get().before(new Date())) {
					String expiryString = "unknown";
					try {
						// If formatting fails, the message shows unknown instead of the date.
						expiryString = DateFormat.getDateInstance(DateFormat.MEDIUM).format(expiryDate.get());
					}
					catch (Exception ignore) {}
					plugin.setDenied(true, "The plugin " + plugin.getName() + " expired on: " + expiryString);
					problemsObserved = true;
					return false;
				}
			}
			catch (Exception ex) {
				throw ex;
			}

			try {
				// Plugins not flagged isClcPlugin count as user plugins and need the license
				// feature named plugin.
				if (!plugin.isClcPlugin()) {
					try {
						LOGGER.info("Registering as a User-Plugin");
						if (!applicationContext.getLicenseManager().checkFeature("plugin")) {
							logPluginError(plugin, "User-Plugins prohibited by license");
							plugin.setDenied(true, "Non-Examplesoft Plugins are prohibited by your license");
							problemsObserved = true;
							return false;
						}
					} 
					catch (Exception ex) {
						throw ex;
					}
				}
			}
			catch (Exception ex) {
				throw ex;
			}

			// Checks passed, register the plugin
			return true;
		}
		catch (Exception ex) {
			throw ex;
		}
    }
    
    /**
     * Runs the compatibility and license checks and the deny rules of the plugin.
     * 
     * @param plugin
     * @return
     */
    private final boolean passesChecks(InstallableDescriptor plugin) {     
		// Runs the compatibility checks, then the commercial license check for isClcPlugin
		// plugins, then the deny list. Failures in the first two set problemsObserved; the
		// deny-list case only marks the plugin denied.
		if (!isPluginCompatible(plugin)) {
			return false;
		}
		if (plugin.isClcPlugin()) {
			if(!checkCommercialLicense(plugin)) {
				plugin.setDenied(true, "No valid license could be found for the plugin");
				problemsObserved = true;
				return false;
			}
		}
	    
	    // Check installed counterparts (old version etc.)
		Iterator<String> iter = plugin.getDenyIterator();
		// Each id in the deny list that is installed, and neither disabled nor denied, blocks this
		// plugin. A disabled or denied counterpart lets it load.
		while(iter.hasNext()) {
			String c_id = iter.next();
			if (isInstalled(c_id, INSTALLABLE_TYPES.PLUGIN)) {
				// An installed plugin denied by this plugin was found
				InstallableDescriptor c_id_desc = getDescriptor(c_id, INSTALLABLE_TYPES.PLUGIN);
			
				if (c_id_desc.isDisabled() || c_id_desc.isDenied()) {
					// The installed plugin is disabled or denied, go on.
				}
				else {
					String c_name = getDescriptor(c_id, INSTALLABLE_TYPES.PLUGIN).getName();
					plugin.setDenied(true, "The plugin " + plugin.getName() + " can not be loaded because " + c_name + " is installed.");
					return false;
				}
			}		
		}
		
		// Checks passed
		return true;
	}
	
	/**
	 * Returns true if the API version of a plugin is compatible with this version of the application
	 * @param plugin
	 * @return
	 */
	private static boolean isApiVersionCompatible(BasicDescriptor plugin) {
		// The plugin's API version must not exceed the running one, and both must share a major
		// version. Example: 2.3 on 2.5 passes, 2.6 on 2.5 fails, and 1.9 on 2.5 fails on the major
		// version.
		Version desiredVersion   = plugin.getWbApiVersion();
		Version availableVersion = ProgramInfo.getApiVersion();
		
		//available version must be equal or higher than the desired version
		if (desiredVersion.greaterThan(availableVersion)) {
			return false;
		}
		
		//versions must have the same major
		return desiredVersion.getMajor() == availableVersion.getMajor();
	}
    
    /**
     * Returns the (already closed) JarFile object for the requested jar file if it
     * contains a plugin description, null otherwise.
     * 
     * @param file
     * @return
     */
    private JarFile getValidPluginJar(File file) {
        // Returns the JarFile only as a marker: it is already closed, and callers just test it for
        // null. An unreadable or non-zip file is logged and yields null, as does a jar without a
        // plugin_description entry.
        ZipEntry entry = null;
        JarFile pluginJar = null;
    	try {
    		pluginJar = new JarFile(file);  
    		entry = pluginJar.getEntry("plugin_description");
    		pluginJar.close();
    	}
    	catch (IOException ex) {
    		LOGGER.error("", ex);
    	}
        if (entry == null) {
        	return null;
        }
        
        return pluginJar;
    }
    
    /**
     * Validates the plugin using the pluginvalidator class specified in the plugin descriptor.
     * 
     * @param jar
     * @return true if the plugin was validated
     */
    private boolean validatePlugin(ClassLoader classLoader, JarFile jar, InstallableDescriptor id) {
		try {
	    	LOGGER.info("    - Validating plugin: " + jar.getName());
	    	// A null descriptor or an empty validator class name allows the plugin without
	    	// validation.
	    	if (id == null) {
	    		LOGGER.info("    - Plugin has no properties-file... registration allowed");
	    		return true;
	    	}
	    	
	    	String validatorClass = id.getValidatorClass();
	    	
	    	if (validatorClass.equals("")) {
	    		LOGGER.debug("    - No validator class found... registration allowed");
	    		return true;
	    	}
	
	    	try {
	    		LOGGER.info("      - Validator: " + validatorClass);
	    		// The validator is created through its no-argument constructor from the given
	    		// loader, normally the plugin loader holding the plugin's jars.
	    		PluginValidator validator = (PluginValidator)classLoader.loadClass(validatorClass).newInstance();
	    		validator.setJarFile(jar);
	    		// The validator's boolean is returned as it is; any exception while loading or
	    		// running it denies the plugin.
	    		boolean validated = validator.validate();
	    		LOGGER.info("    - Plugin validated with result: " + validated);
	    		return validated;
	    	}
	    	catch (Exception ex) {
	    		// If any exception, deny
	    		LOGGER.error("    - Plugin validation failed... registration denied", ex);
	    		return false;
	    	}
		}
		catch (Exception ex) {
			LOGGER.error("", ex);
			return false;
		}
    }
    
	/**
	 * Only plugins flagged both isClcPlugin and commercial need a license; all others pass at
	 * once. A missing license file fails. Otherwise the license properties are stored on the
	 * descriptor, and the plugin passes if the license manager is limited or checkPluginLicense
	 * returns without throwing.
	 */
	private boolean checkCommercialLicense(InstallableDescriptor desc) {
		try {
			if (!desc.isClcPlugin() || !desc.isCommercial()) {
				return true;
			}
		}
		catch (Exception ex) {
			throw ex;
		}
		
		Properties props = loadLicenseProperties(desc);
		try {
			// No license key was found
			if (props == null) {
				LOGGER.warn("    - No license key found");
				return false;
			}
		}
		catch(Exception ex) {
			throw ex;
		}
		
		desc.setLicenseProperties(props);

		try {
			// In limited mode the plugin license itself is not checked, but the properties are
			// already stored on the descriptor.
			if( LicenseManager2.getInstance().isLimited()) {
				return true;
			}
			LicenseManager2.getInstance().checkPluginLicense(desc);
			return true;
		} catch (Exception ex) {
			return false;
		}
	}
	    
	/**
	 * PLUGIN maps to installedPlugins; every other type, not only DYNAMIC_PLUGIN, maps to
	 * dynamicPlugins.
	 */
	private Map<String, InstallableDescriptor> getDescriptorMap(INSTALLABLE_TYPES type) {
		switch(type) {
		case PLUGIN:
			return installedPlugins;
		default:
			return dynamicPlugins;
		}
	}
		
	/**
	 * Returns null for an unknown id; errors from the lookup are logged and also give null.
	 */
	private InstallableDescriptor getDescriptor(String id, INSTALLABLE_TYPES type) {
		try {
			return getDescriptorMap(type).get(id);			
		}
		catch(Exception ex) {
			LOGGER.error("", ex);
			return null;
		}
	}

	@Override
	public List<InstallableDescriptor> getInstalledPlugins() {
		// A sorted copy in the descriptors' natural order; changing the list does not change the
		// map.
		List<InstallableDescriptor> descriptors = new ArrayList<InstallableDescriptor>(installedPlugins.values());
		Collections.sort(descriptors);
		return descriptors;
	}
	
	public List<InstallableDescriptor> getDynamicPlugins() {
		List<InstallableDescriptor> descriptors = new ArrayList<InstallableDescriptor>(dynamicPlugins.values());
		Collections.sort(descriptors);
		return descriptors;
	}

	@Override
	public final boolean isLocallyWriteable() {
		// Probes by creating an empty file named after the current time in milliseconds in the
		// PLUGIN install folder and asking whether it can be written. Any exception counts as not
		// writable. The answer is cached, so the disk is probed at most once per instance, and the
		// probe file is removed at JVM exit.
		try {
			if (!writeCheckDone) {
				try {
					File dir = new File(getInstallDir(INSTALLABLE_TYPES.PLUGIN) + fs + System.currentTimeMillis());
					dir.createNewFile();
					
					localWriteable = dir.canWrite();
					writeCheckDone = true;
					dir.deleteOnExit();
				}
				catch (Exception ex) {
					localWriteable = false;
					writeCheckDone = true;
				}
			}
			return localWriteable;
		}
		catch (Exception e) {
			throw e;
		}
	}
	
	@Override
	@Deprecated
	public final boolean isPluginDirectoryWritable() {
		return isLocallyWriteable();
	}
	

	private InstallableDescriptor findDescriptor(String pluginId) {
		// The dynamic map is searched first, so when both maps hold the same id the dynamic
		// descriptor is returned.
		InstallableDescriptor descriptor = getDescriptor(pluginId, INSTALLABLE_TYPES.DYNAMIC_PLUGIN);
        
        if(descriptor == null) {
        	descriptor = getDescriptor(pluginId, INSTALLABLE_TYPES.PLUGIN);
        }
        if (descriptor != null) {
            return descriptor;
        } else {
            return null;
        }
	}
	
	@Deprecated
	public boolean isPluginInstalled(String pluginId) {
		return findDescriptor(pluginId) != null;
	}

	@Override
	public boolean exists(Downloadable downloadable) {
		return findDescriptor(downloadable.getId()) != null;
	}

	/**
	 * Both plugin types search both maps through findDescriptor; any other type is never
	 * installed.
	 */
	private boolean isInstalled(String id, INSTALLABLE_TYPES type) {        
		switch(type){
		case PLUGIN:
			return findDescriptor(id) != null;
		case DYNAMIC_PLUGIN:
			return findDescriptor(id) != null;
		}
		return false;
	}

	@Override
	public boolean problemsObserved() {
		return problemsObserved;
	}
	    
	public String getPluginRootPath(String name) {
        // Same lookup order as findDescriptor: dynamic first, then regular; an unknown name gives
        // null.
        InstallableDescriptor plugin = getDescriptor(name, INSTALLABLE_TYPES.DYNAMIC_PLUGIN);
        
        if(plugin == null) {
			plugin = getDescriptor(name, INSTALLABLE_TYPES.PLUGIN);
        }
        
        if(plugin != null) {
            return plugin.getRootDir();
        }
        else {
            return null;
        }
    }
        
    /**
	 * If you want to use the exec-feature in your plugin then this method will give you the
	 * path to the exec-folder in your own installed plugin.
	 * If the plugin is not installed, null is returned.
     * 
	 * @param pluginID the plugin id
	 *                 
	 * @return a path to the pluginid/exec folderpath
	 */
	@Override
	public String getPluginExecPath(String pluginID) {
        // Dynamic descriptors win over regular ones with the same id, as in getPluginRootPath.
        InstallableDescriptor plugin = getDescriptor(pluginID, INSTALLABLE_TYPES.DYNAMIC_PLUGIN);
        
        if(plugin == null) {
			plugin = getDescriptor(pluginID, INSTALLABLE_TYPES.PLUGIN);
        }

        if(plugin!=null) {
            return plugin.getExecDir();
        }
        else {
            return null;
        }
	}    
	
	@Override
    public void installPluginFromFile(File cpaFile, TaskMonitor monitor) throws Exception {
    	// Equivalent to installPluginFile with updateIfInstalled false, which deletes the old
    	// version's folder after an update.
    	installPlugin(cpaFile, monitor, INSTALLABLE_TYPES.PLUGIN);
    }
    
    /**
     * Installs a plugin from a local file without deleting the directory of an existing version.
     */
    public void installPluginFromFileRetainOld(File cpaFile, TaskMonitor monitor) throws Exception {
    	// Passes updateIfInstalled true, so installPluginFile keeps the folder of the replaced
    	// version.
    	installPluginFile(cpaFile, monitor, INSTALLABLE_TYPES.PLUGIN, true);
    }  
    
    /**
     * Installs a plugin from a local binary file.
     * 
     * @param cpaFile the binary file
     * @param monitor
     * @param type the type of the installable
     */
    public void installPlugin(File cpaFile, TaskMonitor monitor, INSTALLABLE_TYPES type) throws Exception {
        installPluginFile(cpaFile, monitor, type, false);
    }

	/**
	 * Installs a plugin from a local binary file.
     *
     * @param cpaFile the binary cpa file
     * @param monitor
     * @param updateIfInstalled If true, the directory of an existing version of the plugin is not deleted.
    */
    public String installPluginFile(File cpaFile, TaskMonitor monitor,INSTALLABLE_TYPES type, boolean updateIfInstalled) throws Exception {	
        // Steps: extract and verify into a temporary folder, refuse downgrades, show the EULA when
        // needed, copy to a new install folder, store the cpa copy and installation properties,
        // write the load record, swap the descriptor in the map, then clean up old files and
        // uninstall the plugins this one replaces. Any exception deletes the temporary and new
        // install folders and is rethrown after the monitor reports it.
        monitor.startSubTask("Installing " + type, 6);

        // The time in milliseconds names both the temporary folder and the suffix of the install
        // folder. Example: id x with tmpName 123 installs into x_123.
        String tmpName = System.currentTimeMillis()+"";       

        // The cpa file is extracted to a tmp dir first
        String pt = PLUGINTMPDIR + fs + tmpName;
        File destDir = new File(pt);
        File pluginDir = null;
        boolean updating = false;        
        File oldPluginDir = null;
        
        try {
            LOGGER.info("Installing " + type + " from file: " + cpaFile.getName());
            
            InstallableDescriptor plugin = unpackAndDescribe(cpaFile, destDir, monitor, type);
        	// An existing descriptor with the same id makes this an update.
        	InstallableDescriptor exisitingPlugin = getDescriptor(plugin.getId(), type);
        	if (exisitingPlugin != null) {
        		// Downgrades are refused only for the PLUGIN type; an equal version reinstalls,
        		// and dynamic plugins may be replaced by any version.
        		if (type.equals(INSTALLABLE_TYPES.PLUGIN) && exisitingPlugin.getVersion().greaterThan(plugin.getVersion())) {
        			throw new Exception("A more recent version of this " + type + " is already installed.");
        		}
	    		LOGGER.info("An existing " + type + " will be replaced/updated");
	    		updating = true;
	    		oldPluginDir = new File(exisitingPlugin.getRootDir());
        	}
            
            LOGGER.info("Checks passed, installing...");
            
            // The EULA is skipped only for an update that keeps the same major version. The second
            // argument is true when the vendor id differs from the built-in vendor id string.
            if (plugin.getType().equals(INSTALLABLE_TYPES.PLUGIN) && !(updating && exisitingPlugin.getMajorVersion() == plugin.getMajorVersion())) {
            	boolean eulaAccepted = eulaHandler.validate(plugin.getEulaText(), !plugin.getVendorId().equals("zalvevio"), plugin.getName());
            	if (!eulaAccepted) {
            		throw new EulaRejectedException("Plugin license agreement was not accepted");
            	}
            }
            
            monitor.step("Installing the " + type);
			try {
				Thread.sleep(installDelayMillis);
			} catch (Exception e1) {}

            // The install folder always gets a new name, so the old version's folder stays
            // untouched until the cleanup below.
            String loadName = plugin.getId() + "_" + tmpName;
            String newInstallDir = getInstallDir(type) + fs + loadName;
            pluginDir = new File(newInstallDir);
            // copyToInstallDir also points the descriptor's root folder and jar file at the new
            // location.
            copyToInstallDir(plugin, destDir, pluginDir);
 			   
            LOGGER.info("Files installed, configuring...");
            
            monitor.step("Configuring the " + type);
            try {
				Thread.sleep(installDelayMillis);
			} catch (Exception e1) {}

			File cpaFile2 = null;
            if (type == INSTALLABLE_TYPES.PLUGIN || type == INSTALLABLE_TYPES.DYNAMIC_PLUGIN) {
            	String cpaDir = getCpaDir(type);
	            if (cpaDir != null) {
	            	// Copy the cpa file to the managed cpa dir
	            	cpaFile2 = new File(cpaDir, cpaFile.getName());
	            	// The archive is copied under its own file name; that name is recorded on the
	            	// descriptor and used when the plugin is uninstalled.
	            	FileUtil.copyFile(cpaFile, cpaFile2);
	            	plugin.setCpaFile(cpaFile2.getName());
	            }
	            
	            try {
	            	// copyWorkflows only calls the hook for each workflow file; subclasses decide
	            	// what to do with them.
	            	copyWorkflows(destDir, plugin, pluginDir);
					saveInstallationProperties(plugin);
					setExecPermissions(plugin.getExecDir());
					
	            	LOGGER.info("Successfully installed " + type);

	            	// Check the license of commercial plugins
	            	if (plugin.isClcPlugin()) {
	            		// Stores the license properties on the descriptor; the boolean result is
	            		// not used during installation.
	            		checkCommercialLicense(plugin);
	            	}
	            }
	            catch (Exception ex) {
	            	throw ex;
	            }
            }

            // The load record is named <id>.properties. An existing record is allowed only when
            // updating, which keeps two install folders from claiming the same id.
            File loadFile = new File(getLoadDir(type) + fs + getLoaderFileName(plugin));
        	if (loadFile.exists() && !updating) {
            	throw new Exception("A " + type + " with the same ID is already installed");
            }
            try {
            	OutputStream out = new FileOutputStream(loadFile);
            	Properties loadRecord = new Properties();
            	// dir_name is the single key scanInstalledPlugins reads at the next start to find
            	// this install folder.
            	loadRecord.put("dir_name", loadName);
            	loadRecord.store(out, "Loader specification for " + type);
            	out.close();
            }
            catch (Exception ex) {
            	FileUtil.deleteDirectory(destDir);
            	FileUtil.deleteDirectory(pluginDir);
            	throw new Exception("The " + type + " loader file could not be created.");
            }
            
            if(updating) {
            	// Removal and put happen only after the load record exists, so a failed install
            	// leaves the old descriptor in the map.
            	getDescriptorMap(type).remove(plugin.getId());
            }
            getDescriptorMap(type).put(plugin.getId(), plugin);

            monitor.step("Removing temporary files");
            try {
				Thread.sleep(installDelayMillis);
			} catch (Exception e1) {}
            
            // The old folder is deleted only when updating and updateIfInstalled is false.
            if (updating && !updateIfInstalled) {
            	try {
            		FileUtil.deleteDirectory(oldPluginDir);
            	}
            	catch (Exception ex){
            		LOGGER.error("", ex);
            	}
            }

            try {
            	// The old cpa file is deleted unless the new copy has the same path. Example: old
            	// p-1.cpa and new p-2.cpa deletes p-1.cpa; old and new p.cpa keeps the file, which
            	// was just overwritten.
            	if (exisitingPlugin != null) {
	            	String oldCpaDir = getCpaDir(type);

	            	String oldCpaFileName = exisitingPlugin.getCpaFile();
	                File oldCpaFile = new File(oldCpaDir, oldCpaFileName);
	                
	            	// Delete the old cpa file unless it was overwritten by the new one
	            	if (cpaFile2 != null && cpaFile2.equals(oldCpaFile)) {
	            	}
	            	else {
	            		oldCpaFile.delete();
	            	}
            	}
            	
        		FileUtil.deleteDirectory(destDir);
            } catch (Exception ex) {
            	LOGGER.error("", ex);
            }
            
			// Every id listed in the replaces list that is installed is uninstalled as the same
			// type; failures are logged and do not undo this install.
			Iterator<String> iter = plugin.getReplacesIterator();
			while(iter.hasNext()) {
				String c_name = iter.next();
				if (isInstalled(c_name, type)) {
					try {
						LOGGER.info("Uninstalling " + type + " with id: " + c_name);
						uninstallInstalled(c_name, type, monitor);
					}
					catch (Exception ex) {
						LOGGER.error("Unable to uninstall " + type + ": " + c_name);
					}
				}
			}
			
            if (updating) {
            	monitor.endSubTaskWithSuccess("Update successful", "The " + type + "  was successfully updated.");
            }
            else {
            	monitor.endSubTaskWithSuccess("Installation successful", "The " + type + " was successfully installed.");
            }
            return plugin.getId();

        } catch (Exception ex1) {
        	// Cleanup on failure removes the temporary and new install folders. pluginDir is still
        	// null if the failure came before it was set, and any cleanup error is only logged.
        	try {
	            FileUtil.deleteDirectory(destDir);
	            FileUtil.deleteDirectory(pluginDir);
        	} catch (Exception ex) {
        		LOGGER.error("", ex);
        	}
            if(updating) {
		        monitor.completeTask();
	            monitor.endSubTaskWithError("Update error", ex1.getMessage());
            }
            else {
		        monitor.completeTask();
	            monitor.endSubTaskWithError("Installation error", ex1.getMessage());
            }     
            // EULA rejection and denied plugins are expected refusals, logged without a stack
            // trace; other failures are logged as errors.
            if (ex1 instanceof EulaRejectedException || ex1 instanceof PluginDeniedException) {
    			LOGGER.info("The " + type + " file \"" + cpaFile.getName() + "\" could not be installed: " + ex1.getMessage());
            }
            else {
                LOGGER.error("The " + type + " file \"" + cpaFile.getName() + "\" could not be installed", ex1);
            }
            throw ex1;
        }
    }
	
	/**
	 * Nothing is copied here. Each file in the extracted workflows folder goes to
	 * onWorkflowCopied, whose default does nothing, together with the new install folder.
	 */
	private void copyWorkflows(File srcRoot, InstallableDescriptor id, File newRoot){
        File workflowsDir = new File(srcRoot, "workflows");
        if (workflowsDir.isDirectory()){
			File[] wfs = workflowsDir.listFiles();
            if (!Null.isEmpty(wfs)) {
                for (File workflowFile : wfs) {
                    onWorkflowCopied(workflowFile, newRoot);
                }
            }
        } 
	}

    /**
     * Called during installation for each file in the workflows folder of the extracted plugin.
     *
     * @param workflowFile The workflow file
     * @param installationFolder The installation folder of the plugin
     */
    protected void onWorkflowCopied(File workflowFile, File installationFolder) {}
	    
	private InstallableDescriptor unpackAndDescribe(File cpaFile, File destDir, TaskMonitor monitor, INSTALLABLE_TYPES type) throws Exception{
        try {
            // mkdirs returns false if the folder already exists, so a name reused within the same
            // millisecond fails here.
            if (!destDir.mkdirs()) {
                throw new Exception("Unable to create tmp dir");
            }
        } catch (Exception ex) {
            throw ex;
        }
        monitor.step("Extracting the " + type);
        // Extracted without progress reporting, through NullActivity.
        FileUtil.unzip(cpaFile, destDir, false, NullActivity.INSTANCE);
        try {
			Thread.sleep(installDelayMillis);
		} catch (Exception e1) {}

        return verifyDescriptor(destDir, monitor, type);
	}

	/**
	 * Loads the descriptor from the extracted folder and rejects it if unreadable, incompatible,
	 * blocked by an active installed plugin in its deny list, or, for plugin types, missing a jar.
	 * The commercial license is not checked here. Several rejections also delete the temporary
	 * folder before throwing.
	 */
	private InstallableDescriptor verifyDescriptor(File destDir, TaskMonitor monitor, INSTALLABLE_TYPES type) throws Exception {
        monitor.step("Verifying the " + type);
        try {
			Thread.sleep(installDelayMillis);
		} catch (Exception e1) {}
		InstallableDescriptor loadedPlugin = null;
		try {
        	// loadDescriptor errors are only logged; a null result becomes the corrupt-description
        	// error below.
        	loadedPlugin = loadDescriptor(destDir.getPath(), type);
        }
        catch (Exception ex) {
            LOGGER.error("", ex);
        }

        try {
        	if (loadedPlugin == null) {
        		FileUtil.deleteDirectory(destDir);
                throw new Exception("The " + type + " description file is corrupt.");       		
        	}
        }
        catch (Exception ex) {
        	throw ex;
        }
        
		boolean allowed = isPluginCompatible(loadedPlugin);
        try {
        	if (!allowed) {
        		// Carries the message set by isPluginCompatible; installPluginFile logs this type
        		// at info level.
        		throw new PluginDeniedException(loadedPlugin.getDeniedMsg());
        	}
        }
        catch (Exception ex) {
        	throw ex;
        }
 
        // Check installed counterparts (old version etc.)
        Iterator<String> iter = loadedPlugin.getDenyIterator();
        while(iter.hasNext()) {
            String c_id = iter.next();
            // Same deny rule as passesChecks: only an installed counterpart that is neither
            // disabled nor denied blocks the install.
            if (isInstalled(c_id, INSTALLABLE_TYPES.PLUGIN)) {
            	InstallableDescriptor p = getDescriptor(c_id, INSTALLABLE_TYPES.PLUGIN);
                try {
	                if (!(p.isDisabled() || p.isDenied())) {
		                String c_name = getDescriptor(c_id, INSTALLABLE_TYPES.PLUGIN).getName();
		            throw new Exception("The " + type + " " + loadedPlugin.getName() + " can not be installed because " + c_name + " is installed.");
	                }
	                else {
	                	// The installed plugin is disabled or denied, go on.
	                }
                }
                catch (Exception ex) {
                	throw ex;
                }
            }		
        }
 
        try {
            if (type == INSTALLABLE_TYPES.PLUGIN || type == INSTALLABLE_TYPES.DYNAMIC_PLUGIN) {
                // The jar still points into the temporary folder; copyToInstallDir repoints it
                // after copying.
                if (loadedPlugin.getPluginJarFile() == null) {
                    FileUtil.deleteDirectory(destDir);
                    throw new Exception("No suitable plugin jar file was found");
                }
            }
        }
        catch (Exception ex) {
        	throw ex;
        }
        return loadedPlugin;
	}
	
	/**
	 * The destination must not exist yet. The folder is created and filled, and the descriptor's
	 * root is set to its canonical path. Each failure deletes the temporary source, and a failed
	 * copy also deletes the destination.
	 */
	private void copyToInstallDir(InstallableDescriptor desc, File sourceToCopy, File destDir) throws Exception {
        try {
        	if (destDir.exists()) {
                FileUtil.deleteDirectory(sourceToCopy);
        		throw new Exception("The installation dir already exists");      
        	}
        }
        catch (Exception ex) {
        	throw ex;
        }

        try {
	        if (!destDir.mkdirs()) {
	            FileUtil.deleteDirectory(sourceToCopy);
	        	throw new Exception("Unable to create installation directory.");           
	        }
        }
        catch (Exception ex) {
        	throw ex;
        }

        boolean copied = false;
        try {
        	FileUtil.copyDir(sourceToCopy, destDir);
        	copied = true;
        }
        catch (Exception ex) {
			LOGGER.error("", ex);
        }

        if (!copied) {
			try {
	            FileUtil.deleteDirectory(sourceToCopy);
	        	FileUtil.deleteDirectory(destDir);				
			}
			catch (Exception ex) {}
			throw new Exception("Unable to copy fles to the installation directory.");           
        }

        desc.setRootDir(destDir.getCanonicalPath());

        // Point the descriptor to the plugin jar file in the installation dir
        if (desc.isPlugin()) {
        	try {
        		// Runs after setRootDir, so findPluginJar scans the installed copy, and the jar is
        		// reattached by file name inside the new folder.
        		File jar = findPluginJar(desc);
        		File newjar = new File(destDir.getCanonicalPath() + File.separator + jar.getName());
        		
        		desc.setPluginJarFile(newjar);
        		LOGGER.info("Setting main plugin jar-file to: " + newjar.getName());
        	}
        	catch (Exception ex) {
        		// Any failure is reported as the plugin having no valid jar file.
        		throw new Exception("The plugin " + desc.getName() + " does not contain a valid jar-file.");        		
        	}
    	}

    }
    
	@Override
	public void uninstallPlugin(String pluginId, TaskMonitor monitor) {
		uninstallInstalled(pluginId, INSTALLABLE_TYPES.PLUGIN, monitor);
	}
	
	/**
	 * Order: look up the descriptor, delete the managed cpa file, delete the load record, drop the
	 * descriptor, run the hook, delete the root folder. The load record decides success: if it
	 * cannot be deleted, the descriptor stays in the map and the files stay on disk. Only PLUGIN
	 * uninstalls pause for installDelayMillis.
	 */
	public void uninstallInstalled(String pluginId, INSTALLABLE_TYPES type, TaskMonitor monitor) {
		monitor.startSubTask("Uninstalling " + type.name(), 3);
		monitor.step("Unregistering " + type.name());

		int interval = 0;
		if (type == INSTALLABLE_TYPES.PLUGIN) {
			interval = installDelayMillis;
		}
		try {
			Thread.sleep(interval);
		} catch (Exception e1) {}
		
		InstallableDescriptor descriptor = getDescriptor(pluginId, type);
		
		try {
			if (descriptor == null) {
				monitor.endSubTaskWithError("Unable to uninstall the " + type.name(), "The " + type.name() + " was not found.");
				return;
			}
		}
		catch (Exception ex) {
			throw ex;
		}
		
		// Delete the cpa-file if it is managed by us
		try {
			String cpaFileName = descriptor.getCpaFile();
			
			try {
				// Only a cpa file in the managed folder of this type is deleted; errors are logged
				// and do not stop the uninstall.
				if (getCpaDir(type) != null && cpaFileName != null) {
					(new File(getCpaDir(type), cpaFileName)).delete();					
				}
			} 
			catch (Exception ex) {
				throw ex;
			}
		}
		catch (Exception ex) {
			LOGGER.error("", ex);
		}
		
		// Delete the load record
		boolean unloaded = false;
		try {
			// Without this record the next scan no longer finds the plugin, even if the folder
			// below cannot be deleted.
			unloaded = (new File(getLoadDir(type) + fs + getLoaderFileName(descriptor))).delete();
		}
		catch (Exception ex) {
			LOGGER.error("", ex);
		}
		try {
			if (!unloaded) {
				monitor.endSubTaskWithError("Unable to uninstall the " + type.name(), "The files could not be removed.");
				return;
			}
		}
		catch (Exception ex) {
			throw ex;
		}

		getDescriptorMap(type).remove(pluginId);   
		
		// Remove any other files/directories
		monitor.step("Deleting files");
		try {
			LOGGER.info("  - deleting the plugin dir");
			File rootDir = new File(descriptor.getRootDir());
			// Subclasses see the folder before it is deleted.
			onPluginDirDeleting(rootDir);
			FileUtil.deleteDirectory(rootDir);
		}
		catch (Exception ex) {
			LOGGER.error("", ex);
		}
		
		// Example: type PLUGIN produces the title Plugin uninstalled.
		monitor.endSubTaskWithSuccess(StringTools.capitalizeFirstLetter(type.name().toLowerCase()) + " uninstalled", "The " + type.name().toLowerCase() + " was successfully uninstalled.");
	}

    /**
     * This method is called by the uninstaller when it is deleting a plugin folder
     *
     * @param pluginDir The plugin folder that will be deleted now
     */
    protected void onPluginDirDeleting(File pluginDir) { }

	@Override
	public boolean enablePlugin(String pluginId, TaskMonitor monitor) {
		monitor.startSubTask("Enabling plugin", 1);
		
		// Only the PLUGIN map is searched. The flag is set first and then saved, and it is reset
		// if saving fails, so memory and installation.properties stay in step.
		InstallableDescriptor p = getDescriptor(pluginId, INSTALLABLE_TYPES.PLUGIN);
		if (!p.isDisabled()) {
			return true;
		}
		else {
			p.setDisabled(false);
			// The new flag reaches disk through installation.properties, which loadDescriptor
			// reads at the next start.
			boolean success = saveInstallationProperties(p);
			
			if (!success) {
				p.setDisabled(true);
				monitor.endSubTaskWithError("Plugin enable error", "The plugin was not enabled because of an error.");
				return false;
			}
			else {
				return true;
			}
		}
	}
	
	@Override
	public boolean disablePlugin(String pluginId, TaskMonitor monitor) {
		monitor.startSubTask("Disabling plugin", 1);
		
		// Mirror of enablePlugin: the flag is set, saved, and reset on a save failure.
		InstallableDescriptor p = getDescriptor(pluginId, INSTALLABLE_TYPES.PLUGIN);
		if (p.isDisabled()) {
			return true;
		}
		else {
			p.setDisabled(true);
			boolean success = saveInstallationProperties(p);
			if (!success) {
				p.setDisabled(false);
				monitor.endSubTaskWithError("Plugin disable error", "The plugin was not disabled because of an error.");
				return false;
			}
			else {
				monitor.endSubTaskWithSuccess("Plugin disabled", "The plugin was successfully disabled.");
				return true;
			}
		}
	}

	/**
	 * Writes the descriptor's installation properties to installation.properties in its root
	 * folder; loadDescriptor reads the disabled flag and cpa_file from this file. An IOException
	 * is logged and returns false.
	 */
	private boolean saveInstallationProperties(InstallableDescriptor pd) {
		try {
			OutputStream out = new FileOutputStream(pd.getRootDir() + fs + "installation.properties");
            Properties data = pd.getInstallationProperties();
            data.store(out, "Plugin Installation");
			out.close();
			return true;
		} catch (IOException e) {
			LOGGER.error("", e);
			return false;
		}
	}
	
	/**
	 * A missing exec folder is not an error. Each entry in it is walked with
	 * ExecutableSettingVisitor, and any failure is logged as a warning.
	 */
	private void setExecPermissions(String execPath) {
		try {
			File dir = new File(execPath);
			if (!dir.exists()) {
				return;
			}
			
			LOGGER.info("Setting exec permissions for: " + execPath);
			
			File[] exdFiles = dir.listFiles();
			for (File filePath : exdFiles) {
				Files.walkFileTree(filePath.toPath(), new ExecutableSettingVisitor(this));
			}
		}
		catch(Exception ex) {
			LOGGER.warn("There was an error setting Exec permissions");
		}
	}

    public final List<Downloadable> getDownloadablePlugins() throws IOException, PolicyDenialException {
        // Same result as getDownloadables, including its policy check.
        return getDownloadables();
    }


    @Override
    public final List<Downloadable> getDownloadables() throws IOException, PolicyDenialException {
        // The policy entry plugin_download must allow downloads, otherwise PolicyDenialException
        // is thrown before any network access.
        try {
            if (!Policy.getInstance().getPolicyEntryAllowed("plugin_download")) {
                throw new PolicyDenialException();
            }
        }
        catch (IOException ioe) {
            throw ioe;
        }

        return DownloadableTools.listDownloadables(pluginBaseUrl, "plugin_list", "plugin.properties", true);
    }

    public final List<Downloadable> fetchPluginList() throws IOException, PolicyDenialException {
		// Lists the same downloadables as getDownloadables but without the policy check.
		return DownloadableTools.listDownloadables(pluginBaseUrl, "plugin_list", "plugin.properties", true);
	}
	
    /**
     * Downloads the list into a temporary file and fetches one properties file per non-empty line.
     * With webstart version 1 the list is at baseUrl/list, the properties at baseUrl/<line>, and
     * baseUrl is the download URL. Otherwise the list is baseUrl itself, OnlineInfo supplies each
     * properties URL, and jnlp.download_url is the download URL. A failed list download returns an
     * empty list.
     */
    private final List<Downloadable> downloadPluginList(String baseUrl, INSTALLABLE_TYPES type) throws IOException {
    	Downloadable downloadable;
    	List<Downloadable> downloadablePluginList = new ArrayList<Downloadable>();
    	File dirInfo;

        dirInfo = File.createTempFile("tmp_list", "");
        try {
	        String listFileName = dirInfo.getAbsolutePath();
	        
	        FileDownloader fd;
	        
			OnlineInfo onlineInfo = OnlineInfo.getInstance();
			double jnlpVersion = onlineInfo.getWebstartVersion();
			if (jnlpVersion == 1) {
	    		fd = new FileDownloader(baseUrl + "/list", listFileName);
			}
			else {
				fd = new FileDownloader(baseUrl, listFileName);
			}
	    	// A return code of -1 means the download failed; the list stays empty.
	    	int code = fd.downloadFile();
	    	
	    	if (code != -1) {
		        BufferedReader in = new BufferedReader(new FileReader(dirInfo));
		        String buffer = in.readLine();
		        while (buffer != null) {
		        	if (buffer.equals("")) {
		        		
		        	}
		        	else {
		
		        		try {
		        			URL propUrl;
			    			Properties props = new Properties();
			    			
		        			if (jnlpVersion == 1) { 
			    				URL url = new URL(baseUrl + "/" + buffer.trim());
		        				propUrl = new URL(url.toString());
		        			}
		        			else {
		        				propUrl = onlineInfo.getDynamicPropertiesUrl(buffer.trim());
		        			}
		        			
		        			LOGGER.info("propUrl: " + propUrl);
		        			
		        	        // An entry whose properties cannot be loaded is logged and skipped;
		        	        // the other entries are still added.
		        	        props.load(propUrl.openStream());
		        	        
		        	        URL downloadUrl;
		        	        if (jnlpVersion == 1) {
		        	        	downloadUrl = new URL(baseUrl);
		        	        }
		        	        else {
		        	        	downloadUrl = getDownloadUrl();
		        	        }
		        	        downloadable = new Downloadable(props, downloadUrl);
		        	        // Marked as a plugin only when listing dynamic plugins.
		        	        downloadable.setPlugin(type == INSTALLABLE_TYPES.DYNAMIC_PLUGIN);
		        	        downloadablePluginList.add(downloadable);
		        		}
		        		catch (Exception ex) {
		        			LOGGER.error("Error processing plugin description for: " + buffer);
		        		}
		        	}
		        	buffer = in.readLine();
		        }
		        in.close();
	    	}
        }
        finally {
        	// The temporary list file is deleted even when reading throws.
        	dirInfo.delete();
        }
        
        return downloadablePluginList;
    }
    
    private URL getDownloadUrl() throws MalformedURLException {
        return new URL(System.getProperty("jnlp.download_url"));
    }
	
	/**
	 * Brings the installed dynamic plugins in line with the remote list. Ids missing remotely are
	 * uninstalled; ids whose API version, version or build id differ are uninstalled and
	 * downloaded again; remote ids not installed are downloaded. Example: local {a v1, b v1} and
	 * remote {a v2, c v1} uninstall b and a and install a and c, so it returns true.
	 */
	public final boolean synchronizeDynamicPlugins(TaskMonitor monitor) {
		
		INSTALLABLE_TYPES type = INSTALLABLE_TYPES.DYNAMIC_PLUGIN;
		LOGGER.info("Synchronizing " + type);
		
		Map<String, InstallableDescriptor> installed = getDescriptorMap(type);
		
		URL url;
		try {

			OnlineInfo online = OnlineInfo.getInstance();
			// Offline, the list comes from the dynamic_plugin_url property; without it
			// synchronization is skipped and false is returned.
			if (!online.isOnline()) {
				String dynamicUrl = System.getProperty("dynamic_plugin_url");
				if (dynamicUrl == null) {
					LOGGER.info("Dynamic Resource URL not found");
					return false;
				}
				url = new URL(dynamicUrl);
			}
			else if (online.getWebstartVersion() == 1.0) {
				// Webstart version 1.0 reads the plugins folder under the codebase; other versions
				// ask OnlineInfo for the list URL.
				url = new URL(online.getCodebaseUrl().toString() + "/plugins/");
			}
			else {
				url = online.getDynamicListUrl();
			}

		}
		catch (Exception ex) {
			LOGGER.error("Malformed URL for " + type);
    		return false;
		}
		
		monitor.startSubTask("Synchronizing Plugins", 1);
	
		List<Downloadable> downloadableList;
		Map<String, Downloadable> downloadableMap;
		try {
			LOGGER.info("Downloading list from: " + url.toString());
			downloadableList = downloadPluginList(url.toString(), type);
			downloadableMap = new HashMap<String, Downloadable>();
			for(Downloadable d : downloadableList) {
				LOGGER.info("Dynamic downloadable: " + d.getId());
				// Keyed by id, so a duplicate id in the remote list keeps only its last entry.
				downloadableMap.put(d.getId(), d);
			}
		}
		catch (Exception ex) {
			LOGGER.info("Unable to get list for " + type, ex);
    		return false;
		}
		
		List<String> toUninstall = new ArrayList<String>();
		List<String> toInstall = new ArrayList<String>();
		
		// Add all previously installed descriptors which are not present in the downloadable map,
		// or which have other version or wb api version compared to the downloadable map to the
		// uninstall-collection
		for(InstallableDescriptor local : installed.values()) {
    		String id = local.getId();

    		try {
	    		// Mark for uninstall
	    		if (!downloadableMap.containsKey(id)) {
	    			LOGGER.info("Marking " + type.name() + " for uninstall: " + id);
	    			toUninstall.add(id);
	    		}
	    		else if (!downloadableMap.get(id).getWbApiVersion().equals(local.getWbApiVersion())
	    			  || !downloadableMap.get(id).getVersion().equals(local.getVersion())
	    			  || !downloadableMap.get(id).getBuildId().equals(local.getBuildId())) {
	    			LOGGER.info("Marking " + type.name() + " for update: " + id);
	    			toUninstall.add(id);
	    			toInstall.add(id);
	    		}
    		}
    		catch (Exception ex) {
    			throw ex;
    		}

		}
		
		// Download all downloadables which are not present in the descriptor map
		for(Downloadable remote : downloadableList) {
			try {
				if (!installed.containsKey(remote.getId())) {
					LOGGER.info("Marking " + type.name() + " for install:" + remote.getId());
					toInstall.add(remote.getId());
				}
			}
			catch (Exception ex) {
				throw ex;
			}
		}
		
		monitor.step("Removing old plugins", 1);
		// All uninstalls run before any install, so an updated plugin's old load record is gone
		// before the new one is written.
		for(String id : toUninstall) {
			uninstallInstalled(id, type, new LoudMonitor());
		}
		
		monitor.step("Installing new plugins", 1);
		for(String id : toInstall) {
			try {
				// Each download reports to its own LoudMonitor; failures are ignored, and the
				// result still counts the id as changed.
				downloadPlugin(downloadableMap.get(id), type, new LoudMonitor());
			}
			catch (Exception ex) {
				
			}
		}
		
		try {
			monitor.endSubTaskWithSuccess("Synchronizing Plugins", "Synchronization of plugins completed successfully.");
			// True when anything was marked for change, even if some of those steps failed.
			return (toUninstall.size() + toInstall.size()) > 0;
		}
		catch (Exception ex) {
			throw ex;
		}
	}
	
	/**
	 * Fetches the downloadables (policy-checked) and, for each installed one, marks an update when
	 * the version or API version is higher, a beta number rises, a beta becomes a release, or the
	 * uninstall flag is set. The update is only recorded when isApiVersionCompatible accepts it;
	 * otherwise any earlier update mark is cleared. Installed plugins named in a downloadable's
	 * replaces list are also given that downloadable as their update.
	 */
	@Override
	public final boolean checkForUpdates(TaskMonitor monitor) {
		
		monitor.startSubTask("Checking for updates", 4);
		monitor.step("Downloading lists...");
		List<Downloadable> plugins = null;

		boolean updatesFound = false;
		try {
			plugins = getDownloadablePlugins();
		}
		catch (Exception ex) {
			LOGGER.warn("Error when checking for updates: " + ex.getMessage());
			monitor.endSubTaskWithError("An error occurred while checking for updates", "Please check your Internet connection and retry.");
			return false;
		}


		try {
			if (monitor.isCancelled()) {
				return false;
			}

			monitor.step("Processing plugins...");
			for(Downloadable plugin : plugins) {
				boolean newVersion = false;
				// isPluginInstalled searches both maps, but the old descriptor is read from the
				// PLUGIN map only.
				if (isPluginInstalled(plugin.getId())) {
					InstallableDescriptor oldPlugin = getDescriptor(plugin.getId(), INSTALLABLE_TYPES.PLUGIN);
					if (plugin.getVersion().greaterThan(oldPlugin.getVersion())) {
						newVersion = true;
					}
					if (plugin.getWbApiVersion().greaterThan(oldPlugin.getWbApiVersion())) {
						newVersion = true;
					}
				
					// Beta rules apply only when the versions are equal. Example: old beta 2 and
					// new beta 3 is an update, and an old beta against a new release is an update
					// too.
					if (plugin.getVersion().equals(oldPlugin.getVersion())){
						// Versions are equal, check for betas
						if (oldPlugin.isBeta() && plugin.isBeta()) {
			                if (plugin.getBetaVersion() > oldPlugin.getBetaVersion()) {
			                    newVersion = true;
			                }
						}
						else if (oldPlugin.isBeta() && !plugin.isBeta()) {
							// Actual new version (beta is poped off)
							newVersion = true;
						}
					}
	            	if (plugin.isUninstall()) {
	            		newVersion = true;
	            	}
	            	
		            // The downloadable itself is flagged as an update and attached to the
		            // installed descriptor.
		            if (newVersion && isApiVersionCompatible(plugin)) {
		            	plugin.setUpdate(true);
		            	LOGGER.info(" - Update found for plugin: " + plugin.getId());
		            	oldPlugin.setUpdateAvailable(plugin);
			            updatesFound = true;			            
	            	} else {
	            		// Clearing here removes an update mark left by an earlier check.
	            		oldPlugin.setUpdateAvailable(null);
	            	}		                
            	}
                
                // Loop through the dependencies that the new plugin replaces
                Iterator<String> iter = plugin.getReplacesIterator();
                // Replacement is recorded without the API check used for updates of the same id.
                while(iter.hasNext()) {
                	String name = iter.next();
					if (isPluginInstalled(name)) 
					{
						InstallableDescriptor idp = getDescriptor(name, INSTALLABLE_TYPES.PLUGIN);
						LOGGER.info(" - Replacement found for plugin: " + idp.getId());
						plugin.setUpdate(true);
						idp.setUpdateAvailable(plugin);
	                    updatesFound = true;
					}
                }
			}

			if (monitor.isCancelled()) {
				return false;
			}

			if (updatesFound) {
				monitor.endSubTaskWithSuccess("Updates are available", "Please use the manager to update your plugins.");

			}
			else {
				// No updates is reported through the error end of the subtask, with an up-to-date
				// message.
				monitor.endSubTaskWithError("No updates found", "All your plugins are up to date.");
			}

			return updatesFound;
		}
		catch (Exception ex) {
			monitor.endSubTaskWithError("Unable to check for updates", "An error occured while processing the list of updates.");
			return false;
		}
	}
	
	/**
	 * Folder paths end with a separator so callers can append a name. Types other than the two
	 * plugin types get an empty string.
	 */
	private static String getInstallDir(INSTALLABLE_TYPES type) {
		switch(type) {
		case PLUGIN:
			return PLUGINDIR + fs;
		case DYNAMIC_PLUGIN:
			return DYNAMICPLUGINDIR + fs;
		}
		return "";
	}
	private static String getLoadDir(INSTALLABLE_TYPES type) {
		switch(type) {
		case PLUGIN:
			return PLUGINLOADDIR + fs;
		case DYNAMIC_PLUGIN:
			return DYNAMICPLUGINLOADDIR + fs;
		}
		return "";
	}
	protected static String getCpaDir(INSTALLABLE_TYPES type) {
		switch(type) {
		case PLUGIN:
			return CPADIR + fs;
		case DYNAMIC_PLUGIN:
			return DYNAMICCPADIR + fs;
		}
		// Only the two plugin types have a managed cpa folder; callers test for this null.
		return null;
	}
	
	/**
	 * Attempts to register the specified plugin class
	 * 
	 * @param classLoader	ClassLoader containing the plugin class
	 * @param ps			Plugin specification class containing information about the plugin
	 */
	private List<Throwable> registerClassEntry(String pluginId, ClassLoader classLoader, PluginClassSpec ps, PluginSource source) {

		// Loads the class and then initializes it through Class.forName in the plugin loader, so
		// its static initializer runs before registration. Exceptions are collected and passed to
		// the handler registered for their class. LinkageError, such as NoClassDefFoundError, is
		// collected and logged. Other Errors propagate.
		List<Throwable> errorList = new ArrayList<Throwable>();
		
        try{
        	// Force load to add possible nested resources to the class loader
        	Class<?> force = classLoader.loadClass(ps.getClassName());

            Class<?> pc = Class.forName(ps.getClassName(), true, classLoader);
            PluginClassEntry classEntry = new PluginClassEntry(pc, ps.getOverloadClassName(), source, pluginId);
            registerEntry(classEntry, pluginId);
        } catch (Exception ex) {
	         errorList.add(ex);
	         applicationContext.getExceptionHandlerRegister().getHandler(ex.getClass()).handleException(ex);
         } catch (LinkageError ex) {
        	errorList.add(ex);
        	LOGGER.error("Error while registering plugin class", ex);
	    }
        return errorList;
    }
	
    
    private void registerEntry(PluginClassEntry<?> entry, String pluginId) {
    
    	boolean isRegistered = false;
		try {
			LOGGER.info("Registering " + entry.getPluginClass().getName() + ". " + 
						(entry.getOverloadingClass() != null ? "Overloading " + entry.getOverloadingClass() : ""));

        	// The license manager can veto a class before any platform check; a veto is logged and
        	// the class is not offered to registrants.
        	if (!applicationContext.getLicenseManager().checkPluginClass(entry.getPluginClass())) {
                LOGGER.info(" - Registration of plugin was denied by LicenseManager");
                return;
        	}
            	

			// A class without a public static PLATFORM_DEPENDENCIES field has no platform
			// restriction: NoSuchFieldException is caught below and registration continues.
			Platform[] deps = (Platform[])entry.getPluginClass().getField("PLATFORM_DEPENDENCIES").get(null);

	        boolean indep = false;
	        for (Platform platform : deps) {
	        	try {
	        		// The class is accepted only when the current platform is in its list; an
	        		// empty array rejects it on every platform.
	        		indep = indep || platform==Platform.getCurrentPlatform();
				}
				catch (Exception ex) {
					throw ex;
				}
	        }
	        if (!indep) {
	            LOGGER.info("Plugin " + entry.getPluginClass().getName()+" denied by platform dependencies.");
	            return;
	        }
		} 
		catch (NoSuchFieldException nsfex) {
			// Continue
		} 
		catch (IllegalAccessException iaex) {
			LOGGER.error("", iaex);
		}

		
        // Find the first registrant that accepts the entry
		for (PluginRegistrant registrant : registrants) {
			// Only the first registrant that fits receives the entry, and only accepted classes
			// are recorded in registeredClassNames.
			if (registrant.fits(entry)) {
				registrant.registerEntry(entry);
				isRegistered = true;
				entry.setRegistrant(registrant);
				registeredClassNames.add(entry.getPluginClass().getName());
				break;
			} 
		}
		
		// A class no registrant accepts is logged and dropped, without being added to any error
		// list.
		if (!isRegistered){
			LOGGER.info("Plugin Load Error: " + entry.getPluginClass().getName() + " Not recognized");
		}			
    }

    /**
     * Lines starting with # and exactly empty lines are skipped. Lines starting with ! are test
     * classes and count only in test mode.
     */
    private boolean isEntryLine(String s) {
		if (!s.startsWith("#") && ! s.equals("")) {
			if (s.startsWith("!") && !testMode) {
				// Lines starting with "!" are only registered in test mode
				return false;
			}
			else {
				return true;
			}
		}
		else {
			return false;
		}
	}

	/**
	 * Strips a leading ! and splits at the first occurrence of OVERLOAD, trimming both sides.
	 * Example: "!a.B OVERLOAD a.C" gives class a.B overloading a.C; a line without the marker
	 * gives only a trimmed class name.
	 */
	private PluginClassSpec parseClassLine(String line) {
		String mainClassName = null;
		String overloadClassName = null;
		
		if (line.startsWith("!")) {
			// Strip the test mode indicator character
			line = line.substring(1);
		}
		
		int overloadIndecatorIndex =  line.indexOf("OVERLOAD");
		
		if (overloadIndecatorIndex >= 0) {
			mainClassName = line.substring(0, overloadIndecatorIndex).trim();
			overloadClassName = line.substring(overloadIndecatorIndex + "OVERLOAD".length(), line.length()).trim();
		}
		else {
			mainClassName = line.trim();
		}
				
		PluginClassSpec ps = new PluginClassSpec(mainClassName, overloadClassName);
		return ps;
	}
	
	/**
	 * Thrown by installPluginFile when the EULA is not accepted; it is logged at info level as an
	 * expected refusal.
	 */
	public final static class EulaRejectedException extends Exception{
		private static final long serialVersionUID = 2597954186138693450L;
		public EulaRejectedException(String s){
			super(s);
		}
	}

	/**
	 * Thrown by verifyDescriptor with the denial message from the compatibility checks.
	 */
	public final static class PluginDeniedException extends Exception{
		private static final long serialVersionUID = 2597954186138693450L;
		public PluginDeniedException(String s){
			super(s);
		}
	}
	
	private void logPluginError(InstallableDescriptor id,  String errorMessage) {
		// The message names the plugin's jar file, so the descriptor must already have a jar file
		// set.
		String pluginName = id.getPluginJarFile().getName();
		LOGGER.warn("Plugin Error: " + errorMessage + " (" + pluginName + ")");    
	}
	
	@Override
	public Class<?> getClass(String name) throws ClassNotFoundException {
	    // Try the default class loader first
        try {
            // Class.forName with one argument uses the loader that defined this manager; only when
            // that fails is the plugin loader tried, with initialization.
            return Class.forName(name);
        }
        catch (ClassNotFoundException ex) {
            // Fall back to the plugin class loader
            return Class.forName(name, true, ApplicationContext.PLUGIN_CLASS_LOADER);
        }
    }
        
	private String getLoaderFileName(InstallableDescriptor cid) {
		// Install and uninstall both build the load record name from this; scanning does not rely
		// on it and reads dir_name instead.
		return cid.getId() + ".properties";
	}
		
    /**
     * Lists regular and dynamic plugins, each sorted in the descriptors' natural order, one per
     * line with id and long version.
     */
    public String getDebugString(){
    	StringBuffer info = new StringBuffer();
    	
    	info.append("Plugins:\n");
    	for (InstallableDescriptor plugin : getInstalledPlugins()) {
    		info.append(" - ");
        	info.append(plugin.getId());
    		info.append(" " + plugin.getLongVersionString() + "\n");
    	}

    	info.append("Dynamic Plugins:\n");
    	for (InstallableDescriptor plugin : getDynamicPlugins()) {
    		info.append(" - ");
        	info.append(plugin.getId());
    		info.append(" " + plugin.getLongVersionString() + "\n");
    	}

    	return info.toString();
    }
    
    /**
     * Lists only classes that a registrant accepted.
     */
    public void printPluginInventory() {
    	LOGGER.info("Inventory size: " + registeredClassNames.size());
    	for (String name : registeredClassNames) {
    		LOGGER.info(name);
    	}
    }

    public boolean isPluginClassRegistered(String className) {
    	return registeredClassNames.contains(className);
    }
    
    /**
     * Includes developer classes whose loading failed, since their specs are stored before
     * loading, and excludes those dropped as overload targets.
     */
    public List<String> getRegisteredDeveloperClasses() {
    	List<String> classes = new ArrayList<String>();
    	
    	for (PluginClassSpec pts : developerClassSpecs.values()) {
    		classes.add(pts.getClassName());
    	}
    	
    	return classes;
    }

    public boolean isSafeMode() {
        return safeMode;
    }

    /**
     * Takes effect only if set before registerPluginJars runs.
     */
    public void setSafeMode(boolean safeMode) {
        this.safeMode = safeMode;
    }
    
    /**
     * Instance field initializers run before the constructor body, so this filter already exists
     * when the constructor triggers the scan.
     */
    private final FilenameFilter pluginDescriptionFilter = new FilenameFilter() {
		@Override
		public boolean accept(File dir, String name) {
            return name.endsWith(".properties");
        }
    };
}
