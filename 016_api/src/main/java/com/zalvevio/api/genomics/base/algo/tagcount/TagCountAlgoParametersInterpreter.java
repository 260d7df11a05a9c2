/*
 * Reads and writes the tag-count algorithm's two settings through typed keys created against this
 * interpreter: a minimum tag count, and whether reverse tags count as identical to forward tags.
 * Getters and setters go straight to the keys. The KeyContainer holds both keys, so defaults can
 * be restored and the key objects and names listed together.
 */
package com.zalvevio.api.genomics.base.algo.tagcount;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;

import java.util.Collection;
import java.util.Set;

public class TagCountAlgoParametersInterpreter extends AlgoParametersInterpreter {
    /**
     * The default is 2, and minMax(1, null) sets a lower bound of 1 with no upper bound.
     */
    public final IntegerKey keyMinimumTagCount = Keys.newIntegerKey( this, "KEY_MINIMUM_TAG_COUNT" )
            .defaultsTo( 2 )
            .labelled( "Minimum tag count to report" )
            .describedAs( "Minimum tag count to report" )
            .withOptionKey( "min-tag-count" )
            .minMax( 1, null )
            .done();

    public final BooleanKey keyReverseSameTag = Keys.newBooleanKey( this, "KEY_REVERSE_IS_SAME_TAG" )
            .defaultsTo( false )
            .withOptionKey( "reverse-tag-is-identical-to-forward" )
            .describedAs( "Reverse tags identical to forward tags" )
            .labelled( "Reverse tags identical to forward tags" ).done();

    /**
     * Field initializers run after super(algoParameters) and in declaration order, so this line
     * must stay below both keys or the container would be given null keys.
     */
    private KeyContainer container = new KeyContainer( keyMinimumTagCount, keyReverseSameTag );

    public TagCountAlgoParametersInterpreter( AlgoParameters algoParameters ) {
        super( algoParameters );
    }

    public int getMinimumTagCount() {
        return keyMinimumTagCount.get();
    }

    public void setMinimumTagCount( int minimumTagCount ) {
        // Repeats the key's lower bound: 0 or any negative count throws here, while 1 is stored.
        if( minimumTagCount < 1 ) {
            throw new IllegalArgumentException( "minimumTagCount must be at least 1" );
        }
        keyMinimumTagCount.put( minimumTagCount );
    }

    public boolean getReverseIdenticalToForward() {
        return keyReverseSameTag.get();
    }

    public void setReverseIdenticalToForward( boolean reverseIdenticalToForward ) {
        keyReverseSameTag.put( reverseIdenticalToForward );
    }

    public Collection<Key<?>> getKeyObjects() {
        return container.getKeys();
    }


    public Set<String> getKeys() {
        return container.getKeySet();
    }

    public void setToDefault() {
        container.setToDefault();
    }

    public String getClassKey() {
        return "TagCountAlgoParametersInterpreter";
    }
}
