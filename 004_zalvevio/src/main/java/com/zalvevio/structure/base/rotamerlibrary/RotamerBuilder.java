/*
 * Replaces a residue's side chain with a rotamer from the library that fits its backbone phi/psi.
 * applyRotamer first strips the old side chain and then branches on the target type: GLY loses its
 * Cbeta, ALA keeps or gains one and gets hydrogens, and other types get the most probable rotamer,
 * aligned onto CA, N and Cbeta. After each structural edit the protein is invalidated before
 * hydrogens are added. The public accessors read prediction metadata from an atom's source type
 * and use fixed fallbacks for atoms that were not predicted.
 */
package com.zalvevio.structure.base.rotamerlibrary;

import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.BasicAtomType;
import com.zalvevio.api.structure.base.datatypes.Bond;
import com.zalvevio.api.structure.base.datatypes.Element;
import com.zalvevio.api.structure.base.datatypes.PredictionSourceType;
import com.zalvevio.api.structure.base.datatypes.Protein;
import com.zalvevio.api.structure.base.datatypes.Residue;
import com.zalvevio.api.structure.base.datatypes.ResidueType;
import com.zalvevio.api.structure.base.math.MutableMatrix4;
import com.zalvevio.api.structure.base.math.Vector3;
import com.zalvevio.api.structure.base.preparation.HydrogenAdder;
import com.zalvevio.api.structure.base.utils.KabschAlignment;
import com.zalvevio.api.structure.base.utils.ResidueUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class RotamerBuilder {

    private RotamerBuilder() {
    }

    /**
     * Keeps backbone atoms, backbone hydrogens, Cbeta and OXT, and deletes every other atom of the
     * residue along with its bonds.
     */
    private static void removeSideChain(Residue r) {
        Protein protein = getProtein(r);
        Atom Cbeta = ResidueUtils.getCbeta(r);
        List<Atom> atomsToRemove = new ArrayList<>();
        for (Atom a : r.getAtoms()) {
            if (r.getBackboneAtoms().contains(a)) {
                continue;
            }
            if (ResidueUtils.isBackboneHydrogen(a, r)) {
                continue;
            }
            if (a == Cbeta) {
                continue;
            }
            if (a.getAtomName().trim().equals("OXT")) {
                continue;
            }
            atomsToRemove.add(a);
        }
        // The partner is looked up while the residue's own sulfur still exists, because the
        // neighbour search starts from that sulfur.
        Atom disulfidePartner = findDisulfidePartner(r);
        protein.removeAtomsAndBonds(atomsToRemove);
        if (disulfidePartner != null) {
            // The protein is invalidated before new hydrogens go on the partner sulfur, so the
            // adder works on the structure without the deleted atoms.
            protein.invalidate(true);
            HydrogenAdder.addNewHydrogens(protein, disulfidePartner);
        }
        protein.invalidate(true);
    }

    private static Protein getProtein(Residue r) {
        return r.getParentChain().getParent();
    }

    /**
     * Only CYS residues are searched; the result is the first sulfur found among the cached heavy
     * neighbours of any sulfur in the residue, otherwise null.
     */
    private static Atom findDisulfidePartner(Residue residue) {
        if (residue.getResidueType() == ResidueType.CYS) {
            for (Atom a : residue.getAtoms()) {
                if (a.getElement() == Element.S) {
                    for (Atom b : getProtein(residue).getHeavyNeighboursCached(a)) {
                        if (b.isS()) {
                            return b;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Goes through getOrCreateCbeta, so a residue without a Cbeta first gets one built and then
     * removed; that still deletes any CA hydrogen that lay near the computed Cbeta position.
     */
    private static void removeCbeta(Residue r) {
        Atom a = getOrCreateCbeta(r);
        if (a != null) {
            getProtein(r).removeAtomsAndBonds(Collections.singletonList(a));
        }
        invalidateProtein(r);
    }

    private static void invalidateProtein(Residue r) {
        getProtein(r).invalidate(false);
    }

    /**
     * Builds an sp3 carbon at the computed Cbeta position, adds it to both protein and residue,
     * and bonds it to CA.
     */
    private static Atom createCbeta(Residue r) {
        Vector3 Cb = computeCbetaPosition(r);
        Atom a = new Atom(Cb);
        BasicAtomType type = BasicAtomType.getInstance(Element.C,
                                                       BasicAtomType.HybridizationType.SP3,
                                                       BasicAtomType.Aromaticity.NON_AROMATIC,
                                                       0.0, BasicAtomType.HydrogenBondType.UNDEFINED);
        a.setBasicType(type);
        a.setSourceType(createSourceType(r));
        // Check if there are hydrogen atoms in atom coordinates and remove if necessary
        Protein protein = getProtein(r);
        // A CA hydrogen closer than 0.8 Å to the new carbon would overlap it, so it is removed
        // first.
        for (Atom n : protein.getNeighbours(r.getBackboneCA())) {
            if (n.isH() && Vector3.length(n.getPosition(), a.getPosition()) < 0.8) {
                protein.removeAtomsAndBonds(Collections.singletonList(n));
            }
        }
        protein.addAtom(a);
        r.addAtom(a);
        Bond b = new Bond(a, r.getBackboneCA(), Bond.BondType.SINGLE);
        protein.addBond(b);
        protein.invalidate(true);
        return a;
    }

    private static Atom getOrCreateCbeta(Residue r) {
        Atom a = ResidueUtils.getCbeta(r);
        if (a != null) {
            return a;
        }
        return createCbeta(r);
    }

    /**
     * Carries over CA's B-factor and alignment probability through the accessors below, so a
     * non-predicted CA gives its temperature factor and 1.0.
     */
    private static PredictionSourceType createSourceType(Residue r) {
        Atom a = r.getBackboneCA();
        double bFactor = getBFactor(a);
        double alignmentProbability2 = getAlignmentProbability2(a);
        return new PredictionSourceType("CB", 0, bFactor, alignmentProbability2,
                                        Double.NEGATIVE_INFINITY);

    }

    /**
     * Template frame: CA at the origin, N and C at fixed offsets, Cbeta at (0, 0, 1.53). The
     * Kabsch fit of the template onto the real CA, N and C gives a matrix that carries the
     * template Cbeta into the residue's frame. Requires CA, N and C.
     */
    static Vector3 computeCbetaPosition(Residue r) {
        List<Vector3> dest = new ArrayList<>();
        dest.add(new Vector3(0, 0, 0));
        dest.add(new Vector3(-1.3582, 0, -0.51052));
        dest.add(new Vector3(0.783, -1.197, -0.524));
        List<Vector3> src = new ArrayList<>();
        src.add(r.getBackboneCA().getPosition());
        src.add(r.getBackboneN().getPosition());
        src.add(r.getBackboneC().getPosition());

        MutableMatrix4 transformMatrix = KabschAlignment.alignPositions(dest, src);
        Vector3 Cb = MutableMatrix4.multiply(transformMatrix, new Vector3(0, 0, 1.53));
        return Cb;
    }

    /**
     * Returns the library potential that was chosen, or null for GLY, ALA, CUSTOM or an incomplete
     * backbone. In those null cases the residue type is still set to the target, and the side
     * chain stays stripped.
     */
    static RotamerPotential applyRotamer(ResidueType type, Residue r, double phi, double psi) {
        Protein protein = getProtein(r);
        removeSideChain(r);
        RotamerPotential targetRotamerPotential = null;
        if (type != ResidueType.CUSTOM && hasFullBackbone(r)) {
            if (type == ResidueType.GLY) {
                removeCbeta(r);
            } else if (type == ResidueType.ALA) {
                HydrogenAdder.addNewHydrogens(protein, getOrCreateCbeta(r));
            } else {
                // Alignment must happen before removeCbeta, because computeAlignment fits on the
                // existing Cbeta; the rotamer's own CB then takes its place.
                targetRotamerPotential = selectPotential(type, phi, psi);
                RotamerPotential rpCopy = new RotamerPotential(targetRotamerPotential);
                MutableMatrix4 transformMatrix = computeAlignment(r);
                Rotamer newRotamer = RotamerUtils.transform(transformMatrix, rpCopy.getRotamer());
                removeCbeta(r);
                List<Atom> backboneAtoms = new ArrayList<>();
                // Rotamer atoms named CA, N, C and O are only collected, so the residue keeps its
                // own backbone.
                for (Atom a2 : newRotamer.getAtoms()) {
                    if (a2.getAtomName().trim().equals("CA") || //
                            a2.getAtomName().trim().equals("N") || //
                            a2.getAtomName().trim().equals("C") || //
                            a2.getAtomName().trim().equals("O")) {
                        backboneAtoms.add(a2);
                        continue;
                    }

                    protein.addAtom(a2);
                    r.addAtom(a2);
                }
                // Bonds touching a skipped rotamer backbone atom would point at atoms outside the
                // protein, so they are dropped.
                for (Bond bond : newRotamer.getBonds()) {
                    if (backboneAtoms.contains(bond.getAtom1()) ||
                        backboneAtoms.contains(bond.getAtom2())) {
                        continue;
                    }
                    protein.addBond(bond);
                }
                // The CA–CB bond dropped above is rebuilt here against the residue's own CA.
                for (Atom a : newRotamer.getAtoms()) {
                    if (a.getAtomName().trim().equals("CB")) {
                        Bond bond = new Bond(r.getBackboneCA(), a, Bond.BondType.SINGLE);
                        protein.addBond(bond);
                    }
                }
                // For proline, CD is bonded to the backbone N to close the ring, and the hydrogens
                // on N are then removed.
                if (type == ResidueType.PRO) {
                    for (Atom a : newRotamer.getAtoms()) {
                        if (a.getAtomName().trim().equals("CD")) {
                            Bond bond = new Bond(r.getBackboneN(), a, Bond.BondType.SINGLE);
                            protein.addBond(bond);
                        }
                    }
                    for (Atom a : protein.getNeighboursCached(r.getBackboneN())) {
                        if (a.isH()) {
                            protein.removeAtomsAndBonds(Collections.singletonList(a));
                        }
                    }
                } else if (r.getResidueType() == ResidueType.PRO) {
                    protein.invalidate(true);
                    HydrogenAdder.addNewHydrogens(protein, r.getBackboneN());
                }
            }
            // Runs for every built type, including GLY right after its Cbeta was removed.
            protein.invalidate(true);
            HydrogenAdder.addNewHydrogens(protein, r.getBackboneCA());
        }
        r.setResidueType(type);
        protein.invalidate(true);

        return targetRotamerPotential;
    }

    static boolean hasFullBackbone(Residue r) {
        // Any count other than 4 skips rebuilding in applyRotamer.
        return r.getBackboneAtoms().size() == 4;
    }

    /**
     * Uses the same template as computeCbetaPosition, but its third point is the Cbeta on the z
     * axis instead of C. The rotamer's library coordinates, expressed in that frame, therefore
     * land on the residue. Creates a Cbeta if none exists.
     */
    static MutableMatrix4 computeAlignment(Residue r) {
        Atom a = getOrCreateCbeta(r);
        List<Vector3> dest = new ArrayList<>();
        // static position for relevant atoms
        dest.add(new Vector3(0, 0, 0));
        dest.add(new Vector3(-1.3582, 0, -0.51052));
        dest.add(new Vector3(0, 0, 1.53));
        List<Vector3> src = new ArrayList<>();
        // dynamic positions for the same atoms, respectively
        src.add(r.getBackboneCA().getPosition());
        src.add(r.getBackboneN().getPosition());
        src.add(a.getPosition());

        return KabschAlignment.alignPositions(dest, src);
    }

    /**
     * The comparison is strictly greater than a start of 0.0, so a potential with probability 0 is
     * never picked and ties keep the earlier entry. For example, 0.2, 0.5, 0.5 picks the first
     * 0.5. If no potential of the type scores above 0, the method throws.
     */
    private static RotamerPotential selectPotential(ResidueType type, double phi, double psi) {
        RotamerPotential targetRp = null;
        double targetScore = 0.0;
        for (RotamerPotential rp : RotamerLibrary.getPotentials()) {
            if (rp.getRotamer().getResidueType() != type) {
                continue;
            }
            if (rp.getProbability(phi, psi) > targetScore) {
                targetScore = rp.getProbability(phi, psi);
                targetRp = rp;
            }
        }
        if (targetRp == null) {
            throw new IllegalArgumentException("No rotamer found for " + type);
        }
        return targetRp;
    }

    /**
     * Returns NaN for a null atom or a missing source type; otherwise returns the occupancy of
     * whatever kind of source type the atom has.
     */
    public static double getOccupancy2(Atom a) {
        if (a == null || a.getSourceType() == null) {
            return Double.NaN;
        }
        return a.getSourceType().getOccupancy();
    }

    /**
     * A predicted atom reports its stored B-factor, and any other atom reports its temperature
     * factor.
     */
    public static double getBFactor(Atom a) {
        if (a == null) {
            return Double.NaN;
        }
        if (isPredicted(a)) {
            return ((PredictionSourceType) a.getSourceType()).getbFactor();
        }
        return a.getTemperature();
    }

    static boolean isPredicted(Atom a) {
        return a.getSourceType() instanceof PredictionSourceType;
    }

    public static double getAlignmentProbability2(Atom a) {
        if (a == null) {
            return Double.NaN;
        }
        if (isPredicted(a)) {
            return ((PredictionSourceType) a.getSourceType()).getAlignmentProbability();
        }
        // Atoms that were not predicted count as fully aligned.
        return 1.0;
    }

    public static double getEnergyScore2(Atom a) {
        if (a == null) {
            return Double.NaN;
        }
        if (isPredicted(a)) {
            return ((PredictionSourceType) a.getSourceType()).getEnergyScore();
        }
        // Atoms that were not predicted get negative infinity rather than NaN.
        return Double.NEGATIVE_INFINITY;
    }
}
