/*
 * Describes one ligand or cofactor by het id, name and synonym, and gathers one LigandChainInfo
 * per chain it touches; the structure entry queries these to find the ligands that interact with a
 * residue.
 */
package com.zalvevio.progene.base.algo.pdbblastdb;

import com.zalvevio.api.clc.util.obfuscation.ClcObfuscationExclude;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Represents the info about a ligand/cofactor available in the specific element.
 */
@ClcObfuscationExclude
public final class LigandEntry implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String hetId;
	private final String hetname;
	private final String hetsynonym;
	private final List<LigandChainInfo> chainInfo;
	
	public LigandEntry(String hetId, String hetname, String hetsynonym) {
		// Interning shares one string per distinct het id across many entries; a null het id
		// throws here.
		this.hetId = hetId.intern();
		this.hetname = hetname;
		this.hetsynonym = hetsynonym;
        chainInfo = new ArrayList<LigandChainInfo>();
	}
	
	public void addLigandChainInfo(LigandChainInfo chainInfo) {
		this.chainInfo.add(chainInfo);
	}
	
	public List<LigandChainInfo> getChainInfo() {
		// The returned view is read-only, so callers can iterate over it but must add through
		// addLigandChainInfo.
		return Collections.unmodifiableList(chainInfo);
	}
	
	public String getHetId() {
		return hetId;
	}
	
	public String getHetname() {
		return hetname;
	}
	
	public String getHetsynonym() {
		return hetsynonym;
	}
}
