/*
 * Builds pseudo names by appending "_pseudo" and tests whether a name equals a locus tag plus that
 * same suffix.
 */
package com.zalvevio.baseimplementation.importplugins;

/**
 * For creating/parsing pseudo feature names.
 */
public final class PseudoNames {
	
	private PseudoNames() { }
	
	public static String addPseudoSuffix(String name) {
		return name + "_pseudo";
	}
	
	public static boolean isPseudo(String name, String locus_tag) {
		return name.equals(locus_tag + "_pseudo");
	}

}
