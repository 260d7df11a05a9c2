/*
 * Holds the attributes of one licensed feature as read from a license file and answers two checks,
 * supportsVersion and isValidOn. Most setters only store a value, but setComment also splits the
 * comment on "|" into tags that set the evaluation flags and the id.
 */
package com.zalvevio.baseimplementation.license;

import java.util.Date;
import java.util.StringTokenizer;

/**
 * Represents a license
 */
public class License  {

	private String feature;
	private int majorVersion;
	private int minorVersion;
	private String licensee;
	private String vendor;
	private Date expiry;
	private String description;
	private String comment;
	/**
	 * Both flags start false and only setComment sets them, never back to false, so a later
	 * comment without the tag leaves an earlier true in place.
	 */
	private boolean evaluation = false;
	private boolean extendedEvaluation = false;
	private String id = "";
	
	
	public License(String feature) {
		this.feature = feature;
	}
	
	public String getLicensee() {
		return licensee;
	}
	
	public void setLicensee(String licensee) {
		this.licensee = licensee;
	}
	public String getVendor() {
		return vendor;
	}
	public void setVendor(String vendor) {
		this.vendor = vendor;
	}
	public Date getExpiry() {
		return expiry;
	}
	public void setExpiry(Date expiry) {
		this.expiry = expiry;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getComment() {
		return comment;
	}
	public void setComment(String comment) {
		this.comment = comment;

		// Tokens are split on "|" and trimmed, so "type=evaluation | id=42" sets evaluation and an
		// id of "42"; the type tags must match exactly, case included.
		StringTokenizer tokenizer = new StringTokenizer(comment, "|");
		while (tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken().trim();
			if(token.equals("type=evaluation")) {
				evaluation = true;
			}
			if(token.equals("type=extended evaluation")) {
				extendedEvaluation = true;
			}
			if (token.startsWith("id=")) {
				// Takes everything after the first "=", so "id=a=b" gives "a=b"; with several id
				// tokens the last one wins.
				id = token.substring(token.indexOf("=")+1, token.length());
			}			
		}
	}
	
	public String getFeature() {
		return feature;
	}
	
	public int getMajorVersion() {
		return majorVersion;
	}
	
	public void setMajorVersion(int majorVersion) {
		this.majorVersion = majorVersion;
	}
	
	public int getMinorVersion() {
		return minorVersion;
	}
	
	public void setMinorVersion(int minorVersion) {
		this.minorVersion = minorVersion;
	}
	
	/**
	 * Major and minor are compared independently: with a licensed 2.5, a request for 2.3 passes,
	 * 3.0 fails, and 1.9 also fails because 9 exceeds 5.
	 */
	public boolean supportsVersion(int majorVersion, int minorVersion) {
		if (majorVersion > this.majorVersion) return false;
		if (minorVersion > this.minorVersion) return false;
		return true;
	}
	
	/**
	 * A null expiry means no limit; otherwise the license holds only strictly before the expiry
	 * instant, so a date equal to it returns false.
	 */
	public boolean isValidOn(Date date) {
		if (expiry == null) {
			return true;
		} 
		if (expiry.after(date)) {
			return true;
		} 
		return false;
	}
	
	public boolean isEvaluation() { 
		return evaluation;
	}
	
	public boolean isExtendedEvaluation() { 
		return extendedEvaluation ;
	}
	
	public String getId() {
		return id;
	}

}
