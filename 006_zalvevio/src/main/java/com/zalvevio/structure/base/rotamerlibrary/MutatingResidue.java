package com.zalvevio.structure.base.rotamerlibrary;

import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.Element;
import com.zalvevio.api.structure.base.datatypes.Residue;
import com.zalvevio.api.structure.base.datatypes.ResidueType;
import com.zalvevio.api.structure.base.math.MutableMatrix4;
import com.zalvevio.api.structure.base.math.Vector3;
import com.zalvevio.api.structure.base.utils.AtomUtils;
import com.zalvevio.api.structure.base.utils.Logger;
import com.zalvevio.structure.base.forcefields.AbstractPlants;
import com.zalvevio.structure.base.forcefields.PlantsInteractionType;

import java.util.ArrayList;
import java.util.List;

/**
 * Residue class for rotamer library. Hydrogens are not modelled explicitly.
 */
final class MutatingResidue  {

	//tunable constants
	private final static double STATISTICAL_FACTOR = 1.5;
	private final static double PLANTS_FACTOR = 1.0;
	private final static double HARMONIC_FACTOR = 0.1;
	private final static double DISULFIDE_FACTOR = 1;

	private static final boolean DEBUG=false;

    private ResidueType resType;
    
    private double phi;
    private double psi;
    
    private MutableMatrix4 rotationAndTranslation;
    
    /**
     * Highest backbone-dependent probability seen so far. It starts at 0 and is only ever raised.
     * It divides each rotamer's probability in the statistical score, so the most probable rotamer
     * scores 0.
     */
    private double mostProbableRotamer;

    private SideChainAdder sca;

    private List<RotamerPotential> rotamerList;
    
    private List<MutatingAtom> atoms;
    
    private RotamerPotential lastPlacedRotamer;
    
    private double disuEnergy;
    /******************* Inititators for the rotamer ********************/

    /**
     * Initiator for the rotamer in the presence of a protein
     */
    MutatingResidue(Residue residue, RotamerPotential placedRotamer, 
					  SideChainAdder sca, double phi, double psi) {

		resType = residue.getResidueType();
		this.sca = sca;
		this.phi = phi;
		// phi and psi must be set before setRotamersForResidueType, which evaluates probabilities
		// with them.
		this.psi = psi;
		rotationAndTranslation = MutationUtils.getRotationMatrix(residue);
		rotamerList = setRotamersForResidueType();
		// Needs rotamerList, because atom order comes from its first rotamer.
		atoms = convertResidueAtomsToMutatingAtoms(residue);
		lastPlacedRotamer = placedRotamer;
    }
	
    /**
     * Initiator for rotamer in the absence of a protein
     * Will use the order of rotamers currently in the rotamerLibrary
     * and thus will not allow rotamer operations (no minimzation or rotamer putting).
     * Useful for testing energetics 
     */
    MutatingResidue(Residue residue) {
		// sca, rotationAndTranslation, phi, psi and mostProbableRotamer keep their defaults here.
		// Rotamer swapping and cysteine disulfide scoring therefore need the other constructor.
		resType = residue.getResidueType();
		rotamerList = RotamerLibrary.getRotamerPotentials();
		atoms=convertResidueAtomsToMutatingAtomsUnsafely(residue);
    }

    /**
     * Reorders the atoms to the correct order to match rotamers. Rotamer
     * operation will need this order
     *
     * @param residue residue to get atoms from 
     * @return          the list of MutatingAtoms
     */
    private List<MutatingAtom> convertResidueAtomsToMutatingAtoms(Residue residue){
    	return convertResidueAtomsToMutatingAtoms(residue,true);
    }

    /**
     * Puts the atoms in the order that the rotamers currently are in. Rotamer
     * operations and disulfide bond calculations are not allowed if this
     * function is used, but it is useful for testing the energetics when
     * a metalloprotein is mutated (that is, before the metal is present).
     */
    private List<MutatingAtom> convertResidueAtomsToMutatingAtomsUnsafely(Residue residue){
    	return convertResidueAtomsToMutatingAtoms(residue,false);
    }

    /**
     * Sets up the MutatingAtom list
     *
     * @param residue residue to mutate
     * @param allowRotamericOperations have access to the reordering to enable rotameric operations
     * @return          the list of MutatingAtoms
     */
    private List<MutatingAtom> convertResidueAtomsToMutatingAtoms(Residue residue, boolean allowRotamericOperations){
    	// The first rotamer in rotamerList is the template for atom order. The list must not be
    	// empty.
    	final List<Atom> listOfStandardPositions = rotamerList.get(0).getRotamer().getAtoms();
    	final List<Atom> orderedAtoms;
    	if (allowRotamericOperations){
        	orderedAtoms = AtomUtils.standardizeOrder(listOfStandardPositions,residue.getAtoms());
    	} else {
        	// Only atoms up to and including CBeta are ordered, so the result is shorter than a
        	// full rotamer.
        	orderedAtoms = AtomUtils.standardizeOrder(listOfStandardPositions.subList(0, Rotamer.getCBetaIndex()+1),residue.getAtoms());    		
    	}
		final List<MutatingAtom> mutatingAtoms = new ArrayList<MutatingAtom>();
		for (final Atom a:orderedAtoms){
			mutatingAtoms.add(new MutatingAtom(residue.getParentChain().getParent(),a));
		}
		return mutatingAtoms;
    }
    

    /**
     * Makes the residue equivalent to the best rotamer according to current
     * geometry
     * WARNING: if atoms have changed type because of neighbors (e.g. a ligand binds nearby)
     * then this function will leave the wrong atom types
     */
    void setPositionToOptimal(boolean flexible) {
		// Chooses the rotamer with the lowest total score. On a tie the earlier rotamer is kept.
		double bestScore = Double.POSITIVE_INFINITY;
		Rotamer bestRotamer=null;
		RotamerMinimizer bestRM=null;
		for (RotamerPotential rp: rotamerList) {
			swapRotamer(rp.getRotamer());
			RotamerMinimizer rm=null;
			if (flexible) rm = minimize(rp.getRotamer());
			double score = getTotalScore(rp,rm);
			double disuEnergy = calculateDisulfideScore();
			if (score<bestScore) 
			{
				bestScore=score;
				this.disuEnergy = disuEnergy;
				bestRotamer=rp.getRotamer();
				bestRM=rm;
			}
		}
		// The atoms are at the last rotamer tried, so the best one is placed again before its
		// minimized chi angles are applied.
		swapRotamer(bestRotamer);
		if (flexible) setToSubRotamer(bestRM.getBestResult(),bestRM.getStartPoint(),bestRotamer);
    }
    
    /**
     * Sets the residue to a particular rotamer.
     * The rotamer will be oriented to the correct rotamer axes and it is the responsiblity
     * of the calling function to ensure the rotamer still makes sense in context.
     * The rotamer can additionally be relaxed by a subsequent minimization.
     * 
     * @param rp the rotamer to place
     * @param flexible ensure that the rotamer is changed to accomodate the new rotamer (will accept internal H-bonds, etc)
     */
    void setPositionToRotamer(RotamerPotential rp, boolean flexible) {
    	swapRotamer(rp.getRotamer());
    	if (flexible){
    		RotamerMinimizer rm = minimize(rp.getRotamer());
    	} 
    }
    
    /**
     * Randomly changes the rotamer of the residue, choosing among the rotamers with
     * Boltzmann weights relative to the energy of the last placed rotamer.
     * 
     * @param kT the thermodynamic heat factor (kB*T, with kB boltzman's constant)
     * @param randomZeroToOne a random number between 0 and 1 used to pick the rotamer
     * @param flexible minimize each rotamer before scoring it
     */
	void makeMonteCarloMove(double kT, double randomZeroToOne, boolean flexible) {
		// randomZeroToOne must lie in [0, 1].
		if (randomZeroToOne<0 || randomZeroToOne>1) throw new IllegalArgumentException("Improperly specified random number in Monte Carlo optimization");

		double total = 0;
		RotamerMinimizer rm=null;
		if (flexible) {
			// With flexible, the reference energy is that of the minimized current rotamer, so
			// candidates are compared on equal terms.
			swapRotamer(lastPlacedRotamer.getRotamer());
			rm = minimize(lastPlacedRotamer.getRotamer());
		}
		double currentEnergy = getTotalScore(lastPlacedRotamer,rm); // that's the current one
		List<Double> zScores = new ArrayList<Double>();
		for (RotamerPotential rp: rotamerList) {
			swapRotamer(rp.getRotamer());
			if (flexible) rm = minimize(rp.getRotamer());
			double newEnergy = getTotalScore(rp,rm);
			// zScores holds the running sum of Boltzmann weights. For example, with current energy
			// 0 and candidates at 0 and kT*ln2, the weights are 1 and 0.5 and the sums are 1 and
			// 1.5. A random value of 0.8 scales to 1.2 and picks the second rotamer.
			total+=zScore(newEnergy,currentEnergy,kT);
			zScores.add(total);
		}
		
		randomZeroToOne*=total;
		int count=0;
		for (Double d: zScores) {
			// The test is strict. When randomZeroToOne is 1, no running sum exceeds the total, so
			// the atoms stay at the last rotamer in the list and lastPlacedRotamer is unchanged.
			if (d>randomZeroToOne) {
				Rotamer chosen = rotamerList.get(count).getRotamer();
				swapRotamer(chosen);
				if (flexible) rm=minimize(chosen);
				lastPlacedRotamer=rotamerList.get(count);
				return;
			}
			count++;
		}
	}

	private double zScore(double newEnergy, double currentEnergy, double kT) {
		// Weight relative to the current energy: equal energy gives 1, and a lower energy gives
		// more than 1.
		return Math.exp(-(newEnergy-currentEnergy)/kT);
	}

	private double getTotalScore(RotamerPotential rp, RotamerMinimizer rm) {
		double score=0;

		score+=STATISTICAL_FACTOR*calculateStatisticalScore(rp);
		
		if (rm!=null) score+=HARMONIC_FACTOR*calculateHarmonicScore(rm.getBestResult(),rm.getStartPoint());

		score+=PLANTS_FACTOR*calculatePlantsScore();
		
		score+=DISULFIDE_FACTOR*calculateDisulfideScore();
		
		return score;
	}

	private double calculateStatisticalScore(RotamerPotential rp) {

		//Phe, Tyr, Trp and His get a stronger statistical weight than the other residues
		double bias=-1;
		if (resType==ResidueType.PHE || resType==ResidueType.TYR || 
			resType==ResidueType.TRP || resType==ResidueType.HIS) {
			bias=-3;
		}
		// For example, a rotamer half as likely as the best gives -1*ln(0.5) = 0.69, or 2.08 with
		// the aromatic/His bias of -3.
		final double statisticalScore = bias*Math.log(rp.getProbabilityOfRotamerGivenBackbone(phi,psi)/mostProbableRotamer);
		return statisticalScore;
	}

	private double calculateHarmonicScore(double[] point, double[] startPoint) {
		double total=0;
		for (int i=0;i<point.length;i++){
			// Squared deviation summed over chi angles, in degrees.
			total+=(point[i]-startPoint[i])*(point[i]-startPoint[i]);
		}
		return total;
	}

	private double calculatePlantsScore() {
		double score = 0;
		
		if (resType==ResidueType.HIS){
			score = calculateHistidinePlantsScores();
		} else {
			for (final MutatingAtom ma:atoms){
				score+=ma.getPlantsScore();
			}
		}
		return score;
	}

	/**
	 * Scores a histidine once with each of the two side chain nitrogens
	 * protonated and keeps the protonation state with the better score.
	 * @return returns the PLANTS score for the protonation state that minimizes the energy score
	 */
	private double calculateHistidinePlantsScores() {
		double scoreProtonatedNE2=0;
		double scoreDeProtonatedNE2=0;
		double scoreDeProtonatedND1=0;
		double scoreProtonatedND1=0;
		double score=0;
		for (final MutatingAtom ma:atoms){
			if (ma.getAtom().getAtomName().trim().equals("NE2")) {
				// The type is switched only for scoring and then restored, so the atom keeps its
				// stored type. NE2 is expected to be an acceptor.
				AbstractPlants.PlantsAtomType oldPlants = ma.getPlantsType();
				assert AbstractPlants.PlantsAtomType.ACCEPTOR==oldPlants : "Expected PLANTS type of " + AbstractPlants.PlantsAtomType.ACCEPTOR  + " but found type " + oldPlants;
				scoreProtonatedNE2=ma.getPlantsScore();
				ma.setPlantsType(AbstractPlants.PlantsAtomType.DONOR);
				scoreDeProtonatedNE2=ma.getPlantsScore();
				ma.setPlantsType(oldPlants);
			} 
			if (ma.getAtom().getAtomName().trim().equals("ND1")) {
				AbstractPlants.PlantsAtomType oldPlants = ma.getPlantsType();
				// ND1 is expected to be a donor.
				assert AbstractPlants.PlantsAtomType.DONOR==oldPlants : "Expected PLANTS type of " + AbstractPlants.PlantsAtomType.DONOR  + " but found type " + oldPlants;
				scoreDeProtonatedND1=ma.getPlantsScore();
				ma.setPlantsType(AbstractPlants.PlantsAtomType.ACCEPTOR);
				scoreProtonatedND1=ma.getPlantsScore();
				ma.setPlantsType(oldPlants);
			}else {
				score+=ma.getPlantsScore();
			}
		}
		// The better of the two tautomers (proton on ND1 or on NE2) is used.
		return Math.min(
				score + scoreProtonatedND1 + scoreDeProtonatedNE2, 
				score + scoreDeProtonatedND1 + scoreProtonatedNE2
			);
	}
	
	/**
	 * Calculates a disulfide score whenever the sulfurs are between
	 * 0.5 and 3.5 angstroms of each other so long there are two cysteines
	 * nearby that could form disulfides
	 */
	private double calculateDisulfideScore() {
		double score=0;
		if (resType == ResidueType.CYS){
			for (MutatingAtom ma : atoms){
				if (ma.getAtom().getElement() == Element.S){
					Atom thisSulfur = ma.getAtom();
					Atom thisCbeta = sca.getPotentialDisulfide(thisSulfur);
					for (MutatingAtom other:ma.getNeighbors()){
						if (other.getAtom().getElement() == Element.S){
							Atom otherSulfur = other.getAtom();
							Atom otherCbeta = sca.getPotentialDisulfide(otherSulfur);
							// A neighbouring sulfur with no potential disulfide partner is
							// skipped.
							if (otherCbeta == null) 
								continue;
							double thisLength = Vector3.length(thisSulfur.getPosition(), otherSulfur.getPosition());
							// A disulfide is only scored for sulfurs between 0.5 and 3.5 angstroms
							// apart.
							if (thisLength < 3.5 && thisLength > 0.5){
								// This subtracts exactly the S–S term that getPlantsScore adds for
								// this neighbor, so the disulfide term below replaces the PLANTS
								// term for the pair.
								score-=PlantsInteractionType.get(ma.getPlantsType(), other.getPlantsType()).getEnergy(thisLength * thisLength);
								
								final double toDegrees=180/Math.PI;
								
								//A0(11.4) A1(105) A2(105) Tors(90) Dis(2.06) wr=6
								final double connectivity = 2.06;
								final double a0=11.4;
								final double a1=105;
								final double a2=105;
								final double t=90;
								final double wr=6;
								final double wd=1;
								
								final double bondLengthS=thisLength;
								final double bondAngleA1=toDegrees*AtomUtils.getAngle(thisSulfur,thisCbeta,otherSulfur);
								final double bondAngleA2=toDegrees*AtomUtils.getAngle(otherSulfur,thisSulfur,otherCbeta);
								final double torsionAngleT=toDegrees*AtomUtils.getSignedTorsionAngle(thisCbeta, thisSulfur, otherSulfur, otherCbeta); 
									
								final double modifiedDistanceTerm=wd*Math.abs(bondLengthS-connectivity);
			
								final double modifiedAngleTerm=0.01*(Math.abs(bondAngleA1-a1)+Math.abs(bondAngleA2-a2));
								// The absolute value makes a torsion of +90 or -90 degrees equally
								// ideal.
								final double modifiedTorsionTerm=(Math.abs(Math.abs(torsionAngleT)-t)/140);
			
								// Ideal geometry (2.06 angstroms, 105, 105, 90) gives 0 here, so
								// the score is -11.4. As a worked case, 2.26 angstroms, angles
								// 110/100 and torsion 60 give 6*(0.2+0.1+0.214) = 3.09, for a
								// score of -8.31.
								final double harmonicTerm=wr*(modifiedDistanceTerm + modifiedAngleTerm + modifiedTorsionTerm);

								final double amplitudeCAB=a0;
								final double dissocEnergy=0;
								
								final double disulfideScore=harmonicTerm-amplitudeCAB+dissocEnergy;
								
								score+= disulfideScore;
								// Only the first sulfur partner inside the distance window
								// contributes.
								return score;
							}
						}
					}
					// only the first sulfur of the residue is considered
					return score;
				}
			}
		}
		return score;
	}


    private List<RotamerPotential> setRotamersForResidueType() {
    	List<RotamerPotential> rotamerListBuilder = new ArrayList<RotamerPotential>();
    	for (RotamerPotential rp: RotamerLibrary.getRotamerPotentials()){
    		Rotamer candidate = rp.getRotamer();
			if (candidate.getResidueType()==this.resType ){
				final double currentProb = rp.getProbabilityOfRotamerGivenBackbone(phi,psi);
				rotamerListBuilder.add(rp);
				if (currentProb>mostProbableRotamer) mostProbableRotamer = currentProb;
			}
    	}
		return rotamerListBuilder;
    }

    /**
     * Filters the list of rotamers based on the coordinates of some known atoms (e.g. the ligand atoms are known, how
     * does this restirct the rotamers?)
     * @param knownAtoms the list of atoms 
     */
    void constrainRotamersByKnownAtoms(List<Atom> knownAtoms){
    	List<RotamerPotential> rotamerListBuilder = new ArrayList<RotamerPotential>();
		List<Integer> indices = getIndicesOfKnownAtoms(knownAtoms);
		for (RotamerPotential rp: rotamerList){
			final Rotamer candidate = rp.getRotamer();
			double rmsd = getRmsdToRotamer(indices, knownAtoms, candidate);
			// Keeps rotamers within 1.5 angstroms RMSD over the matched atoms. mostProbableRotamer
			// keeps its earlier maximum and is not reduced for the narrowed list.
			final boolean GAP = rmsd<1.5;
			if (GAP) {
				Logger.dev(String.format("Rotamer %s kept in list with rmsd %6.2f",candidate,rmsd));
				final double currentProb = rp.getProbabilityOfRotamerGivenBackbone(phi,psi);
				rotamerListBuilder.add(rp);
				if (currentProb>mostProbableRotamer) mostProbableRotamer = currentProb;
			}
    	}
		// If no rotamer passes, the full list is kept rather than leaving the residue with none.
		if (!rotamerListBuilder.isEmpty()) {
			rotamerList = rotamerListBuilder;
		}
    }


    
	/**
	 * Gets the RMSD from the rotamer based only on the indices of the common atoms between 
	 * rotamer and knownAtoms
	 * @param indices the indices into the rotamer of the knownAtoms
	 * @param knownAtoms the atoms that are already known
	 * @return the RMSD
	 */
	private double getRmsdToRotamer(List<Integer> indices,
			List<Atom> knownAtoms, Rotamer rotamerUnaligned) {
		final Rotamer rotatedAndTranslatedRotamer = RotamerUtils.rotateAndTranslate(rotationAndTranslation, rotamerUnaligned);
		final List<Atom> rotamerAtoms =  rotatedAndTranslatedRotamer.getAtoms();
		Logger.dev("Rotamer atom %s is at %s",rotamerAtoms.get(7),rotamerAtoms.get(7).getPosition());
		double rmsd=0;
		double count=0;
		for (int i=0;i< indices.size();i++){
			final int indexToRotamerAtom = indices.get(i);
			if (indexToRotamerAtom>=0) {
				rmsd+=Vector3.sqrLength(rotamerAtoms.get(indexToRotamerAtom).getPosition(),knownAtoms.get(i).getPosition());
				Logger.dev(String.format("%s %s %6.2f",rotamerAtoms.get(indexToRotamerAtom).getDisplayString(),knownAtoms.get(i).getDisplayString(),Vector3.sqrLength(rotamerAtoms.get(indexToRotamerAtom).getPosition(),knownAtoms.get(i).getPosition())));
				count++;
			}
		}
		// With no matched atoms this is 0/0 = NaN, and since NaN < 1.5 is false, the caller drops
		// that rotamer.
		return Math.sqrt(rmsd/count);
	}
	
	/**
	 * Gets the indices of each atom in knownAtoms to index into rotamer.
	 * @param knownAtoms the list to be converted into numberical indices
	 * @return the list of indices as ints
	 */
	private List<Integer> getIndicesOfKnownAtoms(List<Atom> knownAtoms) {
		List<Integer> indicesOfKnownAtoms = new ArrayList<Integer>();
		for (Atom a : knownAtoms){
			// Hydrogens and atoms displayed as "O" get -1 and are left out of the RMSD.
			if (a.isH() || a.getDisplayString().trim().equals("O")) {
				indicesOfKnownAtoms.add(-1);
			} else {
				String searchName = a.getAtomName().trim();
				boolean found=false;
				Integer index=0;
				for (MutatingAtom ma : atoms){
					String rotamerAtomName = ma.getAtom().getAtomName().trim();
					if (searchName.equals(rotamerAtomName)){
						found=true;
						indicesOfKnownAtoms.add(index);
						break;
					}
					index++;
				}
				if (!found)
					indicesOfKnownAtoms.add(-1);
			}
		}
		return indicesOfKnownAtoms;
	}

	/**
	 * Moves the rotameric atoms to the positions of the given rotamer after it has been
	 * aligned onto this residue's backbone
	 * 
	 * @param rotamerUnaligned the rotamer to place
	 */
	private void swapRotamer(Rotamer rotamerUnaligned) {
		final Rotamer rotatedAndTranslatedRotamer = RotamerUtils.rotateAndTranslate(rotationAndTranslation, rotamerUnaligned);

		final List<Atom> rotamerAtoms =  rotatedAndTranslatedRotamer.getAtoms();
		// Atoms at indices 0 to 4 keep their positions. From index 5 on, positions are copied by
		// index, so atoms must be in rotamer order as set by the reordering constructor.
		for (int i=5;i<rotamerAtoms.size();i++){
			atoms.get(i).getAtom().setPosition(rotamerAtoms.get(i).getPosition());
		}
	}

	/**
	 * @param current the rotamer to be minimized
	 */
	private RotamerMinimizer minimize(Rotamer current) {
		RotamerMinimizer rotamerMinimizer = new RotamerMinimizer(current,this);
		rotamerMinimizer.minimize();
		// Leaves the residue in the minimized conformation.
		setToSubRotamer(rotamerMinimizer.getBestResult(),rotamerMinimizer.getStartPoint(),current);
		return rotamerMinimizer;
	}
	
	/**
	 * Rotates the atoms about each chi axis by the difference between the start point
	 * and the given result.
	 * 
	 * @param bestResult a double array of angles in degrees
	 * @param startPoint a double array of angles in degrees
	 * @param rotamer the rotamer to set
	 */
	private void setToSubRotamer(double[] bestResult, double[] startPoint,
			Rotamer rotamer) {
		List<Atom> atomList = new ArrayList<Atom>();
		for(MutatingAtom ma : atoms){
			atomList.add(ma.getAtom());
		}
		final int[] colors = rotamer.getColors();
		// Chi angles are 1-based and array entries are 0-based. Atoms whose color is at least chi
		// move. Each axis is read from current positions, so chi1 must be applied before chi2 and
		// so on.
		for (int chiAngle=1;chiAngle<bestResult.length+1;chiAngle++){
		 	final Vector3 rotationAxisStart = atomList.get(rotamer.getRotationAxisStart(chiAngle)).getPosition();
			final Vector3 rotationAxisEnd = atomList.get(rotamer.getRotationAxisEnd(chiAngle)).getPosition();
			
			MutableMatrix4 rotationMatrix = MutableMatrix4.rotationAboutLine(Math.toRadians(startPoint[chiAngle-1]-bestResult[chiAngle-1]), rotationAxisStart, rotationAxisEnd);
			for (int i=0;i<colors.length;i++){
				if (colors[i]>=chiAngle) {
					atomList.get(i).setPosition(MutableMatrix4.multiply(rotationMatrix,atomList.get(i).getPosition()));
				}
			}			
		}
	}

	/**
	 * Uses the protein and the specified rotamer to move the rotamer to subrotameric
	 * coprrdinances and get a score for it
	 * @param bestResult the chi angles to score
	 * @param startPoint the chi angles of the unmodified rotamer
	 * @param rotamer the rotamer to score
	 * @return the score of the subrotamer 
	 */
	double getSubRotamerScore(double[] bestResult,double[] startPoint, Rotamer rotamer){
		setToSubRotamer(bestResult, startPoint, rotamer);
		// The statistical term is left out, and the residue is returned to the unminimized rotamer
		// afterwards.
		final double totalScore = 0.1*calculateHarmonicScore(bestResult,startPoint)+1.0*calculatePlantsScore()+1.0*calculateDisulfideScore();
		swapRotamer(rotamer);
		return totalScore;
	}

	ResidueType getResidueType() {
		return resType;
	}

	List<MutatingAtom> getAtoms() {
		// Returns the live list; changes affect this residue.
		return atoms;
	}

	double getDisulfideEnergy() {
		return disuEnergy;
	}
	
	@Override
	public String toString(){
		return String.format("%s Phi: %.1f Psi: %.1f Disulfide: %.3f",resType,phi,psi,disuEnergy);
	}
}
