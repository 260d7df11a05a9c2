package com.zalvevio.api.structure.base.io;

import java.util.ArrayList;
import java.util.List;

/**
 * Contains information for protonation structure for a residue
 * 
 */
public class ProtonationInfo {

    private String name;
    
    /** the PDB-types of the atoms. This is similar to the names of the residue */
    private String pdbAlias;
    
    private String description;
    
    /**
     * Both lists start empty. The getters return these live lists, so records are added through
     * them.
     */
    private List<ResidueInfo.AtomInfo> atomInfo = new ArrayList<ResidueInfo.AtomInfo>();
    
    private List<ResidueInfo.BondInfo> bondInfo = new ArrayList<ResidueInfo.BondInfo>();
 
    /**
     * The strings are stored as given, with no checks.
     */
    public ProtonationInfo(String name, String pdbAlias, String desc) {
        this.name = name;
        this.pdbAlias = pdbAlias;
        this.description = desc;
    }

    /**
     * Returns the name of the residue
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the aliases of the residue. This is usually the same as the name.
     * @return the pdbAlias
     */
    public String getPdbAlias() {
        return pdbAlias;
    }

    /**
     * Returns a description of the protonated structure. For instance this could be
     * 'Neutral' for amino acids
     * 
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * Returns the atom information records for the protonation structure
     * @return the atomInfo
     */
    public List<ResidueInfo.AtomInfo> getAtomInfo() {
        return atomInfo;
    }

    /**
     * Returns the bond information records for the protonation structure
     * 
     * @return the bondInfo
     */
    public List<ResidueInfo.BondInfo> getBondInfo() {
        return bondInfo;
    }

    @Override
    public String toString() {
        return description;
    }

}
