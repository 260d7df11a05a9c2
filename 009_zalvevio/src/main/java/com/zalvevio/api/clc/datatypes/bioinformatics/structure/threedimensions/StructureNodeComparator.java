/*
 * Orders structure nodes by node type first, and within one type by a per-type key: sequence
 * number, atom id, the bond's atoms, or the node id through alphaCompare, with type 5 and unknown
 * types comparing equal. Residues and heterogens are the exception, ordered among each other by
 * sequence number even across the two types.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.structure.threedimensions;

import java.util.Comparator;

/**
	A comparator for sorting lists of {@link com.zalvevio.api.clc.datatypes.bioinformatics.structure.threedimensions.StructureNode StructureNodes}.
	
	@see com.zalvevio.api.clc.datatypes.bioinformatics.structure.threedimensions.StructureNode
	@see com.zalvevio.api.clc.datatypes.bioinformatics.structure.threedimensions.NodeCollection
*/
public class StructureNodeComparator implements Comparator
{
	

	@Override
	public int compare(Object o1, Object o2)
	{
		StructureNode node1 = (StructureNode) o1;
		StructureNode node2 = (StructureNode) o2;
		int type1 = node1.getType();
		int type2 = node2.getType();
		if(type1 == type2)
		{
			switch(node1.getType())
			{
				// Same-type residues and heterogens sort by sequence number, atoms by integer id;
				// bonds compare first atoms and use second atoms only on a tie.
				case 0 : return ((Heterogen) node1).getSeqNum() - ((Heterogen) node2).getSeqNum();
				case 1 :
					int i = compare(((Bond) node1).getAtom1(), ((Bond) node2).getAtom1());
					if(i != 0 ) return i;
					i = compare(((Bond) node1).getAtom2(), ((Bond) node2).getAtom2());
					return i;
				case 2 : return ((Atom) node1).getIdInt() - ((Atom) node2).getIdInt();
				case 3 :
					return ((Residue) node1).getSeqNum() - ((Residue) node2).getSeqNum();
				case 4 : return alphaCompare(node1.getId(), node2.getId());
				case 5 : return 0;
				case 6 : return alphaCompare(node1.getId(), node2.getId());
				case 7 : return alphaCompare(node1.getId(), node2.getId());
				case 8 : return alphaCompare(node1.getId(), node2.getId());
				case 9 : return alphaCompare(node1.getId(), node2.getId());
				default : return 0;
			}
		}
		else
		{
			// residues (3) and heterogens (0) are ordered among each other by sequence number
			int type = node1.getType();
			int type3 = 3;
			
			// When the first node is neither residue nor heterogen the type difference decides; a
			// residue with seqNum 12 against a heterogen with seqNum 5 gives 7, placing the
			// residue after.
			if(type != type3 && node1.getType() != 0)
				return node1.getType()-node2.getType();
			else if(node2.getType() == type3 || node2.getType() == 0)
				return ((NodeCollection) node1).getSeqNum() - ((NodeCollection) node2).getSeqNum();
			else
				return node1.getType()-node2.getType();
		}
	}
	
	private int alphaCompare(String str1, String str2)
	{
		
		// The shorter string is padded with spaces and a space sorts before any other character,
		// so "A" precedes "AB".
		for(int i = 0; i<Math.max(str1.length(), str2.length()); i++)
		{
			int c1 = ((str1.length()>i)?((int) str1.charAt(i)) : ' ');
			int c2 = ((str2.length()>i)?((int) str2.charAt(i)) : ' ');

			
			if(c1==' ')
			{
				if(c2 != ' ')
					return -1;
				else
				{
					c1 = c2;
					c2 = ' ';
				}
			}
			if(c2==' ')
			{
				if(c1 != ' ')
					return 1;
				else
				{
					c2 = c1;
					c1 = ' ';
				}
			}
			// Once both strings show a space at the same position they count as equal, so "A B"
			// and "A C" compare as 0.
			if(c1==' ' && c2 ==' ')
				return 0;
			
			if (c1 < c2)
				return -1;
			else if (c1 > c2)
				return 1;
		}
		return 0;
	}

}
