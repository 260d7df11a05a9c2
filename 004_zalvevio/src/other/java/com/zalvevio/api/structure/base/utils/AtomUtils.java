/*
 * Static geometry helpers over atom lists: spread and centroid, rigid movement of a molecule with
 * 4x4 matrices, average plane normals, bond and torsion angles, and reordering atoms by name. The
 * torsion helpers build on getNormal, and the string helpers turn radian results from getAngle and
 * getTorsionAngle into degrees with three decimals. rotateAboutCenterThenTranslateMolecule is the
 * only method that changes state, replacing each atom's position in place.
 */
package com.zalvevio.api.structure.base.utils;

import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.BasicAtomType;
import com.zalvevio.api.structure.base.datatypes.Molecule;
import com.zalvevio.api.structure.base.math.MutableMatrix4;
import com.zalvevio.api.structure.base.math.MutableVector3;
import com.zalvevio.api.structure.base.math.ReadableVector3;
import com.zalvevio.api.structure.base.math.Vector3;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides static utility methods to facilitate the handling of atoms
 */
public final class AtomUtils {
	private AtomUtils() {
	} // Not to be instantiated


	/**
	 * Keeps the largest squared distance and takes one square root at the end; an empty list gives
	 * 0. Atoms at distances 1 and 3 give max(1, 9) = 9, so the radius is 3.
	 */
	public static double getRadius(List<Atom> atoms, Vector3 center) {
		double radiusForThisCloseness = 0.0;
		for (Atom atom : atoms)
			radiusForThisCloseness = Math.max(radiusForThisCloseness,
					Vector3.sqrLength(atom.getPosition(), center));

		return Math.sqrt(radiusForThisCloseness);
	}

	/**
	 * Finds the center of a set of atoms - that is, the vector
	 * pointing to the average of all atom positions.
	 *
	 * @param positions the atoms to handle
	 * @return the center
	 */
	public static Vector3 getCenter(List<Atom> positions, boolean includeHydrogens) {
		// An empty list returns the zero vector before any division.
		final MutableVector3 result = new MutableVector3(0, 0, 0);
		if (positions.size() == 0) {
			return result.toVector3();
		}
		int count = 0;
		for (Atom atom : positions) {
			// When includeHydrogens is false, hydrogens are left out of both the sum and the
			// count, so the mean covers the remaining atoms only.
			if (atom.getElement().isH() && !includeHydrogens)
				continue;
			result.add(atom.getPosition());
			count++;
		}
		return result.divideBy(count);
	}

	public static void rotateAboutCenterThenTranslateMolecule(final Molecule molecule,
			final Vector3 destination, Vector3 rotationAxis, final double angle,
			final Vector3 rotationCenter) {
		MutableMatrix4 rotationMatrix = MutableMatrix4.rotation(angle, rotationAxis);
		MutableMatrix4 translationMatrix = MutableMatrix4.translation(destination);

		MutableMatrix4 translateToOriginMatrix = MutableMatrix4.translation(new Vector3(-rotationCenter.x(), -rotationCenter.y(),
			-rotationCenter.z()));
		MutableMatrix4 translateFromOriginMatrix = MutableMatrix4.translation(rotationCenter);


		// Matrices compose right to left: points are shifted so the rotation centre sits at the
		// origin, rotated, shifted back, then moved by destination. destination is therefore an
		// offset applied after rotation, not a target position; with angle 0 every atom simply
		// moves by destination.
		MutableMatrix4 inner = MutableMatrix4.multiply(rotationMatrix,
			translateToOriginMatrix);
		inner = MutableMatrix4.multiply(translateFromOriginMatrix, inner);
		MutableMatrix4 outer = MutableMatrix4.multiply(translationMatrix, inner);


		// The one combined matrix is applied to every atom, and each position is overwritten.
		for (int i = 0; i < molecule.getAtoms().size(); i++) {
			Vector3 position = MutableMatrix4.multiply(outer,
				molecule.getAtoms().get(i).getPosition());
			molecule.getAtoms().get(i).setPosition(position);
		}
	}

	public static void rotateAboutCenterThenTranslateMolecule(final Molecule molecule,
			final Vector3 destination, Vector3 rotationAxis, final double angle) {
		// Rotates about the centroid of all atoms, hydrogens included.
		rotateAboutCenterThenTranslateMolecule(molecule, destination, rotationAxis, angle, AtomUtils.getCenter(molecule.getAtoms(), true));
	}

	public static Vector3 getPlaneNormal(Vector3 normalCenter, List<Atom> atoms) {
		if (atoms.size() < 3)
			throw new IllegalArgumentException("Calculation of an average plane normal requires at least three atoms.");

		MutableVector3 planeCenter = new MutableVector3(0, 0, 0);

		// For each edge from atom i to the next, with the last wrapping to the first, the cross
		// product of the edge with the vector from normalCenter to atom i is normalised and
		// summed; normalising the sum averages their directions. For atoms going round
		// normalCenter in a plane, the terms point the same way, and reversing the atom order
		// flips the result.
		for (int i = 0; i < atoms.size(); i++) {
			Atom currentPosition = atoms.get(i);

			Atom nextPosition = atoms.get((i + 1) % atoms.size());

			Vector3 cross = Vector3.cross(
				(nextPosition.getPosition()).subtractBy(currentPosition.getPosition()),
				(currentPosition.getPosition()).subtractBy(normalCenter)).normalized();
			planeCenter.add(cross);
		}
		planeCenter.normalize();
		return planeCenter.toVector3();
	}

	/**
	 * Standardizes order of atoms in atom list
	 * symmetryEquivalents. Sometimes due to small numerical differences, the
	 * atom positions in symmetry equivalents comes in slightly different order.
	 * Order in atoms is used as template for ordering the symmetry equivalents.
	 *
	 * @param atoms
	 * @param symmetryEquivalents
	 */
	public static List<Atom> standardizeOrder(List<Atom> atoms,
			List<Atom> symmetryEquivalents) {
		List<Atom> standardizedAtoms = new ArrayList<Atom>();
		// Each template atom is matched by trimmed name to the first candidate with that name; a
		// name with no match throws IllegalStateException.
		for (Atom atom : atoms) {
			boolean found = false;
			String atomName = atom.getAtomName().trim();
			for (Atom candidate : symmetryEquivalents) {
				String candidateAtomName = candidate.getAtomName().trim();
				if (atomName.equals(candidateAtomName)) {
					standardizedAtoms.add(candidate);
					found = true;
					break;
				}
			}
			if (!found)
				throw new IllegalStateException("Could not find atom with name "
						+ atomName + " in atoms " + symmetryEquivalents.toString());
		}

		// Also only consider "surplus" atoms in sym eq which aren't in atoms.
		// These by definition has to have positions far from the original atom
		// list.
		for (Atom atom : symmetryEquivalents)
			if (!standardizedAtoms.contains(atom))
				standardizedAtoms.add(atom);

		return standardizedAtoms;
	}

	public static int getNumberOfLonePairs(Molecule molecule, Atom atom) {
		// The result is 2, 3 or 4 for SP1, SP2 or SP3 minus the neighbour count, so an SP3 atom
		// with two neighbours gives 2. It goes negative when the neighbours exceed that number,
		// and any other hybridization gives 0.
		int neighbours = molecule.getNeighboursCached(atom).size();
		if (atom.getBasicType().hybridization == BasicAtomType.HybridizationType.SP1) {
			return (2 - neighbours);
		}
		if (atom.getBasicType().hybridization == BasicAtomType.HybridizationType.SP2) {
			return (3 - neighbours);
		}
		if (atom.getBasicType().hybridization == BasicAtomType.HybridizationType.SP3) {
			return (4 - neighbours);
		}
		return 0;
	}

	public static double getTorsionAngle(Atom atom1, Atom atom2, Atom atom3,
			Atom atom4) {
		// Angle between the normals of planes (1,2,3) and (2,3,4); acos puts it in 0 to π with no
		// sign.
		Vector3 d1 = getNormal(atom1, atom2, atom3);
		Vector3 d2 = getNormal(atom2, atom3, atom4);
		double torsionAngle = Math.acos(ReadableVector3.dot(d1, d2));
		return torsionAngle;
	}

	public static double getAngle(Atom mainAtom, Atom atom1, Atom atom2) {
		// mainAtom is the vertex; both bond vectors are normalised, so their dot product is the
		// cosine.
		Vector3 d1 = atom1.getPosition().subtractBy(mainAtom.getPosition()).normalized();
		Vector3 d2 = atom2.getPosition().subtractBy(mainAtom.getPosition()).normalized();
		double angle = Math.acos(ReadableVector3.dot(d1, d2));
		return angle;
	}

	public static double getSignedTorsionAngle(Atom atom1, Atom atom2,
			Atom atom3, Atom atom4) {
		Vector3 d1 = getNormal(atom1, atom2, atom3);
		Vector3 d2 = getNormal(atom2, atom3, atom4);
		Vector3 d3 = atom3.getPosition().subtractBy(atom2.getPosition());
		double torsionAngle = Math.acos(ReadableVector3.dot(d1, d2));
		// The sign depends on whether cross(d1, d2) points along the bond from atom 2 to atom 3;
		// the magnitude equals getTorsionAngle.
		if (Vector3.cross(d1, d2).dot(d3) > 0)
			return torsionAngle;
		else
			return -1 * torsionAngle;
	}

	public static Vector3 getNormal(Atom a1, Atom a2, Atom a3) {
		// Normal of the plane through three atoms, from the cross product of the two consecutive
		// unit bond vectors.
		Vector3 d1 = a2.getPosition().subtractBy(a1.getPosition()).normalized();
		Vector3 d2 = a3.getPosition().subtractBy(a2.getPosition()).normalized();
		return Vector3.cross(d1, d2).normalized();
	}

	public static String getTorsionAngleDegreesAsPropertyString(Atom a1, Atom a2, Atom a3,
			Atom a4) {
		double angleInRads = getTorsionAngle(a1, a2, a3, a4);
		// Radians become degrees as 180 times angle over π, printed to three decimals, so π/2
		// prints as 90.000.
		return String.format("Dihedral angle: %.3f degrees", 180 * (angleInRads / Math.PI));
	}

	public static String getAngleDegreesAsString(Atom a1, Atom a2, Atom a3) {
		double angleInRads = getAngle(a1, a2, a3);
		// a1 is the vertex of the angle, which is why the text names it.
		return String.format("Angle from %s: %.3f", a1.getDisplayString(), 180 * (angleInRads / Math.PI));
	}

	public static String getAngleDegreesAsPropertyString(Atom a1, Atom a2, Atom a3) {
		double angleInRads = getAngle(a1, a2, a3);
		return String.format("Angle from %s: %.3f degrees", a1.getDisplayString(), 180 * (angleInRads / Math.PI));
	}

}
