package com.zalvevio.api.base.framework.installables;

import java.net.URI;
import java.net.URL;
import java.util.Optional;
import java.util.Properties;

/**
 * A Downloadable plugin. Contains descriptor meta-information about the plugin and
 * the repository. Note, that a Downloadable is not installed, and it is not
 * the plugin itself.
 */
public class Downloadable extends BasicDescriptor {


	/** Is this downloadable an update */
	private boolean update = false;

	/** Is this downloadable a plugin? Otherwise, a core component */
	private boolean plugin = true;

	/** Should the plugin be uninstalled? */
	private boolean uninstall = false;

	private final URL baseUrl = null;

	/** The html url for the downloadable */
	private URI htmlUrl;

	/** The url where this plugin can be downloaded */
	private URI fileUrl;

	/** The url to the licence agreement **/
	private URI licenseURL;

	/** The Html for the licence agreement **/
	private Optional<String> licenseHtml;

	/**
	 * Create a new Downloadable plugin
	 * @param p properties to read data from
	 * @param baseURL context URL where the plugin zip file is available
	 */
	public Downloadable(Properties p, URI baseURL) throws Exception {
		// Creates a downloadable with no licence URL and no licence HTML.
		this(p, baseURL, null, null);
	}

	/**
	 * Create a new Downloadable plugin
	 * @param p properties to read data from
	 * @param baseURL context URL where the plugin zip file is available
	 * @param licenseURL the url to the licence agreement, may be null
	 * @param licenseHtml the html of the licence agreement, may be null
	 */
	public Downloadable(Properties p, URI baseURL, URI licenseURL, String licenseHtml) throws Exception {
		super(p);
		this.licenseURL = licenseURL;
		// A null licence HTML becomes an empty Optional, so getLicenseHtml never returns null.
		this.licenseHtml = Optional.ofNullable(licenseHtml);
		if(p.getProperty(KEY_UNINSTALL, "false").equals("true")) {
			uninstall = true;
		}

		// An href starting with "http" (this includes https) is taken as absolute. Anything else
		// is joined to the base with "/": base "x/repo" and href "p.zip" give "x/repo/p.zip".
		String dlhref = p.getProperty(KEY_DOWNLOADHREF).trim();
		if (dlhref.indexOf("http") == 0) {
			fileUrl = new URI(dlhref);
		}
		else {
			fileUrl = new URI(baseURL.toString() + "/" + dlhref);
		}

		// Any failure here, including a missing html_href, leaves htmlUrl null instead of failing
		// construction.
		try {
			String htmlhref = p.getProperty(KEY_HTMLHREF).trim();
			if (htmlhref.indexOf("http") == 0) {
				htmlUrl = new URI(htmlhref);
			}
			else {
				htmlUrl = new URI(baseURL.toString() + "/" + htmlhref);
			}
		}
		catch (Exception e) {
			htmlUrl = null;
		}
	}

	
	
	/**
	 * The baseUrl for the the update repository
	 * @return the baseUrl
	 */
	public URL getBaseUrl() {
		return baseUrl;
	}

	/**
	 * The download URL for this plugin
	 * @return
	 */
	public URI getFileUrl() {
		return fileUrl;
	}

	/**
	 * The descriptive HTML URL for this plugin
	 * @return
	 */
	public URI getHtmlUrl() {
		return htmlUrl;
	}
	
	/**
	 * Is this downloadable an update for an Installable
	 * @return
	 */
	public boolean isUpdate() {
		return update;
	}
	
	public boolean isUpdateOnly() {
		return updateOnly;
	}
	
	/**
	 * Set that this downloadable is an update for a installable
	 * @param update
	 */
	public void setUpdate(boolean update) {
		this.update = update;
	}

	/**
	 * Is this Downloadable a plugin?
	 * @return
	 */
	public boolean isPlugin() {
		return plugin;
	}

	/**
	 * Set if this downloadable is a plugin
	 * @param plugin
	 */
	public void setPlugin(boolean plugin) {
		this.plugin = plugin;
	}


	/**
	 * @return the uninstall
	 */
	public boolean isUninstall() {
		return uninstall;
	}
	

	/**
	 * @return the licenseHtml
	 */
	public Optional<String> getLicenseHtml() {
		return licenseHtml;
	}
	
	public URI getLicenseURL() {
		return licenseURL;
	}
}
