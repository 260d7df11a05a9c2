package com.zalvevio.api.clc.datatypes.bioinformatics.structure.threedimensions;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.structure.macromolecule.DisulfideBondValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implements a structure node for disulfide bonds.
 * 
 * @see com.zalvevio.data.bioinformatics.structure.macromolecule.DisulfideBondValue
 */
public class DisulfideBond extends AbstractLinkage implements Replaceable
{
	protected String startSymOp, endSymOp;
	protected ArrayList childIds = new ArrayList();
	private static final String[] strings;
	
	static
	{
		// each string is decoded by XOR with a repeating five-character key
		String[] encoded = {"", "", "", "", "", "", "", ""};
		String[] ss = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++)
		{
			char[] ac = encoded[i].toCharArray();
			int j1 = 0;
			do
			{
				char c0;
				switch (j1 % 5) {
					case 0:
						c0 = 'X';
						break;
					case 1:
						c0 = 'U';
						break;
					case 2:
						c0 = '\u000b';
						break;
					case 3:
						c0 = '.';
						break;
					default:
						c0 = '7';
						break;
				}
				ac[j1] = (char)(ac[j1] ^ c0);
				j1++;
			}
			while (j1 < ac.length);
			ss[i] = (new String(ac)).intern();
		}
		strings = ss;
	}


	/**
	 * Constructor, creates a disulfide bond.
	 * 
	 * @param parentModel the model this bond belong to
	 * @param type the type of this node
	 * @param fromChain ID of the residues participating in the bond
	 * @param toChain ...
	 * @param fromRes The residue numbers of the two residues.
	 * @param toRes ...
	 * @param fromIns the insertion code (if present) of the two residues.
	 * @param toIns ...
	 * @param startSym the symmetry operation of the first residue.
	 * @param endSym the symmetry operation of the second residue.
	 * @param fromResId the first residue ID of the bond.
	 * @param toResId the second residue ID of the bond.
	 * @param node1 the node representing the first atom of the bond.
	 * @param node2 the node representing the second atom of the bond.
	 */
	public DisulfideBond(StructureNode parentModel, String type, String fromChain, String fromRes, String fromIns, String toChain, String toRes, String toIns, String startSym, String endSym, String fromResId, String toResId, StructureNode node1, StructureNode node2)
	{
		super(parentModel, type, strings[0], "", fromChain, fromRes, fromIns, strings[0], "", toChain, toRes, toIns, fromResId, toResId, node1, node2);
		nodesWithAppearance = new ArrayList();
		startSymOp = startSym;
		endSymOp = endSym;
		this.children = new HashMap();
		childrenByType = initializeChildrenByType();
	}



	public DisulfideBond()
	{

	}

	/* (non-Javadoc)
	 * @see com.zalvevio.api.clc.datatypes.bioinformatics.structure.threedimensions.StructureNode#addChild(com.zalvevio.api.clc.datatypes.bioinformatics.structure.threedimensions.StructureNode)
	 */
	@Override
	public void addChild(StructureNode node) throws InvalidStructureTreeException
	{
		super.addChild(node);
		childIds.add(new Object[]{node.getId(),new Integer(node.getType())});
	}

	/* (non-Javadoc)
	 * @see com.zalvevio.api.clc.datatypes.bioinformatics.structure.threedimensions.StructureNode#getChildIds()
	 */
	@Override
	public ArrayList getChildIds()
	{
		return childIds;
	}



	/* (non-Javadoc)
	 * @see com.zalvevio.api.clc.datatypes.bioinformatics.structure.threedimensions.StructureNode#writeReplace()
	 */
	@Override
	public Object writeReplace() throws ObjectStreamException
	{
		DisulfideBondValue r = new DisulfideBondValue();
		r.type = type;
		r.id = id;
		r.description = description;
		r.app = app;
		r.childIds = childIds;
		r.fromRes = fromRes;
		r.fromChain = fromChain;
		r.fromIns = fromIns;
		r.toRes = toRes;
		r.toChain = toChain;
		r.toIns = toIns;
		r.fromAtomName = fromAtomName;
		r.toAtomName = toAtomName;
		r.fromAltLoc = fromAltLoc;
		r.toAltLoc = toAltLoc;
		r.fromResId = fromResId;
		r.toResId = toResId;
		r.startSymOp = startSymOp;
		r.endSymOp = endSymOp;

		return r;
	}

	/* (non-Javadoc)
	 * @see com.zalvevio.api.clc.datatypes.bioinformatics.structure.threedimensions.StructureNode#restoreState(java.lang.Object)
	 */
	@Override
	public void restoreState(Object r) throws ObjectStreamException
	{
		DisulfideBondValue r1 = (DisulfideBondValue)r;

		type = r1.type;
		id = r1.id;
		description = r1.description;
		app = (NodeAppearance)r1.app;
		childIds = r1.childIds;
		fromRes = r1.fromRes;
		fromChain = r1.fromChain;
		fromIns = r1.fromIns;
		toRes = r1.toRes;
		toChain = r1.toChain;
		toIns = r1.toIns;
		fromAtomName = r1.fromAtomName;
		toAtomName = r1.toAtomName;
		fromAltLoc = r1.fromAltLoc;
		toAltLoc = r1.toAltLoc;
		fromResId = r1.fromResId;
		toResId = r1.toResId;
		startSymOp = r1.startSymOp;
		endSymOp = r1.endSymOp;

		nodesWithAppearance = new ArrayList();
		this.children = new HashMap();
		childrenByType = initializeChildrenByType();
	}

	/**
	 * Gets the symmetry operation applied on the residues of the first branch of the disulfide bond.
	 */
	public String getStartSymOp()
	{
		return startSymOp;
	}
	
	/**
	 * Gets the symmetry operation applied on the residues of the second branch of the disulfide bond.
	 */
	public String getEndSymOp()
	{
		return endSymOp;
	}

	/* (non-Javadoc)
	 * @see com.zalvevio.api.clc.datatypes.bioinformatics.structure.threedimensions.AbstractLinkage#toString()
	 */
	@Override
	public String toString()
	{
		return strings[6]+this.fromChain+" "+this.fromRes+this.getFromSeqNum()+strings[7]+this.toChain+" "+this.toRes+this.getToSeqNum();
	}
	
	/* (non-Javadoc)
	 * @see com.zalvevio.api.clc.datatypes.bioinformatics.structure.threedimensions.AbstractLinkage#makeText(java.lang.String, boolean)
	 */
	@Override
	public String makeText(String indent, boolean recursive)
	{
		StringBuffer buf = new StringBuffer();
		buf.append(indent+this.toString()+"\n");
		return buf.toString();
	}
	
	
	/* (non-Javadoc)
	 * @see com.zalvevio.api.clc.datatypes.bioinformatics.structure.threedimensions.AbstractLinkage#verify()
	 */
	@Override
	public void verify() throws StructureException
	{
		super.verify();
		boolean bF = fromRes.equalsIgnoreCase(strings[3]);
		if(!StructureNode.flowFlag)
		{
			// both residues must be of the expected kind
			if(!bF || !toRes.equalsIgnoreCase(strings[3]))
				throw new StructureException(strings[5]+this.fromRes+this.fromResId+strings[2]+this.toRes+this.toResId);
			// both ends must be the expected atom
			if(!fromAtomName.equalsIgnoreCase(strings[0]) || !toAtomName.equalsIgnoreCase(strings[0]))
				throw new StructureException(strings[1]);
			if(getType()==7)
				return;
		}
		throw new StructureException(strings[4]);
	}

}
