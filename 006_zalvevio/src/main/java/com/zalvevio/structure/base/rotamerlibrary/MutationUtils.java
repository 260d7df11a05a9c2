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

/**
 * Internal class for mutating residues
 *
 */
public final class MutationUtils {

    private MutationUtils() {

    }

    /**
     * Removes every atom except the backbone, backbone hydrogens, CB and OXT from the parent
     * protein. If the residue was a disulfide-bonded cysteine, the partner sulfur gets new
     * hydrogens for the bond it lost.
     */
    private static void removeSideChainFromParent(Residue residue) {
        Protein parent = getParent(residue);
        Atom cBeta = ResidueUtils.getCbeta(residue);
        List<Atom> sideChainAtoms = new ArrayList<Atom>();
        for (Atom atom : residue.getAtoms()) {
            if (residue.getBackboneAtoms().contains(atom) ||
                    ResidueUtils.isBackboneHydrogen(atom, residue) ||
                    atom == cBeta ||
                    atom.getAtomName().trim().equals("OXT")) {
                continue;
            }
            sideChainAtoms.add(atom);
        }
        // Must be looked up before removeAtomsAndBonds, because once this residue's sulfur is gone
        // its bonded partner can no longer be found.
        Atom disulfideBonded = getDisulfideBonded(residue);
        parent.removeAtomsAndBonds(sideChainAtoms);
        if (disulfideBonded != null) {
            // Invalidate first so the hydrogen adder works on the structure without the removed
            // atoms.
            parent.invalidate(true);
            HydrogenAdder.addNewHydrogens(parent, disulfideBonded);
        }
        parent.invalidate(true);
    }

    private static Protein getParent(Residue residue) {
        return residue.getParentChain().getParent();
    }

    /**
     * Returns the first sulfur heavy-bonded to a sulfur of this residue, or null for non-CYS
     * residues and unbonded cysteines.
     */
    private static Atom getDisulfideBonded(Residue residue) {
        if (residue.getResidueType() == ResidueType.CYS) {
            for (Atom atom : residue.getAtoms()) {
                if (atom.getElement() == Element.S) {
                    for (Atom nb : getParent(residue).getHeavyNeighboursCached(atom)) {
                        if (nb.isS()) {
                            return nb;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * A residue without CB still goes through createCbeta, so nearby hydrogens within 0.8 of the
     * synthetic position are removed before the new CB is removed again.
     */
    private static void removeCbetaFromParent(Residue residue) {
        Atom cBeta = getOrCreateCbeta(residue);
        if (cBeta != null) {
            getParent(residue).removeAtomsAndBonds(Collections.singletonList(cBeta));
        }
        invalidateParent(residue);
    }

    private static void invalidateParent(Residue residue) {
        getParent(residue).invalidate(false);
    }

    /**
     * Places an sp3 carbon at the ideal CB position and bonds it to CA. The atom is added to both
     * the protein and the residue, which must stay consistent.
     */
    private static Atom createCbeta(Residue residue) {
        Vector3 cBetaPosition;
        cBetaPosition = getSyntheticCbetaPosition(residue);
        final Atom cBeta = new Atom(cBetaPosition);
        cBeta.setBasicType(BasicAtomType.getInstance(Element.C,
                BasicAtomType.HybridizationType.SP3,
                BasicAtomType.Aromaticity.NON_AROMATIC, 0.0,
                BasicAtomType.HydrogenBondType.UNDEFINED));
        cBeta.setSourceType(createPredictionSourceTypeForSyntheticCbeta(residue));
        //remove clashing hydrogen atoms first
        final Protein parent = getParent(residue);
        // Hydrogens this close to the new CB occupy its place and would give an impossible
        // overlap.
        for (Atom atom : parent.getNeighbours(residue.getBackboneCA())) {
            if (atom.isH() && Vector3.length(atom.getPosition(), cBeta.getPosition()) < 0.8) {
                parent.removeAtomsAndBonds(Collections.singletonList(atom));
            }
        }
        parent.addAtom(cBeta);
        residue.addAtom(cBeta);
        parent.addBond(new Bond(cBeta, residue.getBackboneCA(), Bond.BondType.SINGLE));
        parent.invalidate(true);
        return cBeta;
    }

    private static Atom getOrCreateCbeta(Residue residue) {
        final Atom cbeta = ResidueUtils.getCbeta(residue);
        if (cbeta != null) {
            return cbeta;
        }
        return createCbeta(residue);
    }

    /**
     * Creates prediction source type object for a synthetic CBeta atom, based on the values of the CAlpha atom.
     *
     * @param residue the residue with a synthetic CBeta atom
     * @return a PredictionSourceType object describing the quality of the synthetic atom
     */
    private static PredictionSourceType createPredictionSourceTypeForSyntheticCbeta(final Residue residue) {
        Atom cAlpha = residue.getBackboneCA();
        final double cAlphaBFactor = MutationUtils.getBFactor(cAlpha);
        final double cAlphaAlignmentProbability = MutationUtils.getAlignmentFactor(cAlpha);
        // Occupancy is 0 and the energy score is negative infinity. B-factor and alignment
        // probability are copied from CA, so the synthetic atom is rated as reliable as its CA.
        return new PredictionSourceType("CB", 0.0, cAlphaBFactor, cAlphaAlignmentProbability, Double.NEGATIVE_INFINITY);
    }

    /**
     * Kabsch-fits an ideal CA/N/C template, with CA at the origin, onto the residue's CA, N and C.
     * The template point (0, 0, 1.53) then maps to a CB 1.53 from CA. Both lists must be in the
     * same CA, N, C order.
     */
    static Vector3 getSyntheticCbetaPosition(Residue residue) {

        List<Vector3> fromPosition = new ArrayList<Vector3>();
        fromPosition.add(new Vector3(0.000, 0.000, 0.000)); //CA
        fromPosition.add(new Vector3(-1.3582, 0.000, -0.51052)); //N
        fromPosition.add(new Vector3(0.783, -1.197, -0.524)); //C
        List<Vector3> toPosition = new ArrayList<Vector3>();
        toPosition.add(residue.getBackboneCA().getPosition());
        toPosition.add(residue.getBackboneN().getPosition());
        toPosition.add(residue.getBackboneC().getPosition());

        final MutableMatrix4 rotationAndTranslation = KabschAlignment.alignPositions(fromPosition, toPosition);
        Vector3 cBetaPosition = MutableMatrix4.multiply(rotationAndTranslation, new Vector3(0.000, 0.000, 1.53));
        return cBetaPosition;

    }

    /**
     * The side chain is always stripped, and the type is always set to rt, even when rt is CUSTOM
     * or the backbone is incomplete; in those cases no new atoms are built. Returns the library
     * potential that was used, or null for GLY, ALA, CUSTOM and unmutatable residues.
     */
    static RotamerPotential mutate(ResidueType rt, Residue residue, final double phi, final double psi) {
        Protein parent = getParent(residue);

        removeSideChainFromParent(residue);
        RotamerPotential rotamerPotential = null;

        final boolean canMutate = isResidueMutatable(residue);
        if (rt != ResidueType.CUSTOM && canMutate) {
            if (rt == ResidueType.GLY) {
                removeCbetaFromParent(residue);
            } else if (rt == ResidueType.ALA) {
                //For a mutation to ALA, use the existing or a synthetic CB position
                HydrogenAdder.addNewHydrogens(parent, getOrCreateCbeta(residue));
            } else {

                //Construct sidechain using rotamer geometry
                rotamerPotential = sampleRotamerByMostProbable(rt, phi, psi);
                // Work on a copy so that the shared library entry is not the rotamer handed to
                // rotateAndTranslate.
                RotamerPotential copiedPotential = new RotamerPotential(rotamerPotential);
                // The orientation needs the current or a synthetic CB, so this must run before
                // removeCbetaFromParent.
                Rotamer rotatedRotamer = RotamerUtils.rotateAndTranslate(getRotationMatrix(residue), copiedPotential.getRotamer());
                // The rotamer supplies its own CB, so the old one is dropped.
                removeCbetaFromParent(residue);
                // now, add atoms and bonds that aren't backbone atoms
                List<Atom> rotamerBackboneAtoms = new ArrayList<Atom>();
                // The residue keeps its own N, CA, C and O; the rotamer's copies are never added.
                for (Atom atom : rotatedRotamer.getAtoms()) {

                    if (atom.getAtomName().trim().equals("CA")
                            || atom.getAtomName().trim().equals("N")
                            || atom.getAtomName().trim().equals("C")
                            || atom.getAtomName().trim().equals("O")) {
                        rotamerBackboneAtoms.add(atom);
                    } else {
                        parent.addAtom(atom);
                        residue.addAtom(atom);
                    }
                }
                // Bonds to the unadded rotamer backbone atoms are skipped. The CA–CB link is
                // rebuilt against the residue's own CA below.
                for (Bond bond : rotatedRotamer.getBonds()) {
                    if (rotamerBackboneAtoms.contains(bond.getAtom1()) || rotamerBackboneAtoms.contains(bond.getAtom2())) {
                        continue;
                    }
                    parent.addBond(bond);
                }
                for (Atom atom : rotatedRotamer.getAtoms()) {
                    if (atom.getAtomName().trim().equals("CB")) {
                        parent.addBond(new Bond(residue.getBackboneCA(), atom, Bond.BondType.SINGLE));
                    }
                }

                // The proline ring closes through CD onto backbone N, so N must lose its hydrogen.
                if (rt == ResidueType.PRO) { //add bond to backbone N and remove hydrogens previously bonded to N
                    for (Atom atom : rotatedRotamer.getAtoms()) {
                        if (atom.getAtomName().trim().equals("CD")) {
                            parent.addBond(new Bond(residue.getBackboneN(), atom, Bond.BondType.SINGLE));
                        }
                    }
                    for (Atom atom : parent.getNeighboursCached(residue.getBackboneN())) {
                        if (atom.isH()) {
                            parent.removeAtomsAndBonds(Collections.singletonList(atom));
                        }
                    }
                } else if (residue.getResidueType() == ResidueType.PRO) { //add hydrogens to backbone N when mutating away from proline
                    parent.invalidate(true);
                    HydrogenAdder.addNewHydrogens(parent, residue.getBackboneN());
                }
            }
            parent.invalidate(true);

            //add hydrogens
            HydrogenAdder.addNewHydrogens(parent, residue.getBackboneCA());
        }
        residue.setResidueType(rt);
        parent.invalidate(true);
        return rotamerPotential;
    }

    static boolean isResidueMutatable(Residue residue) {
        // Mutation needs exactly four backbone atoms; anything else leaves the residue unbuilt.
        return residue.getBackboneAtoms().size() == 4;
    }

    /**
     * Maps the rotamer frame (CA at the origin, N, and CB at (0, 0, 1.53)) onto the residue's CA,
     * N and CB. This creates a CB in the protein if none exists.
     */
    static MutableMatrix4 getRotationMatrix(Residue residue) {
        Atom cBeta = getOrCreateCbeta(residue);
        List<Vector3> fromPosition = new ArrayList<Vector3>();
        fromPosition.add(new Vector3(0.000, 0.000, 0.000)); //CA
        fromPosition.add(new Vector3(-1.3582, 0.000, -0.51052)); //N
        fromPosition.add(new Vector3(0.000, 0.000, 1.53)); //CB
        List<Vector3> toPosition = new ArrayList<Vector3>();
        toPosition.add(residue.getBackboneCA().getPosition());
        toPosition.add(residue.getBackboneN().getPosition());
        toPosition.add(cBeta.getPosition());
        return KabschAlignment.alignPositions(fromPosition, toPosition);

    }

    /**
     * Strict > keeps the first of equal maxima, and a type whose probabilities are all 0 at this
     * phi/psi throws IllegalArgumentException.
     */
    private static RotamerPotential sampleRotamerByMostProbable(final ResidueType resType, final double phi, final double psi) {
        double currentProb = 0;
        RotamerPotential currentRotamerPotential = null;
        for (final RotamerPotential rp : RotamerLibrary.getRotamerPotentials()) {
            if (rp.getRotamer().getResidueType() != resType) {
                continue;
            }
            if (rp.getProbabilityOfRotamerGivenBackbone(phi, psi) > currentProb) {
                currentRotamerPotential = rp;
                currentProb = rp.getProbabilityOfRotamerGivenBackbone(phi, psi);
            }
        }

        if (currentRotamerPotential == null) {
            throw new IllegalArgumentException("No rotamer found for " + resType);
        }
        return currentRotamerPotential;
    }

    /**
     * Extracts occupancy information for an atom describing either a crystal structure experiment or a structure
     * prediction.
     *
     * @param atom The Atom in question.
     * @return The Occupancy of the atom or NaN if it is not set.
     */

    public static double getOccupancy(final Atom atom) {
        if (atom == null || atom.getSourceType() == null) {
            return Double.NaN;
        }
        return atom.getSourceType().getOccupancy();
    }

    /**
     * Extracts B-factor information for an atom describing either a crystal structure experiment or a structure
     * prediction.
     *
     * @param atom The Atom in question.
     * @return The B-factor of the atom or NaN if the atom is null.
     */

    public static double getBFactor(final Atom atom) {
        if (atom == null) {
            return Double.NaN;
        }

        if (isPredictionType(atom)) {
            return ((PredictionSourceType) atom.getSourceType()).getbFactor();
        }

        // Non-prediction atoms report their temperature factor.
        return atom.getTemperature();
    }

    /**
     * Determines if the atom source type is a prediction source type.
     *
     * @param atom The Atom in question.
     * @return true if the atom.getSourceType() is an instance of {@link com.zalvevio.api.structure.base.datatypes.PredictionSourceType}.
     */
    static boolean isPredictionType(final Atom atom) {
        return (atom.getSourceType() instanceof PredictionSourceType);
    }

    /**
     * Extracts information concerning the certainty of the assigned location of an atom either from a crystal
     * structure experiment or a structure prediction.
     *
     * @param atom The Atom in question.
     * @return The certainty that the atom's assigned location is correct (value between 0 (low certainty) and 1 (high
     * certainty)) or 1 if the structure is derived from a crystal structure experiment
     */
    public static double getAlignmentFactor(final Atom atom) {
        if (atom == null) {
            return Double.NaN;
        }
        if (isPredictionType(atom)) {
            return ((PredictionSourceType) atom.getSourceType()).getAlignmentProbability();
        }

        // Atoms not from a prediction count as fully certain.
        return 1;
    }


    /**
     * Extracts the energy score information of a side chain conformation either from a crystal
     * structure experiment or a structure prediction.
     *
     * @param atom The Atom in question.
     * @return The energy score of the side chain conformation for predicted structures or
     * <code>Double.NEGATIVE_INFINITY</code> if the structure is derived from a crystal structure experiment.
     */
    public static double getClashFactor(final Atom atom) {
        if (atom == null) {
            return Double.NaN;
        }
        if (isPredictionType(atom)) {
            return ((PredictionSourceType) atom.getSourceType()).getEnergyScore();
        }

        return Double.NEGATIVE_INFINITY;
    }


}
