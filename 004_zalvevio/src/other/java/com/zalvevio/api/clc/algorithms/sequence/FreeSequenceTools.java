/*
 * Computes the net electrical charge of a protein sequence at a given pH and finds the isoelectric
 * point as the pH where that charge is zero. getCharge sums per-residue charges from the
 * alphabet's "charge" annotation, weighted by residue counts. It then adds expected-count
 * contributions for symbols without their own charge, followed by the N- and C-terminal charges.
 * ChargeFunction wraps getCharge as a one-variable function so ZeroFinder can search for its root.
 * The type string selects the parameter set used for residue and terminal lookups.
 */
package com.zalvevio.api.clc.algorithms.sequence;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.util.DistributionCalculator;
import com.zalvevio.api.clc.math.functions.NumericalFunction;
import com.zalvevio.api.clc.math.functions.ZeroFinder;
import com.zalvevio.api.free.datatypes.bioinformatics.annotation.ArrayAnnotationData;
import com.zalvevio.api.free.datatypes.bioinformatics.chemistry.ChemicalCharge;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

public class FreeSequenceTools {

	/**
	 * Get the isoelectric point of a protein or peptide sequence.
	 * 
	 * @return The isolectric point of the sequences
	 */
	public static double getIsoelectric(Sequence p)
	{
		// ZeroFinder gets the charge function together with the array {7}; the first coordinate of
		// the result is returned as the isoelectric point.
		double zero[] = ZeroFinder.findZero(new ChargeFunction(p), new double[]{7}, 7);
		return zero[0];
	}
	
	/**
	 * Same search, but the charge uses the named parameter set instead of the "standard" default
	 * of ChargeFunction.
	 */
	public static double getIsoelectric(Sequence p, String type)
	{
		double zero[] = ZeroFinder.findZero(new ChargeFunction(p, type), new double[]{7}, 7);
		return zero[0];
	}

	
	public static class ChargeFunction extends NumericalFunction {
		private Sequence seq;
		/**
		 * Default when no type is given; the two-argument getCharge uses an empty type instead, so
		 * the two paths can read different parameters.
		 */
		private String type = "standard";
		
		public ChargeFunction(Sequence seq){
			// One input variable, the pH.
			super(1);
			this.seq = seq;
		}
		
		public ChargeFunction(Sequence seq, String type){
			this(seq);
			this.type = type;
		}
		
		/**
		 * x[0] is the pH; the net charge it returns is the quantity whose zero getIsoelectric
		 * looks for.
		 */
		public double evaluate(double x[]){
			return getCharge(seq, x[0], type);
		}
	}

	
	/**
	 * Get charge of a protein or peptide sequence. The charge is computed for a given <code>pH</code>.
	 * The pKs used are the default pKa values in the CLC sequence alphabet.
	 * @param pH The pH value for which to compute the charge
	 * @return The total charge
	 * @throws IllegalArgumentException in one of the following cases:
	 *                                  <ul>
	 *                                  <li> The alphabet contains no chemical charge information
	 *                                  <li> There is no N-term or C-term charge information
	 *                                  </ul>
	 */
	public static double getCharge(Sequence s, double pH) throws PersistenceException
	{
		// Delegates with an empty type, which the error messages below report as default
		// parameters.
		return getCharge(s, pH, "");
	}

	public static double getCharge(Sequence seq, double pH, String type) {
		// With no residues there are no termini, so this returns 0 before any alphabet lookup or
		// exception.
		if(seq.getLength() == 0)
			return 0;
		
		double ret = 0;
	
		Alphabet alpha = seq.getAlphabet();


		// The cast assumes the annotation, when present, is an ArrayAnnotationData.
		ArrayAnnotationData charges = (ArrayAnnotationData)alpha.getAnnotation("charge");

		
		if(charges == null)
			throw new IllegalArgumentException("There is no electrical charge information present in the "+alpha.getType()+" alphabet");
		
		// Tallies how often each alphabet symbol occurs; counts is indexed by symbol index, which
		// is why k runs as a byte.
		DistributionCalculator dist = new DistributionCalculator(alpha);
		dist.addSymbols(seq);
		
		double counts[] = dist.getCounts();

		// Residues in the sequence
		for(byte k=0;k<counts.length;k++){
			if(counts[k] == 0)
				continue;
			// Looks up the residue's charge for this type, following synonyms when the symbol has
			// no direct entry.
			ChemicalCharge charge = (ChemicalCharge)AlphabetTools.getResidueAnnotationFollowSynonyms(alpha, charges, type, k);
			if(charge != null){
                ret += charge.getCharge(pH) * counts[k];
                // Clearing a charged symbol keeps it out of the second pass, so only symbols with
                // no charge of their own are left for it.
                dist.clearCounts(k);
			}
		}

		// Extra residues of synonyms
		counts = dist.getExpectedCountsFlatPrior();
		// counts now holds the expected counts that getExpectedCountsFlatPrior derives from the
		// remaining symbols, and each nonzero count is weighted by that symbol's charge.
		for(byte k=0;k<counts.length;k++){
			if(counts[k] == 0)
				continue;
			ChemicalCharge charge = (ChemicalCharge)AlphabetTools.getResidueAnnotationFollowSynonyms(alpha, charges, type, k);
			if(charge != null)
				ret += charge.getCharge(pH) * counts[k];
		}

		// When a type-specific N-terminal table exists, the first residue's own terminal charge is
		// used. If that residue has no such charge, the distribution is reset to a single count of
		// it and spread the same way as the synonym pass.
		if(charges.isAnnotationPresent(type+"-nterm")){
			byte nterm = seq.getSymbolIndexAt(0);
			ChemicalCharge ntermCharge = (ChemicalCharge)AlphabetTools.getResidueAnnotationFollowSynonyms(alpha, charges, type+"-nterm", nterm);
			if(ntermCharge != null)
				ret += ntermCharge.getCharge(pH);
			else{
				// Reuses dist for just the terminal symbol, since the residue counts are no longer
				// needed.
				dist.clearCounts();
				dist.addCounts(nterm, 1);
				counts = dist.getExpectedCountsFlatPrior();

				for(byte k = 0; k<counts.length; k++){
					if(counts[k] == 0)
						continue;
					// Direct lookup without following synonyms, applied to each symbol the
					// expected counts spread the terminal residue onto.
					ChemicalCharge charge = (ChemicalCharge)charges.getAnnotation(type+"-nterm", k);
					if(charge != null)
						ret += charge.getCharge(pH) * counts[k];
				}
			}
		}
		else{
			// Otherwise one fixed nterm charge under this type is required, and its absence is an
			// error.
			ChemicalCharge ntermCharge = (ChemicalCharge)charges.getAnnotation(type, "nterm");
			if(ntermCharge == null)
				throw new IllegalArgumentException("There is no N-term electrical charge information present in the "+
													alpha.getType()+" alphabet with "+(type.equals("")?"default ":type)+"parameters");

			ret += ntermCharge.getCharge(pH);
		}
		
		
		// Mirrors the N-terminal logic, using the last residue.
		if(charges.isAnnotationPresent(type+"-cterm")){
			byte cterm = seq.getSymbolIndexAt(seq.getLength()-1);
			ChemicalCharge ctermCharge = (ChemicalCharge)AlphabetTools.getResidueAnnotationFollowSynonyms(alpha, charges, type+"-cterm", cterm);
			if(ctermCharge != null)
				ret += ctermCharge.getCharge(pH);
			else{
				dist.clearCounts();
				dist.addCounts(cterm, 1);
				counts = dist.getExpectedCountsFlatPrior();

				for(byte k = 0; k<counts.length; k++){
					if(counts[k] == 0)
						continue;
					ChemicalCharge charge = (ChemicalCharge)charges.getAnnotation(type+"-cterm", k);
					if(charge != null)
						ret += charge.getCharge(pH) * counts[k];
				}
			}
		}
		
		else{
			// Without a type-specific C-terminal table, one fixed cterm charge is required; as
			// with the N-terminus, a missing entry throws.
			ChemicalCharge ctermCharge = (ChemicalCharge)charges.getAnnotation(type, "cterm");
			if(ctermCharge == null)
				throw new IllegalArgumentException("There is no C-term electrical charge information present in the "+
													alpha.getType()+" alphabet with "+(type.equals("")?"default ":type)+"parameters");
			ret += ctermCharge.getCharge(pH);
		}

		return ret;
	}
	
}
