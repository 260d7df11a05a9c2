package com.zalvevio.api.clc.datatypes.bioinformatics.mlst;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.mlst.ProfileValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A table from sequence type (ST) to a row of strings ordered like denotation. The first geneCount
 * columns are gene alleles and the rest are extra columns. Rows keep their insertion order.
 */
public class Profile implements Replaceable {

	private static final long serialVersionUID = -3185477976940789107L;
	protected String [] denotation = null;
	protected LinkedHashMap<Integer,String[]> map = new LinkedHashMap<Integer,String[]>();
	private int geneCount;

	/**
	 * Creates a new <code>Profile</code> object.
	 */
	public Profile(String [] denotation, int geneCount) {
		this.denotation = denotation;
		this.geneCount = geneCount;
	}

	public Profile() {
	}

	public String[] getDenotation() {
		return denotation;
	}

	public void setDenotation(String[] denotation) {
		this.denotation = denotation;
	}

	/**
	 * Gets the position in the profile table for the specified identifier.
	 * @param identifier
	 * @return -1 if the identifier isn't valid.
	 */
	public Integer getDenotationPosition(String identifier) {
		// Matching is exact and case-sensitive.
		for(int i=0; i < denotation.length;i++) {
			if( identifier.equals(denotation[i]) ) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Returns the entry in the profile for given sequence type.
	 *
	 * @param entry The identifier to find the entry for, for instance aroC.
	 * @param sequenceType The sequence type to look up.
	 * @return The entry, or an empty string if it can't be found.
	 */
	public String getProfileContent(String entry, int sequenceType ) {
		// An unknown ST or an unknown name, or a row too short for the column, gives "".
		String [] value = map.get(sequenceType);
		if(value == null) {
			return "";
		}

		int denPos = getDenotationPosition(entry);
		if(denPos != -1 && denPos < value.length) {
			return value[denPos];
		} else {
			return "";
		}
	}

	@Override
	public void restoreState(Object value) throws ObjectStreamException {
		if (value instanceof ProfileValue) {
			ProfileValue profileValue = (ProfileValue) value;
			// The map is copied on restore. writeReplace below hands over the live map and
			// denotation without copying.
			map = new LinkedHashMap<Integer,String[]>(profileValue.superMap);
			denotation = profileValue.denotation;
			geneCount = profileValue.geneCount;
		} else
			throw new IllegalStateException("Wrong type of object");

	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		ProfileValue value = new ProfileValue();
		value.superMap = map;
		value.denotation = denotation;
		value.geneCount = geneCount;
		return value;
	}

	public Integer[] getSequenceType(Map<String,Integer> profile) {
		return getSequenceType(this.changeProfileFormat(profile));
	}

	/**
	 * Helper method to make the input in the "denotation order"
	 */
	protected Integer[] changeProfileFormat(Map<String,Integer> profile) {
		// Only the gene columns are filled, in denotation order. Genes missing from the map stay
		// null, which getSequenceType treats as a wildcard.
		Integer[] newProfile = new Integer[geneCount];
		for(int i=0; i < newProfile.length; i++)
			newProfile[i] = profile.get(denotation[i]);

		return newProfile;
	}

	public Integer[] getSequenceType(Integer[] profile) {
		List<Integer> list = new ArrayList<Integer>();
		boolean isAllAssigned = true;
		// A null allele matches any value. A -1 ends the whole search with {-1}. Any other value
		// is compared with the row's trimmed text.
		for(Integer st : map.keySet()){
			boolean isST = false;
			String[] reference = map.get(st);
			for(int i = 0; i < profile.length; i++) {
				// The profile may not be complete. Missing values indicate that any value is valid.
				if(profile[i] == null) {
					isST = true;
					// Any wildcard appends -1 to the result, marking it as not fully decided.
					isAllAssigned = false;
				} else if(profile[i] == -1) { // a sequence doesn't have an allele.
					isST = false;
					return new Integer[] {-1};
				} else {
					int comp = reference[i].trim().compareTo(profile[i].toString() );
					if(comp == 0)
						isST = true;
					else
						isST = false;

					if(isST == false)
						break; // if one of the allele profiles differ, this is not the right sequence type.
				}
			}//i
			if(isST == true){
				list.add(st);
				isST = false;
			}
		}

		// For an empty query, every ST is a candidate and -1 marks the result as undecided.
		if(profile.length == 0) {
			list.addAll(this.getAllSequenceTypes());
			list.add(-1);
		}

		// if all integer profiles aren't upheld, return ST=-1
		if(list.size() == 0 || !isAllAssigned)
			list.add( -1 );

		return list.toArray( new Integer[list.size()] );
	}

	/**
	 * This is the map's live key view, so later table changes show through it.
	 */
	public Set<Integer> getAllSequenceTypes(){
		Set<Integer> keys = map.keySet();
		return keys;
	}

	/**
	 *  Adds a new profile to the profile table. If the sequenceType is already present, then its contents are overwritten. The profile
	 *  array must have the same ordering as the denotation array.
	 * @param sequenceType
	 * @param denotation
	 */
	public void add(int sequenceType, String [] denotation) {
		map.put(sequenceType, denotation);
	}

	public boolean add(int sequenceType, Map<String,Integer> alleleTypes) {
		Integer [] profile = this.changeProfileFormat(alleleTypes);
		// The row is as wide as denotation, and extra columns get "". A missing gene allele
		// rejects the row and returns false.
		String [] profileStr = new String[denotation.length];
		boolean doNotAdd = false;
		for(int i=0; i < profileStr.length; i++) {
			if(i < profile.length) {
				if(profile[i] == null) {
					doNotAdd = true;
					break;
				}

				profileStr[i] = profile[i].toString();
			} else {
				profileStr[i] = "";
			}

		}

		if( !doNotAdd ) {
			this.add(sequenceType, profileStr);
		}

		return !doNotAdd;
	}

	public void remove(int sequenceType){
		map.remove(sequenceType);
	}

	public String[] getProfileContent(int sequenceType){
		String[] result = map.get(sequenceType);
		if(result == null) {
			return new String[0];
		} else {
			// The stored row is widened to denotation length with nulls turned into "", then
			// stored back. The returned array is therefore the live row, which changeEntry relies
			// on.
			String [] strArray = new String[this.getDenotation().length];

			for(int i=0; i < strArray.length; i++) {
				if(i < result.length && result[i] != null) {
					strArray[i] = result[i];
				} else if(i < result.length && result[i] == null) {
					strArray[i] = "";
				} else {
					strArray[i] = "";
				}
			}
			map.put(sequenceType, strArray);
			return strArray;
		}
	}

	public void changeEntry(String entry, int sequenceType, String newEntry){
		// Throws ArrayIndexOutOfBoundsException if the entry name or the ST is not in the table.
		this.getProfileContent(sequenceType)[this.getDenotationPosition(entry)] = newEntry;
	}

	public Profile createCopy() {
		String[] denotation =  this.denotation.clone();
		int geneCount = this.geneCount;
		Profile profile = new Profile(denotation,geneCount);
		// This is a shallow copy: the copy shares the row arrays with this profile.
		Map<Integer,String[]> copy = ((HashMap<Integer,String[]>)this.map.clone());
		for(Integer key : copy.keySet())
			profile.add(key, copy.get(key));
		return profile;
	}

}
