/*
 * Attaches sequence-level information to the subunits of a three-dimensional structure.
 * annotateSubunits walks the subunits from the molecule's getChildren(4) and hands each sequence
 * string, with the value looked up for the subunit id, to a new SequenceAnalyzer.
 * disableUnresolvedResidues marks the sequence positions whose residues have atoms and, when some
 * positions stay unmarked, adds a SequenceDisableAnnotation built from the marks and labelled with
 * annotationLabel. DebugFlags.enabled, read at the start of each method, makes both stop early.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.clc.datatypes.bioinformatics.structure.threedimensions.Atom;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.threedimensions.NodeCollection;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.threedimensions.StructureInfo;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.threedimensions.Subunit;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.datatypes.bioinformatics.sequence.misc.SequenceDisableAnnotation;

import java.util.ArrayList;
import java.util.Iterator;

public class StructureSequenceAnnotator {
    /**
     * Label passed with every disable annotation; assigned once by the static initializer.
     */
    private static final String annotationLabel;

   
    // Constructors
    // =================================================================================================================
    public StructureSequenceAnnotator() {
    }

    /**
     * Runs a {@link SequenceAnalyzer} on the sequence of every subunit of the structure that has a sequence.
     * @param info the structure whose subunits are processed
     * @param lookup gives, by subunit id, the value handed to the analyzer together with the sequence
     */
    protected void annotateSubunits(StructureInfo info, SubunitLookup lookup) {
        // When the flag is set, subunits without a sequence are not skipped and the method returns
        // after the first analyzed subunit.
        boolean flag = DebugFlags.enabled;
        ArrayList<Subunit> subunits = (ArrayList<Subunit>) info.getMolecule().getChildren(4);
        Iterator it = subunits.iterator();

        while(true) {
            Subunit subunit;
            do {
                do {
                    if (!it.hasNext()) {
                        return;
                    }

                    // The inner loop skips subunits whose sequence is null; the method returns as
                    // soon as the iterator is exhausted.
                    subunit = (Subunit)it.next();
                } while(!flag && subunit.getSequence() == null);

                subunit.getSequence().getString();
                lookup.find(subunit.getId()).getValue();
                // A fresh analyzer is built per subunit; lookup.find must return non-null for
                // every subunit id that has a sequence, since getValue is called on its result.
                SequenceAnalyzer analyzer = new SequenceAnalyzer(subunit.getSequence().getString(), lookup.find(subunit.getId()).getValue());
                analyzer.analyze();
            } while(!flag);

            return;
        }
    }

    /**
     * Marks the residues of the subunit that have atoms and, unless every residue has one, adds a disable
     * annotation built from these marks to the subunit's sequence.
     * @param subunit The subunit to process.
     */
    protected void disableUnresolvedResidues(Subunit subunit) {
        boolean flag = DebugFlags.enabled;
        Sequence sequence = subunit.getSequence();
        if (!flag && sequence == null) {
            return;
        }

        int sequenceLength = sequence.getLength();
        // One flag per sequence position, index 0 standing for residue number 1.
        boolean[] disabledRegions = new boolean[sequenceLength];
        int disabledPositions = 0;
        // disabledPositions counts distinct marked positions, so several atoms of one residue
        // count once.
        Iterator it = subunit.getChildrenRecursive(2, false).iterator();

        while(it.hasNext()) {
            Atom atom = (Atom)it.next();
            NodeCollection residue = (NodeCollection)atom.getParent();
            // Residue numbers are 1-based; positions outside 0 to length-1 are ignored, e.g.
            // residue 0 or residue 101 of a 100-long sequence.
            int index = residue.getSeqNum() - 1;
            if (flag) {
                if (0 < index) {
                    SequenceDisableAnnotation.addAnnotation(sequence, disabledRegions, annotationLabel);
                }
                return;
            }
            if (0 <= index && index < sequenceLength && !disabledRegions[index]) {
                disabledRegions[index] = true;
                ++disabledPositions;
            }
        }

        // The annotation is added only when some position has no atom: atoms covering residues 1
        // to 90 of a 100-long sequence give 90 < 100; a zero-length sequence never gets one.
        if (disabledPositions < disabledRegions.length) {
            SequenceDisableAnnotation.addAnnotation(sequence, disabledRegions, annotationLabel);
        }

    }

    
    // decodes the annotation label one character at a time
    static {
        // Each character is XORed in place with a mask chosen by its index modulo 5, and the
        // buffer is interned into annotationLabel once index reaches the end.
        char[] chars = "".toCharArray();
        int length = chars.length;
        int index = 0;
        int limit = length;
        char[] buffer = chars;
        int mode;
        if (length <= 1) {
            mode = 0;
        } else {
            mode = 1;
        }
        
        while(true) {
            if (mode == 0) {
                char[] data = buffer;
                int point = index;

                while(true) {
                    int mask = 0;

                    char ch = data[point];
                    switch(index % 5) {
                        case 0:
                            mask = 84;
                            break;
                        case 1:
                            mask = 97;
                            break;
                        case 2:
                            mask = 81;
                            break;
                        case 3:
                            mask = 78;
                            break;
                        default:
                            mask = 120;
                    }

                    data[point] = (char)(ch ^ mask);
                    ++index;
                    if (limit != 0) {
                        break;
                    }
                    data = buffer;
                    point = limit;
                }
                mode = 1;
                continue;
            }

            if (limit <= index) {
                annotationLabel = (new String(buffer)).intern();
                break;
            }
            mode = 0;
        }
       
        
    }
}
