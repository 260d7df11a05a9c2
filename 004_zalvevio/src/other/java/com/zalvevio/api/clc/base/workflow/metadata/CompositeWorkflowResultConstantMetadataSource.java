/*
 * Merges several constant-metadata sources into one by asking each delegate in list order and
 * keeping only the first entry seen for each column name; mergeCurrentWithTopLevel builds one in
 * which the current source wins over the top-level source.
 */
package com.zalvevio.api.clc.base.workflow.metadata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Compose sources of constant metadata. For a column present in several sources,
 * the value of the first source containing it is used.
 */
public class CompositeWorkflowResultConstantMetadataSource implements WorkflowResultConstantMetadataSource {
    /**
     * Stored as given rather than copied, so later changes to the caller's list or array show up
     * in later lookups.
     */
    private final List<WorkflowResultConstantMetadataSource> delegates;

    public CompositeWorkflowResultConstantMetadataSource( List<WorkflowResultConstantMetadataSource> delegateList ) {
        delegates = delegateList;
    }

    public CompositeWorkflowResultConstantMetadataSource( WorkflowResultConstantMetadataSource... theDelegates ) {
        this( Arrays.asList( theDelegates ) );
    }

    @Override
    public Collection<MetadataColumnAndValue> getConstantMetadataEntries() {
        // Holds column names already taken; for example, delegates A with x=1 and B with x=2, y=3
        // give x=1, y=3.
        final Set<String> alreadySeen = new HashSet<>();
        final Collection<MetadataColumnAndValue> result = new ArrayList<>();

        for ( final WorkflowResultConstantMetadataSource source : delegates ) {
            // Repeated names inside a single delegate are also dropped after the first.
            for ( final MetadataColumnAndValue columnAndValue : source.getConstantMetadataEntries() ) {
                final String columnName = columnAndValue.getColumnName();
                if ( !alreadySeen.contains( columnName ) ) {
                    result.add( columnAndValue );
                    alreadySeen.add( columnName );
                }
            }
        }

        return result;
    }
    
    public static WorkflowResultConstantMetadataSource mergeCurrentWithTopLevel( WorkflowResultConstantMetadataSource currentSource, WorkflowResultConstantMetadataSource topLevelSource ) {
        return new CompositeWorkflowResultConstantMetadataSource( currentSource, topLevelSource );
    }
}
