/*
 * Maintains one process-wide TLS setup that trusts both the JRE's bundled CA certificates and a
 * user-managed trust store, and exposes certificate details for display. The private constructor
 * loads both stores, merges them into a combined store, and builds an SSLContext whose only trust
 * manager is an inner wrapper delegating to a factory-built X.509 manager. Any failure there marks
 * the manager disabled, and later calls that need SSL throw SSLManagerException carrying the saved
 * cause. init and trustCertificate replace or extend the user store, then rebuild the combined
 * store and refresh the wrapper's delegate, so the existing SSLContext sees the change without
 * being recreated. The trust manager and hostname verifier record the last peer chain seen, and
 * the verifier also sets a mismatch flag that callers read after a handshake, while Certificate,
 * Principal and SubjectAlternativeName pull subject, issuer, validity, fingerprints and
 * alternative names out of X509Certificate objects.
 */
package com.zalvevio.api.server.facade.impl.service;

import com.zalvevio.api.server.facade.model.exception.SSLManagerException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

public class SSLManager {
	private SSLContext sslContext;
	private TrustManagerFactory trustManagerFactory;
	/**
	 * Installed into sslContext exactly once; later trust changes swap only its internal delegate,
	 * so the context never has to be rebuilt.
	 */
	private CLCTrustManager trustManager;
	/**
	 * Peer chain recorded by the trust manager or the hostname verifier, read by
	 * getLastCertificate so a caller can show the certificate that was just presented.
	 */
	private X509Certificate[] lastTrustChain;
	private CLCHostnameVerifier hostnameVerifier;
	/**
	 * Set by each hostname verification and cleared by setRequestedHostname, so it reflects only
	 * the most recent check.
	 */
	private boolean hostnameMismatch;
	/**
	 * User-managed certificates, keyed by SHA1 fingerprint when added through trustCertificate.
	 */
	private KeyStore trustStore;
	private KeyStore caStore;
	/**
	 * Union of caStore and trustStore, rebuilt from scratch on every reload; it is what the
	 * TrustManagerFactory is initialized with.
	 */
	private KeyStore combinedStore;
	/**
	 * When null, trusted certificates live only in memory and saveTrustStoreToDisk does nothing.
	 */
	private File trustStoreFile;
	
	private boolean disabled = false;
	private Exception disableReason = null;

	/**
	 * The name the verifier compares certificates against, which is used instead of the hostname
	 * argument passed to verify.
	 */
	private String requestedHostname = null;

	// SINGLETON
	private static SSLManager instance = null;
	
	/**
	 * The first call runs the constructor, which reads the JRE CA file; later calls return the
	 * same object, so trust state and the last-chain record are shared by every caller.
	 */
	public static SSLManager getInstance() {
		if (instance == null)
			instance = new SSLManager();
		return instance;
	}

	private SSLManager() {
		hostnameMismatch = false;
		hostnameVerifier = new CLCHostnameVerifier();

		try {
			trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// load(null) creates an empty store, so createCombinedStore below can enumerate it
			// before init has ever been called.
			trustStore.load(null);
			
			caStore = KeyStore.getInstance(KeyStore.getDefaultType());
			
			// Locate the CA cert file
			File jreBaseDir = new File(System.getProperty("java.home"));
			// Resolves to the cacerts file under java.home's lib/security directory.
			File securityBaseDir = new File(jreBaseDir, "lib" + File.separator + "security");
			File caFile = new File(securityBaseDir, "cacerts");
			
			FileInputStream caInputStream = new FileInputStream(caFile);
			// The CA store is only read here and never written back.
			caStore.load(caInputStream, "changeit".toCharArray());
			caInputStream.close();
			
			createCombinedStore();

			// Initialize required components
			sslContext = SSLContext.getInstance("TLS");
			// The factory must be initialized before CLCTrustManager is built, because that
			// constructor immediately takes the factory's first trust manager.
			trustManagerFactory = TrustManagerFactory.getInstance("X.509");
			trustManagerFactory.init(combinedStore);
			trustManager = new CLCTrustManager();
			// Null key managers mean no client certificate is offered; only the wrapper trust
			// manager decides server trust.
			sslContext.init(null, new TrustManager[] {trustManager}, new SecureRandom());
		} catch (NoSuchAlgorithmException e) {
			disableSSL(e);
		} catch (KeyManagementException e) {
			disableSSL(e);
		} catch (KeyStoreException e) {
			disableSSL(e);
		} catch (FileNotFoundException e) {
			disableSSL(e);
		} catch (CertificateException e) {
			disableSSL(e);
		} catch (IOException e) {
			disableSSL(e);
		} catch (UnrecoverableEntryException e) {
			disableSSL(e);
		}
	}
	
	/**
	 * CA entries are copied first and user entries second, so when both stores use the same alias
	 * the user's entry replaces the CA one in the combined store.
	 */
	private void createCombinedStore() throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, CertificateException, IOException {
		combinedStore = KeyStore.getInstance(KeyStore.getDefaultType());
		combinedStore.load(null);
		
		for (Enumeration<String> e = caStore.aliases(); e.hasMoreElements(); ) {
			String alias = e.nextElement();
			// A null protection parameter is accepted for trusted-certificate entries, which is
			// what both source stores hold.
			KeyStore.Entry oldEntry = caStore.getEntry(alias, null);
			combinedStore.setEntry(alias, oldEntry, null);
		}
		
		for (Enumeration<String> e = trustStore.aliases(); e.hasMoreElements(); ) {
			String alias = e.nextElement();
			KeyStore.Entry oldEntry = trustStore.getEntry(alias, null);
			combinedStore.setEntry(alias, oldEntry, null);
		}
	}

	private void disableSSL(Exception e) {
		System.err.println("Exception while constructing SSLManager, SSL is disabled");
		e.printStackTrace();
		disableReason = e;
		disabled = true;
	}

	/**
	 * Writes the whole user trust store over the file, not just the newest entry, using the same
	 * password literal that init reads with.
	 */
	private void saveTrustStoreToDisk() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		if (trustStoreFile != null) {
			FileOutputStream fos = new FileOutputStream(trustStoreFile);
			trustStore.store(fos, "TRUSTSTORE_PASSWORD".toCharArray());
			fos.close();
		}
	}

	/**
	 * Initialize by loading a key store from the given file
	 */
	public void init(File fileTrustStore) throws IOException, SSLManagerException {
		if (disabled)
			throw new SSLManagerException("SSL is disabled due to initialization error", disableReason);
		
		try {
			// A fresh store replaces the previous one, so certificates trusted earlier but not
			// present in the file are dropped.
			trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			this.trustStoreFile = fileTrustStore;
			
			// A missing or null file yields an empty store; with a non-null path the file is first
			// created by the next trustCertificate save.
			if (trustStoreFile != null && trustStoreFile.exists()) {
				FileInputStream fis = new FileInputStream(trustStoreFile);
				trustStore.load(fis, "TRUSTSTORE_PASSWORD".toCharArray());
				fis.close();
				// Both branches reload so the combined store and delegate reflect the newly loaded
				// user entries.
				reloadTrustManager();
			} else {
				trustStore.load(null);
				reloadTrustManager();
			}
		} catch (KeyStoreException e) {
			throw new SSLManagerException("Failed to load keystore", e);
		} catch (NoSuchAlgorithmException e) {
			throw new SSLManagerException("Failed to load keystore", e);
		} catch (CertificateException e) {
			throw new SSLManagerException("Failed to load keystore", e);
		} catch (UnrecoverableEntryException e) {
			throw new SSLManagerException("Failed to load keystore", e);
		}
	}

	public HostnameVerifier getHostnameVerifier() {
		return hostnameVerifier;
	}

	public boolean isHostnameMistmatch() {
		return hostnameMismatch;
	}

	public void trustCertificate(Certificate certificate) throws SSLManagerException, IOException {
		if (disabled)
			throw new SSLManagerException("SSL is disabled due to initialization error", disableReason);

		try {
			// The SHA1 fingerprint serves as alias, so trusting the same certificate twice
			// overwrites one entry instead of adding a duplicate.
			KeyStore.TrustedCertificateEntry trustedCert = new KeyStore.TrustedCertificateEntry(certificate.getX509Certificate());
			trustStore.setEntry(certificate.getSHA1Fingerprint(), trustedCert, null);
			// Trust takes effect in memory before the disk write; if saving fails the exception is
			// thrown but the certificate stays trusted for this process.
			reloadTrustManager();
			saveTrustStoreToDisk();
		} catch (NoSuchAlgorithmException | CertificateException | KeyStoreException | UnrecoverableEntryException e) {
			throw new SSLManagerException("Failed to store certificate in key store", e);
		}
	}

	/**
	 * Must be called before a connection whose name should be checked, because the verifier reads
	 * this field rather than its own argument.
	 */
	public void setRequestedHostname(String hostname) {
		this.requestedHostname = hostname;
		hostnameMismatch = false;
	}

	public String getRequestedHostname() {
		return requestedHostname;
	}
	
	public List<Certificate> getTrustedCertificates() throws SSLManagerException {
		if (disabled)
			throw new SSLManagerException("SSL is disabled due to initialization error", disableReason);
		
		List<Certificate> certificates = null;
		
		try {
			// Lists only the user trust store, never the JRE CA certificates; entries of other
			// kinds are skipped.
			certificates = new ArrayList<Certificate>(trustStore.size());
			for (Enumeration<String> e = trustStore.aliases(); e.hasMoreElements(); ) {
				String alias = e.nextElement();
				KeyStore.Entry entry = trustStore.getEntry(alias, null);
				
				if (entry instanceof KeyStore.TrustedCertificateEntry) {
					KeyStore.TrustedCertificateEntry trustedEntry = (KeyStore.TrustedCertificateEntry)entry;
					Certificate cert = new Certificate((X509Certificate)trustedEntry.getTrustedCertificate());
					certificates.add(cert);
				}
			}
		} catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableEntryException e) {
			throw new SSLManagerException("Failed to access trust store", e);
		}
		
		return certificates;
	}

	public SSLContext getSSLContext() throws SSLManagerException {
		if (disabled)
			throw new SSLManagerException("SSL is disabled due to initialization error", disableReason);
		return sslContext;
	}

	/**
	 * Wraps the leaf, element 0, of whichever chain was recorded last; returns null before any
	 * handshake has been seen.
	 */
	public Certificate getLastCertificate() {
		if (lastTrustChain != null && lastTrustChain.length > 0)
			return new Certificate(lastTrustChain[0]);
		return null;
	}
	
	public boolean isDisabled() {
		return disabled;
	}
	
	public Exception getDisableReason() {
		return disableReason;
	}

	/**
	 * Checks only the user store, so a certificate trusted solely through the JRE CAs returns
	 * false; a store error also yields false.
	 */
	private boolean isInTrustStore(X509Certificate cert) {
		try {
			return trustStore.getCertificateAlias(cert) != null;
		} catch (KeyStoreException e) {
			return false;
		}
	}

	/**
	 * Order matters: rebuild the union, re-initialize the factory with it, then make the wrapper
	 * fetch the factory's new manager; skipping the last step would leave the old trust anchors in
	 * use.
	 */
	private void reloadTrustManager() throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, CertificateException, IOException {
		createCombinedStore();
		trustManagerFactory.init(combinedStore);
		trustManager.reloadTrustManager();
	}

	/**
	 * Delegating wrapper whose purpose is to record peer chains and allow its delegate to be
	 * swapped while the SSLContext keeps the same object.
	 */
	private class CLCTrustManager implements X509TrustManager {
		private X509TrustManager realTrustManager;

		public CLCTrustManager() {
			reloadTrustManager();
		}
		
		public void reloadTrustManager() {
			// Takes the first manager the factory returns and casts it to X509TrustManager.
			realTrustManager = (X509TrustManager)trustManagerFactory.getTrustManagers()[0];
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			// Should only be needed when using mutual authentication, which we're not
			try {
				realTrustManager.checkClientTrusted(chain, authType);
			} catch (CertificateException e) {
				// For client checks the chain is recorded only when validation fails.
				lastTrustChain = chain;
				throw e;
			}
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			// Recorded before delegating, so the chain is available to getLastCertificate even
			// when validation throws.
			lastTrustChain = chain;
			try {
				realTrustManager.checkServerTrusted(chain, authType);
			} catch (CertificateException e) {
				throw e;
			}
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return realTrustManager.getAcceptedIssuers();
		}
	}

	private class CLCHostnameVerifier implements HostnameVerifier
	{
		@Override
		public boolean verify(String hostname, SSLSession peerSSLSession) {
			try {
				// Index 0 is the peer's own certificate.
				X509Certificate cert = (X509Certificate)peerSSLSession.getPeerCertificates()[0];

				Principal subject = new Principal(cert.getSubjectX500Principal());

				// First tries an exact match against the subject's CN; a certificate without a CN
				// gives null here, which never equals.
				boolean ok = requestedHostname.equals(subject.getCommonName());

				if (!ok) {
					// Check Subject Alternative Names
					try {
						// getSubjectAlternativeNames returns null when the certificate has no such
						// extension, hence the null check.
						Collection<List<?>> san = cert.getSubjectAlternativeNames();

						if (san != null) {
							for (SubjectAlternativeName san2 : parseSubjectAlternativeNames(san)) {
								// Plain string equality against each parsed entry's value, with no
								// pattern matching.
								if (san2.getValue().equals(requestedHostname)) {
									ok = true;
									break;
								}
							}
						}
					} catch (CertificateParsingException e) {
						e.printStackTrace();
					}
				}

				// On mismatch the peer chain is stored and the connection is accepted only when
				// the leaf certificate itself sits in the user trust store, letting a user pin a
				// specific certificate for a non-matching name.
				hostnameMismatch = !ok;
				
				if (hostnameMismatch) {
					lastTrustChain = (X509Certificate[])peerSSLSession.getPeerCertificates();
					return isInTrustStore(cert);
				}

				return true;
			} catch (SSLPeerUnverifiedException e) {
				e.printStackTrace();
			}

			// Reached when the session has no verified peer certificates.
			return false;
		}
	}

	public static class Certificate {
		private X509Certificate x509Certificate;
		private Principal subject;
		private Principal issuer;
		private String hostname;
		private Date validFrom;
		private Date validTo;
		private List<SubjectAlternativeName> subjectAlternativeNames;

		/**
		 * Derives all fields once from the X509Certificate; SAN parse errors leave an empty list
		 * rather than failing construction.
		 */
		public Certificate(X509Certificate x509Certificate) {
			this.x509Certificate = x509Certificate;
			subject = new Principal(x509Certificate.getSubjectX500Principal());
			issuer = new Principal(x509Certificate.getIssuerX500Principal());
			hostname = subject.getCommonName();
			validFrom = x509Certificate.getNotBefore();
			validTo = x509Certificate.getNotAfter();

			try {
				if (x509Certificate.getSubjectAlternativeNames() != null)
					subjectAlternativeNames = parseSubjectAlternativeNames(x509Certificate.getSubjectAlternativeNames());
				else
					subjectAlternativeNames = new ArrayList<SubjectAlternativeName>();
			} catch (CertificateParsingException e) {
				subjectAlternativeNames = new ArrayList<SubjectAlternativeName>();
				e.printStackTrace();
			}
		}

		/**
		 * Strict comparisons: at the exact notBefore or notAfter instant the certificate counts as
		 * invalid.
		 */
		public boolean isValid() {
			Date now = new Date();
			return now.after(getValidFrom()) && now.before(getValidTo());
		}

		/**
		 * Returns copies so callers cannot change the stored dates.
		 */
		public Date getValidFrom() {
			return new Date(validFrom.getTime());
		}

		public Date getValidTo() {
			return new Date(validTo.getTime());
		}

		public Principal getSubject() {
			return subject;
		}

		public Principal getIssuer() {
			return issuer;
		}

		public String getHostname() {
			return hostname;
		}
		
		public X509Certificate getX509Certificate() {
			return x509Certificate;
		}
		
		public List<SubjectAlternativeName> getSubjectAlternativeNames() {
			return subjectAlternativeNames;
		}
		
		/**
		 * Digests the DER encoding of the certificate and formats it with hexify.
		 */
		private String getFingerprint(String algorithm) throws SSLManagerException {
			try {
				MessageDigest digest = MessageDigest.getInstance(algorithm);
				digest.update(x509Certificate.getEncoded());
				return hexify(digest.digest());
			} catch (NoSuchAlgorithmException e) {
				throw new SSLManagerException("Failed to calculate fingerprint, as algorithm '" + algorithm + "' is not available", e);
			} catch (CertificateEncodingException e) {
				throw new SSLManagerException("Failed to encode certificate for fingerprinting", e);
			}
		}
		
		public String getSHA256Fingerprint() throws SSLManagerException {
			return getFingerprint("SHA-256");
		}
		
		/**
		 * 20 digest bytes give 59 characters: 40 hex digits and 19 spaces; SHA-256 gives 95.
		 */
		public String getSHA1Fingerprint() throws SSLManagerException {
			return getFingerprint("SHA1");
		}
		
		/**
		 * Two uppercase hex digits per byte, separated by single spaces; for bytes 0x0F and 0xA0
		 * the high nibble of 0xA0 is (0xA0 & 0xF0) >> 4 = 10, giving "0F A0".
		 */
		private static String hexify (byte[] bytes) {
		    char[] hexDigits = {
		    	'0', '1', '2', '3', '4', '5', '6', '7',
		        '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
		    };
		    
		    StringBuffer buf = new StringBuffer(bytes.length * 2);
		    for (int i = 0; i < bytes.length; ++i) {
		        buf.append(hexDigits[(bytes[i] & 0xf0) >> 4]);
		        buf.append(hexDigits[bytes[i] & 0x0f]);
		        
		        if (i < bytes.length - 1)
		        	buf.append(" ");
		    }
		    
		    return buf.toString();
		}

		/**
		 * Identity rests only on the wrapped X509Certificate, matching equals; derived fields are
		 * ignored.
		 */
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result
					+ ((x509Certificate == null) ? 0 : x509Certificate.hashCode());
			return result;
		}

		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			Certificate other = (Certificate) obj;
			if (x509Certificate == null) {
				if (other.x509Certificate != null)
					return false;
			} else if (!x509Certificate.equals(other.x509Certificate))
				return false;
			return true;
		}

		public String toString() {
			return "Certificate [subject=" + subject + ", issuer=" + issuer
					+ ", hostname=" + hostname + ", validFrom=" + validFrom
					+ ", validTo=" + validTo + ", subjectAlternativeNames="
					+ subjectAlternativeNames + "]";
		}
	}

	/**
	 * Entries whose contents cannot be cast are printed and skipped, so the result may be shorter
	 * than the input collection.
	 */
	private static List<SubjectAlternativeName> parseSubjectAlternativeNames(Collection<List<?>> collection) {
		List<SubjectAlternativeName> list = new ArrayList<SubjectAlternativeName>(collection.size());
		for (List<?> c : collection) {
			try {
				list.add(new SubjectAlternativeName(c));
			} catch (ClassCastException e) {
				e.printStackTrace();
			}
		}

		return list;
	}

	public static class SubjectAlternativeName {
		public enum SANType {
			OTHER_NAME(0, "OTHER:"),
			RFC822(1, "RFC822:"),
			DNS_NAME(2, "DNS:"),
			X400_ADDRESS(3, "X400:"),
			DIRECTORY_NAME(4, "DIRECTORY:"),
			EDI_PARTY_NAME(5, "EDI:"),
			URI(6, "URI:"),
			IP_ADDRESS(7, "IP:"),
			REGISTERED_ID(8, "REG:");

			private final int id;
			private final String prefix;
			
			private SANType(int id, String prefix) {
				this.id = id;
				this.prefix = prefix;
			}
			
			public int getId() {
				return id;
			}
			
			public String getPrefix() {
				return prefix;
			}
		}

		private SANType type;
		private String value;

		/**
		 * Each list from getSubjectAlternativeNames holds an Integer tag from 0 to 8 followed by
		 * the value; a tag outside 0 to 8 leaves type null.
		 */
		public SubjectAlternativeName(List<?> parameters) {
			// Casting the element to int unboxes an Integer; any other element type throws
			// ClassCastException, which parseSubjectAlternativeNames catches.
			int type = (int)parameters.get(0);

			switch (type) {
			case 0:
				this.type = SANType.OTHER_NAME;
				break;
			case 1:
				this.type = SANType.RFC822;
				break;
			case 2:
				this.type = SANType.DNS_NAME;
				break;
			case 3:
				this.type = SANType.X400_ADDRESS;
				break;
			case 4:
				this.type = SANType.DIRECTORY_NAME;
				break;
			case 5:
				this.type = SANType.EDI_PARTY_NAME;
				break;
			case 6:
				this.type = SANType.URI;
				break;
			case 7:
				this.type = SANType.IP_ADDRESS;
				break;
			case 8:
				this.type = SANType.REGISTERED_ID;
				break;
			}

			// The value is stored as its toString form, whatever object the list holds at position
			// 1.
			this.value = parameters.get(1).toString();
		}

		public SANType getType() {
			return type;
		}

		public String getValue() {
			return value;
		}

		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((type == null) ? 0 : type.hashCode());
			result = prime * result + ((value == null) ? 0 : value.hashCode());
			return result;
		}

		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			SubjectAlternativeName other = (SubjectAlternativeName) obj;
			if (type != other.type)
				return false;
			if (value == null) {
				if (other.value != null)
					return false;
			} else if (!value.equals(other.value))
				return false;
			return true;
		}

		@Override
		public String toString() {
			return "SubjectAlternativeName [type=" + type + ", value=" + value
					+ "]";
		}
	}

	/**
	 * Holds the common X.500 attributes of a subject or issuer name; attributes absent from the
	 * name stay null.
	 */
	public static class Principal {
		private String commonName;
		private String organization;
		private String organizationalUnit;
		private String locality;
		private String state;
		private String country;

		public Principal(X500Principal principal) {
			// RFC 2253 form lists attributes comma-separated, for example
			// "CN=example.org,O=Org,C=US", which yields commonName "example.org", organization
			// "Org" and country "US".
			String name = principal.getName(X500Principal.RFC2253);
			StringTokenizer st = new StringTokenizer(name, ",");
			while (st.hasMoreElements()) {
				String token = st.nextToken();
				// Only tokens that split into exactly two parts are kept, so a value containing
				// "=" is dropped; keys are upper-cased before matching.
				String[] pair = token.split("=");
				if (pair.length == 2) {
					String key = pair[0].toUpperCase();
					String value = pair[1];

					if (key.equals("CN"))
						commonName = value;
					else if (key.equals("O"))
						organization = value;
					else if (key.equals("OU"))
						organizationalUnit = value;
					else if (key.equals("L"))
						locality = value;
					else if (key.equals("ST"))
						state = value;
					else if (key.equals("C"))
						country = value;
				}
			}
		}

		public String getCommonName() {
			return commonName;
		}

		public String getOrganization() {
			return organization;
		}

		public String getOrganizationalUnit() {
			return organizationalUnit;
		}

		public String getLocality() {
			return locality;
		}

		public String getState() {
			return state;
		}

		public String getCountry() {
			return country;
		}

		/**
		 * Combines all six attributes, null counting as 0, consistent with equals.
		 */
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result
					+ ((commonName == null) ? 0 : commonName.hashCode());
			result = prime * result + ((country == null) ? 0 : country.hashCode());
			result = prime * result
					+ ((locality == null) ? 0 : locality.hashCode());
			result = prime * result
					+ ((organization == null) ? 0 : organization.hashCode());
			result = prime
					* result
					+ ((organizationalUnit == null) ? 0 : organizationalUnit
							.hashCode());
			result = prime * result + ((state == null) ? 0 : state.hashCode());
			return result;
		}

		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			Principal other = (Principal) obj;
			if (commonName == null) {
				if (other.commonName != null)
					return false;
			} else if (!commonName.equals(other.commonName))
				return false;
			if (country == null) {
				if (other.country != null)
					return false;
			} else if (!country.equals(other.country))
				return false;
			if (locality == null) {
				if (other.locality != null)
					return false;
			} else if (!locality.equals(other.locality))
				return false;
			if (organization == null) {
				if (other.organization != null)
					return false;
			} else if (!organization.equals(other.organization))
				return false;
			if (organizationalUnit == null) {
				if (other.organizationalUnit != null)
					return false;
			} else if (!organizationalUnit.equals(other.organizationalUnit))
				return false;
			if (state == null) {
				if (other.state != null)
					return false;
			} else if (!state.equals(other.state))
				return false;
			return true;
		}

		public String toString() {
			return "Principal [commonName=" + commonName + ", organization="
					+ organization + ", organizationalUnit="
					+ organizationalUnit + ", locality=" + locality + ", state="
					+ state + ", country=" + country + "]";
		}
	}
}
