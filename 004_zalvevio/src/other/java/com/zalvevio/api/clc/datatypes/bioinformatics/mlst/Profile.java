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
 * A profile holds all the genes, their denotation and their ids along with all sequence types at one location.
 * It holds a link between all the ids and their names like gli1 and adk, but
 * also holds the denotations of the complete profile, and content. It contains all the tools
 * to translate this stuff.
 */
public class Profile implements Replaceable {

    private static final long serialVersionUID = -3185477976940789107L;

    /**
     * Holds the names of the genes and their positions that they occur in the map.
     */
    protected String[] denotation = null;

    /**
     * The mapping between sequence types and all the genes that enter it.
     */
    protected LinkedHashMap<Integer, String[]> map = new LinkedHashMap<Integer, String[]>();

    private int geneCount;

    /**
     * Constructor with name of genes and the count of the genes.
     *
     * @param denotation The denotation of the genes that defines the empty profile.
     * @param geneCount  The number of genes in the profile.
     */
    public Profile(String[] denotation, int geneCount) {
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
     * Finds the position of a gene.
     *
     * @param gene The name of the gene to lookup
     * @return the position (0-offset) of the gene in the respective String[] entries of the map, or -1 if not found
     */
    public Integer getDenotationPosition(String gene) {
        // Requires a denotation to be set and a non-null gene; duplicate names resolve to the
        // first position.
        for (int i = 0; i < denotation.length; i++) {
            if (gene.equals(denotation[i])) return i;
        }
        return -1;
    }

    /**
     * Gets the profile content of a particular gene.
     *
     * @param aGene         The name of the gene.
     * @param aSequenceType The sequence type key of the profile.
     * @return The content of the profile as required, or an empty string if it is not found.
     */
    public String getProfileContent(String aGene, int aSequenceType) {
        String[] content = map.get(aSequenceType);
        if (content == null) return "";
        int position = getDenotationPosition(aGene);
        // A gene listed in the denotation but past the end of a shorter stored array also yields
        // "".
        if (position == -1 || position >= content.length) return "";
        return content[position];
    }

    @Override
    public void restoreState(Object o) throws ObjectStreamException {

        if (o instanceof ProfileValue) {
            ProfileValue value = (ProfileValue) o;
            // Copied into a fresh LinkedHashMap so the sequence type order from the serialized
            // form is kept.
            this.map = new LinkedHashMap<Integer, String[]>(value.superMap);
            this.denotation = value.denotation;
            geneCount = value.geneCount;
        } else throw new IllegalStateException("Wrong type of object");

    }

    @Override
    public Object writeReplace() throws ObjectStreamException {

        ProfileValue pValue = new ProfileValue();
        // The live map is handed over, not a copy.
        pValue.superMap = map;
        pValue.denotation = denotation;
        pValue.geneCount = geneCount;

        return pValue;
    }

    /**
     * Gets the sequence types matching the given profile.
     *
     * @param aProfile A map between gene names and profile content.
     * @return The matching sequence types, see {@link #getSequenceType(Integer[])}.
     */
    public Integer[] getSequenceType(Map<String, Integer> aProfile) {
        return getSequenceType(changeProfileFormat(aProfile));
    }

    protected Integer[] changeProfileFormat(Map<String, Integer> aProfile) {
        // Holds geneCount entries read by position from the denotation, so geneCount must not
        // exceed the denotation length. Genes absent from aProfile become null.
        Integer[] profileArray = new Integer[geneCount];
        for (int i = 0; i < profileArray.length; i++) {
            profileArray[i] = aProfile.get(denotation[i]);
        }
        return profileArray;
    }

    /**
     * Collects all the sequence types matching the profile. A null entry in the
     * profile matches any content at that position.
     *
     * @param aProfileArray The profile to search for in its array form.
     * @return Only -1 if the profile contains -1; otherwise the matching sequence types, with -1 appended
     *         if nothing matched or the profile has missing positions. An empty profile yields all
     *         sequence types followed by -1.
     */
    public Integer[] getSequenceType(Integer[] aProfileArray) {

        List<Integer> sequenceTypes = new ArrayList<Integer>();
        // stays true as long as no position of the profile is missing.
        boolean completeProfile = true;

        // Iteration follows insertion order, so matches come back in the order the sequence types
        // were added.
        for (Integer sequenceTypeKey : map.keySet()) {
            boolean sequenceTypeAccepted = false;
            String[] sequenceTypesContent = map.get(sequenceTypeKey);
            // A null position accepts without comparing, while each non-null position overwrites
            // the flag, so the type is kept only if every compared position matches. The first
            // mismatch stops the scan, so later null or -1 positions are not reached for that
            // type.
            for (int i = 0; i < aProfileArray.length; i++) {
                if (aProfileArray[i] == null) {
                    sequenceTypeAccepted = true;
                    completeProfile = false;
                } else if (aProfileArray[i] == -1) {
                    // A -1 anywhere short-circuits the whole search, but only once a stored type
                    // is reached; with an empty map it still ends as {-1} below.
                    return new Integer[]{-1};
                } else {
                    // The stored text is trimmed and compared to the decimal form of the value: "
                    // 7" matches 7, but "07" does not.
                    sequenceTypeAccepted = sequenceTypesContent[i].trim().compareTo(aProfileArray[i].toString()) == 0;
                }
                if (!sequenceTypeAccepted) break;
            }
            if (sequenceTypeAccepted) {
                sequenceTypes.add(sequenceTypeKey);
            }
        }
        // An empty profile matches nothing in the loop above, so every type is added here followed
        // by -1; the list is then non-empty, so no second -1 is added below.
        if (aProfileArray.length == 0) {
            sequenceTypes.addAll(getAllSequenceTypes());
            sequenceTypes.add(-1);
        }

        if (sequenceTypes.size() == 0 || !completeProfile) sequenceTypes.add(-1);

        return sequenceTypes.toArray(new Integer[sequenceTypes.size()]);
    }

    /**
     * Method returns all the sequence types within the mapping.
     *
     * @return All sequence types as the key set of the mapping.
     */
    public Set<Integer> getAllSequenceTypes() {
        // Returns the live key set, so changes to the map show through it.
        return map.keySet();
    }

    /**
     * add a new sequence type.
     *
     * @param aSequenceTypeNumber The sequence type number to add to the mapping.
     * @param aProfile            The profile in its array form. The array may contain zero-length strings.
     */
    public void add(int aSequenceTypeNumber, String[] aProfile) {
        // Replaces any existing profile with the same number.
        map.put(aSequenceTypeNumber, aProfile);
    }

    /**
     * Method only adds a profile if the complete profile is known, thus not containing any total deficiencies.
     *
     * @param aSequenceTypeNumber The sequencetype for the new profile.
     * @param aProfile            A map between gene names and profile content.
     * @return true if the profile was added. false otherwise.
     */
    public boolean add(int aSequenceTypeNumber, Map<String, Integer> aProfile) {
        Integer[] profileArray = changeProfileFormat(aProfile);
        String[] besideTypeProfile = new String[denotation.length];
        boolean missingBesideType = false;
        for (int i = 0; i < besideTypeProfile.length; i++) {
            // Positions past geneCount have no value in the lookup and are stored as "", e.g. 8
            // denotation names with geneCount 7 leave the last entry "".
            if (i < profileArray.length) {
                if (profileArray[i] == null) missingBesideType = true;
                else besideTypeProfile[i] = profileArray[i].toString();
            } else besideTypeProfile[i] = "";
        }
        // Any gene missing from aProfile leaves the mapping unchanged.
        if (!missingBesideType) add(aSequenceTypeNumber, besideTypeProfile);

        return !missingBesideType;
    }

    public void remove(int aType) {
        map.remove(aType);
    }

    /**
     * Get the profile associated with a sequence type number, padded with empty strings to the
     * length of the denotation. The padded profile replaces the stored one.
     *
     * @param aSequenceType The sequence type key of the profile.
     * @return The content of the profile, or an empty array if the sequence type is not known.
     */
    public String[] getProfileContent(int aSequenceType) {
        String[] content = map.get(aSequenceType);
        if (content == null) return new String[0];
        String[] profileContent = new String[getDenotation().length];
        for (int i = 0; i < profileContent.length; i++) {
            if (i < content.length && content[i] != null) profileContent[i] = content[i];
            else if (i >= content.length || content[i] == null) profileContent[i] = "";
        }
        // Side effect: the stored array is swapped for the padded one, which is what makes writes
        // through the returned array, as in changeEntry, persist.
        map.put(aSequenceType, profileContent);
        return profileContent;

    }

    /**
     * Changes the content of a single gene entry.
     *
     * @param gene         The name of the gene.
     * @param sequenceType The numerical sequence type key of the profile.
     * @param content      The new content.
     */
    public void changeEntry(String gene, int sequenceType, String content) {
        // Unknown sequence types give an empty array and unknown genes give -1, both of which
        // throw here.
        getProfileContent(sequenceType)
                [getDenotationPosition(gene)] = content;
    }

    public Profile createCopy() {
        String[] copyDenotation = denotation.clone();
        Profile aCopy = new Profile(copyDenotation, geneCount);

        // The clone is shallow, so the copy starts out holding the same String[] instances as this
        // profile.
        Map<Integer, String[]> clonedMap = (HashMap<Integer, String[]>) this.map.clone();

        Set<Integer> keys = clonedMap.keySet();
        for (Integer key : keys) {
            aCopy.add(key, clonedMap.get(key));
        }
        return aCopy;
    }
}
