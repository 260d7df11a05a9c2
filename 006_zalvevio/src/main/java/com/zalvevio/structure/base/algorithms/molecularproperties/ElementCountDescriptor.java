/*
 * Counts a molecule's atoms by element into seven buckets (H, C, N, O, P, S and everything else)
 * and returns the counts as one row of molecule data with matching column names.
 */
package com.zalvevio.structure.base.algorithms.molecularproperties;

import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.DataHeader;
import com.zalvevio.api.structure.base.datatypes.Molecule;
import com.zalvevio.api.structure.base.datatypes.MoleculeData;

import java.util.ArrayList;
import java.util.List;

public class ElementCountDescriptor implements MolecularDescriptor {

    @Override
    public MoleculeData calculate(Molecule molecule) {

        int h = 0;
        int c = 0;
        int n = 0;
        int o = 0;
        int p = 0;
        int s = 0;
        int other = 0;

        for(Atom a : molecule.getAtoms()) {

            // The checks form one if-else chain, so each atom lands in exactly one bucket and the
            // seven counts sum to the number of atoms in the list.
            if (a.getElement().isH()) {
                h++;
            }
            else if (a.getElement().isC()) {
                c++;
            }
            else if (a.getElement().isN()) {
                n++;
            }
            else if (a.getElement().isO()) {
                o++;
            }
            else if (a.getElement().isP()) {
                p++;
            }
            else if (a.getElement().isS()) {
                s++;
            }
            else {
               other++;
            }
        }

        // Values and headers are added in the same order, so value i belongs to header i; for
        // example, atoms H, H, O give 2, 0, 0, 1, 0, 0, 0.
        List<Object> data = new ArrayList<Object>();
        data.add(h);
        data.add(c);
        data.add(n);
        data.add(o);
        data.add(p);
        data.add(s);
        data.add(other);

        List<String> headers = new ArrayList<String>();
        headers.add("H");
        headers.add("C");
        headers.add("N");
        headers.add("O");
        headers.add("P");
        headers.add("S");
        headers.add("Other atoms");

        return new MoleculeData(data, new DataHeader(headers));
    }
}
