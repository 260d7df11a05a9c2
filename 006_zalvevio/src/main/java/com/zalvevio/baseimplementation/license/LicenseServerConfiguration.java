/*
 * Holds license server settings read from or written to a Properties object, with defaults used
 * when no properties are given. Values come from one of three constructors, and a few setters can
 * change them. getLicenseServerProperties writes the values back under the same keys.
 */
package com.zalvevio.baseimplementation.license;

import java.util.Properties;

public class LicenseServerConfiguration
{


	/**
	 * These property keys are shared by the reading constructor and getLicenseServerProperties;
	 * changing one stops previously saved settings from being read.
	 */
	private static final String KEY_USESERVER = "useserver";

	private static final String KEY_AUTODISCOVER = "autodiscover";

	private static final String KEY_SERVERHOST = "serverip";

	private static final String KEY_SERVERPORT = "serverport";

	private static final String KEY_DISABLEBORROW = "disableborrow";

	private static final String KEY_USE_CUSTOM_USERNAME = "usecustomusername";

	private static final String KEY_CUSTOM_USERNAME = "username";

	private static final String KEY_DEFAULT_TO_LIMITED_MODE = "defaulttolimited";

	private boolean useLicenseServer;
	private boolean autoDiscover;
	private String host;
	private int port;
	private boolean disableBorrow;
	private boolean useCustomUsername;
	private String customUsername;
	private boolean defaultToLimitedMode;

	public LicenseServerConfiguration()
	{
		initEmpty();
	}

	public LicenseServerConfiguration(Properties p)
	{
		// A null Properties gets the initEmpty defaults. These differ from an empty Properties,
		// where autodiscover reads as false rather than true.
		if (p == null)
		{
			initEmpty();
			return;
		}
		// A flag is true only for the exact lowercase text "true"; "TRUE" or "yes" read as false.
		useLicenseServer = p.getProperty(KEY_USESERVER, "false").equals("true");
		autoDiscover = p.getProperty(KEY_AUTODISCOVER, "false").equals("true");
		host = p.getProperty(KEY_SERVERHOST, "");
		try
		{
			// A missing, non-numeric or space-padded port falls back to 6200, since parseInt
			// rejects " 6200".
			port = Integer.parseInt(p.getProperty(KEY_SERVERPORT, "6200"));
		}
		catch (Exception e)
		{
			port = 6200;
		}
		disableBorrow = p.getProperty(KEY_DISABLEBORROW, "false").equals("true");
		useCustomUsername = p.getProperty(KEY_USE_CUSTOM_USERNAME, "false").equals("true");
		// Only this constructor trims the username; the seven-argument constructor stores it as
		// given.
		customUsername = p.getProperty(KEY_CUSTOM_USERNAME, "").trim();

		// Limited mode as default only applies when no license server is used
		defaultToLimitedMode = !useLicenseServer && p.getProperty(KEY_DEFAULT_TO_LIMITED_MODE, "false").equals("true");
	}

	public LicenseServerConfiguration(boolean useLicenseServer, boolean autoDiscover, String host, int port, boolean disableBorrow, boolean useCustomUsername, String customUsername)
	{
		this.useLicenseServer = useLicenseServer;
		this.autoDiscover = autoDiscover;
		this.host = host;
		this.port = port;
		this.disableBorrow = disableBorrow;
		this.useCustomUsername = useCustomUsername;
		this.customUsername = customUsername;
		// The limited-mode default is always off when settings are built directly.
		defaultToLimitedMode = false;

	}

	private void initEmpty()
	{
		useLicenseServer = false;
		autoDiscover = true;
		host = "";
		port = 6200;
		disableBorrow = false;
		customUsername = "";
		useCustomUsername = false;
		defaultToLimitedMode = false;
	}

	public boolean isUseLicenseServerEnabled()
	{
		return useLicenseServer;
	}

	public boolean isAutoDiscoverEnabled()
	{
		return autoDiscover;
	}

	public String getHost()
	{
		return host;
	}

	public int getPort()
	{
		return port;
	}

	public boolean isBorrowDisabled()
	{
		return disableBorrow;
	}

	public boolean isLimitedModeDefault()
	{
		return defaultToLimitedMode;
	}

	public void setUseLicenseServer(boolean useLicenseServer)
	{
		this.useLicenseServer = useLicenseServer;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public void setDisableBorrow(boolean disableBorrow)
	{
		this.disableBorrow = disableBorrow;
	}

	public String getCustomUsername()
	{
		return customUsername;
	}

	public boolean useCustomUsername()
	{
		return useCustomUsername;
	}


	/**
	 * host and customUsername must be non-null when this runs, because Properties rejects null
	 * values.
	 */
	public Properties getLicenseServerProperties()
	{
		Properties p = new Properties();
		p.setProperty(KEY_USESERVER, useLicenseServer + "");
		p.setProperty(KEY_AUTODISCOVER, autoDiscover + "");
		p.setProperty(KEY_DISABLEBORROW, disableBorrow + "");
		p.setProperty(KEY_SERVERHOST, host);
		p.setProperty(KEY_SERVERPORT, port + "");
		p.setProperty(KEY_USE_CUSTOM_USERNAME, useCustomUsername + "");
		p.setProperty(KEY_CUSTOM_USERNAME, customUsername);
		// The default to limited mode setting is not written back
		return p;
	}

}
