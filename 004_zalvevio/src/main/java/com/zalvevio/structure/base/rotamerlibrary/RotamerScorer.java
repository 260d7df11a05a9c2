package com.zalvevio.structure.base.rotamerlibrary;

import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.Element;
import com.zalvevio.api.structure.base.datatypes.Residue;
import com.zalvevio.api.structure.base.datatypes.ResidueType;
import com.zalvevio.api.structure.base.math.MutableMatrix4;
import com.zalvevio.api.structure.base.math.Vector3;
import com.zalvevio.api.structure.base.utils.AtomUtils;
import com.zalvevio.api.structure.base.utils.Logger;
import com.zalvevio.structure.base.forcefields.AtomParameterizer.AtomParameters;
import com.zalvevio.structure.base.forcefields.PairPotentials;

import java.util.ArrayList;
import java.util.List;

/**
 * Scoring of amino acid rotamers. This class is responsible for implementing the forcefield interactions. Most of the
 * functionality is package local.
 * 
 * 
 */
final class RotamerScorer
{
	private List<RotamerPotential> rotamerPotentials;
	private List<AtomNode> atomTerms;
	private MutableMatrix4 frame;
	private double maxPotential;
	private double phi;
	private double psi;
	private DisulfidePartnerFinder disulfideFinder;
	private ResidueType residueType;
	private RotamerPotential currentPotential;
	private double disulfideEnergy;

	/**
	 * Create a rotamer scorer suitable for side chain scoring.
	 * 
	 * @param res the residue to construct the scorer for.
	 * @param currentPotential the current rotamer potential to be used as a starting point for Monte Carlo search.
	 *        Giving <code>null</code> as argument prevents use in Monte Carlo.
	 * @param disulfideFinder a disulfide finder used to build disulfides when scoring cysteines.
	 * @param phi dihedral phi angle of residue.
	 * @param psi dihedral psi angle of residue.
	 */
	RotamerScorer(Residue res, RotamerPotential currentPotential, DisulfidePartnerFinder disulfideFinder, double phi, double psi)
	{
		this.residueType = res.getResidueType();
		this.disulfideFinder = disulfideFinder;
		this.phi = phi;
		this.psi = psi;
		// The frame must exist before any atoms are placed, and setAtomPositions and rmsd both map
		// library coordinates onto this residue through it.
		this.frame = RotamerBuilder.computeAlignment(res);
		// This needs phi and psi to be set first, because the largest probability is recorded at
		// this backbone conformation.
		this.rotamerPotentials = filterByResidueType();
		// This needs rotamerPotentials to be filled first, since the atom template is read from
		// its first entry.
		atomTerms = buildAllAtomTerms(res);
		this.currentPotential = currentPotential;

	}

	/**
	 * Create a rotamer scorer that uses only side chain atoms.
	 * 
	 * @param res the residue containing the side chain.
	 */
	RotamerScorer(final Residue res)
	{
		this.residueType = res.getResidueType();
		this.rotamerPotentials = RotamerLibrary.getRotamerPotentials();
		atomTerms = buildPartialAtomTerms(res);

	}

	/**
	 * Build atom terms containing hydrogen.
	 * 
	 * @param res the residue to build atom terms for.
	 * @return the atom terms.
	 */
	private List<AtomNode> buildAllAtomTerms(final Residue res)
	{

		return buildAtomTerms(res, true);
	}

	/**
	 * Build atom terms not containing hydrogen
	 * 
	 * @param res the residue to build atom terms for.
	 * @return the atom terms.
	 */
	private List<AtomNode> buildPartialAtomTerms(final Residue res)
	{

		return buildAtomTerms(res, false);
	}

	/**
	 * Build atom terms for this residue. These objects are used to compute the total forcefield energy.
	 * 
	 * @param res the residue to build atom terms for.
	 * @param includeH Whether hydrogen should be included.
	 * @return the atom terms.
	 */
	private List<AtomNode> buildAtomTerms(final Residue res, final boolean includeH)
	{

		List<Atom> atoms = rotamerPotentials.get(0).getRotamer().getAtoms();
		List<Atom> orderedAtoms;
		if (includeH)
		{
			orderedAtoms = AtomUtils.standardizeOrder(atoms, res.getAtoms());
		}
		else
		{
			// Without hydrogens, only the atoms up to and including C-beta are kept.
			atoms = atoms.subList(0, Rotamer.getCBetaIndex() + 1);
			orderedAtoms = AtomUtils.standardizeOrder(atoms, res.getAtoms());
		}
		List<AtomNode> terms = new ArrayList<AtomNode>();

		for (Atom atom : orderedAtoms)
		{
			terms.add(new AtomNode(res.getParentChain().getParent(), atom));

		}

		return terms;
	}

	/**
	 * For the given amino acid, try each known rotamer and select the one with the lowest energy.
	 * 
	 * @param protons Whether to optimize the protonation state.
	 */
	void selectBestRotamer(final boolean protons)
	{

		double energy;
		double bestEnergy = Double.POSITIVE_INFINITY;
		double disulfideEnergy;
		Rotamer bestRotamer = null;
		RotamerOptimizer optimum = null, bestOptimum = null;
		for (RotamerPotential rotamerPotential : rotamerPotentials)
		{
			setAtomPositions(rotamerPotential.getRotamer());

			if (protons)
			{
				optimum = createPlacement(rotamerPotential.getRotamer());
			}
			energy = scoreRotamer(rotamerPotential, optimum);
			// This is computed separately from the score so that the best rotamer's value can be
			// kept for getDisulfideEnergy and toString.
			disulfideEnergy = computeDisulfideEnergy();
			if (energy < bestEnergy)
			{
				bestEnergy = energy;
				this.disulfideEnergy = disulfideEnergy;
				bestRotamer = rotamerPotential.getRotamer();
				if (protons)
				{
					bestOptimum = optimum;
				}
			}
		}
		// After the loop the atoms hold the last rotamer tried, so the best one is placed again.
		setAtomPositions(bestRotamer);
		if (protons)
		{
			// The stored optimum angles are reapplied to the fresh library placement, so the
			// optimization does not run a second time.
			rotateAtoms(bestOptimum.getBestAngles(), bestOptimum.getStartAngles(), bestRotamer);
		}
	}

	/**
	 * Replace current residue with the given rotamer from the library.
	 * 
	 * @param potential
	 * @param protons
	 */
	void applyRotamer(RotamerPotential potential, final boolean protons)
	{

		setAtomPositions(potential.getRotamer());
		if (protons)
		{
			createPlacement(potential.getRotamer());
		}
	}

	/**
	 * Take a Monte Carlo step, selecting a new rotamer with probabilities given by Boltzmann weights relative to the
	 * current rotamer.
	 * 
	 * @param kT The "absolute" temperature.
	 * @param random A random number in the interval 0 to 1.
	 * @param protons Whether to optimize the protonation state.
	 */
	void monteCarloStep(double kT, final double random, final boolean protons)
	{

		if (random < 0 || random > 1)
		{
			throw new IllegalArgumentException("Improperly specified random number in Monte Carlo optimization");
		}

		RotamerOptimizer optimum = null;

		if (protons)
		{
			setAtomPositions(currentPotential.getRotamer());
			optimum = createPlacement(currentPotential.getRotamer());
		}
		// The current rotamer's Boltzmann weight relative to itself is exp(0) = 1.
		double currentScore = scoreRotamer(currentPotential, optimum);
		double probability = 0;
		List<Double> probabilityList = new ArrayList<Double>();
		for (RotamerPotential potential : rotamerPotentials)
		{
			setAtomPositions(potential.getRotamer());
			if (protons)
			{
				optimum = createPlacement(potential.getRotamer());
			}
			double energy = scoreRotamer(potential, optimum);
			// probabilityList holds running totals. For example, weights 1 and 3 give [1, 4].
			probability += boltzmann(energy, currentScore, kT);
			probabilityList.add(probability);
		}
		// This is roulette selection. With totals [1, 4] and random 0.5 the threshold is 2, so the
		// second rotamer is chosen. With random exactly 1, no total exceeds the threshold, so
		// nothing is selected and currentPotential stays unchanged.
		double threshold = probability * random;
		int index = 0;

		for (double p : probabilityList)
		{

			if (p > threshold)
			{
				Rotamer selected = rotamerPotentials.get(index).getRotamer();
				setAtomPositions(selected);
				if (protons)
				{
					createPlacement(selected);
				}

				currentPotential = rotamerPotentials.get(index);
				break;
			}
			index++;

		}

	}

	/**
	 * Compute the (unnormalized) probability for the new score compared to the current one.
	 * 
	 * @param newEnergy The energy of the new state.
	 * @param currentEnergy The current energy of the system.
	 * @param kT The temperature.
	 * @return The Boltzmann probability of accepting the new state
	 */
	private double boltzmann(final double newEnergy, final double currentEnergy, final double kT)
	{

		double deltaE = (newEnergy - currentEnergy);
		// For example, deltaE = 1 and kT = 0.5 give exp(-2) ≈ 0.135. Lower-energy states get
		// weights above 1.
		return Math.exp(-deltaE / kT);

	}

	/**
	 * Create an estimate for the total energy of the rotamer. The energy terms are weighted to give more emphasis to
	 * the statistical content of the energy.
	 * 
	 * @param potential
	 * @param optimum The rotamer optimization result or <code>null</code>.
	 * @return An estimate for the total energy of the side chain.
	 */
	private double scoreRotamer(final RotamerPotential potential, final RotamerOptimizer optimum)
	{

		double score = 0;
		double w_stat = 1.5;
		double w_dih = 0.1;
		double w_atom = 1;
		double w_disulfide = 1;

		score += w_stat * weightedLogScore(potential);
		if (optimum != null)
		{
			// The angles are in degrees, so a single 10° shift adds 0.1 × 100 = 10.
			score += w_dih * squaredDistance(optimum.getBestAngles(), optimum.getStartAngles());

		}
		score += w_atom * totalAtomEnergy();
		score += w_disulfide * computeDisulfideEnergy();
		return score;
	}

	/**
	 * Compute the log of the statistical weight of the rotamer relative to the most likely rotamer, weighted
	 * depending on the residue type.
	 * 
	 * @param potential
	 * @return The negative weighted log of the probability
	 */
	private double weightedLogScore(final RotamerPotential potential)
	{

		double weight = -1;
		if (residueType == ResidueType.PHE || residueType == ResidueType.TYR || residueType == ResidueType.TRP
				|| residueType == ResidueType.HIS)
		{

			// Aromatic residues and His weigh the statistical term three times as heavily.
			weight = -3;
		}
		double numerator = potential.getProbability(this.phi, this.psi);
		double denominator = this.maxPotential;
		// When maxPotential is the largest probability, the ratio is at most 1, so the score is at
		// least 0 and the most likely rotamer scores 0. For example, a ratio of 0.1 gives 2.30, or
		// 6.91 for aromatics.
		return weight * Math.log(numerator / denominator);
	}

	/**
	 * Compute the sum of squares difference between two vectors.
	 * 
	 * @param x
	 * @param y
	 * @return the sum of squared differences.
	 */
	private double squaredDistance(final double[] x, final double[] y)
	{

		double sum = 0;
		for (int i = 0; i < x.length; i++)
		{
			sum += (x[i] - y[i]) * (x[i] - y[i]);
		}
		return sum;
	}

	/**
	 * Compute the total energy of the atoms in the amino acid.
	 * 
	 * @return The total energy of the atoms in the amino acid.
	 */
	private double totalAtomEnergy()
	{

		double totalEnergy = 0;
		if (residueType == ResidueType.HIS)
		{
			// For His, the H-bond routine replaces the plain sum and covers every atom term.
			totalEnergy = histidineHBondEnergy();
		}
		else
		{
			for (AtomNode atomTerm : atomTerms)
			{
				totalEnergy += atomTerm.totalEnergy();
			}
		}
		return totalEnergy;
	}

	/**
	 * Determine the hydrogen bond energy of histidine for both protonation states by setting the PLANTS type of ND1
	 * and NE2 explicitly. This energy is combined with the total energy of the other atoms.
	 * 
	 * @return the hbond energy of the most favorable protonation state.
	 */
	private double histidineHBondEnergy()
	{
		double totalEnergy = 0, NDdonor, NEdonor, NDacceptor, NEacceptor;
		NEacceptor = NEdonor = NDacceptor = NDdonor = 0;
		AtomParameters plantsType;
		for (AtomNode atomTerm : atomTerms)
		{

			if (atomTerm.getAtom().getAtomName().trim().equals("NE2"))
			{
				plantsType = atomTerm.getParameters();
				assert AtomParameters.ACCEPTOR == plantsType : "Expected PLANTS type of " + AtomParameters.ACCEPTOR + " but found type "
						+ plantsType;
				NEacceptor = atomTerm.totalEnergy();
				atomTerm.setParameters(AtomParameters.DONOR);
				NEdonor = atomTerm.totalEnergy();
				// The original type is restored so that atomTerms are left as they were found.
				atomTerm.setParameters(plantsType);

			}
			if (atomTerm.getAtom().getAtomName().trim().equals("ND1"))
			{
				plantsType = atomTerm.getParameters();
				assert AtomParameters.DONOR == plantsType : "Expected PLANTS type of " + AtomParameters.DONOR + " but found type "
						+ plantsType;
				NDdonor = atomTerm.totalEnergy();
				atomTerm.setParameters(AtomParameters.ACCEPTOR);
				NDacceptor = atomTerm.totalEnergy();
				atomTerm.setParameters(plantsType);

			}
			else
			{

				totalEnergy += atomTerm.totalEnergy();
			}
		}
		double acceptorDonorEnergy = totalEnergy + NDdonor + NEacceptor;
		double donorAcceptorEnergy = totalEnergy + NDacceptor + NEdonor;
		// This keeps the more favourable of the two tautomers. ND1 and NE2 swap between donor and
		// acceptor together.
		return Math.min(acceptorDonorEnergy, donorAcceptorEnergy);

	}

	/**
	 * Compute the disulfide energy for the given residue (if it's a Cys).
	 * 
	 * @return the disulfide energy, or 0 if no disulfide is formed.
	 */
	private double computeDisulfideEnergy()
	{

		double disulfideEnergy = 0;
		if (residueType == ResidueType.CYS)
		{
			AtomNode SgammaTerm = null;
			for (AtomNode atomTerm : atomTerms)
			{
				// The first sulfur atom term is taken as S-gamma. If there is none, the energy is
				// 0.
				if (atomTerm.getAtom().getElement() == Element.S)
				{
					SgammaTerm = atomTerm;
					break;
				}
			}
			if (SgammaTerm == null)
			{
				return disulfideEnergy;
			}
			Atom Sgamma = SgammaTerm.getAtom();

			Atom Sbeta = disulfideFinder.getBondedAtom(Sgamma);
			for (AtomNode disulfidePartnerTerm : SgammaTerm.getNeighbors())
			{
				if (disulfidePartnerTerm.getAtom().getElement() == Element.S)
				{
					Atom disulfidePartner = disulfidePartnerTerm.getAtom();
					Atom disulfideBetaPartner = disulfideFinder.getBondedAtom(disulfidePartner);
					// A partner sulfur with no bonded atom cannot define the angles or the
					// torsion, so it is skipped.
					if (disulfideBetaPartner == null)
					{
						continue;
					}
					double sulfurDistance = Vector3.length(Sgamma.getPosition(), disulfidePartner.getPosition());

					// Only sulfurs between 0.5 and 3.5 apart count. The pair potential is given
					// the squared distance.
					if (sulfurDistance < 3.5 && sulfurDistance > 0.5)
					{
						double x = sulfurDistance * sulfurDistance;

						disulfideEnergy -= PairPotentials.getPotential(SgammaTerm.getParameters(), disulfidePartnerTerm.getParameters()).evaluate(x);
						// 57.29577951308232 is 180/π, which converts radians to degrees.
						double gammaAngle = 57.29577951308232
								* AtomUtils.getAngle(Sgamma, Sbeta, disulfidePartner);
						double partnerAngle = 57.29577951308232
								* AtomUtils.getAngle(disulfidePartner, Sgamma, disulfideBetaPartner);
						double dihedralAngle = 57.29577951308232
								* AtomUtils.getSignedTorsionAngle(Sbeta, Sgamma, disulfidePartner, disulfideBetaPartner);

						double a1, a2, a3;
						a1 = 6;
						a2 = 0.01;
						a3 = 140.;

						double ideal_bond = 2.06;

						double distancePenalty = Math.abs(sulfurDistance - ideal_bond);
						double anglePenalty = a2 * (Math.abs(gammaAngle - 105) + Math.abs(partnerAngle - 105));
						double torsionPenalty = Math.abs(Math.abs(dihedralAngle) - 90) / a3;
						double disulfidePenalty = -11.4;
						// For example, distance 2.3, angles 110 and 100, and torsion 60 give 6 ×
						// (0.24 + 0.1 + 0.214) − 11.4 ≈ −8.07, plus the pair term.
						disulfideEnergy = disulfideEnergy + a1 * (distancePenalty + anglePenalty + torsionPenalty)
								+ disulfidePenalty;

						// Only the first sulfur partner in range contributes, so at most one
						// disulfide is counted.
						break;

					}

				}

			}

		}
		return disulfideEnergy;
	}

	/**
	 * Select the rotamers from the library with the residue type of this residue, and record the largest potential
	 * among them.
	 * 
	 * @return A list of rotamers from the library, with the appropriate residue type.
	 */
	private List<RotamerPotential> filterByResidueType()
	{

		List<RotamerPotential> residueRotamerPotentials = new ArrayList<RotamerPotential>();

		double rotamerPotential;

		for (RotamerPotential potential : RotamerLibrary.getRotamerPotentials())
		{
			if (potential.getRotamer().getResidueType() == residueType)
			{

				rotamerPotential = potential.getProbability(phi, psi);
				residueRotamerPotentials.add(potential);

				// maxPotential starts at 0 and only ever rises.
				if (rotamerPotential > maxPotential)
				{
					maxPotential = rotamerPotential;
				}
			}

		}

		return residueRotamerPotentials;

	}

	/**
	 * Select rotamers matching backbone atoms. Rotamers that are within 1.5 RMSD are kept; if none are, the list is
	 * left unchanged.
	 * 
	 * @param backboneAtoms
	 */
	void pruneByRmsd(final List<Atom> backboneAtoms)
	{
		List<RotamerPotential> filteredRotamerPotentials = new ArrayList<RotamerPotential>();
		double rmsd = 0;
		Rotamer rotamer = null;
		double rotamerPotential;

		List<Integer> residueIndices = mapAtomsToTerms(backboneAtoms);
		for (RotamerPotential potential : rotamerPotentials)
		{
			rotamer = potential.getRotamer();
			rmsd = rmsd(residueIndices, backboneAtoms, rotamer);
			// A NaN RMSD fails this test, so the rotamer is dropped.
			if (rmsd < 1.5)
			{
				Logger.dev(String.format("Rotamer %s kept in list with rmsd %6.2f", rotamer, rmsd));

				rotamerPotential = potential.getProbability(this.phi, this.psi);

				filteredRotamerPotentials.add(potential);

				// maxPotential is only raised here and never reset, so the ratio in
				// weightedLogScore stays relative to the largest value seen so far.
				if (rotamerPotential > maxPotential)
				{
					maxPotential = rotamerPotential;
				}
			}

		}

		// If no rotamer passes, the previous list is kept so that the scorer never ends up with no
		// candidates.
		if (!filteredRotamerPotentials.isEmpty())
		{
			this.rotamerPotentials = filteredRotamerPotentials;
		}
	}

	/**
	 * Compute the RMSD between the backbone atoms and the matching atoms of the placed rotamer.
	 * 
	 * @param residueIndices index of the matching atom term for each backbone atom, or -1 to skip it.
	 * @param backboneAtoms
	 * @param rotamer
	 * @return the RMSD.
	 */
	private double rmsd(final List<Integer> residueIndices, final List<Atom> backboneAtoms, final Rotamer rotamer)
	{
		double sumSqrDistance = 0;
		double n = 0;
		List<Atom> rotatedAtoms = RotamerUtils.transform(frame, rotamer).getAtoms();
		// This assumes the transformed rotamer has at least eight atoms.
		Logger.dev("Rotamer atom %s is at %s", rotatedAtoms.get(7), rotatedAtoms.get(7).getPosition());
		for (int i = 0; i < residueIndices.size(); i++)
		{
			int index = residueIndices.get(i);
			if (index < 0)
			{
				continue;
			}
			sumSqrDistance += Vector3.sqrLength(rotatedAtoms.get(index).getPosition(), backboneAtoms.get(i).getPosition());
			Logger.dev(String.format("%s %s %6.2f", rotatedAtoms.get(index).getDisplayString(), backboneAtoms.get(i)
					.getDisplayString(), Vector3.sqrLength(rotatedAtoms.get(index).getPosition(), backboneAtoms.get(i)
					.getPosition())));
			n++;
		}
		// If every index is -1, n is 0 and the result is NaN.
		return Math.sqrt(sumSqrDistance / n);
	}

	/**
	 * Create of mapping of backbone atoms and atom terms. This is needed since we can't assume that the atom ordering
	 * in each residue is the same.
	 * 
	 * @param backboneAtoms
	 * @return A list with the same number of atoms as the list of backbone atoms. Each entry in the list corresponds to
	 *         the index of the same atom position in the list of atom terms.
	 */
	private List<Integer> mapAtomsToTerms(final List<Atom> backboneAtoms)
	{
		List<Integer> residueIndices = new ArrayList<Integer>();
		for (Atom atom : backboneAtoms)
		{
			// Hydrogens and the carbonyl O are marked -1, so the RMSD uses only the remaining
			// matched atoms.
			if (atom.isH() || atom.getDisplayString().trim().equals("O"))
			{
				residueIndices.add(-1);
				continue;
			}
			String atomName = atom.getAtomName().trim();
			int index = 0;
			boolean atomFound = false;
			for (AtomNode term : atomTerms)
			{
				// The first term whose trimmed name matches is used, and names with no match are
				// marked -1.
				if (atomName.equals(term.getAtom().getAtomName().trim()))
				{
					atomFound = true;
					residueIndices.add(index);
					break;
				}
				index++;
			}
			if (!atomFound)
			{
				residueIndices.add(-1);
			}
		}
		return residueIndices;
	}

	/**
	 * Set the atom positions using the information in the substituted rotamer.
	 * 
	 * @param rotamer
	 */
	private void setAtomPositions(final Rotamer rotamer)
	{

		List<Atom> rotamerAtoms = RotamerUtils.transform(frame, rotamer).getAtoms();

		// Atoms before index 5 keep their current positions. Index i here is assumed to match
		// index i of atomTerms, which were ordered from the same rotamer template.
		for (int i = 5; i < rotamerAtoms.size(); i++)
		{
			atomTerms.get(i).getAtom().setPosition(rotamerAtoms.get(i).getPosition());
		}
	}

	/**
	 * Reposition the placed rotamer (including hydrogens) by optimizing the dihedral angles.
	 * 
	 * @param rotamer
	 * @return An RotamerOptimizer object that can be used to reproduce the optimization results.
	 */
	private RotamerOptimizer createPlacement(final Rotamer rotamer)
	{
		RotamerOptimizer optimizer = new RotamerOptimizer(rotamer, this);
		optimizer.optimize();
		rotateAtoms(optimizer.getBestAngles(), optimizer.getStartAngles(), rotamer);
		return optimizer;
	}

	/**
	 * Rotate the rotamer using the best found angles with respect to the starting angles.
	 * 
	 * @param refinedAngles
	 * @param startAngles
	 * @param rotamer
	 */
	private void rotateAtoms(final double[] refinedAngles, final double[] startAngles, final Rotamer rotamer)
	{

		List<Atom> atoms = new ArrayList<Atom>();
		for (AtomNode term : atomTerms)
		{
			atoms.add(term.getAtom());
		}
		int[] colors = rotamer.getColors();

		// Axis i, counting from 1, uses angle i − 1. Each atom turns about every axis whose number
		// is at most its color, so outer atoms follow inner rotations.
		for (int i = 1; i < refinedAngles.length + 1; i++)
		{
			Vector3 rotationAxisStart = atoms.get(rotamer.getRotationAxis(i)).getPosition();
			Vector3 rotationAxisEnd = atoms.get(rotamer.getRotationAxisAt(i)).getPosition();
			// 0.017453292519943295 is π/180. The rotation goes from the refined angle back
			// relative to the start angle as given, in degrees.
			MutableMatrix4 rotationMatrix = MutableMatrix4.rotationAboutLine(0.017453292519943295
					* (startAngles[i - 1] - refinedAngles[i - 1]), rotationAxisStart, rotationAxisEnd);
			for (int j = 0; j < colors.length; j++)
			{
				if (colors[j] < i)
				{
					continue;
				}
				atoms.get(j).setPosition(
						MutableMatrix4.multiply(rotationMatrix, atoms.get(j).getPosition()));
			}
		}

	}

	/**
	 * Evaluate the energy of a rigid amino acid side chain, based on possible angles.
	 * 
	 * @param rotamerAngles
	 * @param startAngles
	 * @param rotamer
	 * @return the energy of the side chain at the given angles.
	 */
	double evaluateEnergy(final double[] rotamerAngles, final double[] startAngles, final Rotamer rotamer)
	{

		// This rotates from the current library placement, so that placement must be in place
		// before the call.
		rotateAtoms(rotamerAngles, startAngles, rotamer);
		double energy = 0;
		double w_rot = 0.1;
		double w_disulfide = 1;
		double w_atom = 1;

		energy += w_rot * squaredDistance(rotamerAngles, startAngles);
		energy += w_atom * totalAtomEnergy();
		energy += w_disulfide * computeDisulfideEnergy();
		// The library placement is restored after each evaluation so that the rotations do not
		// build up across optimizer calls.
		setAtomPositions(rotamer);
		return energy;
	}

	/**
	 * Get the residue type.
	 * 
	 * @return the residue type.
	 */
	ResidueType getResidueType()
	{
		return this.residueType;
	}

	/**
	 * Get a list of the atom terms for the residue.
	 * 
	 * @return a list of atom terms
	 */
	List<AtomNode> getAtomTerms()
	{
		return atomTerms;
	}

	/**
	 * Get the calculated disulfide energy. This is generally used when the residue is of type Cys.
	 * 
	 * @return the disulfide energy.
	 */
	double getDisulfideEnergy()
	{
		return disulfideEnergy;
	}

	/**
	 * Create a string representation of the rotamer.
	 */
	@Override
	public String toString()
	{
		return String.format("%s Phi: %.1f Psi: %.1f Disulfide: %.3f", residueType, phi, psi, disulfideEnergy);
	}
}
