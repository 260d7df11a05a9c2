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
 * Helper class for atom functionality.
 *
 */
public final class AtomUtils {
	private AtomUtils() {
	}

	/**
	 * Gets the largest distance between the supplied atoms and the
	 * supplied position.
	 *
	 * @param atoms The atoms
	 * @param center The position
	 */
	public static double getRadius(List<Atom> atoms, Vector3 center) {
		// Squared distances are compared so only one square root is needed at the end. An empty
		// list gives a radius of 0.
		double maxSqr = 0;
		for (Atom a : atoms) {
			double dSqr = Vector3.sqrLength(a.getPosition(), center);
			maxSqr = Math.max(maxSqr, dSqr);
		}

		return Math.sqrt(maxSqr);
	}

	/**
	 * Gets the geometric center of the supplied atoms.
	 *
	 * @param atoms The atoms
	 */
	public static Vector3 getCenter(List<Atom> atoms, boolean includeHydrogens) {
		MutableVector3 position = new MutableVector3(0, 0, 0);

		// An empty list returns the origin instead of dividing by a zero count.
		if (atoms.size() == 0) {
			return position.toVector3();
		}

		int atomsCount = 0;

		for (Atom a : atoms) {
			// skip hydrogens unless includeHydrogens is set
			boolean atomIsHydrogen = a.getElement().isH();

			if (atomIsHydrogen && !includeHydrogens) {
				continue;
			}

			position.add(a.getPosition());
			atomsCount++;
		}

		// Divides by the number of atoms actually summed, so skipped hydrogens do not pull the
		// center toward the origin. Example: heavy atoms at x=0 and x=4 plus a skipped hydrogen
		// give x=2, not 4/3.
		return position.divideBy(atomsCount);
	}

	/**
	 * Rotates the molecule about center, then translates the molecule using the supplied vectors.
	 * @param molecule The supplied molecule.
	 * @param translationVector The supplied translation vector.
	 * @param rotationVector The supplied rotation vector.
	 * @param angle The rotation angle.
	 * @param center The center.
	 */
	public static void rotateAboutCenterThenTranslateMolecule(Molecule molecule, Vector3 translationVector, Vector3 rotationVector, double angle, Vector3 center) {
		MutableMatrix4 rotationMatrix = MutableMatrix4.rotation(angle, rotationVector);
		MutableMatrix4 translationMatrix = MutableMatrix4.translation(translationVector);

		// Shifting the center to the origin makes the rotation pivot about center rather than
		// about the coordinate origin.
		MutableMatrix4 translationBeforeRotationMatrix = MutableMatrix4.translation(new Vector3(-center.x(), -center.y(), -center.z()));
		MutableMatrix4 translationAfterRotationMatrix = MutableMatrix4.translation(center);

		// The product applies right to left: move center to the origin, rotate, move back, then
		// translate. Changing the order moves the pivot or rotates the translation. Example: a
		// half turn about z with center (1,0,0) takes (2,0,0) to (0,0,0) before translation.
		MutableMatrix4 transformMatrix = MutableMatrix4.multiply(translationMatrix,
				MutableMatrix4.multiply(translationAfterRotationMatrix,
					MutableMatrix4.multiply(rotationMatrix, translationBeforeRotationMatrix)));

		// Overwrites the position of every atom in the supplied molecule.
		for (int i = 0; i < molecule.getAtoms().size(); ++i) {
			Vector3 v = MutableMatrix4.multiply(transformMatrix, molecule.getAtoms().get(i).getPosition());

			molecule.getAtoms().get(i).setPosition(v);
		}
	}

	/**
	 * Rotates the molecule about its center, then translates the supplied vector.
	 * @param molecule The supplied molecule.
	 * @param translation The supplied translation vector.
	 * @param rotationVector The supplied rotation vector.
	 * @param angle The rotation angle.
	 */
	public static void rotateAboutCenterThenTranslateMolecule(Molecule molecule, Vector3 translation, Vector3 rotationVector, double angle) {
		// Hydrogens are included, so the pivot is the geometric center of all atoms.
		Vector3 center = AtomUtils.getCenter(molecule.getAtoms(), true);
		rotateAboutCenterThenTranslateMolecule(molecule, translation, rotationVector, angle, center);
	}

	/**
	 * Lone pairs are the hybrid orbitals (2, 3 or 4 for SP1, SP2, SP3) minus bonded neighbours.
	 * Example: SP3 with 2 neighbours gives 2. The result is not clamped, and any other
	 * hybridization gives 0.
	 */
	public static int getNumberOfLonePairs(Molecule molecule, Atom atom) {
		int neighbours = molecule.getNeighboursCached(atom).size();
		if (atom.getBasicType().hybridization == BasicAtomType.HybridizationType.SP1) {
			return 2 - neighbours;
		}
		if (atom.getBasicType().hybridization == BasicAtomType.HybridizationType.SP2) {
			return 3 - neighbours;
		}
		if (atom.getBasicType().hybridization == BasicAtomType.HybridizationType.SP3) {
			return 4 - neighbours;
		}
		return 0;
	}

	/**
	 * Return angle in radians formed by three atoms
	 */
	public static double getAngle(Atom atom, Atom atom2, Atom atom3) {
		// build and noramlize in direction
		Vector3 l1 = atom2.getPosition().subtractBy(atom.getPosition()).normalized();
		// Both vectors start at the first atom, so the angle is the one at atom. acos of the dot
		// of unit vectors gives a value from 0 to pi.
		Vector3 l2 = atom3.getPosition().subtractBy(atom.getPosition()).normalized();
		return Math.acos(ReadableVector3.dot(l1, l2));
	}

	/**
	 * Computes the normal produced by the three supplied atoms.
	 * @param atom The first atom
	 * @param atom2 The second atom
	 * @param atom3 The third atom
	 * @return Returns the normal.
	 */
	public static Vector3 getNormal(Atom atom, Atom atom2, Atom atom3) {
		// build and noramlize in direction
		Vector3 l1 = atom2.getPosition().subtractBy(atom.getPosition()).normalized();
		// The vectors follow the chain atom, atom2, atom3. Swapping the atom order flips the
		// direction of the normal.
		Vector3 l2 = atom3.getPosition().subtractBy(atom2.getPosition()).normalized();
		return Vector3.cross(l1, l2).normalized();
	}

	/**
	 * Computes the torsion angle of the four supplied atoms.
	 * Returns angle in radians formed by the normals given by atoms abc and atoms bcd.
	 *
	 */
	public static double getTorsionAngle(Atom atom, Atom atom2, Atom atom3, Atom atom4) {
		Vector3 n1 = getNormal(atom, atom2, atom3);
		Vector3 n2 = getNormal(atom2, atom3, atom4);
		// acos is unsigned, from 0 to pi, so mirror-image conformations give the same value. Use
		// getSignedTorsionAngle to tell them apart.
		return Math.acos(ReadableVector3.dot(n1, n2));
	}

	public static double getSignedTorsionAngle(Atom atom1, Atom atom2, Atom atom3, Atom atom4) {
		Vector3 n1 = getNormal(atom1, atom2, atom3);
		Vector3 n2 = getNormal(atom2, atom3, atom4);

		Vector3 direction = atom3.getPosition().subtractBy(atom2.getPosition());

		double magnitude = Math.acos(ReadableVector3.dot(n1, n2));
		// The sign depends on whether n1 x n2 points along the atom2 to atom3 bond. A zero triple
		// product takes the negative branch.
		return (Vector3.cross(n1, n2).dot(direction) > 0 ? magnitude : -1 * magnitude);
	}

	/**
	 * Returns a formatted string representing the torsion angle of the four
	 * supplied atoms.
	 *
	 */
	public static String getTorsionAngleDegreesAsPropertyString(Atom atom, Atom atom2, Atom atom3, Atom atom4) {
		double a = getTorsionAngle(atom, atom2, atom3, atom4);
		// Converts radians to degrees, e.g. pi/2 gives 90.000. String.format uses the default
		// locale, so the decimal separator can differ.
		return String.format("Dihedral angle: %.3f degrees", 180 * (a / Math.PI));
	}

	public static String getAngleDegreesAsString(Atom atom, Atom atom2, Atom atom3) {
		double a = getAngle(atom, atom2, atom3);
		return String.format("Angle from %s: %.3f", atom.getDisplayString(), 180 * (a / Math.PI));
	}

	public static String getAngleDegreesAsPropertyString(Atom atom, Atom atom2, Atom atom3) {
		double a = getAngle(atom, atom2, atom3);
		return String.format("Angle from %s: %.3f degrees", atom.getDisplayString(), 180 * (a / Math.PI));
	}

	/**
	 * Gets an average planar normal for a set of atom consisting of - at least - three atoms.
	 *
	 */
	public static Vector3 getPlaneNormal(Vector3 center, List<Atom> atoms) {
		// At least three atoms are needed to define a plane.
		if (atoms.size() < 3) {
			throw new IllegalArgumentException("Calculation of an average plane normal requires at least three atoms.");
		}

		MutableVector3 sum = new MutableVector3(0, 0, 0);

		// find the average normal direction in a ring
		for (int i = 0; i < atoms.size(); i++) {
			Atom a1 = atoms.get(i);
			// The modulo closes the ring, pairing the last atom with the first, so the atoms are
			// expected in ring order.
			Atom a2 = atoms.get((i + 1) % atoms.size());

			Vector3 a1ToA2 = a2.getPosition().subtractBy(a1.getPosition());
			Vector3 centerToA1 = a1.getPosition().subtractBy(center);

			// Each edge's normal is normalized, so every edge weighs equally whatever its length.
			Vector3 cross = Vector3.cross(a1ToA2, centerToA1).normalized();
			sum.add(cross);
		}

		sum.normalize();
		return sum.toVector3();
	}

	/**
	 * Standardizes the order of the list of unsorted atoms by ordering them according to the
	 * supplied list of standard atoms (ordered). Atoms that could not be ordered are put behind
	 * in no particular order.
	 *
	 * @param standardAtoms The standard (order)
	 * @param unsortedAtoms The atoms to (re) order
	 * @return The list of ordered atoms
	 */
	public static List<Atom> standardizeOrder(List<Atom> standardAtoms, List<Atom> unsortedAtoms) {
		List<Atom> sortedAtoms = new ArrayList<>();

		for (Atom a : standardAtoms) {
			boolean found = false;
			// Names are trimmed on both sides, so padding differences do not prevent a match.
			String standardAtomName = a.getAtomName().trim();

			for (Atom b : unsortedAtoms) {
				String unsortedAtomName = b.getAtomName().trim();
				// The first name match wins. A later atom with the same name goes to the tail.
				if (standardAtomName.equals(unsortedAtomName)) {
					sortedAtoms.add(b);
					found = true;
					break;
				}
			}

			if (!found) {
				// Every standard atom must be present. Extra unsorted atoms are allowed.
				throw new IllegalStateException("Could not find atom with name " + standardAtomName + " in atoms " + unsortedAtoms.toString());
			}
		}

		// insert the rest of the list
		for (Atom b : unsortedAtoms) {
			// contains uses equals. The cost is quadratic in list size.
			if (!sortedAtoms.contains(b)) {
				sortedAtoms.add(b);
			}
		}

		return sortedAtoms;
	}
}
