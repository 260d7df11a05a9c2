/*
 * Describes one ligand by its het id, name and synonym, and collects per-chain records of which
 * residues it interacts with.
 */
package com.zalvevio.progene.base.algo.pdbblastdb;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LigandEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String hetId;
    private final String hetname;
    private final String hetsynonym;
    private final List<LigandChainInfo> chainInfo;

    /**
     * hetId is interned so that equal ids share one instance, and a null hetId throws
     * NullPointerException here. Name and synonym may be null; the lookups in
     * SequenceToStructureDatabaseEntry skip null values.
     */
    public LigandEntry(String hetId, String hetname, String hetsynonym) {
        this.hetId = hetId.intern();
        this.hetname = hetname;
        this.hetsynonym = hetsynonym;
        chainInfo = new ArrayList<>();
    }

    public void addLigandChainInfo(LigandChainInfo ligandChainInfo) {
        chainInfo.add(ligandChainInfo);
    }

    /**
     * Callers get a read-only view, which still reflects later addLigandChainInfo calls.
     */
    public List<LigandChainInfo> getChainInfo() {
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
