/*
 * Holds the metadata of one structure: deposit date, resolution, R values, ligand and cofactor
 * name strings, organisms per chain and the ligand entries. Lookups by chain or het id scan these
 * stored values. Organisms come from the map, while the ligand lookups walk each LigandEntry and
 * its per-chain LigandChainInfo, so their results follow the order of the given list.
 */
package com.zalvevio.progene.base.algo.pdbblastdb;

import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.clc.util.obfuscation.ClcObfuscationExclude;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Entry in the sequence to structure database. contains the meta data for sequence to structure protein sequence.
 */
@ClcObfuscationExclude
public final class SequenceToStructureDatabaseEntry implements Serializable {

    private static final long serialVersionUID = 1L;
    private final String depositDate;
    private final double resolution;
    private final String ligandNames;
    private final String cofactorNames;
    private final Map<String, String> chainIdToOrganism;
    private final double rValue;
    private final double rValueFree;
    private final List<LigandEntry> ligandEntries;

    /**
     * The map and list are stored as given, not copied, so later changes by the caller show
     * through the lookups below.
     */
    public SequenceToStructureDatabaseEntry(String depositDate, double resolution, String ligandNames,
            String cofactorNames,
                   Map<String, String> chainIdToOrganism, double rValue, double rValueFree, List<LigandEntry> ligandEntries) {
        this.depositDate = depositDate;
        this.resolution = resolution;
        this.ligandNames = ligandNames;
        this.cofactorNames = cofactorNames;
        this.chainIdToOrganism = chainIdToOrganism;
        this.rValue = rValue;
        this.rValueFree = rValueFree;
        this.ligandEntries = ligandEntries;
    }

    public String getDepositDate() {
        return depositDate;
    }

    public double getResolution() {
        return resolution;
    }

    public double getRvalue() {
        return rValue;
    }

    public double getRvalueFree() {
        return rValueFree;
    }

    public String getCofactorNames() {
        return cofactorNames;
    }

    public String getLigandNames() {
        return ligandNames;
    }

    public String getOrganism(String chain) {

        // containsKey is checked first, so a missing chain gives the fallback text while a chain
        // mapped to null still returns null.
        if (chainIdToOrganism.containsKey(chain)) {
            return chainIdToOrganism.get(chain);
        }

        return "Not available";
    }

    /**
     * For example, if ligand X1 has chain A with bits 12 and 40 set, asking for chain A and
     * residue 40 returns [X1]. A het id is added once for each matching chain info, so duplicates
     * are possible, and an empty list means no ligand matched.
     */
    public List<String> getHetIdsForLigandsInteractingWithResidue(String chainId, int residueNo) {

        List<String> hetIds = new ArrayList<String>();
        for(LigandEntry ligandEntry: ligandEntries) {
            for(LigandChainInfo ligandChainInfo: ligandEntry.getChainInfo()) {
                if(ligandChainInfo.getChainId().equals(chainId)) {
                    if(ligandChainInfo.isInteractingWithResidue(residueNo)) {
                        hetIds.add(ligandEntry.getHetId());
                    }
                }
            }
        }
        return hetIds;
    }
    
    public String getHetNamRecord(String hetId) {
    	
    	 // Returns the name from the first entry with this het id whose name is non-null, skipping
    	 // matches that have a null name; if no such entry exists the result is an empty string.
    	 for(LigandEntry ligandEntry: ligandEntries) {
             if(ligandEntry.getHetId().equals(hetId)) {
             	if(ligandEntry.getHetname() != null)
             		return ligandEntry.getHetname();
             }
    	 }
    	 return "";
    }
    
    public String getHenSynRecord(String hetId) {
    
    	 // This is the same search as the name lookup, but it returns the synonym.
    	 for(LigandEntry ligandEntry: ligandEntries) {
             if(ligandEntry.getHetId().equals(hetId)) {
             	if(ligandEntry.getHetsynonym() != null)
             		return ligandEntry.getHetsynonym();
             }
    	 }
    	return "";
    	
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        String LINE_SEPARATOR = Platform.getLineSeparator();

        sb.append("Deposit date: " + depositDate + LINE_SEPARATOR);
        sb.append("Resolution: " + resolution + LINE_SEPARATOR);
        sb.append("R value: " + rValue + LINE_SEPARATOR);
        sb.append("Free R value: " + rValueFree + LINE_SEPARATOR);
        sb.append("Ligands: " + ligandNames + LINE_SEPARATOR);
        sb.append("Cofactors: " + cofactorNames + LINE_SEPARATOR);
        // The organism map prints through its own toString, as chain-to-organism pairs.
        sb.append("Organisms: " + chainIdToOrganism + LINE_SEPARATOR);
        sb.append("Ligand entries: " + ligandEntries.size() + LINE_SEPARATOR);

        return sb.toString();
    }
}
