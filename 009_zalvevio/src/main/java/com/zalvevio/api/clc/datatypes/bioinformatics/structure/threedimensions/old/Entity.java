package com.zalvevio.api.clc.datatypes.bioinformatics.structure.threedimensions.old;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.structure.EntityValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An entity of a structure, grouping a number of asymetric units.
 */
public class Entity implements Replaceable {
	private static final long serialVersionUID = 1;
	
	public static final int POLYMER = 1;
	public static final int NON_POLYMER = 2;
	public static final int WATER = 3;
	
	/**
	 * name that identifies this entity
	 */
	private String id;
	
	/**
	 * POLYMER		: this is an amino acid chain 
	 * NON_POLYMER	: this is a ligand (heterologue, complex, metal ion, water, etc)
	 */
	private int type;

	/**
	 * this is the accession number of the entity
	 */
	private String accession;
	
	/**
	 * this is a short description of the entity 
	 */
	private String description;
	
	/**
	 * this is a more detailed description of the entity
	 */	
	private String details;
	
	/**
	 * this is the sequence corresponding to the entity
	 */
	private Sequence sequence;
	
	/**
	 * a list of the asymetric units in the entity
	 */
	private List asymetricUnits;
	
	/**
	 * the structure info we are part of
	 */
	private StructureInfo parent = null;

	/**
	 * Creat a new entity 
	 */
	public Entity() {
		
		// initialize the attributes
		this.asymetricUnits = new ArrayList();
		
		// this is a ligand, by default
		this.type = NON_POLYMER;
	}
	
	/**
	 * get the description of the entity
	 * @return Returns the description.
	 */
	public String getDescription() {
		return description;
	}
	/**
	 * set the description of the entity
	 * @param description The description to set.
	 */
	public void setDescription(String description) {
		this.description = description;
	}
	
	/**
	 * get a more detailed description of the entity
	 * @return Returns the details.
	 */
	public String getDetails() {
		return details;
	}
	
	/**
	 * set a more detailed description of the entity
	 * @param details The details to set.
	 */
	public void setDetails(String details) {
		this.details = details;
	}
	
	/**
	 * Returns the id.
	 * @return String
	 */
	public String getId() {
		return id;
	}

	/**
	 * Returns the accession number of the entity
	 * @return String
	 */
	public String getAccession() {
		return accession;
	}
	
	/**
	 * set the accession number of the entity
	 * @param accession The accession number of the entity
	 */
	public void setAccession(String accession) {
		this.accession = accession;
	}
	

	/**
	 * Sets the id.
	 * @param id The id to set
	 */
	public void setId(String id) {
		this.id = id;
	}
	/**
	 * Returns the type.
	 * @return int
	 */
	public int getType() {
		return type;
	}
	/**
	 * Sets the type.
	 * @param type The type to set
	 */
	public void setType(int type) {
		this.type = type;
	}
	
	/**
	 * replaces this object by an EntityValue when it is serialized
	 */
	public Object writeReplace() throws ObjectStreamException {
			
		EntityValue  value = new EntityValue();
		value.id	 = 		 this.id;		
		value.type = this.type;
		value.accession =    this.accession;				
		value.description =  this.description;
		value.details     =  this.details;	
		value.sequence =     this.sequence;		
		value.asymetricUnits = (ArrayList) this.asymetricUnits;			
		return value;
	}

	
	/**
	 * this function is called after this object was retrieved using Java serialization
	 * It restores all the object's attributes from the given state.
	 */
	public void restoreState(Object state) throws ObjectStreamException {
		EntityValue value 	 	= (EntityValue)state;
		this.id			 		= value.id;
		this.type 		 		= value.type;
		this.accession 	 		= value.accession;
		this.description 		= value.description;
		this.details	 		= value.details;
		this.sequence	 		= (Sequence) value.sequence;
		this.asymetricUnits	 	= value.asymetricUnits;
		
		Iterator iter = asymetricUnits.iterator();
		while(iter.hasNext()) {
			AsymetricUnit unit = (AsymetricUnit) iter.next();
			unit.setParent(this);
		}
	}
	
	/**
	 * set the parent we belong to
	 * @param parent
	 */
	public void setParent(StructureInfo parent) {
		this.parent = parent;
	}
	
	public AsymetricUnit getAsymetricUnit(String id) {
		Iterator iter = asymetricUnits.iterator();
		while(iter.hasNext()) {
			AsymetricUnit unit = (AsymetricUnit) iter.next();
			String theId = unit.getId();
			if(theId.equals(id))	return unit;
		}
		return null;
	}
		
	/**
	 * returns the list of asymetric units in the entity
	 * @return A list of AsymetricUnit objects
	 */
	public List getAsymetricUnits() {
		return asymetricUnits;
	}
	
	public AsymetricUnit getOrCreateAsymetricUnit(String id) {
		
		// see if a unit already exist
		AsymetricUnit unit = getAsymetricUnit(id);
		
		if(unit == null) {
			unit = new AsymetricUnit();
			unit.setId(id);
			addAsymetricUnit(unit);
		}
		
		return unit;
	}
	
	public void addAsymetricUnit(AsymetricUnit unit) {
		asymetricUnits.add(unit);
		unit.setParent(this);
	}
	
	/**
	 * return a string rep of the entity
	 */
	public String toString() {
		
		StringBuffer buffer = new StringBuffer();
		
		buffer.append(strings[0] + this.getId() + "\n");
		
		Iterator iter = asymetricUnits.iterator();
		while(iter.hasNext()) {
			AsymetricUnit unit = (AsymetricUnit) iter.next();
			buffer.append(unit.toString());
		}
		
		return buffer.toString();
	}
	
	/**
	 * get the atom corresponding to the given index
	 * @param index, the index is relative to the entity and not
	 * relative to the whole molecule
	 * @return the atom corresponding to the given index (relative to the entity)
	 */
	public Atom getAtom(int index) {
		Iterator iter = asymetricUnits.iterator();
		Atom atom = null;

		// look for the unit that holds the atom
		while(iter.hasNext()) {
			AsymetricUnit unit = (AsymetricUnit) iter.next();
			if(unit.isUnitOfAtom(index)) {
				atom = unit.getAtom(index-unit.getAtomStartIndex());
				if(atom != null) return atom;
			}
		}
		
		return null;
	}
	
	/**
	 * return the asymetric unit of the given atom
	 * @param index, the index of the atom that we want to check 
	 * @return the asymetric unit that this atom is part of
	 */
	public AsymetricUnit getUnitOfAtom(int index) {
		Iterator iter = asymetricUnits.iterator();

		// look for the unit that holds the atom
		while(iter.hasNext()) {
			AsymetricUnit unit = (AsymetricUnit) iter.next();
			if(unit.isUnitOfAtom(index)) {
				return unit;
			}
		}
		
		return null;
	}
	
	/**
	 * return the type string for the current type
	 * @return the string rep of the current type
	 */
	public String getTypeString() {
		switch(this.type) {
			case POLYMER:		return strings[8];
			case NON_POLYMER:	return strings[9];
			case WATER:			return strings[7];
			default:
		}
		return strings[10];
	}
	
	/**
	 * Retrieves the sequence corresponding to this entity
	 * @return the sequence of the entity
	 */
	public Sequence getSequence() {
		return sequence;
	}

	/**
	 * set the sequence of the entity
	 * @param sequence the sequence of the entity
	 */
	public void setSequence(Sequence sequence, ClcObject object) {
		this.sequence = sequence;
		this.sequence.setContainerObject( object );
	}
	
	/**
	 * return a new instance of the entity that is a copy
	 * of all the infos in the entity. The asymetric units
	 * themselves are shared with the copy.
	 * @return a copy of the entity
	 */
	public Entity cloneMe() {
		
		// get a new instance of the object
		Entity entity = new Entity();
		
		// transfer all the params to the new instance
		if(this.getAccession() != null) entity.setAccession(new String(this.getAccession()));
		if(this.getDescription() != null) entity.setDescription(new String(this.getDescription()));	
		if(this.getDetails() != null) entity.setDetails(new String(this.getDetails()));	
		if(this.getId() != null) entity.setId(new String(this.getId()));	
		
		entity.asymetricUnits = new ArrayList(asymetricUnits);	

		if(this.sequence != null) entity.sequence = (Sequence) this.sequence.createObject();

		entity.setType(this.type);
		
		return entity;
	}
	
	/**
	 * annotate the secondary structures of the sequence if
	 * one is available
	 */
	public void annotateSecondaryStructures() {
		
		// if we do not have asymetric units, just forget it
		List units = getAsymetricUnits();
		if(units == null) return;
		
		// see if we have secondary structures
		Iterator iter = getAsymetricUnits().iterator();
		while(iter.hasNext()) {
			AsymetricUnit unit = (AsymetricUnit) iter.next();
			
			// if this unit have secondary structure
			if(unit.getSecondStructure().size() > 0) {
				
				// add the elements to the polypeptide
				Iterator iter2 = unit.getSecondStructure().iterator();
				sequence.startNoUndoBlock();
				while(iter2.hasNext()) {
					SecondaryStructure secStruct = (SecondaryStructure) iter2.next();

					// if this does not fit the sequence, clear its type						
					if(doesSecondaryStructureFitSequence(secStruct) == false) {
						secStruct.setType(0);
						continue;
					}
					
					// switch on the secondary structure type
					switch(secStruct.getType()) {
						
						// this is a helix
						case 1: {
							Feature feature = new Feature(strings[2], new Region(secStruct.getStartPosition() - 1, secStruct.getEndPosition()), FeatureTypes.ALPHA_HELIX);

							try {
								sequence.addFeature(feature);
							}
							catch(Exception e) {
								throw new IllegalStateException(strings[6]);
							}
							break;
						}
						
						// this is a strand
						case 2: {
							try {
								sequence.addFeature(new Feature(strings[4], new Region(secStruct.getStartPosition() - 1, secStruct.getEndPosition()), FeatureTypes.BETA_STRAND));
							}
							catch(Exception e) {
								throw new IllegalStateException(strings[6]);
							}
							break;
						}
						
						// this is a turn
						case 3: {
							try {
								sequence.addFeature(new Feature(strings[5], new Region(secStruct.getStartPosition() - 1, secStruct.getEndPosition()), FeatureTypes.TURN));
							}
							catch(Exception e) {
								throw new IllegalStateException(strings[6]);
							}
							break;
						}
					}
				}
				
				sequence.addHistory(new HistoryEntry(strings[3]));
				sequence.endNoUndoBlock();						
			}
		}
	}

	
	/**
	 * makes sure that a secondary structure fits
	 */
	public boolean doesSecondaryStructureFitSequence(SecondaryStructure secondStructure) {
		
		boolean fitSequence = false;
		
		try {
			int startPos = secondStructure.getStartPosition() - 1;
			int endPos   = secondStructure.getEndPosition() - 1;
			
			// a secondary structure without a type does not fit
			if(secondStructure.getType() == 0) return false;
			
			byte startRes = sequence.getResidueIndexAt(startPos);
			byte endRes   = sequence.getResidueIndexAt(endPos);
	
			// if either end points to something weird, quit
			if(startRes == 22 || endRes == 22) return false;
			
			Alphabet alphabet = sequence.getAlphabet();
			
			String rawStartOneLetterCode = alphabet.getSymbol(startRes).getShortName();
			String rawEndOneLetterCode   = alphabet.getSymbol(endRes).getShortName();
			String secStartOneLetter = secondStructure.getStartRes();
			String secEndOneLetter   = secondStructure.getEndRes();
			
			// both ends must name the residues found in the sequence
			if(secStartOneLetter != null && secEndOneLetter != null)
				fitSequence = rawStartOneLetterCode.equalsIgnoreCase(secStartOneLetter)
						&& rawEndOneLetterCode.equalsIgnoreCase(secEndOneLetter);
		}
		
		// positions outside the sequence do not fit
		catch(IllegalArgumentException e) {
			fitSequence = false;
		}
		catch(Exception e) {
			e.printStackTrace();
			throw new IllegalStateException(strings[1]);
		}
		
		return fitSequence;
	}
	
	/**
	 * remove all asymetric units
	 */
	public void removeAllAsymetricUnits() {
		asymetricUnits.clear();
	}

	private static final String[] strings;
	static {
		// encoded literals, decoded with a repeating five character xor key
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "" };
		String[] decoded = new String[encoded.length];
		for(int index = 0; index < encoded.length; index++) {
			char[] chars = encoded[index].toCharArray();
			for(int pos = 0; pos < chars.length; pos++) {
				char key;
				switch(pos % 5) {
					case 0: key = 'c'; break;
					case 1: key = '\''; break;
					case 2: key = 'b'; break;
					case 3: key = 'V'; break;
					default: key = '0';
				}
				chars[pos] = (char) (chars[pos] ^ key);
			}
			decoded[index] = new String(chars).intern();
		}
		strings = decoded;
	}
}
