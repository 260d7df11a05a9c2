/*
 * Defines two optional boolean parameters for sequence extraction on top of the given
 * AlgoParameters: split into single sequences, which defaults to false, and place results in a new
 * list, which defaults to true. The constructor collects both keys in a KeyContainer. Resetting to
 * defaults, the key-name set and the key objects all delegate to that container. The typed getters
 * and setters read and write each key directly.
 */
package com.zalvevio.plugins.algorithms.extractsequences;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.util.StringTools;

import java.util.Collection;
import java.util.Set;

public class ExtractSequencesInterpreter extends AlgoParametersInterpreter {

	/**
	 * BooleanKey indicating if the algorithm should extract all sequences to
	 * single sequences.
	 */
	public final BooleanKey extractSequences = Keys.newBooleanKey( this, "UKEY_EXTRACT_SEQUENCES" )
	        .withOptionKey( "single-sequences" )
	        .defaultsTo( false )
	        .labelled( "Extract to single sequences" )
	        .describedAs( "Extract to single sequences" )
	        .optional()
	        .done();

	/**
	 * BooleanKey indicating if the algorithm should place resulting sequences in
	 * a new list.
	 */
	public final BooleanKey newList = Keys.newBooleanKey( this, "UKEY_NEW_LIST" )
	        .withOptionKey( "sequencelist" )
	        .defaultsTo( true )
	        .labelled( "Extract to new sequence list" )
	        .describedAs( "Extract to new sequence list" )
	        .optional()
	        .done();

	/**
	 * Holds the keys that setToDefault, getKeys and getKeyObjects act on; a key declared as a
	 * field but not listed here is invisible to those three methods.
	 */
	private KeyContainer container;

	public ExtractSequencesInterpreter( AlgoParameters parameters ) {
		super( parameters );
		// Field initializers run after super returns and before this line, so both keys are
		// already built when the container is filled.
		container = new KeyContainer( new Key[] { extractSequences, newList } );
	}

	@Override
	public String getToolTip( final Key<?> key ) {
		// Tooltips come from the key's long description, which is set through describedAs above.
		return StringTools.getTooltipText( key.getLongDescription() );
	}

	@Override
	public void setToDefault() {
		container.setToDefault();
	}

	@Override
	public Set<String> getKeys() {
		return container.getKeySet();
	}

	@Override
	public Collection<Key<?>> getKeyObjects() {
		return container.getKeys();
	}

	public boolean isExtractToSequences() {
		return ( Boolean ) extractSequences.get();
	}

	public void setExtractToSequences( boolean val ) {
		extractSequences.put( val );
	}

	public boolean isExtractToList() {
		return newList.get();
	}

	public void setExtractToList( boolean val ) {
		newList.put( val );
	}

	@Override
	public String getClassKey() {
		return "ExtractSequencesInterpreter";
	}

}
