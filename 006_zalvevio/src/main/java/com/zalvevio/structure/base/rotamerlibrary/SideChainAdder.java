package com.zalvevio.structure.base.rotamerlibrary;

import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.Bond;
import com.zalvevio.api.structure.base.datatypes.Chain;
import com.zalvevio.api.structure.base.datatypes.Element;
import com.zalvevio.api.structure.base.datatypes.MoleculeAtom;
import com.zalvevio.api.structure.base.datatypes.PredictionSourceType;
import com.zalvevio.api.structure.base.datatypes.Protein;
import com.zalvevio.api.structure.base.datatypes.Residue;
import com.zalvevio.api.structure.base.datatypes.ResidueType;
import com.zalvevio.api.structure.base.datatypes.SourceType;
import com.zalvevio.api.structure.base.math.Vector3;
import com.zalvevio.api.structure.base.utils.Logger;
import com.zalvevio.api.structure.base.utils.ResidueUtils;
import com.zalvevio.api.structure.base.utils.UniformGridProximitySearch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public final class SideChainAdder {

    /**
     * A pair of atoms is recorded as neighbours only when their distance, or its lower bound, is
     * below this value.
     */
    private static final double PLANTS_DISTANCE_THRESHOLD = 5.5; // Measured in Ångström.

    /**
     * The fixed seed makes Monte Carlo runs repeatable for the same input and residue order.
     */
    private Random random = new Random(5);

    private boolean repairResidues;

    private List<Chain> chainList = new ArrayList<Chain>();

    private Set<Residue> freeToMutate = new HashSet<Residue>();

    private List<MutatingResidue> mutatingResidues = new ArrayList<MutatingResidue>();

    private List<MutatingResidue> predictedResidues = new ArrayList<MutatingResidue>();

    private Map<Atom, Atom> sulfurToCbeta = new HashMap<Atom, Atom>();

    private Map<Atom, Double> atomToDistanceBound = new HashMap<Atom, Double>();

    private Map<Atom, MutatingAtom> atomToMutatingAtom = new HashMap<Atom, MutatingAtom>();

    private Map<MutatingResidue, Chain> mapPredictedResidueToChain = new HashMap<MutatingResidue, Chain>();

    /**
     * Initializes the side chain adder.
     * @param repairResidues Indicates if residues with missing atoms should be re-packed.
     */
    public SideChainAdder(boolean repairResidues) {
        this.repairResidues = repairResidues;
    }

    /**
     * Add the chain and corresponding sequence to the list of chains to be optimized for potential side chains. Note
     * that mutatable residues have to be set up using {@link #addChainForOptimization(Chain, List, Set)} prior to
     * calling {@link #mutate()}.
     *
     * @param chain       Chain for which side chains should be added
     * @param sequence    Sequence indicating which residues that should and should not have side chain atoms on the new
     *                    chain.
     * @param freeToMutate Set containing residues which may be mutated.
     */
    public void addChainForOptimization(Chain chain, List<ResidueType> sequence, Set<Residue> freeToMutate) {
        if (chain.getResidues().size() != sequence.size()) {
            throw new IllegalArgumentException(String
                    .format("Input chain (length %d) and sequence (length %d) must be the same length",
                            chain.getResidues().size(), sequence.size()));
        }
        // The caller's set is modified here: every residue whose type differs from the target
        // sequence is added to it.
        for (int i = 0; i < chain.getResidues().size(); i++) {
            Residue residue = chain.getResidues().get(i);
            if (residue.getResidueType() != sequence.get(i)) {
                freeToMutate.add(residue);
            }
        }
        chainList.add(chain);
        // This must happen before setUpMutations, because it and shouldBeRepaired read
        // this.freeToMutate.
        this.freeToMutate.addAll(freeToMutate);
        setUpMutations(chain, sequence);
    }

    /**
     * Set up mutations for a chain. This means to add rotamers to the MutatingResidues and caching predicted residues
     * and potential disulfides.
     *
     * @param chain    Chain for which side chains should be added
     * @param sequence Sequence indicating which residues that should and should not have side chain atoms on the new
     *                 chain
     */
    private void setUpMutations(Chain chain, List<ResidueType> sequence) {
        List<Residue> residueList = chain.getResidues();
        // Prepare chain to score.
        List<MutatingResidue> newMutatingResidues = new ArrayList<MutatingResidue>();
        for (int i = 0; i < residueList.size(); i++) {
            Residue r = residueList.get(i);
            // shouldBeRepaired excludes free-to-mutate residues, so each residue matches at most
            // one of these conditions.
            if (freeToMutate.contains(r) || shouldBeRepaired(r)) {
                ResidueType rt = sequence.get(i);
                Residue prevResidue = null;
                Residue nextResidue = null;

                if (i > 0) {
                    prevResidue = residueList.get(i - 1);
                }

                if (i < residueList.size() - 1) {
                    nextResidue = residueList.get(i + 1);
                }

                // Phi and psi stay 0 at chain ends or whenever the backbone does not allow them to
                // be calculated.
                double phi = 0;
                double psi = 0;

                if (ResidueUtils.canCalculatePhiPsi(prevResidue, r, nextResidue)) {
                    phi = ResidueUtils.calculatePhi(prevResidue, r);
                    psi = ResidueUtils.calculatePsi(r, nextResidue);
                } else {
                    phi = 0;
                    psi = 0;
                }

                // This snapshot is taken before MutationUtils.mutate, so it holds the atoms the
                // residue had before that call.
                List<Atom> knownAtoms = new ArrayList<Atom>(r.getAtoms());
                RotamerPotential rp = MutationUtils.mutate(rt, r, phi, psi);

                // The type is read after MutationUtils.mutate.
                if (RotamerUtils.isRotameric(r.getResidueType()) && MutationUtils.isResidueMutatable(r)) {
                    MutatingResidue mutatingResidue = new MutatingResidue(r, rp, this, phi, psi);
                    if (shouldBeRepaired(r)) {
                        // Only repaired residues are constrained by their known atoms; mutated
                        // residues may take any rotamer.
                        mutatingResidue.constrainRotamersByKnownAtoms(knownAtoms);
                    }
                    mutatingResidues.add(mutatingResidue);
                    newMutatingResidues.add(mutatingResidue);
                    mapPredictedResidueToChain.put(mutatingResidue, chain);
                }
            }
        }
        // The new mutating residues are placed first in the predicted list, so predictedResidues
        // always contains every mutating residue.
        cacheAllPredictedResidues(chain, newMutatingResidues);
        cachePotentialDisulfides(chain);
    }

    /**
     * Cache all the predicted residues within a chain.
     *
     * @param chain                Chain with predicted residues
     * @param newMutatingResidues Subset of new predicted residues
     */
    private void cacheAllPredictedResidues(Chain chain, List<MutatingResidue> newMutatingResidues) {
        List<MutatingResidue> newPredictedResidues = new ArrayList<MutatingResidue>(newMutatingResidues);
        for (Residue r : chain.getResidues()) {
            // A residue that is neither mutated nor repaired still joins the predicted set if any
            // of its atoms has a prediction source. It is wrapped without a rotamer potential.
            if (!freeToMutate.contains(r) && !shouldBeRepaired(r)) {
                if (ResidueUtils.getCbeta(r) != null && RotamerUtils.isRotameric(r.getResidueType())
                        && MutationUtils.isResidueMutatable(r)) {
                    for (Atom a : r.getAtoms()) {
                        // A residue with any predicted atom counts as predicted.
                        if (a.getSourceType() instanceof PredictionSourceType) {
                            MutatingResidue predictedResidue = new MutatingResidue(r);
                            newPredictedResidues.add(predictedResidue);
                            mapPredictedResidueToChain.put(predictedResidue, chain);
                            break;
                        }
                    }
                }
            }
        }
        predictedResidues.addAll(newPredictedResidues);
    }

    /**
     * Keep a mapping of potentially disulfide-bonding sulfurs to their corresponding c-betas.
     *
     * @param chain Chain with sulfurs.
     */
    private void cachePotentialDisulfides(Chain chain) {
        for (Residue r : chain.getResidues()) {
            if (r.getResidueType() == ResidueType.CYS) {
                // Only the first sulfur atom of a cysteine is recorded.
                Atom sulfur = null;
                for (Atom a : r.getAtoms()) {
                    if (a.getElement() == Element.S) {
                        sulfur = a;
                        break;
                    }
                }
                // A cysteine with no Cβ or no sulfur is left out of the map.
                if (ResidueUtils.getCbeta(r) != null && sulfur != null) {
                    sulfurToCbeta.put(sulfur, ResidueUtils.getCbeta(r));
                }
            }
        }
    }

    /**
     * Set the mutating residues greedily to their optimal rotamers and close down mutations.
     */
    public void mutate() {
        calculateNeighbors();
        // Minimization is requested, but prolines are never minimized (see mutateGreedily).
        mutateGreedily(true);
        closeDownMutations();
    }

    /**
     * Set the mutating residues to the selected rotamers and close down mutations.
     */
    void mutateToSelectedRotamer(RotamerPotential rotamerPotential, boolean minimize) {
        calculateNeighbors();
        for (MutatingResidue mr : mutatingResidues) {
            mr.setPositionToRotamer(rotamerPotential, true);
        }
        closeDownMutations();
    }

    /**
     * Sets the mutating residues to optimal positions greedily (without considering other optimizations).
     *
     * @param minimize Indicates if rotamer positions should be energy-minimized before scored.
     */
    void mutateGreedily(boolean minimize) {
        for (MutatingResidue mr : mutatingResidues) {
            // Prolines are never minimized, whatever the flag says.
            mr.setPositionToOptimal(minimize && mr.getResidueType() != ResidueType.PRO);
        }
        for (Chain chain: chainList) {
            // The parent proteins are invalidated after atom positions change.
            chain.getParent().invalidate(true);
        }
    }

    /**
     * Find all atoms that could clash or form a bond with predicted residues to be optimized. These interactions are
     * stored in a divided space.
     *
     * @param interactingAtoms Atoms that may interact with the predicted residues.
     */
    public void setUpInteractingAtoms(List<MoleculeAtom> interactingAtoms) {
        Logger.time();

        List<MutatingAtom> mutatingAtoms = new ArrayList<MutatingAtom>();
        Set<MutatingAtom> freeToMoveMutatingAtoms = new HashSet<MutatingAtom>();
        List<Vector3> mutatingAtomPositions = new ArrayList<Vector3>();

        for (MutatingResidue mr : predictedResidues) {
            for (MutatingAtom mutatingAtom : mr.getAtoms()) {
                mutatingAtoms.add(mutatingAtom);
                mutatingAtomPositions.add(mutatingAtom.getAtom().getPosition());
            }
        }

        for (MutatingResidue mr : mutatingResidues) {
            for (MutatingAtom mutatingAtom : mr.getAtoms()) {
                freeToMoveMutatingAtoms.add(mutatingAtom);
            }
        }

        // The grid uses 4 Å cells. findApproximate can return atoms beyond the radius, so the
        // exact distance is checked below.
        UniformGridProximitySearch<MutatingAtom> grid = new UniformGridProximitySearch<MutatingAtom>(4.0);
        grid.setPositions(mutatingAtomPositions, mutatingAtoms);

        for (MoleculeAtom interactingAtom : interactingAtoms) {
            if (interactingAtom.getAtom().isH()) {
                continue;
            }
            for (MutatingAtom mutatingAtom : grid
                .findApproximate(interactingAtom.getAtom().getPosition(), 17.0)) {
                if (mutatingAtom.getAtom().isH()) {
                    continue;
                }
                double lowerBoundDistance = mutatingAtom.getAtom().getPosition()
                    .subtractBy(interactingAtom.getAtom().getPosition()).length();

                // Because && binds tighter than ||, this reads (d < 17 and free to move) or d <
                // 5.5. Free-to-move atoms collect neighbours up to 17 Å away; other predicted
                // atoms collect them only within 5.5 Å.
                if ((lowerBoundDistance < 17.0) && freeToMoveMutatingAtoms
                    .contains(mutatingAtom) || lowerBoundDistance < PLANTS_DISTANCE_THRESHOLD) {

                    // Each atom gets a single MutatingAtom wrapper, and every residue that
                    // neighbours it shares that wrapper.
                    if (atomToMutatingAtom.containsKey(interactingAtom.getAtom())) {
                        mutatingAtom.addNeighbor(atomToMutatingAtom.get(interactingAtom.getAtom()));
                    } else {
                        MutatingAtom newMutatingAtom = new MutatingAtom(interactingAtom.getMolecule(),
                            interactingAtom.getAtom());
                        atomToMutatingAtom.put(interactingAtom.getAtom(), newMutatingAtom);
                        mutatingAtom.addNeighbor(newMutatingAtom);
                    }
                }
            }
        }
        Logger.time(" calculating interacting atoms with grid");
    }

    /**
     * Add side chains by Monte Carlo optimization.
     */
    public void mutateAll() {
        Logger.time();
        calculateNeighbors();
        Logger.time("Calculating neighbors");
        optimizeMonteCarlo();
        closeDownMutations();
    }

    /**
     * Indicates if a residue should be repaired by the side chain adder.
     *
     * @param r Residue to be held up to light.
     * @return True if it should be repaired; false if not.
     */
    private boolean shouldBeRepaired(Residue r) {
        // A residue is repaired only when repairing is enabled, atoms are missing, and the residue
        // is not already free to mutate.
        return repairResidues && ResidueUtils.isMissingAtoms(r) && !freeToMutate.contains(r);
    }

    /**
     * Determine the neighbouring atoms of the rotameric atoms of all predicted residues.
     */
    private void calculateNeighbors() {
        // First map all atoms of predicted residues to their mutating atoms.
        for (MutatingResidue mr : predictedResidues) {
            // Predicted atoms are mapped first, so the neighbour search below reuses their
            // wrappers instead of creating new ones.
            for (MutatingAtom ma : mr.getAtoms()) {
                Atom a = ma.getAtom();
                atomToMutatingAtom.put(a, ma);
            }
        }

        // Cache all the maximum distances from cbeta
        for (Residue residue : getAllResidues()) {
            for (Atom a : residue.getAtoms()) {
                if (!a.isH()) {
                    String atomType = a.getAtomName().trim();
                    // A bound of -100 is added to the distance in the lower-bound formula. For
                    // example, 4 Å + 100 = 104, which exceeds 5.5, so OXT never becomes a
                    // neighbour where its own bound is used.
                    if (atomType.equals("OXT")) { // Terminal oxygen gets a negative distance bound.
                        atomToDistanceBound.put(a, -100D);
                    } else {
                        atomToDistanceBound
                            .put(a, MaximumDistanceFromFixedPoint.getMaximumDistanceFromFixedPoint(atomType, residue
                                .getResidueType()));
                    }
                }
            }
        }

        // Find neighbouring atoms within the distance bounds.
        for (Chain chain : chainList) {
            for (Residue jResidue : chain.getResidues()) {
                ResidueType jResType = jResidue.getResidueType();
                Vector3 jPositionCbeta = null;

                // For non-mutatable residues the Cβ position stays null. Their Cβ distance then
                // counts as 0, so the 20 Å filter never skips them.
                if (MutationUtils.isResidueMutatable(jResidue)) {
                    Atom tempAtom = ResidueUtils.getCbeta(jResidue);
                    if (tempAtom == null) {
                        // A residue without a Cβ atom uses a synthetic position instead.
                        jPositionCbeta = MutationUtils.getSyntheticCbetaPosition(jResidue);
                    } else {
                        jPositionCbeta = tempAtom.getPosition();
                    }
                }

                for (MutatingResidue mr : predictedResidues) {
                    // The residue of mr is identified through its first atom, which is the atom at
                    // index 0.
                    Residue thisResidue = chain.getParent().getResidueForAtomCached(mr.getAtoms().get(0).getAtom());
                    if (thisResidue == null || !thisResidue.equals(jResidue)) { // Not the same residue.

                        // Index 2 is taken as the carbonyl carbon and index 0 as the nitrogen.
                        // They are used to drop peptide-bond partners below.
                        Vector3 iPositionCbeta = mr.getAtoms().get(Rotamer.getCBetaIndex()).getAtom().getPosition();
                        Atom carbonylRotamer = mr.getAtoms().get(2).getAtom();
                        Atom nitrogenRotamer = mr.getAtoms().get(0).getAtom();
                        double cbetaDistance = jPositionCbeta == null ? 0 : iPositionCbeta.subtractBy(jPositionCbeta).length();

                        double thresholdDistance = 20.0;

                        // This is a coarse Cβ–Cβ prefilter run before any per-atom work.
                        if (cbetaDistance > thresholdDistance) {
                            continue;
                        }

                        for (int i = Rotamer.firstRotamericAtomIndex(); i < mr.getAtoms().size(); i++) {
                            MutatingAtom mutatingAtom = mr.getAtoms().get(i);
                            Atom iAtom = mutatingAtom.getAtom();

                            if (!iAtom.isH()) {
                                double iDistance = atomToDistanceBound.get(iAtom);
                                // A bound below 0.1 means the atom is treated as fixed at its own
                                // position. Otherwise it may lie anywhere within that radius of
                                // its Cβ.
                                Vector3 iFixedPoint = iDistance < 0.1 ? iAtom.getPosition() : iPositionCbeta;

                                for (Atom jAtom : jResidue.getAtoms()) {
                                    // Skips hydrogens, the N bonded to this residue's carbonyl C,
                                    // and the C and O of the residue whose C is bonded to this N.
                                    if (!jAtom.isH()
                                        && !(chain.getParent().hasBondBetween(jResidue.getBackboneN(), carbonylRotamer)
                                            && jResidue.getBackboneN().equals(jAtom))
                                        && !(chain.getParent().hasBondBetween(jResidue.getBackboneC(), nitrogenRotamer)
                                            && (jResidue.getBackboneC().equals(jAtom) || jResidue.getBackboneO()
                                            .equals(jAtom)))) {
                                        double jDistance;
                                        // CUSTOM residues and residues not free to mutate get
                                        // bound 0, so their atoms sit at their current positions.
                                        if (jResType == ResidueType.CUSTOM || !freeToMutate.contains(jResidue)) {
                                            // Atoms of residues that are not free to mutate are fixed points.
                                            jDistance = 0;
                                        } else {
                                            jDistance = atomToDistanceBound.get(jAtom);
                                        }

                                        Vector3 jFixedPoint = jDistance < 0.1 ? jAtom.getPosition() : jPositionCbeta;

                                        // Skip if both are fixed points.
                                        if (!(iDistance < 0.1 && jDistance < 0.1)) {
                                            // This is the distance between the fixed points minus
                                            // both radii. For example, Cβs 9 Å apart with bounds
                                            // 2.5 and 1.5 give 5.0, which is below 5.5, so the
                                            // atoms are neighbours.
                                            double lowerBoundDistance =
                                                iFixedPoint.subtractBy(jFixedPoint).length() - iDistance - jDistance;
                                            if (lowerBoundDistance < PLANTS_DISTANCE_THRESHOLD) {
                                                // Interaction present within the bounds.
                                                // Answer: Is interacting atom enumerated in input atoms to be optimized?
                                                if (atomToMutatingAtom.containsKey(jAtom)) {
                                                    // Add to scoredAtom, not the input atom.
                                                    mutatingAtom.addNeighbor(atomToMutatingAtom.get(jAtom));
                                                } else { // Interacting atom is not enumerated in model atoms.
                                                    MutatingAtom newMutatingAtom = new MutatingAtom(chain.getParent(), jAtom);
                                                    atomToMutatingAtom.put(jAtom, newMutatingAtom);
                                                    mutatingAtom.addNeighbor(newMutatingAtom);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Choose a random rotamer and compare the potential of this rotamer to the old potential using the probability of
     * the Boltzmann distribution.
     */
    private void optimizeMonteCarlo() {
        Logger.time();
        // Each sweep lowers the temperature by 0.025, so the 95th and final sweep runs at 2.5 - 94
        // × 0.025 = 0.15.
        double temperature = 2.5;
        int numberOfIterations = 95;
        for (int count = 0; count < numberOfIterations; count++) {
            for (MutatingResidue mr : mutatingResidues) {
                // Only the final sweep requests minimization.
                if (count < numberOfIterations - 1) {
                    monteCarlo(mr, temperature, false);
                } else {
                    monteCarlo(mr, temperature, true);
                }
            }
            temperature -= 0.025;
        }
        Logger.time("Monte carlo + minimization");
    }

    /**
     * Select a move by the probability of the boltzmann distribution.
     * @param mr MutatingResidue to perform a move in.
     * @param temperature The current temperature of the system. Prevents jumping to the best configuration
     * too fast.
     */
    private void monteCarlo(MutatingResidue mr, double temperature, boolean minimized) {
        // One random number is drawn per move, so results depend on the order of mutatingResidues.
        mr.makeMonteCarloMove(temperature, random.nextDouble(), minimized);
    }

    /**
     * Close down mutations: add disulfide bonds and annotate atoms with their source type.
     */
    private void closeDownMutations() {
        // Bonds are added before annotation, because annotation looks for sulfur neighbours to set
        // the cysteine energy.
        addDisulfideBonds();
        annotateAtomsWithModelSource();
    }

    /**
     * Add disulfide bonds.
     */
    private void addDisulfideBonds() {
        for (MutatingResidue mr : mutatingResidues) {
            // Only residues with a disulfide energy below -5.0 are bonded.
            if (mr.getDisulfideEnergy() < -5.0) {
                Protein parent = mapPredictedResidueToChain.get(mr).getParent();
                for (MutatingAtom ma : mr.getAtoms()) {
                    if (ma.getAtom().getElement() == Element.S) {
                        for (MutatingAtom ma2 : ma.getNeighbors()) {
                            if (ma2.getAtom().getElement() == Element.S) {
                                Atom thisSulfur = ma.getAtom();
                                Atom otherSulfur = ma2.getAtom();
                                double sulfurDistance =
                                    Vector3.length(thisSulfur.getPosition(), otherSulfur.getPosition());
                                // Only the first neighbouring sulfur within 3.0 Å is bonded, and
                                // the hydrogens on both sulfurs are then removed.
                                if (sulfurDistance < 3.0) {
                                    // Bond that sulfur.
                                    parent.addBond(new Bond(thisSulfur, otherSulfur, Bond.BondType.SINGLE));
                                    parent.removeAtomsAndBonds(parent.getHydrogenNeighboursCached(thisSulfur));
                                    parent.removeAtomsAndBonds(parent.getHydrogenNeighboursCached(otherSulfur));
                                    parent.invalidate(true);
                                    break;
                                }
                            }
                        }
                        // Only the residue's first sulfur atom is examined.
                        break;
                    }
                }
            }
        }
    }

    /**
     * Annotate the source type of all atoms of the predicted residues.
     */
    private void annotateAtomsWithModelSource() {
        for (MutatingResidue mr : predictedResidues) {
            double cAlphaBFactor = getCalphaBFactor(mr);
            double cAlphaAlignmentProbability = getCalphaAlignmentFactor(mr);

            // The index tracks the position in the rotamer's atom list, so it must advance on
            // every path through the loop.
            int index = 0;
            for (MutatingAtom ma : mr.getAtoms()) {
                Atom a = ma.getAtom();

                // Atoms that lack a prediction source keep their own temperature, get alignment 1,
                // and get no energy.
                if (!MutationUtils.isPredictionType(a)) {
                    a.setSourceType(new PredictionSourceType(a.getAtomName(), 0, a.getTemperature(), 1,
                        Double.NEGATIVE_INFINITY));
                    index++;
                    continue;
                }

                // The Cβ takes the Cα B-factor and alignment factor but gets no energy score.
                if (index == Rotamer.getCBetaIndex()) {
                    a.setSourceType(new PredictionSourceType(a.getAtomName(), 0, cAlphaBFactor,
                        cAlphaAlignmentProbability, Double.NEGATIVE_INFINITY));
                    index++;
                    continue;
                }

                // Only atoms past the Cβ get a PLANTS energy. Prediction-sourced atoms before the
                // Cβ are left as they are.
                if (index > Rotamer.getCBetaIndex()) {
                    // CB is not scored by PLANTS.
                    double energy = ma.getPlantsScore();
                    // No energy is reported by PLANTS for disulfide atoms. So, we set best possible energy.
                    if (mr.getResidueType() == ResidueType.CYS && a.getElement() == Element.S) {
                        boolean isDisulfideBonded = false;
                        // Do we have a neighbor that is a sulfur?
                        for (Atom nb : mapPredictedResidueToChain.get(mr).getParent().getNeighboursCached(a)) {
                            if (nb.isS()) {
                                isDisulfideBonded = true;
                            }
                        }
                        if (isDisulfideBonded) {
                            energy = Double.NEGATIVE_INFINITY;
                        }
                    }
                    a.setSourceType(new PredictionSourceType(a.getAtomName(), 0, cAlphaBFactor,
                        cAlphaAlignmentProbability, energy));
                }
                index++;
            }

            // Setting the source of the hydrogens.
            for (MutatingAtom ma : mr.getAtoms()) {
                Atom a = ma.getAtom();
                if (a.isH()) {
                    List<Atom> nbs = mapPredictedResidueToChain.get(mr).getParent().getNeighboursCached(a);
                    // Only hydrogens with exactly one neighbor are annotated.
                    if (nbs != null && nbs.size() == 1) {
                        SourceType nitrogen = nbs.get(0).getSourceType();
                        if (nitrogen instanceof PredictionSourceType) {
                            PredictionSourceType nSourceType = (PredictionSourceType) nitrogen;
                            a.setSourceType(new PredictionSourceType(a.getAtomName(), 0, cAlphaBFactor,
                                cAlphaAlignmentProbability, nSourceType.getEnergyScore()));
                        }
                    }
                }
            }
        }
        // Atoms already given a prediction source above keep it, because the next pass skips them.
        annotateNonRotamericAtomsWithModelSource();
    }

    /**
     * Annotate the remaining atoms of mutated and repaired residues as well.
     */
    private void annotateNonRotamericAtomsWithModelSource() {
        for (Residue r : getAllResidues()) {
            double cAlphaBFactor = getCalphaBFactor(r);
            double cAlphaAlignmentProbability = getCalphaAlignmentFactor(r);
            if (freeToMutate.contains(r) || shouldBeRepaired(r)) {
                for (Atom a : r.getAtoms()) {
                    if (!MutationUtils.isPredictionType(a)) {
                        // A NaN temperature falls back to the Cα B-factor.
                        double temperature = Double.isNaN(a.getTemperature()) ? cAlphaBFactor : a.getTemperature();
                        a.setSourceType(new PredictionSourceType(a.getAtomName(), 0, temperature,
                            cAlphaAlignmentProbability, Double.NEGATIVE_INFINITY));
                    }
                }
            }
        }
    }

    /**
     * Gets the c-beta belonging to a potentially disulfide-bonding Cysteine sulfur.
     *
     * @param a A possible Cysteine's sulfur
     * @return The c-beta of the sulfur's residue, or null if the atom is not a cached sulfur.
     */
    Atom getPotentialDisulfide(Atom a) {
        Atom cbeta = sulfurToCbeta.get(a);
        return cbeta;
    }

    /**
     * Gets the mutating residues.
     *
     * @return Mutating residues in predicted chains.
     */
    List<MutatingResidue> getMutatingResidues() {
        // Returns the internal list itself, so changes made by callers affect this adder.
        return mutatingResidues;
    }

    /**
     * Return all the residues from all chains.
     */
    private List<Residue> getAllResidues() {
        List<Residue> allResidues = new ArrayList<Residue>();
        for (Chain c : chainList) {
            allResidues.addAll(c.getResidues());
        }
        return allResidues;
    }

    private double getCalphaBFactor(Residue r) {
        return MutationUtils.getBFactor(r.getBackboneCA());
    }

    private double getCalphaBFactor(MutatingResidue mr) {
        // The B-factor is read from the rotamer's Cα atom.
        Atom a = mr.getAtoms().get(Rotamer.getCAlphaIndex()).getAtom();
        return MutationUtils.getBFactor(a);
    }

    private double getCalphaAlignmentFactor(Residue r) {
        return MutationUtils.getAlignmentFactor(r.getBackboneCA());
    }

    private double getCalphaAlignmentFactor(MutatingResidue mr) {
        Atom a = mr.getAtoms().get(Rotamer.getCAlphaIndex()).getAtom();
        return MutationUtils.getAlignmentFactor(a);
    }
}
