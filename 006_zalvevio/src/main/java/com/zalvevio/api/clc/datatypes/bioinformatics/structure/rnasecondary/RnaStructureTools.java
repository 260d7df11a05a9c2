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

/**
 * Tools for manipulating secondary structures for RNA sequences
 */
public final class RnaStructureTools {
	private RnaStructureTools() {
	}

	/**
	 * Create pairing array. An entry pairing[i] = j indicates that position
	 * i is base paired with position j. Unpaired positions have pairing[i] = -1.
	 * @param structureString Simple dot-bracket representation of a structure
	 * @return each position of the pairing array will be set to the index of the paired positions, or -1 if the position is unpaired
	 * @throws ParseException if the structureString contains unmatched parentheses
	 */
	public static int[] createPairingArray(final String structureString) throws ParseException {
		// Every position starts unpaired (-1); only brackets overwrite entries, so any other
		// character counts as unpaired.
		final int[] pairing = new int[structureString.length()];
		Arrays.fill(pairing, -1);

		// Open positions wait on the stack, and each ')' pairs with the latest unmatched '('.
		// Example: "((.))" gives [4, 3, -1, 1, 0].
		final Stack<Integer> s = new Stack<>();

		for (int k = 0; k < pairing.length; k++) {
			if (structureString.charAt(k) == '(') {
				s.push(k);
			} else if (structureString.charAt(k) == ')') {
				if (s.isEmpty()) {
					throw new ParseException("Unmatched right parenthesis", k);
				}

				final int leftPos = s.pop();
				pairing[leftPos] = k;
				pairing[k] = leftPos;
			}
		}

		if (!s.isEmpty()) {
			// The reported offset is the innermost unmatched '(', the last one pushed.
			throw new ParseException("Unmatched left parantheses", s.pop());
		}

		return pairing;
	}

	/**
	 * Create secondary structural elements of the RNA, each with an energy of 0.
	 * @param pairing Pairing array describing which position is paired with which
	 * @return list of elements
	 */
	public static List<RnaStructureElement> createStructureElements(int[] pairing) {
		// Validation runs first because the recursive walk assumes symmetric, properly nested
		// pairs.
		checkPairing(pairing);

		final List<RnaStructureElement> elements = new ArrayList<>();

		// An empty array gives end -1, so the walk returns at once and the list stays empty.
		addStructureElements(pairing, 0, pairing.length - 1, false, elements);

		return elements;
	}

	/**
	 * Create secondary structural elements of the RNA, each with an energy of 0, but with an extra element that contains the provided energy.
	 * @param pairing Pairing array describing which position is paired with which
	 * @param energy
	 * @return list of elements
	 */
	public static List<RnaStructureElement> createStructureElements(int[] pairing, final int energy) {
		final List<RnaStructureElement> elements = createStructureElements(pairing);
		// The energy element is always appended last, after all structural elements.
		elements.add(new DummyEnergyRnaStructureElement(energy));
		return elements;
	}

	/**
	 * Rejects entries past the end, self-pairs, one-sided pairs and crossing pairs such as [2, 3,
	 * 0, 1]. Any negative entry counts as unpaired.
	 */
	private static void checkPairing(int[] pairing) {
		for (int i = 0; i < pairing.length; i++) {
			if (pairing[i] >= 0) {
				if (pairing.length <= pairing[i]) {
					throw new IllegalArgumentException("Pairing array entry out of bounds: pairing[" + i + "]=" + pairing[i]);
				}

				if (pairing[i] == i) {
					throw new IllegalArgumentException("Self-pairing entry: pairing[" + i + "]=" + i);
				}

				if (pairing[pairing[i]] != i) {
					throw new IllegalArgumentException("Inconsistent pairing entries: pairing[" + i + "]=" + pairing[i] + ", but pairing[" + pairing[i] + "]=" + pairing[pairing[i]]);
				}
			}
		}

		final Stack<Integer> stack = new Stack<>();

		for (int i = 0; i < pairing.length; i++) {
			// Opening positions (partner to the right) are pushed; a closing one must match the
			// latest open one, or the pairs cross. The first pass proved symmetry, so the partner
			// was pushed earlier and the pop never meets an empty stack.
			if (pairing[i] > i) {
				stack.push(i);
			} else if (pairing[i] >= 0) {
				final int popped = stack.pop();
				if (popped != pairing[i]) {
					throw new IllegalArgumentException("Improper nesting: pairing[" + i + "]=" + pairing[i] + " and pairing[" + popped + "]=" + pairing[popped]);
				}
			}
		}
	}

	/**
	 * Walks a range at exterior or multi-loop level: trims unpaired ends, emits the stem at each
	 * end, and recurses on the span between the two stems.
	 */
	private static void addStructureElements(final int[] pairing, int start, int end, final boolean isInMultiLoop, final List<RnaStructureElement> structureElements) {
		int localStart = start;
		int localEnd = end;

		while (localStart < localEnd && pairing[localStart] < 0) {
			localStart++;
		}

		while (localStart < localEnd && pairing[localEnd] < 0) {
			localEnd--;
		}

		if (localStart >= localEnd) {
			// only bases, nothing to do
			return;
		}

		// One pair spanning the trimmed range means a single stem. Otherwise the end pairs belong
		// to different stems: for [1, 0, 3, 2] the stems are (0,1) and (2,3), and the middle range
		// 2..1 is empty.
		if (pairing[localStart] == localEnd) {
			// stem at ends
			if (isInMultiLoop) {
				// Inside a multi-loop each branch's closing pair is also recorded as a multi-loop
				// pair; at exterior level it is not.
				structureElements.add(new MultiLoopBasePairRnaStructureElement(0, localStart, localEnd));
			}

			addStructureElementsInStem(pairing, localStart, localEnd, structureElements);
		} else {
			// stem at localStart
			if (isInMultiLoop) {
				structureElements.add(new MultiLoopBasePairRnaStructureElement(0, localStart, pairing[localStart]));
			}

			addStructureElementsInStem(pairing, localStart, pairing[localStart], structureElements);

			// something that is not in a stem
			addStructureElements(pairing, pairing[localStart] + 1, pairing[localEnd] - 1, isInMultiLoop, structureElements);

			// stem at localEnd
			if (isInMultiLoop) {
				structureElements.add(new MultiLoopBasePairRnaStructureElement(0, pairing[localEnd], localEnd));
			}
			addStructureElementsInStem(pairing, pairing[localEnd], localEnd, structureElements);
		}
	}

	/**
	 * Emits one base pair per stacked pair from the outside in, stopping at the first position not
	 * paired with its mirror. Callers guarantee start pairs with end, so at least one pair is
	 * emitted.
	 */
	private static void addStructureElementsInStem(int[] pairing, int start, int end, final List<RnaStructureElement> structureElements) {
		int localStart = start;
		int localEnd = end;

		while (localStart < localEnd && pairing[localStart] == localEnd) {
			structureElements.add(new BasePairRnaStructureElement(0, localStart, localEnd));

			localStart++;
			localEnd--;
		}

		// localStart - 1 and localEnd + 1 are the innermost stacked pair, which closes the
		// enclosed loop.
		addStructureElementsInLoopOrBulge(pairing, localStart - 1, localEnd + 1, structureElements);
	}

	/**
	 * start and end are a closing pair; unpaired bases inside are skipped from both sides to find
	 * the enclosed pairs.
	 */
	private static void addStructureElementsInLoopOrBulge(int[] pairing, int start, int end, final List<RnaStructureElement> structureElements) {
		int localStart = start + 1;
		int localEnd = end - 1;

		while (localStart < localEnd && pairing[localStart] < 0) {
			localStart++;
		}

		while (localStart < localEnd && pairing[localEnd] < 0) {
			localEnd--;
		}

		if (localStart >= localEnd) {
			// hairpin
			structureElements.add(new HairpinLoopRnaStructureElement(0, start, end));
		} else if (pairing[localStart] == localEnd) {
			// bulge or interior loop
			structureElements.add(new InteriorLoopOrBulgeMinimumRnaStructureElement(start, end, localStart, localEnd, 0, 0));
			// The inner pair opens the next stem, so stacking continues from it.
			addStructureElementsInStem(pairing, localStart, localEnd, structureElements);
		} else {
			// multi loop
			structureElements.add(new MultiLoopMinimumRnaStructureElement(0, start, end, localStart, pairing[localStart], localEnd, 0));

			// closing base pair
			structureElements.add(new MultiLoopBasePairRnaStructureElement(0, start, end));

			// stem at localStart
			structureElements.add(new MultiLoopBasePairRnaStructureElement(0, localStart, pairing[localStart]));
			// With two or more branches, the first and last stems are expanded here; inner
			// branches go through the recursive call with isInMultiLoop true, so each also gets a
			// multi-loop pair.
			addStructureElementsInStem(pairing, localStart, pairing[localStart], structureElements);

			// something that is not in a stem
			addStructureElements(pairing, pairing[localStart] + 1, pairing[localEnd] - 1, true, structureElements);

			// stem at localEnd
			structureElements.add(new MultiLoopBasePairRnaStructureElement(0, pairing[localEnd], localEnd));
			addStructureElementsInStem(pairing, pairing[localEnd], localEnd, structureElements);
		}
	}

}
