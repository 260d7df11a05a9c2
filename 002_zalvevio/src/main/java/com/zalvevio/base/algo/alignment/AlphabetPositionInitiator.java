/*
 * Turns a set of aligned positions into a probability state with one entry for each combination of
 * residues, one residue per position. Each entry is 1 when every position allows its residue and 0
 * otherwise. The index is built in mixed radix, with position 0 as the lowest digit.
 */
package com.zalvevio.base.algo.alignment;

import com.zalvevio.api.base.algo.alignment.PositionInitiator;
import com.zalvevio.api.base.algo.alignment.State;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;

public class AlphabetPositionInitiator implements PositionInitiator {
	private Alphabet alphabet;
	public AlphabetPositionInitiator(Alphabet alphabet){
		this.alphabet=alphabet;
	}

	public State initiate(byte[]iPositions){
		int aSize=alphabet.size();
		int aExtendedSize=1;
		int nAlign=iPositions.length;
		// The vector has aSize to the power nAlign entries, e.g. 16 for a size-4 alphabet over two
		// positions.
		for(int i=0;i<nAlign;i++) aExtendedSize*=aSize;
		double[]probs=new double[aExtendedSize];
		boolean[][]aResidueArrays=new boolean[nAlign][];
		for(int i=0;i<nAlign;i++){
			aResidueArrays[i]=alphabet.getResidueArray(iPositions[i]);
		}
		int[]res=new int[nAlign];
		for(int i=0;i<nAlign;i++){
			res[i]=nextResidueIndex(-1,aResidueArrays[i]);
			// If a position allows no residue at all, no combination exists, so the state is all
			// zeros.
			if(res[i]==-1){
				return new ProbabilityState(probs);
			}
		}
		// Step through every combination of allowed residues, counter style
		for(;;){
			// Example with aSize 4: res {2,1} gives index 2+1*4=6.
			int index=0;
			int mult=1;
			for(int i=0;i<nAlign;i++){
				index+=res[i]*mult;
				mult*=aSize;
			}
			probs[index]=1;
			int i=0;
			for(;;){
				// Advances like an odometer. When position i runs out of allowed residues, it
				// resets to its first allowed residue and the carry moves to i+1. A carry past the
				// last position ends the enumeration.
				res[i]=nextResidueIndex(res[i],aResidueArrays[i]);
				if(res[i]==-1){
					res[i]=nextResidueIndex(res[i],aResidueArrays[i]);
					i++;
					if(i==nAlign) break;
				}
				else break;
			}
			if(i==nAlign) break;
		}
		return new ProbabilityState(probs);
	}

	private int nextResidueIndex(int iPos,boolean[]iResidueArray) {
		for(int i=iPos+1;i<iResidueArray.length;i++) if(iResidueArray[i]) return i;
		return -1;
	}
}
