/*
 * Holds one cutter's recognition pattern, its cut offsets on the plus and minus strands, and
 * descriptive data such as suppliers, methylation and star activity. The constructor works out
 * palindromicity by comparing the pattern with its reverse complement. Overhang classification,
 * HTML rendering and min/max positions all read the two cut arrays. The overhang checks pair them
 * index by index, so the minus array must not be longer than the plus array. Equality, hashing and
 * ordering use the name alone. For persistence, writeReplace copies the fields into a
 * SequenceCutterValue and restoreState reads them back from one.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.restriction.SequenceCutterValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class SequenceCutter implements Replaceable, Comparable<SequenceCutter>{

	public final static String OVERHANG_TYPE_FIVE_PRIME  = "5'";
	public final static String OVERHANG_TYPE_THREE_PRIME = "3'";
	public final static String OVERHANG_TYPE_BLUNT       = "Blunt";
	
	private String name;
	private String isos = "";
	private String pattern;
	private boolean isPalindromic;
	private int popularity = 1;
	private int numCuts;

	private int[] cutsOnPlusStrand;
	private int[] cutsOnMinusStrand;
	/**
	 * "<NA>" is the value getHtmlPattern checks for; while it is set, the plain pattern is
	 * returned instead of the HTML rendering.
	 */
	private String overhang = "<NA>";
	
	private String organism = "";
	/**
	 * setSuppliers refills this list in place, but restoreState swaps in the stored list.
	 * writeReplace casts the field to ArrayList, so whatever list ends up here must be one.
	 */
	private List<String> suppliers = new ArrayList<String>();
	private String reference = "";
	private String source = "";

	/**
	 * A base of 0 and an empty type mean no methylation site on that end;
	 * getMethylationDescription skips an empty type.
	 */
	private int methylationBase_3    = 0;
	private int methylationBase_5    = 0;
	private String methylationType_3 = "";
	private String methylationType_5 = "";
	
	private String starActivity = "No";
	private String starActivityReferences = "none";

	
	public SequenceCutter() {}

	/**
	 * Make a cutter
	 */
	public SequenceCutter(String name, String pattern, int[] cutsOnPlus, int[] cutsOnMinus, int numCuts) {
		this.name = name;
		this.pattern = pattern;
		this.cutsOnPlusStrand = cutsOnPlus;
		this.cutsOnMinusStrand = cutsOnMinus;
		this.numCuts = numCuts;
		String revc = AlphabetTools.getReverseComplement(pattern, AlphabetTools.getDnaAlphabet());
		// The comparison ignores case, so mixed-case patterns still match. For example, GAATTC
		// complements to CTTAAG, which reversed is GAATTC again, so it is palindromic.
		this.isPalindromic = revc.equalsIgnoreCase(pattern);
	}


	/**
	 * Only the names are compared, so two cutters with different patterns but the same name are
	 * equal. The name must be non-null before equals, hashCode or compareTo is used.
	 */
	public boolean equals(Object obj){
		if ( obj == this){
			return true;
		}else if ( (obj instanceof SequenceCutter )){
			SequenceCutter sc = (SequenceCutter) obj;
			return this.name.equals( sc.name );
		}else{
			return false;
		}
	}

	public int hashCode(){
		return name.hashCode();
	}

	public void setStarActivityReferences(String ref){
		starActivityReferences = ref;
	}
	public String getStarActivityReferences(){
		return starActivityReferences;
	}

	public void setStarActivity(String ref){
		starActivity = ref;
	}
	public String getStarActivity(){
		return starActivity;
	}


	public void setOverhang(String overhang){
		this.overhang = overhang;
	}
	public String getOverhang(){
		return overhang;
	}


	public int[] getCutsOnMinusStrand() {
		return cutsOnMinusStrand;
	}

	public void setCutsOnMinusStrand(int[] cutsOnMinusStrand) {
		this.cutsOnMinusStrand = cutsOnMinusStrand;
	}

	public int[] getCutsOnPlusStrand() {
		return cutsOnPlusStrand;
	}

	public void setCutsOnPlusStrand(int[] cutsOnPlusStrand) {
		this.cutsOnPlusStrand = cutsOnPlusStrand;
	}


	public String getOrganism() {
		return organism;
	}

	public void setOrganism(String organism) {
		this.organism = organism;
	}

	public List<String> getSuppliers(){
		return suppliers;
	}

	/**
	 * Entries are joined with "; " plus a newline, with no separator after the last one. For
	 * example, [A, B] gives "A; \nB", and an empty list gives "".
	 */
	public String getSuppliersAsString() {
		String s = "";
		for ( int i = 0; i< suppliers.size()-1; i++) {
			s+= suppliers.get(i) + "; \n";
		}
		if ( suppliers.size() > 0  ){
			s += suppliers.get( suppliers.size()-1);
		} 
		return s;
	}
	
	public void setSuppliers(List<String> suppliers) {
		// Clearing and then adding copies the entries, so later changes to the caller's list do
		// not reach this cutter.
		this.suppliers.clear();
		this.suppliers.addAll(suppliers);
	}

	public void setReference(String reference) {
		this.reference = reference;
		
	}
	
	public String getSource() {
		return source;
	}


	public void setSource(String referenceDefinition) {
		this.source = referenceDefinition;
		
	}


	public String getIsos() {
		return isos;
	}


	public void setIsos(String isos) {
		this.isos = isos;
	}


	public void setMethylation_5(int base, int methylationValue){
		this.methylationBase_5 = base;
		// Codes 4, 5 and 6 map to type names. Any other code leaves the previous type unchanged,
		// although the base above has already been overwritten.
		switch ( methylationValue){
		case 4 : this.methylationType_5 = "N4-methylcytosine";	break;
		case 5 : this.methylationType_5 = "5-methylcytosine";	break;
		case 6 : this.methylationType_5 = "N6-methyladenosine";	break;
		default:
		}
	}
	public void setMethylation_3(int base, int methylationValue){
		this.methylationBase_3 = base;
		switch ( methylationValue){
		case 4 : this.methylationType_3 = "N4-methylcytosine";	break;
		case 5 : this.methylationType_3 = "5-methylcytosine";	break;
		case 6 : this.methylationType_3 = "N6-methyladenosine";	break;
		default:
		}
	}

	/**
	 * Return the base number of the methylation, if there is any methylation site, otherwise it returns 0
	 */
	public int getMethylationBase(int methylationPrime){
		// Any argument other than 3 returns the 5' value.
		if ( methylationPrime == 3){
			return methylationBase_3;
		}else{
			return methylationBase_5;
		}
	}

	/**
	 * Return methylation description as a string, containing only methylation type
	 * description in the form of ("3': N4-methylcytosine 5': 5-methylcytosine" etc)
	 */
	public String getMethylationDescription(){

		StringBuilder description = new StringBuilder();

		if ( methylationType_3 != null && methylationType_3.length() > 0 ){
			description.append("3': ");
			description.append( methylationType_3);
		}

		if ( methylationType_5 != null && methylationType_5.length() > 0 ){
			// The separating space is added only when a 3' part is already present, giving "3':
			// N4-methylcytosine 5': 5-methylcytosine" when both ends are set and no leading space
			// when only 5' is set.
			if ( description.length() > 0 ) description.append(" ");
			description.append("5': ");
			description.append( methylationType_5);
		}	
		return description.toString();
	}

	/**
	 * Return the methylation type for a given prime (3, otherwise 5)
	 */
	public String getMethylationType(int methylationPrime){
		if  ( methylationPrime == 3){
			return methylationType_3;
		}else{
			return methylationType_5;
		}
	}


	public int getNumCuts() {
		return numCuts;
	}

	public void setNumCuts(int numCuts) {
		this.numCuts = numCuts;
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getPattern() {

		return pattern;
	}
	
	
	/**
	 * Render the pattern as html.
	 */
	public String getHtmlPattern(){
		String patternStr = this.pattern;
	
		// Rendering happens only when an overhang text has been set. Otherwise the raw pattern is
		// returned.
		if ( !overhang.equals("<NA>") ) {
			String top5 = "";
			String top3 = "";
			String bot5 = "";
			String bot3 = "";
	
	
			// Each branch splits the same way: the pattern at the first plus-strand cut, and its
			// complement (not reversed) at the first minus-strand cut. For GAATTC with plus cut 1
			// and minus cut 5, the result is top "G"|"AATTC" and bottom "CTTAA"|"G". Both first
			// cuts must lie between 0 and the pattern length, or substring throws.
			if ( getOverhangType().equals(OVERHANG_TYPE_THREE_PRIME)){
				top5 = this.pattern.substring(0, getCutsOnPlusStrand()[0]);
				top3 = this.pattern.substring(top5.length());
	
				String lower = AlphabetTools.getComplement(this.pattern, AlphabetTools.getDnaAlphabet());
				bot5 = lower.substring(0, getCutsOnMinusStrand()[0]);
				bot3 = lower.substring(getCutsOnMinusStrand()[0]);
	
			}else if ( getOverhangType().equals(OVERHANG_TYPE_FIVE_PRIME)){
				top5 = this.pattern.substring(0, getCutsOnPlusStrand()[0]);
				top3 = this.pattern.substring(top5.length());
	
				String lower = AlphabetTools.getComplement(this.pattern, AlphabetTools.getDnaAlphabet());
				bot5 = lower.substring(0, getCutsOnMinusStrand()[0]);
				bot3 = lower.substring(getCutsOnMinusStrand()[0]);
	
			}else{
				top5 = this.pattern.substring(0, getCutsOnPlusStrand()[0]);
				top3 = this.pattern.substring(top5.length());
	
				String lower = AlphabetTools.getComplement(this.pattern, AlphabetTools.getDnaAlphabet());
				bot5 = lower.substring(0, getCutsOnMinusStrand()[0]);
				bot3 = lower.substring(getCutsOnMinusStrand()[0]);
			}
	
			// Text before each cut is red and text after it is blue, with the top strand above the
			// complement strand.
			patternStr = "<html>"
				+"<font color=red>" 
				+ top5 
				+"</font>"
				+ "<font color=blue>" 
				+ top3
				+"</font>"
				+"<br>"
								+ "<font color=red>" 
								+ bot5
								+"</font>"
								+ "<font color=blue>" 
								+ bot3
								+"</font>"
								+"</html>";
		}
		return patternStr;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	public int getPopularity() {
		return popularity;
	}

	public void setPopularity(int popularity) {
		this.popularity = popularity;
	}

	public boolean isPalindromic() {
		return isPalindromic;
	}

	/**
	 * Get string description for the overhang: 3', 5', Blunt, or empty if none applies
	 */
	public String getOverhangType(){
		// The checks run in order, so a cutter whose cut pairs include both kinds reports 3'. For
		// example, plus [1,5] with minus [5,1] has a 5' pair at index 0 but returns 3' because of
		// index 1. Empty cut arrays give "".
		if ( canYield3Overhang() ){
			return OVERHANG_TYPE_THREE_PRIME;
		}else if ( canYield5Overhang() ){
			return OVERHANG_TYPE_FIVE_PRIME;
		}else if ( canYieldBluntEnd() ){
			return OVERHANG_TYPE_BLUNT;
		}else{
			return "";
		}
	}
	
	public boolean canYieldBluntEnd(){
		// The loop runs over the minus array and indexes the plus array with the same i. A shorter
		// plus array throws ArrayIndexOutOfBoundsException.
		for (int i=0; i<cutsOnMinusStrand.length; i++){
			if(cutsOnMinusStrand[i] == cutsOnPlusStrand[i]){
				return true;
			}
		}
		return false;
	}
	
	public boolean canYield3Overhang(){
		for (int i=0; i<cutsOnMinusStrand.length; i++){
			// A minus-strand cut that lies before the matching plus-strand cut leaves a 3'
			// overhang.
			if(cutsOnMinusStrand[i] < cutsOnPlusStrand[i]){
				return true;
			}
		}
		return false;
	}

	public boolean canYield3OverhangOfLength(int length){
		for (int i=0; i<cutsOnMinusStrand.length; i++){
			// The length is plus minus minus. For example, plus 5 and minus 1 give a 3' overhang
			// of 4.
			if(cutsOnPlusStrand[i] - cutsOnMinusStrand[i]== length){
				return true;
			}
		}
		return false;
	}

	public boolean canYield5Overhang(){
		for (int i=0; i<cutsOnMinusStrand.length; i++){
			if(cutsOnMinusStrand[i] > cutsOnPlusStrand[i]){
				return true;
			}
		}
		return false;
	}

	public boolean canYield5OverhangOfLength(int length){
		for (int i=0; i<cutsOnMinusStrand.length; i++){
			// The length is minus minus plus. For example, GAATTC cut at plus 1 and minus 5 gives
			// a 5' overhang of 4.
			if(cutsOnMinusStrand[i] - cutsOnPlusStrand[i]== length){
				return true;
			}
		}
		return false;
	}

	public void restoreState(final Object obj) throws ObjectStreamException {
		// The cast throws ClassCastException for any other value type. Cut arrays and the supplier
		// list are taken by reference, not copied.
		final SequenceCutterValue value = (SequenceCutterValue) obj;
		cutsOnMinusStrand = value.cutsOnMinusStrand;
		cutsOnPlusStrand = value.cutsOnPlusStrand;
		this.name = value.name;
		this.isPalindromic = value.isPalindromic;
		this.pattern = value.pattern;
		this.popularity = value.popularity;
		this.numCuts = value.numCuts;
		this.organism = value.organism;
		this.suppliers = value.suppliers;
		this.reference = value.reference;
		this.source = value.source;
		this.methylationBase_3 = value.methylationBase_3;
		this.methylationBase_5 = value.methylationBase_5;
		this.methylationType_3 = value.methylationType_3;
		this.methylationType_5 = value.methylationType_5;

		// A missing overhang becomes "", which is not the "<NA>" default, so getHtmlPattern will
		// still try to render.
		if ( value.overhang != null ){
			this.overhang = value.overhang;
		}else{
			this.overhang = "";
		}

		// A missing star-activity text becomes "<NA>", and a missing reference list keeps the
		// field's default "none".
		if ( value.starActivity != null ){
			this.starActivity = value.starActivity;
		}else{
			this.starActivity = "<NA>";
		}

		if ( value.starActivityReferences != null ){
			this.starActivityReferences = value.starActivityReferences;
		}
	}

	/**
	 * Java serialization writes the returned value in place of this object. Arrays and the
	 * supplier list are shared with it by assignment.
	 */
	public Object writeReplace() throws ObjectStreamException {

		final SequenceCutterValue value = new SequenceCutterValue();
		value.cutsOnMinusStrand = cutsOnMinusStrand;
		value.cutsOnPlusStrand = cutsOnPlusStrand;
		value.name = name;
		value.isPalindromic = isPalindromic;
		value.pattern = pattern;
		value.popularity = popularity;
		value.numCuts = numCuts;
		value.organism = organism;
		value.suppliers = (ArrayList<String>) suppliers;
		value.reference = reference;
		value.source = source;
		value.methylationBase_3 = methylationBase_3;
		value.methylationBase_5 = methylationBase_5;
		value.methylationType_3 = methylationType_3;
		value.methylationType_5 = methylationType_5;
		value.isos = isos;
		value.overhang = overhang;
		value.starActivity = starActivity;
		value.starActivityReferences = starActivityReferences;

		return value;
	}


	/**
	 * Takes the smaller of the two strands' minimum cuts. With both arrays empty it returns
	 * Integer.MAX_VALUE, and getMaxPosition returns Integer.MIN_VALUE.
	 */
	public int getMinPosition(){
		int minPlus = getMinPlusPosition();
		int minMinus = getMinMinusPosition();
		if ( minPlus < minMinus){
			return minPlus;
		}else{
			return minMinus;
		}
	}
	
	public int getMaxPosition(){
		int maxPlus = getMaxPlusPosition();
		int maxMinus = getMaxMinusPosition();
		if ( maxPlus > maxMinus){
			return maxPlus;
		}else{
			return maxMinus;
		}

	}
	
	
	public int getMinPlusPosition(){
		return getMinPosition( getCutsOnPlusStrand());
	}

	public int getMaxPlusPosition(){
		return getMaxPosition( getCutsOnPlusStrand());
	}

	public int getMinMinusPosition(){
		return getMinPosition( getCutsOnMinusStrand());
	}

	public int getMaxMinusPosition(){
		return getMaxPosition( getCutsOnMinusStrand());
	}

	
	private int getMinPosition( int[] positions){
		// The start value is returned unchanged for an empty array, acting as the "no cuts"
		// result.
		int min = Integer.MAX_VALUE;
		for (int i = 0; i < positions.length; i++) {
			if ( positions[i] < min ) min = positions[i];
		}
		return min;
	}
	private int getMaxPosition( int[] positions){
		int max = Integer.MIN_VALUE;
		for (int i = 0; i < positions.length; i++) {
			if ( positions[i] > max ) max = positions[i];
		}
		return max;
	}

	/**
	 * Ordering uses the name alone, so it agrees with equals.
	 */
	public int compareTo(SequenceCutter o) {
		return name.compareTo(o.getName());
	}


	public String toString(){
		return "SequenceCutter["+name+", "+pattern+", "+numCuts+", "+Arrays.toString(cutsOnPlusStrand)+", "+Arrays.toString(cutsOnMinusStrand)+"]";
	}



} // class
