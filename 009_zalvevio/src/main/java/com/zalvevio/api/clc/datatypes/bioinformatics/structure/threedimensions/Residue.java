/*
 * Models a residue node, created with node type 3, that prints itself with its modification and
 * linkages, checks that it sits under a protein, DNA or RNA subunit, and serializes through a
 * ResidueValue. writeReplace copies the stored fields out, and restoreState copies them back
 * before rebuilding what was not carried: the per-type child map, the active model, child parent
 * links, the child split and an empty appearance list.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.structure.threedimensions;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.structure.macromolecule.ResidueValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
	A base unit of a macromolecule, held by a {@link Subunit}.
	
	@see com.zalvevio.api.clc.datatypes.bioinformatics.structure.threedimensions.Subunit
*/
public class Residue extends NodeCollection implements Replaceable
{
	/**
	 * Passes node type 3, the value StructureNodeComparator uses to recognise residues; appearance
	 * list and per-type child map start empty.
	 */
	public Residue(StructureNode parent, String id, String description)
	{
		super(parent, id, description, 3);
		
		
		nodesWithAppearance = new ArrayList();
		childrenByType = initializeChildrenByType();
	}
	public Residue(StructureNode parent, String id, String description, String insertionCode)
	{
		super(parent, id, description, 3);
		
		
		nodesWithAppearance = new ArrayList();
		childrenByType = initializeChildrenByType();
	}
	


	/**
		Should serialize using writeReplace(), ResidueValue and restoreState(Object)
	*/
	public Residue()
	{
	}
	
	@Override
	public char getChar()
	{
		return c;
	}
	@Override
	public String getShortName()
	{

		// Falls back to an empty string when s is null, so toString and makeText can concatenate
		// the name without a null check.
		return ((s==null)?("") : (s.getShortName()));
	}
	@Override
	public String getLongName()
	{

		return ((s==null)?("") : (s.getLongName()));
	}
	@Override
	public String getModificationInfo()
	{
		return modification.getComments();
	}
	@Override
	public boolean isModified()
	{

		return (modification != null);
	}
	
	@Override
	public String toString()
	{
		
		ArrayList parts = new ArrayList();
		// The first part joins table entry 6, the short name and the sequence number with no
		// separator, so seqNum 12 puts 12 directly after the name.
		parts.add(strTable[6] + getShortName() + seqNum + "");
		
		if(isModified())
		{
			parts.add(strTable[4] + modification.toString());
		}
		
		if(linkages.size() > 0)
		{
			Iterator it = linkages.iterator();
			while(it.hasNext())
			{
				parts.add(((AbstractLinkage) it.next()).toString());
			}
		}

		
		return(commaSeparate(parts));
		

	}

	/**
	 * Serialization writes a ResidueValue instead of this node; activeSites, childrenByType and
	 * nodesWithAppearance are not copied and are rebuilt by restoreState.
	 */
	public Object writeReplace() throws ObjectStreamException
	{
		ResidueValue res = new ResidueValue();
		res.type = this.type;
		res.id = this.id;
		res.description = this.description;
		res.app = this.app;
		res.models_children = this.models_children;
		res.altLocations = this.altLocations;
		res.insertioncode = this.insertioncode;
		res.seqNum = this.seqNum;
		res.modification = this.modification;
		res.linkages = this.linkages;
		res.c = c;
		
		return res;
	}
	public void restoreState(Object ser) throws ObjectStreamException
	{
		ResidueValue res = (ResidueValue) ser;
		this.type = res.type;
		this.id = res.id;
		this.description = res.description;
		this.app = (NodeAppearance) res.app;
		this.models_children = res.models_children;
		this.altLocations = res.altLocations;
		this.insertioncode = res.insertioncode;
		this.seqNum = res.seqNum;
		this.modification = (Modification) res.modification;
		this.linkages = res.linkages;
		this.activeSites = new ArrayList();
		this.c = res.c;
		
		// Derived state is rebuilt only after all stored fields are back, and model 1 is selected
		// before children is read on the next line.
		this.childrenByType = initializeChildrenByType();
		setModel(1);
	
	
		restoreState_setChildrensParents(children, this);
		
		
		// Each value of models_children is a HashMap of nodes; every node of every model gets this
		// residue as parent, not only those in the current children.
		for (Iterator it = this.models_children.values().iterator(); it.hasNext(); )
		{
			for (Iterator jt = ((HashMap) it.next()).values().iterator(); jt.hasNext(); )
			{
				
				((StructureNode) jt.next()).setParent(this);
			}
		}


		restoreState_splitChildren();
		this.nodesWithAppearance = new ArrayList();
	}

	@Override
	public String makeText(String prefix, boolean showChildren)
	{
		
		StringBuffer buf = new StringBuffer();
		// The header ends with table entry 5; the modification and each linkage follow on their
		// own newline-terminated lines.
		buf.append(prefix + strTable[6] + getShortName() + seqNum + strTable[5]);
		
		if(isModified())
			buf.append(prefix + strTable[4] + modification.toString() + "\n");
		
		if(linkages.size() > 0)
		{
			Iterator it = linkages.iterator();
			while(it.hasNext())
			{

				AbstractLinkage linkage = (AbstractLinkage) it.next();
				buf.append(linkage.makeText(prefix, false) + "\n");
			
			}
		}

		if(showChildren)
		{
			if(getChildren(true) == null)
				return buf.toString();
			Iterator it;
			for(it = getChildren(true).iterator(); it.hasNext();)
			{
				StructureNode child = (StructureNode) it.next();
				// Each nesting level appends table entry 3 to the prefix, so grandchildren are
				// indented twice.
				buf.append(child.makeText(prefix+strTable[3], showChildren) + "\n");
			}
		}
	
		return buf.toString();
	}
	
	public boolean isCisPeptide()
	{
		// Returns true at the first CisPeptide linkage; an empty linkage list gives false.
		for (Iterator it = this.linkages.iterator(); it.hasNext();)
		{
			if(it.next() instanceof CisPeptide)
				return true;
		}
		
		return false;
	}
	
	@Override
	public void verify() throws StructureException
	{
		// Checks run in order and the first failure throws: superclass, then s set, then parent a
		// subunit, then the subunit's unit type being protein, DNA or RNA.
		super.verify();
		if(s == null)
			throw new StructureException(strTable[1]);
		// the parent must be a subunit (node type 4)
		if((parent == null)||(parent.getType() != 4))
		{
			throw new StructureException(strTable[0]);
		}
		
		boolean bool = ((Subunit) parent).getUnitType().equals(Subunit.SUBUNIT_PROTEIN);
		if(bool)
			return;
		bool = ((Subunit) parent).getUnitType().equals(Subunit.SUBUNIT_DNA);
		if(bool)
			return;
		bool = ((Subunit) parent).getUnitType().equals(Subunit.SUBUNIT_RNA);
		if(!bool)
		{
			throw new StructureException(strTable[2]);
		}
	}
	
	public String getCisPeptideInfo()
	{
		
		for (Iterator it = linkages.iterator(); it.hasNext();)
		{
			AbstractLinkage l = (AbstractLinkage) it.next();
			if(l instanceof CisPeptide)
				return ((CisPeptide) l).toString();
		}
		return "";
	}



	
	private static final String[] strTable = new String[7];
	static {
		// entries are decoded in index order
		String[] encoded = { "", "", "", "", "", "", "" };
		for (int i = 0; i < encoded.length; i++)
		{
			strTable[i] = decode(encoded[i]).intern();
		}
	}
	/**
	 * XORs each character with a key picked by its index modulo 5 from 60, 103, 13, 72 and 8;
	 * index 7 gives 7 % 5 = 2, key 13.
	 */
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		int i = 0;
		// the first character is always processed
		do
		{
			int key;
			switch (i % 5)
			{
			case 0:
				key = 60;
				break;
			case 1:
				key = 103;
				break;
			case 2:
				key = 13;
				break;
			case 3:
				key = 72;
				break;
			default:
				key = 8;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		}
		while (i < chars.length);
		return new String(chars);
	}
	


}
