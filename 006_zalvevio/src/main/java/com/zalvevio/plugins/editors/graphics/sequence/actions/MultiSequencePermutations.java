/*
 * Computes reordering permutations for a list of sequences. One orders by display name using the
 * default locale's Collator. The other puts marked indices ahead of unmarked ones while keeping
 * each group's original order.
 */
package com.zalvevio.plugins.editors.graphics.sequence.actions;

import com.zalvevio.api.base.math.permutation.Permutation;
import com.zalvevio.api.base.math.permutation.PermutationTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.framework.projecttree.SequenceNameFormatter;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntFunction;
import java.util.function.IntPredicate;

public class MultiSequencePermutations {

    public static Permutation getSortByName(int count,
                                            IntFunction<Sequence> sequenceFunction,
                                            SequenceNameFormatter formatter) {
        List<String> sequenceNames = new ArrayList<>(count);

        for (int i = 0; i < count; i++) {
            Sequence sequence = sequenceFunction.apply(i);
            String name = formatter.getNameNoHtml(sequence);
            sequenceNames.add(name);
        }

        // The Collator compares by the default locale's rules rather than by char code.
        Collator collator = Collator.getInstance();

        return PermutationTools.getSortingPermutation(sequenceNames, collator);
    }

    public static Permutation getSortByMarked(int count, IntPredicate markedPredicate) {
        int[] marked = new int[count];
        int markedCount = 0;

        int[] notMarked = new int[count];
        int notMarkedCount = 0;

        for (int i = 0; i < count; i++) {
            if (markedPredicate.test(i)) {
                marked[markedCount] = i;
                markedCount++;
            } else {
                notMarked[notMarkedCount] = i;
                notMarkedCount++;
            }
        }

        // Marked indices first, followed by the unmarked ones
        int[] oldToNewIds = Arrays.copyOf(marked, marked.length);
        // oldToNewIds has length count; slots from markedCount onward receive the unmarked
        // indices, so entry k is the old index placed at position k.
        for (int i = markedCount; i < count; i++) {
            oldToNewIds[i] = notMarked[i - markedCount];
        }

        // Create inverse permutation;
        int[] newToOldIds = new int[count];

        // Turns position-to-old-index into old-index-to-position. Count 4 with 1 and 3 marked
        // gives [1,3,0,2], which inverts to [2,0,3,1].
        for (int i = 0; i < oldToNewIds.length; i++) {
            newToOldIds[oldToNewIds[i]] = i;
        }

        return PermutationTools.getRearrangement(newToOldIds);
    }

}
