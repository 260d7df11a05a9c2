/*
 * Reads a text license file line by line into License objects keyed by feature name, all inside
 * the constructor. A line containing FEATURE opens a block that runs to a trimmed "}" line, and
 * keyword lines inside it fill in the License; quoted LICENSEE and COMMENT values may continue
 * across lines through readValue. While parsing it records whether any license carries an
 * evaluation or extended evaluation tag, and afterwards the object is only read through its
 * getters.
 */
package com.zalvevio.baseimplementation.license;

import com.zalvevio.api.base.logging.ClcLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Represents a license file
 */
public class LicenseFile {
	
	private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, "LmxFile");
	private final String path;
	private final String fileName;
	/**
	 * Keyed by the text after the first space on the FEATURE line; a later block with the same
	 * feature replaces the earlier license, though flags already set from it stay set.
	 */
	private final Map<String, License> licenses;
	private boolean hasEvaluation = false;
	private boolean hasExtendedEvaluation = false;
	
	
	public LicenseFile(File file) throws IOException {
		path = file.getAbsolutePath();
		fileName = file.getName();
		licenses = new HashMap<>();
		BufferedReader buffer = new BufferedReader(new FileReader(file));
		String line;
		while ((line = buffer.readLine() ) != null) {
			// FEATURE may appear anywhere in the line; the inner loop then consumes lines up to a
			// trimmed "}" or end of file.
			if (line.indexOf("FEATURE") != -1) {
				String feature = line.substring(line.indexOf(" ") + 1);
				License license = new License(feature);
				while ((line = buffer.readLine() )  != null) {
					line = line.trim();
					if (line.equals("}")) {
						break;
					}
					if (line.indexOf("VENDOR") != -1) {
						// The value starts two characters after the first "=", assuming the form
						// "KEY = value", so "VENDOR = abc" yields "abc".
						license.setVendor(line.substring(line.indexOf("=" ) + 2));
					}
					if (line.indexOf("VERSION") != -1) {
						String version = line.substring(line.indexOf("=") + 2);
						try {
							// "VERSION = 3.2" yields major 3 and minor 2; a failed parse is logged
							// and leaves the unparsed parts at their earlier values, 0 by default.
							license.setMajorVersion(Integer.parseInt(version.substring(0, version.indexOf("."))));
							license.setMinorVersion(Integer.parseInt(version.substring(version.indexOf(".") + 1, version.length())));
						} catch (Exception e) {
							logger.error("",e);
						}
					}
					if (line.startsWith("END")) {
						String date = line.substring(line.indexOf("=") + 2);
						try {
							// Dates must be yyyy-MM-dd; on a parse error expiry stays null, which
							// isValidOn treats as unlimited.
							license.setExpiry(new SimpleDateFormat("yyyy-MM-dd").parse(date));
						} catch (Exception e) {
							logger.error("",e);
						}
					}
					if (line.indexOf("LICENSEE") != -1) {
						license.setLicensee(readValue(line, buffer));
					}
					if (line.indexOf("COMMENT") != -1) {
						license.setComment(readValue(line,buffer));
					}					
				}
				if (license.isEvaluation()) {
					hasEvaluation = true;
				}
				if (license.isExtendedEvaluation()) {
					hasExtendedEvaluation = true;
				}
				licenses.put(feature, license);
			}
		}
		buffer.close();
	}
	
	
	
	/**
	 * Reads the quoted value on the line.
	 * If the line ends with a backslash, the value continues on the next line and is read recursively.
	 * Returns an empty string if the value cannot be read.
	 */
	private String readValue(String line, BufferedReader buffer) {
		try {
			String value = "";
			// Takes the text between the first and last quote, so a line COMMENT =
			// "type=evaluation|" \ followed by "id=7" yields "type=evaluation|id=7".
			value = line.substring(line.indexOf("\"") + 1, line.lastIndexOf("\""));
			if (line.endsWith("\\")) {
				String nextLine = buffer.readLine();
				// At end of file nextLine is null; the recursive call's own catch returns "", so
				// the text read so far is kept.
				value += readValue(nextLine,buffer);
			} 
			return value;
		} catch (Exception e) {
			return "";
		}
	}
	
	
	public String getPath() {
		return path;
	}
	
	public String getFileName() {
		return fileName;
	}
	
	public License getLicense(String feature) {
		return licenses.get(feature);
	}
	
	public boolean containsLicense(String feature) {
		return licenses.containsKey(feature);
	}
	
	public Collection<License> getLicenses() {
		return licenses.values();
	}
	
	public boolean hasEvaluation() {
		return hasEvaluation;
	}
	
	public boolean hasExtendedEvaluation() {
		return hasExtendedEvaluation;
	}
	
	@Override
	public String toString() {
		return path;
	}
	
}
