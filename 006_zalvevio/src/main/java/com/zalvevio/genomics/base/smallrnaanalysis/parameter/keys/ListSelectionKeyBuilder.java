/*
 * Builds ListSelectionKey instances, each holding a string value tied to a source sequence-list
 * key; done passes the builder itself to the key implementation, which copies the source key from
 * it.
 */
package com.zalvevio.genomics.base.smallrnaanalysis.parameter.keys;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.keys.AbstractKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.WorkflowSettingsForKey;

import java.util.Arrays;

public class ListSelectionKeyBuilder extends AbstractKeyBuilder<String, ListSelectionKeyBuilder> {

    protected final SequenceListKey sourceSequenceListKey;

    public ListSelectionKeyBuilder( AlgoParameters parameters , String uniqueKey, SequenceListKey key) {
        super(parameters, uniqueKey);
        sourceSequenceListKey = key;
        workflowSettings( WorkflowSettingsForKey.UNLOCKED_IN_WORKFLOWS_BY_DEFAULT );
    }

    public ListSelectionKeyBuilder(ListSelectionKey copyKey) {
        super( copyKey, ListSelectionKeyImpl.class );
        sourceSequenceListKey = copyKey.getSourceSequenceListKey();
    }

    @Override
    public ListSelectionKeyBuilder defaultsTo(final String... defaultValues) {
        // The varargs array is cloned because Arrays.asList returns a view backed by its array, so
        // later writes by the caller to that array cannot change the stored defaults; calling with
        // no arguments stores an empty list.
        setDefaultValues(Arrays.asList( defaultValues.clone() ));
        return this;
    }


    @Override
    public ListSelectionKey done() {
        return new ListSelectionKeyImpl( this );
    }
}
