package com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary;

import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.elements.BasePairRnaStructureElement;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.elements.DummyEnergyRnaStructureElement;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.elements.HairpinLoopRnaStructureElement;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.elements.InteriorLoopOrBulgeMinimumRnaStructureElement;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.elements.MultiLoopBasePairRnaStructureElement;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.elements.MultiLoopMinimumRnaStructureElement;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Stack;

public final class RnaStructureTools {
    
    private RnaStructureTools() {
    }

    /**
     * Creates a pairing array from a dot-bracket string. For example,
     * "(()())" will yield the array [5, 2, 1, 4, 3, 0]. Unpaired entries in
     * the array are set to -1. The parentheses must be properly nested; "())("
     * will cause a ParseException to be thrown. Other characters than the left
     * and right parentheses are simply ignored. 
     * 
     * @param dotBracket A dot-bracket string.
     * @return An array representation of the dot-bracket string.
     * @throws ParseException If the dot-bracket string is not properly balanced.
     */
    public static int[] createPairingArray(String dotBracket) throws ParseException {
        int[] pairing = new int[dotBracket.length()];
        Arrays.fill(pairing, -1);
        // Holds indices of '(' not yet matched; each ')' pairs with the most recent one, which is
        // what enforces nesting.
        Stack<Integer> stack = new Stack<>();
        for (int i = 0; i < pairing.length; i++) {
            if (dotBracket.charAt(i) == '(') {
                stack.push(i);
            } else if (dotBracket.charAt(i) == ')') {
                if (stack.isEmpty()) {
                    throw new ParseException("Unmatched right parenthesis", i);
                }
                int j = stack.pop();
                pairing[i] = j;
                pairing[j] = i;
            }
        }
        if (!stack.isEmpty()) {
            // The error offset is the innermost unmatched '(', for example 1 for "((".
            throw new ParseException("Unmatched left parantheses", stack.pop());
        }
        return pairing;
    }
    
    /**
     * Datamines secondary structure elements from a pairing array. Energy is
     * 0 in all structure elements; an energy element can be added by
     * {@link #createStructureElements(int[],int)}.
     * 
     * <p>The pairing array is checked to have valid entries and consistent
     * nesting of pairings. In other words:</p>
     * 
     * <ul>
     * <li>-1 &le; pairing[i] &le; pairing.length-1 for all i</li>
     * <li>pairing[i] &ne; i for all i</li>
     * <li>pairing[pairing[i]] = i for all i such that pairing[i] &ge; 0</li>
     * <li>pairings are properly nested</li>
     * </ul>
     * 
     * <p>The method is practically the inverse of {@link #createPairingArray}.</p>
     * 
     * @param pairing The pairing array.
     * @return The secondary structure elements.
     */
    public static List<RnaStructureElement> createStructureElements(int[] pairing) {
        checkPairing(pairing);
        List<RnaStructureElement> structureElements = new ArrayList<>();
        // An array with no pairs, including an empty one, yields an empty list.
        addStructureElements(pairing, 0, pairing.length-1, false, structureElements);
        return structureElements;
    }

    /**
     * Datamines secondary structure elements from a pairing array and adds a
     * {@link DummyEnergyRnaStructureElement}. See {@link #createStructureElements(int[])}.
     * 
     * @param pairing The pairing array.
     * @param energy The energy.
     * @return The secondary structure elements.
     */
    public static List<RnaStructureElement> createStructureElements(int[] pairing, int energy) {
        List<RnaStructureElement> structureElements = createStructureElements(pairing);
        structureElements.add(new DummyEnergyRnaStructureElement(energy));
        return structureElements;
    }

    /**
     * Checks the pairing array. See {@link #createStructureElements(int[])} for
     * a description of the criteria for a valid pairing array.
     * 
     * @param pairing The pairing array.
     * @throws IllegalArgumentException If the pairing array is not valid.
     */
    private static void checkPairing(int[] pairing) {
        for (int i = 0; i < pairing.length; i++) {
            // Any negative value counts as unpaired, not only -1; the recursion below treats it
            // the same way.
            if (pairing[i] < 0) {
                continue;
            }
            if (pairing.length <= pairing[i]) {
                throw new IllegalArgumentException("Pairing array entry out of bounds: pairing[" + i + "]=" + pairing[i]);
            }
            if (pairing[i] == i) {
                throw new IllegalArgumentException("Self-pairing entry: pairing[" + i + "]=" + i);
            }
            // Indexing is in range here: the entry was just checked to be non-negative and below
            // the length.
            if (pairing[pairing[i]] != i) {
                throw new IllegalArgumentException("Inconsistent pairing entries: pairing[" + i + "]=" + pairing[i] + ", but pairing[" + pairing[i] + "]=" + pairing[pairing[i]]);
            }
        }
        // The first loop ensures each closing partner was pushed earlier, so pop never meets an
        // empty stack; crossing pairs such as [2, 3, 0, 1] pop 1 at i=2 and throw.
        Stack<Integer> stack = new Stack<Integer>();
        for (int i = 0; i < pairing.length; i++) {
            if (pairing[i] > i) {
                stack.push(i);
            } else if (pairing[i] >= 0) {
                int j = stack.pop();
                if (j != pairing[i]) {
                    throw new IllegalArgumentException("Improper nesting: pairing[" + i + "]=" + pairing[i] + " and pairing[" + j + "]=" + pairing[j]);
                }
            }
        }

    }

    /**
     * Recursive datamining of secondary structure elements from a pairing array.
     * 
     * @param pairing The pairing array.
     * @param i The leftmost possible position for the structure element.
     * @param j The rightmost possible position for the structure element.
     * @param inMultiloop Whether the {@code i..j} interval is enclosed by a multiloop.
     * @param structureElements The list to add the datamined elements to.
     */
    private static void addStructureElements(int[] pairing, int i, int j, boolean inMultiloop, List<RnaStructureElement> structureElements) {
        // Move i and j inwards to jump over unpaired nucleotides.
        while (i < j && pairing[i] < 0) {
            i++;
        }
        while (i < j && pairing[j] < 0) {
            j--;
        }
        // No base pair left in the interval, which terminates the recursion.
        if (i >= j) {
            return;
        }
        // Exterior stems get no multiloop base pair element; only stems reached with inMultiloop
        // true do.
        if ((pairing[i] == j)) {
            if (inMultiloop) {
                structureElements.add(new MultiLoopBasePairRnaStructureElement(0, i, j));
            }
            addStructureElementsInStem(pairing, i, j, structureElements);
            return;
        }
        // i and j belong to different stems: handle the stem at i, the region between, and the stem at j.
        if (inMultiloop) {
            structureElements.add(new MultiLoopBasePairRnaStructureElement(0, i, pairing[i]));
        }
        addStructureElementsInStem(pairing, i, pairing[i], structureElements);
        addStructureElements(pairing, pairing[i]+1, pairing[j]-1, inMultiloop, structureElements);
        if (inMultiloop) {
            structureElements.add(new MultiLoopBasePairRnaStructureElement(0, pairing[j], j));
        }
        addStructureElementsInStem(pairing, pairing[j], j, structureElements);
    }

    /**
     * Recursive datamining of secondary structure elements from a pairing array,
     * specialized for the case of a stem interval {@code i..j} enclosed by a
     * hairpin loop, bulge, interior, or multiloop.
     * 
     * @param pairing The pairing array.
     * @param i The left side of the stem.
     * @param j The right side of the stem.
     * @param structureElements The list to add the datamined elements to.
     */
    private static void addStructureElementsInStem(int[] pairing, int i, int j, List<RnaStructureElement> structureElements) {
        // Add a base pair element for each stacked <i,j> pair.
        while (i < j && pairing[i] == j) {
            structureElements.add(new BasePairRnaStructureElement(0, i, j));
            i++;
            j--;
        }
        // Datamine the hairpin loop, bulge, interior, or multiloop enclosed by the stem.
        addStructureElementsInLoopOrBulge(pairing, i-1, j+1, structureElements);
    }

    /**
     * Classifies what the closing pair <i,j> encloses: no inner pair gives a hairpin, exactly one
     * an interior loop or bulge, two or more branches a multiloop.
     */
    private static void addStructureElementsInLoopOrBulge(int[] pairing, int i, int j, List<RnaStructureElement> structureElements) {
        // Move in i and j from the <i,j> interval to find the next base pairing.
        int k = i+1;
        // For "()", k ends at j and l at i, which makes a hairpin with no unpaired bases.
        while (k < j-1 && pairing[k] < 0) {
            k++;
        }
        int l = j-1;
        while (k < l && pairing[l] < 0) {
            l--;
        }
        // If k and l meet or cross, then <i,j> encloses a hairpin loop.
        if (k >= l) {
            structureElements.add(new HairpinLoopRnaStructureElement(0, i, j));
            return;
        }
        // A single inner pair <k,l> makes an interior loop or bulge; otherwise it is a multiloop.
        if (pairing[k] == l) {
            // The stem loop already consumed directly stacked pairs, so at least one side of <k,l>
            // has unpaired bases.
            structureElements.add(new InteriorLoopOrBulgeMinimumRnaStructureElement(i, j, k, l, 0, 0));
            addStructureElementsInStem(pairing, k, l, structureElements);
            return;
        }
        // The summary receives the closing pair, the first branch and l; each pair on the loop
        // then gets a multiloop base pair element.
        structureElements.add(new MultiLoopMinimumRnaStructureElement(0, i, j, k, pairing[k], l, 0));
        structureElements.add(new MultiLoopBasePairRnaStructureElement(0, i, j));
        structureElements.add(new MultiLoopBasePairRnaStructureElement(0, k, pairing[k]));
        addStructureElementsInStem(pairing, k, pairing[k], structureElements);
        // Branches between the first and last get their elements here; with only two branches the
        // interval holds no pair and adds nothing.
        addStructureElements(pairing, pairing[k]+1, pairing[l]-1, true, structureElements);
        structureElements.add(new MultiLoopBasePairRnaStructureElement(0, pairing[l], l));
        addStructureElementsInStem(pairing, pairing[l], l, structureElements);
    }
}
