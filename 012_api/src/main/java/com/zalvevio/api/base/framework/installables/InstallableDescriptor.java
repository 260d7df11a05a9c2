package com.zalvevio.api.base.framework.installables;

import com.zalvevio.api.base.license.LicensablePlugin;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.util.Null;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Objects;
import java.util.Properties;
import java.util.jar.JarFile;

import org.slf4j.Logger;

/**
 * Meta-information for installed plugins
 * 
 */
public class InstallableDescriptor extends BasicDescriptor implements Comparable<InstallableDescriptor>, LicensablePlugin {

	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.PluginManager, InstallableDescriptor.class);

	/** How the plugin is loaded */
	public static final String KEY_LOAD_ORDER = "load_order";

	public static final String KEY_VALIDATOR_CLASS = "validator_class";

	/**
	 * Same values as the superclass keys of the same name, which these hide.
	 */
	public static final String KEY_COMMERCIAL = "commercial";

	public static final String KEY_MODULE = "module";

	/** Directory names keys */
	private static final String EXEC_DIR = "exec";
	private static final String LIB_DIR = "lib";
	private static final String FILE_DIR = "file";
	
	/** Is the plugin disabled */
	private static final String KEY_DISABLED = "disabled";
	
	/** 
	 * If the folder containing the plugin contains other folders with files
	 * this is a path to zip file that should be used to install these files
	 */ 
	public static final String KEY_CPAFILE = "cpa_file";	
	
	/** The type of installable */
	private INSTALLABLE_TYPES type;

	/** Is this installable a plugin? Otherwise, a core component */
	private boolean plugin;

	/** Which class to use for license validation */
	private String validatorClass = "";
	
	/** Where is the installation folder */
	private String rootDir;

	private boolean clcPlugin;

	private long licenseId;
	
	/** Was a custom load order set */
	private boolean customLoadOrder = false;
	
	/** How to load this plugin, lower values are loaded before higher values */
	private int loadOrder = 100; // The plugin properties may override this value with load_order
	
	/** Was this installable loaded at startup */
	private boolean loadedAtStartup = false;
	
	/** Was this plugin disabled */
	private boolean disabled = false;
	
	private boolean developerPlugin = false;
	
	private String cpaFile;
	
	/** Is this plugin denied by some other plugin */
	private boolean denied = false;
	
	/** What is the message denial */
	private String deniedMsg = "";

	
	/** Is an update available */
	private boolean updateAvailable = false;
	
	/** The downloadable information for the update */
	private Downloadable update;
	
	private String featureName;
	
	private long featureId;
	
	private File pluginJarFile;
	
	private String eula;


	/** Filesystem separator */
	private final char fs = File.separatorChar;

	/**
	 * A descriptor of an installable plugin
	 * @param p the properties used to read information from
	 * @param pluginRootDir the installation folder of the plugin
	 * @param type the type of installable
	 * @throws Exception if exceptions are encountered during the reading of properties
	 */
	public InstallableDescriptor(Properties p, String pluginRootDir, INSTALLABLE_TYPES type) throws Exception {
		super(p);

		try {
			this.rootDir = pluginRootDir;
			this.type = type;

			if (p.containsKey(KEY_LOAD_ORDER)) {
				try {
					// A non-integer load_order is logged and ignored, so the order stays at 100
					// and is not marked custom.
					loadOrder = Integer.parseInt(p.getProperty(KEY_LOAD_ORDER));
					customLoadOrder = true;
				}
				catch(Exception e) {		
					LOGGER.warn("", e);
				}
			}
				
			if (p.containsKey(KEY_VALIDATOR_CLASS)) {
				validatorClass = p.getProperty(KEY_VALIDATOR_CLASS);
			}
		}
		catch (Exception e) {
			LOGGER.warn("", e);
			throw new Exception("Plugin read error");
		}
	}
	
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * @return the rootDir
	 */
	public String getRootDir() {
		return rootDir;
	}

	/**
	 * @param pluginRootDir the rootDir to set
	 */
	public void setRootDir(String pluginRootDir) {
		this.rootDir = pluginRootDir;
	}
	
	
	public File getPluginJarFile() {
		return this.pluginJarFile;
	}
	
	/**
	 * Opens a new JarFile on every call; the caller must close it. Any failure returns null.
	 */
	public JarFile getPluginJar() {
		try {
			return new JarFile(pluginJarFile);
		} catch( Exception e ) {
			return null;
		}
	}
	
	public void setPluginJarFile(File pluginJarFile) {
		ClcLogger.PluginManager.debug("Setting install jar: " + pluginJarFile.getPath());
		this.pluginJarFile = pluginJarFile;
	}


	/**
	 * @return the clcPlugin
	 */
	public boolean isClcPlugin() {
		return clcPlugin;
	}

	/**
	 * @param clcPlugin the clcPlugin to set
	 */
	public void setClcPlugin(boolean clcPlugin) {
		this.clcPlugin = clcPlugin;
		// The CLC order of 99 sorts these before plugins left at the default of 100, but an
		// explicit load_order is never overridden.
		if(!customLoadOrder) {
			ClcLogger.PluginManager.info("Setting CLC load order on: " + getId());
			loadOrder = 99;
		}
		
	}

	/**
	 * Ordering, hashCode and equals all use the name only, so descriptors with different ids but
	 * the same name are equal. name is never null after construction.
	 */
	@Override
	public int compareTo(InstallableDescriptor o) {		
		return name.compareTo(o.getName());
	}
	
	@Override
	public int hashCode() {		
		return Objects.hash(name);
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		InstallableDescriptor other = (InstallableDescriptor) obj;
		return Null.equals(name, other.getName());
	}

	public boolean isUpdateAvailable() {
		return updateAvailable;
	}
	
	
	public Downloadable getUpdate() {
		return update;
	}

	/**
	 * A null downloadable clears the update flag; any other value sets it and stores the update.
	 */
	public void setUpdateAvailable(Downloadable d) {
		if(d == null) {
			updateAvailable = false;
			update = d;
		}
		else {
			updateAvailable = true;
			update = d;
		}
	}

	/**
	 * @return the disabled
	 */
	public boolean isDisabled() {
		return disabled;
	}

	/**
	 * @param disabled the disabled to set
	 */
	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

	/**
	 * @param cpaFile the cpaFile to set
	 */
	public void setCpaFile(String cpaFile) {
		this.cpaFile = cpaFile;
	}

	/**
	 * @return the cpaFile
	 */
	public String getCpaFile() {
		return cpaFile;
	}

	/**
	 * Get the location of the exec root dir
	 * @return
	 */
	public String getExecDir() {
		// Paths use the platform separator: root "/p" gives "/p/exec" on Unix-like systems.
		return getRootDir() + fs + EXEC_DIR;
	}

	/**
	 * Get the location of the lib dir
	 * @return
	 */
	public String getLibDir() {
		return getRootDir() + fs + LIB_DIR;
	}

	
	public String getFileDir() {
		return getRootDir() + fs + FILE_DIR;
	}
	


	/**
	 * Set the properties used for installing this installable.
	 * @param p
	 */
	public void setInstallationProperties(Properties p) {
		// Null properties mean the plugin is disabled and has no cpa file.
		if (p == null) {
			this.disabled = true;
			this.cpaFile = null;
			return;
		}
		
		disabled = p.getProperty(KEY_DISABLED).equals("true");
		cpaFile = p.getProperty(KEY_CPAFILE, null);
	}
	
	
	/**
	 * This is the counterpart of setInstallationProperties. disabled is always written, and
	 * cpa_file only when it is set.
	 */
	public Properties getInstallationProperties() {
		Properties p = new Properties();
		p.setProperty(KEY_DISABLED, Boolean.toString(disabled));
		if (cpaFile != null) {
			p.setProperty(KEY_CPAFILE, cpaFile);
		}
		return p; 
	}


	public String getValidatorClass() {
		return validatorClass;
	}

	public void setLicenseProperties(Properties p) {
		// feature_id must parse as a long; a bad value throws NumberFormatException to the caller.
		// Missing keys give 0 and "".
		String id = p.getProperty("feature_id", "0");
		featureId = Long.parseLong(id);
		featureName = p.getProperty("feature_name", "");
		ClcLogger.PluginManager.info("License feature set to: " + featureName);
	}

	/**
	 * @return the denied
	 */
	public boolean isDenied() {
		return denied;
	}

	/**
	 * @return the deniedMsg
	 */
	public String getDeniedMsg() {
		return deniedMsg;
	}

	/**
	 * @param denied whether this plugin is denied
	 * @param msg the deniedMsg to set
	 */
	public void setDenied(boolean denied, String msg) {
		this.denied = denied;
		this.deniedMsg = msg;
	}

	
	/**
	 * @return whether this installable was loaded at startup
	 */
	public boolean isLoadedAtStartup() {
		return loadedAtStartup;
	}

	/**
	 * Mark this installable as loaded at startup
	 * @param loadedAtStartup the loadedAtStartup to set
	 */
	public void setLoadedAtStartup(boolean loadedAtStartup) {
		this.loadedAtStartup = loadedAtStartup;
	}

	/**
	 * @return the plugin
	 */
	public boolean isPlugin() {
		return plugin;
	}

	/**
	 * @return the type
	 */
	public INSTALLABLE_TYPES getType() {
		return type;
	}

	/**
	 * Set if this installable is a plugin
	 * @param plugin
	 */
	public void setPlugin(boolean plugin) {
		this.plugin = plugin;
	}

	
	
	public long getLicenseId() {
		return licenseId;
	}

	@Override
	public long getLicenseFeatureId() {
		return featureId;
	}

	@Override
	public String getLicenseFeatureName() {
		return featureName;
	}

	@Override
	public boolean requiresLicense() {
		return false;
	}

	@Override
	public String getEulaText() {
		// The result is cached after the first call, including the fallback text, so a failed read
		// is not retried.
		if(eula==null) {
			JarFile jarFile = getPluginJar(); 
			try { 
				// license.html is read as UTF-8. A newline is appended after every line, including
				// the last one.
				BufferedReader licenseIOReader = new BufferedReader ( new InputStreamReader (jarFile.getInputStream(jarFile.getEntry("license.html")), "UTF-8"));       			

				String line = licenseIOReader.readLine();
				StringBuffer licenseBuffer = new StringBuffer();       				        			
				while (line != null){
					licenseBuffer.append(line);
					line = licenseIOReader.readLine();
					licenseBuffer.append("\n");
				}
				String licenseText = licenseBuffer.toString();
				jarFile.close();
				eula = licenseText;        			
			} catch (Exception e) {
				ClcLogger.PluginManager.warn("License.html could not be read from the plugin.");
				eula = "No license agreement found...";
			}
			// The jar may already be closed above; errors from closing it again are ignored.
			try {
				jarFile.close();
			} catch( Exception iox ) {
			}
		}
		return eula;
	}
	
	
	public int getLoadOrder() {
		return loadOrder;
	}


	/**
	 * @return the developerPlugin
	 */
	public boolean isDeveloperPlugin() {
		return developerPlugin;
	}


	/**
	 * @param developerPlugin the developerPlugin to set
	 */
	public void setDeveloperPlugin(boolean developerPlugin) {
		this.developerPlugin = developerPlugin;
	}



}
