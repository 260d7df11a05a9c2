/*
 * Loads, caches, saves and broadcasts server configurations, one per configuration module, each
 * kept as an XML file in a configuration home directory. Reading goes through
 * readStoredConfiguration, which converts a previous-version file when the current file is
 * missing, then readConfigurationFile, which decodes the XML, fills defaults and decodes stored
 * passwords. Writing goes through setServerConfiguration: it compares the new object with the
 * stored one, notifies the module's observer and listeners, replaces the cached entry, saves the
 * file with encoded passwords and logs password-free clones. All state is static and shared: the
 * configuration map (filled by the first getServerConfiguration call, which setServerConfiguration
 * then writes into), listeners, observers, servlet context and a home path that is computed once.
 * initialize and any home-path override must therefore come before the first path lookup.
 */
package com.zalvevio.server.configuration;

import com.zalvevio.api.base.util.PropertyTools;
import com.zalvevio.client.thin.model.admin.configuration.GwtClone;
import com.zalvevio.client.thin.model.admin.configuration.ServerConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.ServerConfigurationModule;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.authentication.AuthenticationConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.authentication.LdapConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.templatecommand.TemplateCommandManagerConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.users.UserConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.system.ServerMainConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.system.SqlPersistenceModelConf;
import com.zalvevio.client.thin.model.exceptions.NotAServerConfigurationException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.log.Operations;
import com.zalvevio.cloud.db.api.ServiceRegistry;
import com.zalvevio.server.log.Log;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.model.command.ServerCommandManager;
import com.zalvevio.sql_db_api.SqlDriver;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.ServletContext;

/**
 * Loads, stores and distributes ServerConfiguration objects, which are kept
 * as XML files in the server's configuration directory.
 */
public class ServerConfigurationHelper {
	/**
	 * Registered listeners, see ServerConfigurationChangeListener
	 */
	private static ArrayList<ServerConfigurationChangeListener> listeners = null;

	/**
	 * Needed by the case when you want to guarantee that the delegated
	 * implementation work properly with the updated ServerConfiguration
	 */
	private static Map<ServerConfigurationModule, ServerConfigurationChangeListener> observers = null;

	/**
	 * Maps each configuration module to its loaded configuration.
	 */
	private static Map<ServerConfigurationModule, ServerConfiguration> configurations = null;

	/**
	 * The context through which the servlet can retrieve path information
	 */
	private static ServletContext servletContext = null;

	/**
	 * Command manager supplied at initialization.
	 */
	private static ServerCommandManager commandManager = null; 
	/**
	 * Lazily created singleton. Its instance methods only register listeners and observers, which
	 * are themselves held in static fields.
	 */
	private static ServerConfigurationHelper instance = null;
	
	/**
	 * Configuration home directory, computed once by getCLCServerHomeConfFilePath and never reset
	 * while it holds a non-null value.
	 */
	private static String homePath = null;
	/**
	 * Runtime override of the home path. Null or empty means the value from the server properties
	 * is used instead.
	 */
	private static String homePathOverride = null;
	/**
	 * Server properties, read from disk on first use and then reused, even when that first read
	 * failed and left them empty.
	 */
	private static Properties properties = null;

	private ServerConfigurationHelper() {

	}

	private static void setServletContext(ServletContext servletContext) {
		ServerConfigurationHelper.servletContext = servletContext;
	}
	
	public static ServletContext getServletContext(){
		return servletContext; 
	}

	/**
	 * The list accepts duplicates, and a listener added twice is called twice for each matching
	 * change. Only listeners whose module of interest matches the changed module are called (see
	 * notifyListeners).
	 */
	public void addListener(ServerConfigurationChangeListener listener) {
		getListeners().add(listener);
	}

	private static ArrayList<ServerConfigurationChangeListener> getListeners() {
		if (listeners == null)
			listeners = new ArrayList<ServerConfigurationChangeListener>();
		return listeners;
	}

	private static Map<ServerConfigurationModule, ServerConfigurationChangeListener> getObservers() {
		if (observers == null)
			observers = new HashMap<ServerConfigurationModule, ServerConfigurationChangeListener>();
		return observers;
	}

	/**
	 * Notifies first the observer registered for the module of the new
	 * configuration, then the other interested listeners. If a listener fails,
	 * the already notified listeners are told that the change failed.
	 */
	private static void notifyListeners(ServerConfiguration oldConfiguration,
			ServerConfiguration newConfiguration, 
			CLCServerApplicationSession updateOwnerSession)
			throws ServiceException {
		// Working copy, so the observer can be dropped from it without touching the registered
		// list.
		ArrayList<ServerConfigurationChangeListener> copyOfListeners = new ArrayList<ServerConfigurationChangeListener>(
				getListeners());
		ArrayList<ServerConfigurationChangeListener> notifiedListeners = new ArrayList<ServerConfigurationChangeListener>();
		// At most one observer exists per module, because setObserverOwner keys the map by module.
		// The observer is always called before any listener.
		ServerConfigurationChangeListener listener = getObservers().get(
				newConfiguration.getModuleType());
		ServiceException exception = null;

		// If the observer rejects the change, only the observer gets the failure callback and the
		// exception is thrown at once, so no listener is ever called.
		if (listener != null) {
			try {
				listener.serverConfigurationChange(oldConfiguration,
						newConfiguration, updateOwnerSession);
				// Dropping the observer from the copy keeps it from being called a second time if
				// it was also added as a listener. remove drops only the first occurrence.
				copyOfListeners.remove(listener);
				notifiedListeners.add(listener);
			} catch (ServiceException e) {
				exception = e;
				listener.serverConfigurationChangeFailed(oldConfiguration,
						newConfiguration, updateOwnerSession);
				throw exception;
			}

		}

		// Listeners are called in registration order, and each one is skipped unless its module of
		// interest equals the new configuration's module.
		for (ServerConfigurationChangeListener myListen : copyOfListeners) {
			if (myListen.getCallBackModuleOfInterest().equals(
					newConfiguration.getModuleType()))
				try {
					myListen.serverConfigurationChange(oldConfiguration,
							newConfiguration, updateOwnerSession);
					notifiedListeners.add(myListen);
				} catch (ServiceException e) {
					exception = e;
					// The failing listener is recorded too, so it receives the failure callback
					// along with those already notified. The break leaves later listeners
					// uncalled. Example: if A, B and C all match and B throws, then A and B get
					// serverConfigurationChangeFailed and C is never called.
					notifiedListeners.add(myListen);
					break;
				}
		}

		if (exception != null) {
			// Failure callbacks that throw are printed and swallowed. This way every notified
			// listener gets its callback and the original exception is still the one rethrown.
			for (ServerConfigurationChangeListener myListen : notifiedListeners) {
				try {
					myListen.serverConfigurationChangeFailed(oldConfiguration,
							newConfiguration, updateOwnerSession);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (exception != null)
				throw exception;

		}
	}

	/**
	 * Creates the instance on first call and returns the same one afterwards.
	 */
	public static ServerConfigurationHelper getHelper()  {
		if (instance == null)
			instance = new ServerConfigurationHelper();
		return instance;
	}

	/**
	 * Finds the stored configuration of the same type as the supplied
	 * configuration and replaces it with the provided one, after invoking any
	 * configuration change listener to handle changes.
	 * 
	 * @return The supplied configuration, or null if none was supplied
	 */
	public static ServerConfiguration setServerConfiguration(
			ServerConfiguration configuration,
			CLCServerApplicationSession updateOwnerSession)
			throws ServiceException {

		// Every exception here, including a ServiceException from a listener, is wrapped in a new
		// ServiceException.
		try {
	
			// A null argument returns null with no read, notification, save or log. The old
			// configuration is then read from its file rather than from the cache, so the equals
			// check compares against what was last saved. An equal object returns early with no
			// notification.
			if (configuration == null)
				return null;

			// before we change anything, let's register the current
			// configuration state for comparison
			ServerConfiguration oldConfiguration = readStoredConfiguration(configuration
					.getModuleType());

			// check that the configuration object is indeed new
			if (oldConfiguration.equals(configuration))
				return configuration;

			// let's notify potential listening interested parties
			notifyListeners(oldConfiguration, configuration,
					updateOwnerSession);
						
			// The cache entry is replaced only after notifyListeners returns. A rejected change
			// therefore leaves the cache, the file and the log as they were.
			configurations.put(configuration.getModuleType(), configuration);
			// after having been notified, let's persist in the file system
			saveConfiguration(configuration);

			// Logging comes last and reads the client address, user name and HTTP session id from
			// updateOwnerSession. The logged values are clones with passwords blanked, or null for
			// configurations that are not GwtClone.
			logChange(oldConfiguration, configuration, updateOwnerSession);
			return configuration;

		} catch (Exception e) {
			throw new ServiceException(e);
		}
	}

	private static void logChange(ServerConfiguration oldConfiguration,
			ServerConfiguration configuration,
			CLCServerApplicationSession updateOwnerSession) {
		Log.entering(ServerConfigurationHelper.class.getName(),
				Operations.OperationsLogged.setServerConfiguration,
				updateOwnerSession.getLastClientIpAddress(),
				updateOwnerSession.getUsername(),
				updateOwnerSession.getLastHttpSessionId(),
				cloneConfiguration(oldConfiguration),
				cloneConfiguration(configuration));
	}

	/**
	 * All modules are loaded on the first call. Callers then share the cached object, and
	 * setServerConfiguration later replaces that entry.
	 */
	public static ServerConfiguration getServerConfiguration(
			ServerConfigurationModule module) throws ServiceException {
		if (configurations == null)
			loadConfigurations();
		return configurations.get(module);
	}

	/**
	 * Streams the configuration as stored on disk, not the cached one. Blanking passwords
	 * therefore alters only this freshly read copy. Without clearPassword, writeConfiguration
	 * writes the passwords in encoded form.
	 */
	public static void getServerConfiguration(
			ServerConfigurationModule moduleId, OutputStream os, boolean clearPassword) throws ServiceException {
		try {
			ServerConfiguration configuration = readStoredConfiguration(moduleId);
			
			try {
				if (clearPassword)
					sanitizePasswords(configuration,true);
				writeConfiguration(configuration, os);
			} catch (Exception e) {
				// Rethrown unchanged so the outer handler prints it and wraps it in a
				// ServiceException.
				throw e; 
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServiceException(e);
		}
	}

	/**
	 * The map is assigned before the loop, which loads modules in enum order. If one module fails,
	 * the ServiceException leaves the map partly filled, and getServerConfiguration sees a
	 * non-null map and does not load again.
	 */
	private static void loadConfigurations() throws ServiceException {
		configurations = new HashMap<ServerConfigurationModule, ServerConfiguration>();

		ServerConfigurationModule[] modules = ServerConfigurationModule
				.values();
		// binds the available config classes with the type value (as serialized
		// in the class)
		for (int i = 0; i < modules.length; i++) {
			try {
				configurations.put(modules[i],
						ServerConfigurationHelper.loadConfiguration(modules[i]));
			} catch (Exception e) {
				throw new ServiceException(e);
			}
		}
	}

	/**
	 * When no file and no convertible previous version exist, a default configuration is built and
	 * written to disk at once, so later reads find it on disk.
	 */
	private static ServerConfiguration loadConfiguration(
			ServerConfigurationModule module) throws ServiceException,
			Exception {
		ServerConfiguration configuration = readStoredConfiguration(module);
		if (configuration == null) {
			configuration = createDefaultConfiguration(module);
			saveConfiguration(configuration);
		}

		return configuration;
	}

	/**
	 * Only the main system configuration is touched. Its supported SQL and simple-DB driver lists
	 * are always replaced with the ones a fresh default builds, so values saved in the file never
	 * survive loading. A missing SMTP configuration is taken from the default.
	 */
	private static void fillMissingDefaults(ServerConfiguration configuration)
			throws Exception {

		if (!configuration.getModuleType().equals(
				ServerConfigurationModule.MAIN_SYSTEM))
			return;

		ServerMainConfiguration mainConfiguration = (ServerMainConfiguration) configuration;
		ServerMainConfiguration defaultConfiguration = (ServerMainConfiguration) createDefaultConfiguration(configuration
				.getModuleType());

		// the driver lists are always taken from the defaults
		String[] drivers = defaultConfiguration.getModelConfiguration()
				.getSupportedSqlDrivers();
		mainConfiguration.getModelConfiguration().setSupportedSqlDrivers(
				drivers);
		
		String[] dbDrivers = defaultConfiguration.getModelConfiguration()
				.getSupportedSimpleDbDrivers();
		mainConfiguration.getModelConfiguration().setSupportedSimpleDbDrivers(
				dbDrivers);

		if (mainConfiguration.getModelConfiguration() == null) {
			mainConfiguration.setModelConfiguration(defaultConfiguration
					.getModelConfiguration());
		}

		if (mainConfiguration.getSmtpConfiguration() == null) {
			mainConfiguration.setSmtpConfiguration(defaultConfiguration
					.getSmtpConfiguration());
		}
	}

	/**
	 * Writes the configuration to the specified output stream
	 * 
	 * @param configuration
	 *            The configuration xml is written to this stream
	 * @param outputStream
	 *            The stream to write to
	 */
	private static void writeConfiguration(ServerConfiguration configuration,
			OutputStream outputStream) throws ServiceException {
		// Passwords are encoded in place on the live object while it is encoded as XML, and the
		// finally block decodes them again. The caller's object therefore keeps readable passwords
		// even when writing fails. XMLEncoder.close also closes the given stream.
		try {
			// mask all passwords so these are not written in cleartext
			sanitizePasswords(configuration, false);

			// Write out configuration
			XMLEncoder encoder = new XMLEncoder(outputStream);
			encoder.writeObject(configuration);
			encoder.close();
		} catch (Exception e) {
			throw new ServiceException(e);
		} finally {
			// restore the decoded passwords in memory
			decodePasswords(configuration);
		}
	}

	/**
	 * The FileOutputStream truncates any existing file for the module. The stream is closed by
	 * writeConfiguration through the encoder.
	 */
	private static void saveConfiguration(ServerConfiguration configuration)
			throws ServiceException {
		try {
			String filePath = ServerConfigurationHelper
					.resolveConfigFilePath(configuration.getModuleType()
							.getConfigurationTypeFileName());
			OutputStream outputStream = new BufferedOutputStream(
					new FileOutputStream(filePath));
			writeConfiguration(configuration, outputStream);
		} catch (FileNotFoundException e) {
			throw new ServiceException(e);
		}
	}

	/**
	 * When the home path is empty the result starts with the separator. For example, "" with file
	 * name x gives "/x" on Unix.
	 */
	private static String resolveConfigFilePath(String fileName) {
		return getCLCServerHomeConfFilePath() + File.separatorChar + fileName;
	}

	/**
	 * An override or property value wins. If it is empty, the servlet's real path for a fixed
	 * resource is used, or "" when there is no servlet context. The result is printed once and
	 * cached. ServletContext.getRealPath may return null, in which case the path is recomputed on
	 * the next call.
	 */
	public static String getCLCServerHomeConfFilePath() {
		if (homePath == null){
			homePath = getOverriddenServerHomePath();
			if ("".equals(homePath)) {
				if (servletContext == null) {
					homePath = "";
				} else {
					homePath = servletContext
							.getRealPath(stringTable[0]);
				}
			}
			System.out.println(stringTable[1] +homePath);
		}
		return homePath;
	}

	/**
	 * Unlike the home path, this path is not cached, so it is recomputed on every call.
	 */
	public static String getServerWebInfFilePath() {
		if (servletContext == null)
			return ""; 
		
		return servletContext
				.getRealPath(stringTable[0]);
	}
	

	/**
	 * Returns the grid properties. If the file cannot be read, a message is
	 * written to System.err and empty properties are returned.
	 */
	public static Properties getGridProperties() {
		// Unlike getServerProperties, nothing is cached, so each call rereads the file. The base
		// directory comes from a system property, followed by a fixed path segment and file name.
		Properties gridProperties = new Properties();
		//try to find grid properties file.
		char sep = File.separatorChar;
		String file = System.getProperty(stringTable[7]) + sep
				+ stringTable[4] + sep + stringTable[10];
		try {
			gridProperties = PropertyTools.readPropertiesFromFile(new File(
					file));
			System.out.println(stringTable[3] + file);
		} catch (Exception e) {
			System.out.println(stringTable[8] + file);
			System.err.println(stringTable[5]);
		}
		return gridProperties;
	}

	/**
	 * clearOut true blanks passwords, and false encodes them with XorCoder. Only the main system's
	 * SQL and SMTP passwords are ever encoded. The LDAP bind password and the user passwords are
	 * only ever blanked, so with clearOut false they stay as they are.
	 */
	private static void sanitizePasswords(ServerConfiguration configuration, boolean clearOut) {
		String encodedPassword = null; 
		if (configuration.getModuleType().equals(
				ServerConfigurationModule.MAIN_SYSTEM)) {
			ServerMainConfiguration mainConfiguration = (ServerMainConfiguration) configuration;
			SqlPersistenceModelConf[] sqlParameters = mainConfiguration
					.getModelConfiguration().getSqlDbParameters();

			if (sqlParameters != null) {
				for (int i = 0; i < sqlParameters.length; i++) {
					if (clearOut)
						sqlParameters[i].setPassword("");
					else {
						encodedPassword = XorCoder.Encode(sqlParameters[i].getPassword());
						sqlParameters[i].setPassword(encodedPassword);
					}
				}
			}

			if (clearOut)
				mainConfiguration.getSmtpConfiguration().setPassword("");
			else {
				encodedPassword = XorCoder.Encode(mainConfiguration
								.getSmtpConfiguration().getPassword()); 
				mainConfiguration.getSmtpConfiguration().setPassword(
						encodedPassword);
			}
		}

		// Mask also some authentication settings
		if (clearOut
				&& configuration.getModuleType().equals(
						ServerConfigurationModule.SUBSYSTEM_AUTH)) {
			AuthenticationConfiguration authenticationConfiguration = (AuthenticationConfiguration) configuration;

			LdapConfiguration ldapConfiguration = authenticationConfiguration
					.getLdapConfiguration();
			if (ldapConfiguration != null) {
				ldapConfiguration.setBindPassword("");
			}
		} else if (clearOut
				&& configuration.getModuleType().equals(
						ServerConfigurationModule.SUBSYSTEM_USERS)) {
			UserConfiguration userConfiguration = (UserConfiguration) configuration;
			userConfiguration.setRootPassword("");
			Map<String, String> userPasswordMap = userConfiguration
					.getUserPasswordMap(); 
			// Returning here skips nothing else, because this is the last branch of the method.
			if (userPasswordMap == null) 
				return; 
			
			// Only the values of existing keys are replaced, so every user name stays in the map
			// with an empty password.
			Set<String> keys= userPasswordMap.keySet(); 
			for (String key : keys) {
				userPasswordMap.put(key, ""); 
			}
		}
	}

	/**
	 * Reverses the encoding done by sanitizePasswords(false), and only for the main system
	 * configuration. Every loaded file passes through here, so a password stored unencoded is
	 * parsed as hex and fails with a RuntimeException on any non-hex character.
	 */
	private static void decodePasswords(ServerConfiguration configuration) {
		String decodedPassword = null;

		if (!configuration.getModuleType().equals(
				ServerConfigurationModule.MAIN_SYSTEM))
			return;

		ServerMainConfiguration mainConfiguration = (ServerMainConfiguration) configuration;
		SqlPersistenceModelConf[] sqlParameters = mainConfiguration
				.getModelConfiguration().getSqlDbParameters();

		if (sqlParameters != null) {
			for (int i = 0; i < sqlParameters.length; i++) {
				decodedPassword = XorCoder.Decode(sqlParameters[i].getPassword());
				sqlParameters[i].setPassword(decodedPassword);
			}
		}

		decodedPassword = XorCoder.Decode(mainConfiguration
				.getSmtpConfiguration().getPassword());
				mainConfiguration.getSmtpConfiguration().setPassword(
				decodedPassword);
	}

	/**
	 * Passwords are blanked on the clone only, so the live configuration keeps its values.
	 * Configurations that are not GwtClone yield null.
	 */
	private static ServerConfiguration cloneConfiguration(
			ServerConfiguration configuration) {
		if (configuration instanceof GwtClone) {
			ServerConfiguration clone = ((GwtClone<ServerConfiguration>) configuration)
					.createClone();
			sanitizePasswords(clone, true);
			return clone;
		}
		return null;
	}

	/**
	 * A missing file does not give null: tempObject stays null and
	 * NotAServerConfigurationException is thrown, as it is for any decoded object that is not a
	 * ServerConfiguration. The decoder is closed on every path.
	 */
	private static ServerConfiguration readConfigurationFile(File file)
			throws Exception {

		Object tempObject = null;
		XMLDecoder decoder = null;
		try {
			decoder = new XMLDecoder(new FileInputStream(file));

			tempObject = decoder.readObject();
		} catch (FileNotFoundException e) {
			tempObject = null;
		} finally {
			if (decoder != null)
				decoder.close();
		}

		if (tempObject instanceof ServerConfiguration) {
			ServerConfiguration configuration = (ServerConfiguration) tempObject;
			prepareLoadedConfiguration(configuration);
			return configuration;
		}
		throw new NotAServerConfigurationException();
	}

	/**
	 * Read the configuration that the supplied file contains, and make any
	 * necessary configuration-type conversions.
	 */
	public static ServerConfiguration readConvertExternalConfiguration(
			File file) throws Exception {

		// An unknown file name, or the current file name of a module, is read directly. Only a
		// module's previous-version file name goes through conversion into a temporary file.
		final String configurationFileName = file.getName();

		// If the file name is not recognized, read the file as it is
		ServerConfigurationModule module = findModuleByFileName(configurationFileName);
		if (module == null) {
			return ServerConfigurationHelper.readConfigurationFile(file);
		}

		// Only a previous-version file name needs a conversion
		String supportedPrevConfigFileName = ServerConfigurationConverter
				.getSupportedPreviousConfigurationFileName(module);
		if (supportedPrevConfigFileName == null
				|| !supportedPrevConfigFileName.equals(configurationFileName)) {
			return ServerConfigurationHelper.readConfigurationFile(file);
		}

		// Migrate old config file to new one, and try it out
		final String tmpFilePrefix = stringTable[9];
		// A null suffix makes Java use ".tmp". The file is filled by the converter and deleted
		// after reading, and an empty result yields null.
		File tmpFile = File.createTempFile(tmpFilePrefix, null);
		ServerConfigurationConverter.copyConvertedPreviousVersionTo(module,
				file, tmpFile);
		if (tmpFile.length() > 0) {
			ServerConfiguration conf = ServerConfigurationHelper
					.readConfigurationFile(tmpFile);
			tmpFile.delete();
			return conf;
		} else {
			tmpFile.delete();
			return null;
		}
	}

	/**
	 * Modules are checked in enum order, the current file name before the previous one, and the
	 * first match wins.
	 */
	private static ServerConfigurationModule findModuleByFileName(String fileName) {
		ServerConfigurationModule[] modules = ServerConfigurationModule
				.values();
		for (ServerConfigurationModule module : modules) {
			String currFileName = module.getConfigurationTypeFileName();
			if (currFileName.equals(fileName)) {
				return module;
			}
			currFileName = ServerConfigurationConverter
					.getSupportedPreviousConfigurationFileName(module);
			if (currFileName != null && currFileName.equals(fileName)) {
				return module;
			}
		}
		return null;
	}

	/**
	 * When the current file is missing, the converter looks for a previous version in the home
	 * directory and writes a converted copy to the current path. Null is returned only when the
	 * file is still missing after that attempt.
	 */
	private static ServerConfiguration readStoredConfiguration(
			ServerConfigurationModule module) throws Exception {

		// If the file is missing, convert a previous version of it, if any
		String filePath = ServerConfigurationHelper
				.resolveConfigFilePath(module.getConfigurationTypeFileName());
		File file = new File(filePath);
		if (!file.exists()) {
			File prevFile = ServerConfigurationConverter
					.locatePreviousVersionOf(module, new File(
							ServerConfigurationHelper
									.getCLCServerHomeConfFilePath()));
			ServerConfigurationConverter
					.copyConvertedPreviousVersionTo(module, prevFile, file);
			if (!file.exists()) {
				return null;
			}
		}
		return readConfigurationFile(file);
	}

	/**
	 * Defaults are filled before decoding, so decodePasswords finds an SMTP configuration even
	 * when the file had none.
	 */
	private static void prepareLoadedConfiguration(
			ServerConfiguration configuration) throws Exception {
		fillMissingDefaults(configuration);
		decodePasswords(configuration);
	}

	/**
	 * Creates the default configuration of the given module.
	 */
	private static ServerConfiguration createDefaultConfiguration(
			ServerConfigurationModule module) throws Exception {
		if (module.equals(ServerConfigurationModule.MAIN_SYSTEM)) {
			ServerMainConfiguration configuration = (ServerMainConfiguration) ServerConfigurationModule.MAIN_SYSTEM
					.createDefault();
			String[] hardCodedListOfSupportedSqlDrivers = new String[] {
					SqlDriver.H2SQL.toString(), SqlDriver.MYSQL.toString(),
					SqlDriver.ORACLESQL.toString(),
					SqlDriver.ORACLETHINSTYLESQL.toString(),
					SqlDriver.POSTGRESQL.toString(),
					SqlDriver.SQLSERVERSQL.toString()
			};
			configuration.getModelConfiguration().setSupportedSqlDrivers(
					hardCodedListOfSupportedSqlDrivers);
			
			String[] serviceNames = ServiceRegistry.getInstance().getServiceNames(); 

			configuration.getModelConfiguration().setSupportedSimpleDbDrivers(
					serviceNames);
			return configuration;
		} else if (module
				.equals(ServerConfigurationModule.SUBSYSTEM_TEMPLATE_COMMAND)) {
			return (TemplateCommandManagerConfiguration) ServerConfigurationModule.SUBSYSTEM_TEMPLATE_COMMAND
					.createDefault();
		} else {
			return module.createDefault();
		}
	}

	/**
	 * Turns a string into hex and back. Each chunk of eight characters is packed into a long,
	 * XORed with xorKey, then addend is added. Decode undoes these steps in reverse order.
	 */
	private static class XorCoder {
		/**
		 * XorCoder is just a cheap encoding algorithm to obfuscate naive
		 * peeking into a file.
		 */
		static long xorKey = 1218185015774886736l;
		/**
		 * Long addition wraps modulo 2^64, so subtracting addend in unpackChunk restores the XORed
		 * value exactly, even when the sum overflows.
		 */
		static long addend = 748718584256557088l;
		/**
		 * Message of the RuntimeException that parseHex throws on a non-hex character.
		 */
		private static final String hexError;

		static {
			char[] chars = "".toCharArray();
			for (int i = 0; i < chars.length; i++) {
				chars[i] ^= ((i % 5) == 0) ? 21 : ((i % 5) == 1) ? 74 : ((i % 5) == 2) ? 26 : ((i % 5) == 3) ? 75 : 33;
			}
			hexError = new String(chars).intern();
		}

		/**
		 * Encodes a string to a hex format to be put to a file. Returns null
		 * if the string is null
		 */
		public static String Encode(String s) {
			// Null gives null, and an empty string gives an empty string because the loop never
			// runs.
			if (s == null)
				return null;

			// The offset advances eight characters per chunk. A 10-character string gives two
			// chunks, characters 0–7 and 8–9.
			final int pwlen = s.length();
			StringBuffer sb = new StringBuffer();
			for (int offset = 0; offset < pwlen;) {
				long val = packChunk(s, offset);
				String bitop = Long.toHexString(val);
				int padding = 16 - bitop.length();
				for (int i = 0; i < padding; i++)
					bitop = "" + bitop;
				sb.append(bitop);
				offset += 8;
			}

			String str = sb.toString();
			return str;
		}

		private static long packChunk(String pw, int offset) {
			long val = 0;
			final int pwlen = pw.length();
			// Each character is shifted in from the right and only its low 8 bits are kept, so
			// characters above 0xFF lose their high bits. A short final chunk fills only the low
			// bytes: "ab" packs to 0x6162 before the XOR.
			for (int i = 0; i < 8 && offset + i < pwlen; i++) {
				char c = pw.charAt(offset + i);
				val <<= 8;
				val |= (0xff & c);
			}

			val ^= xorKey;
			val += addend;
			return val;
		}

		/**
		 * The eight bytes are read from highest to lowest and zero bytes are skipped. The empty
		 * leading bytes of a short chunk therefore vanish: 0x6162 gives "ab". A NUL character in
		 * the original is dropped the same way.
		 */
		private static String unpackChunk(long val) {
			val -= addend;
			val ^= xorKey;

			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < 8; i++) {
				int chInt = (int) ((val >> (8 * (7 - i))) & 0xff);
				if (chInt != 0) {
					char ch = (char) chInt;
					sb.append(ch);
				}
			}
			return sb.toString();
		}

		/**
		 * Reads at most 16 hex digits in either case and stops early at the end of the string. Any
		 * other character throws a RuntimeException.
		 */
		public static long parseHex(String val) {
			long l = 0;
			for (int i = 0; i < 16; i++) {
				if (i >= val.length())
					return l;
				char ch = val.charAt(i);
				if (ch >= '0' && ch <= '9')
					ch = (char) (ch - '0');
				else if (ch >= 'a' && ch <= 'f')
					ch = (char) (ch - 'a' + 10);
				else if (ch >= 'A' && ch <= 'F')
					ch = (char) (ch - 'A' + 10);
				else
					throw new RuntimeException(hexError);
				l = (l << 4) | ch;
			}
			return l;
		}

		/**
		 * Null gives null. The input is cut into 16-character slices and the last slice may be
		 * shorter. For example, 32 characters give slices starting at 0 and 16.
		 */
		public static String Decode(String str) {
			if (str == null)
				return null;

			char[] cb = str.toCharArray(); // char buffer

			StringBuffer sb = new StringBuffer();

			for (int i = 0; i < str.length();) {
				String s = new String(cb, i, Math.min(cb.length - i, 16));
				long val = parseHex(s);
				sb.append(unpackChunk(val));
				i += 16;
			}

			return sb.toString();
		}
	}
	
	/**
	 * Initialize the ServerConfiguration Manager.
	 */
	public static void initialize(ServletContext servletContext, ServerCommandManager cmdManager) throws ServiceException{
		// Neither value resets the cached home path. The servlet context must therefore be set
		// before the first home-path lookup for its real-path fallback to apply.
		commandManager = cmdManager; 
		setServletContext(servletContext);
	}
	
	
	/**
	 * A non-empty override wins. A null or empty override falls back to the home-path property,
	 * which defaults to "".
	 */
	public static String getOverriddenServerHomePath() {
		if (homePathOverride == null) {
			return (String) getServerProperties().getProperty(stringTable[2], "");
		} else {
			return (homePathOverride.length() > 0) ? homePathOverride : ((String) getServerProperties().getProperty(stringTable[2], ""));
		}
	}	
	
	/**
	 * The empty Properties is assigned before the read, so a failed read leaves it cached, and
	 * later calls do not retry.
	 */
	private static Properties getServerProperties() {
		if (properties == null) {
			properties = new Properties();
			char sep = File.separatorChar;
			String file = System.getProperty(stringTable[7]) + sep
					+ stringTable[4] + sep + stringTable[6];
			try {
				properties = PropertyTools.readPropertiesFromFile(new File(file));
				System.out.println(stringTable[3] + file);
			} catch (Exception e) {
				System.out.println(stringTable[8] + file);
				System.err.println(stringTable[5]);
			}
		}
		return properties;
	}
	
	public void setObserverOwner(ServerConfigurationChangeListener observer) {
		// Registering another observer for the same module replaces the previous one.
		getObservers().put(observer.getCallBackModuleOfInterest(), observer);		
	}
		
	/**
	 * Setter for the runtime override of the home path. 
	 */
	public static void setServerConfHomePathRuntimeOverride(String homePath){
		// Takes effect only while the home path has not yet been resolved, because
		// getCLCServerHomeConfFilePath caches its first result.
		homePathOverride = homePath; 	
	}

	/**
	 * XORs the characters of an encoded string with a repeating five-value key.
	 */
	private static String decodeString(String encoded) {
		// XORing with the same repeating key twice gives back the input, so the transform is its
		// own inverse.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			chars[i] ^= ((i % 5) == 0) ? 'w' : ((i % 5) == 1) ? 'h' : ((i % 5) == 2) ? 'O' : ((i % 5) == 3) ? 'W' : 'z';
		}
		return new String(chars).intern();
	}

	/**
	 * Entries are used by position: 0 is the resource passed to getRealPath, 2 the home-path
	 * property key, 7 a system property naming the base directory, 4 a path segment, 6 and 10 the
	 * server and grid properties file names, 9 the temp-file prefix, and 1, 3, 5 and 8 console
	 * messages.
	 */
	private static final String[] stringTable;

	static {
		// The three public keys are assigned here, before their declarations below, which Java
		// allows for a plain assignment to a blank final field.
		GRID_UPDATE_INTERVAL_KEY = decodeString("");
		GRID_RETRY_SLEEP_KEY = decodeString("");
		GRID_RETRY_COUNT_KEY = decodeString("");
		String[] table = new String[11];
		table[0] = decodeString("");
		table[1] = decodeString("");
		table[2] = decodeString("");
		table[3] = decodeString("");
		table[4] = decodeString("");
		table[5] = decodeString("");
		table[6] = decodeString("");
		table[7] = decodeString("");
		table[8] = decodeString("");
		table[9] = decodeString("");
		table[10] = decodeString("");
		stringTable = table;
	}

	public static final String GRID_UPDATE_INTERVAL_KEY;
	public static final String GRID_RETRY_COUNT_KEY;
	public static final String GRID_RETRY_SLEEP_KEY;

}
