/*
 * Stores the details of one PDB structure: deposit date, resolution, R values, ligand and cofactor
 * name text, organism per chain, and a list of ligands. The lookup methods scan the ligand list.
 * One finds which ligands touch a given residue of a chain through each LigandChainInfo bit set,
 * and two return a ligand's name or synonym by het id. Missing organisms, names and synonyms come
 * back as fixed strings rather than null.
 */
package com.zalvevio.progene.base.algo.pdbblastdb;

import com.zalvevio.api.base.tools.Platform;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class SequenceToStructureDatabaseEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String depositDate;
    private final double resolution;
    private final double rValue;
    private final double rValueFree;
    private final String ligandNames;
    private final String cofactorNames;
    /**
     * Keyed by chain id; a chain that is not present gets the placeholder text from getOrganism.
     */
    private final Map<String, String> chainIdToOrganism;
    private final List<LigandEntry> ligandEntries;

    /**
     * The map and list are stored as given. The argument order puts the name strings and the
     * organism map before rValue and rValueFree, which differs from the field order.
     */
    public SequenceToStructureDatabaseEntry(String depositDate, double resolution, String ligandNames, String cofactorNames,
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

    /**
     * With the map {A=Homo sapiens}, chain A returns that value and chain B returns "Not
     * available". For a map that allows null values, a key mapped to null returns null, because
     * containsKey is true for it.
     */
    public String getOrganism(String chainId) {
        if (chainIdToOrganism.containsKey(chainId)) {
            return chainIdToOrganism.get(chainId);
        } else {
            return "Not available";
        }
    }

    /**
     * Walks every ligand and each of its chain records, adding a het id once per matching record,
     * so a ligand with two records for the same chain appears twice. Example: ligand HEM with a
     * chain A record whose bit 12 is set gives [HEM] for (A, 12) and an empty list for (A, 13) or
     * (B, 12). A negative residueIndex makes BitSet.get throw IndexOutOfBoundsException.
     */
    public List<String> getHetIdsForLigandsInteractingWithResidue(String chainId, int residueIndex) {
        List<String> ligandHetIds = new ArrayList<>();
        for (LigandEntry le : ligandEntries) {
            for (LigandChainInfo ci : le.getChainInfo()) {
                if (ci.getChainId().equals(chainId)) {
                    if (ci.isInteractingWithResidue(residueIndex)) {
                        ligandHetIds.add(le.getHetId());
                    }
                }
            }
        }
        return ligandHetIds;
    }

    /**
     * Returns the name of the first ligand with this het id that has a non-null name, skipping
     * earlier matches whose name is null, and returns an empty string when no ligand matches.
     */
    public String getHetNamRecord(String hetId) {
        for (LigandEntry le : ligandEntries) {
            if (le.getHetId().equals(hetId)) {
                if (le.getHetname() != null) {
                    return le.getHetname();
                }
            }
        }
        return "";
    }

    /**
     * Same search as getHetNamRecord, but over the synonym field.
     */
    public String getHenSynRecord(String hetId) {
        for (LigandEntry le : ligandEntries) {
            if (le.getHetId().equals(hetId)) {
                if (le.getHetsynonym() != null) {
                    return le.getHetsynonym();
                }
            }
        }
        return "";
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        String sep = Platform.getLineSeparator();
        sb.append("Deposit date: " + depositDate + sep);
        sb.append("Resolution: " + resolution + sep);
        sb.append("R value: " + rValue + sep);
        sb.append("Free R value: " + rValueFree + sep);
        sb.append("Ligands: " + ligandNames + sep);
        sb.append("Cofactors: " + cofactorNames + sep);
        // The map is printed through its own toString, for example {A=..., B=...} for a HashMap.
        sb.append("Organisms: " + chainIdToOrganism + sep);
        sb.append("Ligand entries: " + ligandEntries.size() + sep);

        return sb.toString();
    }
}
