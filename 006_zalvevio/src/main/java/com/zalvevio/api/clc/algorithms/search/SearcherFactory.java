/*
 * Gives lazy, reflective access to a single searcher factory whose implementation class is looked
 * up by name on first use. The abstract getters hand out searchers for sequences, alignments,
 * sequence lists and sequence clusters.
 */
package com.zalvevio.api.clc.algorithms.search;

public abstract class SearcherFactory {
    
    // Attributes
    
    private static SearcherFactory instance = null;
    
    // Methods
    
    public static SearcherFactory getInstance() {
        if (instance == null) {
            try {
                instance = (SearcherFactory) Class.forName("com.zalvevio.algorithms.search.SearcherFactoryImpl").getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                // Any reflection failure, such as the class not being found, surfaces as an
                // unchecked exception and leaves instance null, so a later call tries again.
                throw new RuntimeException(e);
            }
        }
        return instance;
    }
    
    public abstract SequenceSearcher getSimpleSequenceSearcher();
    
    public abstract AlignmentSearcher getSimpleAlignmentSearcher();
    
    public abstract SequenceListSearcher getSimpleSequenceListSearcher();
    
    public abstract SequenceClusterSearcher getSimpleSequenceClusterSearcher();
    
}
