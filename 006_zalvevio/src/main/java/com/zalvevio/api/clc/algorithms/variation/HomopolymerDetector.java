package com.zalvevio.api.clc.algorithms.variation;

import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;

/**
 * Method used for detecting if indel variants are homopolymers (are possibly artifacts)
 * This function is using a symbolSource and has internal state (iterator with buffers) for performance gains;
 * access to this state is synchronized.
 * should be used as
 * HomopolymerDetector detector = new HomopolymerDetector(symbolSource);
 * detector.isHomopolymerBefore(....);
 * detector.isHomopolymerAfter(....);
 * detector.isHomopolymer(....);
 * */

public class HomopolymerDetector {

	/**
	 * The buffer length sets how many residues must repeat; both buffers are reused across calls.
	 */
	private final byte[] deleteResidues = new byte[HomopolymerDetectorTools.HOMOPOLYMER_DELETION_LENGTH];
	private final byte[] insertResidues = new byte[HomopolymerDetectorTools.HOMOPOLYMER_INSERTION_LENGTH];
	private final SymbolSource symbolSource;
	/**
	 * Created on first use and then reused. The synchronized methods keep concurrent calls from
	 * moving it or overwriting the shared buffers.
	 */
	private BulkByteIterator residueIterator = null;

	/**
	 * Constructs the object with a source of reference sequence information.
	 * @param symbolSource The sequence information. Cannot be null.
	 */
	public HomopolymerDetector(SymbolSource symbolSource) {
		this.symbolSource = symbolSource;
	}
	
	/**
	 * Determines if there is a homopolymer before a given position in the reference.
	 * This method is thread-safe.
	 * When this method returns true, the artifact is likely not a real variant.
	 * 
	 * When there is an insertion in the annotated case at position pos 
	 * (0-based coordinates) in the aligned reference, the inserted residues are to the left of position pos 
	 * in the aligned reference. When there is a deletion in the annotated case at position pos (0-based 
	 * coordinates), the deleted residue is aligned to position pos in the aligned reference.
	 * 
	 * * When there is an insertion in the annotated case, then the reference complemented with all
	 * insertions done from right to left is called the annotated reference. When there is a deletion
	 * the complement of the reference with all deletions done from right to left is called the
	 * annotated reference.
	 * 
	 * Example:
	 * 
	 * 
	 * 
	 * 
	 * Position of C in reference:       2  
	 * Position of C in annotated case:  3
	 * 
	 * Reference:          A  C  C  C  C  A  C  G  T  T  G  A
	 * Deletion
	 * Aligned reference:  A  C  C  C  C  A  C  G  T  T  G  A  
	 * Annotated reference A  C  C  C  -  A  C  G  T  T  G  A  
	 * Annotated case      A  C  C  C     A  C  G  T  T  G  A  
	 *                     0  1  2  3     4  5  6  7  8  9  10  11 
	 *                     
	 * 
	 * Deleted C in the annotated reference in position 5 is in the aligned reference at position 4. Therefore the aligned reference around 
	 * position 4 is checked against C as the deleted base
	 *                     
	 *                     
	 * Position of A in reference:       2  
	 * Position of A in annotated case:  3
	 * 
	 * Reference:          A  C  C  A  C  A  C  G  T  T  G  A
	 * Insertion                   
	 * Aligned reference:  A  C  C  -  A  C  A  C  G  T  T  G  A  
	 * Annotated reference A  C  C  A  -  C  A  C  G  T  T  G  A  
	 * Annotated case      A  C  C  A     C  A  C  G  T  T  G  A   
	 *                     0  1  2  3  4  5  6  7  8  9  10 11 12                   
	 * 
	 * Inserted A in the annotated case in position position 3 is in the aligned reference at position 4 
	 *                      
	 * @param homoCandidate The repeated base that cause artifacts
	 * @param position the 0-based position in the aligned region at which we are looking, see above for details.
	 * @param insertion true if it is an insertion, otherwise false
	 * @return true if the variant is deemed to be a possible artifact, false otherwise.
	 */
	public synchronized boolean isHomopolymerBefore(byte homoCandidate, int position, boolean insertion) {
		// creates the iterator on demand
		if (residueIterator == null) {
			residueIterator = symbolSource.getResidueIterator();
		}

		// Insertions and deletions read into separate buffers, each sized by its own length
		// constant.
		byte[] residues = insertion ? insertResidues : deleteResidues;
		return HomopolymerDetectorTools.isHomopolymerBefore(residueIterator, homoCandidate, position, residues);
	}

	/**
	 * Determines if there is a homopolymer after a given position in the reference.
	 * This method is thread-safe. See isHomopolymerBefore for details about position.
	 * @param homoCandidate The repeated base that cause artifacts
	 * @param position the 0-based position in the aligned region at which we are looking, see above for details.
	 * @param insertion true if it is an insertion variant, otherwise false
	 * @return true if the variant is deemed to be a possible artifact, false otherwise.
	 */
	public synchronized boolean isHomopolymerAfter(byte homoCandidate, int position, boolean insertion) {
		// creates the iterator on demand
		if (residueIterator == null) {
			residueIterator = symbolSource.getResidueIterator();
		}
		byte[] residues = insertion ? insertResidues : deleteResidues;
		// For a deletion the deleted residue sits at position, so the run after it starts at
		// position + 1; inserted residues lie left of position, so the run starts at position.
		// Example: a deletion at 4 checks from 5.
		return HomopolymerDetectorTools.isHomopolymerAfter(residueIterator, homoCandidate,
														   position + (insertion ? 0 : 1), residues);
	}

	/**
	 * Determines if there is a homopolymer before or after a given position in the reference.
	 * This method is thread-safe. See isHomopolymerBefore for details about position.
	 * @param homoCandidate The repeated base that cause artifacts
	 * @param position the 0-based position in the aligned region at which we are looking, see above for details.
	 * @param insertion true if it is an insertion variant, otherwise false
	 * @return true if the variant is deemed to be a possible artifact, false otherwise.
	 */
	public synchronized boolean isHomopolymer(byte homoCandidate, int position, boolean insertion) {
		// creates the iterator on demand
		if (residueIterator == null) {
			residueIterator = symbolSource.getResidueIterator();
		}
		byte[] residues = insertion ? insertResidues : deleteResidues;
		// The after-check runs only when the before-check fails.
		if (HomopolymerDetectorTools.isHomopolymerBefore(residueIterator, homoCandidate, position, residues)) {
			return true;
		}
		return HomopolymerDetectorTools.isHomopolymerAfter(residueIterator, homoCandidate,
														   position + (insertion ? 0 : 1), residues);
	}


}
