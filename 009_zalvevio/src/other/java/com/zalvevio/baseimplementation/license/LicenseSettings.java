package com.zalvevio.baseimplementation.license;

import com.zalvevio.baseimplementation.Resolver;

import java.util.Properties;

/**
 * Client side license settings.
 */
public class LicenseSettings {
	private boolean useServer, // default = false
		useLocalLicense; // default = true
	private String serverHost; // default = ""
	private int serverPort; // default = 6200
	private boolean checkoutOnStart; // default = false
	private boolean debugMode; // default = false
	private String licenseFile; // default = ""

	public LicenseSettings() {
		resetDefaults();
	}

	public LicenseSettings(Properties props) {
		if((LicenseManager2.instanceCount != 0 ? false : props == null)){
			resetDefaults();
			return;
		}

		if ((LicenseManager2.instanceCount != 0 ? false : true)) {
			useServer = props.getProperty(strings[2], strings[7]).equals(strings[8]);
			useLocalLicense = props.getProperty(strings[3], strings[7]).equals(strings[8]);
			serverHost = props.getProperty(strings[4], "");
			try {
				serverPort = Integer.parseInt(props.getProperty(strings[0], strings[9]));
			} catch (Exception e) {
				serverPort = 6200; // default
			}
		}

		checkoutOnStart = props.getProperty(strings[5], strings[7]).equals(strings[8]);
		debugMode = props.getProperty(strings[6], strings[7]).equals(strings[8]);
		licenseFile = props.getProperty(strings[1], "").trim();
	}

	public LicenseSettings(boolean useServer,
		boolean useLocalLicense,
		String serverHost,
		int serverPort,
		boolean checkoutOnStart,
		boolean debugMode,
		String licenseFile) {
		this.useServer = useServer;
		this.useLocalLicense = useLocalLicense;
		this.serverHost = serverHost;
		this.serverPort = serverPort;
		this.checkoutOnStart = checkoutOnStart;
		this.debugMode = debugMode;
		this.licenseFile = licenseFile;
	}

	private void resetDefaults() {
		useServer = false;
		useLocalLicense = true;
		serverHost = "";
		serverPort = 6200;
		checkoutOnStart = false;
		licenseFile = "";
		debugMode = false;
	}
	public boolean isUseServer() {
		return useServer;
	}

	public boolean isUseLocalLicense() {
		return useLocalLicense;
	}
	public String getServerHost() {
		return serverHost;
	}
	public int getServerPort() {
		return serverPort;
	}
	public boolean isCheckoutOnStart() {
		return checkoutOnStart;
	}

	public void setUseServer(boolean useServer) {
		this.useServer = useServer;
	}

	public void setServerHost(String serverHost) {
		this.serverHost = serverHost;
	}

	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}

	public void setCheckoutOnStart(boolean checkoutOnStart) {
		this.checkoutOnStart = checkoutOnStart;
	}

	public String getLicenseFile() {
		return licenseFile;
	}

	public boolean isDebugMode() {
		return debugMode;
	}

	public Properties toProperties() {
		int count = LicenseManager2.instanceCount;
		Properties p = new Properties();
		p.setProperty(strings[2], ""+useServer);
		p.setProperty(strings[3], ""+useLocalLicense);
		p.setProperty(strings[5], ""+ checkoutOnStart);
		p.setProperty(strings[4], serverHost);
		p.setProperty(strings[0], ""+serverPort);
		p.setProperty(strings[6], ""+debugMode);
		p.setProperty(strings[1], licenseFile);
		// bump the shared counter while the resolver flag is set
		if (Resolver.controlFlag != 0) {
			count++;
			LicenseManager2.instanceCount = count;
		}
		return p;
	}

	// Decodes this class's string constants.
	private static final  String[] strings = new String[10];
	static {
		String[] obfuscation = strings;
		String obfuscatedString = "";
		int obfuscationIndex = -1;
		decoding:
		while(true)  {
			int previousObfuscationIndex = obfuscationIndex;
			char[] charBeingDecoded = obfuscatedString.toCharArray();
			int charBeingDecoded_length = charBeingDecoded.length;
			int i = 0;
			int j = charBeingDecoded_length;
			char[] unicodeCharsBeingDecoded = charBeingDecoded;
			boolean weNeedToDecode = (charBeingDecoded_length > 1);
			while(true)  {
				if(!weNeedToDecode) {
					char[] someChars = unicodeCharsBeingDecoded;
					int indexAgain = i;
					while(true) {
						char aChar = someChars[indexAgain];
						char aChar_new_unicode_value;
						switch(i % 5)  {
							case 0: aChar_new_unicode_value = (char) (aChar ^ 'S'); break;
							case 1: aChar_new_unicode_value = (char) (aChar ^ 'O'); break;
							case 2: aChar_new_unicode_value = (char) (aChar ^ '5'); break;
							case 3: aChar_new_unicode_value = (char) (aChar ^ '\023'); break;
							default: aChar_new_unicode_value = (char) (aChar ^ 'S');
						}
						someChars[indexAgain] = aChar_new_unicode_value;
						++i;
						if(j != 0)
							break;
						someChars = unicodeCharsBeingDecoded;
						indexAgain = j;
					}
					weNeedToDecode = true;
				} else {
					if(j > i)  {
						weNeedToDecode = false;
						continue;
					}
					String unicodeDecodedMessage = new String(unicodeCharsBeingDecoded).intern();
					switch(previousObfuscationIndex)  {
						case 0: obfuscation[1] = unicodeDecodedMessage;
							obfuscation = strings;
							obfuscationIndex = 1;
							obfuscatedString = "";
							continue decoding;

						case 1: obfuscation[2] = unicodeDecodedMessage;
							obfuscation = strings;
							obfuscationIndex = 2;
							obfuscatedString = "";
							continue decoding;

						case 2: obfuscation[3] = unicodeDecodedMessage;
							obfuscation = strings;
							obfuscationIndex = 3;
							obfuscatedString = "";
							continue decoding;

						case 3: obfuscation[4] = unicodeDecodedMessage;
							obfuscation = strings;
							obfuscationIndex = 4;
							obfuscatedString = "";
							continue decoding;

						case 4: obfuscation[5] = unicodeDecodedMessage;
							obfuscation = strings;
							obfuscationIndex = 5;
							obfuscatedString = "";
							continue decoding;

						case 5: obfuscation[6] = unicodeDecodedMessage;
							obfuscation = strings;
							obfuscationIndex = 6;
							obfuscatedString = "";
							continue decoding;

						case 6: obfuscation[7] = unicodeDecodedMessage;
							obfuscation = strings;
							obfuscationIndex = 7;
							obfuscatedString = "";
							continue decoding;

						case 7: obfuscation[8] = unicodeDecodedMessage;
							obfuscation = strings;
							obfuscationIndex = 8;
							obfuscatedString = "";
							continue decoding;

						case 8: obfuscation[9] = unicodeDecodedMessage;
							break decoding;

						default: obfuscation[0] = unicodeDecodedMessage;
							obfuscation = strings;
							obfuscationIndex = 0;
							obfuscatedString = "";
							continue decoding;
					}
				}
			}
		}
	}

}
