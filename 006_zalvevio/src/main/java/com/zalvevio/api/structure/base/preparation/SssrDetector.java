/*
 * Finds rings in a molecule by depth-first search within each group of atoms that share a value in
 * the molecule's cycle array. For each group, every closed walk found is stored as a Path. The
 * paths are sorted shortest first, and a path becomes a Ring only if it adds an atom not covered
 * by a shorter kept ring. The search state lives in instance fields that the recursive calls
 * share. detectRings(IssueList) adds the rings to the molecule and turns a failure into a warning,
 * while getRings returns them and lets the exception propagate.
 */
package com.zalvevio.api.structure.base.preparation;

import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.IssueList;
import com.zalvevio.api.structure.base.datatypes.Molecule;
import com.zalvevio.api.structure.base.datatypes.MoleculeIssue;
import com.zalvevio.api.structure.base.datatypes.NucleicAcid;
import com.zalvevio.api.structure.base.datatypes.Protein;
import com.zalvevio.api.structure.base.datatypes.Ring;
import com.zalvevio.api.structure.base.utils.Logger;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

/**
 * Detects the smallest set of smallest rings of a molecule.
 */
public class SssrDetector {

	private Molecule molecule;
	private int[] cycles;
	private BitSet visited;
	private BitSet path;
	private int cycleIndex;
	private List<Path> paths;
	/**
	 * Counts recorded closed paths; it is never reset, so the limit of 1000 applies across all
	 * groups and calls of this instance.
	 */
	private int counter;
	/**
	 * Atoms of the current walk with the newest at the front, so a ring can be cut from the top
	 * back to the repeated atom.
	 */
	private Deque<Atom> orderedPath;
	
	public SssrDetector(Molecule molecule) {
		this.molecule = molecule;
	}

    public void detectRings(IssueList warnings) {
        if (molecule instanceof NucleicAcid || molecule instanceof Protein)
            return;
        try {
            // If the search throws, no rings from this call reach the molecule.
            List<Ring> foundRings = detectRings();
            for (Ring r : foundRings)
                molecule.addRing(r);
        } catch (SssrDetectorException re) {
            Logger.warn(re);
            warnings.add(
                new MoleculeIssue("Molecule Preparation", "Ring detection failed. Structure is probably too complex or erroneous.").setMolecule(
                    molecule));
        }
    }

    public static List<Ring> getRings(Molecule m) throws SssrDetectorException {
		SssrDetector s = new SssrDetector(m);
		return s.detectRings();
	}

    private List<Ring> detectRings() throws SssrDetectorException {
        List<Ring> foundRings = new ArrayList<>();
        cycles = molecule.getCycleArray();
        visited = new BitSet(cycles.length);
        path = new BitSet(cycles.length);
        for (int i = 0; i < cycles.length; ++i) {
            if (visited.get(i))
                continue;
            // Marks the whole group as visited so each group is searched once, starting from its
            // lowest-index atom.
            for (int j = 0; j < cycles.length; ++j) {
                if (cycles[j] == cycles[i])
                    visited.set(j);
            }
            path.clear();
            paths = new ArrayList<>();
            path.set(i);
            orderedPath = new ArrayDeque<>();
            cycleIndex = cycles[i];
            // The start atom is pushed so that a walk returning to it shows up as a repeated atom.
            orderedPath.push(molecule.getAtoms().get(i));
            detectRings(i, -1);

            // Collections.sort is stable, so paths of equal length keep their discovery order.
            Collections.sort(paths);
            BitSet coverage = new BitSet(cycles.length);
            // Two six-atom rings sharing two atoms together cover all ten atoms, so the ten-atom
            // outer path adds nothing and is dropped, as are repeated traversals of a kept ring.
            for (Path p : paths) {
                boolean addToSet = false;
                for (int k = 0; k < cycles.length; ++k) {
                    if (p.indices.get(k) && !coverage.get(k)) {
                        coverage.set(k);
                        addToSet = true;
                    }
                }
                if (addToSet)
                    foundRings.add(new Ring(p.orderedPath));
            }
        }
        return foundRings;
    }

    /**
     * Lists atom indices with a trailing comma, e.g. "[0,2,1,]".
     */
    public String toString(Deque<Atom> path) {
		StringBuilder sb = new StringBuilder();
		for (Atom a : path)
			sb.append(a.getIndex()).append(',');
		return '[' + sb.toString() + ']';
	}
	
	private static class Path implements Comparable<Path> {
		private int length;
		private List<Atom> orderedPath;
		private BitSet indices;
		
		private Path(Deque<Atom> q, BitSet set) {
			orderedPath = new ArrayList<>();
			Deque<Atom> orderedQueue = new ArrayDeque<>(q);
			// The head is the atom that closed the walk; popping until it appears again yields
			// each ring atom once and leaves out any chain that led into the ring. Example: the
			// stack [0,2,1,0] gives [0,2,1], length 3.
			Atom first = orderedQueue.peek();
			orderedPath.add(orderedQueue.pop());
			while (orderedQueue.peek() != first)
				orderedPath.add(orderedQueue.pop());
			length = orderedPath.size();
			indices = new BitSet(set.length());
			for (Atom a : orderedPath)
				indices.set(a.getIndex());
		}
		
		@Override
		public int compareTo(Path a) {
			return length - a.length;
		}

        @Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			for (Atom a : orderedPath)
				sb.append(a.getIndex()).append(',');
			return '[' + sb.toString() + "] length: " + length;
		}
	}

	private void detectRings(int index, int prev) throws SssrDetectorException {
		if (counter > 1000)
			throw new SssrDetectorException("Ring structure too complex");
		List<Atom> nbs = molecule.getNeighboursCached(molecule.getAtoms().get(index));
		for (Atom a : nbs) {
			int aIndex = a.getIndex();
			// Skipping prev keeps the walk from closing over the bond it just used.
			if (aIndex == prev || cycles[aIndex] != cycleIndex)
				continue;			
			orderedPath.push(molecule.getAtoms().get(aIndex));
			// An atom already on the branch closes a ring; otherwise the walk goes deeper and
			// clears the atom afterwards so other branches may pass through it.
			if (path.get(aIndex)) {
				path.set(aIndex);
				Path newPath = new Path(orderedPath, path);
				paths.add(newPath);
				counter++;
			} else {
				path.set(aIndex);
				detectRings(aIndex, index);
				path.clear(aIndex);
			}
			orderedPath.pop();
		}
	}

	public static class SssrDetectorException extends Exception {
		private static final long serialVersionUID = 1L;

		public SssrDetectorException(String message) {
			super(message);
		}
    }
}
