package com.zalvevio.structure.base.algorithms;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.iterator.MovableBooleanIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ProteinSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.Residue;
import com.zalvevio.api.structure.base.math.MutableMatrix4;
import com.zalvevio.api.structure.base.math.Vector3;

import java.util.ArrayList;
import java.util.List;

/**
 * Collection of useful static utility methods, used by other classes in this package.
 * 
 */
public class StructureAlignmentUtils
{
	// Prevent instantiation of the class.
	private StructureAlignmentUtils() {}
	
	/**
	 * Concatenates the given alignments into a single alignment.
	 * 
	 * @param alignmentsToConcatenate a list of alignments.
	 * @return the concatenated alignment.
	 */
	static Alignment concatenateAlignments(List<Alignment> alignmentsToConcatenate)
	{
		// Only rows 0 and 1 of each input alignment are used, so every alignment needs at least
		// two sequences.
		ProteinSequence[] sequences = new ProteinSequence[2];
		for(int seq = 0; seq<2; ++seq)
		{
			List<Feature> sequenceConcavityFeatures = new ArrayList<Feature>();
			int index = 0;
			StringBuilder concatenatedSequence = new StringBuilder();
			for(Alignment alignment : alignmentsToConcatenate)
			{
				// Gaps are stripped so each new sequence holds residues only; the isResidue arrays
				// built below put the gap columns back.
				concatenatedSequence.append(alignment.getSequenceString(seq).replaceAll("-", ""));
				// Marks where each input alignment begins with a one-residue CHAIN feature. With
				// ungapped lengths 5 and 3, features sit at [0,1) and [5,6) of an 8-residue
				// sequence.
				sequenceConcavityFeatures.add(new Feature(
						alignment.getSequence(seq).getName(), 
						new Region(index,index+1), 
						FeatureTypes.CHAIN));
				// Set after the append, so the next feature starts right after the previous
				// alignment's residues.
				index = concatenatedSequence.length();
			}
			sequences[seq] = (ProteinSequence) FactoryManager.getInstance().getSequenceFactory().createSequence("Bob the builder", concatenatedSequence.toString(), AlphabetTools.PROTEINTYPE);
			sequences[seq].addFeatures(sequenceConcavityFeatures); 
		}

		int numberOfResidues = 0;
		for(Alignment alignmentToConcatenate : alignmentsToConcatenate) 
		{
			numberOfResidues+=alignmentToConcatenate.getLength();
		}
		// One entry per column of every input alignment, filled in the same order as the sequences
		// were concatenated.
		boolean[][] isResidue = new boolean[2][numberOfResidues];
		for(int seq = 0; seq<2; ++seq)
		{
			int totalIndex = 0;
			for(Alignment alignmentToConcatenate : alignmentsToConcatenate) 
			{
				MovableBooleanIterator isResidueIterator = alignmentToConcatenate.getIsResidueIterator(seq);
				while(isResidueIterator.hasNext())
				{
					isResidue[seq][totalIndex] = isResidueIterator.next();
					totalIndex++;					
				}				
			}
		}
		// Offsets are 0 because leading gaps are already encoded in isResidue.
		return FactoryManager.getInstance().getAlignmentFactory().createAlignment(sequences, new int[]{0,0}, isResidue);	
	}
	
	/**
	 * Computes the Root Mean Square Deviation between the two sets of backbone CA atoms.
	 * The two sets of atoms are implicitly aligned through their index in the array. 
	 * 
	 * @param matrixToApplyFirst transformation that is applied to the first set of backbone CA atoms.
	 * @param caAtomsFirst "X" set of atoms.
	 * @param caAtomsSecond "Y" set of atoms.
	 * @return the Root Mean Square Deviation between the two sets of backbone CA atoms.
	 */
	static double computeRmsd(
			MutableMatrix4 matrixToApplyFirst,
			List<Residue> caAtomsFirst,
			List<Residue> caAtomsSecond) 
	{
		// Pairs are matched by index only. For empty lists the division gives NaN.
		if(caAtomsFirst.size()!=caAtomsSecond.size()) throw new IllegalArgumentException("RMSD cannot be calculated between atom lists of different lengths");
		
		double sumSqrDist = 0;
		for(int atomIndex = 0; atomIndex<caAtomsFirst.size(); ++atomIndex)
		{
			Vector3 transformedFirst = MutableMatrix4.multiply(matrixToApplyFirst, caAtomsFirst.get(atomIndex).getBackboneCA().getPosition());
			Vector3 second = caAtomsSecond.get(atomIndex).getBackboneCA().getPosition(); 

			sumSqrDist += transformedFirst.subtractBy(second).sqrLength();
		}
		// Worked example: two pairs 3 and 4 apart give sqrt((9+16)/2), about 3.54.
		double rmsd = Math.sqrt(sumSqrDist / caAtomsFirst.size());  
		return rmsd;
	}
	
	/**
	 * Computes the TM-score between the two sets of backbone CA atoms.
	 * The two sets of atoms are implicitly aligned through their index in the array. 
	 * 
	 * @param matrixToApplyFirst transformation that is applied to the first set of atoms.
	 * @param caAtomsFirst the structure which is rotated according to matrixToApplyFirst.
	 * @param caAtomsSecond the structure which should stay static. 
	 * @param numberOfAtoms the total number of aligned residues. In most cases this is the same as the list size, but in some cases the atoms in the ends of the lists are not used. 
	 * @return the TM-score between the two sets of atoms..
	 */
	static double computeTmScore(
			MutableMatrix4 matrixToApplyFirst,
			List<Residue> caAtomsFirst,
			List<Residue> caAtomsSecond,
			double numberOfAtoms)
	{
		if(caAtomsFirst.size()!=caAtomsSecond.size()) throw new IllegalArgumentException("TM-score cannot be calculated between atom lists of different lengths");
	
		// Distance scale of the TM-score scoring function
		double scaleFactor = 1.24*Math.cbrt(numberOfAtoms - 15) - 1.8;  
		
		double tmScore = 0;
		for(int atomIndex = 0; atomIndex<caAtomsFirst.size(); ++atomIndex)
		{
			Vector3 transformedFirst = MutableMatrix4.multiply(matrixToApplyFirst, caAtomsFirst.get(atomIndex).getBackboneCA().getPosition());
			Vector3 second = caAtomsSecond.get(atomIndex).getBackboneCA().getPosition(); 
			double distance = Vector3.length(transformedFirst, second); 
			
			// TM-score scoring function term for one atom pair
			tmScore += 1.0 / (1.0 + square(distance/scaleFactor)); 
		}
		// Every list entry is summed but the total is divided by numberOfAtoms, so the result can
		// exceed 1 when the lists are longer.
		tmScore /= numberOfAtoms; 
		return tmScore;
	}
	
	/**
	 * Returns the power 2 of the given number
	 */
	private static double square(double number) {
		return number*number;
	}

	/**
	 * Returns the positions of the residues' CA atoms. 
	 * 
	 * @param residues the residues.
	 * @return the positions of the residues' CA atoms. 
	 */
	static List<Vector3> getCaPositions(List<Residue> residues)
	{
		List<Vector3> caAtoms = new ArrayList<Vector3>();
		for(Residue residue : residues)
		{
			Atom atom = residue.getBackboneCA();
			
			if(atom==null) 
			{
				// Falls back when CA is absent. The residue must have at least one non-null
				// backbone atom, or this dereferences null.
				caAtoms.add(getFirstBackboneAtom(residue).getPosition());
			}
			else caAtoms.add(atom.getPosition());
		}
		// Same length and order as residues, so indices stay paired with the input.
		return caAtoms;
	} 
	/**
	 * Returns the first backbone (i.e N, CA, C, O) atom found. 
	 */
	private static Atom getFirstBackboneAtom(Residue residue) {
		for(Atom atom:residue.getBackboneAtoms())
		{
			if(atom!=null) return atom;
		}
		// Reached only when every backbone atom is null.
		return null;
	}

	/**
	 * Returns a new list that transforms the given positions with the given transform. 
	 * @param transform the transform.
	 * @param positions the given positions.
	 * @return a new list that transforms the given positions with the given transform. 
	 */
	static List<Vector3> transformPositions(MutableMatrix4 transform, List<Vector3> positions)
	{
		// Output is a separate list and the input list is left unmodified.
		List<Vector3> transformedSteps = new ArrayList<Vector3>();
		for(Vector3 position : positions)
		{
			Vector3 transformedStep = MutableMatrix4.multiply(transform, position);
			transformedSteps.add(transformedStep);
		}
		return transformedSteps;
	}
	
	/**
	 * Inserts columns of gaps into alignment2 following the columns of alignment1,
	 * and adds the first sequence of alignment1 to alignment2.
	 * 
	 * @param alignment1 the alignment whose first sequence is added.
	 * @param alignment2 the alignment that receives the gap columns and the sequence.
	 */
	public static void mergeSequenceGaps(Alignment alignment1,
			Alignment alignment2) 
	{
		// Ensure that no residues align to gaps and that all residues are aligned right!  
		String modelAlignmentString1 = alignment1.getSequenceString(1);
		String structureAlignmentString1 = alignment1.getSequenceString(0);
		String structureAlignmentString2 = alignment2.getSequenceString(0);
		
		// Leading gap columns of alignment2 row 0 can never hold the added sequence.
		int alignment2GapIndex = nextNonGapIndex(0, structureAlignmentString2);
		List<Boolean> isResidueList = new ArrayList<Boolean>();
		for(int leadingGaps = 0; leadingGaps<alignment2GapIndex; ++leadingGaps)
		{
			isResidueList.add(false);
		}
		int insertedColumnCount = 0;
		// Length of alignment2 before any gap columns are inserted
		int alignment2Length = alignment2.getLength();
		// Each column where alignment1 row 1 has a residue consumes one non-gap column of
		// alignment2 row 0. The unbounded while loops throw if row 0 runs out.
		for(int gapIndex = 0; gapIndex<alignment1.getLength(); ++gapIndex)
		{
			// Column where both model and structure have a residue
			if(modelAlignmentString1.charAt(gapIndex)!='-' && structureAlignmentString1.charAt(gapIndex)!='-')
			{
				while(structureAlignmentString2.charAt(alignment2GapIndex)=='-')
				{
					isResidueList.add(false);
					alignment2GapIndex++;
				}
				isResidueList.add(true);
				alignment2GapIndex++;
			}
			else if(modelAlignmentString1.charAt(gapIndex)=='-' && structureAlignmentString1.charAt(gapIndex)!='-')
			{
				// Column with model gap
				while(alignment2GapIndex<alignment2Length && structureAlignmentString2.charAt(alignment2GapIndex)=='-')
				{
					isResidueList.add(false);
					alignment2GapIndex++;
				}
				isResidueList.add(true);
				// alignment2GapIndex indexes the string taken before insertions. Adding
				// insertedColumnCount maps it to the live alignment, e.g. after 2 insertions,
				// index 5 is column 7.
				alignment2.insertGapColumns(alignment2GapIndex+insertedColumnCount,1);
				// The index is not advanced because the inserted column has no counterpart in the
				// original row 0.
				insertedColumnCount++;
			}
			else if(structureAlignmentString1.charAt(gapIndex)=='-')
			{
				// Column with structure gap
				while(structureAlignmentString2.charAt(alignment2GapIndex)=='-')
				{
					isResidueList.add(false);
					alignment2GapIndex++;
				}
				isResidueList.add(false);
				alignment2GapIndex++;

			}
		}
		for(int trailingGaps = alignment2GapIndex; trailingGaps<structureAlignmentString2.length(); ++trailingGaps)
		{
			isResidueList.add(false);
		}
		// Each original column and each inserted column contributes one entry, so the length
		// matches alignment2 after insertion.
		boolean[] isResidueArray = new boolean[isResidueList.size()];
		int index = 0;
		for (boolean isResidue : isResidueList) {
			isResidueArray[index] = isResidue;
			index++;
		}
		Sequence sequenceToBeAligned = alignment1.getSequence(0);
		ProteinSequence alignedSequence = (ProteinSequence)FactoryManager.getInstance().getSequenceFactory().createSequence(	sequenceToBeAligned.getName(), 
				sequenceToBeAligned.getString(), 
				AlphabetTools.PROTEINTYPE);
		alignment2.addSequence(alignedSequence, isResidueArray);
	}
	
	/**
	 * Returns the next index i the str such that str.charAt(i) != '-'.
	 * 
	 * @param startIndex starting index in str.
	 * @param str the searched string.
	 * @return the next index i the str such that str.charAt(i) != '-'.
	 */
	private static int nextNonGapIndex(int startIndex, String str) 
	{
		int currentIndex = startIndex;
		while(currentIndex<str.length())
		{
			if(str.charAt(currentIndex)!='-') return currentIndex;
			else currentIndex++;
		}
		// Returns str.length() when no non-gap character follows.
		return currentIndex;
	}
	
	/**
	 * Creates a copy of the given alignment 
	 * 
	 * @param alignment the alignment to copy
	 * @return a copy of the given alignment
	 */
	public static Alignment copyAlignment(final Alignment alignment)
	{
		final int sequenceCount 		= alignment.getSequenceCount();
		String[] names 					= new String[sequenceCount];
		String[] alignmentStrings 		= new String[sequenceCount];
		
		// The alphabet of sequence 0 is used for all rows, so the alignment must hold at least one
		// sequence.
		final Alphabet alphabet = alignment.getSequence(0).getAlphabet();
		for(int seq = 0; seq<sequenceCount; ++seq)
		{
			names[seq] 			= alignment.getSequence(seq).getName();
			alignmentStrings[seq] = alignment.getSequenceString(seq);
		}

		return FactoryManager.getInstance().getAlignmentFactory().createAlignment(
				alphabet, 
				names, 
				alignmentStrings);
	}

}
