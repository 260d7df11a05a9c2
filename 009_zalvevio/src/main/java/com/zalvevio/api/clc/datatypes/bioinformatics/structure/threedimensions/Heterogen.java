package com.zalvevio.api.clc.datatypes.bioinformatics.structure.threedimensions;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.structure.macromolecule.HeterogenValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Implements a structure node for heterogen residues.
 * 
 * @see com.zalvevio.data.bioinformatics.structure.macromolecule.HeterogenValue
 */
public class Heterogen extends NodeCollection implements Replaceable
{
	private String shortName;

	protected String longname;
	private String synonyms;
	private static final String[] strings;
	
	static
	{
		// each string is decoded by XOR with a repeating five-character key
		String[] encoded = {"", "", "", "", "", "", "", "", "", ""};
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
						c0 = 'W';
						break;
					case 1:
						c0 = '&';
						break;
					case 2:
						c0 = ',';
						break;
					case 3:
						c0 = 'j';
						break;
					default:
						c0 = 'z';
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

	
	public Heterogen(String type, String name, StructureNode parentModel, String shortName, String description)
	{
		super(parentModel,type,name,0);
		this.shortName = shortName;
		this.description = description;
		nodesWithAppearance = new ArrayList();
		c = 'X';
		this.childrenByType = initializeChildrenByType();
	}

	/* (non-Javadoc)
	 * @see com.zalvevio.api.clc.datatypes.bioinformatics.structure.threedimensions.StructureNode#getDescription()
	 */
	@Override
	public String getDescription()
	{
		return description;
	}

	public String getSeqNumAsString()
	{
		return this.seqNum+"";
	}

	public Heterogen()
	{

	}
	/**
	 * Creates the serializable replacement for this heterogen residue
	 * 
	 * @return a HeterogenValue holding the state of this residue
	 */
	public Object writeReplace() throws ObjectStreamException
	{
		HeterogenValue r = new HeterogenValue();

		r.type = this.type;
		r.id = this.id;
		r.description = this.description;
		r.app = this.app;
		r.models_children = this.models_children;
		r.altLocations = this.altLocations;
		r.insertioncode = this.insertioncode;
		r.seqNum = this.seqNum;
		r.modification = this.modification;
		r.linkages = this.linkages;
		r.activeSites = this.activeSites;
		r.shortName = this.shortName;
		r.synonyms = this.synonyms;
		r.longname = this.longname;

		return r;

	}

	/**
	 * Restores this heterogen residue from a stored HeterogenValue
	 * 
	 * @param r the stored value
	 */
	public void restoreState(Object r) throws ObjectStreamException
	{
		HeterogenValue r1 = (HeterogenValue)r;

		this.type = r1.type;
		this.id = r1.id;
		this.description = r1.description;
		this.app = (NodeAppearance)r1.app;
		this.models_children = r1.models_children;
		this.altLocations = r1.altLocations;
		this.insertioncode = r1.insertioncode;
		this.seqNum = r1.seqNum;
		this.modification = (Modification)r1.modification;
		this.linkages = r1.linkages;
		this.activeSites = r1.activeSites;
		this.shortName = r1.shortName;
		this.synonyms = r1.synonyms;
		this.longname = r1.longname;
		
		childrenByType = this.initializeChildrenByType();
		setModel(1);
		restoreState_setChildrensParents(children,this);//replaces all children from the children field so that their parent is correct
		for(HashMap children:(Collection<HashMap>)this.models_children.values())
		{
			if(StructureNode.flowFlag)
				return;
			for(StructureNode child:(Collection<StructureNode>)children.values())
			{
				child.setParent(this);
			}
		}
		restoreState_splitChildren();
		nodesWithAppearance = new ArrayList();
	}
	/**
	 * @return the Synonyms of this heterogen residue
	 */
	public String getSynonyms()
	{
		return synonyms;
	}
	/**
	 * @param synonyms the synonyms string of this heterogen residue to be set.
	 */
	public void setSynonyms(String synonyms)
	{
		this.synonyms = synonyms;
	}
	/**
	 * @return the full name of this heterogen residue
	 */
	@Override
	public String getLongName()
	{
		return longname;
	}
	/**
	 * @param longname the full name to be set for this heterogen residue
	 */
	public void setLongName(String longname)
	{
		this.longname = longname;
	}
	

	/**
	 * @return the short name of this heterogen residue
	 * @see com.zalvevio.api.clc.datatypes.bioinformatics.structure.threedimensions.StructureNode#getShortName()
	 */
	@Override
	public String getShortName()
	{
		return shortName;
	}

	/* (non-Javadoc)
	 * @see com.zalvevio.api.clc.datatypes.bioinformatics.structure.threedimensions.StructureNode#getModificationInfo()
	 */
	@Override
	public String getModificationInfo ()
	{
		return modification.getComments();
	}

	/* (non-Javadoc)
	 * @see com.zalvevio.api.clc.datatypes.bioinformatics.structure.threedimensions.StructureNode#isModified()
	 */
	@Override
	public boolean isModified ()
	{
		return modification != null;
	}

	@Override
	public String toString()
	{
		ArrayList v = new ArrayList();
		v.add(strings[5]+getShortName()+strings[3]+getSeqNum());
		
		Iterator iter = null;
		
		if (!StructureNode.flowFlag)
		{
			if(this.getLongName()!=null)
				v.add(strings[2]+getLongName());
			//the residue may not have a long name assigned, but it may be known by other names (synonyms)
			if(this.getSynonyms()!=null && this.getSynonyms().length()>0)
				v.add(strings[0]+getSynonyms());
			if(description !=null)
				v.add(strings[4]+description);
			if(isModified())
				v.add(strings[1]+modification.toString());
			//work on linkages:
			if(this.linkages.size()>0)
			{
				iter = linkages.iterator();
				while (iter.hasNext())
				{
					v.add(((AbstractLinkage)iter.next()).toString());
				}
			}
		}
		else
		{
			if(this.getLongName()!=null)
				v.add(strings[4]+description);
			if(isModified())
			{
				iter = linkages.iterator();
				if (iter.hasNext())
					v.add(((AbstractLinkage)iter.next()).toString());
			}
		}
		return commaSeparate(v);
	}
	
	/* (non-Javadoc)
	 * @see com.zalvevio.api.clc.datatypes.bioinformatics.structure.threedimensions.StructureNode#makeText(java.lang.String, boolean)
	 */
	@Override
	public String makeText(String indent, boolean recursive)
	{
		StringBuffer buf = new StringBuffer();
		buf.append(indent+strings[5]+getShortName());
		if (!StructureNode.flowFlag)
		{
			if (getSeqNum() != -1)
			{
				buf.append(strings[3]+getSeqNum()+"\n");
			}
			else
			{
			    buf.append("\n");
			}

			//the residue may not have a long name assigned, but it may be known by other names (synonyms)
			if(this.getLongName()!=null)
				if (this.getLongName().length()>0)
					buf.append(indent +strings[6]+getLongName()+"\n");
			if(this.getSynonyms()!=null)
				if (this.getSynonyms().length()>0)
					buf.append(indent +strings[9]+getSynonyms()+"\n");
			if(description !=null)
				if (description.length() > 0)
					buf.append(indent+ strings[8]+this.description+"\n");
	
	
			if(isModified())
				buf.append(modification.makeText(indent+strings[7]));
	
			//work on linkages:
			if (this.linkages.size()>0)
				for (Object l : linkages)
				{
					buf.append(indent+((AbstractLinkage)l).makeText(indent,recursive));
				}

			if (recursive)
			{ 
				ArrayList children = this.getChildren(true);
				if (children != null)
				{
					for (Object child : children)
					{
						 buf.append(((StructureNode)child).makeText(indent+strings[7],recursive)+"\n");
					}
				}
			}
		}
		else
		{
			boolean listChild;
			if (this.getLongName() != null)
				listChild = description.length() > 0;
			else
				listChild = isModified();
			if (listChild)
			{
				Iterator iter = this.getChildren(true).iterator();
				if (iter.hasNext())
					buf.append(((StructureNode)iter.next()).makeText(indent+strings[7],recursive)+"\n");
			}
		}
		return buf.toString();
	}

	/**
	 * @return The character representing this residue, 'X' for a heterogen.
	 */
	@Override
	public char getChar()
	{
		return c;
	}

	/**
	 * @param shortName The short name to set for this Heterogen residue.
	 */
	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	@Override
	public void verify() 
	{
		// nothing to verify
	}

}
