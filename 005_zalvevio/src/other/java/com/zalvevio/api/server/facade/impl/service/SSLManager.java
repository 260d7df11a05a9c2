/*
 * Manages TLS trust for client connections. A single shared instance builds an SSLContext whose
 * trust manager checks server chains against the JVM's cacerts entries merged with a separate
 * store of certificates the user has chosen to trust. init loads that user store from a file, or
 * starts it empty, and trustCertificate adds an entry, rebuilds the merged store and writes the
 * file back. The trust manager and hostname verifier record the last chain seen and whether the
 * requested hostname matched, so callers can show that certificate and decide whether to trust it.
 * If construction fails, init, trustCertificate, getTrustedCertificates and getSSLContext throw
 * SSLManagerException carrying the cause.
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
import java.security.KeyStore.Entry;
import java.security.KeyStore.TrustedCertificateEntry;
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

import sun.security.x509.X500Name;

public class SSLManager {
	private SSLContext sslContext;
	private TrustManagerFactory trustManagerFactory;
	private CLCTrustManager trustManager;
	/**
	 * Set on every server check, on a failed client check and on a hostname mismatch; element 0 is
	 * what getLastCertificate wraps.
	 */
	private X509Certificate[] lastTrustChain;
	private CLCHostnameVerifier hostnameVerifier;	
	/**
	 * Written by the hostname verifier on each successful verify and cleared by
	 * setRequestedHostname; read through isHostnameMistmatch.
	 */
	private boolean hostnameMismatch;

	/**
	 * Holds only the certificates accepted through trustCertificate or loaded by init; these are
	 * what getTrustedCertificates lists and what is saved to disk.
	 */
	private KeyStore trustStore;
	/**
	 * Loaded once in the constructor from the JVM cacerts file and never written back.
	 */
	private KeyStore caStore;
	/**
	 * Rebuilt from caStore plus trustStore whenever either changes; this is the store the trust
	 * manager factory is initialised with.
	 */
	private KeyStore combinedStore;
	/**
	 * Null until init is given a file; while null, saveTrustStoreToDisk does nothing and accepted
	 * certificates live only in memory.
	 */
	private File trustStoreFile;
	
	private boolean disabled = false;
	private Exception disableReason = null;
	private String requestedHostname = null;
	
	private static SSLManager instance = null;
	
	/**
	 * Creates the instance on the first call. Constructor failures do not escape but set the
	 * disabled flag, so callers learn of them through isDisabled or a later SSLManagerException.
	 */
	public static SSLManager getInstance() {
		if (instance == null) {
			instance = new SSLManager();
		}
		return instance;
	}
	
	/**
	 * The steps must run in this order: trustStore must exist before createCombinedStore copies
	 * it, combinedStore must exist before the factory is initialised, and the factory must be
	 * initialised before CLCTrustManager, whose constructor reads the factory's trust managers.
	 */
	private SSLManager() {
		hostnameMismatch = false;
		hostnameVerifier = new CLCHostnameVerifier();
		
		try {
			trustStore = KeyStore.getInstance(KeyStore.getDefaultType());			
			// Load a new empty key store
			trustStore.load(null);
			
			// Create / initialize a pre-loaded authority trust store
			caStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// Resolves to <java.home>/lib/security/cacerts, the runtime's default CA store; a
			// missing file ends in the FileNotFoundException branch and disables SSL.
			final File cacertsFile = new File(System.getProperty("java.home") + File.separator + "lib" + File.separator + "security", "cacerts");
			FileInputStream fis = new FileInputStream(cacertsFile);
			caStore.load(fis, "changeit".toCharArray());
			fis.close();
			
			// Create combined store with both the CA trust store and the newly accepted trust store
			createCombinedStore();
			
			// Create an SSLContext which holds the TrustManager we use when connecting to the server
			sslContext = SSLContext.getInstance("TLS");
			trustManagerFactory = TrustManagerFactory.getInstance("X.509");
			trustManagerFactory.init(combinedStore);
			trustManager = new CLCTrustManager();
			// Only trust managers are supplied; the key manager argument is null. Because the
			// context keeps this one CLCTrustManager object, later reloads change its delegate
			// without rebuilding the context.
			sslContext.init(null, new TrustManager[] { trustManager }, new SecureRandom());
		} catch (NoSuchAlgorithmException e) {
			// Every checked failure during setup goes to disableSSL, so the constructor itself
			// never throws these exceptions.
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
	 * Builds a fresh store on each call instead of adding to the old one. CA entries are copied
	 * first and trustStore entries second, so a trustStore alias equal to a CA alias replaces that
	 * CA entry via setEntry. A null protection parameter is passed to getEntry; an entry that
	 * needs a password raises UnrecoverableEntryException, which propagates to the caller.
	 */
	private void createCombinedStore() throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, CertificateException, IOException {
		combinedStore = KeyStore.getInstance(KeyStore.getDefaultType());
		// Load a new empty key store
		combinedStore.load(null);
			
		// Add the pre-loaded authority trust store to the new combined store
		@SuppressWarnings("unchecked")
		Enumeration<String> aliases = (Enumeration<String>)caStore.aliases();
		while (aliases.hasMoreElements()) {
			String alias = aliases.nextElement();
			Entry entry = caStore.getEntry(alias, null);
			combinedStore.setEntry(alias, entry, null);
		}
		
		// Add the newly accepted trust store to the combined store
		@SuppressWarnings("unchecked")
		Enumeration<String> trustStoreAliases = (Enumeration<String>)trustStore.aliases();
		while (trustStoreAliases.hasMoreElements()) {
			String alias = trustStoreAliases.nextElement();
			Entry entry = trustStore.getEntry(alias, null);
			combinedStore.setEntry(alias, entry, null);
		}		
	}
	
	/**
	 * Records the first setup failure; disabled is never reset, so the instance stays unusable for
	 * the life of the singleton.
	 */
	private void disableSSL(Exception e) {
		System.err.println("Exception while constructing SSLManager, SSL is disabled");
		e.printStackTrace();
		disableReason = e;
		disabled = true;
	}
	
	/**
	 * Overwrites the whole file with the current trustStore, using the same password init uses to
	 * load it, so the file always mirrors memory after a successful call.
	 */
	private void saveTrustStoreToDisk() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		if (trustStoreFile != null) {
			FileOutputStream fos = new FileOutputStream(trustStoreFile);
			trustStore.store(fos, "kvjcvb#dq".toCharArray());
			fos.close();
		}
	}
	
	/**
	 * Replaces the in-memory trustStore with the file's contents, or with an empty store when the
	 * file is null or absent, then rebuilds the combined store so the existing SSLContext sees the
	 * change. Certificates accepted before init are discarded. IOException from reading the file
	 * passes through unchanged, while keystore errors are wrapped.
	 */
	public void init(File trustStoreFile) throws IOException, SSLManagerException {
		if (disabled) {
			throw new SSLManagerException("SSL is disabled due to initialization error", disableReason);
		}
		try {
			trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// Stored before loading, so a later trustCertificate saves to this file even when it
			// did not exist yet; the first save creates it.
			this.trustStoreFile = trustStoreFile;
			if (this.trustStoreFile != null && this.trustStoreFile.exists()) {
				FileInputStream fis = new FileInputStream(this.trustStoreFile);
				trustStore.load(fis, "kvjcvb#dq".toCharArray());
				fis.close();
				reloadTrustManager();
			} else {
				// Load a new empty key store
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
	
	/**
	 * Stores the certificate under its subject common name as alias, so a second certificate with
	 * the same CN replaces the first. The trust manager is reloaded before the file is written, so
	 * if the save throws IOException the certificate is still trusted for this session but not
	 * persisted.
	 */
	public void trustCertificate(Certificate certificate) throws SSLManagerException, IOException {
		if (disabled) {
			throw new SSLManagerException("SSL is disabled due to initialization error", disableReason);
		}		
		try {
			KeyStore.TrustedCertificateEntry tce = new KeyStore.TrustedCertificateEntry(certificate.getX509Certificate());
			// Parses the encoded subject with the JDK's internal X500Name to read the common name
			// used as the alias.
			X500Name x500Name = new X500Name(certificate.getX509Certificate().getSubjectX500Principal().getEncoded());
			trustStore.setEntry(x500Name.getCommonName(), tce, null);		
			reloadTrustManager();
			saveTrustStoreToDisk();
		} catch (NoSuchAlgorithmException e) {
			throw new SSLManagerException("Failed to store certificate in key store", e);
		} catch (CertificateException e) {
			throw new SSLManagerException("Failed to store certificate in key store", e);
		} catch (KeyStoreException e) {
			throw new SSLManagerException("Failed to store certificate in key store", e);
		} catch (UnrecoverableEntryException e) {
			throw new SSLManagerException("Failed to store certificate in key store", e);
		}
	}
	
	/**
	 * Must be called before connecting, because the verifier compares against this value;
	 * resetting the mismatch flag keeps a result from an earlier connection from being reported
	 * for the new one.
	 */
	public void setRequestedHostname(String requestedHostname) {
		this.requestedHostname = requestedHostname;
		this.hostnameMismatch = false;
	}
	
	public String getRequestedHostname() {
		return requestedHostname;
	}
			
	/**
	 * Lists only user-accepted entries, not the CA store, in the order the KeyStore enumerates its
	 * aliases; entries that are not trusted-certificate entries are skipped.
	 */
	public List<Certificate> getTrustedCertificates() throws SSLManagerException {
		if (disabled) {
			throw new SSLManagerException("SSL is disabled due to initialization error", disableReason);
		}
		try {
			List<Certificate> certs = new ArrayList<Certificate>(trustStore.size());
			@SuppressWarnings("unchecked")
			Enumeration<String> aliases = (Enumeration<String>)trustStore.aliases();
			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				Entry entry = trustStore.getEntry(alias, null);
				if (entry instanceof TrustedCertificateEntry) {				
    				TrustedCertificateEntry tcEntry = (TrustedCertificateEntry)entry;
    				X509Certificate cert = (X509Certificate)tcEntry.getTrustedCertificate();
    				certs.add(new Certificate(cert));
				}
			}
			
			return certs;
		} catch (KeyStoreException e) {
			throw new SSLManagerException("Failed to access trust store", e);
		} catch (NoSuchAlgorithmException e) {
			throw new SSLManagerException("Failed to access trust store", e);
		} catch (UnrecoverableEntryException e) {
			throw new SSLManagerException("Failed to access trust store", e);
		}
	}

	
	public SSLContext getSSLContext() throws SSLManagerException {
		if (disabled) {
			throw new SSLManagerException("SSL is disabled due to initialization error", disableReason);
		}
		return sslContext;
	}
	
	/**
	 * Wraps element 0 of the last recorded chain, which is the peer's own certificate; returns
	 * null before any chain is seen or when the chain was empty.
	 */
	public Certificate getLastCertificate() {
		if (lastTrustChain == null || lastTrustChain.length == 0) {
			return null;
		}
		return new Certificate(lastTrustChain[0]);
	}
	
	public boolean isDisabled() {
		return disabled;
	}
	
	public Exception getDisableReason() {
		return disableReason;
	}	
	
	/**
	 * Order matters: the combined store is rebuilt, the factory is re-initialised from it, and
	 * only then does CLCTrustManager fetch the factory's new first trust manager.
	 */
	private void reloadTrustManager() throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, CertificateException, IOException {
		createCombinedStore();
		trustManagerFactory.init(combinedStore);
		trustManager.reloadTrustManager();
	}
	
	/**
	 * An entry whose type code is not an Integer throws ClassCastException in the
	 * SubjectAlternativeName constructor; such entries are printed and skipped, so the result can
	 * be shorter than the input.
	 */
	private static List<SubjectAlternativeName> parseSubjectAlternativeNames(Collection<List<?>> subjectAlternativeNames) {
		List<SubjectAlternativeName> sansOut = new ArrayList<SubjectAlternativeName>(subjectAlternativeNames.size());
		for (List<?> sanSet : subjectAlternativeNames) {
			try {
				sansOut.add(new SubjectAlternativeName(sanSet));
			} catch (ClassCastException e) {				
				e.printStackTrace();
			}
		}
		return sansOut;
	}
	
	/**
	 * Delegates every check to the factory's current X509TrustManager and records chains in
	 * lastTrustChain so a rejected certificate can be shown to the user.
	 */
	private class CLCTrustManager implements X509TrustManager {
		private X509TrustManager realTrustManager;
		
		public CLCTrustManager() {
			reloadTrustManager();
		}
		
		public void reloadTrustManager() {
			// Takes element 0 of the factory's array; the cast throws ClassCastException if that
			// manager is not an X509TrustManager.
			realTrustManager = (X509TrustManager)(trustManagerFactory.getTrustManagers()[0]);
		}
		
		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {
			try {
				realTrustManager.checkClientTrusted(chain, authType);
			} catch (CertificateException e) {
				// Client chains are recorded only when the delegate rejects them.
				lastTrustChain = chain;
				throw e;
			}
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			// Recorded before delegating, so lastTrustChain holds the chain on success as well as
			// on failure; after a failed handshake the caller can fetch it with getLastCertificate
			// and pass it to trustCertificate.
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
	
	/**
	 * Checks the server certificate against requestedHostname and records the result in
	 * hostnameMismatch; only a peer that cannot be verified makes it reject the connection.
	 */
	private class CLCHostnameVerifier implements HostnameVerifier {

		@Override
		public boolean verify(String peerHostname, SSLSession sslSession) {
			try {				
				X509Certificate cert = (X509Certificate)sslSession.getPeerCertificates()[0];
				Principal cn = new Principal(cert.getSubjectX500Principal());
				boolean match = requestedHostname.equals(cn.getCommonName());
				if (!match) {
					try {
						Collection<List<?>> subjectAlternativeNames = cert.getSubjectAlternativeNames();
						if (subjectAlternativeNames != null) {					
							List<SubjectAlternativeName> sans = parseSubjectAlternativeNames(subjectAlternativeNames);						
							for (SubjectAlternativeName san : sans) {
								// SAN values of every type are compared as plain strings, so a DNS
								// name or an IP address written the same way as requestedHostname
								// both count as a match.
								if (san.getValue().equals(requestedHostname)) {
									match = true;
									break;
								}
		        			}						
						}                  
					} catch (CertificateParsingException e) {
						e.printStackTrace();
					}
				}
				
				hostnameMismatch = !match;				
				if (hostnameMismatch) {
					// Keeps the peer chain so getLastCertificate can show the certificate whose
					// name did not match.
					lastTrustChain = (X509Certificate[])sslSession.getPeerCertificates();
				}
				// Always return true so the connection is established anyway
				return true;
			} catch (SSLPeerUnverifiedException e) {
				// Without peer certificates there is nothing to check, so this is the one path
				// that returns false and stops the connection.
				e.printStackTrace();
				return false;
			}			
		}		
	}

	
	/**
	 * Snapshot of an X509Certificate's display fields, read once in the constructor; identity is
	 * decided by the wrapped certificate alone.
	 */
	public static class Certificate {
		private X509Certificate x509Certificate;
		private Principal subject;
		private Principal issuer;
		private String hostname;
		private Date validFrom;
		private Date validTo;
		private List<SubjectAlternativeName> subjectAlternativeNames;
		
		public Certificate(X509Certificate x509Certificate) {
			this.x509Certificate = x509Certificate;
			this.subject = new Principal(x509Certificate.getSubjectX500Principal());
			this.issuer = new Principal(x509Certificate.getIssuerX500Principal());
			// Taken from the subject CN, so it is null when the subject has no CN attribute.
			this.hostname = subject.getCommonName();
			validFrom = x509Certificate.getNotBefore();
			validTo = x509Certificate.getNotAfter();
			try {
				if (x509Certificate.getSubjectAlternativeNames() != null) {
					this.subjectAlternativeNames = parseSubjectAlternativeNames(x509Certificate.getSubjectAlternativeNames());
				} else {
					// An empty list instead of null lets callers iterate without a null check; the
					// parse failure branch below does the same.
					subjectAlternativeNames = new ArrayList<SSLManager.SubjectAlternativeName>();
				}
			} catch (CertificateParsingException e) {				
				this.subjectAlternativeNames = new ArrayList<SSLManager.SubjectAlternativeName>();
				e.printStackTrace();
			}
		}
		
		/**
		 * Both comparisons are strict, so at exactly the notBefore or notAfter instant the
		 * certificate counts as invalid.
		 */
		public boolean isValid() {
			Date now = new Date();
			return now.after(getValidFrom()) && now.before(getValidTo());
		}
		
		public Date getValidFrom() {
			return validFrom;
		}
		
		public Date getValidTo() {
			return validTo;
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
		 * Digests the certificate's DER encoding with the named algorithm and formats the bytes
		 * through hexify; failures are wrapped in SSLManagerException.
		 */
		private String getFingerprint(String algorithmName) throws SSLManagerException {
			try {
				MessageDigest md = MessageDigest.getInstance(algorithmName);
				md.update(x509Certificate.getEncoded());
	            return hexify(md.digest());
	        } catch (NoSuchAlgorithmException e) {
	            throw new SSLManagerException("Failed to calculate fingerprint, as algorithm '" + algorithmName + "' is not available", e);
	        } catch (CertificateEncodingException e) {
	        	throw new SSLManagerException("Failed to encode certificate for fingerprinting", e);
			}			
		}
		
		public String getSHA256Fingerprint() throws SSLManagerException {
            return getFingerprint("SHA-256");
		}
		
		public String getSHA1Fingerprint() throws SSLManagerException {
			return getFingerprint("SHA1");
		}
		
	    /**
	     * Produces uppercase hex pairs separated by single spaces; for bytes {0x0A, 0xFF}: 0x0A
	     * gives '0' then 'A', and 0xFF masks to 0xF0, shifts to 15 giving 'F', then 'F', yielding
	     * "0A FF". Masking before the shift keeps negative bytes from indexing outside the table.
	     */
	    private static String hexify(byte bytes[]) {	    	
	        char[] hexDigits = {'0','1','2','3','4','5','6','7','8','9', 
	                'A','B','C','D','E','F'};
	        StringBuffer buf = new StringBuffer(bytes.length * 2);
	        for (int i = 0; i < bytes.length; ++i) {
	        	buf.append(hexDigits[(bytes[i] & 0xf0) >> 4]);
	        	buf.append(hexDigits[bytes[i] & 0x0f]);
	        	// Separate each hex number with a space
	        	if (i < bytes.length-1) {
	        		buf.append(" ");
	        	}
	        }	 
	        return buf.toString();
	    }
		
		
		
		/**
		 * Hash and equality use only the wrapped X509Certificate, so two wrappers of equal
		 * certificates are equal whatever their derived fields.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime
					* result
					+ ((x509Certificate == null) ? 0 : x509Certificate
							.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			Certificate other = (Certificate) obj;
			if (x509Certificate == null) {
				if (other.x509Certificate != null) {
					return false;
				}
			} else if (!x509Certificate.equals(other.x509Certificate)) {
				return false;
			}
			return true;
		}

		@Override
		public String toString() {
			return "Certificate [subject=" + subject + ", issuer=" + issuer
					+ ", hostname=" + hostname + ", validFrom=" + validFrom
					+ ", validTo=" + validTo + ", subjectAlternativeNames="
					+ subjectAlternativeNames + "]";
		}




	}
	
	/**
	 * Wraps one entry from X509Certificate.getSubjectAlternativeNames, a two-element list of an
	 * Integer type code and a value.
	 */
	public static class SubjectAlternativeName {		
		/**
		 * The ids 0 to 8 match the type codes the constructor switches on.
		 */
		public enum SANType {
			OTHER_NAME			(0, "OTHER:"),
			RFC822 				(1, "RFC822:"),
			DNS_NAME			(2, "DNS:"),
			X400_ADDRESS		(3, "X400:"),
			DIRECTORY_NAME		(4, "DIRECTORY:"),
			EDI_PARTY_NAME		(5, "EDI:"),
			URI					(6, "URI:"),
			IP_ADDRESS			(7, "IP:"),
			REGISTERED_ID		(8, "REG:");
			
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

		public SubjectAlternativeName(List<?> values) {
			// Unboxing throws ClassCastException for a non-Integer code and NullPointerException
			// for null; a code outside 0 to 8 falls to default and leaves type null.
			switch ((Integer)values.get(0)) {
			case 0:
				type = SANType.OTHER_NAME;
				break;
			case 1:
				type = SANType.RFC822;
				break;
			case 2:
				type = SANType.DNS_NAME;
				break;
			case 3:
				type = SANType.X400_ADDRESS;
				break;
			case 4:
				type = SANType.DIRECTORY_NAME;
				break;
			case 5:
				type = SANType.EDI_PARTY_NAME;
				break;
			case 6:
				type = SANType.URI;
				break;
			case 7:
				type = SANType.IP_ADDRESS;
				break;
			case 8:
				type = SANType.REGISTERED_ID;
				break;
			default:
				break;				
			}
			
			// The value is turned into text with its own toString, whatever its type.
			value = values.get(1).toString();
		}
		
		public SANType getType() {
			return type;
		}

		public String getValue() {
			return value;
		}

		/**
		 * Hash and equality cover both type and value, so the same string under different types
		 * stays distinct.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((type == null) ? 0 : type.hashCode());
			result = prime * result + ((value == null) ? 0 : value.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			SubjectAlternativeName other = (SubjectAlternativeName) obj;
			if (type != other.type) {
				return false;
			}
			if (value == null) {
				if (other.value != null) {
					return false;
				}
			} else if (!value.equals(other.value)) {
				return false;
			}
			return true;
		}

		@Override
		public String toString() {
			return "SubjectAlternativeName [type=" + type + ", value=" + value
					+ "]";
		}
	}
	
	/**
	 * Splits a certificate subject or issuer name into its common attributes; attributes not
	 * present stay null.
	 */
	public static class Principal {
		private String commonName;
		private String organization;
		private String organizationalUnit;
		private String locality;
		private String state;
		private String country;
		
		public Principal(X500Principal principal) {
			String rfc2253 = principal.getName(X500Principal.RFC2253);
			// Splits the RFC 2253 form on commas, then each token on '='; a token that does not
			// split into exactly two parts, such as "CN=a=b", is skipped.
			StringTokenizer st = new StringTokenizer(rfc2253, ",");
			while (st.hasMoreElements()) {
				String strTok = st.nextToken();
				String[] keyValue = strTok.split("\\=");
				if (keyValue.length != 2) {
					continue;
				}
				// Attributes other than the six listed are ignored; when a key repeats, as with
				// two OU values, the later token overwrites the earlier one.
				String key = keyValue[0].toUpperCase();
				if (key.equals("CN")) {
					this.commonName = keyValue[1];
				} else if (key.equals("O")) {
					this.organization = keyValue[1];
				} else if (key.equals("OU")) {
					this.organizationalUnit = keyValue[1];
				} else if (key.equals("L")) {
					this.locality = keyValue[1];
				} else if (key.equals("ST")) {
					this.state = keyValue[1];
				} else if (key.equals("C")) {
					this.country = keyValue[1];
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
		 * Hash and equality include all six fields, null-safe, so principals with the same
		 * attributes compare equal regardless of attribute order in the source name.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result
					+ ((commonName == null) ? 0 : commonName.hashCode());
			result = prime * result + ((country == null) ? 0 : country.hashCode());
			result = prime * result + ((locality == null) ? 0 : locality.hashCode());
			result = prime * result
					+ ((organization == null) ? 0 : organization.hashCode());
			result = prime
					* result
					+ ((organizationalUnit == null) ? 0 : organizationalUnit
							.hashCode());
			result = prime * result + ((state == null) ? 0 : state.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			Principal other = (Principal) obj;
			if (commonName == null) {
				if (other.commonName != null) {
					return false;
				}
			} else if (!commonName.equals(other.commonName)) {
				return false;
			}
			if (country == null) {
				if (other.country != null) {
					return false;
				}
			} else if (!country.equals(other.country)) {
				return false;
			}
			if (locality == null) {
				if (other.locality != null) {
					return false;
				}
			} else if (!locality.equals(other.locality)) {
				return false;
			}
			if (organization == null) {
				if (other.organization != null) {
					return false;
				}
			} else if (!organization.equals(other.organization)) {
				return false;
			}
			if (organizationalUnit == null) {
				if (other.organizationalUnit != null) {
					return false;
				}
			} else if (!organizationalUnit.equals(other.organizationalUnit)) {
				return false;
			}
			if (state == null) {
				if (other.state != null) {
					return false;
				}
			} else if (!state.equals(other.state)) {
				return false;
			}
			return true;
		}

		@Override
		public String toString() {
			return "Principal [commonName=" + commonName + ", organization="
					+ organization + ", organizationalUnit="
					+ organizationalUnit + ", locality=" + locality
					+ ", state=" + state + ", country=" + country + "]";
		}


	}
	

}
