/*
 * Builds Pfam family and clan entry addresses by appending the given identifier to a fixed prefix.
 */
package com.zalvevio.api.clc.base.algo.pfam;

public class PfamDomainUrl {

	public static String getFamilyUrl(String identifier) {
		return "https://www.ebi.ac.uk/interpro/entry/pfam/"+identifier;
	}

	public static String getClanUrl(String identifier) {
		return "https://www.ebi.ac.uk/interpro/set/pfam/"+identifier;
	}
}
