/*
 * Declares the prioritized transcript matching parameters: a mandatory priority file, and a flag,
 * false by default, for transcripts missing from that file. Both keys sit in a Priorities group
 * nested under the top-level Parameters group. A KeyContainer lets setToDefault and the key
 * listings cover both keys at once.
 */
package com.zalvevio.api.genomics.base.algo.transcript;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.FileKey;
import com.zalvevio.api.base.algorithm.parameter.keys.FileKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;

import java.util.Collection;
import java.util.Set;

/**
 * List of prioritized transcript matching algorithm parameters.
 */
public class PrioritizedTranscriptParameters extends AlgoParametersInterpreter {

    /**
     * Class key
     */
    public static final String CLASS_KEY = "com.zalvevio.api.genomics.base.algo.transcript.PrioritizedTranscriptParameters";

    /**
     * Field initializers run in declaration order, so this group must come before priorityGroup,
     * and both must come before the keys that pass priorityGroup to inGroup, or those keys would
     * get null.
     */
    private final ParameterGroup firstPageGroup = ParameterGroup.topLevel( "top-parameters", "Parameters" );
    private final ParameterGroup priorityGroup = ParameterGroup.childOf( firstPageGroup, "Priorities" );

    /**
     * FileKey with the prioritized transcript file.
     */
    public final FileKey priorityFile = Keys.newFileKey( this, "priorityFile" )
            .withOptionKey( "priority-file" )
            .labelled( "Prioritized transcripts" )
            .describedAs( "A list of transcripts with highest priority first" )
            .mandatory()
            .inGroup( priorityGroup )
            .done();

    /**
     * A boolean key that decides whether transcripts that are not present in the priority file should be excluded
     * (ignored) or included (with lowest priority).
     */
    public final BooleanKey ignoreWithoutPriority = Keys.newBooleanKey( this, "ignoreWithoutPriority" )
            .withOptionKey( "ignore-without-priority" )
            .labelled( "Ignore transcripts without priority" )
            .describedAs( "Transcripts not present in the priority file will be ignored. Otherwise they will get no (lowest) priority." )
            .defaultsTo( false )
            .inGroup( priorityGroup )
            .done();

    /**
     * Declared after both keys so it receives them already built; any key added above must also be
     * added here, or setToDefault and the key listings will miss it.
     */
    private final KeyContainer keys = new KeyContainer( priorityFile, ignoreWithoutPriority );

    /**
     * Constructs the parameter interpreter.
     */
    public PrioritizedTranscriptParameters( final AlgoParameters parameters ) {
        super( parameters );
    }

    public void setToDefault() {
        keys.setToDefault();
    }

    /**
     * Returns CLASS_KEY, the fully qualified class name written as a fixed string, so moving or
     * renaming the class does not change the value.
     */
    public String getClassKey() {
        return CLASS_KEY;
    }

    public Collection<Key<?>> getKeyObjects() {
        return keys.getKeys();
    }

    public Set<String> getKeys() {
        return keys.getKeySet();
    }

}
