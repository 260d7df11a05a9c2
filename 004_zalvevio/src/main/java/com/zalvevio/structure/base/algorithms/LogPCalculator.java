/*
 * Sums a logP estimate from three parts: nitrogen fragment contributions, an XLogP atom-typed sum
 * that receives the nitrogen labels, and a special-group correction. The total is then wrapped as
 * one-column descriptor data.
 */
package com.zalvevio.structure.base.algorithms;

import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.DataHeader;
import com.zalvevio.api.structure.base.datatypes.Molecule;
import com.zalvevio.api.structure.base.datatypes.MoleculeData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LogPCalculator implements MoleculeDescriptor {

    private Map<Atom, String> atomFragments = new HashMap<Atom, String>();
    /**
     * Only ever added to, never reset, so calculateLogP uses a fresh instance per molecule; a
     * second describe on the same instance would add onto the first total.
     */
    private double logP;

    public static double calculateLogP(Molecule m) {
        LogPCalculator logpCalculator = new LogPCalculator();
        logpCalculator.describe(m);
        return logpCalculator.logP;
    }

    @Override
    public MoleculeData describe(Molecule m) {
        NitrogenFragmentContributions fc = NitrogenFragmentContributions.fromMolecule(m);
        logP += fc.getTotal();
        XLogPCalculator xlogp = XLogPCalculator.calculate(m, fc.getAtomLabels());
        logP += xlogp.getLogP();
        // Replaced by the XLogP labels rather than merged with the nitrogen ones.
        atomFragments = xlogp.getAtomLabels();
        logP += SpecialGroupCorrection.fromMolecule(m).getCorrection();

        List<Object> head = new ArrayList<Object>();
        head.add(logP);
        List<String> hd = new ArrayList<String>();
        hd.add("LogP");
        return new MoleculeData(head, new DataHeader(hd));
    }

    public Map<Atom, String> getAtomFragments() {
        return atomFragments;
    }
}
