/*
 * Finds small rings by grouping atoms that share a value in the molecule's cycle array and walking
 * every path through bonds inside each group with a depth-first search. Each time the walk reaches
 * an atom already on the current path, the closed loop is recorded. Loops are then sorted by size
 * and kept only when they bring in an atom that no shorter loop held. Search state lives in
 * instance fields that are reset for each group, except the closed-loop counter, which caps the
 * total work. The issue-reporting entry point skips proteins and nucleic acids.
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
 * Detector of simplest rings
 */
public class SssrDetector {
	public static class SssrDetectorException extends Exception {
		private static final long serialVersionUID = 1L;
		public SssrDetectorException(String string) {
			super(string);
		}
	}

	private Molecule molecule;
	private int[] cycles;
	private BitSet visited;
	private BitSet path;
	private int cycleIndex;
	private List<Path> paths;
	/**
	 * Number of closed loops this instance has recorded across all groups; it is never reset per
	 * group, so the limit of 1000 applies to the whole molecule.
	 */
	private int counter;
	/**
	 * Stack of atoms on the current walk, newest on top; the Path constructor reads it from the
	 * top to cut out the closed loop.
	 */
	private Deque<Atom> orderedPath;

	public SssrDetector(Molecule molecule2) {
		this.molecule = molecule2;
	}

	/**
	 * Rings are added only after the whole search succeeds, so a failed search adds none and is
	 * reported as a warning and a molecule issue instead of being thrown.
	 */
	public void detectRings(IssueList issueList) {
		if (molecule instanceof NucleicAcid || molecule instanceof Protein)
			return;
		try {
			for (Ring ring: detectRings())
				molecule.addRing(ring);
		} catch (SssrDetectorException ex) {
			Logger.warn(ex);
			issueList.add(
				new MoleculeIssue("Molecule Preparation", "Ring detection failed. Structure is probably too complex or erroneous.")
					.setMolecule(molecule));

		}
	}

	public static List<Ring> getRings(Molecule molecule) throws SssrDetectorException {
		return new SssrDetector(molecule).detectRings();
	}

	private List<Ring> detectRings() throws SssrDetectorException {
		List<Ring> rings = new ArrayList<Ring>();
		cycles = molecule.getCycleArray();
		visited = new BitSet(cycles.length);
		path = new BitSet(cycles.length);
		// Each unvisited atom starts one group; marking every atom with the same cycle value as
		// visited means each group is searched once, from its lowest-index atom.
		for (int i = 0; i < cycles.length; i++) {
			if (visited.get(i))
				continue;
			for (int j = 0; j < cycles.length; j++)
				if (cycles[j] == cycles[i])
					visited.set(j);

			path.clear();
			paths = new ArrayList<Path>();

			path.set(i);

			orderedPath = new ArrayDeque<Atom>();
			cycleIndex = cycles[i];

			orderedPath.push(molecule.getAtoms().get(i));

			// from is -1, so no neighbour is excluded on the first step.
			detectRings(i, -1);

			// With loops sorted by length, a loop becomes a ring only if it holds an atom that no
			// shorter loop held. In a fused pair of six-atom rings, both six-atom loops are kept
			// and the ten-atom perimeter, whose atoms are already used, is dropped. The same ring
			// found in both directions is kept once.
			Collections.sort(paths);
			BitSet usedAtoms = new BitSet(cycles.length);
			for (Path path : paths) {
				boolean newRing = false;
				for (int j = 0; j < cycles.length; j++) {
					if (path.indices.get(j)) {
						if (usedAtoms.get(j))
							continue;
						usedAtoms.set(j);
						newRing = true;
					}
				}
				if (newRing) {
					rings.add(new Ring(path.orderedPath));
				}
			}
		}

		return rings;
	}

	public String toString(Deque<Atom> orderedPath2) {
		StringBuilder builder = new StringBuilder();
		for (Atom atom: orderedPath)
			builder.append(atom.getIndex()).append(",");

		return "[" + builder.toString() + "]";
	}

	private void detectRings(int start, int from) throws SssrDetectorException {
		// Exceeding 1000 recorded loops aborts the whole search.
		if (counter > 1000)
			throw new SssrDetectorException("Ring structure too complex");
		List<Atom> neighbours = molecule.getNeighboursCached(molecule.getAtoms().get(start));
		for (Atom neighbour: neighbours) {
			int neighbourIndex = neighbour.getIndex();
			// Excluding only the atom just come from stops the walk stepping straight back along
			// one bond, yet still lets it close rings.
			if (neighbourIndex == from)
				continue;
			// Neighbours outside the group are ignored.
			if (cycles[neighbourIndex] == cycleIndex) {
				orderedPath.push(molecule.getAtoms().get(neighbourIndex));
				if (path.get(neighbourIndex)) {
					// reached an atom already on the path: a ring is closed
					path.set(neighbourIndex);
					Path topPath = new Path(orderedPath, path);
					paths.add(topPath);
					counter++;
				} else {
					path.set(neighbourIndex);
					detectRings(neighbourIndex, start);
					// Clearing the bit on return lets other branches pass through this atom again.
					path.clear(neighbourIndex);
				}
				// Popping after either branch keeps the stack matching the walk as the recursion
				// unwinds.
				orderedPath.pop();
			}
		}
	}

	/**
	 * A closed loop cut from the walk, ordered by atom count so shorter loops sort first.
	 */
	private static class Path implements Comparable<Path> {
		private int length;
		private List<Atom> orderedPath = new ArrayList<Atom>();
		private BitSet indices;

		/**
		 * The copy's top is the atom that closed the loop; popping until that same object
		 * reappears yields exactly the loop's atoms. The != compares references, which works
		 * because the closing atom is the same object pushed earlier. A walk 0,1,2,3,4,5 back to 0
		 * reads 0,5,4,3,2,1,0 from the top, giving the six atoms 0,5,4,3,2,1.
		 */
		private Path(Deque<Atom> orderedPath2, BitSet path2) {
			Deque<Atom> orderedPath = new ArrayDeque<Atom>(orderedPath2);
			Atom start = orderedPath.peek();
			this.orderedPath.add(orderedPath.pop());
			while (orderedPath.peek() != start) {
				this.orderedPath.add(orderedPath.pop());
			}
			this.length = this.orderedPath.size();
			indices = new BitSet(path2.length());

			for (Atom atom: this.orderedPath)
				indices.set(atom.getIndex());
		}

		@Override
		public int compareTo(Path left) {
			return length - left.length;
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			for (Atom atom: orderedPath)
				builder.append(atom.getIndex()).append(",");

			return "[" + builder.toString() + "]" + " length: " + length;
		}
	}
}
