/*
 * Exposes two optional boolean parameters over a shared AlgoParameters store: one for extracting
 * to individual sequences and one for extracting to a new list. Each getter and setter reads or
 * writes its key directly, while the container groups both keys for defaults and key listings.
 */
package com.zalvevio.plugins.algorithms.extractsequences;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.util.StringTools;

import java.util.Collection;
import java.util.Set;

/**
 * Parameter interpreter for extracting sequences, either as individual sequences or as a new list.
 */
public class ExtractSequencesInterpreter extends AlgoParametersInterpreter
{
	/**
	 * keyTable is static, so it is filled at class initialisation, before this instance field
	 * runs, even though it is declared further down. The label and the description use the same
	 * table entry.
	 */
	public final BooleanKey UKEY_EXTRACT_SEQUENCES = Keys.newBooleanKey(this, keyTable[6]).
			withOptionKey(keyTable[3]).
			defaultsTo(false).
			labelled(keyTable[5]).
			describedAs(keyTable[5]).
			optional().
			done();
	
	/**
	 * Defaults to true while the sequence key defaults to false, so with both at their defaults
	 * only the new-list option is on.
	 */
	public final BooleanKey UKEY_NEW_LIST = Keys.newBooleanKey(this, keyTable[2]).
			withOptionKey(keyTable[4]).
			defaultsTo(true).
			labelled(keyTable[1]).
			describedAs(keyTable[1]).
			optional().
			done();
	
	/**
	 * Must follow both key fields: instance initialisers run in textual order, and an earlier
	 * position would hand it null keys.
	 */
	private KeyContainer container = new KeyContainer(UKEY_EXTRACT_SEQUENCES, UKEY_NEW_LIST);
	
	public ExtractSequencesInterpreter(AlgoParameters parameters) {
		super(parameters);
	}
	
	public String getToolTip(Key<?> key) {
		return StringTools.getTooltipText(key.getLongDescription());
	}
	
	public void setToDefault() {
		container.setToDefault();
	}
	
	public Set<String> getKeys(){
		return container.getKeySet();
	}
	
	@Override
	public Collection<Key<?>> getKeyObjects(){
		return container.getKeys();
	}
	
	public boolean isExtractToSequences() {
		return UKEY_EXTRACT_SEQUENCES.get();
	}
	
	public void setExtractToSequences(boolean extractToSequences) {
		UKEY_EXTRACT_SEQUENCES.put(extractToSequences);
	}
	
	public boolean isExtractToList() {
		return UKEY_NEW_LIST.get();
	}
	
	public void setExtractToList(boolean extractToList) {
		UKEY_NEW_LIST.put(extractToList);
	}
	
	private static final String[] keyTable = (new String[] {decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")});

	// Restores an obfuscated string literal by XOR-ing each character with a rotating key.
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 83;
					break;
				case 1:
					key = 42;
					break;
				case 2:
					key = 66;
					break;
				case 3:
					key = 8;
					break;
				default:
					key = 69;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * Entry 0 of the table is used by neither key and serves only as this interpreter's class key.
	 */
	public String getClassKey(){
		return keyTable[0];
	}
}
