package com.zalvevio.structure.base.algorithms.molecularproperties.logp;

import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.DataHeader;
import com.zalvevio.api.structure.base.datatypes.Molecule;
import com.zalvevio.api.structure.base.datatypes.MoleculeData;
import com.zalvevio.structure.base.algorithms.molecularproperties.MolecularDescriptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * XLogP3 - A program for calculating log P<sub>ow</sub> based on atom-additive method.
 */
public class XLogP3 implements MolecularDescriptor {
    /**
     * Replaced by the atom-type matches on each calculate call.
     */
    private Map<Atom, String> atomMatches = new HashMap<>();
    /**
     * Running sum of the three parts, starting at 0 for a new instance. getLogP creates one per
     * call.
     */
    private double score;


    /**
     * Return the LogP of a molecule.
     *
     * @param molecule The molecule to calculate LogP for
     * @return The calculated LogP
     */
    public static double getLogP(Molecule molecule){
        XLogP3 instance = new XLogP3();
        instance.calculate(molecule);
        return instance.score;
    }

    /**
     * Calculates the LogP based on contributions of <br>(1) all terminal group additive contributions, <br>(2) specific atom types,
     * <br>(3) and correction factors.
     *
     * @param molecule The molecule to calculate LogP for.
     * @return Returns LogP as MoleculeData.
     */
    @Override
    public MoleculeData calculate(Molecule molecule) {
        // Terminal groups run first because their atom labels are passed to the atom-type step.
        TerminalGroups tg = TerminalGroups.calculate(molecule);
        score += tg.getTotalContributions();

        Map<Atom, String> atomGroupMatches = tg.getAtomGroupMatches();
        AtomTypes at = AtomTypes.calculate(molecule, atomGroupMatches);
        score += at.getTotalContributions();
        atomMatches = at.getAtomMatches();

        score += CorrectionFactors.calculate(molecule).getTotalContributions();

        // One value, the summed score, under the single header LogP.
        List<Object> data = new ArrayList<>();
        data.add(score);
        List<String> headers = new ArrayList<>();
        headers.add("LogP");
        return new MoleculeData(data, new DataHeader(headers));
    }

    /**
     * Get a map with all Atom objects from the actual molecule structure and their accompanied XlogP atom type description
     *
     * @return Map with [Atom = XlogPtype]
     */
    public Map<Atom, String> getAtomMatches() {
        return atomMatches;
    }


}
