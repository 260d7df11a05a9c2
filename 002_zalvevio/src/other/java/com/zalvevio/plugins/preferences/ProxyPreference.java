/*
 * Holds the application's proxy configuration as a lazily created shared instance and offers a
 * Swing panel to edit it. The configuration covers an HTTP proxy with optional reuse for FTP and
 * HTTPS, an optional login, and a SOCKS proxy. getInstance loads values from the local settings
 * manager once. getPreferenceView builds the panel, updateUI copies the fields into it, and
 * savePreferences copies the panel back, writes the values through persistSettings and pushes them
 * into JVM system properties via applySystemProperties. The framework's own serialized preferences
 * stay empty, so the settings manager is the only store, and refreshEnabledState decides which
 * controls are editable from the checkboxes and from whether settings may be written.
 */
package com.zalvevio.plugins.preferences;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceFactory;
import com.zalvevio.api.base.util.EncryptionUtils;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.free.framework.preferences.PreferenceConstants;
import com.zalvevio.api.free.framework.preferences.PreferencePlugin;
import com.zalvevio.api.free.gui.ClcSpinner;
import com.zalvevio.framework.ProxyAuthenticator;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Serializable;
import java.net.Authenticator;
import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import org.slf4j.Logger;

/**
 * This preference plugin deals with settings regarding proxy/firewall connectivity to external 
 * services.
 */

public class ProxyPreference extends PreferencePlugin
{
	private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, "ProxyPreference");

	/**
	 * Filled by getInstance on its first call; later calls return this object without rereading
	 * the stored settings.
	 */
	private static ProxyPreference instance = null;
	
	/**
	 * These boxed flags are read with booleanValue or unboxed in conditions. They are stored
	 * through toString as "true" or "false", which getInstance reads back case-insensitively.
	 */
	private Boolean useHttpProxy = new Boolean(false);
	private Boolean useSocks = new Boolean(false);
	private String httpHost = "";
	/**
	 * This port is used until stored settings or the panel replace it, and it is also the
	 * spinner's start value when the panel is first built.
	 */
	private int httpPort = 3128;
	private String socksHost = "";
	private int socksPort = 1080;
	private Boolean proxyLogin = new Boolean(false);
	private String proxyAccount = "";
	/**
	 * Holds the encrypted form: savePreferences stores EncryptionUtils.encrypt of the typed text,
	 * and updateUI and applySystemProperties decrypt it before use.
	 */
	private String proxyPassword = ""; 
	/**
	 * Passed verbatim as the non-proxy host list for HTTP, FTP, HTTPS and SOCKS.
	 */
	private String excludeHosts = "";
	/**
	 * FTP and HTTPS reuse the HTTP proxy host and port; both default to true, and stay true when
	 * the stored settings lack their keys.
	 */
	private Boolean useFtpProxy = new Boolean(true);
	private Boolean useHttpsProxy = new Boolean(true);
	
	// UI stuff
	private JPanel optionsPanel;
	private JCheckBox httpCheckBox;
	private JCheckBox socksCheckBox; 
	private JTextField httpHostField;
	private JSpinner httpPortSpinner;
	private JCheckBox loginCheckBox; 
	private JTextField accountField;
	private JPasswordField passwordField; 
	private JTextField socksHostField; 
	private JSpinner socksPortSpinner;
	private JTextField excludeHostsField;
	private JCheckBox ftpCheckBox;
	private JCheckBox httpsCheckBox;
	
	/**
	 * Refreshed from the settings manager on every getPreferenceView call, and kept at its last
	 * value if that check throws; while false, every control is disabled.
	 */
	private boolean settingsWritable = false;

	public String getExcludeHosts() 
	{
		return excludeHosts;
	}

	public void setExcludeHosts(String excludeHosts) 
	{
		this.excludeHosts = excludeHosts;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.zalvevio.api.free.framework.preferences.PreferencePlugin#getPreferences()
	 */
	public Serializable getPreferences()
	{
		// These settings should not be serialized
		return (new State()).asSerializable(); 
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.zalvevio.api.free.framework.preferences.PreferencePlugin#setPreferences(java.io.Serializable)
	 */
	public void setPreferences(Serializable pSerializable) 
	{
		// These settings should not be serialized
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.zalvevio.api.free.framework.preferences.PreferencePlugin#getName()
	 */
	public String getName() {
		return "Proxy Settings (takes effect after restart)";
	}
	
	public double getVersion() {
		return 1.0;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.zalvevio.api.free.framework.preferences.PreferencePlugin#getClassKey()
	 */
	public String getClassKey() {
		return "pref_proxy";
	}

	/**
	 * Indicate that this preference requires the application to be restarted
	 * for the changes to take effect
	 */
	public boolean restartRequired() {
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalvevio.api.free.framework.preferences.PreferencePlugin#getPreferenceView()
	 */
	public JComponent getPreferenceView() 
	{
		
		try {
			// A failed check is only logged, so settingsWritable keeps its previous value, which
			// is false before the first success.
			settingsWritable = PersistenceFactory.getLocalSettingsManager().isSettingsWritable();
		} catch (Exception e1) {
			logger.error("", e1);
		}
		
		
		// The panel is built once and reused; later calls only refresh settingsWritable, so the
		// restart or no-privilege message chosen below reflects the value seen at the first build.
		if (optionsPanel == null)
		{
			optionsPanel = new JPanel();
			optionsPanel.setLayout(new GridBagLayout());
			
			// Create components
			httpCheckBox = new JCheckBox("Use Custom HTTP Proxy Server");
			socksCheckBox = new JCheckBox("Use Custom SOCKS Proxy Server");
					
			// Toggling either master checkbox re-runs refreshEnabledState, so the dependent fields
			// follow immediately.
			httpCheckBox.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent event) {
					refreshEnabledState();
				}
            });
			socksCheckBox.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent event) {
					refreshEnabledState();
				}
			});
          
			
			// Build the panel			
			GridBagConstraints c = new GridBagConstraints(0,0, 4,1, 0,0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5,5,0,0), 0,0);
			
			// Left inset in pixels for options that belong to a checkbox; the account and password
			// rows use twice this, 60, to nest under the login checkbox.
			int offset = 30;
			
			optionsPanel.add(httpCheckBox, c);
			
			// The next rows split into four columns (label, field, "Port:" label, spinner), so
			// gridwidth drops from 4 to 1.
			c.gridy++;
			c.gridwidth = 1;
			c.insets.left = offset;

			JLabel httpProxyLabel = new JLabel("HTTP Proxy:");
			optionsPanel.add(httpProxyLabel, c);
			c.gridx = 1;
			c.insets.left = 5;
			
			httpHostField = new JTextField();
			httpHostField.setColumns(20);
			optionsPanel.add(httpHostField, c);
			
			c.gridx = 2;
			JLabel httpHostPortLabel = new JLabel("Port:");
			optionsPanel.add(httpHostPortLabel, c);
			
			c.gridx = 3;
			// Range 0 to 65535 in steps of 1; the "#" editor pattern shows the value without
			// grouping, so 3128 appears as 3128 rather than 3,128 in locales that group thousands.
			httpPortSpinner = new ClcSpinner(new SpinnerNumberModel(httpPort, 0, 65535, 1));
			httpPortSpinner.setEditor(new JSpinner.NumberEditor(httpPortSpinner, "#"));
			optionsPanel.add(httpPortSpinner, c);
					
			// Add the "FTP proxy" checkbox
			ftpCheckBox = new JCheckBox("Use Proxy Server for FTP connections");
			c.gridy++;
			c.gridx = 0;
			c.gridwidth = 4;
			c.insets.left = offset;
			optionsPanel.add(ftpCheckBox, c);
			
			// Add the "HTTPS proxy" checkbox
			httpsCheckBox = new JCheckBox("Use Proxy Server for HTTPS connections");
			c.gridy++;
			optionsPanel.add(httpsCheckBox, c);
			
			// Add the "Login" checkbox 
			loginCheckBox = new JCheckBox("HTTP Proxy Requires Login"); 
			loginCheckBox.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent event) {
					refreshEnabledState();
				}
			});
			
			c.gridy++;
			c.gridx = 0;
			c.gridwidth = 4;
			c.insets.left = offset;
			optionsPanel.add(loginCheckBox, c);
			
			
			c.gridy++;
			c.gridwidth = 1;
			c.insets.left = (offset * 2);
			JLabel proxyLoginLabel = new JLabel("Account:");
			optionsPanel.add(proxyLoginLabel, c);
			c.gridx = 1;
			c.insets.left = 5;
			
			accountField = new JTextField();
			accountField.setColumns(20);
			optionsPanel.add(accountField, c);
						
			c.gridy++;
			c.gridx = 0;
			c.gridwidth = 1;
			c.insets.left = offset * 2;
			// A bottom inset of 20 separates the login group from the exclude-hosts row; it is
			// reset to 0 right after the label so only this row gets the gap.
			c.insets.bottom = 20;
			JLabel passwordLabel = new JLabel("Password:");
			optionsPanel.add(passwordLabel,c);
			c.gridx = 1;
			c.insets.left = 5;
			c.insets.bottom = 0;
			// clone copies the Insets as well, so raising c2's bottom inset leaves c unchanged for
			// the rows that follow.
			GridBagConstraints c2 = (GridBagConstraints)c.clone();
			c2.insets.bottom = 20;
			passwordField = new JPasswordField();
			// Sized from the account field so the two credential fields line up at the same width.
			passwordField.setPreferredSize(accountField.getPreferredSize());
			passwordField.setEnabled(true); 
			optionsPanel.add(passwordField, c2);		
			
			// Add a text field with "exclude hosts"
			c.gridx = 0;
			c.gridy++;
			c.gridwidth = 1;
			c.insets.left = 30;
			JLabel l = new JLabel("Exclude hosts:");
			optionsPanel.add(l, c);
			c.gridx = 1;
			c.insets.left = 5;

			excludeHostsField = new JTextField();
			excludeHostsField.setColumns(20);
			optionsPanel.add(excludeHostsField, c);

			c.gridy++;
			c.gridx = 0;
			c.gridwidth = 4;
			// A left inset of 5 rather than offset puts the SOCKS checkbox at the same indent as
			// the HTTP checkbox in the first row.
			c.insets.left = 5;
			optionsPanel.add(socksCheckBox, c);
			
			c.gridy++;
			c.gridwidth = 1;
			c.insets.left = offset;
			// The bottom and right insets of 20 stay set in c from here on, spacing both the SOCKS
			// row and the final message row.
			c.insets.bottom = 20;
			c.insets.right = 20;
			JLabel socksHostLabel = new JLabel("SOCKS Host:");
			optionsPanel.add(socksHostLabel, c);
			
			c.gridx = 1;
			c.insets.left = 5;
			c.insets.bottom = 20;
			c.insets.right = 20;
			socksHostField = new JTextField();
			socksHostField.setColumns(20);
			optionsPanel.add(socksHostField, c);
			
			c.gridx = 2;
			JLabel socksHostPortLabel = new JLabel("Port:");
			optionsPanel.add(socksHostPortLabel, c);
			
			c.gridx = 3;
			socksPortSpinner = new ClcSpinner(new SpinnerNumberModel(socksPort, 0, 65535, 1));
			socksPortSpinner.setEditor(new JSpinner.NumberEditor(socksPortSpinner, "#"));
			optionsPanel.add(socksPortSpinner, c);
			
			c.gridx = 0;
			c.gridy++;
			c.gridwidth = 4;
			c.insets.right = 20;			
			// The message row spans all four columns and stretches horizontally, so a centered
			// label stays centered across the panel width.
			c.fill = GridBagConstraints.HORIZONTAL;
			
			// Writable settings get a restart hint; otherwise two red lines, stacked in a two-row
			// GridLayout, say the user cannot change them.
			if (settingsWritable)
			{
				JLabel restartLabel = new JLabel("You may have to restart the application for these changes to take effect...", JLabel.CENTER);
				restartLabel.setAlignmentX(0.5f);
				optionsPanel.add(restartLabel, c);
				
			} else
			{
				JPanel labelPanel = new JPanel();
				labelPanel.setLayout(new GridLayout(2,1));
				JLabel restartLabel1 = new JLabel("You do not have sufficient privileges to change the proxy settings.", JLabel.CENTER);
				JLabel restartLabel2 = new JLabel("Please contact your systems administrator.", JLabel.CENTER);
				restartLabel1.setForeground(Color.red);
				restartLabel2.setForeground(Color.red);
				labelPanel.add(restartLabel1);
				labelPanel.add(restartLabel2);
				optionsPanel.add(labelPanel, c);
			}

          
		}
		
		return optionsPanel;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.zalvevio.api.free.framework.preferences.PreferencePlugin#updateUI()
	 */
	public void updateUI()
	{
		// Writes into components that getPreferenceView creates, so that method must have run
		// first; the password is shown decrypted.
		httpCheckBox.setSelected(useHttpProxy.booleanValue());
		httpHostField.setText(httpHost);
		excludeHostsField.setText(excludeHosts);
		httpPortSpinner.setValue(new Integer(httpPort));
		socksCheckBox.setSelected(useSocks.booleanValue());
		socksHostField.setText(socksHost);
		socksPortSpinner.setValue(new Integer(socksPort));
		loginCheckBox.setSelected(proxyLogin.booleanValue());
		accountField.setText(proxyAccount);
		passwordField.setText(EncryptionUtils.decrypt(proxyPassword));
		ftpCheckBox.setSelected(useFtpProxy.booleanValue());
		httpsCheckBox.setSelected(useHttpsProxy.booleanValue());
		//	 Check all fields/components 
		refreshEnabledState(); 

	}

	/*
	 * (non-Javadoc)
	 * @see com.zalvevio.api.free.framework.preferences.PreferencePlugin#getGroup()
	 */
	public com.zalvevio.api.free.framework.preferences.PreferenceGroup getGroup() {
		return PreferenceConstants.ADVANCED;
	}	
	
	/**
	 * Disables every control first and then re-enables them by rule, so no control keeps a stale
	 * enabled state. Example: writable, HTTP checked, login unchecked and SOCKS unchecked enables
	 * the two master checkboxes, host, port, the login box, exclude hosts and the FTP and HTTPS
	 * boxes, and leaves account, password and both SOCKS controls disabled. When settings are not
	 * writable, nothing is enabled, including the master checkboxes.
	 */
	private void refreshEnabledState()
	{
		httpHostField.setEnabled(false);
		httpPortSpinner.setEnabled(false);
		loginCheckBox.setEnabled(false);
		accountField.setEnabled(false);
		passwordField.setEnabled(false);
		socksHostField.setEnabled(false);
		socksPortSpinner.setEnabled(false);
		httpCheckBox.setEnabled(false);
		socksCheckBox.setEnabled(false);
		excludeHostsField.setEnabled(false);
		ftpCheckBox.setEnabled(false);
		httpsCheckBox.setEnabled(false);
		
		if(settingsWritable)
		{
			httpCheckBox.setEnabled(true);
			socksCheckBox.setEnabled(true);
			
			if (httpCheckBox.isSelected())
			{
				httpHostField.setEnabled(true);
				httpPortSpinner.setEnabled(true);
				loginCheckBox.setEnabled(true);
				excludeHostsField.setEnabled(true);
				ftpCheckBox.setEnabled(true);
				httpsCheckBox.setEnabled(true);
				// Credentials are editable only when both HTTP and login are checked, since the
				// login checkbox itself is enabled only under HTTP.
				if (loginCheckBox.isSelected())
				{
					accountField.setEnabled(true);
					passwordField.setEnabled(true);
				}
			}
			if (socksCheckBox.isSelected())
			{
				socksHostField.setEnabled(true);
				socksPortSpinner.setEnabled(true);
			}			
		}
	}
		
	/*
	 * (non-Javadoc)
	 * @see com.zalvevio.api.free.framework.preferences.PreferencePlugin#savePreferences()
	 */
	public boolean savePreferences() 
	{
		
		// Without a built panel there is nothing to read, so the stored values stay untouched; the
		// method returns true in both cases.
		if(optionsPanel != null)
		{
			// Set the preferences from the UI
			useHttpProxy = new Boolean(httpCheckBox.isSelected());
			useSocks = new Boolean(socksCheckBox.isSelected());
			// Text values are trimmed, so " host " is stored as "host".
			httpHost= httpHostField.getText().trim();
			excludeHosts = excludeHostsField.getText().trim();
			httpPort = ((Integer)httpPortSpinner.getValue()).intValue();
			socksHost = socksHostField.getText().trim();
			socksPort = ((Integer)socksPortSpinner.getValue()).intValue();
			proxyLogin = new Boolean(loginCheckBox.isSelected());
			proxyAccount = accountField.getText().trim();
			// The char array from getPassword is turned into a String and encrypted, matching the
			// decrypt calls on the read side.
			proxyPassword = EncryptionUtils.encrypt(new String(passwordField.getPassword()));
			useFtpProxy = new Boolean(ftpCheckBox.isSelected());
			useHttpsProxy = new Boolean(httpsCheckBox.isSelected());
			// The values are written to the settings store first and then applied to the running
			// JVM without forcing, so the properties change only if isDirty reports changes.
			persistSettings();
			applySystemProperties(false);

		}
		return true;
	}
		
	private void persistSettings()
	{
		// Key names here must match those read back in getInstance; booleans are stored as "true"
		// or "false" and ports as decimal strings.
		Properties settings = new Properties();
		try
		{
			settings.put("proxyaccount",proxyAccount);
			settings.put("proxypassword",proxyPassword);
			settings.put("proxyport",Integer.toString(httpPort));
			settings.put("proxyurl",httpHost);
			settings.put("sockshost",socksHost);
			settings.put("socksport", Integer.toString(socksPort));
			settings.put("proxeuselogin", proxyLogin.toString());
			settings.put("useproxy", useHttpProxy.toString());
			settings.put("usesocks", useSocks.toString());
			settings.put("proxyexclude", excludeHosts);
			settings.put("useftpproxy", useFtpProxy.toString());
			settings.put("usehttpsproxy",useHttpsProxy.toString());
			PersistenceFactory.getLocalSettingsManager().saveProxySettings(settings);
			
		}
		catch (Exception ixcptn) {
			// A write failure is only logged; savePreferences still applies the values to the JVM
			// and returns true.
			logger.error("", ixcptn);
		}
	}
	
	public static ProxyPreference getInstance() 
	{

		try
		{
			if (instance != null)
			{
				return instance;
			}
		}
		catch (Exception xcptn)
		{
			throw xcptn;
		}
		// Settings are read on first use only, copying each value from the stored Properties under
		// the same keys that persistSettings writes.
		Properties settings = new Properties();
		ProxyPreference _instance = new ProxyPreference();
		
		try
		{
			settings = PersistenceFactory.getLocalSettingsManager().getProxySettings();
			if (settings != null)
			{
				_instance.setProxyAccount((String)settings.get("proxyaccount"));
				_instance.setProxyPassword((String)settings.get("proxypassword"));
				// Parse or lookup failures from here on jump to the outer catch, which logs them
				// and still stores the partly filled instance. For example, a missing "proxyport"
				// makes Integer.parseInt throw, leaving account and password loaded and every
				// later field at its default.
				_instance.setHttpPort(Integer.parseInt((String)settings.get("proxyport")));
				_instance.setHttpHost((String)settings.get("proxyurl"));
				_instance.setSocksHost((String)settings.get("sockshost"));
				_instance.setSocksPort(Integer.parseInt((String)settings.get("socksport")));
				String proxyLogin = (String)settings.get("proxeuselogin");
				try
				{
					if (proxyLogin.equalsIgnoreCase("true"))
					{
						_instance.setProxyLogin(new Boolean(true));
					}
					else
					{
						_instance.setProxyLogin(new Boolean(false));
					}
				}
				catch (Exception xcptn)
				{
					throw xcptn;
				}
				String useProxy = (String)settings.get("useproxy");
				try
				{
					if (useProxy.equalsIgnoreCase("true"))
					{
						_instance.setUseHttpProxy(new Boolean(true));
					}
					else
					{
						_instance.setUseHttpProxy(new Boolean(false));
					}
				}
				catch (Exception xcptn)
				{
					throw xcptn;
				}
				// getProperty with a default makes an absent key read as "true", so stores lacking
				// the FTP or HTTPS key keep both enabled.
				String useFtpProxy = settings.getProperty("useftpproxy", "true");
				try
				{
					if (useFtpProxy.equalsIgnoreCase("true"))
					{
						_instance.setUseFtpProxy(new Boolean(true));
					}
					else
					{
						_instance.setUseFtpProxy(new Boolean(false));
					}
				}
				catch (Exception xcptn)
				{
					throw xcptn;
				}
				String useHttpsProxy = settings.getProperty("usehttpsproxy", "true");
				try
				{
					if (useHttpsProxy.equalsIgnoreCase("true"))
					{
						_instance.setUseHttpsProxy(new Boolean(true));
					}
					else
					{
						_instance.setUseHttpsProxy(new Boolean(false));
					}
				}
				catch (Exception xcptn)
				{
					throw xcptn;
				}
				
				String useSocks = (String)settings.get("usesocks");
				
				try
				{
					if (useSocks == null)
					{
						// Without a stored "usesocks" value, SOCKS is used whenever a SOCKS host is set
						if (!settings.get("sockshost").equals(""))
							useSocks = "true";
						else
							useSocks = "false";
					}
						
					if (useSocks.equalsIgnoreCase("true"))
					{
						_instance.setUseSocks(new Boolean(true));
					}
					else
					{
						_instance.setUseSocks(new Boolean(false));
					}
				}
				catch (Exception xcptn)
				{
					throw xcptn;
				}
				
				// The exclude list defaults to empty when its key is absent.
				_instance.setExcludeHosts(settings.getProperty("proxyexclude", ""));
			}
			else
			{
				ClcLogger.getLogger(ClcLogger.Core, ProxyPreference.class).info("No proxy settings found");
			}
		}
		catch (Exception xcptn) 
		{
			// A read or parse failure is logged at info level and not rethrown, so it does not
			// stop getInstance from storing and returning an instance.
			ClcLogger.getLogger(ClcLogger.Core, ProxyPreference.class).info("Failed reading proxy settings: " + xcptn);
		}
		// store the instance so that we can keep for later use 
		instance = _instance; 		
		return _instance;
	}
	
	/**
	 * Writes the current fields into JVM-wide system properties, but only when isDirty() is true
	 * or forceProperties is set; savePreferences passes false.
	 */
	public void applySystemProperties(boolean forceProperties)
	{
		if(isDirty() || forceProperties)
		{
			logger.info("Setting proxy related system properties");             
			// The proxySet flags become "true" when either HTTP or SOCKS is on, and the FTP and
			// HTTPS flags are further gated by their own checkboxes.
			if(getUseHttpProxy() || getUseSocks())
			{  
				System.getProperties().put("http.proxySet", "true");
				if(getUseFtpProxy()){
					System.getProperties().put("ftp.proxySet", "true");
				}
				if(getUseHttpsProxy()){
					System.getProperties().put("https.proxySet", "true");
				}
			}
			if (getUseHttpProxy())
			{
				// Example: host "proxy" and port 3128 with FTP on give http.proxyHost and
				// ftp.proxyHost the value "proxy" and both proxyPort values "3128"; HTTPS gets the
				// same pair only when its checkbox is set.
				System.getProperties().put("http.proxyHost", getHttpHost());
				System.getProperties().put("http.nonProxyHosts", getExcludeHosts());
				System.getProperties().put("http.proxyPort", Integer.toString(getHttpPort()));
				logger.info("HTTP Proxy host: " + getHttpHost() + ":" + getHttpPort());
				if(getUseFtpProxy()){
					System.getProperties().put("ftp.proxyHost", getHttpHost());
					System.getProperties().put("ftp.nonProxyHosts", getExcludeHosts());
					System.getProperties().put("ftp.proxyPort", Integer.toString(getHttpPort()));
					logger.info("FTP Proxy host: " + getHttpHost() + ":" + getHttpPort());
				}
				if(getUseHttpsProxy()){
					System.getProperties().put("https.proxyHost", getHttpHost());
					System.getProperties().put("https.nonProxyHosts", getExcludeHosts());
					System.getProperties().put("https.proxyPort", Integer.toString(getHttpPort()));
					logger.info("HTTPS Proxy host: " + getHttpHost() + ":" + getHttpPort());
				}
				if (getProxyLogin())
				{
					// The account and decrypted password go into the HTTP and FTP properties only;
					// a ProxyAuthenticator is also installed as the JVM-wide default
					// Authenticator, replacing any earlier one.
					System.getProperties().put("http.proxyUser", getProxyAccount());
					System.getProperties().put("http.proxyPassword", EncryptionUtils.decrypt(getProxyPassword()));
					if(getUseFtpProxy()){
						System.getProperties().put("ftp.proxyUser", getProxyAccount());
						System.getProperties().put("ftp.proxyPassword", EncryptionUtils.decrypt(getProxyPassword()));
					}					
					logger.info("HTTP Proxy username: " + getProxyAccount());
					Authenticator.setDefault(new ProxyAuthenticator());
					
					
				}  
			}

			if (getUseSocks())
			{
				// SOCKS shares the exclude list with the HTTP proxy.
				System.getProperties().put("socksProxySet", "true");
				System.getProperties().put("socksProxyHost", getSocksHost());
				System.getProperties().put("socksProxyPort", Integer.toString(getSocksPort()));
				System.getProperties().put("socksNonProxyHosts", getExcludeHosts());
				logger.info("SOCKS Proxy host: " + getSocksHost() + ":" + getSocksPort());
			}
			else{
				// When SOCKS is off, its properties are overwritten with "false" and empty strings
				// so values from an earlier call do not remain; the HTTP, FTP and HTTPS properties
				// are written only when enabled.
				System.getProperties().put("socksProxySet", "false");
				System.getProperties().put("socksProxyHost", "");
				System.getProperties().put("socksProxyPort", "");
				System.getProperties().put("socksNonProxyHosts", "");
			}		
		}
	}

	public Boolean getUseHttpProxy() {
		return useHttpProxy;
	}

	/**
	 * @return if the ftp proxy settings should be applied 
	 */
	public Boolean getUseFtpProxy(){
		return useFtpProxy;
	}
	
	/**
	 * @return if the https proxy settings should be applied 
	 */
	public Boolean getUseHttpsProxy(){
		return useHttpsProxy;
	}
	
	
		
	public Boolean getUseSocks() 
	{
		return useSocks;
	}

	public String getHttpHost() 
	{
		return httpHost;
	}

	public int getHttpPort() 
	{
		return httpPort;
	}

	public String getSocksHost() 
	{
		return socksHost;
	}

	public int getSocksPort() 
	{
		return socksPort;
	}

	public Boolean getProxyLogin() 
	{
		return proxyLogin;
	}

	public String getProxyAccount() 
	{
		return proxyAccount;
	}

	public String getProxyPassword() 
	{
		return proxyPassword;
	}
	
	/**
	 * Setters only assign the field; persisting happens through persistSettings from
	 * savePreferences, and the JVM sees changes only through applySystemProperties.
	 */
	public void setUseHttpProxy(Boolean pflag) 
	{
		useHttpProxy = pflag;
	}
	
	public void setUseFtpProxy(Boolean flag){
		useFtpProxy = flag;
	}

	public void setUseHttpsProxy(Boolean flag){
		useHttpsProxy = flag;
	}
		
	public void setUseSocks(Boolean pflag) 
	{
		useSocks = pflag;
	}

	public void setHttpHost(String pHttpHost) 
	{
		httpHost = pHttpHost;
	}

	public void setHttpPort(int pHttpPort) 
	{
		httpPort = pHttpPort;
	}

	public void setSocksHost(String pSocksHost) 
	{
		socksHost = pSocksHost;
	}

	public void setSocksPort(int pSocksPort) 
	{
		socksPort = pSocksPort;
	}

	public void setProxyLogin(Boolean flag) 
	{
		proxyLogin = flag;
	}

	public void setProxyAccount(String p) 
	{
		proxyAccount = p;
	}

	/**
	 * Expects the encrypted form, as read from storage by getInstance.
	 */
	public void setProxyPassword(String p) 
	{
		proxyPassword = p;
	}
}
