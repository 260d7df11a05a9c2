/*
 * Exposes one set of BLAST options for an external nucleotide search, and every getter and setter
 * passes straight to one of four helpers, each built with this object and true. The helpers hold
 * all option state, so this class keeps none of its own. getExternalCommands merges the helpers'
 * command maps into one sorted TreeMap, first joining the one key that both the general and the
 * external helper may emit. getKeys unions the helpers' key sets, and setToDefault resets every
 * helper before overriding the database.
 */
package com.zalvevio.api.base.algorithm.blast.parameters.impl.external;

import com.zalvevio.api.base.algorithm.blast.BlastParameterDefinitions;
import com.zalvevio.api.base.algorithm.blast.parameters.impl.helpers.BlastParametersHelper;
import com.zalvevio.api.base.algorithm.blast.parameters.impl.helpers.DbTranslatingHelper;
import com.zalvevio.api.base.algorithm.blast.parameters.impl.helpers.ExternalBlastParametersHelper;
import com.zalvevio.api.base.algorithm.blast.parameters.impl.helpers.MatrixAndGapCostableHelper;
import com.zalvevio.api.base.algorithm.blast.parameters.interfaces.DbTranslating;
import com.zalvevio.api.base.algorithm.blast.parameters.interfaces.ExternalBlastParameters;
import com.zalvevio.api.base.algorithm.blast.parameters.interfaces.MatrixAndGapCostable;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;

import java.util.Set;
import java.util.TreeMap;

public final class ExternaltBlastnParameters extends AlgoParametersInterpreter implements DbTranslating, ExternalBlastParameters, MatrixAndGapCostable {
	
	private final DbTranslatingHelper dbTranslatingHelper = new DbTranslatingHelper(this,true);
	private final BlastParametersHelper blastParametersHelper = new BlastParametersHelper(this,true);
	/**
	 * Left without an initializer so the constructor assigns it, after the three helpers that are
	 * created inline.
	 */
	private final ExternalBlastParametersHelper externalBlastParametersHelper ;
	private final MatrixAndGapCostableHelper matrixAndGapCostHelper = new MatrixAndGapCostableHelper(this,true);
	
	/**
	 * Resolved once, when the class is initialized: index 0 is the default database for
	 * setToDefault, 1 is returned by getClassKey, and 2 is the command key joined in
	 * getExternalCommands.
	 */
	private static final String[] STRINGS = { decode(""), decode(""), decode("") };
	
	/**
	 * XOR-decodes an obfuscated string literal.
	 */
	private static String decode(String encoded) {
		// Each character is XORed with a mask chosen by its position modulo 5, so the masks repeat
		// every five characters; because XOR with the same mask undoes itself, one routine serves
		// both directions, and interning makes equal results share a single String instance.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 58;
				break;
			case 1:
				mask = 71;
				break;
			case 2:
				mask = 118;
				break;
			case 3:
				mask = 62;
				break;
			default:
				mask = 55;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}
	
	public ExternaltBlastnParameters(final AlgoParameters parameters) {
		super(parameters);
        // Field initializers run after super(parameters) returns and before this body, so the
        // other three helpers already exist when this one is built.
        this.externalBlastParametersHelper = new ExternalBlastParametersHelper(this,true);
	}
	/**
	 * @see com.zalvevio.api.base.algorithm.blast.parameters.impl.helpers.BlastParametersHelper#getMaxNumHits()
	 */
	public int getMaxNumHits() {
		return blastParametersHelper.getMaxNumHits();
	}
	/**
	 * @see com.zalvevio.api.base.algorithm.blast.parameters.impl.helpers.BlastParametersHelper#setMaxNumHits(int)
	 */
	public void setMaxNumHits(int maxNumHits) {
         blastParametersHelper.setMaxNumHits(maxNumHits);	
	}
	
	public BlastParameterDefinitions.ProteinMatrixAndGapCost getMatrixAndGapCosts() {
		return matrixAndGapCostHelper.getMatrixAndGapCosts();
	}
	public void setMatrix(BlastParameterDefinitions.ProteinMatrix matrix) {
		matrixAndGapCostHelper.setMatrix(matrix);
	}
	
	public void setMatrixAndGapCosts(BlastParameterDefinitions.ProteinMatrixAndGapCost mat) {
		matrixAndGapCostHelper.setMatrixAndGapCosts(mat);
	}
	public double getEvalue() {
		return blastParametersHelper.getEvalue();
	}
	public int getWord_size() {
		return blastParametersHelper.getWord_size();
	}
	public void setEvalue(double evalue) {
		blastParametersHelper.setEvalue(evalue);
		
	}
	public void setWord_size(int word_size) {
		blastParametersHelper.setWord_size(word_size);
		
	}
	public boolean isMaskLowerCase() {
		return blastParametersHelper.isMaskLowerCase();
	}
	public void setMaskLowerCase(boolean maskLowerCase) {
		blastParametersHelper.setMaskLowerCase(maskLowerCase);
	}
	public boolean isMaskLowComplexity() {
		return blastParametersHelper.isMaskLowComplexity();
	}
	public void setMaskLowComplexity(boolean maskLowComplexity) {
		blastParametersHelper.setMaskLowComplexity(maskLowComplexity);
	}
	public boolean isMaskHumanRepeats() {
		return externalBlastParametersHelper.isMaskHumanRepeats();
	}
	public void setMaskHumanRepeats(boolean maskHumanRepeats) {
		externalBlastParametersHelper.setMaskHumanRepeats(maskHumanRepeats);
	}
	public boolean isMaskForLookup() {
		return externalBlastParametersHelper.isMaskForLookup();
	}
	public void setMaskForLookup(boolean maskForLookup) {
		externalBlastParametersHelper.setMaskForLookup(maskForLookup);
	}
	public String getEntrezQuery() {
		return externalBlastParametersHelper.getEntrezQuery();
	}
	public void setEntrezQuery(BlastParameterDefinitions.PredefinedQuery entrezQuery) {
		externalBlastParametersHelper.setEntrezQuery(entrezQuery);
	}
	public void setEntrezQuery(String entrezQuery) {
		externalBlastParametersHelper.setEntrezQuery(entrezQuery);
	}
	public int getDbGeneticCode() {
		return dbTranslatingHelper.getDbGeneticCode();
	}
	public void setDbGeneticCode(int geneticCode) {
		dbTranslatingHelper.setDbGeneticCode(geneticCode);
	}
	public String getDatabase() {
		return externalBlastParametersHelper.getDatabase();
	}
	public void setDatabase(String database) {
		externalBlastParametersHelper.setDatabase(database);
	}
	public TreeMap<String, String> getExternalCommands() {
		TreeMap<String,String> tm = new TreeMap<String,String>();
		// The general helper's entries form the base map; the entries added later replace any
		// values held under equal keys.
		tm.putAll(blastParametersHelper.getExternalCommands());
		
		final String key = STRINGS[2];
		String fromB = tm.get(key);
		TreeMap<String, String> fromThis = externalBlastParametersHelper.getExternalCommands();
		// Removing the key here keeps the later putAll(fromThis) from replacing the joined value
		// with the external helper's value alone.
		String fromThisVal = fromThis.remove(key);
		String appended = ExternalBlastParameterTools.append(fromB,fromThisVal);
		// When ExternalBlastpParameters.b is true, the result holds only the general helper's
		// entries, with the shared key as that helper produced it.
		if(!ExternalBlastpParameters.b){
			// If append returns null, the entry the general helper put under this key, if any,
			// stays as it was.
			if(appended!=null){
				tm.put(key, appended);
			}
			// Merge order sets precedence on equal keys: matrix-and-gap entries beat external
			// ones, and external ones beat db-translation ones.
			tm.putAll(dbTranslatingHelper.getExternalCommands());
			
			tm.putAll(fromThis);
			tm.putAll(matrixAndGapCostHelper.getExternalCommands());
		}
		return tm;
	}
	public void setToDefault() {
		blastParametersHelper.setToDefault();
		externalBlastParametersHelper.setToDefault();
		matrixAndGapCostHelper.setToDefault();
		dbTranslatingHelper.setToDefault();
		// Runs after every helper reset, so this database replaces whatever
		// externalBlastParametersHelper.setToDefault stored.
		setDatabase(STRINGS[0]);
	
	}
	public Set<String> getKeys() {
		// The other helpers' keys are added into the set the db-translation helper returns, and a
		// key shared by two helpers appears once.
		Set<String> keys = dbTranslatingHelper.getKeys();
		keys.addAll(blastParametersHelper.getKeys());
		keys.addAll(matrixAndGapCostHelper.getKeys());
		keys.addAll(externalBlastParametersHelper.getKeys());
		return keys;
	}
	
	public String getClassKey() {
		return STRINGS[1];
	}
}
