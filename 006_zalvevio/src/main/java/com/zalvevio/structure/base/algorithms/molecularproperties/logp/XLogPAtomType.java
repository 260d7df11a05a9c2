package com.zalvevio.structure.base.algorithms.molecularproperties.logp;

import com.zalvevio.api.structure.base.datatypes.Bond;
import com.zalvevio.api.structure.base.datatypes.TriposAtomType;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One row of the atom type table, built from string fields. A malformed number or modifier makes
 * the constructor throw.
 */
class XLogPAtomType {

    public String getName() {
        return name;
    }

    public double getScore() {
        return score;
    }

    public TriposAtomType getTriposType() {
        return triposType;
    }

    public int getHydrogens() {
        return hydrogens;
    }

    public Modifier getModifier() {
        return modifier;
    }

    public List<BondCheck> getBondChecks() {
        return bondChecks;
    }

    /**
     * Additional modifier for defining a more finely grained atom type classification.
     */
    public enum Modifier {NONE, PI, RING, LIPO, RING5, RING6}

    private String name = "";
    private double score;
    private TriposAtomType triposType;
    /**
     * Stays -1 until the constructor parses it from the table.
     */
    private int hydrogens = -1;
    private Modifier modifier = Modifier.NONE;
    private List<BondCheck> bondChecks = new ArrayList<>();


    /**
     * Parses the input bond list and uses XLogPDescriptor and BondCheck to parse the bond check information.
     * These are stored internally for later comparison.
     *
     * @param bondList The String representation for the bond list in the official XLogP atom type definition list.
     */
    private void setBonds(String bondList) {
        // Each match is one bond symbol (=, - or :) followed by one neighbour letter, e.g. "-C=O"
        // gives single-to-C and double-to-O. Any other characters are skipped.
        Pattern parseBonds = Pattern.compile("([=\\-:])([XRCNOA])"); // Example: -C represents single bond to carbon.
        Matcher m = parseBonds.matcher(bondList);

        while (m.find()) {
            Bond.BondType tempBondType = Bond.BondType.fromChar(m.group(1).charAt(0));
            BondCheck.XLogPDescriptor descriptor = BondCheck.XLogPDescriptor.valueOf(m.group(2));
            bondChecks.add(BondCheck.getBondCheck(tempBondType, descriptor));
        }
    }

    XLogPAtomType(String typeName, String score, String triposType, String hydrogenNumber, String modifier, String bondList) {
        name = typeName;
        this.score = Double.parseDouble(score);
        // The other text fields are trimmed here. Double.parseDouble already ignores surrounding
        // whitespace.
        this.triposType = TriposAtomType.getTypeFromString(triposType.trim());
        hydrogens = Integer.parseInt(hydrogenNumber.trim());
        this.modifier = Modifier.valueOf(modifier.trim());
        setBonds(bondList.trim());
    }
}
