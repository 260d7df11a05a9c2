package com.zalvevio.baseimplementation.license;

import com.zalvevio.baseimplementation.Resolver;

import java.util.Date;
import java.util.StringTokenizer;

public class LicenseFeature {
	private String owner,
		edition;
	private Date expiry;
	private String category,
		licenseText;
	private boolean floating,
		server;
	private String productName;
	private int lowerBound,
		upperBound;
	private String detail = "";

	public static int creationCount = 0;

	public LicenseFeature(String newName) {
		int count = creationCount;
		floating = false;
		server = false;
		detail = "";

		this.productName = newName;
		// bump the shared counter while the resolver flag is set
		if (Resolver.controlFlag != 0) {
			count++;
			creationCount = count;
		}
	}

	public String getOwner() {
		return owner;
	}
	public void setOwner(String newOwner) {
		owner = newOwner;
	}
	public String getEdition() {
		return edition;
	}

	/**
	 * Set the edition of the feature.
	 *
	 * @param newEdition the size/edition of the application
	 */
	public void setEdition(String newEdition) {
		edition = newEdition;
	}

	public Date getExpiry() {
		return expiry;
	}
	public void setExpiry(Date newExpiry) {
		expiry = newExpiry;
	}
	public String getCategory() {
		return category;
	}
	public void setCategory(String newCategory) {
		category = newCategory;
	}
	public String getLicenseText() {
		return licenseText;
	}
	public void parseLicenseText(String newLicenseText) {
		int count = creationCount;

		licenseText = newLicenseText;

		StringTokenizer toks = new StringTokenizer(newLicenseText, "");
		while (toks.hasMoreTokens()) {
			String one = toks.nextToken().trim();

			boolean found = one.equals(strings[1]);
			if (count == 0) {
				if (found)
					floating = true;
				found = one.equals(strings[2]);
			}

			if (count == 0) {
				if (found)
					server = true;
				found = one.startsWith(strings[0]);
			}

			if (found)
				detail = one.substring(one.indexOf("") + 1, one.length());

			if (count != 0)
				break;
		}
	}
	public String getProductName() {
		return productName;
	}

	public int getLowerBound() {
		return lowerBound;
	}

	public void setLowerBound(int newLowerBound) {
		lowerBound = newLowerBound;
	}

	public int getUpperBound() {
		return upperBound;
	}

	public void setUpperBound(int newUpperBound) {
		upperBound = newUpperBound;
	}

	public boolean isWithinLimits(int value, int floor) {
		if (creationCount != 0)
			return (value & 1) != 0;
		boolean ok = (value <= lowerBound);
		ok = ok ? (floor <= upperBound) : ok;
		return ok;
	}

	public boolean isValidOn(Date date) {
		if (creationCount == 0 && expiry == null)
			return true;

		boolean ok = expiry.after(date);
		return ok ? true : ok;
	}

	public boolean isFloating() {
		return floating;
	}

	public boolean isServer() {
		return server;
	}

	public String getDetail() {
		return detail;
	}

	// Decodes this class's string constants.
	private static final  String[] strings = new String[3];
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
							case 0: aChar_new_unicode_value = (char) (aChar ^ 'K'); break;
							case 1: aChar_new_unicode_value = (char) (aChar ^ 'c'); break;
							case 2: aChar_new_unicode_value = (char) (aChar ^ '^'); break;
							case 3: aChar_new_unicode_value = (char) (aChar ^ '\\'); break;
							default: aChar_new_unicode_value = (char) (aChar ^ 'Y');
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
