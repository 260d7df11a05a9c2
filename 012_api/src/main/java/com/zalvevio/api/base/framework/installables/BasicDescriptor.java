package com.zalvevio.api.base.framework.installables;

import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.logging.ClcLogger;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Properties;
import java.util.StringTokenizer;

import org.slf4j.Logger;

/**
 * The basic descriptor for a plugin
 * 
 */
public class BasicDescriptor {

	/** Logger for the plugin manager */
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.PluginManager, BasicDescriptor.class);

	// Keys of the plugin descriptor
	/** A unique id for the plugin */
	public static final String KEY_ID = "id";

	/** The name of the plugin the one shown in the UI */
	public static final String KEY_NAME = "name";

	/** A short description of the plugin */
	public static final String KEY_DESCRIPTION = "description";

	/** A longer description of changes: html */
	public static final String KEY_CHANGENOTES = "changenotes";

	//Old version key
	public static final String KEY_VERSION = "version";

	/**
	 * Separate version parts; when major_version is present these win over the combined version
	 * key.
	 */
	public static final String KEY_MAJOR_VERSION = "major_version";
	public static final String KEY_MINOR_VERSION = "minor_version";
	public static final String KEY_REV_VERSION = "rev_version";

	/**
	 * When neither this nor major_version is given, major_version is filled in from the API
	 * version.
	 */
	public static final String KEY_BUILD_ID = "build_id";

	public static final String KEY_BETA = "beta";

	public static final String KEY_BETA_VERSION = "beta_version";
	public static final String KEY_EXPIRY_DATE = "expiry_date";

	/** Tells if the plugin is a commercial plugin */
	public static final String KEY_COMMERCIAL = "commercial";

	/** Tells if the plugin is a module */
	public static final String KEY_MODULE = "module";

	/**
	 * Read into updateOnly, which Downloadable exposes through isUpdateOnly.
	 */
	public static final String KEY_UPDATEONLY = "update_only";

	/** Tells if the plugin is available for evaluation */
	public static final String KEY_EVALUATION_AVAILABLE = "evaluation_available";

	/** How many evaluation days will the plugin work for */
	public static final String KEY_EVALUATION_DAYS = "evaluation_days";

	/** The HREF where the plugin zip file can be found, absolute or relative to the repository */
	public static final String KEY_DOWNLOADHREF = "download_href";

	/** The download size as a human readable string */
	public static final String KEY_DOWNLOADSIZE = "download_size";

	/** The download size */
	public static final String KEY_DOWNLOADBYTES = "download_bytes";

	/** The HREF to where an HTML page can be found describing the plugin */
	public static final String KEY_HTMLHREF = "html_href";

	/** The required Workbench featureset (Item.kind) for operation of the plugin */
	public static final String KEY_FEATURESET = "workbench_featureset";

	/** The denied Workbench featureset (Item.kind) for operation of the plugin */
	public static final String KEY_DENIED_FEATURESET = "denied_featureset";

	/** The Workbench API version for the plugin */
	public static final String KEY_APIVERSION = "workbench_api_version";

	/**
	 * Separate API version parts; when the major part is present the combined
	 * workbench_api_version key is ignored.
	 */
	public static final String KEY_API_MAJOR_VERSION = "workbench_api_major_version";

	public static final String KEY_API_MINOR_VERSION = "workbench_api_minor_version";

	public static final String KEY_API_REV_VERSION = "workbench_api_rev_version";

	/** The Workbench plugin identifier which can be used at the vendor site for plugin licensing */
	public static final String KEY_WORKBENCH_PLUGIN_ID = "workbench_plugin_id";

	/** Information about the organization from which the plugin is available */
	public static final String KEY_VENDR_ID = "vendor_id";

	/** The name of the vendor */
	public static final String KEY_VENDR_NAME = "vendor_name";

	/** The email address of the vendor organization */
	public static final String KEY_VENDR_EMAIL = "vendor_email";

	/** The home page of the vendor organization */
	public static final String KEY_VENDR_HOMEPAGE = "vendor_homepage";

	/** The plugins that this plugin replaces */
	public static final String KEY_REPLACES = "replaces";

	/** Should the plugin be uninstalled */
	public static final String KEY_UNINSTALL = "uninstall";

	/** What other plugins are required by this one? */
	public static final String KEY_REQUIRES = "requires";

	/** The plugins by which this plugin is denied */
	public static final String KEY_DENY = "denied_by";


	/** The unique identifier for this plugin */
	protected String id;

	/** The name of the plugin */
	protected String name;

	/** The download size of this plugin */
	protected String size;

	/** The version of this plugin */
	protected Version version = new Version(0, 0, 0);

	/** The build id of this plugin */
	protected String buildId;

	/** True if this plugin is in beta otherwise, false */
	protected boolean beta = false;

	/** The beta version if this plugin is in beta, otherwise, 0 */
	protected int betaVersion = 0;

	protected Date betaExpiredDate;

	/** A description of the plugin */
	protected String description;

	/** A description of changes, in html */
	protected String changenotes;

	/** Information about the organization the develops and supplies this plugin */
	protected String vendorId;
	protected String vendorName;
	protected String vendorEmail;
	protected String vendorHomepage;

	/** The version of the Workbench API used by this plugin */
	protected Version workbenchApiversion;
	
	

	/** The featureset required for this plugin to work in the Workbench (based on Workbench Item.kind) */
	protected String workbenchFeatureset;
	
	/** The 'denied' featureset, features of the Workbench which must not be present for this plugin to work (based on Workbench Item.kind) */
	protected String deniedFeatureset;


	protected boolean commercial = false;

	protected boolean module = false;

	protected boolean updateOnly = false;

	protected boolean evaluationAvailable = false;

	protected int evaluationDays = 0;

	/** The program ids that are replaced by this plugin */
	protected List<String> replaces = new ArrayList<>();
	/** The program ids that are required by this plugin */
	protected List<String> requires = new ArrayList<>();
	/** The program ids by which this plugin is denied */
	protected List<String> deny = new ArrayList<>();

	/** Workbench pluginId used for licensing */
	protected String workbenchPluginId;

	/**
	 * Empty unless expiry_date is present and parses.
	 */
	private Optional<Date> expiryDate = Optional.empty();

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * @return the changenotes
	 */
	public String getChangeNotes() {
		return changenotes;
	}

	/**
	 * @return the size
	 */
	public String getSize() {
		return size;
	}

	public int getMajorVersion() {
		return version.getMajor();
	}

	public int getMinorVersion() {
		return version.getMinor();
	}

	public int getRevVersion() {
		return version.getRev();
	}

	public String getVersionString() {
		return version.toString();
	}
	
	
	
	/**
	 * Builds text like "1.2.3 beta 4 (Build: 567)"; the beta and build parts are left out when not
	 * beta or when the build id is empty. buildId defaults to "" in the constructor, so it is
	 * never null here.
	 */
	public String getLongVersionString() {
		StringBuilder vBuf = new StringBuilder();
		vBuf.append(version.toString());
		if(isBeta()) {
			vBuf.append(" beta ");
			vBuf.append(getBetaVersion());
		}
		if(!buildId.equals("")) {
	    	vBuf.append(" (Build: ");
	    	vBuf.append(getBuildId());
	    	vBuf.append(")");
	    }
		return vBuf.toString();
	}

	public Version getVersion() {
		return version;
	}

	public String getBuildId() {
		return buildId;
	}

	public String getWorkbenchPluginId() {
		return workbenchPluginId;
	}

	public boolean isBeta() {
		return beta;
	}

	public int getBetaVersion() {
		return betaVersion;
	}


	public Optional<Date> getExpiryDate() {
		return this.expiryDate;
	}

	public Version getWbApiVersion() {
		return workbenchApiversion;
	}
	
    public String getWorkbenchFeatureset() {
		return workbenchFeatureset;
	}

	public String getDeniedFeatureset() {
		return deniedFeatureset;
	}

	public boolean isCommercial() {
		return commercial;
	}

	public boolean isEvaluationAvailable() {
		return evaluationAvailable;
	}

	public int getEvaluationDays() {
		return evaluationDays;
	}

	public boolean isModule() {
		return module;
	}

	public String getVendorId() {
		return vendorId;
	}

	public String getVendorName() {
		return vendorName;
	}

	public String getVendorEmail() {
		return vendorEmail;
	}

	public String getVendorHomepage() {
		return vendorHomepage;
	}






	/**
	 * Constructor
	 * @param p properties form which to extract the descriptor information
	 * @throws Exception if exceptions occur during parsing of properties
	 */
	public BasicDescriptor(Properties p) throws Exception {
		// The id is the only required key; every other key has a default or fallback.
		id = p.getProperty(KEY_ID);
		if (id == null) {
			throw new Exception("No ID found in properties");
		}

		// getProperty with a default means these strings are never null, which compareTo, hashCode
		// and equals in InstallableDescriptor rely on for name.
		name = p.getProperty(KEY_NAME, "unknown");
		description = p.getProperty(KEY_DESCRIPTION, "No Description");
		changenotes = p.getProperty(KEY_CHANGENOTES, "No change notes");
		vendorId = p.getProperty(KEY_VENDR_ID, "");
		vendorName = p.getProperty(KEY_VENDR_NAME, "");
		vendorEmail = p.getProperty(KEY_VENDR_EMAIL, "");
		vendorHomepage = p.getProperty(KEY_VENDR_HOMEPAGE, "");
		workbenchFeatureset = p.getProperty(KEY_FEATURESET, "");
		deniedFeatureset = p.getProperty(KEY_DENIED_FEATURESET, "");
		buildId = p.getProperty(KEY_BUILD_ID, "");
		workbenchPluginId = p.getProperty(KEY_WORKBENCH_PLUGIN_ID, "");

		// download_bytes wins when it parses as a long; otherwise download_size is used as given,
		// or "unknown" if that is absent too.
		boolean useOldSize = false;
		if (p.containsKey(KEY_DOWNLOADBYTES)) {
			try {
				long bytes = Long.parseLong(p.getProperty(KEY_DOWNLOADBYTES, "unknown"));
				size = humanReadableByteCount(bytes);
			}
			catch (RuntimeException rte) {
				useOldSize = true;
			}

		}
		else {
			useOldSize = true;
		}

		if (useOldSize) size = p.getProperty(KEY_DOWNLOADSIZE, "unknown");
		// Flags are set only by the exact, case-sensitive text "true"; "True" or "yes" leave them
		// false.
		if (p.getProperty(KEY_MODULE, "false").equals("true")) {
			module = true;
		}

		if (p.getProperty(KEY_COMMERCIAL, "false").equals("true")) {
			commercial = true;
		}

		if (p.getProperty(KEY_EVALUATION_AVAILABLE, "false").equals("true")) {
			evaluationAvailable = true;
		}

		try {
			// Surrounding spaces are allowed; a missing or non-numeric value gives 0 days.
			evaluationDays = Integer.parseInt(p.getProperty(KEY_EVALUATION_DAYS, "0").trim());
		}
		catch (NumberFormatException nfe) {
			evaluationDays = 0;
		}

		if (p.getProperty(KEY_UPDATEONLY, "false").equals("true")) {
			updateOnly = true;
		}

		// Two forms are accepted. Without workbench_api_major_version the combined string is
		// handed to ProgramInfo.versionNumberToObject, and any runtime failure gives 0.0.0. With
		// it, minor and rev default to 0, and a bad number in any part makes the whole API version
		// 0.0.0.
		String apiMajorVersionAsString = p.getProperty(KEY_API_MAJOR_VERSION);
		if (apiMajorVersionAsString == null) {
			try {
				workbenchApiversion = ProgramInfo.versionNumberToObject(p.getProperty(KEY_APIVERSION, "").trim());
			}
			catch (RuntimeException rte) {
				workbenchApiversion = new Version(0, 0, 0);
			}
		} else {
			try {
				int apiMajorVersion = Integer.parseInt(apiMajorVersionAsString);
				int apiMinorVersion = Integer.parseInt(p.getProperty(KEY_API_MINOR_VERSION, "0"));
				int apiRevVersion = Integer.parseInt(p.getProperty(KEY_API_REV_VERSION, "0"));
				workbenchApiversion = new Version(apiMajorVersion, apiMinorVersion, apiRevVersion);
			} catch (NumberFormatException nfe) {
				LOGGER.error("Error parsing WB API version fields: ", nfe);
				workbenchApiversion = new Version(0, 0, 0);
			}
		}

		//Load version information
		int majorVersion = 0;
		int minorVersion = 0;
		int revVersion = 0;

		// version is in major.minor.revision format

		//If there is neither a build id nor a major version, the major version defaults to
		//the major version of the Workbench API.

		//With the old version key, a two part version whose minor part has more than one digit
		//is split: the first digit is the minor version and the rest is the revision.
		//	1.01 = 1.0.1
		//	1.11 = 1.1.1

		//For a minor version past 9, use three parts or specify major_version, minor_version, rev_version.
		if(!p.containsKey(KEY_BUILD_ID) && !p.containsKey(KEY_MAJOR_VERSION)) {
			p.setProperty(KEY_MAJOR_VERSION, Integer.toString(ProgramInfo.getApiVersion().getMajor()));
		}
		// A part that fails to parse is logged and stays 0; the other parts are kept. For example,
		// major "2", minor "x" and rev "3" give 2.0.3.
		if (p.containsKey(KEY_MAJOR_VERSION)) {
			try {
				majorVersion = Integer.parseInt(p.getProperty(KEY_MAJOR_VERSION).trim());
			}
			catch(NumberFormatException nfe) {
				LOGGER.error("Error reading major version", nfe);
			}

			if(p.containsKey(KEY_MINOR_VERSION)) {
				try {
					minorVersion = Integer.parseInt(p.getProperty(KEY_MINOR_VERSION).trim());
				}
				catch(NumberFormatException nfe) {
					LOGGER.error("Error reading minor version", nfe);
				}
			}

			if(p.containsKey(KEY_REV_VERSION)) {
				try {     				
					revVersion = Integer.parseInt(p.getProperty(KEY_REV_VERSION).trim());
				}
				catch(NumberFormatException nfe) {
					LOGGER.error("Error reading revision", nfe);
				}
			}
		}
		else {
			// Old combined form. Examples: "2" gives 2.0.0, "1.2.3" gives 1.2.3, "1.01" gives
			// 1.0.1, "1.11" gives 1.1.1, and "1.2" gives 1.2.0.
			if (p.containsKey(KEY_VERSION)) {
				String vString = p.getProperty(KEY_VERSION).trim();
				StringTokenizer vTokenizer = new StringTokenizer(vString, ".");    			
				try {
					majorVersion = Integer.parseInt(vTokenizer.nextToken().trim());
					if(vTokenizer.hasMoreTokens()) {
						String minorToken = vTokenizer.nextToken().trim();
						//If there is not another token and we want to jam the rev_version in
						if(minorToken.length()>1 && !vTokenizer.hasMoreTokens()) {
							minorVersion = Integer.parseInt(minorToken.substring(0,1));
							revVersion = Integer.parseInt(minorToken.substring(1));
						}
						else {
							minorVersion = Integer.parseInt(minorToken);
						}
					}
					if(vTokenizer.hasMoreTokens()) {
						revVersion = Integer.parseInt(vTokenizer.nextToken().trim());
					}

				}
				catch(RuntimeException e) {}
			}
		}
		version = new Version(majorVersion, minorVersion, revVersion);

		/*  Beta version */
		if (p.getProperty(KEY_BETA, "false").equals("true")) {
			beta = true;
			try {
				betaVersion = Integer.parseInt(p.getProperty(KEY_BETA_VERSION, "0").trim());
			}
			catch (NumberFormatException nfe) {
				LOGGER.error("Unable to parse beta version for plugin: " + id, nfe);
			}
		}

		if(p.containsKey(KEY_EXPIRY_DATE)) {
			try {
				// Parsed as a US short date, so the month comes before the day. A value that does
				// not parse is logged and the date stays empty.
				DateFormat f = DateFormat.getDateInstance(DateFormat.SHORT, Locale.US);
				this.expiryDate = Optional.of(f.parse(p.getProperty(KEY_EXPIRY_DATE)));
			}
			catch (ParseException |RuntimeException e) {
				LOGGER.warn("Unable to parse expiry date for plugin: " + id, e);
			}

		}


		// replaces
		if (p.containsKey(KEY_REPLACES)) {
			String replaceString = null;
			try {
				replaceString = p.getProperty(KEY_REPLACES);
				StringTokenizer t = new StringTokenizer(replaceString, ",");
				while (t.hasMoreElements()) {
					String s = (String)t.nextElement();
					replaces.add(s.trim());
				}
			}
			catch (RuntimeException rte) {
				LOGGER.error("Problem parsing property key '" + KEY_REPLACES + "': " + replaceString, rte);
			}
		}
		// requires
		if (p.containsKey(KEY_REQUIRES)) {
			String requireString = null;
			try {
				requireString = p.getProperty(KEY_REQUIRES);
				StringTokenizer t = new StringTokenizer(requireString, ",");
				while (t.hasMoreElements()) {
					String s = (String)t.nextElement();
					requires.add(s.trim());
				}
			}
			catch (RuntimeException rte) {
				LOGGER.error("Problem parsing property key '" + KEY_REQUIRES + "': " + requireString, rte);
			}
		}
		// denied by
		if (p.containsKey(KEY_DENY)) {
			String denyString = null;
			try {
				denyString = p.getProperty(KEY_DENY);
				StringTokenizer t = new StringTokenizer(denyString, ",");
				while (t.hasMoreElements()) {
					String s = (String)t.nextElement();
					// Each denying id is also logged to the Core logger, before it is trimmed.
					ClcLogger.getLogger(ClcLogger.Core, BasicDescriptor.class).info("Denied by: " + s);
					deny.add(s.trim());
				}
			}
			catch (RuntimeException rte) {
				LOGGER.error("Problem parsing property key 'deny': " + denyString, rte);
			}
		}
	}

	/**
	 * Types of installables that can be loaded.
	 */
	public enum INSTALLABLE_TYPES {
		PLUGIN("plugin"), DYNAMIC_PLUGIN("dynamic plugin");

		private String name;

		private INSTALLABLE_TYPES(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		@Override
		public String toString() {
			return name;
		}

	}


	/**
	 * Formats a byte count as a human readable string using SI units, e.g. "1.5 MB".
	 * @param bytes the number of bytes
	 * @return the formatted size
	 */
	private static String humanReadableByteCount(long bytes) {
		// si is fixed to true, so the unit is always 1000 and the prefixes are k, M, G, T, P, E.
		boolean si = true;
		int unit = si ? 1000 : 1024;
		// Counts below 1000 (including negative ones) print as plain bytes, for example "999 B".
		if (bytes < unit) return bytes + " B";
		// exp is the power of 1000 that fits. For 1500: log(1500)/log(1000) is about 1.06, so exp
		// is 1, the prefix is 'k' and the result is "1.5 kB". For 2,500,000 the result is "2.5
		// MB".
		int exp = (int) (Math.log(bytes) / Math.log(unit));
		String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
		// String.format uses the default locale, so the decimal separator can be a comma.
		return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}

	public Iterator<String> getReplacesIterator() {
		return replaces.iterator();
	}

	public Iterator<String> getRequiresIterator() {
		return requires.iterator();
	}

	public Iterator<String> getDenyIterator() {
		return deny.iterator();
	}


}
