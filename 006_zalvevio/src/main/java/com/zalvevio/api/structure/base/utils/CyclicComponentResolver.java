/*
 * Finds the atoms of a molecule that lie on cycles by running Tarjan's low-link depth-first search
 * over the bond graph while ignoring the edge back to the parent. Each ring system of two or more
 * atoms gets its own color number, and acyclic atoms keep -1. Optionally call setStartAtom, then
 * resolveCyclicComponents, then read getColors, which returns the live internal array.
 */
package com.zalvevio.api.structure.base.utils;

import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.Molecule;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class CyclicComponentResolver {

	private static final int UNDEFINED = -1;
	private final Molecule molecule;
	private int currentIndex, currentColor;
	private int[] index, lowlink;
	private int[] colors;

	private Stack<Atom> stack = new Stack<>();
	private int startAtom;

	public CyclicComponentResolver(Molecule m) {
		this.molecule = m;
		index = new int[m.getAtoms().size()];
		lowlink = new int[m.getAtoms().size()];
		colors = new int[m.getAtoms().size()];
	}

	public int[] getColors() {
		return colors;
	}

	/**
	 * Skipping the parent stops a single bond from closing a two-atom loop. An atom's getIndex
	 * must equal its position in getAtoms. Example: benzene with a methyl gives the six ring atoms
	 * color 0 and the methyl carbon -1.
	 */
	private void strongConnect(int v, int parent) {
		index[v] = currentIndex;
		lowlink[v] = currentIndex;
		currentIndex++;
		stack.add(molecule.getAtoms().get(v));

		List<Atom> nbs = molecule.getNeighbours(molecule.getAtoms().get(v));
		for (Atom a : nbs) {
			int w = a.getIndex();
			if (parent == w)
				continue;
			if (index[w] == UNDEFINED) {
				strongConnect(w, v);
				lowlink[v] = Math.min(lowlink[v], lowlink[w]);
			} else {
				if (stack.contains(a)) {
					lowlink[v] = Math.min(lowlink[v], index[w]);
				}
			}
		}

		if (lowlink[v] == index[v]) {
			List<Integer> scc = new ArrayList<>();
			int w = -1;
			do {
				w = stack.pop().getIndex();
				scc.add(w);
			} while (w != v);
			if (scc.size() > 1) {
				StringBuilder sb = new StringBuilder();
				for (Integer i : scc) {
					colors[i] = currentColor;
					sb.append(i + " ");
				}
				currentColor++;
			}
		}
	}

	public void setStartAtom(int atomIndex) {
		this.startAtom = atomIndex;
	}

	public void resolveCyclicComponents() {
		for (int i = 0; i < index.length; i++) {
			index[i] = UNDEFINED;
			lowlink[i] = UNDEFINED;
			colors[i] = UNDEFINED;
		}

		if (startAtom != 0)
			strongConnect(startAtom, UNDEFINED);
		for (Atom a : molecule.getAtoms()) {
			if (index[a.getIndex()] == UNDEFINED)
				strongConnect(a.getIndex(), UNDEFINED);
		}

	}
}
