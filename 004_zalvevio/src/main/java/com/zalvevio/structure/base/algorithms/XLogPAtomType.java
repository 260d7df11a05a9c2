/*
 * Holds one XLogP atom-type rule built from six text fields: a name, its logP contribution, a
 * Tripos atom type, a valence, an AtomCategory and a string of bond rules. The constructor parses
 * each field, and parseBondRules turns the last one into an ordered list of BondPattern entries.
 */
package com.zalvevio.structure.base.algorithms;

import com.zalvevio.api.structure.base.datatypes.Bond;
import com.zalvevio.api.structure.base.datatypes.TriposAtomType;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class XLogPAtomType {

    public enum AtomCategory {
        NONE,
        PI,
        RING,
        LIPO,
        RING5,
        RING6
    }

    private String name = "";
    private double contribution;
    private TriposAtomType type;
    private int valence = -1;
    private AtomCategory category = AtomCategory.NONE;
    private List<BondPattern> bondRules = new ArrayList<BondPattern>();

    public String getName() {
        return name;
    }

    public double getContribution() {
        return contribution;
    }

    public TriposAtomType getType() {
        return type;
    }

    public int getValence() {
        return valence;
    }

    public AtomCategory getCategory() {
        return category;
    }

    public List<BondPattern> getBondRules() {
        return bondRules;
    }

    /**
     * Each match is one of the symbols =, - or : followed by one of the letters X, R, C, N, O or
     * A, and any other characters are skipped, so "-C=O" yields two rules in order. The symbol
     * goes through Bond.BondType.fromChar and the letter through ElementClass.valueOf.
     */
    private void parseBondRules(String bondRuleString) {
        Pattern pattern = Pattern.compile("([=\\-:])([XRCNOA])");
        Matcher matcher = pattern.matcher(bondRuleString);
        while (matcher.find()) {
            Bond.BondType bondType = Bond.BondType.fromChar(matcher.group(1).charAt(0));
            BondPattern.ElementClass elementClass = BondPattern.ElementClass.valueOf(matcher.group(2));
            bondRules.add(BondPattern.of(bondType, elementClass));
        }
    }

    /**
     * A malformed number throws NumberFormatException, and an unknown category name makes valueOf
     * throw IllegalArgumentException, so a bad row fails construction.
     */
    XLogPAtomType(String n, String lp, String ft, String v, String c, String br) {
        name = n;
        contribution = Double.parseDouble(lp);
        type = TriposAtomType.getTypeFromString(ft.trim());
        valence = Integer.parseInt(v.trim());
        category = AtomCategory.valueOf(c.trim());
        parseBondRules(br.trim());
    }
}
