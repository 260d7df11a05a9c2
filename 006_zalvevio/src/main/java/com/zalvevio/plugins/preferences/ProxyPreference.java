/*
 * Holds HTTP, FTP, HTTPS and SOCKS proxy settings and applies them to JVM system properties and
 * Apache HttpClient requests. The framework preference hooks carry none of these values. Instead,
 * write stores them as a Properties map through the local settings manager, and getProxySettings
 * reads that map into a statically cached instance. getPreferenceView builds the panel lazily,
 * updateUI copies fields into its controls, and savePreferences copies the controls back, writes
 * them and calls setProxyProperties. updateUI and enableAndDisableStuff need the controls, so
 * getPreferenceView must be called first.
 */
package com.zalvevio.plugins.preferences;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceFactory;
import com.zalvevio.api.base.util.EncryptionUtils;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.free.framework.preferences.PreferenceConstants;
import com.zalvevio.api.free.framework.preferences.PreferenceGroup;
import com.zalvevio.api.free.framework.preferences.PreferencePlugin;
import com.zalvevio.api.free.gui.ClcSpinner;
import com.zalvevio.framework.network.ProxyAuthenticator;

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
import javax.swing.SwingConstants;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.slf4j.Logger;

public class ProxyPreference extends PreferencePlugin {

	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "ProxyPreference");
	/**
	 * Set by the first getProxySettings call and returned by each later call; nothing in this
	 * class resets it.
	 */
	private static ProxyPreference proxyPref;

	private Boolean useProxy = Boolean.FALSE;
	private Boolean useSocks = Boolean.FALSE;
	private String proxyHost = "";
	/**
	 * Default HTTP proxy port; it is also the port spinner's initial value when the panel is first
	 * built.
	 */
	private int port = 3128;
	private String socksHost = "";
	/**
	 * Default SOCKS port, used the same way for the SOCKS spinner.
	 */
	private int socksPort = 1080;
	private Boolean loginRequired = Boolean.FALSE;
	private String account = "";
	/**
	 * Holds the form returned by EncryptionUtils.encrypt; updateUI, setProxyProperties and
	 * addProxyInformation decrypt it before use.
	 */
	private String password = "";

	/**
	 * Passed unchanged as the nonProxyHosts value for HTTP, FTP and HTTPS and as
	 * socksNonProxyHosts.
	 */
	private String excludeHosts = "";

	public String getExcludeHosts() {
		return this.excludeHosts;
	}

	public void setExcludeHosts(String excludeHosts) {
		this.excludeHosts = excludeHosts;
	}

	/**
	 * Defaults to true, and getProxySettings also falls back to true when the stored key is
	 * absent.
	 */
	private Boolean useFtpProxy = Boolean.TRUE;

	private Boolean useHttpsProxy = Boolean.TRUE;

	/**
	 * Keys under which write stores each value and getProxySettings reads it back; both methods
	 * must use the same key for a setting to survive a restart.
	 */
	private static final String UKEY_USEPROXY = "useproxy";
	private static final String UKEY_PROXYURL = "proxyurl";
	private static final String UKEY_PROXYPORT = "proxyport";
	private static final String UKEY_USESOCKS = "usesocks";
	private static final String UKEY_SOCKSHOST = "sockshost";
	private static final String UKEY_SOCKSPORT = "socksport";
	private static final String UKEY_USELOGIN = "proxeuselogin";
	private static final String UKEY_ACCOUNT = "proxyaccount";
	private static final String UKEY_PASSWORD = "proxypassword";

	private static final String UKEY_EXCLUDEHOSTS = "proxyexclude";
	private static final String UKEY_FTPPROXY = "useftpproxy";
	private static final String UKEY_HTTPSPROXY = "usehttpsproxy";


	private JPanel panel;
	private JCheckBox useProxyBox;
	private JCheckBox useSocksBox;
	private JTextField proxyField;
	private JSpinner portField;
	private JCheckBox useLoginBox;
	private JTextField accountField;
	private JPasswordField passField;

	private JTextField socksField;
	private JSpinner socksPortField;

	private JTextField excludeHostsField;
	private JCheckBox useFtpProxyBox;
	private JCheckBox useHttpsProxyBox;


	/**
	 * Refreshed from the settings manager on each getPreferenceView call; if that check throws, it
	 * keeps its previous value, which starts as false, and false leads enableAndDisableStuff to
	 * disable every control.
	 */
	private boolean writable = false;


	public Serializable getPreferences() {
		// Returns a new State rather than any field; the proxy values go through write and
		// getProxySettings instead.
		return new State().asSerializable();
	}

	/**
	 * Ignores its argument, matching getPreferences, which carries none of the fields.
	 */
	public void setPreferences(Serializable preferences) {
	}

	public String getName() {
		return "Proxy Settings (takes effect after restart)";
	}

	public double getVersion() {
		return 1.0;
	}

	public String getClassKey() {
		return "pref_proxy";
	}


	@Override
	public boolean restartRequired() {
		return true;
	}

	public JComponent getPreferenceView() {
		try {
			// Re-checked even when the panel already exists, so enableAndDisableStuff sees the
			// current permission; the hint or error row at the bottom is still chosen only when
			// the panel is first built.
			writable = PersistenceFactory.getLocalSettingsManager().isSettingsWritable();
		} catch (Exception e){
			LOGGER.error("", e);
		}
		// The panel and all controls are created once and then reused for every later call.
		if(panel == null) {

			panel = new JPanel();
			panel.setLayout(new GridBagLayout());


			useProxyBox = new JCheckBox("Use Custom HTTP Proxy Server");
			useSocksBox = new JCheckBox("Use Custom SOCKS Proxy Server");

			// Toggling either top-level box re-runs the enable logic, so dependent fields follow
			// it at once.
			useProxyBox.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					enableAndDisableStuff();
				}
			});
			useSocksBox.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					enableAndDisableStuff();
				}
			});
			// Grid is four columns wide: a checkbox row spans all four, while the HTTP row puts
			// label, host field, port label and port spinner in one column each.
			GridBagConstraints c = new GridBagConstraints(0,0,4,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE, new Insets(5,5,0,0),0,0);

			// Left inset in pixels for rows nested under a checkbox; account and password rows use
			// twice this to nest one level deeper.
			int indent = 30;
			panel.add(useProxyBox, c);
			c.gridy++;

			c.gridwidth=1;
			c.insets =  new Insets(5,indent,0,0);

			JLabel proxyLabel = new JLabel("HTTP Proxy:");
			panel.add(proxyLabel, c);

			c.gridx++;
			c.insets =  new Insets(5,5,0,0);

			proxyField = new JTextField(); 
			proxyField.setColumns(20);
			panel.add(proxyField, c);

			c.gridx++;
			JLabel portLabel = new JLabel("Port:");
			panel.add(portLabel, c);

			c.gridx++;
			// Limited to 0 to 65535; the "#" pattern shows the number without grouping separators,
			// so 8080 appears as 8080 rather than 8,080.
			portField = new ClcSpinner(new SpinnerNumberModel(port,0,65535,1));
			portField.setEditor(new JSpinner.NumberEditor(portField, "#"));

			panel.add(portField, c);

			useFtpProxyBox = new JCheckBox("Use Proxy Server for FTP connections");
			c.gridy++;
			c.gridx =0;
			c.gridwidth=4;
			c.insets = new Insets(5,indent,0,0);
			panel.add(useFtpProxyBox, c);

			useHttpsProxyBox = new JCheckBox("Use Proxy Server for HTTPS connections");
			c.gridy++;
			panel.add(useHttpsProxyBox, c);


			useLoginBox = new JCheckBox("HTTP Proxy Requires Login");

			useLoginBox.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					enableAndDisableStuff();
				}
			});

			c.gridy++;
			c.gridx =0;
			c.gridwidth=4;
			c.insets = new Insets(5,indent,0,0);
			panel.add(useLoginBox, c); 

			c.gridy++;
			c.gridwidth=1;
			c.insets = new Insets(5,indent*2,0,0);
			JLabel accountLabel = new JLabel("Account:");
			panel.add(accountLabel, c);

			c.gridx++;
			c.insets =  new Insets(5,5,0,0);

			accountField = new JTextField();
			accountField.setColumns(20);
			panel.add(accountField, c); 

			c.gridy++;
			c.gridx =0;
			c.gridwidth=1;
			c.insets = new Insets(5,indent*2,20,0);

			JLabel passLabel = new JLabel("Password:");
			panel.add(passLabel, c); 

			c.gridx++;
			c.insets =  new Insets(5,5,0,0);

			// A copy lets the password field take a 20-pixel bottom inset without altering c.
			GridBagConstraints c2 = (GridBagConstraints) c.clone();

			c2.insets =  new Insets(5,5,20,0);
			passField = new JPasswordField();
			// Sized from the account field so the two inputs line up, because no column count is
			// set on the password field.
			passField.setPreferredSize(accountField.getPreferredSize());
			passField.setEnabled(true);

			panel.add(passField, c2);

			c.gridx =0;
			c.gridy++;

			c.gridwidth=1;
			c.insets = new Insets(5,indent,0,0);
			JLabel excludeLabel = new JLabel("Exclude hosts:");
			panel.add(excludeLabel, c);

			c.gridx++;
			c.insets =  new Insets(5,5,0,0);


			excludeHostsField = new JTextField();
			excludeHostsField.setColumns(20);
			panel.add(excludeHostsField, c); 

			c.gridy++;
			c.gridx =0;
			c.gridwidth=4;
			c.insets=  new Insets(5,5,0,0);


			panel.add(useSocksBox, c);

			c.gridy++;
			c.gridwidth=1;
			c.insets = new Insets(5,indent,20,20);
			JLabel socksLabel = new JLabel("SOCKS Host:");
			panel.add(socksLabel, c);

			c.gridx++;
			c.insets =  new Insets(5,5,20,20);

			socksField = new JTextField();
			socksField.setColumns(20);
			panel.add(socksField, c);

			c.gridx++;
			JLabel socksPortLabel = new JLabel("Port:");
			panel.add(socksPortLabel, c);

			c.gridx++;
			socksPortField = new ClcSpinner(new SpinnerNumberModel(socksPort,0,65535,1));
			socksPortField.setEditor(new JSpinner.NumberEditor(socksPortField, "#"));
			panel.add(socksPortField, c);

			c.gridx =0;
			c.gridy++;
			c.gridwidth=4;
			c.insets =  new Insets(5,5,20,20);
			// Only this last row stretches horizontally, so the centred message can span the
			// panel.
			c.fill = GridBagConstraints.HORIZONTAL;

			// When settings are not writable, a red two-line notice replaces the restart hint, and
			// enableAndDisableStuff leaves every control disabled.
			if(writable) {
				JLabel restartWarning = new JLabel("You may have to restart the application for these changes to take effect...",SwingConstants.CENTER);
				restartWarning.setAlignmentX(.5f);
				panel.add(restartWarning, c);
			} else {

				JPanel errorPanel = new JPanel();
				errorPanel.setLayout(new GridLayout(2,1));

				JLabel errorMsg1 = new JLabel("You do not have sufficient privileges to change the proxy settings.", SwingConstants.CENTER); 
				JLabel errorMsg2 = new JLabel("Please contact your systems administrator.", SwingConstants.CENTER);

				errorMsg1.setForeground(Color.red);
				errorMsg2.setForeground(Color.red);

				errorPanel.add(errorMsg1);
				errorPanel.add(errorMsg2);

				panel.add(errorPanel, c);

			}
		} 


		return panel;
	}

	public void updateUI() {

		useProxyBox.setSelected(useProxy);
		proxyField.setText(proxyHost);

		excludeHostsField.setText(excludeHosts);
		portField.setValue(port);
		useSocksBox.setSelected(useSocks);
		socksField.setText(socksHost);
		socksPortField.setValue(socksPort);
		useLoginBox.setSelected(loginRequired);
		accountField.setText(account);
		// The field holds the encrypted form, so it is decrypted for display and re-encrypted in
		// savePreferences.
		passField.setText(EncryptionUtils.decrypt(password));

		useFtpProxyBox.setSelected(useFtpProxy);
		useHttpsProxyBox.setSelected(useHttpsProxy);

		// Must run after the checkboxes are set, since it reads their selection to decide what to
		// enable.
		enableAndDisableStuff();

	}

	/**
	 * Enables the fields matching the selected options, or disables all of them
	 * if the settings cannot be written.
	 */
	private void enableAndDisableStuff() {
		// Everything is disabled first, so each call starts from the same state and the checks
		// below re-enable only what the selections allow. For example, when writable, with the
		// HTTP box ticked and login unticked, host, port, login box, exclusions and the FTP and
		// HTTPS boxes are enabled, while account and password stay disabled.
		proxyField.setEnabled(false);
		portField.setEnabled(false);
		useLoginBox.setEnabled(false);
		accountField.setEnabled(false);
		passField.setEnabled(false);

		socksField.setEnabled(false);
		socksPortField.setEnabled(false);

		useProxyBox.setEnabled(false);
		useSocksBox.setEnabled(false);

		excludeHostsField.setEnabled(false);
		useFtpProxyBox.setEnabled(false);
		useHttpsProxyBox.setEnabled(false);

		if(writable) {
			useProxyBox.setEnabled(true);
			useSocksBox.setEnabled(true);
			if(useProxyBox.isSelected()) {
				proxyField.setEnabled(true);
				portField.setEnabled(true);
				useLoginBox.setEnabled(true);

				excludeHostsField.setEnabled(true);
				useFtpProxyBox.setEnabled(true);
				useHttpsProxyBox.setEnabled(true);

				if(useLoginBox.isSelected()) {
					accountField.setEnabled(true);
					passField.setEnabled(true);
				}
			}
			// The SOCKS fields depend only on the SOCKS box, whatever the HTTP proxy box shows.
			if(useSocksBox.isSelected()) {
				socksField.setEnabled(true);
				socksPortField.setEnabled(true);
			}
		}

	}

	public PreferenceGroup getGroup() {
		return PreferenceConstants.ADVANCED;
	}


	public boolean savePreferences() {
		// Without a built panel the controls are null, so nothing is read or written, yet success
		// is still reported.
		if(panel != null) {
			useProxy = useProxyBox.isSelected();
			useSocks = useSocksBox.isSelected();
			proxyHost = proxyField.getText().trim();

			excludeHosts = excludeHostsField.getText().trim();

			// The spinner models were created with int values, so getValue yields an Integer.
			port = ((Integer)portField.getValue()).intValue();
			socksHost = socksField.getText().trim();
			socksPort = ((Integer)socksPortField.getValue()).intValue();
			loginRequired = useLoginBox.isSelected();
			account = accountField.getText().trim();
			String pass = new String(passField.getPassword());

			// Only the encrypted form is kept in the field and written out.
			password = EncryptionUtils.encrypt(pass);
			useFtpProxy = useFtpProxyBox.isSelected();
			useHttpsProxy = useHttpsProxyBox.isSelected();

			// Stores first, then passes false, so the system properties change only when isDirty()
			// is true.
			write();
			setProxyProperties(false);
			return true;
		}
		return true;
	}


	private void write() {
		// Every value is stored as a string, with booleans written through toString, so
		// getProxySettings can parse them back with Integer.parseInt and Boolean.valueOf.
		Properties prop = new Properties();

		try {
			prop.put(UKEY_ACCOUNT, account);
			prop.put(UKEY_PASSWORD, password);
			prop.put(UKEY_PROXYPORT, Integer.toString(port));
			prop.put(UKEY_PROXYURL, proxyHost);
			prop.put(UKEY_SOCKSHOST, socksHost);
			prop.put(UKEY_SOCKSPORT, Integer.toString(socksPort));
			prop.put(UKEY_USELOGIN, loginRequired.toString());
			prop.put(UKEY_USEPROXY, useProxy.toString());
			prop.put(UKEY_USESOCKS, useSocks.toString());
			prop.put(UKEY_EXCLUDEHOSTS, excludeHosts);
			prop.put(UKEY_FTPPROXY, useFtpProxy.toString());
			prop.put(UKEY_HTTPSPROXY, useHttpsProxy.toString());

			PersistenceFactory.getLocalSettingsManager().saveProxySettings(prop);
		} catch (Exception e){
			// A failed save is only logged; the fields keep the new values and savePreferences
			// still returns true.
			LOGGER.error("",e);
		}
	}

	/**
	 * Retrieves the saved proxy settings. The result is cached after the first call.
	 */
	public static ProxyPreference getProxySettings() {
		if(proxyPref !=null) {
			return proxyPref;
		}
		Properties prop = new Properties();
		// Starts from field defaults; if the store returns null or reading throws, this instance
		// is still cached and returned.
		ProxyPreference res = new ProxyPreference();
		String s;
		try {
			prop = PersistenceFactory.getLocalSettingsManager().getProxySettings();

			if(prop != null) {
				res.setAccount((String) prop.get(UKEY_ACCOUNT));
				res.setPassword((String)prop.get(UKEY_PASSWORD));
				// A missing or non-numeric port throws here and ends the load; setters already
				// called keep their values, and the rest keep defaults.
				res.setPort(Integer.parseInt((String)prop.get(UKEY_PROXYPORT)));
				res.setProxyHost((String)prop.get(UKEY_PROXYURL));
				res.setSocksHost((String)prop.get(UKEY_SOCKSHOST));
				res.setSocksPort(Integer.parseInt((String)prop.get(UKEY_SOCKSPORT)));

				s = (String)prop.get(UKEY_USELOGIN);
				// Boolean.valueOf gives true only for "true" in any letter case, and false for
				// null or any other text.
				res.setLoginRequired(Boolean.valueOf(s));

				s = (String) prop.get(UKEY_USEPROXY);
				res.setUseProxy(Boolean.valueOf(s));

				// Absent keys default to "true", matching the field defaults.
				s = prop.getProperty(UKEY_FTPPROXY, "true");
				res.setUseFtpProxy(Boolean.valueOf(s));
				s = prop.getProperty(UKEY_HTTPSPROXY, "true");

				res.setUseHttpsProxy(Boolean.valueOf(s));

				s = (String)  prop.get(UKEY_USESOCKS);

				// When the use-SOCKS key is absent, the setting is inferred from the SOCKS host:
				// an empty host means off and any other host means on. A missing host key as well
				// makes equals throw, which the catch below logs.
				if(s == null) {
					if( ((String)prop.get(UKEY_SOCKSHOST)).equals("") ) {
						s = "false";
					} else {
						s = "true";
					}

				}

				res.setUseSocks(Boolean.valueOf(s));

				// Absent key gives an empty exclusion list.
				res.setExcludeHosts(prop.getProperty(UKEY_EXCLUDEHOSTS, ""));

			} else {
				ClcLogger.getLogger(ClcLogger.Core, ProxyPreference.class).info("No proxy settings found");
			}
		} catch (Exception e) {
			// Logged at info level only; the partly filled instance is still cached below.
			ClcLogger.getLogger(ClcLogger.Core, ProxyPreference.class).info("Failed reading proxy settings: "+e);
		}
		proxyPref = res;
		return res;
	}

	/**
	 * Sets the proxy related system properties from these preferences,
	 * if they are dirty or force is set.
	 */
	public void setProxyProperties(boolean force) {
		if(isDirty() || force) {
			LOGGER.info("Setting proxy related system properties");
			// The proxySet flags are set when either the HTTP proxy or SOCKS is on; this method
			// only ever writes "true" to them.
			if(getUseProxy() || getUseSocks()) {
				System.getProperties().put("http.proxySet", "true");
				if(getUseFtpProxy()) {
					System.getProperties().put("ftp.proxySet", "true");
				}
				if(getUseHttpsProxy()) {
					System.getProperties().put("https.proxySet", "true");
				}
			}
			if(getUseProxy()) {
				System.getProperties().put("http.proxyHost", getProxyHost());
				System.getProperties().put("http.nonProxyHosts", getExcludeHosts());
				System.getProperties().put("http.proxyPort", Integer.toString(getPort()));
				LOGGER.info("HTTP Proxy host: "+getProxyHost()+":"+getPort());

				if(getUseFtpProxy()) {
					System.getProperties().put("ftp.proxyHost", getProxyHost());
					System.getProperties().put("ftp.nonProxyHosts", getExcludeHosts());
					System.getProperties().put("ftp.proxyPort", Integer.toString(getPort()));
					LOGGER.info("FTP Proxy host: "+getProxyHost()+":"+getPort());

				}

				if(getUseHttpsProxy()) {
					System.getProperties().put("https.proxyHost", getProxyHost());
					System.getProperties().put("https.nonProxyHosts", getExcludeHosts());
					System.getProperties().put("https.proxyPort", Integer.toString(getPort()));
					LOGGER.info("HTTPS Proxy host: "+getProxyHost()+":"+getPort());
				}

				if(getLoginRequired()) {
					System.getProperties().put("http.proxyUser", getAccount());
					// The system property receives the decrypted password.
					System.getProperties().put("http.proxyPassword", EncryptionUtils.decrypt(getPassword()));
					
					if(getUseFtpProxy()) {
						System.getProperties().put("ftp.proxyUser", getAccount());
						System.getProperties().put("ftp.proxyPassword", EncryptionUtils.decrypt(getPassword()));
					}
					LOGGER.info("HTTP Proxy username: "+getAccount());


					// Replaces any process-wide default Authenticator set earlier.
					Authenticator.setDefault(new ProxyAuthenticator());

					// Allow proxy authentication when tunnelling HTTPS connections
					if(getUseHttpsProxy()) {
						// An empty value leaves no authentication scheme disabled for HTTPS
						// tunnels.
						System.getProperties().put("jdk.http.auth.tunneling.disabledSchemes", "");
					}

				}
			}

			// Unlike the HTTP, FTP and HTTPS keys, the SOCKS keys are also written when the option
			// is off, as blank values with socksProxySet set to false.
			if(getUseSocks()) {
				System.getProperties().put("socksProxySet", "true");
				System.getProperties().put("socksProxyHost", getSocksHost());
				System.getProperties().put("socksProxyPort", Integer.toString(getSocksPort()));      
				System.getProperties().put("socksNonProxyHosts", getExcludeHosts());
				LOGGER.info("SOCKS Proxy host: "+getSocksHost()+":"+getSocksPort());

			} else {
				System.getProperties().put("socksProxySet", "false");
				System.getProperties().put("socksProxyHost", "");
				System.getProperties().put("socksProxyPort", "");
				System.getProperties().put("socksNonProxyHosts", "");
			}

		}
	}



	public Boolean getUseProxy() {
		return useProxy;
	}

	public Boolean getUseFtpProxy() {
		return useFtpProxy;
	}

	public Boolean getUseHttpsProxy() {
		return useHttpsProxy;
	}

	public Boolean getUseSocks() {
		return useSocks;
	}

	public String getProxyHost() {
		return proxyHost;
	}

	public int getPort() {
		return port;
	}

	public String getSocksHost() {
		return socksHost;
	}

	public int getSocksPort() {
		return socksPort;
	}

	public Boolean getLoginRequired() {
		return loginRequired;
	}

	public String getAccount() {
		return account;
	}

	public String getPassword() {
		return password;
	}

	public void setUseProxy(Boolean useProxy) {
		this.useProxy = useProxy;
	}

	public void setUseFtpProxy(Boolean useFtpProxy) {
		this.useFtpProxy = useFtpProxy;
	}

	public void setUseHttpsProxy(Boolean useHttpsProxy) {
		this.useHttpsProxy = useHttpsProxy;
	}

	public void setUseSocks(Boolean useSocks) {
		this.useSocks = useSocks;
	}

	public void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setSocksHost(String socksHost) {
		this.socksHost = socksHost;
	}

	public void setSocksPort(int socksPort) {
		this.socksPort = socksPort;
	}

	public void setLoginRequired(Boolean loginRequired) {
		this.loginRequired = loginRequired;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	
	/**
	 * Applies the cached settings to an Apache HttpClient request. The proxy is set only when both
	 * the HTTP proxy and the HTTPS option are on. In that case the host and port become the
	 * request's proxy, and if login is required, the decrypted account and password are registered
	 * for that same host and port. An IllegalArgumentException from building these objects is
	 * logged as a warning rather than thrown.
	 */
	public static void addProxyInformation(RequestConfig.Builder reqConfBuilder, CredentialsProvider credsProvider) {
		// Uses the cached instance, so values are read from the store at most once per run.
		ProxyPreference proxyPreferences = ProxyPreference.getProxySettings();

		if(proxyPreferences.getUseProxy() && proxyPreferences.getUseHttpsProxy()) {
			try {
				HttpHost proxy = new HttpHost(proxyPreferences.getProxyHost(),
						proxyPreferences.getPort());
				reqConfBuilder.setProxy(proxy);

				if(proxyPreferences.getLoginRequired()) {

					credsProvider.setCredentials(new AuthScope(proxyPreferences.getProxyHost(), proxyPreferences.getPort()), new UsernamePasswordCredentials(proxyPreferences.getAccount(), EncryptionUtils.decrypt(proxyPreferences.getPassword())));

				}
			} catch(IllegalArgumentException e) {
				LOGGER.warn("Illegal proxy configuration: {}", e.getMessage());
			}

		}
	}	


}
