/*
 * Holds one audit record: description, date, user name and string key-value parameters.
 * addParameter grows the parameter list, while a class-wide flag can switch adding off for all
 * entries.
 */
package com.zalvevio.api.base.util.audit;

import com.zalvevio.api.base.math.misc.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class AuditEntry {

	private String description = strings[1];
	private Date date;
	private String userName = strings[0];
	/**
	 * Starts as the shared empty list. The getter returns this same list, not a copy.
	 */
	private List <Pair <String, String>> auditParameterList = Collections.emptyList();

	public String getDescription() {
		return description;
	}

	public Date getDate() {
		return date;
	}

	public String getUserName() {
		return userName;
	}

	public List <Pair <String, String>> getParameterList() {
		return auditParameterList;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setParameterList(List <Pair <String, String>> auditParameterList) {
		this.auditParameterList = auditParameterList;
	}

	public void addParameter(Pair <String, String> parameter) {
		// the shared immutable empty list is replaced by a modifiable one on first add
		boolean emptyList = auditParameterList.equals(Collections.emptyList());
		if(!addingDisabled) {
			// The equality check treats any empty list as replaceable, including one given to
			// setParameterList.
			if(emptyList) {
				auditParameterList = new ArrayList <Pair <String, String>>();
			}
			auditParameterList.add(parameter);
		}
	}

	/**
	 * Public and static, so setting it true makes addParameter drop parameters on every instance.
	 */
	public static boolean addingDisabled = false;
	
	/**
	 * Filled at class load, before any instance exists, so the field defaults above can read it.
	 */
	private static final String[] strings;
	static {
		String[] copy = new String[2];
		
		StringBuilder sb = new StringBuilder();
		sb.append("");
		copy[0] = sb.toString().intern();
		
		sb = new StringBuilder();
		sb.append("");
		copy[1] = sb.toString().intern();
		
		strings = copy;		
	}
}
