/*
 * Counts a molecule's atoms by element into seven buckets and returns the counts as one data row
 * with a matching header.
 */
package com.zalvevio.structure.base.algorithms;

import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.DataHeader;
import com.zalvevio.api.structure.base.datatypes.Molecule;
import com.zalvevio.api.structure.base.datatypes.MoleculeData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ElementCountDescriptor implements MoleculeDescriptor {
    @Override
    public MoleculeData describe(Molecule molecule) {
        int H_count = 0;
        int C_count = 0;
        int N_count = 0;
        int O_count = 0;
        int P_count = 0;
        int S_count = 0;
        int Other_count = 0;
        Iterator atomIterator = molecule.getAtoms().iterator();

        // Tests run in the order H, C, N, O, P, S, so each atom lands in exactly one bucket and
        // anything else counts as other. A water molecule with two H and one O gives 2, 0, 0, 1,
        // 0, 0, 0.
        while (atomIterator.hasNext()) {
            Atom atom = (Atom) atomIterator.next();
            if (atom.getElement().isH()) {
                ++H_count;
            } else if (atom.getElement().isC()) {
                ++C_count;
            } else if (atom.getElement().isN()) {
                ++N_count;
            } else if (atom.getElement().isO()) {
                ++O_count;
            } else if (atom.getElement().isP()) {
                ++P_count;
            } else if (atom.getElement().isS()) {
                ++S_count;
            } else {
                ++Other_count;
            }
        }

        // Data and header lists are filled in the same order, so position k of the row is labelled
        // by position k of the header.
        List<Object> data = new ArrayList();
        data.add(H_count);
        data.add(C_count);
        data.add(N_count);
        data.add(O_count);
        data.add(P_count);
        data.add(S_count);
        data.add(Other_count);
        List<String> header = new ArrayList();
        header.add("H");
        header.add("C");
        header.add("N");
        header.add("O");
        header.add("P");
        header.add("S");
        header.add("Other atoms");
        return new MoleculeData(data, new DataHeader(header));
    }
}
